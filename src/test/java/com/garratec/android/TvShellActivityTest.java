/*
 * Builds the shell through ShellHarness, checks that its web view loaded ShellHarness.PAGE and
 * that the page registered a BerryHost listener, then sends a device request with id a1 and
 * expects an ok reply that echoes the id and reports version 1.0.3.
 */
package com.garratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvShellActivityTest {
    @Test
    public void startsThePageAndAnswersDevice() throws Exception {
        ShellHarness harness = new ShellHarness();
        assertEquals(ShellHarness.PAGE, shadowOf(harness.shell.webView).getLastLoadedUrl());
        assertTrue(harness.page.listeners.containsKey("BerryHost"));

        JSONObject reply = harness.request("{\"id\":\"a1\",\"op\":\"device\"}");
        assertEquals("a1", reply.getString("id"));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("1.0.3", reply.getJSONObject("data").getString("version"));
    }
}
