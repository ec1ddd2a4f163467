// Stand-in for Media3's MimeTypes.isText (library not served).
package common;

import media.TrackFormat;

public final class FormatTypes {
    private FormatTypes() {}

    /** True for a format whose sample MIME type is text/... or a known subtitle type. */
    public static boolean isTextType(Object format) {
        String mime = format instanceof TrackFormat ? ((TrackFormat) format).sampleMimeType : null;
        return mime != null && (mime.startsWith("text/") || mime.equals("application/x-subrip")
                || mime.equals("application/ttml+xml") || mime.equals("application/x-quicktime-tx3g")
                || mime.equals("application/x-mp4-vtt") || mime.equals("application/cea-608")
                || mime.equals("application/cea-708") || mime.equals("application/dvbsubs")
                || mime.equals("application/pgs") || mime.equals("application/vobsub"));
    }
}
