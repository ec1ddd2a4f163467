package com.garratec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

/**
 * The README's start command: brings up the stand-in server and launches the shell under Robolectric on a TV
 * configuration, then plays the host's part for each line of standard input: a JSON object is a bridge request from
 * the page, "key NAME" presses a remote key on the front screen's window, "wait N" lets N seconds pass on the main
 * looper's clock. Activities the app starts are launched and stacked as Android does, a screen that enters
 * picture-in-picture is told so and paused, and the page answers each evaluated script. After each line it prints what
 * changed: replies, evaluated scripts, started activities, the player, the focused control and the dialogs.
 */
public final class ShellStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {RecordingWebView.class, WidevineDevice.class, HostArchiveReader.class}, qualifiers = "w960dp-h540dp-land-television")
    public static class Session {
        final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        final Map<Dialog, String> dialogs = new HashMap<>();
        final Map<String, String> last = new HashMap<>();
        ShellHarness harness;
        Activity pictureInPicture;
        int replies;
        int scripts;

        @Test
        public void run() throws Exception {
            StandInServer.start();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
            harness = new ShellHarness();
            screens.add(harness.controller);
            System.out.println("[shell] " + harness.shell.webView.getUrl());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while (!harness.shell.isFinishing() && (line = in.readLine()) != null) {
                line = line.trim();
                int before = harness.page.replies.size();
                if (line.startsWith("{")) {
                    harness.page.postMessage("BerryHost", ShellHarness.ORIGIN, true, line);
                } else if (line.startsWith("key ")) {
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + line.substring(4).trim()));
                } else if (line.startsWith("wait ")) {
                    for (long ms = (long) (Double.parseDouble(line.substring(5)) * 1000); ms > 0; ms -= 100) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
                        update();
                        Thread.sleep(5);
                    }
                } else if (!line.isEmpty()) {
                    System.out.println("[start] a line is a JSON request, key NAME or wait N");
                }
                settle(line.startsWith("{") ? before : -1);
            }
            System.out.println(harness.shell.isFinishing() ? "[shell] finished" : "[shell] end of input");
            StandInServer.stop();
        }

        Activity front() {
            return screens.get(screens.size() - 1).get();
        }

        /** Runs the host until the awaited reply is in, no player is loading and nothing changed for half a second. */
        void settle(int awaitedReply) throws InterruptedException {
            long start = System.currentTimeMillis();
            long quietSince = start;
            while (!harness.shell.isFinishing() && System.currentTimeMillis() - start < 15000) {
                if (update()) quietSince = System.currentTimeMillis();
                PlaybackActivity playback = front() instanceof PlaybackActivity ? (PlaybackActivity) front() : null;
                boolean loading = playback != null && !playback.isFinishing() && playback.errorDialog == null
                        && (playback.player == null || playback.player.getPlaybackState() == 2);
                boolean replied = awaitedReply < 0 || harness.page.replies.size() > awaitedReply;
                if (replied && !loading && System.currentTimeMillis() - quietSince > 500) break;
                Thread.sleep(10);
            }
            if (!harness.shell.isFinishing()) printPlayer(true);
        }

        /** One turn of the host: idles the main looper, moves between screens, prints what changed. */
        boolean update() {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            while (scripts < RecordingWebView.scripts.size()) {
                changed = println("[script] " + RecordingWebView.scripts.get(scripts));
                ValueCallback<String> answer = RecordingWebView.callbacks.get(scripts++);
                if (answer != null) answer.onReceiveValue("true");   // the page's BerryTV functions return true
            }
            while (replies < harness.page.replies.size()) {
                changed = println("[reply] " + harness.page.replies.get(replies++));
            }
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                changed = println("[activity] " + (started.getComponent() != null ? started.getComponent().getClassName()
                        : started.getAction() + " " + started.getDataString()) + " " + started.getExtras());
                launch(started);
            }
            for (int i = screens.size() - 1; i > 0; i--) {
                if (screens.get(i).get().isFinishing()) {
                    boolean wasFront = i == screens.size() - 1;
                    ActivityController<? extends Activity> finished = screens.remove(i);
                    (wasFront ? (finished.get() == pictureInPicture ? finished : finished.pause()).stop() : finished).destroy();
                    if (wasFront) screens.get(screens.size() - 1).restart().resume().windowFocusChanged(true);
                    changed = println("[activity] finished " + finished.get().getClass().getSimpleName() + ", front: "
                            + front().getClass().getSimpleName());
                }
            }
            if (front().isInPictureInPictureMode() && front() != pictureInPicture) {
                // The system tells the screen it is in picture-in-picture and pauses it; its keys still go to it.
                changed = println("[activity] picture-in-picture " + front().getClass().getSimpleName());
                pictureInPicture = front();
                pictureInPicture.onPictureInPictureModeChanged(true, pictureInPicture.getResources().getConfiguration());
                screens.get(screens.size() - 1).pause();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return printPlayer(false) | printDialogs() | changed | print("[focus] ", label(window().findFocus()));
        }

        /** An activity of this app is created over the front screen, which stops; another app's screen is only printed. */
        void launch(Intent intent) {
            String app = RuntimeEnvironment.getApplication().getPackageName();
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app)) return;
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> under = screens.get(screens.size() - 1);
                under.pause();
                screens.add(Robolectric.buildActivity(type, intent).setup());
                under.saveInstanceState(new Bundle()).stop();
            } catch (ClassNotFoundException e) {
                System.out.println("[activity] not found: " + intent.getComponent());
            }
        }

        /** The window keys go to: the dialog on top, else the front screen's. */
        View window() {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
            }
            return front().getWindow().getDecorView();
        }

        /** Down and up through the window; an arrow that nothing handles moves focus in its direction, as the system does. */
        void press(int code) {
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                View root = window();
                long now = SystemClock.uptimeMillis();
                boolean handled = root.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
                if (!handled && action == KeyEvent.ACTION_DOWN && direction != 0) {
                    View focused = root.findFocus();
                    View next = focused == null ? null : focused.focusSearch(direction);
                    if (next != null) next.requestFocus(direction); else if (focused == null) root.restoreDefaultFocus();
                }
                update();
            }
        }

        /** The player's state on a change; with its position also when the position moved and withPosition is set. */
        boolean printPlayer(boolean withPosition) {
            if (!(front() instanceof PlaybackActivity) || ((PlaybackActivity) front()).player == null) return false;
            PlaybackActivity playback = (PlaybackActivity) front();
            String state = new String[] {"", "IDLE", "BUFFERING", "READY", "ENDED"}[playback.player.getPlaybackState()]
                    + (playback.player.getPlayWhenReady() ? "" : " paused");
            String position = playback.player.getCurrentPosition() / 1000 + "/" + Math.max(0, playback.player.getDuration() / 1000) + " s";
            boolean changed = !state.equals(last.get("state")) || withPosition && !position.equals(last.get("position"));
            if (changed) println("[player] " + state + " " + position);
            last.put("state", state);
            if (changed) last.put("position", position);
            return print("[controls] ", playback.playerView != null && playback.playerView.isControllerFullyVisible() ? "shown" : "hidden") | changed;
        }

        /** Each dialog when it shows, with its title and items, when its texts change, and when it closes. */
        boolean printDialogs() {
            boolean changed = false;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                String before = dialogs.get(dialog);
                String texts = dialog.isShowing() ? String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())) : null;
                if (texts != null && !texts.equals(before)) changed = println("[dialog] " + texts);
                if (texts == null && before != null) changed = println("[dialog] closed: " + before);
                if (texts == null) dialogs.remove(dialog); else dialogs.put(dialog, texts);
            }
            return changed;
        }

        static String label(View focused) {
            if (focused == null) return "none";
            String label = focused.getContentDescription() != null ? focused.getContentDescription().toString()
                    : String.join(" ", texts(focused, new ArrayList<>()));
            return label.isEmpty() ? focused.getClass().getSimpleName() : label;
        }

        boolean print(String prefix, String now) {
            return !now.equals(last.put(prefix, now)) && println(prefix + now);
        }

        static boolean println(String line) {
            System.out.println(line);
            return true;
        }

        static List<String> texts(View view, List<String> out) {
            if (view.getVisibility() != View.VISIBLE) return out;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
            }
            return out;
        }
    }
}
