/*
 * Lets the user take the device's last known position as the current location. A Google Play
 * services client built in onCreateView is connected in onStart and disconnected in onStop. Once
 * connected, onConnected reads the last location, looks up its first address line and shows that
 * with the coordinates. mLocation and mStringAddress carry the result from onConnected to the Done
 * listener, which stores them in shared preferences and closes the screen; Back closes without
 * storing anything.
 */
package com.jalnelin.geobiz.fragments;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.DebugLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Shows the device's last known location and its address; Done saves them as the current location
 * (prefs cur_latitude, cur_longitude, loc_add) that the discover settings send.
 */
public class FragmentSetLocation extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onCreateView, so onStart must come after it to connect; each start and stop
     * connects and disconnects it again.
     */
    private GoogleApiClient mGoogleApiClient;
    private TextView mTextViewAddress, mTextViewCoordinates;
    /**
     * Stays null until onConnected gets a last location; the Done listener checks it before
     * saving.
     */
    private Location mLocation;
    /**
     * Either the first address line or, when there is none, the "latitude, longitude" text.
     */
    private String mStringAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_set_location, container, false);
        mTextViewAddress = (TextView) mView.findViewById(R.id.set_location_tv_address);
        mTextViewCoordinates = (TextView) mView.findViewById(R.id.set_location_tv_coordinates);

        // This fragment gets the callbacks: onConnected when the client connects,
        // onConnectionFailed when it cannot.
        mGoogleApiClient = new GoogleApiClient.Builder(mHomeActivity).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // The Done and back views belong to the home activity, so setting listeners here replaces
        // any listener an earlier screen set on them.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a location the saved one stays as it was.
                if (mLocation != null) {
                    // Stored as text, e.g. 12.5 becomes "12.5"; FragmentSplash reads these same
                    // keys back, with "0" when they were never set.
                    mSharedPreference.setString("cur_latitude", String.valueOf(mLocation.getLatitude()));
                    mSharedPreference.setString("cur_longitude", String.valueOf(mLocation.getLongitude()));
                    mSharedPreference.setString("loc_add", mStringAddress);
                }
                mHomeActivity.finishFragment();
            }
        });

        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
            }
        });
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        // The toolbar is the activity's and other screens change it (the sign-in screen hides it),
        // so it is set again on each resume.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Set Location");
        super.onResume();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Can be null when the platform has no recent fix; the views then keep their layout text
        // and Done stores nothing.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null) {
            // For example 12.97 and 77.59 give "12.97, 77.59".
            String mStringCoordinates = mLocation.getLatitude() + ", " + mLocation.getLongitude();
            // The coordinates stand for the address when the geocoder has none.
            mStringAddress = mStringCoordinates;
            try {
                // Asks for at most one address near the point.
                List<Address> mAddresses = new Geocoder(mHomeActivity, Locale.getDefault())
                        .getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
                if (mAddresses != null && mAddresses.size() > 0 && mAddresses.get(0).getMaxAddressLineIndex() >= 0) {
                    mStringAddress = mAddresses.get(0).getAddressLine(0);
                }
            } catch (IOException e) {
                // On an I/O failure the coordinates text set above stays as the address.
                DebugLog.logE("Geocoder: " + e);
            }
            mTextViewAddress.setText(mStringAddress);
            mTextViewCoordinates.setText(mStringCoordinates);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * When the connection fails, onConnected does not run, so mLocation stays null and Done stores
     * nothing.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
