/*
 * Robolectric tests of the WechatAuth plugin's login call, driven through WebFrontEnd, in which
 * the test plays WeChat. A login call makes the plugin start WeChat's authorization activity. The
 * test then sends a SendAuth.Resp back to WXEntryActivity. Whether WeChat counts as installed
 * rests on Robolectric's shadow package manager. Each started activity must be taken from
 * WebFrontEnd in order, because reply builds WXEntryActivity from the next one.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dalvovex.app.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatAuthPluginTest {

    /**
     * Registers a bare PackageInfo under WeChat's package name so the plugin's install check
     * passes; a test that skips this sees WeChat as missing.
     */
    private static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** WeChat's reply, sent the way WeChat sends it, delivered to WXEntryActivity; returns whether it finished. */
    private static boolean reply(SendAuth.Resp resp, String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = new Bundle();
        args.bundle.putString("wx_token_key", token);
        // The token is put in first, then toBundle adds the response's fields to the same bundle,
        // so WXEntryActivity receives both.
        resp.toBundle(args.bundle);
        // WeChat sends from its own package.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // Relies on the next started activity being the one send just fired; WXEntryActivity is
        // created from that intent and checked for finishing right after create.
        return Robolectric.buildActivity(WXEntryActivity.class, WebFrontEnd.awaitStartedActivity()).create().get().isFinishing();
    }

    private static SendAuth.Resp resp(int errCode, String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        return resp;
    }

    @Test
    public void loginAuthorizesInWechatAndResolvesWithItsReply() throws Exception {
        installWechat();
        WebFrontEnd app = WebFrontEnd.start();
        String login = app.call("WechatAuth", "login", "{\"scope\":\"snsapi_userinfo\",\"state\":\"s-1\"}");

        Intent request = WebFrontEnd.awaitStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("s-1", req.state);
        // No result yet: the call stays open, saved on the bridge, until a reply arrives.
        assertNull(app.take(login));
        assertNotNull(app.bridge.getSavedCall(login));

        assertTrue(reply(resp(0, "wx-code", "s-1"), "com.tencent.mm.openapi.token"));
        JSONObject data = app.awaitData(login);
        assertEquals("wx-code", data.getString("code"));
        assertEquals("s-1", data.getString("state"));
    }

    @Test
    public void loginRejectsWithoutWechatOrOnAnErrorReply() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        assertEquals("wechat_not_installed", app.awaitError(app.call("WechatAuth", "login", "{}")).getString("code"));

        installWechat();
        String login = app.call("WechatAuth", "login", "{}");
        // Takes the request intent sent to WeChat so that reply's own awaitStartedActivity gets
        // the reply's delivery and not this one.
        WebFrontEnd.awaitStartedActivity();
        // A reply carrying a different token must not settle the call; the same login is still
        // pending afterwards and is rejected by the next reply.
        reply(resp(0, "forged", ""), "not-wechat");
        app.idle();
        assertNull(app.take(login));

        assertTrue(reply(resp(-4, null, ""), "com.tencent.mm.openapi.token"));
        // An errCode of -4 comes back as the error code "wechat_error_" followed by that number.
        assertEquals("wechat_error_-4", app.awaitError(login).getString("code"));
    }
}
