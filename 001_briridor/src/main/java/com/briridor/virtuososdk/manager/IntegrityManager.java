package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.briridor.virtuososdk.database.impl.provider.AdVideoCache;
import com.briridor.virtuososdk.database.impl.provider.File.FileColumns;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest.RootManifestColumns;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;

/**
 * Keeps the database and the disk consistent:
 * if a file or directory is not in the database, then it is deleted.
 */
public class IntegrityManager extends Thread
{
	/**
	 * Static, so the throttle is shared by every instance in the process rather than held per
	 * thread object.
	 */
	private static long lastScanTime = 0;
	private static final String fileProjection[] = new String[] {
			"_id",
			"filePath",
			"uuid",
			"contentState"};
	private static final String adProjection[] = new String[] {
			"_id",
			"filePath"};
    
    private final IInternalSettings settings;
	private final IRegistryInstance registry;
	private final Context context;
	private final String authority;	

	/**
	 * Constructor. 
	 * @param context the context
	 * @param authority the SDK authority
	 * @param settings the settings container
	 * @param registry the registry
	 */
	public IntegrityManager(Context context, String authority, IInternalSettings settings, IRegistryInstance registry)
	{
		if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )
		{
			CnCLogger.Log.d("IntegrityManager: constructing");
		}
		// The application context is kept so this long-running thread holds no shorter-lived
		// context.
		this.context = context.getApplicationContext();
		this.authority = authority;
		this.settings = settings;
		this.registry = registry;
	}

	/**
	 * Ensure that the download path only contains content known to the asset database.
	 * @param contentBasePath the content base path
	 * @param manifestsBasePath  the path inside the content base path that is skipped
	 */
	private void removeOrphanedContent(String contentBasePath, String manifestsBasePath) {
				
		if( android.text.TextUtils.isEmpty(contentBasePath) )	{
			return;
		}
		File base = new File(contentBasePath);
		// listFiles returns null when the path is not a readable directory; nothing is scanned
		// then.
		File[] files = base.listFiles();
		if (files == null)
			return;

		ContentResolver resolver = context.getContentResolver();

		// check each file in the destination path to see if it is in the data base
		for (File f : files) {
			// get the path of the file in the destination path
			String path = f.getAbsolutePath();
			// The advert folder can sit inside the content base path and has no rows in the file
			// table. Skipping it here leaves it for removeOrphanedAdContent. The match is made
			// before a trailing '/' is added.
			if( path.equalsIgnoreCase(manifestsBasePath) )
			{
				// this folder should not be deleted.
				continue;
			}
			
			// mark directories with a trailing '/'
			if (f.isDirectory())
				path += "/";

			Cursor c = null;
			boolean deleted = false;
			try {
				c = resolver.query(FileColumns.CONTENT_URI(authority), fileProjection,
						"filePath=?",
						new String[] { path }, null);
				// if the file isn't found in the database, then delete it
				if (c == null || c.getCount() == 0) {
					if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
						CnCLogger.Log.i("deleting orphaned content: "
								+ f.toString());
					if (f.isFile())
						deleted = f.delete();
					else if (f.isDirectory()) {
						// Only direct children are removed. If a child directory still holds
						// entries, its delete fails, the parent delete fails too, and the warning
						// below is logged.
						File[] remaining = f.listFiles();
						if( remaining != null && remaining.length > 0 ){
							for( File rf : remaining )	{
								rf.delete();
							}
						}
						deleted = f.delete();
					}

					if( !deleted )
						CnCLogger.Log.w("delete failed: " + path);
				}
				else		// the file is known; notify a pending deletion if its content state is set
				{
					c.moveToFirst();
					// A known file with a positive contentState sends one deletion notification
					// for each such file found.
					if (c.getInt(c.getColumnIndex("contentState")) > 0) {
						Uri uri = Uri.parse("content://" + authority + "/assets/deletion");
						context.getContentResolver().notifyChange(uri, null);
					}
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
		
		// verify that all database items marked as downloaded really exist on the disk.  If not, delete the database item accordingly.
		Cursor cursor = null;
		// Rows matching this filter are expected to have their file on disk. Rows that are
		// pending, in error type 11 or in a nonzero content state are not checked.
		String query = "pending=0 AND errorType != 11 AND contentState=0";
		try{
			cursor = resolver.query(FileColumns.CONTENT_URI(authority), fileProjection, query, null, null);
			if( cursor != null && cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				do{
					int _id = cursor.getInt(cursor.getColumnIndex("_id"));
					String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
					String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
					if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )	{
						CnCLogger.Log.i("Checking to see if downloaded item at " + filePath + " still exists on disk.");
					}
					File paf = new File(filePath);
					if( !(paf.exists()) )	{
						if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )	{
							CnCLogger.Log.i("Downloaded content was deleted, but database item still exists.  Deleting database item.");
						}
						boolean deletedFromDb = deleteFromDb3(_id, uuid);
						if( !deletedFromDb )
							CnCLogger.Log.w("delete from db failed for uuid: " + uuid);
						else	{
							Uri uri = Uri.parse("content://" + authority + "/assets/downloaded"); 
							context.getContentResolver().notifyChange(uri, null);
						}
					}
				}while(cursor.moveToNext());
			}			
		}
		finally{
			if( cursor != null )
				cursor.close();
		}
	}

	/**
	 * Ensure that the advert folder only contains content known to the ad video cache.
	 * @param advfolder the advert destination path
	 */
	private void removeOrphanedAdContent(String advfolder) {
		if( android.text.TextUtils.isEmpty(advfolder) )	{
			return;
		}
		File base = new File(advfolder);
		File[] files = base.listFiles();
		if (files == null)
			return;

		ContentResolver resolver = context.getContentResolver();

		// check each file in the destination path to see if it is in the data base
		for (File f : files) {
			// get the path of the file in the destination path
			String path = f.getAbsolutePath();
			// mark directories with a trailing '/'
			if (f.isDirectory())
				path += "/";

			Cursor c = null;
			boolean deleted = false;
			try {
				c = resolver.query(AdVideoCache.Columns.CONTENT_URI(authority), adProjection,
						"filePath=?",
						new String[] { path }, null);
				// if the file isn't found in the database delete it
				if (c == null || c.getCount() == 0) {
					if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
						CnCLogger.Log.i("deleting orphaned ad content: "
								+ f.toString());
					if (f.isFile())
						deleted = f.delete();
					else if (f.isDirectory()) {
						File[] remaining = f.listFiles();
						if( remaining != null && remaining.length > 0 ){
							for( File rf : remaining )	{
								rf.delete();
							}
						}
						deleted = f.delete();
					}

					if( !deleted )
						CnCLogger.Log.w("delete failed: " + path);
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Deletes in order: segments by parent uuid, then the root manifest, then the file row. It
	 * returns true if segments plus file rows removed exceed zero; root manifest rows are not
	 * counted. Any exception returns false, even after earlier deletes have already happened.
	 */
	private boolean deleteFromDb3(int idToDelete, String uuid) {
		int total = 0;
		try {
			ContentResolver resolver = context.getContentResolver();
			if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )	{
				CnCLogger.Log.d("attempting to delete segments for " + uuid);
			}
			total = resolver.delete(FileSegment.SegmentColumns.CONTENT_URI(authority), "parentUuid=?",
					new String[] { uuid });
			if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )	{
				CnCLogger.Log.d("deleted " + total + " segments from the db.");
				CnCLogger.Log.d("attempting to delete from root manifest " + uuid );
			}
			int rootCount = resolver.delete(RootManifestColumns.CONTENT_URI(authority), "uuid=?", new String[]{uuid} );
			if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )	{
				CnCLogger.Log.d("deleted " + rootCount + " records from root");
				CnCLogger.Log.d("attempting to delete " + uuid);
			}
			int count = resolver.delete(FileColumns.CONTENT_URI(authority), "_id"
					+ "=" + idToDelete, null);
			if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )	{
				CnCLogger.Log.d("deleted " + count + " from db.");
			}

			total += count;
		} catch (Exception e) {
			CnCLogger.Log.e("deleteFromDb(): delete issue ", e);
			return false;
		}
		return total > 0;
	}

    // deletes orphaned segments from the database
    private void deleteOrphanedFragments(){
        try {
            int number = context.getContentResolver().delete(FileSegment.SegmentColumns.ORPHANED_FRAGMENT_URI(authority), null, null);
            if(number!=0){
                CnCLogger.Log.w("Deleted orphaned fragments from database: " + number);
            }
        } catch (Exception exception){
            CnCLogger.Log.e("Exception caught while doing orphaned segment checks ", exception);
        }
    }


	@Override
	public void run() {
		// wait for registry loaded
		while (!registry.isLoaded()) {
			try {
				if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )	{
					CnCLogger.Log.d("Integrity manager waiting on registry");
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				CnCLogger.Log
						.w("Integrity manager wait failed");
			}
		}
		
		// Any non-empty value forces a scan. The flag is cleared first, so it applies to one run
		// only.
		if( !TextUtils.isEmpty(registry.get("reset_integrity")) ){
			registry.set("reset_integrity", "");
			IntegrityManager.lastScanTime = 0;
		}
		// check if integrity check has been completed in last 30 minutes
		long currentTime = System.currentTimeMillis();
		// Skips the scan if another one started within 30 minutes (30 * 60 * 1000 = 1,800,000 ms).
		// A zero timestamp means no scan has run yet in this process, so the scan always proceeds.
		if (currentTime - IntegrityManager.lastScanTime < (30 * 60 * 1000)
				&& IntegrityManager.lastScanTime != 0) {
			return;
		}
		// The timestamp is set before the scan runs, so a scan that throws still blocks the next
		// one for the full window.
		IntegrityManager.lastScanTime = currentTime;
		if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )	{
			CnCLogger.Log.i("Integrity scan: Start");
		}

		try {
			String contentBasePath = registry.GetRegistryBaseDestinationPath(context, settings);
			String cacheBasePath = registry.GetRegistryAdvertDestinationPath(context, settings);
			if( CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG) )	{
				CnCLogger.Log.d("Retrieved Base Destination Path : " + contentBasePath );
			}
            // Fragments are cleared first. A failure there is caught inside the method, so the
            // disk scans still run.
            deleteOrphanedFragments();
			removeOrphanedContent(contentBasePath, cacheBasePath);
			removeOrphanedAdContent(cacheBasePath);
		}
		catch (Exception e) {
			CnCLogger.Log.w("Integrity Manager encountered an error during run: " + e.getMessage());
		} 
		if( CnCLogger.Log.shouldLog(CnCLogLevel.INFO) )	{
			CnCLogger.Log.i("Integrity scan: Stop");
		}
	}
}
