/*
 * One thread per Bluetooth connection reads ProtocolPackets from the socket's input stream and
 * passes each to a SocketListener, while keeping the connection's output stream for the listener
 * to write to. interrupt is the shutdown path: it runs only once, notifies the listener, sends a
 * channel-close packet and closes the streams and socket. The read loop ends on an I/O error or an
 * interrupt, and its finally block calls interrupt, so each way out of the loop ends with cleanup
 * and a disconnect callback.
 */
package com.cysalia.service.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.cysalia.domain.Device;
import com.cysalia.service.PacketInputStream;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SocketReader
		extends Thread {

	private Device device;

	private final BluetoothSocket socket;

	private ObjectOutputStream os;

	private InputStream is;

	private SocketListener listener;

	/**
	 * Reflects only the most recent packet: true when it was a ping.
	 */
	private boolean pingSocket = false;

	/**
	 * Guarded by this object's monitor so concurrent interrupt calls close the connection just
	 * once.
	 */
	private boolean closed = false;

	public SocketReader(Device device, BluetoothSocket socket, ObjectOutputStream os,
			InputStream is, SocketListener listener) {
		super();

		this.device = device;
		this.socket = socket;
		this.os = os;
		this.is = is;
		this.listener = listener;
	}

	public Device getDevice() {
		return device;
	}

	public ObjectOutputStream getOutput() {
		return os;
	}

	@Override
	public void interrupt() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		LogUtil.logDebug("Stopping SocketReader by " + device, this);

		// The listener is told before the close packet is sent and the streams are shut.
		listener.socketDisconnected(this);

		ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_CHANNEL_CLOSE,
				LocalContext.getInstance((Context) listener).getMyDevice());
		// Best effort; the peer may already be gone, so write errors are ignored.
		try {
			os.writeObject(pp);
			os.flush();
		}
		catch (IOException e) {
			// Nothing to do
		}

		if (is != null) {
			try {
				is.close();
			}
			catch (IOException e) {
				Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
			}
		}

		if (os != null) {
			try {
				os.close();
			}
			catch (IOException e) {
				Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
			}
		}

		if (socket != null) {
			try {
				socket.close();
			}
			catch (IOException e) {
				Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
			}
		}

		// Thread.interrupted tests and clears the calling thread's status; this thread's flag is
		// set only when the caller's was not set.
		if (!Thread.interrupted()) {
			super.interrupt();
		}
	}

	public boolean isPingSocket() {
		return pingSocket;
	}

	@Override
	public void run() {
		ObjectInputStream ois;
		try {
			try {
				ois = new PacketInputStream(is);

				LogUtil.logDebug("SocketReader for " + device + " started", this);

				while (true) {
					try {
						// Converts the interrupt flag into an InterruptedException, which leaves
						// the loop through finally and the outer catch.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}

						// With nothing buffered the loop sleeps between packets; the sleep also
						// throws if the thread is interrupted meanwhile.
						if (ois.available() == 0) {
							sleep(LocalContext.PROTOCOL_WAIT_BETWEEN_PACKETS);
						}

						ProtocolPacket pp = null;
						try {
							// Objects of other types leave pp null and are skipped.
							pp = (ProtocolPacket) ois.readObject();
						}
						catch (ClassCastException ex) {
							// Skip objects that are not protocol packets
						}

						if (pp != null) {
							if (pp.getType().equals(ProtocolPacket.Type.PPTYPE_PING)) {
								pingSocket = true;
							}
							else {
								pingSocket = false;
							}

							// A device without an id takes the id of the packet's sender, so the
							// first packet fills it in.
							if (device.getId() == null) {
								device.setId(pp.getDevice().getId());
							}
							listener.handleInputPacket(this, pp);
						}
					}
					catch (ClassNotFoundException ex) {
						// An unknown class skips that object but keeps the loop reading.
						Log.e(LogUtil.DEBUG_TAG, ex.getMessage(), ex);
					}
					catch (IOException ex) {
						Log.e(LogUtil.DEBUG_TAG, ex.getMessage(), ex);
						// Any I/O error, including the stream being closed by interrupt, ends
						// reading.
						break;
					}
				}
			}
			finally {
				interrupt();
			}
		}
		catch (InterruptedException ex) {
			Log.e(LogUtil.DEBUG_TAG, ex.getMessage(), ex);
		}
		catch (IOException e) {
			Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
		}

	}

	/**
	 * Callbacks run on the reader's thread, not the main thread.
	 */
	public interface SocketListener {
		void handleInputPacket(SocketReader reader, ProtocolPacket pp);

		void socketDisconnected(SocketReader reader);
	}
}
