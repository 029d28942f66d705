/*
 * Runs device discovery and packet exchange over UDP on the local network, using three fixed
 * ports: 4445 where the public server receives broadcasts, 4446 where every outgoing broadcast is
 * sent from, and 4447 where the privacy server receives direct replies. onStartCommand starts both
 * receiving servers once, then marks this device as host or, in client mode, starts a Joiner that
 * broadcasts a connection request. Each received datagram is deserialized into a ProtocolPacket,
 * packets carrying this device's own Device are dropped, and the rest reach the three-argument
 * handleInputPacket. In server mode, handleInputPacket answers connection requests and pings with
 * unicast replies to the sender's port 4447; user lists are handled in any mode, and other types
 * go to the superclass. Outgoing packets from the superclass go through sendPacket, each on its
 * own thread, with sends serialized by SOCKET_WRITE_LOCK.
 */
package com.cysalia.service.wifi;

import android.content.Intent;
import android.widget.Toast;

import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.service.PacketInputStream;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.service.TalkieServiceBinder;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;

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
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Packets can be handled on two threads at once: the privacy server handles its packets on its own
 * thread, while public packets run on the executor. So handleInputPacket and the shared
 * connectedDevices and connected state can be reached concurrently.
 */
public class WiFiUDPService extends AbstractWiFiTalkieService implements TalkieServiceBinder.TalkieServiceBinderListener {

    /**
     * Intent extra read by onStartCommand; when it is absent the service starts in MODE_SERVER.
     */
    public static final String PARAM_MODE = "mode";

    public static final int MODE_SERVER = 0;
    public static final int MODE_CLIENT = 1;

