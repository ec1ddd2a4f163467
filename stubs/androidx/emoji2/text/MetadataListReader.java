// Stand-in for AndroidX emoji2's MetadataListReader (library not served): hands back the font's metadata bytes.
package androidx.emoji2.text;

import java.nio.ByteBuffer;

public final class MetadataListReader {
    private MetadataListReader() {}

    public static Object read(ByteBuffer buffer) {
        return buffer.duplicate();
    }
}
