// Stand-in for Google Play services maps (not served by any registry): a latitude/longitude pair; the stand-in map draws no geography.
package com.google.android.gms.maps.model;

public final class LatLng {
    /**
     * Both values are dropped, unlike the real LatLng's latitude and longitude fields.
     */
    public LatLng(double latitude, double longitude) {
    }
}
