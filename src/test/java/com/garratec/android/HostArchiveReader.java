package com.garratec.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's archive reader: the package manager reads an archive's manifest through Robolectric, and its signer from
 * the APK's JAR signature with the JDK's verifying JarFile (the framework's verifier cannot run on the JVM). An entry
 * without a certificate, or whose digest does not match, gives no package, as the platform does.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostArchiveReader extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        List<Signature> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();   // reading to the end checks the entry's digest
                }
                if (entry.getCodeSigners() == null) return null;
                if (signers.isEmpty()) {
                    for (CodeSigner signer : entry.getCodeSigners()) {
                        signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                    }
                }
            }
        } catch (IOException | SecurityException | GeneralSecurityException e) {
            return null;
        }
        info.signingInfo = signedBy(signers.toArray(new Signature[0]));
        return info;
    }

    /** Signing info with these signers (Robolectric keeps them in its SigningInfo shadow). */
    static SigningInfo signedBy(Signature... signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }
}
