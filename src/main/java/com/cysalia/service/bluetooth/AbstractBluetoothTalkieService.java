/*
 * Bluetooth base for the client and server talkie services: creation tags the local device as
 * Bluetooth hardware, and the socket-listener handler acts on channel-close packets, passing every
 * other type to the superclass's one-argument handler.
 */
package com.cysalia.service.bluetooth;

import android.content.Intent;

import com.cysalia.domain.Device;
import com.cysalia.service.AbstractTalkieService;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.LogUtil;

public abstract class AbstractBluetoothTalkieService
		extends AbstractTalkieService
		implements SocketReader.SocketListener {

	public void handleInputPacket(SocketReader reader, ProtocolPacket pp) {
		LogUtil.logDebug("Input packet: " + pp, this);

		Intent viewIntent;
		switch (pp.getType()) {
		case PPTYPE_CHANNEL_CLOSE:
			// Only a close sent by the host shuts this service down; closes from other devices are
			// dropped.
			if (pp.getDevice().isHost()) {
				viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_CHANNEL_CLOSED);
				sendBroadcast(viewIntent);
				stopSelf();
			}
			break;

		default:
			super.handleInputPacket(pp);
			break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		lContext.getMyDevice().setHardType(Device.HardType.BLUETOOTH);
	}
}
