/*
 * Drives the three update operations through the page bridge against the release feed and archive
 * that StandInServer serves. Before each test the server is started, the recorded scripts are
 * cleared, a fresh shell is built, and the package manager shadow and update directory are
 * captured. Tests then change StandInServer.release or apkCut to make one check fail at a time.
 * They assert on the bridge replies, the files left in the update directory, the verified record
 * in the tv-updater preferences and the number of package installer sessions. After each test the
 * server is stopped.
 */
package com.garratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import server.StandInServer;

/** checkUpdate, downloadUpdate and installUpdate through the bridge against the stand-in release feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, HostArchiveReader.class})
public class UpdateTest {
    private ShellHarness harness;
    private ShadowPackageManager pm;
    // Update directory under the shell's files dir, where the updater writes candidate.apk.part
    // during the download and candidate.apk once it is complete.
    private File dir;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        // RecordingWebView.scripts is static, so scripts from an earlier test would otherwise
        // stay; downloadsVerifiesAndInstalls reads the last entry as this test's progress event.
        RecordingWebView.scripts.clear();
        harness = new ShellHarness();
        pm = shadowOf(harness.shell.getPackageManager());
        dir = new File(harness.shell.getFilesDir(), "tv-updates");
    }

    @After
    public void stop() {
        StandInServer.stop();
    }

    private JSONObject op(String op) throws Exception {
        // Every request uses the id u1; each test sends one request at a time and reads its reply
        // before the next.
        return harness.request("{\"id\":\"u1\",\"op\":\"" + op + "\"}");
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls up to 10 s, idling the main looper between checks so posted work runs; the final
        // assertion turns a timeout into a test failure instead of a hang.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private int sessions() {
        // An install counts as started once the package installer holds a session, so 0 means
        // nothing was installed and 1 means one install began.
        return harness.shell.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    /** A download that failed leaves neither the partial file nor a candidate, and the page gets an error. */
    private void assertDownloadFails() throws Exception {
        // Each failure case first needs a fresh check that finds the release, so that the download
        // is refused by the check under test and not by a missing release.
        assertTrue(op("checkUpdate").getJSONObject("data").getBoolean("available"));
        assertFalse(op("downloadUpdate").getBoolean("ok"));
        assertFalse(new File(dir, "candidate.apk.part").exists());
        assertFalse(new File(dir, "candidate.apk").exists());
    }

    @Test
    public void downloadsVerifiesAndInstalls() throws Exception {
        JSONObject check = op("checkUpdate").getJSONObject("data");
        assertTrue(check.getBoolean("available"));
        assertEquals("1.0.4", check.getString("version"));
        assertEquals("Stand-in release for update tests.", check.getString("notes"));
        // The feed's byte count must equal the archive length, because the download compares them.
        assertEquals(StandInServer.apk.length, check.getLong("bytes"));

        assertTrue(op("downloadUpdate").getJSONObject("data").getBoolean("ready"));
        // The final progress event is posted to the main looper; idling runs it so its script is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // The last progress event reports received equal to total, the full archive length in both
        // fields.
        String done = "window.BerryTV&&window.BerryTV.event(\"updateProgress\",{\"received\":" + StandInServer.apk.length
                + ",\"total\":" + StandInServer.apk.length + "})";
        assertEquals(done, RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1));
        assertEquals(StandInServer.apk.length, new File(dir, "candidate.apk").length());
        assertFalse(new File(dir, "candidate.apk.part").exists());
        // After a verified download the updater stores a JSON record in tv-updater whose sha256
        // matches the feed's.
        JSONObject verified = new JSONObject(harness.shell.getSharedPreferences("tv-updater", 0).getString("verified", "{}"));
        assertEquals(StandInServer.release.get("sha256"), verified.getString("sha256"));

        // With permission to install packages granted, installUpdate opens an installer session
        // without going through the settings screen.
        pm.setCanRequestPackageInstalls(true);
        assertTrue(op("installUpdate").getBoolean("ok"));
        await(() -> sessions() == 1);
        assertEquals("com.garratec.tv",
                harness.shell.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
    }

    @Test
    public void checkUpdateAnswersEachFeedState() throws Exception {
        assertTrue(op("checkUpdate").getJSONObject("data").getBoolean("available"));
        StandInServer.release.put("notes", "x".repeat(16384));   // a feed over 16 KiB is refused
        assertFalse(op("checkUpdate").getBoolean("ok"));
        // After a refused feed, downloadUpdate fails as well, so the earlier successful check no
        // longer counts.
        assertFalse(op("downloadUpdate").getBoolean("ok"));      // and the release found before is forgotten
        StandInServer.release.put("notes", "");
        StandInServer.release.put("url", "https://evil.example/downloads/player/player-1.0.4.apk");
        // A release url on another host makes checkUpdate fail.
        assertFalse(op("checkUpdate").getBoolean("ok"));

        // The test expects versionCode 10003 to count as not newer than the installed app: a feed
        // exists, so configured stays true, but available is false.
        StandInServer.release.put("versionCode", 10003L);
        JSONObject upToDate = op("checkUpdate").getJSONObject("data");
        assertFalse(upToDate.getBoolean("available"));
        assertTrue(upToDate.getBoolean("configured"));

        // With no release in the feed, checkUpdate still succeeds and reports configured as false.
        StandInServer.release = null;
        JSONObject none = op("checkUpdate").getJSONObject("data");
        assertFalse(none.getBoolean("available"));
        assertFalse(none.getBoolean("configured"));
    }

    @Test
    public void downloadStopsOnEveryFailedCheck() throws Exception {
        // Kept so the checksum can be restored once its mismatch case has run.
        Object sha256 = StandInServer.release.get("sha256");
        StandInServer.apkCut = 1000;                          // the connection drops mid-body
        assertDownloadFails();
        StandInServer.apkCut = -1;
        // Restoring apkCut to -1 lets the full archive through, so only the declared size is wrong
        // here.
        StandInServer.release.put("bytes", StandInServer.apk.length - 1L);   // size mismatch
        assertDownloadFails();
        StandInServer.release.put("bytes", (long) StandInServer.apk.length);
        StandInServer.release.put("sha256", "0".repeat(64));  // checksum mismatch
        assertDownloadFails();
        StandInServer.release.put("sha256", sha256);
        StandInServer.release.put("versionCode", 10005L);     // the feed names another version than the archive's
        assertDownloadFails();
        StandInServer.release.put("versionCode", 10004L);
        // Replaces the installed package's signing info with another signature, so the downloaded
        // archive's signer no longer matches.
        pm.getInternalMutablePackageInfo("com.garratec.tv").signingInfo = HostArchiveReader.signedBy(new Signature("0102"));
        assertDownloadFails();                                // the installed app is signed with another key
        // None of the failed downloads left a verified record behind.
        assertEquals("{}", harness.shell.getSharedPreferences("tv-updater", 0).getString("verified", "{}"));
    }

    @Test
    public void installVerifiesAgainAndResumesAfterPermission() throws Exception {
        op("checkUpdate");
        assertTrue(op("downloadUpdate").getBoolean("ok"));

        // Without the permission: the settings screen is opened and onResume verifies again.
        op("installUpdate");
        // Without the install permission, installUpdate sets the resume flag in tv-updater before
        // sending the user to settings.
        await(() -> harness.shell.getSharedPreferences("tv-updater", 0).getBoolean("resume", false));
        Intent settings = shadowOf(harness.shell).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(0, sessions());
        pm.setCanRequestPackageInstalls(true);
        // Pausing and resuming runs onResume, which sees the resume flag, verifies the candidate
        // again and opens the session now that the permission is granted; the flag is then
        // cleared.
        harness.controller.pause().resume();
        await(() -> sessions() == 1);
        assertFalse(harness.shell.getSharedPreferences("tv-updater", 0).getBoolean("resume", true));

        // A candidate changed after the download fails the second verification: toast, no install.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "candidate.apk"), true)) {
            // One appended byte changes both the length and the checksum of candidate.apk after it
            // was verified.
            out.write(0);
        }
        op("installUpdate");
        // The second verification fails, so the page is answered but only a toast shows; the
        // session count stays at the one from the earlier install.
        await(() -> "A atualização não passou na verificação de segurança.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, sessions());
    }
}
