/*
 * Holds two untyped values and a kind, and acts as several media callback interfaces. Each
 * interface method casts first and second to the types that callback needs. Only accept reads
 * kind: kind 1 handles a decoded subtitle chunk, and any other kind forwards a format change to a
 * source listener. The other methods handle a pending track format, an analytics events dispatch,
 * subtitle extractor creation, codec scoring and a background compute task.
 */
package com.garratec.android;

import android.content.Context;

import analytics.EventCollector;
import analytics.EventTime;
import analytics.MetricsListener;
import analytics.PlaybackAnalyticsListener;
import analytics.PlaybackSessionManager;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.extractor.text.CueEncoder;
import androidx.media3.extractor.text.SubtitleExtractor;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.UnknownSubtitlesExtractor;

import codec.CodecTask;

import common.ListenerEvent;
import common.ListenerRegistry;
import common.ValueConsumer;

import container.EventSource;

import java.util.concurrent.atomic.AtomicLong;

import mediasource.MediaSourceBuilder;

import parsing.StreamExtractor;
import parsing.StreamExtractorFactory;

import source.LoadData;
import source.PeriodId;
import source.SourceEventListener;

import subtitles.SubtitleEntry;

public final class DelegatingCallback implements ListenerEvent, ValueConsumer, ListenerRegistry.IterationFinishedEvent, Runnable, MediaCodecUtil.ScoreProvider, StreamExtractorFactory {
    /**
     * Sentinel for an unset time, compared against the subtitle and seek positions in accept.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * Read only by accept; the other interface methods ignore it.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public DelegatingCallback(final Object first, final Object second, final int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Stores the load's format, selection reason and session id as the pending format for its
     * track type. Types 0 and 2 go to video, 1 to audio and 3 to text, and other types are
     * dropped. Nothing happens when the event has no media period id.
     */
    @Override
    public void deliverTo(final Object listener) {
        final EventTime source = (EventTime) this.first;
        final LoadData load = (LoadData) this.second;
        final MetricsListener target = (MetricsListener) listener;
        final PeriodId periodId = source.mediaPeriodId;
        if (periodId != null) {
            final Format format = load.trackFormat;
            final int selection = load.trackSelectionReason;
            final PlaybackSessionManager naming = target.sessionManager;
            final Timeline timeline = source.timeline;
            // The session id is looked up from the event's timeline and period, so the pending
            // update carries the session it belongs to.
            final String id = naming.getSessionForMediaPeriodId(timeline, periodId);
            final MetricsListener.PendingFormatUpdate pending = new MetricsListener.PendingFormatUpdate(format, selection, id);
            switch (load.trackType) {
                case 0:
                case 2:
                    target.pendingVideoFormat = pending;
                    break;
                case 1:
                    target.pendingAudioFormat = pending;
                    break;
                case 3:
                    target.pendingTextFormat = pending;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void accept(final Object t) {
        switch (kind) {
            case 1: {
                final SubtitleExtractor extractor = (SubtitleExtractor) this.first;
                final AtomicLong pendingPositionBox = (AtomicLong) this.second;
                final SubtitleEntry chunk = (SubtitleEntry) t;
                final SubtitleExtractor.Sample cue = new SubtitleExtractor.Sample(chunk.startTimeUs, new CueEncoder().encode(chunk.cues, chunk.durationUs));
                extractor.samples.add(cue);
                final long pendingPosition = chunk.endTimeUs;
                if (pendingPosition != TIME_UNSET) {
                    // Keeps the latest end time seen. For example, from unset an end of 5000000 is
                    // stored, and a later end of 3000000 leaves 5000000. Chunks with an unset end
                    // never change the box.
                    pendingPositionBox.set(pendingPositionBox.get() == TIME_UNSET ? pendingPosition : Math.max(pendingPositionBox.get(), pendingPosition));
                }
                // The cue is always added to extractor.samples, and is passed on immediately only when
                // extractor.seekTimeUs is unset or already reached.
                if (extractor.seekTimeUs == TIME_UNSET || pendingPosition >= extractor.seekTimeUs) {
                    extractor.writeToOutput(cue);
                }
                break;
            }

            // Any kind other than 1 treats first as the event source and second as the load, and
            // reports a format change with the source's window index and period id.
            default: {
                final EventSource pending = (EventSource) this.first;
                final LoadData load = (LoadData) this.second;
                ((SourceEventListener) t).onFormatChanged(pending.windowIndex, (PeriodId) pending.mediaPeriodId, load);
                break;
            }
        }
    }

    /**
     * Wraps the flags with the owner's collected event times so the listener gets both the player
     * and the timing of each event.
     */
    @Override
    public void invoke(final Object listener, final FlagSet flags) {
        final EventCollector owner = (EventCollector) this.first;
        final Player player = (Player) this.second;
        ((MetricsListener) listener).onEvents(player, new PlaybackAnalyticsListener.Events(flags, owner.eventTimes));
    }

    @Override
    public StreamExtractor[] createExtractors() {
        final MediaSourceBuilder builder = (MediaSourceBuilder) this.first;
        final Format format = (Format) this.second;
        final SubtitleParser.Factory parsers = (SubtitleParser.Factory) builder.subtitleParserFactory;
        // Always returns one element, chosen by whether builder.subtitleParserFactory supports
        // the format.
        return new StreamExtractor[] {parsers.supportsFormat(format) ? new SubtitleExtractor(parsers.create(format), null) : new UnknownSubtitlesExtractor(format)};
    }

    /**
     * Scores 1 only when the codec's MIME type equals the format's sample MIME type or its
     * alternative MIME type, and the codec supports the format's profile and level and its
     * compressed audio bit depth. Otherwise it scores 0.
     */
    @Override
    public int getScore(final Object codecInfo) {
        final Context context = (Context) this.first;
        final Format format = (Format) this.second;
        final MediaCodecInfo codec = (MediaCodecInfo) codecInfo;
        final String selectedMimeType = codec.mimeType;
        if (!selectedMimeType.equals(format.sampleMimeType)
                && !selectedMimeType.equals(MediaCodecUtil.getAlternativeCodecMimeType(format))) {
            return 0;
        }
        if (!codec.isCodecProfileAndLevelSupported(context, format, false) || !codec.isCompressedAudioBitDepthSupported(format)) {
            return 0;
        }
        return 1;
    }

    /**
     * Runs the task's compute on the stored source with the task's options and 0, and publishes
     * the value through task.result.
     */
    @Override
    public void run() {
        final CodecTask task = (CodecTask) this.first;
        final Object source = this.second;
        task.result.set(task.compute(source, task.options, 0));
    }
}
