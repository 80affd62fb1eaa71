package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItemProcessingStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okio.BufferedSource

/**
 * Process manifest lines and generate processed manifest
 * @param source The buffered source containing manifest data
 * @param streamItem The stream item representing the manifest
 * @return List of processed manifest lines
 */
internal suspend fun HlsManifestParser.processManifestLines(source: BufferedSource, streamItem: StreamItem): List<String> = coroutineScope {
    // Initialize dependencies
    val subSubManifests: MutableList<StreamItem> = mutableListOf()
    val parser = HLSStreamParser(source, streamItem, this@processManifestLines.trackSelector.fastPlay, this@processManifestLines.trackSelector.fastplaySegmentCount)

    // Start collecting stream items in a separate coroutine
    val watcherJob = launch {
        // Inside this launch, cancel() cancels only the watcher's own job, so parsing keeps
        // running.
        collectStreamItems(parser, streamItem, subSubManifests)
    }

    // Parse the stream
    val parserResult = async { parser.parseStreamResult() }.await()
    // subSubManifests is read only after the watcher has ended, either by flow completion or by
    // its own cancel.
    watcherJob.join()

    // Handle parse failure
    if (!parserResult.success) {
        // A failed parse throws before the status is set or any tracks are selected.
        throw HLSParseException(5, parserResult.errorMessage, 0, streamItem.sourceUrl, streamItem.sourceUrl, 392)
    }
    streamItem.processingStatus = StreamItemProcessingStatus.ParseComplete

    // Build track list for selection
    val tracks = mutableListOf<StreamItem>().apply { addAll(subSubManifests) }
    // Cached bitrate manifests from the parser's own list are cloned in only when this manifest
    // yielded none.
    if (subSubManifests.none { it.manifestType == ManifestType.ManifestTypeBitrate }) {
        val bitRateManifests = this@processManifestLines.subManifests
            .filter { it.manifestType == ManifestType.ManifestTypeBitrate && it.cached }
            .map { it.clone() }
        tracks.addAll(bitRateManifests)
    }

    // Select tracks and process sub-manifests
    this@processManifestLines.trackSelector.selectTracks(tracks)
    // Only cached sub-manifests are processed, and only after selectTracks has seen them.
    subSubManifests.filter { it.cached }.forEach { this@processManifestLines.processSubManifest(it) }

    // Generate processed manifest output
    this@processManifestLines.processGeneratedManifest(parser.outputLines, subSubManifests)
}
