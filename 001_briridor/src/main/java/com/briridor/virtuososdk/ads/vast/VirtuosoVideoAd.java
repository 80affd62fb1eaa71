/*
 * Models a stored video ad and its child records (impressions, creatives with their tracking
 * events, and each creative's cached media file). It loads them from a content provider and writes
 * them out as VAST XML in which every tracking URL points at a local proxy. An ad is built either
 * from a cursor row, which runs three provider queries through refreshChildren, or from parsed
 * values with database id -1. Each class's getContentValues gives the row to write back.
 * generateVastXML walks the ad, its impressions and its creatives, replacing original URLs with
 * proxy paths keyed by database id; the proxy base is read once per ad and passed down to the
 * children.
 */
package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.VirtuosoBaseAd;
import com.briridor.virtuososdk.client.ads.IVideoAd;
import com.briridor.virtuososdk.database.impl.provider.AdCreativeSlot;
import com.briridor.virtuososdk.database.impl.provider.AdTrackingBeacon;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A representation of an advertisement.
 */

public class VirtuosoVideoAd extends VirtuosoBaseAd implements IVideoAd
{
    /**
     * Impression beacons for this ad, filled by refreshChildren from beacon rows of type 1;
     * getImpressions hands out this live list, not a copy.
     */
    private ArrayList<VirtuosoAdImpression> impressions;
    /**
     * Creatives in ascending seq order when loaded from the provider; tracking rows are attached
     * to these objects, so the list must be filled before tracking rows are read.
     */
    private ArrayList<VirtuosoAdCreative> creatives;
    /**
     * Only checked for emptiness when building XML; the Error element's text is the proxy URL
     * built from mId, not this value.
     */
    private String errorUri;
    /**
     * Proxy base URI captured once at construction and used as the prefix of every error,
     * impression and tracking URL this ad emits.
     */
    private String proxy;

    /**
     * Proxy URLs are formed as proxy + TRACKING_BASE_URI_PATH + one of the paths below + "/" +
     * database id, e.g. with proxy P and impression row 7: P + "ads/impression/7".
     */
    public static final String TRACKING_BASE_URI_PATH = "ads/";
    public static final String TRACKING_PATH = "adtracking";
    public static final String IMPRESSION_PATH = "impression";
    public static final String ERROR_PATH = "error";

    /**
     * Create an VirtuosoVideoAd from a cursor containing the ad data.
     * @param aCursor The cursor.
     */
    public VirtuosoVideoAd(Cursor aCursor) {
        // The private constructor must run first so the lists exist before refresh appends
        // children to them.
        this();
        refresh(aCursor);
    }

    private VirtuosoVideoAd() {
        impressions = new ArrayList<VirtuosoAdImpression>();
        creatives = new ArrayList<VirtuosoAdCreative>();
        // Read at construction time, so an ad keeps the proxy that was current when it was created
        // even if it changes later.
        proxy = CommonUtil.getProxy();
    }

    /**
     * Create an VirtuosoVideoAd from ad information.
     * @param aAdId The ad id.
     * @param aAssetId The asset id.
     * @param aSequence The sequence.
     * @param aAdSystem The ad system.
     * @param aTitle The ad title.
     * @param aDescription The description.
     * @param aErrorUri The error url.
     * @param aSourceUri The source uri.
     */
    protected VirtuosoVideoAd(final String aAdId,
                              final int aAssetId,
                              final int aSequence,
                              final String aAdSystem,
                              final String aTitle,
                              final String aDescription,
                              final String aErrorUri,
                              final String aSourceUri) {
        // Builds an ad that has no database row yet, so no children are queried here; callers
        // supply impressions and creatives through the setters.
        this();
        // -1 marks the ad as not yet stored; buildErrorUrl would embed this -1 until a real id is
        // assigned.
        mId = -1;
        mAdId = aAdId;
        mAssetId = aAssetId;
        mSequence = aSequence;
        mAdSystem = aAdSystem;
        mTitle = aTitle;
        mDescription = aDescription;
        errorUri = aErrorUri;
        mSourceUri = aSourceUri;
        // The update time is stamped before calculateDefaultRefreshTime runs, since that call
        // follows this assignment.
        mUpdateTime = System.currentTimeMillis();
        calculateDefaultRefreshTime();
    }

