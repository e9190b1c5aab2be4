/*
 * Connects the Android speech recognizer to a Capacitor web layer: it offers start, stop, cancel
 * and an availability check, and reports progress as stateChange, result, rmsChanged and error
 * events. start stores its options in fields, then on the UI thread builds a fresh recognizer and
 * listener through startRecognizerInternal. In continuous mode the listener callbacks call
 * startRecognizerInternal again after a final result or a retriable error. stop, cancel and
 * teardown set userStopped, and each restart path checks it first. The recognizer is chosen from
 * the default service, then an explicit service component, then the on-device recognizer.
 */
package com.dalvovex.app;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * RECORD_AUDIO is declared under the alias microphone, but start does not check it; a missing
 * grant shows up later as the permission_denied state from onError.
 */
@CapacitorPlugin(
    name = "SpeechRecognition",
    permissions = {
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        )
    }
)
public class SpeechRecognitionPlugin extends Plugin {

    private static final String TAG = "SpeechRecPlugin";
    // Retry policy for BUSY / CLIENT / AUDIO / NETWORK errors in continuous mode.
    private static final long BUSY_RETRY_DELAY_MS = 250;
    // With the 250 ms delay, five retries add up to about 1.25 s of waiting before a run of busy,
    // audio or network errors ends in the error state.
    private static final int MAX_BUSY_RETRIES = 5;

    // Holds at most one instance, replaced on every start or restart; it is null when no route
    // could create one or after destroyRecognizer.
    private SpeechRecognizer speechRecognizer;
    // Set true in onReadyForSpeech and false on error, final result, stop, cancel and destroy.
    private boolean isListening = false;
    // This field and the next are kept so that automatic restarts reuse the options of the last
    // start call.
    private String currentLanguage = "zh-CN";
    private boolean currentPartialResults = true;
    private boolean continuousMode = false;
    // volatile because start, stop and cancel write it on the plugin call thread, while listener
    // callbacks and the delayed retry read it on the UI thread.
    private volatile boolean userStopped = false;
    // Set by createBestAvailableRecognizer and read when the intent is built, to add the offline
    // preference only on the on-device route.
    private boolean useOnDeviceRecognizer = false;
    // Counts delayed retries since the last start call or final result; immediate restarts after
    // NO_MATCH or SPEECH_TIMEOUT leave it unchanged.
    private int busyRetryCount = 0;

