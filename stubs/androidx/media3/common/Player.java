// Stand-in for Media3's androidx.media3.common.Player (library not served): only the members this app calls.
package androidx.media3.common;

/**
 * Declares only the player calls and listener callbacks the app uses, with Media3's state numbers;
 * the listener here has no onEvents callback, unlike Media3's.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onIsPlayingChanged(boolean isPlaying) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onPlayerError(PlaybackException error) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
        /**
         * Only the single-argument form; Media3 also has an overload that passes the old and new
         * position info.
         */
        default void onPositionDiscontinuity(int reason) {}
        default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    void setMediaItem(MediaItem mediaItem);
    MediaItem getCurrentMediaItem();
    void prepare();
    void play();
    void pause();
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    boolean isPlaying();
    int getPlaybackState();
    PlaybackException getPlayerError();
    void seekTo(long positionMs);
    void seekBack();
    void seekForward();
    long getCurrentPosition();
    long getBufferedPosition();
    long getDuration();
    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    PlaybackParameters getPlaybackParameters();
    void setPlaybackParameters(PlaybackParameters playbackParameters);
    void setPlaybackSpeed(float speed);
    void stop();
    void release();
}
