/*
 * Exercises Local mode end to end, mixing Robolectric shadows for Bluetooth, connectivity, dialogs
 * and toasts with real sockets on the loopback address. The app's Wi-Fi side is reached on fixed
 * ports: UDP 4445 carries pings, TCP 4447 takes joins to a host and TCP 4448 takes ping answers.
 * The tests either bind these ports themselves to catch what the app sends, or connect to them to
 * feed it packets. Each packet is a Java-serialized ProtocolPacket. The Bluetooth side is played
 * by BluetoothPeer over a shadow socket's streams. Every bind and connect goes through bind, which
 * retries until it succeeds.
 */
package com.cysalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.cysalia.domain.Device;
import com.cysalia.service.DeviceManagementService;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.service.bluetooth.BluetoothClientService;
import com.cysalia.service.wifi.WiFiService;
import com.cysalia.utils.LocalContext;
import com.cysalia.view.DeviceActivity;
import com.cysalia.view.JoinChannel;
import com.cysalia.view.SettingsActivity;
import com.cysalia.view.fragment.CheckInterfacesFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Local mode: finding devices, joining a Bluetooth channel, hosting a Wi-Fi one, the settings.
 */
public class LocalTest extends TalkieTest {
    /**
     * Every Wi-Fi device made by these tests gets this address, so anything the app sends back to
     * such a device reaches a socket in this test.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Makes the shadow ConnectivityManager report a connected Wi-Fi network. Until this is called
     * the app sees no Wi-Fi, which the test that waits for Wi-Fi depends on before calling it
     * late.
     */
    private void wifiConnected() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * A socket on one of the app's fixed ports, taken as soon as an earlier test's thread lets
     * it go.
     */
    private interface Binder<T> {
        /**
         * An IOException means the port or connection is not available yet, and the attempt is
         * repeated; no other failure is caught.
         */
        T bind() throws IOException;
    }

    /**
     * The condition handed to waitFor returns true at the first attempt that binds and false on
     * IOException. The result goes into a list because the lambda cannot assign a local, and its
     * first entry is the one returned.
     */
    private static <T> T bind(Binder<T> binder) throws Exception {
        final List<T> bound = new ArrayList<>();
        waitFor(() -> {
            try {
                bound.add(binder.bind());
                return true;
            } catch (IOException inUse) {
                return false;
            }
        });
        return bound.get(0);
    }

    /**
     * Reads only the first serialized object from the bytes, so a datagram buffer longer than the
     * packet does no harm.
     */
    private static ProtocolPacket packet(byte[] data) throws Exception {
        return (ProtocolPacket) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    }

    private static void sendOverTcp(int port, ProtocolPacket pp) throws Exception {
        // Connecting fails until the app's server socket listens, so going through bind also waits
        // for the app to be ready.
        Socket socket = bind(() -> new Socket(LOOPBACK, port));
        // One write, before the other side may refuse the packet and close.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(pp);
        socket.getOutputStream().write(bytes.toByteArray());
        socket.close();
    }

