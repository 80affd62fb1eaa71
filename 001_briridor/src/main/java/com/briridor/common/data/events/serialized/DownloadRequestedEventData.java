/*
 * Collects the settings of a download request into an ordered map keyed by event data names, for
 * the event repository's createDownloadRequestedEvent. The constructor stores each of its twenty
 * arguments under a fixed key. toEventData converts them through EventRepository.asStrings, so
 * enums become their names and numbers and booleans become their plain text.
 */
package com.briridor.common.data.events.serialized;

import com.briridor.common.repository.interfaces.IEventRepository;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What was asked for when an asset was queued for download: the values of a download_requested
 * event. Null values are left out of the event data.
 */
public class DownloadRequestedEventData {
    /**
     * The LinkedHashMap keeps the constructor's insertion order, so the event data keys come out
     * in that order. Nulls are stored here and dropped only in toEventData.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Every argument may be null. A null is left out of the event data instead of being sent as
     * the text "null".
     */
    public DownloadRequestedEventData(Boolean adSupport,
                                      IEventRepository.AdsProvider adsProvider,
                                      String langAudioFilter,
                                      String codecAudioFilter,
                                      String ccAudioFilter,
                                      IEventRepository.AssetCreateReason reason,
                                      Long playback,
                                      Long expire,
                                      Long earliestPlayback,
                                      String url,
                                      IEventRepository.AssetProtectionType protectionType,
                                      Long desiredAudioBitrate,
                                      Long desiredVideoBitrate,
                                      Long actualAudioBitrate,
                                      Long actualVideoBitrate,
                                      IEventRepository.AssetSelectedVideoBitrateSelectionType selectedVideoBitrateSelectionType,
                                      IEventRepository.AssetType assetType,
                                      String resolutionFilter,
                                      String contentResolution,
                                      Boolean fastPlay) {
        values.put("ad_support", adSupport);
        values.put("ads_provider", adsProvider);
        values.put("lang_audio_filter", langAudioFilter);
        values.put("codec_audio_filter", codecAudioFilter);
        values.put("cc_audio_filter", ccAudioFilter);
        values.put("reason", reason);
        values.put("playback", playback);
        values.put("expire", expire);
        values.put("earliest_playback", earliestPlayback);
        values.put("url", url);
        values.put("protection_type", protectionType);
        values.put("desired_audio_bitrate", desiredAudioBitrate);
        values.put("desired_video_bitrate", desiredVideoBitrate);
        values.put("actual_audio_bitrate", actualAudioBitrate);
        values.put("actual_video_bitrate", actualVideoBitrate);
        // Stored as the enum; asStrings writes it as its name, for example PEAK.
        values.put("selected_video_bitrate_selection_type", selectedVideoBitrateSelectionType);
        values.put("asset_type", assetType);
        values.put("resolution_filter", resolutionFilter);
        values.put("content_resolution", contentResolution);
        values.put("fast_play", fastPlay);
    }

    /** The non-null values as strings, keyed by their event data names. */
    public Map<String, String> toEventData() {
        // Example: adSupport true and assetType DASH, with everything else null, give
        // {ad_support=true, asset_type=DASH}.
        return IEventRepository.EventRepository.asStrings(values);
    }
}
