/*
 * Reports the asset views recorded in the local AssetViewed provider to the backplane, then
 * deletes the rows it reported. getHeader reads every row into a "completion_list" and keeps the
 * largest row id in highestViewedId. If there are no rows, it sets the cancel flag instead. After
 * a successful response, handleComplete deletes rows up to that id, so getHeader must have run on
 * the same instance first.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.AssetViewed;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsViewedRequest extends Request
{
	/**
	 * Largest _id read by collectViewedAssets; handleComplete deletes nothing while it is still
	 * -1.
	 */
	private int highestViewedId = -1;
	
	/**
	 * Builds one {"asset", "uuid"} object per provider row, from the assetId and uuid columns, in
	 * cursor order. Any exception, including one from the query, is logged and the array built so
	 * far is returned.
	 */
	private JSONArray collectViewedAssets(Context ctx)
	{
		JSONArray assets = new JSONArray(); 
		Cursor assetViewedList = null;
		try {
			assetViewedList = ctx.getContentResolver().query(AssetViewed.Columns.CONTENT_URI(mClientAuthority),null,null,null,null);
			int aViewedIdIndex = assetViewedList.getColumnIndex("_id");
			int aViewedItemIdIndex = assetViewedList.getColumnIndex("assetId");
			int aViewedItemUuidIndex = assetViewedList.getColumnIndex("uuid");
			if(assetViewedList!= null)
			{
				while(assetViewedList.moveToNext())
				{
					int viewedId = assetViewedList.getInt(aViewedIdIndex);
					String aViewedItemId = assetViewedList.getString(aViewedItemIdIndex);
					String aViewedItemUuid = assetViewedList.getString(aViewedItemUuidIndex);
					// Keeps the running maximum: rows with ids 3, 7 and 5 leave 7, which later
					// bounds the delete.
					if(viewedId > highestViewedId) { highestViewedId = viewedId; }
					JSONObject assetItem = new JSONObject();
					assetItem.put("asset", aViewedItemId);
					assetItem.put("uuid", aViewedItemUuid);
					assets.put(assetItem);
				}
			}
		}
		catch (Exception e)
		{
			CnCLogger.Log.e(AssetsViewedRequest.class.getName(), "Could not process outstanding assets viewed.", e);
		}
		finally {
			// Runs on both the normal and the exception path, so the cursor is closed either way.
			if (assetViewedList != null && !assetViewedList.isClosed())
				assetViewedList.close();
		}
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
			CnCLogger.Log.d(AssetsViewedRequest.class.getName(), "Retrieved " + assets.length() + " outstanding assets viewed");
		}
		return assets;
	}
	
	@Override
	protected String getUrl()
	{
		return "client/logAssetsViewed";
	}

	@Override
	protected String getWebContext()
	{
		return "Subscriptions";
	}

	@Override
	public Response execute(Context ctx, Bundle args)
	{
		mHeader = HEADER_REQUEST;
		return super.execute(ctx, args);
	}

	/**
	 * This method is overridden to collect outstanding assets viewed and add them
	 * to the completion list. If there are none it will cancel the request.
	 */
	@Override
	public JSONObject getHeader(Context ctx, Bundle args)
	{
		JSONObject req = super.getHeader(ctx, args);		
		JSONArray assets = collectViewedAssets(ctx);
		// With no views to report there is nothing to send, so the request is flagged for
		// cancellation.
		if(assets.length() == 0) {
			mCancelRequest = true;
		} else {
	        try
	        {
	            req.put("completion_list",  assets);
	        }
	        catch (JSONException ex)
	        {
	            CnCLogger.Log.e("could not add assets", ex);
	            // A list that cannot be attached also cancels the request, so no header goes out
	            // without it.
	            mCancelRequest = true;
	        }
		}
		return req;
	}
	
	@Override
	protected boolean handleComplete(Context ctx, JSONObject response)
	{
        if (isSuccess(response))
        {
			 if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			 {
				 try {
					 CnCLogger.Log.d("backplane assets viewed Response: " + response.toString(1));
				 } catch (JSONException e) {
					 CnCLogger.Log.e("json issue in request response", e);
				 }
			}
			// remove the reported entries
			if(highestViewedId > -1) {
				try {
					// Deletes by id bound rather than by the listed ids: with highestViewedId 7,
					// rows 3, 5 and 7 are removed, while a view stored after collection with id 8
					// stays for a later request.
					int numDeleted = ctx.getContentResolver().delete(AssetViewed.Columns.CONTENT_URI(mClientAuthority), "_id<= ?", new String[] {highestViewedId + ""});
					if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
						CnCLogger.Log.d(AssetsViewedRequest.class.getName(), "Removed " + numDeleted + " outstanding assets viewed");
					}
				} catch (Exception e) {
					CnCLogger.Log.e(AssetsViewedRequest.class.getName(), "Could not remove assets viewed", e);			
				}
			}
        }
        else
        {
        	// On failure the rows stay in the provider, so they are collected again by the next
        	// request; true is returned on both paths.
        	logFailure(response, true);
		}

        return true;
	}

}
