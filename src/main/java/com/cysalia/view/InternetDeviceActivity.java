/*
 * Shows the walkie-talkie screen for an internet room. It binds to FirebaseTalkieService for
 * push-to-talk audio and follows the room's users and current-action nodes in Firebase to show who
 * speaks, who joined or left, and SOS alerts. onCreate needs either a saved InternetConfig or a
 * FirebaseRoom invitation, which RoomJoiner turns into a joined room and a stored config. onResume
 * starts and binds the service, registers the broadcast receiver and attaches the two Firebase
 * listeners once; onPause unbinds, and onDestroy, back and the exit item tear things down. Service
 * broadcasts and the action listener drive the same speaker name, indicator and talk button, while
 * the volume controls share changeVolumeIndicator.
 */
package com.cysalia.view;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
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

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.domain.FirebaseRoom;
import com.cysalia.service.ITalkieService;
import com.cysalia.service.TalkieMode;
import com.cysalia.service.internet.FirebaseTalkieService;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.DisplayUtils;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;
import com.cysalia.utils.TypeFaceUtils;
import com.cysalia.view.fragment.AboutDialogFragment;
import com.cysalia.view.fragment.InternetContactsFragment;
import com.yandex.metrica.YandexMetrica;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Talk button state is shared by several paths: it is disabled while someone else speaks, and the
 * touch handler ignores presses while it is disabled.
 */
public class InternetDeviceActivity extends AppCompatActivity {
    /** Внутренний контекст приложения */
    private LocalContext lContext;
    /** Аудио менеджер */
    private AudioManager am;
    /**
     * Top index of STREAM_MUSIC, read once in onCreate. The mute button restores to it when no
     * earlier volume is remembered, and changeVolumeIndicator treats equality with it as the full
     * bar.
     */
    private int maxVolume;
    /** Количество единиц звука на одну позицию индикатора */
    private double soundVolumeCount;

    /** Индикатор уровня сигнала */
    private TextView signalTV;
    /** Индикатор активативности спикера */
    private ImageView speakerIndicatorIV;
    /** Индикатор звука */
    private ImageView soundIndicatorIV;
    /** Картинка звука */
    private ImageView soundIconIV;
    /** Имя спикера */
    private TextView speakerNameTV;

    private View settingsBtn;

    private ImageButton soundBtn;

    /**
     * Push-to-talk button. It is disabled while another member is speaking, which makes its touch
     * handler ignore presses.
     */
    private ImageButton speakBtn;

    /**
     * Feeds the talk button's touches to speakBtnListener, so the first down event starts talking.
     */
    private GestureDetectorCompat gestureDetector;

    /** Тулбар */
    private Toolbar toolbar;

    /** Сервис для работы с рацией */
    protected ITalkieService talkieService;

    /**
     * Firebase users node of the current room. It stays null until a room is known, and its being
     * non-null is what stops onResume from attaching usersEventListener twice.
     */
    private DatabaseReference usersRef;

    /**
     * Current-action node of the room, under the same null rule as usersRef, so
     * currentActionEventListener is attached at most once.
     */
    private DatabaseReference actionRef;

    /**
     * Plays the SOS pattern when another member sends an SOS action.
     */
    private Vibrator vibrator;
    /**
     * These timings build pattern below, which Vibrator.vibrate reads as alternating off and on
     * durations starting with a 0 ms delay; the repeat index -1 plays it once.
     */
    int dot = 200;      // Length of a Morse Code "dot" in milliseconds
    int dash = 500;     // Length of a Morse Code "dash" in milliseconds
    int short_gap = 200;    // Length of Gap Between dots/dashes
    int medium_gap = 500;   // Length of Gap Between Letters
    int long_gap = 1000;    // Length of Gap Between Words
    // SOS
    long[] pattern =  {
            0L,dot,short_gap,dot,short_gap,dot,medium_gap,
            dash,short_gap,dash,short_gap,dash,medium_gap,dot,
            short_gap,dot,short_gap,dot,long_gap
    };

    /**
     * Set in onCreate when the layout has no signal view. The small layout then also skips the
     * signal font and all volume indicator and sound icon updates.
     */
    private boolean isSmallDevice = false;

