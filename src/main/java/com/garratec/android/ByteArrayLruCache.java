/*
 * LRU cache of byte arrays sized in bytes, so maxSize caps total array length, not entry count.
 */
package com.garratec.android;

import android.util.LruCache;

public final class ByteArrayLruCache extends LruCache {
    public ByteArrayLruCache(int maxSize) { super(maxSize); }

    @Override
    public final int sizeOf(Object key, Object value) { return ((byte[]) value).length; }
}
