package com.briridor.virtuososdk.backplane;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Permission Check response defines a set of data structures to help an
 * application understand the overall permission, along with details relating
 * to the client's account and this particular asset that was checked.
 */
final public class AssetPermissionResponse implements IAssetPermission
{
	//-------------------------------------------------------------------------------------------
	// Local Members
	//-------------------------------------------------------------------------------------------
	
	/**
	 * This is a list of downloads per device which is across the ENTIRE ACCOUNT
	 */
	final protected List<IDownloadsPerDevice> mAccountDownloadsPerDevice;
	
	/**
	 * This is a list of downloads per device which is restricted only to copies of
	 * this particular item
	 */
	final protected List<IAssetDownloadsPerDevice> mAssetDownloadsPerDevice;
	
	/**
	 * This field is simply the overall permission status.  The request is permitted
	 * when it is -1 or 0.
	 */
	protected int mPermissionCode = Integer.MIN_VALUE;
	
	/**
	 * This field is the total number of items that are downloaded on the account, across ALL DEVICES
	 */
	protected int mAccountTotal = Integer.MIN_VALUE;
	
	/**
	 * This field is the total number of copies of this asset downloaded across the account and all devices
	 */
	protected int mAssetTotal = Integer.MIN_VALUE;
	
	/**
	 * This field indicates whether the account is allowed at all to download items
	 */
	protected boolean mCanDownload = false;
	
	/**
	 * This field is the raw value of the response code. It is typically useful to inspect
	 * this value in an error condition. For a standard positive "allowed" response, it will 
	 * be 0. For a positive response with messaging it will be some positive value.
	 */
	protected int mResponseCode = Integer.MIN_VALUE;
	
	/**
	 * This field indicates the maximum number of downloads per account
	 * as indicated by the server response
	 */
	protected int mResponseMDA = Integer.MIN_VALUE;
	
	/**
	 * This field indicates the maximum number of downloads of a particular asset
	 * as indicated by the server response
	 */
	protected int mResponseMAD = Integer.MIN_VALUE;
	
	/**
	 * This field indicates the maximum number of copies of a particular asset
	 * as indicated by the server response
	 */
	protected int mResponseMAC = Integer.MIN_VALUE;

	/**
	 * This is a custom message that gives a reason for permission denial
	 */
	protected String mResponseCustomMessage = null;
	
	//-------------------------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------------------------
	/**
	 * Constructor for JSON parsing
	 * @param aJsonObject json object
	 * @param aResponseCode The integer response code associated with this check. 0 for success, positive for failures or warnings, negative for error
	 */
	AssetPermissionResponse(JSONObject aJsonObject, int aResponseCode)
	{
		// Runs the default constructor first so that both device lists exist before they are
		// parsed into.
		this();
		
		mResponseCode = aResponseCode;
		
		// map the backplane response code to a permission code
		if (aResponseCode == 0)
		{
			mPermissionCode = 0;
		}
		else if (aResponseCode == -64)
		{
			mPermissionCode = 17;
		}
		else if (aResponseCode == -62)
		{
			mPermissionCode = 14;
		}
		else if (aResponseCode == -61)
		{
			mPermissionCode = 13;
		}
		else if (aResponseCode > 0)
		{
			mPermissionCode = 16;
		}
		else
		{
			mPermissionCode = -2;
		}
		
		// With a null object, the limit and total fields keep Integer.MIN_VALUE, mCanDownload
		// stays false and the lists stay empty.
		if(aJsonObject != null)
		{
			mCanDownload = aJsonObject.optBoolean("download_allowed", false);
			// Limits that are missing from the JSON become -1 rather than Integer.MIN_VALUE.
			mResponseMDA = aJsonObject.optInt("account_max", -1);
			mResponseMAD = aJsonObject.optInt("asset_max", -1);
			mResponseMAC = aJsonObject.optInt("copies_max", -1);

			
			JSONObject account = aJsonObject.optJSONObject("account");
			JSONObject item = aJsonObject.optJSONObject("asset");
			if(account != null)
			{ 
				// optInt without a default gives 0 when "total_downloads" is missing. A missing
				// "account" object instead leaves Integer.MIN_VALUE.
				mAccountTotal = account.optInt("total_downloads");
				parseAccountDownloads(account.optJSONArray("downloads"), mAccountDownloadsPerDevice);
			}
			if(item != null)
			{  
				mAssetTotal = item.optInt("total_downloads");
				parseAssetDownloads( item.optJSONArray("downloads"), mAssetDownloadsPerDevice);
			}
			
			// A custom message is read only for code 16, which is any positive response code. For
			// all other codes, friendlyName falls back to the permission code's name.
			if (mPermissionCode == 16)
			{
				// response code may have a custom message so get this to pass back to SDK
				// get the response header section
				JSONObject responseHeader = aJsonObject.optJSONObject("response_header");
				if (responseHeader != null)
					mResponseCustomMessage = responseHeader.optString("response_string");
			}
		}
	}
	
