/*
 * Tests the TencentAsr plugin with two local parts: an HTTP server on this machine answering the
 * credentials request, and a ShadowAudioRecord source that plays a raw speech recording and then
 * real-time silence. The tests check several things. The caller's authorization reaches the
 * endpoint, and the recording is recognized until stop. A stopped session's late result still
 * arrives without disturbing the next session, and a second start ends the first recognizer
 * thread. Credentials are read under either field naming and rejected when fields are missing. The
 * audio data source allows only one started recorder at a time. Tests wait on spoken, the
 * credentials list and recognizer threads to keep sessions ordered.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvovex.app.asr.TencentAsrAudioRecordDataSource;
import com.sun.net.httpserver.HttpServer;
import com.tencent.aai.exception.ClientException;
import com.tencent.aai.exception.ClientExceptionType;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TencentAsrPluginTest {
    private HttpServer server;
    /** The endpoint's answer: usable credentials unless a test sets another. */
    private int status = 200;
    /**
     * The nested form, with appId, secretId, secretKey and token under data; another test shows a
     * flat form with other field names is also accepted.
     */
    private String body = "{\"data\":{\"appId\":1300000000,\"secretId\":\"sid\",\"secretKey\":\"skey\",\"token\":\"tok\"}}";
    /**
     * Method and Authorization header of each request, in arrival order, so a test can check what
     * the plugin sent.
     */
    private final List<String> authorizations = new ArrayList<>();
    /** Counts down once the microphone has given all of goforward.raw. */
    private final CountDownLatch spoken = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // The app's credentials endpoint, on this machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Status and body are read when each request arrives, so a test can change them between
        // one start and the next.
        server.createContext("/credentials", exchange -> {
            authorizations.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        // The microphone: "go forward ten meters", then silence in real time.
        ShortBuffer speech = ByteBuffer.wrap(Files.readAllBytes(Paths.get("/usr/share/pocketsphinx/test/data/goforward.raw")))
            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The shadow AudioRecord pulls samples from this source. It first hands out the
        // little-endian 16-bit recording; once that is used up, each read counts down spoken,
        // sleeps, and returns a buffer of zeros.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // n is 0 only after the whole recording has been given out.
                int n = Math.min(size, speech.remaining());
                speech.get(data, offset, n);
                if (n > 0) return n;
                spoken.countDown();
                try {
                    // size/16 ms is the length of size samples at 16 samples per millisecond, so
                    // 160 samples sleep 10 ms and silence arrives at the pace of a 16 kHz
                    // microphone.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the stream with -1.
                    return -1;
                }
                // The buffer is zeroed explicitly, since the caller's array may still hold speech
                // from earlier reads.
                Arrays.fill(data, offset, offset + size, (short) 0);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String endpoint() {
        // The server was bound to port 0, so the port actually chosen is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/credentials";
    }

    private String startOptions() {
        return "{\"credentialsEndpoint\":\"" + endpoint() + "\"}";
    }

    /** Waits for the recognizer's thread to end. */
    private static void awaitRecognizer() throws Exception {
        // Joins every thread named aai-recognize for up to 20 s each, so one session's recognizer
        // has ended before the test returns.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("aai-recognize")) thread.join(20000);
        }
    }

    /** Waits through the states until the given one. */
    private static void awaitState(WebFrontEnd app, String states, String state) throws Exception {
        // Each loop takes the next stateChange in order; awaitData fails after 20 s if the wanted
        // state never comes.
        while (!app.awaitData(states).getString("state").equals(state)) {
            // the states before it, such as "listening"
        }
    }

    @Test
    public void startRecognizesTheMicrophoneUntilStop() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        String states = app.listen("TencentAsr", "stateChange");
        String results = app.listen("TencentAsr", "result");
        String volumes = app.listen("TencentAsr", "rmsChanged");

        // authToken abc is sent as the header Bearer abc on a GET.
        app.awaitData(app.call("TencentAsr", "start", "{\"credentialsEndpoint\":\"" + endpoint() + "\",\"authToken\":\"abc\"}"));
        assertEquals(List.of("GET Bearer abc"), authorizations);
        assertEquals("listening", app.awaitData(states).getString("state"));
        // getInt fails the test unless the volume event carries a numeric rmsdB.
        app.awaitData(volumes).getInt("rmsdB");
        // The whole recording must be read before stop, so the final transcript covers all of it.
        assertTrue(spoken.await(20, TimeUnit.SECONDS));

        app.awaitData(app.call("TencentAsr", "stop", "{}"));
        JSONObject result = app.awaitData(results);
        assertEquals("go forward ten meters", result.getString("transcript"));
        assertTrue(result.getBoolean("isFinal"));
        awaitState(app, states, "idle");
        awaitRecognizer();
    }

    @Test
    public void aLateResultOfAStoppedSessionLeavesTheNextSessionRunning() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        String states = app.listen("TencentAsr", "stateChange");
        String results = app.listen("TencentAsr", "result");
        app.awaitData(app.call("TencentAsr", "start", startOptions()));
        assertTrue(spoken.await(20, TimeUnit.SECONDS));
        app.awaitData(app.call("TencentAsr", "stop", "{}"));
        // "processing" from stop, then from the end of recording, which frees the microphone
        awaitState(app, states, "processing");
        awaitState(app, states, "processing");

        // The second session starts while the first session's result is still pending. No result
        // is there at that moment; the old transcript then arrives on the same listener, and the
        // new session keeps running until its own stop.
        app.awaitData(app.call("TencentAsr", "start", startOptions()));
        assertNull(app.take(results));
        assertEquals("go forward ten meters", app.awaitData(results).getString("transcript"));
        app.awaitData(app.call("TencentAsr", "stop", "{}"));
        awaitState(app, states, "idle");
        awaitRecognizer();
        // No further state change comes after idle, so the late result did not push the second
        // session into another state.
        assertNull(app.take(states));
    }

    @Test
    public void aSecondStartCancelsTheRunningSession() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        app.awaitData(app.call("TencentAsr", "start", startOptions()));
        // The first session's thread is captured by name before the second start, which creates
        // another thread with the same name.
        Thread first = Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.getName().equals("aai-recognize")).findFirst().get();

        app.awaitData(app.call("TencentAsr", "start", startOptions()));
        // The second start must end the first thread within 5 s.
        first.join(5000);
        assertFalse(first.isAlive());
        app.awaitData(app.call("TencentAsr", "cancel", "{}"));
        awaitRecognizer();
    }

    @Test
    public void credentialsAreReadUnderEitherNameAndRequiredFieldsRejected() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        String states = app.listen("TencentAsr", "stateChange");
        String results = app.listen("TencentAsr", "result");

        status = 200;
        // The flat form with appid, tmpSecretId and tmpSecretKey is accepted, and its engine field
        // replaces the caller's engineModelType 8k_zh.
        body = "{\"appid\":1300000000,\"tmpSecretId\":\"sid\",\"tmpSecretKey\":\"skey\",\"engine\":\"16k_en\"}";
        app.awaitData(app.call("TencentAsr", "start", "{\"credentialsEndpoint\":\"" + endpoint()
            + "\",\"authorization\":\"Bearer xyz\",\"engineModelType\":\"8k_zh\"}"));
        // authorization is sent as given, while authToken is sent with a Bearer prefix.
        assertEquals("GET Bearer xyz", authorizations.get(0));
        // The private field is read by reflection from the plugin instance the bridge holds.
        Field engine = TencentAsrPlugin.class.getDeclaredField("engineModelType");
        engine.setAccessible(true);
        assertEquals("16k_en", engine.get(app.bridge.getPlugin("TencentAsr").getInstance()));
        app.awaitData(app.call("TencentAsr", "cancel", "{}"));
        awaitRecognizer();
        awaitState(app, states, "idle");
        // The session was cancelled, so no result is sent.
        assertNull(app.take(results));

        // Without secretKey and token, start rejects with ASR_CREDENTIALS_UNAVAILABLE, and the
        // error data names tencent_asr as provider.
        body = "{\"data\":{\"appId\":1300000000,\"secretId\":\"sid\"}}";
        JSONObject error = app.awaitError(app.call("TencentAsr", "start", startOptions()));
        assertEquals("ASR_CREDENTIALS_UNAVAILABLE", error.getString("code"));
        assertEquals("tencent_asr", error.getJSONObject("data").getString("provider"));

        // A 401 status rejects the same way, with ASR_CREDENTIALS_UNAVAILABLE and provider
        // tencent_asr.
        status = 401;
        body = "{}";
        error = app.awaitError(app.call("TencentAsr", "start", startOptions()));
        assertEquals("ASR_CREDENTIALS_UNAVAILABLE", error.getString("code"));
        assertEquals("tencent_asr", error.getJSONObject("data").getString("provider"));
    }

    @Test
    public void dataSourceRefusesASecondStartUntilStopped() throws Exception {
        // Two data sources on the same context: the second start throws
        // AUDIO_RECORD_MULTIPLE_START while the first is running, and is accepted once the first
        // is stopped.
        TencentAsrAudioRecordDataSource first = new TencentAsrAudioRecordDataSource(RuntimeEnvironment.getApplication());
        TencentAsrAudioRecordDataSource second = new TencentAsrAudioRecordDataSource(RuntimeEnvironment.getApplication());
        first.start();
        try {
            second.start();
            fail("second start accepted");
        } catch (ClientException e) {
            assertEquals(ClientExceptionType.AUDIO_RECORD_MULTIPLE_START, e.type);
        }
        first.stop();
        second.start();
        // A started source reads a non-negative count, and after stop its read returns a negative
        // count.
        assertFalse(second.read(new short[160], 160) < 0);
        second.stop();
        assertTrue(second.read(new short[160], 160) < 0);
    }
}
