package com.briridor.virtuososdk.client.drm;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * A model object for license and other data associated with a DRM session
 */
public class KeySessionData {

    /**
     * The id is fixed at construction and returned unchanged by getId().
     */
    final String sessionId;
    final IDrmInitData initData;
    /**
     * Keys read back by this class are "RenewAllowed", "LicenseDurationRemaining",
     * "PlaybackDurationRemaining" and "loadedAt". All values are stored as strings and parsed on
     * every read.
     */
    final Map<String, String> sessionProperties;
    /**
     * Stays null until setOfflineKeySetId is called.
     */
    private KeySetId offlineKeySetId = null;

    public KeySessionData(String sessionId, IDrmInitData initData) {
        this.initData = initData;
        this.sessionId = sessionId;
        sessionProperties = new HashMap<>();
    }

    /**
     * Predicate for whether a license may be renewed.
     *
     * An license may be renewed if the provider sets RenewAllowed property
     * to 'true'
     */
    private boolean isRenewAllowed(Map<String, String> properties) {
        return getBooleanProperty("RenewAllowed", properties, false);
    }

    /**
     * Predicate for whether a license has expired.
     *
     * This only checks the license duration remaining property.
     */
    private boolean isLicenseExpired(Map<String, String> properties) {
        // A missing or unparsable value defaults to Long.MAX_VALUE and so counts as not expired.
        // Only a negative value counts as expired; 0 does not.
        long licenseDurationRemaining = getLongProperty("LicenseDurationRemaining", properties, Long.MAX_VALUE);
        return licenseDurationRemaining < 0;
    }

    /**
     * Predicate for whether playback has expired.
     * <p>
     *     This checks whether the playback time remaining property has elapsed.
     */
    private boolean isPlaybackExpired(Map<String, String> properties) {
        // Unlike the license check, 0 already counts as expired here.
        long playbackDurationRemaining = getLongProperty("PlaybackDurationRemaining", properties, Long.MAX_VALUE);
        return playbackDurationRemaining <= 0;
    }

    private boolean getBooleanProperty(String propertyName, Map<String, String> properties, boolean defaultValue) {
        String value = properties.get(propertyName);
        boolean result = defaultValue;
        if (!TextUtils.isEmpty(value)) {
            // Any non-empty value other than "true" (in any case) gives false; only null or empty
            // falls back to the default.
            result = value.equalsIgnoreCase("true");
        }
        return result;
    }

    private long getLongProperty(String propertyName, Map<String, String> properties, long defaultValue) {
        String value =  properties.get(propertyName);
        long result = defaultValue;
        if (!TextUtils.isEmpty(value)) {
            try {
                // A NumberFormatException from either parse, including the fallback below, is
                // caught and the default is returned.
                long propertyValue = Long.valueOf(value);
                // Some Android 8 devices report an invalid value of 0 for this property
                if( propertyName.equals("LicenseDurationRemaining") && propertyValue == 0) {
                    // API levels 26 and 27 are Android 8.0 and 8.1. The substitution only happens
                    // for a LicenseDurationRemaining of exactly 0 on these versions, and only with
                    // the setting enabled.
                    if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                        // we only do this if the fix is specifically enabled
                        if(CommonUtil.getSettingsHelper().fixDrmLicenseAndroidO) {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("Fixing zero duration license on Android 8");
                            // The playback value replaces the license value, so the license takes
                            // on the remaining playback time.
                            value =  properties.get("PlaybackDurationRemaining");
                            if(!TextUtils.isEmpty(value)) {
                                // use the playback duration remaining instead
                                propertyValue = Long.valueOf(value);
                            } else {
                                // no playback duration available, fall back to a fixed duration
                                propertyValue = 10000L;
                            }
                        }
                    }
                }
                result = propertyValue;
            } catch (Exception e) {
                 if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d("Exception during conversion of Long, returning default value.");
            }
        }
        return result;
    }

    public String getId() {
        return sessionId;
    }

    public IDrmInitData getData() {
        return initData;
    }

    public KeySetId getOfflineKeySetId() {
        return offlineKeySetId;
    }

    public void setOfflineKeySetId(KeySetId keySetId) {
        this.offlineKeySetId = keySetId;
    }

    // Mutation encapsulated to enable Session clients to keep meta data about sessions dynamic
    void putProperty(String propertyName, String value) {
        sessionProperties.put(propertyName, value);
    }

    // Returns the elapsed time since boot in seconds
    long getElapsedSeconds() {
        // elapsedRealtime counts from boot, including deep sleep, and ignores wall-clock changes.
        // Integer division truncates, so 2999 ms gives 2 s.
        return SystemClock.elapsedRealtime() / 1000L;
    }

    public void setLoaded() {
        // Stored as a decimal string so that getLongProperty can parse it back.
        putProperty("loadedAt", getElapsedSeconds() + "");
    }

    public void resetLoaded() {
        sessionProperties.remove("loadedAt");
    }

    void copyProperty(String propertyName, Map<String, String> sourceProperties) {
        // If the source lacks the key, null is stored; it then reads back as the caller's default,
        // because TextUtils.isEmpty(null) is true.
        sessionProperties.put(propertyName, sourceProperties.get(propertyName));
    }

    public void copyProperties(Map<String, String> sourceProperties) {
        copyProperty("RenewAllowed", sourceProperties);
        copyProperty("LicenseDurationRemaining", sourceProperties);
        copyProperty("PlaybackDurationRemaining", sourceProperties);
    }

    /**
     * Convenience method to determine whether the license should be renewed.
     *
     * @return True if renewal is allowed and the license or playback duration has expired,
     * or will expire within the allowance since loading.
     */
    public boolean shouldRenew() {
        // Returns false whenever renewal is not allowed, whatever the remaining durations are.
        if (isRenewAllowed(this.sessionProperties)) {
            // Renewal allowed, is the license expired
            if (!isLicenseExpired(this.sessionProperties) && !isPlaybackExpired(this.sessionProperties)) {
                // Not expired, but could be, when you take into account and elapsed time since loading metadata
                // Set the allowance of three minutes
                long elapsed =  getElapsedSeconds();
                long licenseDuration = getLongProperty("LicenseDurationRemaining", this.sessionProperties, Long.MAX_VALUE);
                long playbackRemaining = getLongProperty("PlaybackDurationRemaining", this.sessionProperties, Long.MAX_VALUE);
                long elapsedLoad = getLongProperty("loadedAt", this.sessionProperties, elapsed);
                // Example: loadedAt 1000, now 1100, license 600, playback unset gives adjust = 100
                // + min(600, 180) = 280 and 600 - 280 = 320, so false. With license 250, 250 - 280
                // = -30, so true. A missing loadedAt defaults to now and adds 0.
                long adjust = elapsed - elapsedLoad + Math.min(licenseDuration, 180);
                return  ((licenseDuration - adjust) <= 0 || (playbackRemaining - adjust) <= 0);
            }
            // Reached when the license or playback is already expired.
            return true;
        }
        return false;
    }
}
