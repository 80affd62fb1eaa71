package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItemProcessingStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okio.BufferedSource

/**
 * Processes and parses a sub-manifest and generates a list of
 * output lines in a playlist format for [HlsManifestParser].
 */
internal class ProcessSecondaryManifest(
    private val source: BufferedSource,
    private val item: StreamItem,
    private val parser: HlsManifestParser
) {
    suspend operator fun invoke(scope: CoroutineScope): List<String> {
        val list = mutableListOf<StreamItem>()
        val streamParser = HLSStreamParser(
            source,
            item,
            parser.trackSelector.fastPlay,
            parser.trackSelector.fastplaySegmentCount
        )
        // First launch a coroutine to collect all of the items returned by the stream parser.
        val streamCollectJob = scope.launch { CollectSubManifestItems(streamParser, item, list).invoke(this) }
        // Now parse the manifest with the stream parser.
        val parseJob = scope.async { ParseSecondaryStream(streamParser).invoke(this) }

        // The collector was launched first, so it drains the item flow while parsing runs; joining
        // afterwards makes sure the list is complete before it is read.
        val streamparseState = parseJob.await()
        // Wait for the stream collect to complete.
        streamCollectJob.join()
        // A failed parse throws with code 3 and the parser's message, and item's processing status
        // is left as it was.
        if (!streamparseState.success) {
            throw HLSParseException(
                3,
                streamparseState.errorMessage
            )
        } else {
            item.processingStatus = StreamItemProcessingStatus.ParseComplete
            //  Tracks to select from: the collected items
            val finalList = mutableListOf<StreamItem>()
            finalList.addAll(list)
            if (!list.any { it.manifestType == ManifestType.ManifestTypeBitrate }) {
                //  No bitrate items were collected: also offer copies of the cached bitrate sub-manifests
                val bitrates = parser.subManifests.filter { stream ->
                    stream.manifestType == ManifestType.ManifestTypeBitrate && stream.cached
                }.map {
                    it.clone()
                }
                finalList.addAll(bitrates)
            }
            // Selection sees finalList, which may include the cached bitrate fallbacks; the later
            // steps use only list.
            parser.trackSelector.selectTracks(finalList)
            //  Now process cached items
            list.filter { it.cached }.forEach {
                // Only cached collected items are processed here, before the generated manifest is
                // built from the parser's output lines.
                parser.processSubManifest(it)
            }
            return parser.processGeneratedManifest(streamParser.outputLines, list)
        }
    }
}
