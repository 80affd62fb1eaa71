/*
 * Flow collector that sorts parsed stream items: any item other than the main manifest item is
 * appended to the parser's subManifests. The main item, unless it is an inline video item, cancels
 * the given scope and the line-capture job.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector

internal class SubManifestCollector(
    private val parser: HlsManifestParser,
    private val scope: CoroutineScope,
    private val collectOriginalManifestJob: Job
) :
    FlowCollector<StreamItem> {

    override suspend fun emit(value: StreamItem) {
        onStreamItem(value)
    }

    private suspend fun onStreamItem(streamItem: StreamItem) {
        // Here the scope is the collecting coroutine itself, so cancelling it ends collection.
        if (streamItem.uuid == parser.mainManifestItem.uuid && streamItem !is HlsInlineVideoStreamItem) {
            // 1. Cancel coroutine scope
            scope.cancel()
            // 2. Cancel collectOriginalManifestJob
            collectOriginalManifestJob.cancelAndJoin()

        } else {
            parser.subManifests.add(streamItem)
        }
    }
}
