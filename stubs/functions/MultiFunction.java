// Stand-in for Guava's Maps.asValueToValueFunction (not public API): maps a value with an entry transformer bound to one key.
package functions;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

public class MultiFunction implements Function {
    public final Maps.EntryTransformer transformer;
    public final Object key;
    public final int kind;

    public MultiFunction(Maps.EntryTransformer transformer, Object key, int kind) {
        this.transformer = transformer;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        return transformer.transformEntry(key, value);
    }
}
