/*
 * The base type for a representation's segment description, holding the timescale, presentation
 * time offset and optional initialization that all segment kinds share. Its methods return empty
 * defaults (0, null, false, an empty list), and segment kinds override the ones they support.
 * withRepresentationId and withBandwidth change this object and return it, so URL building depends
 * on the values set by the last call. copy gives a shallow clone that a representation can change
 * without changing the shared original.
 */
package com.briridor.dash.mpd;

import android.text.TextUtils;

import com.briridor.exoplayer.com.google.android.exoplayer.util.UrlTemplate;

import java.util.Collections;
import java.util.List;

public abstract class VirtuosoSegment extends ElementTree implements Cloneable
{
    /**
     * Mutable and set through withBandwidth and withRepresentationId, so calls on a shared segment
     * change it for every holder.
     */
    int bandwidth;
    String representationId;
    final long timescale;
    final long presentationTimeOffset;
    final VirtuosoInitialization initializationData;

    protected VirtuosoSegment(String tag, String attributes, String unmodifiedAttributes, String internals, List<ElementTree> tree, long timescale, long presentationTimeOffset, VirtuosoInitialization virtuosoInitialization)
    {
        super(tag, attributes, unmodifiedAttributes, internals, tree);
        this.timescale = timescale;
        this.presentationTimeOffset = presentationTimeOffset;
        this.initializationData = virtuosoInitialization;
    }

    @Override
    protected String internalsToXmlString(int indent)
    {
        StringBuffer buffer = new StringBuffer();

        if (initializationData != null)
        {
            buffer.append(initializationData.toXmlString(indent));
        }

        return buffer.toString();
    }

    /**
     * A copy that a representation can give its own base url without changing this segment.
     */
    VirtuosoSegment copy()
    {
        try
        {
            // Object.clone is shallow: the copy refers to the same lists, templates and
            // initialization objects unless a subclass replaces them.
            return (VirtuosoSegment) clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public VirtuosoSegment withRepresentationId(String repId)
    {
        representationId = repId;
        return this;
    }

    public VirtuosoSegment withBandwidth(int bandwidth)
    {
        this.bandwidth = bandwidth;
        return this;
    }

    public String getSegmentUrl(String representationId, int bandwidth, int number)
    {
        // Sets the id and bandwidth on this instance before building the URL, and they stay set
        // after the call.
        return this.withRepresentationId(representationId).withBandwidth(bandwidth).getSegmentUrl(number);
    }

    public SegmentUrl getSegmentUrlElement(int position)
    {
        return null;
    }

    public boolean isTemplate()
    {
        return false;
    }
    public boolean isList(){ return false; }
    public boolean isSingle() { return false; }
    public int getNumSegments(long periodDurationUs)
    {
        return 0;
    }

    public SegmentUrl getSegmentUrlElementBySequence(int sequenceNumber){ return null; }
    public String getSegmentUrl(int sequenceNumber)
    {
        return null;
    }
    public int getLastSequenceNumber(long periodDurationUs)
    {
        return 0;
    }
    public int getStartSequenceNumber()
    {
        return 0;
    }
    public List<String> segmentUrls()
    {
        // -1 stands for no known period duration. Subclasses that ignore the period, such as a
        // segment list, still return their full URL list.
        return segmentUrls(-1);
    }
    public List<String> segmentUrls(long periodDurationUs)
    {
        return Collections.emptyList();
    }
    public String baseUrl() { return null;}
    public VirtuosoInitialization initialization()
    {
        return initializationData;
    }

    public String initializationUrl()
    {
        // Returns null unless an initialization exists with a non-empty source URL. Otherwise it
        // returns the initialization's url().
        return ( null == initializationData || TextUtils.isEmpty(initializationData.sourceUrl()))? null : initializationData.url();
    }
    public UrlTemplate getInitializationTemplate()
    {
        return null;
    }

    public UrlTemplate getMediaTemplate()
    {
        return null;
    }
}
