package com.briridor.virtuososdk.support.androidx.media318;

import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;

/**
 * A player for a stream with server inserted ads. Callers see content time: positions and durations
 * leave out the ad breaks, and a seek to a content position goes to its place in the stream. A seek past
 * an ad break that has not been played starts that break instead. Each position read is handed to the
 * ad package, which marks the breaks played.
 */
class SDKDAIForwardingPlayer extends ForwardingPlayer {
    private final IServerDAIPackage serverDAIPackage;

    public SDKDAIForwardingPlayer(Player player, IServerDAIPackage serverDAIPackage) {
        super(player);
        this.serverDAIPackage = serverDAIPackage;
    }

    private long streamTimeForSeek(long contentPositionMs) {
        long streamPositionMs = serverDAIPackage.getStreamTimeForContentTime(contentPositionMs);
        IServerDAICuePoint cuePoint = serverDAIPackage.getPreviousCuePointForStreamTime(streamPositionMs);
        if (cuePoint != null && !cuePoint.isPlayed()) {
            return cuePoint.getStartTime();
        }
        return streamPositionMs;
    }

    private long contentTime(long streamTimeMs) {
        return streamTimeMs == C.TIME_UNSET ? C.TIME_UNSET : serverDAIPackage.getContentTimeForStreamTime(streamTimeMs);
    }

    @Override
    public void seekTo(long positionMs) {
        super.seekTo(streamTimeForSeek(positionMs));
    }

    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        super.seekTo(mediaItemIndex, positionMs == C.TIME_UNSET ? positionMs : streamTimeForSeek(positionMs));
    }

    @Override
    public void seekBack() {
        seekTo(Math.max(0, getCurrentPosition() - getSeekBackIncrement()));
    }

    @Override
    public void seekForward() {
        seekTo(getCurrentPosition() + getSeekForwardIncrement());
    }

    @Override
    public long getCurrentPosition() {
        long streamPositionMs = super.getCurrentPosition();
        serverDAIPackage.setMediaPlaybackPosition(streamPositionMs);
        return contentTime(streamPositionMs);
    }

    @Override
    public long getContentPosition() {
        return contentTime(super.getContentPosition());
    }

    @Override
    public long getBufferedPosition() {
        return contentTime(super.getBufferedPosition());
    }

    @Override
    public long getDuration() {
        return contentTime(super.getDuration());
    }

    @Override
    public long getContentDuration() {
        return contentTime(super.getContentDuration());
    }
}
