// Stand-in for Media3's PlaybackException as the compiled code names it (library not served): a type only.
package media;

public class PlaybackSettings {
}
