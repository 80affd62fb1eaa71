package com.briridor.virtuososdk.client;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * {@link IForegroundNotificationProvider} allows you to customize the
 * foreground service notification. For instance, you may want to show the asset
 * name, or the number of files downloaded.
 */

public interface IForegroundNotificationProvider {	
	/**
	 * Prepares the provider for use.
	 */
	void prepareNotificationProvider(Context context);
	
	/**
	 * Controls whether the service notification is updated for the given intent.
	 */
	boolean shouldUpdateForegroundServiceNotificationOnIntent(Context context, Intent intent);
	
	/**
	 * Based on the {@link IAsset} and intent, return a {@link Notification} for the foreground service.
	 *
	 * @return the update {@link Notification}
	 */
	Notification getForegroundServiceNotification(Context context, IAsset asset, Intent intent);
	
	/**
	 * Hands over a notification that is already shown, so the provider can reuse it instead of
	 * building a new one.
	 */
	void setExistingNotificationForReuse(Notification notification);
}
