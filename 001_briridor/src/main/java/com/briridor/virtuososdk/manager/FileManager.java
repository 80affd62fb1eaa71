package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Internal class managing and initiating the removal of files from disk.
 * <p>Deletion requests that arrive while a deletion thread is active are queued
 * as a rerun so that multiple quick requests do not roll into each other.
 */

public class FileManager implements DeletionListener
{
	/** The enum for deletion reasons*/
	public static int DELETION_REASON_USER = 0;
	public static int DELETION_REASON_REMOTE = 1;
	public static int DELETION_REASON_INTERNAL = 2;

	protected static final String VIRTUOSO_MEDIA = "virtuoso/media";

	/** Code indicating various possible file deletion failure and success modes */
	public static final class DeletionResponse
	{
		public static final int INVALID = 0;
		public static final int NOT_WRITABLE = 1;
		public static final int NO_FILE = 2;
		public static final int NO_PATH = 3;
		public static final int FAILURE = 4;
		public static final int SUCCESS = 5;

		private DeletionResponse() {}
	}

	public class FileDeletionObject
	{
		public int mId = -1;
		/**
		 * Holds the row's errorType; mState holds its contentState.
		 */
		public int mStatus = 0;
		public String mAuthority = null;
		public String mFileName = null;
		public String mUuid = null;
		public Context mContext = null;
		public boolean mNotify = false;
		public int mDeleteReason = FileManager.DELETION_REASON_USER;
		public int mState = 0;
		/**
		 * True by default. A state-0 object must set this false before deletion completes, or
		 * itemDeleted() fails its assertion.
		 */
		public boolean mOnCompleteSetRemoved=true;
		public String mAssetId = null;
	}
	
	/**
	 * Guards deletionThread and rerun. Every read or write of either happens inside this lock.
	 */
	final Object deletionLock;						/** mutex for critical sections. */
	private final Context context;                  /** android context. */
	private final String authority;                 /** android SyntheticAuthority. */
	private final IEventInstance eventInstance;
	DeletionThread deletionThread;                  /** A thread created by the file manager which can potentially delete files - only a single non-forced instance is tracked at a time*/
    boolean rerun = false;                          /** flag indicating whether the deletion should rerun when the current thread completes*/
    DeletionObserver observer;                      /** Content observer used to automatically query for files to delete when requested*/
    
    /**
     * Constructor
     * @param context android context.
     * @param authority SyntheticAuthority.
     */
	public FileManager(Context context, String authority, IEventInstance eventInstance) 
	{
		this.context = context;
		this.authority = authority;
		this.eventInstance = eventInstance;
		this.deletionLock = new Object();
		observer = new DeletionObserver();
	}

	/**
	 * Inner class which provides an observer mechanism on the Virtuoso deletion Uri.
	 */
	private class DeletionObserver extends ContentObserver{

		final FileManager manager;
		
		public DeletionObserver(){
			// With no Handler, onChange runs on whichever thread delivers the notification, so
			// remove() must be safe to call from any thread.
			super(null);
			manager = FileManager.this;
		}
		
		 @Override
		 public void onChange(boolean selfChange)
		 {
			 // Both onChange overloads lead to remove(), so platforms calling either form trigger
			 // a deletion pass.
			 onChange(selfChange, null);
		 }

		 @Override
		 public void onChange(boolean selfChange, Uri uri)
		 {
			 if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
				 CnCLogger.Log.i("deletion observer received on Change.");
			 
			manager.remove();
		 }
		
