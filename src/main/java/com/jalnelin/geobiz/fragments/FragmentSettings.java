/*
 * Shows the settings screen and runs its actions: opening discover settings or problem reporting
 * as new screens, logging out, and deleting the account. Logout and delete each ask for
 * confirmation in a dialog, then run a background task whose JSON reply is parsed on the main
 * thread. On success the server message is shown, and pressing OK there clears the back stack,
 * wipes stored session data through ClearData and opens the splash screen. The logout dialog also
 * toggles the remember_login preference, with mFlagSwitch tracking the switch while the dialog is
 * open.
 */
package com.jalnelin.geobiz.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.BaseFragment;
import com.jalnelin.geobiz.config.CustomAlertDialog;
import com.jalnelin.geobiz.config.DeleteDialog;
import com.jalnelin.geobiz.config.GeoBizApp;
import com.jalnelin.geobiz.config.SharedPreferencesUtils;

import io.paperdb.Paper;

import org.json.JSONObject;

public class FragmentSettings extends BaseFragment {
    /**
     * Row views looked up once in onCreateView; the listeners attached there are the only code
     * that uses them.
     */
    LinearLayout mLinearLayoutConnections, mLinearLayoutDiscoverSettings, mLinearLayoutReportProblem, mLinearLayoutLogout, mLinearLayoutDeleteAccount;
    /**
     * Mirrors the stored remember_login value while the logout dialog is open, so each tap on the
     * switch can flip it without reading preferences again.
     */
    boolean mFlagSwitch = true;
    /**
     * Kept as a field so the logout and cancel listeners, created inside LogoutDialog, can dismiss
     * the same dialog instance.
     */
    Dialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The invite view and the connections row stay in the layout but are hidden, so only the
        // four rows wired below respond to taps.
        mView.findViewById(R.id.invite).setVisibility(View.GONE);
        mLinearLayoutConnections = (LinearLayout) mView.findViewById(R.id.settings_ll_linedin_connections);
        mLinearLayoutConnections.setVisibility(View.GONE);
        mLinearLayoutDiscoverSettings = (LinearLayout) mView.findViewById(R.id.settings_ll_discover_settings);
        mLinearLayoutReportProblem = (LinearLayout) mView.findViewById(R.id.settings_ll_report_problem);
        mLinearLayoutLogout = (LinearLayout) mView.findViewById(R.id.settings_ll_logout);
        mLinearLayoutDeleteAccount = (LinearLayout) mView.findViewById(R.id.settings_ll_delete_account);

        mLinearLayoutDiscoverSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a fresh instance, so the opened screen starts without state from
                // an earlier visit.
                FragmentDiscoverSettings mFragmentDiscoverSettings = new FragmentDiscoverSettings();
                mHomeActivity.replaceFragment(mFragmentDiscoverSettings, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        mLinearLayoutLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutDialog(mHomeActivity);
            }
        });
        mLinearLayoutReportProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentReportProblem mFragmentReportProblem = new FragmentReportProblem();
                mHomeActivity.replaceFragment(mFragmentReportProblem, true, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });

        mLinearLayoutDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDeleteDialog is assigned before show is called, so both callbacks dismiss the
                // instance that is actually on screen.
                mDeleteDialog = new DeleteDialog(mHomeActivity, new DeleteDialog.ItemClickListener() {
                    @Override
                    public void setPositiveListener() {
                        mDeleteDialog.dismiss();
                        // The confirmation closes first, and the task then shows its own progress
                        // dialog in onPreExecute.
                        new DeleteAccountAsync().execute();
                    }

                    @Override
                    public void setNegativeListener() {
                        mDeleteDialog.dismiss();
                    }
                });
                mDeleteDialog.show();
            }
        });
        // These toolbar views belong to the activity, so setting a listener here replaces whatever
        // another screen set on them; both close this screen.
        mHomeActivity.mTextViewDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
            }
        });
        mHomeActivity.mImageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHomeActivity.finishFragment();
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        // The toolbar is set up on every resume, not only at creation, so coming back from a
        // screen opened here shows the back icon and the Settings title again.
        mHomeActivity.showToolbar();
        mHomeActivity.showBackIcon();
        mHomeActivity.showNone();
        mHomeActivity.setTitle("Settings");
        super.onResume();
    }

    public void LogoutDialog(Activity mActivity) {
        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(R.layout.dialog_logout);
        // Reset on each opening because the field outlives earlier dialogs; if mSharedPreference
        // is null the flag stays true and the switch keeps the layout's own background.
        mFlagSwitch = true;
        TextView mButtonLogout = (TextView) mDialog.findViewById(R.id.dialog_logout_delete);
        TextView mButtonCancel = (TextView) mDialog.findViewById(R.id.dialog_logout_cancel);
        RelativeLayout mRelativeLayoutSwitch = (RelativeLayout) mDialog.findViewById(R.id.dialog_logout_switch);
        if (mSharedPreference != null) {
            // A missing key reads as "true", so the switch starts active until the user turns it
            // off; any stored value other than "true", case ignored, counts as off.
            if (mSharedPreference.getString("remember_login", "true").equalsIgnoreCase("true")) {
                mFlagSwitch = true;
                mRelativeLayoutSwitch.setBackgroundResource(R.drawable.ic_switch_active);
            } else {
                mFlagSwitch = false;
                mRelativeLayoutSwitch.setBackgroundResource(R.drawable.ic_switch_inactive);
            }
        }
        mRelativeLayoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap writes the preference at once, so the change stays even if the user
                // then presses cancel instead of logout.
                if (mFlagSwitch) {
                    mFlagSwitch = false;
                    mSharedPreference.setString("remember_login", "false");
                    mRelativeLayoutSwitch.setBackgroundResource(R.drawable.ic_switch_inactive);
                } else {
                    mFlagSwitch = true;
                    mSharedPreference.setString("remember_login", "true");
                    mRelativeLayoutSwitch.setBackgroundResource(R.drawable.ic_switch_active);
                }
            }
        });

        mButtonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                new LogoutAsync().execute();
            }
        });
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }


    /**
     * Logout runs in doInBackground off the main thread, while onPreExecute and onPostExecute run
     * on the main thread, so the dialogs are only touched there.
     */
    class LogoutAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The raw response string returned here is what onPostExecute parses; a null return
            // fails in the JSONObject constructor.
            return mAsync_functions.Logout();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so a null or malformed response cannot leave the progress
            // dialog showing. The JSON error shows a connection error alert.
            mCustomProgressDialog.dismiss();
            try {
                // Example: {"success":"1","msg":"Logged out"} shows "Logged out" and signs out on
                // OK; {"success":"0","msg":"Invalid token"} shows that text and keeps the session;
                // a reply without "success" throws and ends in the connection error alert.
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    // A success without "msg" still ends the session here, as it has on the server.
                    if (mJsonObject.optString("msg") != null) {
                        mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.optString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                            @Override
                            public void setPositiveListener() {
                                mCustomAlertDialog.dismiss();
                                // Order matters: the back stack is emptied, stored data is
                                // cleared, then the splash screen replaces this one, so no
                                // signed-in screen remains to go back to.
                                mHomeActivity.removeAllBackFragments();
                                ClearData();
                                FragmentSplash mFragmentSplash = new FragmentSplash();
                                mHomeActivity.replaceFragment(mFragmentSplash, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            }
                        });
                        mCustomAlertDialog.show();
                    }
                } else {
                    // getString is used here, so a failure reply with no "msg" throws and shows
                    // the connection error alert instead of an empty message.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex) {
                // Catching Exception means every parse failure, including a null or non-JSON
                // reply, lands in the same connection error alert.
                Log.e("Error:", ex + "");
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }

    /**
     * Follows the same flow as LogoutAsync, differing only in the call made in doInBackground; a
     * failure reply leaves the session and stored data untouched.
     */
    class DeleteAccountAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCustomProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns the raw reply string that onPostExecute parses, as in LogoutAsync.
            return mAsync_functions.DeleteAccount();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mCustomProgressDialog.dismiss();
            try {
                JSONObject mJsonObject = new JSONObject(result);
                if (mJsonObject.getString("success").equalsIgnoreCase("1")) {
                    // A success without "msg" still ends the session here, as it has on the server.
                    if (mJsonObject.optString("msg") != null) {
                        mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.optString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                            @Override
                            public void setPositiveListener() {
                                mCustomAlertDialog.dismiss();
                                mHomeActivity.removeAllBackFragments();
                                ClearData();
                                FragmentSplash mFragmentSplash = new FragmentSplash();
                                mHomeActivity.replaceFragment(mFragmentSplash, false, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            }
                        });
                        mCustomAlertDialog.show();
                    }
                } else {
                    // As in logout, a failure reply without "msg" throws and falls through to the
                    // connection error alert.
                    mCustomAlertDialog = new CustomAlertDialog(mHomeActivity, mJsonObject.getString("msg"), "OK", new CustomAlertDialog.SinglesItemClickListener() {
                        @Override
                        public void setPositiveListener() {
                            mCustomAlertDialog.dismiss();
                        }
                    });
                    mCustomAlertDialog.show();
                }
            } catch (Exception ex) {
                Log.e("Error:", ex + "");
                showAlertDialog("Connection Error", "Unable to connect with the server.Check your internet connection and try again.");
            }
        }
    }


    /**
     * Overwrites each session and profile key with an empty or default value instead of removing
     * it, so later reads see login "false", coordinates "0", distance 0, ages 1 to 100 and both
     * genders "true".
     */
    public void ClearData() {
        mSharedPreference.setString("login", "false");
        mSharedPreference.setString("user_ID", "");
        mSharedPreference.setString("token", "");
        mSharedPreference.setString("email", "");
        mSharedPreference.setString("firstname", "");
        mSharedPreference.setString("lastname", "");
        mSharedPreference.setString("image_url", "");
        mSharedPreference.setString("access_token", "");
        mSharedPreference.setString("SOCIAL_ID", "");
        mSharedPreference.setString("job_desc", "");
        mSharedPreference.setString("job_position", "");
        mSharedPreference.setString("skills", "");
        mSharedPreference.setString("address", "");
        mSharedPreference.setString("latitude", "0");
        mSharedPreference.setString("longitude", "0");
        mSharedPreference.setString("loc_add", "");
        mSharedPreference.setInt("distance", 0);
        mSharedPreference.setString("cur_latitude", "0");
        mSharedPreference.setString("cur_longitude", "0");
        mSharedPreference.setString("show_on_geobiz", "true");
        mSharedPreference.setInt("min_age", 1);
        mSharedPreference.setInt("max_age", 100);
        mSharedPreference.setString("men", "true");
        mSharedPreference.setString("women", "true");
        // Put back to "true" whatever the switch in the logout dialog was set to, so the next
        // logout dialog opens with the switch active.
        mSharedPreference.setString("remember_login", "true");
        // Saved user name and password are blanked here on both logout and delete, whatever
        // remember_login held before this call.
        mSharedPreference.setString("USER_NAME", "");
        mSharedPreference.setString("PASSWORD", "");
        mSharedPreference.setString("USER", "");
        // the cached profile lives in the "USER" prefs that GeoBizApp reads
        mHomeActivity.getSharedPreferences("USER", Context.MODE_PRIVATE).edit().remove("user_json").apply();
        // Runs after user_json has been removed from the USER preferences.
        GeoBizApp.getApp(mHomeActivity).resetmUser();
        // screens such as chat take a non-null mProfile for the signed-in person
        GeoBizApp.mProfile = null;

        // wipe everything kept in the default Paper book, and the chat login XmppService reads
        Paper.book().destroy();
        Paper.book("user_details").destroy();
    }
}
