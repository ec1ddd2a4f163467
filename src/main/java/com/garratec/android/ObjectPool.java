package com.garratec.android;

import java.util.ArrayDeque;

public final class ObjectPool {
    public final ArrayDeque pool;

    /**
     * Clears rawData and header before pooling, so an idle item keeps no references from its last use.
     */
    public synchronized void recycle(com.bumptech.glide.gifdecoder.GifHeaderParser item) {
        item.rawData = null;
        item.header = null;
        pool.offer(item);
    }

    /**
     * Every type starts empty. Type 2 only asks for the smallest initial capacity.
     */
    public ObjectPool(int type) {
        switch (type) {
            case 1:
                this.pool = new ArrayDeque();
                break;
            case 2:
                char[] chars = com.bumptech.glide.util.Util.HEX_CHAR_ARRAY;
                this.pool = new ArrayDeque(0);
                break;
            default:
                this.pool = new ArrayDeque();
                break;
        }
    }
}
