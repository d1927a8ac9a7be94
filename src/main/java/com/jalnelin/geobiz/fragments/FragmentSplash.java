/*
 * Signs the user in through LinkedIn and then into the app's server. A tap on the LinkedIn text
 * checks the network, opens a LinkedIn session with basic-profile and email scopes, fetches the
 * member's profile and hands its fields to LoginAsync. LoginAsync posts them to the server with
 * the device details and the stored current location. On a success reply the token, ids,
 * empty-list texts and login details are saved and the home screen is opened; a failure at any
 * step ends in a dialog.
 */
package com.jalnelin.geobiz.fragments;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetLoginDetails;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;

import io.paperdb.Paper;

import org.json.JSONObject;

/**
 * Sign-in screen: LinkedIn sign-in, then the server's login with the member's profile; on success
 * the session is stored and the home screen shown.
 */
public class FragmentSplash extends BaseFragment {

    /**
     * Profile fields requested from LinkedIn as JSON; the reply uses camel-case keys (firstName,
     * emailAddress, pictureUrl) that getLinkedInProfile reads.
     */
    private static final String LINKEDIN_PROFILE_URL = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,email-address,headline,picture-url,summary,location)?format=json";
    /**
     * Keys copied from the login reply's default messages into shared preferences, one entry per
     * key.
     */
    private static final String[] EMPTY_MESSAGES = {"Empty_Discover", "Empty_Connection", "Empty_Request", "Empty_Service_Profile", "Empty_Image_Profile"};

    TextView mTextViewLinkedIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_splash, container, false);
        mTextViewLinkedIn = (TextView) mView.findViewById(R.id.splash_textview_linkedin);
        mTextViewLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network no LinkedIn session is started and only the connection dialog
                // appears.
                if (mCommonClass.CheckNetwork(mHomeActivity)) {
                    signInWithLinkedIn();
                } else {
                    showAlertDialog("Connection Error", "Unable to connect with the server." + "Check your internet connection and try again.");
                }
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        mHomeActivity.hideToolbar();
        super.onResume();
    }

    private void signInWithLinkedIn() {
        // On success the profile is fetched; an authorisation failure shows the error text in a
        // dialog.
        LISessionManager.getInstance(mHomeActivity).init(mHomeActivity, Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                getLinkedInProfile();
            }

            @Override
            public void onAuthError(LIAuthError error) {
                showMessage(error.toString());
            }
        }, true);
    }

    private void getLinkedInProfile() {
        APIHelper.getInstance(mHomeActivity).getRequest(mHomeActivity, LINKEDIN_PROFILE_URL, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                JSONObject mJsonMember = apiResponse.getResponseDataAsJson();
                // location is a nested object; when it is absent, an empty string is sent as its
                // name. optString also gives "" for any missing top-level field.
                JSONObject mJsonLocation = mJsonMember.optJSONObject("location");
                // These eight values must stay in the index order LoginAsync reads: params[0] is
                // the id, through params[7], the picture URL.
                new LoginAsync().execute(
                        mJsonMember.optString("id"),
                        mJsonMember.optString("firstName"),
                        mJsonMember.optString("lastName"),
                        mJsonMember.optString("emailAddress"),
                        mJsonMember.optString("headline"),
                        mJsonMember.optString("summary"),
                        mJsonLocation != null ? mJsonLocation.optString("name") : "",
                        mJsonMember.optString("pictureUrl"));
            }

            @Override
            public void onApiError(LIApiError error) {
                showMessage(error.toString());
            }
        });
    }

    private void showMessage(String message) {
        // When isFragmentUIActive reports false the message is dropped and no dialog is built.
        if (!isFragmentUIActive()) {
            return;
        }
        // Kept in the shared field so the button's listener dismisses this same dialog.
        mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, message, "OK", new CustomAlertDialog.SinglesItemClickListener() {
            @Override
            public void setPositiveListener() {
                mCustomAlertDialog.dismiss();
            }
        });
        mCustomAlertDialog.show();
    }

    /**
     * Logs in to the server with the LinkedIn member (params: id, first name, last name, email,
     * headline, summary, location, picture URL).
     */
    class LoginAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Dismissed first thing in onPostExecute, on both the success and the error path.
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Manufacturer, model and Android release, e.g. "maker model, Android 8.0".
            String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
            // Runs on the worker thread. Latitude and longitude are the ones FragmentSetLocation
            // stored, or "0" each when none was ever saved; the last argument is always empty.
            return mAsync_functions.Login(deviceInfo, params[0], GeoBizApp.Device_id, params[1], params[2], params[3],
                    params[4], params[5], params[6],
                    mSharedPreference.getString("cur_latitude", "0"), mSharedPreference.getString("cur_longitude", "0"),
                    params[7], "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                // Any failure from here on, such as a reply that is not JSON or lacks success,
                // data or msg, lands in the catch and shows the connection dialog.
                JSONObject mJsonObject = new JSONObject(result);
                // success is read as text, so both the number 1 and the string "1" match.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    JSONObject mJsonData = mJsonObject.getJSONObject("data");
                    GetLoginDetails mGetLoginDetails = GetLoginDetails.parseLoginDetails(mJsonData.toString());

                    mSharedPreference.setString("token", mGetLoginDetails.getToken());
                    // Stored as text, e.g. id 42 becomes "42".
                    mSharedPreference.setString("user_ID", String.valueOf(mGetLoginDetails.getId()));
                    // The LinkedIn access token of the session opened in signInWithLinkedIn.
                    mSharedPreference.setString("access_token", LISessionManager.getInstance(mHomeActivity).getSession().getAccessToken().getValue());
                    // Texts the lists show when they are empty (app_default_msg); the layouts' own
                    // texts stay when the server sends none.
                    JSONObject mJsonMessages = new JSONObject(String.valueOf(mGetLoginDetails.getDefault_message()));
                    // Every key is written, with "" when absent, so texts from an earlier login
                    // are overwritten.
                    for (String key : EMPTY_MESSAGES) {
                        mSharedPreference.setString(key, mJsonMessages.optString(key, ""));
                    }
                    // XmppService signs in to chat with these.
                    Paper.book("user_details").write("user_details", mGetLoginDetails);
                    // Set after every other value has been saved.
                    mSharedPreference.setString("login", "true");

                    FragmentHome mFragmentHome = new FragmentHome();
                    mHomeActivity.replaceFragment(mFragmentHome, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else {
                    // A reply whose success is not "1" shows the server's msg text.
                    showMessage(mJsonObject.getString("msg"));
                }
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
                showAlertDialog("Connection Error", "Unable to connect with the server." + "Check your internet connection and try again.");
            }
        }
    }
}
