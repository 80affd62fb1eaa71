package com.briridor.virtuososdk.hssmanifest.impl;

import android.text.TextUtils;

import java.security.InvalidParameterException;

/**
 * Represents a quality level element within a Smooth Streaming Manifest
 */
public class QualityLevel implements Cloneable {

    private int qualityIndex;
    private long bitrateValue;
    private String fourCc;
    private int maxWidthValue;
    private int maxHeightValue;
    private int widthValue;
    private int heightValue;
    private String codecPrivateData;
    private int samplingRateValue;
    private int channelCount;
    private int bitsPerSampleValue;
    private int packetSizeValue;
    private int audioTagValue;
    private String waveFormatExData;
    /**
     * Each constructor sets this to its matching video, audio or text constant. clone and toString
     * branch on it.
     */
    private String streamType;

    @SuppressWarnings("unused")
    private QualityLevel(){
    }

    /**
     * Creates a quality level for a text stream
     *
     * @param type the type of the quality stream
     * @param qualityIndex the quality index
     * @param bitrateValue the bitrate
     * @param fourCc codec four character code
     */
    public QualityLevel(String type, int qualityIndex, long bitrateValue, String fourCc){
        this();

        // type must be non-null, or equals throws NullPointerException before the type check. Only
        // index, bitrate and fourCC are set here. codecPrivateData and waveFormatExData stay null,
        // and toString treats null as absent.
        if(type.equals(HSSConstants.STREAM_INDEX_TYPE_TEXT)) {
            this.streamType = type;
            this.qualityIndex = qualityIndex;
            this.bitrateValue = bitrateValue;
            this.fourCc = fourCc;
        } else {
            throw new InvalidParameterException("Trying to create a text quality level with " + type + " type data.");
        }
    }

