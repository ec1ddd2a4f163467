// Stand-in for Media3's TsPayloadReader.Factory marker (library not served): nothing is called through it.
package extractor;

public interface Component {
}
