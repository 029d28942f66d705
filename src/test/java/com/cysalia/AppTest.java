/*
 * Robolectric tests for the application's startup, the mode screen, and the storage of saved
 * devices, rooms and message files. Each test drives a public service or screen, then checks what
 * it stored, returned or started.
 */
package com.cysalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.cysalia.domain.Device;
import com.cysalia.domain.FirebaseMessage;
import com.cysalia.domain.FirebaseRoom;
import com.cysalia.persistence.DeviceDao;
import com.cysalia.persistence.FirebaseMessageDao;
import com.cysalia.service.DeviceManagementService;
import com.cysalia.service.FirebaseManagementService;
import com.cysalia.utils.LocalContext;
import com.cysalia.view.CheckModeActivity;
import com.cysalia.view.InternetActivity;
import com.cysalia.view.JoinChannel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;

public class AppTest extends TalkieTest {

    @Test
    public void startBuildsTheLocalDeviceFromTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android id, Bluetooth address, Wi-Fi address and name are planted before
        // onCreate, so each field of the own device can be traced back to exactly one input.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(LocalContext.PARAM_NAME, "Иван").commit();

        // onCreate is called by hand after the values are planted, so the application builds its
        // own device from them.
        app.onCreate();

        Device me = LocalContext.getInstance(app).getMyDevice();
        assertEquals("a1b2c3", me.getId());
        assertEquals("00:11:22:33:44:55", me.getBluetoothAddress());
        assertEquals(InetAddress.getByName("127.0.0.1"), me.getInetAddress());
        assertEquals("Иван", me.getName());
        assertEquals(Device.Type.MY, me.getType());
        // The own device is expected to have type MY and hard type BLUETOOTH, even though Wi-Fi
        // also has an address here.
        assertEquals(Device.HardType.BLUETOOTH, me.getHardType());
    }

    @Test
    public void modeScreenOpensInternetAndLocal() {
        CheckModeActivity activity = Robolectric.buildActivity(CheckModeActivity.class).setup().get();

        activity.findViewById(R.id.internetBtn).performClick();
        assertEquals(InternetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.localBtn).performClick();
        assertEquals(JoinChannel.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aKnownDeviceIdUpdatesAndAnUnknownOneInserts() {
        DeviceManagementService service = DeviceManagementService.getInstance(RuntimeEnvironment.getApplication());
        Device peter = new Device("peer-1", "AA:BB:CC:DD:EE:FF", null, "Пётр", Device.Type.FOUND,
                Device.HardType.BLUETOOTH, new Date(1000));
        // Saving the same id twice must update the row rather than insert a new one. After two
        // saves of peer-1 and one of peer-2, exactly two rows remain.
        service.save(peter);
        peter.setName("Пётр Петрович");
        service.save(peter);
        service.save(new Device("peer-2", null, null, "Анна", Device.Type.FOUND, Device.HardType.WIFI, new Date(2000)));

        List<Device> all = service.getAllDevices();
        assertEquals(2, all.size());
        // peer-2 comes first; it is the later one both by date (2000 ms against 1000 ms) and by
        // insertion.
        assertEquals("peer-2", all.get(0).getId());
        Device saved = service.getDeviceById("peer-1");
        assertEquals("Пётр Петрович", saved.getName());
        // A device comes back with type SAVED even though it was saved with type FOUND.
        assertEquals(Device.Type.SAVED, saved.getType());
        assertEquals(Device.HardType.BLUETOOTH, saved.getHardType());
        // A delete done directly through DeviceDao must show up in the service's next reads.
        new DeviceDao(RuntimeEnvironment.getApplication()).delete(saved);
        assertNull(service.getDeviceById("peer-1"));
        assertEquals(1, service.getAllDevices().size());
    }

    @Test
    public void aRoomIsCreatedOnceAndSavingItKeepsTheLastNick() {
        FirebaseManagementService service = FirebaseManagementService.getInstance(RuntimeEnvironment.getApplication());
        FirebaseRoom room = service.createRoom("Дача", "Иван");
        assertNotNull(room.getId());
        // Creating a room under an existing name returns the existing room. The second nick is
        // ignored, as the next assert shows.
        assertEquals(room.getId(), service.createRoom("Дача", "Пётр").getId());
        assertEquals("Иван", service.getRoomByName("Дача").getNick());

        // saveRoom, unlike createRoom, overwrites the nick of an existing name and inserts a new
        // name, which leaves two rooms.
        service.saveRoom("Дача", "Пётр");
        service.saveRoom("Лес", "Пётр");
        assertEquals("Пётр", service.getRoomByName("Дача").getNick());
        assertEquals(2, service.getAllRooms().size());
    }

    @Test
    public void onlyMessagesOlderThanFiveMinutesAreOld() {
        FirebaseManagementService service = FirebaseManagementService.getInstance(RuntimeEnvironment.getApplication());
        new FirebaseMessageDao(RuntimeEnvironment.getApplication())
                .save(new FirebaseMessage("/rooms/a/old.pp", new Date().getTime() - 6 * 60 * 1000));
        service.saveFirebaseMessage("/rooms/a/new.pp");

        List<FirebaseMessage> old = service.getOldMessages();
        assertEquals(1, old.size());
        assertEquals("/rooms/a/old.pp", old.get(0).getFile());
        // Once the single old message is deleted, none are old. The new one stays, because it is
        // younger than five minutes.
        service.delete(old.get(0));
        assertTrue(service.getOldMessages().isEmpty());
    }
}
