/*
 * Receives ExoPlayer analytics callbacks and ignores all of them. Every overridden method has an
 * empty body, and the class has no fields. An instance therefore keeps no state and calls nothing,
 * and adding it to a player leaves playback, errors and logging unchanged. Because nothing is
 * shared or recorded, the order in which the player delivers events does not matter to this class.
 */
package com.briridor.virtuososdk.support.exoplayer218;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;

/**
 * Package-private, so only code in this package can create it, and only through the implicit
 * no-argument constructor. With no fields, one instance can be handed to several players without
 * their events affecting each other.
 */
class SDKAnalyticsListener implements AnalyticsListener {
    /**
     * This overload gets the old and new PositionInfo. The overload that takes only a reason is
     * also overridden with an empty body, so a discontinuity is dropped whichever of the two the
     * player calls.
     */
    @Override
    public void onPositionDiscontinuity(@NonNull EventTime eventTime, @NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onMediaMetadataChanged(@NonNull EventTime eventTime, @NonNull MediaMetadata mediaMetadata) {

    }

    /**
     * The four-argument form carries both the init timestamp and the duration. The three-argument
     * form further down is also empty, so neither form records decoder start-up time.
     */
    @Override
    public void onAudioDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    /**
     * decoderReuseEvaluation is nullable, but it is never read, so no null check is needed. The
     * overload without this argument is empty as well.
     */
    @Override
    public void onAudioInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {

    }

    @Override
    public void onAudioDecoderReleased(@NonNull EventTime eventTime, @NonNull String decoderName) {

    }

    @Override
    public void onAudioSessionIdChanged(@NonNull EventTime eventTime, int audioSessionId) {

    }

    /**
     * Audio sink errors arrive here and are neither logged nor rethrown, so any report of them has
     * to come from another listener on the same player.
     */
    @Override
    public void onAudioSinkError(@NonNull EventTime eventTime, @NonNull Exception audioSinkError) {

    }

    /**
     * Audio codec exceptions are swallowed in the same way as sink errors.
     */
    @Override
    public void onAudioCodecError(@NonNull EventTime eventTime, @NonNull Exception audioCodecError) {

    }

    @Override
    public void onVideoDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {

    }

    @Override
    public void onVideoDecoderReleased(@NonNull EventTime eventTime, @NonNull String decoderName) {

    }

    @Override
    public void onVideoCodecError(@NonNull EventTime eventTime, @NonNull Exception videoCodecError) {

    }

    /**
     * output is typed as Object and never inspected, so whatever rendering target is passed makes
     * no difference here.
     */
    @Override
    public void onRenderedFirstFrame(@NonNull EventTime eventTime, @NonNull Object output, long renderTimeMs) {

    }

    @Override
    public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {

    }

    /**
     * The overload with a state argument and the no-argument onDrmSessionAcquired are both empty,
     * so session acquisition is ignored under either signature.
     */
    @Override
    public void onDrmSessionAcquired(@NonNull EventTime eventTime, int state) {

    }

    /**
     * The class holds no resources, so a player release needs no cleanup here.
     */
    @Override
    public void onPlayerReleased(@NonNull EventTime eventTime) {

    }

    /**
     * The Player reference is not stored, so this listener does not keep the player reachable
     * after the call returns.
     */
    @Override
    public void onEvents(@NonNull Player player, @NonNull Events events) {

    }

    /**
     * This combined playWhenReady/state callback does nothing, and so do the split callbacks
     * onPlaybackStateChanged and onPlayWhenReadyChanged. State changes are therefore ignored
     * through every path.
     */
    @Override
    public void onPlayerStateChanged(@NonNull EventTime eventTime, boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onSeekProcessed(@NonNull EventTime eventTime) {

    }

    /**
     * onLoadingChanged and onIsLoadingChanged report the same flag, and both are empty.
     */
    @Override
    public void onLoadingChanged(@NonNull EventTime eventTime, boolean isLoading) {

    }

    /**
     * trackType and the DecoderCounters are not read, so per-track decoder statistics are not
     * collected on enable or disable.
     */
    @Override
    public void onDecoderEnabled(@NonNull EventTime eventTime, int trackType, @NonNull DecoderCounters decoderCounters) {

    }

    @Override
    public void onDecoderInitialized(@NonNull EventTime eventTime, int trackType, @NonNull String decoderName, long initializationDurationMs) {

    }

    @Override
    public void onDecoderInputFormatChanged(@NonNull EventTime eventTime, int trackType, @NonNull Format format) {

    }

    @Override
    public void onDecoderDisabled(@NonNull EventTime eventTime, int trackType, @NonNull DecoderCounters decoderCounters) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(@NonNull EventTime eventTime, int playbackSuppressionReason) {

    }

    @Override
    public void onIsPlayingChanged(@NonNull EventTime eventTime, boolean isPlaying) {

    }
    @Override
    public void onTimelineChanged(@NonNull EventTime eventTime, int reason) {

    }
    @Override
    public void onPositionDiscontinuity(@NonNull EventTime eventTime, int reason) {

    }
    @Override
    public void onSeekStarted(@NonNull EventTime eventTime) {

    }

    @Override
    public void onPlaybackParametersChanged(@NonNull EventTime eventTime, @NonNull PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(@NonNull EventTime eventTime, int repeatMode) {

    }

    @Override
    public void onShuffleModeChanged(@NonNull EventTime eventTime, boolean shuffleModeEnabled) {

    }

    @Override
    public void onIsLoadingChanged(@NonNull EventTime eventTime, boolean isLoading) {

    }

    /**
     * Playback errors are swallowed here. Changing this method has no effect on how the player
     * itself reacts to the error.
     */
    @Override
    public void onPlayerError(@NonNull EventTime eventTime, @NonNull PlaybackException error) {

    }

    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {

    }

    @Override
    public void onLoadStarted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCompleted(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData) {

    }

    @Override
    public void onLoadCanceled(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData) {

    }

    /**
     * Neither the IOException nor wasCanceled is inspected. The error is not rethrown from here,
     * so a failed load is not surfaced by this listener.
     */
    @Override
    public void onLoadError(@NonNull EventTime eventTime, @NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData, @NonNull IOException error, boolean wasCanceled) {

    }

    @Override
    public void onDownstreamFormatChanged(@NonNull EventTime eventTime, @NonNull MediaLoadData mediaLoadData) {

    }

    @Override
    public void onUpstreamDiscarded(@NonNull EventTime eventTime, @NonNull MediaLoadData mediaLoadData) {

    }

    /**
     * The load time, byte count and bitrate estimate are discarded, so no bandwidth history is
     * built up.
     */
    @Override
    public void onBandwidthEstimate(@NonNull EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {

    }

    @Override
    public void onSurfaceSizeChanged(@NonNull EventTime eventTime, int width, int height) {

    }

    @Override
    public void onMetadata(@NonNull EventTime eventTime, @NonNull Metadata metadata) {

    }

    @Override
    public void onPlaybackStateChanged(@NonNull EventTime eventTime, int state) {

    }

    @Override
    public void onPlayWhenReadyChanged(@NonNull EventTime eventTime, boolean playWhenReady, int reason) {

    }

    @Override
    public void onMediaItemTransition(@NonNull EventTime eventTime, @Nullable MediaItem mediaItem, int reason) {

    }

    @Override
    public void onAudioEnabled(@NonNull EventTime eventTime, @NonNull DecoderCounters counters) {

    }

    @Override
    public void onAudioDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializationDurationMs) {

    }

    @Override
    public void onAudioInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format) {

    }

    @Override
    public void onAudioPositionAdvancing(@NonNull EventTime eventTime, long playoutStartSystemTimeMs) {

    }

    @Override
    public void onAudioDisabled(@NonNull EventTime eventTime, @NonNull DecoderCounters counters) {

    }

    @Override
    public void onSkipSilenceEnabledChanged(@NonNull EventTime eventTime, boolean skipSilenceEnabled) {

    }

    @Override
    public void onVideoEnabled(@NonNull EventTime eventTime, @NonNull DecoderCounters counters) {

    }

    @Override
    public void onVideoDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializationDurationMs) {

    }

    @Override
    public void onVideoInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format) {

    }

