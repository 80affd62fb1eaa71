/*
 * Queues manifest parsing for segmented assets (HSS, HLS and MPEG-DASH) on a dedicated handler
 * thread, and relays parse results and permission outcomes to registered client Messengers.
 * startParsingTask posts a message with the AssetParams to the parse handler. That handler looks
 * up the stored segmented file, rebuilds the params with this manager's observers attached, and
 * hands them to the injected manifest parse manager. A second handler thread processes client
 * messages that add or remove Messengers and record asset uuids that want permission callbacks;
 * each uuid is consumed when its asset's file is found for parsing. checkOutstandingTasks
 * resubmits pending entries read from a content provider, and cleanup cancels the parse handler
 * and quits its thread.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.client.builders.HSSAssetBuilder;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IParsingManager;
import com.briridor.virtuososdk.manifestparsing.HlsIterativeParserObserver;
import com.briridor.virtuososdk.manifestparsing.IManifestParseManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Manages parsing of manifest files.
 */
@Singleton
public class ParsingManager implements IParsingManager
{

	private Context context;
	/**
	 * Reply Messengers of registered clients; changed on the client thread and walked by both
	 * observers, which remove any entry whose send throws RemoteException.
	 */
	private ArrayList<Messenger> clientMessengers = new ArrayList<>();
	/**
	 * Resolved lazily by startParsingTask from the DI asset helper and then read on the parse
	 * thread by the populate methods and the handler's error path.
	 */
	private IInternalAssetManager assetManager = null;
	/**
	 * Content provider authority that forms the queueParsing URI queried in checkOutstandingTasks.
	 */
	private String authority;
	/**
	 * Created together with parseHandler by getParseHandler, and quit and cleared together with it
	 * by cleanup.
	 */
	private HandlerThread parseThread;
	private ParseHandler parseHandler;

	private IManifestParseManager mParseManager;

	private HandlerThread clientThread;
	private ClientMessageHandler clientHandler;
	/**
	 * Uuids for which a client sent message 3; written on the client thread, read and removed on
	 * the parse thread when that asset's file is found.
	 */
	private Set<String> permissionUuids;

	/**
	 * One instance of each observer is attached to every rebuilt params object, so all results
	 * funnel to the same client list.
	 */
	private ParsedAssetObserver assetObserver;
	private PermissionObserver permissionObserver;
	/**
	 * Set by the first checkOutstandingTasks call so later calls skip the provider scan unless
	 * forced.
	 */
	private boolean outstandingChecked;

	@Inject
	ParsingManager (@Named("ApplicationContext") Context context, @Named("AppAuthority") String authority, IManifestParseManager parseManager) {
		this.context = context;
		this.authority = authority;
		mParseManager = parseManager;
		permissionUuids = new HashSet<>();
		assetObserver = new ParsedAssetObserver(this);
		permissionObserver = new PermissionObserver(this);
		outstandingChecked = false;
	}
 	
 	private void addPermissionUuid(String uuid) {
 		permissionUuids.add(uuid);
 	}
 	
