/*
 * Builds video track candidates for one group and flags which tracks fit the viewport. It first
 * finds the smallest pixel area among formats that come within 98% of filling the viewport at
 * their own aspect ratio. A track is then flagged when its area is no larger than that, or when
 * there is no viewport bound or no such format. The bounds come from maxSize when it is given,
 * otherwise from the selection parameters.
 */
package app.task;

import android.graphics.Point;

import com.google.common.collect.ImmutableList;

import common.MediaUtil;

import media.TrackFormat;
import media.TrackGroupInfo;

public final class ResolutionTrackFactory implements TrackInfoFactory {
    public final SelectionParameters config;
    public final String language;
    public final Point maxSize;
    public final int[] trackIndices;

    public ResolutionTrackFactory(SelectionParameters config, String language, int[] trackIndices, Point maxSize) {
        this.config = config;
        this.language = language;
        this.trackIndices = trackIndices;
        this.maxSize = maxSize;
    }

    @Override
    public final ImmutableList create(int groupIndex, TrackGroupInfo group, int[] support) {
        int selectedIndex = this.trackIndices[groupIndex];
        int maxWidth;
        int maxHeight;
        SelectionParameters config = this.config;
        Point maxSize = this.maxSize;
        if (maxSize != null) {
            maxWidth = maxSize.x;
        } else {
            maxWidth = config.viewportWidth;
        }
        if (maxSize != null) {
            maxHeight = maxSize.y;
        } else {
            maxHeight = config.viewportHeight;
        }
        boolean orientationMayChange = config.viewportOrientationMayChange;
        int bestArea;
        // If either dimension is unbounded, bestArea stays at Integer.MAX_VALUE and every track is
        // flagged.
        if ((maxWidth != Integer.MAX_VALUE) && (maxHeight != Integer.MAX_VALUE)) {
            bestArea = Integer.MAX_VALUE;
            for (int index = 0; index < group.length; index++) {
                TrackFormat format = group.formats[index];
                int fw = format.width;
                int fh = format.height;
                if ((fw > 0) && (fh > 0)) {
                    int scaledMaxW;
                    int scaledMaxH;
                    // Swap the bounds when the format and the viewport differ in orientation
                    if (orientationMayChange && ((fw > fh) != (maxWidth > maxHeight))) {
                        scaledMaxW = maxHeight;
                        scaledMaxH = maxWidth;
                    } else {
                        scaledMaxW = maxWidth;
                        scaledMaxH = maxHeight;
                    }
                    // Scales the bounds to the format's aspect ratio, rounding up. Example: bounds
                    // of 1920x1080 and a 1920x1080 format give a 1920x1080 cap, which passes the
                    // 98% test with area 2073600. A 1280x720 format gets the same cap, but 1280 is
                    // below 1881, so it is not a candidate.
                    int mul0 = fw * scaledMaxH;
                    int mul1 = fh * scaledMaxW;
                    Point capped;
                    if (mul0 >= mul1) {
                        capped = new Point(scaledMaxW, MediaUtil.divideRoundingUp(mul1, fw));
                    } else {
                        capped = new Point(MediaUtil.divideRoundingUp(mul0, fh), scaledMaxH);
                    }
                    int area = format.width * fh;
                    if ((format.width >= (int) (capped.x * 0.98f)) && (fh >= (int) (capped.y * 0.98f)) && (area < bestArea)) {
                        bestArea = area;
                    }
                }
            }
        } else {
            bestArea = Integer.MAX_VALUE;
        }
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int index = 0; index < group.length; index++) {
            TrackFormat format = group.formats[index];
            int pixelCount;
            if ((format.width != -1) && (format.height != -1)) {
                pixelCount = format.width * format.height;
            } else {
                pixelCount = -1;
            }
            // A track of unknown size is flagged only when no bound was found. With bestArea
            // 2073600, a 1280x720 track (921600) is flagged and a 3840x2160 track is not.
            boolean isAdaptive = (bestArea == Integer.MAX_VALUE) || ((pixelCount != -1) && (pixelCount <= bestArea));
            builder.add(new VideoTrackInfo(groupIndex, group, index, config, support[index], language, selectedIndex, isAdaptive));
        }
        return builder.build();
    }
}
