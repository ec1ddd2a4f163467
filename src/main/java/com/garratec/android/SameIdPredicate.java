package com.garratec.android;

import c1.n1_2;
import c1.r1_2;

import java.util.function.Predicate;

/**
 * Accepts entries whose a.c equals the b.c of the item captured at construction.
 */
public final class SameIdPredicate implements Predicate<n1_2> {
    public final r1_2 item;

    public SameIdPredicate(r1_2 track) {
        this.item = track;
    }

    @Override public final boolean test(n1_2 obj) {
        int defaultPos = PlaybackActivity.DEFAULT_POSITION;
        return obj.a.c == item.b.c;
    }
}
