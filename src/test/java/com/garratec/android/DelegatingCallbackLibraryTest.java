/*
 * Drives DelegatingCallback through each role it plays. The first test feeds analytics and
 * source-event data into a MetricsListener and a SourceEventListener. The second covers subtitle
 * entries, extractor creation and decoder scoring. Each DelegatingCallback is built from the
 * objects for one role plus an int, then invoked through that role's method: deliverTo, invoke,
 * accept, createExtractors or getScore. The assertions then read the resulting state back from
 * those same objects.
 */
package com.garratec.android;

import static org.junit.Assert.*;

import analytics.*;
import androidx.media3.common.*;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.extractor.text.*;
import container.EventSource;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import mediasource.MediaSourceBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import source.*;
import subtitles.SubtitleEntry;

/** DelegatingCallback's Media3 roles (analytics, source events, subtitles, codec selection). */
@RunWith(RobolectricTestRunner.class)
public class DelegatingCallbackLibraryTest {
    /**
     * Long.MIN_VALUE + 1, the value the pending end time starts from; the first accepted subtitle
     * entry overwrites it.
     */
    static final long UNSET = -9223372036854775807L;

    static Format format(String mime) {
        return new Format.Builder().setSampleMimeType(mime).build();
    }

    @Test
    public void analyticsAndSourceEventRoles() {
        MetricsListener metrics = new MetricsListener();
        EventTime time = new EventTime(0);
        LoadData load = new LoadData();
        load.trackType = 2;
        load.trackFormat = format("video/avc");
        // With no mediaPeriodId on the event time, delivery leaves the pending video format unset;
        // once a period id is set, the same load lands in pendingVideoFormat.
        new DelegatingCallback(time, load, 0).deliverTo(metrics);
        assertNull(metrics.pendingVideoFormat);
        time.mediaPeriodId = new PeriodId("p");
        new DelegatingCallback(time, load, 0).deliverTo(metrics);
        assertSame(load.trackFormat, metrics.pendingVideoFormat.format);
        // Track type 3 routes the same format to the text slot and leaves the audio slot empty.
        load.trackType = 3;
        new DelegatingCallback(time, load, 0).deliverTo(metrics);
        assertNotNull(metrics.pendingTextFormat);
        assertNull(metrics.pendingAudioFormat);

        EventCollector collector = new EventCollector();
        // Built on an EventCollector, invoke hands the flags and the collector's own eventTimes
        // list to the listener; assertSame checks that it is the very same object.
        new DelegatingCallback(collector, null, 0).invoke(metrics, new FlagSet(5));
        assertTrue(metrics.lastEvents.flags.contains(5));
        assertSame(collector.eventTimes, metrics.lastEvents.eventTimes);

        Object[] heard = new Object[3];
        SourceEventListener listener = new SourceEventListener() {
            @Override public void onFormatChanged(int window, PeriodId period, LoadData data) {
                heard[0] = window;
                heard[1] = period;
                heard[2] = data;
            }
        };
        PeriodId period = new PeriodId("q");
        // The EventSource carries the window index 4 and the period that accept passes to
        // onFormatChanged, together with the load data.
        new DelegatingCallback(new EventSource(4, period), load, 0).accept(listener);
        assertArrayEquals(new Object[] {4, period, load}, heard);
    }

    @Test
    public void subtitleAndCodecRoles() {
        SubtitleExtractor extractor = new SubtitleExtractor(null, null);
        AtomicLong pending = new AtomicLong(UNSET);
        DelegatingCallback cues = new DelegatingCallback(extractor, pending, 1);
        // An entry at 1000 lasting 500 moves the pending end time to 1000 + 500 = 1500.
        cues.accept(new SubtitleEntry(Arrays.asList("a"), 1000, 500));
        assertEquals(1500, pending.get());
        // With a seek point at 5000, b ends at 2500 and c at 5000. All three entries reach
        // samples, but written is expected to hold only a and c, and the pending time ends at
        // 5000.
        extractor.seekTimeUs = 5000;
        cues.accept(new SubtitleEntry(Arrays.asList("b"), 2000, 500));
        cues.accept(new SubtitleEntry(Arrays.asList("c"), 4000, 1000));
        assertEquals(3, extractor.samples.size());
        assertEquals(Arrays.asList(extractor.samples.get(0), extractor.samples.get(2)), extractor.written);
        assertEquals(5000, pending.get());

        MediaSourceBuilder sources = new MediaSourceBuilder(null, null);
        sources.setSubtitleParserFactory(new SubtitleParser.Factory() {
            @Override public boolean supportsFormat(Format format) { return "text/vtt".equals(format.sampleMimeType); }
            @Override public SubtitleParser create(Format format) { return new SubtitleParser() {}; }
        });
        // The extractor type follows the parser factory: text/vtt is supported and yields a
        // SubtitleExtractor, while text/x-ssa is not and falls back to UnknownSubtitlesExtractor.
        assertTrue(new DelegatingCallback(sources, format("text/vtt"), 0).createExtractors()[0] instanceof SubtitleExtractor);
        assertTrue(new DelegatingCallback(sources, format("text/x-ssa"), 0).createExtractors()[0] instanceof UnknownSubtitlesExtractor);

        // For an audio/eac3-joc format, an audio/eac3 decoder scores 1 only while it reports audio
        // bit depth support; an audio/ac3 decoder scores 0.
        DelegatingCallback score = new DelegatingCallback(RuntimeEnvironment.getApplication(), format("audio/eac3-joc"), 0);
        MediaCodecInfo alternative = new MediaCodecInfo("c", "audio/eac3");
        assertEquals(1, score.getScore(alternative));
        alternative.audioBitDepthSupported = false;
        assertEquals(0, score.getScore(alternative));
        assertEquals(0, score.getScore(new MediaCodecInfo("c", "audio/ac3")));
    }
}
