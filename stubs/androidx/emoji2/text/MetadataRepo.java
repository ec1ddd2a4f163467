// Stand-in for AndroidX emoji2's MetadataRepo (library not served): the typeface and metadata list it was built from.
package androidx.emoji2.text;

import android.graphics.Typeface;

public class MetadataRepo {
    public final Typeface typeface;
    public final Object metadataList;

    public MetadataRepo(Typeface typeface, Object metadataList) {
        this.typeface = typeface;
        this.metadataList = metadataList;
    }
}
