package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends permission request to the backplane.
 */
public class DownloadStartPermissionRequest extends Request 
{
	final String asset;
	final String uuid;
	final Integer assetDownloadLimit;
	int responseCode;
	private IAssetPermission assetPermission = null;
	/**
	 * Create the permission request to be sent to the backplane.
	 * @param asset The assetID of the asset to check
	 * @param uuid The uuid of the tracking event
	 * @param assetDownloadLimit The override for the download limit configured for the content owner.
	 */
	public DownloadStartPermissionRequest(String asset, String uuid, Integer assetDownloadLimit)
	{
		super();
		this.asset = asset;
		this.uuid = uuid;
		this.assetDownloadLimit = assetDownloadLimit;
	}
	
	/**
	 * The accepted codes are 0, -61 to -64, and any positive code.
	 */
	private boolean isAcceptableResponse(int responseCode)
	{
		switch(responseCode)
		{
		case 0:
		case -61:
		case -62:
		case -63:
		case -64:
			return true;
		}
		
		// any positive response code is also accepted
		return responseCode > 0;
	}
	
	@Override
	protected String getUrl() {
		return "client/checkPermissionPreDownloadStart";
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
		try
		{
			json.put("asset", asset);
			if (uuid != null)
				json.put("uuid", uuid);
			// The limit override is sent only when it is given and non-negative. A null or
			// negative value leaves out asset_mad.
			if(this.assetDownloadLimit != null && this.assetDownloadLimit >= 0) 
			{
				json.put("asset_mad", assetDownloadLimit);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Indicates if the asset download is permitted.  This method should be called to determine if the download 
	 * should proceed.
	 * @return true when the download can proceed with the asset.
	 */
	public boolean downloadPermitted()
	{
		// Only 0 permits the download. The other accepted codes still return false here.
		return this.responseCode == 0;
	}
	
	/**
	 * In the scenario where {@link #downloadPermitted()} was false method should be called to understand why the download was rejected.
	 * @return
	 * 		The response code itself for 0 and -61 to -64, -300 for any positive response code,
	 * 		otherwise -1.
	 */
	public int getPermissionResponseCode()
	{
		// Positive codes collapse to -300 and any other code to -1. For example, 5 gives -300 and
		// -10 gives -1.
		switch (responseCode)
		{
			case 0:
			case -61:
			case -62:
			case -63:
			case -64:
				return responseCode;
		}
		
		if (responseCode > 0)
			return -300;
		// else unknown response code
		return -1;
	}
	
	
	@Override
	protected boolean handleComplete(Context c, JSONObject json) 
	{
		this.responseCode = getResponseCode(json);
		if (!isAcceptableResponse(responseCode))
		{
			logFailure(json, true);
			// On an unacceptable code a fixed permission with -2 is built, so getAssetPermission()
			// is not null after a rejection.
			assetPermission = new AssetPermissionResponse(
					-2, 
					Integer.MAX_VALUE, 
					Integer.MAX_VALUE);
		} 
		else
		{	
			try 
			{
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				{
					String result;
				
					result =  json.toString(1);
					CnCLogger.Log.d("backplane permission start Response: " + result);
				}
				// If JSON handling throws, assetPermission is not replaced and stays null on a
				// first completion.
				assetPermission = AssetPermissionResponse.fromJson(json, this.responseCode);
				
			} catch (JSONException e) {
				CnCLogger.Log.e("json issue in request response", e);
			}
		}
		// Completion is always reported as handled. The outcome is read through responseCode and
		// assetPermission.
		return true;
	}

	/**
	 * <p>Accesses the IAssetPermission object received in the request response.</p>
	 * <p> May return null if no response was handled or the response could not be parsed</p>
	 * @return
	 * 		An IAssetPermission object or null
	 */
	public IAssetPermission getAssetPermission()
	{
		return assetPermission;
	}
}
