/*
 * Implements Media3's AnalyticsListener with an empty body for every callback it declares, so
 * attaching it to a player records nothing and changes no playback behavior. These callbacks only
 * report events: none returns a value or can veto what the player does. The class is
 * package-private and not final, so code in this package can subclass it and override only the
 * callbacks it needs. It carries @UnstableApi because the Media3 analytics interfaces it
 * implements are marked that way.
 */
package com.briridor.virtuososdk.support.androidx.media318;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

@UnstableApi
class SDKAnalyticsListener implements AnalyticsListener {
    /**
     * This overload takes the old and new PositionInfo. The reason-only onPositionDiscontinuity
     * further down is a separate override and is also empty, so neither form is handled.
     */
    @Override
    public void onPositionDiscontinuity(@NonNull EventTime eventTime, @NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {

    }

    @Override
    public void onMediaMetadataChanged(@NonNull EventTime eventTime, @NonNull MediaMetadata mediaMetadata) {

    }

    /**
     * This onAudioDecoderInitialized overload takes the initialization timestamp, and a second
     * overload below does not. Both ignore the decoder name and timings.
     */
    @Override
    public void onAudioDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    /**
     * The reuse evaluation may be null, as its annotation marks. Since the body is empty, nothing
     * dereferences it.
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
     * Sink and codec errors arrive here as plain exceptions. Leaving these bodies empty neither
     * stops playback nor rethrows, because analytics callbacks only notify.
     */
    @Override
    public void onAudioSinkError(@NonNull EventTime eventTime, @NonNull Exception audioSinkError) {

    }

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
     * The output is typed as Object because the render target may be a Surface or another kind. It
     * is not inspected.
     */
    @Override
    public void onRenderedFirstFrame(@NonNull EventTime eventTime, @NonNull Object output, long renderTimeMs) {

    }

    /**
     * This overload takes a VideoSize. The overload with width, height, rotation and pixel ratio
     * near the end of the class is a separate override, also empty.
     */
    @Override
    public void onVideoSizeChanged(@NonNull AnalyticsListener.EventTime eventTime, @NonNull VideoSize videoSize) {

    }

    /**
     * This variant carries the DRM session state. The parameterless onDrmSessionAcquired below is
     * also overridden and empty.
     */
    @Override
    public void onDrmSessionAcquired(@NonNull EventTime eventTime, int state) {

    }

    @Override
    public void onPlayerReleased(@NonNull EventTime eventTime) {

    }

    /**
     * Receives the player and the batch of event flags after the individual callbacks for that
     * batch have run. With an empty body, no combined handling takes place.
     */
    @Override
    public void onEvents(@NonNull Player player, @NonNull Events events) {

    }

    /**
     * Reports playWhenReady and the playback state in one call. onPlaybackStateChanged and
     * onPlayWhenReadyChanged below report them separately, and all three are empty.
     */
    @Override
    public void onPlayerStateChanged(@NonNull EventTime eventTime, boolean playWhenReady, int playbackState) {

    }



    /**
     * onLoadingChanged and onIsLoadingChanged both report the loading flag, and neither keeps it.
     */
    @Override
    public void onLoadingChanged(@NonNull EventTime eventTime, boolean isLoading) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(@NonNull EventTime eventTime, int playbackSuppressionReason) {

    }

    @Override
    public void onIsPlayingChanged(@NonNull AnalyticsListener.EventTime eventTime, boolean isPlaying) {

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
     * The IOException is only reported here. The player decides on retry or failure by itself, so
     * an empty body leaves that unchanged.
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
     * Reports total load time, bytes loaded and the bitrate estimate. Nothing is accumulated, so
     * no estimate survives between calls.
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
     * Underrun details are discarded: buffer size in bytes and milliseconds, and time since the
     * last feed.
     */
    @Override
    public void onAudioUnderrun(@NonNull EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }



    /**
     * Dropped frame counts are not summed across calls.
     */
    @Override
    public void onDroppedVideoFrames(@NonNull EventTime eventTime, int droppedFrames, long elapsedMs) {

    }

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
     * DRM manager errors arrive only as an Exception and are neither logged nor rethrown here.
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

    @Override
    public void onDrmSessionReleased(@NonNull EventTime eventTime) {

    }
}
