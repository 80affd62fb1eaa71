/*
 * Reports finished downloads to the backplane's completion-permission endpoint and clears the
 * local queue of pending reports once the server accepts them. Built with an asset, the request
 * sends just that entry; built without one, it sends every row of the OutstandingDownloadEnds
 * provider and records the highest row id it read. getHeader attaches the list, or sets
 * mCancelRequest when it is empty. handleComplete stores the response code and, on success,
 * deletes only rows up to the recorded id.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEndPermissionRequest extends Request 
{

	final String asset;
	final String uuid;
	final String reason;
	/**
	 * Stays -1 when a single asset is sent, so no provider rows are deleted for it.
	 */
	int lastId = -1;
	/**
	 * Set in handleComplete and read by requestSuccessful.
	 */
	int responseCode;
	public DownloadEndPermissionRequest()
	{
		// No asset means the list comes from the outstanding-ends provider.
		this(null, null, null);
	}
	
	public DownloadEndPermissionRequest(String asset, String uuid, String reason)
	{
		super();
		this.asset = asset;
		this.uuid = uuid;
		// Upper-cased once here and copied into the single-asset entry.
		this.reason = (reason != null) ? reason.toUpperCase() : null;
	}

	@Override
	protected String getUrl() 
	{
		return "client/checkPermissionOnDownloadComplete";
	}

	@Override
	protected String getWebContext() {
		return "Subscriptions";
	}


	@Override
	public Response execute(Context c, Bundle extras)
	{
		mHeader = HEADER_REQUEST;
		return super.execute(c, extras);
	}

	@Override
	public JSONObject getHeader(Context c, Bundle extras)
	{
		JSONObject json = super.getHeader(c, extras);
		JSONArray completionList = buildCompletionList(c);
		// An empty list leaves the header without completion_list and flags the request to cancel.
		if (completionList.length() == 0)
		{
			mCancelRequest = true;
		} else
		{
			try {
				json.put("completion_list", completionList);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	private JSONArray buildCompletionList(Context c)
	{
		JSONArray completionList = new JSONArray();
		if (asset != null)
		{
			try 
			{
				JSONObject assetAndUuid = new JSONObject();
				assetAndUuid.put("asset", asset);
				if (uuid != null)
					assetAndUuid.put("uuid", uuid);
				// Put even when null; org.json's put with a null value removes the key, so that
				// entry then has no reason.
				assetAndUuid.put("reason", reason);
				completionList.put(assetAndUuid);
			} catch (Exception e) {
				CnCLogger.Log.e(DownloadEndPermissionRequest.class.getName(), "Could not process outstanding downloads end.", e);
			}
		} else
		{
			Cursor cursor = null;
			try
			{

				cursor = c.getContentResolver().query(
						OutstandingDownloadEnds.Columns.CONTENT_URI(mClientAuthority), 
						null, null, null, null);
				if (null != cursor)
				{
					int assetColIndex = cursor.getColumnIndex("assetId");
					int uuidColIndex = cursor.getColumnIndex("uuid");
					int reasonIndex = cursor.getColumnIndex("reason");
					int idIndex = cursor.getColumnIndex("_id");
					while(cursor.moveToNext())
					{
						JSONObject assetAndUuid = new JSONObject();
						assetAndUuid.put("asset", cursor.getString(assetColIndex));
						assetAndUuid.put("uuid", cursor.getString(uuidColIndex));
						assetAndUuid.put("reason", cursor.getString(reasonIndex));
						// Keeping the maximum id, e.g. rows 3, 7 and 5 give lastId 7, lets
						// handleComplete delete exactly what was sent.
						int id = cursor.getInt(idIndex);
						if (id > this.lastId)
							this.lastId = id;
						completionList.put(assetAndUuid);
					}
				}
			} catch (Exception e)
			{
				CnCLogger.Log.e(DownloadEndPermissionRequest.class.getName(), "Could not process outstanding downloads end.", e);
			} finally
			{
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d(DownloadEndPermissionRequest.class.getName(), "Retrieved " + completionList.length() + " outstanding assets");
		return completionList;
	}
	
	/**
	 * Returns the reason the download ended.
	 * @return the download end reason.
	 */
	public String getReason()
	{
		return reason;
	}

	/** 
	 * A successful request may return one of many different response codes from the server.
	 * These should all be handled independently. This method indicates only that this
	 * response is not a failure. It does not make any determination of what action should
	 * be taken for the particular response code.
	 * @return true if the request was successful.
	 */
	public boolean requestSuccessful()
	{
		// Zero and the codes -61, -62 and -64 count as successful; -63 and every other code do
		// not.
		if(responseCode == 0)
			return true;
		
		switch (responseCode)
		{
			case -61:
			case -62:
			case -64:
				return true;
		}
		
		return false;
	}
	
	@Override
	protected boolean handleComplete(Context c, JSONObject json) 
	{
		responseCode = getResponseCode(json);
		if (isSuccess(json))
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				String result;
				try {
					result = json.toString(1);
					CnCLogger.Log.d("backplane permission end Response: " + result);
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", e);
				}
			}
			if (lastId > -1)
			{
				// remove the outstanding rows up to the highest id that was sent
				try
				{
					// Deleting by _id <= lastId keeps rows inserted after the list was built, so a
					// later request reports them.
					int deleted = c.getContentResolver().delete(OutstandingDownloadEnds.Columns.CONTENT_URI(mClientAuthority), 
							"_id<= ?", 
							new String[] {""+ lastId });
					if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
						CnCLogger.Log.d(DownloadEndPermissionRequest.class.getName(), "Removed " + deleted + " outstanding assets");
				} catch (Exception e) 
				{
					CnCLogger.Log.e(DownloadEndPermissionRequest.class.getName(), "Could not remove assets", e);
				}
			}
		}
		else
		{
			logFailure(json, true);
		}
		// Returns true for both success and failure.
		return true;
		
	}
	
}
