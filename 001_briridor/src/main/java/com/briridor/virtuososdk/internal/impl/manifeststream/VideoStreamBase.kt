/*
 * Represents a bitrate sub-manifest stream item that is cached by default, leaving subclasses to
 * parse bitrate, codecs and resolution, which are each computed lazily on first access and then
 * reused, for example by toString.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

internal abstract class VideoStreamBase constructor(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePath: String,
    fastPlay: Boolean,
    fastPlaySegmentCount: Int,
    cached: Boolean = true
) : StreamItem(
    sourceUrl,
    StreamItemType.SubManifest,
    ManifestType.ManifestTypeBitrate,
    attributes,
    basePath,
    fastPlay,
    fastPlaySegmentCount,
    cached) {

    abstract fun resolveBitrate(): Int
    abstract fun resolveCodecs(): String
    abstract fun resolveResolution(): String

    /*
     * Parse bitrate, codecs and resolution - lazy resolution
     */
    val bitRate: Int by lazy { resolveBitrate() }
    val codecs : String by lazy {  resolveCodecs() }
    val resolution: String by lazy { resolveResolution()}
    // Need to store the segment duration
    var segmentDuration : Int = 0

    /*
     * Override the toString method
     */
    override fun toString(): String {
        // Empty codecs yield "no codecs" with no leading space, so bitrate 800000 prints as
        // "bitrate: 800000no codecs".
        val codecStr = if (codecs.isNotEmpty()) " Codecs: $codecs" else "no codecs"
        // The -1 default date is left out.
        val requested = if (firstRequestedDate > 0) " Requested: $firstRequestedDate " else ""
        return "${this::class.java.simpleName} bitrate: $bitRate$codecStr sourceUrl: $sourceUrl$requested"
    }
}
