/*
 * Holds one int and one object whose meaning depends on the constructor used. An instance can act
 * as a growable list of longs, a ten-slot int table with a presence bitmask, a bitmap compressor,
 * a variable-length integer reader, a stream-payload reader factory driven by flags, a
 * bottom-sheet click handler, a list cursor or a brand holder printed by toString. Most methods
 * cast data to the type their mode expects, so calling one on an instance built for another mode
 * throws ClassCastException. Each method must therefore be paired with a matching constructor.
 */
package app.ts;

import android.graphics.Bitmap;
import android.view.View;

import bytes.ByteArrayResource;

import kotlin.jvm.internal.Intrinsics;

import com.google.common.primitives.ImmutableIntArray;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import extractor.Component;
import container.ExtractorInput;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import load.TranscodeOptions;

import common.MimeTypeUtil;
import media.TrackFormat;
import media.TrackFormatBuilder;

import reader.AacAdtsReader;
import reader.AacLatmReader;
import reader.AudioMpegReader;
import reader.AvcReader;
import reader.CaptionReader;
import reader.DolbyAudioReader;
import reader.DtsStreamReader;
import reader.HevcReader;
import reader.MetadataReader;
import reader.Mpeg2VideoReader;
import reader.Mpeg4VisualReader;
import reader.MpegHAudioReader;
import reader.PesPacketReader;
import reader.SectionPacketReader;
import reader.StreamPayloadReader;

import resource.ResourceHolder;

import section.HttpDataSourceFactory;

import stream.StreamInfo;

import transcode.Transcoder;

import util.CodecData;
import common.MediaUtil;
import util.ParsableBytes;

import view.ClickCommand;

public final class MultiState implements Component, ClickCommand, Transcoder {
    /**
     * Holds the count of used longs, the bitmask of set slots or flags, the compression quality,
     * the bytes consumed, the bottom-sheet state or the major brand, depending on the mode.
     */
    public int size;
    /**
     * Its runtime type must match the mode: long[], int[], List, ArrayList, ParsableBytes,
     * CompressFormat, BottomSheetBehavior or ImmutableIntArray.
     */
    public Object data;
    /**
     * Set by every constructor. Only toString reads it, and it prints brands when the value is 0.
     */
    public final int type;

    public boolean isFlagSet(final int bitmask) {
        return (size & bitmask) != 0;
    }

    public boolean hasNext() {
        return size < ((ArrayList) data).size();
    }

    /**
     * Asks the BottomSheetBehavior in data to move to the state held in size, and always reports
     * the click as handled.
     */
    @Override
    public boolean onClick(View view) {
        ((BottomSheetBehavior) data).setState(size);
        return true;
    }

    /**
     * Appends to the long[] in data and doubles its length when it is full; for example, capacity
     * 4 with size 4 grows to 8 before the value goes to index 4.
     */
    public void appendLong(long value) {
        int length = size;
        long[] current = (long[]) this.data;
        if (length == current.length) {
            this.data = Arrays.copyOf(current, length * 2);
        }
        // Reads data again because the copy above may have replaced the array.
        final long[] data = ((long[]) this.data);
        int size = this.size;
        this.size = size + 1;
        data[size] = value;
    }

    /**
     * Maps a stream type to a reader, using size as the flag bitmask and data as the default
     * caption formats. It returns null for unlisted types and when a flag disables a type: flag 2
     * for 15 and 17, flag 4 for 27, flag 16 for 134, or flag 64 being absent for 130.
     */
    public StreamPayloadReader createPayloadReader(int streamType, StreamInfo offset) {
        switch (streamType) {
            case 2:
            case 128:
                return new PesPacketReader(
                        new Mpeg2VideoReader(
                                new CaptionReader(1, readCaptionDescriptors(offset)),
                                "video/mp2t"));
            case 3:
            case 4:
                return new PesPacketReader(
                        new AudioMpegReader(
                                offset.getFlags(),
                                (String) offset.language,
                                "video/mp2t"));
            case 15:
                if (isFlagSet(2)) {
                    return null;
                }
                return new PesPacketReader(
                        new AacAdtsReader(offset.getFlags(),
                                (String) offset.language,
                                "video/mp2t",
                                false));
            case 17:
                if (isFlagSet(2)) {
                    return null;
                }
                return new PesPacketReader(
                        new AacLatmReader((String) offset.language, offset.getFlags()));
            case 138:
                return new PesPacketReader(
                    new DtsStreamReader((String) offset.language, offset.getFlags(), 4096));
            case 139: {
                return new PesPacketReader(new DtsStreamReader((String) offset.language, offset.getFlags(), 5408));
            }
            case 16:
                return new PesPacketReader(
                        new Mpeg4VisualReader(
                                new CaptionReader(1, readCaptionDescriptors(offset))));
            case 27:
                if (isFlagSet(4)) {
                    return null;
                }
                // Flags 1 and 8 are passed to AvcReader as they are.
                return new PesPacketReader(
                        new AvcReader(
                                new CaptionReader(0, readCaptionDescriptors(offset)),
                                isFlagSet(1),
                                isFlagSet(8)));
            case 36:
                return new PesPacketReader(
                        new HevcReader(
                                new CaptionReader(0, readCaptionDescriptors(offset))));
            case 89:
                return new PesPacketReader(new MetadataReader((List<byte[]>) offset.initData));
            case 21:
                return new PesPacketReader(new MetadataReader());
            case 129:
            case 135:
                return new PesPacketReader(new DolbyAudioReader(offset.getFlags(), 0, (String) offset.language, "video/mp2t"));
            case 130:
                if (!isFlagSet(64)) {
                    return null;
                }
                return new PesPacketReader(new DtsStreamReader((String) offset.language, offset.getFlags(), 4096));
            case 134:
                if (isFlagSet(16)) {
                    return null;
                }
                return new SectionPacketReader(new HttpDataSourceFactory("application/x-scte35", 20));
            case 172:
                return new PesPacketReader(new DolbyAudioReader(offset.getFlags(), 1, (String) offset.language, "video/mp2t"));
            case 45:
                return new PesPacketReader(new MpegHAudioReader());
            case 257:
                return new SectionPacketReader(new HttpDataSourceFactory("application/vnd.dvb.ait", 20));
            case 136:
                return new PesPacketReader(new DtsStreamReader((String) offset.language, offset.getFlags(), 4096));
            default:
                return null;
        }
    }