    /**
     * Creates a quality level for a video stream
     *
     * @param type stream type of this quality level
     * @param qualityIndex the quality index
     * @param bitrateValue the bitrate
     * @param fourCc codec four character code
     * @param maxWidthValue maximum video width in pixels
     * @param maxHeightValue maximum video height in pixels
     * @param widthValue actual video width in pixels
     * @param heightValue actual video height in pixels
     * @param codecPrivateData hex string of private data
     */
    public QualityLevel(String type, int qualityIndex, long bitrateValue, String fourCc, int maxWidthValue, int maxHeightValue,
            int widthValue, int heightValue, String codecPrivateData){
        this();
        // A type other than video throws before any field is stored.
        if(type.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)) {
            this.streamType = type;
            this.qualityIndex = qualityIndex;
            this.bitrateValue = bitrateValue;
            this.fourCc = fourCc;
            this.maxWidthValue = maxWidthValue;
            this.maxHeightValue = maxHeightValue;
            this.widthValue = widthValue;
            this.heightValue = heightValue;
            this.codecPrivateData = codecPrivateData;

            // undefined
            this.samplingRateValue = 0;
            this.channelCount = 0;
            this.bitsPerSampleValue = 0;
            this.packetSizeValue = 0;
            this.audioTagValue = 0;
            this.waveFormatExData = "";
        }else {
            throw new InvalidParameterException("Trying to create an video quality level with " + type + " type data.");
        }
    }

    /**
     * Creates a quality level for an audio stream
     *
     * @param type stream type of this quality level
     * @param qualityIndex the quality index
     * @param bitrateValue the bitrate
     * @param fourCc codec four character code
     * @param samplingRateValue samples per second
     * @param channelCount number of audio channels
     * @param bitsPerSampleValue number of bits per audio sample
     * @param packetSizeValue dimensions of packets
     * @param audioTagValue identifier for audio codec
     * @param codecPrivateData hex string of private data
     * @param waveFormatExData hex string of waveformat data
     */
    public QualityLevel(String type, int qualityIndex, long bitrateValue, String fourCc, int samplingRateValue, int channelCount,
            int bitsPerSampleValue, int packetSizeValue, int audioTagValue, String codecPrivateData, String waveFormatExData){
        this();
        // widthValue and heightValue are not assigned here and stay 0, so toString never writes
        // them for audio.
        if(type.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)) {
            this.streamType = type;
            this.qualityIndex = qualityIndex;
            this.bitrateValue = bitrateValue;
            this.fourCc = fourCc;
            this.samplingRateValue = samplingRateValue;
            this.channelCount = channelCount;
            this.bitsPerSampleValue = bitsPerSampleValue;
            this.packetSizeValue = packetSizeValue;
            this.audioTagValue = audioTagValue;

            // defaults
            this.maxHeightValue = 0;
            this.maxWidthValue = 0;

            this.codecPrivateData = codecPrivateData;
            this.waveFormatExData = waveFormatExData;
        }else {
            throw new InvalidParameterException("Trying to create an audio quality level with " + type + " type data.");
        }

    }

    /**
     * Creates a copy of the quality level element
     *
     * @return the copy
     * @throws CloneNotSupportedException
     */
    @Override
    public QualityLevel clone() throws CloneNotSupportedException {
        super.clone();

        // Each constructor takes exactly the fields its type keeps, so the copy matches this level
        // field for field, including an index changed by setIndex.
        if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)){
            return new QualityLevel(streamType, qualityIndex, bitrateValue, fourCc, samplingRateValue, channelCount, bitsPerSampleValue,
                    packetSizeValue, audioTagValue, codecPrivateData, waveFormatExData);
        }else if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)){
            return new QualityLevel(streamType, qualityIndex, bitrateValue, fourCc, maxWidthValue, maxHeightValue, widthValue, heightValue, codecPrivateData);
        }else if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_TEXT)){
            return new QualityLevel(streamType, qualityIndex, bitrateValue, fourCc);
        }

        // Not reached for levels built by the public constructors, since each stores only its own
        // matching type.
        return null;
    }

    /**
     * Get the quality index within the parent stream index
     *
     * @return quality index
     */
    public int index(){
        return qualityIndex;
    }

    /**
     * The bitrate of this quality level
     *
     * @return the bitrate
     */
    public long bitrate(){
        return bitrateValue;
    }

    /**
     * The codec four character code
     *
     * @return the fourcc
     */
    public String fourCC(){
        return fourCc;
    }

    /**
     * If the quality level contains a video stream, the maximum number of horizontal pixels is returned.
     * If the quality level does not contain a video stream, this method returns 0.
     *
     * @return maximum width of a video feed
     */
    public int maxWidth(){
        return maxWidthValue;
    }

    /**
     * If the quality level contains a video stream, the maximum number of vertical pixels is returned.
     * If the quality level does not contain a video stream, this method returns 0.
     *
     * @return maximum height of a video feed
     */
    public int maxHeight(){
        return maxHeightValue;
    }

    /**
     * For a video quality level, the width of the video in pixels.
     * This value equals 0 when the stream is not a video stream.
     *
     * @return width in pixels of decoded video frames
     */
    public int width(){
        return widthValue;
    }

    /**
     * For a video quality level, the height of the video in pixels.
     * This value equals 0 when the stream is not a video stream.
     *
     * @return height in pixels of decoded video frames
     */
    public int height(){
        return heightValue;
    }

    /**
     * Returns the sampling rate, expressed in samples/second (Hz)
     * for audio quality level, or 0 if this is a video quality level.
     *
     * @return samplingrate
     */
    public int samplingRate(){
        return samplingRateValue;
    }

    /**
     * Returns the number of audio channels for audio quality level, or 0 if this is a video quality level.
     *
     * @return number of audio channels
     */
    public int channels(){
        return channelCount;
    }

    /**
     * Returns the number of bits per sample for audio quality levels, or 0 if this is a video quality level.
     *
     * @return bits per sample
     */
    public int bitsPerSample(){
        return bitsPerSampleValue;
    }

    /**
     * Returns the size of packets in bytes
     * for audio quality levels, or 0 if this is a video quality level.
     *
     * @return packet size in bytes
     */
    public int packetSize(){
        return packetSizeValue;
    }

    /**
     * Returns the audio tag value
     *
     * @return audio tag
     */
    public int audioTag(){
        return audioTagValue;
    };

    /**
     * The type of the owning stream Video, Audio, etc)
     *
     * @return the type
     */
    public String type(){
        return streamType;
    }

    /**
     * Hex string representing private codec data
     *
     * @return the private codec data
     */
    public String codecPrivateData(){
        return codecPrivateData;
    }

    /**
     * Hex string representing the waveformat data
     *
     * @return the waveformat data
     */
    public String waveFormatEx(){
        return waveFormatExData;
    }

    /**
     * Sets the quality index
     *
     * @param index the quality index
     */
    public void setIndex(int index) {
        // The index is the only value that can change after construction. toString writes the new
        // value.
        this.qualityIndex = index;
    }

    /**
     * Represents this qualitylevel element as a well-formed xml string
     *
     * @return the string
     */
    @Override
    public String toString() {

        // Example for video with index 0, bitrate 1500000, fourCC "H264", 1280x720 for both max
        // and actual size, and no private data: <QualityLevel Index="0" Bitrate="1500000"
        // FourCC="H264" MaxWidth="1280" MaxHeight="720" Width="1280" Height="720" />.
        StringBuilder builder = new StringBuilder();

        builder.append("<" + HSSConstants.QUALITY_LEVEL_ELEMENT_NAME + " ");
        builder.append(HSSConstants.QUALITY_LEVEL_INDEX_PROPERTY_NAME + "=\"" + qualityIndex +  "\" ");
        builder.append(HSSConstants.QUALITY_LEVEL_BITRATE_PROPERTY_NAME + "=\"" + bitrateValue +  "\" ");


        // fourCc must be non-null. An empty string leaves out the FourCC attribute.
        if(fourCc.length() > 0) {
            builder.append(HSSConstants.QUALITY_LEVEL_4CC_PROPERTY_NAME + "=\"" + fourCc + "\" ");
        }

        // add audio and video properties
        if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_AUDIO)){

            // Zero or negative values are left out, so an audio attribute appears only when it
            // holds a positive value.
            if(samplingRateValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_SAMPLING_RATE_PROPERTY_NAME + "=\"" + samplingRateValue +  "\" ");
            }
            if(channelCount > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_CHANNELS_PROPERTY_NAME + "=\"" + channelCount +  "\" ");
            }

            if(bitsPerSampleValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_BITS_PER_SAMPLE_PROPERTY_NAME + "=\"" + bitsPerSampleValue +  "\" ");
            }

            if(packetSizeValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_PACKET_SIZE_PROPERTY_NAME + "=\"" + packetSizeValue + "\" ");
            }

            if(audioTagValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_AUDIO_TAG_PROPERTY_NAME + "=\"" + audioTagValue + "\" ");
            }


            if(!TextUtils.isEmpty(waveFormatExData)) {
                builder.append(HSSConstants.QUALITY_LEVEL_WAVE_FORMAT_EX_PROPERTY_NAME + "=\"" + waveFormatExData + "\" ");
            }

        }else if(streamType.equals(HSSConstants.STREAM_INDEX_TYPE_VIDEO)){
            // Same rule for video: only positive dimensions are written.
            if(maxWidthValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_MAX_WIDTH_PROPERTY_NAME + "=\"" + maxWidthValue +  "\" ");
            }
            if(maxHeightValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_MAX_HEIGHT_PROPERY_NAME + "=\"" + maxHeightValue +  "\" ");
            }
            if(widthValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_WIDTH_PROPERTY_NAME + "=\"" + widthValue +  "\" ");
            }
            if(heightValue > 0){
                builder.append(HSSConstants.QUALITY_LEVEL_HEIGHT_PROPERY_NAME + "=\"" + heightValue + "\" ");
            }
        }

        // Written for any stream type. Null and empty are both skipped, because TextUtils.isEmpty
        // covers both.
        if (!TextUtils.isEmpty(codecPrivateData)){
            builder.append(HSSConstants.QUALITY_LEVEL_CODEC_PRIVATE_PROPERTY_NAME + "=\"" + codecPrivateData + "\" ");
        }

        // close element
        builder.append("/>\n");


        return builder.toString();
    }
}
