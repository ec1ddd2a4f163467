/*
 * Exercises MultiState in the roles chosen by its constructors (payload-reader factory, growable
 * long array, brand list and small readers), together with IndexSeekMap's lookups and
 * SampleFilter's dropping and sample writing. Robolectric runs the tests so that SparseArray
 * works. The reader helper builds a fresh factory each time, and every call shares the same
 * descriptor bytes.
 */
package app.ts;

import static org.junit.Assert.*;

import android.util.SparseArray;
import container.*;
import extractor.SeekPointPair;
import java.util.*;
import media.TrackFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import reader.*;
import stream.StreamInfo;
import util.*;

/** The TS payload-reader factory and MultiState's other roles, IndexSeekMap and SampleFilter. */
@RunWith(RobolectricTestRunner.class)
public class TsPiecesTest {
    /**
     * Descriptor bytes handed to every stream info below; the assertions show which caption
     * formats the factory takes from them.
     */
    static final byte[] CAPTIONS = {5, 1, 9, (byte) 134, 13, 2, 'e', 'n', 'g', (byte) 0x85, 0x40, 0, 'd', 'e', 'u', 0, 0, 0};

    /**
     * Builds a factory with the given flags and an empty list of configured caption formats, then
     * asks it for a reader for one stream type.
     */
    static Object reader(int flags, int streamType) {
        return new MultiState(flags, new ArrayList(), 2).createPayloadReader(streamType, new StreamInfo(0, "en", null, CAPTIONS));
    }

    @Test
    public void payloadReaderFactoryPicksReadersByStreamTypeAndFlags() {
        // Flags 1 and 8 together give an AVC reader, wrapped in a PES packet reader, with both
        // options switched on.
        AvcReader avc = (AvcReader) ((PesPacketReader) reader(1 | 8, 27)).reader;
        assertTrue(avc.allowNonIdrKeyframes && avc.detectAccessUnits);
        // These flag and type pairs return null: 4 with 27, 2 with 15, 130 without flag 64, 134
        // with flag 16, and the unknown type 99; 134 without flag 16 gives a section reader.
        assertNull(reader(4, 27));
        assertNull(reader(2, 15));
        assertNull(reader(0, 130));
        assertNotNull(reader(64, 130));
        assertNull(reader(16, 134));
        assertTrue(reader(0, 134) instanceof SectionPacketReader);
        assertNull(reader(0, 99));

        // Caption service descriptors replace the configured formats; an unknown tag is skipped.
        List<TrackFormat> formats = avc.seiReader.closedCaptionFormats;
        // Two formats come from the descriptor: CEA-708 with its language, channel 5 and one
        // initialization entry, then CEA-608 on channel 1.
        assertEquals(2, formats.size());
        assertEquals("application/cea-708", formats.get(0).sampleMimeType);
        assertEquals("eng", formats.get(0).language);
        assertEquals(5, formats.get(0).channel);
        assertArrayEquals(new byte[] {1}, (byte[]) formats.get(0).initializationData.get(0));
        assertEquals("application/cea-608", formats.get(1).sampleMimeType);
        assertEquals(1, formats.get(1).channel);
        ArrayList configured = new ArrayList();
        // With flag 32 the descriptors are not read, and the configured list itself is returned.
        MultiState skipping = new MultiState(32, configured, 2);
        assertSame(configured, skipping.readCaptionDescriptors(new StreamInfo(0, null, null, CAPTIONS)));
    }

    @Test
    public void longArrayGrowsAndBoundsChecks() {
        // Starts with room for 2 and grows as values are appended or added in bulk: 3 + 5 gives a
        // size of 8.
        MultiState array = new MultiState(2);
        array.appendLong(1);
        array.appendLong(2);
        array.appendLong(3);
        array.addAll(new long[] {4, 5, 6, 7, 8});
        assertEquals(8, array.size);
        assertEquals(8, array.get(7));
        // Index 8 equals the size, so it is rejected with a message that names both.
        try {
            array.get(8);
            fail();
        } catch (IndexOutOfBoundsException expected) {
            assertEquals("Invalid index 8, size is 8", expected.getMessage());
        }
    }

