/*
 * Covers the factories that turn a group of formats into lists of per-track info for video, audio
 * and text, using small helpers to build formats of a given size. The video cases vary the
 * viewport, an explicit maximum size and the orientation lock, then read which tracks are marked
 * suitable for the viewport; the audio and text cases check what each info copies from the
 * factory's arguments.
 */
package app.task;

import static org.junit.Assert.*;

import android.graphics.Point;
import java.util.List;
import media.*;
import org.junit.Test;

/** The track-info factories of the bundled track selector (plain JUnit). */
public class TrackFactoriesTest {
    /**
     * Builds a format with only its size set; -1 is used below for an unknown size.
     */
    static TrackFormat format(int width, int height) {
        TrackFormatBuilder builder = new TrackFormatBuilder();
        builder.width = width;
        builder.height = height;
        return builder.build();
    }

    /**
     * Runs the video factory with a zeroed support array and returns each info's viewport flag,
     * checking along the way that every info carries 7 from the array given to the factory.
     */
    static boolean[] adaptive(SelectionParameters params, Point maxSize, TrackGroupInfo group) {
        List<VideoTrackInfo> infos = new ResolutionTrackFactory(params, "en", new int[] {0, 7}, maxSize)
                .create(1, group, new int[group.length]);
        boolean[] flags = new boolean[infos.size()];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = infos.get(i).isSuitableForViewport;
            assertEquals(7, infos.get(i).mixedMimeTypeAdaptationSupport);
        }
        return flags;
    }

    @Test
    public void videoFactoryMarksTracksNoLargerThanTheSmallestCoveringFormat() {
        SelectionParameters params = new SelectionParameters();
        TrackGroupInfo group = new TrackGroupInfo(format(3840, 2160), format(1920, 1080), format(1280, 720), format(-1, -1));
        // Unbounded viewport: every track, even one of unknown size, is adaptive.
        assertArrayEquals(new boolean[] {true, true, true, true}, adaptive(params, null, group));
        // Sets the viewport that the following cases measure tracks against.
        params.viewportWidth = 1920;
        params.viewportHeight = 1080;
        // 1920x1080 is the smallest format covering the viewport: larger and unknown ones drop out.
        assertArrayEquals(new boolean[] {false, true, true, false}, adaptive(params, null, group));
        // An explicit maximum size wins over the viewport.
        assertArrayEquals(new boolean[] {false, false, true, false}, adaptive(params, new Point(1280, 720), group));
        // A portrait 720x1280 covers the landscape viewport only when the orientation may not change.
        TrackGroupInfo portrait = new TrackGroupInfo(format(720, 1280), format(1920, 1080));
        // With the orientation free, both the portrait track and 1920x1080 are marked.
        assertArrayEquals(new boolean[] {true, true}, adaptive(params, null, portrait));
        // Locking the orientation leaves only the portrait track marked.
        params.viewportOrientationMayChange = false;
        assertArrayEquals(new boolean[] {true, false}, adaptive(params, null, portrait));
    }

    @Test
    public void audioAndTextFactoriesBuildOneInfoPerFormat() {
        SelectionParameters params = new SelectionParameters();
        TrackSelectorImpl selector = new TrackSelectorImpl();
        TrackGroupInfo group = new TrackGroupInfo(format(-1, -1), format(-1, -1));
        // Audio infos take their index, their support from the array passed to create, and 9, the
        // entry at index 1 of the array given to the factory.
        List<AudioTrackInfo> audio = new AdaptiveTrackFactory(selector, params, true, new int[] {5, 9})
                .create(1, group, new int[] {3, 4});
        assertEquals(2, audio.size());
        AudioTrackInfo second = audio.get(1);
        assertEquals(1, second.trackIndex);
        assertEquals(4, second.formatSupport);
        assertEquals(9, second.mixedMimeTypeAdaptationSupport);
        assertTrue(second.hasMappedVideoTracks);
        // Both infos share a single check object, and that object refers to the selector.
        assertSame(selector, second.check.selector);
        assertSame(audio.get(0).check, second.check);

        // Text infos carry the selected audio language and the preferred language in constructor
        // order, and all of them keep the original group.
        List<TextTrackInfo> text = new SubtitleSourceFactory(params, "ja", "en").create(2, group, new int[] {1, 2});
        assertEquals(2, text.size());
        assertEquals(2, text.get(1).formatSupport);
        assertEquals("ja", text.get(1).selectedAudioLanguage);
        assertEquals("en", text.get(1).preferredLanguage);
        assertSame(group, text.get(0).group);
    }
}
