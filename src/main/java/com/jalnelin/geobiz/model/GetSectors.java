/*
 * Represents a selectable item with an id and a title, used for a profile's services and sectors
 * lists. parseGetSectorsJson turns a JSON array of objects into a list, and toJson writes one item
 * back. The Parcel methods carry id, title and the selection flag; isSelected is never written to
 * or read from JSON, so it lives only in memory and in Parcels.
 */
package com.jalnelin.geobiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSectors implements Parcelable {
    private int id;
    private String title;
    private boolean isSelected;

    public GetSectors() {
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

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String toJson() {
        JSONObject rootObj = new JSONObject();
        try {
            rootObj.put("id", id);
            if (title != null)
                rootObj.put("title", title);
        } catch (JSONException e) {
            Log.e("User", e.toString());
        }
        return rootObj.toString();
    }

    /**
     * All-or-nothing: if any element is not a JSON object, or an id cannot be read as an int, the
     * whole result is null rather than a partial list. Missing keys leave id 0 and title null, and
     * jsonData must be non-null.
     */
    public static ArrayList<GetSectors> parseGetSectorsJson(JSONArray jsonData) {
        ArrayList<GetSectors> mArrayList = new ArrayList<GetSectors>();
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                GetSectors user = new GetSectors();
                JSONObject response = jsonData.getJSONObject(i);

                if (has(response, "id")) {
                    user.setId(response.getInt("id"));
                }
                if (has(response, "title")) {
                    user.setTitle(response.getString("title"));
                }

                mArrayList.add(user);
            }

        } catch (JSONException e) {
            mArrayList = null;
            Log.e("", e.toString());
        }

        return mArrayList;
    }

    public static final Creator<GetSectors> CREATOR = new Creator<GetSectors>() {
        @Override
        public GetSectors createFromParcel(Parcel source) {
            return new GetSectors(source);
        }

        @Override
        public GetSectors[] newArray(int size) {
            return new GetSectors[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        // The boolean is stored as a byte, 1 for true and 0 for false; the constructor treats any
        // nonzero byte as true.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
    }

    protected GetSectors(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.isSelected = in.readByte() != 0;
    }

    /**
     * Same presence rule as in the other models: a key holding JSON null, or a string reading
     * "null" in any case, counts as absent.
     */
    public static boolean has(JSONObject mJsonObject, String fieldName) {
        boolean flag = false;
        if (mJsonObject != null) {
            try {
                if (mJsonObject.has(fieldName)) {
                    Object objValue = mJsonObject.get(fieldName);

                    if (objValue != null && !String.valueOf(objValue).equalsIgnoreCase("null")) {
                        flag = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }
}
