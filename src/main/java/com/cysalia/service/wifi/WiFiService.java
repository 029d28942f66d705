/*
 * Runs the Wi-Fi side of a device group. In server mode it answers UDP broadcast pings on port
 * 4445 with a TCP reply to the sender's port 4448, and records devices that ask for connection
 * info. In client mode it opens a TCP connection to the chosen host's port 4447 to ask for that
 * info. Packets from the inherited reader reach handleInputPacket, which either adds a joiner and
 * sends the updated user list to everyone or stores the list a host sent. The inherited active
 * flag, connected flag and connectedDevices set are shared with the UDP thread, whose loop ends
 * once active turns false.
 */
package com.cysalia.service.wifi;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.cysalia.R;
import com.cysalia.domain.Device;
import com.cysalia.service.PacketInputStream;
import com.cysalia.service.ProtocolPacket;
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
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that handles WiFi functionality
 */
public class WiFiService extends AbstractWiFiTalkieService {
    /**
     * Created only in server mode on the first start command; onDestroy calls shutdownNow on it if
     * it exists.
     */
    private ExecutorService udpServerExecutor;

    /**
     * Host-side responder that decodes each datagram as one serialized ProtocolPacket, ignores its
     * own, and answers pings over a fresh TCP connection rather than over UDP.
     */
    private class PublicDatagramServer implements Runnable {
        @Override
        public void run() {
            DatagramSocket serverSocket = null;

            try {
                LogUtil.logDebug("Start UDP Server", this);

                try {
                    serverSocket = new DatagramSocket(4445, InetAddress.getByName("0.0.0.0"));
                    serverSocket.setBroadcast(true);
                    // The 5000 ms timeout makes receive throw at least every five seconds, so the
                    // loop rechecks active instead of blocking forever after the service stops.
                    serverSocket.setSoTimeout(5000);
                } catch (SocketException e1) {
                    e1.printStackTrace();
                    return;
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                    return;
                }

                while (active) {
                    // Create a buffer of bytes, which will be used to store
                    // the incoming bytes containing the information from the client.
                    // Create a new Datagram packet that will be filled by the socket
                    byte[] receiveData = new byte[LocalContext.DATA_BUFFER_SIZE];
                    // A datagram larger than DATA_BUFFER_SIZE is truncated by the socket, so its
                    // deserialization fails and is caught below.
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                    // Wait here until a packet is received (or the timeout expires)
                    try {
                        serverSocket.receive(receivePacket);
                    } catch (IOException e) {
                        // A timeout is an IOException too, so it and any other receive error just
                        // return to the active check.
                        continue;
                    }

                    ByteArrayInputStream byteArrayInputStream = null;
                    ObjectInputStream objectInputStream = null;
                    try {
                        // The stream spans the whole buffer, not only getLength bytes; since only
                        // one object is read, trailing unused bytes do no harm.
                        byteArrayInputStream = new ByteArrayInputStream(receivePacket.getData());
                        objectInputStream = new PacketInputStream(byteArrayInputStream);

                        ProtocolPacket pp = (ProtocolPacket)objectInputStream.readObject();
                        // The continue still runs the finally block below, so the streams are
                        // closed even for skipped packets.
                        if (pp.getDevice().equals(lContext.getMyDevice())) {
                            // Skip packets from myself
                            continue;
                        }

                        LogUtil.logDebug("RECEIVED: " + pp, this);
                        if (pp.getType().equals(ProtocolPacket.Type.PPTYPE_PING)) {
                            ProtocolPacket answerPP = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_PING_ANSWER, lContext.getMyDevice());
                            // In server mode connectedDevices already holds the host's own device,
                            // so a host with no joiners reports 1.
                            answerPP.setContent(connectedDevices.size());

                            ByteArrayOutputStream byteOut = null;
                            ObjectOutput objOut = null;
                            Socket socket = null;
                            try {
                                byteOut = new ByteArrayOutputStream();
                                objOut = new ObjectOutputStream(byteOut);
                                objOut.writeObject(answerPP);
                                byte[] data = byteOut.toByteArray();
                                // The answer goes to the datagram's source address; a failed
                                // connect is only logged, so the pinging device simply gets no
                                // reply.
                                InetAddress address = receivePacket.getAddress();

                                // now reply to let the client know we are here
                                socket = new Socket(address, 4448);
                                socket.getOutputStream().write(data);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Each close has its own try, so a failure closing one stream does
                                // not prevent closing the socket.
                                if (objOut != null) {
                                    try {
                                        objOut.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (byteOut != null) {
                                    try {
                                        byteOut.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                if (socket != null) {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (StreamCorruptedException e) {
                        // Corrupt or foreign datagrams end here, and the loop goes on with the
                        // next packet.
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
                        if (byteArrayInputStream != null) {
                            try {
                                byteArrayInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } finally {
                // The outer finally also runs after the early returns above, when serverSocket may
                // still be null, hence the null check.
                LogUtil.logDebug("Stop UDP Server", this);

                if (serverSocket != null) {
                    serverSocket.close();
                }
            }
        }
    }

    /**
     * Client-side request that writes one PPTYPE_ASK_CONNECTION_INFO packet to the host's port
     * 4447 and then closes the connection; the host answers by adding the sender in
     * handleInputPacket.
     */
    private class Joiner implements Runnable {
        private Device device;
        
        public Joiner(Device device) {
            this.device = device;
        }
        
        @Override
        public void run() {
            Socket socket = null;
            ObjectOutputStream os = null;
            try {
                socket = new Socket(device.getInetAddress(), 4447);
                LogUtil.logDebug("Write ASK connection info by " + device, this);

                ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_ASK_CONNECTION_INFO, lContext.getMyDevice());

                os = new ObjectOutputStream(socket.getOutputStream());
                os.writeObject(pp);
            } catch (IOException e) {
                Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
                // Any connect or write failure is reported to the UI as ACTION_ERROR, with the
                // exception message appended to the resource text.
                Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_ERROR, getText(R.string.err_bluetoothNotEnabled).toString() + ": " + e.getMessage());
                sendBroadcast(viewIntent);
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * Each request runs on its own thread, so network I/O stays off the thread that called
         * onStartCommand.
         */
        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleInputPacket(SocketReader socketReader, ProtocolPacket pp) {
        LogUtil.logDebug("Input packet: " + pp, this);

        switch (pp.getType()) {
        case PPTYPE_ASK_CONNECTION_INFO:
            // Because connectedDevices is a set, a repeated request leaves it unchanged, but
            // userConnectedEvent still fires again.
            connectedDevices.add(pp.getDevice());
            userConnectedEvent(pp.getDevice());
            break;

        case PPTYPE_USER_LIST:

            connected = true;
            // Notify user about successful connection
            Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_CONNECTED);
            sendBroadcast(viewIntent);
            
            // save all devices
            connectedDevices = (Set<Device>)pp.getContent();
            // The received set includes this device itself, which is why it is excluded from
            // saving.
            for (Device device : connectedDevices) {
                if (!device.equals(lContext.getMyDevice())) {
                    LogUtil.logDebug("Save connected Device: " + device, this);
                    deviceManagementService.save(device);
                }
            }

            viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_LIST_UPDATE);
            // The set is passed to the UI as an Object array of Device entries.
            viewIntent.putExtra(ConnectionParams.PARAM_CONTENT_ARRAY, connectedDevices.toArray());
            sendBroadcast(viewIntent);
            break;

        case PPTYPE_AUDIO_DATA:
            super.handleInputPacket(pp);
            break;

        case PPTYPE_AUDIO_DATA_STOP:
            super.handleInputPacket(pp);
            break;

        default:
            super.handleInputPacket(pp);
            break;
        }
    }

    /**
     * Notifies all users about the updated list of devices currently connected.
     */
    private void sendUpdateDevicesListMsg() {
        ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_USER_LIST, lContext.getMyDevice());
        // The live set is the content, so every receiver gets the host, the newcomer and all
        // earlier joiners.
        pp.setContent(connectedDevices);

        sendPacket(pp);
    }

    /**
     * This updates the GUI and sends the updated list of users to all.
     */
    private void userConnectedEvent(final Device device) {
        // On a host this becomes true with the first joiner, not when hosting starts.
        connected = true;
        
        // A Toast needs a Looper thread, so it is posted through uiHandler rather than shown from
        // the calling thread.
        uiHandler.post(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_device_connected, device.getName()),
                    Toast.LENGTH_SHORT).show();
            }
        });

        // save device
        if (!device.equals(lContext.getMyDevice())) {
            // The local device is never stored, matching the filter applied to a received user
            // list.
            LogUtil.logDebug("Save new connected Device: " + device, this);
            deviceManagementService.save(device);
        }

        // notify user
        Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_CONNECTED);
        viewIntent.putExtra(ConnectionParams.PARAM_CONTENT, device);
        viewIntent.putExtra(ConnectionParams.PARAM_CONTENT_ARRAY, connectedDevices.toArray());

        // The local UI is updated first; then the list goes to all peers, so the newcomer receives
        // its USER_LIST and switches to connected.
        sendBroadcast(viewIntent);

        // send users to all devices
        sendUpdateDevicesListMsg();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (udpServerExecutor != null) {
            // shutdownNow interrupts the UDP thread; the receive loop itself stops only after
            // active is false and the next timeout or packet arrives.
            udpServerExecutor.shutdownNow();
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no mode or target device, so nothing starts and no restart is
        // requested.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        
        // A missing mode extra means host mode.
        int mode = intent.getIntExtra(PARAM_MODE, MODE_SERVER);
        // The TCP server runs while active, so it starts once active is set below.
        boolean starting = !active;
        switch (mode) {
        case MODE_SERVER:
            // host mode
            lContext.getMyDevice().setHost(true);
            
            // Repeated server start commands neither add the own device twice nor start a second
            // UDP server.
            if (!active) {
                active = true;
                
                connectedDevices.add(lContext.getMyDevice()); // add myself as a device
                
                udpServerExecutor = Executors.newSingleThreadExecutor();
                
                udpServerExecutor.execute(new PublicDatagramServer());
            }
            break;
        case MODE_CLIENT:
            // join mode
            lContext.getMyDevice().setHost(false);
            // Unlike server mode, the Joiner below runs on every client start command, so each
            // such intent sends a new connection request.
            if (!active) {
                active = true;
            }
            
            // The target host travels as a serialized Device under EXTRA_SUBJECT.
            Device device = (Device) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
            LogUtil.logDebug("Start connection to " + device, this);
            
            new Joiner(device).start();
            break;
        }
        // starting was captured before the switch set active, so start runs only on the first
        // transition from inactive.
        if (starting) {
            start();
        }
        
        // The system redelivers the last intent if the process is killed, which repeats the same
        // mode and join target.
        return START_REDELIVER_INTENT;
    }
}
