// Stand-in for Media3's androidx.media3.exoplayer.mediacodec.MediaCodecInfo (library not served): a decoder's mime type and the checks the app calls.
package androidx.media3.exoplayer.mediacodec;

import android.content.Context;

import androidx.media3.common.Format;

public class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public boolean profileAndLevelSupported = true;
    public boolean audioBitDepthSupported = true;

    public MediaCodecInfo(String name, String mimeType) {
        this.name = name;
        this.mimeType = mimeType;
    }

    public boolean isCodecProfileAndLevelSupported(Context context, Format format, boolean checkPerformanceCapabilities) {
        return profileAndLevelSupported;
    }

    public boolean isCompressedAudioBitDepthSupported(Format format) {
        return audioBitDepthSupported;
    }
}
