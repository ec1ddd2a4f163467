// Stand-in for Media3's MpeghReader (library not served).
package reader;

public class MpegHAudioReader {
}
