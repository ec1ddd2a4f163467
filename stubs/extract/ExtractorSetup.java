// Stand-in for Media3's DefaultExtractorsFactory under the readable name the app uses (library not served): a marker.
package extract;

public final class ExtractorSetup implements ExtractorSource {
}
