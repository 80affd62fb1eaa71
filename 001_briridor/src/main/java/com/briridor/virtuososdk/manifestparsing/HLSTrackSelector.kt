/*
 * Base for HLS track selectors: holds the stream list, the allowed audio groups and four
 * diagnostic flags, and supplies the steps a subclass's selectTracks chains together.
 * checkMeetsRequirements filters an item by codec, resolution and audio group while recording why
 * it passed or failed. findAndUpdateDuplicateVideoTracks widens a chosen video set to every item
 * with the same source url. selectSupportTracks then keeps the audio, subtitle and caption
 * renditions that the accepted videos reference. streamItems and supportedAudioGroups must be
 * filled before these steps run.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsAudioStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsSubtitleStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamBase
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile

abstract class HLSTrackSelector(
    val asset: IEngVSegmentedFile,
    val observer: HLSParserObserver,
    val checkResolutions: Boolean,
    val fastPlay: Boolean = false,
    val fastplaySegmentCount: Int = 0
) {
    /**
     * Must be assigned before any helper here runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var streamItems: List<StreamItem>

    /**
     * Read by checkMeetsRequirements to accept a video's audio group.
     */
    val supportedAudioGroups = mutableSetOf<String>()
    var rejectedResolution = false
    var rejectedCodec = false
    var resolutionFound = false
    var codecFound = false

    @Throws(HLSParseException::class)
    abstract fun selectTracks(streamItems: List<StreamItem>)

    /**
     * Check whether various requirements for the stream are met
     */
    fun checkMeetsRequirements(streamItem: StreamItem): Boolean {
        // codecs
        var codecsOK = true
        // A missing codecs attribute passes; a present one is judged by the observer and sets
        // either codecFound or rejectedCodec.
        val codecs = streamItem.attributes["codecs"] as String?
        codecs?.let {
            if (observer.isCodecAllowed(codecs)) {
                codecFound = true
            } else {
                codecsOK = false
                rejectedCodec = true
            }
        }

        // resolution
        var resolutionOK = true
        // Resolution is checked only when enabled, and an item with no resolution attribute counts
        // as allowed and still sets resolutionFound.
        if (checkResolutions) {
            val resolution = streamItem.attributes["resolution"] as String?
            if (resolution == null || observer.isResolutionAllowed(resolution)) {
                resolutionOK = true
                resolutionFound = true
            } else {
                resolutionOK = false
                rejectedResolution = true
            }
        }

        // audio
        val audioGroup = streamItem.attributes["audio"] as String?
        val audioGroupOK =
            if (audioGroup == null) true else supportedAudioGroups.contains(audioGroup)

        // All three checks run before they are combined, so the flags are updated even for an item
        // that fails on codec.
        return codecsOK && resolutionOK && audioGroupOK
    }

    fun resetRequirementsFlags() {
        rejectedResolution = false
        rejectedCodec = false
        resolutionFound = false
        codecFound = false
    }

    fun findAndUpdateDuplicateVideoTracks(selectedVideoStreams: List<HlsVideoStreamItem>): List<HlsVideoStreamBase> {
        val acceptedVideoStreams = mutableListOf<HlsVideoStreamBase>()
        // index the selected streams by their source url
        val existingStreamIds = selectedVideoStreams.associateBy({it.sourceUrl}, {it})
        for (item in streamItems.filterIsInstance<HlsVideoStreamItem>()
            .filter { it.manifestType == ManifestType.ManifestTypeBitrate }) {
            val candidate = existingStreamIds[item.sourceUrl]
            // A selected item matches itself with an equal uuid and is simply re-accepted. Any
            // other bitrate item with the same url that meets the requirements is also accepted
            // and cached, and is given the candidate through setAsDuplicateStream when its uuid
            // differs. This check updates the flags without resetting them.
            if (existingStreamIds.containsKey(item.sourceUrl) && candidate != null && checkMeetsRequirements(
                    item
                )
            ) {
                // use existing uuid
                if (candidate.uuid != item.uuid) {
                    // if the uuid of the existing track that we are going to use is not the same as the uuid of the
                    // track in the loaded manifest we set the selected item to point to the existing track
                    item.setAsDuplicateStream(candidate)
                }
                item.cached = true
                acceptedVideoStreams.add(item)
            }
        }
        return acceptedVideoStreams
    }

    /**
     * Example: if the accepted videos name audio group aac, an audio item in group aac or with a
     * blank group is kept when its language is allowed, while one in group ac3 is not. Subtitles
     * and captions are matched against their own group sets and pass true to isLanguageAllowed;
     * audio passes false.
     */
    fun selectSupportTracks(acceptedVideoStreams: List<HlsVideoStreamBase>) {
        val subsGroups = mutableSetOf<String>()
        val ccGroups = mutableSetOf<String>()
        val audioGroups = mutableSetOf<String>()
        for (stream in acceptedVideoStreams) {
            if (stream.audioGroup.isNotEmpty()) {
                audioGroups.add(stream.audioGroup)
            }
            if (stream.subtitleGroup.isNotEmpty()) {
                subsGroups.add(stream.subtitleGroup)
            }
            if (stream.ccGroup.isNotEmpty()) {
                ccGroups.add(stream.ccGroup)
            }
        }
        for (streamItem in streamItems.filterNot { it.manifestType == ManifestType.ManifestTypeBitrate }) {
            when (streamItem.manifestType) {
                ManifestType.ManifestTypeSubtitles -> {
                    val item = streamItem as HlsSubtitleStreamItem
                    // check if this stream matches the group of the currently selected tracks
                    val groupId = item.group
                    item.cached =
                        (groupId.isBlank() or subsGroups.contains(groupId)) && observer.isLanguageAllowed(
                            item.language,
                            true
                        )
                }
                ManifestType.ManifestTypeCC -> {
                    // Caption items are cast to the same subtitle class, so both branches read
                    // group and language the same way.
                    val item = streamItem as HlsSubtitleStreamItem
                    // check if this stream matches the group of the currently selected tracks
                    val groupId = item.group
                    item.cached =
                        (groupId.isBlank() or ccGroups.contains(groupId)) && observer.isLanguageAllowed(
                            item.language,
                            true
                        )
                }
                ManifestType.ManifestTypeAudio -> {
                    val item = streamItem as HlsAudioStreamItem
                    // check if this stream matches the group of the currently selected tracks
                    val groupId = item.group
                    item.cached =
                        (groupId.isBlank() or audioGroups.contains(groupId))
                            && observer.isLanguageAllowed(
                            item.language,
                            false
                        )
                }
                else -> {
                    // Any other non-bitrate type is always dropped.
                    streamItem.cached = false
                }
            }
        }
    }
}
