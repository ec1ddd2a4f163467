// Stand-in for Media3's MpegAudioReader (library not served): keeps its constructor arguments.
package reader;

public class AudioMpegReader {
    public final int roleFlags;
    public final String language;
    public final String containerMimeType;

    public AudioMpegReader(int roleFlags, String language, String containerMimeType) {
        this.roleFlags = roleFlags;
        this.language = language;
        this.containerMimeType = containerMimeType;
    }
}
