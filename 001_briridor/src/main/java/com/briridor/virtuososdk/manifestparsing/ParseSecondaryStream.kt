package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.ParserResultState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the given [HLSStreamParser] over a sub-manifest and returns its result state.
 */
internal class ParseSecondaryStream(
    private val parser: HLSStreamParser
) {
    /**
     * Suspends until the parser finishes; the returned state carries the success flag and error
     * message read by callers.
     */
    suspend operator fun invoke(scope: CoroutineScope): ParserResultState {
        return parser.parse()
    }
}
