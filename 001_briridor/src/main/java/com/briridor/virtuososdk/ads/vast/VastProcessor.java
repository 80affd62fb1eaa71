package com.briridor.virtuososdk.ads.vast;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.VirtuosoAdScheduling;
import com.briridor.virtuososdk.ads.vast.parser.VAST;
import com.briridor.virtuososdk.ads.vast.parser.VMAP;
import com.briridor.virtuososdk.ads.vast.parser.VMAPParser;
import com.briridor.virtuososdk.ads.vast.parser.VastAd;
import com.briridor.virtuososdk.ads.vast.parser.VastParserException;
import com.briridor.virtuososdk.client.ads.IVideoAd;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.database.impl.provider.AdCreativeSlot;
import com.briridor.virtuososdk.database.impl.provider.AdTrackingBeacon;
import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.FileUtilities;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Parses a VAST or VMAP url and stores the adverts, creatives, media and tracking for an asset
 * through the content provider. Rows that are already stored are reused where they match.
 */
public class VastProcessor {

    /**
     * Observe the events from the vast processor
     */
    public interface VastParserObserver
    {
        /**
         *  Called when the VAST document is processed and at least one ad was stored
         * @param url the url that was parsed
         * @param asset the asset that was parsed
         * @param videoAds an array of processed ad video objects
         */
        void onVastParseComplete(URL url, IEngVAsset asset, List<IVideoAd> videoAds);

        /**
         * Called to indicate an error processing the VAST document
         * @param errorCode the error code
         * @param errorMessage text describing the error
         * @param asset the downloadable describing the vast document
         */
        void onError(int errorCode, String errorMessage, IEngVAsset asset);
    }

    /**
     * parses the provided vast url for ads
     * @param url a URL object containing the VAST
     * @param asset the downloadable where the vast info will be associated to
     * @param aObserver the observer for the vast events
     */
    public void parseAdsForAsset(URL url, IEngVAsset asset, VastParserObserver aObserver)
    {
        // Both arguments are checked only on this asynchronous path.
        if ( aObserver == null) {
            throw new IllegalArgumentException("Missing observer");
        }
        if ( url == null ) {
            throw new IllegalArgumentException("Missing url");
        }
        // When run as an AsyncTask, the observer is called on the main thread from onPostExecute
        // or onCancelled.
        AsyncTask<URL, Void, List<IVideoAd>> task = new VastParseTask(CommonUtil.getApplicationContext(), asset, aObserver);
        task.execute(url);
    }

    /**
     * parses the provided vast url for ads
     * @param url a URL object containing the VAST
     * @param asset the downloadable where the vast info will be associated to
     * @param aObserver the observer for the vast events
     */
    public void parseAdsForAssetSynchronous(URL url, IEngVAsset asset, VastParserObserver aObserver)
    {
        // Runs both halves of the task on the calling thread, so the observer is called before
        // this returns. IO and parse failures are reported through onPostExecute with codes 2 and
        // 3. Anything else thrown ends up here as code 4.
        VastParseTask task = new VastParseTask(CommonUtil.getApplicationContext(), asset, aObserver);
        try {
            List<IVideoAd> result = task.doInBackground(url);
            task.onPostExecute(result);
        }
        catch(Exception e) {
            // we aren't going to worry about exception _during_ parsing. We just catch
            // whatever we can and pass them to the observer
            aObserver.onError(4, e.getMessage(), asset);
        }
    }

    /**
     * The downloadable task which parses the VAST document and creates the asociated download asset objects,
     * and links the ad objects to the downloadable
     */
    private class VastParseTask extends AsyncTask<URL, Void, List<IVideoAd> >
    {
        private Context context;
        ContentResolver resolver;
        String authority;
        private IEngVAsset asset;
        private VastParserObserver observer;
        private int errorCode = 0;
        private String errorMessage;
        private URL url;

