/*
 * Parses a page of the user's connections from the server's JSON text and carries each connection
 * between screens. parseGetDataJson turns has_more into "1" or "0" and builds each row with
 * GetConnectionsModel.parseModel, giving null for the whole page if any row fails. has is the key
 * test every parse step uses; it treats JSON null and the text "null" as missing, so such fields
 * keep their defaults. A connection can be written back to JSON with toJson, which parseModel
 * reads again, and can be passed in a Parcel.
 */
package com.jalnelin.geobiz.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the connections list: {"data":[connection, ...],"has_more":1}.
 */
public class GetConnections {
    /**
     * Stays empty, never null, when the reply has no data.
     */
    private ArrayList<GetConnectionsModel> data = new ArrayList<GetConnectionsModel>();
    // "1" while the server has another page; 1, "1", true and "true" are all read as "1".
    private String has_more = "0";

    public GetConnections() {
    }

    /**
     * After parseGetDataJson this is the text "1" or "0", not a boolean.
     */
    public String isHas_more() {
        return has_more;
    }

    public void setHas_more(String has_more) {
        this.has_more = has_more;
    }

    public ArrayList<GetConnectionsModel> getData() {
        return data;
    }

    public void setData(ArrayList<GetConnectionsModel> data) {
        this.data = data;
    }

    /**
     * Returns null when the text is not a JSON object or a connection in it cannot be read.
     */
    public static GetConnections parseGetDataJson(String jsonData) {
        GetConnections mGetConnections;
        try {
            mGetConnections = new GetConnections();
            JSONObject response = new JSONObject(jsonData);

            if (has(response, "has_more")) {
                String mHasMore = response.getString("has_more");
                // Anything else, such as "0", false or "yes", becomes "0".
                mGetConnections.setHas_more(mHasMore.equals("1") || mHasMore.equalsIgnoreCase("true") ? "1" : "0");
            }
            if (has(response, "data")) {
                JSONArray mJsonArray = response.getJSONArray("data");
                for (int i = 0; i < mJsonArray.length(); i++) {
                    // Each element is turned back into text and parsed again by parseModel; an
                    // element that is not an object makes getJSONObject throw, and the catch
                    // returns null.
                    GetConnectionsModel model = GetConnectionsModel.parseModel(mJsonArray.getJSONObject(i).toString());
                    if (model == null) {
                        // A connection that cannot be read drops the whole page, not just that
                        // row.
                        return null;
                    }
                    mGetConnections.getData().add(model);
                }
            }
        } catch (JSONException e) {
            // Callers must check for null before reading data or has_more.
            mGetConnections = null;
            Log.e("GetConnections", e.toString());
        }
        return mGetConnections;
    }

