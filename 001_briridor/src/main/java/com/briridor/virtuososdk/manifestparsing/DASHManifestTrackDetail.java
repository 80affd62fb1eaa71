package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;

/**
 * DASHManifestTrackDetail class to provide ability for SDK users to select different DASH formats via the
 * DASHManifestRenditionSelector interface.
 */
public final class DASHManifestTrackDetail implements IDASHManifestRenditionSelector.IDASHVideoRendition
{
    /**
     * Constructor.
     * @param idx the index of this video
     * @param w the width of this video
     * @param h the height of this video
     * @param bits the number of bits per second of thus video
     * @param fps the frame rate of this video
     * @param codec the codec of this video
     * @param type the mime type of this video
     * @param sar the sar (sample aspect ratio).
     */
    public DASHManifestTrackDetail(int idx, int w, int h, int bits, String fps, String codec, String type, String sar) {
        // All fields are final and set only here. Values are stored exactly as given, without
        // validation.
        super();
        // Position of this rendition as supplied by the caller.
        index = idx;
        width = w;
        height = h;
        // Bandwidth is kept as an int number of bits per second.
        bandwidth = bits;
        // Frame rate, codec, MIME type and sample aspect ratio stay in their textual form and are
        // never parsed here.
        frameRate = fps;
        this.codec = codec;
        mimeType = type;
        sarString = sar;
     }

    /**
     * @return index of this rendition
     */
    public int getIndex(){ return index;}

    /*
     * (non-Javadoc)
     * @see
     * com.briridor.virtuososdk.client.IDASHManifestRenditionSelector.
     * IDASHVideoRendition#getWidth()
     */
    public int getWidth() {

        return width;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.briridor.virtuososdk.client.IDASHManifestRenditionSelector.
     * IDASHVideoRendition#getHeight()
     */
    public int getHeight() {

        return height;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.briridor.virtuososdk.client.IDASHManifestRenditionSelector.
     * IDASHVideoRendition#getBandwidth()
     */
    public int getBandwidth() {

        return bandwidth;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.briridor.virtuososdk.client.IDASHManifestRenditionSelector.
     * IDASHVideoRendition#getFrameRate()
     */
    public String getFrameRate() {

        return frameRate;
    }

    /*
    * (non-Javadoc)
    * @see
    * com.briridor.virtuososdk.client.IDASHManifestRenditionSelector.
    * IDASHVideoRendition#getCodec()
    */
    public String getCodec() {

        return codec;
    }

    /*
    * (non-Javadoc)
    * @see
    * com.briridor.virtuososdk.client.IDASHManifestRenditionSelector.
    * IDASHVideoRendition#getMimeType()
    */
    public String getMimeType() {

        return mimeType;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.briridor.virtuososdk.client.IDASHManifestRenditionSelector.
     * IDASHVideoRendition#getSar()
     */
    public String getSar() {

        return sarString;
    }

    /**
     * index for rendition
     */
    private final int index;
    /**
     * width for rendition
     */
    private final int width;
    /**
     * height for rendition
     */
    private final int height;
    /**
     * Bandwidth for rendition
     */
    private final int bandwidth;
    /**
     * FrameRate for rendition
     */
    private final String frameRate;
    /**
     * Codec for rendition
     */
    private final String codec;
    /**
     * Mime type for rendition
     */
    private final String mimeType;
    /**
     * Sar (sample aspect ratio) for rendition
     */
    private final String sarString;
}
