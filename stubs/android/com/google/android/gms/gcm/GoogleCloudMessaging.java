// Stand-in for Google Cloud Messaging (not served by any registry): the token scope the app asks InstanceID for.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
