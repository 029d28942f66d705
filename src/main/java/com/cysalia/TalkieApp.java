/*
 * Builds the record for this device when the application starts, stores it in the shared
 * LocalContext, and then starts the analytics SDK. The device id, Bluetooth address, Wi-Fi address
 * and saved user name go into a Device of type MY. Its hardware type falls back to WIFI when the
 * phone has no Bluetooth adapter.
 */
package com.cysalia;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.cysalia.domain.Device;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;
import com.cysalia.utils.NetworkUtils;
import com.cysalia.utils.Utils;
import com.yandex.metrica.YandexMetrica;

import java.util.Date;

public class TalkieApp extends Application {
	@Override
	public void onCreate() {
		LogUtil.logDebug("Start APP", this);

		LocalContext lc = LocalContext.getInstance(getApplicationContext());

		// This is null on hardware without Bluetooth, so each use below checks for null first.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		LogUtil.logDebug("Create MyDevice", this);

		Device myDevice = new Device(Utils.getDeviceId(getApplicationContext()),
				bluetoothAdapter == null ? null : bluetoothAdapter.getAddress(),
				NetworkUtils.getWiFiAddress(getApplicationContext()),
				lc.getMyName(),
				Device.Type.MY,
				bluetoothAdapter == null ? Device.HardType.WIFI : Device.HardType.BLUETOOTH,
				new Date());

		if (bluetoothAdapter != null) {
			// The adapter's own name goes into nativeName, kept apart from the user-chosen name
			// taken from LocalContext.
			myDevice.setNativeName(bluetoothAdapter.getName());
		}

		lc.setMyDevice(myDevice);
		LogUtil.logDebug("MyDevice created: " + myDevice, this);

        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), "YOUR_APPMETRICA_API_KEY");

        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this);

		super.onCreate();
	}
}