	/**
	 * Facility method to handle JSON parsing
	 * @param aJsonObject json object
	 * @param aResponseCode The integer response code associated with this check. 0 for success, positive for failures or warnings, negative for error
	 */
	public static AssetPermissionResponse fromJson(JSONObject aJsonObject, int aResponseCode)
	{
		return new AssetPermissionResponse(aJsonObject, aResponseCode);
	}
	
	/**
	 * Facility method to handle Base64 parsing
	 * @param aBase64String With Base64 encoded string
	 */
	public static AssetPermissionResponse fromBase64(String aBase64String)
	{
		// The cast throws if the decoded object is not an AssetPermissionResponse.
		return (AssetPermissionResponse)Common.Base64Serialization.deserialize(aBase64String);
	}
	
	/**
	 * Default constructor
	 */
	protected AssetPermissionResponse()
	{
		// Both lists are always created, so the getters never return null, even for the explicit
		// constructor.
		mAccountDownloadsPerDevice = new ArrayList<IDownloadsPerDevice>();
		mAssetDownloadsPerDevice = new ArrayList<IAssetDownloadsPerDevice>();
	}
		
	/**
	 * Explicit constructor
	 * @param aPermissionCode int representing the permission code for this response
	 * @param aAccountTotal int representing the total number of items downloaded against the account
	 * @param aAssetTotal int representing the total number of copies of the given asset downloaded to this account
	 */
	public AssetPermissionResponse(int aPermissionCode, int aAccountTotal, int aAssetTotal)
	{
		// No response code is given here, so mResponseCode and the limit fields stay at
		// Integer.MIN_VALUE.
		this();
		
		mPermissionCode = aPermissionCode;
		mAccountTotal = aAccountTotal;
		mAssetTotal = aAssetTotal;
	}
	
	//-------------------------------------------------------------------------------------------
	// Helper methods
	//-------------------------------------------------------------------------------------------
	
	/**
	 * Parsing method for asset downloads
	 * @param aJsonArray The json array 
	 * @param aRef the array to put it into
	 */
	private void parseAssetDownloads(JSONArray aJsonArray, List<IAssetDownloadsPerDevice> aRef)
	{
		if(aJsonArray != null)
		{
			final int lCount = aJsonArray.length();
			for(int i = 0; i < lCount; ++i)
			{
				// Entries that are not JSON objects are skipped, so the list can be shorter than
				// the array.
				JSONObject next = aJsonArray.optJSONObject(i);
				if(next != null)
				{
					// Counts that are missing from a device entry become Integer.MIN_VALUE, not 0.
					DeviceAssetDownloads object = new DeviceAssetDownloads(
							next.optString("device"), 
							next.optInt("total_downloads",Integer.MIN_VALUE), 
							next.optInt("current_downloads",Integer.MIN_VALUE), 
							next.optInt("pending_downloads",Integer.MIN_VALUE));
					aRef.add(object);
				}
			}
		}
	}
	
