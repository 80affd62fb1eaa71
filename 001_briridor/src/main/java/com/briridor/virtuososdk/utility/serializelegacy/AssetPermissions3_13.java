/*
 * Holds a serializable snapshot of download permission data (permission and response codes,
 * account and asset totals, per-device download counts) and answers IAssetPermission queries from
 * it. Every numeric field starts at Integer.MIN_VALUE as an unset marker, so a fresh instance
 * reports itself denied and maps to status 15. isPermitted and isDenied read only the permission
 * code, getAssetStatus reads only the response code, and friendlyName prefers the custom message.
 * The nested per-device classes supply the list entries, and deviceListToString joins their text
 * into the JSON-like output of toString.
 */
package com.briridor.virtuososdk.utility.serializelegacy;

import com.briridor.virtuososdk.client.IAssetPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Legacy 3.13 compatible serializable form of asset permissions.
 */
public final class AssetPermissions3_13  implements IAssetPermission, Serializable {

    /**
     * Fixed stream identifier; changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 6359586621815453295L;

    /**
     * Downloads per device.
     */
    public class DownloadsPerDevice implements IDownloadsPerDevice, Serializable  {

        /**
         * These are non-static inner classes, so each instance holds its enclosing
         * AssetPermissions3_13, which is serialized along with it. This constant pins the stream
         * identity as the outer one does.
         */
        private static final long serialVersionUID = -8769923656940229202L;

        protected String mDeviceId;

        protected int mTotalDownloads;

        /**
         * Example: device D1 with 3 downloads prints { "mDeviceId":"D1", "mTotalDownloads":3}.
         */
        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("{ \"mDeviceId\":\"").append(mDeviceId).append("\", \"mTotalDownloads\":")
                    .append(mTotalDownloads).append('}');
            return b.toString();
        }


        @Override
        public String getDeviceId() {
            return mDeviceId;
        }

