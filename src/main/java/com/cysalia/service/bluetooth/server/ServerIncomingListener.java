/*
 * Runs a Bluetooth RFCOMM server on its own thread that accepts incoming connections one after
 * another and wraps each one in a SocketReader, which it then starts. Each peer becomes a Device
 * built from the remote address and name. The reader is handed to the IncomingListener before it
 * starts. start() creates the thread that interrupt() later uses, so it must be called first.
 * Shutdown goes through interrupt() or any exit from the accept loop, and both close all readers
 * and the server socket.
 */
package com.cysalia.service.bluetooth.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.service.bluetooth.SocketReader;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;

public class ServerIncomingListener implements Runnable {
    private IncomingListener listener;
    /**
     * Set in run() and cleared on close. Both run() and interrupt() may close it, so each checks
     * for null first.
     */
    private BluetoothServerSocket serverSocket;
    private SocketReader.SocketListener socketListener;
    private Thread thread;

    public ServerIncomingListener(IncomingListener listener, SocketReader.SocketListener socketListener) {
        this.listener = listener;
        this.socketListener = socketListener;
    }

    /**
     * Closing the server socket makes a blocked accept() in run() throw an IOException, which ends
     * the loop and lets its finally block run.
     */
    public void interrupt() {
        listener.closeAllSocketReaders();
        if (serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.serverSocket = null;
        }
        thread.interrupt();
    }

    public void run() {
        LogUtil.logDebug("Start Bluetooth server", this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.error(R.string.err_bluetoothNotAvailable);
            return;
        }
        try {
            // Insecure listening allows connections without an authenticated link key. Clients
            // must connect with the same UUID to reach this server.
            this.serverSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("itva_talkie", LocalContext.MY_UUID);
            Log.d(LogUtil.DEBUG_TAG, "ServerListener started, accepting connections");
            try {
                // Thread.interrupted() clears the flag as it reads it. The flag is only checked
                // between accepts, never during a blocked accept().
                while (!Thread.interrupted()) {
                    LogUtil.logDebug("Wait Bluetooth connection", this);
                    BluetoothSocket clientSocket = serverSocket.accept();
                    LogUtil.logDebug("Bluetooth connecting!!!", this);
                    if (clientSocket != null) {
                        SocketReader socketReader = new SocketReader(new Device(null,
                                clientSocket.getRemoteDevice().getAddress(),
                                null,
                                clientSocket.getRemoteDevice().getName(),
                                Device.Type.FOUND,
                                Device.HardType.BLUETOOTH,
                                new Date()),
                                clientSocket,
                                new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream())),
                                new BufferedInputStream(clientSocket.getInputStream()),
                                socketListener);
                        // Registering before start() means a later closeAllSocketReaders() call
                        // also covers this reader.
                        listener.addSocketReader(socketReader);
                        socketReader.start();
                    }
                }
                // A normal loop exit becomes the InterruptedException caught below as an ordinary
                // shutdown, after the finally block has cleaned up.
                throw new InterruptedException();
            } finally {
                LogUtil.logDebug("Stopping Bluetooth server", this);
                // Reached on every exit from the accept loop, including the IOException raised
                // when interrupt() closes the socket under accept().
                listener.closeAllSocketReaders();
                if (serverSocket != null) {
                    this.serverSocket.close();
                    this.serverSocket = null;
                }
            }
        } catch (InterruptedException e) {
            // Normal shutdown of the server thread
        } catch (IOException e) {
            Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
        }
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public static interface IncomingListener {
        public void error(int id);

        public void closeAllSocketReaders();

        public void addSocketReader(SocketReader socketReader);
    }
}
