/*
 * Stream item for a subtitle or caption rendition, typed by the caller-supplied manifest type. It
 * writes a media line only when the rendition points at its own playlist.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.M3u8ParserUtils

internal class HlsSubtitleStreamItem(
    sourceUrl: String,
    manifestType: ManifestType,
    attributes: Map<String, String>,
    fastPlay: Boolean,
    fastPlaySegmentCount : Int
) :
    StreamItem(
        sourceUrl,
        StreamItemType.SubManifest,
        manifestType,
        attributes,
        HLSStreamParser.removeLastPathComponent(sourceUrl),
        fastPlay,
        fastPlaySegmentCount,
        true
    ) {

    val language = attributes["language"] ?: ""
    /**
     * Construction throws if the "group-id" attribute is absent.
     */
    val group = attributes["group-id"]!!

    override fun getLocalFileHint(): String {
        // The local file hint is the language code, which is empty when none was given.
        return language
    }

    override fun getManifestLines(): List<String> {
        // Only the "uri" value is rewritten; all other attributes pass through unchanged.
        attributes["uri"]?.let { uri ->
            val newUrl = updatedUri(uri, this.uuid) ?: return emptyList()
            val line = M3u8ParserUtils.buildMediaInfLine(attributes.plus(Pair("uri", newUrl)))
            return listOf(line)
        }
        // Unlike audio, a subtitle without "uri" produces no line at all, so it is left out of the
        // manifest.
        return emptyList()
    }

    override fun clone(): StreamItem {
        val clone = HlsSubtitleStreamItem(sourceUrl, manifestType, attributes, fastPlay, fastPlaySegmentCount)
        clone.cached = cached
        return clone
    }
}