    /**
     * Uses the ad's database id rather than errorUri, so the proxy, not the original error URL,
     * receives error callbacks.
     */
    private String buildErrorUrl() {
        return proxy + TRACKING_BASE_URI_PATH + ERROR_PATH + "/" + mId;
    }

    @Override
    protected void refresh(final Cursor aCursor) {
        // The base class reads the common columns (including mAdId) first; refreshChildren depends
        // on mAdId being set.
        super.refresh(aCursor);
        int colError = aCursor.getColumnIndex("error");
        errorUri = aCursor.getString(colError);
        // Child rows are appended to the existing lists, not substituted for them.
        refreshChildren();
    }

    /**
     * Runs three queries in fixed order: impression beacons, then creatives ordered by seq, then
     * tracking beacons matched to the creatives already loaded. All three cursors are closed in
     * the finally block even if a query or constructor throws.
     */
    public void refreshChildren() {
        Cursor impressionCursor = null;
        Cursor creativeCursor = null;
        Cursor trackingCursor = null;
        try {
            String select = "adid=? AND type=?";
            // The type column separates beacon kinds in one table: type 1 rows become impressions
            // here, type 0 rows become tracking events below.
            impressionCursor = mContentResolver.query(AdTrackingBeacon.Columns.CONTENT_URI(mAuthority), AdTrackingBeacon.DEFAULT_PROJECTION, select, new String[]{mAdId,Integer.toString(1)}, null);
            // A null cursor or zero rows leaves the impression list unchanged and falls through to
            // the creative query.
            if (impressionCursor != null && impressionCursor.getCount() > 0) {
                if (impressionCursor.moveToFirst()) {
                    do {
                        VirtuosoAdImpression impression = new VirtuosoAdImpression(impressionCursor);
                        impressions.add(impression);
                    } while (impressionCursor.moveToNext());
                }
            }
            // Sorting by seq ASC makes the creative list, and so the XML Creative elements, follow
            // sequence order.
            creativeCursor = mContentResolver.query(AdCreativeSlot.Columns.CONTENT_URI(mAuthority), AdCreativeSlot.DEFAULT_PROJECTION, "adid=?", new String[]{mAdId}, "seq ASC");
            if (creativeCursor != null && creativeCursor.getCount() > 0) {
                // Column indexes are resolved once per cursor and reused for every row instead of
                // looking them up per row.
                int[] indexMap = VirtuosoAdCreative.getCursorIndexMap(creativeCursor);
                if (creativeCursor.moveToFirst()) {
                    do {
                        VirtuosoAdCreative creative = new VirtuosoAdCreative(creativeCursor,indexMap,mContentResolver,mAuthority);
                        creatives.add(creative);
                    } while (creativeCursor.moveToNext());
                }
            }
            select = "adid=? AND type=?";
            // Same table and selection as the impression query, but with type 0 to pick out
            // per-creative tracking rows.
            trackingCursor = mContentResolver.query(AdTrackingBeacon.Columns.CONTENT_URI(mAuthority), AdTrackingBeacon.DEFAULT_PROJECTION, select, new String[]{mAdId,Integer.toString(0)}, null);
            if (trackingCursor != null && trackingCursor.getCount() > 0) {
                int[] indexMap = VirtuosoAdTracking.getCursorIndexMap(trackingCursor);
                // The creative id is read separately because the matching below happens before a
                // tracking object is built.
                int colCreativeId = trackingCursor.getColumnIndex("creativeid");
                if (trackingCursor.moveToFirst()) {
                    do {
                        String creativeId = trackingCursor.getString(colCreativeId);
                        // Each tracking row is attached to the first creative whose id matches
                        // ignoring case; a null id matches only a creative with a null id, and a
                        // row with no matching creative is dropped.
                        for(VirtuosoAdCreative creative:creatives) {
                            if (creativeId == null ? creative.creativeId == null : creativeId.equalsIgnoreCase(creative.creativeId)) {
                                creative.addTrackingEvent(new VirtuosoAdTracking(trackingCursor,indexMap));
                                break;
                            }
                        }
                    } while (trackingCursor.moveToNext());
                }
            }

        }
        finally {
            // Each cursor is closed independently, so a null from any query does not stop the
            // others from closing.
            if (impressionCursor != null) impressionCursor.close();
            if (creativeCursor != null) creativeCursor.close();
            if (trackingCursor != null) trackingCursor.close();
        }
    }

