/*
 * Describes one encrypted segment by its key attributes, with zero duration, encryption set and no
 * byte range (-1, -1).
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

internal class DrmEncryptionSegmentInfo(
    index: Int,
    segmentUrl: String,
    val keyId: String,
    val keyFormat: String,
    val keyFormatVersions: String
) :
    SegmentInfo(index, segmentUrl, 0f, true, false, false, "", -1, -1)
