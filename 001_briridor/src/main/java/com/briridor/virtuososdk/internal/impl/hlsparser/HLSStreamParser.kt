/*
 * Reads an HLS manifest from a buffered source and turns each sub-stream it declares into a
 * StreamItem emitted on streamItemFlow, while building output lines where each sub-stream's tags
 * are replaced by a placeholder holding the item's uuid. parse() first peeks ahead without
 * consuming input to decide between a master manifest and a media playlist. A media playlist is
 * handed whole to PlaylistParser. A master manifest is walked line by line: STREAM-INF and MEDIA
 * tags become items, and other lines pass through. Raw lines go to readLinesFlow, and the master
 * StreamItem is emitted last, after every sub-item.
 */
package com.briridor.virtuososdk.internal.impl.hlsparser

import com.briridor.virtuososdk.internal.impl.manifeststream.HlsAudioStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsInlineVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsSubtitleStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.HlsVideoStreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestType
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.utility.logger.CnCLogger
import java.net.URI
import java.net.URL
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import okio.BufferedSource

/**
 * Parses an HLS master manifest, emitting a StreamItem for each sub-stream it finds and
 * preparing the output lines of the manifest.
 */
class HLSStreamParser
/**
 * The fastplay flag and segment count are passed unchanged to every stream item and nested
 * PlaylistParser this parser creates.
 */
