// Stand-in for Media3's ReorderingBufferQueue output consumer (library not served).
package consumer;

import util.ParsableBytes;

public interface SampleHandler {
    void appendSample(long presentationTimeUs, ParsableBytes data);
}
