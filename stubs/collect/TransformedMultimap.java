// Stand-in for Guava's Multimaps.TransformedEntriesMultimap (package-private in Guava): its entry transformer.
package collect;

import com.google.common.collect.Maps;

public class TransformedMultimap {
    public final Maps.EntryTransformer transformer;

    public TransformedMultimap(Maps.EntryTransformer transformer) {
        this.transformer = transformer;
    }
}
