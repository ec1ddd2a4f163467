// Stand-in for Media3's ShuffleOrder.DefaultShuffleOrder under the readable name the app uses (library not served).
package mediasource;

import java.util.Random;

public final class ShuffleOrder {
    public final Random random;
    public final int[] shuffled;

    public ShuffleOrder(Random random) {
        this(random, new int[0]);
    }

    private ShuffleOrder(Random random, int[] shuffled) {
        this.random = random;
        this.shuffled = shuffled;
    }

    /** A new order over length items, shuffled with this order's random source. */
    public ShuffleOrder withLength(int length) {
        int[] order = new int[length];
        for (int i = 0; i < length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        return new ShuffleOrder(new Random(random.nextLong()), order);
    }

    public int getFirstIndex() {
        return shuffled.length > 0 ? shuffled[0] : -1;
    }
}
