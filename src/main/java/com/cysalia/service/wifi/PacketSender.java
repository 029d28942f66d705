/*
 * Sends one packet to one device as a Runnable. It opens a new TCP connection to the device's
 * address on port 4447, the same port the Wi-Fi service listens on, writes the packet as a
 * serialized object and closes the connection.
 */
package com.cysalia.service.wifi;

import android.util.Log;

import com.cysalia.domain.Device;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class PacketSender implements Runnable {

    private ProtocolPacket pp;
    private Device device;

    public PacketSender(ProtocolPacket pp, Device device) {
        this.pp = pp;
        this.device = device;
    }

    @Override
    public void run() {
        Socket socket = null;
        ObjectOutputStream os = null;

        LogUtil.logDebug("Send packet to " + device, this);
        try {
            socket = new Socket(device.getInetAddress(), 4447);
            os = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            os.writeObject(pp);
        } catch (IOException e) {
            // Failures are only logged, and the packet is dropped with no retry.
            Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
        } finally {
            if (os != null)
                try {
                    // Closing the object stream flushes the buffered bytes before the socket
                    // closes, and without it the packet may never leave the buffer.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }
}