    @Override
    public boolean isLinear() {
        // Always true: every creative this class writes is emitted as a Linear element.
        return true;
    }

    @Override
    public List<IVideoAdCreative> getCreatives() {
        // Returns a new list, so callers may change it without touching this ad's creatives; the
        // creative objects themselves are shared.
        return new ArrayList<IVideoAdCreative>(creatives);
    }

    public ArrayList<VirtuosoAdImpression> getImpressions() {
        return impressions;
    }

    protected void setImpressions(final ArrayList<VirtuosoAdImpression> aImpressions) {
        impressions = aImpressions;
    }

    /**
     * Unlike getCreatives, this returns the internal list itself, so changes by the caller affect
     * this ad.
     */
    public ArrayList<VirtuosoAdCreative> getInternalCreatives() { return creatives;}

    protected void setCreatives(final ArrayList<VirtuosoAdCreative> aCreatives) {
        creatives = aCreatives;
    }

    @Override
    public ContentValues getContentValues() {
        // Adds the error column to the base class's values; children are not included and must be
        // written through their own getContentValues.
        ContentValues values = super.getContentValues();
        values.put("error",errorUri);
        return values;
    }

    /**
     * Builds Ad/InLine under aVastElement in this order: AdSystem, AdTitle, optional Description,
     * optional Error, one Impression per impression, then Creatives. The Ad element is attached to
     * the parent only at the end.
     */
    public void generateVastXML(Document aDocument, Element aVastElement)
    {
        Element ad = aDocument.createElement("Ad");
        ad.setAttribute("id",mAdId);
        // A sequence of 0 or less omits the attribute entirely.
        if (mSequence > 0) {
            ad.setAttribute("sequence",Integer.toString(mSequence));
        }
        Element inline = aDocument.createElement("InLine");
        Element adSystem = aDocument.createElement("AdSystem");
        adSystem.appendChild(aDocument.createTextNode(mAdSystem));
        inline.appendChild(adSystem);

        Element adTitle = aDocument.createElement("AdTitle");
        adTitle.appendChild(aDocument.createTextNode(mTitle));
        inline.appendChild(adTitle);

        if (!TextUtils.isEmpty(mDescription)) {
            Element description = aDocument.createElement("Description");
            description.appendChild(aDocument.createTextNode(mDescription));
            inline.appendChild(description);
        }
        // An empty or null errorUri suppresses the Error element; otherwise its text is the proxy
        // error URL, e.g. P + "ads/error/42" for row 42.
        if (!TextUtils.isEmpty(errorUri)) {
            Element error = aDocument.createElement("Error");
            error.appendChild(aDocument.createTextNode(buildErrorUrl()));
            inline.appendChild(error);
        }

        for(VirtuosoAdImpression impression:impressions) {
            Element impressionEl = aDocument.createElement("Impression");
            // The impression's original URI is never written; the proxy path keyed by its database
            // id is used instead.
            impressionEl.appendChild(aDocument.createTextNode(impression.buildImpressionUri(proxy)));
            if (impression.getId() != null) {
                impressionEl.setAttribute("id",impression.getId());
            }
            inline.appendChild(impressionEl);
        }

        // The Creatives element is always added, even when the ad has no creatives.
        Element vastCreatives = aDocument.createElement("Creatives");
        inline.appendChild(vastCreatives);
        for(VirtuosoAdCreative creative:creatives) {
            creative.generateVastXML(aDocument,vastCreatives,proxy);
        }

        // Children are built on detached elements and attached bottom-up, so aVastElement only
        // gains a fully built Ad.
        ad.appendChild(inline);
        aVastElement.appendChild(ad);
    }
    /**
     * A class representing a tracker impression.
     */
    public static class VirtuosoAdImpression {
        /**
         * -1 until the impression is stored; it is the id embedded in the proxy impression URL.
         */
        private int dbId;
        private String impressionId;
        private String uri;
        private String adId;