    @PluginMethod
    public void start(PluginCall call) {
        currentLanguage = call.getString("language", "zh-CN");
        currentPartialResults = call.getBoolean("partialResults", true);
        // The continuous option defaults to true here, even though the field starts as false.
        continuousMode = call.getBoolean("continuous", true);
        // Both are reset before the work is posted, so a new start clears the userStopped flag and
        // retry count left by an earlier session.
        userStopped = false;
        busyRetryCount = 0;

        // SpeechRecognizer must be created and driven from the main thread, so all recognizer work
        // is posted there.
        getActivity().runOnUiThread(() -> {
            try {
                startRecognizerInternal();
                call.resolve();
            } catch (NoRecognizerException e) {
                // The error event with code -1 was already sent inside startRecognizerInternal;
                // the call is rejected with that same code.
                call.reject("no_recognizer", "no_recognizer");
            } catch (Exception e) {
                Log.e(TAG, "start failed", e);
                call.reject("Failed to start speech recognition: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Set before posting, so a result or error callback that runs before the posted block sees
        // the stop and does not restart.
        userStopped = true;
        getActivity().runOnUiThread(() -> {
            // stop emits no state itself. After stopListening the final onResults or onError
            // reports the state, and with userStopped set no restart follows. A recognizer that is
            // not ready yet is stopped too.
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
            }
            isListening = false;
            call.resolve();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        userStopped = true;
        getActivity().runOnUiThread(() -> {
            if (speechRecognizer != null) {
                speechRecognizer.cancel();
            }
            isListening = false;
            // Unlike stop, cancel reports idle itself rather than relying on a later callback.
            emitState("idle");
            call.resolve();
        });
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        boolean standard = SpeechRecognizer.isRecognitionAvailable(getContext());
        boolean onDevice = false;
        // isOnDeviceRecognitionAvailable exists only from API level 31, and a throw from it is
        // treated as not available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
            } catch (Throwable t) {
                Log.w(TAG, "isOnDeviceRecognitionAvailable threw", t);
            }
        }
        // True when either route is present, which matches the two outer routes that
        // createBestAvailableRecognizer tries.
        boolean avail = standard || onDevice;
        Log.i(TAG, "isAvailable: standard=" + standard + " onDevice=" + onDevice + " → " + avail);

        JSObject ret = new JSObject();
        ret.put("available", avail);
        ret.put("standardAvailable", standard);
        ret.put("onDeviceAvailable", onDevice);
        call.resolve(ret);
    }

    private void startRecognizerInternal() {
        // The previous instance is cancelled and destroyed first, so a restart never leaves two
        // recognizers listening.
        destroyRecognizer();

        // Prefer the standard SpeechRecognizer first; on-device is only a fallback.
        speechRecognizer = createBestAvailableRecognizer();

        if (speechRecognizer != null) {
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    // isListening becomes true only once the recognizer is ready.
                    isListening = true;
                    emitState("listening");
                }

                @Override
                public void onBeginningOfSpeech() {}

                @Override
                public void onRmsChanged(float rmsdB) {
                    JSObject data = new JSObject();
                    data.put("rmsdB", rmsdB);
                    notifyListeners("rmsChanged", data);
                }

                @Override
                public void onBufferReceived(byte[] buffer) {}

                @Override
                public void onEndOfSpeech() {
                    // processing covers the gap between end of speech and the final onResults or
                    // onError.
                    emitState("processing");
                }

                @Override
                public void onError(int error) {
                    isListening = false;

                    String errorName = errorCodeToString(error);
                    Log.w(TAG, "onError: " + error + " (" + errorName + ")");

                    JSObject data = new JSObject();
                    data.put("error", errorName);
                    data.put("errorCode", error);
                    notifyListeners("error", data);

                    // ERROR_NETWORK_TIMEOUT (1), ERROR_NETWORK (2), ERROR_AUDIO (3), ERROR_CLIENT (5),
                    // ERROR_RECOGNIZER_BUSY (8) get a delayed retry in continuous mode, up to
                    // MAX_BUSY_RETRIES times, as a network failure repeats at once.
                    boolean busyAudioOrNetwork = error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                        || error == SpeechRecognizer.ERROR_CLIENT
                        || error == SpeechRecognizer.ERROR_AUDIO
                        || error == SpeechRecognizer.ERROR_NETWORK
                        || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT;

                    // NO_MATCH and SPEECH_TIMEOUT are not in the busy set, so the two restart
                    // branches never overlap; after a stop, or in single-shot mode, every error
                    // falls through to the permission or error state.
                    if (!userStopped && continuousMode && isRecoverableError(error)) {
                        // Recoverable errors (NO_MATCH, SPEECH_TIMEOUT) — restart immediately.
                        Log.i(TAG, "continuous mode: auto-restart after error " + error);
                        getActivity().runOnUiThread(() -> {
                            try {
                                startRecognizerInternal();
                            } catch (Exception e) {
                                Log.e(TAG, "auto-restart failed", e);
                                emitState("error");
                            }
                        });
                    } else if (!userStopped && continuousMode && busyAudioOrNetwork && busyRetryCount < MAX_BUSY_RETRIES) {
                        // Back off before retrying.
                        busyRetryCount++;
                        Log.i(TAG, "continuous mode: delayed retry #" + busyRetryCount + " after busy/audio/network error " + error);
                        // The retry runs on the UI thread 250 ms later and checks userStopped
                        // again, since stop may arrive during the delay. For example, on a sixth
                        // busy error in a row the count is already 5, 5 < 5 is false, and the
                        // error state is emitted.
                        getActivity().getWindow().getDecorView().postDelayed(() -> {
                            if (userStopped) return;
                            try {
                                startRecognizerInternal();
                            } catch (Exception e) {
                                Log.e(TAG, "delayed retry failed", e);
                                emitState("error");
                            }
                        }, BUSY_RETRY_DELAY_MS);
                    } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        emitState("permission_denied");
                    } else {
                        emitState("error");
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    isListening = false;

                    // Reset the busy retry counter on any final result.
                    busyRetryCount = 0;

                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // With no matches the transcript is an empty string, and it is still sent as a
                    // final result so the web side sees the turn end.
                    String transcript = (matches != null && !matches.isEmpty()) ? matches.get(0) : "";

                    JSObject data = new JSObject();
                    data.put("transcript", transcript);
                    data.put("isFinal", true);
                    notifyListeners("result", data);

                    if (!userStopped && continuousMode) {
                        // Continuous mode: auto-restart after final result
                        Log.i(TAG, "continuous mode: auto-restart after final result");
                        getActivity().runOnUiThread(() -> {
                            try {
                                startRecognizerInternal();
                            } catch (Exception e) {
                                Log.e(TAG, "auto-restart failed", e);
                                emitState("error");
                            }
                        });
                    } else {
                        // In single-shot mode, or after stop, this is where the idle state is
                        // reported.
                        emitState("idle");
                    }
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                    ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Empty partial results are dropped, whereas an empty final result is still
                    // sent.
                    if (matches != null && !matches.isEmpty()) {
                        String transcript = matches.get(0);
                        if (transcript != null && !transcript.isEmpty()) {
                            JSObject data = new JSObject();
                            data.put("transcript", transcript);
                            data.put("isFinal", false);
                            notifyListeners("result", data);
                        }
                    }
                }

                @Override
                public void onEvent(int eventType, Bundle params) {}
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, currentLanguage);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, currentPartialResults);
            // Only one alternative is requested, which matches the callbacks reading index 0.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Requested minimum listening and silence durations.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 10000);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000);
            // Identify the calling package to the recognition service.
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
            // The offline preference is added only when the on-device recognizer was chosen and
            // the API level supports it.
            if (useOnDeviceRecognizer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            }

            // Results and state changes come back only through the listener set above.
            speechRecognizer.startListening(intent);
        } else {
            // The error event is sent before the throw. start turns the exception into a
            // rejection, and the restart paths catch it and emit the error state.
            Log.e(TAG, "no SpeechRecognizer could be created");
            JSObject data = new JSObject();
            data.put("error", "no_recognizer");
            data.put("errorCode", -1);
            notifyListeners("error", data);
            throw new NoRecognizerException();
        }
    }

