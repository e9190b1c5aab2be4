/*
 * Runs NativeOcr.detectText through the bridge with base64 options. A PNG test resource must read
 * back as its exact text. A missing, empty, non-base64 or non-image input must each resolve with
 * empty text instead of rejecting.
 */
package com.dalvovex.app;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeOcrPluginTest {

    private static String detectText(WebFrontEnd app, String options) throws Exception {
        // awaitData fails the test on a rejection, so every case here has to resolve with a text
        // key.
        return app.awaitData(app.call("NativeOcr", "detectText", options)).getString("text");
    }

    @Test
    public void detectTextReadsChineseTextFromAPicture() throws Exception {
        byte[] png;
        try (InputStream in = getClass().getResourceAsStream("/ocr.png")) {
            png = in.readAllBytes();
        }
        WebFrontEnd app = WebFrontEnd.start();
        assertEquals("识别中文", detectText(app, "{\"base64\":\"" + Base64.getEncoder().encodeToString(png) + "\"}"));
    }

    @Test
    public void detectTextGivesEmptyTextForMissingBadOrNonImageInput() throws Exception {
        WebFrontEnd app = WebFrontEnd.start();
        String notAnImage = Base64.getEncoder().encodeToString("not an image".getBytes(StandardCharsets.UTF_8));
        for (String options : new String[] { "{}", "{\"base64\":\"\"}", "{\"base64\":\"@@@ not base64 @@@\"}",
            "{\"base64\":\"" + notAnImage + "\"}" }) {
            // The options string is the assertion message, so a failure names the input that
            // broke.
            assertEquals(options, "", detectText(app, options));
        }
    }
}
