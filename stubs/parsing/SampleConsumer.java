// Stand-in for Media3's ReorderingSeiMessageQueue.SeiConsumer (library not served), under the readable name the code uses.
package parsing;

import util.ParsableBytes;

public interface SampleConsumer {
    void consume(long presentationTimeUs, ParsableBytes seiBuffer);
}
