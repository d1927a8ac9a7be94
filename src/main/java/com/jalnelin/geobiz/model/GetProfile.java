/*
 * Holds a user's public profile: personal and company text, chat credentials, images, location
 * kept as strings, a connection status, and three lists of related items. parseGetProfile builds a
 * profile from a JSON string, handing the services and sectors arrays to GetSectors and
 * user_images to GetImages. toJson writes the same keys back and serialises the lists with
 * toJsonArray. writeToParcel and the Parcel constructor carry the whole profile, lists included,
 * between Android components and must stay in step.
 */
package com.jalnelin.geobiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfile implements Parcelable {
    private int id;
    /**
     * Most string fields start as non-null empty values, so toJson writes them even when nothing
     * was parsed. Only keywords and the three lists start null.
     */
    private String firstname = "";
    private String lastname = "";
    private String email = "";
    private String xmpp_host = "";
    private String xmpp_username = "";
    private String xmpp_password = "";
    private String about_me = "";
    private String profile_title = "";
    private String device_id = "";
    private String mobile = "";
    private String gender = "";
    private String birth_date = "";
    private String age = "";
    private String company_name = "";
    /**
     * Unlike its neighbours, this starts null, so toJson leaves it out until it is set.
     */
    private String keywords;
    private String profile_image = "";
    private String cover_image = "";
    private String address = "";
    /**
     * Coordinates stay as the received text, with no numeric parsing, unlike the double fields in
     * GetLoginDetails.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Stays 0 when the JSON has no connection_status or holds null there.
     */
    private int connection_status;

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public GetProfile() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAbout_me() {
        return about_me;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public String getProfile_title() {
        return profile_title;
    }

    public void setProfile_title(String profile_title) {
        this.profile_title = profile_title;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    /**
     * All three lists start null and stay null if the JSON lacks the key. After a Parcel round
     * trip they are always non-null, because the Parcel constructor assigns new ArrayLists before
     * reading into them.
     */
    private ArrayList<GetSectors> services;
    private ArrayList<GetSectors> sectors;
    private ArrayList<GetImages> user_images;

    public String getProfile_image() {
        return profile_image;
    }

    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    public String getCover_image() {
        return cover_image;
    }

    public void setCover_image(String cover_image) {
        this.cover_image = cover_image;
    }

    public ArrayList<GetSectors> getServices() {
        return services;
    }

    public void setServices(ArrayList<GetSectors> services) {
        this.services = services;
    }

    public ArrayList<GetSectors> getSectors() {
        return sectors;
    }

    public void setSectors(ArrayList<GetSectors> sectors) {
        this.sectors = sectors;
    }

    public ArrayList<GetImages> getUser_images() {
        return user_images;
    }

    public void setUser_images(ArrayList<GetImages> user_images) {
        this.user_images = user_images;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getXmpp_host() {
        return xmpp_host;
    }

    public void setXmpp_host(String xmpp_host) {
        this.xmpp_host = xmpp_host;
    }

    public String getXmpp_username() {
        return xmpp_username;
    }

    public void setXmpp_username(String xmpp_username) {
        this.xmpp_username = xmpp_username;
    }

    public String getXmpp_password() {
        return xmpp_password;
    }

    public void setXmpp_password(String xmpp_password) {
        this.xmpp_password = xmpp_password;
    }

    public int getConnection_status() {
        return connection_status;
    }

    public void setConnection_status(int connection_status) {
        this.connection_status = connection_status;
    }

    /**
     * Only null fields are skipped, and id and connection_status are always written. If
     * toJsonArray throws, the catch logs it and the keys that come after it are never added:
     * address, latitude, longitude and connection_status.
     */
    public String toJson() {
        JSONObject rootObj = new JSONObject();
        try {
            rootObj.put("id", id);
            if (firstname != null)
                rootObj.put("firstname", firstname);
            if (lastname != null)
                rootObj.put("lastname", lastname);
            if (email != null)
                rootObj.put("email", email);
            if (xmpp_host != null)
                rootObj.put("xmpp_host", xmpp_host);
            if (xmpp_username != null)
                rootObj.put("xmpp_username", xmpp_username);
            if (xmpp_password != null)
                rootObj.put("xmpp_password", xmpp_password);
            if (about_me != null)
                rootObj.put("about_me", about_me);
            if (profile_title != null)
                rootObj.put("profile_title", profile_title);
            if (device_id != null)
                rootObj.put("device_id", device_id);
            if (mobile != null)
                rootObj.put("mobile", mobile);
            if (gender != null)
                rootObj.put("gender", gender);
            if (birth_date != null)
                rootObj.put("birth_date", birth_date);
            if (age != null)
                rootObj.put("age", age);
            if (company_name != null)
                rootObj.put("company_name", company_name);
            if (keywords != null)
                rootObj.put("keywords", keywords);
            if (profile_image != null)
                rootObj.put("profile_image", profile_image);
            if (cover_image != null)
                rootObj.put("cover_image", cover_image);
            if (services != null)
                rootObj.put("services", toJsonArray(services));
            if (sectors != null)
                rootObj.put("sectors", toJsonArray(sectors));
            if (user_images != null)
                rootObj.put("user_images", toJsonArray(user_images));
            if (address != null)
                rootObj.put("address", address);
            if (latitude != null)
                rootObj.put("latitude", latitude);
            if (longitude != null)
                rootObj.put("longitude", longitude);
            rootObj.put("connection_status", connection_status);
        } catch (JSONException e) {
            Log.e("User", e.toString());
        }
        return rootObj.toString();
    }

    // Writes each item's own toJson, so parseGetProfile can read the list back with getJSONArray
    private static JSONArray toJsonArray(ArrayList<?> items) throws JSONException {
        // Items must be GetImages or GetSectors. Anything that is not a GetImages is cast to
        // GetSectors, so any other type would throw ClassCastException, which toJson's catch does
        // not handle.
        JSONArray array = new JSONArray();
        for (Object item : items)
            array.put(new JSONObject(item instanceof GetImages ? ((GetImages) item).toJson() : ((GetSectors) item).toJson()));
        return array;
    }

    /**
     * Any JSONException discards the whole profile and returns null. That covers malformed input,
     * a non-numeric id or connection_status, and services, sectors or user_images that are not
     * arrays. Absent or null keys keep the field defaults. Example:
     * {"id":3,"keywords":null,"sectors":[{"id":1,"title":"Retail"}]} yields id 3, keywords null,
     * one sector with id 1, and firstname unchanged from its default.
     */
    public static GetProfile parseGetProfile(String jsonData) {
        GetProfile user;
        try {
            user = new GetProfile();
            JSONObject response = new JSONObject(jsonData);


            if (has(response, "id")) {
                user.setId(response.getInt("id"));
            }

            if (has(response, "firstname")) {
                user.setFirstname(response.getString("firstname"));
            }
            if (has(response, "lastname")) {
                user.setLastname(response.getString("lastname"));
            }
            if (has(response, "email")) {
                user.setEmail(response.getString("email"));
            }
            if (has(response, "xmpp_host")) {
                user.setXmpp_host(response.getString("xmpp_host"));
            }
            if (has(response, "xmpp_username")) {
                user.setXmpp_username(response.getString("xmpp_username"));
            }
            if (has(response, "xmpp_password")) {
                user.setXmpp_password(response.getString("xmpp_password"));
            }
            if (has(response, "about_me")) {
                user.setAbout_me(response.getString("about_me"));
            }
            if (has(response, "profile_title")) {
                user.setProfile_title(response.getString("profile_title"));
            }
            if (has(response, "device_id")) {
                user.setDevice_id(response.getString("device_id"));
            }
            if (has(response, "mobile")) {
                user.setMobile(response.getString("mobile"));
            }
            if (has(response, "gender")) {
                user.setGender(response.getString("gender"));
            }
            if (has(response, "birth_date")) {
                user.setBirth_date(response.getString("birth_date"));
            }
            if (has(response, "age")) {
                user.setAge(response.getString("age"));
            }
            if (has(response, "company_name")) {
                user.setCompany_name(response.getString("company_name"));
            }
            if (has(response, "keywords")) {
                user.setKeywords(response.getString("keywords"));
            }
            if (has(response, "profile_image")) {
                user.setProfile_image(response.getString("profile_image"));
            }
            if (has(response, "cover_image")) {
                user.setCover_image(response.getString("cover_image"));
            }
            // parseGetSectorsJson returns null instead of throwing when an element is not an
            // object, so services or sectors can end up null here even though the key was present.
            if (has(response, "services")) {
                user.setServices(GetSectors.parseGetSectorsJson(response.getJSONArray("services")));
            }
            if (has(response, "sectors")) {
                user.setSectors(GetSectors.parseGetSectorsJson(response.getJSONArray("sectors")));
            }
            if (has(response, "user_images")) {
                user.setUser_images(GetImages.parseGetImagesJson(response.getJSONArray("user_images")));
            }
            if (has(response, "address")) {
                user.setAddress(response.getString("address"));
            }
            if (has(response, "latitude")) {
                user.setLatitude(response.getString("latitude"));
            }
            if (has(response, "longitude")) {
                user.setLongitude(response.getString("longitude"));
            }
            if (has(response, "connection_status")) {
                user.setConnection_status(response.getInt("connection_status"));
            }

        } catch (JSONException e) {
            user = null;
            Log.e("GetProfile", e.toString());
        }

        return user;
    }

    /**
     * Turns every element into its string form, so a number 5 becomes "5" and a JSON null becomes
     * "null". jsonArray must be non-null, because length() is called on it with no null check. If
     * reading any element throws, the result is null rather than a partial list.
     */
    public static ArrayList<String> parseStringArray(JSONArray jsonArray) {
        ArrayList<String> mImages = new ArrayList<String>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                mImages.add(jsonArray.get(i).toString());
            }

        } catch (JSONException e) {
            mImages = null;
            Log.e("", e.toString());
        }

        return mImages;
    }

    /**
     * Android looks up this static field by name; createFromParcel hands the Parcel to the
     * protected constructor.
     */
    public static final Creator<GetProfile> CREATOR = new Creator<GetProfile>() {
        @Override
        public GetProfile createFromParcel(Parcel source) {
            return new GetProfile(source);
        }

        @Override
        public GetProfile[] newArray(int size) {
            return new GetProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the format the Parcel constructor reads. The three lists sit between
     * cover_image and address and are written with writeTypedList, so each element is written
     * through its own Parcelable writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.firstname);
        dest.writeString(this.lastname);
        dest.writeString(this.email);
        dest.writeString(this.xmpp_host);
        dest.writeString(this.xmpp_username);
        dest.writeString(this.xmpp_password);
        dest.writeString(this.about_me);
        dest.writeString(this.profile_title);
        dest.writeString(this.device_id);
        dest.writeString(this.mobile);
        dest.writeString(this.gender);
        dest.writeString(this.birth_date);
        dest.writeString(this.age);
        dest.writeString(this.company_name);
        dest.writeString(this.keywords);
        dest.writeString(this.profile_image);
        dest.writeString(this.cover_image);
        dest.writeTypedList(this.services);
        dest.writeTypedList(this.sectors);
        dest.writeTypedList(this.user_images);
        dest.writeString(this.address);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeInt(this.connection_status);
    }

    /**
     * Fields come back in writeToParcel's order. Each list is created empty first because
     * readTypedList fills an existing list rather than returning a new one, and it uses the
     * element type's CREATOR.
     */
    protected GetProfile(Parcel in) {
        this.id = in.readInt();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.email = in.readString();
        this.xmpp_host = in.readString();
        this.xmpp_username = in.readString();
        this.xmpp_password = in.readString();
        this.about_me = in.readString();
        this.profile_title = in.readString();
        this.device_id = in.readString();
        this.mobile = in.readString();
        this.gender = in.readString();
        this.birth_date = in.readString();
        this.age = in.readString();
        this.company_name = in.readString();
        this.keywords = in.readString();
        this.profile_image = in.readString();
        this.cover_image = in.readString();
        this.services = new ArrayList<GetSectors>();
        in.readTypedList(services, GetSectors.CREATOR);
        this.sectors = new ArrayList<GetSectors>();
        in.readTypedList(sectors, GetSectors.CREATOR);
        this.user_images = new ArrayList<GetImages>();
        in.readTypedList(user_images, GetImages.CREATOR);
        this.address = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.connection_status = in.readInt();
    }

    /**
     * Same rule as the other models' has: true only when the key exists and its value is neither
     * JSON null nor a string reading "null" in any case. parseGetProfile calls this copy.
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
