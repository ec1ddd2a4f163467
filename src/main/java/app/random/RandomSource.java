package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import z6.d_2;

/**
 * Hands out a per-thread generator rather than one Random shared across threads.
 */
public final class RandomSource extends b7.a_2 {
    // Hands out the calling thread's shared generator.
    @Override
    public final Random a() {
        // The returned instance belongs to the calling thread, so it should not be stored or
        // passed to another thread.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        d_2.d(current, "current(...)");
        return current;
    }
}
