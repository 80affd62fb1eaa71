/*
 * Decides whether a downloaded item may be played or downloaded, returning one of the integer
 * codes in Permission. canPlay(String) looks the asset up through the DI asset helper, works out
 * the size to verify and the file path with getFileSize and getPath, then hands everything to the
 * full canPlay. That method runs its checks in a fixed order: start window, end window, download
 * expiry, play expiry, backplane session, then file presence and size. All time comparisons use
 * the injected clock in seconds, which is refreshed by reloadIfNeeded before the checks run.
 * effectiveExpiry is a separate static calculation of the earliest applicable expiry.
 */
package com.briridor.virtuososdk.manager;

import android.text.TextUtils;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IFile;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Utility class encapsulating common Virtuoso logic driven by the data model
 */
public class PermissionManager {

    /**
     * Result codes returned by canPlay and canDownload; callers compare the returned int against
     * these constants, so changing a value changes what every caller sees.
     */
    public static final class Permission {
        private Permission() { /* private constructor */ }
        public static final int ACCESS_NONE = 0;
        public static final int ACCESS_ALLOWED = 1;
        public static final int ACCESS_DENIED_MOFF = 2;
        public static final int ACCESS_DENIED_WINDOW = 3;
        public static final int ACCESS_DENIED_EXPIRED = 4;
        public static final int ACCESS_DENIED_DISABLED = 5;
        public static final int ACCESS_DENIED_DEVICE_DISABLED = 6;
        public static final int ACCESS_DENIED_DOES_NOT_EXIST = 7;
        public static final int ACCESS_DENIED_FILE_SIZE = 8;
    }

    /**
     * Returns the earliest of three limits: completionTime + ead, firstPlayTime + eap and eWin,
     * with Long.MAX_VALUE meaning no limit applies. A relative limit counts only if its duration
     * is positive and not Long.MAX_VALUE and its start time is non-zero; eWin counts only if it is
     * positive. Example: ead 3600, eap 600, completion 1000, first play 2000 and eWin 0 give
     * limits 4600 and 2600 with eWin ignored, so the result is 2600; with eWin 2500 the result is
     * 2500.
     */
    public static long effectiveExpiry(long ead, long eap, long eWin, long completionTime, long firstPlayTime) {


        long downloadExpiry = Long.MAX_VALUE;
        if (ead > 0 && ead != Long.MAX_VALUE && completionTime !=0) {
            downloadExpiry = completionTime + ead;
        }

        long playExpiry = Long.MAX_VALUE;
        if (eap > 0 && eap != Long.MAX_VALUE && firstPlayTime !=0) {
            playExpiry = firstPlayTime + eap;
        }

        long theExpiry = Long.MAX_VALUE;
        if (downloadExpiry < theExpiry) {
            theExpiry = downloadExpiry;
        }

        if (playExpiry < theExpiry) {
            theExpiry = playExpiry;
        }

        if (eWin > 0 && eWin < theExpiry) {
            theExpiry = eWin;
        }

        return theExpiry;
    }

    /**
     * Here only -1 and Long.MAX_VALUE disable the limit, and a zero completion time skips the
     * check. Any other ead expires once the clock reaches completionTime + ead, so an ead of 0
     * expires as soon as completionTime is reached.
     */
    private boolean isDownloadExpired(long completionTime, long ead) {
        // -1 means no expiry
        if (ead == -1L || ead == Long.MAX_VALUE || completionTime == 0) {
            return false;
        } else {
            long t = clock.timeInSeconds();
            return t >= (completionTime + ead);
        }
    }

    /**
     * Same rule as isDownloadExpired, measured from the first play time: firstPlayTime 2000 with
     * eap 600 is expired at clock time 2600 and later, and a zero first play time never expires.
     */
    private boolean isPlayExpired(long firstPlayTime, long eap) {
        // -1 means no expiry
        if (eap == -1L || eap == Long.MAX_VALUE || firstPlayTime == 0) {
            return false;
        } else {
            long t = clock.timeInSeconds();
            return t >= (firstPlayTime + eap);
        }
    }

    /**
     * True once the current time is at or past startWin, so a start of 0 or any past time passes.
     */
    private boolean hasWindowStarted(long startWin) {
        long t = clock.timeInSeconds();
        return !(t < startWin);
    }

    /**
     * Inclusive at both ends: a current time equal to startWin or endWin still counts as inside
     * the window.
     */
    private boolean isWithinWindow(long startWin, long endWin) {
        long t = clock.timeInSeconds();

        if (t < startWin) {
            return false;
        }

        if (t > endWin) {
            return false;
        }

        return true;
    }

    /**
     * Both collaborators are fetched once in the constructor and reused for every check.
     */
    private final IInternalBackplaneSettings backplaneSettings;
    private final IVirtuosoClock clock;


    /**
     * Needs the DI asset helper from CommonUtil to be available at construction time, because both
     * fields are read from it here.
     */
    public PermissionManager() {
        VirtuosoDIAssetHelper helper = CommonUtil.getDIAssetHelper();
        backplaneSettings = helper.getBackplaneSettings();
        clock = helper.getClock();
    }

