/*
 * Sends queued download events to the backplane. Viewed assets, download ends and download
 * removals are each read from their own content-provider table, sent in one batch, and deleted
 * only when the reply is ok with response code 0. Each load also returns the highest _id it read,
 * and deletion removes rows with _id up to that value, so rows with a larger _id are kept for the
 * next call. When a license key is in use, DownloadServerlessComms builds the response locally and
 * no network request is made. downloadStart is a single permission check and never touches the
 * database.
 */
package com.briridor.virtuososdk.backplane

import android.content.Context
import android.database.Cursor

import com.briridor.common.CommonFunctions
import com.briridor.common.comms.internal.ServerResponse
import com.briridor.virtuososdk.utility.CommonUtil
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.backplane.data.AssetData
import com.briridor.virtuososdk.backplane.data.DownloadStartResponse
import com.briridor.virtuososdk.backplane.data.DownloadEndData
import com.briridor.virtuososdk.backplane.data.DownloadRemovedData
import com.briridor.virtuososdk.backplane.internal.AssetsViewedRequest
import com.briridor.virtuososdk.backplane.internal.DownloadEndPermissionRequest
import com.briridor.virtuososdk.backplane.internal.DownloadRemovedRequest
import com.briridor.virtuososdk.backplane.internal.DownloadStartPermissionRequest
import com.briridor.virtuososdk.database.impl.provider.AssetViewed
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadEnds
import com.briridor.virtuososdk.database.impl.provider.OutstandingDownloadsRemoved

import kotlin.jvm.JvmStatic

object DownloadServerComms {


    /**
     * Simple call to the assets viewed end point to send one or more assets viewed.  The assets viewed
     * are loaded from the provider and killed if the server responds positively.
     */
    @JvmStatic
    fun assetsViewed(context: Context) : ServerResponse {
        // query db
        val (ids, lastId) = loadAssetsViewed(context)
        // no assets in db
        if(ids.isEmpty()) {
            Logger.Forest.d("Skipping assets viewed request - no viewed assets")
            // Nothing is queued, so no request is made. Going by the argument order used further
            // down, the result is marked cancelled and not ok, with no HTTP response and no server
            // error, so it differs from a failed request.
            return ServerResponse(null, null, false, true, false, false, null, 0, 0, 0)
        }
        // execute request - pure request layer
        val response = if (CommonFunctions.usingLicenseKey()) {
            // The local response takes the place of the server reply, and the check below decides
            // whether the queued rows are deleted.
            DownloadServerlessComms.createSimpleSuccessResponse()
        } else {
            AssetsViewedRequest(ids).executeServerRequest(context)
        }

        // Both conditions are needed, since requestOk alone does not delete anything. If
        // serverError or responseData is null, the comparison is false, so the rows stay and are
        // sent again on a later call.
        if(response.requestOk && response.serverError?.responseData?.code == 0) {
            // remove the reported rows from the database
            try {
                // Deletion is by _id range, not by the sent list. For example, if lastId is 17,
                // then every row with _id 1 to 17 is removed, including duplicates that distinct()
                // left out of the request.
                if (lastId > -1) {
                    val count = context.contentResolver.delete(
                        AssetViewed.Columns.CONTENT_URI(CommonUtil.getAuthority()),
                        "_id<= ?",
                        arrayOf("" + lastId)
                    )
                    Logger.Forest.d("Removed $count outstanding assets viewed")
                }
            } catch (e: Exception) {
                // A failed delete is only logged and the ok response is still returned, so the
                // same rows will be reported again on the next call.
                Logger.Forest.e("Could not remove assets viewed", e)
            }
        } else {
            val error = response.serverError?.responseData?.message
            Logger.Forest.e( "Assets Viewed Request failed. Error : $error")
        }

        return response
    }