    /**
     * JSON null and the text "null" count as absent, as in the other models.
     */
    public static boolean has(JSONObject mJsonObject, String fieldName) {
        boolean flag = false;
        if (mJsonObject != null) {
            try {
                if (mJsonObject.has(fieldName)) {
                    Object objValue = mJsonObject.get(fieldName);

                    // Example: {"a":null} and {"a":"NULL"} both give false, since JSON null prints
                    // as "null" and the compare ignores case; {"a":0} and {"a":""} give true.
                    if (objValue != null && !String.valueOf(objValue).equalsIgnoreCase("null")) {
                        flag = true;
                    }
                }
            } catch (JSONException e) {
                // Reaching this catch leaves the result false.
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * One connection: the chat partner of FragmentChat, a map marker, a row of the list.
     */
    public static class GetConnectionsModel implements Parcelable {
        /**
         * 0 and "" stand for fields the reply did not send or sent as null.
         */
        private int id;
        private String firstname = "";
        private String lastname = "";
        private String email = "";
        private String xmpp_username = "";
        private String profile_image = "";
        private String cover_image = "";
        private String about_me = "";
        private String profile_title = "";
        private String company_name = "";
        private String latitude = "";
        private String longitude = "";
        private String distance = "";
        /**
         * Set only by parseModel or from a Parcel; it has no setter.
         */
        private String created_at = "";

        public GetConnectionsModel() {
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

        public void setEmail(String email) {
            this.email = email;
        }

        public String getXmpp_username() {
            return xmpp_username;
        }

        public void setXmpp_username(String xmpp_username) {
            this.xmpp_username = xmpp_username;
        }

        public String getProfile_image() {
            return profile_image;
        }

        public void setProfile_image(String profile_image) {
            this.profile_image = profile_image;
        }

        public void setCover_image(String cover_image) {
            this.cover_image = cover_image;
        }

        public void setAbout_me(String about_me) {
            this.about_me = about_me;
        }

        public String getProfile_title() {
            return profile_title;
        }

        public String getCompany_name() {
            return company_name;
        }

        public void setCompany_name(String company_name) {
            this.company_name = company_name;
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

        public String getDistance() {
            return distance;
        }

        // The date the connection was made, shown in the list when it is sorted by latest.
        public String getCreated_at() {
            return created_at;
        }

        /**
         * Writes every field under the key parseModel reads, so parseModel(toJson()) gives back
         * the same values. One exception: a text field holding "null" comes back as "". Null
         * fields, which a Parcel can produce, are left out and come back as "".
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
                if (xmpp_username != null)
                    rootObj.put("xmpp_username", xmpp_username);
                if (profile_image != null)
                    rootObj.put("profile_image", profile_image);
                if (cover_image != null)
                    rootObj.put("cover_image", cover_image);
                if (about_me != null)
                    rootObj.put("about_me", about_me);
                if (profile_title != null)
                    rootObj.put("profile_title", profile_title);
                if (company_name != null)
                    rootObj.put("company_name", company_name);
                if (latitude != null)
                    rootObj.put("latitude", latitude);
                if (longitude != null)
                    rootObj.put("longitude", longitude);
                if (distance != null)
                    rootObj.put("distance", distance);
                if (created_at != null)
                    rootObj.put("created_at", created_at);
            } catch (JSONException e) {
                Log.e("User", e.toString());
            }
            return rootObj.toString();
        }

        /**
         * Reads one connection object; returns null when the text is not a JSON object.
         */
        public static GetConnectionsModel parseModel(String jsonData) {
            GetConnectionsModel user;
            try {
                user = new GetConnectionsModel();
                // Text that is not a JSON object throws here and yields null.
                JSONObject response = new JSONObject(jsonData);

                if (has(response, "id")) {
                    // A non-numeric id also throws and yields null, which in turn drops the page
                    // in parseGetDataJson.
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
                if (has(response, "xmpp_username")) {
                    user.setXmpp_username(response.getString("xmpp_username"));
                }
                if (has(response, "profile_image")) {
                    user.setProfile_image(response.getString("profile_image"));
                }
                if (has(response, "cover_image")) {
                    user.setCover_image(response.getString("cover_image"));
                }
                if (has(response, "about_me")) {
                    user.setAbout_me(response.getString("about_me"));
                }
                if (has(response, "profile_title")) {
                    // Assigned directly because profile_title has no setter; distance and
                    // created_at below are set the same way.
                    user.profile_title = response.getString("profile_title");
                }
                if (has(response, "company_name")) {
                    user.setCompany_name(response.getString("company_name"));
                }
                if (has(response, "latitude")) {
                    user.setLatitude(response.getString("latitude"));
                }
                if (has(response, "longitude")) {
                    user.setLongitude(response.getString("longitude"));
                }
                if (has(response, "distance")) {
                    user.distance = response.getString("distance");
                }
                if (has(response, "created_at")) {
                    user.created_at = response.getString("created_at");
                }
            } catch (JSONException e) {
                user = null;
                Log.e("GetConnectionsModel", e.toString());
            }
            return user;
        }

        /**
         * Android rebuilds parcelled connections through this, for example from an Intent or
         * Bundle extra.
         */
        public static final Creator<GetConnectionsModel> CREATOR = new Creator<GetConnectionsModel>() {
            @Override
            public GetConnectionsModel createFromParcel(Parcel source) {
                return new GetConnectionsModel(source);
            }

            @Override
            public GetConnectionsModel[] newArray(int size) {
                return new GetConnectionsModel[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // One int and thirteen strings, in an order the Parcel constructor below must read
            // back exactly; a new field has to be added at the same place in both.
            dest.writeInt(this.id);
            dest.writeString(this.firstname);
            dest.writeString(this.lastname);
            dest.writeString(this.email);
            dest.writeString(this.xmpp_username);
            dest.writeString(this.profile_image);
            dest.writeString(this.cover_image);
            dest.writeString(this.about_me);
            dest.writeString(this.profile_title);
            dest.writeString(this.company_name);
            dest.writeString(this.latitude);
            dest.writeString(this.longitude);
            dest.writeString(this.distance);
            dest.writeString(this.created_at);
        }

        /**
         * Reads in writeToParcel's order; a string written as null comes back null, which toJson
         * then skips.
         */
        protected GetConnectionsModel(Parcel in) {
            this.id = in.readInt();
            this.firstname = in.readString();
            this.lastname = in.readString();
            this.email = in.readString();
            this.xmpp_username = in.readString();
            this.profile_image = in.readString();
            this.cover_image = in.readString();
            this.about_me = in.readString();
            this.profile_title = in.readString();
            this.company_name = in.readString();
            this.latitude = in.readString();
            this.longitude = in.readString();
            this.distance = in.readString();
            this.created_at = in.readString();
        }
    }
}
