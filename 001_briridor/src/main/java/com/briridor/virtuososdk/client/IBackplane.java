package com.briridor.virtuososdk.client;

/**
 * Use this to obtain additional backplane-related data.
 */

public interface IBackplane {
	/**
	 * getDevices returns nothing itself; the device list arrives through this observer's
	 * backplaneDevicesComplete call.
	 */
	public interface IBackplaneDevicesObserver {
		/**
		 * Receives every device registered to the backplane account, as gathered by getDevices.
		 */
		public void backplaneDevicesComplete(IBackplaneDevice[] devices);
	}
	
	/**
	 * Returns the time that this device last authenticated
	 */
	public long getLastAuthentication();
	
	/**
	 * Returns the status of the last backplane authentication.
	 */
	public int getAuthenticationStatus();
	
	/**
	 * Change the external device ID.
	 */
	public void changeExternalDeviceId(String external_device_id) throws BackplaneException;

	/**
	 * Change the nickname that you apply to a device
	 */
	public void changeNickname(String cnm) throws BackplaneException;

	/* Same, but for a device specified in the form
	 * obtained from getDevices
	 */
	public void changeNickname(String cnm, IBackplaneDevice device) throws BackplaneException;
	
	/**
	 * Disable or enable downloads for this device.
	 */
	public void changeDownloadEnablement(boolean enabled) throws BackplaneException;

	/* specified in the form obtained from getDevices
	 */
	public void changeDownloadEnablement(boolean enabled, IBackplaneDevice device) throws BackplaneException;
	
	/**
	 * Unregister this physical device from the backplane.
	 */
	public void unregister() throws BackplaneException;
	
	/**
	 * Remove a device that's not this physical device from the backplane.
	 */
	public void unregisterDevice(IBackplaneDevice device) throws BackplaneException;
	
	/**
	 * Provide an array of all the devices registered to this backplane account
	 * as an array of IBackplaneDevice
	 */
	public void getDevices(IBackplaneDevicesObserver observer) throws BackplaneException;
	
	/**
	 * Triggers a backplane sync.
	 *
	 * @deprecated sync via code is no longer required.
	 * 
	 * @exception BackplaneException on failure.
	 */
	@Deprecated
	public void sync() throws BackplaneException;
	

	/**
	 * The backplane management settings for this account.
	 */
	public IBackplaneSettings getSettings();
}
