// Stand-in for the LinkedIn mobile SDK's LISessionManager: signs in the member named by the linkedin.member.* system properties.
package com.linkedin.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

/**
 * The real SDK hands sign-in to the LinkedIn app and finishes it in onActivityResult. Here no app
 * is involved: init signs in the configured member at once (callback posted to the main thread),
 * or fails when linkedin.member.id is not set.
 */
public class LISessionManager {

    static final String MEMBER_PROPERTY_PREFIX = "linkedin.member.";

    private static LISessionManager sessionManager;

    private final LISession session = new LISession();

    public static synchronized LISessionManager getInstance(Context context) {
        if (sessionManager == null) {
            sessionManager = new LISessionManager();
        }
        return sessionManager;
    }

    /**
     * Activity, scope and the app store flag are ignored here; the SDK uses them to open the
     * LinkedIn app for sign-in.
     */
    public void init(Activity activity, Scope scope, final AuthListener callback, boolean showGoToAppStoreDialog) {
        final String memberId = member("id");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (memberId.isEmpty()) {
                    session.setAccessToken(null);
                    callback.onAuthError(new LIAuthError("LinkedIn sign-in failed: no LinkedIn member is set (" + MEMBER_PROPERTY_PREFIX + "id)"));
                } else {
                    session.setAccessToken(new AccessToken("li-" + memberId + "-" + System.currentTimeMillis(), System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000));
                    callback.onAuthSuccess();
                }
            }
        });
    }

    /** Nothing to finish here: sign-in completes in init. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public LISession getSession() {
        return session;
    }

    /** The member's field from the system property linkedin.member.&lt;field&gt;, or "". */
    static String member(String field) {
        return System.getProperty(MEMBER_PROPERTY_PREFIX + field, "").trim();
    }
}
