/*
 * Holds a segment's source URL, duration, kind flags and optional byte range. It also holds the
 * mutable download results, size and local path.
 */
package com.briridor.virtuososdk.internal.impl.manifeststream

internal open class SegmentInfo(
    val index: Int,
    val segmentUrl: String,
    val duration: Float,
    @get:JvmName("isEncryption")
    val encryption: Boolean = false,
    val video: Boolean = false,
    val mediaInitializationSection: Boolean = false,
    val localFileHint : String = "",
    var byteRangeStart : Int = -1,
    var byteRangeLength : Int = -1,
    var fileSize : Int = 0,
    var localFilePath : String = ""
) {
    fun resetForMissingDownload() {
        // Only the size is reset; localFilePath keeps its value.
        fileSize = 0
    }
}
