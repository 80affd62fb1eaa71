/*
 * Client-side entry point for backplane operations. Each request method checks the stored
 * backplane settings, then broadcasts an action string prefixed with the app authority to the
 * service's message receiver, with any arguments in a Bundle. No request waits for a result.
 * validate() guards every request except startup, so the other requests keep throwing until the
 * settings hold a URL, both keys and an authentication status of at least 1. getDevices is the one
 * call that fetches data: it runs on its own thread and answers through an observer.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.DeviceRequest;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IBackplane;
import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * <p>
 * The interface to functionality specific to the Backplane SDK.
 * </p>
 * 
 */
public class Backplane implements IBackplane
{
    
	private static final String EXCEPTION_MSG_NO_URL = "no backplane url";
	private static final String EXCEPTION_MSG_INVALID_KEYS = "invalid application keys";
	private static final String EXCEPTION_MSG_VALIDATION_NO_URL = "no backplane url - called startup method?";
	private static final String EXCEPTION_MSG_VALIDATION_INVALID_KEYS = "invalid application keys - called startup method?";
	private static final String EXCEPTION_MSG_VALIDATION_NOT_REGISTERED = "Not registered - called startup method?";
    /**
     * Used only by getDevices to query the device list; the broadcasts do not take it.
     */
    final private Context mContext;
    /**
     * Prefix for every broadcast action, giving action names such as
     * AUTHORITY.virtuoso.intent.action.BACKPLANE_SYNC_DEVICE.
     */
    final private String mAuthority;
    final private IInternalBackplaneSettings mBackplaneSettings;
    
    @Inject
	public Backplane(@Named("ApplicationContext") Context aContext, @Named("AppAuthority") String aAuthority, IInternalBackplaneSettings backplaneSettings)
	{
		mContext = aContext;
		mAuthority = aAuthority;
		mBackplaneSettings = backplaneSettings;
	}

    /**
     * The checks run in a fixed order and stop at the first failure. An authentication status
     * below 1 (0 or any negative value) reports not registered before the URL or keys are looked
     * at. Next comes a null URL, then an empty or null private or public key.
     */
    private void validate() throws BackplaneException {
    	if (mBackplaneSettings.getAuthenticationStatus() < 1) {
    		throw new BackplaneException(EXCEPTION_MSG_VALIDATION_NOT_REGISTERED);
    	}
    	
    	if (mBackplaneSettings.getURL() == null) {
    		throw new BackplaneException(EXCEPTION_MSG_VALIDATION_NO_URL);
    	}
    	if (TextUtils.isEmpty(mBackplaneSettings.getPrivateKey()) || 
				TextUtils.isEmpty(mBackplaneSettings.getPublicKey())) {
			throw new BackplaneException(EXCEPTION_MSG_VALIDATION_INVALID_KEYS);
    	}
    }
    
	@Override
    public IBackplaneSettings getSettings() {
		return backplaneSettings();
    }
	
	/**
	 * Package-visible accessor that returns the internal settings type; the public getSettings and
	 * the authentication getters go through it.
	 */
	@SuppressWarnings("WeakerAccess")
    IInternalBackplaneSettings backplaneSettings() {
		return mBackplaneSettings;
    }
    
	@Override
    public void changeNickname(String aNewNickname) throws BackplaneException {
		// Delegates with a null device, so no backplane_device entry goes into the Bundle.
		changeNickname(aNewNickname, null);
	}
	
	@Override
    public void changeDownloadEnablement(boolean aEnable) throws BackplaneException {
		changeDownloadEnablement(aEnable, null);
	}
	
