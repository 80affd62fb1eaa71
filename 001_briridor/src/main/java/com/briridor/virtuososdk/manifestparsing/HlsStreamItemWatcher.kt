package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineScope

/**
 * Extension function to watch stream items from the HLS stream parser
 * 
 * @param hlsStreamParser The HLS stream parser
 * @param streamItem The current stream item being processed
 * @param subSubManifests Mutable list to collect sub-manifests
 */
internal suspend fun CoroutineScope.collectStreamItems(hlsStreamParser: HLSStreamParser, streamItem: StreamItem, subSubManifests: MutableList<StreamItem>) {
    // Returns only when the flow completes or handleStreamItem cancels this scope. The
    // cancellation then surfaces from collect as a CancellationException.
    hlsStreamParser.streamItemFlow.collect { item ->
        handleStreamItem(item, streamItem, subSubManifests)
    }
}
