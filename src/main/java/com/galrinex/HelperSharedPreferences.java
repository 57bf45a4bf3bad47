/*
 * Static wrappers that store and read strings, ints, booleans and longs in the app's default
 * SharedPreferences, looking the file up through PreferenceManager on every call. Writes use
 * apply, so they reach memory at once and disk in the background.
 */
package com.galrinex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences, the same file the screens check directly.
 */
public class HelperSharedPreferences {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void putSharedPreferencesString(Context context, String key, String value) {
        // apply returns before the disk write, but a read right after it already sees the new
        // value, because the in-memory map is updated first.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getSharedPreferencesString(Context context, String key, String defValue) {
        // defValue comes back only when the key is missing. A key stored with another type throws
        // ClassCastException.
        return getPreferences(context).getString(key, defValue);
    }

    public static void putSharedPreferencesInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getSharedPreferencesInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putSharedPreferencesBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getSharedPreferencesBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putSharedPreferencesLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getSharedPreferencesLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }
}