    /**
     * Picks the best SpeechRecognizer the device actually has — prefers the standard
     * RecognitionService and only falls back to createOnDeviceSpeechRecognizer when
     * the standard route yields nothing.
     *
     * Returns null if neither is available.
     */
    private SpeechRecognizer createBestAvailableRecognizer() {
        // Reset on every call, so an on-device choice from an earlier restart does not carry over
        // to a standard recognizer.
        useOnDeviceRecognizer = false;

        // 1. Default — lets Android pick the system default RecognitionService.
        if (SpeechRecognizer.isRecognitionAvailable(getContext())) {
            try {
                Log.i(TAG, "createSpeechRecognizer (default)");
                SpeechRecognizer rec = SpeechRecognizer.createSpeechRecognizer(getContext());
                if (rec != null) return rec;
            } catch (Throwable t) {
                Log.w(TAG, "default createSpeechRecognizer failed", t);
            }
            // 2. Try an explicit RecognitionService component.
            try {
                // Reached only when default creation threw or returned null.
                ComponentName preferred = pickPreferredRecognitionService();
                if (preferred != null) {
                    Log.i(TAG, "createSpeechRecognizer with explicit component: " + preferred);
                    SpeechRecognizer rec = SpeechRecognizer.createSpeechRecognizer(getContext(), preferred);
                    if (rec != null) return rec;
                }
            } catch (Throwable t) {
                Log.w(TAG, "createSpeechRecognizer with component failed", t);
            }
        }

        // 3. Last resort: Android 12+ on-device recognizer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                if (SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
                    Log.i(TAG, "createOnDeviceSpeechRecognizer fallback");
                    useOnDeviceRecognizer = true;
                    return SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
                }
            } catch (Throwable t) {
                Log.w(TAG, "createOnDeviceSpeechRecognizer failed", t);
            }
        }
        return null;
    }

    private ComponentName pickPreferredRecognitionService() {
        try {
            PackageManager pm = getContext().getPackageManager();
            Intent svcIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
            // Lists the installed services that handle the RecognitionService interface.
            List<ResolveInfo> results = pm.queryIntentServices(svcIntent, 0);
            if (results == null || results.isEmpty()) return null;
            // Prefer Google's Quick Search Box Voice Search service when present.
            ResolveInfo preferred = null;
            for (ResolveInfo r : results) {
                if (r.serviceInfo != null && "com.google.android.googlequicksearchbox".equals(r.serviceInfo.packageName)) {
                    preferred = r;
                    break;
                }
            }
            // With no match on that fixed package name, the first resolved service is used.
            if (preferred == null) preferred = results.get(0);
            if (preferred.serviceInfo == null) return null;
            return new ComponentName(preferred.serviceInfo.packageName, preferred.serviceInfo.name);
        } catch (Throwable t) {
            Log.w(TAG, "pickPreferredRecognitionService failed", t);
            return null;
        }
    }

    private void destroyRecognizer() {
        if (speechRecognizer != null) {
            try {
                // Listening is cancelled before destroy; the field is cleared below even if either
                // call throws.
                speechRecognizer.cancel();
                speechRecognizer.destroy();
            } catch (Exception e) {
                Log.w(TAG, "destroyRecognizer error", e);
            }
            speechRecognizer = null;
        }
        isListening = false;
    }

    // States sent by this class are listening, processing, idle, error and permission_denied.
    private void emitState(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("stateChange", data);
    }

    // Maps platform codes to names for the error event. For example, ERROR_RECOGNIZER_BUSY becomes
    // busy, and an unlisted code such as 99 becomes unknown_99.
    private String errorCodeToString(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "audio";
            case SpeechRecognizer.ERROR_CLIENT: return "client";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "permission_denied";
            case SpeechRecognizer.ERROR_NETWORK: return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network_timeout";
            case SpeechRecognizer.ERROR_NO_MATCH: return "no_match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
            case SpeechRecognizer.ERROR_SERVER: return "server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "speech_timeout";
            default: return "unknown_" + error;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // userStopped is set first, so a delayed retry still pending returns without building a
        // new recognizer.
        userStopped = true;
        destroyRecognizer();
    }

    // These two errors restart at once in continuous mode and are not counted against
    // MAX_BUSY_RETRIES.
    private boolean isRecoverableError(int error) {
        return error == SpeechRecognizer.ERROR_NO_MATCH
            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
    }

    // Unchecked, so it passes out of startRecognizerInternal without a throws clause; start
    // catches it separately to reject with the no_recognizer code.
    private static class NoRecognizerException extends RuntimeException {
        NoRecognizerException() { super("no_recognizer"); }
    }
}
