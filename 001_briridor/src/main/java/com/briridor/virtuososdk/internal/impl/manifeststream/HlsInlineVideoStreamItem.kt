package com.briridor.virtuososdk.internal.impl.manifeststream

/**
 * Stream item for inline HLS playlists.
 */
internal class HlsInlineVideoStreamItem(
    sourceUrl: String,
    private val parentUuid: String,
    fastPlay: Boolean,
    fastPlaySegmentCount: Int
) : HlsVideoStreamBase(
    sourceUrl,
    emptyMap(),
    sourceUrl,
    fastPlay,
    fastPlaySegmentCount,
    cached = false
) {
    /**
     * Reports the parent's uuid rather than its own, so it is keyed the same as its parent.
     */
    override val uuid: String
        get() = parentUuid

    override fun getManifestLines(): List<String> {
        return emptyList()
    }

    override fun resolveBitrate(): Int {
        // Any ordering by bitrate puts this item above every parsed variant.
        return Int.MAX_VALUE
    }

    override fun resolveCodecs(): String {
        return ""
    }

    override fun clone(): StreamItem {
        val clone = HlsInlineVideoStreamItem(sourceUrl, parentUuid, fastPlay, fastPlaySegmentCount)
        clone.cached = cached
        return clone
    }
}
