package com.briridor.virtuososdk.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoDownloadEngineStatus;

/**
 * Engine status that contains information that Download Engine user should know
 */
public class VirtuosoEngineStatus implements IVirtuosoDownloadEngineStatus {

    /**
     * Typed on the interface so callers can unmarshal through IVirtuosoDownloadEngineStatus while
     * still getting this concrete class back.
     */
    public static final Creator<IVirtuosoDownloadEngineStatus> CREATOR = new Creator<IVirtuosoDownloadEngineStatus>() {
        @Override
        public VirtuosoEngineStatus createFromParcel(Parcel p) {
            return new VirtuosoEngineStatus(p);
        }

        @Override
        public VirtuosoEngineStatus[] newArray(int size) {
            return new VirtuosoEngineStatus[size];
        }
    };

    /**
     * A new instance starts with status 1 and an empty, non-null extras bundle.
     */
    private int statusCode = 1;
    private Bundle extrasBundle = new Bundle();

    public VirtuosoEngineStatus() {
    }

    public VirtuosoEngineStatus(Parcel p) {
        readFromParcel(p);
    }

    /**
     * Returns the held bundle itself, so changes made by the caller show up in later queries.
     */
    public Bundle extras() {
        return extrasBundle;
    }

    public void setStatus(int aStatus){
        statusCode = aStatus;
    }

    public void setExtras(Bundle aExtras) {
        extrasBundle = aExtras;
    }

    /**
     * Download Engine status that indicates that engine not downloading anymore because it no free space on a
     * device or it limited by a storage limit of an app.
     *
     * @return true if the failure reason is 4 (storage) or 5 (headroom)
     */
    public boolean blockedOnStorageOrHeadroom() {
        int reason = failureReason();
        return reason == 4 || reason == 5;
    }

    /**
     * Check if engine status has specified reason- MAX_DOWNLOAD_REACHED
     *
     * @return true if the failure reason is 19
     */
    public boolean blockedOnDownloadLimitReached() {
        int reason = failureReason();
        return reason == 19;
    }

    /**
     * @return maximum download size limit, or -1 if not set
     */
    public long maxDownloadSize() {
        // Extras can be null after setExtras(null) or after reading a parcel, so every accessor
        // falls back to its default.
        return extrasBundle != null ? extrasBundle.getLong("max_download_size", -1L) : -1L;
    }

    /**
     * Get information about the virtual file held in the extras
     *
     * @return the virtual file, or null if none
     */
    public IIdentifier virtuosoFile() {
        if (extrasBundle != null) {
            Parcelable assetInfo = extrasBundle.getParcelable("virtuoso_file");
            if (assetInfo != null) {
                // Throws ClassCastException if the stored Parcelable does not implement
                // IIdentifier.
                return (IIdentifier) assetInfo;
            }
        }

        return null;
    }

    /**
     * Get the failure reason code. If there is no reason, -1 is returned.
     *
     * @return the identified failure reason
     */
    public int failureReason() {
        return extrasBundle != null ? extrasBundle.getInt("failure_reason", -1) : -1;
    }

    @Override
    public int status() {
        return statusCode;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must read in the same order writeToParcel writes. The class loader lets Parcelables inside
     * the bundle, such as virtuoso_file, be unmarshalled.
     */
    protected void readFromParcel(Parcel p) {
        statusCode = p.readInt();
        extrasBundle = p.readBundle(VirtuosoEngineStatus.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel p, int flag) {
        p.writeInt(statusCode);
        p.writeBundle(extrasBundle);
    }
}
