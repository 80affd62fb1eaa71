/*
 * IOException that also carries the failing URL and optional source line and file.
 */
package com.briridor.virtuososdk.manifestparsing

import java.io.IOException

class ManifestIOException(
    message: String,
    val url: String?,
    val sourceLine: Int?,
    val sourceFile: String? = null
) : IOException(message)
