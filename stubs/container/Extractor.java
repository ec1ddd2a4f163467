// Stand-in for Media3's androidx.media3.extractor.Extractor (library not served): a marker, nothing is called through it.
package container;

public interface Extractor {
}
