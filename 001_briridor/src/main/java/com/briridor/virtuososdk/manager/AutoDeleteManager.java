/*
 * A background thread that, when run, schedules deletion of stored file records older than the
 * configured automatic-delete interval. run lets the scan go ahead only when the backplane
 * authentication status is 1 and automatic delete is enabled. deleteExpiredFiles then queries the
 * file content provider and hands each matching row to a WorkManager task scheduler. Any exception
 * during run is logged as a warning and the thread ends.
 */
package com.briridor.virtuososdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.dagger.VirtuosoDIClockHelper;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkManagerTaskScheduler;
import com.briridor.virtuososdk.internal.interfaces.IInternalServerSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;

public class AutoDeleteManager extends Thread  
{
	private final Context context;
	private final String authToken;
	static final private String[] projection = new String[] {"_id", "filePath", "uuid", "assetId", "contentState", "creationTime"};
	private IInternalServerSettings serverSettings;
	private IInternalSettings settings;
	
	public AutoDeleteManager(Context context, String authToken, IInternalServerSettings mServerConfig, IInternalSettings mSettingsConfig) 
	{
        if (Logger.shouldLog(Log.DEBUG))
            Logger.d("AutoDeleteManager: constructing");
		this.context = context.getApplicationContext();
		this.authToken = authToken;
        this.serverSettings = mServerConfig;
        this.settings = mSettingsConfig;
	}

	private void deleteExpiredFiles() 
	{
		if (Logger.shouldLog(Log.INFO))
			Logger.i("Handle Auto Delete");
		Cursor cursor = null;
		
       	ContentResolver resolver = context.getContentResolver();
		try 
		{
			// get expiry time from settings
			int expiryDays = settings.getAutomaticDeleteInterval();
			// Converts days to seconds at 86400 per day in long arithmetic, so large intervals
			// cannot overflow int; for example 30 days gives 2,592,000 seconds.
			long ageForDeletion = (long) expiryDays * (long) 86400 ;
			
			// get current time from ClockHelper
			long currentTime = new VirtuosoDIClockHelper().getClock().reloadIfNeeded().timeInSeconds();
			
			// create expiration time based upon expiry time and current time
			long expirationTime =  currentTime - ageForDeletion;
			// Selects rows created before the expiration time whose errorType is neither 9 nor 10
			// and whose startWindow is already before now; with a current time of 10,000,000 and
			// 30 days, creationTime must be below 7,408,000.
			cursor = resolver.query(File.FileColumns.CONTENT_URI(authToken), 
					projection, 
					"creationTime < ? AND (errorType != 9 AND errorType != 10) AND startWindow < ?",
	                new String[] { String.valueOf(expirationTime), 
								   String.valueOf(currentTime)},
	                null);
			// A null cursor from the resolver is handled the same way as an empty result.
			if (cursor != null && cursor.getCount() > 0)
			{
				if (Logger.shouldLog(Log.INFO))
					Logger.i(cursor.getCount()+" non-downloaded files to delete for " + expiryDays + " days");

				// delete all expired files not yet downloaded
				cursor.moveToFirst();
				
				// Only the _id index is looked up once; the other column indexes are looked up
				// again for each row.
				int dbidColumn = cursor.getColumnIndexOrThrow("_id");
				do 
				{
					int dbid = cursor.getInt(dbidColumn);
					String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
					String assetId = cursor.getString(cursor.getColumnIndexOrThrow("assetId"));
					String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
					// Each row gets its own scheduler instance and delete task; this loop only
					// schedules the work and does not remove records itself.
					new WorkManagerTaskScheduler(true).scheduleAssetDelete(dbid, uuid, assetId, filePath, 5, false);
				} while (cursor.moveToNext());
			} else 
			{
				if (Logger.shouldLog(Log.INFO))
					Logger.i("0 non-downloaded files to delete for " + expiryDays + " days"); 
			}
		} finally
		{
			// Runs even when the query or the scheduling throws, so the cursor is closed on every
			// path.
			if (cursor != null) 
			{
				 cursor.close();
			}
		}
	}
	
	@Override
	public void run()
	{
		if (Logger.shouldLog(Log.INFO))
			Logger.i("AutoDelete scan: Start");
		try
		{
			int authStatus = this.serverSettings.getBackplaneAuthenticationStatus();
			boolean autoDeleteStatus = settings.getAutomaticDeleteEnabled();

			// Both conditions must hold; otherwise the two values are only logged.
			if (authStatus == 1 && autoDeleteStatus)
			{
				deleteExpiredFiles();
			}else
			{
				if (Logger.shouldLog(Log.INFO))
					Logger.i("AuthStatus : "+authStatus+" , AutoDeleteEnabled : "+autoDeleteStatus);
			}
		}
		catch (Exception e) 
		{
			// Exceptions, including getColumnIndexOrThrow failures for missing columns, are logged
			// but not rethrown, so the stop message below is still logged.
			Logger.w("AutoDelete Manager encountered an error during run: " +e.getMessage());
		}
		if (Logger.shouldLog(Log.INFO))
			Logger.i("AutoDelete scan: Stop");
	}
	
	

}
