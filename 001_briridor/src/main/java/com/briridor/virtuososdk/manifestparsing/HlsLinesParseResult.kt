package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.ParserResultState

/**
 * Parse the lines from the HLS stream parser and return the result
 * 
 * @return The parse result containing success status and output lines
 */
private suspend fun HLSStreamParser.parseLinesResult(): ParserResultState {
    // This is the same delegation to parse() as parseStreamResult, but private to this file.
    return parse()
}