    /**
     * The bounds check uses size, not the array length, so slots past the last append are rejected
     * even though the array holds them.
     */
    public long get(int index) {
        final int size = this.size;
        if (index >= 0 && index < size) {
            return ((long[]) data)[index];
        }
        throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
    }

    /**
     * Returns the formats in data unchanged when flag 32 is set or when no tag-134 descriptor
     * appears. Otherwise the entries of the last tag-134 descriptor replace them.
     */
    public List readCaptionDescriptors(StreamInfo offset) {
        List formats = (List) data;
        if (isFlagSet(32)) {
            return formats;
        }
        ParsableBytes descriptors = new ParsableBytes((byte[]) offset.descriptors);

        // Each descriptor is a tag byte, a length byte and a body, and the loop stops when no
        // bytes remain.
        while (descriptors.bytesLeft() > 0) {
            int tag = descriptors.readUnsignedByte();
            int length = descriptors.readUnsignedByte();
            int nextPosition = descriptors.position + length;
            // Closed caption service descriptor.
            if (tag == 134) {
                ArrayList list = new ArrayList<>();
                // Only the low five bits hold the entry count, so a descriptor has at most 31
                // entries.
                int count = descriptors.readUnsignedByte() & 0x1f;
                for (int index = 0; index < count; index++) {
                    String language = descriptors.readString(3, StandardCharsets.UTF_8);
                    int typeByte = descriptors.readUnsignedByte();
                    // The top bit selects the CEA-708 branch, which uses the low six bits as the
                    // channel (0x85 gives channel 5). Otherwise the entry is CEA-608 on channel 1.
                    boolean digital = (typeByte & 0x80) != 0;
                    int channel;
                    String mimeType;
                    if (digital) {
                        channel = typeByte & 0x3f;
                        mimeType = "application/cea-708";
                    } else {
                        mimeType = "application/cea-608";
                        channel = 1;
                    }

                    byte flagsByte = (byte) descriptors.readUnsignedByte();
                    // Skips the byte after the flags byte, so each entry spans six bytes.
                    descriptors.skipBytes(1);
                    List initializationData;
                    if (digital) {
                        boolean wide = (flagsByte & 0x40) != 0;
                        // Read only for its side effect of loading the class.
                        byte[] codecBytes = CodecData.BYTES;
                        // Flag bit 0x40 selects initialization data {1} instead of {0}.
                        initializationData = Collections.singletonList(wide ? new byte[]{1} : new byte[]{0});
                    } else {
                        initializationData = null;
                    }

                    TrackFormatBuilder builder = new TrackFormatBuilder();
                    builder.mimeType = MimeTypeUtil.normalize(mimeType);
                    builder.language = language;
                    builder.channel = channel;
                    builder.initializationData = initializationData;
                    list.add(new TrackFormat(builder));
                }
                formats = list;
            }

            // Jumps by the declared length, so unknown tags and unparsed trailing bytes are
            // skipped the same way.
            descriptors.setPosition(nextPosition);
        }

        return formats;
    }

    /**
     * Flag 128 in size means setBitValue stored slot 7. Otherwise 65535 is returned.
     */
    public int readPidOrDefault() {
        return ((size & 128) != 0) ? ((int[]) data)[7] : 65535;
    }

    /**
     * Compresses the bitmap with the format in data at the quality in size. It then recycles the
     * input holder, so the holder must not be used after this call.
     */
    @Override
    public ResourceHolder transform(ResourceHolder toTransform,
                           TranscodeOptions options) {
        Bitmap bitmap = (Bitmap) toTransform.get();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap.CompressFormat compressFormat = (Bitmap.CompressFormat) data;
        int quality = size;
        (bitmap).compress(compressFormat,
                quality,
                os);
        toTransform.recycle();
        return new ByteArrayResource(os.toByteArray());
    }

