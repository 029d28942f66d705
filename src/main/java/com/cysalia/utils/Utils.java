package com.cysalia.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device utils
 */
public class Utils {

    /**
     * The id that tells this device apart from the others in a channel.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
