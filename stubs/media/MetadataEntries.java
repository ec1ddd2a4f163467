// Stand-in for Media3's Metadata (library not served): its entries.
package media;

import java.util.List;

public class MetadataEntries {
    public final List entries;

    public MetadataEntries(List entries) {
        this.entries = entries;
    }
}
