// Stand-in for Media3's Format.Builder (library not served); -1 is an unset number.
package media;

import java.util.List;

public class TrackFormatBuilder {
    public String mimeType;
    public String language;
    public String label;
    public int channel = -1;
    public int width = -1;
    public int height = -1;
    public List initializationData;

    public TrackFormat build() {
        return new TrackFormat(this);
    }
}
