/*
 * Exposes Tencent cloud speech recognition to the web layer as a Capacitor plugin. start fetches
 * temporary credentials over HTTP, builds an AAIClient that records from the microphone, and
 * reports progress as "result", "stateChange", "rmsChanged" and "error" events. start, stop and
 * cancel each queue their work on one single-thread executor, so they run in the order they were
 * called. The shared state is the current client in aaiClient, the running flag and the engine
 * model type. The SDK listeners check this state to tell the current session apart from one that a
 * newer start replaced.
 */
package com.dalvovex.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.dalvovex.app.asr.TencentAsrAudioRecordDataSource;
import com.tencent.aai.AAIClient;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ServerException;
import com.tencent.aai.listener.AudioRecognizeResultListener;
import com.tencent.aai.listener.AudioRecognizeStateListener;
import com.tencent.aai.model.AudioRecognizeConfiguration;
import com.tencent.aai.model.AudioRecognizeRequest;
import com.tencent.aai.model.AudioRecognizeResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "TencentAsr",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class TencentAsrPlugin extends Plugin {
    private static final String TAG = "TencentAsrPlugin";
    // Used when a call passes no credentialsEndpoint, or one that is blank after trimming.
    private static final String DEFAULT_ENDPOINT = "https://asr-credentials.example/api/asr/tencent/credentials";

    // With a single worker thread, a stop queued right after a start only runs once that start has
    // fetched credentials and started recognition.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Volatile because it is written on the executor thread and read by the SDK listener
    // callbacks.
    private volatile boolean running = false;
    // The client of the current session, or null when there is none. The result listeners compare
    // their own client with this field to detect stale sessions.
    private AAIClient aaiClient;
    // start first sets this from the call, and then fetchCredentials may overwrite it. For
    // example, a call with "16k_en" and a response with "model":"8k_zh" builds the request with
    // 8k_zh.
    private String engineModelType = "16k_zh";

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // This only checks the permission and never requests it. If it is not granted, "prompt" is
        // reported, while available is always true.
        boolean granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        ret.put("available", true);
        ret.put("requiresCredentials", true);
        ret.put("microphone", granted ? "granted" : "prompt");
        call.resolve(ret);
    }

    @PluginMethod
    public void start(PluginCall call) {
        final String endpoint = call.getString("credentialsEndpoint", DEFAULT_ENDPOINT);
        // Falls back to the "authorization" key, and then to an empty string, which sends no
        // Authorization header.
        final String authToken = call.getString("authToken", call.getString("authorization", ""));
        engineModelType = call.getString("engineModelType", "16k_zh");
        // getBoolean can return null, and Boolean.TRUE.equals turns that into false.
        final boolean enableAEC = Boolean.TRUE.equals(call.getBoolean("enableAEC", false));

        // The credential fetch does blocking network I/O, so the whole start runs on the executor
        // and not on the calling thread.
        executor.execute(() -> {
            AAIClient client = null;
            try {
                TencentAsrCredentials creds = fetchCredentials(endpoint, authToken);
                // Only appId, secretId and secretKey are required, so a missing projectId or token
                // still counts as usable.
                if (!creds.isUsable()) {
                    reject(call, "ASR_CREDENTIALS_UNAVAILABLE", "Tencent ASR temporary credentials unavailable");
                    return;
                }
                
                TencentAsrAudioRecordDataSource dataSource = new TencentAsrAudioRecordDataSource(getContext());
                dataSource.setEnableAEC(enableAEC);
                
                // A session still running from an earlier start is cancelled and freed before its
                // client is replaced.
                if (running && aaiClient != null) {
                    aaiClient.cancelAudioRecognize();
                    releaseClient();
                }
                // The client is stored in both variables so the catch block can tell whether this
                // start got far enough to create one. A null token is passed as an empty string.
                aaiClient = client = new AAIClient(
                    getContext(),
                    creds.appId,
                    creds.projectId,
                    creds.secretId,
                    creds.secretKey,
                    creds.token == null ? "" : creds.token
                );
                
                AudioRecognizeRequest request = new AudioRecognizeRequest.Builder()
                    .pcmAudioDataSource(dataSource)
                    .setEngineModelType(engineModelType)
                    .setFilterDirty(0)
                    .setFilterModal(0)
                    .setFilterPunc(0)
                    .setConvert_num_mode(1)
                    .setNeedvad(1)
                    .build();
                
                AudioRecognizeConfiguration configuration = new AudioRecognizeConfiguration.Builder()
                    .setSilentDetectTimeOut(false)
                    .audioFlowSilenceTimeOut(5000)
                    .minVolumeCallbackTime(80)
                    .isCompress(true)
                    .build();

                // Set before startAudioRecognize, so the web layer sees "listening" even before
                // the SDK reports that recording has begun.
                running = true;
                emitState("listening");

                aaiClient.startAudioRecognize(request, resultListener(client), stateListener(), configuration);
                // The call resolves once recognition is launched, and the transcripts arrive later
                // as events.
                call.resolve();
            } catch (Throwable t) {
                Log.w(TAG, "start failed", t);
                // A client made by this start is freed, and a "listening" state it sent is ended.
                if (client != null) {
                    releaseClient();
                    if (running) {
                        running = false;
                        emitState("error");
                    }
                }
                // The error code depends on the message text. For example, "credentials endpoint
                // HTTP 401" maps to ASR_CREDENTIALS_UNAVAILABLE, and any other text maps to
                // TENCENT_ASR_START_FAILED.
                String message = safeMessage(t);
                reject(call, message.contains("credentials") ? "ASR_CREDENTIALS_UNAVAILABLE" : "TENCENT_ASR_START_FAILED", message);
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        executor.execute(() -> {
            try {
                // Cleared before stopping, so onStopRecord emits "processing". The client is kept,
                // because onSuccess or onFailure must still deliver the final text and release it.
                running = false;
                AAIClient client = aaiClient;
                if (client != null) {
                    client.stopAudioRecognize();
                }
                // Emitted even when no client exists.
                emitState("processing");
                call.resolve();
            } catch (Throwable t) {
                call.reject(safeMessage(t), "TENCENT_ASR_STOP_FAILED");
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        executor.execute(() -> {
            try {
                // Unlike stop, this releases the client at once and goes straight to "idle". Any
                // later callback from that client then sees aaiClient as null and only frees its
                // own client.
                running = false;
                AAIClient client = aaiClient;
                if (client != null) {
                    client.cancelAudioRecognize();
                }
                releaseClient();
                emitState("idle");
                call.resolve();
            } catch (Throwable t) {
                call.reject(safeMessage(t), "TENCENT_ASR_CANCEL_FAILED");
            }
        });
    }

    // Each listener is bound to the client made by its own start. Comparing that client with
    // aaiClient tells whether the session is still the current one.
    private AudioRecognizeResultListener resultListener(final AAIClient client) {
        return new AudioRecognizeResultListener() {
            @Override
            public void onSliceSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq) {
                // Slice results are sent as partial text (isFinal false) and segment results as
                // final text. A null result becomes an empty string, which emitResult drops.
                emitResult(result == null ? "" : result.getText(), false);
            }

            @Override
            public void onSegmentSuccess(AudioRecognizeRequest request, AudioRecognizeResult result, int seq) {
                emitResult(result == null ? "" : result.getText(), true);
            }

            @Override
            public void onSuccess(AudioRecognizeRequest request, String result) {
                // Blank overall text is skipped, but the session still ends below.
                if (result != null && !result.trim().isEmpty()) {
                    emitResult(result, true);
                }
                // A late result of a session that a newer start replaced frees only its own client
                // and leaves the newer session's state alone.
                if (client != aaiClient) {
                    client.release();
                    return;
                }
                running = false;
                emitState("idle");
                releaseClient();
            }

            @Override
            public void onFailure(AudioRecognizeRequest request, ClientException clientException, ServerException serverException, String response) {
                // A failure from a replaced session is also kept from touching the running flag or
                // sending events.
                if (client != aaiClient) {
                    client.release();
                    return;
                }
                running = false;
                JSObject error = new JSObject();
                // The client exception is preferred over the server exception, and errorCode is
                // always -1. If both are null, safeMessage gives "Tencent ASR error".
                error.put("error", safeMessage(clientException != null ? clientException : serverException));
                error.put("errorCode", -1);
                notifyListeners("error", error);
                emitState("error");
                releaseClient();
            }
        };
    }

    private AudioRecognizeStateListener stateListener() {
        return new AudioRecognizeStateListener() {
            @Override
            public void onStartRecord(AudioRecognizeRequest request) {
                emitState("listening");
            }

            @Override
            public void onStopRecord(AudioRecognizeRequest request) {
                // "processing" is emitted only after stop or cancel has cleared running. If
                // recording stops while a session is still running, no state is sent.
                if (!running) emitState("processing");
            }

            @Override
            public void onVoiceVolume(AudioRecognizeRequest request, int volumeDb) {
                JSObject payload = new JSObject();
                payload.put("rmsdB", volumeDb);
                notifyListeners("rmsChanged", payload);
            }

            @Override
            public void onVoiceDb(float db) {
                JSObject payload = new JSObject();
                payload.put("rmsdB", db);
                notifyListeners("rmsChanged", payload);
            }

            @Override
            public void onNextAudioData(short[] pcmBuffer, int length) {
                // Not used
            }

            @Override
            public void onSilentDetectTimeOut() {
                emitState("processing");
            }
        };
    }

    private TencentAsrCredentials fetchCredentials(String endpoint, String authToken) throws Exception {
        // A null or blank endpoint falls back to the default, and any other endpoint is trimmed.
        String targetEndpoint = endpoint == null || endpoint.trim().isEmpty() ? DEFAULT_ENDPOINT : endpoint.trim();
        URL url = new URL(targetEndpoint);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        connection.setRequestProperty("Accept", "application/json");
        if (authToken != null && !authToken.trim().isEmpty()) {
            String token = authToken.trim();
            // Adds the prefix only if it is missing. For example, "abc" becomes "Bearer abc",
            // while "Bearer abc" is kept as it is.
            connection.setRequestProperty("Authorization", token.startsWith("Bearer ") ? token : "Bearer " + token);
        }

        int status = connection.getResponseCode();
        // For a non-2xx status the error stream is read instead, and it may be null. The thrown
        // message contains "credentials", which start maps to ASR_CREDENTIALS_UNAVAILABLE.
        String responseBody = readAll(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
        connection.disconnect();
        if (status < 200 || status >= 300) {
            throw new RuntimeException("credentials endpoint HTTP " + status);
        }

        // Accepts both a wrapped {"data":{...}} body and a flat object. A body that is not JSON
        // throws, and start reports that as a start failure.
        JSONObject root = new JSONObject(responseBody);
        JSONObject data = root.optJSONObject("data");
        JSONObject item = data != null ? data : root;
        TencentAsrCredentials credentials = new TencentAsrCredentials();
        // Tries "appId", then "appid", then falls back to 0, and 0 makes isUsable false.
        credentials.appId = item.optInt("appId", item.optInt("appid", 0));
        credentials.projectId = item.optInt("projectId", 0);
        credentials.secretId = first(item, "secretId", "tmpSecretId", "temporarySecretId");
        credentials.secretKey = first(item, "secretKey", "tmpSecretKey", "temporarySecretKey");
        credentials.token = first(item, "token", "sessionToken");
        // Changes the plugin-wide engineModelType, but only when the response names a model.
        String model = first(item, "engineModelType", "engine", "model");
        if (model != null && !model.isEmpty()) engineModelType = model;
        return credentials;
    }

    // Returns the first value that is not blank, trimmed, in the order the names are given. For
    // example, with names ("token", "sessionToken") and only sessionToken " x ", it returns "x".
    // If none matches, it returns "".
    private static String first(JSONObject item, String... names) {
        for (String name : names) {
            String value = item.optString(name, "");
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    // A null stream gives an empty string. Lines are joined without separators, which is harmless
    // for a JSON body.
    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
        }
        reader.close();
        return out.toString();
    }

    // Whitespace-only transcripts are never sent.
    private void emitResult(String transcript, boolean isFinal) {
        if (transcript == null || transcript.trim().isEmpty()) return;
        JSObject payload = new JSObject();
        payload.put("transcript", transcript);
        payload.put("isFinal", isFinal);
        notifyListeners("result", payload);
    }

    private void emitState(String state) {
        JSObject payload = new JSObject();
        payload.put("state", state);
        notifyListeners("stateChange", payload);
    }

    // Rejects with the given code and message, and adds provider "tencent_asr" as error data.
    private void reject(PluginCall call, String code, String message) {
        JSObject error = new JSObject();
        error.put("provider", "tencent_asr");
        call.reject(message, code, error);
    }

    // A null throwable gives a generic text, and a blank message falls back to the class name.
    // Masking turns "token=abc def" into "token=*** def", and "secretKey=abc" into
    // "secretKey=***", because "Key=" matches too.
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) return "Tencent ASR error";
        String message = throwable.getMessage();
        if (message == null || message.trim().isEmpty()) message = throwable.getClass().getSimpleName();
        // Mask credential values that may appear in error messages
        return message.replaceAll("(?i)(secret|token|key)=([^,\\s]+)", "$1=***");
    }
    
    // A failure while releasing is swallowed, and the field is still cleared, so the next start
    // begins without a client.
    private void releaseClient() {
        try {
            AAIClient client = aaiClient;
            if (client != null) {
                client.release();
            }
        } catch (Throwable t) {
            // Ignore
        }
        aaiClient = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared first so a late onStopRecord reports "processing". The client is then cancelled
        // and released, and the executor is shut down.
        running = false;
        try {
            AAIClient client = aaiClient;
            if (client != null) {
                client.cancelAudioRecognize();
            }
        } catch (Throwable t) {
            // Ignored
        }
        releaseClient();
        executor.shutdownNow();
    }

    // Holds the fields read from the credentials response, and isUsable decides whether start may
    // go on.
    private static class TencentAsrCredentials {
        int appId;
        int projectId;
        String secretId;
        String secretKey;
        String token;

        boolean isUsable() {
            return appId > 0 && secretId != null && !secretId.isEmpty() && secretKey != null && !secretKey.isEmpty();
        }
    }
}
