/*
 * Reports downloads removed on the device to the "client/downloadsRemoved" endpoint in the
 * "Subscriptions" context, then deletes the reported rows once the server confirms. getHeader
 * reads the outstanding-removals table through buildRemovedAssets and adds two parallel arrays to
 * the header: plain asset ids, and asset/uuid pairs. When there is nothing to report, or the
 * arrays are missing, it cancels the request. buildRemovedAssets records the highest row id it
 * read in maxRemovedId. handleComplete uses that id so that it deletes only rows already sent, so
 * getHeader must run before handleComplete for any deletion to happen.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadsRemoved;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request that reports the downloads removed locally to the backplane.
 */
public class DownloadsRemovedRequest extends Request
{
    /**
     * Highest _id seen while building the header, or -1 when no row has been read; handleComplete
     * skips deletion while it is -1.
     */
    private int maxRemovedId = -1;

    private JSONObject buildRemovedAssets(Context context)
    {
        final JSONObject assets = new JSONObject();
        JSONArray assetsArr = new JSONArray();
        JSONArray assetsDetailArr = new JSONArray();
        Cursor c = null;
        try
        {
            // Null projection, selection and sort order return every column of every row in the
            // outstanding-removals table.
            c = context.getContentResolver().query(OutstandingDownloadsRemoved.Columns.CONTENT_URI(mClientAuthority),
                    null, null, null, null);
            final int colId = c.getColumnIndex("_id");
            final int colAssetId = c.getColumnIndex("assetId");
            final int colUuid = c.getColumnIndex("uuid");
            if(c != null)
            {
                while(c.moveToNext())
                {
                    final int id = c.getInt(colId);
                    final String assetIdStr = c.getString(colAssetId);
                    final String uuidStr = c.getString(colUuid);
                    // Keeps the largest id rather than the last one, so rows read in the order 3,
                    // 7, 5 leave maxRemovedId at 7.
                    if(id>maxRemovedId)
                    {
                        maxRemovedId = id;
                    }
                    // Each row is added to both arrays in the same order, so index i of "assets"
                    // and of "assets_detailed" describe the same row.
                    assetsArr.put(assetIdStr);
                    JSONObject assetDetail = new JSONObject();
                    assetDetail.put("asset", assetIdStr);
                    assetDetail.put("uuid", uuidStr);
                    assetsDetailArr.put(assetDetail);
                }
            }
            // Reached only when the whole read succeeded; if anything above throws, the returned
            // object has neither key.
            assets.put("assets", assetsArr);
            assets.put("assets_detailed", assetsDetailArr);
        }
        catch(Exception e)
        {
            CnCLogger.Log.e(DownloadsRemovedRequest.class.getName(), "Could not process outstanding downloads removed.", e);
        }
        finally
        {
            // Runs on both the normal and the exception path, so the cursor is closed either way.
            if(c!=null && !c.isClosed())
            {
                c.close();
            }
        }

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d(DownloadsRemovedRequest.class.getName(), "Retrieved " + assetsArr.length() + " outstanding assets");
        }
        return assets;
    }

    @Override
    protected String getUrl() {
        return "client/downloadsRemoved";
    }

    @Override
    protected String getWebContext()
    {
        return "Subscriptions";
    }

    @Override
    public Response execute(Context context, Bundle extras)
    {
        mHeader = HEADER_REQUEST;
        return super.execute(context, extras);
    }

    @Override
    public JSONObject getHeader(Context context, Bundle b)
    {
        final JSONObject json = super.getHeader(context, b);
        JSONObject assets = buildRemovedAssets(context);
        try
        {
            // get throws JSONException when buildRemovedAssets failed before adding these keys;
            // the catch below then cancels the request.
            JSONArray array = (JSONArray)assets.get("assets");
            JSONArray detailedArray = (JSONArray)assets.get("assets_detailed");
            // With no removed downloads there is nothing to report, so the request is cancelled
            // and neither array is added to the header.
            if(array.length() == 0)
            {
                mCancelRequest = true;
            }
            else
            {
                json.put("assets", array);
                json.put("assets_detailed", detailedArray);
            }
        }
        catch(JSONException e)
        {
            CnCLogger.Log.e(DownloadsRemovedRequest.class.getName(), "could not add assets", e);
            mCancelRequest = true;
        }
        return json;
    }

    @Override
    protected boolean handleComplete(final Context context, JSONObject rsp)
    {
        if(isSuccess(rsp))
        {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                try
                {
                    CnCLogger.Log.d("backplane downloads removed Response: " + rsp.toString(1));
                }
                catch(JSONException e)
                {
                    CnCLogger.Log.e("json issue in request response", e);
                }
            }
            // Deletes only when the header read at least one row.
            if(maxRemovedId>-1)
            {
                try
                {
                    // Deletes every row with _id up to the highest one sent; with maxRemovedId 7,
                    // rows 1 to 7 go, while a row inserted after the header was built, say 8,
                    // stays for the next report.
                    int rowsDeleted = context.getContentResolver().delete(OutstandingDownloadsRemoved.Columns.CONTENT_URI(mClientAuthority), "_id<= ?", new String[] { (maxRemovedId + "") });
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d(DownloadsRemovedRequest.class.getName(), "Removed " + rowsDeleted + " outstanding assets");
                    }
                }
                catch(Exception e)
                {
                    CnCLogger.Log.e(DownloadsRemovedRequest.class.getName(), "Could not remove assets", e);
                }
            }
        }
        else
        {
            logFailure(rsp, true);
        }
        // Returns true for both outcomes; on failure the rows are kept, so they are reported again
        // later.
        return true;
    }
}
