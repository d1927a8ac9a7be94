// Stand-in for Google Play services maps (not served by any registry): a camera move; the stand-in map has no camera.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
