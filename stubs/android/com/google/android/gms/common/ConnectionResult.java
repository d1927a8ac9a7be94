// Stand-in for Google Play services common (not served by any registry): why a GoogleApiClient failed to connect; the stand-in client never fails.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
