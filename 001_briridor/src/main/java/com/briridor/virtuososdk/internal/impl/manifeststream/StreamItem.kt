package com.briridor.virtuososdk.internal.impl.manifeststream

import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import okio.Buffer
import okio.BufferedSource
import okio.buffer
import okio.sink
import okio.source

internal open class StreamItem(
    val sourceUrl: String,
    val type: StreamItemType,
    val manifestType: ManifestType,
    var basePath: String,
    val fastPlay: Boolean = false,
    val fastPlaySegmentCount: Int = 5,
    var cached: Boolean = false
) {
    // secondary constructor that also takes the item's attributes
    constructor(
        sourceUrl: String,
        type: StreamItemType,
        manifestType: ManifestType,
        attributes: Map<String, String> = emptyMap(),
        basePath: String,
        fastPlay: Boolean = false,
        fastPlaySegmentCount: Int = 5,
        cached: Boolean = false
    ) : this(sourceUrl, type, manifestType, basePath, fastPlay, fastPlaySegmentCount, cached) {
        this.attributes = attributes
        this.mediaURL = attributes["uri"]
    }

    open val uuid: String = UUID.randomUUID().toString()
    var processingStatus = StreamItemProcessingStatus.Continuing
    var processingStarted: Long = 0
    open val localFileHint: String = ""
    var localFileSize: Long = 0
    open val localFilePath: String? = null
    var attributes : Map<String, String> = emptyMap()
    var mediaURL: String? = this.attributes["uri"]
    open val segments: List<SegmentInfo> = mutableListOf()

    /* Whether the stored content may be encrypted.
    */
    @get:JvmName("containsEncryption")
    var containsEncryption: Boolean = false
    var firstRequestedDate: Long = -1L
    var currentRequestDate: Long = -1L

    /*
	 * Find a segment that matches this url and byterange info exactly. Returns null
	 * if no such segment is found.
	 */
    fun findExactDuplicateSegment(url: String, rangeStart: Int = -1, rangeLength: Int = -1): SegmentInfo? = segments.find {
        // All three values must match. With the -1 defaults, only segments stored with -1 range
        // values can match.
        url == it.segmentUrl && rangeStart == it.byteRangeStart && rangeLength == it.byteRangeLength
    }

    // Override this method to return the list of lines that we use for our manifest.
    // Default implementation returns an empty list

    open fun getManifestLines(): List<String> = emptyList()

    /*
	 * Override this method if we have no LocalFilePath - ie if we handle our primary
	 * content in some other way
	 */
    open fun getContentBuffer(): BufferedSource {
        val path = localFilePath ?: return Buffer()
        return File(path).source().buffer()
    }

    // If overriding then provide a coherent value

    open fun getContentExpectedSize(): Long = localFileSize

    /*
     * Copies the input into the local file. Returns the number of bytes written, or
     * throws if the coroutine is cancelled before the input is exhausted.
     */
    open suspend fun processAndSave(input: BufferedSource): Long {
        // With no local path, nothing is read or written and 0 is returned.
        val path = localFilePath ?: return 0L
        var total: Long = 0
        var success = false
        val counter = Buffer()
        val outFile = File(path)
        val output = outFile.sink().buffer()
        output.use { out ->
            while (coroutineContext.isActive) {
                // Reads at most 8192 bytes per pass. A result of -1 means the input is exhausted.
                val read = input.read(counter, 8192L)
                if (read == -1L) {
                    success = true
                    break
                } else {
                    // Writing moves the bytes out of counter, so the buffer never holds more than
                    // one chunk.
                    out.write(counter, read)
                    out.flush()
                    total += read
                }
            }
            if (!success) {
                throw IOException("Cancelled")
            }
        }
        return total
    }

    /*
	 * Creates a fresh item with the same construction parameters as this one.
     */
    open fun clone() : StreamItem {
        // The copy goes through the primary constructor, so its attributes are empty and it gets a
        // new random uuid.
        return StreamItem(sourceUrl, type, manifestType, basePath, fastPlay, fastPlaySegmentCount, cached)
    }

    /*
     * Returns the uri to use for this item, depending on the fast play and cached state
     */
    protected fun updatedUri(uri: String, useUuid: String): String? = when {
        // The cached state wins whatever fastPlay is. For example, useUuid "abc" gives
        // "abc/manifest.m3u8?vuid=abc". When not cached, fast play keeps the given uri and
        // otherwise the result is null.
        fastPlay -> if (cached) "$useUuid/manifest.m3u8?vuid=$useUuid" else uri
        else -> if (cached) "$useUuid/manifest.m3u8?vuid=$useUuid" else null
    }

}
