package com.briridor.virtuososdk.support.androidx.media318.stats;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/**
 * This helper class just stores the useful bits from the eventTime and cached playbackState as a 
 * basic key. This key provides the ability to track state within a single time tick (since multiple 
 * events are received).
 */
public class EventTimeAndPlaybackState {
    /**
     * Key for one analytics tick. The playback state is part of the key, so two events at the same
     * instant with different cached states stay distinct.
     */
    public final long realtimeMs;
    public final long currentPlaybackPositionMs;
    public final @SDKPlaybackStats.PlaybackState int playbackState;
 
    public EventTimeAndPlaybackState(AnalyticsListener.EventTime eventTime, @SDKPlaybackStats.PlaybackState int playbackState) {
        this.realtimeMs = eventTime.realtimeMs;
        this.currentPlaybackPositionMs = eventTime.currentPlaybackPositionMs;
        this.playbackState = playbackState;
    }
    
    /**
     * Builds a key from a bare timestamp. The position is fixed at 0, so it only equals keys whose
     * position is also 0.
     */
    public EventTimeAndPlaybackState(long realTime, @SDKPlaybackStats.PlaybackState int playbackState) {
        this.realtimeMs = realTime;
        this.currentPlaybackPositionMs = 0;
        this.playbackState = playbackState;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        EventTimeAndPlaybackState that = (EventTimeAndPlaybackState) o;

        if (this.playbackState != that.playbackState)
            return false;

        return (this.realtimeMs == that.realtimeMs &&
                this.currentPlaybackPositionMs == that.currentPlaybackPositionMs);
    }

    @Override
    public int hashCode() {
        // Position is left out and only the low 32 bits of realtimeMs are used. This still agrees
        // with equals, because equal keys share both hashed fields.
        int result = this.playbackState;
        result = 31 * result + (int)realtimeMs;
        return result;
    }
}
