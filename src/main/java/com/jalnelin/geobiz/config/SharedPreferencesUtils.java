/*
 * Static wrapper over the "GeoBiz" SharedPreferences file, opened in private mode. init must be
 * called with a Context before any getter or setter, because they all use the static shared field,
 * which stays null until then. Setters write with apply, so later reads see the change at once
 * while the disk write happens in the background.
 */
package com.jalnelin.geobiz.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class SharedPreferencesUtils {

    private static SharedPreferencesUtils sharedPreferencesUtils;
    private static SharedPreferences shared;
    private static SharedPreferences.Editor edit;


    /**
     * Repeat calls return the same instance and do not reopen the preferences file.
     */
    public static SharedPreferencesUtils init(Context context) {

        if (sharedPreferencesUtils == null) {
            sharedPreferencesUtils = new SharedPreferencesUtils(context);
        }
        if (shared == null) {
            shared = context.getSharedPreferences("GeoBiz", Context.MODE_PRIVATE);
        }
        return sharedPreferencesUtils;
    }


    public SharedPreferencesUtils() {

    }


    /**
     * Also sets both static fields. When called from init, init's assignment then overwrites the
     * singleton with this object.
     */
    public SharedPreferencesUtils(Context context) {
        sharedPreferencesUtils = new SharedPreferencesUtils();

        shared = context.getSharedPreferences("GeoBiz", Context.MODE_PRIVATE);
    }


    /**
     * Always returns true; the result does not report whether the write reached disk.
     */
    public static boolean setString(String key, String value) {
        edit = shared.edit();
        edit.putString(key, value).apply();
        return true;
    }

    public static boolean setStringSet(String key, Set<String> value) {
        edit = shared.edit();
        edit.putStringSet(key, value).apply();
        return true;
    }

    /**
     * A missing key reads as "". A key stored with a non-string value makes SharedPreferences
     * throw ClassCastException.
     */
    public static String getString(String key) {
        return shared.getString(key, "").toString();
    }

    public static String getString(String key, String defValue) {
        return shared.getString(key, defValue).toString();

    }

    /**
     * In the one-argument forms, missing int, long and boolean keys read as 0, 0 and false.
     */
    public static int getInt(String key) {
        return shared.getInt(key, 0);
    }

    public static int getInt(String key, int defaultVal) {
        return shared.getInt(key, defaultVal);
    }

    public static void setInt(String key, int value) {
        shared.edit().putInt(key, value).apply();
    }

    public static Set<String> getStringSet(String key, Set<String> defaultVal) {
        return shared.getStringSet(key, defaultVal);
    }


    public static boolean getBoolean(String key) {
        return shared.getBoolean(key, false);
    }


    public static boolean getBoolean(String key, boolean defBool) {
        return shared.getBoolean(key, defBool);

    }


    public static void setBoolean(String key, boolean value) {
        shared.edit().putBoolean(key, value).apply();

    }

    public static long getLong(String key) {
        return shared.getLong(key, 0);
    }

    public static long getLong(String key, long defaultVal) {
        return shared.getLong(key, defaultVal);
    }

    public static void setLong(String key, long value) {
        shared.edit().putLong(key, value).apply();
    }


}
