package com.briridor.virtuososdk.client;

/**
 * Operations against the backplane server for this device and others on the same account. Most
 * calls that change state or fetch data throw BackplaneException when the request fails. Overloads
 * that take an IBackplaneDevice act on another registered device instead of the current one.
 */
public interface IServer {

	/**
	 * Receives the account's registered devices as an array after getDevices completes.
	 */
	interface IServerDevicesObserver
	{
		/**
	     * Called when device list is returned by server
	     * @param aDevices - array of devices
	     */
	    public void serverDevicesComplete(IBackplaneDevice[] aDevices);
	}

	/**
	 * Gets a reference to the server settings
	 * @return Server Settings
	 */
	IServerSettings getSettings();

	/**
	 * Changes the external device id.
	 * 
	 * @param aId - the external id
	 * @throws BackplaneException
	 */
	void changeExternalDeviceId(String aId) throws BackplaneException;

	/**
	 * Changes the nickname for the current device.
	 * 
	 * @param aName the new name for the device
	 * @throws BackplaneException
	 */
	void changeNickname(String aName) throws BackplaneException;
	
	/**
	 * Changes the nickname for another device registered for this account.
	 * 
	 * @param aName  the new name for the device
	 * @param aDevice device to change nickname on
	 * @throws BackplaneException
	 */
	void changeNickname(String aName, IBackplaneDevice aDevice) throws BackplaneException;
	
	/**
	 * Enable or disable download from the current device
	 * @param aEnable true if download is required
	 * @throws BackplaneException
	 */
	void changeDownloadEnablement(final boolean aEnable) throws BackplaneException;
	
	/**
	 * Enable or disable download from a specific device on the same account
	 * @param aEnable true if download is required
	 * @param aDevice specific device on which to change the download enablement
	 * @throws BackplaneException
	 */
	void changeDownloadEnablement(final boolean aEnable, IBackplaneDevice aDevice) throws BackplaneException;
	
	/**
	 * Unregister another device on the same account.
	 * @param aDevice device to unregister
	 */
	void unregisterDevice(IBackplaneDevice aDevice) throws BackplaneException;
	
	/**
	 * Requests the devices registered for the account. The result is passed to the
	 * provided observer object.
	 * @param aObserver - observer implementation to receive callback
	 * @throws BackplaneException
	 */
	void getDevices(IServerDevicesObserver aObserver) throws BackplaneException;

	/**
	 * Updates the client with any settings that may have been changed on the server.
	 * @throws BackplaneException
	 */
	@Deprecated
	void sync() throws BackplaneException;

    /**
     * Unregisters the current device from the server.
     * @throws BackplaneException
     */
	void unregister() throws BackplaneException;

    /**
     * This method returns the time when the SDK last performed an authentication.
     */
	long getLastAuthentication();

    /**
     * This method returns the status of the last authentication with the server.
     */
	int getAuthenticationStatus();
}
