/*
 * Exposes the server-provided device, download-limit, app-launch and authentication settings held
 * by an ISettingsRepository, and decides whether the current session and download session are
 * valid. The repository is created lazily on first use and registers a callback that, on each
 * settings change, broadcasts the new flags, schedules a permission reset, may clear the cached
 * license key and wakes the user-id observer. Session checks verify the license once per cached
 * key, keeping the result in shared fields, and write status changes back to the repository. Every
 * write goes through saveMethod, so writes made on the main looper are posted rather than run in
 * place.
 */
package com.briridor.virtuososdk.internal.impl

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Log
import com.briridor.common.data.ServerSettings
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.virtuososdk.utility.CommonUtil.DeviceUidUtils
import com.briridor.virtuososdk.utility.CommonUtil.LicenseVerifier
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.client.IServerSettings
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings
import com.briridor.virtuososdk.service.VirtuosoService
import com.briridor.virtuososdk.utility.CommonUtil
import java.net.MalformedURLException
import java.net.URL
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.LazyThreadSafetyMode

@Singleton
internal class ServerSettingsImpl @Inject constructor(
    @param:Named("ApplicationContext") private val appContext: Context,
    @param:Named("AppAuthority") private val authority: String
) : IInternalServerSettings {

    /**
     * Synchronized lazy init ensures the repository is fetched and the observer registered exactly
     * once, on the first getter, setter or refresh that touches it. The callback sets
     * settingsLoaded on every delivery, null or not, which stops refresh from fetching again.
     */
    private val settingsRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Logger.d("Entering lazy settings instantiation")
        ISettingsRepository.getInstance(appContext).also { repository ->
            repository.observeServerSettings { flags: Int? ->
                settingsLoaded = true
                // Example: flags 0x800400 has both bits set, so it clears the cached license key
                // and then notifies the user-id listener.
                flags?.let {
                    broadcastFlagNotifications(flags)
                    clearLicenseCache(flags)
                    // flag bit signalling a user id update
                    if ((flags and 0x400) > 0) {
                        userIdListener?.userIdLoaded()
                    }
                }
                // A null delivery still wakes the user-id listener, so a waiter is released even
                // when no flags arrive.
                if (flags == null) {
                    userIdListener?.userIdLoaded()
                }
            }
        }
    }

    /**
     * Read from the manifest once and then cached for the life of this singleton.
     */
    private val backplaneFeatureDisabled by lazy {
        CommonUtil.getBackplaneIsDisabledInManifest(appContext)
    }

    /**
     * Holds the outcome of the last license verification; these three fields are shared by
     * hasValidSession and hasValidDownloadSession, and an empty lastLicenseKey means verification
     * must run again.
     */
    internal var settingsLoaded = false
    private var workManagerTaskScheduler: WorkManagerTaskScheduler? = null
    var authenticationValid: Boolean = false
    var lastVerificationResult = 0
    var lastLicenseKey = ""
    internal var userIdListener: IInternalServerSettings.UserIdObserver? = null

    var updates: ServerSettings? = null

    /**
     * Synchronized so that concurrent settings callbacks create the scheduler only once.
     */
    @Synchronized
    private fun broadcastFlagNotifications(flags: Int) {
        try {
            val extras = Bundle()
            extras.putString("com.briridor.virtuososdk.client.pckg", authority)
            extras.putInt("flags", flags)
            // The scheduler is built on the first flag delivery and reused for later ones.
            if (workManagerTaskScheduler == null) {
                val mainProcess =
                    com.briridor.virtuososdk.utility.CommonUtil.ProcessUtilities.inMainAppProcess(appContext) != com.briridor.virtuososdk.utility.CommonUtil.ProcessUtilities.AppProcessResult.MAIN_PROCESS
                workManagerTaskScheduler = WorkManagerTaskScheduler(mainProcess)
            }
            workManagerTaskScheduler?.scheduleSettingsPermissionReset(flags)
            // Targets the two receiver classes with an action name prefixed by the app authority;
            // any exception here or in scheduling is only logged.
            com.briridor.virtuososdk.utility.CommonUtil.Broadcasts.sendBroadcast(
                authority + ".virtuoso.intent.action.BACKPLANE_UPDATED", extras,
                arrayOf(
                    VirtuosoContentBox.ClientMessageReceiver::class.java,
                    VirtuosoService.ServiceMessageReceiver::class.java
                )
            )
        } catch (ex: Exception) {
            Logger.e("persist exception: " + ex.message)
        }
    }

    /**
     * Emptying lastLicenseKey makes the next session check call LicenseVerifier again instead of
     * trusting the earlier result.
     */
    @Synchronized
    internal fun clearLicenseCache(flags: Int) {
        // flag bit signalling a license key change
        if ((flags and 0x800000) > 0) {
            try {
                lastLicenseKey = ""
            } catch (ex: Exception) {
                Logger.e("Issue resetting cached license value upon key change: " + ex.message)
            }
        }
    }


    /**
     * Used for posted saves, where there is no caller left to receive an exception, so any
     * exception is discarded.
     */
    private fun runSafely(save: () -> Unit) {
        try {
            save()
        } catch (_: Exception) {
        }
    }

    /**
     * Reading serverSettings here forces the lazy repository to initialize and register its
     * observer; failures are logged rather than thrown, because this runs from a posted task.
     */
    private fun fetchServerSettings() {
        try {
            settingsRepository.serverSettings
        } catch (e: Exception) {
            Logger.e("Exception in fetching server settings")
        }
    }

    override fun getUserId(): String? = settingsRepository.serverSettings.deviceUserId

    override fun setUserIdObserver(observer: IInternalServerSettings.UserIdObserver?) {
        userIdListener = observer
    }

    override fun getExternalDeviceId(): String? =
        settingsRepository.serverSettings.externalDeviceId

    override fun getDeviceNickname(): String? = settingsRepository.serverSettings.deviceNickname

    override fun getDevicePushToken(): String? =
        settingsRepository.serverSettings.deviceNotificationToken

    override fun getDownloadEnabled(): Boolean = settingsRepository.serverSettings.downloadEnabled

    /**
     * Falls back to DeviceUidUtils when the repository has no device id; the fallback is returned
     * but not written to the repository here.
     */
    override fun getDeviceId(): String? {
        var retval = settingsRepository.serverSettings.deviceId
        if (retval == null)
            retval = DeviceUidUtils.getOrSetUid(appContext)
        return retval
    }

    override fun getMaxDevicesAllowedForDownload(): Long =
        settingsRepository.serverSettings.maxDevicesAllowedForDownload

    override fun getMaxOffline(): Long =
        settingsRepository.serverSettings.maxOfflineTime

    override fun getExpiryAfterDownload(): Long =
        settingsRepository.serverSettings.expireAfterDownload

    override fun getExpiryAfterPlay(): Long =
        settingsRepository.serverSettings.expireAfterPlay

    override fun getUsedDownloadQuota(): Int =
        settingsRepository.serverSettings.usedDownloadQuota.toInt()

    override fun getMaxPermittedDownloads(): Long =
        settingsRepository.serverSettings.maxPermittedDownloads

    override fun getMaxDownloadsPerAccount(): Long =
        settingsRepository.serverSettings.maxAccountDownload

    override fun getMaxDownloadsPerAsset(): Long =
        settingsRepository.serverSettings.maxAssetDownloads

    override fun getMaxCopiesPerAsset(): Long =
        settingsRepository.serverSettings.maxAssetCopies

    override fun getRequirePermissionWhenQueued(): Boolean =
        settingsRepository.serverSettings.requirePermissionOnQueued

    override fun getStartupTime(): Long = settingsRepository.serverSettings.startupTime

    /**
     * Unlike the other getters, these two tolerate a null settings object, defaulting to 2 and 3.
     */
    override fun getEventMaxDefer(): Int = settingsRepository.serverSettings?.eventMaxDefer ?: 2

    override fun getEventMaxBuffer(): Int = settingsRepository.serverSettings?.eventMaxBuffer ?: 3

    override fun setDeviceId(deviceId: String) {
        saveMethod {
            settingsRepository.setDeviceId(deviceId)
        }
    }

    override fun saveBackplaneData(
        aExternalDeviceID: String?,
        aUser: String,
        privateKey: String,
        publicKey: String
    ) {
        saveMethod {
            settingsRepository.saveBackplaneData(
                aExternalDeviceID, aUser, privateKey, publicKey,
                VirtuosoDIClockHelper().clock.reloadIfNeeded().timeInSeconds()
            )
        }
    }

    override fun getAppLaunchCount(): Int = settingsRepository.serverSettings.appLaunchCount

    override fun getLastAppLaunchEvent(): Long =
        settingsRepository.serverSettings.appLaunchLastTimestamp

    override fun getAppLaunchFrequency(): Int =
        settingsRepository.serverSettings.appLaunchFrequencyDays

    /**
     * Multiplies after toLong, so large day counts do not overflow Int: a frequency of 7 gives
     * 604,800,000 ms, and the event is due once that much time has passed since the last launch
     * event.
     */
    override fun appLaunchEventDue(): Boolean {
        val offsetMs = appLaunchFrequency.toLong() * DAYS_TO_MS
        return System.currentTimeMillis() > lastAppLaunchEvent + offsetMs
    }

    override fun getLicenseKey(): String? = settingsRepository.serverSettings.licenseKey

    override fun getLicenseSignature(): String? = settingsRepository.serverSettings.licenseSignature

    override fun getBackplaneFeatureDisabled(): Boolean = backplaneFeatureDisabled

    /**
     * Example: a stored status of 3 with lastAuthentication 0 is reported as 0, but with
     * lastAuthentication 1000 it stays 3.
     */
    override fun getBackplaneAuthenticationStatus(): Int {
        var status = settingsRepository.serverSettings.authenticationStatus
        // an invalid license without any prior authentication counts as not authorized
        if (status == 3 && lastAuthentication <= 0) {
            status = 0
        }
        return status
    }

    override fun getPublicKey(): String? = settingsRepository.serverSettings.publicKey

    override fun getPrivateKey(): String? = settingsRepository.serverSettings.privateKey

    /**
     * Returns null both when no backplane URL is configured and when it cannot be parsed.
     */
    override fun getURL(): URL? {
        var retval: URL? = null
        val backplaneUrl = com.briridor.virtuososdk.utility.CommonUtil.getBackplaneUrl()
        if (backplaneUrl != null) {
            try {
                retval = URL(backplaneUrl)
            } catch (ex: MalformedURLException) {
                if (Logger.shouldLog(Log.DEBUG))
                    Logger.d(
                        "This exception has been gracefully handled.  Logging here for tracking purposes.",
                        ex
                    )
            }

        }
        return retval
    }

    /**
     * Status below 1 or equal to 4 fails at once, without verification or scheduling.
     */
    override fun hasValidSession(): Boolean {
        val authStatus = authenticationStatus
        return if (authStatus < 1 || authStatus == 4) {
            false
        } else {
            // Verification runs only while no license key is cached; if licenseKey is null, the
            // empty string is stored, so the next call verifies again.
            if (lastLicenseKey.isEmpty()) {
                val verifier = LicenseVerifier()
                val verificationResult = verifier.verify()
                lastVerificationResult = verificationResult.licenseState.error
                authenticationValid = lastVerificationResult == 0
                lastLicenseKey = licenseKey ?: ""
            }

            val maxOffline = maxOffline
            val now = VirtuosoDIClockHelper().clock.timeInSeconds()
            // A failed verification hands its error code to a license-verifier job and reports the
            // session as invalid.
            if (!authenticationValid) {
                val scheduler = WorkManagerTaskScheduler(true)
                scheduler.scheduleLicenseVerifier(lastVerificationResult)
                false
            } else if (maxOffline > 0 && now > (maxOffline + lastAuthentication)) {
                // Writing only when the value differs avoids a repository save on every check.
                if (2 != authenticationStatus) {
                    authenticationStatus = 2
                }
                false
            } else {
                if (1 != authenticationStatus) {
                    authenticationStatus = 1
                }
                true
            }
        }
    }

    /**
     * Uses the same status gate and cached verification as hasValidSession, but applies no offline
     * limit and never changes the status.
     */
    override fun hasValidDownloadSession(): Boolean {
        val authStatus = authenticationStatus
        return if (authStatus < 1 || authStatus == 4) {
            false
        } else {
            if (lastLicenseKey.isEmpty()) {
                val verifier = LicenseVerifier()
                val verificationResult = verifier.verify()
                lastVerificationResult = verificationResult.licenseState.error
                authenticationValid = lastVerificationResult == 0
                lastLicenseKey = licenseKey ?: ""
            }
            authenticationValid
        }
    }

    override fun getLastAuthentication(): Long = settingsRepository.serverSettings.lastAuthentication

    /**
     * Builds on the backplane mapping and then clamps negative stored values to 0.
     */
    override fun getAuthenticationStatus(): Int {
        var ret = backplaneAuthenticationStatus
        if (ret < 0) ret = 0
        return ret
    }

    override fun getMDA(): Long = maxDownloadsPerAccount

    override fun getMAD(): Long = maxDownloadsPerAsset

    override fun getMAC(): Long =  maxCopiesPerAsset

    override fun setExternalDeviceId(aExternalDeviceId: String) {
        saveMethod {
            settingsRepository.setExternalDeviceId(aExternalDeviceId)
        }
    }

    override fun setDownloadEnabled(aEnabled: Boolean) {
        saveMethod {
            settingsRepository.setDownloadEnabled(aEnabled)
        }
    }

    /**
     * The timestamp is saved alongside the status; status 4 also clears the "stat_auth" registry
     * value within the same save.
     */
    override fun setAuthenticationStatus(aStatus: Int) {
        saveMethod {
            settingsRepository.setAuthenticationStatus(aStatus, VirtuosoDIClockHelper().clock.timeInSeconds())
            if (aStatus == 4) {
                settingsRepository.updateRegistryValue("stat_auth", null)
            }
        }
    }

    /**
     * On the main looper the save is handed to CommonUtil.post and wrapped in runSafely; on any
     * other thread it runs inline, and its exceptions reach the caller.
     */
    fun saveMethod(save: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CommonUtil.post { runSafely(save) }
        } else {
            save.invoke()
        }
    }

    override fun setDevicePushToken(aToken: String) {
        saveMethod {
            settingsRepository.setDevicePushToken(aToken)
        }
    }

    /**
     * Routed through the authenticationStatus setter, so it is saved with a fresh timestamp, as
     * are cancelShutdown and setAuthenticated.
     */
    override fun setInvalidLicense() {
        authenticationStatus = 3
    }

    /**
     * The current count is read inside the save block, so a posted save increments the value
     * current when it runs.
     */
    override fun incrementAppLaunchCount() {
        saveMethod {
            settingsRepository.incrementAppLaunchCount(appLaunchCount + 1)
        }
    }

    override fun resetAppLaunchData() {
        saveMethod {
            settingsRepository.resetAppLaunchData()
        }
    }

    override fun setLastAppLaunchEventTime(lastEventTimestamp: Long) {
        saveMethod {
            settingsRepository.setLastAppLaunchEventTime(lastEventTimestamp)
        }
    }

    /**
     * Overwrites all stored settings with a default ServerSettings instance.
     */
    override fun reset() {
        saveMethod {
            settingsRepository.updateServerSettings(ServerSettings())
        }
    }

    override fun cancelShutdown() {
        authenticationStatus = 1
    }

    override fun setAuthenticated() {
        authenticationStatus = 1
    }

    override fun setStartupTime() {
        saveMethod {
            settingsRepository.setStartupTime(VirtuosoDIClockHelper().clock.reloadIfNeeded().timeInSeconds())
        }
    }

    override fun resetStartupTime() {
        saveMethod {
           settingsRepository.setStartupTime(0)
        }
    }

    /**
     * Only loads before the first observer callback; afterwards it returns immediately. Off the
     * main looper the read runs inline and may throw, while on the main looper it is posted
     * through fetchServerSettings.
     */
    override fun refresh(): IServerSettings {
        if (!settingsLoaded) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                CommonUtil.post {
                    fetchServerSettings()
                }
            } else {
                settingsRepository.serverSettings
            }
        }
        return this
    }

    companion object {
        /**
         * 86,400,000 fits in an Int; the caller widens to Long before multiplying.
         */
        private const val DAYS_TO_MS = 24 * 60 * 60 * 1000
    }
}
