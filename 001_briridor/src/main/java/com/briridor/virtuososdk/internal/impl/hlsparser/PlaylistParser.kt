package com.briridor.virtuososdk.internal.impl.hlsparser

import com.briridor.virtuososdk.internal.impl.manifeststream.DrmEncryptionSegmentInfo
import com.briridor.virtuososdk.internal.impl.manifeststream.SegmentInfo
import com.briridor.virtuososdk.internal.impl.manifeststream.StreamItem
import com.briridor.virtuososdk.internal.impl.manifeststream.VideoStreamBase
import com.briridor.virtuososdk.utility.logger.CnCLogger
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import okio.BufferedSource

class PlaylistParser(private val data: BufferedSource, private val streamItem: StreamItem, private val fastplay: Boolean = false, private val fastplaySegmentCount: Int = 5, private val _readLinesFlow: MutableSharedFlow<String> = MutableSharedFlow()) {
    private var segmentIndex: Int = 0
    private var emittedCount: Int = 0
    private val playlistLines = mutableListOf<String>()
    /**
     * This is the same list object as playlistLines, so readers see lines as they are added.
     */
    val outputLines: List<String> = playlistLines
    var doNotProcessLines = false

    suspend fun parse(): ParserResultState {
        try {
            while(currentCoroutineContext().isActive) {
                // Running out of input counts as success even when no #EXT-X-ENDLIST was seen.
                val line = data.readUtf8Line()?.trim() ?: return ParserResultState(true, "")

                // Every line read is emitted before it is handled. With the default flow this
                // suspends until all current subscribers take the line.
                _readLinesFlow.emit(line)

                when {
                    line.startsWith("#EXT-X-ENDLIST") -> {
                        playlistLines.add(line)
                        // Reading stops at #EXT-X-ENDLIST, so anything after it is never read.
                        return ParserResultState(true, "")
                    }
                    line.startsWith("#EXT-X-MAP") -> processMediaInitializationSection(line)
                    line.startsWith("#EXT-X-TARGETDURATION") -> processSegmentDuration(line)
                    line.startsWith("#EXT-X-KEY") -> processEncryptionKey(line)
                    line.startsWith("#EXT-X-DISCONTINUITY") -> playlistLines.add(line)
                    line.startsWith("#EXTINF") -> processSegmentTag(line)
                    line.startsWith("#EXT-X-VERSION") -> processVersionLine(line)
                    else -> {
                        CnCLogger.Log.d("Unused line: $line")
                        playlistLines.add(line)
                    }
                }
                if(fastplay){
                    if(!doNotProcessLines){
                        // Once segmentIndex - emittedCount reaches fastplaySegmentCount, this
                        // stays true for the rest of the parse. emittedCount counts init and key
                        // entries, so the difference counts only media segments. With the default
                        // of 5, every media segment after the fifth is written through and gets no
                        // SegmentInfo.
                        doNotProcessLines = (segmentIndex - emittedCount >= fastplaySegmentCount)
                    }
                }
            }
            // This is reached only when the coroutine is no longer active. The lines collected so
            // far are kept.
            return ParserResultState(true, "")
        } catch (e: Exception) {
            // Any parse error becomes a failed result. A null message becomes the text "null".
            return ParserResultState(false, e.message.toString())
        }
    }

    // processes the media initialization section
    fun processMediaInitializationSection(line: String) {
        // local copy of remote segment is truncated to lastPathComponentNoQuery and prepended with index
        val attributes = M3u8ParserUtils.parseExtXMapLine(line)
        var uri = attributes["uri"] ?: throw IllegalArgumentException("X-MAP missing URI")

        var validUri = uri
        if (!validUri.startsWith("http"))
            validUri = HLSStreamParser.uriFromBaseAndPath(streamItem.basePath, uri)

        val segment = SegmentInfo(segmentIndex, validUri, 0f, false, false,true)
        streamItem.segments.add(segment)
        segmentIndex++
        emittedCount++

        val lastPathComponent: String = HLSStreamParser.lastPathComponentNoQuery(validUri)
        // The local name is the segment index, a hyphen and the last path component. Index 3 with
        // ".../init.mp4?x=1" gives "3-init.mp4".
        uri = "${segment.index}-$lastPathComponent"
        segment.localFilePath = "/${streamItem.uuid}/$uri"
        attributes["uri"] = uri
        playlistLines.add(M3u8ParserUtils.buildExtXMapLine(attributes))
    }

