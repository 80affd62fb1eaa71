package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import java.io.IOException

/**
 * Observer for parser events
 */
interface HLSParserObserver {
    /**
     * The manifest has been populated with the list of items to be downloaded
     * @param item the stream item for the downloadable stream
     * @param outputLines the lines of the manifest to be written
     */
    @Throws(IOException::class, HLSParseException::class)
    fun populateManifestForDownload(item: StreamItem, outputLines: List<String>)
    fun storeMasterManifestHash(hash: String)
    fun originalManifest(outputLines: List<String>)
    /**
     * Unlike originalManifest, writing the final output may throw IOException, which callers must
     * handle.
     */
    @Throws(IOException::class)
    fun finalOutputManifest(outputLines: List<String>)
    fun selectedSupportStreamsPreview(tracksToStore: List<StreamItem>)
    fun onDAIDocument(daiDocument: VirtuosoDAI)
    fun isCodecAllowed(manifestCodec: String): Boolean
    /**
     * Audio group collection calls this with isCCLanguage false; a false result leaves that group
     * out of supportedAudioGroups.
     */
    fun isLanguageAllowed(language: String, isCCLanguage: Boolean): Boolean
    fun isResolutionAllowed(resolution: String): Boolean
    fun formats(): List<String>
}
