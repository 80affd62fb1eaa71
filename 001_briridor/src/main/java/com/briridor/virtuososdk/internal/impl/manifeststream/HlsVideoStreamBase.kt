/*
 * Shared logic for HLS video variants: it reads the group references, bitrate, codecs and
 * resolution from the attribute map. Subclasses supply the manifest output and identity.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import com.briridor.virtuososdk.utility.logger.CnCLogger

internal open class HlsVideoStreamBase(
    sourceUrl: String,
    attributes: Map<String, String>,
    basePath: String,
    fastPlay : Boolean,
    fastPlaySegmentCount : Int,
    cached : Boolean = true
) : VideoStreamBase(sourceUrl, attributes, basePath, fastPlay, fastPlaySegmentCount, cached) {

    val subtitleGroup = attributes["subtitles"] ?: ""
    /**
     * Both a missing "closed-captions" value and the literal "NONE" become "", so an empty string
     * means no caption group.
     */
    val ccGroup =
        when (attributes["closed-captions"] ?: "") {
            "" -> ""
            "NONE" -> ""
            else -> attributes["closed-captions"]!!
        }
    val audioGroup: String = attributes["audio"] ?: ""
    @get:JvmName("hasAverageBitrate")
    val averageBitrateSet: Boolean = attributes.containsKey("average-bandwidth")

    /**
     * Prefers "average-bandwidth" over "bandwidth". For example, 1500000 and 2000000 resolve to
     * 1500000.
     */
    override fun resolveBitrate(): Int {
        try {
            val avgBitrate = attributes["average-bandwidth"]
            return when (avgBitrate) {
                null -> {
                    val max = attributes["bandwidth"] ?: run {
                        CnCLogger.Log.w("Video bitrate missing")
                        // Neither attribute is present, so the method logs a warning and returns 0
                        // instead of throwing.
                        return 0
                    }
                    return max.toInt()
                }
                else -> avgBitrate.toInt()
            }
        } catch (pe: NumberFormatException) {
            // A non-numeric value such as "1.5M" also yields 0.
            CnCLogger.Log.w("Video bitrate parse failed")
            return 0
        }
    }

    override fun resolveCodecs(): String {
        val codecs = attributes["codecs"] ?: return ""
        // Sorting makes codec order irrelevant: "mp4a.40.2, avc1.64001f" becomes
        // "avc1.64001f,mp4a.40.2".
        return codecs.split(",").map { it.trim() }.sorted().joinToString(",")
    }

    override fun resolveResolution(): String {
        return attributes["resolution"] ?: ""
    }

    override fun clone(): StreamItem {
        // Unlike the subclasses, this passes cached straight to the constructor and keeps the
        // given base path.
        return HlsVideoStreamBase(sourceUrl, attributes, basePath, fastPlay, fastPlaySegmentCount, cached)
    }

}
