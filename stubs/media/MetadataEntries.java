// Stand-in for Media3's Metadata (library not served): a type only.
package media;

public class MetadataEntries {
}
