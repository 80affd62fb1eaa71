/*
 * Wraps an HLS manifest string with an optional error category, code and message, all stored
 * through the base parser result's setters.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.common.data.events.errorcategories.ManifestParserErrorCategory

class HlsParseResult : ManifestParserResult<String> {
    constructor(errorCategory: ManifestParserErrorCategory?,
                errorCode: Int,
                errorMessage: String?,
                manifest: String?) {
        // A negative code, such as the -1 from the short constructor, means no code, so only the
        // category is set.
        if (errorCategory != null && errorCode >= 0) {
            setError(errorCategory, errorMessage, errorCode)
        } else if (errorCategory != null) {
            setError(errorCategory)
        }
        setManifest(manifest)
    }

    constructor(errorCategory: ManifestParserErrorCategory?, manifest: String?) : this(errorCategory, -1, null, manifest)

    override fun setManifest(manifest: String?) {
        this.manifest = manifest
    }
}
