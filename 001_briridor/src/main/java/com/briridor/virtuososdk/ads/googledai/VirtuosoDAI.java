package com.briridor.virtuososdk.ads.googledai;

import android.database.Cursor;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.ads.IServerDAIPackage;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of the IServerDAIPackage interface to store and manage Server DAI Ads for a single asset.
 */
public class VirtuosoDAI implements IServerDAIPackage {

    /**
     * Ads currently in use, ordered by start time. Cue building, ad lookup and the time
     * conversions all walk this list in order.
     */
    protected ArrayList<VirtuosoServerAd> ads = new ArrayList<>();
    /**
     * Ads from a refresh still in progress. They are kept apart from the live ads until
     * completeUpdate or clearUpdatingAds.
     */
    protected ArrayList<VirtuosoServerAd> updatedAds = new ArrayList<>();
    protected ArrayList<VirtuosoCuePoint> cuePoints = new ArrayList<>();
    /**
     * Ads whose rows are removed on the next persist.
     */
    protected ArrayList<VirtuosoServerAd> toDelete = new ArrayList<>();
    protected String url;               // the source uri of the ads
    protected String manifestUrl;
    protected String streamId;
    protected long totalDuration;
    protected long contentDuration;
    private IEngVAdManager adManager = null;

    protected String verificationUrl;
    protected long refreshTime;
    protected boolean updating = false;
    private int assetId;
    private boolean automaticCueMarks = false;
    private ArrayList<VirtuosoCuePoint> unplayedCuePoints = null;

    protected VirtuosoDAI() {

    }

    /**
     * Restores a package and its ads for an asset from the rows of the ads database.
     * The package details are taken from the first row.
     *
     * @param assetId
     */
    public VirtuosoDAI(int assetId, Cursor csr, IEngVAdManager adManager, boolean isUpdating) {
        // Package-wide details are read from the first row only, because each ad row stores the
        // same copy of them.
        this();
        this.assetId = assetId;
        this.adManager = adManager;
        this.updating = isUpdating;

        VirtuosoServerAd ad = null;
        for (boolean more = csr.moveToFirst(); more; more = csr.moveToNext()) {
            VirtuosoServerAd current = new VirtuosoServerAd(csr);
            if (ad == null) {
                ad = current;
            }
            // A string read from the cursor is never this literal, so the placeholder row is
            // restored too: persist then rewrites it instead of adding another, completeUpdate
            // deletes it, and reconstructCuePoints leaves it out.
            if (current.getAdId() != "INTERNAL") {
                // The stored updating flag decides which list a row is restored into.
                if (current.isUpdating()) {
                    this.updatedAds.add(current);
                } else {
                    this.ads.add(current);
                }
            }
        }

        this.streamId = ad.getStreamId();
        this.totalDuration = ad.getTotalDuration();
        this.contentDuration = ad.getContentDuration();
        this.url = ad.getManifestUrl();
        this.manifestUrl = ad.getMasterManifestUrl();
        this.verificationUrl = ad.getVerificationUrl();
        this.refreshTime = ad.getRefreshTime();
        ad.isUpdating();
        // Cues come only from the live ads, so updating ads never affect the time mapping.
        reconstructCuePoints();
    }

    public String getUrl() {
        return this.url;
    }

    public String getMasterManifestUrl() {
        return this.manifestUrl;
    }

    public void setAssetId(int id) {
        this.assetId = id;
    }

    public List<VirtuosoServerAd> getAds() {
        return ads;
    }

    public List<VirtuosoServerAd> getUpdatingAds() {
        return updatedAds;
    }

    public long getRefreshTime() {
        return this.refreshTime;
    }

