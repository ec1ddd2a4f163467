// Stand-in for Media3's DefaultLoadControl under the readable name the app uses (library not served): keeps its values.
package player;

import alloc.BufferAllocator;
import java.util.Map;

/**
 * Holds load control values as given; unlike Media3's DefaultLoadControl, which checks them on
 * construction, it accepts negative or inverted buffer bounds.
 */
public final class BufferPolicy {
    public final BufferAllocator allocator;
    public final int minBufferMs;
    public final int maxBufferMs;
    public final int bufferForPlaybackMs;
    public final int bufferForPlaybackAfterRebufferMs;
    public final int targetBufferBytes;
    public final boolean prioritizeTimeOverSizeThresholds;
    public final Map<Object, Object> targetBufferBytesByPlayer;

    public BufferPolicy(BufferAllocator allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs, int targetBufferBytes, boolean prioritizeTimeOverSizeThresholds,
            Map<Object, Object> targetBufferBytesByPlayer) {
        this.allocator = allocator;
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        this.targetBufferBytes = targetBufferBytes;
        this.prioritizeTimeOverSizeThresholds = prioritizeTimeOverSizeThresholds;
        this.targetBufferBytesByPlayer = targetBufferBytesByPlayer;
    }

    /** Throws IllegalArgumentException unless value >= min, naming both in the message. */
    public static void checkAtLeast(int value, int min, String name, String minName) {
        if (value < min) throw new IllegalArgumentException(name + " cannot be less than " + minName);
    }
}
