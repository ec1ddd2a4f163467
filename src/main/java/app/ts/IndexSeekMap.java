/*
 * Answers seek requests for one track from parallel arrays of sample times and byte positions,
 * stored per track id. getSeekPoints picks the arrays for trackId, or the first stored entry if
 * that track has none, and returns one point as both halves of the pair. An empty table, or a time
 * before the first entry, maps to fallbackPosition at time zero.
 */
package app.ts;

import android.util.SparseArray;

import extractor.SeekPointPair;
import extractor.SeekPosition;
import extractor.SeekTable;

import common.MediaUtil;

/** A {@link SeekTable} backed by per-track time and position arrays. */
public final class IndexSeekMap implements SeekTable {

    /**
     * Each value is a long[]. The positions array under the same key must be at least as long,
     * because both arrays are read at the same index.
     */
    public final SparseArray timesUs;
    public final SparseArray positions;
    public final long durationUs;
    public final long fallbackPosition;
    public final int trackId;

    public IndexSeekMap(
            SparseArray timesUs,
            SparseArray positions,
            long durationUs,
            long fallbackPosition,
            int trackId) {
        this.timesUs = timesUs;
        this.positions = positions;
        this.durationUs = durationUs;
        this.fallbackPosition = fallbackPosition;
        this.trackId = trackId;
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final SeekPointPair getSeekPoints(long timeUs) {
        long[] timesUs = (long[]) this.timesUs.get(this.trackId);
        long[] positions = (long[]) this.positions.get(this.trackId);
        if (timesUs == null || positions == null) {
            timesUs = (long[]) this.timesUs.get(this.trackId);
            positions = (long[]) this.positions.get(this.trackId);
            if (timesUs == null || positions == null) {
                // Fall back to the first track's arrays.
                timesUs = (long[]) this.timesUs.valueAt(0);
                positions = (long[]) this.positions.valueAt(0);
            }
        }

        // For example, if timesUs starts at 500000, a request for 200000 lands here and returns
        // (0, fallbackPosition).
        if (timesUs.length == 0 || timeUs < timesUs[0]) {
            SeekPosition start = new SeekPosition(0L, fallbackPosition);
            return new SeekPointPair(start, start);
        }

        int targetSampleIndex = MediaUtil.binarySearchFloor(timesUs, timeUs, true);
        SeekPosition seekPoint = new SeekPosition(timesUs[targetSampleIndex], positions[targetSampleIndex]);
        return new SeekPointPair(seekPoint, seekPoint);
    }

    @Override
    public final long getDurationUs() {
        return durationUs;
    }
}
