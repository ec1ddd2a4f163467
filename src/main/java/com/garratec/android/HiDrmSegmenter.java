/*
 * Passes an HLS segment through the native HiDRM routine while holding the session's monitor. It
 * renews the license when expiry is near. When store is true, it also keeps a private copy of the
 * data keyed by iv. Holding the one lock keeps renewal, the size limits, the segments map and
 * openCount consistent; openCount is the running byte total of all stored copies. A replaced copy
 * is subtracted from openCount and zero-filled.
 */
package com.garratec.android;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;

public final class HiDrmSegmenter {
    public final Object session;

    public HiDrmSegmenter(Object session) {
        this.session = session;
    }

    /**
     * session must be a HiDrmSession. While one call runs, other decrypts on the same session
     * wait, and that includes the time spent in a license request.
     */
    public byte[] decrypt(String iv, byte[] data, boolean store) throws IOException {
        HiDrmSession subSession = (HiDrmSession) session;

        byte[] result;
        final int hlsDrm = 1 << 22; // 4,194,304 byte cap

        synchronized (subSession) {
            subSession.verifySession();
            if (subSession.handle == 0) {
                throw new IOException("HiDRM encerrado.");
            }

            long currentTime = SystemClock.elapsedRealtime();
            long renewalAt = subSession.renewalAt;
            long licenseExpiresAt = subSession.licenseExpiresAt;
            // Renewal starts 30 s before licenseExpiresAt. renewalAt works as a not-before
            // time, pushed 10 s ahead after every attempt.
            if (currentTime >= licenseExpiresAt - 30000L && currentTime >= renewalAt) {
                try {
                    subSession.requestLicense();
                } catch (Exception e) {
                    // A failed renewal is tolerated while the license is still valid. It throws
                    // only if the expiry read after the failure is already at or before the time
                    // captured before renewal.
                    if (currentTime >= subSession.licenseExpiresAt) {
                        throw new IOException("Licenca HiDRM expirou.");
                    }
                } finally {
                    subSession.renewalAt = SystemClock.elapsedRealtime() + 10000L;
                }
            }

            byte[] oldSegment = (byte[]) subSession.segments.get(iv);
            if (store) {
                // -1 means no copy is stored yet for this iv, which lets the checks below tell a
                // new entry apart from a replacement.
                int oldSegmentSize = oldSegment == null ? -1 : oldSegment.length;
                int dataLen = data.length;
                int segmentCount = subSession.segments.size();
                int openCount = subSession.openCount;

                // A segment may hold 1 to 4,194,304 bytes. A new iv is refused once 32 are stored,
                // but a replacement is still allowed at 32. The total after swapping out the old
                // copy may not exceed the cap; the long arithmetic avoids int overflow. Example:
                // openCount 4,000,000, replacing a 500,000-byte copy with 600,000 bytes gives
                // 4,100,000, which passes.
                if (segmentCount < 0
                        || openCount < 0
                        || oldSegmentSize < -1
                        || dataLen <= 0
                        || dataLen > hlsDrm
                        || oldSegmentSize < 0 && segmentCount >= 32
                        || (long) openCount - Math.max(0, oldSegmentSize) + dataLen > (long) hlsDrm
                ) {
                    throw new IOException("Limite de faixas HiDRM.");
                }
            }

            // The native call runs before anything is stored, so if it throws, segments and
            // openCount stay unchanged.
            result = HiDrmNative.segment(subSession.handle, iv, data, store);
            if (store) {
                // Storing a clone means later writes to the caller's array do not change the kept
                // copy.
                oldSegment = (byte[]) subSession.segments.put(iv, (byte[]) data.clone());

                if (oldSegment != null) {
                    subSession.openCount -= oldSegment.length;
                    // The old copy's bytes are wiped once they are no longer counted in openCount.
                    Arrays.fill(oldSegment, (byte) 0);
                }

                subSession.openCount += data.length;
            }
        }

        return result;
    }
}
