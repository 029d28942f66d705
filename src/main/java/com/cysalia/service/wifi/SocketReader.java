/*
 * Reads a single packet from an accepted socket on its own thread, passes it to a SocketListener,
 * then closes the connection. run() wraps the input in a PacketInputStream and reads one object.
 * Only if that object is a non-null ProtocolPacket does it open an output stream on the same
 * socket and call handleInputPacket, so the listener can reply through getOutput() while that call
 * lasts. Every exit path ends in interrupt(), which closes the streams and the socket.
 */
package com.cysalia.service.wifi;

import android.util.Log;

import com.cysalia.service.PacketInputStream;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.utils.LogUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class SocketReader extends Thread {

    private final Socket socket;
    private ObjectInputStream is;
    private ObjectOutputStream os;

    private SocketListener listener;

    public SocketReader(Socket socket, SocketListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    /**
     * Null until a packet has been read, and closed once run() finishes.
     */
    public ObjectOutputStream getOutput() {
        return os;
    }

    @Override
    public void interrupt() {
        if (is != null)
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
            }

        if (os != null)
            try {
                os.close();
            } catch (IOException e) {
                Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
            }

        if (socket != null)
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
            }

        // Thread.interrupted() tests and clears the calling thread's flag, and the base interrupt
        // runs only when that flag was not already set.
        if (!Thread.interrupted())
            super.interrupt();
    }

    @Override
    public void run() {
        try {
            is = new PacketInputStream(socket.getInputStream());
            //check if thread was interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            ProtocolPacket pp = null;

            try {
                // An object that is not a ProtocolPacket is caught here and leaves pp null, so
                // nothing is handed on.
                pp = (ProtocolPacket) is.readObject();
            } catch (ClassCastException cce) {
                // DO NOTHING
            }

            // object is read
            if (pp != null) {
                os = new ObjectOutputStream(socket.getOutputStream());
                listener.handleInputPacket(this, pp);
            }
        } catch (ClassNotFoundException ex) {
            Log.e(LogUtil.DEBUG_TAG, ex.getMessage(), ex);
        } catch (IOException ex) {
            Log.e(LogUtil.DEBUG_TAG, ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            Log.e(LogUtil.DEBUG_TAG, ex.getMessage(), ex);
        } finally {
            interrupt();
        }
    }

    public interface SocketListener {
        public void handleInputPacket(SocketReader socketReader, ProtocolPacket pp);
    }
}
