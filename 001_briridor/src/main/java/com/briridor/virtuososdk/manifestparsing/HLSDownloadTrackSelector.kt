/*
 * Chooses the single HLS video rendition to download and passes it on to support-track selection.
 * Before the video is picked, selectTracks stores the stream items and gathers the audio groups
 * whose language the observer allows. Without a renditionSelector the choice is made by bitrate
 * among the items that meet the base requirements. With one, each bitrate item is described as an
 * HLSManifestTrackDetail and the selector's pick is looked up by uuid. The chosen item is marked
 * cached. If none is chosen, an HLSParseException is thrown whose code reflects which filter
 * rejected the streams.
 */
package com.briridor.virtuososdk.manifestparsing

import android.text.TextUtils
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsAudioStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile
import com.briridor.virtuososdk.utility.CommonUtil
import com.briridor.virtuososdk.utility.logger.CnCLogger

internal class HLSDownloadTrackSelector(asset: IEngVSegmentedFile, observer: HLSParserObserver,
                        checkResolutions: Boolean,
                        val constrainedFormats: Boolean,
                        val desiredVideoBandwidth: Int,
                        val renditionSelector: IHLSManifestRenditionSelector?)
                        : HLSTrackSelector(asset, observer, checkResolutions) {

    @Throws(HLSParseException::class)
    private fun selectVideoStream():HlsVideoStreamItem{
        // The flags read in the error branch below are cleared before the items are checked.
        resetRequirementsFlags()

        var r : HlsVideoStreamItem? = null

        if (renditionSelector == null){
            var fallback : HlsVideoStreamItem? = null
            var highBest : HlsVideoStreamItem? = null

            // Example with a desired bandwidth of 2,000,000 and rates of 800k, 1.5M and 3M: there
            // is no exact match, highBest is 1.5M (the highest rate below the target) and fallback
            // is 800k (the lowest). The result is 1.5M. If every rate is above the target, the
            // lowest one wins.
            streamItems.filter { it.manifestType == ManifestType.ManifestTypeBitrate }.forEach {
                // Every bitrate item is un-cached first, so only the final choice ends up cached.
                it.cached = false
                if(checkMeetsRequirements(it)){
                    if (it is HlsVideoStreamItem && r == null) {
                        val rate = it.bitRate
                        if(rate == desiredVideoBandwidth){
                            r = it
                            // This skips only the current item, but the non-null r check keeps
                            // every later item from being considered, so the first exact match
                            // wins.
                            return@forEach
                        }
                        if((highBest == null || rate > highBest!!.bitRate) && rate < desiredVideoBandwidth){
                            highBest = it
                        }
                        if(fallback == null || rate < fallback!!.bitRate){
                            fallback = it
                        }
                    }
                }
            }
            r = r ?: (highBest ?: fallback)
        }
        else {

            val tracks = streamItems.filter { it.manifestType == ManifestType.ManifestTypeBitrate }.map {
                (it as HlsVideoStreamItem).cached = false
                // Missing attributes become 0 or an empty string.
                HLSManifestTrackDetail(it.uuid,
                    (it.attributes["bandwidth"] as String?)?.toInt() ?: 0,
                    (it.attributes["average-bandwidth"] as String?)?.toInt() ?: 0,
                    (it.attributes["resolution"] as String?) ?: "",
                    (it.attributes["codecs"] as String?) ?: "",
                    (it.attributes["audio"] as String?) ?: "", (it.attributes["video"] as String?) ?: "",
                    (it.attributes["subtitles"] as String?) ?: "",
                    (it.attributes["closed-captions"] as String?) ?: ""
                )
            }

            renditionSelector.selectRendition(asset, tracks)?.let{
                // The returned detail is matched by uuid against all stream items, and an unknown
                // uuid fails with code 6.
                r = ((streamItems.firstOrNull { item -> item.uuid == (it as HLSManifestTrackDetail).uuid } ?: throw HLSParseException(6, "Rendition selector returned invalid stream")) as HlsVideoStreamItem)
            } ?: run {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
                    CnCLogger.Log.i("Null result from manifest track selector. Not adding any video items.")
            }
        }

        if (r != null)
            r!!.cached = true
        else {
            val id : Int
            val errString : String
            // When both filters are active, the code tells which of codec and resolution matched:
            // 8 means both matched somewhere but not together, 9 means only resolutions matched,
            // 10 means only codecs matched, and 11 means neither did.
            if (checkResolutions && constrainedFormats) {
                if (codecFound && resolutionFound) {
                    id = 8
                    errString = "No streams match both desired resolutions and codecs"
                } else if (!resolutionFound) {
                    if (codecFound) {
                        id = 10
                        errString = "Streams matched desired codecs but not the desired resolutions"
                    }
                    else {
                        id = 11
                        errString = "No streams matched either the desired codecs or resolutions"
                    }
                } else {
                    id = 9
                    errString = "Streams matched desired resolutions but not the desired codecs"
                }
            } else if (checkResolutions && rejectedResolution){
                id = 13
                errString = "No streams match desired resolutions"
            } else if (constrainedFormats && rejectedCodec){
                id = 12
                errString = "no streams match desired codecs: ${TextUtils.join(",", observer.formats())}"
            } else {
                id = 3
                errString = "manifest contains no playlists"
            }

            throw HLSParseException(id, errString)
        }

        return r!!
    }

    private fun collectSupportedAudioGroups() {
        streamItems.filter { it.manifestType == ManifestType.ManifestTypeAudio }.forEach {
            if(observer.isLanguageAllowed((it as HlsAudioStreamItem).language, false)) supportedAudioGroups.add(it.group)
        }
    }

    @Throws(HLSParseException::class)
    override fun selectTracks(streamItems: List<StreamItem>) {
        // Both steps that follow read streamItems, so it has to be set first.
        this.streamItems = streamItems
        collectSupportedAudioGroups()
        val tracks = listOf(selectVideoStream())
        // Only the one chosen video track is passed through duplicate handling into support-track
        // selection.
        selectSupportTracks(findAndUpdateDuplicateVideoTracks(tracks))
    }
}
