/*
 * Downloads an HLS master manifest and each selected sub-manifest, then rewrites the generated
 * top-level manifest so its placeholder lines hold the sub-manifest contents.
 * processHLSAssetFromManifest runs everything in one blocking coroutine on the IO dispatcher. It
 * connects with connectToManifest, builds lines with processTopLevelManifest, selects tracks,
 * calls processSubManifest for each cached item, then calls processGeneratedManifest. The steps
 * share mutable state: subManifests, currentManifestURL, mainManifestItem.basePath and
 * daiDocument. Connection handling covers redirects, an HTML page on an uplynk.com host that names
 * the real manifest, and a 405-then-POST path whose JSON reply points to the real manifest.
 */
package com.briridor.virtuososdk.manifestparsing

import com.briridor.virtuososdk.ads.googledai.DAIProcessor
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI
import com.briridor.virtuososdk.internal.impl.hlsparser.HLSStreamParser
import com.briridor.virtuososdk.internal.impl.hlsparser.PlaylistParser
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.MasterManifestStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.utility.CommonUtil
import com.briridor.virtuososdk.utility.logger.CnCLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Scanner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okio.BufferedSource
import okio.Okio

/**
 * This object supports parsing all the manifests, both master and variant, which make up an HLS stream.
 * The track selector chooses which of the available streams are processed.
 */
