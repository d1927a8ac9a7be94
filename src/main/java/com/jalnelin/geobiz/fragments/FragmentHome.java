/*
 * Serves as the landing menu after sign-in: each of three rows opens Discover, the signed-in
 * user's own profile or Settings on top of it through the activity's replaceFragment, passing true
 * and the open transition each time. The toolbar is set in onResume, so it is applied again
 * whenever this screen comes back from one of those child screens.
 */
package com.jalnelin.geobiz.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.GeoBizApp;

/**
 * Home screen after sign-in: opens Discover, the user's own profile and Settings.
 */
public class FragmentHome extends BaseFragment {

    /**
     * Bound in onCreateView; each row only gets a click listener.
     */
    LinearLayout mLinearLayoutDiscover, mLinearLayoutProfile, mLinearLayoutSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_home, container, false);
        mLinearLayoutDiscover = (LinearLayout) mView.findViewById(R.id.home_ll_discover);
        mLinearLayoutProfile = (LinearLayout) mView.findViewById(R.id.home_ll_profile);
        mLinearLayoutSettings = (LinearLayout) mView.findViewById(R.id.home_ll_settings);

        mLinearLayoutDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new instance on each click, so each visit starts with a fresh screen.
                FragmentTabDiscover mFragmentTabDiscover = new FragmentTabDiscover();
                mHomeActivity.replaceFragment(mFragmentTabDiscover, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        mLinearLayoutProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty User_Id loads the signed-in user's own profile, and "home" makes it
                // GeoBizApp.mProfile.
                GeoBizApp.User_Id = "";
                // The profile screen reads its flag from the "home" string argument set here.
                FragmentProfile mFragmentProfile = new FragmentProfile();
                Bundle mBundle = new Bundle();
                // Key and value are both "home".
                mBundle.putString("home", "home");
                mFragmentProfile.setArguments(mBundle);
                mHomeActivity.replaceFragment(mFragmentProfile, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        mLinearLayoutSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSettings mFragmentSettings = new FragmentSettings();
                mHomeActivity.replaceFragment(mFragmentSettings, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        return mView;
    }

    /**
     * Puts the toolbar back to this screen's state after any child screen changed it: shown, with
     * no left icon, showNone for the right side, and the app name as title.
     */
    @Override
    public void onResume() {
        mHomeActivity.showToolbar();
        mHomeActivity.hideLeftIcon();
        mHomeActivity.showNone();
        mHomeActivity.setTitle(getString(R.string.app_name));
        super.onResume();
    }
}
