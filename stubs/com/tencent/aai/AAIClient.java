// Replacement for the Tencent AAI speech recognition SDK (a cloud service, not served by any registry):
// only the members the app calls. Instead of streaming to the cloud, it records the PCM of the data
// source it is given and recognizes it with Debian's pocketsphinx_continuous (en-us model).
package com.tencent.aai;

import android.content.Context;

import com.tencent.aai.audio.data.PcmAudioDataSource;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AAIClient {
    private volatile boolean stopped;
    private volatile boolean cancelled;

    /**
     * Every argument, credentials included, is ignored here; the real client needs them to reach
     * the cloud service.
     */
    public AAIClient(Context context, int appId, int projectId, String secretId, String secretKey, String token) {
    }

    /** Runs on its own thread: records until the source ends, stop or cancel, then recognizes. */
    public void startAudioRecognize(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                                    AudioRecognizeStateListener stateListener, AudioRecognizeConfiguration configuration) {
        stopped = false;
        cancelled = false;
        new Thread(() -> run(request, resultListener, stateListener), "aai-recognize").start();
    }

    public void stopAudioRecognize() {
        stopped = true;
    }

    public void cancelAudioRecognize() {
        cancelled = true;
    }

    public void release() {
        cancelled = true;
    }

    private void run(AudioRecognizeRequest request, AudioRecognizeResultListener resultListener,
                     AudioRecognizeStateListener stateListener) {
        PcmAudioDataSource source = request.dataSource;
        try {
            source.start();
        } catch (ClientException e) {
            resultListener.onFailure(request, e, null, null);
            return;
        }
        stateListener.onStartRecord(request);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        short[] buffer = new short[1600];
        try {
            int n;
            while (!stopped && !cancelled && (n = source.read(buffer, buffer.length)) >= 0) {
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    pcm.write(buffer[i] & 0xff);
                    pcm.write((buffer[i] >> 8) & 0xff);
                    sum += (double) buffer[i] * buffer[i];
                }
                if (n > 0) stateListener.onVoiceVolume(request, (int) (10 * Math.log10(1 + sum / n)));
            }
        } finally {
            source.stop();
        }
        stateListener.onStopRecord(request);
        if (cancelled) return;
        List<String> utterances;
        try {
            utterances = recognize(pcm.toByteArray());
        } catch (Exception e) {
            resultListener.onFailure(request, null, new ServerException("recognition failed: " + e.getMessage()), null);
            return;
        }
        if (cancelled) return;
        // Results arrive only as whole utterances after recording ends, and onSliceSuccess is
        // never called, unlike the cloud SDK, which reports partial results while audio streams.
        for (int i = 0; i < utterances.size(); i++) {
            resultListener.onSegmentSuccess(request, new AudioRecognizeResult(utterances.get(i)), i);
        }
        resultListener.onSuccess(request, String.join(" ", utterances));
    }

    private static List<String> recognize(byte[] pcm) throws Exception {
        File raw = File.createTempFile("aai", ".raw");
        try {
            Files.write(raw.toPath(), pcm);
            // The request's engineModelType is ignored, and pocketsphinx always uses its en-us
            // model, whereas the real SDK uses the engine that field names.
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(), "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IllegalStateException("pocketsphinx_continuous exit " + process.exitValue());
            List<String> utterances = new ArrayList<>();
            for (String line : out.split("\n")) {
                if (!line.trim().isEmpty()) utterances.add(line.trim());
            }
            return utterances;
        } finally {
            raw.delete();
        }
    }
}