        /**
         * Create a tracker impression.
         * @param aUri The uri.
         * @param aId The impression id (or null). Normally populated from the impression id attribute.
         * @param aAdId The ad id of the ad from which the impression originates.
         */
        public VirtuosoAdImpression(final String aUri, final String aId, final String aAdId) {
            dbId = -1;
            impressionId = aId;
            uri = aUri;
            adId = aAdId;
        }
        /**
         * Reads by column name, so the cursor needs the _id, name, url and adid columns from the
         * beacon projection.
         */
        public VirtuosoAdImpression(Cursor aCursor) {
            dbId = aCursor.getInt(aCursor.getColumnIndex("_id"));
            impressionId = aCursor.getString(aCursor.getColumnIndex("name"));
            uri = aCursor.getString(aCursor.getColumnIndex("url"));
            adId = aCursor.getString(aCursor.getColumnIndex("adid"));
        }
        /**
         * Example: proxy P and dbId 7 give P + "ads/impression/7".
         */
        private String buildImpressionUri(final String aBaseProxyUri) {
            return aBaseProxyUri + TRACKING_BASE_URI_PATH + IMPRESSION_PATH + "/" + dbId;
        }

        protected int getDbId() {
            return dbId;
        }

        protected void setDbId(final int aId) {
            dbId = aId;
        }

        /**
         * The id attribute for the impression (if it has been populated).
         * @return The string representing the id attribute (or null if not set).
         */
        public String getId() {
            return impressionId;
        }

        /**
         * The ad id related to the tracker impression.
         * @return The ad id.
         */
        public String getAdId()
        {
            return adId;
        }

