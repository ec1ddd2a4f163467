package com.garratec.android;

import java.util.ArrayDeque;

public final class ObjectPool {
    public final ArrayDeque pool;

    /**
     * Clears b and c before pooling, so an idle item keeps no references from its last use.
     */
    public synchronized void recycle(d4.c_2 item) {
        item.b = null;
        item.c = null;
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
                char[] chars = z4.n_2.a;
                this.pool = new ArrayDeque(0);
                break;
            default:
                this.pool = new ArrayDeque();
                break;
        }
    }
}
