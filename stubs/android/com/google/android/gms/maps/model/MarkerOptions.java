// Stand-in for Google Play services maps (not served by any registry): what a marker is made from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;

    /** The stand-in map lists markers without geography. */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    String getTitle() {
        return mTitle;
    }

    String getSnippet() {
        return mSnippet;
    }

    BitmapDescriptor getIcon() {
        return mIcon;
    }
}
