package com.briridor.virtuososdk.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.dagger.VirtuosoDIAssetHelper;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFastPlayFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@hide}<br>
 * 
 * <p>
 * Handles the downloads of fast play files by handing them to the downloader as secondary items.
 * Work is serialized on a dedicated handler thread.
 *
 */
public class FastPlayDownloadManager implements DownloaderInterfaces.IFastPlayDownloadManager, DownloaderInterfaces.SecondaryDownloaderObserver
{	
	/** The message handler used to execute the download process. */
	private final FastPlayMessageHandler handler;
	
	/** The handler thread that owns the handler */
	private final HandlerThread handlerThread;
	
	/** Static application context */
	private final Context context;
	/** The authority used for the application */
	private final String authority;
	/** The content resolver */
	private final ContentResolver contentResolver;
	/** The internal asset manager */
	private final IInternalAssetManager assetManager;
	/** The event instance engine */
	private IEventInstance eventInstance; 
	/** The external downloader reference. */
	private DownloaderInterfaces.IDownloader downloader;
	
	/**
	 * Create the new fast play manager for the downloader.
	 * @param aDownloader the downloader to manage fastplay downloads on
	 */
	public FastPlayDownloadManager(DownloaderInterfaces.IDownloader aDownloader)
	{
		super();
		downloader = aDownloader;
		VirtuosoDIAssetHelper di = CommonUtil.getDIAssetHelper();
		context = di.getAppContext();
		authority = di.getAuthority();
		contentResolver = context.getContentResolver();
		assetManager = di.getAssetManager();
		eventInstance = di.getEventInstance();
		
		// Start up the message handler thread whose job is to serialize all of the
		// commands.
		handlerThread = new HandlerThread("FastPlayManagerMessages");
		// start only throws if the thread was already started; the failure is logged and
		// construction goes on.
		try
		{
			handlerThread.start();
		}
		catch(IllegalStateException e)
		{
			CnCLogger.Log.e("Failed to start message handler thread on downloader. Nothing will download");
		}
 		// getLooper waits until the started thread has prepared its looper, so the handler is
 		// bound to that thread.
 		handler = new FastPlayMessageHandler(handlerThread.getLooper());		
	}
	
