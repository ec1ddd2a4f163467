/*
 * Holds three objects and serves several factory roles, each method casting the fields to the
 * types it needs. It notifies a source listener of a format change, builds TextTrackInfo
 * candidates with two stored strings, creates subtitle stream extractors, and opens a segmenting
 * data source over a stored session. Which role an instance can fill depends on what its
 * constructor stored; the untyped constructor puts its second argument into source2 and its third
 * into source.
 */
package app.task;

import com.google.common.collect.ImmutableList;

import com.garratec.android.HiDrmSegmenter;
import com.garratec.android.HiDrmSession;
import com.garratec.android.PlaybackActivity;
import com.garratec.android.SegmentingDataSource;

import common.ValueConsumer;

import container.EventSource;

import androidx.media3.datasource.DataSource;
import upstream.SourceFactory;


import io.github.peerless2012.ass.media.AssHandler;
import io.github.peerless2012.ass.media.kt.AssPlayerKt;
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory;

import java.util.Objects;

import media.TrackGroupInfo;

import parsing.StreamExtractor;
import parsing.StreamExtractorFactory;

import source.LoadData;
import source.PeriodId;
import source.SourceEventListener;

public final class SubtitleSourceFactory implements TrackInfoFactory, SourceFactory, StreamExtractorFactory, ValueConsumer {
    public final Object tag;
    public final Object source;
    public final Object source2;

    public SubtitleSourceFactory(DataSource.Factory tag, HiDrmSession source, String source2) {
        this.tag = tag;
        this.source = source;
        this.source2 = source2;
    }

    @Override
    public void accept(Object obj) {
        // The listener receives the event source's window index together with the stored period id
        // and load data.
        EventSource holder = (EventSource) this.tag;
        PeriodId subtitle = (PeriodId) this.source2;
        LoadData manifest = (LoadData) this.source;
        ((SourceEventListener) obj).onFormatChanged(holder.windowIndex, subtitle, manifest);
    }

    @Override
    public ImmutableList create(int i, TrackGroupInfo trackGroup, int[] supported) {
        SelectionParameters config = (SelectionParameters) this.tag;
        String path = (String) this.source2;
        String lang = (String) this.source;
        ImmutableList.Builder builder = ImmutableList.builder();
        // Adds one TextTrackInfo per track, each with the group's support value for that track.
        for (int j = 0; j < trackGroup.length; ++j) {
            builder.add(new TextTrackInfo(i, trackGroup, j, config, supported[j], path, lang));
        }
        return builder.build();
    }

    @Override
    public StreamExtractor[] createExtractors() throws IllegalAccessException {
        return AssPlayerKt.a(
                (StreamExtractorFactory) this.tag,
                (AssSubtitleParserFactory) this.source2,
                (AssHandler) this.source
        );
    }

    @Override
    public DataSource createDataSource() {
        DataSource.Factory holder = (DataSource.Factory) this.tag;
        HiDrmSession source = (HiDrmSession) this.source;
        String src = (String) this.source2;

        int i = PlaybackActivity.sessionCounter;
        DataSource upstreamFactory = holder.createDataSource();
        // The upstream source is created before the session is checked, so a null session throws
        // NullPointerException only after that call.
        Objects.requireNonNull(source);
        return new SegmentingDataSource(upstreamFactory, new HiDrmSegmenter(source), src);
    }

    public SubtitleSourceFactory(Object tag, Object source2, Object source) {
        this.tag = tag;
        this.source2 = source2;
        this.source = source;
    }
}