        public VastParseTask(Context ctx, IEngVAsset asset, VastParserObserver aObserver)
        {
            this.context = ctx;
            this.resolver = ctx.getContentResolver();
            this.authority = CommonUtil.getAuthority(this.context);
            this.asset = asset;
            this.observer = aObserver;
        }

        private void clearInactiveAds(IEngVAsset asset)
        {
            ContentValues values = new ContentValues();
            values.put("inactive", 1);
            values.put("modifyTime", System.currentTimeMillis());
            // Every active advert for the asset is marked inactive, with a modify time, ahead of
            // reprocessing.
            resolver.update(Advert.Columns.CONTENT_URI(authority), values, "assetid=? AND inactive=0", new String[]{Integer.toString(asset.getId())});
        }

        private void processVast(VAST document, IEngVAsset asset, VirtuosoAdScheduling schedule, List<IVideoAd> retAds )
        {
            for (VastAd ad : document.ads ) {
                VirtuosoVideoAd converted = buildAd(ad, asset.getId(), schedule);
                if (converted != null) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.d("Ad definition processed and stored for asset " + asset.getAssetId());
                    }
                    retAds.add(converted);
                }
            }
        }

        private VirtuosoVideoAd buildAd(VastAd ad, int assetId, VirtuosoAdScheduling schedule) {
            VirtuosoVideoAd videoAd = null;
            // Only inline ads are built. A wrapper, or an ad with neither wrapper nor inline,
            // gives null.
            if (ad.wrapper != null ) {
                // wrapper ads are not supported
                CnCLogger.Log.w( "Vast Wrapper currently unsupported");
            } else if (ad.inLine != null) {
                // may not have an ID - up to us to assign one in that case.
                // we will use the title hashcode as the ID
                if (ad.adId == null) {
                    if (ad.inLine.adTitle == null) {
                        CnCLogger.Log.w("Vast Ad definition missing adId and inLine title. Cannot store.");
                        return null;
                    }
                    // Generated id is the asset id followed by the title hash. For example, asset
                    // 12 with a hash of -345 gives "12-345".
                    ad.adId = Integer.toString(assetId) + Integer.toString(ad.inLine.adTitle.hashCode());
                }
                // make the ad id unique per ad break, or else per ad source
                if (schedule != null) {
                    // The suffix is added before the lookup, so the same VAST ad in two breaks
                    // becomes two separate rows. For example, "ad7" in break "pre" becomes
                    // "ad7pre". The parsed VastAd is changed in place, and every child row below
                    // is keyed by this id.
                    if (schedule.getBreakId() != null)
                        ad.adId += schedule.getBreakId();
                    else if (schedule.getAdSourceId() != null) {
                        ad.adId += schedule.getAdSourceId();
                    }
                }
                VirtuosoVideoAd retAd = null;
                Cursor c = null;
                try {
                    String[] args = new String[3];
                    args[0] = ad.adId;
                    args[1] = Integer.toString(assetId);
                    args[2] = Integer.toString(ad.sequence);
                    // A stored advert is matched on its final id (after any break or source
                    // suffix), the asset and the VAST sequence. The query ignores the inactive
                    // flag, so rows that clearInactiveAds has just marked inactive can still be
                    // matched and reused here.
                    c = resolver.query(Advert.Columns.CONTENT_URI(authority), Advert.DEFAULT_PROJECTION, "adid=? AND assetid=? AND seq=?", args, null);
                    if (null != c && c.getCount() > 0) {
                        c.moveToFirst();
                        retAd = new VirtuosoVideoAd(c);
                    }
                    else {
                        retAd = new VirtuosoVideoAd(ad.adId,
                                assetId,
                                ad.sequence,
                                ad.adSystem,
                                ad.inLine.adTitle,
                                ad.inLine.description,
                                ad.inLine.error,
                                url.toString()
                        );
                        retAd.refreshChildren();
                    }
                }
                finally {
                    if ((c != null) && !c.isClosed()) {
                        c.close();
                    }
                }
                retAd.setAdScheduling(schedule);
                // now the child elements on retAd may not match the existing ads on the db (or vice versa)
                // so we have to investigate each of the linked elements - impressions, creative and media
                //
                // 1) impressions
                // matched on ID or url
                ArrayList<VirtuosoVideoAd.VirtuosoAdImpression> existingImpressions = retAd.getImpressions();
                ArrayList<VirtuosoVideoAd.VirtuosoAdImpression> finalImpressions = new ArrayList<>();
                for (VastAd.Impression impression : ad.inLine.impressions) {
                    boolean found = false;
                    if (existingImpressions != null && existingImpressions.size() > 0) {
                        // Break straight after the remove: removing from the list being iterated
                        // and then continuing the loop would throw
                        // ConcurrentModificationException. Each stored impression can therefore be
                        // reused at most once, and whatever is left in existingImpressions is
                        // deleted further down.
                        for (VirtuosoVideoAd.VirtuosoAdImpression  innerImpression : existingImpressions) {
                            // An impression matches on a non-empty id, otherwise on its url, both
                            // ignoring case.
                            if ((!TextUtils.isEmpty(impression.id) && impression.id.equalsIgnoreCase(innerImpression.getId())) ||
                                (impression.url.equalsIgnoreCase(innerImpression.getUri()))) {
                                found = true;
                                // existing, found a match so re-use in final set.
                                existingImpressions.remove(innerImpression);
                                finalImpressions.add(innerImpression);
                                break;
                            }
                        }
                    }
                    if (!found) {
                        // new, no match so create
                        VirtuosoVideoAd.VirtuosoAdImpression newImpression = new VirtuosoVideoAd.VirtuosoAdImpression(impression.url,impression.id,ad.adId);
                        finalImpressions.add(newImpression);
                    }
                }
                // put the final impressions into the ad
                retAd.setImpressions(finalImpressions);

                // 2. Creatives
                // Currently we only handle linear ads. Existing creatives are matched on ID,
                // otherwise new creatives are created. Creatives without a suitable media file are skipped.
                // If no creatives remain at the end then the Ad is abandoned.
                List<VirtuosoVideoAd.VirtuosoAdCreative> existingCreatives = retAd.getInternalCreatives();
                ArrayList<VirtuosoVideoAd.VirtuosoAdCreative> finalCreatives = new ArrayList<VirtuosoVideoAd.VirtuosoAdCreative>();
                ArrayList<VirtuosoVideoAd.VirtuosoAdTracking> orphanedTracking = new ArrayList<VirtuosoVideoAd.VirtuosoAdTracking>();
                int counter = 0;
                for (VastAd.Creative creative : ad.inLine.creatives ) {
                    if (null == creative.linear) {
                        CnCLogger.Log.w("Only supporting linear ads, skipping creative: " + creative.id + " for ad id: " + creative.adId);
                        continue;
                    }

                    String creativeId = creative.id;
                    if (null == creativeId)
                        creativeId = ad.adId + "-" + counter;

                    VirtuosoVideoAd.VirtuosoAdCreative current = null;
                    if (existingCreatives != null) {
                        for (VirtuosoVideoAd.VirtuosoAdCreative innerCreative : existingCreatives ) {
                            // Creatives match on id, ignoring case. A matched creative is taken
                            // out of existingCreatives, so whatever remains there is deleted
                            // before the writes below.
                            if (innerCreative.getCreativeId().equalsIgnoreCase(creativeId)) {
                                // matched on id.
                                current = innerCreative;
                                finalCreatives.add(innerCreative);
                                existingCreatives.remove(innerCreative);
                                break;
                            }
                        }
                    }
                    if ( current == null) {
                        current = new VirtuosoVideoAd.VirtuosoAdCreative(ad.adId,
                                creativeId,
                                creative.sequence,
                                creative.linear.skipoffset,
                                creative.linear.durationString,
                                creative.linear.durationSeconds);
                        finalCreatives.add(current);
                    }
                    // pick the best media file from the VAST, then match that file against any previously
                    // recorded versions (same asset url). If we have none then we record new.
                    VastAd.Linear.MediaFile picked = pickBestMediaFile(creative.linear.mediaFiles);
                    if ( null == picked) {
                        CnCLogger.Log.w( "Found no suitable linear media file, removing from set of creatives");
                        // The creative is dropped from the final set. It was already taken out of
                        // existingCreatives if it matched a stored one.
                        finalCreatives.remove(current);
                        continue;
                    }
                    VirtuosoAdMediaFile file = getOrCreateMediaFile(ad.adId, picked);
                    if ( null != file) {
                        current.setMediaFile(
                                file,
                                picked.id,
                                picked.delivery,
                                picked.type,
                                picked.width,
                                picked.height,
                                picked.scalable
                        );
                    }
                    // and for linear we have simple tracking events associated to the creative, matched on event name.
                    List<VirtuosoVideoAd.VirtuosoAdTracking> existingTracking = current.getTrackingEvents();
                    ArrayList<VirtuosoVideoAd.VirtuosoAdTracking> finalTracking = new ArrayList<VirtuosoVideoAd.VirtuosoAdTracking>();
                    for (VastAd.Tracking tracking : creative.linear.trackingEvents ) {
                        VirtuosoVideoAd.VirtuosoAdTracking track = null;
                        // getTrackingEvents must not return null here.
                        if (existingTracking.size() > 0) {
                            for (VirtuosoVideoAd.VirtuosoAdTracking innerTrack : existingTracking) {
                                // Tracking is matched on event name, case sensitive, unlike the
                                // case-insensitive match for impressions and creatives. A matched
                                // event takes the new url and offset.
                                if (innerTrack.getName().contentEquals(tracking.event)) {
                                    // existing tracking event, update uri
                                    track = innerTrack;
                                    innerTrack.setUri(tracking.url);
                                    innerTrack.setOffset(tracking.offset);
                                    existingTracking.remove(innerTrack);
                                    finalTracking.add(innerTrack);
                                    break;
                                }
                            }
                        }
                        if (track == null) {
                            // new tracking event
                            track = new VirtuosoVideoAd.VirtuosoAdTracking(ad.adId, tracking.url, tracking.event, 0, tracking.offset, current.getCreativeId());
                            finalTracking.add(track);
                        }
                    }

                    current.setTrackingEvents(finalTracking);
                    // existing tracking left unmatched is now 'orphaned'
                    orphanedTracking.addAll(existingTracking);
                    // The counter only advances for creatives that get this far, so skipped
                    // non-linear creatives and creatives without media use no index. With a
                    // linear, a non-linear and a linear creative, all without ids, the generated
                    // ids are "ad7-0" and "ad7-1".
                    counter++;
                }


                retAd.setCreatives(finalCreatives);
                // If there are no creatives, then we should not write this element
                if (retAd.getInternalCreatives().size() == 0) {
                    CnCLogger.Log.w("Not adding advert - no suitable creative elements: " + retAd.getAdId());
                    return null;
                }

                // Now we have the entire ad built, need to write it.
                // if the id is not set on the ad, then it is a new advert to be inserted.
                if (retAd.getId() < 0) {
                    Uri uri = resolver.insert(Advert.Columns.CONTENT_URI(authority),retAd.getContentValues());
                    if ( null != uri) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("insert " + uri);
                        }
                        // The new row id is the second path segment of the returned URI, so
                        // ".../<table>/42" gives 42. If the insert returns null, the id stays
                        // negative and the child writes below are skipped.
                        retAd.setId(Integer.parseInt(uri.getPathSegments().get(1)));
                    }
                } else {
                    // otherwise update it
                    retAd.updateModifyTime();
                    // An updated advert gets a fresh modify time and its default refresh time
                    // recalculated.
                    retAd.updateRefreshTime(retAd.calculateDefaultRefreshTime());
                    if ( resolver.update(ContentUris.withAppendedId(Advert.Columns.CONTENT_URI(authority), retAd.getId()), retAd.getContentValues(),null,null) <= 0 ) {
                        CnCLogger.Log.w( "Could not update advert details");
                    }
                }
                // Impressions, creatives, media and tracking are only written once the advert has
                // a positive row id.
                if ( retAd.getId() > 0) {
                    // Write impressions - delete the unmatched existing ones, then update or insert the rest
                    if (null != existingImpressions && existingImpressions.size() > 0) {
                        // delete existing impressions
                        for (VirtuosoVideoAd.VirtuosoAdImpression existing : existingImpressions) {
                            // Unmatched stored impressions are deleted before the remaining ones
                            // are updated or inserted.
                            resolver.delete(AdTrackingBeacon.Columns.CONTENT_URI(authority), "_id=?", new String[]{Integer.toString(existing.getDbId())});
                        }
                    }
                    for (VirtuosoVideoAd.VirtuosoAdImpression impr : retAd.getImpressions()) {
                        // already stored, so we can update.
                        if (impr.getDbId() >= 0) {
                            resolver.update(ContentUris.withAppendedId(AdTrackingBeacon.Columns.CONTENT_URI(authority), impr.getDbId()), impr.getContentValues(), null, null);
                        } else {
                            // otherwise it is a match to nothing and requires insert
                            Uri uri = resolver.insert(AdTrackingBeacon.Columns.CONTENT_URI(authority), impr.getContentValues());
                            if (null != uri) {
                                impr.setDbId(Integer.parseInt(uri.getPathSegments().get(1)));
                            }
                        }
                    }


                    // creatives: delete orphaned creatives, then write the media file, the creative
                    // and its tracking events for each remaining creative
                    if (null != existingCreatives && existingCreatives.size() > 0) {
                        // delete orphaned creatives
                        for (VirtuosoVideoAd.VirtuosoAdCreative existing : existingCreatives) {
                            resolver.delete(ContentUris.withAppendedId(AdCreativeSlot.Columns.CONTENT_URI(authority), existing.getDbId()), null, null);
                        }
                    }
                    for (VirtuosoVideoAd.VirtuosoAdTracking orphan : orphanedTracking) {
                        resolver.delete(ContentUris.withAppendedId(AdTrackingBeacon.Columns.CONTENT_URI(authority), orphan.getDbId()), null, null);
                    }
                    for (VirtuosoVideoAd.VirtuosoAdCreative creat : retAd.getInternalCreatives()) {
                        VirtuosoAdMediaFile video = creat.getMediaFile();
                        if (video != null) {
                            // media file already stored, reuse it
                            if ( video.getId() > 0) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d( "Media file already created for creative " + creat.getCreativeId() + " - not recreating");
                                }
                                // Only the statuses listed are reset to 1, the same status a newly
                                // created media file starts with. Any other status is left alone.
                                switch (video.getDownloadStatus()) {
                                    case 0:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 7:
                                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                            CnCLogger.Log.d( "Existing media file in failure state. Retrying download");
                                        }
                                        // the existing media has failed, so request it again.
                                        video.setDownloadStatus(1);
                                        resolver.update(ContentUris.withAppendedId(AdVideoCache.Columns.CONTENT_URI(authority), video.getId()), video.getContentValues(), null, null);
                                        break;
                                    default:
                                        // no changes to state
                                        break;
                                }
                            }
                            else {
                                Uri uri = resolver.insert(AdVideoCache.Columns.CONTENT_URI(authority), video.getContentValues());
                                if ( null != uri) {
                                    video.setId(Integer.parseInt(uri.getPathSegments().get(1)));
                                }
                            }
                            // Set after the media insert so that a new creative row carries the
                            // media row id just assigned.
                            creat.setMediaFileId(video.getId());
                            // the creative is then either a row update or an insert
                            if ( creat.getDbId() > 0) {
                                resolver.update(ContentUris.withAppendedId(AdCreativeSlot.Columns.CONTENT_URI(authority), creat.getDbId()), creat.getContentValues(),null,null);
                            }
                            else
                            {
                                resolver.insert(AdCreativeSlot.Columns.CONTENT_URI(authority), creat.getContentValues());
                            }
                            // and tracking events
                            Uri eventUri = AdTrackingBeacon.Columns.CONTENT_URI(authority);
                            for (VirtuosoVideoAd.VirtuosoAdTracking track : creat.getTrackingEvents()) {
                                if (track.getDbId() > 0) {
                                    resolver.update(ContentUris.withAppendedId(eventUri, track.getDbId()), track.getContentValues(),null, null);
                                }
                                else {
                                    Uri uri = resolver.insert(eventUri,track.getContentValues());
                                    if (null != uri) {
                                        track.setDbId(Integer.parseInt(uri.getPathSegments().get(1)));
                                    }
                                }
                            }
                        }
                        else {
                            CnCLogger.Log.w("Cannot create creative for ad " + ad.adId + ", creative " + creat.getCreativeId() + " - missing media");
                        }
                    }
                }
                return retAd;
            }
          return videoAd;
        }
        /**
         * Sorts the files by width, then height, then bitrate, largest first, and picks the first one.
         * @return the media file or null if the list is empty
         */
        private VastAd.Linear.MediaFile pickBestMediaFile(List<VastAd.Linear.MediaFile> files)
        {
            VastAd.Linear.MediaFile target = null;
            if ( files.size() > 0) {
                // Sorts the caller's list in place. A list that is already empty gives null.
                Collections.sort(files, new MediaFileComparator() );
                target = files.get(0);
            }
            return target;
        }

        private class MediaFileComparator implements Comparator {

            public int compareMediaFiles(VastAd.Linear.MediaFile o1, VastAd.Linear.MediaFile o2) {
                // Largest first: 1280x720 beats 640x360. At equal width and height, the higher
                // bitrate wins.
                int diff = o2.width - o1.width;

                if ( diff == 0 ) {
                    diff = o2.height - o1.height;

                    if ( diff == 0 ) {
                        diff = o2.bitrate - o1.bitrate;
                    }
                }

                return diff;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareMediaFiles((VastAd.Linear.MediaFile) o1, (VastAd.Linear.MediaFile) o2);
            }
        }


        private VirtuosoAdMediaFile getOrCreateMediaFile(String adId, VastAd.Linear.MediaFile source) {
            VirtuosoAdMediaFile existing = null;
            VirtuosoDIAssetHelper helper = CommonUtil.getDIAssetHelper();
            String authority = helper.getAuthority();
            Cursor c = null;
            try {
                // Media is matched on its asset url alone, across all adverts, so two ads that use
                // the same file share one cache row. This uses the authority from the DI helper
                // rather than the task's own field.
                c = resolver.query(AdVideoCache.Columns.CONTENT_URI(authority), AdVideoCache.DEFAULT_PROJECTION, "assetUrl=?", new String[]{source.url}, null);
                if (null != c && c.getCount() > 0) {
                    if (c.moveToFirst()){
                        existing = new VirtuosoAdMediaFile(c);
                    }
                }
            }
            finally {
                if ((c != null) && !c.isClosed()) {
                    c.close();
                }
            }
            if ( null == existing) {
                // A new media id is the ad id followed by the VAST media file id, for example
                // "ad7" and "m1" give "ad7m1". A new file gets its disk path and status 1 here. An
                // existing row is returned unchanged.
                existing = new VirtuosoAdMediaFile(adId + source.id, source,"");
                // there is no existing record so must provide a new file on disk
                existing.setFilePath(FileUtilities.generateAdFilePath(existing,helper.getSettings(),helper.getRegistryInstance(),helper.getAppContext()));
                existing.setDownloadStatus(1);
            }
            return existing;

        }

        @Override
        protected void onCancelled (List<IVideoAd> result)
        {
            if (observer != null) {
                // Cancellation is reported as error 1.
                observer.onError(1, "parse was cancelled", asset);
            }
        }

        @Override
        protected void onPostExecute(List<IVideoAd> result)
        {
            if ( null == observer) {
                return;
            }
            // A recorded IO or parse error takes precedence over any partial results.
            if ( 0  != errorCode ) {
                observer.onError(errorCode, errorMessage, asset);
                return;
            }

            if ( result == null) {
                observer.onError(4, "no vast document results", asset);
                return;
            }

            // Error 3 is used both for a parse failure and for a document that produced no stored
            // ads.
            if ( result.size() > 0) {
                observer.onVastParseComplete(url, asset, result);
            }
            else {
                observer.onError(3, "No suitable results found in vast document", asset);
            }
        }

        @Override
        protected List<IVideoAd> doInBackground(URL... params) {
            // The url field must be set before processVast runs, because buildAd stores
            // url.toString() on new adverts. A null url skips everything and returns an empty
            // list, which onPostExecute reports as error 3.
            url = params[0];
            List<IVideoAd> toReturn = new ArrayList<>();
            if (url != null) {
                try {
                    // This may throw an IOException - any call site must implement a try catch block
                    HttpURLConnection conn = CommonUtil.Parser.getConnection(url);
                    VMAP vmap = parser.parse(new InputStreamReader(conn.getInputStream()));
                    if (null != vmap.singleVAST) {
                        VAST vast = vmap.singleVAST;
                        if (null != vast.ads && vast.ads.size() > 0) {
                            // mark all currently active ads as inactive
                            clearInactiveAds(asset);
                        }
                        processVast(vast,asset,null, toReturn);
                    } else {
                        // for vmap we check if there are any ads at all.
                        // if so, only clear the ads then
                        int count = 0;
                        for ( VMAP.AdBreak adBreak: vmap.adBreaks) {
                            if (adBreak.adSource.VASTAdData != null && adBreak.adSource.VASTAdData.ads != null) {
                                count += adBreak.adSource.VASTAdData.ads.size();
                            }
                        }
                        if (count > 0) {
                            clearInactiveAds(asset);
                        }
                        for (VMAP.AdBreak adBreak: vmap.adBreaks) {
                            // A break without VAST data is skipped. The loop assumes every break
                            // has an adSource.
                            if ( adBreak.adSource.VASTAdData == null) {
                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                    CnCLogger.Log.d("Not adding AdBreak to VMAP set, missing VAST data");
                                }
                                continue;
                            }
                            // Each break gets its own scheduling, and buildAd uses it to make ad
                            // ids unique per break.
                            VirtuosoAdScheduling scheduling = new VirtuosoAdScheduling();
                            scheduling.setTimeOffset(adBreak.timeOffset);
                            scheduling.setBreakType(adBreak.breakType);
                            scheduling.setBreakId(adBreak.breakId);
                            scheduling.setRepeatAfter(adBreak.repeatAfter);
                            scheduling.setAdSourceId(adBreak.adSource.id);
                            scheduling.setAllowMultiple(adBreak.adSource.allowMultipleAds);
                            scheduling.setFollowRedirects(adBreak.adSource.followRedirects);
                            // hold the serialised VMAP tracking on the scheduling
                            if (adBreak.trackingEvents.size() > 0) {
                                scheduling.setVmapTracking(adBreak.serialiseTracking());
                            }
                            processVast(adBreak.adSource.VASTAdData,asset,scheduling, toReturn);
                        }
                    }
                }
                catch(IOException e) {
                    errorCode = 2;
                    errorMessage = e.getMessage();
                }
                catch (VastParserException e){
                    errorCode = 3;
                    errorMessage = e.getMessage();
                }
            }
            return toReturn;
        }
    }

    /**
     * One parser instance is shared by every task this processor starts.
     */
    private VMAPParser parser = new VMAPParser();
}
