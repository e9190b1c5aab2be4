/*
 * Captures microphone audio as 16 kHz, 16-bit mono PCM and feeds it to the Tencent ASR SDK through
 * the PcmAudioDataSource callbacks. start() builds and starts an AudioRecord, read() pulls samples
 * from it, and stop() tears it down through cleanup(). A class-wide recording flag, checked under
 * a lock on the class, rejects a second start while one is active. When AEC is enabled before
 * start(), the audio mode is switched to communication and echo cancellation and noise suppression
 * are attached to the record's session; cleanup() undoes both.
 */
package com.dalvovex.app.asr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;

/**
 * 腾讯云 ASR SDK 的 PcmAudioDataSource 实现：直接使用 Android 系统 AudioRecord 采集麦克风 PCM（16k/16bit/单声道）。
 *
 * 开启 AEC 时尽量启用系统级回声消除与降噪。
 */
public class TencentAsrAudioRecordDataSource implements PcmAudioDataSource {
    private final Context context;
    private final int sampleRate = 16000;
    private final int channel = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Capture buffer size in bytes, fixed at construction and passed to every AudioRecord this
     * instance creates.
     */
    private final int bufferSize;

    private AudioRecord audioRecord;
    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;
    private boolean enableAEC;

    /**
     * Static, so it is shared by all instances: set only once recording is confirmed, cleared by
     * cleanup(), and checked by start() to throw AUDIO_RECORD_MULTIPLE_START.
     */
    private static volatile boolean recording = false;

    public TencentAsrAudioRecordDataSource(Context context) {
        this.context = context.getApplicationContext();
        // For example, a minimum of 640 bytes gives 1280, a minimum of 1000 gives 2000, and a
        // negative error code from getMinBufferSize falls back to 1280.
        final int min = AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat);
        // 取最小缓冲区的两倍，且至少 1280 字节（约 40ms）
        this.bufferSize = Math.max(min * 2, 1280);
    }

    /**
     * Only start() and cleanup() read this flag, so it must be set before start() to change the
     * audio source and effects.
     */
    public void setEnableAEC(boolean enable) {
        this.enableAEC = enable;
    }

    @Override
    public int read(short[] data, int length) {
        // read() runs outside the class lock, so the field is copied once; it returns -1 before
        // start() or after stop().
        AudioRecord r = audioRecord;
        if (r == null) return -1;
        return r.read(data, 0, length);
    }

    @Override
    public void start() throws ClientException {
        synchronized (TencentAsrAudioRecordDataSource.class) {
            if (recording) {
                throw new ClientException(ClientExceptionType.AUDIO_RECORD_MULTIPLE_START);
            }
            try {
                // API29(Android 10) 上始终使用 VOICE_COMMUNICATION
                final int primarySource = enableAEC ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
                // Except on API 29, the plain MIC source is used when AEC is off.
                final int source;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                } else {
                    source = primarySource;
                }

                audioRecord = new AudioRecord(source, sampleRate, channel, audioFormat, bufferSize);
                // A record that fails to initialize is released by the catch below before the
                // exception is rethrown.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new ClientException(ClientExceptionType.AUDIO_RECORD_INIT_FAILED);
                }

                // 尽量让系统处于通话模式
                if (enableAEC) {
                    try {
                        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (am != null) {
                            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        }
                    } catch (Throwable ignored) {
                    }

                    tryEnableEffects();
                }

                audioRecord.startRecording();
                // recording is set only after this check, so any earlier failure leaves the flag
                // false.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED);
                }

                recording = true;
            } catch (ClientException e) {
                cleanup();
                throw e;
            } catch (Throwable t) {
                cleanup();
                throw new ClientException(ClientExceptionType.AUDIO_RECORD_START_FAILED);
            }
        }
    }

    @Override
    public void stop() {
        synchronized (TencentAsrAudioRecordDataSource.class) {
            cleanup();
        }
    }

    @Override
    public boolean isSetSaveAudioRecordFiles() {
        return false;
    }

    /**
     * Effects attach to the record's audio session ID, so this must run after the record exists;
     * an unavailable, null or failing effect is skipped without failing start().
     */
    private void tryEnableEffects() {
        AudioRecord r = audioRecord;
        if (r == null) return;

        // AcousticEchoCanceler
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(r.getAudioSessionId());
                if (aec != null) aec.setEnabled(true);
            }
        } catch (Throwable ignored) {
        }

        // NoiseSuppressor（可选）
        try {
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(r.getAudioSessionId());
                if (ns != null) ns.setEnabled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    private void cleanup() {
        // Called both from stop() and from the failure paths of start(), so a later start() is
        // allowed again.
        recording = false;

        AudioRecord r = audioRecord;
        if (r != null) {
            try {
                r.stop();
            } catch (Throwable ignored) {
            }
            try {
                r.release();
            } catch (Throwable ignored) {
            }
            audioRecord = null;
        }
        // The effects made for this record are freed with it.
        if (aec != null) aec.release();
        if (ns != null) ns.release();
        aec = null;
        ns = null;

        // The reset follows enableAEC as it is now, so it matches the mode set in start() only if
        // the flag has not changed since.
        if (enableAEC) {
            try {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.setMode(AudioManager.MODE_NORMAL);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
