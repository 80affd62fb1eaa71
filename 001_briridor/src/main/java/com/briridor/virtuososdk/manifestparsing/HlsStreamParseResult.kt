/*
 * Forwards to the parser's parse call and returns its result state unchanged, for the manifest
 * line processor to check.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.ParserResultState

/** Parse the stream using the HLSStreamParser */
internal suspend fun HLSStreamParser.parseStreamResult(): ParserResultState {
    return parse()
}
