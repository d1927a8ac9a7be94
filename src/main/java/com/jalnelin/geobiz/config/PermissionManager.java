package com.jalnelin.geobiz.config;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions by group code; the code is also the request code, and CustomFragmentActivity
 * hands the result on to the visible fragments.
 * 4: location (fine + coarse), 2: storage (write + read; the map keeps its tiles there).
 */
public class PermissionManager {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * True only when every permission of the group is granted. An unknown code throws instead of
     * returning.
     */
    public static boolean checkPermission(Activity mActivity, int code) {
        for (String permission : getPermissions(code)) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void askForPermission(int code, Activity mActivity) {
        // The group code doubles as the request code, so the result arrives with 4 or 2.
        ActivityCompat.requestPermissions(mActivity, getPermissions(code), code);
    }

    /**
     * Throwing keeps an unknown code from reading as granted, which an empty array would do in
     * checkPermission.
     */
    private static String[] getPermissions(int code) {
        switch (code) {
            case 4:
                return LOCATION;
            case 2:
                return STORAGE;
            default:
                throw new IllegalArgumentException("Unknown permission code " + code);
        }
    }
}
