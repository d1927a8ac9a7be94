/*
 * Lets the user edit their profile's services as comma-separated text, with server service titles
 * offered as autocomplete suggestions. The field is filled from the "service_keyword" preference.
 * Done stores the text in GeoBizApp.ServicesArray and that preference. It then starts
 * UpdateProfileAsync, which sends the whole profile from GeoBizApp, and closes the fragment at
 * once without waiting for the reply. Because the fragment may be gone when the reply arrives,
 * results are shown as toasts on the host activity rather than dialogs.
 */
package com.jalnelin.geobiz.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetSectors;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentEditServices extends BaseFragment {
    ArrayAdapter<String> adapter;
    String mServicesArray[];
    MultiAutoCompleteTextView mAutoCompleteTextView;
    TextView mTextViewHint;
    String[] editService;
    String mStringFinalString = "", mStringOldString = "";
    /**
     * Passed as the first flag to UpdateProfile; it is initialised to true and not changed in this
     * class.
     */
    private boolean isService = true;
    ArrayList<GetSectors> mArrayListServices = new ArrayList<GetSectors>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_edit_services, container, false);
        mAutoCompleteTextView = (MultiAutoCompleteTextView) mView.findViewById(R.id.edit_services_txt_autoCompleteTextView);

        mTextViewHint = (TextView) mView.findViewById(R.id.edit_services_txt_hint);
        // Fills the field from the saved "service_keyword" value before suggestions load.
        showServices();

        mAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        if (mCommonClass.CheckNetwork(mHomeActivity)) {
            new ServicesListAsync().execute();
        } else {
            showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
        }
        // Replaces any earlier listener on the activity's shared Done view.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mString = mAutoCompleteTextView.getText().toString().trim();

                // A lone comma counts as empty. For example, " , " trims to "," and takes the
                // clearing branch.
                if (mString.length() > 0 && !mString.equals(",")) {
                    if (mString.endsWith(",")) {
                        mString = mString.substring(0, mString.length() - 1);
                    }
                    GeoBizApp.ServicesArray = mString.substring(0, mString.length() - 1);
                    GeoBizApp.ServicesArray = mString;
                    // The saved value is the trimmed text minus at most one trailing comma, so "x,
                    // y," is stored as "x, y".
                    mSharedPreference.setString("service_keyword", GeoBizApp.ServicesArray);
                } else {
                    GeoBizApp.ServicesArray = "";
                    mSharedPreference.setString("service_keyword", GeoBizApp.ServicesArray);
                    // Clearing also empties the in-memory profile's service list, not only the
                    // stored text.
                    GeoBizApp.mProfile.getServices().clear();
                }
                // The task reads GeoBizApp fields on its background thread, so they must be set
                // before it starts, as they are in both branches above.
                new UpdateProfileAsync().execute();
                // The fragment closes straight after the update starts; the reply is reported only
                // by a toast.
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

    /**
     * Loads service titles from the server as autocomplete suggestions, in the same way as the
     * keyword screen.
     */
    class ServicesListAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            mCustomProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.GetServicesList();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("services") != null) {
                        mArrayListServices = new ArrayList<GetSectors>();
                        mArrayListServices = GetSectors.parseGetSectorsJson(mJsonObject.getJSONArray("services"));
                        if (mArrayListServices != null && mArrayListServices.size() > 0) {
                            mServicesArray = new String[mArrayListServices.size()];
                            for (int i = 0; i < mArrayListServices.size(); i++) {
                                mServicesArray[i] = mArrayListServices.get(i).getTitle();
                            }
                            adapter = new ArrayAdapter<String>(mHomeActivity,
                                    R.layout.row_textview, mServicesArray);
                            // Suggestions appear after three typed characters of the current
                            // comma-separated token.
                            mAutoCompleteTextView.setThreshold(3);
                            mAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                            mAutoCompleteTextView.setAdapter(adapter);
                        }
                    }
                } else {
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg")
                            , "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex) {
                Log.e("Error:", "" + ex);
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }


    /**
     * Sends the full profile from GeoBizApp.mProfile, the image paths and the services and sectors
     * strings, so every profile field is resent along with the new services.
     */
    class UpdateProfileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return mAsync_functions.UpdateProfile(isService, false, false, GeoBizApp.mProfile.getCompany_name(), GeoBizApp.mProfile.getLastname(),
                    GeoBizApp.mProfile.getEmail(), GeoBizApp.mProfile.getAddress(), GeoBizApp.mProfile.getLatitude(),
                    GeoBizApp.mProfile.getLongitude(), GeoBizApp.ProfileImagePath, GeoBizApp.CoverImagePath, GeoBizApp.ServicesArray,
                    GeoBizApp.SectorsArray, GeoBizApp.mProfile.getAbout_me(), GeoBizApp.mProfile.getProfile_title(),
                    GeoBizApp.mProfile.getMobile(), GeoBizApp.mProfile.getFirstname(), "", "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                // Success and failure both show the server's "msg" as a short toast, since the
                // fragment has already closed.
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Toast.makeText(mHomeActivity, mJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // A malformed reply or a missing key is reported as a connection problem by toast.
                Log.e("Error:", "" + ex);
                Toast.makeText(mHomeActivity, "Unable to connect with the server.Check your internet connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onResume() {
        // The shared toolbar is set up again whenever this fragment returns to the foreground.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Edit Services");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Splits the stored text on commas and rejoins it; split drops trailing empty pieces, so
     * "a,b," shows as "a,b".
     */
    public void showServices() {
        if (!TextUtils.isEmpty(mSharedPreference.getString("service_keyword"))) {
            editService = mSharedPreference.getString("service_keyword").split(",");
            if (editService != null) {
                mAutoCompleteTextView.setText(convert(editService));
            }
        }

    }

    // Joins the entries with commas
    public static String convert(String[] array) {
        // Appends each entry with a comma and then drops the final one, so ["a","b"] becomes
        // "a,b"; an empty array returns "" because of the length guard.
        StringBuilder stringBuilder = new StringBuilder();
        for (String st : array) {
            stringBuilder = stringBuilder.append(st).append(',');
        }
        if (array.length != 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }
}
