package com.briridor.virtuososdk.client.ads;

import java.util.List;

public interface IServerDAIPackage {
    long getContentDuration();
    long getTotalDuration();
    List<IServerDAICuePoint> getCuePoints();

    /**
     * Send a media verification id with its time in milliseconds.
     */
    void sendMediaVerificationId(String verificationId, long timeMS);

    /**
     * Track the playback position of the media asset in milliseconds. This method
     * should be called to update the SDK each time the player updates a playback
     * change.
     */
    void setMediaPlaybackPosition(long timeMS);

    /**
     * Chooses whether cue marks are applied automatically.
     */
    void useAutomaticCueMarks(boolean useAutomaticMarks);

    /**
     * Maps a content position to a player stream position.
     */
    long getStreamTimeForContentTime(long contentPlayPosition);
    /**
     * Maps a player stream position back to a content position.
     */
    long getContentTimeForStreamTime(long playerPlayPosition);
    /**
     * Looks up the cue point before the given player stream position.
     */
    IServerDAICuePoint getPreviousCuePointForStreamTime(long playerPlayPosition);
}
