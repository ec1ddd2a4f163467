package com.garratec.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * The TV self-updater's state: the shell activity, its executor, its HTTP client and the release
 * the last check found. verify checks a downloaded APK against a release.
 */
public final class TvUpdater {
    public TvShellActivity activity;
    public ExecutorService executor;
    public OkHttpClient client;
    public JSONObject release;

    /**
     * Throws unless the APK has the release's size and SHA-256, is an archive of this package with
     * the release's versionCode, and is signed by the same certificates as the installed app.
     */
    public final void verify(File apk, JSONObject release)
            throws IOException, NoSuchAlgorithmException, PackageManager.NameNotFoundException {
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