    public void setRefreshTime(long time) {
        this.refreshTime = time;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void persist() {
        // Package details live only on ad rows. A placeholder row keeps the url and manifest
        // stored when no real ads exist. It must be added first, because the refresh default below
        // reads ads.get(0).
        if (this.ads.isEmpty()) {
            // add an internal ad
            VirtuosoServerAd ad = new VirtuosoServerAd("INTERNAL", 0, "INTERNAL", "INTERNAL", "INTERNAL", this.url, this.manifestUrl, "INTERNAL", 0f, 0f);
            this.ads.add(ad);
        }

        if (this.refreshTime == 0) {  // something wrong as should default;
            CnCLogger.Log.w("Failed to parse expiry, defaulting to fixed interval");
            this.refreshTime = this.ads.get(0).calculateDefaultRefreshTime();
        }

        // delete those marked for deletion
        for (VirtuosoServerAd ad : toDelete) {
            ad.delete();
        }
        toDelete.clear();

        // Only the live ads are written here. Every row gets the same package details and refresh
        // time.
        for (VirtuosoServerAd ad : this.ads) {
            ad.setAssetId(this.assetId);
            ad.updateRefreshTime(this.refreshTime);
            ad.setDaiDetails(this.streamId, this.verificationUrl, this.totalDuration, this.contentDuration, this.updating);
            ad.persist();
        }
    }

    /**
     * The updating flag is cleared before persist, so the promoted rows are saved as non-updating.
     * On the next restore they then load into ads.
     */
    public void completeUpdate() {
        // copy ads to delete from the current ads and move the updatingAds into the main group
        toDelete.addAll(ads);
        ads.clear();
        ads.addAll(updatedAds);
        updatedAds.clear();
        this.updating = false;
        reconstructCuePoints();
        unplayedCuePoints = null;
        persist();
    }

    /**
     * The discarded updating ads are only queued here. Their rows are removed by the persist call.
     */
    public void clearUpdatingAds() {
        // copy ads to delete from the updating ads and clear
        toDelete.addAll(updatedAds);
        updatedAds.clear();
        persist();
    }

    @Override
    public long getContentDuration() {
        return this.contentDuration;
    }

    @Override
    public long getTotalDuration() {
        return this.totalDuration;
    }

    /**
     * Adjacent or overlapping ads are merged into one cue. An ad joins the current cue when it
     * starts at or before that cue's end, which relies on ads being sorted by start.
     */
    public void reconstructCuePoints() {
        cuePoints.clear();
        VirtuosoCuePoint cue = null;
        for (VirtuosoServerAd ad : this.ads) {
            // The placeholder row that persist stores when there are no real ads is no ad break.
            if ("INTERNAL".equals(ad.getAdId())) {
                continue;
            }
            long st = ad.getStartTime();
            if ((cue != null) && (st <= cue.getEndTime())) {
                cue.extendCue(st, ad.getDuration());
            } else {
                cue = new VirtuosoCuePoint(st, ad.getDuration());
                cuePoints.add(cue);
            }
        }
    }

    @Override
    public List<IServerDAICuePoint> getCuePoints() {
        ArrayList<IServerDAICuePoint> cp = new ArrayList<>();
        cp.addAll(cuePoints);
        return cp;
    }

    @Override
    public void sendMediaVerificationId(String mediaVerificationId, long currentPlaybackPosition) {
        // An empty id throws. A missing ad manager or verification URL only logs, and the playback
        // position is then not updated.
        if (!TextUtils.isEmpty(mediaVerificationId)) {
            // check we have a adManager

            if (adManager != null) {
                // verify we have a URL
                if (!TextUtils.isEmpty(this.verificationUrl)) {
                    // create the url, and submit
                    String submit = this.verificationUrl + mediaVerificationId;
                    adManager.sendTrackingResponse(submit);
                    // mark the current ad as played
                    int adId = -1;
                    // Picks the last ad that started at or before the position. An id of -1 or 0
                    // means no stored ad matched.
                    for (VirtuosoServerAd ad : ads) {
                        if (ad.getStartTime() <= currentPlaybackPosition) {
                            adId = ad.getId();
                        } else {
                            break;
                        }
                    }
                    if (adId > 0) {
                        // Remaining stream time, clamped at 0 when the position is past the end.
                        long duration = this.totalDuration - currentPlaybackPosition;
                        if (duration < 0) duration = 0;
                        AdPlayRefreshWorker.markAdPlayed(adId, this.assetId, duration);
                    } else {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("Could not find matching ad to mark played in media verification");
                        }
                    }

                    // finally set the current playback position of media
                    setMediaPlaybackPosition(currentPlaybackPosition);

                } else {
                    CnCLogger.Log.w("mediaVerificationId submitted to DAI missing verification URL");
                }
            } else {
                CnCLogger.Log.w("mediaVerificationId submitted from process without the ad manager");
            }
        } else {
            throw new IllegalArgumentException("Missing media verification id");
        }
    }

    @Override
    public void setMediaPlaybackPosition(long currentPlaybackPosition) {
        if (automaticCueMarks) {
            // now we check the cues to see if the current position is within one of those and if it is mark it played
            if (unplayedCuePoints == null) {
                unplayedCuePoints = new ArrayList<>();
                for (VirtuosoCuePoint cue : cuePoints) {
                    if (cue.isPlayed() == false) {
                        unplayedCuePoints.add(cue);
                    }
                }
            }
            Iterator<VirtuosoCuePoint> cIter = unplayedCuePoints.iterator();
            while (cIter.hasNext()) {
                VirtuosoCuePoint cue = cIter.next();
                // Only a cue containing the position, in the range start to end exclusive, is
                // marked. Cues passed over by seeking stay unplayed.
                if (currentPlaybackPosition < cue.getStartTime()) {
                    break; // we are not in a cue to end loop
                }
                if (currentPlaybackPosition < cue.getEndTime()) {
                    // we are in the current cue
                    cue.setPlayed(true);
                    // Removing while iterating is survivable only because the loop breaks right
                    // after.
                    unplayedCuePoints.remove(cue);
                    break;
                }
            }
        }
    }

    @Override
    public void useAutomaticCueMarks(boolean useAutoMarks) {
        automaticCueMarks = useAutoMarks;
    }

    @Override
    public long getStreamTimeForContentTime(long content) {
        if (cuePoints.isEmpty()) {
            return content;
        }
        long stream = 0;
        long gap;

        for (VirtuosoCuePoint cp : cuePoints) {
            gap = cp.getStartTime() - stream;
            if (gap >= content) {
                stream += content;
                content = 0; // all our content is in this gap
                break;
            }
            // if we get to here then its not in this gap
            stream += gap + cp.getDuration(); // bring stream position forward to the end of the cue
            content -= gap;  // subtract the time in the preceding gap from the content time
        }
        stream += content; // what's left will be in the final gap
        return stream;
    }

    @Override
    public long getContentTimeForStreamTime(long stream) {
        long cuebreaks = 0;
        for (VirtuosoCuePoint cp : cuePoints) {
            long st = cp.getStartTime();
            if (st >= stream) {
                break;
            }

            // we have to be either within or after this cue
            if (cp.getEndTime() <= stream) {
                cuebreaks += cp.getDuration(); // the entire cue must be in the past so add this gap
            } else {
                // we must be in the cue
                cuebreaks += stream - st;  // the cuebreak is the time elapsed since the start of the cue and now
            }
        }
        return stream - cuebreaks;
    }

    @Override
    public IServerDAICuePoint getPreviousCuePointForStreamTime(long stream) {
        // find the last cue point starting at or before the stream time
        VirtuosoCuePoint lastCP = null;
        for (VirtuosoCuePoint cp : this.cuePoints) {
            if (cp.getStartTime() > stream) {
                break;
            }
            lastCP = cp;
        }
        return lastCP;
    }
}
