/*
 * Turns a JSON page of discover results into a GetData object: a list of GetDiscoverData cards
 * plus a flag for whether more pages follow. parseGetDataJson parses the root object and passes
 * the "data" array to parseGetDiscoverDataJson. That method walks each element and sets only the
 * fields for which has reports a present, non-null value; "services" is handed on to
 * GetSectors.parseGetSectorsJson. Fields that are skipped keep their defaults: id 0, empty strings
 * for names, title and distance, and null for image and services. A JSONException anywhere, even
 * inside one card, makes the whole page come back as null.
 */
package com.jalnelin.geobiz.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the discover list: the cards ("data") and whether more pages follow ("has_more").
 */
public class GetDiscoverModel {

    public static class GetData {
        /**
         * Stays null when the response has no "data" key or it is JSON null, so callers must check
         * it before iterating.
         */
        private ArrayList<GetDiscoverData> data;
        private boolean has_more;

        public GetData() {
        }

        public ArrayList<GetDiscoverData> getData() {
            return data;
        }

        public boolean isHas_more() {
            return has_more;
        }

        /**
         * Returns null, not a partly filled page, for malformed JSON or for any card that fails to
         * parse. has_more stays false when the key is absent.
         */
        public static GetData parseGetDataJson(String jsonData) {
            GetData mGetData;
            try {
                mGetData = new GetData();
                JSONObject response = new JSONObject(jsonData);

                if (has(response, "data")) {
                    mGetData.data = GetDiscoverData.parseGetDiscoverDataJson(response.getJSONArray("data"));
                }
                if (has(response, "has_more")) {
                    // true, "true", 1 and "1" all mean another page
                    String mStringHasMore = response.getString("has_more");
                    // Worked cases: "TRUE" and "1" give true. "false", "0" and "2" give false.
                    mGetData.has_more = mStringHasMore.equalsIgnoreCase("true") || mStringHasMore.equals("1");
                }
            } catch (JSONException e) {
                mGetData = null;
                Log.e("GetDiscoverModel", e.toString());
            }
            return mGetData;
        }
    }

    public static class GetDiscoverData {
        private int id;
        private String firstname = "";
        private String lastname = "";
        private String profile_title = "";
        private String distance = "";
        private String profile_image;
        private ArrayList<GetSectors> services;

        public int getId() {
            return id;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getProfile_title() {
            return profile_title;
        }

        public String getDistance() {
            return distance;
        }

        public String getProfile_image() {
            return profile_image;
        }

        public ArrayList<GetSectors> getServices() {
            return services;
        }

        /**
         * An empty array gives an empty list. An element that is not an object, or an "id" that
         * getInt cannot read, throws and aborts the whole list.
         */
        public static ArrayList<GetDiscoverData> parseGetDiscoverDataJson(JSONArray jsonData) throws JSONException {
            ArrayList<GetDiscoverData> mArrayList = new ArrayList<GetDiscoverData>();
            for (int i = 0; i < jsonData.length(); i++) {
                GetDiscoverData user = new GetDiscoverData();
                JSONObject response = jsonData.getJSONObject(i);

                if (has(response, "id")) {
                    user.id = response.getInt("id");
                }
                if (has(response, "firstname")) {
                    user.firstname = response.getString("firstname");
                }
                if (has(response, "lastname")) {
                    user.lastname = response.getString("lastname");
                }
                if (has(response, "profile_title")) {
                    user.profile_title = response.getString("profile_title");
                }
                if (has(response, "distance")) {
                    user.distance = response.getString("distance");
                }
                if (has(response, "profile_image")) {
                    user.profile_image = response.getString("profile_image");
                }
                if (has(response, "services")) {
                    user.services = GetSectors.parseGetSectorsJson(response.getJSONArray("services"));
                }
                mArrayList.add(user);
            }
            return mArrayList;
        }
    }

    /**
     * True only when the key exists and its value, as a string, is not "null" in any letter case.
     * This means JSON null and the text "null" or "NULL" both count as absent. A null object gives
     * false.
     */
    public static boolean has(JSONObject mJsonObject, String fieldName) {
        boolean flag = false;
        if (mJsonObject != null) {
            try {
                if (mJsonObject.has(fieldName)) {
                    Object objValue = mJsonObject.get(fieldName);

                    // String.valueOf(JSONObject.NULL) yields "null", so JSON nulls are filtered
                    // out here along with literal "null" strings.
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
