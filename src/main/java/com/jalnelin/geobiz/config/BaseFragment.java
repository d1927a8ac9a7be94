/*
 * Base fragment that builds shared helpers from its host activity and records which fragment the
 * user sees. onCreate sets the public helper fields that subclasses use, so they stay null until
 * it runs. onResume and setUserVisibleHint both write the subclass's simple name to one Paper key,
 * so the last writer wins.
 */
package com.jalnelin.geobiz.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalnelin.geobiz.HomeActivity;
import com.jalnelin.geobiz.R;

import dmax.dialog.SpotsDialog;

import io.paperdb.Paper;

public class BaseFragment extends Fragment {
	public HomeActivity mHomeActivity;
	public Bundle savedInstanceState;
	public Async_functions mAsync_functions;
    public AlertDialog mCustomProgressDialog;
    public SharedPreferencesUtils mSharedPreference;
    public DeleteDialog mDeleteDialog;
    public CustomAlertDialogLogin customAlertDialogLogin;

    public CustomAlertDialog mCustomAlertDialog;
    public CommonClass mCommonClass;
    public DBHelper mDbHelper;

    public void onCreate(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		// The host must be a HomeActivity, or this cast throws ClassCastException; every helper
		// below is built from that activity.
		mHomeActivity = (HomeActivity) getActivity();
        mAsync_functions = new Async_functions(mHomeActivity);
        mSharedPreference = new SharedPreferencesUtils(mHomeActivity);
        mCommonClass = new CommonClass();
        // Only created here; nothing in this class shows or dismisses it.
        mCustomProgressDialog = new SpotsDialog(mHomeActivity, R.style.Custom);
        mDbHelper = DBHelper.getInstance(mHomeActivity);

        super.onCreate(savedInstanceState);
	}

	/**
	 * The view argument is not used; the keyboard is hidden for whichever view holds focus, and
	 * nothing happens when no view has focus.
	 */
	public void hideKeyboard(View view) {
		// Hide Soft Keyboard
		View mFocusedView = mHomeActivity.getCurrentFocus();
		if (mFocusedView != null) {
			InputMethodManager mImm = (InputMethodManager) mHomeActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			mImm.hideSoftInputFromWindow(mFocusedView.getWindowToken(), 0);
		}
	}

	public void showAlertDialog(String alertTitle, String alertMessage) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mHomeActivity);
        // Not cancelable, so the dialog closes only through the Ok button.
        alertDialogBuilder.setMessage(alertMessage).setTitle(alertTitle).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, close the dialog
                dialog.dismiss();
            }
        });
        // create alert dialog
		AlertDialog mAlertDialog = alertDialogBuilder.create();
        // show it
		mAlertDialog.show();
	}

	/**
	 * Rebuilds only the network, preference and utility helpers for the given context; the dialog,
	 * database helper and host reference keep their earlier values.
	 */
	public void intiAgain(Context mContext) {
		mAsync_functions = new Async_functions(mContext);
        mSharedPreference = new SharedPreferencesUtils(mContext);
        mCommonClass = new CommonClass();
	}


    public boolean isFragmentUIActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * By default the back press is left unhandled; subclasses override this to return true when
     * they consume it.
     */
    public boolean onBackPressed() {
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();

        // Uses the same book and key as setUserVisibleHint, so a page that becomes visible after
        // this resume replaces the stored name.
        Paper.book("UI_BOOK").write("FRAGMENT_NAME",getClass().getSimpleName());

        System.out.println("UI Resume "+getClass().getSimpleName());
    }

    /**
     *  Same as onResume, for when the fragment becomes visible to the user
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible is recorded; hiding writes nothing, so the previous name
        // stays.
        if (isVisibleToUser) {

            Paper.book("UI_BOOK").write("FRAGMENT_NAME",getClass().getSimpleName());

      System.out.println("UI Resume isVisibleToUser"+getClass().getSimpleName());
        }
    }
}