    /**
     * Created with the activity on the main thread, so posted runnables such as toasts and the
     * delayed indicator refresh run on the main thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Only onDown acts: it starts talking as soon as a finger touches the talk button and returns
     * true. Stopping is done by the touch listener in onCreate.
     */
    private GestureDetector.OnGestureListener speakBtnListener =
        new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                talkieService.startTalking();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {}

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {}

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
    };

    private GestureDetector.OnDoubleTapListener speakBtnDoubleTapListener =
        new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application-wide state that holds the InternetConfig, the wake lock setting and the push
        // token used throughout this screen.
        lContext = LocalContext.getInstance(getApplicationContext());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // An invitation arrives as a FirebaseRoom in EXTRA_SUBJECT. Otherwise the screen reopens
        // the room saved in the current InternetConfig, and it finishes at once if there is none.
        FirebaseRoom room = (FirebaseRoom) getIntent().getSerializableExtra(Intent.EXTRA_SUBJECT);
        if (room == null) {
            InternetConfig iConfig = lContext.getInternetConfig();
            if (iConfig == null) {
                finish();
                return;
            }
        } else { // Если пришли с приглашением
            // The old config is cleared so onResume sees no room, and neither starts the service
            // nor attaches listeners, until RoomJoiner has stored the new config.
            lContext.setInternetConfig(null);
            RoomJoiner rg = new RoomJoiner(getApplicationContext(), room);
            rg.start();
        }

        // soundVolumeCount is set below from maxVolume / 5. For example, 15 gives 3.0 volume units
        // per indicator bar, and 4 gives 0.8.
        am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Количество шкал
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Максимальное количество единиц звука делим на 5 (Максимальное количество шкал)
        soundVolumeCount = maxVolume / 5.0;
        // Hardware volume keys on this screen then adjust the music stream, the one
        // changeVolumeIndicator reads.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.device_layout);
        // Must follow setContentView, since resizeView looks up the header, footer and content
        // views in the inflated layout.
        resizeView();

        // Спикер
        speakerIndicatorIV = findViewById(R.id.speekerIndikator);
        // Название спикера
        speakerNameTV = findViewById(R.id.speekerName);
        TypeFaceUtils.setFontType(speakerNameTV, getAssets());

        // Индикатор уровня сигнала
        signalTV = findViewById(R.id.signal);
        // В разметке для маленьких экранов индикатора нет
        if (signalTV == null) {
            isSmallDevice = true;
        }
        if (!isSmallDevice) {
            TypeFaceUtils.setFontType(signalTV, getAssets());
        }

        settingsBtn = findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Room settings are opened for result with request code 1000.
                Intent preferencesIntent = new Intent(getApplicationContext(), FirebaseRoomSettingsActivity.class);
                startActivityForResult(preferencesIntent, 1000);
            }
        });

        // Индикатор звука
        soundIndicatorIV = findViewById(R.id.soundIndicator);
        // Картинка звука
        soundIconIV = findViewById(R.id.soundIcon);

        soundBtn = findViewById(R.id.soundBtn);
        soundBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mute toggle. A non-zero volume is remembered in the button's tag and set to 0.
                // At 0 the tagged volume is restored, or the maximum if nothing was tagged yet,
                // for example after muting with the hardware keys first. Trace: at volume 9 a
                // click stores tag 9 and sets 0, and the next click restores 9.
                int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume == 0) {
                    if (v.getTag() == null) {
                        currentVolume = maxVolume;
                    } else {
                        currentVolume = (Integer) v.getTag();
                    }
                } else {
                    v.setTag(currentVolume);
                    currentVolume = 0;
                }

                // Flag 0 changes the volume without showing the system volume panel; the indicator
                // is then redrawn from the new value.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                changeVolumeIndicator();
            }
        });

        gestureDetector = new GestureDetectorCompat(getApplicationContext(), speakBtnListener);
        speakBtn = findViewById(R.id.speekBtn);
        speakBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no bound service, or a disabled button because someone else is talking, the
                // touch is ignored entirely, so onDown never starts talking.
                if (talkieService == null || !speakBtn.isEnabled()) {
                    return false;
                }
                // The detector returns true on the down event after onDown has started talking, so
                // that event returns here without reaching the mode check. Up and cancel get false
                // from it and continue below.
                if (gestureDetector.onTouchEvent(event)) {
                    return false;
                }
                // Если рация не в simple-mode, то не реагируем на нажатие
                // кнопки talk
                if (talkieService.getTalkieMode() != TalkieMode.SIMPLE) {
                    return false;
                }
                // Only SIMPLE mode stops talking on release or cancel. Every path returns false,
                // so the button's own touch handling still runs.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        LogUtil.logDebug("UP talk button", InternetDeviceActivity.class);
                        talkieService.stopTalking();
                        break;
                }
                return false;
            }
        });

        ImageButton contactsBtn = findViewById(R.id.contactsBtn);
        contactsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the room members list as a dialog fragment tagged contacts_fragment.
                InternetContactsFragment cf = new InternetContactsFragment();
                cf.show(getSupportFragmentManager(), "contacts_fragment");
            }
        });

        ImageButton sosBtn = findViewById(R.id.sosBtn);
        sosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes an "sos" action under our member name. Other members see it in
                // currentActionEventListener, which vibrates the SOS pattern. Before a join from an
                // invitation completes there is no room yet.
                if (lContext.getInternetConfig() == null)
                    return;
                FirebaseHelper.getInstance().newAction(
                        lContext.getInternetConfig().getRoomName(),
                        lContext.getInternetConfig().getMember(),
                        FirebaseHelper.ACTION_SOS);
            }
        });

        toolbar = findViewById(R.id.toolbar);
        // Инициализация тулбара
        toolbar.inflateMenu(R.menu.internet_device_menu);
        // Menu taps go to toolbarClickListener below.
        toolbar.setOnMenuItemClickListener(toolbarClickListener);

        // Reports an ActivityEvent with start=InternetActivity to Yandex Metrica each time
        // onCreate runs.
        Map<String, Object> eventAttributes = new HashMap<String, Object>();
        eventAttributes.put("start", "InternetActivity");
        YandexMetrica.reportEvent("ActivityEvent", eventAttributes);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are still passed to super. The indicator is refreshed from a task posted 50
        // ms later, so it reads the stream volume after super has handled the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Делаем замену эмеджи ~50 мс
                        changeVolumeIndicator();
                    }
                }, 50);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Both calls are wrapped because the receiver may not be registered and the service may
        // already be unbound by onPause, and Android throws IllegalArgumentException in those
        // cases.
        try {
            unregisterReceiver(serviceReceiver);
        } catch (Exception e) {}
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {}
        // Leaving by back or any way but exit: the screen stops following the room.
        if (usersRef != null)
            usersRef.removeEventListener(usersEventListener);
        if (actionRef != null)
            actionRef.removeEventListener(currentActionEventListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag follows the wake lock setting on every resume, so a change made
        // in settings applies on returning here.
        if (lContext.isWakeLock()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Регистрирация ресивера для сервиса рации
        IntentFilter filter = new IntentFilter(ConnectionParams.VIEW_ACTION);
        // Receives ConnectionParams.VIEW_ACTION broadcasts from the talkie service that report
        // when incoming audio starts and stops.
        registerReceiver(serviceReceiver, filter);
        // The service is both started and bound. Starting keeps it running after onPause unbinds,
        // and binding delivers the ITalkieService used by the talk button. The config travels in
        // EXTRA_SUBJECT.
        if (lContext.getInternetConfig() != null) {
            Intent firebaseTalkieIntent =
                    new Intent(getApplicationContext(), FirebaseTalkieService.class);
            firebaseTalkieIntent.putExtra(Intent.EXTRA_SUBJECT, lContext.getInternetConfig());
            startService(firebaseTalkieIntent);
            bindService(firebaseTalkieIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Добавление слушателей на юсера
        if (usersRef == null && lContext.getInternetConfig() != null) {
            // During an invitation join, RoomJoiner sets usersRef and actionRef itself, and these
            // null checks keep onResume from attaching a second pair of listeners.
            usersRef = FirebaseHelper.getInstance().getUsers(lContext.getInternetConfig().getRoomName());
            usersRef.addValueEventListener(usersEventListener);
        }
        if (actionRef == null && lContext.getInternetConfig() != null) {
            actionRef = FirebaseHelper.getInstance().getCurrentAction(lContext.getInternetConfig().getRoomName());
            actionRef.addValueEventListener(currentActionEventListener);
        }
        // Refreshes the volume UI in case the volume changed while the screen was hidden.
        changeVolumeIndicator();
    }

    @Override
    public void onBackPressed() {
        // Back stops the talkie service, so leaving by back ends audio for the room; onDestroy
        // then removes the Firebase listeners.
        Intent firebaseTalkieIntent =
                new Intent(getApplicationContext(), FirebaseTalkieService.class);
        stopService(firebaseTalkieIntent);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is bound while a join from an invitation has not completed.
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {}
    }

    /** Получение нового соединения с сервисом */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a binder implementing ITalkieService is used. Any other binder leaves
            // talkieService null, which keeps the talk button inert.
            if (service instanceof ITalkieService) {
                talkieService = (ITalkieService) service;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            talkieService = null;
        }
    };

    /** Ресивер для работы с рацией */
    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Incoming start names the speaking Device and locks the talk button; stop clears the
            // name and unlocks the button. Broadcasts without an action extra are ignored.
            if (intent != null) {
                String action = intent.getStringExtra(ConnectionParams.PARAM_ACTION);
                if (!TextUtils.isEmpty(action)) {
                    switch (action) {
                        case ConnectionParams.ACTION_AUDIO_INCOMING_START:
                            Device speakerDevice = (Device)
                                    intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                            if (speakerDevice != null) {
                                LogUtil.logDebug("Broadcast speak: " + speakerDevice.getName(),
                                        InternetDeviceActivity.class);
                                speakerNameTV.setText(speakerDevice.getName());
                                speakerIndicatorIV.setImageResource(R.drawable.indicator_icon);
                                speakBtn.setEnabled(false);
                            }
                            break;

                        case ConnectionParams.ACTION_AUDIO_INCOMING_STOP:
                            speakerNameTV.setText("");
                            speakerIndicatorIV.setImageResource(R.drawable.indicator_icon_off);
                            speakBtn.setEnabled(true);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Listens to the room's current-action node, whose children are keyed by member name with an
     * action string as value.
     */
    private ValueEventListener currentActionEventListener = new ValueEventListener() {

        // The first snapshot, delivered as soon as the listener is attached, is skipped. An action
        // already stored before this screen attached therefore neither locks the button nor
        // vibrates; only later changes are shown.
        private boolean initing = true;

        @Override
        public void onDataChange(DataSnapshot actionSnapshot) {
            if (initing) {
                initing = false;
            } else {
                // No children means no action is active, so the speaker display and the talk
                // button are reset.
                if (actionSnapshot.getChildrenCount() == 0) {
                    speakerNameTV.setText("");
                    speakerIndicatorIV.setImageResource(R.drawable.indicator_icon_off);
                    speakBtn.setEnabled(true);
                } else {
                    for (DataSnapshot m : actionSnapshot.getChildren()) {
                        String member = m.getKey();
                        // Our own member's entry is skipped, so our own talk or SOS neither locks
                        // our button nor vibrates our phone. A talk action locks the button like
                        // an incoming-audio broadcast. SOS shows the sender and vibrates but
                        // leaves the button as it is.
                        if (!member.equals(lContext.getInternetConfig().getMember())) {
                            String action = m.getValue(String.class);
                            if (action.equals(FirebaseHelper.ACTION_TALK)) {
                                LogUtil.logDebug("Firebase speak: " + member,
                                        InternetDeviceActivity.class);
                                speakerNameTV.setText(member);
                                speakerIndicatorIV.setImageResource(R.drawable.indicator_icon);
                                speakBtn.setEnabled(false);
                            } else if (action.equals(FirebaseHelper.ACTION_SOS)) {
                                speakerNameTV.setText("SOS - " + member);
                                speakerIndicatorIV.setImageResource(R.drawable.indicator_icon);
                                vibrator.vibrate(pattern,-1); // SOS
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * Tracks room membership by the email values under the users node and announces joins and
     * leaves as toasts.
     */
    private ValueEventListener usersEventListener = new ValueEventListener() {

        // Last known set of member emails. An empty set is taken as no baseline yet, so the next
        // snapshot is stored without any toast.
        private Set<String> members = new HashSet<>();

        @Override
        public void onDataChange(DataSnapshot usersSnapshot) {
            Set<String> tempMembers = new HashSet<>();
            for (DataSnapshot m : usersSnapshot.getChildren()) {
                tempMembers.add(m.getValue(String.class));
            }
            if (members.isEmpty()) {
                members.addAll(tempMembers);
            } else if (members.size() > tempMembers.size()) {
                members.removeAll(tempMembers);
                    if (members.contains(lContext.getInternetConfig().getMemberEmail())) {
                        usersRef.removeEventListener(usersEventListener);
                        actionRef.removeEventListener(currentActionEventListener);
                        Intent firebaseTalkieIntent =
                                new Intent(getApplicationContext(), FirebaseTalkieService.class);
                        stopService(firebaseTalkieIntent);
                        finish();
                    } else {
                        for (final String email : members) {
                            // Member details live beside the users node under
                            // PARAM_MEMBERS_DETAILS, keyed by the email passed through
                            // getCorrectKey.
                            final DatabaseReference memberRef = usersSnapshot.getRef().getParent()
                                    .child(FirebaseHelper.PARAM_MEMBERS_DETAILS)
                                    .child(FirebaseHelper.getCorrectKey(email));
                            memberRef
                                    .addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot memberDetails) {
                                            // A member whose details have no nick gets no toast.
                                            if (memberDetails.hasChild(FirebaseHelper.PARAM_NICK)) {
                                                final String nick = memberDetails.child(FirebaseHelper.PARAM_NICK).getValue(String.class);
                                                uiHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(),
                                                                getString(R.string.msg_device_disconnected, nick),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            // Данные участника нужны только один раз
                                            memberRef.removeEventListener(this);
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });
                        }
                        // The baseline is replaced only after every departure lookup has started,
                        // since the loop above iterates over members itself.
                        members.clear();
                        members.addAll(tempMembers);
                    }
            } else {
                // Same or larger size: only emails not yet in members count as joins. Each is
                // announced by nick and then added to members.
                tempMembers.removeAll(members);
                for (final String email : tempMembers) {
                    final DatabaseReference memberRef = usersSnapshot.getRef().getParent()
                            .child(FirebaseHelper.PARAM_MEMBERS_DETAILS)
                            .child(FirebaseHelper.getCorrectKey(email));
                    memberRef
                            .addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot memberDetails) {
                                    if (memberDetails.hasChild(FirebaseHelper.PARAM_NICK)) {
                                        final String nick = memberDetails.child(FirebaseHelper.PARAM_NICK).getValue(String.class);
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(),
                                                        getString(R.string.msg_device_connected, nick),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    // Данные участника нужны только один раз
                                    memberRef.removeEventListener(this);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                    members.add(email);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private Toolbar.OnMenuItemClickListener toolbarClickListener =
            new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.visibleItem:
                            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                            // Asks the system to make the device discoverable over Bluetooth for
                            // 3600 seconds.
                            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 3600);
                            startActivity(discoverableIntent);
                            break;

                        case R.id.settingsItem:
                            Intent preferencesIntent =
                                    new Intent(getApplicationContext(), SettingsActivity.class);
                            startActivity(preferencesIntent);
                            break;

                        case R.id.aboutItem:
                            AboutDialogFragment aboutDialog = AboutDialogFragment.getInstance();
                            aboutDialog.show(getSupportFragmentManager(), "about");
                            break;

                        case R.id.exitItem:
                            // Exit detaches both Firebase listeners before stopping the service
                            // and finishing. The users listener runs the same teardown when our
                            // account is removed from the room.
                            if (usersRef != null)
                                usersRef.removeEventListener(usersEventListener);
                            if (actionRef != null)
                                actionRef.removeEventListener(currentActionEventListener);
                            Intent firebaseTalkieIntent =
                                    new Intent(getApplicationContext(), FirebaseTalkieService.class);
                            stopService(firebaseTalkieIntent);
                            finish();
                            break;

                        case R.id.shareItem:
                            // Sharing needs a room name, so the item does nothing before a room is
                            // known.
                            if (lContext.getInternetConfig() == null)
                                break;
                            String shareBody = "Подключайся к моему радио-каналу #cysalia_channel. Название канала: "
                                + lContext.getInternetConfig().getRoomName()
                                + ". Приложение можно скачать от сюда: https://play.google.com/store/apps/details?id=com.cysalia";
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Cysalia - рация для смартфона");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(sharingIntent,
                                    getResources().getString(R.string.share_channel_label)));
                            break;
                    }
                    return false;
                }
            };

    /**
     * Меняем индикатор и иконку звука, а также кнопку мута
     * в соответствии с текущей громкостью.
     */
    private void changeVolumeIndicator() {
        // Chooses the images from the music stream volume: 0 shows the empty bar and the mute
        // icon, the maximum shows the full bar, and anything in between is scaled to a bar count.
        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0) {
            if (!isSmallDevice) {
                soundIndicatorIV.setImageResource(R.drawable.volume_0);
                soundIconIV.setImageResource(R.drawable.volume_icon_off);
            }
            soundBtn.setImageResource(R.drawable.sound_off_btn_down);
        } else if (currentVolume == maxVolume) {
            // Текущая громкость равна максимуму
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
                // The volume is divided by the units per bar and rounded down. With maxVolume 15
                // (3.0 per bar), volume 7 gives 2.33 and bar 2, and volume 2 gives bar 0. With
                // maxVolume 4 (0.8 per bar), volume 3 gives 3.75 and bar 3. Because this branch
                // only sees volumes below the maximum, the result stays under 5.
                int currentIndicator = new BigDecimal(currentVolume / soundVolumeCount)
                        .setScale(0, BigDecimal.ROUND_DOWN).intValue();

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
     * Joins the room from an invitation. It reads the room once, refuses blacklisted accounts,
     * writes the join through FirebaseHelper and stores the new InternetConfig. It then starts and
     * binds the service and attaches the two room listeners that onResume skipped.
     */
    private class RoomJoiner extends Thread {
        private FirebaseRoom room;
        private Context context;

        public RoomJoiner(Context context, FirebaseRoom room) {
            this.context = context;
            this.room = room;
        }

        @Override
        public void run() {
            final DatabaseReference roomRef =
                    FirebaseHelper.getInstance().getRoom(room.getName());
            roomRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot roomSnapshot) {
                    // Removed first so the join runs on the first snapshot only. Later writes to
                    // the room, including our own join, would otherwise fire this listener again.
                    roomRef.removeEventListener(this);
                    // A room with an admins child is taken to exist. Without it the join is
                    // abandoned with an error snackbar and the screen closes.
                    if (roomSnapshot.hasChild(FirebaseHelper.PARAM_ADMINS)) {
                        String nick = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
                        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
                        // Если в чёрном списке есть наш аккаунт, то не заходим
                        for (DataSnapshot m : roomSnapshot.child(FirebaseHelper.PARAM_BLACK_LIST).getChildren()) {
                            // The blacklist holds emails as values. A match with the signed-in
                            // account's email shows an access-denied toast and closes the screen
                            // without joining.
                            if (m.getValue(String.class).equals(email)) {
                                Toast.makeText(getApplicationContext(), R.string.room_access_denied, Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                        }

                        InternetConfig iConfig = FirebaseHelper.getInstance().joinRoom(roomSnapshot,
                                room.getName(), email, nick, lContext.getPushToken(), context);
                        // Storing the config here is what later lets onResume, the SOS button,
                        // sharing and the action listener find the room and our member name.
                        lContext.setInternetConfig(iConfig);
                        Intent firebaseTalkieIntent =
                                new Intent(getApplicationContext(), FirebaseTalkieService.class);
                        firebaseTalkieIntent.putExtra(Intent.EXTRA_SUBJECT, iConfig);
                        startService(firebaseTalkieIntent);
                        bindService(firebaseTalkieIntent, serviceConnection, BIND_AUTO_CREATE);

                        // Добавление слушателей на юсера
                        usersRef = FirebaseHelper.getInstance().getUsers(room.getName());
                        usersRef.addValueEventListener(usersEventListener);
                        actionRef = FirebaseHelper.getInstance().getCurrentAction(room.getName());
                        actionRef.addValueEventListener(currentActionEventListener);
                        // The room name is set through post, so it is applied on the view's UI
                        // thread.
                        speakerNameTV.post(new Runnable() {
                            @Override
                            public void run() {
                                speakerNameTV.setText(room.getName());
                            }
                        });
                    } else {
                        Snackbar.make(speakerIndicatorIV,
                                R.string.error_room_not_exists, Snackbar.LENGTH_SHORT).show();
                        finish();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Sizes the header, footer and content from the screen width in pixels. At a width of 1080,
     * the header is 495 high and the footer 202. The content block is 923 wide with a bottom
     * padding of 134, which is 202 / 1.5 rounded down.
     */
    private void resizeView() {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getApplicationContext());
        int heightHeader = (int) (dm.widthPixels / 2.181818);
        RelativeLayout.LayoutParams headerLP = new RelativeLayout.LayoutParams(dm.widthPixels, heightHeader);
        headerLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        View headerView = findViewById(R.id.header);
        headerView.setLayoutParams(headerLP);

        int heightFooter = (int) (dm.widthPixels / 5.333333);
        RelativeLayout.LayoutParams footerLP = new RelativeLayout.LayoutParams(dm.widthPixels, heightFooter);
        footerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View footerView = findViewById(R.id.footer);
        footerView.setLayoutParams(footerLP);

        int widthContent = (int) (dm.widthPixels / 1.17);
        View contentBlockView = findViewById(R.id.contentBlock);
        LinearLayout.LayoutParams contentLP = new LinearLayout.LayoutParams(widthContent, ViewGroup.LayoutParams.MATCH_PARENT);
        contentBlockView.setLayoutParams(contentLP);
        contentBlockView.setPadding(0, 0, 0, (int) (heightFooter / 1.5));
    }
}
