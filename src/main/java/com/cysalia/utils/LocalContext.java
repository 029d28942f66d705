/*
 * Keeps one shared instance per process that combines user settings read from SharedPreferences
 * with runtime state held only in memory: the own device, the devices found so far and the
 * internet configuration. It also declares the audio capture and protocol constants. Each settings
 * getter falls back to a default when no value is stored. setPushToken is the only method here
 * that writes, and it commits straight away.
 */
package com.cysalia.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;

import com.cysalia.domain.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LocalContext extends PropertiesBase {
    /**
     * Volatile so that a thread passing the unlocked check in getInstance sees a fully constructed
     * object.
     */
    private static volatile LocalContext lContext;

    public static final String PARAM_NAME = "my_name";
    private static final String PARAM_PUSH_TOKEN = "push_token";
    private static final String PARAM_BEEP_SOUND = "beepSound";
    private static final String PARAM_WAKE_LOCK = "wake_lock";
    private static final String PARAM_BLUETOOTH_VISIBLE = "bluetooth_visible";

    public static final UUID MY_UUID = new UUID(-1375618032L, -890933216L);

    public static final int AUDIO_FREQ = 8000;
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int AUDIO_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Holds the platform's minimum recording buffer for 8 kHz mono 16-bit PCM, computed once at
     * class load; the platform reports unsupported parameters as a negative error code instead of
     * a size.
     */
    public static final int AUDIO_BUFFER_SIZE = AudioRecord.getMinBufferSize(AUDIO_FREQ,
                                                        AUDIO_CONFIG, AUDIO_FORMAT) ;
    public static final short AUDIO_THRESHOLD = 500;
    /**
     * Ten times the minimum recording buffer.
     */
    public static int DATA_BUFFER_SIZE = 10 * AUDIO_BUFFER_SIZE;
    public static final int PROTOCOL_WAIT_BETWEEN_PACKETS = 10;

    /**
     * Runtime state that is never persisted: it starts as null or an empty list on each process
     * start.
     */
    private Device myDevice;
    private List<Device> foundDevices = new ArrayList<Device>();
    private InternetConfig internetConfig;


    /**
     * The first check avoids locking once the instance exists, and the second check inside the
     * lock stops two racing threads from both constructing one. Only the context from the first
     * call is used; later contexts are ignored.
     */
    public static LocalContext getInstance(final Context context) {
        if (lContext != null)
            return lContext;

        synchronized (LocalContext.class) {
            if (lContext != null)
                return lContext;

            lContext = new LocalContext(context);

            return lContext;
        }
    }

    private LocalContext(final Context context) {
        super(context);
    }

    public boolean bluetoothDeviceIsVisible() {
        return preferences.getBoolean(PARAM_BLUETOOTH_VISIBLE, true);
    }

    public String getBeepSound() {
        return preferences.getString(PARAM_BEEP_SOUND, "click");
    }


    public List<Device> getFoundDevices() {
        // Returns the live list itself, so callers that change it change the shared state;
        // setFoundDevices replaces the reference.
        return foundDevices;
    }

    public void setFoundDevices(final List<Device> foundDevices) {
        this.foundDevices = foundDevices;
    }

    public Device getMyDevice() {
        return myDevice;
    }

    public void setMyDevice(final Device myDevice) {
        this.myDevice = myDevice;
    }

    public String getMyName() {
        // When no name is stored, the default is built as manufacturer, " | ", model, for example
        // "Acme | X1".
        return preferences.getString(PARAM_NAME, (Build.MANUFACTURER + " | " + Build.MODEL));
    }

    public boolean isWakeLock() {
        return preferences.getBoolean(PARAM_WAKE_LOCK, true);
    }

    public InternetConfig getInternetConfig() {
        return internetConfig;
    }

    public void setInternetConfig(final InternetConfig internetConfig) {
        this.internetConfig = internetConfig;
    }

    public String getPushToken() {
        // Returns null until a token has been stored.
        return preferences.getString(PARAM_PUSH_TOKEN, null);
    }

    public void setPushToken(final String token) {
        editor.putString(PARAM_PUSH_TOKEN, token);
        // commit writes synchronously, so the token is on disk when this returns.
        editor.commit();
    }

}
