// Stand-in for Media3's androidx.media3.common.FlagSet (library not served): a set of int flags.
package androidx.media3.common;

import java.util.Arrays;

public final class FlagSet {
    private final int[] flags;

    public FlagSet(int... flags) {
        this.flags = flags.clone();
    }

    public boolean contains(int flag) {
        for (int f : flags) if (f == flag) return true;
        return false;
    }

    @Override
    public String toString() {
        return Arrays.toString(flags);
    }
}
