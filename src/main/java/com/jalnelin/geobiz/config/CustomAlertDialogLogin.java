package com.jalnelin.geobiz.config;

import android.app.Activity;
import android.app.Dialog;

/**
 * Alert of the sign-in screen; only held as a field by BaseFragment.
 */
public class CustomAlertDialogLogin extends Dialog {

    /**
     * Only hands the activity to Dialog; no layout is set here.
     */
    public CustomAlertDialogLogin(Activity mActivity) {
        super(mActivity);
    }
}
