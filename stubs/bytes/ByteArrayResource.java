// Stand-in for Glide's BytesResource (library not served): holds the bytes.
package bytes;

import resource.ResourceHolder;

public class ByteArrayResource implements ResourceHolder {
    public byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = bytes;
    }

    public Object get() {
        return bytes;
    }

    public void recycle() {
    }
}
