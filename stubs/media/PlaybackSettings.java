// Stand-in for Media3's PlaybackException as the compiled code names it (library not served): the error code.
package media;

public class PlaybackSettings {
    public final int errorCode;

    public PlaybackSettings(int errorCode) {
        this.errorCode = errorCode;
    }
}
