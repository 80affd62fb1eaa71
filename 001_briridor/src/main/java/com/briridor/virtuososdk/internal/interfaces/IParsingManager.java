/*
 * Starts parsing tasks from AssetParams, rechecks outstanding ones, and supplies an Android
 * Handler for client observer callbacks.
 */
package com.briridor.virtuososdk.internal.interfaces;

import android.os.Handler;

import com.briridor.virtuososdk.client.builders.AssetParams;

public interface IParsingManager 
{
    void checkOutstandingTasks(boolean first);
    void startParsingTask(AssetParams assetParams);
    Handler getClientObserverHandler();
	void releaseObservers();
	void cleanup();
}
