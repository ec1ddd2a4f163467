package app.task;

import analytics.EventTime;
import analytics.MetricsListener;
import analytics.PlaybackAnalyticsListener;

import cache.FactoryHolder;

import captions.CaptionTrackSet;

import checks.NullChecks;

import collect.ArrayFrozenList;
import collect.EntryFunction;
import collect.FrozenList;
import collect.FrozenListBuilder;
import collect.ListTransforms;
import collect.TransformedMultimap;

import collections.BaseCollection;

import common.ByteReader;
import common.FormatTypes;
import common.ListenerEvent;
import common.MediaUtil;
import common.ValueConsumer;

import container.ContainerReader;
import container.TrackEntry;

import cues.CueBundle;

import datasource.DataSource;
import datasource.DataSourceFactory;

import functions.Mapper;
import functions.MultiFunction;

import io.github.peerless2012.ass.media.widget.AssSubtitleView;

import java.io.IOException;
import java.util.List;

import lambdas.BinaryFunction;
import lambdas.UnaryFunction;

import media.MediaDetails;
import media.MetadataEntries;
import media.PlaybackSettings;
import media.PlayerListener;
import media.SelectionSettings;
import media.TrackGroupInfo;

import parsing.CaptionReader;
import parsing.SampleConsumer;
import parsing.StreamInfo;

import player.ComponentListener;
import player.DecoderStats;

import seeking.TimeConverter;

import source.LoadData;
import source.LoadInfo;

import subtitles.SubtitleEntry;

import transforms.EntryMapper;

/**
 * One object serves many callback interfaces. Only invoke(Object), consume and deliverTo look at
 * kind; the other methods always cast owner to one fixed type.
 */
public final class MultiCallback
        implements TrackInfoFactory, Mapper, EntryFunction, ValueConsumer, UnaryFunction, BinaryFunction,
        ListenerEvent, SampleConsumer, TimeConverter, DataSourceFactory {
    // Selects which behaviour each callback method uses
    public final int kind;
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
                    androidx.activity.u_2 activityOwner = (androidx.activity.u_2) this.owner;
                    NullChecks.checkParameter(value, "it");
                    return activityOwner.b();
                }
            case 10:
                return AssSubtitleView.a((AssSubtitleView) this.owner, (Long) value);
            default:
                // Returns "(this Collection)" for the owning collection itself, so it does not
                // print itself while printing its elements.
                return value == (BaseCollection) this.owner ? "(this Collection)" : String.valueOf(value);
        }
    }

    @Override
    public void accept(Object value) {
        ((FrozenListBuilder) this.owner).add((SubtitleEntry) value);
    }

    @Override
    public Object apply(Object value) {
        ContainerReader reader = (ContainerReader) this.owner;
        TrackEntry track = (TrackEntry) value;
        if (track == null) {
            reader.getClass();
            return null;
        }
        // Null tracks stay null. When flag bit 0x400 is set, text tracks are dropped as well.
        if ((reader.flags & 0x400) != 0 && FormatTypes.isTextType(track.format)) {
            return null;
        }
        return track;
    }

    @Override
    public void consume(long timeUs, ByteReader data) {
        switch (this.kind) {
            // Kind 24 uses consume; every other kind uses consumeCcData, both on the same outputs.
            case 24:
                CaptionReader.consume(timeUs, data, ((CaptionTrackSet) this.owner).outputs);
                return;
            default:
                CaptionReader.consumeCcData(timeUs, data, ((CaptionTrackSet) this.owner).outputs);
                return;
        }
    }

    @Override
    public ArrayFrozenList create(int groupIndex, TrackGroupInfo group, int[] support) {
        SelectionParameters parameters = (SelectionParameters) this.owner;
        FrozenListBuilder builder = FrozenList.builder();
        for (int index = 0; index < group.length; index++) {
            builder.add(new PlainTrackInfo(groupIndex, group, index, parameters, support[index]));
        }
        return builder.build();
    }

    /**
     * Maps microseconds to a sample index. For example, 1500000 µs at 44100 Hz gives 66150,
     * clamped to the range 0 to totalSamples - 1.
     */
    @Override
    public long toSampleIndex(long timeUs) {
        StreamInfo info = (StreamInfo) this.owner;
        return MediaUtil.constrain(timeUs * info.sampleRate / 1000000L, 0L, info.totalSamples - 1L);
    }

    @Override
    public DataSource createDataSource() {
        return ((DataSourceFactory) ((FactoryHolder) this.owner).upstreamFactory).createDataSource();
    }

    /**
     * Each value list is transformed with a function bound to its key.
     */
    @Override
    public Object invoke(Object key, Object values) {
        TransformedMultimap multimap = (TransformedMultimap) this.owner;
        List list = (List) values;
        EntryMapper transformer = multimap.transformer;
        return ListTransforms.transform(list, new MultiFunction(transformer, key, 7));
    }

    public MultiCallback(EventTime eventTime, Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Always kind 22.
     */
    public MultiCallback(EventTime eventTime, Object owner, long value) {
        this.kind = 22;
        this.owner = owner;
    }

    /**
     * Always kind 21, keeping only the load data.
     */
    public MultiCallback(EventTime eventTime, LoadInfo loadInfo, LoadData loadData, IOException error, boolean canceled) {
        this.kind = 21;
        this.owner = loadData;
    }

    @Override
    public void deliverTo(Object listener) {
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
                    // Counts add up across calls; nothing here resets them.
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
            // Only dereferences the listener, so a null listener throws.
            default:
                {
                    ((PlaybackAnalyticsListener) listener).getClass();
                    return;
                }
        }
    }
}