    /**
     * Returns the rows read so far and the largest _id among them. If the query fails, or returns
     * null (which makes cursor!! throw), the exception is logged and an empty list with -1 is
     * returned. A failure partway through returns the rows read before it.
     */
    private fun loadAssetsViewed(context: Context) : Pair<List<AssetData>, Int> {
        var lastId = -1
        val ret = ArrayList<AssetData>()
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                AssetViewed.Columns.CONTENT_URI(CommonUtil.getAuthority()),
                null, null, null, null
            )
            val idxId = cursor!!.getColumnIndex("_id")
            val idxAsset = cursor.getColumnIndex("assetId")
            val idxUUID = cursor.getColumnIndex("uuid")
            val idxTS = cursor.getColumnIndex("timestamp")
            while (cursor.moveToNext()) {
                val id = cursor.getInt(idxId)
                val assetId = cursor.getString(idxAsset)
                val uuid = cursor.getString(idxUUID)
                // No sort order is requested, so the maximum is tracked instead of taking the last
                // row's _id.
                if (id > lastId) {
                    lastId = id
                }
                val ts = cursor.getLong(idxTS)
                ret.add(AssetData(assetId,uuid, ts))
            }
        } catch (e: Exception) {
            Logger.Forest.e("Could not process outstanding assets viewed.", e)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
        // remove any duplicates
        val uniqueAssets = ret.distinct()
        Logger.Forest.d("Retrieved " + ret.size + " outstanding assets viewed")
        return Pair(uniqueAssets, lastId)
    }

    /**
     * Makes a request to the backplane to check if a download can proceed.
     */
    @JvmStatic
    fun downloadStart(context: Context, asset: String, uuid: String, mad: Int) : ServerResponse {
        // return a tolerant result
        if (CommonFunctions.usingLicenseKey()) {
            // With a license key there is no server check, and the locally built permission reply
            // is returned.
            return DownloadServerlessComms.createDummyPermissionResponse()
        }

        val response = DownloadStartPermissionRequest(asset, uuid, mad).executeServerRequest(
            context
        )
        // request ok with success response code - valid
        if (response.requestOk && response.serverError?.responseData?.code == 0) return response
        // Here the request worked but the code was not 0. A code in -64..-61 or above 0 is passed
        // back unchanged. For example, -62 or 3 returns the server's own response, while -5 falls
        // through to the fixed failure response below.
        if(response.requestOk) {
            // request ok with an in range error code - valid
            response.serverError?.responseData?.code?.let {
                if (it in -64..-61 || it > 0)
                {
                    val error = response.serverError?.responseData?.message
                    Logger.Forest.d("Download Start Permission Request failed. Error : $error")
                    return response
                }
            }
        } else {
            // The string concatenation turns a missing code into the text "null" in the log.
            val existing = "" + response.serverError?.responseData?.code
            val error = response.serverError?.responseData?.message
            Logger.Forest.e("Unknown Error with code: $existing : $error")
        }

        // any other failure cannot proceed
        return ServerResponse(response.response, DownloadStartResponse.jsonFromValues(-10000), response.untrustedClock,
            response.cancelled, response.notStartedUp, response.requestOk, response.serverError,
            response.requestTime, response.responseTime, response.receiveTicks)

    }

    /**
     *  Makes a request to the backplane to inform for download end
     */
    @JvmStatic
    fun downloadComplete(context: Context) : ServerResponse {
        // load from provider
        val (ids, lastId) = loadDownloadEnds(context)
        // no assets in db
        if(ids.isEmpty()) {
            // Same early return as assetsViewed, so callers can treat an empty queue the same way
            // for each report type.
            Logger.Forest.d("Skipping download complete request - no assets")
            return ServerResponse(null, null, false, true, false, false, null, 0, 0, 0)
        }
        //make request
        val response = if (CommonFunctions.usingLicenseKey()) {
            DownloadServerlessComms.createSimpleSuccessResponse()
        } else {
            DownloadEndPermissionRequest(ids).executeServerRequest(context)
        }

        if (response.requestOk && response.serverError?.responseData?.code == 0) {
            try {
                if (lastId > -1) {
                    val count = context.contentResolver.delete(
                        OutstandingDownloadEnds.Columns.CONTENT_URI(CommonUtil.getAuthority()),
                        "_id<= ?",
                        arrayOf("" + lastId)
                    )
                    Logger.Forest.d("Removed $count outstanding assets")
                }
            } catch (e: Exception) {
                Logger.Forest.e("Could not remove assets", e)
            }
            // Unlike assetsViewed, only this success path returns the response unchanged. Every
            // failure is rewritten below with the -10000 body.
            return response
        } else {
            val error = response.serverError?.responseData?.message
            Logger.Forest.e("Download Complete Error : $error")
        }

        return ServerResponse(response.response, DownloadStartResponse.jsonFromValues(-10000), response.untrustedClock,
            response.cancelled, response.notStartedUp, response.requestOk, response.serverError, response.requestTime, response.responseTime, response.receiveTicks)
    }

    /**
     * Unlike loadAssetsViewed, a null cursor is tolerated and gives an empty list with -1.
     * Duplicate rows are not removed, so each row is sent.
     */
    private fun loadDownloadEnds(context: Context) : Pair<List<DownloadEndData>, Int> {
        var lastId = -1
        val ret = ArrayList<DownloadEndData>()
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(
                OutstandingDownloadEnds.Columns.CONTENT_URI(CommonUtil.getAuthority()),
                null, null, null, null
            )
            if(cursor != null) {
                val idxAsset = cursor.getColumnIndex("assetId")
                val idxUUID = cursor.getColumnIndex("uuid")
                val idxReason = cursor.getColumnIndex("reason")
                val idxId = cursor.getColumnIndex("_id")
                while (cursor.moveToNext()) {
                    val assetId = cursor.getString(idxAsset)
                    val uuid = cursor.getString(idxUUID)
                    val reason = cursor.getString(idxReason)
                    val data = DownloadEndData(assetId, uuid, reason)
                    val id = cursor.getInt(idxId)
                    if (id > lastId) {
                        lastId = id
                    }
                    ret.add(data)
                }
            }
        }catch (e: Exception) {
            Logger.Forest.e("Could not process outstanding downloads end.", e)
        } finally {
            if(cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }

        Logger.Forest.d("Retrieved " + ret.size + " outstanding assets")
        return Pair(ret, lastId)
    }



    /**
     * Report the download removed event if the client has been authenticated
     */
    @JvmStatic
    fun downloadRemoved(context: Context) : ServerResponse {
        // The queue is read and sent only once the backplane authentication status is above 0.
        // Otherwise the rows are left in place, and the cancelled-style response is returned
        // without a database read.
        if (com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().backplaneSettings.backplaneAuthenticationStatus
            > 0
        ) {
            val (assetsData, lastOne) = loadDownloadsRemoved(context)
            // Each row adds to both lists, so normally both are empty or both are filled. The
            // empty check still requires both to be empty.
            if (assetsData.assets.isEmpty() && assetsData.detailedAssets.isEmpty()) {
                Logger.Forest.d("Skipping download removed request - no assets")
                return ServerResponse(null, null, false, true, false, false, null, 0, 0, 0)
            }
            val response = if (CommonFunctions.usingLicenseKey()) {
                DownloadServerlessComms.createSimpleSuccessResponse()
            } else {
                DownloadRemovedRequest(assetsData.assets,assetsData.detailedAssets).executeServerRequest(context)
            }

            if (response.requestOk && response.serverError?.responseData?.code == 0) {
                try {
                    if (lastOne > -1) {
                        val count = context.contentResolver.delete(
                            OutstandingDownloadsRemoved.Columns.CONTENT_URI(CommonUtil.getAuthority()),
                            "_id<= ?",
                            arrayOf("" + lastOne)
                        )
                        Logger.Forest.d("Removed $count outstanding assets")
                    }
                } catch (e: Exception) {
                    Logger.Forest.e("Could not remove assets", e)
                }
                // The deletion and the return follow the same pattern as downloadComplete. Any
                // failure is rewritten below with the -10000 body.
                return response
            } else {
                val error = response.serverError?.responseData?.message
                Logger.Forest.e("Download Remove Error : $error")
            }
            return ServerResponse(response.response, DownloadStartResponse.jsonFromValues(-10000), response.untrustedClock,
                response.cancelled, response.notStartedUp, response.requestOk, response.serverError, response.requestTime, response.responseTime, response.receiveTicks)
        } else
        {
            return ServerResponse(null, null, false, true, false, false, null, 0, 0, 0)

        }
    }

    /**
     * Each row appends its assetId to ids and an AssetData of assetId and uuid to assetsData, so
     * the two lists stay the same length and in row order. lastOne is the largest _id read, or -1
     * if nothing was read.
     */
    private fun loadDownloadsRemoved(context: Context) : Pair<DownloadRemovedData, Int> {
        var lastOne = -1
        val ids: MutableList<String> = ArrayList()
        val assetsData: MutableList<AssetData> = ArrayList()
        val ret = DownloadRemovedData(ids,assetsData)
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(OutstandingDownloadsRemoved.Columns.CONTENT_URI(CommonUtil.getAuthority()), null, null, null, null)
            // A null cursor makes !! throw. The exception is caught below and the lists stay
            // empty.
            cursor!!.let {c ->
                val idxId = c.getColumnIndex("_id")
                val idxAssId = c.getColumnIndex("assetId")
                val idxuuid = c.getColumnIndex("uuid")
                while (c.moveToNext()) {
                    val id = c.getInt(idxId)
                    val assId = c.getString(idxAssId)
                    val assUUID = c.getString(idxuuid)
                    if (id > lastOne) {
                        lastOne = id
                    }
                    ids.add(assId)
                    assetsData.add(AssetData(assId,assUUID))
                }
            }
        } catch (e: Exception) {
            Logger.Forest.e("Could not process outstanding downloads removed.", e)
        } finally {
            cursor?.let {
                if(!it.isClosed) {
                    it.close()
                }
            }
        }
        // The count covers every row read, including duplicates.
        Logger.Forest.d("Retrieved " + ids.size + " outstanding assets")
        return Pair(ret, lastOne)
    }
}
