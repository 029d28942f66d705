/*
 * Stand-in for the AppMetrica analytics SDK, a service that isn't rebuilt here: it logs what it
 * is given.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class YandexMetrica {
    private static final String TAG = "metrica";

    public static void activate(Context context, String apiKey) {
        Log.i(TAG, "activate");
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "activity auto tracking");
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, eventName + " " + attributes);
    }
}
