/*
 * Discovers peers on the local WiFi network by broadcasting a serialized ping packet over UDP and
 * collecting the answers that come back. start() runs run() on a new thread, and run() first
 * starts a CallbackListener thread that binds the answer port. The two threads coordinate through
 * the volatile flags call and active: the ping is only sent once the listener has set call or has
 * given up, so early answers are not missed. Each answer of type PPTYPE_PING_ANSWER is passed to
 * the PingListener. Listening ends after a receive timeout, a receive error, or when the delayed
 * stopper clears active.
 */
package com.cysalia.utils;

import android.os.Handler;

import com.cysalia.domain.Device;
import com.cysalia.service.PacketInputStream;
import com.cysalia.service.ProtocolPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

public class WiFiUDPPingUtils implements Runnable {
    /**
     * Receives each answering Device; may be null, in which case answers are only logged.
     */
    private PingListener     listener;
    private Device           myDevice;
    /**
     * Created when the object is constructed, so its delayed task runs on that thread's Looper,
     * not on either worker thread.
     */
    private Handler          listenerStopper = new Handler();
    /**
     * Shared by all three threads: cleared by the stopper task or by a failed bind, and read by
     * both loops.
     */
    private volatile boolean active          = true;
    /**
     * Set by the listener thread just before each receive, telling run() that port 4447 is bound
     * and the broadcast can go out.
     */
    private volatile boolean call            = false;

    public WiFiUDPPingUtils(Device device, PingListener listener) {
        this.myDevice = device;
        // Marked as WIFI before the device is embedded in the outgoing ping packet.
        this.myDevice.setHardType(Device.HardType.WIFI);
        this.listener = listener;
    }

    @Override public void run() {
        new CallbackListener().start();
        // Wait until the answer listener is ready (or failed) before broadcasting the ping
        while (!call && active) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            // Sends from port 4446 to port 4445; answers are expected on a separate port, 4447,
            // owned by the listener thread.
            DatagramSocket clientSocket = new DatagramSocket(4446);
            clientSocket.setBroadcast(true);
            clientSocket.setSoTimeout(2000);
            ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_PING, myDevice);
            LogUtil.logDebug("SEND:" + pp, this);
            ByteArrayOutputStream bytes = null;
            ObjectOutput out = null;
            try {
                bytes = new ByteArrayOutputStream();
                out = new ObjectOutputStream(bytes);
                out.writeObject(pp);
                byte[] data = bytes.toByteArray();
                // The limited broadcast address reaches every host on the local subnet, which is
                // why setBroadcast(true) is required above.
                InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");
                DatagramPacket sendPacket = new DatagramPacket(data, data.length, broadcastAddress, 4445);
                clientSocket.send(sendPacket);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    if (bytes != null) {
                        bytes.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            clientSocket.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }
    /**
     * Collects ping answers on port 4447 until active is cleared or a receive fails.
     */
    private class CallbackListener implements Runnable {
        @Override public void run() {
            DatagramSocket serverSocket = null;
            try {
                LogUtil.logDebug("Start ping waiting", this);
                try {
                    serverSocket = new DatagramSocket(4447);
                    serverSocket.setBroadcast(true);
                    // A 7500 ms silence makes receive throw, which the loop below treats as the
                    // end of listening.
                    serverSocket.setSoTimeout(7500);
                } catch (SocketException e) {
                    e.printStackTrace();
                    active = false;
                    return;
                }
                byte[] receiveData = new byte[LocalContext.DATA_BUFFER_SIZE];
                // Stop listening for answers after the waiting period
                listenerStopper.postDelayed(new Runnable() {
                    @Override public void run() {
                        active = false;
                    }
                }, 8500L);
                while (active) {
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    // Set on every pass; only the first matters, since run() stops waiting once it
                    // sees true.
                    call = true;
                    try {
                        // The timeout surfaces here as an IOException, so a quiet network ends the
                        // loop through this break.
                        serverSocket.receive(receivePacket);
                    } catch(IOException e){
                        e.printStackTrace();
                        break;
                    }
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receivePacket.getData());
                    ObjectInputStream objectInputStream = null;
                    try {
                        objectInputStream = new PacketInputStream(byteArrayInputStream);
                        ProtocolPacket pp = (ProtocolPacket) objectInputStream.readObject();
                        LogUtil.logDebug("RECEIVED: " + pp, this);
                        switch (pp.getType()){
                            case PPTYPE_PING_ANSWER: {
                                Device device = pp.getDevice();
                                // The answer's content must be an Integer client count; any other
                                // type throws ClassCastException, which is not caught here.
                                device.setClientCount((Integer) pp.getContent());
                                if(listener != null) {
                                    listener.successPing(device);
                                }
                            }
                        }
                    } catch (StreamCorruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (objectInputStream != null) {
                                objectInputStream.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            byteArrayInputStream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } finally {
                // Runs on every exit path, including a failed bind, so the answer port is
                // released.
                LogUtil.logDebug("Stop ping waiting", this);
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }
    }
}
