// Stand-in for Media3's androidx.media3.exoplayer.mediacodec.MediaCodecUtil (library not served): only the members the app calls.
package androidx.media3.exoplayer.mediacodec;

import androidx.media3.common.Format;

public final class MediaCodecUtil {
    private MediaCodecUtil() {}

    /** Scores a decoder for a format; higher is better, 0 means unusable. */
    public interface ScoreProvider {
        int getScore(Object codecInfo);
    }

    /** The other mime type a decoder may be listed under for this format, or null. */
    public static String getAlternativeCodecMimeType(Format format) {
        if ("audio/eac3-joc".equals(format.sampleMimeType)) return "audio/eac3";
        if ("video/dolby-vision".equals(format.sampleMimeType)) return "video/hevc";
        return null;
    }
}
