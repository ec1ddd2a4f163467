package androidx.emoji2.text;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.garratec.android.PlayerUtils;
import com.garratec.android.TvShellActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The TV self-updater's state: n the shell activity, o its executor, p its HTTP client, q the
 * release the last check found. x verifies a downloaded APK against a release.
 */
public final class v_2 {
    public Object n;
    public Object o;
    public Object p;
    public Object q;

    public v_2() {}

    /**
     * Throws unless the APK has the release's size and SHA-256, is an archive of this package with
     * the release's versionCode, and is signed by the same certificates as the installed app.
     */
    public final void x(File apk, JSONObject release)
            throws IOException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
        TvShellActivity activity = (TvShellActivity) n;
        String packageName = activity.getPackageName();
        // The record itself must still be an applicable release for this package and SDK.
        if (!PlayerUtils.isValidUpdateManifest(release, packageName, Build.VERSION.SDK_INT)) {
            throw new IOException("Invalid update metadata");
        }
        if (!apk.isFile() || apk.length() != release.optLong("bytes")) {
            throw new IOException("Update size mismatch");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        if (!hex.toString().equalsIgnoreCase(PlayerUtils.getJsonString("sha256", release))) {
            throw new IOException("Update checksum mismatch");
        }
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null
                || !packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != release.optLong("versionCode")) {
            throw new IOException("Update package mismatch");
        }
        PackageInfo installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        if (!signers(archive).equals(signers(installed))) {
            throw new IOException("Update signature mismatch");
        }
    }

    private static Set<Signature> signers(PackageInfo info) {
        return info.signingInfo == null || info.signingInfo.getApkContentsSigners() == null
                ? new HashSet<>()
                : new HashSet<>(Arrays.asList(info.signingInfo.getApkContentsSigners()));
    }
}