		 /**
		  * Registers the deletion observer with the content resolver.
		  */
		void register(){
			
			if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
				 CnCLogger.Log.i("registering deletion observer.");
			
			// notifyForDescendants is true, so changes to any URI below /assets/deletion also
			// start a pass.
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + 
					manager.authority + "/assets/deletion"), true, this);
				
		}
		
		/**
		 * Removes the deletion observer. 
		 */
		void unregister(){
			if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
				 CnCLogger.Log.i("unregistering deletion observer.");
			
			context.getContentResolver().unregisterContentObserver(this);
		}
	}
	
	/**
	 * Local listener for deletion events.
	 */
	DeletionListener listener = new DeletionListener() {

		@Override
		public void itemDeleted(int response, 
				FileDeletionObject deleter) {
			FileManager.this.itemDeleted(response, deleter);
		}

		@Override
		public void deleteComplete() {
		}
    };

	/** 
	 * Builds a list of FileDeletionObjects for files requiring deletion and returns it
	 * @return List of all deletable objects
	 */
	private FileDeletionObject[] queryDeletionObjects() {
		Cursor c = null;
		final Uri FILE_URI = Uri.parse("content://" + authority + "/content");
		final String[] projection = new String[]{"_id", "uuid", "filePath", "errorType", "contentState", "assetId"};

		List<FileDeletionObject> list = new ArrayList<FileDeletionObject>();
		try {
			
			// Items not yet removed with error 11 or a non-zero state,
			// and removed items in states 1, 2 or 4
			c = context.getContentResolver().query(FILE_URI, projection,
					"( removed=0 AND ( errorType=11 OR contentState!=0 )) OR (removed=1 AND ( contentState=2 OR contentState=1 OR contentState=4))",
					null, null);				
			if (c != null) {
				// On an empty cursor moveToFirst() fails and isAfterLast() is true, so the loop is
				// skipped. A null cursor also yields an empty array.
				c.moveToFirst();
				while (!c.isAfterLast()) {

					// create an object to make a deletion call
					FileDeletionObject deletor = new FileDeletionObject();
					deletor.mAuthority = authority;
					deletor.mContext = context;
					// Column indexes follow the projection order: 0 _id, 1 uuid, 2 filePath, 3
					// errorType, 4 contentState, 5 assetId.
					deletor.mFileName = c.getString(2);
					deletor.mId = c.getInt(0);
					int state = c.getInt(4);
					if (state == 2) {
						deletor.mDeleteReason = DELETION_REASON_REMOTE;
					} else if (state == 4){
						deletor.mDeleteReason = DELETION_REASON_INTERNAL;
					} else {
						// States 0, 1 and 3 are all reported as user deletions.
						deletor.mDeleteReason = DELETION_REASON_USER;
					}
					deletor.mNotify = true;
					deletor.mUuid = c.getString(1);
					deletor.mStatus = c.getInt(3);
					deletor.mState = c.getInt(4);
					if (deletor.mState == File.CONTENT_STATE_OKAY)
						deletor.mOnCompleteSetRemoved = false;
					deletor.mAssetId = c.getString(5);
					list.add(deletor);

					if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))					
						CnCLogger.Log.i("Found and created deletion object for file at " + deletor.mFileName);

					c.moveToNext();
				}
			}
		}
		finally {
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return list.toArray(new FileDeletionObject[] {});
	}

	/**
	 * Handles all deletion requests
	 * @param deletionObjects  The objects to be deleted
	 * @param force true to force deletion
	 */
	private void deleteFiles(FileDeletionObject[] deletionObjects, boolean force) {
		synchronized(deletionLock){
			if (deletionThread == null || force) {
				// Starting a thread takes in every queued request, so a pending rerun flag is
				// cleared here.
				rerun = false;

				if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
					CnCLogger.Log.i("Removing files objects from disk: ");

				// Forced threads report to the local listener, whose deleteComplete() does
				// nothing, so they never clear deletionThread or trigger a rerun. Only the
				// non-forced thread is tracked and drives the rerun loop.
				DeletionThread t = new DeletionThread(force ? listener : this);
				t.setDeletionObjects( deletionObjects);

				// Only keep reference to t if not force.
				if (!force) {
					deletionThread = t;
				}

				t.start();
			} else {
				// Reached only for a non-forced call while a tracked thread exists.
				rerun = true;
				return;
			}
		}
	}

	/**
	 * Marks the file for removal.
	 * 
	 * @param id the index of the file to remove.
	 */
	private void markRemoved2(int id) {
        try {
            ContentValues values = new ContentValues();
            values.put("removed", 1);

            ContentResolver resolver = context.getContentResolver();
            
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("attempting set removed flag on " + id);

            // The update goes through the internal silentupdate path with the row id appended,
            // rather than the public content URI.
            int rows = resolver.update(ContentUris.withAppendedId(Uri.parse("content://" + authority + "/internal/silentupdate"), id),
                    values, null, null);

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("set removed on " + rows);

        } catch (Exception e) {
            // Failures are logged and swallowed. The caller continues with key removal and
            // notification regardless.
            CnCLogger.Log.e("markRemoved(): issue ", e);
        }
	}
	/**
	 * Deletes the file information from the database
	 * @param fileIndex  The file index
	 * @param uuid The UUID of the asset
	 * @return Returns true if any segment or file record was deleted
	 */
	private boolean deleteFromDb2(int fileIndex, String uuid) {
        try {
            ContentResolver resolver = context.getContentResolver();

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("attempting to delete segments for " + uuid);

            // Child rows are deleted first (segments, then root manifest), and the file row last.
            int segs = resolver.delete(FileSegment.SegmentColumns.CONTENT_URI(authority),
                    "parentUuid=?",
                    new String[]{uuid});

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("deleted " + segs + " segments from the db.");

            // delete root manifest records
            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("attempting to delete from root manifest " + uuid);

            int root = resolver.delete(RootManifest.RootManifestColumns.CONTENT_URI(authority),
                    "uuid=?",
                    new String[]{uuid});

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("deleted " + root + " records from root");

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("attempting to delete " + uuid);

            int dvers = resolver.delete(File.FileColumns.CONTENT_URI(authority),
                    "_id=" + fileIndex,
                    null);

            if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                CnCLogger.Log.d("deleted " + dvers + " from db.");

            // The root manifest count is not included, so a deletion that removed only root
            // manifest records reports false.
            return segs + dvers > 0;
        } catch (Exception e) {
            CnCLogger.Log.e("deleteFromDb(): delete issue ", e);
            return false;
        }
	}

	/**
	 * Call to register the deletion content observer.
	 * should be done at appropriate interval to ensure that deletions can 
	 * be executed.
	 */
	public void registerContentObserver(){
		if (observer != null){
			observer.register();
		}
	}
	
	/**
	 * Removes the deletion content observer.
	 */
	public void unregisterContentObserver(){
		if(observer != null){
			observer.unregister();
		}
	}
	
	/** 
	 * Queries for files pending deletion and starts a deletion thread for them.
	 * If a deletion thread is already active, a rerun is flagged instead; the
	 * lock around this method prevents overlapping removals.
	 */
	public void remove() 
	{
		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
		{
			CnCLogger.Log.i("Starting remove().");
		}
		
		synchronized(deletionLock){
			
			if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			{
				CnCLogger.Log.i("Passed mDeletionLock in remove().");
			}
			
			// A request arriving while a tracked thread runs, or while a rerun is already pending,
			// only sets rerun; deleteComplete() later starts one fresh query, so any number of
			// requests in between collapse into a single rerun.
			if (deletionThread != null || rerun) {
				if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
				{
					CnCLogger.Log.i("Already have a file deletion thread or mRerun is true.  Setting mRerun to true and returning.");
				}
				
				rerun = true;
				return;
			}

			if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			{
				CnCLogger.Log.i("Calling remove(DeletionObjects[], force).");
			}

			// Queries the database for list of files for deletion and then
			// calls the local remove to delete.
			FileDeletionObject[] deletionObjects = queryDeletionObjects();
			
			deleteFiles(deletionObjects, false);
		}

		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
		{
			CnCLogger.Log.i("Exited mDeletionLock in remove()");
		}
	}

	public void remove(FileDeletionObject deletionObject) 
	{
		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
		{
			CnCLogger.Log.i("Starting remove(DeletionObject).");
		}
		
		synchronized(deletionLock){
			
			if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			{
				CnCLogger.Log.i("Passed mDeletionLock in remove(DeletionObject.  Calling remove(DeletionObjects,force).");
			}
			
			deleteFiles(new FileDeletionObject[] { deletionObject }, true);
		}

		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
		{
			CnCLogger.Log.i("Exited mDeletionLock in remove(DeletionObject).");
		}
	}


	@Override
	public void deleteComplete() 
	{
		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
		{
			CnCLogger.Log.i("Starting deleteComplete().");
		}
		
		synchronized(deletionLock){
			
			if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			{
				CnCLogger.Log.i("Passed mDeletionLock in deleteComplete().");
			}
			
			// Must be cleared before the rerun check, otherwise remove() would see a live thread
			// and only set rerun again.
			deletionThread = null;

			// hook for rerun functionality.  This is where we'll drop back 
			// into a loop in the case of sequential completion.
			if (rerun) 
			{
				if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
				{
					CnCLogger.Log.i("mRerun is set.  Resetting mRerun to false and calling remove()");
				}
				
				// Reset before calling remove(), which returns early while rerun is true. The call
				// is safe inside the lock because Java monitors are reentrant.
				rerun = false;
	            remove();
	        }
		}

		if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
		{
			CnCLogger.Log.i("finished deleteComplete().");
		}
	}

	@Override
	public void itemDeleted(int response, FileDeletionObject deleter)
	{
        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
            CnCLogger.Log.d("Deletion completed with " + response);

		if (deleter != null)
		{
            LicenseManager manager = new LicenseManager();
            boolean deleteOkay = false;
			switch (response)
			{
                case DeletionResponse.FAILURE:
                    CnCLogger.Log.w("deletion failed for " + deleter.mId + " requesting new delete");
                    // retry this object directly when its state is 0,
                    // otherwise re-query the pending deletions
                    if(File.CONTENT_STATE_OKAY == deleter.mState){
                        deleteFiles(new FileDeletionObject[]{deleter}, true);
                    } else {
                        this.remove();
                    }
					return;
				case DeletionResponse.INVALID :
					CnCLogger.Log.w("Invalid deletion request for " + deleter.mId
							+ " at " + deleter.mFileName);
					return;
				case DeletionResponse.NO_PATH :
					CnCLogger.Log.w("No path provided for " + deleter.mId);
				// NO_PATH falls through on purpose: after the warning it counts as a successful
				// deletion, like NO_FILE, NOT_WRITABLE and SUCCESS.
				case DeletionResponse.NO_FILE :
				case DeletionResponse.NOT_WRITABLE :
				case DeletionResponse.SUCCESS :
					deleteOkay = true;
					break;
				default:
					CnCLogger.Log.w("Unhandled deletion response code " + response);
					return;
			}

			// States 1, 2 and 4 are deleted from the database; state 3 is only marked removed
			switch(deleter.mState){
				case 0:
					// junit Assert throws when a state-0 object still asks to be set removed.
					// Otherwise deleteOkay stays as set above, so ASSET_DELETED can still be
					// broadcast.
					Assert.assertFalse("CONTENT STATE OKAY - but wanting to set removed??", deleter.mOnCompleteSetRemoved);
					break;
                case 1:
                case 2:
                case 4:
                    if(deleteOkay) {
                        // The database result replaces deleteOkay, so keys are dropped, the event
                        // is logged and ASSET_DELETED is sent only when segment or file rows were
                        // actually removed.
                        deleteOkay = deleteFromDb2(deleter.mId, deleter.mUuid);
                        if(deleteOkay) {
                            if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
                                CnCLogger.Log.d("deletion okay registering event");
                            // Keys are removed under both the uuid and the asset id, since either
                            // may have been used as the asset id.
                            manager.withAssetId(deleter.mUuid);
                            manager.removeKeys(context);
                            manager.withAssetId(deleter.mAssetId);
                            manager.removeKeys(context);
                            IEngVEvent dataEvent = InterfaceFactory.virtuosoEvent("asset_delete", deleter.mAssetId, deleter.mUuid, null);
                            if(deleter.mDeleteReason == DELETION_REASON_REMOTE)
                                dataEvent.setData("remote");
                            else if(deleter.mDeleteReason == DELETION_REASON_INTERNAL)
                                dataEvent.setData("internal");
                            else
                                dataEvent.setData("user");
                            eventInstance.addEvent(dataEvent);
                        }
                    }
                    break;
				// State 3 keeps its database row, flagged removed, and reports ASSET_EXPIRED. The
				// return skips the ASSET_DELETED broadcast below.
				case 3:
					markRemoved2(deleter.mId);
					manager.withAssetId(deleter.mUuid);
					manager.removeKeys(context);
					manager.withAssetId(deleter.mAssetId);
					manager.removeKeys(context);
					// kick off an expiry message to interested components
					if (deleter.mNotify)
					{
						Bundle extras = new Bundle();
                        extras.putString("com.briridor.virtuososdk.client.pckg", this.authority);
                        extras.putInt("_id", deleter.mId);

                        CommonUtil.Broadcasts.sendBroadcastWithContext(this.authority + "." + "virtuoso.intent.action.ASSET_EXPIRED", extras, context,
                                VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
					}
					return;
				default:
					// An unknown state breaks rather than returns, so ASSET_DELETED is still sent
					// when deleteOkay is true.
					CnCLogger.Log.e("Invalid contentstate of " + deleter.mState + " for " + deleter.mId);
					break;
			}
			

			if(deleteOkay){
				// kick off a deletion complete message to interested components
				if (deleter.mNotify)
				{
					Bundle extras = new Bundle();
                    extras.putString("com.briridor.virtuososdk.client.pckg", this.authority);
	                extras.putInt("_id", deleter.mId);
                    extras.putString("assetId", deleter.mAssetId);
                    extras.putString("uuid", deleter.mUuid);
                    CommonUtil.Broadcasts.sendBroadcastWithContext(this.authority + "." + "virtuoso.intent.action.ASSET_DELETED", extras, context,
                            VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
				}
			}
		}
		else
		{
			CnCLogger.Log.e("Cannot complete deletion for a null object");
		}
	}
	
}
