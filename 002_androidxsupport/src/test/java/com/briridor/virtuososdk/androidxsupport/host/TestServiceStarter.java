/*
 * Gives the SDK's service starter its foreground notification: it creates a low-importance channel
 * with the id downloads and builds a notification on it with the system download icon. No
 * notification provider class is given.
 */
package com.briridor.virtuososdk.androidxsupport.host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

/** The test host's service starter (declared in src/test/AndroidManifest.xml). */
public class TestServiceStarter extends VirtuosoServiceStarter {

	@Override
	public Notification getForegroundServiceNotification(Context aContext, Intent aIntent) {
		NotificationManager manager = aContext.getSystemService(NotificationManager.class);
		// Creating a channel whose id already exists does not fail, so this can run on every call.
		manager.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(aContext, "downloads").setSmallIcon(android.R.drawable.stat_sys_download).build();
	}

	@Override
	public Class getForegroundServiceNotificationProvider() {
		return null;
	}
}
