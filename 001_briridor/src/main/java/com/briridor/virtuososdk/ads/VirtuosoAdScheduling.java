/*
 * Mutable holder for one advert's ad-break scheduling values. Each setter stores its argument
 * unchanged and the matching getter returns it, with no parsing, validation or link between
 * fields, so values can be set in any order.
 */
package com.briridor.virtuososdk.ads;

/**
 * Class to hold scheduling information contained in the Ads
 * element of the adObject for an advert.
 */
public class VirtuosoAdScheduling {
    /**
     * Offsets and other values are kept as raw text, so callers must interpret any format. Fields
     * are protected, so subclasses can read or write them directly.
     */
    protected String mTimeOffset;
    protected String mBreakType;
    protected String mBreakId;
    protected String mRepeatAfter;
    protected String mAdSourceId;
    /**
     * Both flags stay false until set, while the string fields stay null.
     */
    protected boolean mAllowMultiple;
    protected boolean mFollowRedirects;
    protected String mVmapTracking;
    
    /**
     * Null or empty strings are stored as given and replace any earlier value.
     */
    public void setTimeOffset(String aTimeOffset)
    {
        mTimeOffset = aTimeOffset;
    }
    
    public void setBreakType(String aBreakType)
    {
        mBreakType = aBreakType;
    }
    
    public void setBreakId(String aBreakId)
    {
        mBreakId = aBreakId;
    }
    
    public void setRepeatAfter(String aRepeatAfter)
    {
        mRepeatAfter = aRepeatAfter;
    }
    
    public void setAdSourceId(String aAdSourceId)
    {
        mAdSourceId = aAdSourceId;
    }
    
    public void setAllowMultiple(boolean aAllowMultiple)
    {
        mAllowMultiple = aAllowMultiple;
    }
    
    public void setFollowRedirects(boolean aFollowRedirects)
    {
        mFollowRedirects = aFollowRedirects;
    }
    
    public void setVmapTracking(String aVmapTracking)
    {
        mVmapTracking = aVmapTracking;
    }
    
    public String getTimeOffset()
    {
        return mTimeOffset;
    }
    
    public String getBreakType()
    {
        return mBreakType;
    }
    
    public String getBreakId()
    {
        return mBreakId;
    }
    
    public String getRepeatAfter()
    {
        return mRepeatAfter;
    }
    
    public String getAdSourceId()
    {
        return mAdSourceId;
    }
    
    public boolean isAllowMultiple()
    {
        return mAllowMultiple;
    }
    
    public boolean isFollowRedirects()
    {
        return mFollowRedirects;
    }
    
    /**
     * Returns null if setVmapTracking was never called.
     */
    public String getVmapTracking()
    {
        return mVmapTracking;
    }
}
