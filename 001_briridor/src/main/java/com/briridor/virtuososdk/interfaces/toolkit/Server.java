/*
 * Implements the client-facing server API by checking local registration state and then handing
 * each request to the service as a broadcast, instead of contacting the backplane itself. Each
 * request is packed into a Bundle and sent to VirtuosoService's message receiver under an action
 * name prefixed with the app authority, so the void methods return before the work is done. Most
 * operations call validate() first, which needs a positive authentication status and, unless a
 * license key is in use, a backplane URL and both keys; startup() runs only the URL and key
 * checks. The device listing is fetched through ServerComms on its own thread and reported to an
 * observer.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.common.CommonFunctions;
import com.briridor.common.comms.ServerComms;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IServer;
import com.briridor.virtuososdk.client.IServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.service.VirtuosoService;

import javax.inject.Inject;
import javax.inject.Named;

public class Server implements IServer {

    private final IInternalServerSettings mServerSettings;
    /**
     * Used only by getDevices, which passes it to ServerComms to fetch the listing.
     */
    private final Context mContext;
    /**
     * Joined with a dot onto the front of every action this class broadcasts; with authority A,
     * unregister sends A.virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST.
     */
    private final String mAuthority;

    private final static String EXCEPTION_MSG_NO_URL = "no backplane url";
    private final static String EXCEPTION_MSG_INVALID_KEYS = "invalid application keys";
    private final static String EXCEPTION_MSG_VALIDATION_NO_URL = "no backplane url - called startup method?";
    private final static String EXCEPTION_MSG_VALIDATION_INVALID_KEYS = "invalid application keys - called startup method?";
    private final static String EXCEPTION_MSG_VALIDATION_NOT_REGISTERED = "Not registered - called startup method?";

    @Inject
    public Server(@Named("ApplicationContext") Context aContext,
                  @Named("AppAuthority") String aAuthority,
                  IInternalServerSettings serverSettings) {
        mContext = aContext;
        mAuthority = aAuthority;
        mServerSettings = serverSettings;
    }

    /**
     * The registration check comes first and always applies, so a status below 1 fails even under
     * a license key. The URL and key checks are skipped when a license key is in use. Without one,
     * a null or empty URL fails, and TextUtils.isEmpty treats a null key like an empty one, so
     * either missing key is enough to throw.
     */
    private void validate() throws BackplaneException {
        if (mServerSettings.getAuthenticationStatus() < 1) {
            throw new BackplaneException(EXCEPTION_MSG_VALIDATION_NOT_REGISTERED);
        }
        boolean licenseKey = CommonFunctions.usingLicenseKey();
        String backplaneUrl = CommonUtil.getBackplaneUrl();
        if (((backplaneUrl == null) || (backplaneUrl.isEmpty())) && (!licenseKey)) {
            throw new BackplaneException(EXCEPTION_MSG_VALIDATION_NO_URL);
        }
        if ((TextUtils.isEmpty(mServerSettings.getPrivateKey()) || TextUtils.isEmpty(mServerSettings.getPublicKey())) && (!licenseKey)) {
            throw new BackplaneException(EXCEPTION_MSG_VALIDATION_INVALID_KEYS);
        }
    }


    @Override
    public IServerSettings getSettings() {
        return mServerSettings;
    }

    /**
     * Same object as getSettings returns, but typed as the internal settings interface for callers
     * in this package.
     */
    IInternalServerSettings serverSettings() {
        return mServerSettings;
    }


    @Override
    public void changeNickname(String aNewNickname) throws BackplaneException {
        // Delegates with a null device, so the request carries no backplane_device extra.
        changeNickname(aNewNickname, null);
    }

    @Override
    public void changeDownloadEnablement(boolean aEnable) throws BackplaneException {
        changeDownloadEnablement(aEnable, null);
    }

    @Override
    public void changeExternalDeviceId(String deviceId) throws BackplaneException {
        // The id goes into the bundle as given, with no check of its value.
        validate();
        Bundle request = new Bundle();
        request.putString("external_device_id", deviceId);
        CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST", request, VirtuosoService.ServiceMessageReceiver.class);
    }

    @Override
    public void changeNickname(String aNewNickname, IBackplaneDevice aDevice) throws BackplaneException {
        validate();
        Bundle request = new Bundle();
        request.putString("nickname", aNewNickname);
        // The device extra is added only when a device is passed; otherwise the bundle holds just
        // the nickname.
        if (aDevice != null)
            request.putParcelable("backplane_device", aDevice);
        CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.NAME_CHANGE_REQUEST", request, VirtuosoService.ServiceMessageReceiver.class);
    }

    @Override
    public void changeDownloadEnablement(boolean aEnable, IBackplaneDevice aDevice) throws BackplaneException {
        validate();
        Bundle request = new Bundle();
        if (aDevice != null)
            request.putParcelable("backplane_device", aDevice);
        String action;
        // Enabling and disabling are separate actions, not a flag in the bundle. With authority A
        // and aEnable true, the action sent is A.virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST.
        if (aEnable)
            action = "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST";
        else
            action = "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST";
        CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + action, request, VirtuosoService.ServiceMessageReceiver.class);
    }

    @Override
    public void unregisterDevice(IBackplaneDevice aDevice) throws BackplaneException {
        validate();
        // The current device is refused here and must go through unregister(). aDevice must be
        // non-null, because isCurrentDevice is called on it right after validation.
        if (!aDevice.isCurrentDevice()) {
            Bundle request = new Bundle();
            request.putParcelable("backplane_device", aDevice);
            CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST", request, VirtuosoService.ServiceMessageReceiver.class);
        } else {
            throw new BackplaneException("To unregister current device use the unregister() api");
        }
    }

    @Override
    @Deprecated
    public void sync() throws BackplaneException {
        // Only logs a warning. It sends no broadcast and never throws, despite the declared
        // exception.
        Logger.w("Forced Sync is deprecated and no longer operational.");
    }

    @Override
    public void unregister() throws BackplaneException {
        // Unlike the other requests, this one sends only the action and no bundle.
        validate();
        CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST", VirtuosoService.ServiceMessageReceiver.class);
    }

    /**
     * Repeats validate's URL and key checks, with their own messages, but skips the
     * authentication-status check, so it can run before registration. The validate messages point
     * callers to this method for that case.
     */
    public void startup(boolean cleanStart) throws BackplaneException {
        boolean licenseKey = CommonFunctions.usingLicenseKey();
        String backplaneUrl = CommonUtil.getBackplaneUrl();
        if (((backplaneUrl == null) || (backplaneUrl.isEmpty())) && (!licenseKey)) {
            throw new BackplaneException(EXCEPTION_MSG_NO_URL);
        }
        if ((TextUtils.isEmpty(mServerSettings.getPrivateKey()) || TextUtils.isEmpty(mServerSettings.getPublicKey())) && (!licenseKey))
            throw new BackplaneException(EXCEPTION_MSG_INVALID_KEYS);

        Bundle request = new Bundle();
        // cleanStart is sent under the download_enabled key, next to the user id read from the
        // settings.
        request.putBoolean("download_enabled", cleanStart);
        request.putString("user", mServerSettings.getUserId());
        CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST", request, VirtuosoService.ServiceMessageReceiver.class);
    }

    @Override
    public long getLastAuthentication() {
        return mServerSettings.getLastAuthentication();
    }

    @Override
    public int getAuthenticationStatus() {
        return mServerSettings.getAuthenticationStatus();
    }

    @Override
    public void getDevices(final IServerDevicesObserver aObserver) throws BackplaneException {
        validate();
        // The fetch runs on a new thread, so the caller returns at once and the observer is called
        // on that thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IBackplaneDevice[] devices = null;
                try {
                    devices = ServerComms.devices(mContext);
                } catch (Exception ex) {
                    Logger.e(Server.class.getName(), "caught exception retrieving device listing", ex);
                }

                // A null observer skips the report, but the fetch has already run. Any Throwable
                // from the observer is caught and logged, so it never escapes the thread.
                try {
                    IServerDevicesObserver observer = aObserver;
                    if (observer != null) {
                        // A failed fetch and a null result both reach the observer as an empty
                        // array, the same as a listing with no devices.
                        if (devices == null)
                            devices = new IBackplaneDevice[]{};
                        observer.serverDevicesComplete(devices);
                    }
                } catch (Throwable ex) {
                    Logger.e(Server.class.getName(), "caught exception reporting device listing", ex);
                }
            }
        }).start();
    }
}
