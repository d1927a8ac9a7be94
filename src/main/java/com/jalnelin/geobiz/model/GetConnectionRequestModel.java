/*
 * Parses a page of received connection requests from the server's JSON text into a list of rows
 * and a flag for whether another page exists. parseGetDataJson reads the top level and hands each
 * array element to GetConnectionRequestModelData.parseJson. A JSONException at either level makes
 * the whole result null. Keys are tested with GetSectors.has before being read, and fields it
 * passes over keep their defaults.
 */
package com.jalnelin.geobiz.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the connection requests received: {"data":[request, ...],"has_more":false}.
 */
public class GetConnectionRequestModel {
    /**
     * Empty rather than null when the reply has no data array.
     */
    private ArrayList<GetConnectionRequestModelData> data = new ArrayList<GetConnectionRequestModelData>();
    private boolean has_more;

    public GetConnectionRequestModel() {
    }

    public boolean isHas_more() {
        return has_more;
    }

    public ArrayList<GetConnectionRequestModelData> getData() {
        return data;
    }

    /**
     * has_more may come as true, "true", 1 or "1". Returns null when the text cannot be read.
     */
    public static GetConnectionRequestModel parseGetDataJson(String jsonData) {
        GetConnectionRequestModel model;
        try {
            model = new GetConnectionRequestModel();
            JSONObject response = new JSONObject(jsonData);

            if (GetSectors.has(response, "has_more")) {
                // Read as text, so 1 becomes "1" and true becomes "true"; "TRUE" matches too,
                // while "0", false or "yes" leave the flag false.
                String mHasMore = response.getString("has_more");
                model.has_more = mHasMore.equals("1") || mHasMore.equalsIgnoreCase("true");
            }
            if (GetSectors.has(response, "data")) {
                JSONArray mJsonArray = response.getJSONArray("data");
                for (int i = 0; i < mJsonArray.length(); i++) {
                    // One unreadable row throws, and the rows parsed so far are discarded with it.
                    model.data.add(GetConnectionRequestModelData.parseJson(mJsonArray.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            // Callers get null, never a partial model.
            model = null;
            Log.e("GetConnectionRequest", e.toString());
        }
        return model;
    }

    /**
     * One request; id is the requesting user's id.
     */
    public static class GetConnectionRequestModelData {
        /**
         * 0 when the reply has no id.
         */
        private int id;
        /**
         * String fields start as "" and are only replaced by getString, so getters do not return
         * null for parsed rows.
         */
        private String firstname = "";
        private String lastname = "";
        private String profile_image = "";
        private String profile_title = "";
        private String distance = "";

        public int getId() {
            return id;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getProfile_image() {
            return profile_image;
        }

        public String getProfile_title() {
            return profile_title;
        }

        public String getDistance() {
            return distance;
        }

        static GetConnectionRequestModelData parseJson(JSONObject response) throws JSONException {
            GetConnectionRequestModelData user = new GetConnectionRequestModelData();
            if (GetSectors.has(response, "id")) {
                // getInt also takes a numeric string such as "42"; other text throws and fails the
                // page.
                user.id = response.getInt("id");
            }
            if (GetSectors.has(response, "firstname")) {
                user.firstname = response.getString("firstname");
            }
            if (GetSectors.has(response, "lastname")) {
                user.lastname = response.getString("lastname");
            }
            if (GetSectors.has(response, "profile_image")) {
                user.profile_image = response.getString("profile_image");
            }
            if (GetSectors.has(response, "profile_title")) {
                user.profile_title = response.getString("profile_title");
            }
            if (GetSectors.has(response, "distance")) {
                user.distance = response.getString("distance");
            }
            return user;
        }
    }
}
