package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IIdentifier;

/**
 * A subscription feed: its download rules and times (seconds since the epoch).
 */
public interface IFeed extends IIdentifier {

    boolean getDownloadInSequence();

    void setDownloadInSequence(boolean download);

    long getCreationTime();

    long getUpdateTime();

    int getMaxItems();

    void setMaxItems(int aMax);

    int getMaxBitRate();

    void setMaxBitRate(int aBitRate);

    boolean getAutoDelete();

    void setAutoDelete(boolean aBool);

    boolean getHasPendingItems();

    void setHasPendingItems(boolean aBool);

    /** @return true when the feed is not stored yet */
    boolean isNew();

    String getFeedType();

    void setFeedType(String aType);
}
