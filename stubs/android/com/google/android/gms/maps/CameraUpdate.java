// Stand-in for Google Play services maps (not served by any registry): a camera move, applied to the kept position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final CameraPosition mPosition;

    CameraUpdate(LatLng target, CameraPosition position) {
        mTarget = target;
        mPosition = position;
    }

    /** A full position replaces the current one; a bare target keeps the current zoom. */
    CameraPosition applyTo(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        return new CameraPosition.Builder().target(mTarget).zoom(current.zoom).build();
    }
}
