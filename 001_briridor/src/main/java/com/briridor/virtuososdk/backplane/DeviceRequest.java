package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends device requests.  There are three types
 * <ol>
 * <li>set nick name
 * <li>enable downloads
 * <li>list the devices
 * </ol>
 * On completion of a nickname request the completion message carries the updated {@link Device};
 * an enablement request carries the array of devices.
 *
 */
public class DeviceRequest extends Request 
{

	/**
	 * Defines internal request types
	 */
	public static final class RequestType
	{
		private RequestType(){}
		/**
		 * Nickname type
		 */
		public static final int NICKNAME = 0;
		/**
		 * Enablement request type
		 */
		public static final int ENABLEMENT = 1;
		/**
		 * Listing type
		 */
		public static final int LISTING = 2;
	}
	
	/**
	 * This holds one of the RequestType values. It selects the extra header bits in execute() and
	 * the completion message sent from handleComplete().
	 */
	int requestType;

	/**
	 * Create the request type based on requestType field.
	 * @param requestType The request type
	 */
	public DeviceRequest(int requestType)
	{
		super();
		this.requestType = requestType;
	}

	/**
	 * Fetch the array of devices associated with the client
	 * @param c the context
	 * @param account not used by the request
	 * @return the list of devices
	 */
	public static IBackplaneDevice[] devices(Context c, String account)
	{
		// A listing request sends no completion intent. Its result reaches the caller only through
		// the return value.
		DeviceRequest dr = new DeviceRequest(RequestType.LISTING);
		Bundle params = new Bundle();
		JSONObject resp = dr.executeToJson(c, params);
		return dr.parseDevices(c, resp);
	}

	private IBackplaneDevice parseDevice(Context c, JSONObject json)
	{
		IBackplaneDevice ret = null;
		if (json != null)
		{
			ret = new Device(json);
			// The id is never null here because the JSON constructor uses optString. Only the
			// entry whose id matches the stored device id is marked current.
			if (ret.id().equals(backplaneSettings.getDeviceId()))
				((Device)ret).markCurrent();
		}
		return ret;
	}
	
	private IBackplaneDevice[] parseDevices(Context c, JSONObject json)
	{
		// The result is an empty array, never null, when the response is missing or has no
		// "devices" array.
		IBackplaneDevice[] devices = new IBackplaneDevice[0];
		if (json != null && json.has("devices"))
		{
			JSONArray array = json.optJSONArray("devices");
			if (array != null)
			{
				devices = new IBackplaneDevice[array.length()];
				for (int i = 0; i < devices.length; i++)
				{
					// optJSONObject returns null for entries that are not objects, and parseDevice
					// then returns null. The array can therefore contain null elements.
					devices[i] = parseDevice(c, array.optJSONObject(i));
				}
			}
		}
		return devices;
	}

	@Override
	protected String getUrl() {
		return "client/device";
	}

	@Override
	protected String getWebContext() {
		return "Analytics";
	}

	/** 
	 * Generates the device request, adding the fields required for a nickname change or 
	 * download enablement if doing nickname or enablement requests.
	 * @param c the context
	 * @param extras parameters for request
	 * @return the Response
	 */
	@Override
	public Response execute(Context c, Bundle extras)
	{
		// The header is reset on every call so bits from an earlier execute() on the same instance
		// cannot build up. Listing uses only HEADER_REQUEST.
		mHeader = HEADER_REQUEST;
		if (requestType == RequestType.NICKNAME)
			mHeader |= HEADER_NICKNAME;
		if (requestType == RequestType.ENABLEMENT)
			mHeader |= HEADER_DOWNLOAD_SETTINGS;
		return super.execute(c, extras);
	}
	
	/**
	 * When complete send a message to the receiver including any devices found
	 */
	@Override
	protected boolean handleComplete(Context c, JSONObject json) 
	{
		Bundle msg = new Bundle();
		// The failure fields are added even on success, so receivers can always read them.
		msg.putBoolean("did_fail", !isSuccess(json));
		msg.putInt("failure_reason_code", getResponseCode(json));
		msg.putString("failure_reason", getResponseString(json));
		if (isSuccess(json))
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				String result;
				try {
					result = json.toString(1);
					CnCLogger.Log.d("backplane Device Response: " + result);
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", e);
				}
			}
		}
		
		String intentAction = null;
		switch (requestType)
		{
			case RequestType.LISTING:
				// Nothing more do do here.
				break;
			case RequestType.NICKNAME:
				msg.putInt("backplane_callback_type", 5);
				intentAction = "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE";
				// If the response or its device_information object is missing, the message carries
				// a null device.
				JSONObject deviceData = (json != null)? json.optJSONObject("device_information"): null;
				msg.putParcelable("backplane_device", parseDevice(c, deviceData));
				break;
			case RequestType.ENABLEMENT:
				msg.putInt("backplane_callback_type", 6);
				intentAction = "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE";
				IBackplaneDevice[] devices = parseDevices(c, json);
				msg.putParcelableArray("backplane_device_array", devices);
				break;
		}
		// Only nickname and enablement requests send an intent. Listing, and any unknown type,
		// leave intentAction null.
		if (intentAction != null)
			sendCompleteIntent(c, intentAction, msg, VirtuosoContentBox.ClientMessageReceiver.class);
		// Completion is always reported as handled, whatever the outcome.
		return true;
	}
	

}
