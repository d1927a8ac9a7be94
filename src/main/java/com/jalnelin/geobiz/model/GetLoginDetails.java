/*
 * Holds the signed-in account returned at login: names, contact and chat credentials, a session
 * token, search preferences and a location. parseLoginDetails builds an instance from a JSON
 * string, and toJson turns one back into JSON text with the same keys. The Parcel constructor and
 * writeToParcel let an instance pass between Android components. Every read in parseLoginDetails
 * first goes through has, so a key that is missing or holds null leaves the field at its Java
 * default: null for strings, 0 for numbers.
 */
package com.jalnelin.geobiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLoginDetails implements Parcelable {
    private int id;
    private String firstname;
    private String lastname;
    private String slug;
    private String xmpp_host;
    private String xmpp_username;
    private String xmpp_password;
    private String email;
    private String token;
    /**
     * Kept as the text the server sent; nothing here parses it as a time.
     */
    private String login_at;
    private String is_profile_visible;
    private int search_age_min;
    private int search_age_max;
    private String search_gender_male;
    private String search_gender_female;
    private int search_distance;
    /**
     * Latitude and longitude default to 0.0, which is also what remains when parseLoginDetails
     * cannot read them.
     */
    private double latitude;
    private double longitude;
    /**
     * Stored under the JSON key app_default_msg, not default_message, in both toJson and
     * parseLoginDetails.
     */
    private String default_message;

    public String getDefault_message() {
        return default_message;
    }

    public void setDefault_message(String default_message) {
        this.default_message = default_message;
    }

    public String getIs_profile_visible() {
        return is_profile_visible;
    }

    public void setIs_profile_visible(String is_profile_visible) {
        this.is_profile_visible = is_profile_visible;
    }

    public int getSearch_age_min() {
        return search_age_min;
    }

    public void setSearch_age_min(int search_age_min) {
        this.search_age_min = search_age_min;
    }

    public int getSearch_age_max() {
        return search_age_max;
    }

    public void setSearch_age_max(int search_age_max) {
        this.search_age_max = search_age_max;
    }

    public String getSearch_gender_male() {
        return search_gender_male;
    }

    public void setSearch_gender_male(String search_gender_male) {
        this.search_gender_male = search_gender_male;
    }

    public String getSearch_gender_female() {
        return search_gender_female;
    }

    public void setSearch_gender_female(String search_gender_female) {
        this.search_gender_female = search_gender_female;
    }

    public int getSearch_distance() {
        return search_distance;
    }

    public void setSearch_distance(int search_distance) {
        this.search_distance = search_distance;
    }

    public GetLoginDetails() {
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

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLogin_at() {
        return login_at;
    }

    public void setLogin_at(String login_at) {
        this.login_at = login_at;
    }

    /**
     * String fields that are null are left out, while id, the two search ages, search_distance,
     * latitude and longitude are always written. A fresh instance therefore yields id 0 and
     * coordinates 0.0. The keys match the ones parseLoginDetails reads, so feeding this output
     * back into it restores the same field values.
     */
    public String toJson() {
        JSONObject rootObj = new JSONObject();
        try {
            rootObj.put("id", id);
            if (firstname != null)
                rootObj.put("firstname", firstname);
            if (lastname != null)
                rootObj.put("lastname", lastname);
            if (slug != null)
                rootObj.put("slug", slug);
            if (xmpp_host != null)
                rootObj.put("xmpp_host", xmpp_host);
            if (xmpp_username != null)
                rootObj.put("xmpp_username", xmpp_username);
            if (xmpp_password != null)
                rootObj.put("xmpp_password", xmpp_password);
            if (email != null)
                rootObj.put("email", email);
            if (token != null)
                rootObj.put("token", token);
            if (login_at != null)
                rootObj.put("login_at", login_at);
            if (is_profile_visible != null)
                rootObj.put("is_profile_visible", is_profile_visible);
            rootObj.put("search_age_min", search_age_min);
            rootObj.put("search_age_max", search_age_max);
            if (search_gender_male != null)
                rootObj.put("search_gender_male", search_gender_male);
            if (search_gender_female != null)
                rootObj.put("search_gender_female", search_gender_female);
            if (default_message != null)
                rootObj.put("app_default_msg", default_message);
            rootObj.put("search_distance", search_distance);
            rootObj.put("latitude", latitude);
            rootObj.put("longitude", longitude);
        } catch (JSONException e) {
            Log.e("User", e.toString());
        }
        return rootObj.toString();
    }

    /**
     * Returns null when jsonData is not a JSON object, or when a present id, search_distance or
     * search age cannot be read as an int, because those throw JSONException into the outer catch.
     * Example: {"id":7,"token":null,"app_default_msg":"Hi"} gives id 7, default_message "Hi" and
     * token null, because has treats the JSON null as absent.
     */
    public static GetLoginDetails parseLoginDetails(String jsonData) {
        GetLoginDetails user;
        try {
            user = new GetLoginDetails();
            JSONObject response = new JSONObject(jsonData);

            if (has(response, "id")) {
                user.setId(response.getInt("id"));
            }
            if(has(response, "search_distance")){
                user.setSearch_distance(response.getInt("search_distance"));
            }
            if(has(response, "app_default_msg")){
                user.setDefault_message(response.getString("app_default_msg"));
            }
            if (has(response, "firstname")) {
                user.setFirstname(response.getString("firstname"));
            }
            if (has(response, "lastname")) {
                user.setLastname(response.getString("lastname"));
            }
            if (has(response, "slug")) {
                user.setSlug(response.getString("slug"));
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
            if (has(response, "email")) {
                user.setEmail(response.getString("email"));
            }
            if (has(response, "token")) {
                user.setToken(response.getString("token"));
            }
            if (has(response, "login_at")) {
                user.setLogin_at(response.getString("login_at"));
            }
            if (has(response, "is_profile_visible")) {
                user.setIs_profile_visible(response.getString("is_profile_visible"));
            }
            if (has(response, "search_gender_male")) {
                user.setSearch_gender_male(response.getString("search_gender_male"));
            }
            if (has(response, "search_gender_female")) {
                user.setSearch_gender_female(response.getString("search_gender_female"));
            }
            if (has(response, "search_age_max")) {
                user.setSearch_age_max(response.getInt("search_age_max"));
            }
            if (has(response, "search_age_min")) {
                user.setSearch_age_min(response.getInt("search_age_min"));
            }
            // Coordinates are read as text and then parsed, so both a JSON number such as 51.5 and
            // a string "51.5" work. Any failure, such as "abc", is swallowed here and leaves the
            // coordinate at 0.0 without discarding the rest of the user.
            if (has(response, "longitude")) {
                try {
                    user.setLongitude(Double.parseDouble(response.getString("longitude")));
                } catch (Exception e) {
                }
            }
            if (has(response, "latitude")) {
                try {
                    user.setLatitude(Double.parseDouble(response.getString("latitude")));
                } catch (Exception e) {
                }
            }

        } catch (JSONException e) {
            user = null;
            Log.e("User", e.toString());
        }

        return user;
    }

    /**
     * True only when the key exists and its value does not print as "null" in any letter case.
     * JSONObject.NULL prints as "null", so {"email":null} counts as absent, and so does the string
     * "NULL". A null mJsonObject gives false, and a JSONException from get is printed and also
     * gives false.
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

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel;
     * createFromParcel hands the Parcel to the protected constructor.
     */
    public static final Creator<GetLoginDetails> CREATOR = new Creator<GetLoginDetails>() {
        @Override
        public GetLoginDetails createFromParcel(Parcel source) {
            return new GetLoginDetails(source);
        }

        @Override
        public GetLoginDetails[] newArray(int size) {
            return new GetLoginDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the Parcel format, and the Parcel constructor must read the same types in
     * the same order. That is why latitude and longitude come right after login_at here rather
     * than in declaration order. A new field has to be added at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.firstname);
        dest.writeString(this.lastname);
        dest.writeString(this.slug);
        dest.writeString(this.xmpp_host);
        dest.writeString(this.xmpp_username);
        dest.writeString(this.xmpp_password);
        dest.writeString(this.email);
        dest.writeString(this.token);
        dest.writeString(this.login_at);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.is_profile_visible);
        dest.writeInt(this.search_age_min);
        dest.writeInt(this.search_age_max);
        dest.writeString(this.search_gender_male);
        dest.writeString(this.search_gender_female);
        dest.writeInt(this.search_distance);
        dest.writeString(this.default_message);
    }

    /**
     * Mirrors writeToParcel step for step. A mismatch would shift every later value, for example
     * reading a double where an int was written.
     */
    protected GetLoginDetails(Parcel in) {
        this.id = in.readInt();
        this.firstname = in.readString();
        this.lastname = in.readString();
        this.slug = in.readString();
        this.xmpp_host = in.readString();
        this.xmpp_username = in.readString();
        this.xmpp_password = in.readString();
        this.email = in.readString();
        this.token = in.readString();
        this.login_at = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.is_profile_visible = in.readString();
        this.search_age_min = in.readInt();
        this.search_age_max = in.readInt();
        this.search_gender_male = in.readString();
        this.search_gender_female = in.readString();
        this.search_distance = in.readInt();
        this.default_message = in.readString();
    }
}