    // segment duration contained in the "#EXT-X-TARGETDURATION" tag
    fun processSegmentDuration(line: String) {
        val dur = line.substringAfter(":")
        try {
            // the duration of individual segments is taken from their EXTINF tags
            if (streamItem is VideoStreamBase) {
                // Only video streams store the target duration, but every stream type must have a
                // numeric value.
                streamItem.segmentDuration = Integer.parseInt(dur)
            }
        } catch (e: NumberFormatException) {
            CnCLogger.Log.d("Failed to parse duration: " + e.message)
            throw IllegalArgumentException("EXT-X-TARGETDURATION missing duration value")
        }
        playlistLines.add(line)
    }

    // Process a media segment tag ...and its associated attributes
    suspend fun processSegmentTag(line: String) {
        playlistLines.add(line)
        // collect segment duration, EXTINF is mandatory for HLS, we are OK with the bare minimum parsing
        val duration: Float = M3u8ParserUtils.parseExtInfDuration(line)
        // A zero duration is rejected as if the tag had none.
        if (duration == 0f)
            throw IllegalArgumentException("EXTINF missing duration")

        var streamEncrypted = false
        // A URI line must follow #EXTINF, so end of input here is an error.
        var line1 = data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
        _readLinesFlow.emit(line1)

        var rangeStart = -1
        var rangeLength = -1

        // not unexpected to have more than one attribute preceding the mandatory URI portion. Process attributes,
        // ...compile containsEncryption if required.
        while (currentCoroutineContext().isActive && (line1.isBlank() || line1.startsWith("#"))) {
            if (line1.startsWith("#EXT-X-KEY")) {
                // The call comes first, so the key line is always processed even after an earlier
                // key set the flag.
                streamEncrypted = processEncryptionKey(line1) || streamEncrypted
            } else if (line1.startsWith("#EXT-X-BITRATE")) {
                playlistLines.add(line1)
            } else if (line1.startsWith("#EXT-X-BYTERANGE")) {
                // Both values stay -1 when the segment has no #EXT-X-BYTERANGE.
                val range = processByteRange(line1)
                rangeStart = range.first
                rangeLength = range.second
            } else {
                playlistLines.add(line1)
            }
            line1 = data.readUtf8Line() ?: throw IllegalStateException("Failed to parse playlist entry")
            _readLinesFlow.emit(line1)
        }

        // contains a segment URI ...very likely the line of interest
        var validUri = line1
        // Any URI not starting with "http" is resolved against the stream's base path.
        if (!validUri.startsWith("http"))
            validUri = HLSStreamParser.uriFromBaseAndPath(streamItem.basePath, line1)

        if(fastplay && doNotProcessLines){
            // Past the fastplay cutoff, the output keeps the absolute remote URI instead of a
            // local file name, and no segment index is used.
            playlistLines.add(validUri)
        } else {
            val segment = SegmentInfo(segmentIndex, validUri, duration, false, streamItem is VideoStreamBase, false, streamItem.localFileHint, rangeStart, rangeLength)
            val lastPathComponent: String = HLSStreamParser.lastPathComponentNoQuery(validUri)

            // local copy of remote segment is truncated to lastPathComponentNoQuery and prepended with index
            val uri = "${segment.index}-$lastPathComponent"
            segment.localFilePath = "/${streamItem.uuid}/$uri"
            streamItem.segments.add(segment)
            playlistLines.add(uri)
            segmentIndex++
        }
        if (streamEncrypted)
            // This only ever sets the flag, so one encrypted segment marks the whole stream.
            streamItem.containsEncryption = true
    }

