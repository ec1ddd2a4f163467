// Stand-in for Media3's analytics.MediaMetricsListener under the readable name the app uses (library not served): keeps what it is given.
package analytics;

import androidx.media3.common.Format;
import androidx.media3.common.Player;

public class MetricsListener implements PlaybackAnalyticsListener {
    public PlaybackSessionManager sessionManager = new PlaybackSessionManager();
    public PendingFormatUpdate pendingVideoFormat;
    public PendingFormatUpdate pendingAudioFormat;
    public PendingFormatUpdate pendingTextFormat;
    public Player lastPlayer;
    public Events lastEvents;
    // Written by the MultiCallback event roles (kinds 19, 20, 21).
    public media.PlaybackSettings playbackSettings;
    public int droppedFrames;
    public int playedFrames;
    public int loadDataType;

    @Override
    public void onEvents(Player player, Events events) {
        lastPlayer = player;
        lastEvents = events;
    }

    /** A format change waiting to be reported for a session. */
    public static final class PendingFormatUpdate {
        public final Format format;
        public final int selectionReason;
        public final String sessionId;

        public PendingFormatUpdate(Format format, int selectionReason, String sessionId) {
            this.format = format;
            this.selectionReason = selectionReason;
            this.sessionId = sessionId;
        }
    }
}
