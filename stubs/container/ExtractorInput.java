// Stand-in for Media3's ExtractorInput (library not served): reads, skips and peeks over an in-memory byte array.
package container;

public class ExtractorInput {
    public final byte[] data;
    public int position;
    public int peekPosition;

    public ExtractorInput(byte[] data) {
        this.data = data;
    }

    /** Skips up to length bytes; -1 at the end of input. */
    public int skip(int length) {
        if (position >= data.length) {
            return -1;
        }
        int skipped = Math.min(length, data.length - position);
        position += skipped;
        peekPosition = position;
        return skipped;
    }

    /** Copies length bytes from the peek position on and advances it; false (nothing copied) at the end of input. */
    public boolean peekFully(byte[] target, int offset, int length) {
        if (peekPosition + length > data.length) {
            return false;
        }
        System.arraycopy(data, peekPosition, target, offset, length);
        peekPosition += length;
        return true;
    }
}