        /**
         * The uri for the tracker impression. Note that this is the original uri, not the uri used to access the proxy.
         * @return The uri.
         */
        public String getUri() {
            return uri;
        }

        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            // _id is written only for positive ids, so an unsaved impression (-1) leaves id
            // assignment to the provider.
            if (dbId > 0) values.put("_id",dbId);
            if (!TextUtils.isEmpty(impressionId))
                values.put("name",impressionId);
            values.put("adid",adId);
            values.put("url",uri);
            // Type 1 is the value refreshChildren selects on to read impressions back.
            values.put("type",1);
            return values;
        }
    }
    /**
     * An ad creative, optionally populated from a cursor.
     */
    public static class VirtuosoAdCreative implements IVideoAdCreative{

        /**
         * -1 for creatives built from parsed values until setDbId is called.
         */
        private int dbId;
        private String creativeId;

        private int sequence;
        private String adId;
        private String skipOffset;
        private String duration;
        private int durationSeconds;
        private int mediaFileId;
        private String mediaId;
        private String delivery;
        private String mediaType;
        private int width;
        private int height;
        private boolean scalable;
        /**
         * Filled through addTrackingEvent, by refreshChildren when loaded from the provider.
         */
        private ArrayList<VirtuosoAdTracking> trackingEvents;
        /**
         * Stays null when no cache row matches mediaFileId; getFilePath and generateVastXML both
         * check for null.
         */
        private VirtuosoAdMediaFile mediaFile;

        /**
         * Create an ad creative from a cursor, column Map and content Resolver / Authority pair.
         * @param aCursor The cursor.
         * @param aIndexMap The column index map.
         * @param aResolver The content resolver.
         * @param aAuthority The authority string.
         */
        public VirtuosoAdCreative(final Cursor aCursor, final int [] aIndexMap, final ContentResolver aResolver, final String aAuthority) {
            // Each aIndexMap slot must hold the column named for that slot in getCursorIndexMap;
            // the two methods have to stay in step.
            dbId = aCursor.getInt(aIndexMap[0]);
            adId = aCursor.getString(aIndexMap[1]);
            creativeId = aCursor.getString(aIndexMap[2]);
            sequence = aCursor.getInt(aIndexMap[3]);
            skipOffset = aCursor.getString(aIndexMap[4]);
            mediaId = aCursor.getString(aIndexMap[5]);
            duration = aCursor.getString(aIndexMap[6]);
            durationSeconds = aCursor.getInt(aIndexMap[7]);
            mediaFileId = aCursor.getInt(aIndexMap[8]);
            delivery = aCursor.getString(aIndexMap[9]);
            mediaType =  aCursor.getString(aIndexMap[10]);
            width = aCursor.getInt(aIndexMap[11]);
            height = aCursor.getInt(aIndexMap[12]);
            // The stored integer is read as true only when it equals 1.
            scalable = aCursor.getInt(aIndexMap[13]) == 1;
            trackingEvents = new ArrayList<>();
            Cursor cacheCursor = null;
            try {
                // Looks up the cached media file by its row id, taken from the creative's mfid
                // column.
                cacheCursor = aResolver.query(AdVideoCache.Columns.CONTENT_URI(aAuthority),AdVideoCache.DEFAULT_PROJECTION,"_id=?",new String [] {Integer.toString(mediaFileId)}, null);
                // Only the first matching cache row is used.
                if (cacheCursor != null && cacheCursor.moveToFirst()) {
                    mediaFile = new VirtuosoAdMediaFile(cacheCursor);
                }
            }
            finally {
                if (cacheCursor != null) cacheCursor.close();
            }
        }

        /**
         * Slot order here is the contract with the cursor constructor and with getContentValues'
         * column names.
         */
        public static int [] getCursorIndexMap(final Cursor aCursor) {
            int [] map = new int[14];
            map[0] = aCursor.getColumnIndex("_id");
            map[1] = aCursor.getColumnIndex("adid");
            map[2] = aCursor.getColumnIndex("creativeid");
            map[3] = aCursor.getColumnIndex("seq");
            map[4] = aCursor.getColumnIndex("skip");
            map[5] = aCursor.getColumnIndex("mediaid");
            map[6] = aCursor.getColumnIndex("duration");
            map[7] = aCursor.getColumnIndex("duration_sec");
            map[8] = aCursor.getColumnIndex("mfid");
            map[9] = aCursor.getColumnIndex("delivery");
            map[10] = aCursor.getColumnIndex("type");
            map[11] = aCursor.getColumnIndex("width");
            map[12] = aCursor.getColumnIndex("height");
            map[13] = aCursor.getColumnIndex("scalable");
            return map;
        }

        public VirtuosoAdMediaFile getMediaFile() {
            return mediaFile;
        }

        /**
         * Sets the media file and its VAST attributes together; mediaFileId is set separately
         * through setMediaFileId.
         */
        protected void setMediaFile(final VirtuosoAdMediaFile aMediaFile, final String aMediaId, final String aDelivery, final String aType, final int aWidth, final int aHeight, final boolean aScalable) {
            mediaFile = aMediaFile;
            mediaId = aMediaId;
            delivery = aDelivery;
            mediaType = aType;
            width = aWidth;
            height = aHeight;
            scalable = aScalable;

        }
        /**
         * Create an ad creative.
         * @param aAdId The ad id.
         * @param aCreativeId The creative id. Optional.
         * @param aSequence The sequence.
         * @param aSkipOffset The skipover duration.
         * @param aDuration The time format duration.
         * @param aSeconds The duration in seconds.
         */
        public VirtuosoAdCreative(final String aAdId, final String aCreativeId, final int aSequence, final String aSkipOffset, final String aDuration, final int aSeconds) {
            // The media fields stay at their defaults until setMediaFile is called.
            dbId = -1;
            adId = aAdId;
            creativeId = aCreativeId;
            sequence = aSequence;
            skipOffset = aSkipOffset;
            duration = aDuration;
            durationSeconds = aSeconds;
            trackingEvents = new ArrayList<VirtuosoAdTracking>();
        }

        protected int getDbId() {
            return dbId;
        }

        protected void setDbId(final int aId) {
            dbId = aId;
        }

        protected void setMediaFileId(final int aId) {
            mediaFileId = aId;
        }

        @Override
        public String getCreativeId() {
            return creativeId;
        }

        @Override
        public double getDuration() {
            // Returns the stored whole seconds, not a parse of the duration string.
            return durationSeconds;
        }

        @Override
        public boolean isSkippable() {
            // Any non-empty skip offset counts as skippable, even one getSkipTimeOffset cannot
            // parse.
            return !TextUtils.isEmpty(skipOffset);
        }

        /**
         * Parses an "hh:mm:ss" offset into seconds; an empty offset or one without exactly three
         * colon-separated parts gives -1. Example: "00:01:30.5" gives 0*3600 + 1*60 + 30.5 = 90.5,
         * while "30" gives -1.
         */
        @Override
        public double getSkipTimeOffset() {
            if (TextUtils.isEmpty(skipOffset))
                return -1;
            else {
                double toReturn = 0;
                // Weights for hours, minutes and seconds, in the same order as the split parts.
                int [] multiplier = new int[] {3600,60,1};
                String [] ticks = skipOffset.split(":");
                if (ticks.length == 3) {
                    for(int i=0; i<3; i++) {
                        try {
                            // Each part is parsed as a double, so fractional seconds such as
                            // "05.25" are kept.
                            double tick = Double.parseDouble(ticks[i]);
                            toReturn += (tick * multiplier[i]);
                        }
                        catch (NumberFormatException e)
                        {
                            // A part that fails to parse is logged and adds nothing, so "00:xx:10"
                            // yields 10 rather than -1.
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("Could not parse time from " + ticks[i]);
                        }
                    }
                }
                else {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Could not parse duration " + skipOffset);
                    }
                    // Wrong part counts, such as "1:30", return -1 like an empty offset.
                    toReturn = -1;
                }
                return toReturn;
            }
        }

        @Override
        public String getFilePath() {
            // Null when there is no media file, or when the media file itself has no path.
            String location = null;
            if (mediaFile != null) {
                location = mediaFile.getFilePath();
            }
            return location;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {return width;}

        @Override
        public String getContentType() {
            return mediaType;
        }

        public void addTrackingEvent(final VirtuosoAdTracking aEvent) {
            trackingEvents.add(aEvent);
        }

        public ArrayList<VirtuosoAdTracking> getTrackingEvents() {
            return trackingEvents;
        }

        protected void setTrackingEvents(final ArrayList<VirtuosoAdTracking> aEvents) {
            trackingEvents = aEvents;
        }

        /**
         * No _id column is written here, unlike the impression and tracking rows.
         */
        protected ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            values.put("adid",adId);
            values.put("creativeid",creativeId);
            values.put("seq",sequence);
            values.put("skip",skipOffset);
            values.put("mediaid",mediaId);
            values.put("duration",duration);
            values.put("duration_sec",durationSeconds);
            values.put("mfid",mediaFileId);
            values.put("delivery",delivery);
            values.put("type",mediaType);
            values.put("width",width);
            values.put("height",height);
            // Stored through ContentValues' boolean overload; the cursor constructor reads it back
            // as an integer equal to 1.
            values.put("scalable",scalable);
            return values;
        }

        public void generateVastXML(final Document aDocument, final Element aParent, final String aProxyBaseUri) {
            Element creative = aDocument.createElement("Creative");
            // id and sequence are optional: a null id or a sequence of 0 or less leaves the
            // attribute out.
            if (creativeId != null) {
                creative.setAttribute("id",creativeId);
            }
            if (sequence > 0) {
                creative.setAttribute("sequence",Integer.toString(sequence));
            }
            Element linear = aDocument.createElement("Linear");
            creative.appendChild(linear);
            if (!TextUtils.isEmpty(skipOffset))
                linear.setAttribute("skipoffset",skipOffset);
            Element duration = aDocument.createElement("Duration");
            // this.duration is needed because the local element variable shadows the duration
            // field.
            duration.appendChild(aDocument.createTextNode(this.duration));
            linear.appendChild(duration);
            // TrackingEvents is emitted only when at least one event exists.
            if (trackingEvents.size() > 0) {
                Element trackingEvents = aDocument.createElement("TrackingEvents");
                linear.appendChild(trackingEvents);
                for(VirtuosoAdTracking adTracking:this.trackingEvents) {
                    Element tracker = aDocument.createElement("Tracking");
                    tracker.setAttribute("event",adTracking.getName());
                    String offset = adTracking.getOffset();
                    if (!TextUtils.isEmpty(offset))
                        tracker.setAttribute("offset",adTracking.getOffset());
                    // The event's original URI is replaced by the proxy tracking path keyed by its
                    // database id.
                    tracker.appendChild(aDocument.createTextNode(adTracking.buildTrackingUri(aProxyBaseUri)));
                    trackingEvents.appendChild(tracker);
                }
            }
            Element mediaFiles = aDocument.createElement("MediaFiles");
            // Exactly one MediaFile is written per creative, with attributes taken from the
            // creative's own fields.
            Element mediaFile = aDocument.createElement("MediaFile");
            if (!TextUtils.isEmpty(mediaId)){
                mediaFile.setAttribute("id",mediaId);
            }
            mediaFile.setAttribute("delivery",delivery);
            mediaFile.setAttribute("type",mediaType);
            mediaFile.setAttribute("width",Integer.toString(width));
            mediaFile.setAttribute("height",Integer.toString(height));
            mediaFile.setAttribute("scalable",Boolean.toString(scalable));
            String location = null;
            // status 10: the media file is fully downloaded, so the local copy is used
            if (this.mediaFile != null && this.mediaFile.getDownloadStatus() == 10) {
                location = this.mediaFile.getFilePath();
            }
            // Falls back to the remote asset URL when the file is not fully downloaded or has no
            // local path.
            if (location == null && this.mediaFile != null) {
                location = this.mediaFile.getAssetURL();
            }
            // With no media file at all, MediaFile is written with attributes but no location
            // text.
            if (location != null)
                mediaFile.appendChild(aDocument.createTextNode(location));
            mediaFiles.appendChild(mediaFile);
            linear.appendChild(mediaFiles);
            aParent.appendChild(creative);
        }
    }

    /**
     * A class representing a tracker tracking event
     */
    public static class VirtuosoAdTracking
    {
        /**
         * -1 until stored; it is the id embedded in the proxy tracking URL.
         */
        private int dbId;
        private String adId;
        private String uri;
        private String eventName;
        private int type;
        private String offset;
        private String creativeId;

        protected VirtuosoAdTracking(final String aAdId, final String aUri, final String aEventName, final int aType, final String aOffset, final String aCreativeId) {
            dbId = -1;
            adId = aAdId;
            uri = aUri;
            eventName = aEventName;
            type = aType;
            offset = aOffset;
            creativeId = aCreativeId;

        }
        /**
         * Expects a map built by VirtuosoAdTracking.getCursorIndexMap on the same cursor, as
         * refreshChildren does.
         */
        public VirtuosoAdTracking(final Cursor aCursor, final int [] aIndexMap) {
            dbId = aCursor.getInt(aIndexMap[0]);
            adId = aCursor.getString(aIndexMap[1]);
            uri = aCursor.getString(aIndexMap[2]);
            eventName = aCursor.getString(aIndexMap[3]);
            type = aCursor.getInt(aIndexMap[4]);
            offset = aCursor.getString(aIndexMap[5]);
            creativeId = aCursor.getString(aIndexMap[6]);
        }

        /**
         * Seven slots, in the order the cursor constructor reads them.
         */
        public static int [] getCursorIndexMap(final Cursor aCursor) {
            int [] map = new int [7];
            map[0] = aCursor.getColumnIndex("_id");
            map[1] = aCursor.getColumnIndex("adid");
            map[2] = aCursor.getColumnIndex("url");
            map[3] = aCursor.getColumnIndex("name");
            map[4] = aCursor.getColumnIndex("type");
            map[5] = aCursor.getColumnIndex("videoOffset");
            map[6] = aCursor.getColumnIndex("creativeid");
            return map;
        }

        /**
         * Example: proxy P and dbId 12 give P + "ads/adtracking/12".
         */
        private String buildTrackingUri(final String aBaseProxyUri) {
            return aBaseProxyUri + TRACKING_BASE_URI_PATH + TRACKING_PATH + "/" + dbId;
        }

        /**
         * Internal use only. Get's the db id.
         * @return The db id.
         */
        protected int getDbId() {
            return dbId;
        }

        /**
         * Internal use only. Sets the db id.
         * @param aId The db id.
         */
        protected void setDbId(final int aId) {
            dbId = aId;
        }

        /**
         * Get the name of the event.
         * @return The event name.
         */
        public String getName() {return eventName;}

        /**
         * The uri for the tracking event. Note that this will be the original uri, not that used to access the proxy.
         * @return The uri
         */
        public String getUri() {
            return uri;
        }

        /**
         * The offset time for the tracking event.
         * @return The offset time (format is per VAST spec).
         */
        public String getOffset() {
            return offset;
        }

        /**
         * Get the creative id that the tracker will be associated with.
         * @return The creative id.
         */
        protected String getCreativeId() { return creativeId; }

        protected void setUri(final String aUri) {
            uri = aUri;
        }

        protected void setOffset(final String aOffset) {
            offset = aOffset;
        }
        public ContentValues getContentValues() {
            ContentValues values = new ContentValues();
            // As with impressions, _id is written only for stored rows; the type is kept as given
            // rather than fixed.
            if (dbId > 0) values.put("_id",dbId);
            values.put("adid",adId);
            values.put("url",uri);
            values.put("name",eventName);
            values.put("type",type);
            values.put("videoOffset",offset);
            values.put("creativeid",creativeId);
            return values;
        }
    }
}