open class HlsManifestParser(
        val originalManifestURL:URL,
        val assetUuid:String,
        val trackSelector: HLSTrackSelector,
        val observer: HLSParserObserver,
        val ioDispatcher:CoroutineDispatcher = Dispatchers.IO){
    /**
     * basePath of this item starts from the original URL and is replaced only when
     * connectToManifest sees a redirect.
     */
    val mainManifestItem: MasterManifestStreamItem = MasterManifestStreamItem(originalManifestURL.toString(), assetUuid,trackSelector.fastPlay,trackSelector.fastplaySegmentCount)
    /**
     * Read after the top-level step: if it is empty the result is code 4, and index 0 decides
     * between the inline path and track selection.
     */
    val subManifests:MutableList<StreamItem> = mutableListOf()
    /**
     * Set only by resolveDaiConnection when the POST reply is JSON, and handed to the observer
     * once parsing succeeds.
     */
    var daiDocument:VirtuosoDAI? = null
    /**
     * Starts as the original URL, then becomes the resolved uplynk URL and after that any redirect
     * target; the DAI fallback reconnects to it.
     */
    var currentManifestURL:URL = originalManifestURL
    /**
     * Blocks the calling thread. The codes are 0 for success, 2 for IOException, 4 for no content,
     * the exception's own code for HLSParseException, and 6 if no branch set a result.
     */
    fun processHLSAssetFromManifest(): ParserResult {
        var result:ParserResult? = null
        // return@runBlocking leaves early with result already set, so later steps such as the
        // observer callbacks are skipped.
        runBlocking(ioDispatcher) {
            try {
                //handles redirects
                val connection = connectToManifest()
                // The returned lines may contain "//MANIFEST_STREAM_ITEM=" placeholders, which
                // processGeneratedManifest fills once the sub-manifests are parsed.
                val generatedManifest = processTopLevelManifest(connection)
                if(subManifests.isEmpty()) {
                    result = ParserResult(4, "no content")
                    return@runBlocking
                }
                // An inline first item is handed to the observer with an empty line list, and
                // track selection is skipped.
                if(subManifests[0] is HlsInlineVideoStreamItem) {
                    if(subManifests[0].segments.size > 0) {
                        observer.populateManifestForDownload(subManifests[0], listOf())
                    } else {
                        result = ParserResult(4, "no content")
                        return@runBlocking
                    }
                } else {
                    // Only items whose cached flag is set after this call are downloaded by the
                    // loop below.
                    trackSelector.selectTracks(subManifests)
                    // The preview leaves out bitrate-type items.
                    observer.selectedSupportStreamsPreview(subManifests.filter { it.manifestType != ManifestType.ManifestTypeBitrate })
                    // Counts cached items, not segments, and counts them before the duplicate and
                    // empty-URL skips. For example, two cached duplicates give 2, so the check
                    // after the loop passes even though nothing was parsed.
                    var sumSegmentCount=0
                    subManifests.filter {
                        it.cached
                    }.forEach {
                        sumSegmentCount++
                        //don't process manifest if this video is a duplicate
                        if (it is HlsVideoStreamItem && it.duplicate) {
                            // Acts as continue for this item only.
                            return@forEach
                        }
                        //don't parse manifest if we don't have a URL
                        if(it.sourceUrl.isEmpty()) {
                            return@forEach
                        }
                        processSubManifest(it)

                        // One processed item with no segments ends the whole parse with code 4,
                        // even if other items have segments.
                        if(it.segments.isEmpty()) {
                            result = ParserResult(4, "no content")
                            return@runBlocking
                        }
                    }
                    if(sumSegmentCount == 0) {
                        result = ParserResult(4, "no content")
                        return@runBlocking
                    }
                }
                // Must run after the loop so every item's manifestLines is filled before the
                // placeholders are replaced.
                val rewrittenManifest = processGeneratedManifest(generatedManifest,subManifests)
                // The DAI document reaches the observer before manifestPopulateComplete and before
                // the final manifest.
                daiDocument?.let {
                    observer.onDAIDocument(it)
                }
                manifestPopulateComplete()
                //pass manifest to observer
                observer.finalOutputManifest(rewrittenManifest)
                result = ParserResult(0, "Success")
            } catch (e: IOException) {
                CnCLogger.Log.d("IOException in manifest parsing: " + e.message)
                result = ParserResult(2, e.message ?: "No message")
            } catch (e: HLSParseException) {
                CnCLogger.Log.d("Parse exception in manifest parsing: " + e.message)
                result = ParserResult(e.errorCode, e.message ?: "No message")
            }
        }
        // Fallback for the case where the block finishes without assigning a result.
        return result ?: ParserResult(6, "Completed with invalid state")
    }

    /**
     * Hook for subclasses, called after rewriting and before finalOutputManifest. It does nothing
     * here.
     */
    open fun manifestPopulateComplete() {
    }


        /**
         * Fetches one sub-manifest, re-bases the item when the fetch was redirected, then picks a
         * parser by looking ahead in the text without consuming it.
         */
        private suspend fun processSubManifest(streamItem:StreamItem) {
        try {
            //download manifest
            val manifestUrl = URL(streamItem.sourceUrl)
            val connection = openConnection(manifestUrl, null)

            // Only 200 is accepted here, although openConnection also opens a body for 201.
            if(connection.responseCode == HttpURLConnection.HTTP_OK) {
                var isMainManifest = true
                //update the path in case redirectx
                connection.connectedURL?.let {
                    val redirectedUrl = it.toString()
                    if(streamItem.sourceUrl != redirectedUrl) {
                        //it is possible to be given different segment base url, grab it here.
                        streamItem.basePath = HLSStreamParser.removeLastPathComponent(redirectedUrl)
                    }
                }

                //peek at the manifest to decide how to parse it
                val source = connection.source ?: throw IOException("Manifest not available from http connection: ${connection.connectedURL}")
                source.use {
                    // The peek reads ahead while leaving the whole source for the chosen parser.
                    // If neither marker is found before the end, isMainManifest stays true and the
                    // lines are parsed directly.
                    val peeker = source.peek()
                    while(true) {
                        val line = peeker.readUtf8Line() ?: break
                        //stop at the first #EXT-X-STREAM-INF or #EXT-X-MEDIA line
                        if(line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                            isMainManifest = false
                            break
                        }
                        //a playlist type before any stream info means the lines are parsed directly
                        if(line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                            isMainManifest = true
                            break
                        }
                    }
                    // True means the text is parsed as a media playlist. False sends it to the
                    // secondary block as another master-style list.
                    val generatedManifest = if(isMainManifest) {
                        parseManifestLines(streamItem,source)
                    } else {
                        processSecondaryManifest(streamItem,source)
                    }
                    observer.populateManifestForDownload(streamItem,generatedManifest)
                }
            } else {
                //check any received error code (>0 means it was a custom server error)
                if(connection.errorCode > 0) {
                    throw HLSParseException(connection.errorCode,"Custom error")
                } else {
                    throw IOException("Could not open url: ${streamItem.sourceUrl}")
                }
            }

        } catch (e: MalformedURLException) {
            // A bad sourceUrl becomes code 5, with the item's manifest lines joined by commas in
            // the message.
            throw HLSParseException(5,"EXT-X-MEDIA malformed URI: " + streamItem.manifestLines.joinToString(","))
        }
    }


    /**
     * PlaylistParser reads the source with the track selector's fast-play settings, and its
     * outputLines are returned only on success; a failure becomes code 3.
     */
    private suspend fun parseManifestLines(item:StreamItem,source:BufferedSource):List<String> {
        val parser = PlaylistParser(
                source,
                item,
                this.trackSelector.fastPlay,
                this.trackSelector.fastplaySegmentCount
        )

        val status = parser.parse()

        if (status.success) {
            return parser.outputLines
        } else {
            throw HLSParseException(3, status.errorMessage)
        }
    }

    private suspend fun processSecondaryManifest(streamItem:StreamItem, source:BufferedSource):List<String> {
        // coroutineScope does not return until every child coroutine started by
        // secondaryManifestBlock has finished.
        return coroutineScope {
            secondaryManifestBlock(source,streamItem,this@HlsManifestParser)
        }
    }
    /**
     * Example: the line "//MANIFEST_STREAM_ITEM=abc" is replaced by all manifestLines of the item
     * whose uuid is "abc". If no item matches, the line is dropped, and all other lines are copied
     * in order.
     */
    private fun processGeneratedManifest(genManifest:List<String>,items:List<StreamItem>):List<String> {
        //replace manifests in generated manifest
        val finalManifest = mutableListOf<String>()
        genManifest.forEach {
            if(it.startsWith("//MANIFEST_STREAM_ITEM=")) {
                // 23 is the length of the "//MANIFEST_STREAM_ITEM=" prefix, so what remains is the
                // uuid.
                val manifestToWrite = it.substring(23)
                items.firstOrNull {
                    it.uuid == manifestToWrite
                }?.let { item ->
                        finalManifest.addAll(item.manifestLines)
                    }

            } else {
                finalManifest.add(it)
            }
        }
        return finalManifest
    }

    /**
     * Throws IOException if the manifest cannot be opened.
     * May return a different connection for DAI streams.
     */
    @Throws(IOException::class)
    private  fun connectToManifest(): ParserConnection {

        //handle uplynk
        currentManifestURL = resolveUplynkUrl(originalManifestURL)

        // The first attempt is a plain GET.
        var connection:ParserConnection = openConnection(currentManifestURL, null)
        // normal case, GET request
        if (connection.responseCode == 200) {
            //update manifest if redirected
            connection.connectedURL?.let { cURL ->
                if (currentManifestURL.toString() != cURL.toString()) {
                    currentManifestURL = cURL
                    mainManifestItem.basePath = HLSStreamParser.removeLastPathComponent(currentManifestURL.toString())
                }
            }
        } else {
            // A custom server error is checked before the status code and takes priority over it.
            if (connection.errorCode > 0) {
                //custom server error
                throw HLSParseException(connection.errorCode,"Custom error")
            }

            // Only a 405 leads to the POST retry; any other non-200 status becomes an IOException.
            if (connection.responseCode != HttpURLConnection.HTTP_BAD_METHOD) {
                throw IOException("Cannot parse url, request failed with code "+connection.responseCode)
            }
            // DAI case, Throw 405 and try Using POST request
            connection = openConnection(currentManifestURL, "POST")

            // The POST must answer 201 before its body is examined as a possible DAI document.
            if (connection.responseCode == HttpURLConnection.HTTP_CREATED) {
                connection = resolveDaiConnection(connection)
                // update manifest if redirected
                connection.connectedURL?.let { cURL ->
                    if (currentManifestURL.toString() != cURL.toString()) {
                        currentManifestURL = cURL
                        mainManifestItem.basePath = HLSStreamParser.removeLastPathComponent(currentManifestURL.toString())
                    }
                }
            } else {
                throw IOException("Cannot parse url, request failed with code "+connection.responseCode)
            }
        }
        return connection
    }

    /**
     *  DAI assets return JSON in response to POST.
     *  The DAI document is parsed and a connection to its master manifest url is returned.
     */
    private  fun resolveDaiConnection(connection: ParserConnection):ParserConnection {
        // If the peeked body does not start with "{", the POST connection is returned unchanged.
        var newConnection = connection
        var daiSourceData:BufferedSource? = null
        try {
            // peek leaves the body unread, so the DAI parser below still sees it from the start. A
            // body shorter than 4 bytes makes the Okio read throw EOFException, which takes the
            // IOException path.
            daiSourceData = connection.source?.peek()
            //a DAI JSON response is detected by the first 4 bytes starting with "{"
            if(daiSourceData == null) {
                throw IOException("Source missing from connection for peek")
            } else {
                if(!daiSourceData.readUtf8(4.toLong()).startsWith("{"))
                    return newConnection
            }
            val daiDocument = newConnection.source?.use {
                val parser = DAIProcessor()
                this.daiDocument = parser.parseDAIStream(it,currentManifestURL.toString())
                val assetDetails = this.daiDocument?:throw HLSParseException(3, "Invalid DAI Ad document")
                val streamURL = assetDetails.masterManifestUrl
                if (streamURL.isNullOrEmpty())
                    throw HLSParseException(3, "DAI Ad definitions do not have a valid master manifest url")
                // This new connection to the ad master manifest is the value of the use block, and
                // it replaces newConnection.
                openConnection(URL(streamURL),null)
                //don't need to update current manifest url here as it might not exist at this uri.
            }
            daiDocument?.let {
                newConnection = it
            }
        } catch (e: IOException) {
            // On IOException the POST connection is closed and a fresh GET to currentManifestURL
            // is returned, without its status being checked here.
            try {
                connection.source?.close()
                connection.httpConnection?.disconnect()
            } catch (ignored: IOException) {
                // nothing
            }
            newConnection = openConnection(currentManifestURL, null)
        }
        return newConnection
    }

    @Throws(IOException::class)
    private  fun resolveUplynkUrl(url: URL):URL {
        val host = url.host
        if (host.contains("uplynk.com")) {
            val file = url.file
            if (file.contains("html")) {
                try {
                    val connection = openConnection(url, null)
                    if (connection.source != null) {
                        val sb = StringBuffer()

                        var line:String? = ""
                        connection.source.use {

                            // Lines are appended without separators, so the scan runs over one
                            // joined string.
                            while (connection.source.readUtf8Line().also { line = it } != null) {
                                sb.append(line)
                            }
                        }

                        val scanner = Scanner(sb.toString())
                        scanner.useDelimiter("var main_url = '")
                        scanner.next()
                        scanner.useDelimiter("'")
                        val main_url = scanner.next()
                        return URL(main_url)
                    } else {
                        throw IOException("Failed to connect to uplynk URL: ${connection.responseCode}")
                    }
                } catch (e: MalformedURLException) {
                    // A URL that cannot be parsed and a missing marker are both turned into
                    // IOException, so the caller reports them as code 2.
                    throw IOException("Failed to parse URL from uplynk")
                } catch (e: NoSuchElementException) {
                    throw IOException("main_url not found in page")
                }

            }
        }
        return url
    }



    /**
     * Reading responseCode sends the request, so the method has to be set first. A body stream and
     * the final URL are captured only for 200 or 201; for any other status the stream and URL stay
     * null and the custom error code is filled instead.
     */
    private  fun openConnection(url: URL, method:String? = null):ParserConnection {
        val connection = CommonUtil.Parser.getConnection(url)
        method?.let {
            connection.requestMethod = method
        }

        var stream: BufferedSource? = null
        var customError = 0
        val code = connection.responseCode
        var updatedURL: URL? = null
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED) {
            updatedURL = connection.url
            val inputStream = connection.inputStream
            stream = Okio.buffer(Okio.source(inputStream))
        } else {
            customError = CommonUtil.checkCustomServerErrors(connection)
        }
        return ParserConnection(code,stream,connection,customError,updatedURL)
    }

    /**
     * Public and suspending: it runs topLevelManifestBlock in a child scope and waits for that
     * scope to finish.
     */
    suspend fun processTopLevelManifest(connection: ParserConnection): List<String> {
        return coroutineScope {
            topLevelManifestBlock(connection,this@HlsManifestParser)
        }

    }

}
