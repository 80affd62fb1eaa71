/*
 * Collects each stream item the parser emits for a sub-manifest into the shared list, ending
 * collection once the manifest's own item comes back.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineScope

/**
 * Asynchronously collects Stream Items from a secondary manifest.
 */
internal class CollectSubManifestItems(
    private val streamParser: HLSStreamParser,
    private val item: StreamItem,
    private val list: MutableList<StreamItem>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The caller's scope goes to the collector, which cancels it on that item unless the
        // manifest item is an inline video item.
        streamParser.streamItemFlow.collect(SubManifestItemCollector(item, scope, list))
    }
}