	/**
	 * Rebuilds the params through the builder for its asset type, copying the id, playlist, queue
	 * flag, bitrates, URL and fast-play setting, and attaching assetObserver plus
	 * permissionObserver only when the uuid was registered. The result has the same concrete
	 * params type as the input, so the populate methods' casts hold. For any other type the
	 * incoming params are returned unchanged with no observers.
	 */
	private AssetParams buildObservedParams(AssetParams params)
	{
		String assetUuid = params.assetUuid;
 		IQueue.IQueuedAssetPermissionObserver obvserver = null;
 		if (permissionUuids.contains(assetUuid))
 		{
 			obvserver = permissionObserver; 
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("Registering a permission observer for " + assetUuid);
            }
 		}
 		else
 		{
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("Not registering a permission observer for " + assetUuid);
            }
 		}
		switch (params.getAssetType())
		{
			case HSS:
				params = new HSSAssetBuilder().assetId(params.getAssetId())
					.withPlaylistName(params.getPlaylistName())
					.withPlaylistNextAssetId(params.getPlaylistNextId())
					.addToQueue(params.addToQueue())
					.desiredVideoBitrate(params.getDesiredVideoBitrate())
					.desiredAudioBitrate(params.getDesiredAudioBitrate())
					.manifestUrl(params.getManifestUrl())
					.usesFastPlay(params.supportsFastPlay())
					.assetObserver(assetObserver)
					.withPermissionObserver(obvserver).build();
				break;
			case HLS:
				params = new HLSAssetBuilder().assetId(params.getAssetId())
					.withPlaylistName(params.getPlaylistName())
					.withPlaylistNextAssetId(params.getPlaylistNextId())
					.addToQueue(params.addToQueue())
					.desiredVideoBitrate(params.getDesiredVideoBitrate())
					.downloadEncryptionKeys(((HLSAssetBuilder.HLSAssetParams) params).downloadKeys)
					.manifestUrl(params.getManifestUrl())
					.usesFastPlay(params.supportsFastPlay())
					.setClientSideAdSupport(params.getAdSupport() == 2)
					.assetObserver(assetObserver)
					.withPermissionObserver(obvserver).build();
				break;
			case MPDASH:
				params = new MPDAssetBuilder().assetId(params.getAssetId())
					.withPlaylistName(params.getPlaylistName())
					.withPlaylistNextAssetId(params.getPlaylistNextId())
					.addToQueue(params.addToQueue())
					.desiredVideoBitrate(params.getDesiredVideoBitrate())
					.desiredAudioBitrate(params.getDesiredAudioBitrate())
					.manifestUrl(params.getManifestUrl())
					.usesFastPlay(params.supportsFastPlay())
					.setClientSideAdSupport(params.getAdSupport() == 2)
					.assetObserver(assetObserver)
					.withPermissionObserver(obvserver).build();
				break;
			default:
                CnCLogger.Log.w("Could not add observers to asset params of type: " + params.getAssetType());
				break;
		}
		// The builder chain never receives the uuid, so it is copied from the incoming params; the
		// parse and the observers identify the asset by it.
		params.assetUuid = assetUuid;
		return params;
	}

 	/**
 	 * Parses only when the stored file's download status is -3 or -2; otherwise nothing is parsed
 	 * and no callback is sent from here. The permission uuid is dropped in both cases. An unknown
 	 * uuid throws IllegalArgumentException, which ParseHandler reports to clients as code 6.
 	 */
 	private void populateHssAsset(HSSAssetBuilder.HSSAssetParams hssAssetParams) 
 	{
 		IEngVSegmentedFile file = (IEngVSegmentedFile) assetManager.get ( hssAssetParams.assetUuid );
 		if (file != null)
 		{
 			int status = file.getDownloadStatus();
 			if (status == -3 || status == -2)
	 			mParseManager.virtuosoHSSFileFromManifestAsync((HSSAssetBuilder.HSSAssetParams) buildObservedParams(hssAssetParams), file);
 			permissionUuids.remove(hssAssetParams.assetUuid);
 		}
 		else
 			throw new IllegalArgumentException("Asset unavailable for population with uuid: " + hssAssetParams.assetUuid);
 	}

 
 	/**
 	 * Same checks as the HSS path; the observed params are wrapped in a processor state with a
 	 * null second argument, and the manifest URL and the constant 2 go to the asynchronous HLS
 	 * parse.
 	 */
 	private void populateHlsAsset(HLSAssetBuilder.HLSAssetParams hlsrams) 
 	{
 		IEngVSegmentedFile file = (IEngVSegmentedFile) assetManager.get ( hlsrams.assetUuid );
 		if (file != null)
 		{
 			int status = file.getDownloadStatus();
 			if (status == -3 || status == -2)
 			{
 				HlsIterativeParserObserver.VirtuosoManifestProcessorState state = new HlsIterativeParserObserver.VirtuosoManifestProcessorState((HLSAssetBuilder.HLSAssetParams) buildObservedParams(hlsrams), null);
	 			mParseManager.virtuosoHLSFileFromManifestAsync (file, state, hlsrams.getManifestUrl(), 2);
 			}
 			permissionUuids.remove(hlsrams.assetUuid);
 		}
 		else
 			throw new IllegalArgumentException("Asset unavailable for population with uuid: " + hlsrams.assetUuid);
 	}
 	
 	/**
 	 * Same checks as the other two paths, but the parse goes through virtuosoMPDFileFromManifest
 	 * rather than an Async-named method.
 	 */
 	private void populateMpdAsset(MPDAssetBuilder.MPDAssetParams params) 
 	{
 		IEngVSegmentedFile file = (IEngVSegmentedFile) assetManager.get ( params.assetUuid );
 		if (file != null)
 		{
 			int status = file.getDownloadStatus();
 			if (status == -3 || status == -2)
 			{
	 			mParseManager.virtuosoMPDFileFromManifest ((MPDAssetBuilder.MPDAssetParams) buildObservedParams(params), file);
 			}
 			permissionUuids.remove(params.assetUuid);
 		}
 		else
 			throw new IllegalArgumentException("Asset unavailable for population with uuid: " + params.assetUuid);
 	}
 	
 	/** 
 	 * Handler that runs the parsing tasks on the parse thread.
 	 */
 	static class ParseHandler extends Handler
 	{
 		private final ParsingManager manager;
 		/**
 		 * Set by cleanup; queued messages are then ignored and startParsingTask stops posting to
 		 * this instance.
 		 */
 		private boolean cancelled = false;

 		/**
 		 * Constructor. 
 		 */
 		ParseHandler (Looper lp, ParsingManager manager)
 		{
 			super(lp);
 			this.manager = manager;
 		}

 		/**
 		 * Marks this handler as cancelled. 
 		 */
 		void cancel() 
 		{ 
 			cancelled = true; 
 		}
 		
 		/**
 		 * Tests if the handler is cancelled. 
 		 * @return true if cancelled
 		 */
 		boolean isCancelled()
 		{
 			return cancelled;
 		}
 
 		/**
 		 * Processes the messages.
 		 */
 		@Override
 	    public void handleMessage(Message msg) {
 			// Messages still queued when cleanup cancels this handler return here without any
 			// client callback.
 			if(cancelled)
 				return;
 			if(msg.what == 1) 
 			{
 				// Tags this thread's network traffic for TrafficStats accounting before the parse
 				// begins.
 				TrafficStats.setThreadStatsTag(-301989888);
 				AssetParams params = (AssetParams) msg.obj;
 				try
 				{
 					// An unrecognised asset type falls through silently, with no callback to
 					// clients.
 					switch (params.getAssetType())
 					{
 						case HSS: manager.populateHssAsset((HSSAssetBuilder.HSSAssetParams) params); break;
 						case HLS: manager.populateHlsAsset((HLSAssetBuilder.HLSAssetParams) params); break;
 						case MPDASH: manager.populateMpdAsset((MPDAssetBuilder.MPDAssetParams) params); break;
 						default:
 							break;
 					}
 				}
 				catch (Exception e)
 				{
 					// we attempt to notify the observer if it is possible
                    CnCLogger.Log.e("Issue parsing asset", e);
 					// Any failure in populate, including the missing-file
 					// IllegalArgumentException, is reported with code 6 and added false. The
 					// lookup is guarded so that a second failure leaves file null and the notice
 					// is still sent.
 					IEngVSegmentedFile file = null;
 					try {
 						file = (IEngVSegmentedFile) manager.assetManager.get ( params.assetUuid );
 					}
 					catch (Exception ex) {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.d("Asset not found in generating error for observer");
                        }
 					}

 					// for parsing we simulate asset added call back
 					manager.assetObserver.complete(file, 6, false);
 				}
 			}
	 		else 
	 		{
                // Any message code other than 1 is handled as a failed parse and reported to
                // clients the same way.
                CnCLogger.Log.e("Parsing: Wrong message " + msg.what);
 				IEngVSegmentedFile file = null;
 				try {
 					AssetParams params = (AssetParams) msg.obj;
 					file = (IEngVSegmentedFile) manager.assetManager.get ( params.assetUuid );
 				}
 				catch (Exception ex) {
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("Asset not found in generating error for observer");
                    }
 				}
 				// for parsing we simulate asset added call back
 				manager.assetObserver.complete(file, 6, false);
	 		}
 		} 		
 	}
 	
	@Override
 	public void checkOutstandingTasks(boolean force) {
 		// The flag is set before the worker thread starts, so a second unforced call made while
 		// the scan runs does not start another.
 		if (!outstandingChecked || force) {
 			outstandingChecked = true;
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("Checking outstanding parse tasks ");
            }
 			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					ContentResolver resolver = context.getContentResolver();
					Cursor c = null;
					try
					{
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        {
                            CnCLogger.Log.d("Checking for existing items to parse");
                        }
						// Each returned row becomes a segmented file whose type selects the
						// builder: 8 for MPD, 6 for HLS and 7 for HSS.
						c = resolver.query(Uri.parse("content://" + authority + "/internal/queueParsing"), null, null, null, null);
						if (c != null && c.moveToFirst()) 
						{
						    do
							{
								// retrieve the manner in which the asset was added
								VirtuosoSegmentedFile vsf = (VirtuosoSegmentedFile) InterfaceFactory.virtuosoSegmented(c);
								// Only the id, queue flag, bitrates, URL, fast-play setting and,
								// for HLS, the key flag are restored here; observers are attached
								// later by buildObservedParams.
								AssetParams params = null;
								switch (vsf.segmentedFileType())
								{
									case 8:
									{
										params = new MPDAssetBuilder().assetId(vsf.getAssetId())
											.addToQueue(vsf.addToQueue())
											.desiredVideoBitrate((int)vsf.getBitRate())
											.desiredAudioBitrate((int)vsf.getAudioBitRate())
											.manifestUrl(new URL(vsf.getAssetURL()))
											.usesFastPlay(vsf.usesFastPlay())
											.build();
										break;
									}
									case 6:
									{
										params = new HLSAssetBuilder().assetId(vsf.getAssetId())
											.addToQueue(vsf.addToQueue())
											.desiredVideoBitrate((int) vsf.getBitRate())
											.downloadEncryptionKeys(vsf.downloadEncryptionKeys())
											.manifestUrl(new URL(vsf.getAssetURL()))
											.usesFastPlay(vsf.usesFastPlay())
											.build();
										break;
									}
									case 7:
									{
										params = new HSSAssetBuilder().assetId(vsf.getAssetId())
											.addToQueue(vsf.addToQueue())
											.desiredVideoBitrate((int)vsf.getBitRate())
											.desiredAudioBitrate((int)vsf.getAudioBitRate())
											.manifestUrl(new URL(vsf.getAssetURL()))
											.usesFastPlay(vsf.usesFastPlay())
											.build();
										break;
									}
									default:
									{
                                        CnCLogger.Log.w("Could not reschedule parse for unrecognised asset type: " + vsf.segmentedFileType() + " with url " + vsf.getAssetURL());
										break;
									}
								}
								if (params != null)
								{
									// The row's uuid is what the populate methods use to find the
									// stored file again.
									params.assetUuid = vsf.getUuid();
									// Posts to the parse handler from this worker thread, creating
									// the parse thread if it does not exist yet.
									startParsingTask(params);
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                    {
                                        CnCLogger.Log.d("Adding item with uuid: " + vsf.getUuid());
                                    }
								}
							} while (c.moveToNext());
						}
					}
					catch (Exception e)
					{
                        // One failing row stops the loop; rows already posted stay queued on the
                        // parse thread.
                        CnCLogger.Log.w("Issue while checking for outstanding parsing tasks:" + e.getMessage());
					}
					finally
					{
						// The cursor is closed on both the normal and the exception path.
						if (c != null)
							c.close();
					}
				}
			});
 			t.start();
 		}
 		else
 		{
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("Not checking outstanding parse tasks, already checked");
            }
 		}
 	}

 	@Override
 	public void startParsingTask(AssetParams assetParams)
 	{
 		// Fetched on first use from the caller's thread so that the parse handler can read it
 		// later.
 		if (assetManager == null)
 			assetManager = CommonUtil.getDIAssetHelper().getAssetManager();
 		
 		// After cleanup the handler reference is null, so this builds a new thread and handler
 		// instead of dropping the task.
 		ParseHandler handler = getParseHandler();
 		if(!handler.isCancelled())
 			handler.sendMessage(handler.obtainMessage(1, assetParams));
 	}
 	
 	/**
 	 * Creates the parse thread and its handler on first use; later calls return the same handler
 	 * until cleanup clears it.
 	 */
 	private ParseHandler getParseHandler()
	{
 		if(parseHandler == null)
 		{
 			parseThread = new HandlerThread("ParseThread");
	   		try
	   		{
	   			parseThread.start();
	   		}
	   		catch (IllegalStateException ex)
	   		{
                CnCLogger.Log.severe("Failed to start parsing handler thread. Nothing will be parsed.");
	   		}
 			parseHandler = new ParseHandler(parseThread.getLooper(), this);	   		
 		}
 		return parseHandler;
 	}

 	/**
 	 * Handler for client registration messages on the client message thread.
 	 */
 	static class ClientMessageHandler extends Handler
 	{
 		private final ParsingManager manager;

 		/**
 		 * Constructor. 
 		 */
 		ClientMessageHandler (Looper lp, ParsingManager manager)
 		{
 			super(lp);
 			this.manager = manager;
 		}

 		/**
 		 * Processes the messages.
 		 */
 		@Override
 	    public void handleMessage(Message msg)
	 	{
 			// Codes are 1 to register a client Messenger, 2 to unregister it, and 3 to request
 			// permission callbacks for one asset uuid.
 			switch (msg.what)
 			{
 				case 1:
 		 			// add the client callback implementation
 		 			manager.clientMessengers.add(msg.replyTo);
 					break;
 				case 2:
 		 			// remove the client callback implementation
 					manager.clientMessengers.remove(msg.replyTo);
 					break;
 				case 3:
 				{
					Bundle b = msg.getData();
					// The class loader is set before the bundle is read.
					b.setClassLoader(ClientMessageHandler.class.getClassLoader());
					// A bundle without a uuid yields null and is only logged; nothing is
					// registered.
					String uuid = b.getString("uuid", null);
					if (uuid != null) {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.d("Registering a permission observer");
						}
						manager.addPermissionUuid(uuid);
					}
					else
						CnCLogger.Log.w("Register permission missing uuid");
 					break;
 				}
 				default:
                    CnCLogger.Log.w("Unhandled message in client message handler: " + msg.what);
 			}
 		}
 	}

	@Override
	public Handler getClientObserverHandler() {
		// Lazily creates the client message thread and handler; clients send their register,
		// unregister and permission messages to this handler.
		if(clientHandler == null)
 		{
 			clientThread = new HandlerThread("ClientMessageThread");

 			try
 			{
   				clientThread.start();
   			}
   			catch (IllegalStateException ex)
   			{
                CnCLogger.Log.severe("Failed to start parsing handler thread. Nothing will be parsed.");
   			}
   			clientHandler = new ClientMessageHandler(clientThread.getLooper(), this);	   		
 		}
 		return clientHandler;
 	}

	@Override
	public void releaseObservers() {
		// Clears pending permission requests only; params already rebuilt keep the observer they
		// were given.
		permissionUuids.clear();
	}

	@Override
	public void cleanup() {
		if (parseHandler != null)
		{
			// Cancelling first makes a message dispatched during shutdown return at once; pending
			// code 1 messages are then removed and the looper is quit.
			parseHandler.cancel();
			parseHandler.removeMessages(1);
			parseThread.quit();
			// Nulling both lets a later startParsingTask start a fresh parse thread; the client
			// message thread is not stopped here.
			parseHandler = null;
			parseThread = null;
		}
	}

	/**
	 * Asset observer for parsed assets.
	 */
	static class ParsedAssetObserver implements ISegmentedAssetFromParserObserver
	{
		private final ParsingManager manager;
		/**
		 * Constructor.
		 */
		ParsedAssetObserver(ParsingManager manager)
		{
			this.manager = manager;
		}

		/**
		 * Sends one Bundle holding the asset, queued flag and result code as message 2 to each
		 * registered client. The loop runs from the end so that removing a failed Messenger at
		 * index k does not shift entries not yet visited.
		 */
		@Override
		public void complete(ISegmentedAsset file, int result, boolean added) {
	        Bundle bdl = new Bundle();

	        bdl.setClassLoader(ParsedAssetObserver.class.getClassLoader());
	        bdl.putParcelable("asset", file);
	        bdl.putBoolean("queued", added);
	        bdl.putInt("code", result);
			// send a notice to all observers
	        for (int k = manager.clientMessengers.size() - 1; k >= 0; k--) {
	            try {
	                Message msg = Message.obtain(null, 2);
	                msg.setData(bdl);
	                manager.clientMessengers.get(k).send(msg);
	            } catch (RemoteException e) 
	            {
	    			// presume disconnected client - remove it from list
	                manager.clientMessengers.remove(k);
	            }
	        }
	 	}
	}

	/**
	 * Permission observer for parsed assets.
	 */
	static class PermissionObserver implements IQueue.IQueuedAssetPermissionObserver
	{
		private final ParsingManager manager;
		/**
		 * Constructor.
		 */
		PermissionObserver(ParsingManager manager)
		{
			this.manager = manager;
		}

		/**
		 * Forwards a permission outcome as message 3 with queued, permitted, code and asset, using
		 * the same reverse walk and removal of clients whose send fails.
		 */
		@Override
		public void onQueuedWithAssetPermission(boolean result, boolean permitted, IAsset asset, int code) {
			Bundle bdl = new Bundle();
			bdl.setClassLoader(PermissionObserver.class.getClassLoader());
	        bdl.putBoolean("queued", result);
	        bdl.putBoolean("permitted", permitted);
	        bdl.putInt("code", code);
	        bdl.putParcelable("asset", asset);
			// send a notice to all observers
	        for (int k = manager.clientMessengers.size() - 1; k >= 0; k--) {
	            try {
	                Message msg = Message.obtain(null, 3);
	                msg.setData(bdl);
	                manager.clientMessengers.get(k).send(msg);
	            } catch (RemoteException e) 
	            {
	    			// presume disconnected client - remove it from list
	                manager.clientMessengers.remove(k);
	            }
	        }
	 	}
	}
}