	/**
	 * Parsing method for account downloads
	 * @param aJsonArray The json array 
	 * @param aRef the array to put it into
	 */
	private void parseAccountDownloads(JSONArray aJsonArray, List<IDownloadsPerDevice> aRef)
	{

		if(aJsonArray != null)
		{
			final int lCount = aJsonArray.length();
			for(int i = 0; i < lCount; ++i)
			{
				// Entries that are not JSON objects are skipped, so the list can be shorter than
				// the array.
				JSONObject next = aJsonArray.optJSONObject(i);
				if(next != null)
				{
					DeviceDownloads object = new DeviceDownloads(next.optString("device"), next.optInt("total_downloads",Integer.MIN_VALUE));
					aRef.add(object);
				}
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	// IPermission
	//-------------------------------------------------------------------------------------------
	

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public int getResponseMaxDownloadsPerAccount() {
		return mResponseMDA;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public int getResponseMaxAssetDownloads() {
		return mResponseMAD;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public int getResponseMaxAssetCopies() {
		return mResponseMAC;
	}
	
	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	/**
	 *  {@inheritDoc}
	 */
	@Override
	public int getPermission()
	{
		return mPermissionCode;
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public boolean isPermitted()
	{
		// -1 is accepted here, but it can only arrive through the explicit constructor.
		return ((mPermissionCode == -1) || (mPermissionCode == 0));
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public boolean isDenied()
	{
		return !isPermitted();
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public int getTotalDownloadsOnAccount()
	{
		return mAccountTotal;
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public int getTotalDownloadsOfAssetAcrossAccount()
	{
		return mAssetTotal;
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public List<IDownloadsPerDevice> getAccountDownloadsPerDevice() {
		return mAccountDownloadsPerDevice;
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public List<IAssetDownloadsPerDevice> getAssetDownloadsPerDevice() {
		return mAssetDownloadsPerDevice;
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public int getAssetStatus() {
		// map the backplane response code to an asset status code
		int result;
		// This uses a separate mapping from the permission code. Code 0 becomes 1 instead of 0,
		// and unmatched negative codes become 15 instead of -2. The other cases match the
		// constructor: -64 to 17, -62 to 14, -61 to 13, and positive to 16.
		if (mResponseCode == 0)
			result = 1;
		else if (mResponseCode == -64)
			result = 17;
		else if (mResponseCode == -62)
			result = 14;
		else if (mResponseCode == -61)
			result = 13;
		else if (mResponseCode > 0)
			result = 16;
		else
			result = 15;
		
		return result;
	}	
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	public String friendlyName() {
		// A custom message, when present, takes precedence over the name derived from the
		// permission code.
		if(mResponseCustomMessage != null)
			return mResponseCustomMessage;
		else
			return PermissionCode.friendlyName(mPermissionCode);
	}

	//-------------------------------------------------------------------------------------------
	// Object
	//-------------------------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{AssetPermission:{")
			.append("")
			.append("\"mAccountDownloadsPerDevice\":[")
			.append(deviceListToString(mAccountDownloadsPerDevice))
			.append("],")
			.append("\" mAssetDownloadsPerDevice\":[")
			.append(deviceListToString(mAssetDownloadsPerDevice))
			.append("],")
			.append("")
			.append("\" mPermissionCode\":")
			.append(mPermissionCode)
			.append(",")
			.append("\" mAccountTotal\":")
			.append(mAccountTotal)
			.append(",")
			.append("\" mAssetTotal\":")
			.append(mAssetTotal)
			.append('}');
		return sb.toString();
	}
	
	/**
	 * Helper method to print out object lists
	 * @param aList a list of object to format
	 * @return string representing a list of objects
	 */
	protected <T> String deviceListToString(List<T> aList)
	{
		// Joins the items with commas and no trailing comma. For example, three items give
		// "a,b,c", and an empty list gives an empty string.
		StringBuffer buff = new StringBuffer();
		final int lCount = aList.size();
		for(int i = 0; i < lCount; ++i)
		{
			T next = aList.get(i);
			buff.append(next);
			//no trailing comma
			if(i < lCount - 1)
			{
				buff.append(",");
			}
		}
		return buff.toString();
	}
	
	
	private class DeviceDownloads implements IDownloadsPerDevice, Serializable
	{
		
		protected String deviceId = null;
		protected int totalDownloads = 0;
		
		/**
		 * Explicit constructor
		 * @param aDeviceId this device id
		 * @param aTotal total downloads on device for account
		 */
		private DeviceDownloads(String aDeviceId, int aTotal)
		{
			this();
			deviceId = aDeviceId;
			totalDownloads = aTotal;
		}
		
		private DeviceDownloads()
		{
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("{ \"mDeviceId\":\"")
				.append(deviceId)
				.append("\", \"mTotalDownloads\":")
				.append(totalDownloads)
				.append('}');
			return sb.toString();
		}

		@Override
		public String getDeviceId() {
			return deviceId;
		}

		@Override
		public int getTotalDeviceDownloads() {
			return totalDownloads;
		}


	}
	
	/**
	 * Extends DeviceDownloads so that device id and total use the same fields and getters, and
	 * adds current and pending counts.
	 */
	private class DeviceAssetDownloads extends DeviceDownloads implements IAssetDownloadsPerDevice, Serializable
	{
		
		private int currentDownloads = 0;
		private int pendingDownloads = 0;
		
		private DeviceAssetDownloads(String aDeviceId, int aTotal, int aCurrent, int aPending)
		{
			super(aDeviceId, aTotal);
			
			currentDownloads = aCurrent;
			pendingDownloads = aPending;
		}
		
		@Override
		public int getCurrentDownloads() {
			return currentDownloads;
		}

		@Override
		public int getPendingDownloads() {
			return pendingDownloads;
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("{ \"mDeviceId\":\"")
				.append(deviceId)
				.append("\", \"mTotalDownloads\":")
				.append(totalDownloads)
				.append(", \"mCurrentDownloads\":")
				.append(currentDownloads)
				.append(", \"mPendingDownloads\":")
				.append(pendingDownloads)
				.append('}');
			return sb.toString();
		}

	}

}
