/*
 * Edits the profile's job position. The field is pre-filled from the title in the shared
 * GeoBizApp.mProfile, and Done writes the trimmed text back into that profile and uploads it with
 * UpdateProfileAsync. The upload matches the description screen's, except that the second
 * UpdateProfile flag is set instead of the third. All other values are read from GeoBizApp when
 * the task runs, and Back leaves without changing the profile.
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
 * FragmentEditJobPosition : To add the job position which in visible in user profile
 */
public class FragmentEditJobPosition extends BaseFragment {
    EditText mEditTextJobPosition;
    /**
     * Passed as the second UpdateProfile flag; the first and third are false on this screen.
     */
    private boolean isjobPostion = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_edit_details, container, false);
        initViews(mView);
        mEditTextJobPosition.setText(GeoBizApp.mProfile.getProfile_title());
        // Takes over the shared toolbar Done button for as long as this screen is shown.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before the task starts, because doInBackground reads the title back from
                // GeoBizApp.mProfile. For example, " Manager " is sent as "Manager".
                GeoBizApp.mProfile.setProfile_title(mEditTextJobPosition.getText().toString().trim());
                new UpdateProfileAsync().execute();
                // Closes at once without waiting for the reply; the result toast goes through the
                // activity.
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });
        // Back drops the typed text, since the profile changes only on Done.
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
        mHomeActivity.setTitle("Edit Job Position");
        super.onResume();
    }

    /**
     * to initially set the UI using mView.
     *
     * @param mView
     */
    private void initViews(View mView) {
        mEditTextJobPosition = mView.findViewById(R.id.edit_details_txt);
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
            strResponse = mAsync_functions.UpdateProfile(false, isjobPostion, false, GeoBizApp.mProfile.getCompany_name(), GeoBizApp.mProfile.getLastname(), GeoBizApp.mProfile.getEmail(), GeoBizApp.mProfile.getAddress(),
                    GeoBizApp.mProfile.getLatitude(), GeoBizApp.mProfile.getLongitude(), GeoBizApp.ProfileImagePath, GeoBizApp.CoverImagePath, GeoBizApp.ServicesArray, GeoBizApp.SectorsArray,
                    GeoBizApp.mProfile.getAbout_me(), GeoBizApp.mProfile.getProfile_title(), GeoBizApp.mProfile.getMobile(), GeoBizApp.mProfile.getFirstname(), "", "");
            return strResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so the dialog closes on both good and bad responses.
            mCustomProgressDialog.dismiss();
            // A null or malformed response says the server could not be reached.
            try {
                JSONObject mJsonObject = new JSONObject(result);
                // Both branches toast the server's msg. A missing success or msg key throws into
                // the catch and shows the connection toast instead.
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