        @Override
        public int getTotalDeviceDownloads() {
            return mTotalDownloads;
        }
    }

    /**
     * Downloads per asset device.
     */
    public class AssetDownloadsPerDevice extends DownloadsPerDevice implements IAssetDownloadsPerDevice {

        private static final long serialVersionUID = 3147918266926855465L;

        /**
         * These counts are private, so only this class's getters and toString read them, while the
         * device id and total come from the parent's protected fields.
         */
        private int currentDownloads;

        private int pendingDownloads;

        @Override
        public int getCurrentDownloads() {
            return currentDownloads;
        }

        @Override
        public int getPendingDownloads() {
            return pendingDownloads;
        }

        /**
         * Repeats the parent's fields instead of calling super.toString, because the closing brace
         * must come after the two extra counts.
         */
        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append("{ \"mDeviceId\":\"").append(mDeviceId).append("\", \"mTotalDownloads\":")
                    .append(mTotalDownloads).append(", \"mCurrentDownloads\":")
                    .append(currentDownloads).append(", \"mPendingDownloads\":").append(pendingDownloads).append('}');
            return b.toString();
        }
    }

    protected final List<IDownloadsPerDevice> mAccountDownloadsPerDevice;

    protected final List<IAssetDownloadsPerDevice> mAssetDownloadsPerDevice;

    protected int mPermissionCode;

    protected int mAccountTotal;

    protected int mAssetTotal;

    protected boolean mCanDownload;

    /**
     * The response code.
     */
    protected int mResponseCode;

    /**
     * The maximum downloads per account.
     */
    protected int mResponseMDA;

    /**
     * The maximum asset downloads.
     */
    protected int mResponseMAD;

    /**
     * The custom message description of the response (may be null).
     */
    protected String mResponseCustomMessage;


    /**
     * MIN_VALUE marks a code or count as never set. It differs from 0, which isPermitted treats as
     * permitted and getAssetStatus maps to status 1.
     */
    protected AssetPermissions3_13() {
        mPermissionCode = Integer.MIN_VALUE;
        mAccountTotal = Integer.MIN_VALUE;
        mAssetTotal = Integer.MIN_VALUE;
        mCanDownload = false;
        mResponseCode = Integer.MIN_VALUE;
        mResponseMDA = Integer.MIN_VALUE;
        mResponseMAD = Integer.MIN_VALUE;
        mResponseCustomMessage = null;
        mAccountDownloadsPerDevice = new ArrayList<>();
        mAssetDownloadsPerDevice = new ArrayList<>();
    }

    @Override
    public int getResponseMaxAssetCopies() {
        // not supported by this legacy form
        return -1;
    }

    @Override
    public int getResponseMaxDownloadsPerAccount() {
        return mResponseMDA;
    }

    @Override
    public int getResponseMaxAssetDownloads() {
        return mResponseMAD;
    }

    @Override
    public int getResponseCode() {
        return mResponseCode;
    }

    @Override
    public int getPermission() {
        return mPermissionCode;
    }

    @Override
    public boolean isPermitted() {
        // Only codes -1 and 0 are permitted. The MIN_VALUE default and every other code are
        // denied.
        return mPermissionCode == -1 || mPermissionCode == 0;
    }

    @Override
    public boolean isDenied() {
        return !this.isPermitted();
    }

    @Override
    public int getTotalDownloadsOnAccount() {
        return mAccountTotal;
    }

    @Override
    public int getTotalDownloadsOfAssetAcrossAccount() {
        return mAssetTotal;
    }

    /**
     * Both lists are final and created empty in the constructor, so these getters never return
     * null. They hand out the field itself, so changes by a caller show in this object.
     */
    @Override
    public List<IDownloadsPerDevice> getAccountDownloadsPerDevice() {
        return mAccountDownloadsPerDevice;
    }

    @Override
    public List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice() {
        return mAssetDownloadsPerDevice;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // Emits only the two lists, the permission code and the totals; the response fields and
        // mCanDownload are left out.
        b.append("{AssetPermission:{")
                .append("\"mAccountDownloadsPerDevice\":[")
                .append(this.deviceListToString(mAccountDownloadsPerDevice))
                .append("],")
                .append("\" mAssetDownloadsPerDevice\":[")
                .append(this.deviceListToString(mAssetDownloadsPerDevice))
                .append("],")
                .append("\" mPermissionCode\":").append(this.mPermissionCode)
                .append(',')
                .append("\" mAccountTotal\":").append(this.mAccountTotal)
                .append(',')
                .append("\" mAssetTotal\":").append(this.mAssetTotal)
                .append('}');
        return b.toString();
    }


    /**
     * Joins elements by their toString with commas and no trailing separator. For example, two
     * entries give "a,b", and an empty list gives an empty string, which leaves [] in the caller's
     * output.
     */
    protected <T> String deviceListToString(List<T> l) {
        StringBuffer b = new StringBuffer();
        final int size = l.size();
        for (int i = 0; i < size; i++) {
            b.append(l.get(i));
            if (i < size - 1) {
                b.append(",");
            }
        }
        return b.toString();
    }

    @Override
    public int getAssetStatus() {
        // maps the response code to an asset status
        int status = 1;
        // A response code of 0 keeps status 1. Otherwise -64, -63, -62 and -61 map to 17, 15, 14
        // and 13, any other positive code maps to 16, and any other negative code maps to 15, so
        // the MIN_VALUE default yields 15.
        if (mResponseCode != 0) {
            switch (mResponseCode) {
                case -64:
                    status = 17;
                    break;
                case -63:
                    status = 15;
                    break;
                case -62:
                    status = 14;
                    break;
                case -61:
                    status = 13;
                    break;
                default:
                    if (mResponseCode > 0) {
                        status = 16;
                    } else {
                        status = 15;
                    }
                    break;
            }
        }

        return status;
    }

    @Override
    public String friendlyName() {
        // A non-null custom message wins, even an empty one. Otherwise the permission code is
        // turned into text by PermissionCode.friendlyName.
        if (mResponseCustomMessage != null) {
            return mResponseCustomMessage;
        } else {
            return IAssetPermission.PermissionCode.friendlyName(this.mPermissionCode);
        }
    }
}
