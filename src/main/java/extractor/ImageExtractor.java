/*
 * Implements the Extractor calls by forwarding them to an ImageDecoder in modes 0 and 1. In mode 2
 * it publishes a single text track built from a template format and then drains its input. There
 * init builds the format once, read skips input until the end, sniff accepts anything, and seek
 * does nothing.
 */
package extractor;

import media.TrackFormat;
import media.TrackFormatBuilder;
import common.MimeTypeUtil;

import container.Extractor;
import container.ExtractorInput;
import container.ExtractorOutput;
import container.ImageDecoder;
import container.PositionHolder;
import container.SeekMap;
import container.TrackOutput;

/**
 * Mode 0 decodes PNG and mode 1 decodes BMP through ImageDecoder. Mode 2 comes only from the
 * TrackFormat constructor: it declares one track with an unknown text format and discards all
 * input.
 */
public final class ImageExtractor implements Extractor {
    public final int mode;
    /**
     * Holds an ImageDecoder in modes 0 and 1, or the TrackFormat used as the template in mode 2.
     */
    public final Object delegate;

    /**
     * Pass only 0 or 1 here. Any other value gets the PNG decoder, but init then casts that
     * decoder to TrackFormat and throws ClassCastException.
     */
    public ImageExtractor(int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.delegate = new ImageDecoder(16973,
                        2,
                        "image/bmp");
                break;
            default:
                this.delegate = new ImageDecoder(35152,
                        2,
                        "image/png");
                break;
        }
    }

    public final void init(ExtractorOutput extractorOutput) {
        switch (mode) {
            case 0:
                ((ImageDecoder) this.delegate).init(extractorOutput);
                return;
            case 1:
                ((ImageDecoder) this.delegate).init(extractorOutput);
                return;
            default:
                // Mode 2 declares track 0 of type 3, sets a SeekMap built from a fixed constant
                // and ends track declaration before the format is sent.
                TrackOutput track = extractorOutput.track(0, 3);
                extractorOutput.seekMap(new SeekMap(-9223372036854775807L));
                extractorOutput.endTracks();
                TrackFormat jsonHelper = (TrackFormat) this.delegate;
                // The builder comes from the template, and only its MIME type and label are set
                // here before the format is built.
                TrackFormatBuilder newFormatBuilder = jsonHelper.newFormatBuilder();
                newFormatBuilder.mimeType = MimeTypeUtil.normalize("text/x-unknown");
                newFormatBuilder.label = jsonHelper.label;
                track.format(newFormatBuilder.build());
                return;
        }
    }

    public final int read(ExtractorInput extractorInput, PositionHolder positionHolder) {
        switch (mode) {
            case 0:
                return ((ImageDecoder) this.delegate).read(extractorInput, positionHolder);
            case 1:
                return ((ImageDecoder) this.delegate).read(extractorInput, positionHolder);
            default:
                // Each call skips as much as the input allows. It returns -1 once skip reports the
                // end of input, and otherwise 0 so the caller reads again.
                return extractorInput.skip(Integer.MAX_VALUE) == -1 ? -1 : 0;
        }
    }

    public final void release() {
        // Nothing to release in any mode.
    }

    /**
     * Mode 2 keeps no position, so seeking there does nothing.
     */
    public final void seek(long position, long timeUs) {
        switch (mode) {
            case 0:
                ((ImageDecoder) this.delegate).seek(position, timeUs);
                return;
            case 1:
                ((ImageDecoder) this.delegate).seek(position, timeUs);
                return;
        }
    }

    public final boolean sniff(ExtractorInput extractorInput) {
        switch (mode) {
            case 0:
                return ((ImageDecoder) this.delegate).sniff(extractorInput);
            case 1:
                return ((ImageDecoder) this.delegate).sniff(extractorInput);
            default:
                // Mode 2 accepts any input.
                return true;
        }
    }

    /**
     * Mode 2: the format is kept as the template that init builds the track format from.
     */
    public ImageExtractor(TrackFormat format) {
        this.mode = 2;
        this.delegate = format;
    }

    private final void clearState() {
    }

    private final void flushBuffers() {
    }

    private final void releaseResources() {
    }

    private final void seekInternal(long j, long j2) {
    }
}
