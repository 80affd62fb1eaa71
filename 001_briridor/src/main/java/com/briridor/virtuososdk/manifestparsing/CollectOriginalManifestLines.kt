package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.utility.HashProcessor
import kotlinx.coroutines.CoroutineScope

/**
 * Asynchronously collects main original manifest lines from the provided [HLSStreamParser],
 * adds them to a list, and then hashes them.
 */
internal class CollectOriginalManifestLines(
    private val streamParser: HLSStreamParser,
    private val lines: MutableList<String>,
    private val hashProcessor: HashProcessor
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the read-lines flow completes, so lines and the hash are only complete
        // once this returns.
        streamParser.readLinesFlow.collect(OriginalManifestLineCollector(lines, hashProcessor))
    }
}
