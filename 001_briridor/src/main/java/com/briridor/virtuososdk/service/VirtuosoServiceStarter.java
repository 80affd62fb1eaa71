package com.briridor.virtuososdk.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * The receiver the host subclasses and declares in its manifest: it starts VirtuosoService, in the
 * foreground with the host's notification, for the actions the SDK sends it. The host supplies
 * the notification (getForegroundServiceNotification) and may supply a notification provider
 * class (getForegroundServiceNotificationProvider).
 */
public abstract class VirtuosoServiceStarter extends VirtuosoForegroundServiceHandler {

	public VirtuosoServiceStarter() {
		super();
	}

	/** Actions that start the service with the received action and extras. */
	private static boolean startsService(String action) {
		return "virtuoso.intent.action.START_SERVICE".equals(action)
				|| "virtuoso.intent.action.BACKPLANE_SYNC_DEVICE".equals(action)
				|| "virtuoso.intent.action.DOWNLOAD_UPDATE".equals(action)
				|| "virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING".equals(action)
				|| Intent.ACTION_BOOT_COMPLETED.equals(action);
	}

	@Override
	protected void internalHandleReceivedIntent(Context aContext, Intent aIntent) {
		String action = aIntent.getAction();
		if (!startsService(action)) {
			return;
		}
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("Service starter received " + action);
		aIntent.setExtrasClassLoader(VirtuosoServiceStarter.class.getClassLoader());
		Intent serviceIntent = new Intent(action);
		Bundle extras = aIntent.getExtras();
		if (extras != null) {
			serviceIntent.putExtras(extras);
		}
		Class<?> provider = getForegroundServiceNotificationProvider();
		if (provider != null) {
			addForegroundNotificationClassToIntent(serviceIntent, provider);
		}
		startNotificationService(aContext, serviceIntent, getForegroundServiceNotification(aContext, aIntent));
	}

	/** The host may override this to see every intent the starter receives. */
	@Override
	protected void handleReceivedIntent(Context aContext, Intent aIntent) {
	}
}
