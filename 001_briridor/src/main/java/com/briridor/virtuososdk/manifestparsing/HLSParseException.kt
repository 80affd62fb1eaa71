/*
 * Carries a numeric error code alongside the message for HLS parsing failures.
 */
package com.briridor.virtuososdk.manifestparsing

class HLSParseException(val errorCode: Int, message: String) : java.lang.Exception(message)
