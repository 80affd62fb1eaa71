package com.briridor.virtuososdk.hssmanifest.impl;

import android.text.TextUtils;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a stream index element of the Smooth Streaming Manifest
 */
public class StreamIndex implements Cloneable{

    private int indexValue;
    private String languageCode;
    private String streamName;
    private String streamType;
    /**
     * The declared chunk count as given, independent of chunkList. toString writes this value, not
     * the list size.
     */
    private int chunkCount;
    /**
     * The declared quality level count, independent of qualityLevelList. toString writes this
     * value, not the list size.
     */
    private int qualityLevelCount;
    private String urlFormatTemplate;
    private int maxWidthValue;
    private int maxHeightValue;
    private int displayWidthValue;
    private int displayHeightValue;
    private String subtypeValue;

    private List<QualityLevel> qualityLevelList;
    private List<Chunk> chunkList;

    /**
     * Every public constructor chains here, so both lists exist before any element is added and
     * are never reassigned.
     */
    private StreamIndex(){
        qualityLevelList = new LinkedList<QualityLevel>();
        chunkList = new LinkedList<Chunk>();
    }

    /**
     * Creates a new stream index video element.
     *
     * @param type stream type
     * @param index the stream index
     * @param name stream name
     * @param maxWidth maximum video width
     * @param maxHeight maximum video height
     * @param displayWidth display width
     * @param displayHeight display height
     * @param chunkCount number of chunks contained in this stream index
     * @param qualityLevelCount number of quality levels contained in this stream index
     * @param urlFormatTemplate url format for any chunk in the stream index
     */
    public StreamIndex(String type, int index, String name, int maxWidth, int maxHeight, int displayWidth,
            int displayHeight, int chunkCount, int qualityLevelCount, String urlFormatTemplate) {

        this();

        // A null type throws NullPointerException, and any type other than video throws before a
        // field is stored. Language and subtype are set to "" so that toString's checks on them
        // never meet null.
        if(type.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)) {
            this.streamType = type;
            this.indexValue = index;
            this.streamName = name;
            this.maxWidthValue = maxWidth;
            this.maxHeightValue = maxHeight;
            this.displayWidthValue = displayWidth;
            this.displayHeightValue = displayHeight;
            this.chunkCount = chunkCount;
            this.qualityLevelCount = qualityLevelCount;
            this.urlFormatTemplate = urlFormatTemplate;

            // undefined
            this.languageCode = "";
            this.subtypeValue = "";
        } else {
            throw new InvalidParameterException("Tried to use video stream index constructor using " + type + " stream index type data.");
        }

    }

    /**
     * Creates a new audio stream index element
     *
     * @param type stream type
     * @param index the stream index
     * @param name stream name
     * @param chunkCount number of chunks contained in this stream index
     * @param qualityLevelCount number of quality levels contained in this stream index
     * @param urlFormatTemplate url format for any chunk in the stream index
     */
    public StreamIndex(String type, int index, String name, int chunkCount, int qualityLevelCount, String urlFormatTemplate) {
        // Delegates with an empty language, which toString then leaves out. The argument order
        // puts language before name.
        this(type, index, "", name, chunkCount, qualityLevelCount, urlFormatTemplate);
    }

    /**
     * Creates a new audio stream index element
     *
     * @param type stream type
     * @param index the stream index
     * @param language language code
     * @param name stream name
     * @param chunkCount number of chunks contained in this stream index
     * @param qualityLevelCount number of quality levels contained in this stream index
     * @param urlFormatTemplate url format for any chunk in the stream index
     */
    public StreamIndex(String type, int index, String language, String name, int chunkCount, int qualityLevelCount, String urlFormatTemplate) {

        this();

        if(type.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)) {
            // A null language becomes "" so toString's length check never meets null.
            if (language == null){
                language = "";
            }
            this.streamType = type;
            this.indexValue = index;
            this.languageCode = language;
            this.streamName = name;
            this.chunkCount = chunkCount;
            this.qualityLevelCount = qualityLevelCount;
            this.urlFormatTemplate = urlFormatTemplate;

            // undefined
            this.displayHeightValue = 0;
            this.displayWidthValue = 0;
            this.maxHeightValue = 0;
            this.maxWidthValue = 0;
            this.subtypeValue = "";
        } else {
            throw new InvalidParameterException("Tried to use audio stream index constructor using " + type + " stream index type data.");
        }

    }

    /**
     * Creates a new text stream index element
     *
     * @param type stream type
     * @param index the stream index
     * @param language language code
     * @param name stream name
     * @param subtype segment subtype
     * @param chunkCount number of chunks contained in this stream index
     * @param qualityLevelCount number of quality levels contained in this stream index
     * @param urlFormatTemplate url format for any chunk in the stream index
     */
    public StreamIndex(String type, int index, String language, String name, String subtype, int chunkCount, int qualityLevelCount, String urlFormatTemplate) {

        this();

        if(type.equals(HSSConstants.STREAM_INDEX_TYPE_TEXT)) {

            // Subtype is checked before any field is stored. "SUBT" passes but "subt" fails,
            // because the set lookup is case-sensitive.
            if(TextUtils.isEmpty(subtype) || !HSSConstants.STREAM_INDEX_SUBTYPE_VALUES.contains(subtype)) {
                throw new InvalidParameterException("Segment Subtype not defined as one of: " + Arrays.toString(HSSConstants.STREAM_INDEX_SUBTYPE_VALUES.toArray(new String[0])));
            }

            this.streamType = type;
            this.indexValue = index;
            // Both null and empty become "".
            if (TextUtils.isEmpty(language))
                language = "";

            this.languageCode = language;

            this.streamName = name;
            this.chunkCount = chunkCount;
            this.qualityLevelCount = qualityLevelCount;
            this.urlFormatTemplate = urlFormatTemplate;

            // undefined
            this.maxHeightValue = 0;
            this.maxWidthValue = 0;
            this.displayWidthValue = 0;
            this.displayHeightValue = 0;
            this.subtypeValue = subtype;
        } else {
            throw new InvalidParameterException("Tried to use text stream index constructor using " + type + " stream index type data.");
        }
    }

    /**
     * Creates a copy of the stream index element's attributes; quality levels and chunks are not copied
     *
     * @return the copy
     * @throws CloneNotSupportedException
     */
    @Override
    public StreamIndex clone() throws CloneNotSupportedException {
        super.clone();

        // Each branch calls the constructor for that type with the current attributes, including
        // values changed through setMaxWidth, setMaxHeight or setNumberOfQualityLevels.
        if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)){
            return new StreamIndex(streamType, indexValue, languageCode, streamName, chunkCount, qualityLevelCount, urlFormatTemplate);
        } else if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)){
            return new StreamIndex(streamType, indexValue, streamName, maxWidthValue, maxHeightValue, displayWidthValue, displayHeightValue, chunkCount, qualityLevelCount, urlFormatTemplate);
        } else if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_TEXT)){
            return new StreamIndex(streamType, indexValue, languageCode, streamName, subtypeValue, chunkCount, qualityLevelCount, urlFormatTemplate);
        }

        // Not reached for indexes built by the public constructors, since each stores only its own
        // matching type.
        return null;
    }

    /**
     * The stream type ("video", "audio", etc...)
     *
     * @return stream type
     */
    public String type(){return streamType;}

    /**
     * The index of this stream index within the parent manifest
     *
     * @return stream index
     */
    public int index(){return indexValue;}

    /**
     * The language code ("deu", etc) of this stream (audio and text only)
     *
     * @return language
     */
    public String language(){return languageCode;}

    /**
     * The name of this stream element
     *
     * @return name of this stream element
     */
    public String name(){return streamName;}

    /**
     * Get the number of chunks in this Stream Index element
     *
     * @return number of chunks
     */
    public int numberOfChunks(){return chunkCount;}

    /**
     *  Returns the number of quality Level items under this Stream Index element
     *
     * @return number of quality levels
     */
    public int numberOfQualityLevels(){return qualityLevelCount;}

    /**
     *  Returns the url template for chunks in this Stream Index
     *
     * @return URL template
     */
    public String urlFormat(){return urlFormatTemplate;}

    /**
     * Returns the list of quality levels contained within this stream index element
     *
     * @return quality levels
     */
    public List<QualityLevel> qualityLevels(){return qualityLevelList;}

    /**
     * Returns the list of chunks contained within this stream index element
     *
     * @return chunks
     */
    public List<Chunk> chunks(){return chunkList;}

    /**
     * If this is a video stream index, returns the maximum video width in pixels of any video feed specified in this stream index
     * Returns 0 for any other stream index type
     *
     * @return video width
     */
    public int maxWidth(){return maxWidthValue;}

    /**
     * If this is a video stream index, returns the maximum video height in pixels of any video feed specified in this stream index
     * Returns 0 for any other stream index type
     *
     * @return maximum video height
     */
    public int maxHeight(){return maxHeightValue;}

    /**
     * If this is a video stream index, returns the display width in pixels as specified in this stream index
     * Returns 0 for any other stream index
     *
     * @return display width
     */
    public int displayWidth(){return displayWidthValue;}

    /**
     * If this is a video stream index, returns the display height in pixels as specified in this stream index
     * Returns 0 for any other stream index type
     *
     * @return display height
     */
    public int displayHeight(){return displayHeightValue;}

    /**
     * Sets the number of quality levels specified in the index
     *
     * @param qual number of quality levels
     */
    public void setNumberOfQualityLevels(int qual) {
        // Changes only the declared count that toString writes. qualityLevelList is not affected.
        this.qualityLevelCount = qual;
    }


    /**
     * Sets the maximum video width in pixels of any video feed in this stream index
     *
     * @param width the width in pixels
     */
    public void setMaxWidth(int width) {
        // Stored for any type, but toString writes it only for video indexes.
        this.maxWidthValue = width;
    }


    /**
     * Sets the maximum video height in pixels of any video feed in this stream index
     *
     * @param height the height in pixels
     */
    public void setMaxHeight(int height) {
        this.maxHeightValue = height;
    }


    /**
     * Add a quality level to this stream index
     *
     * @param level quality level
     */
    public void addQualityLevel(QualityLevel level) {
        // Order of addition is the order in which toString writes the levels.
        qualityLevelList.add(level);
    }

    /**
     *  Add a chunk to this stream index
     *
     * @param chunk the chunk
     */
    public void addChunk(Chunk chunk) {
        // Use the parent stream index type value for the chunk
        chunk.setStreamIndexType(this.streamType);
        // The chunk is changed in place. Adding the same chunk to a second index overwrites its
        // type and manifest type with the second index's values.
        chunkList.add(chunk);
    }

    /**
     * Converts the stream index element to a well-formed xml element
     *
     * @return the xml
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("<" + HSSConstants.STREAM_INDEX_ELEMENT_NAME + " ");
        builder.append(HSSConstants.STREAM_INDEX_TYPE_PROPERTY_NAME + "=\"" + streamType + "\" ");
        builder.append(HSSConstants.STREAM_INDEX_INDEX_PROPERTY_NAME + "=\"" + indexValue +  "\" ");

        // The public constructors never leave languageCode null, because each defaults it to "".
        if(languageCode.length() > 0) {
            builder.append(HSSConstants.STREAM_INDEX_LANGUAGE_PROPERTY_NAME + "=\"" + languageCode + "\" ");
        }

        // streamName must be non-null, because length is called on it. An empty name leaves out
        // the attribute.
        if(streamName.length() > 0) {
            builder.append(HSSConstants.STREAM_INDEX_NAME_PROPERTY_NAME + "=\"" + streamName + "\" ");
        }

        builder.append(HSSConstants.STREAM_INDEX_CHUNKS_PROPERTY_NAME + "=\"" + chunkCount +  "\" ");
        builder.append(HSSConstants.STREAM_INDEX_QUALITY_LEVELS_PROPERTY_NAME + "=\"" + qualityLevelCount +  "\" ");

        // Only text indexes carry a non-empty subtype.
        if(!TextUtils.isEmpty(subtypeValue)) {
            builder.append(HSSConstants.STREAM_INDEX_SUBTYPE_PROPERTY_NAME + "=\"" + subtypeValue +  "\" ");
        }

        if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)) {
            if(this.maxWidthValue > 0){
                builder.append(HSSConstants.STREAM_INDEX_MAX_WIDTH_PROPERTY_NAME + "=\"" + maxWidthValue + "\" ");
            }

            if(this.maxHeightValue > 0){
                builder.append(HSSConstants.STREAM_INDEX_MAX_HEIGHT_PROPERTY_NAME + "=\"" + maxHeightValue + "\" ");
            }

            if(this.displayWidthValue > 0){
                builder.append(HSSConstants.STREAM_INDEX_DISPLAY_WIDTH_PROPERTY_NAME + "=\"" + displayWidthValue + "\" ");
            }

            if(this.displayHeightValue > 0){
                builder.append(HSSConstants.STREAM_INDEX_DISPLAY_HEIGHT_PROPERTY_NAME + "=\"" + displayHeightValue + "\" ");
            }
        }

        // Url is written unconditionally. A null template appears as the text "null".
        builder.append(HSSConstants.STREAM_INDEX_URL_FORMAT_PROPERTY_NAME + "=\"" + urlFormatTemplate + "\" >\n");

        // Quality levels are written before chunks, whatever order they were added in.
        for (QualityLevel ql : qualityLevelList){
            builder.append(ql.toString());
        }

        for(Chunk c : chunkList){
            builder.append(c.toString());
        }

        builder.append("</" + HSSConstants.STREAM_INDEX_ELEMENT_NAME + ">");

        return builder.toString();
    }
}
