/*
 * Runs a push-to-talk walkie-talkie as an Android service that relays voice through Firebase.
 * Recorded PCM audio is wrapped in ProtocolPacket objects, serialized, uploaded as files under a
 * room folder in Firebase Storage, and announced by a database entry. Other members' entries
 * trigger a download, deserialization, a view broadcast and playback. Setup happens in
 * onStartCommand, and sendPacket drops packets until then. The recorder thread, a single-thread
 * upload executor, Firebase callbacks and a cleanup thread share fields such as mode, mute and
 * recordIsActive, and a phone-call listener mutes both directions during calls.
 */
package com.cysalia.service.internet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cysalia.domain.Device;
import com.cysalia.domain.FirebaseMessage;
import com.cysalia.service.FirebaseManagementService;
import com.cysalia.service.PacketInputStream;
import com.cysalia.service.ProtocolPacket;
import com.cysalia.service.TalkieMode;
import com.cysalia.service.TalkieServiceBinder;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.InternetConfig;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Bound clients receive serviceBinder, which onCreate builds with this service as its listener.
 */
public class  FirebaseTalkieService extends Service implements TalkieServiceBinder.TalkieServiceBinderListener {

    protected TalkieServiceBinder serviceBinder;
    protected final Object SOCKET_WRITE_LOCK = new Object();
    /**
     * Serializes playAudio, so the play, write and stop sequences from different callback threads
     * never interleave on the shared AudioTrack.
     */
    private final Object PLAYER_LOCK = new Object();
    protected Handler uiHandler = new Handler();
    /**
     * Storage folder "rooms/<roomName>", set once in onStartCommand. While it is null, sendPacket
     * silently drops packets.
     */
    private StorageReference roomRef;
    private DatabaseReference messagesRef;
    protected LocalContext lContext;
    protected Set<Device> connectedDevices = new HashSet<>();
    /**
     * SIMPLE by default. LONG_TALK_OUTER means this device holds a long talk, and LONG_TALK_INNER
     * means another member announced one. The mode picks the incoming-audio timeout and decides
     * whether audio-stop packets are honored.
     */
    protected TalkieMode mode = TalkieMode.SIMPLE;
    protected boolean connected = false;
    protected AudioRecord audioRecorder;
    private AudioTrack audioTrack;
    /**
     * Set after the first successful setup so repeated start intents do not attach the messages
     * listener again. It is cleared in onDestroy.
     */
    private boolean runnerFlag = false;
    /**
     * True for the whole run of a recorder thread, including its final flush. startTalking ignores
     * requests while it is set.
     */
    private boolean recordIsActive = false;
    private CheckerOldFireBaseMessages checkerOldFireBaseMessages;
    /**
     * Names of downloaded packet files that were already handled, so a name reported again by a
     * later snapshot is not played twice. Entries are never removed.
     */
    private Set<String> handledMessages = new HashSet<>();
    private Handler audioIncomingStopHandler = new Handler();
    /**
     * Posted after every incoming audio packet. If no new audio packet reposts it before its delay
     * ends, it tells the view that incoming audio stopped.
     */
    private Runnable audioIncomingStopper = new Runnable() {
        @Override
        public void run() {
            Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_INCOMING_STOP);
            sendBroadcast(viewIntent);
        }
    };
    private boolean mute = false;
    private FirebaseManagementService messageManagementService;
    private InternetConfig internetConfig;
    private AudioRecorderThread audioRecorderThread;
    /**
     * The first snapshot after attaching is skipped, so entries already present when joining are
     * not played. Each later snapshot walks the children, which are keyed by member with the
     * packet file name as value, and downloads the file for every child whose key is not this
     * member.
     */
    private ValueEventListener messagesEventListener = new ValueEventListener() {
        private boolean initing = true;

        public void onDataChange(DataSnapshot messagesSnapshot) {
            if (initing) {
                initing = false;
            } else {
                // Every change delivers all children again, so the same file name can reappear.
                // The handledMessages check in onSuccess filters these repeats.
                for (DataSnapshot m : messagesSnapshot.getChildren()) {
                    if (!m.getKey().equals(internetConfig.getMember())) {
                        LogUtil.logDebug("New input message", this);
                        String messName = m.getValue(String.class);
                        StorageReference messageFile = roomRef.child(messName);
                        try {
                            // A fresh local temp file is used per download and deleted in both the
                            // success and the failure callback.
                            final File tempFile = File.createTempFile("message_" + messName, "");
                            LogUtil.logDebug("Start get file", this);
                            messageFile.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    // The duplicate check runs only after the download, so a
                                    // repeated name is still fetched but is not handled again.
                                    if (!handledMessages.contains(messName)) {
                                        handledMessages.add(messName);
                                        FileInputStream fin = null;
                                        ObjectInputStream ois = null;
                                        try {
                                            fin = new FileInputStream(tempFile);
                                            // Reads back the single ProtocolPacket that
                                            // PacketSender wrote with ObjectOutputStream.
                                            ois = new PacketInputStream(fin);
                                            ProtocolPacket pp = (ProtocolPacket) ois.readObject();
                                            LogUtil.logDebug("Finish get file: " + messName, this);
                                            handleInputPacket(pp);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            if (fin != null) {
                                                try {
                                                    fin.close();
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            if (ois != null) {
                                                try {
                                                    ois.close();
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Runs whether or not the packet was new or parsed, so temp
                                    // files never outlive the callback.
                                    tempFile.delete();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                public void onFailure(@NonNull Exception exception) {
                                    tempFile.delete();
                                }
                            });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        public void onCancelled(DatabaseError databaseError) {
        }
    };

    /**
     * A null intent, or a first intent without an InternetConfig in EXTRA_SUBJECT, returns
     * START_NOT_STICKY and leaves runnerFlag false, so a later valid start can still set up. Once
     * set up, later starts skip setup and only return START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return Service.START_NOT_STICKY;
        } else {
            if (!runnerFlag) {
                internetConfig = (InternetConfig) intent.getSerializableExtra(Intent.EXTRA_SUBJECT);
                if (internetConfig == null)
                    return Service.START_NOT_STICKY;
                FirebaseStorage storage = FirebaseStorage.getInstance();
                roomRef = storage.getReferenceFromUrl("gs://YOUR_FIREBASE_PROJECT.appspot.com");
                roomRef = roomRef.child("rooms/" + internetConfig.getRoomName());
                // Attaching this listener is what starts incoming playback. onDestroy detaches it
                // only when messagesRef is non-null.
                messagesRef = FirebaseHelper.getInstance().getMessages(internetConfig.getRoomName());
                messagesRef.addValueEventListener(messagesEventListener);
                runnerFlag = true;
            }

            return Service.START_STICKY;
        }
    }

    @Override
    public Set<Device> getDevices() {
        return connectedDevices;
    }

    @Override
    public TalkieMode getTalkieMode() {
        return mode;
    }

    /**
     * Dispatches a downloaded packet by type, updating mode and sending view broadcasts through
     * getViewBroadcastIntent. Most branches carry the sender device in EXTRA_SUBJECT. It runs on
     * the download success callback.
     */
    public void handleInputPacket(ProtocolPacket pp) {
        switch (pp.getType()) {
            case PPTYPE_START_LONG_TALKING:
                mode = TalkieMode.LONG_TALK_INNER;
                Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_START_LONG_TALKING);
                viewIntent.putExtra(Intent.EXTRA_SUBJECT, pp.getDevice());
                sendBroadcast(viewIntent);
                break;
            case PPTYPE_STOP_LONG_TALKING:
                mode = TalkieMode.SIMPLE;
                viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_STOP_LONG_TALKING);
                viewIntent.putExtra(Intent.EXTRA_SUBJECT, pp.getDevice());
                sendBroadcast(viewIntent);
                break;
            case PPTYPE_AUDIO_DATA:
                viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_INCOMING_START);
                viewIntent.putExtra(Intent.EXTRA_SUBJECT, pp.getDevice());
                sendBroadcast(viewIntent);
                if (audioIncomingStopper != null)
                    audioIncomingStopHandler.removeCallbacks(audioIncomingStopper);
                // The timeout is 300 s during a received long talk and 5 s otherwise. For example,
                // in SIMPLE mode with packets arriving every 2 s, each packet reposts the stopper,
                // and the stop broadcast fires 5 s after the last one.
                audioIncomingStopHandler.postDelayed(audioIncomingStopper, mode == TalkieMode.LONG_TALK_INNER ? 300 * 1000L : 5000L);
                // Blocks until the whole chunk has been written to the track.
                playAudio((byte[]) pp.getContent());
                break;
            case PPTYPE_AUDIO_DATA_STOP:
                // During a received long talk, audio-stop packets are ignored. The indicator then
                // ends through PPTYPE_STOP_LONG_TALKING or the 300 s timer.
                if (mode != TalkieMode.LONG_TALK_INNER) {
                    // With null data, playAudio only runs play and stop on the track, without
                    // writing anything.
                    playAudio(null);
                    if (audioIncomingStopper != null)
                        audioIncomingStopHandler.removeCallbacks(audioIncomingStopper);
                    viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_INCOMING_STOP);
                    sendBroadcast(viewIntent);
                }
                break;
            case PPTYPE_USER_DISCONNECTED:
                viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_DISCONNECTED);
                viewIntent.putExtra(Intent.EXTRA_SUBJECT, pp.getDevice());
                sendBroadcast(viewIntent);
                break;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * Creates the binder plus a recorder and a track that share AUDIO_FREQ, mono 16-bit PCM and
     * AUDIO_BUFFER_SIZE. It then registers the call-state listener and starts the cleanup thread.
     * Room setup waits for onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        lContext = LocalContext.getInstance(getApplicationContext());
        messageManagementService = FirebaseManagementService.getInstance(getApplicationContext());
        serviceBinder = new TalkieServiceBinder(this);
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, LocalContext.AUDIO_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, LocalContext.AUDIO_BUFFER_SIZE);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, LocalContext.AUDIO_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, LocalContext.AUDIO_BUFFER_SIZE, AudioTrack.MODE_STREAM);

        TelephonyManager telephonyManager =
                (TelephonyManager) getBaseContext().
                        getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        checkerOldFireBaseMessages = new CheckerOldFireBaseMessages(getApplicationContext());
        checkerOldFireBaseMessages.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messagesRef != null) { // a room was started: its member leaves it
            // Takes the member email and room from lContext's config, not from the intent config
            // stored in internetConfig.
            final String member = lContext.getInternetConfig().getMemberEmail();
            final DatabaseReference usersRef = FirebaseHelper.getInstance().getUsers(lContext.getInternetConfig().getRoomName());
            // A one-shot listener that removes every users entry equal to the member email and
            // then detaches itself on its first snapshot.
            usersRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot m : dataSnapshot.getChildren()) {
                        if (m.getValue(String.class).equals(member)) {
                            m.getRef().removeValue();
                        }
                    }
                    usersRef.removeEventListener(this);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            messagesRef.removeEventListener(messagesEventListener);
        }
        // Only clears the flag, so the cleanup thread ends after its current sleep of up to 10 s.
        checkerOldFireBaseMessages.stop();
        ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (audioRecorderThread != null) {
            audioRecorderThread.finishTalk();
            audioRecorderThread.interrupt();
            joinRecorderThread(); // its last read and stop come before the release below
            audioRecorderThread = null;
        }
        // Lets queued uploads finish, but the executor accepts no new tasks after this.
        sendPacketExecutor.shutdown();
        audioIncomingStopHandler.removeCallbacks(audioIncomingStopper);
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        // Allows a later service instance to run setup again.
        runnerFlag = false;
    }

    public void sos() {
    }

    /**
     * Sets mode before stopping the previous talk. That stopTalking joins any old recorder thread,
     * so the recorder is stopped before the new thread starts it. The announcement is queued
     * before any audio, and the single upload executor keeps that order.
     */
    public void startLongTalking() {
        mode = TalkieMode.LONG_TALK_OUTER;
        stopTalking();
        ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_START_LONG_TALKING, lContext.getMyDevice());
        sendPacket(pp);
        audioRecorderThread = new AudioRecorderThread();
        audioRecorderThread.start();
    }

    /**
     * Does nothing while a recording runs. Otherwise it clears any finished thread reference and
     * starts a new recorder thread.
     */
    public void startTalking() {
        if (!recordIsActive) {
            stopTalking();
            audioRecorderThread = new AudioRecorderThread();
            audioRecorderThread.start();
        }
    }

    /**
     * Ends the outgoing long talk: resets mode, stops recording, then announces the stop to the
     * room.
     */
    public void stopLongTalking() {
        mode = TalkieMode.SIMPLE;
        stopTalking();
        ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_STOP_LONG_TALKING, lContext.getMyDevice());
        sendPacket(pp);
    }

    /**
     * Runs on the caller's thread and blocks until the recorder thread has made its last read,
     * flushed its tail and stopped the recorder. finishTalk also broadcasts the outgoing-stop
     * action.
     */
    public void stopTalking() {
        if (audioRecorderThread != null) {
            audioRecorderThread.finishTalk();
            audioRecorderThread.interrupt();
            joinRecorderThread(); // the old thread stops the recorder before a new talk starts it
            audioRecorderThread = null;
        }
    }

    /**
     * If the caller is interrupted, the join is abandoned and only logged. Callers still null the
     * reference afterwards.
     */
    private void joinRecorderThread() {
        try {
            audioRecorderThread.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All view notifications share VIEW_ACTION and are told apart by the PARAM_ACTION extra.
     */
    protected Intent getViewBroadcastIntent(String action) {
        Intent viewIntent = new Intent(ConnectionParams.VIEW_ACTION);
        viewIntent.putExtra(ConnectionParams.PARAM_ACTION, action);
        return viewIntent;
    }

    /**
     * Records until finishTalk, an interrupt, a read error or a null recorder ends it. Reads are
     * accumulated in a ByteBuffer holding 100 read buffers, and a packet is sent whenever less
     * than one buffer of room is left. For example, with buffer size B and only full reads, the
     * 100th read leaves 0 < B room, which flushes 100·B bytes.
     */
    private class AudioRecorderThread extends Thread {
        private byte[] buffer;
        private boolean running = false;
        private boolean finished = false;

        public void finishTalk() {
            this.finished = true;
            this.running = false;
            Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_OUTGOING_STOP);
            sendBroadcast(viewIntent);
        }

        public void run() {
            recordIsActive = true;
            this.buffer = new byte[LocalContext.AUDIO_BUFFER_SIZE];
            ByteBuffer bb = ByteBuffer.allocate(LocalContext.AUDIO_BUFFER_SIZE * 100);
            try {
                // Polls in 5 ms steps until the recorder is initialized. An interrupt here skips
                // recording and goes straight to finally.
                while (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED)
                    TimeUnit.MILLISECONDS.sleep(5L);
                this.running = true;
                audioRecorder.startRecording();
                LogUtil.logDebug("AudioRecorderThread: starting recording", this);
                // Records a talk action for this member in the room's database before audio starts
                // flowing.
                FirebaseHelper.getInstance().newAction(lContext.getInternetConfig().getRoomName(),lContext.getInternetConfig().getMember(),FirebaseHelper.ACTION_TALK);
                while (this.running) {
                    if (audioRecorder == null)
                        break;
                    if (Thread.interrupted())
                        break;
                    if (this.finished) {
                        this.running = false;
                        break;
                    }
                    int count = audioRecorder.read(buffer, 0, buffer.length);
                    Log.e(LogUtil.DEBUG_TAG, "AudioRecorderThread: count " + count);
                    // A negative count is an AudioRecord error code and ends the recording. A zero
                    // count just pauses.
                    if (count >= 0) {
                        if (count > 0) {
                            bb.put(buffer, 0, count);
                            if (bb.remaining() < buffer.length) {
                                byte[] bf = new byte[bb.position()];
                                System.arraycopy(bb.array(), 0, bf, 0, bb.position());
                                transmit(bf);
                                bb.clear();
                            }
                        }
                        // An interrupt caught here clears the thread's interrupt flag, so the loop
                        // then ends through the finished flag set by finishTalk rather than
                        // through Thread.interrupted.
                        try {
                            TimeUnit.MILLISECONDS.sleep(1L);
                        } catch (Exception ex) {
                            // an interrupted pause does not end the recording
                        }
                    } else {
                        Log.e(LogUtil.DEBUG_TAG, "AudioRecorderThread: error " + count);
                        this.running = false;
                        break;
                    }
                }
                // Sends the partly filled tail, so the last words before release are not lost.
                if (bb.position() > 0) {
                    byte[] bf = new byte[bb.position()];
                    System.arraycopy(bb.array(), 0, bf, 0, bb.position());
                    transmit(bf);
                    bb.clear();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            } finally {
                // Stops the recorder only if it is still recording, which keeps repeated stops
                // harmless.
                if ((audioRecorder != null) && (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING))
                    audioRecorder.stop();
                // Cleared last, so startTalking stays blocked until the recorder is stopped.
                recordIsActive = false;
                Log.d(LogUtil.DEBUG_TAG, "AudioRecorderThread: stopping recording");
            }
        }

        /**
         * While muted by a phone call, chunks are dropped rather than queued. Each packet carries
         * the local device renamed to the member name.
         */
        private void transmit(byte[] buffer) {
            if ((buffer != null) && (!mute)) {
                Device device = lContext.getMyDevice();
                device.setName(lContext.getInternetConfig().getMember());
                ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_AUDIO_DATA, device);
                pp.setContent(buffer);
                sendPacket(pp);
            }
        }
    }

    /**
     * Muted playback discards the chunk. Otherwise each call runs play, a blocking write of the
     * whole chunk, and stop, all under PLAYER_LOCK.
     */
    private void playAudio(byte[] data) {
        synchronized (PLAYER_LOCK) {
            if ((audioTrack != null) && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)) {
                if ((!mute) && ((audioTrack != null) && (audioTrack.getState() == AudioTrack.STATE_INITIALIZED))) {
                    audioTrack.play();
                    if ((data != null) && (data.length > 0)) {
                        LogUtil.logDebug("Audio Data length: " + data.length, this);
                        audioTrack.write(data, 0, data.length);
                    }
                    audioTrack.stop();
                }
            }
        }
    }

    /**
     * Queues the packet on the single-thread executor, so uploads run one at a time in call order.
     */
    protected void sendPacket(ProtocolPacket pp) {
        if (roomRef != null) {
            sendPacketExecutor.execute(new PacketSender(pp, roomRef));
        }
    }

    /**
     * Serializes one packet, uploads it as "<currentTimeMillis>.pp" in the room folder, and then
     * polls active every 100 ms until an upload callback clears it. This keeps the single executor
     * thread busy, so the next packet only starts after this upload has finished or failed.
     */
    private class PacketSender implements Runnable {

        /**
         * Written on the Firebase callback thread and read by the polling loop on the executor
         * thread.
         */
        private volatile boolean active = true;
        private ProtocolPacket pp;
        private StorageReference roomRef;

        public PacketSender(ProtocolPacket pp, StorageReference roomRef) {
            this.pp = pp;
            this.roomRef = roomRef;
        }

        @Override
        public void run() {
            String messName = System.currentTimeMillis() + ".pp";
            final StorageReference packetFile = roomRef.child(messName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = null;
            try {
                out = new ObjectOutputStream(bos);
                out.writeObject(pp);
                out.flush();
                byte[] data = bos.toByteArray();
                LogUtil.logDebug("Start write file", FirebaseTalkieService.class);
                packetFile.putBytes(data)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                active = false;
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                LogUtil.logDebug("Write VOICE file", FirebaseTalkieService.class);
                                // Publishes the file name under this member in the room's message
                                // list, which fires other members' messagesEventListener.
                                FirebaseHelper.getInstance().newMessage(
                                        internetConfig.getRoomName(),
                                        internetConfig.getMember(),
                                        messName
                                );
                                // Stores the storage path so CheckerOldFireBaseMessages can later
                                // delete the uploaded file.
                                messageManagementService.saveFirebaseMessage(packetFile.getPath());
                                active = false;
                            }
                        });

            } catch (Exception ex) {
                ex.printStackTrace();
                active = false;
            } finally {
                try {
                    bos.close();
                } catch (IOException ex) {
                    // ignore close exception
                }
            }
            // Waits for either callback. An exception before putBytes already cleared active, so
            // the loop is skipped.
            while (active) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private ExecutorService sendPacketExecutor = Executors.newSingleThreadExecutor();

    /**
     * A ringing or active call mutes both sending and playback, and returning to idle unmutes.
     * Other states leave mute unchanged.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mute = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mute = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    mute = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Every 10 s, fetches the messages that the management service reports as old. For each one it
     * deletes the storage file and, only on success, the local record. It loops on its own thread
     * until stop or setActive(false) clears active.
     */
    public class CheckerOldFireBaseMessages implements Runnable {

        private boolean active = true;
        private FirebaseManagementService messageManagementService;

        public CheckerOldFireBaseMessages(Context context) {
            this.messageManagementService = FirebaseManagementService.getInstance(context);
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void run() {
            while (active) {
                List<FirebaseMessage> messages = messageManagementService.getOldMessages();
                for (FirebaseMessage fm : messages) {
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference messageRef = storage.getReferenceFromUrl("gs://YOUR_FIREBASE_PROJECT.appspot.com" + fm.getFile());
                    // A copy is captured by the asynchronous success callback, which deletes the
                    // local record.
                    final FirebaseMessage message = new FirebaseMessage(fm);
                    messageRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            messageManagementService.delete(message);
                        }
                    });
                }
                try {
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Each call starts another thread. All of them share the one active flag, so stop ends
         * every one.
         */
        public void start() {
            Thread thread = new Thread(this);
            thread.start();
        }

        public void stop() {
            active = false;
        }

    }
}
