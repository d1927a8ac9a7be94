/*
 * Builds the HTTP requests the app sends to its backend and hands them to CommonClass, which
 * performs them and returns the raw response text. Most methods set the shared strURL field, fill
 * a FormEncodingBuilder with fields and send it as a POST, multipart POST or GET. Every call
 * except Login, GetSectorList and GetServicesList passes the "token" value read from
 * SharedPreferencesUtils. Each method logs and returns the response string unchanged, except
 * getCategories, which parses it into model objects. All request methods are synchronized, so
 * calls on one instance run one at a time and cannot overwrite each other's strURL mid-call.
 */
package com.jalnelin.geobiz.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.jalnelin.geobiz.model.GetCategories;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Async_functions {

    /**
     * Kept only so the constructor can build the SharedPreferencesUtils that the token is read
     * from.
     */
    Context mContext;
    /**
     * Reassigned at the start of every request method, so it only holds the URL of the most recent
     * call.
     */
    String strURL;
    CommonClass mCommonClass = new CommonClass();
    /**
     * Source of the "token" value that nearly every request sends to authenticate the user.
     */
    SharedPreferencesUtils mSharedPreferencesUtils;

    public Async_functions(Context context) {
        mContext = context;
        mSharedPreferencesUtils = new SharedPreferencesUtils(mContext);
    }

    /**
     * Shared by all callers and seeded once from the clock when the class loads, so each call
     * continues the same random sequence.
     */
    private static Random random = new Random((new Date()).getTime());

    /**
     * Picks each character independently from 36 symbols, lowercase a to z and digits 0 to 9. For
     * example length 3 yields three picks, each an index from 0 to 35, such as "k7q". A length of
     * zero or less skips the loop and returns "".
     */
    public static String generateRandomString(int length) {
        char[] values = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                'w', 'x', 'y', 'z',
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

        String out = "";

        for (int i = 0; i < length; i++) {
            int idx = random.nextInt(values.length);
            out += values[idx];
        }
        return out;
    }

    /**
     * Builds a flat JSON object by pairing names and values by index, writing every value as a
     * JSON string.
     */
    private String makeOnlyJsonObject(ArrayList<String> ObjectName, ArrayList<String> ObjectValue) {
        String JsonString = "";
        // Lists of different sizes, or two empty lists, return "" rather than a partial or empty
        // object.
        if (ObjectName.size() == ObjectValue.size() && ObjectName.size() != 0) {

            JsonString = "{";
            for (int i = 0; i < ObjectName.size(); i++) {
                // With names [a, b] and values [1, 2] the loop produces {"a":"1","b":"2"}; the
                // comma is added after every pair but the last.
                JsonString = JsonString + "\"" + ObjectName.get(i) + "\":" + "\"" + ObjectValue.get(i) + "\"";
                if (i != ObjectName.size() - 1) {
                    JsonString = JsonString + ",";
                }
            }
            JsonString = JsonString + "}";
        }

        return JsonString;
    }

    /**
     * Sends all profile fields given by the social sign-in, even empty ones, through the
     * login-specific POST, which takes no stored token.
     */
    public synchronized String Login(String deviceInfo, String social_id, String device_id, String firstname, String lastname, String email, String profile_title, String about_me, String address, String lat, String lon, String profile_url, String services) {

        strURL = Constants.URL.LOGIN;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        formEncodingBuilder.add("device_info", deviceInfo);
        formEncodingBuilder.add("social_id", social_id);
        formEncodingBuilder.add("device_id", device_id);
        formEncodingBuilder.add("firstname", firstname);
        formEncodingBuilder.add("lastname", lastname);
        formEncodingBuilder.add("email", email);
        formEncodingBuilder.add("profile_title", profile_title);
        formEncodingBuilder.add("about_me", about_me);
        formEncodingBuilder.add("address", address);
        formEncodingBuilder.add("latitude", lat);
        formEncodingBuilder.add("longitude", lon);
        formEncodingBuilder.add("profile_url", profile_url);
        formEncodingBuilder.add("services", services);

        // The platform name and the device's push registration token are added here rather than by
        // the caller, so the backend can send notifications to this device.
        formEncodingBuilder.add("device_type", "android");
        formEncodingBuilder.add("device_token", GeoBizApp.GcmRegistrationToken);

        String result = mCommonClass.PostConnectionForLogin(strURL, formEncodingBuilder);
        Log.e("==Login :", "" + result);
        return result;
    }

    /**
     * A null userId throws NullPointerException on the equalsIgnoreCase check, so callers pass ""
     * rather than null.
     */
    public synchronized String GetProfile(String userId) {

        // An empty id requests the base profile URL with no user_id query; otherwise the id is
        // appended as ?user_id=, for example "42" gives GET_PROFILE + "?user_id=42".
        if (userId.equalsIgnoreCase("")) {
            strURL = Constants.URL.GET_PROFILE;
        } else {
            strURL = Constants.URL.GET_PROFILE + "?user_id=" + userId;
        }
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==GetProfile :", "" + result);
        return result;
    }

    public synchronized String GetSectorList() {

        // The sector and services lists use the login POST and send no token, so they can be
        // fetched before the user has one.
        strURL = Constants.URL.SECTOR_LIST;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        String result = mCommonClass.PostConnectionForLogin(strURL, formEncodingBuilder);
        Log.e("==SECTOR_LIST :", "" + result);
        return result;
    }

    public synchronized String GetServicesList() {

        strURL = Constants.URL.SERVICES_LIST;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        String result = mCommonClass.PostConnectionForLogin(strURL, formEncodingBuilder);
        Log.e("==SERVICES_LIST :", "" + result);
        return result;
    }

    /**
     * Sends only the fields the user changed: most are added only when non-empty, so an empty
     * value leaves that field out of the request.
     */
    public synchronized String UpdateProfile(boolean isService, boolean isjobpostion, boolean isdescription, String company_name, String lastname, String email, String address, String latitude, String longitude, String profile_image, String cover_image, String services, String sectors, String about_me, String profile_title, String mobile, String firstName,String mGender,String birth_date) {

        strURL = Constants.URL.UPDATE_PROFILE;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        // company_name is always sent as an empty string, whatever value is passed in.
        formEncodingBuilder.add("company_name","");

        // The three boolean flags force profile_title, about_me and services to be sent even when
        // empty, which is the only way to send an empty value for them. For example isjobpostion
        // true with profile_title "" sends profile_title="", while false with "" omits it.
        if (isjobpostion) {
            formEncodingBuilder.add("profile_title", profile_title);
        } else if (!TextUtils.isEmpty(profile_title)) {
            formEncodingBuilder.add("profile_title", profile_title);
        }
        if (!TextUtils.isEmpty(lastname)) {
            formEncodingBuilder.add("lastname", lastname);
        }
        if (!TextUtils.isEmpty(email)) {
            formEncodingBuilder.add("email", email);
        }
        if (!TextUtils.isEmpty(address)) {
            formEncodingBuilder.add("address", address);
        }
        if (!TextUtils.isEmpty(latitude)) {
            formEncodingBuilder.add("latitude", latitude);
        }
        if (!TextUtils.isEmpty(longitude)) {
            formEncodingBuilder.add("longitude", longitude);
        }
        if (!TextUtils.isEmpty(profile_image)) {
            formEncodingBuilder.add("profile_image", profile_image);
        }
        if (!TextUtils.isEmpty(cover_image)) {
            formEncodingBuilder.add("cover_image", cover_image);
        }
        if (!TextUtils.isEmpty(sectors)) {
            formEncodingBuilder.add("sectors", sectors);
        }
        if (isdescription) {
            formEncodingBuilder.add("about_me", about_me);
        } else if (!TextUtils.isEmpty(about_me)) {
            formEncodingBuilder.add("about_me", about_me);
        }
        if (isService) {
            formEncodingBuilder.add("services", services);
        } else if (!TextUtils.isEmpty(services)) {
            formEncodingBuilder.add("services", services);
        }
        if (!TextUtils.isEmpty(mobile)) {
           formEncodingBuilder.add("mobile", mobile);
        }
        if (!TextUtils.isEmpty(firstName)) {
            formEncodingBuilder.add("firstname", firstName);
        }
        if (!TextUtils.isEmpty(mGender)) {
            formEncodingBuilder.add("gender", mGender);
        }
        if (!TextUtils.isEmpty(birth_date)) {
            formEncodingBuilder.add("birth_date", birth_date);
        }

        // Sent as a multipart POST, the same path AddMedia uses, unlike the plain form posts
        // elsewhere.
        String result = mCommonClass.PostConnectionMultiPart(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==UPDATE_PROFILE :", "" + result);
        return result;
    }

    /**
     * Every media field is added even when empty; note the parameter order (description, link,
     * title, image) differs from the order the fields are added.
     */
    public synchronized String AddMedia(String imageDesc,String imageLink,String media_title, String media_image) {
        strURL = Constants.URL.ADD_MEDIA;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        formEncodingBuilder.add("media_title", media_title);
        formEncodingBuilder.add("media_image", media_image);
        formEncodingBuilder.add("media_desc", imageDesc);
        formEncodingBuilder.add("media_link", imageLink);

        String result = mCommonClass.PostConnectionMultiPart(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==AddMedia :", "" + result);
        return result;
    }

    public synchronized String DeleteMedia(String id) {

        // The id is appended straight to the DELETE_MEDIA URL, so that constant must end where the
        // id belongs; the request is a GET.
        strURL = Constants.URL.DELETE_MEDIA + id;
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        Log.e("==DELETE_MEDIA :", "" + result);
        return result;
    }

    /**
     * UserBasicDetail, DeleteAccount and Logout are plain authenticated GETs with no body; only
     * the URL differs.
     */
    public synchronized String UserBasicDetail() {

        strURL = Constants.URL.USERBASICDETAIL;
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        Log.e("==User basic detail :", "" + result);
        return result;
    }

    public synchronized String DeleteAccount() {

        strURL = Constants.URL.DELETE_ACCOUNT;
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        Log.e("==DELETE_ACCOUNT :", "" + result);
        return result;
    }

    public synchronized String Logout() {

        strURL = Constants.URL.LOGOUT;
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        Log.e("==LOGOUT :", "" + result);
        return result;
    }

    /**
     * Sends all five discovery settings on every call, so callers pass current values for fields
     * they are not changing.
     */
    public synchronized String DiscoverSettings(String show_geobiz, String distance, String latitude, String longitude, String search_keywords) {

        strURL = Constants.URL.DISCOVER_SETTINGS;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        formEncodingBuilder.add("show_geobiz", show_geobiz);
        formEncodingBuilder.add("distance", distance);
        formEncodingBuilder.add("latitude", latitude);
        formEncodingBuilder.add("longitude", longitude);
        formEncodingBuilder.add("search_keywords", search_keywords);

        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==DISCOVER_SETTINGS :", "" + result);
        return result;
    }

    /**
     * Posts an empty form; the token alone tells the backend whose saved filters to return.
     */
    public synchronized String getFilterUser() {
        strURL = Constants.URL.USER_GETFILTERS;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==get filter user:", "" + result);
        return result;
    }

    /**
     * Both filter strings are passed through as given, with any joining of multiple services or
     * sectors left to the caller.
     */
    public synchronized String setFiltersUser(String search_services, String search_sectors) {
        strURL = Constants.URL.USER_SETFILTERS;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("search_services", search_services);
        formEncodingBuilder.add("search_sectors", search_sectors);
        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==set filter user :", "" + result);
        return result;
    }

    /**
     * Every search filter is sent on each call; empty strings are still added as fields.
     */
    public synchronized String Search_Filters(String search_age_min, String search_age_max, String search_gender_male, String search_gender_female, String search_sectors, String search_keywords) {

        strURL = Constants.URL.SEARCH_FILTERS;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        formEncodingBuilder.add("search_age_min", search_age_min);
        formEncodingBuilder.add("search_age_max", search_age_max);
        formEncodingBuilder.add("search_gender_male", search_gender_male);
        formEncodingBuilder.add("search_gender_female", search_gender_female);
        formEncodingBuilder.add("search_sectors", search_sectors);
        formEncodingBuilder.add("search_keywords", search_keywords);

        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==SEARCH_FILTERS :", "" + result);
        return result;
    }

    public synchronized String GetDiscoverList(int limit, int page) {

        // DISCOVER_LIST must end with the query key for the limit value. For limit 20 and page 2
        // the suffix is "20&page=2&disable_filter=1", and disable_filter is always 1.
        strURL = Constants.URL.DISCOVER_LIST + limit + "&page=" + page+"&disable_filter=1";
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        Log.e("==DISCOVER_LIST :", "" + result);
        return result;
    }

    public synchronized String GetConnectionsList(int limit, int page, String order) {

        // Same URL pattern as discover; order is appended as given and is_paging=1 is always
        // added, so limit 10, page 1, order "desc" gives "10&page=1&order=desc&is_paging=1".
        strURL = Constants.URL.CONNECTIONS_LIST + limit + "&page=" + page + "&order=" + order + "&is_paging=1";
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        Log.e("==CONNECTIONS_LIST :", "" + result);
        return result;
    }

    public synchronized String GetConnectionRequestsList(int limit, int page) {

        // Only limit and page are appended here, with no order or paging flag.
        strURL = Constants.URL.CONNECTION_REQUEST_LIST + limit + "&page=" + page;
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        Log.e("==CONNECTION_REQUEST :", "" + result);
        return result;
    }

    public synchronized String SendRequest(String userId) {
        strURL = Constants.URL.SEND_REQUEST;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("user_id", userId);
        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==SEND_REQUEST :", "" + result);
        return result;
    }

    public synchronized String AcceptRequest(String userId) {
        strURL = Constants.URL.ACCEPT_REQUEST;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("user_id", userId);
        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==AcceptRequest :", "" + result);
        return result;
    }

    public synchronized String RejectRequest(String userId) {
        strURL = Constants.URL.REJECT_REQUEST;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
        formEncodingBuilder.add("user_id", userId);
        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==REJECT_REQUEST :", "" + result);
        return result;
    }

    /**
     * send_push is always "1", so every stored message also asks the backend to push a
     * notification to the receiver.
     */
    public synchronized String AddMessage(String sender_id, String receiver_id, String content, String timestamp, String Chat_id) {

        strURL = Constants.URL.ADD_MESSAGE;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        formEncodingBuilder.add("sender_id", sender_id);
        formEncodingBuilder.add("receiver_id", receiver_id);
        formEncodingBuilder.add("content", content);
        formEncodingBuilder.add("timestamp", timestamp);
        formEncodingBuilder.add("chat_id", Chat_id);
        formEncodingBuilder.add("send_push", "1");

        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==ADD_MESSAGE :", "" + result);
        return result;
    }

    /**
     * The two user ids are sent as first_user and second_user, which identifies the conversation
     * between them.
     */
    public synchronized String ListMessages(String from_id, String to_id, String mLastMessageId) {

        strURL = Constants.URL.LIST_MESSAGE;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        formEncodingBuilder.add("first_user", from_id);
        formEncodingBuilder.add("second_user", to_id);
        // A last message id of "0" is sent as an empty string, so "0" gives "" and "57" stays
        // "57".
        formEncodingBuilder.add("last_message_id", String.valueOf(mLastMessageId).equalsIgnoreCase("0") ? "" : mLastMessageId);
        // The page size is fixed at 1000 messages per request.
        formEncodingBuilder.add("limit", "1000");

        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        // Logs under the same tag as AddMessage, so list and add responses look alike in the log.
        Log.e("==ADD_MESSAGE :", "" + result);
        return result;
    }

    public synchronized String UpdateRead(String chat_id, String status) {

        // Marks the message with this chat_id (the stanza id) with the given status, "3" = read.
        strURL = Constants.URL.UPDATE_READ;
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        formEncodingBuilder.add("chat_id", chat_id);
        formEncodingBuilder.add("status", status);

        String result = mCommonClass.PostConnection(strURL, formEncodingBuilder, mSharedPreferencesUtils.getString("token"));
        Log.e("==UPDATE_READ :", "" + result);
        return result;
    }

    /**
     * Returns a parsed list instead of the raw response; it expects a body like
     * {"data":[{"id":..,"title":..}, ...]}.
     */
    public synchronized ArrayList<GetCategories> getCategories() {

        strURL = Constants.URL.CATEGORIES;
        String result = mCommonClass.GetConnection(strURL, mSharedPreferencesUtils.getString("token"));
        ArrayList<GetCategories> mGetCategories = new ArrayList<>();
        // A null or empty response skips parsing and returns an empty list, never null.
        if (result != null && result.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject != null) {
                    if (jsonObject.has("data")) {
                        JSONArray array = jsonObject.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = (JSONObject) array.get(i);
                            // An element missing "id" or "title" throws and ends the loop, but
                            // categories added before it stay in the returned list.
                            mGetCategories.add(new GetCategories(object.getString("id"), object.getString("title")));
                        }

                    }
                }
            } catch (Exception e) {
                // Parse errors are only printed, so the caller cannot tell a failed response from
                // one with no categories.
                e.printStackTrace();
            }

        }
        return mGetCategories;
    }

    /**
     * Sends the report text under the field "data" and the chosen category id under "category";
     * unlike the other requests, the response is returned without being logged.
     */
    public synchronized String postReport(String id, String reportMessage) {
        strURL=Constants.URL.ADD_PROBLEM;
        FormEncodingBuilder formEncodingBuilder=new FormEncodingBuilder();
        formEncodingBuilder.add("data",reportMessage);
        formEncodingBuilder.add("category", id);
        return mCommonClass.PostConnection(strURL,formEncodingBuilder,mSharedPreferencesUtils.getString("token"));
    }


}
