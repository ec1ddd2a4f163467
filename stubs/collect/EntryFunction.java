// Stand-in for Guava's Maps.EntryTransformer (written invoke): maps a key and value to a new value.
package collect;

public interface EntryFunction {
    Object invoke(Object key, Object value);
}
