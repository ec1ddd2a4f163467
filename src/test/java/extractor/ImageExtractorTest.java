/*
 * Runs ImageExtractor in its three modes over in-memory inputs: mode 0 sniffs the PNG array, mode
 * 1 the BMP array, and a format-built instance takes any input. The PNG run is read until the
 * extractor reports the end and must emit one image sample on one track. The text mode declares a
 * single track with its label and language and consumes input without emitting samples.
 */
package extractor;

import static org.junit.Assert.*;

import container.*;
import media.TrackFormatBuilder;
import org.junit.Test;

/** ImageExtractor's PNG, BMP and unknown-text modes (plain JUnit). */
public class ImageExtractorTest {
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    static final byte[] BMP = {'B', 'M', 0, 0, 0, 0};

    @Test
    public void pngAndBmpModesSniffTheirSignatureAndEmitOneImageSample() {
        // Each mode accepts only its own signature: the PNG array is rejected in BMP mode and the
        // BMP array in PNG mode.
        assertTrue(new ImageExtractor(0).sniff(new ExtractorInput(PNG)));
        assertFalse(new ImageExtractor(0).sniff(new ExtractorInput(BMP)));
        assertTrue(new ImageExtractor(1).sniff(new ExtractorInput(BMP)));
        assertFalse(new ImageExtractor(1).sniff(new ExtractorInput(PNG)));

        ImageExtractor png = new ImageExtractor(0);
        ExtractorOutput output = new ExtractorOutput();
        png.init(output);
        ExtractorInput input = new ExtractorInput(PNG);
        int result;
        do {
            // read returns 0 while more input is wanted and -1 at the end, so the loop stops at
            // the first nonzero result.
            result = png.read(input, null);
        } while (result == 0);
        assertEquals(-1, result);
        TrackOutput track = output.tracks.get(0);
        assertEquals("image/png", track.format.sampleMimeType);
        assertEquals(1, track.sampleCount);
        assertTrue(output.tracksEnded);
    }

    @Test
    public void unknownTextModeDeclaresItsTrackAndSkipsInput() {
        TrackFormatBuilder builder = new TrackFormatBuilder();
        builder.mimeType = "application/x-foo";
        builder.label = "orig";
        builder.language = "de";
        ImageExtractor extractor = new ImageExtractor(builder.build());
        // In this mode sniff accepts even empty input.
        assertTrue(extractor.sniff(new ExtractorInput(new byte[0])));
        ExtractorOutput output = new ExtractorOutput();
        extractor.init(output);
        TrackOutput track = output.tracks.get(0);
        // The declared track has type 3 and the mime type text/x-unknown, keeping the builder's
        // label and language but not its mime type.
        assertEquals(3, track.type);
        assertEquals("text/x-unknown", track.format.sampleMimeType);
        assertEquals("orig", track.format.label);
        assertEquals("de", track.format.language);
        assertTrue(output.tracksEnded);
        // The seek map reports a duration of Long.MIN_VALUE + 1.
        assertEquals(-9223372036854775807L, output.seekMap.getDurationUs());
        ExtractorInput input = new ExtractorInput(new byte[100]);
        // One read consumes all 100 bytes and returns 0; the next read finds the end and returns
        // -1, with no sample written.
        assertEquals(0, extractor.read(input, null));
        assertEquals(100, input.position);
        assertEquals(-1, extractor.read(input, null));
        assertEquals(0, track.sampleCount);
    }
}
