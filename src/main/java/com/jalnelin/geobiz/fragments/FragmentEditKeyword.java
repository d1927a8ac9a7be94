/*
 * Lets the user edit a comma-separated list of discover keywords and send them to the server with
 * the other discover settings. On creation the field is filled from the "discover_keywords"
 * preference. ServicesListAsync then loads the server's service titles as autocomplete
 * suggestions. Done writes the text to GeoBizApp.DiscoverKeywordArray and to that preference, then
 * starts DiscoverSettingsAsync. That task reads the keywords, distance, location and visibility
 * flag back from preferences, so the preference must be written before the task runs. The fragment
 * closes only after the user confirms the success dialog.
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

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.model.GetSectors;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentEditKeyword extends BaseFragment {
    ArrayAdapter<String> adapter;
    String mServicesArray[];
    MultiAutoCompleteTextView mAutoCompleteTextView;
    TextView mTextViewHint;
    String[] editKeyword;
    String mStringFinalString = "", mStringOldString = "";
    ArrayList<GetSectors> mArrayListServices = new ArrayList<GetSectors>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The services layout is reused; the hint and helper text are replaced right after
        // inflation.
        View mView = inflater.inflate(R.layout.fragment_edit_services, container, false);
        mAutoCompleteTextView = (MultiAutoCompleteTextView) mView.findViewById(R.id.edit_services_txt_autoCompleteTextView);

        mAutoCompleteTextView.setHint("Add KeyWords");

        mTextViewHint = (TextView) mView.findViewById(R.id.edit_services_txt_hint);
        mTextViewHint.setText("Enter KeyWord separated by a comma \ne.g.KeyWord 1, KeyWords 2, KeyWord 3");
        // Fills the field from saved preferences, so it needs mAutoCompleteTextView assigned
        // first; it runs before the network request so the stored text shows even offline.
        showServices();

        // The comma tokenizer makes each suggestion complete only the token after the last comma,
        // not the whole field.
        mAutoCompleteTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Suggestions are fetched only when a network is present; otherwise the field still works
        // as plain text without a dropdown.
        if (mCommonClass.CheckNetwork(mHomeActivity)) {
            new ServicesListAsync().execute();
        } else {
            showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
        }
        // The Done view belongs to the host activity and is shared, so this listener replaces
        // whatever another fragment set on it.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mString = mAutoCompleteTextView.getText().toString().trim();

                // Only one trailing comma is stripped. For example, "a, b," becomes "a, b", while
                // "a,," becomes "a,".
                if (mString.length() > 0) {
                    if (mString.endsWith(",")) {
                        mString = mString.substring(0, mString.length() - 1);
                    }
                    GeoBizApp.DiscoverKeywordArray = mString;
                    // The preference must be written before the task starts, because
                    // doInBackground reads "discover_keywords" from preferences rather than from
                    // GeoBizApp.
                    mSharedPreference.setString("discover_keywords", GeoBizApp.DiscoverKeywordArray);
                    if (mCommonClass.CheckNetwork(mHomeActivity)) {
                        new DiscoverSettingsAsync(null).execute();
                    } else {
                        showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
                    }
                } else {
                    // Empty text still sends the settings, so the server receives an empty keyword
                    // list and the stored keywords are cleared.
                    GeoBizApp.DiscoverKeywordArray = "";
                    mSharedPreference.setString("discover_keywords", "");
                    if (mCommonClass.CheckNetwork(mHomeActivity)) {
                        // Passing null makes the task fall back to the stored "distance"
                        // preference.
                        new DiscoverSettingsAsync(null).execute();
                    } else {
                        showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
                    }
                }
                // The keyboard is hidden whether or not the request was started.
                hideKeyboard(v);
            }
        });

        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the fragment without saving the edited text.
                mHomeActivity.finishFragment();
                hideKeyboard(v);
            }
        });
        return mView;
    }

    /**
     * Loads service titles from the server and installs them as suggestions; a failure leaves the
     * field usable without suggestions.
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
                // Success is the string "1", compared case-insensitively; any other value shows
                // the server's "msg".
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("services") != null) {
                        mArrayListServices = new ArrayList<GetSectors>();
                        mArrayListServices = GetSectors.parseGetSectorsJson(mJsonObject.getJSONArray("services"));
                        if (mArrayListServices != null && mArrayListServices.size() > 0) {
                            // Titles are copied in list order into a plain array for the
                            // ArrayAdapter; an empty or null parse result installs no adapter.
                            mServicesArray = new String[mArrayListServices.size()];
                            for (int i = 0; i < mArrayListServices.size(); i++) {
                                mServicesArray[i] = mArrayListServices.get(i).getTitle();
                            }
                            adapter = new ArrayAdapter<String>(mHomeActivity,
                                    R.layout.row_textview, mServicesArray);
                            // The dropdown opens only after three characters of the current token
                            // have been typed.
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
                // A malformed reply or a missing "success", "services" or "msg" key says the server
                // could not be reached.
                Log.e("Error:", "" + ex);
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }

    @Override
    public void onResume() {
        // The shared toolbar is reconfigured every time the fragment becomes visible, since other
        // fragments change it.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showDone();
        mHomeActivity.setTitle("Search Keyword");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Prefills the field by splitting the stored string on commas and rejoining it. Trailing empty
     * pieces are dropped by split, so "a, b," shows as "a, b" with its spaces kept.
     */
    public void showServices() {
        if (!TextUtils.isEmpty(mSharedPreference.getString("discover_keywords"))) {
            editKeyword = mSharedPreference.getString("discover_keywords").split(",");
            if (editKeyword != null) {
                mAutoCompleteTextView.setText(convert(editKeyword));
            }
        }

    }

    // Joins the entries with commas
    public static String convert(String[] array) {
        // Appends each entry followed by a comma, then removes the final comma. For example,
        // ["a"," b"] gives "a, b," and then "a, b".
        StringBuilder stringBuilder = new StringBuilder();
        for (String st : array) {
            stringBuilder = stringBuilder.append(st).append(',');
        }
        // The guard avoids deleting at index -1 for an empty array, which would throw; an empty
        // array yields "".
        if (array.length != 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Sends the discover settings and closes the fragment once the user acknowledges success.
     */
    class DiscoverSettingsAsync extends AsyncTask<String, String, String> {
        private String mStringDistance = "";

        /**
         * A null argument means "use the saved distance"; a non-null string is sent as given.
         */
        public DiscoverSettingsAsync(String mString) {
            if (mString == null) {
                // The int preference (default 0) is turned into a string, so 25 becomes "25"; it
                // is read on the calling thread when the task is built.
                this.mStringDistance = mSharedPreference.getInt("distance", 0) + "";
            } else {
                this.mStringDistance = mString;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            int ShowGeobiz;
            // The visibility flag defaults to "true" when unset; any stored value other than
            // "true" (any case) is sent as 0.
            if (mSharedPreference.getString("show_on_geobiz", "true").equalsIgnoreCase("true"))
                ShowGeobiz = 1;
            else
                ShowGeobiz = 0;
            // Missing latitude or longitude is sent as an empty string; keywords come from the
            // preference written just before the task started.
            return mAsync_functions.DiscoverSettings(String.valueOf(ShowGeobiz), this.mStringDistance,
                    mSharedPreference.getString("cur_latitude", ""), mSharedPreference.getString("cur_longitude", ""),
                    mSharedPreference.getString("discover_keywords"));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    if (mJsonObject.getString("msg") != null) {
                        // On success, OK both dismisses the dialog and closes the fragment.
                        mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg")
                                , "OK", new CustomAlertDialog.SinglesItemClickListener() {
                            @Override
                            public void setPositiveListener() {
                                mCustomAlertDialog.dismiss();
                                mHomeActivity.finishFragment();
                            }
                        });
                        mCustomAlertDialog.show();
                    }
                } else {
                    // On failure, OK only dismisses the dialog, so the user stays on the screen
                    // and can retry.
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
                // A malformed reply or a missing "success" or "msg" key ends up here and is
                // reported as a connection error.
                Log.e("Error:", "" + ex);
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }
}