	@Override
	public void changeExternalDeviceId(String deviceId) throws BackplaneException {
		validate();
		
		Bundle bundle = new Bundle();
		// deviceId is put in as given, with no emptiness check, so a null value is broadcast as
		// well.
		bundle.putString("external_device_id", deviceId);
		
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST", bundle, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	@Override
	public void changeNickname(String aNewNickname, IBackplaneDevice aDevice) throws BackplaneException {
		validate();
		
		Bundle bundle = new Bundle();
		bundle.putString("nickname", aNewNickname);
		// The device is optional; leaving it out omits the key from the Bundle.
		if (null != aDevice) {
			bundle.putParcelable("backplane_device", aDevice);
		}
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.NAME_CHANGE_REQUEST", bundle, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	@Override
	public void changeDownloadEnablement(boolean aEnable, IBackplaneDevice aDevice) throws BackplaneException {
		validate();
		
		Bundle bundle = new Bundle();
		if (null != aDevice) {
			bundle.putParcelable("backplane_device", aDevice);
		}
		String action;
		// The flag is not sent as a Bundle value; it picks between two actions, so the receiver
		// sees either ENABLE_DOWNLOAD_REQUEST or DISABLE_DOWNLOAD_REQUEST.
		if (aEnable) {
			action = "virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST";
		} else {
			action = "virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST";
		}
		action = mAuthority + "." + action;
		CommonUtil.Broadcasts.sendBroadcast(action, bundle, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	@Override
    public void unregisterDevice(IBackplaneDevice aDevice) throws BackplaneException {
		
		validate();
		
		// The current device is refused here and has to go through unregister(), which uses the
		// separate BACKPLANE_DEREGISTER_REQUEST action.
		if (aDevice.isCurrentDevice()) {
			throw new BackplaneException("To unregister current device use the unregister() api");
		} else {
			Bundle bundle = new Bundle();
			if (null != aDevice) {
				bundle.putParcelable("backplane_device", aDevice);
			}
			CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST", bundle, VirtuosoService.ServiceMessageReceiver.class);
		}
	}
	
	@Override
    public void sync() throws BackplaneException {
		
		validate();
		
		Bundle bundle = new Bundle(); 
		bundle.putBoolean("force_backplane_sync", true);
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE", bundle, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	@Override
    public void unregister() throws BackplaneException {
		validate();
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST",  VirtuosoService.ServiceMessageReceiver.class);
	}
	
	/**
	 * Sends the backplane startup request to the service once the backplane URL
	 * and application keys are present.
	 */
	public void startup(boolean cleanStart) throws BackplaneException
	{
		// Unlike validate(), this makes no authentication status check, so it can run while the
		// status is still below 1; only the URL and both keys are required.
		if (mBackplaneSettings.getURL() == null) {
			throw new BackplaneException(EXCEPTION_MSG_NO_URL);
		}
		if (TextUtils.isEmpty(mBackplaneSettings.getPrivateKey()) || 
				TextUtils.isEmpty(mBackplaneSettings.getPublicKey())) {
			throw new BackplaneException(EXCEPTION_MSG_INVALID_KEYS);
		}
		
		Bundle bundle = new Bundle();
		// The cleanStart argument is sent under the download_enabled key.
		bundle.putBoolean("download_enabled", cleanStart);
		CommonUtil.Broadcasts.sendBroadcast(mAuthority + "." + "virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST", bundle, VirtuosoService.ServiceMessageReceiver.class);
	}
	
	@Override
    public long getLastAuthentication() {
		return backplaneSettings().getLastAuthentication();
	}
	
	@Override
    public int getAuthenticationStatus() {
		return backplaneSettings().getAuthenticationStatus();
	}
    
	@Override
    public void getDevices(final IBackplaneDevicesObserver aObserver) throws BackplaneException {
        
        // Validation happens on the caller's thread, so a BackplaneException is thrown
        // synchronously; everything after it runs on the new thread.
        validate();
        
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                // Stays null if the device query throws, and is then turned into an empty array
                // below, so the observer never receives null.
                IBackplaneDevice []matches = null;
                try
                {
                    matches = DeviceRequest.devices(mContext, mAuthority);

                } catch (Exception e) {
                    CnCLogger.Log.e(Backplane.class.getName(), "caught exception retrieving device listing", e);
                }
                try
                {
                    if (null != aObserver) {
                        if (null == matches) {
                            matches = new IBackplaneDevice[0];
                        }
                        // The callback runs on this background thread, not the caller's. Any
                        // Throwable it raises is logged and swallowed, so the thread ends
                        // normally.
                        aObserver.backplaneDevicesComplete(matches);
                    }
                } catch (Throwable e) {
                    CnCLogger.Log.e(Backplane.class.getName(), "caught exception reporting device listing", e);
                }
                
            }
        });
        t.start();
    }

}
