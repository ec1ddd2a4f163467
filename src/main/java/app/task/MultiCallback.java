/*
 * Bundles many small single-method callbacks into one class. owner holds the object each callback
 * works on, and kind selects the behaviour in the methods that branch on it: the one-argument
 * invoke, consume and deliverTo. The remaining methods ignore kind and always cast owner to one
 * fixed type, so an instance is usable only through the interface whose method matches its owner.
 * The extra constructors take event data but keep at most the owner and a kind.
 */
package app.task;

import analytics.EventTime;
import analytics.MetricsListener;
import analytics.PlaybackAnalyticsListener;

import cache.FactoryHolder;


import kotlin.jvm.internal.Intrinsics;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import collect.EntryFunction;
import collect.TransformedMultimap;

import util.ParsableBytes;
import common.FormatTypes;
import common.ListenerEvent;
import common.MediaUtil;
import common.ValueConsumer;

import container.ContainerReader;
import container.TrackEntry;

import cues.CueBundle;

import androidx.media3.datasource.DataSource;

import com.google.common.base.Function;
import functions.MultiFunction;

import io.github.peerless2012.ass.media.widget.AssSubtitleView;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import media.MediaDetails;
import media.MetadataEntries;
import media.PlaybackSettings;
import media.PlayerListener;
import media.SelectionSettings;
import media.TrackGroupInfo;

import extractor.PayloadConsumer;
import parsing.SampleConsumer;
import parsing.StreamInfo;

import player.ComponentListener;
import player.DecoderStats;

import seeking.TimeConverter;

import source.LoadData;
import source.LoadEventData;

import subtitles.SubtitleEntry;


