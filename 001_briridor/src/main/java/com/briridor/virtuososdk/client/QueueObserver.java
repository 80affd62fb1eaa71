package com.briridor.virtuososdk.client;

/**
 * QueueObserver simplifies implementation of {@link Observers.IQueueObserver}
 * by giving an entry point for each method so a user may implement just
 * the methods they need
 */
public class QueueObserver implements Observers.IQueueObserver
{

	/**
	 * Every callback here has an empty body, so a subclass overrides only the events it needs and
	 * all other events are silently ignored.
	 */
	@Override
	public void engineStartedDownloadingAsset(IIdentifier aAsset) 
	{
	}

	@Override
	public void enginePerformedProgressUpdateDuringDownload(IIdentifier aAsset) 
	{
	}

	@Override
	public void engineCompletedDownloadingAsset(IIdentifier aAsset) 
	{
	}

	@Override
	public void engineEncounteredErrorDownloadingAsset(IIdentifier aAsset) 
	{
	}

	@Override
	public void engineUpdatedQueue() 
	{
	}

	@Override
	public void engineEncounteredErrorParsingAsset(String mAssetId) 
	{
	}
}
