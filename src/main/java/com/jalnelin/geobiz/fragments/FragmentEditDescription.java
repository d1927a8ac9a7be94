/*
 * Edits the profile's about-me text. The field is pre-filled from the shared GeoBizApp.mProfile,
 * and Done writes the trimmed text back into that profile and uploads it through
 * mAsync_functions.UpdateProfile. The upload runs in UpdateProfileAsync, which reads every value
 * from the shared profile and from GeoBizApp's image paths and arrays when it runs, so all of
 * those are sent along with the new text. Back leaves without touching the profile.
 */
package com.jalnelin.geobiz.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.GeoBizApp;

import org.json.JSONObject;

/**
 * FragmentEditDescription : To add the user descriptionn in the profile.
 */
public class FragmentEditDescription extends BaseFragment {
    EditText mEditTextJobDesc;
    /**
     * Passed as the third UpdateProfile flag. The job position screen sets the second flag
     * instead, and both screens leave the first false.
     */
    private boolean isdescription = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_edit_details, container, false);
        initViews(mView);
        mEditTextJobDesc.setText(GeoBizApp.mProfile.getAbout_me());

        // Takes over the shared toolbar Done button. The screen closes right away without waiting
        // for the reply, and the result toast is shown through the activity.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must run before the task starts, because doInBackground reads the text back from
                // GeoBizApp.mProfile. It is trimmed, so "  Baker in town  " is saved as "Baker in
                // town", and an empty field saves an empty about-me.
                GeoBizApp.mProfile.setAbout_me(mEditTextJobDesc.getText().toString().trim());
                new UpdateProfileAsync().execute();
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });
        // Back discards the typed text, because the profile is written only on Done.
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
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Edit Description");
        super.onResume();
    }

    /**
     * to initially set the UI using mView.
     *
     * @param mView
     */
    private void initViews(View mView) {
        mEditTextJobDesc = mView.findViewById(R.id.edit_details_txt);
    }

    class UpdateProfileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute dismisses it.
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String strResponse = "";
            strResponse = mAsync_functions.UpdateProfile(false, false, isdescription, GeoBizApp.mProfile.getCompany_name(), GeoBizApp.mProfile.getLastname(), GeoBizApp.mProfile.getEmail(), GeoBizApp.mProfile.getAddress(),
                    GeoBizApp.mProfile.getLatitude(), GeoBizApp.mProfile.getLongitude(), GeoBizApp.ProfileImagePath, GeoBizApp.CoverImagePath, GeoBizApp.ServicesArray, GeoBizApp.SectorsArray,
                    GeoBizApp.mProfile.getAbout_me(), GeoBizApp.mProfile.getProfile_title(), GeoBizApp.mProfile.getMobile(), GeoBizApp.mProfile.getFirstname(), "", "");
            return strResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so the dialog closes whatever the response.
            mCustomProgressDialog.dismiss();
            // A null or malformed response says the server could not be reached.
            try {
                JSONObject mJsonObject = new JSONObject(result);
                // Both branches toast the server's msg. A missing success or msg key throws and
                // shows the connection toast instead.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        Toast.makeText(mHomeActivity, "" + mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mHomeActivity, "" + mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
                Toast.makeText(mHomeActivity, "Unable to connect with the server.Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