    /**
     * Takes the next started activity, which must exist and be DeviceActivity, and returns its
     * intent so the caller can check its extras.
     */
    private static Intent nextScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void joinChannelTurnsBluetoothOnThenListsSavedPingedAndDiscoveredDevices() throws Exception {
        wifiConnected();
        DeviceManagementService.getInstance(app).save(new Device("saved-1", "33:44:55:66:77:88", null, "Глеб",
                Device.Type.SAVED, Device.HardType.BLUETOOTH, new Date()));
        // A Wi-Fi host joined before is saved without its address.
        DeviceManagementService.getInstance(app).save(new Device("wifi-host", null, null, "Вера",
                Device.Type.SAVED, Device.HardType.WIFI, new Date()));
        // Taking UDP 4445 lets the test receive the app's broadcast ping, as a Wi-Fi host would.
        DatagramSocket wifiHost = bind(() -> new DatagramSocket(4445, LOOPBACK));
        try {
            JoinChannel activity = Robolectric.buildActivity(JoinChannel.class).setup().get();
            CheckInterfacesFragment dialog = (CheckInterfacesFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("check_interfaces");
            // With Wi-Fi already connected, the interface dialog offers only Bluetooth.
            assertEquals(View.GONE, dialog.getView().findViewById(R.id.wifiBtn).getVisibility());
            dialog.getView().findViewById(R.id.bluetoothBtn).performClick();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
            // The adapter is enabled before the result is delivered, so the screen finds Bluetooth
            // on when it handles RESULT_OK; it then drops the dialog and starts discovery.
            shadowOf(adapter).setEnabled(true);
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
            idleMainLooper();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("check_interfaces"));
            assertTrue(adapter.isDiscovering());
            final ListView list = (ListView) activity.findViewById(R.id.list);
            // At this point only the saved Bluetooth device is listed; the saved Wi-Fi host, which
            // has no address, is not.
            assertEquals(1, list.getAdapter().getCount());

            // A Wi-Fi host answers the broadcast ping.
            wifiHost.setSoTimeout(10000);
            // 65536 bytes holds any UDP datagram, so the ping is never cut short.
            DatagramPacket ping = new DatagramPacket(new byte[65536], 65536);
            wifiHost.receive(ping);
            assertEquals(ProtocolPacket.Type.PPTYPE_PING, packet(ping.getData()).getType());
            // The answer gives Вера the loopback address and goes to the app's answer port 4448,
            // with its content set to 1.
            ProtocolPacket answer = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_PING_ANSWER,
                    new Device("wifi-host", null, LOOPBACK, "Вера", Device.Type.MY, Device.HardType.WIFI, new Date()));
            answer.setContent(1);
            sendOverTcp(4448, answer);
            // A Bluetooth device is found.
            BluetoothDevice found = ShadowBluetoothDevice.newInstance("44:55:66:77:88:99");
            shadowOf(found).setName("Дина");
            // The found device reaches the app the way the system reports one: an ACTION_FOUND
            // broadcast carrying the device.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));

            // The three rows come from a saved device, a ping answer and a discovery broadcast, so
            // the test waits until all of them are in; names are compared as sets because their
            // order is not fixed.
            waitFor(() -> list.getAdapter().getCount() == 3);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                names.add(((Device) list.getAdapter().getItem(i)).getName());
            }
            assertEquals(new HashSet<>(Arrays.asList("Вера", "Дина", "Глеб")), new HashSet<>(names));
            // Tapping Вера's row, found by its position, opens a Wi-Fi channel to the address
            // taken from her ping answer.
            shadowOf(list).performItemClick(names.indexOf("Вера"));
            Intent join = nextScreen(activity);
            assertEquals(DeviceActivity.CHANNEL_MODE_WIFI, join.getIntExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, -1));
            assertEquals(LOOPBACK, ((Device) join.getSerializableExtra(Intent.EXTRA_SUBJECT)).getInetAddress());
            assertEquals(2, LocalContext.getInstance(app).getFoundDevices().size());
            // Moving the main looper's clock on by nine seconds lets the search's timed end run,
            // which hides the progress bar.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        } finally {
            // Closing the socket in finally frees 4445 even when an assertion fails, so later
            // tests can bind it.
            wifiHost.close();
        }
    }

    @Test
    public void theSearchEndsWhenItsAnswerPortIsTaken() throws Exception {
        wifiConnected();
        shadowOf(adapter).setEnabled(true);
        // Holding 4448 leaves the app no port on which to take ping answers.
        ServerSocket taken = bind(() -> new ServerSocket(4448));
        try {
            final View progress = Robolectric.buildActivity(JoinChannel.class).setup().get().findViewById(R.id.progressBar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // Each check first moves the main looper's clock on by nine seconds, since the search
            // ends on a timer; the bar has to go from visible to gone.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
                return progress.getVisibility() == View.GONE;
            });
        } finally {
            taken.close();
        }
    }

    @Test
    public void waitingForWiFiEndsWithItsScreenAndTapsBeforeTheChannelIsUpAreSafe() {
        // Bluetooth is on but Wi-Fi is not connected, so the Wi-Fi button leaves the app waiting
        // for Wi-Fi.
        shadowOf(adapter).setEnabled(true);
        JoinChannel join = Robolectric.buildActivity(JoinChannel.class).setup().get();
        CheckInterfacesFragment dialog = (CheckInterfacesFragment) join.getSupportFragmentManager().findFragmentByTag("check_interfaces");
        dialog.getView().findViewById(R.id.wifiBtn).performClick();
        dialog.dismiss();
        // The channel screen opens as Wi-Fi host before any channel exists. The contacts tap must
        // report that no devices are connected, and the SOS tap must complete without error.
        ActivityController<DeviceActivity> screen = Robolectric.buildActivity(DeviceActivity.class, new Intent(app, DeviceActivity.class)
                .putExtra(DeviceActivity.PARAM_DEVICE_MODE, DeviceActivity.MODE_SERVER)
                .putExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, DeviceActivity.CHANNEL_MODE_WIFI)).setup();
        screen.get().findViewById(R.id.contactsBtn).performClick();
        assertEquals(app.getString(R.string.msg_none_connected_devices), ShadowToast.getTextOfLatestToast());
        screen.get().findViewById(R.id.sosBtn).performClick();
        // The screen is destroyed while the app is still waiting for Wi-Fi.
        screen.pause().stop().destroy();

        // Wi-Fi comes up only after the screen is gone. Two seconds of main-looper time let any
        // pending reaction run, and no service may be started.
        wifiConnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void joinChannelOpensAListedDevicesChannelAndHostsOnEachInterface() {
        Device saved = new Device("saved-1", "33:44:55:66:77:88", null, "Глеб", Device.Type.SAVED,
                Device.HardType.BLUETOOTH, new Date());
        // The saved Bluetooth device is the list's only row.
        DeviceManagementService.getInstance(app).save(saved);
        JoinChannel activity = Robolectric.buildActivity(JoinChannel.class).setup().get();

        // Tapping it opens a Bluetooth client channel to exactly that saved device.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        Intent join = nextScreen(activity);
        assertEquals(DeviceActivity.MODE_CLIENT, join.getIntExtra(DeviceActivity.PARAM_DEVICE_MODE, -1));
        assertEquals(DeviceActivity.CHANNEL_MODE_BLUETOOTH, join.getIntExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, -1));
        assertEquals(saved, join.getSerializableExtra(Intent.EXTRA_SUBJECT));

        // Each host button opens a server channel on its own interface, even though this test
        // turns neither Bluetooth nor Wi-Fi on.
        activity.findViewById(R.id.bluetoothHostBtn).performClick();
        Intent host = nextScreen(activity);
        assertEquals(DeviceActivity.MODE_SERVER, host.getIntExtra(DeviceActivity.PARAM_DEVICE_MODE, -1));
        assertEquals(DeviceActivity.CHANNEL_MODE_BLUETOOTH, host.getIntExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, -1));
        activity.findViewById(R.id.wifiHostBtn).performClick();
        host = nextScreen(activity);
        assertEquals(DeviceActivity.MODE_SERVER, host.getIntExtra(DeviceActivity.PARAM_DEVICE_MODE, -1));
        assertEquals(DeviceActivity.CHANNEL_MODE_WIFI, host.getIntExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, -1));
    }

    @Test
    public void bluetoothClientJoinsTheHostAndGetsItsList() throws Exception {
        // The host as saved on this phone, handed to the client service in its start intent.
        Device host = new Device("host-1", "22:33:44:55:66:77", null, "Хост", Device.Type.SAVED,
                Device.HardType.BLUETOOTH, new Date());
        Intent serviceIntent = new Intent(app, BluetoothClientService.class).putExtra(Intent.EXTRA_SUBJECT, host);
        // The service is created by hand and its binder registered for bindService, so the channel
        // screen binds to this very instance.
        ServiceController<BluetoothClientService> client = Robolectric.buildService(BluetoothClientService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothClientService.class), client.get().onBind(serviceIntent));
        ActivityController<DeviceActivity> screen = Robolectric.buildActivity(DeviceActivity.class,
                new Intent(app, DeviceActivity.class)
                        .putExtra(DeviceActivity.PARAM_DEVICE_MODE, DeviceActivity.MODE_CLIENT)
                        .putExtra(Intent.EXTRA_SUBJECT, host)).setup();
        // Bluetooth is turned on from the channel screen, which the request's dialog pauses.
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        screen.pause();
        // Enabling the adapter between pause and resume means the screen finds Bluetooth on when
        // it comes back with the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, null);
        screen.resume();
        // The client service is started once and bound once.
        assertEquals(host, shadowOf(app).getNextStartedService().getSerializableExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());
        // One dialog is showing while the client is not yet connected; it must be hidden once the
        // host's list arrives.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Starting the command makes the service open its socket; the test waits until the
        // service's socketReader field, read by name, is set.
        client.startCommand(0, 1);
        waitFor(() -> BluetoothChannelTest.field(client.get(), "socketReader") != null);
        Object reader = BluetoothChannelTest.field(client.get(), "socketReader");
        // The host as it names itself in the packets it sends: Type MY and marked as host.
        Device hostDevice = new Device("host-1", "22:33:44:55:66:77", null, "Хост", Device.Type.MY,
                Device.HardType.BLUETOOTH, new Date());
        hostDevice.setHost(true);
        BluetoothSocket socket = (BluetoothSocket) BluetoothChannelTest.field(reader, "socket");
        // The peer reads what the client writes on the shadow socket and writes packets for the
        // client to read.
        BluetoothPeer peer = new BluetoothPeer(socket, hostDevice);
        Device me = LocalContext.getInstance(app).getMyDevice();
        // The client's first packet asks for connection info and carries its own device.
        assertEquals(me, peer.next(ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO).getDevice());

        // The host replies with the channel's user list. The client then stores the host among its
        // known devices, counts both members and hides the dialog.
        peer.send(ProtocolPacket.Type.PPTYPE_USER_LIST, new HashSet<>(Arrays.asList(hostDevice, me)));
        waitFor(() -> DeviceManagementService.getInstance(app).getDeviceById("host-1") != null);
        assertTrue(client.get().isConnected());
        assertEquals(2, client.get().getDevices().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A close sent by the host finishes the screen and shows msg_server_disconnected.
        peer.send(ProtocolPacket.Type.PPTYPE_CHANNEL_CLOSE, null);
        waitFor(() -> screen.get().isFinishing());
        assertEquals(app.getString(R.string.msg_server_disconnected), ShadowToast.getTextOfLatestToast());
        // Closing the feeder ends the client's input stream, which the client reports as the host
        // having left.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> "Хост отключился".equals(ShadowToast.getTextOfLatestToast()));
        // Leaving, the client names itself, so its close can't close a channel.
        ProtocolPacket close = peer.next(ProtocolPacket.Type.PPTYPE_CHANNEL_CLOSE);
        assertEquals(me, close.getDevice());
        assertFalse(close.getDevice().isHost());
        screen.pause().stop().destroy();
        client.destroy();
    }

    @Test
    public void wifiHostTakesAJoinOverTcpSendsTheListBackAndAnswersPings() throws Exception {
        wifiConnected();
        final List<Intent> views = new ArrayList<>();
        // Every broadcast with the app's VIEW action is kept, so the test can pick the user-list
        // update out from among them.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                views.add(intent);
            }
        }, new IntentFilter("com.itvasoft.talkie.VIEW"));
        // Mode 0 is the mode the channel screen starts the service with as a Wi-Fi host, as the
        // check below confirms.
        Intent serviceIntent = new Intent(app, WiFiService.class).putExtra("mode", 0);
        // Created and bound by hand, as in the Bluetooth client test, and started with
        // startCommand only after the screen has asked for it.
        ServiceController<WiFiService> host = Robolectric.buildService(WiFiService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WiFiService.class), host.get().onBind(serviceIntent));
        Robolectric.buildActivity(DeviceActivity.class, new Intent(app, DeviceActivity.class)
                .putExtra(DeviceActivity.PARAM_DEVICE_MODE, DeviceActivity.MODE_SERVER)
                .putExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, DeviceActivity.CHANNEL_MODE_WIFI)).setup();
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("mode", -1));
        host.startCommand(0, 1);
        try {
            // The client's own channel port is this machine's, so the list it is sent comes back
            // to the host's port here.
            // A join whose packet carries what no packet holds is not read.
            ProtocolPacket foreign = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO,
                    new Device("foreign", null, LOOPBACK, "Глеб", Device.Type.MY, Device.HardType.WIFI, new Date()));
            foreign.setContent(new ArrayList<>(Arrays.asList("Глеб")));
            sendOverTcp(4447, foreign);
            Device client = new Device("wifi-client", null, LOOPBACK, "Вера", Device.Type.MY, Device.HardType.WIFI, new Date());
            // A proper join carries nothing but the client's device.
            sendOverTcp(4447, new ProtocolPacket(ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO, client));
            // The join counts as done when a user_list_update broadcast's content_array holds the
            // client.
            waitFor(() -> {
                for (Intent view : views) {
                    if ("user_list_update".equals(view.getStringExtra("action"))
                            && Arrays.asList((Object[]) view.getSerializableExtra("content_array")).contains(client)) {
                        return true;
                    }
                }
                return false;
            });
            // The host also shows a toast with the new member's name.
            assertEquals("Вера подключился", ShadowToast.getTextOfLatestToast());
            assertNotNull(DeviceManagementService.getInstance(app).getDeviceById("wifi-client"));

            // Taking 4448 before the ping is sent lets the test accept the host's answer.
            ServerSocket answers = bind(() -> new ServerSocket(4448));
            try {
                answers.setSoTimeout(10000);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new ObjectOutputStream(bytes).writeObject(new ProtocolPacket(ProtocolPacket.Type.PPTYPE_PING, client));
                DatagramSocket pinger = new DatagramSocket();
                // The ping goes as a single datagram to the host's UDP port 4445, from any free
                // local port.
                pinger.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), LOOPBACK, 4445));
                pinger.close();
                Socket answer = answers.accept();
                ProtocolPacket pp = (ProtocolPacket) new ObjectInputStream(answer.getInputStream()).readObject();
                answer.close();
                assertEquals(ProtocolPacket.Type.PPTYPE_PING_ANSWER, pp.getType());
                // After one accepted join the answer carries 2, and the foreign device was never
                // stored.
                assertEquals(2, pp.getContent());
                assertNull(DeviceManagementService.getInstance(app).getDeviceById("foreign"));
            } finally {
                answers.close();
            }
        } finally {
            // The host service is destroyed even when an assertion fails, so later tests do not
            // find it still running.
            host.destroy();
        }
    }

    @Test
    public void settingsChangeTheNameAtTheNextStartAndKeepingTheScreenOn() {
        // The preferences are set through the settings screen's own widgets, under the keys
        // my_name and wake_lock.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("my_name")).setText("Иван");
        ((CheckBoxPreference) settings.findPreference("wake_lock")).setChecked(false);

        // The new name takes effect only when the application is created again, so onCreate is run
        // by hand before the device is read.
        app.onCreate();
        assertEquals("Иван", LocalContext.getInstance(app).getMyDevice().getName());
        DeviceActivity channel = Robolectric.buildActivity(DeviceActivity.class, new Intent(app, DeviceActivity.class)
                .putExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, DeviceActivity.CHANNEL_MODE_WIFI)).setup().get();
        // With wake_lock off, the channel window lacks FLAG_KEEP_SCREEN_ON.
        assertEquals(0, channel.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
