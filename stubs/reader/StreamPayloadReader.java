// Stand-in for Media3's TsPayloadReader (library not served): a marker.
package reader;

public interface StreamPayloadReader {
}
