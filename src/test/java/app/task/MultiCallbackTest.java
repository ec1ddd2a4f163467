/*
 * Checks MultiCallback, whose behaviour depends on what its constructor wraps, with one group of
 * assertions for each wrapped type on the plain JUnit runner. Each block builds the wrapped
 * object, calls the matching method and compares what comes back or what reached a listener.
 */
package app.task;

import static org.junit.Assert.*;

import analytics.MetricsListener;
import collect.TransformedMultimap;
import container.*;
import java.util.*;
import media.*;
import org.junit.Test;
import parsing.StreamInfo;
import player.DecoderStats;
import source.LoadData;

/** MultiCallback's roles, grouped by library (plain JUnit). */
public class MultiCallbackTest {
    @Test
    public void media3Roles() throws Exception {
        // Sample index from time at 44100 per second: 1500000 gives 1.5 × 44100 = 66150; 10000000
        // would give 441000 but is clamped to 99999, one below the 100000 total; a negative time
        // is clamped to 0.
        MultiCallback seek = new MultiCallback(0, new StreamInfo(44100, 100000));
        assertEquals(66150, seek.toSampleIndex(1500000));
        assertEquals(99999, seek.toSampleIndex(10000000));
        assertEquals(0, seek.toSampleIndex(-5));

        // create builds one info for each format in the group and takes its support from the
        // matching slot of the array, so the second info gets 5.
        List<PlainTrackInfo> images = new MultiCallback(0, new SelectionParameters())
                .create(3, new TrackGroupInfo(TrackFactoriesTest.format(1, 1), TrackFactoriesTest.format(2, 2)), new int[] {4, 5});
        assertEquals(2, images.size());
        assertEquals(5, images.get(1).formatSupport);

        ContainerReader reader = new ContainerReader();
        MultiCallback filter = new MultiCallback(0, reader);
        TrackFormatBuilder text = new TrackFormatBuilder();
        text.mimeType = "text/vtt";
        TrackEntry textTrack = new TrackEntry(text.build());
        // The text track passes until reader flag 0x400 is set, after which it is dropped; null
        // input gives null.
        assertSame(textTrack, filter.apply(textTrack));
        reader.flags = 0x400;
        assertNull(filter.apply(textTrack));
        assertNull(filter.apply(null));

        MetricsListener metrics = new MetricsListener();
        DecoderStats stats = new DecoderStats();
        stats.droppedBuffers = 2;
        stats.renderedBuffers = 30;
        // Delivery adds to the listener's totals instead of replacing them: 2 dropped and 30
        // rendered become 4 and 60 after two deliveries.
        new MultiCallback(20, stats).deliverTo(metrics);
        new MultiCallback(20, stats).deliverTo(metrics);
        assertEquals(4, metrics.droppedFrames);
        assertEquals(60, metrics.playedFrames);
        LoadData load = new LoadData();
        load.dataType = 4;
        // The five-argument form delivers load data, and the listener records its data type.
        new MultiCallback(null, null, load, null, false).deliverTo(metrics);
        assertEquals(4, metrics.loadDataType);
        try {
            // A null listener is rejected with a NullPointerException.
            new MultiCallback(0, null).deliverTo(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void guavaKotlinAndAndroidxRoles() {
        TransformedMultimap multimap = new TransformedMultimap((key, value) -> key + "=" + value);
        // Each value under the key goes through the transformer, in order.
        assertEquals(Arrays.asList("k=1", "k=2"), new MultiCallback(0, multimap).invoke("k", Arrays.asList(1, 2)));

        kotlin.collections.AbstractCollection<Object> owner = new kotlin.collections.AbstractCollection<Object>() {
            @Override public int getSize() { return 0; }
            @Override public Iterator<Object> iterator() { return Collections.emptyIterator(); }
        };
        MultiCallback printer = new MultiCallback(0, owner);
        // The collection prints itself as "(this Collection)" and any other element as its string
        // value.
        assertEquals("(this Collection)", printer.invoke(owner));
        assertEquals("5", printer.invoke(5));

        androidx.activity.ActivityCallback callback = new androidx.activity.ActivityCallback();
        MultiCallback activity = new MultiCallback(7, callback);
        // A non-null argument returns Unit; a null one throws before the callback counts it, so
        // the count stays at 1.
        assertSame(kotlin.Unit.INSTANCE, activity.invoke("it"));
        try {
            activity.invoke((Object) null);
            fail();
        } catch (NullPointerException expected) {
        }
        assertEquals(1, callback.invocations);
    }
}
