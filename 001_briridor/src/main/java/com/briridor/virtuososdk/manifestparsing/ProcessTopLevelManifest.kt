package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItemProcessingStatus
import com.briridor.virtuososdk.utility.HashProcessor
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Fetches a master manifest file from the network and parses any streams it has links to
 */
@Throws(IOException::class, HLSParseException::class)
@ExperimentalCoroutinesApi
internal suspend fun CoroutineScope.processTopLevelManifest(connection: ParserConnection, parser: HlsManifestParser) : List<String> {
    // A missing source means nothing was fetched, so fail early and name the URL tried.
    val reader =  connection.source ?: throw IOException("Manifest not available from http connection: ${connection.connectedURL}")

    // Closes the source on every exit, including the parse failure thrown below.
    reader.use {
        val streamParser = HLSStreamParser(reader, parser.mainManifestItem, parser.trackSelector.fastPlay, parser.trackSelector.fastplaySegmentCount)
        val hasher = HashProcessor()
        val originalManifestBuilder = ArrayList<String>()

        // capture the original manifest
        val originalManifestJob = launch {
            collectOriginalManifest(streamParser, originalManifestBuilder, hasher)
        }
        // start watching the output from parsing
        val subProcessJob = launch {
            streamParser.streamItemFlow.collect(subManifestCollector(parser, this@launch, originalManifestJob))
        }
        // parse the manifest
        val temp = (async { streamParser.parse() }).await()
        // Waits until all emitted stream items are collected, so the status is only marked
        // complete afterwards.
        subProcessJob.join()
        if (temp.success) {
            parser.mainManifestItem.processingStatus = StreamItemProcessingStatus.ParseComplete
        } else {
            // On failure nothing is stored; the hash and original manifest are saved only after a
            // successful parse.
            throw HLSParseException(3, temp.errorMessage)
        }
        // now we have the hash so we can store it
        parser.observer.storeMasterManifestHash(hasher.hash())
        // store the original manifest
        parser.observer.originalManifest(originalManifestBuilder)
        // return the payload lines
        return streamParser.outputLines
    }
}
