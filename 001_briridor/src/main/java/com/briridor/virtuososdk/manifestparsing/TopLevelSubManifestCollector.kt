package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the stream items of the top level manifest into the parser's sub-manifests.
 */
internal class TopLevelSubManifestCollector(
    private val parser: HlsManifestParser,
    private val scope: CoroutineScope,
    private val job: Job
) : FlowCollector<StreamItem> {
    override suspend fun emit(value: StreamItem) {
        // Items other than the main manifest are appended to the parser's sub-manifests; inline
        // video items are always appended, even when they carry the main manifest's uuid.
        if (value.uuid == parser.mainManifestItem.uuid && value !is HlsInlineVideoStreamItem) {
            //  The emitted item is the main manifest itself: stop collecting and cancel the job
            scope.cancel()
            // Also cancels the given job and suspends until it completes.
            job.cancelAndJoin()
        } else {
            parser.subManifests.add(value)
        }
    }
}
