/*
 * Models a master main-manifest stream item that hands its source URL to StreamItem twice and, by
 * default, disables fast play with five segments.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

internal class MasterManifestStreamItem constructor(
        sourceUrl: String,
        private val assetUuid: String,
        fastPlay: Boolean = false,
        fastPlaySegmentCount : Int = 5
) : StreamItem(sourceUrl, StreamItemType.MainManifest, ManifestType.ManifestTypeMaster, sourceUrl, fastPlay, fastPlaySegmentCount) {
    /**
     * Overrides the base uuid, always reporting the asset UUID given at construction.
     */
    override val uuid: String
        get() = assetUuid
}
