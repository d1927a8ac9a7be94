/*
 * Collects a comment for an image. Done stores the trimmed text in the shared GeoBizApp.ImageDesc
 * and closes the screen with no server call, and Back closes it without storing anything.
 */
package com.jalnelin.geobiz.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.GeoBizApp;

/**
 * FragmentEditImageComment : Based on user preference he can add comment on any image.
 */
public class FragmentEditImageComment extends BaseFragment {
    EditText mEditTextComment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_edit_details, container, false);
        initViews(mView);
        // The hint is set in code because this layout and its text field are shared with the other
        // edit screens.
        mEditTextComment.setHint("Say something about this image");

        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field starts empty on each visit, so Done replaces any earlier ImageDesc,
                // and an empty field stores an empty string.
                GeoBizApp.ImageDesc = mEditTextComment.getText().toString().trim();
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });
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
        // Resets the shared toolbar each time this screen comes to the front.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Photo Description");
        super.onResume();
    }


    /**
     * to initially set the UI using mView.
     *
     * @param mView
     */
    private void initViews(View mView) {
        mEditTextComment = mView.findViewById(R.id.edit_details_txt);
    }

}
