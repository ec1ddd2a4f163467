// Stand-in for Guava's Maps.transformEntry result (not public API): an entry whose value is transformed on read.
package collect;

import com.google.common.collect.Maps;

import java.util.AbstractMap;
import java.util.Map;

public class MappedEntry extends AbstractMap.SimpleImmutableEntry {
    public MappedEntry(Map.Entry entry, Maps.EntryTransformer transformer) {
        super(entry.getKey(), transformer.transformEntry(entry.getKey(), entry.getValue()));
    }
}
