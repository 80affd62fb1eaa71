package com.briridor.virtuososdk.hssmanifest.impl;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URI;

/**
 * Represents the chunk element of a Smooth Streaming Manifest
 */
public class Chunk implements Cloneable {

    /**
     * Index in the parent stream, or -1 when undefined. toString leaves out the n attribute for
     * any negative value.
     */
    private long chunkIndex;
    private long chunkDuration;
    private String urlTemplate;
    private long startTime;
    /**
     * Derived from streamType by setStreamIndexType, so the two change together whenever the type
     * is set.
     */
    private int manifestType;
    /**
     * Fragment time in ticks, or -1 when unknown. A negative value drops the t attribute from
     * toString.
     */
    private long fragmentStartTime;


    private String streamType;

    @SuppressWarnings("unused")
    private Chunk(){
    }

    /**
     * Creates a chunk
     * @param chunkIndex The index of this chunk in the parent stream, -1 for not defined
     * @param chunkDuration The duration in ticks of this chunk
     * @param urlTemplate The url of this chunk with any macros not yet filled in
     * @param startTime The startTime of this chunk in ticks
     * @param fragmentStartTime fragment Start Time
     * @param streamIndexType The parent stream type
     */
    public Chunk(long chunkIndex, long chunkDuration, String urlTemplate, long startTime, long fragmentStartTime, String streamIndexType){
        this();
        this.chunkIndex = chunkIndex;
        this.chunkDuration = chunkDuration;
        this.urlTemplate = urlTemplate;
        this.startTime = startTime;
        this.fragmentStartTime = fragmentStartTime;
        // Going through the setter also derives manifestType, so a null type here gives code 2.
        setStreamIndexType(streamIndexType);
    }

    /**
     * Creates a chunk
     * @param chunkIndex The index of this chunk in the parent stream
     * @param chunkDuration The duration in ticks of this chunk
     * @param urlTemplate The url of this chunk with any macros not yet filled in
     * @param startTime The startTime of this chunk in ticks
     * @param fragmentStartTime fragment Start Time
     */
    public Chunk(long chunkIndex, long chunkDuration, String urlTemplate, long startTime, long fragmentStartTime){
        this(chunkIndex, chunkDuration, urlTemplate, startTime, fragmentStartTime, null);
    }

    /**
     * Creates a chunk with undefined index and fragment start time
     * @param chunkDuration The duration in ticks of this chunk
     * @param urlTemplate The url of this chunk with any macros not yet filled in
     * @param startTime The startTime of this chunk in ticks
     */
    public Chunk(long chunkDuration, String urlTemplate, long startTime){
        this(chunkDuration, urlTemplate, startTime, null);
    }

    /**
     * Creates a chunk with the indicated stream index type and undefined chunk index and fragment start time
     * @param chunkDuration The duration in ticks of this chunk
     * @param urlTemplate The url of this chunk with any macros not yet filled in
     * @param startTime The startTime of this chunk in ticks
     * @param streamIndexType the stream index type
     */
    public Chunk(long chunkDuration, String urlTemplate, long startTime, String streamIndexType){
        // -1 marks both the chunk index and the fragment start time as undefined.
        this(-1, chunkDuration, urlTemplate, startTime, -1, streamIndexType);
    }

    /**
     * Creates a copy of the chunk
     * @return A copy
     * @throws CloneNotSupportedException
     */
    @Override
    public Chunk clone() throws CloneNotSupportedException {

        // The shallow copy shares only immutable Strings and primitives, so later changes to
        // either chunk never reach the other.
        Chunk copy = (Chunk) super.clone();

        copy.chunkIndex = this.chunkIndex;
        copy.chunkDuration = this.chunkDuration;
        copy.urlTemplate = this.urlTemplate;
        copy.startTime = this.startTime;
        copy.streamType = this.streamType;
        copy.manifestType = this.manifestType;
        copy.fragmentStartTime = this.fragmentStartTime;

        return copy;
    }

    /**
     * Fully formats the chunk's url by replacing macros
     * @param bitrate The bitrate to use
     * @return The url of the chunk, or null if it is not a valid URI
     */
    public URI uri(long bitrate) {
        // Any failure, including a null template or text that is not a valid URI, is logged at
        // debug level and becomes a null return instead of an exception.
        try {
            return new URI(url(bitrate));
        }
        catch(Exception exc) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d(Chunk.class.getName(),"Exception has been caught and handled gracefully.  Logging for tracking purposes.", exc);
            }
        }
        return null;
    }

    /**
     * Get the url of the chunk as specified
     * @return The url
     */
    public String urlFormat(){
        return urlTemplate;
    }

    /**
     * Get the url of the chunk with macros filled based on the specified bitrate
     * @param bitrate The bitrate substituted into the url
     * @return The url of the chunk
     */
    public String url(long bitrate){
        // Every occurrence of each macro is replaced and other text is left alone. Example:
        // "QualityLevels({bitrate})/Fragments(video={start time})" with bitrate 1500000 and
        // startTime 20000000 gives "QualityLevels(1500000)/Fragments(video=20000000)".
        return urlTemplate.replace("{bitrate}", Long.toString(bitrate))
                .replace("{start time}", Long.toString(startTime));
    }

    /**
     * The index of this chunk in the parent stream index
     * @return The chunk index
     */
    public long index(){
        return chunkIndex;
    }

    /**
     * The time in this stream of the chunk in ticks
     * @return The chunk fragment time, -1 if not known
     */
    public long fragmentTime() {
        return fragmentStartTime;
    }

    /**
     * The duration of this chunk in ticks
     * @return The chunk duration
     */
    public long duration(){
        return chunkDuration;
    }

    /**
     * The type of the SS stream index this chunk belongs to (i.e.:"audio", video", etc...)
     * @return the type
     */
    public String getStreamIndexType() {
        return streamType;
    }

    /**
     * Set the SS stream index type for this chunk
     * @param type the type the index parses to
     */
    public void setStreamIndexType(String type) {

        this.streamType = type;

        // manifest type codes: 3 audio, 2 video (also when no type is given), 4 anything else
        if(type != null) {
            // The comparison is case-sensitive, so "Audio" falls through to code 4.
            int mtype;
            if(type.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)){mtype = 3;}
            else if (streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)){mtype = 2;}
            else{mtype= 4;}
            this.manifestType = mtype;
        }else{
            this.manifestType = 2;
        }
    }

    /**
     * Gets the manifest type associated to the stream index type this chunk
     * was referenced from in its parent playlist. (i.e.: audio, video, etc..)
     * @return the manifest type
     */
    public int getManifestType() {
        return manifestType;
    }

    /**
     * Converts the chunk to a well-formed xml chunk element
     * @return the xml
     */
    @Override
    public String toString(){

        String n = "";
        String t = "";
        String d = "";

        // Each attribute is written only when its value is non-negative. Example: index 3,
        // fragment time -1 and duration 20000000 give <c n="3" d="20000000"  />.
        if(chunkIndex >= 0){
            n = "n=\"" + chunkIndex +  "\" ";
        }

        if(fragmentStartTime >= 0){
            t = "t=\"" + fragmentStartTime +  "\" ";
        }

        if(chunkDuration >= 0){
            d = "d=\"" + chunkDuration +  "\" ";
        }

        return "<c " + n + t + d + " />\n";

    }
}
