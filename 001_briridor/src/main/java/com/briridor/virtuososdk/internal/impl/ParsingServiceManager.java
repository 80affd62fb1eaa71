/*
 * Relays manifest-parsing work and its results between callers and the VirtuosoService through
 * bound Messengers. Callers register per-asset observers keyed by uuid in two concurrent maps, and
 * addNewAsset binds the service, then starts it with the asset params. Once connected, the manager
 * registers its reply Messenger. That Messenger's handler, on the main looper, decodes completion
 * and permission messages and hands them back to this manager. The manager forwards each one to
 * the observer stored under the asset's uuid, and cleanup unbinds and empties both maps.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ParsingServiceManager implements IParsingServiceManager, ISegmentedAssetFromParserObserver, IQueue.IQueuedAssetPermissionObserver {

	/**
	 * Application context used to bind and start the service and to build its component name.
	 */
	private Context context;
	/**
	 * Set as soon as bindService is requested, not when the connection arrives, so it can be true
	 * while serviceMessenger is still null; only unbindParsingService clears it.
	 */
	private boolean serviceBound;
	/**
	 * Observers keyed by asset uuid; a later put for the same uuid replaces the earlier observer,
	 * and entries are removed only by cleanup.
	 */
	private ConcurrentMap<String, ISegmentedAssetFromParserObserver> parserObservers;
	/**
	 * Keyed like parserObservers; its key set is also the list of permission checks that are sent
	 * again when the service connects.
	 */
	private ConcurrentMap<String, IQueue.IQueuedAssetPermissionObserver> permissionObservers;
	/** Messenger for communicating with service. */
	private Messenger serviceMessenger = null;
	/** Messenger for callback from service. */
	private Messenger replyMessenger = null;

	/**
	 * A generic constructor for creating the ParsingServiceManager object.
	 */
	@Inject
	public ParsingServiceManager(@Named("ApplicationContext") Context context)
	{
		this.context = context;
		this.parserObservers = new ConcurrentHashMap<>();
		this.permissionObservers = new ConcurrentHashMap<>();
	}

	/**
	 * Turns messages from the service into calls on the two observers it was built with;
	 * bindParsingService passes this manager for both, so every notification goes through complete
	 * or onQueuedWithAssetPermission for the uuid lookup.
	 */
	static class IncomingHandler extends Handler {

		final ISegmentedAssetFromParserObserver parserObserver;
		final IQueue.IQueuedAssetPermissionObserver permissionObserver;

		public IncomingHandler(Looper looper, ISegmentedAssetFromParserObserver parserObserver, IQueue.IQueuedAssetPermissionObserver permissionObserver) {
			super(looper);
			this.parserObserver = parserObserver;
			this.permissionObserver = permissionObserver;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2: // parser completion notification
					Bundle bundle = msg.getData();
					// The class loader must be set before reading parcelables so the SDK's asset
					// types can be unmarshalled from the bundle.
					bundle.setClassLoader(IncomingHandler.class.getClassLoader());
					// -99 marks a missing code: a bundle without "code" yields -99, and the
					// notification is dropped with a warning instead of being forwarded.
					int code  = bundle.getInt("code", -99);
					boolean queued = bundle.getBoolean("queued", false);
					ISegmentedAsset asset = (ISegmentedAsset) bundle.getParcelable("asset");
					if (asset != null && code != -99) {
						parserObserver.complete(asset, code, queued);
					} else {
						CnCLogger.Log.w("Could not marshall parser observer notification, missing values");
					}
					break;
				case 3: // permission notification
					bundle = msg.getData();
					bundle.setClassLoader(IncomingHandler.class.getClassLoader());
					code = bundle.getInt("code", -99);
					queued = bundle.getBoolean("queued", false);
					// A missing permitted or queued flag reads as false; only the asset and the
					// code must be present for the call to go out.
					boolean permitted = bundle.getBoolean("permitted", false);
					IAsset queuedAsset = (IAsset) bundle.getParcelable("asset");
					if (queuedAsset != null && code != -99) {
						permissionObserver.onQueuedWithAssetPermission(queued, permitted, queuedAsset, code);
					} else {
						CnCLogger.Log.w("Could not marshall permission observer notification, missing values");
					}
					break;
				// Any other what value is logged and ignored.
				default:
					CnCLogger.Log.w("Received message for unhandled type");
					break;
			}
		}
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
									   IBinder theService) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			serviceMessenger = new Messenger(theService);
            try {
                // register this manager as parser observer
                Message msg = Message.obtain(null, 1);
                // bindParsingService creates replyMessenger before requesting the bind, so the
                // service learns where to send its notifications.
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                //send any unresolved permissions requests as the service has started up
				if (permissionObservers.size() > 0) {
					// Checks made before the connection existed returned false from
					// requestPermissionCheck, so every registered uuid is asked again here.
					for (String key : permissionObservers.keySet()) {
						requestPermissionCheck(key);
					}
				}
            } catch (RemoteException e) {
            }
        }

		// Only the Messenger is cleared; serviceBound stays true, so requestPermissionCheck
		// returns false until onServiceConnected runs again.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceMessenger = null;
		}
	};

	/**
	 * Binds the {@link VirtuosoService} to receive a callback upon asset initialization. Each new
	 * asset's processor thread calls this, so the check and the bind are made one caller at a time.
	 */
	private synchronized void bindParsingService(){
		// The reply Messenger is created once and reused across binds until cleanup resets it.
		if (replyMessenger == null) {
			replyMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper(), this, this));
		}
		if (!serviceBound) {
			Intent intent = new Intent("android.intent.action.OBSERVE_PARSER");
			intent.setComponent(new ComponentName(context.getPackageName(), VirtuosoService.class.getName()));
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// Set right after the request; the return value of bindService is not checked.
			serviceBound = true;
		}
	}

	/**
	 * Unbinds the {@link VirtuosoService}
	 */
	private void unbindParsingService(){
		if (serviceBound){
			// The unregister message can be sent only while connected, but the unbind happens
			// either way.
			if (serviceMessenger != null) {
				try {
					// unregister this manager as parser observer
					Message msg = Message.obtain(null, 2);
					msg.replyTo = replyMessenger;
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
				}
			}
			// Detach our existing connection.
			context.unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Asks the service to send the permission notification for the asset with the given uuid
	 */
	private boolean requestPermissionCheck(String uuid){
		// Returns false without sending anything when not connected yet; onServiceConnected
		// resends every uuid in permissionObservers, so a check made in that window is not lost.
		if (serviceBound && serviceMessenger != null) {
			try {
				Message msg = Message.obtain(null, 3);
				Bundle bundle = new Bundle();
				bundle.putString("uuid", uuid);
				msg.setData(bundle);
				serviceMessenger.send(msg);
				return true;
			} catch (RemoteException e) {
			}
		}
		return false;
	}

	/**
	 * Starts a service that will perform the parsing of a new asset.
	 * Will start the service if required.
	 * @param asset the asset to parse
	 * @param params the asset params
	 */
	@Override
	public void addNewAsset(IEngVSegmentedFile asset, AssetParams params) {
		// Binding first makes sure the reply Messenger exists and the connection is under way
		// before observers are recorded.
		bindParsingService();
		if (params.permissionObserver != null) {
			permissionObservers.put(((IIdentifier)asset).getUuid(), params.permissionObserver);
			// Returns false if the service is not connected yet; the check is then sent from
			// onServiceConnected.
			requestPermissionCheck(((IIdentifier)asset).getUuid());
		}
		if (params.assetObserver != null) {
			parserObservers.put(((IIdentifier) asset).getUuid(), params.assetObserver);
		}
		try {
			Intent intent = new Intent("virtuoso.intent.action.START_SERVICE");
			Bundle bundle = new Bundle();
			bundle.putBoolean("manifest_parsing", true);
			// The params travel as a Parcelable in the start intent, together with the
			// manifest_parsing flag.
			bundle.putParcelable("asset_params", params);
			intent.setComponent(new ComponentName(context.getPackageName(), VirtuosoService.class.getName()));
			intent.putExtras(bundle);
			context.startService(intent);
		} catch (SecurityException ex) {
			CnCLogger.Log.e("Service could not be started for parsing due to security exception. Parsing will not progress", ex);
		} catch (IllegalStateException ex) {
			CnCLogger.Log.e("Service could not be started for parsing as app not in foreground. Parsing will not progress", ex);
		}
	}

	@Override
	public boolean addPermissionsObserverForAsset(IEngVSegmentedFile asset, IQueue.IQueuedAssetPermissionObserver observer) {
		IAsset storedAsset = asset;
		// Only assets with a negative download status get an observer. For example, status -1
		// registers, binds, requests a check and returns true, while 0 or above changes nothing
		// and returns false.
		if (storedAsset.getDownloadStatus() < 0) {
			permissionObservers.put(((IIdentifier)asset).getUuid(), observer);
			bindParsingService();
			requestPermissionCheck(((IIdentifier)asset).getUuid());
			return true;
		}
		return false;
	}

	@Override
	public boolean addParserObserverForAsset(IEngVSegmentedFile asset, ISegmentedAssetFromParserObserver observer) {
		IAsset storedAsset = asset;
		// Same negative-status gate as the permission variant, but no permission check is
		// requested.
		if (storedAsset.getDownloadStatus() < 0) {
			parserObservers.put(((IIdentifier) asset).getUuid(), observer);
			bindParsingService();
			return true;
		}
		return false;
	}

	@Override
	public void cleanup() {
		// Unbinding first lets the unregister message carry replyMessenger before it is cleared.
		unbindParsingService();
		replyMessenger = null;
		parserObservers.clear();
		permissionObservers.clear();
	}

	@Override
	public void complete(ISegmentedAsset aSegmentedAsset, int aError, boolean addedToQueue) {
		// Notifications for uuids with no registered observer are ignored. Exceptions thrown by
		// the observer are caught so they never reach the handler, and they are logged only at
		// INFO level.
		if (parserObservers.containsKey(((IIdentifier) aSegmentedAsset).getUuid())) {
			try {
				ISegmentedAssetFromParserObserver observer = parserObservers.get(((IIdentifier) aSegmentedAsset).getUuid());
				if (observer != null) {
					observer.complete(aSegmentedAsset, aError, addedToQueue);
				}
			} catch (Exception ex) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
					CnCLogger.Log.i("Caught and dropped exception in parser observer complete callback");
				}
			}
		}
	}

	@Override
	public void onQueuedWithAssetPermission(boolean aQueued, boolean aDownloadPermitted, IAsset aAsset, int aAssetPermissionError) {
		// Uses the same uuid lookup and exception swallowing as complete, but for permission
		// results.
		if (permissionObservers.containsKey(((IIdentifier) aAsset).getUuid())) {
			try {
				IQueue.IQueuedAssetPermissionObserver observer = permissionObservers.get(((IIdentifier) aAsset).getUuid());
				if (observer != null) {
					observer.onQueuedWithAssetPermission(aQueued, aDownloadPermitted, aAsset, aAssetPermissionError);
				}
			} catch (Exception ex) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
					CnCLogger.Log.i("Caught and dropped exception in permission observer queuedPermission callback");
				}
			}
		}
	}

}
