/*
 * Collects a website link for an image. Done checks the trimmed text against Android's
 * Patterns.WEB_URL. Only on a match does it store the text in the shared GeoBizApp.ImageLink and
 * close the screen; otherwise the screen stays open behind an alert. Back closes without storing
 * anything.
 */
package com.jalnelin.geobiz.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FragmentEditImageLink : Add any website link for any image.
 */
public class FragmentEditImageLink extends BaseFragment {
    EditText mEditTextLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_edit_details, container, false);
        initViews(mView);
        // The hint is set in code because the edit layout is shared with the other edit screens.
        mEditTextLink.setHint("Website Link");

        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Pattern mPattern = Patterns.WEB_URL;
                // matches() needs the whole trimmed text to be a URL, so an empty field or text
                // with an inner space such as "my site" is rejected.
                Matcher mMatcher = mPattern.matcher(mEditTextLink.getText().toString().trim());

                if (mMatcher.matches()) {
                    GeoBizApp.ImageLink = mEditTextLink.getText().toString().trim();
                    mHomeActivity.finishFragment();
                    hideKeyboard(v);
                } else {
                    // The dialog is kept in mCustomAlertDialog so its OK listener can dismiss that
                    // same instance. A new dialog is built on each failed Done.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, "Please Enter Valid Website Link", "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }


            }
        });

        // Back leaves any earlier ImageLink unchanged.
        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });
        return mView;
    }


    @Override
    public void onResume() {
        // Resets the shared toolbar whenever this screen comes to the front.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Link");
        super.onResume();
    }


    /**
     * to initially set the UI using mView.
     *
     * @param mView
     */
    private void initViews(View mView) {
        mEditTextLink = mView.findViewById(R.id.edit_details_txt);
    }

}
