/*
 * Host side of a Bluetooth talkie channel: the first start command adds the host to the connected
 * set and launches a ServerIncomingListener, which registers one SocketReader per accepted client
 * through addSocketReader. Packets from readers are answered or relayed: pings get the member
 * count, a connection-info request registers the client, and audio is handled locally and then
 * forwarded to every other client. Joins and drops update the UI and push the new member list to
 * all clients. socketReaders is changed from reader and listener threads, so loops walk a copy of
 * it.
 */
package com.cysalia.service.bluetooth;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.service.bluetooth.server.ServerIncomingListener;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.LogUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothServerService
		extends AbstractBluetoothTalkieService
		implements ServerIncomingListener.IncomingListener {
	/**
	 * Listener that manage all incomming connections on Bluetooth.
	 */
	private ServerIncomingListener listener;

	/**
	 * Manage input stream sockets from the connected clients.
	 */
	List<SocketReader> socketReaders = new ArrayList<SocketReader>();

	@Override
	public void addSocketReader(SocketReader reader) {
		// Callback from the incoming listener for each accepted client connection.
		socketReaders.add(reader);
	}

	@Override
	public void closeAllSocketReaders() {
		// Walks a copy because interrupting a reader calls socketDisconnected, which removes that
		// reader from socketReaders mid-loop.
		for (SocketReader reader : new ArrayList<SocketReader>(socketReaders)) {
			try {
				reader.interrupt();
			}
			catch (Exception ex) {
				// Nothing to do
			}
		}
	}

	@Override
	public void error(final int msg) {
		Intent viewIntent = getViewBroadcastIntent(
				ConnectionParams.ACTION_ERROR,
				getText(msg).toString()
				);
		sendBroadcast(viewIntent);
	}

	@Override
	public void handleInputPacket(SocketReader reader, ProtocolPacket pp) {
		LogUtil.logDebug("Input packet: " + pp, this);

		switch (pp.getType()) {
		case PPTYPE_PING:
			ProtocolPacket pingPP = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_PING_ANSWER, lContext.getMyDevice());
			// The answer carries the member count including the host, e.g. host plus two clients
			// gives 3.
			pingPP.setContent(connectedDevices.size());
			sendPacket(reader, pingPP);
			break;

		case PPTYPE_ASK_CONNECTION_INFO:
			// A client's first packet after connecting (sent by the client's Joiner) registers it
			// as a member.
			userConnectedEvent(pp.getDevice());
			break;

		case PPTYPE_AUDIO_DATA:
			// Audio is first handled by the base service for this device, then relayed to the
			// other clients.
			super.handleInputPacket(pp);
			sendPacket(pp);
			break;

		case PPTYPE_AUDIO_DATA_STOP:
			super.handleInputPacket(pp);
			sendPacket(pp);
			break;

		default:
			super.handleInputPacket(reader, pp);
			break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		lContext.getMyDevice().setHost(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogUtil.logDebug("Close BluetoothServer Service", this);
		if (listener != null) {
			listener.interrupt();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check makes repeated start commands harmless: the host is added and the
		// listener started only once.
		if (listener == null) {
			connectedDevices.add(lContext.getMyDevice());
			listener = new ServerIncomingListener(
					this,
					this
					);
			listener.start();
		}
		return START_STICKY;
	}

	@Override
	public synchronized void socketDisconnected(SocketReader reader) {
		final Device device = reader.getDevice();

		connectedDevices.remove(device);
		socketReaders.remove(reader);
		// connected is cleared only when no member, host included, is left in the set.
		if (connectedDevices.isEmpty()) {
			connected = false;
		}

		// A reader whose last packet was a ping drops silently, with no toast and no list update.
		if (!reader.isPingSocket()) {
			// Show a toast with notification
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.msg_device_disconnected, device.getName()),
							Toast.LENGTH_SHORT
							).show();
				}
			});

			Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_LIST_UPDATE);
			viewIntent.putExtra(
					ConnectionParams.PARAM_CONTENT_ARRAY,
					connectedDevices.toArray()
					);
			sendBroadcast(viewIntent);
			// Remaining clients receive the shrunken member list.
			sendUpdateDevicesListMsg();
		}
	}

	@Override
	protected void sendPacket(ProtocolPacket pp) {
		synchronized (SOCKET_WRITE_LOCK) {
			LogUtil.logDebug("Send packet from " + pp.getDevice(), this);

			List<SocketReader> readers = new ArrayList<SocketReader>(socketReaders);
			for (SocketReader reader : readers) {
				// Skips the host's own reader and the packet's sender, so with clients A, B and C
				// a packet from A goes only to B and C.
				if (!reader.getDevice().equals(lContext.getMyDevice()) && !reader.getDevice().equals(pp.getDevice())) {
					// Nested entry into SOCKET_WRITE_LOCK is allowed because Java monitors are
					// reentrant.
					sendPacket(reader, pp);
				}
				else {
					LogUtil.logDebug("!!!BREAK", this);
				}
			}
		}
	}

	/**
	 * Write failures are only logged; a broken connection is detected by the reader's loop.
	 */
	private void sendPacket(SocketReader reader, ProtocolPacket pp) {
		synchronized (SOCKET_WRITE_LOCK) {
			LogUtil.logDebug("Send packet to " + reader.getDevice(), this);
			ObjectOutputStream os = reader.getOutput();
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

	private void sendUpdateDevicesListMsg() {
		// Each client except the host device gets its own packet holding the current member set.
		for (SocketReader reader : new ArrayList<SocketReader>(socketReaders)) {
			if (!reader.getDevice().equals(lContext.getMyDevice())) {
				ObjectOutputStream os = reader.getOutput();
				ProtocolPacket pp = new ProtocolPacket(
						ProtocolPacket.Type.PPTYPE_USER_LIST,
						lContext.getMyDevice()
						);
				pp.setContent(connectedDevices);
				synchronized (SOCKET_WRITE_LOCK) {
					try {
						LogUtil.logDebug("Send users list to " + reader.getDevice(), this);
						// reset clears the stream's record of objects already sent, so the changed
						// set is serialized again instead of as a back-reference to the copy sent
						// earlier.
						os.reset();
						os.writeObject(pp);
						os.flush();
					}
					catch (IOException e) {
						// Only exceptions with a non-empty message are logged.
						if (e != null && e.getMessage() != null && e.getMessage().length() > 0) {
							Log.w(LogUtil.DEBUG_TAG, e.getMessage());
						}
					}
				}
			}
		}
	}

	private void userConnectedEvent(final Device device) {
		// Order: mark connected, notify the user, add and persist the member, update the UI, then
		// push the list to every client.
		connected = true;
		// Show a toast with notification
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.msg_device_connected, device.getName()),
						Toast.LENGTH_SHORT
						).show();
			}
		});

		connectedDevices.add(device);
		if (!device.equals(lContext.getMyDevice())) {
			LogUtil.logDebug("Save new connected Device: " + device, this);

			deviceManagementService.save(device);
		}

		Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_CONNECTED);
		viewIntent.putExtra(ConnectionParams.PARAM_CONTENT, device);
		viewIntent.putExtra(
				ConnectionParams.PARAM_CONTENT_ARRAY,
				connectedDevices.toArray()
				);
		sendBroadcast(viewIntent);
		sendUpdateDevicesListMsg();
	}

}
