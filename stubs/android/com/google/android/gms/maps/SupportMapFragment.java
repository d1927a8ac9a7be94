// Stand-in for Google Play services maps (not served by any registry): a plain view that lists the GoogleMap stand-in's markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    /**
     * Builds a gray panel with a scrolling list of marker views and a frame at the bottom centre
     * for the info window, in place of the real fragment's map view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.LTGRAY);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout markerLayout = new LinearLayout(context);
        markerLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(markerLayout);
        root.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout infoWindowLayout = new FrameLayout(context);
        root.addView(infoWindowLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        mMap.attach(markerLayout, infoWindowLayout);
        return root;
    }

    @Override
    public void onDestroyView() {
        mMap.detach();
        super.onDestroyView();
    }

    /** Hands the map to the callback on the main thread, after the current message. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