    // processes an EXT-X-KEY line, returns true for a key with a KEYFORMAT
    fun processEncryptionKey(line: String): Boolean{
        var isDrm = false
        val attributes = M3u8ParserUtils.parseExtKeyLine(line)
        if(attributes.isNotEmpty()){
            // A key with a URI and no KEYFORMAT gets a local copy and a rewritten URI. A key with
            // a KEYFORMAT is kept verbatim.
            if(!attributes.containsKey("KEYFORMAT") && attributes.containsKey("URI")){
                var lastPathComponent = ""
                var uri = attributes["URI"] ?: throw IllegalArgumentException("x-key missing uri")
                var validUri = uri
                if (!validUri.startsWith("http"))
                    validUri = HLSStreamParser.uriFromBaseAndPath(streamItem.basePath, uri)

                if(fastplay && doNotProcessLines){
                    //do not store segment info if no longer required
                    attributes["URI"] = validUri
                } else {
                    // check for duplicates
                    var segment = streamItem.findExactDuplicateSegment(validUri)
                    // A repeated key URI reuses the existing segment and its index, so neither
                    // counter moves.
                    if (segment == null)
                    {
                        // Create the segment with the next index and add it to the stream item
                        segment = SegmentInfo(segmentIndex, validUri, 0f, true)
                        streamItem.segments.add(segment)
                        segmentIndex++
                        emittedCount++
                    }

                    // local file name is the segment index followed by a "-" and the last path component
                    lastPathComponent = HLSStreamParser.lastPathComponentNoQuery(uri)
                    uri = "${segment.index}-$lastPathComponent"
                    segment.localFilePath = "/${streamItem.uuid}/$uri"
                    // regenerate the tag line with the customized (file path fixed) url
                    attributes["URI"] = uri
                }
                playlistLines.add(M3u8ParserUtils.buildExtKeyLine(attributes))
            } else if(attributes.containsKey("KEYFORMAT")){
                 // any KEY line with a KEYFORMAT is treated as DRM encryption
                if(fastplay && doNotProcessLines){
                    //do not store segment info if no longer required
                } else {
                    val uri = attributes["URI"] ?: throw IllegalArgumentException("x-key missing uri")
                    // A missing KEYID, KEYFORMAT or KEYFORMATVERSIONS becomes an empty string.
                    val segment = DrmEncryptionSegmentInfo(segmentIndex, uri, attributes["KEYID"] ?: "", attributes["KEYFORMAT"] ?: "",attributes["KEYFORMATVERSIONS"] ?: "")
                    streamItem.segments.add(segment)
                    segmentIndex++
                    emittedCount++
                }
                // The DRM key line keeps its original URI and is not rewritten to a local path.
                playlistLines.add(line)
                isDrm = true
            } // else a KEY line with neither KEYFORMAT nor URI is not added to the output

        }else{
            CnCLogger.Log.d("Unrecognized X-KEY line: $line")
            playlistLines.add(line)
        }
        return isDrm
    }

    // validates the version value and adds the line to the playlist
    fun processVersionLine(line: String){
        val version = line.substringAfter(":")
        try {
            Integer.parseInt(version)
        } catch (e: NumberFormatException) {
            CnCLogger.Log.d("Failed to parse duration: " + e.message)
            throw IllegalArgumentException("EXT-X-VERSION missing value")
        }
        playlistLines.add(line)
    }

    // adds the byte range line to the playlist and returns its parsed values
    fun processByteRange(line: String): Pair<Int, Int> {
        playlistLines.add(line)
        return M3u8ParserUtils.parseByteRangeLine(line)
    }
}
