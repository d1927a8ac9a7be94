/*
 * Builds the discover settings screen. It reads stored preferences to set the show-on-Geobiz
 * switch, the saved address and the distance seek bar, then wires clicks that open the keyword,
 * filter and location screens. The switch and the seek bar write their values to
 * SharedPreferencesUtils as soon as they change, so those preferences are the state shared across
 * the screen. Done later reads them back in DiscoverSettingsAsync and sends them, with the stored
 * coordinates and keywords, through mAsync_functions.DiscoverSettings. Opening the location screen
 * goes through permission request code 4, and onRequestPermissionsResult finishes that path when
 * the request returns.
 */
package com.jalnelin.geobiz.fragments;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.PermissionManager;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;

import org.json.JSONObject;

/**
 * FragmentDiscoverSettings : Lets the user set the discover settings: the distance,
 * whether to show on Geobiz, the current location, keywords and search filters.
 */
public class FragmentDiscoverSettings extends BaseFragment {
    TextView mTextViewAddress;
    TextView mTextViewMiles;
    RelativeLayout mRelativeLayoutShowOnGeobiz;
    /**
     * Mirrors the stored show_on_geobiz value and decides which way the next tap flips the switch.
     * It starts true, so the switch counts as on when the preference block below is skipped.
     */
    boolean mFlagShowGeobiz = true;
    LinearLayout mLinearLayoutSetCurrentLocation;
    LinearLayout mLinearLayoutSearchFilters;
    LinearLayout mLinearLayoutSearchKeywords;
    SeekBar mSeekBar;
    /**
     * Filled with the progress as text on each seek bar move, for example "40". The Done handler
     * does not pass it, because the task reads the stored distance itself.
     */
    String mStringDistance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View mView = inflater.inflate(R.layout.fragment_discover_settings, container, false);
        // Views must be bound before the stored values are applied and the listeners are set
        // below.
        initViews(mView);

        //To set default values to the views.
        if (mSharedPreference != null) {
            // to set on Geobiz switch
            if (SharedPreferencesUtils.getString("show_on_geobiz", "true").equalsIgnoreCase("true")) {
                mFlagShowGeobiz = true;
                mRelativeLayoutShowOnGeobiz.setBackgroundResource(R.drawable.ic_switch_active);
            } else {
                mFlagShowGeobiz = false;
                mRelativeLayoutShowOnGeobiz.setBackgroundResource(R.drawable.ic_switch_inactive);
            }
            // to set address
            if (!SharedPreferencesUtils.getString("loc_add", "").equalsIgnoreCase("")) {
                mTextViewAddress.setVisibility(View.VISIBLE);
                mTextViewAddress.setText(SharedPreferencesUtils.getString("loc_add", ""));
            } else {
                mTextViewAddress.setVisibility(View.GONE);
            }

        }

        // To edit the keywords
        mLinearLayoutSearchKeywords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentEditKeyword mFragmenteEditKeyword = new FragmentEditKeyword();
                // The open transition is passed to replaceFragment as-is; the same value is used for
                // every screen opened from here.
                mHomeActivity.replaceFragment(mFragmenteEditKeyword, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        // To set the search filters
        mLinearLayoutSearchFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentSearchFilters mFragmentSearchFilters = new FragmentSearchFilters();
                mHomeActivity.replaceFragment(mFragmentSearchFilters, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        /*
         * To set the current location using GPS and all
         */

        mLinearLayoutSetCurrentLocation.setOnClickListener(v -> {
            // Code 4 must match the case handled in onRequestPermissionsResult. When permission is
            // already granted, GPS is switched on and the location screen opens at once. Otherwise
            // the request is made, and the screen opens from the callback.
            if (PermissionManager.checkPermission(mHomeActivity, 4)) {
                mHomeActivity.turnGPSOn();
                FragmentSetLocation mFragmentSetLocation = new FragmentSetLocation();
                mHomeActivity.replaceFragment(mFragmentSetLocation, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            } else {
                PermissionManager.askForPermission(4, mHomeActivity);
            }
        });

        mRelativeLayoutShowOnGeobiz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap flips the flag, persists it as the string "false" or "true" and swaps
                // the switch image, so the field, the preference and the screen stay in step.
                if (mFlagShowGeobiz) { // is showing: turn hiding
                    mFlagShowGeobiz = false;
                    SharedPreferencesUtils.setString("show_on_geobiz", "false");
                    mRelativeLayoutShowOnGeobiz.setBackgroundResource(R.drawable.ic_switch_inactive);
                } else { // is hidding: turn showing
                    mFlagShowGeobiz = true;
                    SharedPreferencesUtils.setString("show_on_geobiz", "true");
                    mRelativeLayoutShowOnGeobiz.setBackgroundResource(R.drawable.ic_switch_active);
                }
            }
        });

