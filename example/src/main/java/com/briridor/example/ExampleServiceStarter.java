/*
 * Supplies the download service's foreground notification, titled "Downloads" with the system
 * download icon. On API 26 and above it first creates a low-importance "downloads" channel and
 * builds against it; below that it uses the channel-less builder. No notification provider class
 * is returned.
 */
package com.briridor.example;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

/**
 * The host's service starter: it gives the download service its foreground notification.
 */
public class ExampleServiceStarter extends VirtuosoServiceStarter {

	static final String CHANNEL = "downloads";

	@Override
	public Notification getForegroundServiceNotification(Context aContext, Intent aIntent) {
		Notification.Builder builder;
		// The Notification.Builder(Context, String) constructor exists only from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = aContext.getSystemService(NotificationManager.class);
			// Creating a channel whose id already exists does not fail, so every call can do this.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(aContext, CHANNEL);
		} else {
			builder = new Notification.Builder(aContext);
		}
		return builder.setContentTitle("Downloads").setSmallIcon(android.R.drawable.stat_sys_download).build();
	}

	@Override
	public Class getForegroundServiceNotificationProvider() {
		return null;
	}
}
