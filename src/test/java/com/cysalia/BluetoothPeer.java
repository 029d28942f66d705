package com.cysalia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.cysalia.domain.Device;
import com.cysalia.service.ProtocolPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A phone at the other end of one of the app's Bluetooth sockets, played by the test.
 */
public class BluetoothPeer {
    final Device device;
    private final ObjectOutputStream out;
    private final BlockingQueue<ProtocolPacket> received = new LinkedBlockingQueue<>();

    BluetoothPeer(BluetoothSocket socket, Device device) throws IOException {
        this.device = device;
        out = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
        out.flush();
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The pipe reports a broken write end whenever the app thread that wrote last has ended;
        // the next app thread that writes mends it, so reads wait for that.
        final InputStream patient = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (true) {
                    try {
                        return sink.read(b, off, len);
                    } catch (IOException e) {
                        if (!"Write end dead".equals(e.getMessage()) && !"Pipe broken".equals(e.getMessage())) {
                            throw e;
                        }
                    }
                }
            }
        };
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObjectInputStream in = new ObjectInputStream(patient);
                    while (true) {
                        received.add((ProtocolPacket) in.readObject());
                    }
                } catch (Exception closed) {
                    // the app closed the socket
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(ProtocolPacket.Type type, Object content) throws IOException {
        ProtocolPacket pp = new ProtocolPacket(type, device);
        pp.setContent(content);
        out.writeObject(pp);
        out.flush();
    }

    /**
     * The next packet of that type; those before it are passed over.
     */
    ProtocolPacket next(ProtocolPacket.Type type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ProtocolPacket pp = received.poll(50, TimeUnit.MILLISECONDS);
            if (pp != null && pp.getType() == type) {
                return pp;
            }
            TalkieTest.idleMainLooper();
        }
        fail("no " + type);
        return null;
    }

    boolean hasReceived(ProtocolPacket.Type type) {
        for (ProtocolPacket pp : received) {
            if (pp.getType() == type) {
                return true;
            }
        }
        return false;
    }
}