    @Test
    public void otherMultiStateRoles() {
        assertEquals("UnsupportedBrands{major=mp42, compatible=[isom]}",
                new MultiState(new int[] {0x69736f6d}, 0x6d703432).toString());
        // The two-byte input reads as 5 and the one-byte input as 1; size ends at 3, matching the
        // 2 + 1 bytes read.
        MultiState varLong = new MultiState(12, (byte) 0);
        assertEquals(5, varLong.readVarLong(new ExtractorInput(new byte[] {0x40, 0x05})));
        assertEquals(1, varLong.readVarLong(new ExtractorInput(new byte[] {(byte) 0x81})));
        assertEquals(3, varLong.size);

        MultiState pids = new MultiState(0, (byte) 0);
        // With no value set, the read falls back to 65535.
        assertEquals(65535, pids.readPidOrDefault());
        MultiState other = new MultiState(0, (byte) 0);
        other.setBitValue(7, 1000);
        other.setBitValue(12, 5);
        // After the merge the read returns 1000, the value set under 7, and size becomes 1 << 7.
        pids.merge(other);
        assertEquals(1000, pids.readPidOrDefault());
        assertEquals(1 << 7, pids.size);
    }

    @Test
    public void indexSeekMapAndSampleFilter() {
        SparseArray times = new SparseArray();
        SparseArray positions = new SparseArray();
        times.put(3, new long[] {0, 1000, 2000});
        positions.put(3, new long[] {10, 20, 30});
        // The map reads the sparse arrays as it finds them at lookup time, which is why replacing
        // track 3's arrays later changes its answers.
        IndexSeekMap map = new IndexSeekMap(times, positions, 5000, 7, 3);
        // 1500 lies between 1000 and 2000, so the entry at 1000, position 20, comes back as both
        // points.
        SeekPointPair points = map.getSeekPoints(1500);
        assertEquals(1000, points.first.timeUs);
        assertEquals(20, points.first.position);
        assertSame(points.first, points.second);
        // A time past the last entry uses that entry, position 30.
        assertEquals(30, map.getSeekPoints(9000).first.position);
        // An unknown track falls back to the first one's arrays.
        assertEquals(10, new IndexSeekMap(times, positions, 5000, 7, 9).getSeekPoints(0).first.position);
        // With a single entry at 100 there is none at or before 50, so the lookup answers with
        // position 7 at time 0.
        times.put(3, new long[] {100});
        positions.put(3, new long[] {40});
        assertEquals(7, map.getSeekPoints(50).first.position);
        assertEquals(0, map.getSeekPoints(50).first.timeUs);

        ParserConfig config = new ParserConfig();
        SampleFilter filter = new SampleFilter(config);
        // The excluded set is static, so the entry is removed again below to keep it from leaking
        // into other tests.
        CodecData.EXCLUDED.add("x/excluded");
        BackClickListener excluded = new BackClickListener("x/excluded");
        assertSame(excluded, filter.apply(excluded));
        // Only with flag 0x800 set is a format whose type is in the excluded set dropped; other
        // types pass and null gives null.
        config.flags = 0x800;
        assertNull(filter.apply(excluded));
        BackClickListener kept = new BackClickListener("video/avc");
        assertSame(kept, filter.apply(kept));
        assertNull(filter.apply(null));
        CodecData.EXCLUDED.remove("x/excluded");
        config.outputs = new TrackOutput[] {new TrackOutput(0, 3)};
        // The sample's 5 bytes go to output 0, which records 77 as the last sample time.
        filter.appendSample(77, new ParsableBytes(new byte[5]));
        assertEquals(5, config.outputs[0].bytesWritten);
        assertEquals(77, config.outputs[0].lastSampleTimeUs);
    }
}
