// Stand-in for Media3's ExtractorsFactory under the readable name the app uses (library not served).
package parsing;

public interface StreamExtractorFactory {
    StreamExtractor[] createExtractors() throws IllegalAccessException;
}
