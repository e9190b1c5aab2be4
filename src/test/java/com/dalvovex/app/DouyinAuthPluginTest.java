/*
 * Tests the DouyinAuth plugin end to end. The Robolectric package manager plays the authorizing
 * app, WebFrontEnd makes the JavaScript calls, and replies are delivered as intents to
 * DouYinEntryActivity. The cases cover a success with a trimmed scope and a generated state, a
 * timed rejection when no such app is installed, and a newer login cancelling the older one before
 * an error reply rejects the newer one.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.tt.h;
import com.dalvovex.app.douyinapi.DouYinEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DouyinAuthPluginTest {
    /**
     * The activity AuthActivity inside package h.DOUYIN_PACKAGE; installDouyin registers it and
     * the started request is expected to target it.
     */
    private static final ComponentName DOUYIN_AUTH = new ComponentName(h.DOUYIN_PACKAGE, h.DOUYIN_PACKAGE + ".AuthActivity");

    /** The Douyin app, played by the host: its package and an activity answering the authorization intent. */
    private static void installDouyin() {
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = h.DOUYIN_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(douyin);
        // The activity is added first and then given an intent filter for h.ACTION_AUTHORIZE, so
        // an intent with that action resolves to DOUYIN_AUTH.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(DOUYIN_AUTH);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .addIntentFilterForActivity(DOUYIN_AUTH, new IntentFilter(h.ACTION_AUTHORIZE));
    }

    /** The Douyin app's reply, delivered to the app's entry activity; returns whether it finished. */
    private static boolean reply(Intent reply) {
        // setClass aims the reply at the app's own entry activity. Building and creating that
        // activity runs its onCreate on the reply, and isFinishing shows whether it closed itself
        // after handing the reply on.
        reply.setClass(RuntimeEnvironment.getApplication(), DouYinEntryActivity.class);
        return Robolectric.buildActivity(DouYinEntryActivity.class, reply).create().get().isFinishing();
    }

    @Test
    public void loginAuthorizesInDouyinAndResolvesWithItsReply() throws Exception {
        installDouyin();
        WebFrontEnd app = WebFrontEnd.start();
        // The scope has spaces around it, and the started request must carry it trimmed.
        String login = app.call("DouyinAuth", "login", "{\"scope\":\"  user_info,mobile \"}");

        Intent request = WebFrontEnd.awaitStartedActivity();
        assertEquals(DOUYIN_AUTH, request.getComponent());
        assertEquals(BuildConfig.DOUYIN_CLIENT_KEY, request.getStringExtra(Authorization.EXTRA_CLIENT_KEY));
        assertEquals("user_info,mobile", request.getStringExtra(Authorization.EXTRA_SCOPE));
        String state = request.getStringExtra(Authorization.EXTRA_STATE);
        // No state was given, so the plugin generated one with the emo- prefix; the reply below
        // echoes it back.
        assertTrue(state.startsWith("emo-"));
        // No answer yet: the login stays pending until the reply comes.
        assertNull(app.take(login));
        // The bridge saves the kept-alive call once login has returned.
        for (int i = 0; i < 500 && app.bridge.getSavedCall(login) == null; i++) Thread.sleep(20);
        assertNotNull(app.bridge.getSavedCall(login));

        // Error code 0 with an auth code, the same state and granted permissions resolves the
        // login, and the entry activity must finish after passing the reply on.
        assertTrue(reply(new Intent()
            .putExtra(Authorization.EXTRA_ERROR_CODE, 0)
            .putExtra(Authorization.EXTRA_AUTH_CODE, "douyin-code")
            .putExtra(Authorization.EXTRA_STATE, state)
            .putExtra(Authorization.EXTRA_GRANTED_PERMISSIONS, "user_info,mobile")));
        JSONObject data = app.awaitData(login);
        assertEquals("douyin-code", data.getString("code"));
        assertEquals(state, data.getString("state"));
        // The granted permissions from the reply come through unchanged as grantedPermissions.
        assertEquals("user_info,mobile", data.getString("grantedPermissions"));
    }

    @Test
    public void loginRejectsWithoutDouyinAfterOneRetry() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        String login = app.call("DouyinAuth", "login", "{}");
        while (app.bridge.getSavedCall(login) == null) Thread.sleep(20);

        // The fake clock runs one millisecond at a time: at 449 ms there is no answer, and the
        // next millisecond, 450, brings the douyin_not_available rejection.
        app.advance(449);
        assertNull(app.take(login));
        app.advance(1);
        assertEquals("douyin_not_available", app.awaitError(login).getString("code"));
    }

    @Test
    public void newerLoginCancelsTheOlderAndAnErrorReplyRejects() throws Exception {
        installDouyin();
        WebFrontEnd app = WebFrontEnd.start();
        // An empty scope falls back to user_info in the started request.
        String first = app.call("DouyinAuth", "login", "{\"scope\":\"\"}");
        assertEquals("user_info", WebFrontEnd.awaitStartedActivity().getStringExtra(Authorization.EXTRA_SCOPE));
        String second = app.call("DouyinAuth", "login", "{}");
        // The second login rejects the first with douyin_cancelled, and then starts its own
        // authorization request, which is consumed on the next line.
        assertEquals("douyin_cancelled", app.awaitError(first).getString("code"));
        WebFrontEnd.awaitStartedActivity();

        // Error code -2 with a message rejects the pending second login with douyin_error_-2 and
        // that message, and the entry activity still finishes.
        assertTrue(reply(new Intent()
            .putExtra(Authorization.EXTRA_ERROR_CODE, -2)
            .putExtra(Authorization.EXTRA_ERROR_MSG, "user cancelled")));
        JSONObject error = app.awaitError(second);
        assertEquals("douyin_error_-2", error.getString("code"));
        assertEquals("user cancelled", error.getString("message"));
    }
}
