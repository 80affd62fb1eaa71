package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser

/**
 * Extension function to collect read lines from the HLS stream parser
 * 
 * @param originalManifestLines Mutable list to collect manifest lines
 */
private suspend fun HLSStreamParser.collectReadLines(originalManifestLines: MutableList<String>) {
    // Suspends until readLinesFlow completes or the caller is cancelled.
    readLinesFlow.collect { line ->
        appendReadLine(line, originalManifestLines)
    }
}