    /**
     * Determine whether an item is permitted to play or needs to be renewed
     *
     * @param ead   The value of entitlement download expiry,
     *              which will be used to calculate effective expiry
     * @param eap   The value of entitlement play expiry,
     *              which will be used to calculate effective expiry
     * @param sWin  Specified start window
     * @param eWin  Specified end window
     * @param completionTime Date when asset completed download
     * @param fpt   First play time
     * @param dataSize Expected size of the downloaded data
     * @param filePath File location or null
     *
     * @return an int value representing the permission
     */
    public int canPlay(long ead, long eap, long sWin, long eWin, long completionTime,
                       long fpt, double dataSize, String filePath) {

        // Refreshes the clock before any window or expiry comparison, so every check below reads
        // the refreshed time.
        clock.reloadIfNeeded();

        // The start is checked on its own first so that an early request yields
        // ACCESS_DENIED_WINDOW. isWithinWindow would also fail in that case but would report
        // EXPIRED, so this order decides which code is returned.
        if (!hasWindowStarted(sWin)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("PermissionManager: DENIED: before start window");
            }
            return Permission.ACCESS_DENIED_WINDOW;
        }

        if (!isWithinWindow(sWin, eWin)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("PermissionManager: DENIED:  expiry after end window");
            }
            return Permission.ACCESS_DENIED_EXPIRED;
        }

        // Download and play limits are checked only after the window checks pass, so a window
        // failure wins when several conditions apply.
        if (isDownloadExpired(completionTime, ead)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("PermissionManager: DENIED:  expiry after download");
            }
            return Permission.ACCESS_DENIED_EXPIRED;
        }

        if (isPlayExpired(fpt, eap)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("PermissionManager: DENIED:  expiry after play");
            }
            return Permission.ACCESS_DENIED_EXPIRED;
        }

        // Session validity is checked only after every time check passes; the authentication
        // status only selects which log message is written.
        if (!backplaneSettings.hasValidSession()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                if (backplaneSettings.getAuthenticationStatus() == 2) {
                    CnCLogger.Log.i("PermissionManager: DENIED: Session invalid - expired");
                }
                else {
                    CnCLogger.Log.i("PermissionManager: DENIED: Session invalid");
                }
            }
            return Permission.ACCESS_DENIED_MOFF;
        }

        // Size verification runs only for a positive expected size and a non-empty path.
        // canPlay(String) passes -1 unless the status is 10, and an empty path for assets that are
        // not IFile, and either one skips this block.
        if (dataSize > 0 && !TextUtils.isEmpty(filePath)) {
            File f = new File(filePath);
            if (!f.exists())
                return Permission.ACCESS_DENIED_DOES_NOT_EXIST;

            double fileSize = f.length();
            // A directory only has to exist; for a regular file, its byte length must match
            // dataSize according to CommonUtil.DoubleCompare.equals.
            if (!f.isDirectory() && !CommonUtil.DoubleCompare.equals(fileSize, dataSize))
                return Permission.ACCESS_DENIED_FILE_SIZE;
        }

        return Permission.ACCESS_ALLOWED;
    }

    /**
     * Determine whether an item is permitted to play or needs to be renewed
     *
     * @param assetUuid The uuid of the asset to check permissions on
     * @return an int value representing the permission
     */
    public int canPlay(String assetUuid) {
        // The asset is looked up through the DI helper on every call, not through the fields
        // cached in the constructor.
        IAsset test = (IAsset)CommonUtil.getDIAssetHelper().getAssetManager().get(assetUuid);
        // An unknown uuid is denied before any time or session check runs.
        if (test == null) {
            return Permission.ACCESS_DENIED_DOES_NOT_EXIST;
        }

        double dataSizeToCheck = getFileSize(test.getDownloadStatus(), test.getExpectedSize(), test.getContentLength());
        String filePath = getPath(test);

        return canPlay(test.getEad(), test.getEap(), test.getStartWindow(), test.getEndWindow(),
                test.getCompletionTime(), test.getFirstPlayTime(), dataSizeToCheck, filePath);
    }

    /**
     * Returns -1, which disables the size check in canPlay, unless downloadStatus is 10. In that
     * case it prefers expectedSize and falls back to contentLength when expectedSize is not
     * positive. Example: status 10, expected 0 and content length 5000 give 5000; status 9 gives
     * -1 whatever the sizes.
     */
    public double getFileSize(int downloadStatus, double expectedSize,
                              double contentLength) {
        double dataSizeToCheck = -1;
        // size is only checked once the download status is 10
        if (downloadStatus == 10) {
            dataSizeToCheck = expectedSize > 0 ? expectedSize : contentLength;
        }

        return dataSizeToCheck;
    }

    /**
     * Returns the path only for IFile assets and an empty string otherwise, which makes canPlay
     * skip its file checks.
     */
    public String getPath(IAsset test) {
        String filePath = "";
        if (test instanceof IFile) {
            filePath = ((IFile) test).getFilePath();
        }

        return filePath;
    }

    /**
     * Determine whether an item is permitted to download.
     *
     * @return an int value representing the permission
     */
    public int canDownload(boolean downloadEnabled, long expiry) {

        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("+ canDownload");
        }

        // The item flag is checked before the device-level backplane setting, so
        // ACCESS_DENIED_DISABLED wins when both are off.
        if (!downloadEnabled) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("PermissionManager: DENIED:  download dislabed for item");
            }
            return Permission.ACCESS_DENIED_DISABLED;
        }

        if (!backplaneSettings.getDownloadEnabled()) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("PermissionManager: DENIED:  download disabled for device");
            }
            return Permission.ACCESS_DENIED_DEVICE_DISABLED;
        }

        // reloadIfNeeded returns the clock, so the refresh and the read happen in one chained
        // call.
        long now = clock.reloadIfNeeded().timeInSeconds();
        // Expiry is an absolute time in seconds, and reaching it exactly already denies: expiry
        // 1000 at now 1000 returns ACCESS_DENIED_EXPIRED.
        if ( now >= expiry) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("PermissionManager: DENIED:  item expired");
            }
            return Permission.ACCESS_DENIED_EXPIRED;
        }

        return Permission.ACCESS_ALLOWED;
    }
}
