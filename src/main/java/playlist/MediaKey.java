/*
 * Value key of a label, a value and a RequestHeaders spec, with null-safe equality over all three
 * fields and a hash over the same fields.
 */
package playlist;

import java.util.Objects;

public final class MediaKey {
    public final String label;
    public final String value;
    public final RequestHeaders spec;

    public MediaKey(String label, String value, RequestHeaders spec) {
        this.label = label;
        this.value = value;
        this.spec = spec;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaKey)) {
            return false;
        }
        MediaKey other = (MediaKey) o;
        return Objects.equals(label, other.label)
                && Objects.equals(value, other.value)
                && Objects.equals(spec, other.spec);
    }

    public final int hashCode() {
        Object[] values = {label, value, spec};
        return Objects.hash(values);
    }
}
