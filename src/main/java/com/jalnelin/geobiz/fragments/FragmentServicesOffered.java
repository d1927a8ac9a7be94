/*
 * Offers two links from the services screen, one opening FragmentSelectSectors and one opening
 * FragmentEditServices, each through the activity's replaceFragment with an open transition. Done
 * closes the fragment and saves nothing.
 */
package com.jalnelin.geobiz.fragments;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;

public class FragmentServicesOffered extends BaseFragment {

    TextView mTextViewSelectSector, mTextViewEditServices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_services_offered, container, false);

        mTextViewSelectSector = (TextView) mView.findViewById(R.id.services_offered_txt_select_sector);
        mTextViewEditServices = (TextView) mView.findViewById(R.id.services_offered_txt_edit_services);

        // Done is a toolbar view owned by the activity, so this screen installs its own listener,
        // replacing whichever one a previous fragment set.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
            }
        });

        mTextViewSelectSector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSelectSectors mFragmentSelectSectors = new FragmentSelectSectors();
                mHomeActivity.replaceFragment(mFragmentSelectSectors, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        mTextViewEditServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentEditServices mFragmentEditServices = new FragmentEditServices();
                mHomeActivity.replaceFragment(mFragmentEditServices, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        return mView;
    }

    @Override
    public void onResume() {
        mHomeActivity.showToolbar();
        // Unlike the sector picker, this screen hides the left toolbar icon instead of showing a
        // back icon.
        mHomeActivity.hideLeftIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Services Offered");
        super.onResume();
    }
}
