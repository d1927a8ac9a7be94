package com.jalnelin.geobiz.config;

import android.app.IntentService;
import android.content.Intent;

import com.jalnelin.geobiz.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets this device's GCM push token into GeoBizApp.GcmRegistrationToken; sign-in sends it to the
 * server as device_token.
 */
public class RegistrationService extends IntentService {

    /**
     * The name is given to the service's worker thread.
     */
    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID mInstanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, so it runs here on the worker thread, not the main
            // thread.
            String token = mInstanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            DebugLog.logI("GCM Registration Token: " + token);
            // Only set on success; on failure the field keeps its previous value.
            GeoBizApp.GcmRegistrationToken = token;
        } catch (Exception e) {
            // Sign-in then sends an empty device_token; the next start tries again.
            DebugLog.logE("Failed to get the GCM token: " + e);
        }
    }
}
