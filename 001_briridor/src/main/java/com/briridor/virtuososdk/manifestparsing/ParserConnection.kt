/*
 * Immutable bundle of an HTTP attempt: status code, optional body source and connection, an error
 * code, and the URL actually connected to.
 */
package com.briridor.virtuososdk.manifestparsing

import java.net.HttpURLConnection
import java.net.URL
import okio.BufferedSource

internal data class ParserConnection (val responseCode: Int,
                                      val source: BufferedSource?,
                                      val httpConnection: HttpURLConnection?,
                                      val errorCode: Int,
                                      val connectedURL: URL?)
