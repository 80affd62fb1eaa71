/*
 * Carries one HLS video rendition's attribute values and exposes them through the rendition
 * selector's video rendition interface.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector

/**
 * Only uuid lacks override, so it is not part of the interface.
 */
internal class HLSManifestTrackDetail(
    val uuid: String,
    override val bandwidth: Int,
    override val averageBandwidth: Int,
    override val resolution: String,
    override val codecs: String,
    override val audio: String,
    override val video: String,
    override val subtitles: String,
    override val closedCaptions: String
) : IHLSManifestRenditionSelector.IHLSVideoRendition
