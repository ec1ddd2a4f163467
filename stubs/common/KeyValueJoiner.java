// Stand-in for Guava's Joiner.MapJoiner internals (its separator field and toString helper are not public API).
package common;

public class KeyValueJoiner {
    public final String separator;

    public KeyValueJoiner(String separator) {
        this.separator = separator;
    }

    /** Like Joiner.toString: CharSequences stay as they are, anything else is String.valueOf'd. */
    public static CharSequence toText(Object part) {
        return part instanceof CharSequence ? (CharSequence) part : String.valueOf(part);
    }
}
