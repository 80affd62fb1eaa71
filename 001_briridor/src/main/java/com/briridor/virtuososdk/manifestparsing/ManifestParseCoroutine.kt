/*
 * Parses a manifest read from an open connection with an HLS stream parser, running line capture,
 * sub-manifest collection and parsing as sibling coroutines in the caller's scope. When parsing
 * and collection end, a failed result raises HLSParseException; otherwise the main item is marked
 * ParseComplete and the observer receives the captured lines.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItemProcessingStatus
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class ManifestParseCoroutine(
    private val connection: ParserConnection,
    private val parser: HlsManifestParser
) {
    suspend fun parseManifestLines(scope: CoroutineScope): List<String> {
        // use closes the source when the block ends or throws; a null source falls through to the
        // IOException below.
        return connection.source?.use {
            val streamParser = HLSStreamParser(it, parser.mainManifestItem, parser.trackSelector.fastPlay, parser.trackSelector.fastplaySegmentCount)
            val manifestLines = mutableListOf<String>()
            val iterateJob = scope.launch {
                streamParser.outputLines.apply { manifestLines.addAll(this) }
            }
            // Passing the line-capture job lets the collector cancel it once the main manifest
            // item is emitted.
            val iterationJob = scope.launch {
                streamParser.streamItemFlow.collect(SubManifestCollector(parser, this, iterateJob))
            }
            val parseResult = scope.async {
                parseStream(streamParser)
            }

            val getSubManifestJobResult = parseResult.await()
            // Joining collection after the parse result means subManifests is filled before
            // success is checked.
            iterationJob.join()
            if (getSubManifestJobResult.success == false) {
                throw HLSParseException(
                    5,
                    getSubManifestJobResult.errorMessage,
                    0,
                    "",
                    parser.mainManifestItem.sourceUrl,
                    269
                )
            } else {
                parser.mainManifestItem.processingStatus = StreamItemProcessingStatus.ParseComplete
                parser.observer.originalManifest(manifestLines)
                streamParser.outputLines
            }
        } ?: throw IOException("Manifest not available from http connection: ${connection.connectedURL}")
    }
}
