/*
 * Posts one FCM data message that calls the holder of a push token into a room. The JSON body puts
 * the token under "to" and a "data" object holding "type" = "1" and the room id. The request is
 * authorized with the server key. Sending blocks and never throws to the caller; every failure is
 * only logged.
 */
package com.cysalia.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends FCM data messages.
 */
public class PushUtils {
    /**
     * The setting that points the send endpoint elsewhere than FCM's own.
     */
    public static final String PUSH_URL_SETTING = "talkie.push.url";
    private static final String PUSH_URL = "https://fcm.googleapis.com/fcm/send";
    private static final String SERVER_KEY = "YOUR_FCM_SERVER_KEY";

    /**
     * Calls the owner of the push token into the room. Blocks, so it runs off the main thread.
     */
    public static void callUser(String token, String roomId) {
        HttpURLConnection connection = null;
        try {
            JSONObject data = new JSONObject();
            data.put("type", "1");
            data.put("roomId", roomId);
            JSONObject message = new JSONObject();
            message.put("to", token);
            message.put("data", data);

            // System.getProperty falls back to the FCM URL only when the property is absent. Once
            // the property is set, it replaces the target for every call.
            connection = (HttpURLConnection) new URL(System.getProperty(PUSH_URL_SETTING, PUSH_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "key=" + SERVER_KEY);
            OutputStream os = connection.getOutputStream();
            os.write(message.toString().getBytes("UTF-8"));
            os.close();
            // getResponseCode waits for the server's answer, so the log line shows the HTTP status
            // of this one request.
            LogUtil.logDebug("Push sent: " + connection.getResponseCode(), new PushUtils());
        } catch (IOException | JSONException e) {
            Log.e(LogUtil.DEBUG_TAG, "Push failed", e);
        } finally {
            // disconnect runs on success and on failure alike. The connection is still null only
            // when the failure came before openConnection returned, for example while building the
            // JSON or the URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
