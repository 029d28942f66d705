package com.cysalia.service;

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
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cysalia.domain.Device;
import com.cysalia.utils.ConnectionParams;
import com.cysalia.utils.LocalContext;
import com.cysalia.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for the talkie services. It holds audio capture and playback, call-state muting and the
 * handling of incoming packets. Subclasses supply only sendPacket for their transport.
 */
public abstract class AbstractTalkieService extends Service implements
        TalkieServiceBinder.TalkieServiceBinderListener {
    /**
     * Рекордер звука.
     */
    protected AudioRecord audioRecorder;

    /**
     * Поток, передающий аудиопоток.
     */
    private AudioRecorderThread audioRecorderThread;
    /**
     * Плеер звука.
     */
    private AudioTrack audioTrack;

    /**
     * Менеджер девайса (работа с БД)
     */
    protected DeviceManagementService deviceManagementService;

    /**
     * Локальный контекст.
     */
    protected LocalContext lContext;

    /**
     * Общий биндер для сервиса.
     */
    protected TalkieServiceBinder serviceBinder;

    /**
     * Хэндлер для отсылки интентов с UI-потока.
     */
    protected Handler uiHandler = new Handler();

    /**
     * Вибратор. Единственное, зачем он нужен - SOS.
     */
    private Vibrator vibrator;

    /****
     * Данные состояния.
     */
    /**
     * Конекченные девайсы.
     */
    protected Set<Device> connectedDevices = new HashSet<Device>();

    /**
     * Нужно для блокировки записи в сокет из разных потоков.
     */
    protected final Object SOCKET_WRITE_LOCK = new Object();

    /**
     * Режим говорилки.
     */
    protected TalkieMode mode = TalkieMode.SIMPLE;

    /**
     * Нужно для блокировки записи в AudioPlayer из разных потоков.
     */
    private final Object PLAYER_LOCK = new Object();

    /****
     * Данные протокола
     */
    /**
     * Флаг подсоединения (общее понятие, интернет или блютуз).
     */
    protected boolean connected = false;

    /**
     * Хэндлер, сообщающий вьюхе об окончании входящего звука, если данные
     * долго не приходили.
     */
    private Handler audioIncomingStopHandler = new Handler();

    /**
     * Runnable для Hanlder-а audioIncomingStopHandler.
     */
    private Runnable audioIncomingStopper = new Runnable() {
        // Fires when no audio packet has arrived within the delay set in handleInputPacket. This
        // tells the view that incoming audio ended even if no stop packet came.
        @Override
        public void run() {
            Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_INCOMING_STOP);
            sendBroadcast(viewIntent);
        }
    };

    /**
     * Длина короткого сигнала SOS.
     */
    int dot = 200;
    /**
     * Длина длинного сигнала SOS.
     */
    int dash = 500;
    /**
     * Интервал между частями сигнала в одной букве (SOS).
     */
    int short_gap = 200;
    /**
     * Интервал между буквами.
     */
    int medium_gap = 500;
    /**
     * Интервал в конце паттерна.
     */
    int long_gap = 1000;
    /*-- SOS --*/
    /**
     * Паттерн тишины и вибраций для Общепринятого Сигнала Бедствия.
     */
    long[] pattern = { 0, dot, short_gap, dot, short_gap, dot, medium_gap, dash, short_gap, dash,
            short_gap, dash, medium_gap, dot, short_gap, dot, short_gap, dot, long_gap };

    /**
     * Флаг телефонии. Если звонит телефон, то mute = true. Если фух-ся, то =
     * false обратно.
     */
    private boolean mute = false;

    /**
     * Слушатель телефонных вызовов.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // A ringing or active call mutes both playback and outgoing transmission. Only a return to
        // idle unmutes. Other states leave the flag as it is.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    mute = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    mute = true;// Сразу включаем mute.
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mute = true;
                    break;
                default:
            }

        }
    };

    /**
     * Получить конекченные в данный моент девайсы.
     */
    @Override public Set<Device> getDevices() {
        return connectedDevices;
    }

    /**
     * Получить talkie-режим.
     * @see ITalkieService
     */
    @Override public TalkieMode getTalkieMode() {
        return mode;
    }

    /**
     * Обработать входящий пакет.
     * @param pp пакет
     */
    public void handleInputPacket(ProtocolPacket pp) {
        // Each peer-related case puts the sender device in EXTRA_SUBJECT so the view knows who it
        // concerns. Types not listed here, such as ping or invitation packets, are ignored.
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
        case PPTYPE_SOS:
            viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_SOS);
            viewIntent.putExtra(Intent.EXTRA_SUBJECT, pp.getDevice());
            sendBroadcast(viewIntent);
            // A repeat index of -1 plays the SOS pattern once.
            vibrator.vibrate(pattern, -1);
            break;
        case PPTYPE_AUDIO_DATA:
            viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_INCOMING_START);
            viewIntent.putExtra(Intent.EXTRA_SUBJECT, pp.getDevice());
            sendBroadcast(viewIntent);
            // снимаем ранее поставленную обнулялку
            if (audioIncomingStopper != null) {
                // Re-arming on every audio packet makes this a watchdog: the stop broadcast fires
                // only after a gap in incoming data.
                audioIncomingStopHandler.removeCallbacks(audioIncomingStopper);
            }

            // During a long talk from the peer the gap may last 1000*60*5 = 300000 ms (5 minutes).
            // Otherwise 500 ms without data ends the incoming audio.
            audioIncomingStopHandler.postDelayed(audioIncomingStopper
                    , mode == TalkieMode.LONG_TALK_INNER ? (1000*60*5): 500);

            // Content of an audio packet must be a short[]. Any other type throws
            // ClassCastException here.
            playAudio((short[]) pp.getContent());
            break;
        case PPTYPE_AUDIO_DATA_STOP:
            // In LONG_TALK_INNER a stop packet is ignored, so only STOP_LONG_TALKING or the
            // watchdog ends the incoming state.
            if (mode != TalkieMode.LONG_TALK_INNER) {
                // вырубаем плеер.
                playAudio(null);

                // снимаем ранее поставленную обнулялку
                if (audioIncomingStopper != null) {
                    audioIncomingStopHandler.removeCallbacks(audioIncomingStopper);
                }

                viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_INCOMING_STOP);
                sendBroadcast(viewIntent);
            }
            break;
        case PPTYPE_USER_DISCONNECTED:
            viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_USER_DISCONNECTED);
            viewIntent.putExtra(Intent.EXTRA_SUBJECT, pp.getDevice());
            sendBroadcast(viewIntent);
            break;
        default:
            break;
        }
    }

    /**
     * Статус подключения.
     * @return true/false
     * @see com.cysalia.service.ITalkieService#isConnected()
     */
    @Override public boolean isConnected() {
        return connected;
    }

    @Override public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Singletons get the application context so they do not hold on to this service.
        lContext = LocalContext.getInstance(getApplicationContext());
        deviceManagementService = DeviceManagementService.getInstance(getApplicationContext());
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        serviceBinder = new TalkieServiceBinder(this);

        // Records 8000 Hz mono 16-bit PCM. The track below uses the same format, so samples from a
        // peer play as received. Both buffers use the platform minimum size.
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, LocalContext.AUDIO_FREQ,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(LocalContext.AUDIO_FREQ,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                LocalContext.AUDIO_FREQ, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioTrack.getMinBufferSize(LocalContext.AUDIO_FREQ,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                AudioTrack.MODE_STREAM);

        // Call-state changes drive the mute flag used by playback and transmission.
        TelephonyManager telephonyManager = ((TelephonyManager) getBaseContext().getSystemService(
                Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same steps as stopTalking, so the peer and the view also get the stop notice here.
        if (audioRecorderThread != null) {
            audioRecorderThread.finishTalk();
            audioRecorderThread.interrupt();
            joinRecorderThread();
            audioRecorderThread = null;
        }
        audioIncomingStopHandler.removeCallbacks(audioIncomingStopper);
        ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    /**
     * Послать сигнал бедствия.
     */
    @Override
    public void sos() {
        ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_SOS, lContext.getMyDevice());
        sendPacket(pp);
    }

    /**
     * Обратный вызов от биндера. Посылает пакет, говорящий,
     * что мы начали долгий разговор.
     * @see ITalkieService#startLongTalking()
     */
    @Override
    public void startLongTalking() {
        // Any running talk is ended first, which sends AUDIO_DATA_STOP before START_LONG_TALKING.
        // The peer therefore handles that stop in its current mode.
        mode = TalkieMode.LONG_TALK_OUTER;
        stopTalking();

        ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_START_LONG_TALKING,
                lContext.getMyDevice());
        sendPacket(pp);

        // The new recorder thread starts only after the previous one has been told to finish.
        audioRecorderThread = new AudioRecorderThread();
        audioRecorderThread.start();
    }

    /**
     * Обратный вызов от биндера: начать короткий разговор.
     * @see com.cysalia.service.ITalkieService#startTalking()
     */
    @Override
    public void startTalking() {
        // Starting always ends the previous thread first, so only one recorder thread is
        // referenced at a time.
        stopTalking();

        audioRecorderThread = new AudioRecorderThread();
        audioRecorderThread.start();
    }

    /**
     * Обратный вызов от биндера. Посылает пакет, говорящий,
     * что мы закончили долгий разговор
     * @see ITalkieService#stopLongTalking()
     */
    @Override
    public void stopLongTalking() {
        // Recording stops and sends AUDIO_DATA_STOP before STOP_LONG_TALKING. A peer still in
        // LONG_TALK_INNER ignores that stop and leaves long-talk mode on the next packet.
        mode = TalkieMode.SIMPLE;
        stopTalking();

        ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_STOP_LONG_TALKING,
                lContext.getMyDevice());
        sendPacket(pp);
    }

    /**
     * Обратный вызов от биндера: остановить разговор.
     * @see ITalkieService#stopTalking()
     */
    @Override
    public void stopTalking() {
        // finishTalk sets the loop flag and sends the stop packet, and interrupt wakes the thread
        // from its sleep. The join lets the old thread stop the recorder before a new talk starts it.
        if (audioRecorderThread != null) {
            audioRecorderThread.finishTalk();
            audioRecorderThread.interrupt();
            joinRecorderThread();
            audioRecorderThread = null;
        }
    }

    private void joinRecorderThread() {
        try {
            audioRecorderThread.join();
        } catch (InterruptedException e) {
            Log.e(LogUtil.DEBUG_TAG, e.getMessage(), e);
        }
    }

    /****
     * Вспомогательные функции.
     */
    /**
     * Получить намерение для вьюхи.
     *
     * @param action что уведомить вью.
     * @return созданное намерение.
     */
    protected Intent getViewBroadcastIntent(String action) {
        // Every view broadcast uses this one action. The view tells events apart by the "action"
        // extra.
        Intent viewIntent = new Intent(ConnectionParams.VIEW_ACTION);
        viewIntent.putExtra(ConnectionParams.PARAM_ACTION, action);
        return viewIntent;
    }

    /**
     * Получить намерение для вьюхи.
     * @param action что уведомить вью.
     * @param content содержимое.
     * @return возвращает готовый интент.
     */
    protected Intent getViewBroadcastIntent(String action, String content) {
        // Same broadcast with an extra "content" string.
        Intent viewIntent = getViewBroadcastIntent(action);
        viewIntent.putExtra(ConnectionParams.PARAM_CONTENT, content);
        return viewIntent;
    }

    /**
     * Отправить пакет по протоколу.
     * @param pp отправляемый пакет
     */
    protected abstract void sendPacket(ProtocolPacket pp);

    /**
     * Проиграть чужеродный аудиоданные.
     * @param data отсчёты звука
     */
    private void playAudio(short[] data) {
        // PLAYER_LOCK serializes write, flush and play across threads. While mute is set, data is
        // dropped rather than queued. Null, the peer's stop, stops the player; an empty array
        // writes nothing but still reaches flush and play.
        synchronized (PLAYER_LOCK) {
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                if (!mute) {
                    if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        return;
                    }
                    if (data == null) {
                        audioTrack.stop();
                        return;
                    }
                    if (data.length > 0)
                    {
                        LogUtil.logDebug("Audio Data length: " + data.length, this);
                        audioTrack.write(data, 0, data.length);
                    }

                    audioTrack.flush();
                    audioTrack.play();
                }
            }
        }
    }

    /****
     * Самописный запись и трансляция данных с микрофона в отдельном потоке.
     */
    private class AudioRecorderThread extends Thread {
        /**
         * Координатор потока.
         */
        private boolean running = false;

        /**
         * Хранитель данных от рекордера. Будет содержать чистую звуковую тему.
         */
        private short[] buffer;

        /**
         * В этом флаге хранится - разговор закончен/нет.
         */
        private boolean finished = false;

        /**
         * Финишер разговора.
         * Подаёт сигнал о том, что инициатор разговора закончил говорить.
         */
        public void finishTalk()
        {
            // Runs on the caller's thread. It sets the flag the loop checks, then tells the peer
            // and the view that outgoing speech ended.
            finished = true;

            ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_AUDIO_DATA_STOP,
                    lContext.getMyDevice());
            sendPacket(pp);

            Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_OUTGOING_STOP);
            sendBroadcast(viewIntent);
        }

        @Override
        public void run() {
            // Each loop iteration reads at most LocalContext.AUDIO_BUFFER_SIZE samples into this
            // reused buffer.
            buffer = new short[LocalContext.AUDIO_BUFFER_SIZE];
            int samplesRead;

            try
            {
                // ждём, пока рекордер будет инициализирован.
                while (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    // Polls every 5 ms until the recorder is initialized, with no timeout.
                    Thread.sleep(5);
                }

                running = true;
                audioRecorder.startRecording();

                // Поехали.
                LogUtil.logDebug("AudioRecorderThread: starting recording", this);

                // The loop ends on interrupt, on finishTalk, or on a negative read result, which
                // AudioRecord uses for errors.
                while (running && audioRecorder != null) {
                    if(Thread.interrupted() || finished) {
                        running = false;
                        break;
                    }

                    // читаем кадр
                    samplesRead = audioRecorder.read(buffer, 0, LocalContext.AUDIO_BUFFER_SIZE);

                    if (samplesRead < 0) {
                        Log.e(LogUtil.DEBUG_TAG, "AudioRecorderThread: error " + samplesRead);
                        running = false;
                        break;
                    }

                    if (samplesRead > 0) {
                        // проверка громкости по порогу отключена: передаём всегда.
                        boolean toTransmit = true;

                        if (!toTransmit) {
                            for (int j = 0; j < samplesRead; j++) {
                                if (buffer[j] > LocalContext.AUDIO_THRESHOLD) {
                                    toTransmit = true;
                                }
                            }
                        }

                        // A read that completes after finishTalk is not sent, so this loop adds no
                        // audio after the stop packet.
                        if (toTransmit && finished) {
                            toTransmit = false;
                        }

                        if (toTransmit) {
                            // уведомляем вьюху
                            Intent viewIntent = getViewBroadcastIntent(ConnectionParams.ACTION_AUDIO_OUTGOING_START);
                            // The start broadcast goes out with every transmitted frame, not once
                            // per talk.
                            sendBroadcast(viewIntent);

                            transmit(buffer, samplesRead);
                        }
                    }

                    // минимальный слип, это ж многопоточность.
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // если стоит рекординг - все тикай.
                if (audioRecorder != null && audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    // An interrupt during sleep lands here. The recorder is stopped only if it is
                    // still recording.
                    audioRecorder.stop();
                }
                Log.d(LogUtil.DEBUG_TAG, "AudioRecorderThread: stopping recording");
                return;
            } catch (Throwable e) {
                if (audioRecorder != null && audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecorder.stop();
                }
                Log.d(LogUtil.DEBUG_TAG, "AudioRecorderThread: stopping recording");
                // Any other error stops the recorder the same way and is rethrown.
                throw e;
            }

            // если стоит рекординг - все тикай.
            if (audioRecorder != null && audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                // Normal exit after the loop.
                audioRecorder.stop();
            }
            Log.d(LogUtil.DEBUG_TAG, "AudioRecorderThread: stopping recording");
        }

        /**
         * Отсылает фрагмент данных партнёру.
         * @param buffer буфер рекордера.
         * @param samplesRead число прочитанных отсчётов.
         */
        private void transmit(short[] buffer, int samplesRead) {
            // Empty frames and frames during a call are not sent. The buffer is reused by the next
            // read, so each packet gets its own array of exactly samplesRead samples: a read of 160
            // gives a 160-element content.
            if (buffer != null && samplesRead != 0 && !mute) {
                // копируем прочитанную часть буфера, т.к. буфер переиспользуется.

                short[] bf = new short[samplesRead];
                System.arraycopy(buffer, 0, bf, 0, samplesRead);

                ProtocolPacket pp = new ProtocolPacket(ProtocolPacket.Type.PPTYPE_AUDIO_DATA,
                        lContext.getMyDevice());
                pp.setContent(bf);

                sendPacket(pp);
            }
        }
    }
}
