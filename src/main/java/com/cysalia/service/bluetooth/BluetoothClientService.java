/*
 * Client side of a Bluetooth talkie channel: a start command carries the host Device, and a
 * background Joiner opens an RFCOMM socket to it, sends an ask-connection-info packet and hands
 * the socket to a SocketReader that calls back into this service. Incoming user lists replace the
 * connected set and are broadcast to the UI, a dropped socket broadcasts a disconnect and stops
 * the service, and outgoing packets are written to the reader's output stream. sendPacket relies
 * on socketReader, which exists only after the Joiner has connected.
 */
package com.cysalia.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Set;

public class BluetoothClientService
		extends AbstractBluetoothTalkieService {

	/**
	 * Taken in onCreate; null when the device has no Bluetooth, which onStartCommand reports as an
	 * error instead of connecting.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Assigned on the Joiner's background thread once the socket is connected; null until then.
	 */
	private SocketReader socketReader;

	@Override
	public void handleInputPacket(SocketReader reader, ProtocolPacket pp) {
		LogUtil.logDebug("Input packet: " + pp, this);

		Intent viewIntent;
		switch (pp.getType()) {
		case PPTYPE_USER_LIST:
			// A user list comes from the host, so receiving one marks the client as connected and
			// replaces the whole set with the host's view, this device included.
			connected = true;
			connectedDevices = (Set<Device>) pp.getContent();
			for (Device device : connectedDevices) {
				// The own device is in the host's list; only the other members are persisted.
				if (!device.equals(lContext.getMyDevice())) {
					LogUtil.logDebug("Save connected Device: " + device, this);

					deviceManagementService.save(device);
				}
			}

			viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_LIST_UPDATE);
			viewIntent.putExtra(
					ConnectionParams.PARAM_CONTENT_ARRAY,
					connectedDevices.toArray()
					);
			sendBroadcast(viewIntent);
			break;

		default:
			// Anything else goes to the Bluetooth base handler, which handles channel-close.
			super.handleInputPacket(reader, pp);
			break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		lContext.getMyDevice().setHost(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtil.logDebug("Close BluetoothClient Service", this);
		if (socketReader != null) {
			// Interrupting the reader runs its close path, which also calls socketDisconnected on
			// this service.
			socketReader.interrupt();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Stays not sticky when there is no intent or no adapter; only a launched connection
		// attempt makes the service sticky.
		int retStart = START_NOT_STICKY;
		if (intent != null) {
			// The host to join is passed as a serializable Device under EXTRA_SUBJECT.
			Device device = (Device) intent
					.getSerializableExtra(
							Intent.EXTRA_SUBJECT
							);

			LogUtil.logDebug("Start connection to " + device, this);

			if (bluetoothAdapter == null) {
				Intent viewIntent = getViewBroadcastIntent(
						ConnectionParams.ACTION_ERROR,
						getText(R.string.err_bluetoothNotAvailable).toString()
						);
				sendBroadcast(viewIntent);
			}
			else {
				// Connect to the specified device in the background
				new Joiner(device).start();
				retStart = START_STICKY;
			}
		}

		return retStart;
	}

	@Override
	public void socketDisconnected(SocketReader reader) {

		// Losing the single host socket ends the session: the UI is told which device dropped and
		// the service stops.
		connected = false;
		Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_DISCONNECTED);
		viewIntent.putExtra(Intent.EXTRA_SUBJECT, reader.getDevice());
		sendBroadcast(viewIntent);
		stopSelf();
	}

	@Override
	protected void sendPacket(ProtocolPacket pp) {

		// The write lock keeps serialized packets from interleaving on the shared object stream
		// when several threads send at once.
		synchronized (SOCKET_WRITE_LOCK) {
			ObjectOutputStream os = socketReader.getOutput();
			try {
				os.writeObject(pp);
				os.flush();
			}
			catch (StreamCorruptedException e) {
				Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
			}
			catch (IOException e) {
				Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * One-shot connection attempt to a single host; start runs it on a new thread.
	 */
	private class Joiner
			implements Runnable {
		private Device device;

		public Joiner(Device device) {
			this.device = device;
		}

		@Override
		public void run() {
			// The remote device is resolved from the Bluetooth address stored on the Device.
			BluetoothDevice bDevice = bluetoothAdapter.getRemoteDevice(device.getBluetoothAddress());
			BluetoothSocket socket = null;
			try {
				// An insecure RFCOMM socket is opened to the service record published under
				// LocalContext.MY_UUID.
				socket = bDevice.createInsecureRfcommSocketToServiceRecord(LocalContext.MY_UUID);

				LogUtil.logDebug("Socket connect to " + device, this);

				socket.connect();

				// This object stream is created once and later handed to the SocketReader, so
				// every later packet continues the same stream.
				ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));

				// The first packet identifies this device; the host answers it by registering the
				// device and sending back a user list.
				ProtocolPacket pp = new ProtocolPacket(
						ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO,
						lContext.getMyDevice()
						);
				LogUtil.logDebug("Write ASK connection info by " + device, this);

				os.writeObject(pp);
				os.flush();

				InputStream sis = socket.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(sis);

				// The reader takes ownership of the socket and both streams and delivers the
				// host's packets to handleInputPacket on its own thread.
				socketReader = new SocketReader(
						device,
						socket,
						os,
						bis,
						BluetoothClientService.this
						);
				socketReader.start();

				Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_CONNECTED);
				sendBroadcast(viewIntent);
			}
			catch (IOException e) {
				Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
				Intent viewIntent = getViewBroadcastIntent(
						ConnectionParams.ACTION_ERROR,
						getText(R.string.err_bluetoothNotEnabled).toString()
								+ ": "
								+ e.getMessage()
						);
				sendBroadcast(viewIntent);
				if (socket != null) {
					try {
						socket.close();
					}
					catch (IOException ex) {
						Log.e(LogUtil.DEBUG_TAG, ex.getMessage(), ex);
					}
				}
			}
		}

		/**
		 * Each call starts a separate thread running this Joiner.
		 */
		public void start() {
			Thread thread = new Thread(this);
			thread.start();
		}
	}
}
