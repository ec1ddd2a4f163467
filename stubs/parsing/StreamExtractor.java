// Stand-in for Media3's Extractor under the readable name the app uses (library not served): a marker.
package parsing;

public interface StreamExtractor {
}