internal constructor(
    /**
     * The incoming data of the HLS master manifest to be parsed
     */
    private val source: BufferedSource,

    /**
     * The StreamItem that maps to the master manifest
     */
    private val streamItem: StreamItem,

    /**
     * Determines if the tagged segments in the HLS manifest should be considered fast play or not
     */
    private val fastplay: Boolean = false,

    /**
     * Count of tagged segments for fast play in this parser chain
     */
    private val fastplaySegmentCount: Int = 5,
)
{
    /**
     * Access to the streamItemFlow for this parser
     */
    private val mutableStreamItemFlow = MutableSharedFlow<StreamItem>()
    // Built with no replay and no buffer, so emit suspends until current collectors take each
    // item, and items emitted with no collector are dropped; collectors must subscribe before
    // parse() is called.
    val streamItemFlow: SharedFlow<StreamItem> = mutableStreamItemFlow

    /**
     * Access to the raw lines that were read in from the input source
     */
    private val mutableReadLinesFlow = MutableSharedFlow<String>()
    // Gets each raw line read in master mode, including the variant URI line consumed by
    // parseVideoStreamInf; in inline mode the same flow is passed to PlaylistParser.
    val readLinesFlow: SharedFlow<String> = mutableReadLinesFlow


    private val basePath: String = removeLastPathComponent(streamItem.sourceUrl)
    /**
     * The output lines that will be prepared from the source manifest
     */
    private val outputLineBuffer = mutableListOf<String>()
    // Returns the buffer itself rather than a copy, so it reflects lines added by a later parse.
    val outputLines: List<String> get() = outputLineBuffer
    // Only the inline path adds to this list.
    private var errorMessages = mutableListOf<String>()

    init {
        // Stores the base path on the master item before any parsing happens.
        streamItem.basePath = basePath
    }

    // Marks known manifest problems; parse() turns both this and any other exception into a failed
    // ParserResultState.
    class ParseException(message: String) : Exception(message)

    // Treats the entire source as one media playlist under an item that shares the master's uuid,
    // so no placeholder line is written. PlaylistParser's output lines are copied directly
    // instead, and only after a successful parse.
    private suspend fun parseInlinePlaylist(source: BufferedSource) {
        val inlineStreamItem = HlsInlineVideoStreamItem(
            removeLastPathComponent(streamItem.sourceUrl),
            streamItem.uuid,
            fastplay,
            fastplaySegmentCount
        )

        val playlistParser = PlaylistParser(source, inlineStreamItem, fastplay, fastplaySegmentCount, mutableReadLinesFlow)
        val result = playlistParser.parse()
        /**
         * On failure nothing is emitted or added to the output, and the thrown ParseException ends
         * parse().
         */
        if(result.success.not()) {
            errorMessages.add(result.errorMessage)
            throw ParseException("Inline playlist parse failed: ${result.errorMessage}")
        }
        mutableStreamItemFlow.emit(inlineStreamItem)
        outputLineBuffer.addAll(playlistParser.outputLines)
    }

    // The STREAM-INF tag and the URI line after it are both left out of the output and replaced by
    // one placeholder line. A missing URI line at end of input throws IllegalStateException, which
    // parse() handles as a general failure.
    private suspend fun parseVideoStreamInf(streamInfLine: String, source: BufferedSource) {
        val m3u8Info: MutableMap<String, String?> = M3u8ParserUtils.parseStreamInfLine(streamInfLine)
        val manifestUri = (source.readUtf8Line() ?: throw IllegalStateException("Video stream with invalid manifest uri"))
        val normalizedManifestUri = normalizeURI(manifestUri)
        // Emitted here because this line is consumed outside parse()'s loop, which would otherwise
        // report it.
        mutableReadLinesFlow.emit(manifestUri)
        val streamItem = HlsVideoStreamItem(normalizedManifestUri, m3u8Info, fastplay, fastplaySegmentCount)
        mutableStreamItemFlow.emit(streamItem)
        // mark the place of this stream item in the output
        addStreamItemLine(streamItem)
    }

    // Writes "//MANIFEST_STREAM_ITEM=<uuid>" so later processing can find where each item's
    // manifest belongs.
    private fun addStreamItemLine(
        streamItem: StreamItem
    ) {
        val stringBuilder = StringBuilder()
        stringBuilder.append(MANIFEST_STREAM_ITEM_TEMPLATE).append(streamItem.uuid)
        outputLineBuffer.add(stringBuilder.toString())
    }

    private fun addOutputLine(line: String) {
        outputLineBuffer.add(line)
    }

    // Returns a result instead of throwing. The master item is emitted whether parsing succeeds,
    // fails or is cancelled.
    suspend fun parse(): ParserResultState {
        var isInlinePlaylist = true

        var success = true
        var errorMessage = ""

        try {
            // check to see if we need to run the inline parser. Only if we have no EXT-X-MEDIA and no EXT-X-STREAM-INF found.
            val localPeek = source.peek()
            var searchForInlineComplete = true
            // Stops at the first STREAM-INF or "#EXT-X-MEDIA:" (master) or PLAYLIST-TYPE (media).
            // The colon keeps "#EXT-X-MEDIA-SEQUENCE", common in media playlists, from counting as
            // master. If none is found before the end, the source is treated as inline.
            while (searchForInlineComplete) {
                val line = localPeek.readUtf8Line() ?: break
                if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                    isInlinePlaylist = false
                    searchForInlineComplete = false
                } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                    isInlinePlaylist = true
                    searchForInlineComplete = false
                }
            }
            if (isInlinePlaylist) {
                parseInlinePlaylist(source)
            } else {
                //run through and handle parsing of each line
                while (coroutineContext.isActive) {
                    val line = source.readUtf8Line() ?: break
                    mutableReadLinesFlow.emit(line)
                    when {
                        // Without the colon this also matches MEDIA-SEQUENCE, but parseMedia
                        // passes lines with no TYPE through as plain output.
                        line.startsWith("#EXT-X-MEDIA") -> {
                            parseMedia(line)
                        }

                        line.startsWith("#EXT-X-STREAM-INF") -> {
                            parseVideoStreamInf(line, source)
                        }

                        // The I-frame line has already gone to readLinesFlow but is left out of
                        // the output. Its URI sits in the tag's attributes, so no next line needs
                        // consuming.
                        line.startsWith("#EXT-X-I-FRAME-STREAM-INF") -> {
                            //skip this flagged manifest
                            continue
                        }

                        else -> {
                            parseDefault(line)
                        }
                    }
                }
            }
        } catch (e: ParseException) {
            // The message is also returned in the result, with "No message" when the exception has
            // none.
            CnCLogger.Log.e("Parse error in parser " + e.message)
            success = false
            errorMessage = e.message ?: "No message"
        } catch (e: Exception) {
            CnCLogger.Log.e("Issue in parser " + e.message)
            success = false
            errorMessage = e.message ?: "No message"
        }
        mutableStreamItemFlow.emit(streamItem)
        return ParserResultState(success, errorMessage)
    }

    /**
     * Default parse behavior to add a line that was read in to the output buffer
     *
     * @param line raw line read from the source to add to output buffer
     */
    fun parseDefault(line: String) {
        addOutputLine(line)
    }

    /**
     * Called when an '#EXT-X-MEDIA' line is encountered durring parsing
     *
     * @param line raw line read from the source to add to output buffer
     */
    suspend fun parseMedia(line: String) {
        // Tests run in this order on the raw text, so a line whose other attributes contain
        // "TYPE=SUBTITLES" is handled as subtitles. Media of other types, such as VIDEO, is passed
        // through unchanged.
        when {
            line.contains("TYPE=SUBTITLES") -> {
                parseGroupID(line, ManifestType.ManifestTypeSubtitles)
            }
            line.contains("TYPE=CLOSED-CAPTIONS") -> {
                parseGroupID(line, ManifestType.ManifestTypeCC)
            }
            line.contains("TYPE=AUDIO") -> {
                parseGroupID(line, ManifestType.ManifestTypeAudio)
            }
            else -> {
                parseDefault(line)
            }
        }
    }

    // Attribute keys are looked up in lowercase as parsed by M3u8ParserUtils. Subtitles must have
    // a URI and closed captions must not, while audio may have either; an audio item with no URI
    // gets an empty string. A missing NAME throws IllegalArgumentException rather than
    // ParseException.
    suspend fun parseGroupID(line: String, type: ManifestType) {
        // parse the attributes of the media line
        val m3u8Info: MutableMap<String, String?> = M3u8ParserUtils.parseMediaInfLine(line)
        // no group ID?  This is a problem
        if (!m3u8Info.containsKey("group-id")) {
            CnCLogger.Log.d("GROUP-ID property is expected")
            throw ParseException("GROUP-ID property is expected")
        }

        val rawUriFromM3u8 = m3u8Info["uri"]
        // Used as the URI for all three media types, not only subtitles.
        val subtitleUri = rawUriFromM3u8?.let { normalizeURI(it) } ?: ""

        if (subtitleUri.isEmpty()) {
            if (type == ManifestType.ManifestTypeSubtitles) {
                // subtitle should have a URI
                throw ParseException("EXT-X-MEDIA subtitles missing URI: $line")
            }
        } else if (type == ManifestType.ManifestTypeCC) {
            throw ParseException("EXT-X-MEDIA CC has a URI: $line")
        }


        val nameValue = m3u8Info["name"] ?: throw IllegalArgumentException("MediaInf missing name")
        //Modify the name to remove any spaces or troublesome characters '/'
        val groupID = nameValue.replace(" ", "")
        val modifiedName = groupID.replace("/", "")

        CnCLogger.Log.d("Parsing HLS ${if (type == ManifestType.ManifestTypeAudio) "audio" else "cc"} with name $modifiedName")

        when (type) {
            ManifestType.ManifestTypeAudio -> {
                val audioStreamItem = HlsAudioStreamItem(subtitleUri, m3u8Info, fastplay, fastplaySegmentCount)
                mutableStreamItemFlow.emit(audioStreamItem)
                addStreamItemLine(audioStreamItem)
            }
            ManifestType.ManifestTypeCC -> {
                val ccStreamItem = HlsSubtitleStreamItem(subtitleUri, ManifestType.ManifestTypeCC, m3u8Info, fastplay, fastplaySegmentCount)
                mutableStreamItemFlow.emit(ccStreamItem)
                addStreamItemLine(ccStreamItem)
            }
            ManifestType.ManifestTypeSubtitles -> {
                val subtitleStreamItem = HlsSubtitleStreamItem(subtitleUri, ManifestType.ManifestTypeSubtitles, m3u8Info, fastplay, fastplaySegmentCount)
                mutableStreamItemFlow.emit(subtitleStreamItem)
                addStreamItemLine(subtitleStreamItem)
            }
            else -> {
                CnCLogger.Log.w("unhandled manifest type in parseGroupId")
            }
        }
    }

    fun normalizeURI(uri: String): String {
        return if (uri.startsWith("http")) {
            // If the exception is thrown, try to sanitize problematic characters
            try {
                URI.create(uri)
                uri
            } catch (e: IllegalArgumentException) { // url contains illegal characters
                try {
                    // Replace possible issues in the uri, if it continues to fail, bail!
                    val modifiedUri = uri.replace("\\{".toRegex(), "%7B")
                    val finalUri = modifiedUri.replace("\\}".toRegex(), "%7D")
                    URI.create(finalUri)
                    finalUri
                } catch (e1: IllegalArgumentException) {
                    throw IllegalArgumentException("URI cannot be parsed")
                }
            }
        } else {
            var surrogate = basePath
            if (uri[0] != '/') {
                surrogate = streamItem.sourceUrl
            }
            val baseURI = URI(surrogate)
            var baseUrlString: String
            baseUrlString = if (baseURI.port != 80 && baseURI.port > 0) {
                baseURI.scheme + "://" + baseURI.host + ':' + baseURI.port + baseURI.path
            } else {
                baseURI.scheme + "://" + baseURI.host + baseURI.path
            }
            URI.create(baseUrlString).resolve(uri).toString()
        }
    }

    companion object {

        const val MANIFEST_STREAM_ITEM_TEMPLATE = "//MANIFEST_STREAM_ITEM="

        fun lastPathComponent(line: String): String {
            return try {
                val uri = URI.create(line)
                var component =
                    if (uri.path?.split("/")?.isNotEmpty() == true) {
                        if (uri.path.split("/").last()
                                .isNotEmpty()
                        ) uri.path.split("/").last() else "/"
                    } else {
                        "/"
                    }
                uri.query?.let {
                    component += "?$it"
                }
                component
            } catch (e: Exception) {
                ""
            }
        }

        fun lastPathComponentNoQuery(line: String): String {
            return try {
                val uri = URI.create(line)
                if (uri.path?.split("/")?.isNotEmpty() == true) {
                    if (uri.path.split("/").last()
                            .isNotEmpty()
                    ) uri.path.split("/").last() else "/"
                } else {
                    "/"
                }
            } catch (e: Exception) {
                ""
            }
        }

        @Throws(IllegalArgumentException::class)
        fun removeLastPathComponent(line: String): String {
            try {
                val uri = URI.create(line)
                val components = uri.path?.removePrefix("/")?.split("/")
                var newPathList = ""
                if (components?.isNotEmpty() == true && components.size != 1) {
                    newPathList = components.subList(0, components.size - 1).joinToString(separator = "/", postfix = "/")
                }
                return uri.scheme + "://" + uri.host + (if (uri.port > 0) ":" + uri.port else "") + '/' + newPathList
            } catch (e: Exception) {
                throw IllegalArgumentException()
            }
        }

        fun uriFromBaseAndPath(base: String, path: String): String {
            if (base.isNotEmpty()) {
                return try {
                    val url = URL(base)
                    val path = URL(url, path)
                    path.toExternalForm()
                } catch (e: Exception) {
                    CnCLogger.Log.w("Could not construct uri from base $base and path $path ${e.message}")
                    ""
                }
            }
            throw IllegalArgumentException("Empty base on uri construction")
        }
    }
}
