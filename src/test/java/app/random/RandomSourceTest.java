package app.random;

import static org.junit.Assert.*;

import java.util.concurrent.ThreadLocalRandom;
import org.junit.Test;

/** RandomSource hands out the calling thread's generator through Kotlin's Random API (plain JUnit). */
public class RandomSourceTest {
    @Test
    public void drawsFromTheCallingThreadsGenerator() {
        RandomSource random = new RandomSource();
        assertSame(ThreadLocalRandom.current(), random.getImpl());
        for (int i = 0; i < 50; i++) {
            int value = random.nextInt(3, 7);
            assertTrue(value >= 3 && value < 7);
        }
        assertEquals(4, random.nextBytes(4).length);
    }
}
