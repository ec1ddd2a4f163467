// Stand-in for Media3's PlaybackException (library not served): a type only.
package media;

public class PlaybackSettings {
}
