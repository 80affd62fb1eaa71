/*
 * Video variant from a master playlist that writes its stream line and rewritten URI. It can be
 * marked as a duplicate of another variant, and then it uses that variant's uuid and drops its own
 * segments.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.M3u8ParserUtils

internal class HlsVideoStreamItem(
    sourceUrl: String,
    attributes: Map<String, String>,
    fastPlay: Boolean,
    fastPlaySegmentCount : Int
) :
    HlsVideoStreamBase(
        sourceUrl,
        attributes,
        HLSStreamParser.removeLastPathComponent(sourceUrl),
        fastPlay,
        fastPlaySegmentCount
    ) {

    private var duplicateUuid: String? = null
    /**
     * Duplicates point at the master's uuid, so their rewritten URI refers to the master's
     * content.
     */
    val manifestUuid: String get() = duplicateUuid ?: super.uuid
    val duplicate: Boolean
        get() {
            return duplicateUuid != null
        }

    override fun getManifestLines(): List<String> {
        // A null rewritten URI removes the variant entirely, with neither line emitted.
        val line2 = updatedUri(sourceUrl, manifestUuid) ?: return emptyList()
        val line1 = M3u8ParserUtils.buildStreamInfLine(attributes)
        return listOf(line1, line2)
    }

    fun setAsDuplicateStream(master: HlsVideoStreamItem) {
        this.duplicateUuid = master.uuid
        // The segments are cleared so the duplicate holds none of its own and relies on the
        // master's.
        segments.clear()
    }

    override fun clone(): StreamItem {
        val clone = HlsVideoStreamItem(sourceUrl, attributes, fastPlay, fastPlaySegmentCount)
        clone.cached = cached
        // The duplicate link is copied so a clone still resolves to the master's uuid.
        clone.duplicateUuid = duplicateUuid
        return clone
    }
}