        if (mSharedPreference != null) {
            // This runs before the seek bar listener is set further down, so the first setProgress
            // neither writes the distance back nor fills mStringDistance. The label is set by hand
            // instead: a stored 25 shows "25 miles", and with nothing stored both read 0.
            mSeekBar.setProgress(SharedPreferencesUtils.getInt("distance", 0));
            mTextViewMiles.setText(String.valueOf(SharedPreferencesUtils.getInt("distance", 0)) + " miles");
        }

        // Replaces whatever Done handler the activity's shared toolbar had, so while this screen
        // is shown Done sends these settings. Passing null makes the task take the distance from
        // preferences. With no network only the alert is shown.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommonClass.CheckNetwork(mHomeActivity)) {
                    new DiscoverSettingsAsync(null).execute();
                } else {
                    showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
                }

            }
        });

        // Back also takes over the shared toolbar icon and only pops this screen. Changes already
        // persisted by the switch and the seek bar stay saved.
        mHomeActivity.mImageViewBack.setOnClickListener(v -> mHomeActivity.finishFragment());

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The distance is saved on every change, not only on Done. Dragging from 25 to 40
                // stores 40 even if the user then leaves with Back.
                SharedPreferencesUtils.setInt("distance", progress);
                mTextViewMiles.setText(progress + " miles");
                mStringDistance = String.valueOf(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return mView;
    }

    /**
     * to initially set the UI using mView.
     *
     * @param mView
     */
    private void initViews(View mView) {
        mRelativeLayoutShowOnGeobiz = (RelativeLayout) mView.findViewById(R.id.discover_settings_imageview_show_geobiz);
        mTextViewMiles = mView.findViewById(R.id.discover_settings_textview_miles);
        mTextViewAddress = (TextView) mView.findViewById(R.id.tv_set_location_address);
        mLinearLayoutSetCurrentLocation = (LinearLayout) mView.findViewById(R.id.discover_settings_ll_set_location);
        mLinearLayoutSearchFilters = (LinearLayout) mView.findViewById(R.id.discover_settings_ll_search_filters);
        mLinearLayoutSearchKeywords = (LinearLayout) mView.findViewById(R.id.discover_settings_ll_search_keywords);
        mSeekBar = (SeekBar) mView.findViewById(R.id.discover_settings_seekbar_distance);
    }

    /**
     * on Resume of the fragment to setToolbar title and other icons.
     */
    @Override
    public void onResume() {
        // Each time this screen comes to the front, including on return from the keyword, filter
        // or location screens, the shared toolbar is reset to this screen's title and icons.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Discover Settings");
        super.onResume();
    }

    /**
     * Sends the discover settings to the server off the main thread while a progress dialog is
     * shown, then reports the server's message.
     */
    class DiscoverSettingsAsync extends AsyncTask<String, String, String> {
        private String mStringDistance;

        public DiscoverSettingsAsync(String Distance) {
            // A null distance falls back to the stored value: a stored 15 becomes "15", and with
            // nothing stored it becomes "0".
            if (Distance == null) {
                mStringDistance = "" + SharedPreferencesUtils.getInt("distance", 0);
            } else {
                mStringDistance = Distance;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            String strResponse = "";
            int ShowGeobiz = 0;
            // The show-on-Geobiz preference is sent as 1 or 0. Latitude, longitude and keywords
            // come straight from preferences and go out as empty strings when never stored.
            if (SharedPreferencesUtils.getString("show_on_geobiz", "true").equalsIgnoreCase("true")) {
                ShowGeobiz = 1;
            } else {
                ShowGeobiz = 0;
            }

            strResponse = mAsync_functions.DiscoverSettings(String.valueOf(ShowGeobiz), mStringDistance, SharedPreferencesUtils.getString("cur_latitude", ""), SharedPreferencesUtils.getString("cur_longitude", ""), SharedPreferencesUtils.getString("discover_keywords", ""));

            return strResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before parsing, so it closes on both good and bad responses.
            mCustomProgressDialog.dismiss();
            // Any parse failure, including a null or non-JSON result, shows a connection error.
            try {
                JSONObject mJsonObject = new JSONObject(result);
                // Both branches toast the server's msg. A missing success or msg key throws and
                // lands in the catch.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        Toast.makeText(mHomeActivity, "" + mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mHomeActivity, "" + mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4, the code used by the location row, is handled. Other codes do
        // nothing here.
        switch (requestCode) {
            case 4: {
                // Acts only when at least two results come back, and both must be granted for the
                // location screen to open. Fewer results do nothing.
                if (grantResults.length > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        FragmentSetLocation mFragmentSetLocation = new FragmentSetLocation();
                        mHomeActivity.replaceFragment(mFragmentSetLocation, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else {
                        // A denial is told, not asked again at once, which would loop.
                        Toast.makeText(mHomeActivity, "Permission is not granted", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }
    }
}
