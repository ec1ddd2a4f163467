// Stand-in for Media3's SingleSampleExtractor (library not served): sniffs a file signature and emits the whole input as one image sample.
package container;

import media.TrackFormatBuilder;

public class ImageDecoder {
    public final int signature;
    public final int signatureLength;
    public final String mimeType;
    public TrackOutput output;
    public int sampleSize;

    public ImageDecoder(int signature, int signatureLength, String mimeType) {
        this.signature = signature;
        this.signatureLength = signatureLength;
        this.mimeType = mimeType;
    }

    /** True when the input starts with the signature (big-endian, signatureLength bytes). */
    public boolean sniff(ExtractorInput input) {
        byte[] bytes = new byte[signatureLength];
        if (!input.peekFully(bytes, 0, signatureLength)) {
            return false;
        }
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 255);
        }
        return value == signature;
    }

    /** Declares one image track (type 4) with the MIME type, an unseekable map and the end of tracks. */
    public void init(ExtractorOutput extractorOutput) {
        output = extractorOutput.track(0, 4);
        extractorOutput.seekMap(new SeekMap(-9223372036854775807L));
        extractorOutput.endTracks();
        TrackFormatBuilder builder = new TrackFormatBuilder();
        builder.mimeType = mimeType;
        output.format(builder.build());
    }

    /** Consumes the input; at its end writes one key-frame sample of all bytes read and returns -1. */
    public int read(ExtractorInput input, PositionHolder positionHolder) {
        int skipped = input.skip(Integer.MAX_VALUE);
        if (skipped != -1) {
            sampleSize += skipped;
            return 0;
        }
        output.sampleMetadata(0L, 1, sampleSize);
        return -1;
    }

    public void seek(long position, long timeUs) {
        sampleSize = 0;
    }
}
