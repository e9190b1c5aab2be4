/*
 * Starts the app through WebFrontEnd and checks three things: the web view loaded a localhost
 * page, all five plugins are registered under their names, and a real round trip answers. In that
 * round trip, TencentAsr.isAvailable reports available, needing credentials, and microphone
 * permission at prompt.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void appStartsTheBridgeWithItsFivePlugins() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        assertTrue(shadowOf(app.bridge.getWebView()).getLastLoadedUrl().startsWith("http://localhost"));
        for (String name : new String[] { "DouyinAuth", "NativeOcr", "SpeechRecognition", "TencentAsr", "WechatAuth" }) {
            assertNotNull(name, app.bridge.getPlugin(name));
        }

        // The call goes in through the androidBridge handler, and its answer is read back from the
        // script evaluated on the web view.
        JSONObject data = app.awaitData(app.call("TencentAsr", "isAvailable", "{}"));
        assertTrue(data.getBoolean("available"));
        assertTrue(data.getBoolean("requiresCredentials"));
        assertEquals("prompt", data.getString("microphone"));
    }
}
