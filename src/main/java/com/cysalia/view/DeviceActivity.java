/*
 * Runs the talk screen of a push-to-talk link. It reads from the launching intent whether this
 * device is server or client and whether the link uses Bluetooth or WiFi, then readies that radio;
 * `done` turns true only once the radio is usable. onResume then starts and binds the matching
 * service, and the binder is cast to ITalkieService. The service reports back through broadcasts,
 * which serviceReceiver turns into toasts, speaker-indicator changes or closing the screen.
 * Speak-button touches pass through a gesture detector, and volume controls track STREAM_MUSIC.
 */
package com.cysalia.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.service.ITalkieService;
import com.cysalia.service.TalkieMode;
import com.cysalia.service.bluetooth.BluetoothClientService;
import com.cysalia.service.bluetooth.BluetoothServerService;
import com.cysalia.service.wifi.WiFiService;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.DisplayUtils;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;
import com.cysalia.utils.NetworkUtils;
import com.cysalia.utils.TypeFaceUtils;
import com.cysalia.view.fragment.AboutDialogFragment;
import com.cysalia.view.fragment.ContactsFragment;
import com.yandex.metrica.YandexMetrica;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DeviceActivity extends AppCompatActivity {

    /**
     * Intent extra key and values for the role; onCreate falls back to MODE_SERVER when the extra
     * is absent.
     */
    public static final String PARAM_DEVICE_MODE = "device_mode";
    public static final int MODE_SERVER = 1;
    public static final int MODE_CLIENT = 0;

    /**
     * Intent extra key and values for the transport; onCreate falls back to CHANNEL_MODE_BLUETOOTH
     * when the extra is absent.
     */
    public static final String PARAM_DEVICE_CHANNEL_MODE = "device_channel_mode";
    public static final int CHANNEL_MODE_BLUETOOTH = 0;
    public static final int CHANNEL_MODE_WIFI = 1;

    /**
     * Request code sent with the Bluetooth enable request and matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 100;

    /**
     * Both are read once in onCreate. They choose which service onResume starts, and mode also
     * decides whether a closed channel ends the screen.
     */
    private int mode, channelMode;

    /**
     * Stays null until the binding completes, because bindService is asynchronous. The click and
     * touch handlers therefore check it before use.
     */
    protected ITalkieService talkieService;
    /**
     * One connection object serves all three services. The start methods only bind while
     * talkieService is still null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Only a binder implementing ITalkieService is kept. Any other binder leaves
            // talkieService null, so the controls that check it do nothing.
            if (service instanceof ITalkieService) {
                talkieService = (ITalkieService) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference is cleared before finishing, so handlers that run late see null
            // instead of a dead binder.
            talkieService = null;
            finish();
        }
    };

    /**
     * Set in onCreate when the layout has no signal view. When true, changeVolumeIndicator touches
     * only soundBtn and skips the indicator and icon views.
     */
    private boolean isSmallDevice = false;

    private BluetoothAdapter bluetoothAdapter;
    private WifiManager wifiManager;
    private AudioManager am;
    /**
     * Maximum index of STREAM_MUSIC, read once in onCreate.
     */
    private int maxVolume;
    /**
     * Width of one of the five indicator steps, e.g. a maximum of 15 gives 3.0 volume units per
     * step.
     */
    private double soundVolumeCount;

    private TextView signalTV;
    private ImageView speakerIndicatorIV;
    private TextView speakerNameTV;
    private ImageView soundIndicatorIV, soundIconIV;
    private ImageButton soundBtn, speakBtn;
    private Toolbar toolbar;
    private View settingsBtn;

    private LocalContext lContext;

    private ProgressDialog progressDialog;

    /**
     * Used only to delay the volume indicator refresh after a volume key.
     */
    private Handler uiHandler = new Handler();

    private GestureDetectorCompat gestureDetector;

    /**
     * Called only from the speak button's touch listener, which has already checked that
     * talkieService is non-null.
     */
    private GestureDetector.OnGestureListener speakBtnListener = new GestureDetector.OnGestureListener() {
        // In SIMPLE mode talking starts on the first touch. Returning true makes the detector
        // report the DOWN event as handled, so the touch listener does not treat it as a release.
        @Override
        public boolean onDown(MotionEvent e) {
            if(talkieService.getTalkieMode() == TalkieMode.SIMPLE){
                talkieService.startTalking();
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        // Returning false makes the detector report a plain tap's UP as unhandled, so the touch
        // listener goes on to call stopTalking.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener speakBtnDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            return false;
        }

        // Runs on the second press of a double tap. If long talking is running as LONG_TALK_OUTER,
        // it stops and the button image is restored. In any mode other than LONG_TALK_INNER, long
        // talking starts and the button shows its held-down image.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if(talkieService.getTalkieMode() == TalkieMode.LONG_TALK_OUTER){
                talkieService.stopLongTalking();
                speakBtn.setImageResource(R.drawable.speak_btn_selector);
            }else if(talkieService.getTalkieMode() != TalkieMode.LONG_TALK_INNER){
                talkieService.startLongTalking();
                speakBtn.setImageResource(R.drawable.radio_btn_indicator_down);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

            return false;
        }
    };

    /**
     * The exit item stops all three service classes, whichever one is running, then finishes. The
     * listener always returns false.
     */
    private Toolbar.OnMenuItemClickListener toolbarClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.visibleItem:
                    // Asks the system to make this adapter discoverable for 3600 seconds.
                    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
                    startActivity(discoverableIntent);
                    break;
                case R.id.settingsItem:
                    Intent preferencesIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(preferencesIntent);
                    break;
                case R.id.aboutItem:
                    AboutDialogFragment aboutDialog = AboutDialogFragment.getInstance();
                    aboutDialog.show(getSupportFragmentManager(), "about");
                    break;
                case R.id.exitItem:
                    stopService(new Intent(getApplicationContext(), WiFiService.class));
                    stopService(new Intent(getApplicationContext(), BluetoothClientService.class));
                    stopService(new Intent(getApplicationContext(), BluetoothServerService.class));
                    finish();
                    break;
            }
            return false;
        }
    };

    /**
     * The service's event is read from the PARAM_ACTION extra, not from the intent's own action. A
     * missing or empty value is ignored.
     */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra(ConnectionParams.PARAM_ACTION);
                if (!TextUtils.isEmpty(action)) {
                    switch (action) {
                        case ConnectionParams.ACTION_CHANNEL_CLOSED:
                            // Only a client closes the screen when the channel closes. A server
                            // ignores this event and keeps running.
                            switch (mode) {
                                case MODE_CLIENT:
                                    Toast.makeText(getApplicationContext(), R.string.msg_server_disconnected, Toast.LENGTH_LONG).show();
                                    finish();
                                    break;
                            }
                            break;
                        case ConnectionParams.ACTION_ERROR:
                            // The error text sent by the service is shown as it is, and the screen
                            // then closes.
                            String error = intent.getStringExtra(ConnectionParams.PARAM_CONTENT);

                            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                            finish();
                            break;
                        case ConnectionParams.ACTION_CONNECTED:
                            // Only the client paths create a progress dialog. The first
                            // ACTION_CONNECTED dismisses it.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.cancel();
                            break;
                        case ConnectionParams.ACTION_USER_CONNECTED:

                            break;
                        case ConnectionParams.ACTION_USER_DISCONNECTED:
                            Device device = (Device) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);

                            Toast.makeText(getApplicationContext(), getString(R.string.msg_device_disconnected, device.getName()), Toast.LENGTH_LONG).show();
                            break;
                        // While another device is sending, its name is shown and the speak button
                        // is disabled. The touch listener ignores touches until an
                        // AUDIO_INCOMING_STOP or STOP_LONG_TALKING event enables it again.
                        case ConnectionParams.ACTION_AUDIO_INCOMING_START:
                            device = (Device) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                            if (device != null) {
                                speakerNameTV.setText(device.getName());
                                speakerIndicatorIV.setImageResource(R.drawable.indicator_icon);
                                speakBtn.setEnabled(false);
                            }
                            break;
                        // An SOS marks the sender with a prefix, but unlike incoming audio it
                        // leaves the speak button enabled.
                        case ConnectionParams.ACTION_SOS:
                            device = (Device) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                            if (device != null) {
                                speakerNameTV.setText("SOS - " + device.getName());
                                speakerIndicatorIV.setImageResource(R.drawable.indicator_icon);
                            }
                            break;
                        case ConnectionParams.ACTION_START_LONG_TALKING:
                            device = (Device) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                            if (device != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_start_long_talking, device.getName()), Toast.LENGTH_LONG).show();
                            }
                            break;
                        case ConnectionParams.ACTION_STOP_LONG_TALKING:

                            device = (Device) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);

                            // falls through: the speaker indicator is reset as well
                        case ConnectionParams.ACTION_AUDIO_INCOMING_STOP:
                            // Clears the speaker name and indicator and re-enables the speak
                            // button that incoming audio disabled.
                            speakerNameTV.setText("");
                            speakerIndicatorIV.setImageResource(R.drawable.indicator_icon_off);
                            speakBtn.setEnabled(true);
                            break;
                        case ConnectionParams.ACTION_USER_LIST_UPDATE:

                            break;
                    }
                }
            }
        }
    };

    /**
     * STREAM_MUSIC is the volume control stream, so super applies the key's change. The refresh is
     * posted 50 ms later so that it reads the volume after that change. The key is still passed to
     * super, which keeps the system volume handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeVolumeIndicator();
                    }
                }, 50);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On success, the adapter's address is stored on the local device and `done` is set. If the
     * user refuses, the screen closes, because no Bluetooth service can start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                if (resultCode == RESULT_OK) {
                    done = true;
                    lContext.getMyDevice().setBluetoothAddress(bluetoothAdapter.getAddress());
                    if (lContext.bluetoothDeviceIsVisible()) {
                        // The discoverability menu item is shown only when the local setting says
                        // the device is visible. Only a server also requests discoverability at
                        // once.
                        visibleDiscoveryItem(true);
                        if (mode == MODE_SERVER)
                            startDiscovery();
                    }
                    // onResume, which follows, starts the channel once
                } else {
                    Toast.makeText(getApplicationContext(), R.string.err_bluetoothNotAvailable, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    @SuppressLint("WifiManagerLeak")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the launching intent and stay the same for the life of the
        // activity.
        mode = getIntent().getIntExtra(PARAM_DEVICE_MODE, MODE_SERVER);
        channelMode = getIntent().getIntExtra(PARAM_DEVICE_CHANNEL_MODE, CHANNEL_MODE_BLUETOOTH);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        lContext = LocalContext.getInstance(getApplicationContext());

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Floating-point division keeps the fraction, e.g. a maximum of 7 gives 1.4 rather than 1.
        soundVolumeCount = maxVolume / 5.0;

        // Makes the hardware volume keys adjust STREAM_MUSIC, the same stream this screen reads
        // and mutes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.device_layout);

        // Must follow setContentView, because it looks up the header, footer and content views.
        resizeView();

        speakerIndicatorIV = findViewById(R.id.speekerIndikator);
        speakerNameTV = findViewById(R.id.speekerName);

        TypeFaceUtils.setFontType(speakerNameTV, getAssets());

        signalTV = findViewById(R.id.signal);
        // The absence of the signal view marks the compact layout. The rest of the class relies on
        // this flag before touching views that only the full layout contains.
        if (signalTV == null)
            isSmallDevice = true;
        if (!isSmallDevice) {
            TypeFaceUtils.setFontType(signalTV, getAssets());
        }

        settingsBtn = findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent preferencesIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(preferencesIntent);
            }
        });

        soundIndicatorIV = findViewById(R.id.soundIndicator);
        soundIconIV = findViewById(R.id.soundIcon);

        soundBtn = findViewById(R.id.soundBtn);
        // Works as a mute toggle. A nonzero volume is saved in the button's tag and the stream is
        // set to 0. At 0, the saved value is restored, or the maximum if the button never muted
        // it. For example, volume 7 becomes tag 7 and volume 0, and the next tap brings back 7.
        // Flag 0 shows no system volume UI.
        soundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume == 0) {
                    if (v.getTag() == null) {
                        currentVolume = maxVolume;
                    } else {
                        currentVolume = (int) v.getTag();
                    }
                } else {
                    v.setTag(currentVolume);
                    currentVolume = 0;
                }

                am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                changeVolumeIndicator();
            }
        });

        // The detector receives both listeners, so one stream of speak-button touches drives
        // press, release and double-tap handling.
        gestureDetector = new GestureDetectorCompat(getApplicationContext(), speakBtnListener);
        gestureDetector.setOnDoubleTapListener(speakBtnDoubleTapListener);

        speakBtn = findViewById(R.id.speekBtn);
        speakBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Touches are ignored until the service is bound and while incoming audio has
                // disabled the button. Returning false lets the ImageButton handle the event as
                // well, which keeps its pressed drawable state.
                if(talkieService != null && speakBtn.isEnabled()) {
                    // The detector reports true for the DOWN event and for a double tap, and false
                    // for a plain release, which then stops SIMPLE talking. CANCEL also stops it,
                    // so a touch that leaves the button does not keep the microphone open.
                    if (!gestureDetector.onTouchEvent(event)) {

                        if (talkieService.getTalkieMode() == TalkieMode.SIMPLE) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    LogUtil.logDebug("UP talk button", DeviceActivity.class);
                                    talkieService.stopTalking();
                                    break;
                            }
                        }
                    }
                }
                return false;
            }
        });

        ImageButton contactsBtn = findViewById(R.id.contactsBtn);
        contactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A list with fewer than two devices counts as no connected devices, and the
                // contacts dialog is not opened.
                if(talkieService == null || talkieService.getDevices().isEmpty() || talkieService.getDevices().size() == 1){
                    Toast.makeText(getApplicationContext(),R.string.msg_none_connected_devices, Toast.LENGTH_SHORT).show();
                    return;
                }

                ContactsFragment cf = new ContactsFragment();
                cf.setDevices(talkieService.getDevices());
                cf.show(getSupportFragmentManager(),"contacts_fragment");

            }
        });

        ImageButton sosBtn = findViewById(R.id.sosBtn);
        sosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (talkieService != null)
                    talkieService.sos();
            }
        });

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.device_menu);

        toolbar.setOnMenuItemClickListener(toolbarClickListener);

        // Readies the transport. `done` is set here only if the radio is already usable. Otherwise
        // onActivityResult or the WifiChecker loop sets it later.
        switch (channelMode) {
            case CHANNEL_MODE_BLUETOOTH:
                // Without a Bluetooth adapter the screen closes. The break skips the rest of the
                // Bluetooth setup.
                if (bluetoothAdapter == null) {
                    Toast.makeText(getApplicationContext(), R.string.err_bluetoothNotAvailable, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }

                if (bluetoothAdapter.isEnabled()) {
                    done = true;
                    if (lContext.bluetoothDeviceIsVisible()) {
                        visibleDiscoveryItem(true);
                        if (mode == MODE_SERVER)
                            startDiscovery();
                    }
                } else {
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
                }
                break;

            case CHANNEL_MODE_WIFI:
                if (NetworkUtils.WiFiIsConnected(getApplicationContext())) {
                    done = true;
                } else {
                    // Turns WiFi on and then polls once a second until a connection exists.
                    wifiManager.setWifiEnabled(true);
                    wifiCheckHandler.postDelayed(new WifiChecker(getApplicationContext()), 1000);
                }
                break;
        }

        // Registered once, until onDestroy, so the channel's news also reach a paused screen.
        IntentFilter filter = new IntentFilter(ConnectionParams.VIEW_ACTION);
        registerReceiver(serviceReceiver, filter);

        // Reports a screen-start event to AppMetrica analytics.
        Map<String, Object> eventAttributes = new HashMap<>();
        eventAttributes.put("start", "LocalActivity");
        YandexMetrica.reportEvent("ActivityEvent", eventAttributes);

    }

    /**
     * Stops the WiFi polling first, so a pending check cannot start a service after the activity
     * is gone. unbindService throws IllegalArgumentException if nothing was bound, for example
     * when `done` never became true, so both calls are wrapped and their exceptions ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        wifiCheckHandler.removeCallbacksAndMessages(null);

        if (serviceConnection != null) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
            }
        }

        if (serviceReceiver != null) {
            try {
                unregisterReceiver(serviceReceiver);
            } catch (Exception e) {
            }
        }


    }

    /**
     * The keep-screen-on flag is read again on each resume, so a change made in SettingsActivity
     * takes effect on return. Starting the service here does nothing until `done` is true or once
     * talkieService is bound.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(lContext.isWakeLock()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        changeVolumeIndicator();

        switch (channelMode) {
            case CHANNEL_MODE_BLUETOOTH:
                startBluetoothService();
                break;
            case CHANNEL_MODE_WIFI:
                startWiFiService();
                break;
        }

        changeVolumeIndicator();
    }

    /**
     * Maps the STREAM_MUSIC volume onto the indicator images. Zero and the maximum have their own
     * branches, and values between them are cut into five steps. For example, with a maximum of 15
     * (step 3.0), volume 7 gives 2.33 and then volume_2, and volume 14 gives 4.67 and then
     * volume_4.
     */
    private void changeVolumeIndicator() {

        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0) {
            if (!isSmallDevice) {
                soundIndicatorIV.setImageResource(R.drawable.volume_0);
                soundIconIV.setImageResource(R.drawable.volume_icon_off);
            }
            // soundBtn shows its muted image only at volume 0. At any other volume it shows the
            // image offering to mute.
            soundBtn.setImageResource(R.drawable.sound_off_btn_down);
        } else if (currentVolume == maxVolume) {
            if (!isSmallDevice) {
                soundIndicatorIV.setImageResource(R.drawable.volume_5);
                soundIconIV.setImageResource(R.drawable.volume_icon);
            }
            soundBtn.setImageResource(R.drawable.sound_off_btn);
        } else {
            if (currentVolume > 0) {
                if (!isSmallDevice) {
                    soundIconIV.setImageResource(R.drawable.volume_icon);
                }
                soundBtn.setImageResource(R.drawable.sound_off_btn);
            }
            if (!isSmallDevice) {
                // ROUND_DOWN drops the fraction, so every volume below the maximum falls on step 0
                // to 4.
                int currentIndicator = new BigDecimal(currentVolume / soundVolumeCount).setScale(0, BigDecimal.ROUND_DOWN).intValue();

                switch (currentIndicator) {
                    case 0:
                        soundIndicatorIV.setImageResource(R.drawable.volume_0);
                        break;
                    case 1:
                        soundIndicatorIV.setImageResource(R.drawable.volume_1);
                        break;
                    case 2:

                        soundIndicatorIV.setImageResource(R.drawable.volume_2);
                        break;
                    case 3:

                        soundIndicatorIV.setImageResource(R.drawable.volume_3);
                        break;
                    case 4:

                        soundIndicatorIV.setImageResource(R.drawable.volume_4);
                        break;
                    case 5:

                        soundIndicatorIV.setImageResource(R.drawable.volume_5);
                        break;
                }
            }
        }
    }

    /**
     * Sizes the header, footer and content block from the screen width alone. For example, a width
     * of 1080 gives a header of 495, a footer of 202, a content width of 923 and a bottom padding
     * of 134 (202 / 1.5).
     */
    private void resizeView() {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getApplicationContext());

        final double headerRatio = 2.181818;
        int heightHeader = (int) (dm.widthPixels / headerRatio);

        RelativeLayout.LayoutParams headerLP = new RelativeLayout.LayoutParams(dm.widthPixels, heightHeader);
        headerLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        View headerView = findViewById(R.id.header);
        headerView.setLayoutParams(headerLP);

        final double footerRatio = 5.333333;
        int heightFooter = (int) (dm.widthPixels / footerRatio);

        RelativeLayout.LayoutParams footerLP = new RelativeLayout.LayoutParams(dm.widthPixels, heightFooter);
        footerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        View footerView = findViewById(R.id.footer);
        footerView.setLayoutParams(footerLP);

        final double contentRatio = 1.17;
        int widthContent = (int) (dm.widthPixels / contentRatio);

        View contentBlockView = findViewById(R.id.contentBlock);

        LinearLayout.LayoutParams contentLP = new LinearLayout.LayoutParams(widthContent, ViewGroup.LayoutParams.MATCH_PARENT);

        contentBlockView.setLayoutParams(contentLP);

        final double coefficientPadding = 1.5;
        // The bottom padding keeps the content block clear of the footer. It is derived from the
        // truncated footer height, not from the width.
        contentBlockView.setPadding(0, 0, 0, (int) (heightFooter / coefficientPadding));
    }

    /**
     * Turns true once the chosen radio is usable. Both start methods require it, so onResume
     * cannot start a service before the radio is ready.
     */
    private boolean done = false;

    /**
     * A client needs the Device put in the launching intent and closes the screen without it. The
     * service is started before it is bound, so it keeps running after unbindService until the
     * exit menu item stops it.
     */
    private void startBluetoothService() {
        if (talkieService == null && done) {

            switch (mode) {
                case MODE_CLIENT:
                    Device device = (Device) getIntent().getSerializableExtra(Intent.EXTRA_SUBJECT);
                    if (device == null) {
                        finish();
                        return;
                    }

                    Intent bluetoothClientService = new Intent(getApplicationContext(), BluetoothClientService.class);
                    bluetoothClientService.putExtra(Intent.EXTRA_SUBJECT, device);
                    startService(bluetoothClientService);
                    bindService(bluetoothClientService, serviceConnection, BIND_AUTO_CREATE);

                    // The dialog cannot be cancelled by the user. Only an ACTION_CONNECTED
                    // broadcast dismisses it.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.msg_channel_connecting));
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    break;
                case MODE_SERVER:
                    Intent bluetoothServerService = new Intent(getApplicationContext(), BluetoothServerService.class);
                    startService(bluetoothServerService);
                    bindService(bluetoothServerService, serviceConnection, BIND_AUTO_CREATE);
                    break;
                default:
                    finish();
                    break;
            }
        }
    }

    /**
     * Asks for one hour of discoverability. After the same 3600 × 1000 ms, the menu item is shown
     * again so discoverability can be requested once more.
     */
    private void startDiscovery() {
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
        startActivity(discoverableIntent);

        toolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.getMenu().findItem(R.id.visibleItem).setVisible(true);
            }
        }, 3600 * 1000);
    }

    /**
     * A single intent carries the role to WiFiService, and the client also sends the target
     * Device. The service is started and then bound, as on the Bluetooth path.
     */
    private void startWiFiService() {
        if (talkieService == null && done) {
            Intent wifiService = new Intent(getApplicationContext(), WiFiService.class);

            switch (mode) {
                case MODE_CLIENT:
                    Device device = (Device) getIntent().getSerializableExtra(Intent.EXTRA_SUBJECT);
                    if (device == null) {
                        finish();
                        return;
                    }

                    wifiService.putExtra(WiFiService.PARAM_MODE, WiFiService.MODE_CLIENT);
                    wifiService.putExtra(Intent.EXTRA_SUBJECT, device);

                    // Shown only for a client, and closed by the first ACTION_CONNECTED broadcast.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.msg_channel_connecting));
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();

                    break;
                case MODE_SERVER:
                    wifiService.putExtra(WiFiService.PARAM_MODE, WiFiService.MODE_SERVER);
                    break;
                default:
                    finish();
                    break;
            }

            startService(wifiService);
            bindService(wifiService, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Shows or hides the discoverability item in the toolbar menu.
     */
    private void visibleDiscoveryItem(boolean mode) {
        toolbar.getMenu().findItem(R.id.visibleItem).setVisible(mode);
    }

    /**
     * Holds only WifiChecker runs, so onDestroy can clear its whole queue without affecting
     * uiHandler.
     */
    private Handler wifiCheckHandler = new Handler();

    /**
     * Polls the WiFi connection every second. Once connected, it records the WiFi address on the
     * local device, sets `done` and starts the service at once, because onResume has usually
     * already run. Each failed check posts a new checker, which continues until a connection
     * appears or onDestroy clears the handler.
     */
    private class WifiChecker implements Runnable {
        private Context context;

        public WifiChecker(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (NetworkUtils.WiFiIsConnected(context)) {
                lContext.getMyDevice().setInetAddress(NetworkUtils.getWiFiAddress(getApplicationContext()));
                done = true;
                startWiFiService();
            } else {
                wifiCheckHandler.postDelayed(new WifiChecker(context), 1000);
            }
        }
    }

}
