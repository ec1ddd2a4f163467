// Stand-in for Media3's ExtractorsFactory under the readable name the app uses (library not served): a marker.
package extract;

public interface ExtractorSource {
}
