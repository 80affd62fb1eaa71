package com.briridor.virtuososdk.hssmanifest.impl;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a top-level Smooth Streaming media presentation
 */
public class Manifest implements Cloneable {

    private int majorVersionNumber;
    private int minorVersionNumber;
    private long durationTicks;
    private long timeScale;
    private List<StreamIndex> streamIndexList;
    private List<Protection> protectionList;

    @SuppressWarnings("unused")
    private Manifest() {
        // The default is 10000000 ticks per second, so one tick is 100 ns. A duration of
        // 1200000000 ticks is 120 seconds.
        this.timeScale = 10000000L;
        streamIndexList = new LinkedList<StreamIndex>();
        protectionList = new LinkedList<Protection>();
    }

    /**
     * Create a new Top-level playlist element
     *
     * @param majorVersionNumber the playlist major version number
     * @param minorVersionNumber the playlist minor version number
     * @param durationTicks      duration of the presentation in ticks
     */
    public Manifest(int majorVersionNumber, int minorVersionNumber, long durationTicks) {
        this();
        this.majorVersionNumber = majorVersionNumber;
        this.minorVersionNumber = minorVersionNumber;
        this.durationTicks = durationTicks;
        this.timeScale = 10000000L;
    }

    public Manifest(int majorVersionNumber, int minorVersionNumber, long durationTicks, long timescale) {
        this(majorVersionNumber, minorVersionNumber, durationTicks);
        // This runs after the chained constructor has set the default, so the given timescale
        // wins.
        this.timeScale = timescale;
    }


    /**
     * A null stream is rejected before any parser is created. ParserException from the parser
     * propagates unchanged.
     */
    public static Manifest parse(InputStream playlist, String base) throws ParserException {
        if (playlist == null)
            throw new NullPointerException("playlist");

        SmoothStreamingManifestParser parser = SmoothStreamingManifestParser.create();
        Manifest manifest = parser.parse(playlist, base);
        return manifest;
    }

    /**
     * Creates a copy of the SS manifest header values; stream indices and protection elements are not copied
     *
     * @return the copy
     * @throws CloneNotSupportedException
     */
    @Override
    public Manifest clone() throws CloneNotSupportedException {
        // The super.clone result is not used. The returned manifest has its own new, empty lists,
        // so changes to either manifest's lists never affect the other.
        super.clone();
        return new Manifest(majorVersionNumber, minorVersionNumber, durationTicks, timeScale);
    }

    /**
     * Get the major version
     *
     * @return The version
     */
    public int majorVersion() {
        return majorVersionNumber;
    }

    /**
     * Get the minor version
     *
     * @return The version
     */
    public int minorVersion() {
        return minorVersionNumber;
    }

    /**
     * Get the duration in ticks. @see #timescale() for a conversion factor to seconds.
     *
     * @return The duration
     */
    public long duration() {
        return durationTicks;
    }

    /**
     * The time scale of the manifest (ticks/second)
     *
     * @return the time scale
     */
    public long timescale() {
        return timeScale;
    }

    /**
     * Get all the stream indices contained in this manifest element
     *
     * @return The list of indices
     */
    public List<StreamIndex> streamIndices() {
        // Returns the live list, not a copy. Changes made through it show up in toString.
        return streamIndexList;
    }

    /**
     * Get all the protection elements contained in this manifest
     *
     * @return The list of protection elements
     */
    public List<Protection> protection() {
        return protectionList;
    }

    /**
     * Insertion order is the order in which toString writes the elements.
     */
    public void addStreamIndex(StreamIndex index) {
        streamIndexList.add(index);
    }

    public void addProtection(Protection protection) {
        protectionList.add(protection);
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();

        builder.append(HSSConstants.XML_PREFIX + "\n");
        builder.append("<" + HSSConstants.ROOT_ELEMENT_NAME + " ");
        builder.append(HSSConstants.MAJOR_VERSION_PROPERTY_NAME + "=\"" + majorVersionNumber + "\" ");
        builder.append(HSSConstants.MINOR_VERSION_PROPERTY_NAME + "=\"" + minorVersionNumber + "\" ");
        builder.append(HSSConstants.DURATION_PROPERTY_NAME + "=\"" + durationTicks + "\" ");
        builder.append(HSSConstants.TIMESCALE_PROPERTY_NAME + "=\"" + timeScale + "\">\n");

        // Stream indices are always written before protection elements, whatever order they were
        // added in.
        for(StreamIndex si : streamIndexList){
            builder.append(si.toString());
        }

        for(Protection p : protectionList){
            builder.append(p.toString());
        }

        builder.append("</" + HSSConstants.ROOT_ELEMENT_NAME + ">");

        return builder.toString();
    }
}
