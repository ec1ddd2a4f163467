// Stand-in for Media3's androidx.media3.common.MimeTypes (library not served): only the members this app calls.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}
    public static final String APPLICATION_SUBRIP = "application/x-subrip";

    public static boolean isAudio(String mimeType) { return mimeType != null && mimeType.startsWith("audio/"); }
    public static boolean isVideo(String mimeType) { return mimeType != null && mimeType.startsWith("video/"); }

    /**
     * Only three application types count as text here; Media3 also counts others, such as CEA-708,
     * TX3G and PGS subtitles.
     */
    public static boolean isText(String mimeType) {
        return mimeType != null && (mimeType.startsWith("text/") || APPLICATION_SUBRIP.equals(mimeType)
                || "application/ttml+xml".equals(mimeType) || "application/cea-608".equals(mimeType));
    }

    public static int getTrackType(String mimeType) {
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (isAudio(mimeType)) return C.TRACK_TYPE_AUDIO;
        if (isVideo(mimeType)) return C.TRACK_TYPE_VIDEO;
        if (isText(mimeType)) return C.TRACK_TYPE_TEXT;
        if (mimeType.startsWith("image/")) return C.TRACK_TYPE_IMAGE;
        return C.TRACK_TYPE_UNKNOWN;
    }

    public static String normalizeMimeType(String mimeType) {
        if (mimeType == null) return null;
        switch (mimeType) {
            case "audio/x-flac": return "audio/flac";
            case "audio/mp3": return "audio/mpeg";
            case "audio/x-wav": return "audio/wav";
            default: return mimeType;
        }
    }
}
