package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.utility.HashProcessor
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects original main manifest lines and adds them to a list while hashing them.
 */
internal class OriginalManifestLineCollector(
    private val lines: MutableList<String>,
    private val hashProcessor: HashProcessor
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // Each line is stored and fed to the hash in the same order it is emitted.
        lines.add(value)
        hashProcessor.update(value)
    }
}
