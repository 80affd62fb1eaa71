/*
 * Subscribes the device to one feed, named by the uuid given at construction, under the
 * Subscriptions context. The push registration id is read once in the constructor. execute adds it
 * as the token parameter and also asks for the push registration header. getHeader copies the feed
 * and four download options from the parameters into the body. handleComplete reports the result
 * to the client and service receivers in a broadcast.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeRequest extends Request {
	
	public static final String MAX_ASSETS =  "max_assets";
	public static final String AUTO_DELETE = "auto_delete";
	public static final String MAX_BITRATE = "max_bitrate";
	public static final String SEQUENTIAL_DOWNLOAD = "sequential_download";

	private String uuid;
	private String pushRegistrationId;
	
	public SubscribeRequest(String uuid)
	{
		super();
		this.uuid = uuid;
		// Read once here, so a registration id that changes after construction is not sent by this
		// instance.
		pushRegistrationId = mPushTokenManager.getRegistrationId(mContext);
	}

	@Override
	protected String getWebContext() {
		return "Subscriptions";
	}

	@Override
	protected String getUrl() {
		return "client/subscribe";
	}

	@Override
	public Response execute(Context c, Bundle parameters) {
		mHeader = HEADER_REQUEST | HEADER_PUSH_REGISTRATION;	
		// parameters must not be null, because it is written here and read again in getHeader.
		parameters.putString("token", pushRegistrationId);
		return super.execute(c, parameters);
	}


	@Override
	public JSONObject getHeader(Context c, Bundle parameters) {
		JSONObject json = super.getHeader(c, parameters);
		try {
			
			json.put("feed", uuid);
			
			// pull out the params
			boolean ad = parameters.getBoolean(AUTO_DELETE);
			boolean sd = parameters.getBoolean(SEQUENTIAL_DOWNLOAD);
			int mass = parameters.getInt(MAX_ASSETS);
			long mb = parameters.getLong(MAX_BITRATE);
			// Missing keys read as false or 0. A negative bitrate means no limit: -1 becomes
			// 2147483647, while a missing value stays 0.
			if (mb < 0)
				mb = Integer.MAX_VALUE;
			
			// set them
			json.put(AUTO_DELETE, ad);
			json.put(SEQUENTIAL_DOWNLOAD, sd);
			json.put(MAX_ASSETS, mass);
			json.put(MAX_BITRATE, mb);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected boolean handleComplete(Context ctx, JSONObject response)
	{
		
		Bundle b = new Bundle();
		b.putBoolean("did_fail", !Request.isSuccess(response));
		b.putInt("failure_reason_code", getResponseCode(response));
		b.putString("uuid", uuid);
		// Type 0 marks subscribe results; SubscriptionsRequest sends 2.
		b.putInt("backplane_callback_type", 0);//put this in so we can tell where the callback originated from in the receiver

		if (Request.isSuccess(response))
		{
			
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				try
				{
					CnCLogger.Log.d("backplane subscribe Response: " + response.toString(1));
				}
				catch(JSONException e)
				{
					CnCLogger.Log.e("json issue in request response", new Object[] { e });
				}
			}

		}
		else
		{
			logFailure(response, true);
		}
		Class<?>[] receivers = { VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class };
		sendCompleteIntent(ctx, "virtuoso.intent.action.SUBSCRIPTIONS_SUBSCRIBE", b, receivers);
		// Always returns true; a failure reaches the receivers through did_fail and the reason
		// code.
		return true;
	}
}
