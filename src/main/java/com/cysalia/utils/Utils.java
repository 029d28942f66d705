package com.cysalia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device utils
 */
public class Utils {

    private static final String PARAM_DEVICE_ID = "device_id";

    /**
     * The id that tells this device apart from the others in a channel: the Android id, or where
     * the device has none, one made once and kept in the settings.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            return id;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        id = preferences.getString(PARAM_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(PARAM_DEVICE_ID, id).commit();
        }
        return id;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
