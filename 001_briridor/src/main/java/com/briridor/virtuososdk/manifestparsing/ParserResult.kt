/*
 * Holds a parse outcome as a numeric error code plus message text.
 */
package com.briridor.virtuososdk.manifestparsing

internal data class ParserResult(val errorCode: Int, val message: String)
