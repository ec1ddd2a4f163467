// Stand-in for Media3's MediaMetadata (library not served): a title.
package media;

public class MediaDetails {
    public CharSequence title;
}
