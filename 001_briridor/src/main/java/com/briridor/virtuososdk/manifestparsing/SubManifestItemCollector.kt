package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects stream items and adds them to a list after a sub-manifest is processed.
 */
internal class SubManifestItemCollector(
    private val item: StreamItem,
    private val scope: CoroutineScope,
    private val list: MutableList<StreamItem>
) : FlowCollector<StreamItem> {

    override suspend fun emit(value: StreamItem) {
        // A uuid match cancels the given scope, which ends the flow collection instead of adding
        // to the list.
        if (value.uuid == item.uuid && item !is HlsInlineVideoStreamItem) {
            //  The emitted item is the manifest's own item: stop collecting
            scope.cancel()
        } else {
            list.add(value)
        }
    }
}
