/*
 * Immutable named group of three maps with value equality. The constructor snapshots each HashMap
 * with ImmutableMap.copyOf, so later changes by the caller do not affect equals or hashCode.
 */
package playlist;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Objects;

public final class RequestHeaders {
    public final String name;
    public final ImmutableMap params;
    public final ImmutableMap headers;
    public final ImmutableMap extras;

    public RequestHeaders(String name, HashMap params, HashMap headers, HashMap extras) {
        this.name = name;
        // copyOf throws NullPointerException for a null key or value, which a HashMap can hold, so
        // the maps passed in must contain none.
        this.params = ImmutableMap.copyOf(params);
        this.headers = ImmutableMap.copyOf(headers);
        this.extras = ImmutableMap.copyOf(extras);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RequestHeaders)) {
            return false;
        }

        RequestHeaders other = (RequestHeaders) obj;
        // Maps compare by their entries regardless of order, so instances built from the same
        // entries are equal.
        return Objects.equals(this.name, other.name) &&
                Objects.equals(this.params, other.params) &&
                Objects.equals(this.headers, other.headers) &&
                Objects.equals(this.extras, other.extras);
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{this.name, this.params, this.headers, this.extras});
    }
}
