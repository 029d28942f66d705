/*
 * Runs DeviceActivity as the host of a Bluetooth channel on Robolectric, with
 * BluetoothServerService built by hand and bound to the screen. Each client is played by the test
 * through the shadow server socket, wrapped in BluetoothPeer. A test first calls hostChannel, then
 * adds clients with connect or join. It then exchanges ProtocolPacket types with the host and
 * checks the screen's views, the service's talk mode, and the audio, vibrator and toast shadows.
 * tearDown destroys the service only if it still reports itself connected.
 */
package com.cysalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalia.domain.Device;
import com.cysalia.service.DeviceManagementService;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.service.TalkieMode;
import com.cysalia.service.bluetooth.BluetoothClientService;
import com.cysalia.service.bluetooth.BluetoothServerService;
import com.cysalia.service.wifi.WiFiService;
import com.cysalia.utils.LocalContext;
import com.cysalia.view.DeviceActivity;
import com.cysalia.view.SettingsActivity;
import com.cysalia.view.fragment.ContactsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.Set;

/**
 * A Bluetooth channel hosted by the channel screen, its clients played by the test.
 */
public class BluetoothChannelTest extends TalkieTest {
    private Application app;
    private ServiceController<BluetoothServerService> server;
    private ActivityController<DeviceActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs with the shadow Bluetooth adapter switched on before any screen starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        openMicrophone();
    }

    @After
    public void tearDown() {
        // Only a service that still reports itself connected is destroyed here. The exit test
        // destroys its service itself.
        if (server != null && server.get().isConnected()) {
            server.destroy();
        }
    }

    /**
     * Reads a private field by reflection, looking only in the object's own class. A name not
     * declared there throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The screen opens the channel as its host; the test plays the system that runs the service.
     */
    private DeviceActivity hostChannel() {
        // The service is created first and its binder is registered with the shadow application.
        // When the screen binds to BluetoothServerService, it therefore gets this instance.
        Intent serviceIntent = new Intent(app, BluetoothServerService.class);
        server = Robolectric.buildService(BluetoothServerService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothServerService.class), server.get().onBind(serviceIntent));
        // The extras ask for host mode over Bluetooth, the same pair that JoinChannel's Bluetooth
        // host button sends.
        screen = Robolectric.buildActivity(DeviceActivity.class, new Intent(app, DeviceActivity.class)
                .putExtra(DeviceActivity.PARAM_DEVICE_MODE, DeviceActivity.MODE_SERVER)
                .putExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, DeviceActivity.CHANNEL_MODE_BLUETOOTH)).setup();
        // The screen must also have started the service. startCommand then delivers that start by
        // hand with flags 0 and start id 1, and idling the main looper runs what the start posted.
        assertEquals(BluetoothServerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        server.startCommand(0, 1);
        idleMainLooper();
        return screen.get();
    }

    /**
     * The counter gives each connected client its own address.
     */
    private int peers = 0;

    private BluetoothPeer connect(String id, String name) throws Exception {
        // The service's "listener" field holds its accept side. That object's "serverSocket" stays
        // null until it is opened, so connect waits for it before a client can arrive.
        final Object listener = field(server.get(), "listener");
        waitFor(() -> field(listener, "serverSocket") != null);
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) field(listener, "serverSocket");
        // The first peer gets 11:22:33:44:55:60, and the next one gets ...:61.
        String address = "11:22:33:44:55:6" + peers++;
        // deviceConnected makes the shadow server socket accept a client from that address, and
        // returns the client's end of the connection.
        BluetoothSocket socket = shadowOf(serverSocket).deviceConnected(ShadowBluetoothDevice.newInstance(address));
        // The Device describes the client the way a device describes itself, with type MY and a
        // Bluetooth hard type.
        return new BluetoothPeer(socket, new Device(id, address, null, name, Device.Type.MY, Device.HardType.BLUETOOTH, new Date()));
    }

    private BluetoothPeer join(String id, String name) throws Exception {
        BluetoothPeer peer = connect(id, name);
        // Asking for connection info is what joins the channel. join returns only after the user
        // list has come back.
        peer.send(ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO, null);
        peer.next(ProtocolPacket.Type.PPTYPE_USER_LIST);
        return peer;
    }

    /**
     * Returns the resource id that the image view's drawable was created from, so it can be
     * compared with R.drawable ids.
     */
    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each event lands at (10, 10) inside the view with meta state 0. downTime ties an UP event to
     * its own DOWN.
     */
    private static void touch(View view, long downTime, long time, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, 10, 10, 0));
    }

    /**
     * Each tap lasts 10 ms, and the second tap starts 100 ms after the first.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN);
        touch(view, t, t + 10, MotionEvent.ACTION_UP);
        touch(view, t + 100, t + 100, MotionEvent.ACTION_DOWN);
        touch(view, t + 100, t + 110, MotionEvent.ACTION_UP);
    }

    @Test
    public void hostConnectsClientsRelaysTheirAudioAndAnswersPings() throws Exception {
        hostChannel();
        BluetoothPeer first = connect("client-1", "Анна");
        first.send(ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO, null);
        @SuppressWarnings("unchecked")
        Set<Device> users = (Set<Device>) first.next(ProtocolPacket.Type.PPTYPE_USER_LIST).getContent();
        assertTrue(users.contains(first.device));
        assertTrue(users.contains(LocalContext.getInstance(app).getMyDevice()));
        idleMainLooper();
        // The host announces the client with a toast and saves it as a device under its id.
        assertEquals("Анна подключился", ShadowToast.getTextOfLatestToast());
        assertNotNull(DeviceManagementService.getInstance(app).getDeviceById("client-1"));

        BluetoothPeer second = join("client-2", "Борис");
        // Members already in the channel receive a fresh user list when someone joins.
        users = (Set<Device>) first.next(ProtocolPacket.Type.PPTYPE_USER_LIST).getContent();
        assertTrue(users.contains(second.device));
        first.send(ProtocolPacket.Type.PPTYPE_AUDIO_DATA, new short[] { 1, 2, 3 });
        assertEquals(3, ((short[]) second.next(ProtocolPacket.Type.PPTYPE_AUDIO_DATA).getContent()).length);
        // Audio from one client is relayed to the other client and is not echoed back to its
        // sender.
        assertFalse(first.hasReceived(ProtocolPacket.Type.PPTYPE_AUDIO_DATA));

        BluetoothPeer pinger = connect("pinger", "Пинг");
        pinger.send(ProtocolPacket.Type.PPTYPE_PING, null);
        // A client that only pings, without joining, still gets an answer, which carries the
        // number 3 here.
        assertEquals(3, pinger.next(ProtocolPacket.Type.PPTYPE_PING_ANSWER).getContent());
    }

    @Test
    public void incomingAudioShowsTheSpeakerAndLocksTalkingUntilItStops() throws Exception {
        DeviceActivity activity = hostChannel();
        BluetoothPeer peer = join("client-1", "Анна");
        final TextView speaker = (TextView) activity.findViewById(R.id.speekerName);
        final View talk = activity.findViewById(R.id.speekBtn);

        peer.send(ProtocolPacket.Type.PPTYPE_AUDIO_DATA, new short[] { 1, 2, 3 });
        // The screen updates asynchronously, so the test waits until the speaker's name appears.
        waitFor(() -> "Анна".contentEquals(speaker.getText()));
        // While someone else is talking, the talk button stays disabled.
        assertFalse(talk.isEnabled());
        assertEquals(R.drawable.indicator_icon, imageOf(activity.findViewById(R.id.speekerIndikator)));

        peer.send(ProtocolPacket.Type.PPTYPE_AUDIO_DATA_STOP, null);
        waitFor(() -> talk.isEnabled());
        // The stop packet clears the name and enables the button again.
        assertEquals("", speaker.getText().toString());
    }

    @Test
    public void holdingTheTalkButtonSendsAudioAndReleasingItTheStop() throws Exception {
        DeviceActivity activity = hostChannel();
        BluetoothPeer peer = join("client-1", "Анна");
        View talk = activity.findViewById(R.id.speekBtn);

        long down = SystemClock.uptimeMillis();
        // Pressing without releasing already makes the host send audio. The first packet holds 160
        // samples and is sent as the host's own device.
        touch(talk, down, down, MotionEvent.ACTION_DOWN);
        ProtocolPacket audio = peer.next(ProtocolPacket.Type.PPTYPE_AUDIO_DATA);
        assertEquals(160, ((short[]) audio.getContent()).length);
        assertEquals(LocalContext.getInstance(app).getMyDevice(), audio.getDevice());

        // Releasing 500 ms after the press sends the stop packet.
        touch(talk, down, down + 500, MotionEvent.ACTION_UP);
        peer.next(ProtocolPacket.Type.PPTYPE_AUDIO_DATA_STOP);
    }

    @Test
    public void doubleTapStartsAndEndsALongTalk() throws Exception {
        DeviceActivity activity = hostChannel();
        BluetoothPeer peer = join("client-1", "Анна");
        View talk = activity.findViewById(R.id.speekBtn);

        doubleTap(talk);
        // A double tap switches to LONG_TALK_OUTER, shows the button as pressed, and streams audio
        // without the button being held.
        peer.next(ProtocolPacket.Type.PPTYPE_START_LONG_TALKING);
        assertEquals(TalkieMode.LONG_TALK_OUTER, server.get().getTalkieMode());
        assertEquals(R.drawable.radio_btn_indicator_down, imageOf(talk));
        peer.next(ProtocolPacket.Type.PPTYPE_AUDIO_DATA);

        // The clock moves forward one second, so the second double tap is a separate gesture from
        // the first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        doubleTap(talk);
        peer.next(ProtocolPacket.Type.PPTYPE_STOP_LONG_TALKING);
        // The second double tap ends the long talk and brings back SIMPLE mode and the normal
        // button image.
        assertEquals(TalkieMode.SIMPLE, server.get().getTalkieMode());
        assertEquals(R.drawable.speak_btn_selector, imageOf(talk));
    }

    @Test
    public void sosVibratesThePeerAndShowsWhoSentIt() throws Exception {
        DeviceActivity activity = hostChannel();
        BluetoothPeer peer = join("client-1", "Анна");
        final TextView speaker = (TextView) activity.findViewById(R.id.speekerName);

        // The vibrator shadow is taken from the service and told it has hardware before the SOS
        // arrives.
        Vibrator vibrator = (Vibrator) server.get().getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(true);

        peer.send(ProtocolPacket.Type.PPTYPE_SOS, null);
        // The speaker label reads "SOS - " followed by the sender's name, and the vibration
        // pattern is expected to hold 19 entries.
        waitFor(() -> "SOS - Анна".contentEquals(speaker.getText()) && shadowOf(vibrator).getPattern() != null);
        assertEquals(19, shadowOf(vibrator).getPattern().length);

        activity.findViewById(R.id.sosBtn).performClick();
        // The SOS button sends an SOS, stamped with the host's own device, to the channel.
        assertEquals(LocalContext.getInstance(app).getMyDevice(), peer.next(ProtocolPacket.Type.PPTYPE_SOS).getDevice());
    }

    @Test
    public void soundButtonMutesAndRestoresTheVolumeAndTheIndicatorFollows() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is set to three fifths of the maximum before the screen opens; for a maximum
        // of 15 that is 15 * 3 / 5 = 9. The indicator then shows volume_3.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max * 3 / 5, 0);
        DeviceActivity activity = hostChannel();
        View sound = activity.findViewById(R.id.soundBtn);
        assertEquals(R.drawable.volume_3, imageOf(activity.findViewById(R.id.soundIndicator)));

        // The first click mutes the sound and changes both images. The second click restores the
        // exact volume that was there before the mute.
        sound.performClick();
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.volume_0, imageOf(activity.findViewById(R.id.soundIndicator)));
        assertEquals(R.drawable.sound_off_btn_down, imageOf(sound));

        sound.performClick();
        assertEquals(max * 3 / 5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.sound_off_btn, imageOf(sound));

        am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // After the volume is raised to the maximum, a volume-up key makes the screen redraw the
        // indicator as volume_5 once the main looper has run for 100 ms.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(R.drawable.volume_5, imageOf(activity.findViewById(R.id.soundIndicator)));
    }

    @Test
    public void contactsDialogListsTheConnectedDevices() throws Exception {
        DeviceActivity activity = hostChannel();
        activity.findViewById(R.id.contactsBtn).performClick();
        // With no client connected, the button shows a toast instead of opening the dialog.
        assertEquals(app.getString(R.string.msg_none_connected_devices), ShadowToast.getTextOfLatestToast());

        join("client-1", "Анна");
        activity.findViewById(R.id.contactsBtn).performClick();
        idleMainLooper();
        ContactsFragment contacts = (ContactsFragment) activity.getSupportFragmentManager().findFragmentByTag("contacts_fragment");
        ListView list = (ListView) contacts.getView().findViewById(R.id.list);
        // The two rows are Анна and the host's own device, in either order, because the names come
        // from a set.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).equals("Анна") || list.getAdapter().getItem(1).equals("Анна"));
    }

    @Test
    public void toolbarMenuShowsVisibilitySettingsAboutAndExitStopsTheServices() throws Exception {
        DeviceActivity activity = hostChannel();
        BluetoothPeer peer = join("client-1", "Анна");
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // In Bluetooth host mode, the visibility item is shown.
        assertTrue(toolbar.getMenu().findItem(R.id.visibleItem).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.settingsItem, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.visibleItem, 0);
        // The visibility item asks the system to make the device discoverable over Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
        toolbar.getMenu().performIdentifierAction(R.id.aboutItem, 0);
        idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("about"));

        toolbar.getMenu().performIdentifierAction(R.id.exitItem, 0);
        assertTrue(activity.isFinishing());
        // Exit finishes the screen and stops all three services, Wi-Fi, Bluetooth client and
        // Bluetooth server, in that order.
        assertEquals(WiFiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BluetoothClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BluetoothServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        screen.pause().stop().destroy();
        server.destroy();
        // Once the screen and the service are destroyed, a client receives CHANNEL_CLOSE stamped
        // with the host's own device, which is marked as host.
        ProtocolPacket close = peer.next(ProtocolPacket.Type.PPTYPE_CHANNEL_CLOSE);
        assertEquals(LocalContext.getInstance(app).getMyDevice(), close.getDevice());
        assertTrue(close.getDevice().isHost());
    }
}