    /**
     * Set on every start command and read by handleInputPacket, where only MODE_SERVER answers
     * connection requests and pings.
     */
    private int mode;
    /**
     * A single worker, so public packets are handled one at a time in the order they were
     * received.
     */
    private ExecutorService executorService;
    private PublicDatagramServer datagramServer;
    private PrivacyDatagramServer privacyDatagramServer;
    /**
     * Bound to port 4446 and shared by Joiner and PacketSender for broadcasts; if binding fails it
     * stays null, and the later send throws inside their catch-all blocks, where it is only
     * printed.
     */
    private DatagramSocket sendSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onStartCommand starts the public server, which hands each received
        // datagram to this executor.
        executorService = Executors.newSingleThreadExecutor();
        try {
            // A fixed port, so a second instance or another process holding 4446 makes this throw,
            // and the service keeps running without a send socket.
            sendSocket = new DatagramSocket(4446);
            // Required for sends to the limited broadcast address 255.255.255.255.
            sendSocket.setBroadcast(true);
            sendSocket.setSoTimeout(2000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (sendSocket != null) {
            sendSocket.close();
        }
        if (privacyDatagramServer != null) {
            privacyDatagramServer.stop();
        }
        if (datagramServer != null) {
            datagramServer.stop();
        }

        // shutdownNow drops queued packet handlers that have not started yet and interrupts the
        // one that is running.
        executorService.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null checks keep repeated start commands from binding ports 4447 and 4445 a second
        // time, which would fail while the first servers still hold them.
        if (privacyDatagramServer == null) {
            privacyDatagramServer = new PrivacyDatagramServer();
            privacyDatagramServer.start();
        }
        if (datagramServer == null) {
            datagramServer = new PublicDatagramServer();
            datagramServer.start();
        }
        mode = intent.getIntExtra(PARAM_MODE, MODE_SERVER);
        switch (mode) {
            case MODE_SERVER:
                lContext.getMyDevice().setHost(true);
                break;

            case MODE_CLIENT:
                lContext.getMyDevice().setHost(false);
                // The target Device comes in EXTRA_SUBJECT; Joiner stores it, but its request is
                // broadcast rather than addressed to that device.
                Device device = (Device) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                new Joiner(device).start();
                break;
        }
        // If the process is killed, the system restarts the service with this same intent, so mode
        // and the joined device are restored.
        return START_REDELIVER_INTENT;
    }

    /**
     * Left empty; packets received here are routed through the three-argument overload further
     * down.
     */
    @Override
    public void handleInputPacket(SocketReader reader, ProtocolPacket pp) {
    }

    @Override
    protected void sendPacket(ProtocolPacket pp) {
        // A new thread per packet; when several are pending, the order they reach the network
        // depends on which thread takes SOCKET_WRITE_LOCK first.
        new PacketSender(pp).start();
    }

    /**
     * Receives the unicast replies that hosts send to port 4447, such as USER_LIST and
     * PING_ANSWER, and handles each one on this server's own thread.
     */
    private class PrivacyDatagramServer implements Runnable {
        /**
         * Volatile so that stop(), called on the service thread, is seen by the receive loop.
         */
        private volatile boolean active = true;
        private Thread serverThread;

        @Override
        public void run() {
            DatagramSocket serverSocket = null;
            try {
                LogUtil.logDebug("Start Privacy UDP Server", this);
                try {
                    serverSocket = new DatagramSocket(4447);
                    serverSocket.setBroadcast(true);
                    // The 5 second timeout makes receive return regularly, so the loop re-reads
                    // active; each timeout arrives as an IOException and simply loops again.
                    serverSocket.setSoTimeout(5000);
                } catch (SocketException e) {
                    e.printStackTrace();
                    return;
                }

                // One buffer is reused because each packet is fully handled before the next
                // receive overwrites it.
                byte[] receiveData = new byte[LocalContext.DATA_BUFFER_SIZE];

                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                while (active) {
                    try {
                        serverSocket.receive(receivePacket);
                    } catch (IOException e) {
                        continue;
                    }

                    // The whole buffer is wrapped, but readObject consumes only the first
                    // serialized object, so stale bytes past it are ignored.
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receivePacket.getData());
                    ObjectInputStream objectInputStream = null;
                    try {
                        objectInputStream = new PacketInputStream(byteArrayInputStream);
                        ProtocolPacket pp = (ProtocolPacket) objectInputStream.readObject();
                        // Drops packets whose sender Device equals this device, so this device
                        // does not process its own packets.
                        if (!pp.getDevice().equals(lContext.getMyDevice())) {
                            LogUtil.logDebug("RECEIVED: " + pp, this);
                            WiFiUDPService.this.handleInputPacket(pp, receivePacket, serverSocket);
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
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            byteArrayInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                // Runs on every exit from run(), including a failed bind or a runtime exception,
                // so port 4447 is released.
                LogUtil.logDebug("Stop Privacy UDP Server", this);
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
        }

        public void start() {
            serverThread = new Thread(this);
            serverThread.start();
        }

        void stop() {
            active = false;
            // active=false is what ends the loop; a blocked receive still returns at the latest
            // when the 5 second timeout expires.
            serverThread.interrupt();
        }
    }

    /**
     * Receives broadcasts on port 4445 and passes each datagram to the executor instead of
     * handling it on this thread.
     */
    private class PublicDatagramServer implements Runnable {
        private volatile boolean active = true;
        private Thread serverThread;

        @Override
        public void run() {
            LogUtil.logDebug("Start UDP Server", this);
            DatagramSocket serverSocket = null;
            try {
                try {
                    serverSocket = new DatagramSocket(4445, InetAddress.getByName("0.0.0.0"));
                    serverSocket.setBroadcast(true);
                    serverSocket.setSoTimeout(5000);
                } catch (SocketException e) {
                    e.printStackTrace();
                    return;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return;
                }

                while (active) {
                    // A fresh buffer per datagram is needed because the handler runs later on the
                    // executor; a shared buffer would be overwritten by the next receive before a
                    // queued handler had read it.
                    byte[] receiveData = new byte[LocalContext.DATA_BUFFER_SIZE];

                    final DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                    try {
                        serverSocket.receive(receivePacket);
                    } catch (IOException e) {
                        continue;
                    }
                    // The server socket is passed along so that replies leave from port 4445, the
                    // port this server is bound to.
                    executorService.execute(new HandlerProtocolPacket(receivePacket, serverSocket));
                }
            } finally {
                LogUtil.logDebug("Stop UDP Server", this);
                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
        }

        public void start() {
            serverThread = new Thread(this);
            serverThread.start();
        }

        void stop() {
            active = false;
            serverThread.interrupt();
        }
    }

    /**
     * Client side of joining: broadcasts one PPTYPE_ASK_CONNECTION_INFO request carrying this
     * device and does not retry.
     */
    private class Joiner implements Runnable {
        private Device device;

        public Joiner(Device device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                // The packet carries this device so the host can add it to its connected set and
                // save it.
                ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO, lContext.getMyDevice());
                LogUtil.logDebug("SEND:" + pp, this);
                ByteArrayOutputStream byteArrayOutputStream = null;
                ObjectOutput objectOutput = null;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    objectOutput = new ObjectOutputStream(byteArrayOutputStream);
                    objectOutput.writeObject(pp);
                    byte[] data = byteArrayOutputStream.toByteArray();
                    InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");
                    DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddress, 4445);
                    sendSocket.send(packet);
                    // ACTION_CONNECTED is broadcast as soon as send returns, without waiting for
                    // the host's USER_LIST reply, which arrives later through the privacy server.
                    Intent i = getViewBroadcastIntent(ConnectionParams.ACTION_CONNECTED);
                    sendBroadcast(i);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (objectOutput != null) {
                            objectOutput.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    try {
                        if (byteArrayOutputStream != null) {
                            byteArrayOutputStream.close();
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
            Thread connectThread = new Thread(this);
            connectThread.start();
        }
    }

    /**
     * Deserializes one datagram from the public server on the executor thread and forwards it,
     * unless it came from this device.
     */
    class HandlerProtocolPacket implements Runnable {

        private DatagramPacket receivePacket;
        private DatagramSocket serverSocket;

        public HandlerProtocolPacket(DatagramPacket receivePacket, DatagramSocket serverSocket) {
            this.receivePacket = receivePacket;
            this.serverSocket = serverSocket;
        }

        /**
         * Any failure to read or cast the packet is printed and the datagram is discarded; nothing
         * is sent back.
         */
        public void run() {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receivePacket.getData());
            ObjectInputStream objectInputStream = null;
            try {
                objectInputStream = new PacketInputStream(byteArrayInputStream);
                ProtocolPacket pp = (ProtocolPacket) objectInputStream.readObject();
                if (!pp.getDevice().equals(lContext.getMyDevice())) {
                    LogUtil.logDebug("RECEIVED: " + pp, this);
                    WiFiUDPService.this.handleInputPacket(pp, receivePacket, serverSocket);
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from both receiving paths with the datagram and socket it arrived on, so replies can
     * go back to the sender's address.
     */
    public void handleInputPacket(final ProtocolPacket pp, DatagramPacket receivePacket, DatagramSocket serverSocket) {
        LogUtil.logDebug("Input packet: " + pp, this);
        final Device callingDevice = pp.getDevice();
        ProtocolPacket infoPP;
        switch (pp.getType()) {
            case PPTYPE_ASK_CONNECTION_INFO:
                // A client ignores connection requests, even those broadcast by other clients;
                // only the host answers.
                if (mode == MODE_SERVER) {
                    // Configuration client
                    connected = true;
                    // Posted to uiHandler because this method runs on a background thread and a
                    // Toast must be shown from the UI thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_device_connected, callingDevice.getName()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    connectedDevices.add(callingDevice);
                    if (!callingDevice.equals(lContext.getMyDevice())) {
                        LogUtil.logDebug("Save new connected Device: " + callingDevice, this);
                        deviceManagementService.save(callingDevice);
                    }
                    Intent i = getViewBroadcastIntent(ConnectionParams.ACTION_USER_CONNECTED);
                    i.putExtra(ConnectionParams.PARAM_CONTENT, callingDevice);
                    // The broadcast carries both the newly connected device and the full current
                    // set, which already includes it.
                    i.putExtra(ConnectionParams.PARAM_CONTENT_ARRAY, connectedDevices
                            .toArray());
                    sendBroadcast(i);
                    // Send connected devices to new device
                    infoPP = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_USER_LIST, lContext
                            .getMyDevice());
                    // The reply contains the whole set, so the new device learns about every
                    // device connected so far, itself included.
                    infoPP.setContent(connectedDevices);
                    ByteArrayOutputStream byteArrayOutputStream = null;
                    ObjectOutput objectOutput = null;
                    try {
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        objectOutput = new ObjectOutputStream(byteArrayOutputStream);
                        objectOutput.writeObject(infoPP);
                        byte[] data = byteArrayOutputStream.toByteArray();
                        // Sent directly to the requester's address on port 4447, not broadcast, so
                        // only the requesting device's privacy server receives it.
                        DatagramPacket packet = new DatagramPacket(data, data.length, receivePacket.getAddress(),
                                4447);
                        serverSocket.send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (objectOutput != null) {
                                objectOutput.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (byteArrayOutputStream != null) {
                                byteArrayOutputStream.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case PPTYPE_PING:
                if (mode == MODE_SERVER) {
                    infoPP = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_PING_ANSWER, lContext.getMyDevice());
                    // The ping answer carries only the number of connected devices, not the
                    // devices themselves.
                    infoPP.setContent(connectedDevices.size());
                    ByteArrayOutputStream byteOutStream = null;
                    ObjectOutput objectOutput = null;
                    try {
                        byteOutStream = new ByteArrayOutputStream();
                        objectOutput = new ObjectOutputStream(byteOutStream);
                        objectOutput.writeObject(infoPP);
                        byte[] data = byteOutStream.toByteArray();
                        DatagramPacket packet = new DatagramPacket(data, data.length, receivePacket.getAddress(),
                                4447);
                        serverSocket.send(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (objectOutput != null) {
                                objectOutput.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (byteOutStream != null) {
                                byteOutStream.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            case PPTYPE_USER_LIST:
                // Handled in any mode: the received set replaces the local one entirely, and every
                // device other than this one is saved.
                connected = true;
                 connectedDevices = (Set<Device>) pp.getContent();
                 for (Device device : connectedDevices) {
                    if (!device.equals(lContext.getMyDevice())) {
                        LogUtil.logDebug("Save connected Device: " + device, this);
                             deviceManagementService.save(device);
                    }
                 }
                 Intent i = getViewBroadcastIntent(ConnectionParams.ACTION_USER_LIST_UPDATE);
                 i.putExtra(ConnectionParams.PARAM_CONTENT_ARRAY, connectedDevices
                         .toArray());
                 sendBroadcast(i);
                 break;
             default:
                 // Every other packet type is handled by the superclass's single-argument
                 // handleInputPacket.
                 super.handleInputPacket(pp);
         }
     }

    /**
     * Broadcasts one packet from sendSocket on its own thread; started by sendPacket.
     */
    class PacketSender implements Runnable {

        public PacketSender(ProtocolPacket pp) {
            this.pp = pp;
        }

        private ProtocolPacket pp;

        public void run() {
            // Held across serialization and send, so packets from concurrent senders never
            // interleave on sendSocket.
            synchronized (SOCKET_WRITE_LOCK) {
                try {
                    LogUtil.logDebug("SEND:" + pp, this);
                    ByteArrayOutputStream byteArrayOutputStream = null;
                    ObjectOutput objectOutput = null;
                    try {
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        objectOutput = new ObjectOutputStream(byteArrayOutputStream);
                        objectOutput.writeObject(pp);
                        byte[] data = byteArrayOutputStream.toByteArray();
                        InetAddress broadcastAddress = InetAddress.getByName("255.255.255.255");
                        // Port 4445 reaches every device's public server on the network, this
                        // device's included, which is why receivers drop packets carrying their
                        // own device.
                        DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddress, 4445);
                        sendSocket.send(packet);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (objectOutput != null) {
                                objectOutput.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            if (byteArrayOutputStream != null) {
                                byteArrayOutputStream.close();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void start() {
            Thread connectThread = new Thread(this);
            connectThread.start();
        }
    }
}
