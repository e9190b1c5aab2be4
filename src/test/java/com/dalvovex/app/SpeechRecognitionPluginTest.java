/*
 * Tests the SpeechRecognition plugin against Robolectric's ShadowSpeechRecognizer, firing the
 * recognizer callbacks by hand and reading events through WebFrontEnd listeners. Most cases first
 * register a recognition service in the package manager. The cases cover the intent extras,
 * partial and then final results, continuous restarts with busy and network errors retried at most
 * five times, stop reaching a recognizer that was restarted but is not yet ready, and the
 * no_recognizer path when no recognizer can be found at all.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerProxy;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionPluginTest {

    /** The device's speech service, played by the host. */
    private static void installRecognitionService() {
        // Any package and class names do here. What matters is the intent filter for
        // RecognitionService.SERVICE_INTERFACE, the action by which recognition services are
        // looked up.
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.RecognizerService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The platform's recognizer, which also tells whether stopListening reached it. */
    @Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false)
    public static class StoppableSpeechRecognizer extends ShadowSpeechRecognizerProxy {
        boolean stopped;

        @Implementation
        protected void stopListening() {
            stopped = true;
        }
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Always the newest recognizer, because the plugin creates a new one on each restart and
        // callbacks must reach the current one.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Builds a results bundle the way the platform delivers one: a string list under
     * RESULTS_RECOGNITION.
     */
    private static Bundle matches(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    private static String state(WebFrontEnd app, String listener) throws Exception {
        // Each stateChange event answers the listener's callback id, and this takes the next one
        // in arrival order.
        return app.awaitData(listener).getString("state");
    }

    @Test
    public void startListensAndGivesPartialThenFinalResults() throws Exception {
        installRecognitionService();
        WebFrontEnd app = WebFrontEnd.start();
        assertTrue(app.awaitData(app.call("SpeechRecognition", "isAvailable", "{}")).getBoolean("available"));
        String states = app.listen("SpeechRecognition", "stateChange");
        String results = app.listen("SpeechRecognition", "result");

        app.awaitData(app.call("SpeechRecognition", "start",
            "{\"language\":\"en-US\",\"partialResults\":true,\"continuous\":false}"));
        // The language and partialResults options reach the recognizer intent as extras, and the
        // plugin asks for exactly one result.
        Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        // onReadyForSpeech is what moves the state to listening.
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals("listening", state(app, states));
        // A partial result arrives on the result listener with isFinal false.
        recognizer().triggerOnPartialResults(matches("go for"));
        JSONObject partial = app.awaitData(results);
        assertEquals("go for", partial.getString("transcript"));
        assertFalse(partial.getBoolean("isFinal"));
        // With continuous false, the final result comes with isFinal true and the state returns to
        // idle.
        recognizer().triggerOnResults(matches("go forward"));
        JSONObject result = app.awaitData(results);
        assertEquals("go forward", result.getString("transcript"));
        assertTrue(result.getBoolean("isFinal"));
        assertEquals("idle", state(app, states));
    }

    @Test
    public void continuousModeRestartsAndRetriesBusyAndNetworkErrorsAtMostFiveTimes() throws Exception {
        installRecognitionService();
        WebFrontEnd app = WebFrontEnd.start();
        String states = app.listen("SpeechRecognition", "stateChange");
        app.awaitData(app.call("SpeechRecognition", "start", "{\"continuous\":true}"));

        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // In continuous mode a final result makes the plugin start again on a new recognizer;
        // idle() runs the main looper so that restart happens.
        recognizer().triggerOnResults(matches("one"));
        app.idle();
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(first, second);
        // ERROR_NO_MATCH also restarts once the looper runs, with no clock advance needed.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        app.idle();
        assertNotSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // Busy and network errors alternate over five tries. Each retry waits 250 ms, so the
        // recognizer is still the same after 249 ms and is new after 250.
        for (int retry = 1; retry <= 5; retry++) {
            SpeechRecognizer busy = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            recognizer().triggerOnError(retry % 2 == 0 ? SpeechRecognizer.ERROR_NETWORK : SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
            app.advance(249);
            assertSame(busy, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
            app.advance(1);
            assertNotSame(busy, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        }
        // The retries send no state change, so the web side sees none of them.
        assertNull(app.take(states));
        // A sixth busy error passes the limit of five, and the session ends in state error.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        assertEquals("error", state(app, states));

        // Cancel after the error still resolves and reports idle.
        app.awaitData(app.call("SpeechRecognition", "cancel", "{}"));
        assertEquals("idle", state(app, states));
    }

    @Test
    @Config(shadows = StoppableSpeechRecognizer.class)
    public void stopReachesARecognizerRestartedButNotYetReady() throws Exception {
        installRecognitionService();
        WebFrontEnd app = WebFrontEnd.start();
        String states = app.listen("SpeechRecognition", "stateChange");
        app.awaitData(app.call("SpeechRecognition", "start", "{}"));
        recognizer().triggerOnResults(matches("one"));
        app.idle();

        app.awaitData(app.call("SpeechRecognition", "stop", "{}"));
        StoppableSpeechRecognizer restarted = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertTrue(restarted.stopped);
        // A result arriving after stop ends the session in idle, and no further recognizer is
        // created, so the latest is still the stopped one.
        restarted.triggerOnResults(matches("two"));
        assertEquals("idle", state(app, states));
        assertSame(restarted, recognizer());
    }

    @Test
    public void withoutARecognitionServiceStartRejectsNoRecognizer() throws Exception {
        // No service is installed and on-device recognition is switched off, so the plugin finds
        // no recognizer at all.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        WebFrontEnd app = WebFrontEnd.start();
        assertFalse(app.awaitData(app.call("SpeechRecognition", "isAvailable", "{}")).getBoolean("available"));
        String errors = app.listen("SpeechRecognition", "error");
        String start = app.call("SpeechRecognition", "start", "{}");
        // start both emits an error event and rejects the call, each with no_recognizer.
        assertEquals("no_recognizer", app.awaitData(errors).getString("error"));
        assertEquals("no_recognizer", app.awaitError(start).getString("code"));
    }
}
