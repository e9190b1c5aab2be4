/*
 * Drives a Robolectric MainActivity the way the web page does. call and listen post JSON messages
 * straight into the bridge's androidBridge handler. collect captures every answer the bridge
 * writes back as an evaluated fromNative script and adds it to a list. Tests then pick answers by
 * callback id with take, await, awaitData or awaitError, while idle and advance run the main
 * looper and the fake clock so posted and delayed plugin work happens. Everything shares answers
 * and lastScript, and collect runs after every single looper task because the shadow web view
 * keeps only the last evaluated script.
 */
package com.dalvovex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app and calls it as the web front end does: each message goes to the bridge's
 * androidBridge interface, and each answer is a window.Capacitor.fromNative(...) evaluated on the
 * web view.
 */
final class WebFrontEnd {
    private static final String PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final Bridge bridge;
    private final WebView webView;
    private final MessageHandler handler;
    /**
     * Answers collected but not yet taken, in arrival order; take removes the first match for an
     * id.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    /**
     * Compared by reference, so the same script object is not added twice, while a new script with
     * equal text still is.
     */
    private String lastScript;
    /**
     * Callback ids run c1, c2 and so on, per instance.
     */
    private int nextId = 1;

    private WebFrontEnd() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // The web view package is set before setup builds the activity and its web view.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity through create, start and resume, so the bridge and its web view
        // exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        webView = bridge.getWebView();
        // The object the bridge registered as the androidBridge JavaScript interface; its
        // postMessage is where every call enters.
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    static WebFrontEnd start() {
        return new WebFrontEnd();
    }

    /** The next activity the app started (another app's, or its own), waiting up to 10 s for it. */
    static Intent awaitStartedActivity() throws Exception {
        // 500 tries at 20 ms, about 10 s. getNextStartedActivity returns each started intent once,
        // so consecutive calls see consecutive starts.
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    /** Posts a plugin call and returns its callback id. */
    String call(String plugin, String method, String options) {
        String id = "c" + nextId++;
        // options is inserted raw, so it must already be JSON object text such as {}.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Adds a listener and returns its callback id, which each event answers. */
    String listen(String plugin, String eventName) {
        String id = call(plugin, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        // idle runs the main-looper work the addListener call queued before the test goes on to
        // trigger events.
        idle();
        return id;
    }

    /** The next answer to the callback id, waiting up to 20 s for it. */
    JSONObject await(String id) throws Exception {
        // This is a wall-clock deadline. Each take also runs the looper, so main-thread work keeps
        // going while plugin threads finish.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            JSONObject answer = take(id);
            if (answer != null) return answer;
            Thread.sleep(20);
        }
        // The failure message lists the answers still pending, which shows a mismatched id or an
        // unexpected event.
        fail("no answer to " + id + "; pending: " + answers);
        return null;
    }

    /** The data of the next answer, which must be a success. */
    JSONObject awaitData(String id) throws Exception {
        JSONObject answer = await(id);
        if (!answer.getBoolean("success")) fail("rejected: " + answer);
        // A resolve that carried no data gives null here.
        return answer.optJSONObject("data");
    }

    /** The error of the next answer, which must be a rejection. */
    JSONObject awaitError(String id) throws Exception {
        JSONObject answer = await(id);
        if (answer.getBoolean("success")) fail("resolved: " + answer);
        return answer.getJSONObject("error");
    }

    /** The next answer to the callback id if one has come, else null. */
    JSONObject take(String id) throws Exception {
        // The looper runs first, so answers posted up to now are collected before the search.
        idle();
        // Only the first answer for the id is removed; later ones wait for the next take, which
        // keeps listener events in order.
        for (Iterator<JSONObject> it = answers.iterator(); it.hasNext(); ) {
            JSONObject answer = it.next();
            if (id.equals(answer.getString("callbackId"))) {
                it.remove();
                return answer;
            }
        }
        return null;
    }

    /** Runs the main looper's due tasks one by one, keeping every script evaluated on the web view. */
    void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        collect();
        // isIdle turns true once no task is due at the current fake time; tasks scheduled later
        // stay queued until advance moves the clock.
        while (!looper.isIdle()) {
            looper.runOneTask();
            collect();
        }
    }

    /** Lets the clock run on a millisecond at a time, as delayed tasks need. */
    void advance(long millis) {
        // Stepping one millisecond at a time runs each delayed task at its due time, and then any
        // task it posts. For example, advance(250) runs a 250 ms retry on the last step.
        for (long i = 0; i < millis; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            idle();
        }
    }

    private void collect() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // A reference check: a new evaluation yields a new string object, and an unchanged last
        // script is skipped.
        if (script == null || script == lastScript) return;
        lastScript = script;
        try {
            // Cuts off the prefix and the final parenthesis, so window.Capacitor.fromNative({...})
            // leaves {...} to parse.
            answers.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
        } catch (Exception e) {
            // Any evaluated script that is not such an answer fails the test, with the script in
            // the message.
            throw new AssertionError(script, e);
        }
    }
}
