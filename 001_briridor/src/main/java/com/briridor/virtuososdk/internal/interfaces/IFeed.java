package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * A subscription feed: how many items it keeps, at what bitrate, and how they are downloaded and
 * deleted. Times are seconds since the epoch.
 */
public interface IFeed extends IIdentifier {

	boolean getDownloadInSequence();

	void setDownloadInSequence(boolean download);

	long getCreationTime();

	long getUpdateTime();

	int getMaxItems();

	void setMaxItems(int max);

	int getMaxBitRate();

	void setMaxBitRate(int bitRate);

	boolean getAutoDelete();

	void setAutoDelete(boolean autoDelete);

	boolean getHasPendingItems();

	void setHasPendingItems(boolean pending);

	/** @return true while the feed has no stored row */
	boolean isNew();

	String getFeedType();

	void setFeedType(String type);
}