    @Override
    public void onVideoDisabled(@NonNull EventTime eventTime, @NonNull DecoderCounters counters) {

    }

    @Override
    public void onVideoFrameProcessingOffset(@NonNull EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {

    }

    @Override
    public void onAudioAttributesChanged(@NonNull EventTime eventTime, @NonNull AudioAttributes audioAttributes) {

    }

    @Override
    public void onVolumeChanged(@NonNull EventTime eventTime, float volume) {

    }

    /**
     * Underrun details (buffer size in bytes and in milliseconds, and time since the last feed)
     * are ignored.
     */
    @Override
    public void onAudioUnderrun(@NonNull EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    /**
     * Dropped-frame counts and their elapsed time are not accumulated.
     */
    @Override
    public void onDroppedVideoFrames(@NonNull EventTime eventTime, int droppedFrames, long elapsedMs) {

    }

    /**
     * This five-argument form with rotation and pixel ratio is empty, and so is the VideoSize
     * overload.
     */
    @Override
    public void onVideoSizeChanged(@NonNull EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onDrmSessionAcquired(@NonNull EventTime eventTime) {

    }

    @Override
    public void onDrmKeysLoaded(@NonNull EventTime eventTime) {

    }

    /**
     * DRM session manager errors are swallowed without logging.
     */
    @Override
    public void onDrmSessionManagerError(@NonNull EventTime eventTime, @NonNull Exception error) {

    }

    @Override
    public void onDrmKeysRestored(@NonNull EventTime eventTime) {

    }

    @Override
    public void onDrmKeysRemoved(@NonNull EventTime eventTime) {

    }

    /**
     * This DRM callback has nothing to release, because this class never acquires anything on a
     * session.
     */
    @Override
    public void onDrmSessionReleased(@NonNull EventTime eventTime) {

    }
}
