/*
 * Image entry model (id, title, description, link and image text) that converts to and from JSON
 * and Android Parcels. parseGetImageJson reads one object from text, and parseGetImagesJson reads
 * every element of a JSON array. Both skip fields that has reports as absent or "null", and both
 * return null on any JSON error.
 */
package com.jalnelin.geobiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetImages implements Parcelable {

    /**
     * Stays 0 when the JSON has no usable "id".
     */
    private int id;
    private String title;
    private String description;
    private String link;
    private String image;

    public GetImages() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * id is always written, even when it is 0, while the string fields are left out when null.
     * With id 5 and title "A" and the rest null, this gives {"id":5,"title":"A"}, which
     * parseGetImageJson reads back to the same values.
     */
    public String toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("id",id);
            if(title != null){
                root.put("title",title);
            }
            if(description != null){
                root.put("description",description);
            }
            if(link != null){
                root.put("link",link);
            }
            if(image != null){
                root.put("image",image);
            }

        } catch (JSONException e) {
            Log.e("User", e.toString());
        }
        return root.toString();
    }

    /**
     * getInt also accepts a numeric string, so "5" gives 5. A non-numeric id, or text that is not
     * a JSON object, throws JSONException, and the whole result is then null.
     */
    public static GetImages parseGetImageJson(String jsonObject) {
        GetImages user = null;
        try {
            user = new GetImages();
            JSONObject root = new JSONObject(jsonObject);
            if(has(root, "id")){
                user.setId(root.getInt("id"));
            }
            if(has(root, "title")){
                user.setTitle(root.getString("title"));
            }
            if(has(root, "description")){
                user.setDescription(root.getString("description"));
            }
            if(has(root, "link")){
                user.setLink(root.getString("link"));
            }
            if(has(root, "image")){
                user.setImage(root.getString("image"));
            }
        } catch (JSONException e) {
            Log.e("", e.toString());
            user = null;
        }
        return user;
    }

    /**
     * Every element must be a JSON object, or getJSONObject throws. A single failing element makes
     * the method return null instead of a partial list; an empty array gives an empty list.
     */
    public static ArrayList<GetImages> parseGetImagesJson(JSONArray jsonArray) {
        ArrayList<GetImages> mArrayList = new ArrayList<GetImages>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject root = jsonArray.getJSONObject(i);
                GetImages user = new GetImages();
                if(has(root, "id")){
                    user.setId(root.getInt("id"));
                }
                if(has(root, "title")){
                    user.setTitle(root.getString("title"));
                }
                if(has(root, "description")){
                    user.setDescription(root.getString("description"));
                }
                if(has(root, "link")){
                    user.setLink(root.getString("link"));
                }
                if(has(root, "image")){
                    user.setImage(root.getString("image"));
                }
                mArrayList.add(user);
            }
        } catch (JSONException e) {
            Log.e("", e.toString());
            mArrayList = null;
        }
        return mArrayList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor below.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.link);
        dest.writeString(this.image);
    }

    protected GetImages(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.link = in.readString();
        this.image = in.readString();
    }

    public static final Creator<GetImages> CREATOR = new Creator<GetImages>() {
        @Override
        public GetImages createFromParcel(Parcel source) {
            return new GetImages(source);
        }

        @Override
        public GetImages[] newArray(int size) {
            return new GetImages[size];
        }
    };

    /**
     * Same rule as the has helper in GetChatMessages: the key must exist, and the value's text
     * must not be "null" in any letter case.
     */
    public static boolean has(JSONObject mJsonObject, String fieldName) {
        boolean hasResult = false;
        if (mJsonObject != null) {
            try {
                if (mJsonObject.has(fieldName)) {
                    Object mObj = mJsonObject.get(fieldName);
                    if(mObj!=null && !String.valueOf(mObj).equalsIgnoreCase("null")){
                        hasResult = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasResult;
    }
}
