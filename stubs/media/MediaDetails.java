// Stand-in for Media3's MediaMetadata (library not served): a type only.
package media;

public class MediaDetails {
}
