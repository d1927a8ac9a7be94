// Stand-in for Google Play services maps (not served by any registry): keeps what the app puts on it; draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers are listed on the SupportMapFragment's view as their icon and title (no geography);
 * tapping one shows its info window, and tapping the window calls the OnInfoWindowClickListener.
 */
public final class GoogleMap {
    private final List<Marker> mMarkers = new ArrayList<>();
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private Marker mInfoWindowMarker;
    private View mInfoWindow, mInfoContents;
    // Set only while the fragment's view exists.
    private ViewGroup mMarkerLayout, mInfoWindowLayout;

    GoogleMap() {
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        if (mMarkerLayout != null) {
            mMarkerLayout.addView(makeMarkerView(marker));
        }
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        if (mMarkerLayout != null) {
            mMarkerLayout.removeAllViews();
        }
        mInfoWindowMarker = null;
        mInfoWindow = null;
        mInfoContents = null;
        showInfoWindowView();
    }

    /** No geography is drawn, so there is no camera to move. */
    public void moveCamera(CameraUpdate update) {
    }

    /**
     * Does nothing here, while the real map animates its camera to the update.
     */
    public void animateCamera(CameraUpdate update) {
    }

    /** Neither the device's position nor a my-location button is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * The listener is dropped and never called; the real map calls it when its my-location button
     * is tapped.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** Called by Marker.showInfoWindow: the adapter's window, else its contents, else title and snippet. */
    public void showInfoWindow(Marker marker) {
        mInfoWindowMarker = marker;
        mInfoWindow = null;
        mInfoContents = null;
        if (mInfoWindowAdapter != null) {
            mInfoWindow = mInfoWindowAdapter.getInfoWindow(marker);
            if (mInfoWindow == null) {
                mInfoContents = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        showInfoWindowView();
    }

    void attach(ViewGroup markerLayout, ViewGroup infoWindowLayout) {
        mMarkerLayout = markerLayout;
        mInfoWindowLayout = infoWindowLayout;
        for (Marker marker : mMarkers) {
            mMarkerLayout.addView(makeMarkerView(marker));
        }
        showInfoWindowView();
    }

    void detach() {
        if (mMarkerLayout != null) {
            mMarkerLayout.removeAllViews();
            mInfoWindowLayout.removeAllViews();
            // An adapter may hand back the same view each time; it must leave its old frame.
            removeFromParent(mInfoWindow);
            removeFromParent(mInfoContents);
        }
        mMarkerLayout = null;
        mInfoWindowLayout = null;
    }

    private View makeMarkerView(final Marker marker) {
        Context context = mMarkerLayout.getContext();
        TextView view = new TextView(context);
        view.setText(marker.getTitle());
        view.setTextColor(Color.BLACK);
        view.setPadding(16, 16, 16, 16);
        if (marker.getIcon() != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(context.getResources(), marker.getIcon().getBitmap()), null, null);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marker.showInfoWindow();
            }
        });
        return view;
    }

    private void showInfoWindowView() {
        if (mInfoWindowLayout == null) {
            return;
        }
        mInfoWindowLayout.removeAllViews();
        if (mInfoWindowMarker == null) {
            return;
        }
        final Marker marker = mInfoWindowMarker;
        View window = mInfoWindow;
        if (window == null) {
            FrameLayout frame = new FrameLayout(mInfoWindowLayout.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(16, 16, 16, 16);
            View contents = mInfoContents;
            if (contents == null) {
                TextView text = new TextView(frame.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            removeFromParent(contents);
            frame.addView(contents);
            window = frame;
        }
        removeFromParent(window);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        // The real map draws an adapter's view into a still image, so views inside it get no
        // clicks or later changes; here the view itself is added live, and only the whole window's
        // click is hooked.
        mInfoWindowLayout.addView(window);
    }

    private static void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
