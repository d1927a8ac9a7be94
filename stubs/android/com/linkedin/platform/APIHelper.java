// Stand-in for the LinkedIn mobile SDK's APIHelper: answers the member profile request from the linkedin.member.* system properties.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getRequest answers any people/~ URL with the signed-in member (the REST API's JSON field names:
 * id, firstName, lastName, emailAddress, headline, pictureUrl, summary, location.name); the
 * callback is posted to the main thread.
 */
public class APIHelper {

    private static APIHelper apiHelper;

    public static synchronized APIHelper getInstance(Context context) {
        if (apiHelper == null) {
            apiHelper = new APIHelper();
        }
        return apiHelper;
    }

    public void getRequest(Context context, String url, final ApiListener apiListener) {
        final boolean signedIn = LISessionManager.getInstance(context).getSession().isValid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!signedIn || LISessionManager.member("id").isEmpty()) {
                    apiListener.onApiError(new LIApiError("LinkedIn request failed: not signed in"));
                    return;
                }
                try {
                    apiListener.onApiSuccess(new ApiResponse(memberJson()));
                } catch (JSONException e) {
                    apiListener.onApiError(new LIApiError("LinkedIn request failed: " + e));
                }
            }
        });
    }

    private static JSONObject memberJson() throws JSONException {
        JSONObject member = new JSONObject();
        for (String field : new String[]{"id", "firstName", "lastName", "emailAddress", "headline", "pictureUrl", "summary"}) {
            if (!LISessionManager.member(field).isEmpty()) {
                member.put(field, LISessionManager.member(field));
            }
        }
        if (!LISessionManager.member("location").isEmpty()) {
            member.put("location", new JSONObject().put("name", LISessionManager.member("location")));
        }
        return member;
    }
}