public final class MultiCallback
        implements TrackInfoFactory, Function, EntryFunction, ValueConsumer, Function1, Function2,
        ListenerEvent, SampleConsumer, TimeConverter, DataSource.Factory {
    // Selects which behaviour each callback method uses
    public final int kind;
    /**
     * Target of every callback; its runtime type must match the cast in whichever method is
     * called.
     */
    public final Object owner;

    public MultiCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object value) {
        switch (this.kind) {
            case 7:
                {
                    androidx.activity.ActivityCallback activityOwner = (androidx.activity.ActivityCallback) this.owner;
                    Intrinsics.checkNotNullParameter(value, "it");
                    return activityOwner.invokeCallback();
                }
            case 10:
                return AssSubtitleView.a((AssSubtitleView) this.owner, (Long) value);
            default:
                // String form for collection elements: an element that is the collection itself
                // prints as a placeholder instead of recursing into its own toString.
                return value == (kotlin.collections.AbstractCollection) this.owner ? "(this Collection)" : String.valueOf(value);
        }
    }

    @Override
    public void accept(Object value) {
        ((ImmutableList.Builder) this.owner).add((SubtitleEntry) value);
    }

    @Override
    public Object apply(Object value) {
        ContainerReader reader = (ContainerReader) this.owner;
        TrackEntry track = (TrackEntry) value;
        // A null entry maps to null after a null check on the reader.
        if (track == null) {
            reader.getClass();
            return null;
        }
        // When reader flag bit 0x400 is set, text tracks are dropped by returning null; every
        // other track passes through unchanged.
        if ((reader.flags & 0x400) != 0 && FormatTypes.isTextType(track.format)) {
            return null;
        }
        return track;
    }

    @Override
    public void consume(long timeUs, ParsableBytes data) {
        switch (this.kind) {
            case 24:
                // Kind 24 takes the plain consume path, and every other kind parses the payload as
                // CC data; both write to the caption reader's outputs.
                PayloadConsumer.consume(timeUs, data, ((reader.CaptionReader) this.owner).outputs);
                return;
            default:
                PayloadConsumer.consumeCcData(timeUs, data, ((reader.CaptionReader) this.owner).outputs);
                return;
        }
    }

    @Override
    public ImmutableList create(int groupIndex, TrackGroupInfo group, int[] support) {
        SelectionParameters parameters = (SelectionParameters) this.owner;
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int index = 0; index < group.length; index++) {
            builder.add(new PlainTrackInfo(groupIndex, group, index, parameters, support[index]));
        }
        return builder.build();
    }

    @Override
    public long toSampleIndex(long timeUs) {
        StreamInfo info = (StreamInfo) this.owner;
        // Converts microseconds to a sample index clamped to the valid range. Example: 2500000 us
        // at 44100 Hz gives 110250, which is clamped to 99999 when there are 100000 samples in
        // total. A negative time clamps to 0.
        return MediaUtil.constrain(timeUs * info.sampleRate / 1000000L, 0L, info.totalSamples - 1L);
    }

    @Override
    public DataSource createDataSource() {
        // Each call asks the held upstream factory for a new data source.
        return ((DataSource.Factory) ((FactoryHolder) this.owner).upstreamFactory).createDataSource();
    }

    @Override
    public Object invoke(Object key, Object values) {
        TransformedMultimap multimap = (TransformedMultimap) this.owner;
        List list = (List) values;
        Maps.EntryTransformer transformer = multimap.transformer;
        // Returns a lazy view: Lists.transform applies the entry transformer, bound to this key,
        // to each element when it is read, so changes to the backing list show through.
        return Lists.transform(list, new MultiFunction(transformer, key, 7));
    }

    /**
     * eventTime is not stored; kind and owner are kept as given.
     */
    public MultiCallback(EventTime eventTime, Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Fixes kind 22, which deliverTo handles in its default branch; eventTime and value are
     * dropped.
     */
    public MultiCallback(EventTime eventTime, Object owner, long value) {
        this.kind = 22;
        this.owner = owner;
    }

    /**
     * Fixes kind 21 and keeps only loadData, whose data type deliverTo later copies.
     */
    public MultiCallback(EventTime eventTime, LoadEventData loadInfo, LoadData loadData, IOException error, boolean canceled) {
        this.kind = 21;
        this.owner = loadData;
    }

    @Override
    public void deliverTo(Object listener) {
        // Each kind passes its owner to the matching listener callback or records it on a metrics
        // listener. Any kind not listed, including 22, only null-checks the listener as a
        // PlaybackAnalyticsListener.
        switch (this.kind) {
            case 11:
                {
                    MediaDetails details = (MediaDetails) this.owner;
                    ((PlayerListener) listener).onMediaMetadataChanged(details);
                    return;
                }
            case 12:
                {
                    SelectionSettings settings = (SelectionSettings) this.owner;
                    ((PlayerListener) listener).onTrackSelectionParametersChanged(settings);
                    return;
                }
            case 13:
                {
                    CueBundle cues = (CueBundle) this.owner;
                    ((PlayerListener) listener).onCues(cues);
                    return;
                }
            case 14:
                {
                    // Reads the player's media details at delivery time, not when this callback
                    // was created.
                    ComponentListener componentListener = (ComponentListener) this.owner;
                    ((PlayerListener) listener).onMediaMetadataChanged(componentListener.player.mediaDetails);
                    return;
                }
            case 15:
                {
                    MetadataEntries metadata = (MetadataEntries) this.owner;
                    ((PlayerListener) listener).onMetadata(metadata);
                    return;
                }
            case 16:
                {
                    List cues = (List) this.owner;
                    ((PlayerListener) listener).onCues(cues);
                    return;
                }
            case 19:
                {
                    PlaybackSettings settings = (PlaybackSettings) this.owner;
                    ((MetricsListener) listener).playbackSettings = settings;
                    return;
                }
            case 20:
                {
                    DecoderStats stats = (DecoderStats) this.owner;
                    MetricsListener metrics = (MetricsListener) listener;
                    // Adds to running totals, so each delivery accumulates the dropped and
                    // rendered buffer counts.
                    metrics.droppedFrames += stats.droppedBuffers;
                    metrics.playedFrames += stats.renderedBuffers;
                    return;
                }
            case 21:
                {
                    LoadData loadData = (LoadData) this.owner;
                    MetricsListener metrics = (MetricsListener) listener;
                    metrics.getClass();
                    metrics.loadDataType = loadData.dataType;
                    return;
                }
            default:
                {
                    ((PlaybackAnalyticsListener) listener).getClass();
                    return;
                }
        }
    }
}
