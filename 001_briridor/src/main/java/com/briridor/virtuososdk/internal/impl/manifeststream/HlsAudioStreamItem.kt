/*
 * Stream item for one audio rendition, built from a parsed attribute map, whose base path is the
 * source URL minus its last path component. It writes that rendition's media line back into a
 * rewritten manifest.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.M3u8ParserUtils

internal class HlsAudioStreamItem(
    sourceUrl: String,
    attributes: Map<String, String>,
    fastPlay : Boolean,
    fastPlaySegmentCount : Int
    ) : StreamItem(sourceUrl, StreamItemType.SubManifest,
                   ManifestType.ManifestTypeAudio, attributes, HLSStreamParser.removeLastPathComponent(sourceUrl), fastPlay, fastPlaySegmentCount, true) {
    /**
     * Construction throws unless the map holds "name"; "group-id" is required the same way, while
     * a missing "language" becomes empty.
     */
    val name = attributes["name"]!!
    val group = attributes["group-id"]!!
    val language = attributes["language"] ?: ""

    override fun getManifestLines(): List<String> {
        attributes["uri"]?.let { uri ->
            val newUrl = updatedUri(uri, this.uuid) ?: return emptyList()
            val line = M3u8ParserUtils.buildMediaInfLine(attributes.plus(Pair("uri", newUrl)))
            return listOf(line)
        }
        // With no "uri" attribute the rendition is still written, using its attributes unchanged.
        val line = M3u8ParserUtils.buildMediaInfLine(attributes)
        return listOf(line)
    }

    override fun clone(): StreamItem  {
        val clone = HlsAudioStreamItem(sourceUrl, attributes, fastPlay, fastPlaySegmentCount)
        clone.cached = cached
        return clone
    }
}
