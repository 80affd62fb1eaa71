/*
 * Picks which renditions of a parsed HLS manifest to keep, marking each chosen StreamItem by
 * setting its cached flag. selectTracks runs a fixed order. Allowed audio groups are gathered
 * first, because the base requirement check rejects any video whose audio group is missing from
 * that set. Then a few video bitrates are chosen around desiredVideoBandwidth, the choice is
 * widened to items sharing a source url, and support tracks in the accepted videos' groups are
 * kept. If no video qualifies, HLSParseException is thrown.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsAudioStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamBase
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile

/**
 * Always passes true for fastPlay to the base class; constrainedFormats only decides which error
 * code is thrown when no video qualifies.
 */
class HLSFastplayTrackSelector(
    asset: IEngVSegmentedFile,
    observer: HLSParserObserver,
    fastPlaySegmentCount: Int,
    checkResolutions: Boolean,
    val constrainedFormats: Boolean,
    val desiredVideoBandwidth: Int,
    val renditionSelector:IHLSManifestRenditionSelector?
) : HLSTrackSelector(
    asset,
    observer,
    checkResolutions,
    true,
    fastPlaySegmentCount
) {
    @Throws(HLSParseException::class)
    override fun selectTracks(streamItems: List<StreamItem>) {
        this.streamItems = streamItems
        selectAudioGroups()
        val acceptedVideoStreams: List<HlsVideoStreamBase> =
            findAndUpdateDuplicateVideoTracks(selectVideoStreams())
        selectSupportTracks(acceptedVideoStreams)
    }

    /**
     * lower and lowest are updated only while no exact match has been found. minimum is the first
     * accepted item in list order, while highest and overallLowest span all accepted items.
     * Example with desiredVideoBandwidth 2000 and accepted bitrates 500, 1500, 3000: there is no
     * exact match, so lower is 1500 and desired becomes 1500. The items kept are 1500, 500 (both
     * minimum and overallLowest) and 3000.
     */
    private fun selectVideoStreams(): List<HlsVideoStreamItem> {
        // Choose desired, lower and maximum stream.
        var desired: HlsVideoStreamBase? = null
        var lower: HlsVideoStreamBase? = null
        var lowest: HlsVideoStreamBase? = null
        var highest: HlsVideoStreamBase? = null
        var minimum: HlsVideoStreamBase? = null
        var overallLowest: HlsVideoStreamBase? = null
        for (item in streamItems.filter { it.manifestType == ManifestType.ManifestTypeBitrate }) {
            // First mark each item as not cached
            item.cached = false
            // Flags are cleared for each item, so after the loop they describe only the last
            // bitrate item checked.
            resetRequirementsFlags()
            if (checkMeetsRequirements(item) && item is HlsVideoStreamItem) {
                val itemBandwidth: Int = item.bitRate
                // Are we selecting one to play?
                if (desired == null) {
                    // Does the bandwidth match?
                    if (itemBandwidth == desiredVideoBandwidth) {
                        desired = item
                    }
                    // Closer to the desired bandwidth while still below it?
                    if ((lower == null || itemBandwidth > lower.bitRate) && itemBandwidth < desiredVideoBandwidth) {
                        lower = item
                    }
                    if (lowest == null || itemBandwidth < lowest.bitRate) {
                        lowest = item
                    }
                }
                if (minimum == null) {
                    minimum = item
                }
                if (highest == null || itemBandwidth > highest.bitRate) {
                    highest = item
                }
                if (overallLowest == null || itemBandwidth < overallLowest.bitRate) {
                    overallLowest = item
                }
            }
        }
        // now change all items' cached status to false
        for (item in streamItems.filter { it.manifestType == ManifestType.ManifestTypeBitrate }) {
            item.cached = false
        }

        // Now mark streams
        if (desired == null) {
            // Falls back to the highest bitrate below the target, then to the lowest accepted one;
            // desired stays null only if no item passed the requirements.
            desired = lower ?: lowest
        }

        // Throw an error if we cannot find a playable representation.
        if (desired == null) {
            if (checkResolutions && constrainedFormats) {
                throw HLSParseException(11, "No streams matched either the desired codecs or resolutions")
            } else
            {
                throw HLSParseException(3, "manifest contains no playlists")
            }
        }

        // set the desired item to be cached
        desired?.cached = true
        minimum?.cached = true
        overallLowest?.cached = true
        highest?.cached = true

        // Yields at most four distinct items, fewer when the desired, minimum, lowest and highest
        // roles fall on the same item.
        return streamItems.filter { it is HlsVideoStreamItem && it.cached }
            .map { it as HlsVideoStreamItem }
    }

    private fun selectAudioGroups()
    {
        for (streamItem in streamItems.filter { it.manifestType == ManifestType.ManifestTypeAudio }) {
            // Every audio-type item is cast directly, so an item of another class here throws
            // ClassCastException; supportedAudioGroups is only ever added to.
            val item = streamItem as HlsAudioStreamItem
            if (observer.isLanguageAllowed(item.language, false)) {
                supportedAudioGroups.add(item.group)
            }
        }
    }
}
