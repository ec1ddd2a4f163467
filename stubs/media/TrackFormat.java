// Stand-in for Media3's androidx.media3.common.Format as library-internal code uses it (library not served).
package media;

import java.util.List;

public class TrackFormat {
    public final String sampleMimeType;
    public final String language;
    public final String label;
    public final int channel;
    public final int width;
    public final int height;
    public final List initializationData;

    public TrackFormat(TrackFormatBuilder builder) {
        this.sampleMimeType = builder.mimeType;
        this.language = builder.language;
        this.label = builder.label;
        this.channel = builder.channel;
        this.width = builder.width;
        this.height = builder.height;
        // A null builder list stays null in this stub, unlike Media3's Format, which gives an
        // empty list.
        this.initializationData = builder.initializationData;
    }

    /** A builder holding this format's values. */
    public TrackFormatBuilder newFormatBuilder() {
        TrackFormatBuilder builder = new TrackFormatBuilder();
        builder.mimeType = sampleMimeType;
        builder.language = language;
        builder.label = label;
        builder.channel = channel;
        builder.width = width;
        builder.height = height;
        builder.initializationData = initializationData;
        return builder;
    }
}
