/*
 * Lists the devices a local channel can be joined through, and opens DeviceActivity as a client of
 * the chosen device or as a host. The list merges two sources: devices found in this session, kept
 * in LocalContext's found list, and devices saved through DeviceManagementService. Bluetooth
 * discovery results arrive through a broadcast receiver, and Wi-Fi peers arrive through the
 * PingListener callbacks of WiFiTCPPingUtils. On a fresh start the search begins at once if both
 * interfaces are ready. Otherwise CheckInterfacesFragment is shown first, and this activity passes
 * the enable-Bluetooth result on to it.
 */
package com.cysalia.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.service.DeviceManagementService;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.NetworkUtils;
import com.cysalia.utils.PingListener;
import com.cysalia.utils.WiFiTCPPingUtils;
import com.cysalia.view.fragment.CheckInterfacesFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local channels: found and saved devices to join, and the buttons that open a channel as host.
 */
public class JoinChannel extends AppCompatActivity implements PingListener {
    private static final String CHECK_INTERFACES_TAG = "check_interfaces";

    private LocalContext lContext;
    private BluetoothAdapter bluetoothAdapter;
    private DevicesAdapter adapter = new DevicesAdapter();
    private View progressView;
    private View emptyListView;
    /**
     * The flag lets onDestroy unregister only a receiver that was actually registered. It also
     * stops repeated searches from registering the receiver twice.
     */
    private boolean discoveryReceiverRegistered = false;

    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice bDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device found over Bluetooth uses its hardware address as both its id and its
                // Bluetooth address, and has no network address.
                addFoundDevice(new Device(bDevice.getAddress(), bDevice.getAddress(), null, bDevice.getName(),
                        Device.Type.FOUND, Device.HardType.BLUETOOTH, new Date()));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Both searches share one spinner, so whichever of them ends first hides it.
                progressView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_channel_layout);

        lContext = LocalContext.getInstance(getApplicationContext());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each creation starts with an empty found list. Devices from an earlier visit appear
        // again only if they are found again, or if they are saved and are not Wi-Fi devices.
        lContext.setFoundDevices(new ArrayList<Device>());

        progressView = findViewById(R.id.progressBar);
        emptyListView = findViewById(R.id.emptyList);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Device device = adapter.getItem(position);
                // The device's hard type picks the channel: a Bluetooth device opens a Bluetooth
                // client, and any other device opens a Wi-Fi client.
                openChannel(DeviceActivity.MODE_CLIENT, device.getHardType() == Device.HardType.BLUETOOTH
                        ? DeviceActivity.CHANNEL_MODE_BLUETOOTH : DeviceActivity.CHANNEL_MODE_WIFI, device);
            }
        });
        findViewById(R.id.bluetoothHostBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChannel(DeviceActivity.MODE_SERVER, DeviceActivity.CHANNEL_MODE_BLUETOOTH, null);
            }
        });
        findViewById(R.id.wifiHostBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChannel(DeviceActivity.MODE_SERVER, DeviceActivity.CHANNEL_MODE_WIFI, null);
            }
        });

        // This runs only on a fresh start. After recreation the dialog is restored by the fragment
        // manager, and no search is started here.
        if (savedInstanceState == null) {
            // A device without Bluetooth has a null adapter and does not count as "off", so for
            // such a device only a missing Wi-Fi connection leads to the dialog.
            boolean bluetoothOff = bluetoothAdapter != null && !bluetoothAdapter.isEnabled();
            if (bluetoothOff || !NetworkUtils.WiFiIsConnected(getApplicationContext())) {
                new CheckInterfacesFragment().show(getSupportFragmentManager(), CHECK_INTERFACES_TAG);
            } else {
                checkInterfaces();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume makes devices that were saved while another screen was in
        // front show up on return.
        refreshDevices();
    }

    @Override
    protected void onDestroy() {
        if (discoveryReceiverRegistered) {
            unregisterReceiver(discoveryReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result for the REQUEST_ENABLE_BLUETOOTH code arrives here and is passed to the
        // dialog, found by its tag. If the dialog is already gone, the result is dropped.
        if (requestCode == CheckInterfacesFragment.REQUEST_ENABLE_BLUETOOTH) {
            CheckInterfacesFragment fragment = (CheckInterfacesFragment) getSupportFragmentManager()
                    .findFragmentByTag(CHECK_INTERFACES_TAG);
            if (fragment != null) {
                if (resultCode == RESULT_OK) {
                    fragment.bluetoothEnable();
                } else {
                    fragment.bluetoothDisable();
                }
            }
        }
    }

    /**
     * Searches for devices on the interfaces that are on.
     */
    public void checkInterfaces() {
        // The Bluetooth search runs only when an adapter exists and is switched on. Its results
        // arrive asynchronously through discoveryReceiver.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (!discoveryReceiverRegistered) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                registerReceiver(discoveryReceiver, filter);
                discoveryReceiverRegistered = true;
            }
            progressView.setVisibility(View.VISIBLE);
            bluetoothAdapter.startDiscovery();
        }
        if (NetworkUtils.WiFiIsConnected(getApplicationContext())) {
            // The own device is handed to the ping utility, so its address is first refreshed from
            // the current Wi-Fi address. That address is null while Wi-Fi has none.
            lContext.getMyDevice().setInetAddress(NetworkUtils.getWiFiAddress(getApplicationContext()));
            new WiFiTCPPingUtils(lContext.getMyDevice(), this).start();
        }
    }

    @Override
    public void startPing() {
        // The spinner is changed through runOnUiThread, because views may only be touched on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void successPing(final Device device) {
        // The type is set on the calling thread before the UI update is posted, so the device is
        // listed as FOUND.
        device.setType(Device.Type.FOUND);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addFoundDevice(device);
            }
        });
    }

    @Override
    public void finishPing() {
        progressView.setVisibility(View.GONE);
    }

    private void addFoundDevice(Device device) {
        List<Device> found = lContext.getFoundDevices();
        // List.remove(Object) drops an entry equal to this device, so a device is never listed
        // twice and its newest copy goes to the end. For example, with [A, B] in the list and B
        // found again, the list becomes [A, B'].
        found.remove(device);
        found.add(device);
        refreshDevices();
    }

    private void refreshDevices() {
        // Working on a copy means the saved devices added below never enter LocalContext's found
        // list.
        List<Device> devices = new ArrayList<>(lContext.getFoundDevices());
        // A saved Wi-Fi device keeps no address, so it is offered only once its ping answer gives one.
        for (Device saved : DeviceManagementService.getInstance(getApplicationContext()).getAllDevices()) {
            // The contains check uses Device equality. A saved device that was also found in this
            // session is therefore shown once, as its found copy.
            if (!devices.contains(saved) && saved.getHardType() != Device.HardType.WIFI) {
                devices.add(saved);
            }
        }
        // The list is replaced before notifyDataSetChanged, so the ListView redraws from the new
        // contents.
        adapter.devices = devices;
        adapter.notifyDataSetChanged();
        emptyListView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openChannel(int mode, int channelMode, Device device) {
        Intent intent = new Intent(getApplicationContext(), DeviceActivity.class);
        intent.putExtra(DeviceActivity.PARAM_DEVICE_MODE, mode);
        intent.putExtra(DeviceActivity.PARAM_DEVICE_CHANNEL_MODE, channelMode);
        if (device != null) {
            // The host buttons pass null and add no extra. A client's DeviceActivity receives the
            // chosen device under EXTRA_SUBJECT.
            intent.putExtra(Intent.EXTRA_SUBJECT, device);
        }
        startActivity(intent);
    }

    private class DevicesAdapter extends BaseAdapter {
        private List<Device> devices = new ArrayList<>();

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Device getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given. Each row uses room_layout, showing the
            // device name and, as its description, the hard type's title.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.room_layout, parent, false);
            Device device = getItem(position);
            ((TextView) view.findViewById(R.id.name)).setText(device.getName());
            ((TextView) view.findViewById(R.id.description)).setText(device.getHardType().getTitle());
            return view;
        }
    }
}
