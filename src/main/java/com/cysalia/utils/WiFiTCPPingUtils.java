/*
 * Finds devices on the local network by broadcasting a UDP ping and collecting the answers over
 * TCP. run first tells the listener, then starts CallbackListener, which opens a TCP server
 * socket. run then waits until that socket is listening (call) or has failed (active cleared), and
 * broadcasts a serialized ping packet carrying myDevice. Each accepted connection gets its own
 * PingPacketHandler thread, which reads one packet and reports answers through successPing. Nine
 * seconds after sending, a Handler clears active, which stops the accept loop, and calls
 * finishPing. The volatile flags are the only state these threads share.
 */
package com.cysalia.utils;

import android.os.Handler;

import com.cysalia.domain.Device;
import com.cysalia.service.PacketInputStream;
import com.cysalia.service.ProtocolPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class WiFiTCPPingUtils implements Runnable {
    /**
     * The setting that names the address the ping is broadcast to.
     */
    public static final String PING_ADDRESS_SETTING = "talkie.ping.address";

    private Device myDevice;
    private PingListener listener;
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so that thread
     * needs a Looper, and the stop task later runs there.
     */
    private Handler listenerStopper = new Handler();
    /**
     * Cleared by the stop task or by a server socket failure; it ends both the wait in run and the
     * accept loop.
     */
    private volatile boolean active = true;
    /**
     * Set once the server socket is bound; until then run does not send the ping.
     */
    private volatile boolean call = false;

    public WiFiTCPPingUtils(final Device myDevice, final PingListener listener) {
        this.myDevice = myDevice;
        this.listener = listener;
    }

    @Override
    public void run() {
        // start runs this on a new thread, so startPing is called on that worker thread, not the
        // caller's.
        listener.startPing();
        // The listener starts before the ping goes out so that quick answers find a bound socket;
        // the loop below checks every second whether it is ready or has failed.
        new CallbackListener().start();

        // ожидание запуска callback (или его отказа)
        while (!call && active) {
            try {
                TimeUnit.MILLISECONDS.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        //отправка широковещательного ping
        try{
            // Bound to the fixed local port 4446; if binding fails, the outer catch skips the
            // send, but the stop task is still posted.
            DatagramSocket clientSocket = new DatagramSocket(4446);
            clientSocket.setBroadcast(true);
            // This timeout affects only receives, and this socket only sends.
            clientSocket.setSoTimeout(2000);
            ProtocolPacket packet = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_PING, myDevice);
            LogUtil.logDebug("SEND:" + packet, this);
            ObjectOutput out = null;
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                out = new ObjectOutputStream(bos);
                out.writeObject(packet);
                byte[] sendData = bos.toByteArray();
                // The target defaults to the limited broadcast address and can be overridden
                // through the system property.
                InetAddress broadcastAddress = InetAddress.getByName(System.getProperty(PING_ADDRESS_SETTING, "255.255.255.255"));
                // The serialized packet is sent to UDP port 4445.
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcastAddress, 4445);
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
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            clientSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // завершение callback
        // 9 - количство секунд ожидания ответа в callback
        listenerStopper.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted 9000 ms after the send. Clearing active ends the accept loop only when
                // the current accept returns, which can be up to 8 s later, so answers may still
                // be reported after finishPing.
                active = false;
                listener.finishPing();
            }
        }, 9000);

    }

    public void start() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Accepts TCP connections from answering devices until active is cleared.
     */
    private class CallbackListener implements Runnable {

        @Override
        public void run() {
            LogUtil.logDebug("Start find and ping WiFi devices", this);
            ServerSocket welcomeSocket = null;
            try {
                try {
                    // If port 4448 cannot be bound, the outer catch clears active; run then leaves
                    // its wait and still broadcasts the ping, but no answers can be accepted.
                    welcomeSocket = new ServerSocket(4448);
                    // The 8 s accept timeout makes accept return regularly so the loop can check
                    // active again.
                    welcomeSocket.setSoTimeout(8000);
                    call = true;

                    while (active) {
                        try{
                            // ожидание соединения. новый сокет при прибытии
                            Socket connectionSocket = welcomeSocket.accept();
                            // Each connection is handled on its own thread, so a slow peer does
                            // not hold up accepting others.
                            new PingPacketHandler(connectionSocket).start();
                        } catch (IOException ignore) {
                            // таймаут ожидания или ошибка сокета
                        }
                    }
                } finally {
                    try {
                        if (welcomeSocket != null) {
                            welcomeSocket.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    LogUtil.logDebug("Stop find and ping WiFi devices", this);
                }
            } catch (IOException e) {
                active = false;
            }
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

    }

    /**
     * Reads one packet from an accepted connection, reports it if it is a ping answer from another
     * device, and closes the connection.
     */
    private class PingPacketHandler implements Runnable {
        private Socket socket;

        public PingPacketHandler(final Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            InputStream in = null;
            ObjectInputStream objectIn = null;
            try {
                try {
                    in = socket.getInputStream();
                    objectIn = new PacketInputStream(in);

                    // Only the first packet on each connection is read; a failed read or cast goes
                    // to the outer catch and no callback is made.
                    ProtocolPacket packet = (ProtocolPacket) objectIn.readObject();
                    LogUtil.logDebug("RECEIVED: " + packet, this);

                    switch (packet.getType()) {
                        case PPTYPE_PING_ANSWER: {
                            Device device = packet.getDevice();
                            // An answer carrying a device equal to this device's own is ignored.
                            if (device.equals(WiFiTCPPingUtils.this.myDevice)) {
                                break;
                            }
                            // The content must be an Integer client count; any other type throws
                            // here, the outer catch handles it, and no callback is made.
                            device.setClientCount((Integer) packet.getContent());
                            if (WiFiTCPPingUtils.this.listener != null) {
                                // Called on this handler thread, and several handlers may call it
                                // at the same time.
                                WiFiTCPPingUtils.this.listener.successPing(device);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (objectIn != null) {
                            in.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (socket != null) {
                            // The socket is closed even when reading or the callback failed.
                            socket.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

}