    /**
     * Grows to the larger of double the length and the needed size; for example, length 4 and size
     * 3 plus 6 values gives max(8, 9) = 9.
     */
    public void addAll(long[] values) {
        // Checking for values.length == 0 not required
        int newSize = size + values.length;
        long[] data = ((long[]) this.data);
        if (newSize > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, newSize));
            this.data = data;
        }
        System.arraycopy(values, 0, data, size, values.length);
        size = newSize;
    }

    /**
     * The leading zero bits of the first byte give the number of extra bytes, the first set bit is
     * cleared, and the remaining bytes are combined big-endian. For example, 0x40 0x05 gives mask
     * 0x40, one extra byte and value 5, and size grows by 2. A zero first byte returns
     * Long.MIN_VALUE and leaves size unchanged.
     */
    public long readVarLong(ExtractorInput input) {
        ParsableBytes scratch = (ParsableBytes) this.data;
        input.peekFully(scratch.data, 0, 1);
        int value = scratch.data[0] & 255;
        if (value == 0) {
            return Long.MIN_VALUE;
        }
        int mask = 128;
        int extraBytes = 0;
        while ((value & mask) == 0) {
            mask >>= 1;
            extraBytes++;
        }
        value &= ~mask;
        // The eight-byte scratch from the type 12 constructor fits the longest case: one byte plus
        // seven extra.
        input.peekFully(scratch.data, 1, extraBytes);
        for (int index = 0; index < extraBytes; index++) {
            value = (scratch.data[index + 1] & 255) + (value << 8);
        }
        this.size += extraBytes + 1;
        return value;
    }

    /**
     * Bits outside the table are ignored. Otherwise the slot is stored and its presence bit is set
     * in size.
     */
    public void setBitValue(int bit, int value) {
        if (bit >= 0 && bit < ((int[]) data).length) {
            size |= 1 << bit;
            ((int[]) data)[bit] = value;
        }
    }

    /**
     * Copies each of the ten slots that other marks present, overwriting this instance's values
     * and marking them present. Slots that other lacks keep their current values.
     */
    public void merge(MultiState other) {
        Intrinsics.checkNotNullParameter(other, "other");
        for (int bit = 0; bit < 10; bit++) {
            if ((1 << bit & other.size) != 0) {
                setBitValue(bit, ((int[]) other.data)[bit]);
            }
        }
    }

    @Override
    public String toString() {
        // For type 0, prints the major brand from size and each compatible brand as four-character
        // codes.
        switch (type) {
            case 0:
                ArrayList<String> display = new ArrayList<>(((ImmutableIntArray) data).length());
                for (int i = 0; i < ((ImmutableIntArray) data).length(); i++) {
                    display.add(MediaUtil.fourCcToString(((ImmutableIntArray) data).get(i)));
                }
                return "UnsupportedBrands{major=" + MediaUtil.fourCcToString(size) + ", compatible=" + display + "}";
            default:
                return super.toString();
        }
    }

    /**
     * Type 10 sets up JPEG at quality 100 for transform, and type 12 sets up an eight-byte scratch
     * for readVarLong. Any other type gets ten empty slots with no presence bits.
     */
    public MultiState(int i, byte b) {
        this.type = i;
        switch (i) {
            case 10:
                this.data = Bitmap.CompressFormat.JPEG;
                this.size = 100;
                return;
            case 12:
                this.data = new ParsableBytes(8);
                return;
            default:
                this.data = new int[10];
        }
    }

    public MultiState(String ref) {
        this.type = 1;
        this.data = ref;
        this.size = 0;
    }

    public MultiState(byte[] lockId) {
        this.type = 1;
        Objects.requireNonNull(lockId);
        this.data = null;
        this.size = 1;
    }

    public MultiState(boolean audioSupport,
             boolean textSupport,
             boolean videoSupport) {
        this.type = 11;
        // size becomes 1 when any of the three support flags is true, and 0 otherwise.
        this.size = audioSupport || textSupport || videoSupport ? 1 : 0;
    }

    /**
     * Starts an empty long list with size 0, backed by an array of the given capacity.
     */
    public MultiState(int capacity) {
        this.type = 3;
        this.data = new long[capacity];
    }

    public MultiState(ArrayList list) {
        this.type = 7;
        this.data = list;
    }

    public MultiState(int level, Object uuid, int scheme) {
        this.type = scheme;
        this.size = level;
        this.data = uuid;
    }

    public MultiState(Object data, int size, int type) {
        this.type = type;
        this.data = data;
        this.size = size;
    }

    public MultiState(int[] compatibleBrands, int majorBrand) {
        this.type = 0;
        this.size = majorBrand;
        ImmutableIntArray initial = ImmutableIntArray.of();
        // A null or empty brand array yields the empty ImmutableIntArray. Otherwise the brands are
        // copied.
        if ((compatibleBrands == null) || (compatibleBrands.length == 0)) {
            this.data = initial;
        } else {
            int[] trackFormatIndices = Arrays.copyOf(compatibleBrands, compatibleBrands.length);
            this.data = ImmutableIntArray.copyOf(trackFormatIndices);
        }
    }
}
