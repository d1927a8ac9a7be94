// Stand-in for Google Play services maps (not served by any registry): a marker kept on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** Read by the GoogleMap stand-in, which draws the marker on its view. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    /** Asks the map's InfoWindowAdapter for this marker's window and shows it on the map's view. */
    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }
}
