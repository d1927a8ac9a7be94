// Stand-in for Google Play services maps (not served by any registry): where the camera points; the stand-in map has no camera.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    private CameraPosition() {
    }

    public static final class Builder {
        public Builder target(LatLng target) {
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition();
        }
    }
}
