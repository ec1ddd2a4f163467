// Stand-in for Media3's ExoPlaybackException (library not served), under the readable name the code uses.
package player;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
