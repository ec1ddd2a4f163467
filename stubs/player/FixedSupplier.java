// Stand-in for the ExoPlayer.Builder supplier lambdas (library not served): returns the value it was given.
package player;

import com.google.common.base.Supplier;

public final class FixedSupplier implements Supplier<Object> {
    public final int kind;
    public final Object value;

    public FixedSupplier(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
