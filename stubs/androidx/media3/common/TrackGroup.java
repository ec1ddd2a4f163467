// Stand-in for Media3's androidx.media3.common.TrackGroup (library not served): only the members this app calls.
package androidx.media3.common;

import java.util.Arrays;

/**
 * Types the group by the first format's sample mime type only, while Media3 also tries its
 * container mime type.
 */
public final class TrackGroup {
    public final String id;
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(String id, Format... formats) {
        if (formats.length == 0) throw new IllegalArgumentException();
        this.id = id;
        this.formats = formats;
        this.length = formats.length;
        this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackGroup && id.equals(((TrackGroup) o).id) && Arrays.equals(formats, ((TrackGroup) o).formats);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + Arrays.hashCode(formats);
    }
}
