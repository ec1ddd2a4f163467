package com.garratec.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import server.StandInServer;

/**
 * The README's start command: brings up the stand-in server, launches the shell under Robolectric, then reads
 * bridge requests from standard input (one JSON object a line) and prints each reply the page receives, each
 * script the app evaluates in the page and each activity it starts.
 */
public final class ShellStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingWebView.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            StandInServer.start();
            ShellHarness harness = new ShellHarness();
            System.out.println("[shell] " + harness.shell.webView.getUrl());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            int replies = 0;
            int scripts = 0;
            String line = "";
            while (line != null) {
                line = in.readLine();
                if (line != null && !line.isBlank()) {
                    harness.page.postMessage("BerryHost", ShellHarness.ORIGIN, true, line.trim());
                }
                long until = System.currentTimeMillis() + (line == null ? 200 : 15000);
                int before = replies;
                do {
                    shadowOf(Looper.getMainLooper()).idle();
                    while (scripts < RecordingWebView.scripts.size()) {
                        System.out.println("[script] " + RecordingWebView.scripts.get(scripts++));
                    }
                    while (replies < harness.page.replies.size()) {
                        System.out.println("[reply] " + harness.page.replies.get(replies++));
                    }
                    Intent started;
                    while ((started = shadowOf(harness.shell).getNextStartedActivity()) != null) {
                        System.out.println("[activity] " + started.getComponent().getClassName() + " " + started.getExtras());
                    }
                    Thread.sleep(10);
                } while (replies == before && System.currentTimeMillis() < until && !harness.shell.isFinishing());
                if (harness.shell.isFinishing()) {
                    System.out.println("[shell] finished");
                    break;
                }
            }
            StandInServer.stop();
        }
    }
}
