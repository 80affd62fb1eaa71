package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Handles an emitted stream item: cancels collection when it matches the current stream item,
 * otherwise adds the current stream item to the sub-manifests list
 * 
 * @param item The stream item to check
 * @param streamItem The current stream item being processed
 * @param subSubManifests Mutable list to collect sub-manifests
 */
internal fun CoroutineScope.handleStreamItem(item: StreamItem, streamItem: StreamItem, subSubManifests: MutableList<StreamItem>) {
    // Cancelling here ends only the collecting coroutine. A matching uuid on an inline video item
    // never stops collection, and that item is added to the list.
    if (item.uuid == streamItem.uuid && streamItem !is HlsInlineVideoStreamItem) {
        // Stop collecting
        cancel()
    } else {
        // Add to list
        subSubManifests.add(streamItem)
    }
}
