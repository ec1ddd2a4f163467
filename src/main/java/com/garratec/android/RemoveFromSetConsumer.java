/*
 * Removes each accepted value from the concurrent key set given at construction; the artwork
 * loader uses it as a stream close callback to drop the stream from its in-flight set.
 */
package com.garratec.android;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class RemoveFromSetConsumer implements Consumer {
    public final Set set;

    public RemoveFromSetConsumer(ConcurrentHashMap.KeySetView set) {
        this.set = set;
    }

    @Override
    public final void accept(Object value) {
        set.remove(value);
    }
}
