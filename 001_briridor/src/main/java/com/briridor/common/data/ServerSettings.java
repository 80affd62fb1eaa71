package com.briridor.common.data;

/**
 * Backplane-issued playback analytics settings. The backplane sync of this SDK sends no
 * playback-metrics opt-out, so a new instance is not opted out and samples every session.
 */
public class ServerSettings {
    private boolean playbackMetricsCollectionOptOut = false;
    private double abPlaybackPercentage = 1.0;

    public ServerSettings() {
    }

    public boolean getPlaybackMetricsCollectionOptOut() {
        return playbackMetricsCollectionOptOut;
    }

    public void setPlaybackMetricsCollectionOptOut(boolean optOut) {
        this.playbackMetricsCollectionOptOut = optOut;
    }

    /** The share (0..1) of sessions whose statistics are kept while opted out. */
    public double getABPlaybackPercentage() {
        return abPlaybackPercentage;
    }

    public void setABPlaybackPercentage(double percentage) {
        this.abPlaybackPercentage = percentage;
    }
}
