package com.briridor.virtuososdk.client;

/**
 * Adapter class to implement Observer.
 * 
 * Avoids having to implement all event handlers in order to use
 * only a subset of the events.
 */
public class EngineObserver implements Observers.IEngineObserver
{
    /**
     * Initialization
     */
    public EngineObserver()
    {
        
    }
    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#engineStatusChanged(int)
     */
    @Override
	public void engineStatusChanged(final int status)
    {
        // default is no action
    }

    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#settingChanged(int)
     */
    @Override
	public void settingChanged(final int aFlags)
    {
    	// default is no action
    }
    
    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#settingsError(int)
     */
    @Override
	public void settingsError(final int aFlags)
    {
    	// default is no action
    }
    
    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#backplaneSettingChanged(int)
     */
    @Override
    public void backplaneSettingChanged(final int aFlags)
    {
        // default is no action
    }
    
    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#assetDeleted(java.lang.String, java.lang.String)
     */
    @Override
	public void assetDeleted(String aUuid, String aAssetId)
    {
        // do nothing
    }
    
    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#assetExpired(com.briridor.virtuososdk.client.IIdentifier)
     */
    @Override
	public void assetExpired(final IIdentifier aItem)
    {
        // do nothing
    }

    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#assetLicenseRetrieved(com.briridor.virtuososdk.client.IIdentifier, boolean)
     */
    @Override
    public void assetLicenseRetrieved(final IIdentifier aItem, final boolean success)
    {
        // do nothing
    }

    /**
     * Called by nothing in the SDK; kept for subclasses that use it.
     */
	public void proxyPortUpdated()
    {
        // do nothing
    }
    
    /* (non-Javadoc)
     * @see com.briridor.virtuososdk.client.Observers.IEngineObserver#engineDidNotStart(java.lang.String)
     */
    @Override
    public void engineDidNotStart(final String reason)
    {
    	// default do nothing
    }
}
