/*
 * Immutable value key made from an index, a long offsetUs, a URI and two format lists, with equals
 * and hashCode covering all five fields.
 */
package playlist;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

public final class ChunkKey {
    public final int index;
    public final long offsetUs;
    public final Uri uri;
    public final ImmutableList firstFormats;
    public final ImmutableList secondFormats;

    public ChunkKey(int index, long offsetUs, Uri uri, List firstFormats, List secondFormats) {
        this.index = index;
        this.offsetUs = offsetUs;
        this.uri = uri;
        // Guava's copyOf snapshots the caller's lists, so later changes to them cannot alter
        // equality or the hash; a null element throws NullPointerException.
        this.firstFormats = ImmutableList.copyOf(firstFormats);
        this.secondFormats = ImmutableList.copyOf(secondFormats);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ChunkKey)) {
            return false;
        }

        ChunkKey other = (ChunkKey) obj;
        // The lists compare element by element in order, and the URI may be null because
        // Objects.equals handles null.
        return this.index == other.index && this.offsetUs == other.offsetUs &&
                Objects.equals(this.uri, other.uri) && Objects.equals(this.firstFormats, other.firstFormats) &&
                Objects.equals(this.secondFormats, other.secondFormats);
    }

    public final int hashCode() {
        // Hashes the same five fields that equals compares, so equal keys always get equal hashes.
        return Objects.hash(new Object[]{this.index, Long.valueOf(this.offsetUs), this.uri, this.firstFormats, this.secondFormats});
    }
}
