// Stand-in for Media3's CeaUtil (library not served): hands each sample's remaining bytes to every output as one sample.
package extractor;

import container.TrackOutput;
import util.ParsableBytes;

public final class PayloadConsumer {
    private PayloadConsumer() {
    }

    public static void consume(long presentationTimeUs, ParsableBytes data, TrackOutput[] outputs) {
        int length = data.bytesLeft();
        for (TrackOutput output : outputs) {
            output.sampleData(data, length);
            output.sampleMetadata(presentationTimeUs, 1, length);
        }
        data.skipBytes(length);
    }

    /** CeaUtil.consumeCcData: the cc_data bytes go to every output as one sample, as in consume. */
    public static void consumeCcData(long presentationTimeUs, ParsableBytes ccDataBuffer, TrackOutput[] outputs) {
        consume(presentationTimeUs, ccDataBuffer, outputs);
    }
}
