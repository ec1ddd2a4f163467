/*
 * Supplies Kotlin's platform random generator from ThreadLocalRandom, so each calling thread draws
 * from its own instance rather than one contended generator.
 */
package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.jvm.internal.Intrinsics;

public final class RandomSource extends kotlin.random.AbstractPlatformRandom {
    // Hands out the calling thread's shared generator.
    @Override
    public final Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current(...)");
        return current;
    }
}
