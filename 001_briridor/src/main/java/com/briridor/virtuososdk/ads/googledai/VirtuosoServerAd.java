/*
 * Maps one server-inserted ad to and from a row of the generic advert table, keeping the
 * stream-wide details (stream id, verification URL, durations, update flag) on every row so that a
 * whole package can be restored from any one row. Rows are read back through refresh, written
 * through the content values built from the base ad's fields plus these, and removed with delete.
 */
package com.briridor.virtuososdk.ads.googledai;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.briridor.virtuososdk.ads.VirtuosoBaseAd;
import com.briridor.virtuososdk.database.impl.provider.Advert;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtuosoServerAd extends VirtuosoBaseAd {

    private long startTime;
    private long duration;
    private long totalDuration;
    private long contentDuration;
    private String streamId;
    private String verificationUrl;
    private String masterManifestUrl;
    private boolean updating;

    private VirtuosoServerAd() {
        super();
    }

    /**
     * Start and duration arrive in seconds and are kept as rounded milliseconds, so 12.3456
     * becomes 12346; breakId sets the scheduling break type, not the stream id.
     */
    public VirtuosoServerAd(String identity, int seq, String system, String title, String desc, String uri, String masterUrl, String breakId, double start, double duration) {
        this();
        this.mAdId = identity;
        this.mSequence = seq;
        this.mAdSystem = system;
        this.mTitle = title;
        this.mDescription = desc;
        this.mSourceUri = uri;
        this.masterManifestUrl = masterUrl;
        mAdScheduling.setBreakType(breakId);
        this.startTime = Math.round(start * 1000);
        this.duration = Math.round(duration * 1000);
    }

    public VirtuosoServerAd(Cursor csr) {
        this();
        refresh(csr);
    }

    protected void setAssetId(int id) {
        this.mAssetId = id;
    }

    /**
     * Called on each ad just before it is persisted, so that every row carries the same
     * package-level values.
     */
    protected void setDaiDetails(String streamId, String verificationUrl, long totalDuration, long contentDuration, boolean updating) {
        this.streamId = streamId;
        this.verificationUrl = verificationUrl;
        this.totalDuration = totalDuration;
        this.contentDuration = contentDuration;
        this.updating = updating;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getDuration() {
        return this.duration;
    }

    protected String getStreamId() {
        return this.streamId;
    }

    /**
     * Returns the source URI that the uri constructor argument fills.
     */
    protected String getManifestUrl() {
        return this.mSourceUri;
    }

    protected String getMasterManifestUrl() {
        return this.masterManifestUrl;
    }

    protected String getVerificationUrl() {
        return this.verificationUrl;
    }

    protected long getTotalDuration() {
        return this.totalDuration;
    }

    protected long getContentDuration() {
        return this.contentDuration;
    }

    protected boolean isUpdating() { return this.updating; }

    @Override
    protected void refresh(Cursor csr) {
        super.refresh(csr);

        // Columns of the advert table are reused for these fields: breakId holds the stream id,
        // error the verification URL, allowMulti the updating flag (1 for true) and sourceId the
        // master manifest URL.
        this.startTime = csr.getLong(csr.getColumnIndex("startTime"));
        this.duration = csr.getLong(csr.getColumnIndex("duration"));
        this.streamId = csr.getString(csr.getColumnIndex("breakId"));
        this.verificationUrl = csr.getString(csr.getColumnIndex("error"));

        this.updating = (csr.getInt(csr.getColumnIndex("allowMulti")) == 1) ? true : false;
        this.masterManifestUrl = csr.getString(csr.getColumnIndex("sourceId"));

        // The two durations share one column, stored as a JSON object with total and content keys.
        String tOff = csr.getString(csr.getColumnIndex("timeOffset"));

        try {
            JSONObject durs = new JSONObject(tOff);
            // A missing key reads as 0; on a JSONException both durations keep their earlier
            // values and only a warning is logged.
            this.totalDuration = durs.optLong("total", 0);
            this.contentDuration = durs.optLong("content", 0);
        } catch (JSONException e) {
            CnCLogger.Log.w("Could not fetch dai document details from server ad: " + e.getMessage());
        }

    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("startTime", this.startTime);
        values.put("duration", this.duration);
        values.put("breakId", this.streamId);
        values.put("error", this.verificationUrl);
        // Written as a boolean but read back in refresh as an int compared with 1, so both sides
        // must use this column the same way.
        values.put("allowMulti", this.updating);
        values.put("sourceId", this.masterManifestUrl);
        try {
            JSONObject durs = new JSONObject();
            durs.put("total", this.totalDuration);
            durs.put("content", this.contentDuration);
            // If encoding fails, timeOffset is left out of the values rather than written empty.
            values.put("timeOffset", durs.toString());
        } catch (JSONException e) {
            CnCLogger.Log.w("Could not encode dai document details for server ad: " + e.getMessage());
        }
        return values;
    }

    protected void delete() {
        // An id above zero marks an ad that already has a row, so an ad that was never stored is
        // skipped without a provider call.
        if (this.getId() > 0) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Deleting id " +this.getId());
            }
            int ds = mContentResolver.delete(ContentUris.withAppendedId(Advert.Columns.CONTENT_URI(mAuthority), this.getId()), null, null);
            // A delete by id is expected to remove exactly one row; any other count is only
            // logged, not raised.
            if (ds != 1) {
                CnCLogger.Log.w("Deleted " + ds + " rows");
            }
        }
    }

}
