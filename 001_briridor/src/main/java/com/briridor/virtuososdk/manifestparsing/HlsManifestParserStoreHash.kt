/*
 * Hashes the string form of the current manifest URL and passes the result to the observer to
 * store as the master manifest hash.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.common.utility.ManifestHashCalculator

/** Calculate and store the master manifest hash */
internal suspend fun HlsManifestParser.calculateAndStoreMasterHash() {
    val calculator = ManifestHashCalculator()
    val hash = calculator.calculateHashForManifestUrl(currentManifestURL.toString())
    observer.storeMasterManifestHash(hash)
}
