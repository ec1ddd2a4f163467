/*
 * Filters and forwards track data for a ParserConfig. apply passes a BackClickListener through
 * unless it is null, or unless flag 0x800 is set and CodecData excludes its MIME type.
 * appendSample hands sample bytes to the config's outputs.
 */
package app.ts;

import consumer.SampleHandler;

import extractor.PayloadConsumer;

import com.google.common.base.Function;

import util.CodecData;
import util.ParsableBytes;

/** A {@link SampleHandler} that filters sample data. */
public final class SampleFilter implements Function, SampleHandler {

    public final ParserConfig config;

    public SampleFilter(ParserConfig config) {
        this.config = config;
    }

    /**
     * Returning null drops the entry, and returning the same object keeps it.
     */
    @Override
    public Object apply(Object cues) {
        BackClickListener as_c = (BackClickListener) cues;
        if (as_c == null) {
            return null;
        }
        if ((config.flags & 0x800) != 0) {
            String mimeType = as_c.mimeType;
            if (CodecData.isExcluded(mimeType)) {
                return null;
            }
        }
        return as_c;
    }

    @Override
    public void appendSample(long lua, ParsableBytes baos) {
        PayloadConsumer.consume(lua, baos, config.outputs);
    }
}