	/**
	 * Hand all pending fast play files that are not yet ready to the downloader.
	 */
	private void handleNewItem()
	{
	    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("Handle new item");
        }
		Cursor cursor = null;
		try
		{
			// A file stays in this result until markSegmentComplete sets fastPlayReady, so every
			// newItem call offers each unfinished fast play file to the downloader again.
			cursor = contentResolver.query(File.FileColumns.CONTENT_URI(authority), null, "fastplay =1 AND fastPlayReady=0", null, null);
			if(cursor != null && cursor.moveToFirst())
			{
				boolean more = true;

				do
				{
				    // retrieve the next item that is pending
				    VirtuosoFastPlayFile asset = new VirtuosoFastPlayFile(context, cursor);
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					{
						CnCLogger.Log.d("Pending fast play cursor " + asset.getUuid());
					}
									
					// Connect to the downloader and allow it to insert a downloader for the asset
					boolean started = startFastPlayDownload(asset);
			
					// If the file is also in the download queue, notify the downloader of a new item
					if(started)
					{
						// Scans the whole download queue for each accepted file; the break means
						// the downloader is told at most once per file.
						List<IIdentifier> tasks = assetManager.getDownloadQueue().getList();
						for(IIdentifier id: tasks)
						{
							if(id.getId() == asset.getId())
							{
								downloader.NewItem();
								break;
							}
						}
					}
				
					// Look at the next item and repeat the processing
					more = cursor.moveToNext();
				} while(more);
			}
		}
		finally
		{
			// Runs even when an exception leaves the loop. The handler thread catches that
			// exception, so the remaining rows of this pass are skipped.
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	/**
	 * Add the given fast play file to the downloader as a secondary item observed by this manager.
	 * @return true if the downloader accepted the item
	 */
	private boolean startFastPlayDownload(VirtuosoFastPlayFile item)
	{
		boolean result = false;
		try
		{
			Bundle data = new Bundle();
			data.putParcelable("download_file_data", item);
			// Any exception from the downloader is logged and counted as not accepted, so one
			// failing file does not stop the loop over the cursor.
			result = downloader.NewSecondaryItem(data, this);
		}
		catch (Exception e)
		{
			CnCLogger.Log.w("Issue with fastplay download for asset " + e.getMessage());
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void newItem()
	{
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
		{
			CnCLogger.Log.d("FastPlayDownload newItem");
		}
		// message 1 requests handling of new items
		Message msg = handler.obtainMessage(1);
		// The handler is a static class, so the manager travels in obj. The work runs on the
		// handler thread in the order the calls arrive.
		msg.obj = this;
		handler.sendMessage(msg);
	}
	
	/**
	 * A segment has been fully downloaded and an update is required to the file data.
	 * @param file the fast play file to mark as ready
	 * @return true if the file record was updated
	 */
	public boolean markSegmentComplete(VirtuosoFastPlayFile file)
	{
		// The flag is set on the object before the write and stays set even if the database update
		// fails.
		file.setFastPlayReady(true);
		ContentValues fileCv = file.getContentValues();
		// update repository
		int updRes=0;
        // updRes stays 0 on any exception, which skips the event and makes the method return
        // false.
        try 
        {
            // We attempt to update our database here. If that fails (for any reason at all), log it - user can still move on.
  		    updRes = contentResolver.update(ContentUris.withAppendedId(File.FileColumns.CONTENT_URI(authority), file.getId()), fileCv, null, null);
        }
        catch(Exception te)
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
           {
              CnCLogger.Log.d("Exception is gracefully handled.  Logging for tracking purposes.", te);
            }
        }
        // To record the enablement of fast play we need to get the current time, then send the diff for the
        // creation time.
        // The value returned by System.currentTimeMillis is in milliseconds.   we divide it by 1000 and send
        // the time in seconds.
        if(updRes > 0)
        {
    		long now = System.currentTimeMillis();
            Cursor c = null;
            try 
            {
		    	c = contentResolver.query(ContentUris.withAppendedId(File.FileColumns.CONTENT_URI(authority), file.getId()),
		    			new String[]{"_id", "creationTime"}, null, null, null);
		    	// The id check skips the event if the row read back is not this file.
		    	if(c!=null && c.moveToFirst() && c.getInt(0) == file.getId())
		        {
		    		IEngVEvent event = InterfaceFactory.virtuosoEvent("fastplay_enabled", file.getAssetId(), file.getUuid(), CommonUtil.getCurrentBearer(context));
		    		// set the type to custom.
		        	event.setCustom();
		        	Map<String, String> values = new HashMap<String, String>();
		        	// compute difference
		    		float diff = (now-(c.getLong(1)*1000))/1000.0F;
		    		values.put("enable_time", "" + diff);
		    		event.setData(values);
		    		eventInstance.addEvent(event);
		        }		            		    
			}
            finally
            {
                if(c!=null && !c.isClosed())
                {
                    c.close();
                }
            }
        }
		return updRes>0;
	}
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void downloadUpdate(DownloaderInterfaces.IDownloader downloader, int type, Parcelable status)
	{
		switch(type)
		{
			// status update: counts errors for failed fast play files
			case 0:
			{
				// status must be a Bundle carrying a VirtuosoEngineStatus; any other type throws
				// ClassCastException.
				VirtuosoEngineStatus downStat = (VirtuosoEngineStatus)((Bundle)status).getParcelable("download_update_data");
				// status 5 reports a failed download
			    if(downStat.status() == 5)
			    {
			        VirtuosoFastPlayFile vf = (VirtuosoFastPlayFile)downStat.extras().getParcelable("virtuoso_file");
                    if(vf != null)
                    {
    				    // The count and pending flag change on the unparcelled file only; nothing
    				    // here writes them back. Pending is cleared once the count reaches
    				    // DownloaderImpl.MAX_DOWNLOAD_ERRORS.
    				    long err = vf.getErrorCount() + 1L;
                        vf.setErrorCount(err);
                        if(err >= DownloaderImpl.MAX_DOWNLOAD_ERRORS)
    				        vf.setPending(false);
                    }
			    }
				
				break;
			}
			case 1:
			case 4:
			{
			    break;
			}
			case 2:
			case 37:
			{
			    Parcelable dl = ((Bundle)status).getParcelable("download_update_data");
				if(dl != null)
				{
					VirtuosoFastPlayFile file = (VirtuosoFastPlayFile) dl;
				}
				break;
			}
			// save file data and mark it fastPlayReady.
			case 3:
			{
                // The bundle must carry the file; a missing entry throws when markSegmentComplete
                // dereferences it.
                VirtuosoFastPlayFile file = (VirtuosoFastPlayFile) ((Bundle)status).getParcelable("download_update_data");
				markSegmentComplete(file);
				break;
			}
			// these update types are ignored for fast play
			case 	6:
			case	7:
			case	8:
			case	9:
			case	10:
			case	11:
			case	12:
			case	13:
			case	14:
			case	15:
			case	16:
			    break;
			// anything else we will report as an error and return.
			default:
				// Reached by type 5 and by every type above 16 except 37; these are only logged.
				CnCLogger.Log.e("unhandled download callback type " + type);
		}
    }	
	/**
	 * A class that processes messages on the handler thread for the manager.
	 */
	private static class FastPlayMessageHandler extends Handler
	{
		/**
		 * Construct the handler and bind to the Looper of the thread on which messages will
		 * be received
		 * @param looper the looper bound to the message handler thread
		 */
		public FastPlayMessageHandler(Looper looper) 
		{
			super(looper);
		}
		
		/**
		 * Publish the message to the manager that owns the handler.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// new item request
				case 1:
				{
					// A message without obj is logged and dropped.
					if(msg.obj == null)
					{
						CnCLogger.Log.e("FastPlayDownloadManager message missing obj");
					}
					else
					{
						FastPlayDownloadManager manager = (FastPlayDownloadManager)msg.obj;
						try
						{
							// Exceptions from one pass are logged at debug level only, so the
							// thread keeps serving later messages.
							manager.handleNewItem();
						}
						catch(Exception e)
						{
							if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
							{
								CnCLogger.Log.d("Caught exception ", e);
							}
						}
					}
					break;
				}
			default:
			{
				// Any other what value is logged and ignored.
				CnCLogger.Log.e("Unrecognised message");
			}
			}
		}
	}
}
