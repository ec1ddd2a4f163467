/*
 * Runs one action on the UI thread, picked by kind, and casts first and second to whatever that
 * kind needs; an unknown kind does nothing. Kind 5 turns a verified APK into an install. It stops
 * if the shell is gone, and sends the user to the unknown-sources settings when installs are not
 * allowed. Otherwise it streams the file into a PackageInstaller session, listens for the
 * installer's status broadcast and commits. Any failure while building or committing the session
 * abandons it and passes control to UpdateVerifyRunnable kind 1.
 */
package com.garratec.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Merged app task, chosen by kind. Kind 4 sends the update download progress to the page; kind 5
 * installs the verified update candidate. Kind 2 (steering manifest update) and kind 3 (playback
 * error) belong to other roles.
 */
public final class UiTask implements Runnable {
    /**
     * What this holds depends on kind: a shell adapter, an activity or an updater, with second
     * holding the matching payload.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public UiTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // Steering manifest update (ShellAdapter kind 16, posted on the event handler): the new
                // manifest becomes the requester's current one.
                playlist.ManifestRequester requester =
                        (playlist.ManifestRequester) ((app.tv.web.ShellAdapter) first).delegate;
                requester.chunkKey = (playlist.ChunkKey) second;
                return;
            }
            case 3: {
                // Playback load error (PlaybackMenuRunnable), shown on the UI thread.
                ((PlaybackActivity) first).showError((Exception) second);
                return;
            }
            case 4: {
                // {received, total} of the running update download, as the page's "updateProgress" event.
                ((TvShellActivity) first).dispatchEvent("updateProgress", (JSONObject) second);
                return;
            }
            case 5: {
                TvUpdater updater = (TvUpdater) first;
                File candidate = (File) second;
                TvShellActivity activity = updater.activity;
                // The task can run after the shell activity is destroyed, and then it neither
                // opens settings nor starts an install.
                if (activity.isDestroyed()) {
                    return;
                }
                // Without the install permission the user is sent to grant it; resume makes onResume
                // verify the candidate again on return.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    // apply writes the flag in the background, and the settings screen opens right
                    // after it.
                    activity.getSharedPreferences("tv-updater", Context.MODE_PRIVATE).edit()
                            .putBoolean("resume", true).apply();
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    return;
                }
                PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                // The value -1 marks that no session exists yet, so a failure before createSession
                // has nothing to abandon.
                int sessionId = -1;
                try {
                    PackageInstaller.SessionParams params =
                            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Binds the session to this app's own package name.
                    params.setAppPackageName(activity.getPackageName());
                    sessionId = installer.createSession(params);
                    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                        // The declared size is the file's length, so the installer expects exactly
                        // that many bytes.
                        try (InputStream input = new FileInputStream(candidate);
                                OutputStream output = session.openWrite("candidate.apk", 0, candidate.length())) {
                            byte[] buffer = new byte[65536];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                output.write(buffer, 0, read);
                            }
                            // fsync flushes the written bytes to storage before the stream closes
                            // and the session is committed.
                            session.fsync(output);
                        }
                        // The installer answers on this broadcast; a pending user confirmation is shown.
                        String action = activity.getPackageName() + ".UPDATE_INSTALL_STATUS";
                        // Registered on the application context, so it does not depend on the
                        // activity, under an action scoped to this package and with the receiver
                        // not exported.
                        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // A missing status reads as 1, which is not the pending value, so
                                // it is treated as a final answer.
                                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 1)
                                        == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                                    if (confirm != null) {
                                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    }
                                    // The receiver stays registered after a confirmation request,
                                    // so the final status broadcast can still arrive.
                                    return;
                                }
                                // Any other status is final, so the receiver removes itself.
                                context.unregisterReceiver(this);
                            }
                        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                        // The session id serves as the request code, giving each session its own
                        // PendingIntent. FLAG_MUTABLE lets the installer add its status extras,
                        // and setPackage keeps the broadcast inside this app.
                        session.commit(PendingIntent.getBroadcast(activity, sessionId,
                                new Intent(action).setPackage(activity.getPackageName()),
                                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                    }
                } catch (Exception e) {
                    if (sessionId != -1) {
                        installer.abandonSession(sessionId);
                    }
                    // After the cleanup, control passes to UpdateVerifyRunnable kind 1 on this
                    // same thread.
                    new UpdateVerifyRunnable(updater, 1).run();
                }
                return;
            }
            default:
                return;
        }
    }
}
