// Stand-in for Media3's mp4 Track as SampleFilter reads it (library not served): the track's sample MIME type.
package app.ts;

public class BackClickListener {
    public String mimeType;

    public BackClickListener(String mimeType) {
        this.mimeType = mimeType;
    }
}
