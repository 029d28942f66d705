/*
 * Runs the Wi-Fi side of the talkie service. onCreate takes a full Wi-Fi lock, marks the local
 * device as WIFI, and creates a single-thread executor for the listening server and a ten-thread
 * pool for sends. start() queues a server that accepts TCP connections on port 4447 and hands each
 * socket to a SocketReader, which reports back through handleInputPacket. Outgoing packets go to
 * each connected device except this one and the packet's origin, as one PacketSender task per
 * device. onDestroy broadcasts a disconnect packet, releases the lock and stops both executors.
 */
package com.cysalia.service.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.cysalia.domain.Device;
import com.cysalia.service.AbstractTalkieService;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.utils.LogUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for radio, which works on wifi network
 */
public abstract class AbstractWiFiTalkieService extends AbstractTalkieService implements SocketReader.SocketListener {

    public static final String PARAM_MODE = "mode";
    public static final int MODE_SERVER = 0;
    public static final int MODE_CLIENT = 1;
    private WifiManager.WifiLock wifiLock;

    /**
     * Cleared in onDestroy. The server loop exits once it reads false, and it ends at once if
     * start() runs while this is still false.
     */
    protected boolean active = false;

    private ExecutorService tcpServerExecutor;
    private ExecutorService sendExecutor;

    @SuppressLint("WifiManagerLeak") @Override
    public void onCreate() {
        super.onCreate();
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Radio wifi lock");
        wifiLock.acquire();

        lContext.getMyDevice().setHardType(Device.HardType.WIFI);

        tcpServerExecutor = Executors.newSingleThreadExecutor();
        // Up to ten PacketSender tasks run at once, and further ones wait in the pool's queue.
        sendExecutor = Executors.newFixedThreadPool(10);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // send notification about user disconnect
        ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_USER_DISCONNECTED, lContext.getMyDevice());
        // Queued before the executors shut down, so the disconnect tasks are still accepted, and
        // shutdown() below lets queued sends finish.
        sendPacket(pp);

        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();

        active = false;
        // shutdownNow interrupts the server thread, and the accept timeout also makes its loop
        // recheck active.
        tcpServerExecutor.shutdownNow();
        sendExecutor.shutdown();
    }

    protected void sendPacket(Device device, ProtocolPacket pp) {
        synchronized (SOCKET_WRITE_LOCK) {
            sendExecutor.execute(new PacketSender(pp, device));
        }
    }

    /**
     * Sends packet to all connected devices except this one and the packet sender
     *
     * @param pp             Packet
     */
    @Override
    protected void sendPacket(ProtocolPacket pp) {
        synchronized (SOCKET_WRITE_LOCK) {
            LogUtil.logDebug("Send packet from " + pp.getDevice(), this);

            for (Device device : connectedDevices) {
                // don't send to current device
                if (device.equals(lContext.getMyDevice())) {
                    LogUtil.logDebug("!!!BREAK", this);
                    continue;
                }

                // don't send to packet sender, he knows what to do
                if (device.equals(pp.getDevice())) {
                    LogUtil.logDebug("!!!BREAK", this);
                    continue;
                }

                // Each call queues a separate task, so the devices are contacted in parallel and
                // in no fixed order.
                sendPacket(device, pp);
            } // for devices
        } // synchronized
    }

    protected void start() {
        tcpServerExecutor.execute(new TalkieHostServer());
    }

    private class TalkieHostServer implements Runnable {
        @Override
        public void run() {
            ServerSocket serverSocket = null;
            try {
                serverSocket = new ServerSocket(4447);
                // accept() gives up after 45000 ms with an exception, which the inner catch
                // swallows, so the loop re-reads active at least every 45 seconds.
                serverSocket.setSoTimeout(45000);

                while (active) {
                    // we'll wait for connections for 45 seconds before looping
                    Socket socket = null;
                    try {
                        socket = serverSocket.accept();
                    } catch (Exception se) {
                        continue;
                    }

                    // Each connection gets its own reader thread, so this loop goes straight back
                    // to accept().
                    SocketReader socketReader = new SocketReader(socket, AbstractWiFiTalkieService.this);
                    socketReader.start();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            } finally {
                if (serverSocket != null)
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }
}
