/*
 * Asks the backplane's Analytics context to deregister one device and broadcasts the result.
 * getHeader adds the device id, or sets the cancel flag when the id is null or empty.
 * handleComplete builds a bundle with the failure flag, code, message and callback type 7, and on
 * success adds the device list from the response. It then sends the bundle with the
 * device-unregistered action to VirtuosoContentBox.ClientMessageReceiver.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneDevice;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DeregisterDeviceRequest provides a job that deregisters a
 * device with the Backplane. The devices listed in the response
 * are passed on with the completion broadcast.
 */
public class DeregisterDeviceRequest extends Request
{
	final String deviceId;
	
	/**
	 * Constructor for DeregisterDeviceRequest
	 * 
	 * @param device string representing the device id; an empty value cancels the request
	 */
	public DeregisterDeviceRequest(String device)
	{
		deviceId = device;
	}
	
	/**
	 * Wraps one JSON entry as a Device and marks it current when its id equals the id held in
	 * backplaneSettings; a null entry yields null.
	 */
	private IBackplaneDevice parseDevice(Context ctx, JSONObject dev)
	{
		IBackplaneDevice item = null;
		if(dev != null)
		{
			Device current = new Device(dev);
			//if this is the current device, mark as such
			if(current.id().equals(backplaneSettings.getDeviceId()))
			{
				current.markCurrent();
			}
			item = current;
		} 
		return item;
	}
	
	/**
	 * Sizes the result to the "devices" array, so an entry that is not an object leaves a null
	 * slot. A null response, a missing key or a non-array value gives an empty array, not null.
	 */
	private IBackplaneDevice[] parseDevices(Context ctx, JSONObject response)
	{
		if(response != null && response.has("devices"))
		{
			JSONArray devices = response.optJSONArray("devices");
			if(devices != null)
			{
				IBackplaneDevice[] results = new IBackplaneDevice[devices.length()];
				for(int i=0; i<results.length; i++)
				{
					results[i] = parseDevice(ctx, devices.optJSONObject(i));					
				}
				return results;
			}
		} 
		return new IBackplaneDevice[0];
	}
	
	@Override
	protected String getUrl()
	{
		return "client/deregisterDevice";
	}

	@Override
	protected String getWebContext()
	{
		return "Analytics";
	}

	@Override
	public Response execute(Context ctx, Bundle args)
	{
		mHeader = HEADER_REQUEST;
		return super.execute(ctx, args);
	}
	
	@Override
	public JSONObject getHeader(Context ctx, Bundle args)
	{
		JSONObject msg = super.getHeader(ctx, args);
		// TextUtils.isEmpty covers both null and "", so either one cancels instead of sending an
		// empty device_id.
		if(TextUtils.isEmpty(deviceId)){
			mCancelRequest = true;
			return msg;
		}
		try
        {
			msg.put("device_id", deviceId);
        }
        catch (JSONException e)
        {
	        e.printStackTrace();
        }
		return msg;
	}

	@Override
	protected boolean handleComplete(Context ctx, JSONObject response)
	{
		Bundle intentBundle = new Bundle();
        // The bundle is filled on both outcomes, so receivers get a broadcast with the response
        // code and string even when deregistration failed.
        intentBundle.putBoolean("did_fail", !isSuccess(response));
        intentBundle.putInt("failure_reason_code", getResponseCode(response));
        intentBundle.putString("failure_reason", Request.getResponseString(response));
        intentBundle.putInt("backplane_callback_type", 7);
        if (isSuccess(response))
        {
        	if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				try {
					CnCLogger.Log.d("backplane deregdevice Response: " + response.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", e);
				}
			}
        	// The device array is attached only on success; on failure receivers find no
        	// backplane_device_array key.
        	intentBundle.putParcelableArray("backplane_device_array", parseDevices(ctx, response));
        }
        else
        {
        	logFailure(response, true);
        }
        sendCompleteIntent(ctx, "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED", intentBundle, 
        		VirtuosoContentBox.ClientMessageReceiver.class);
        return true;
	}

}
