/*
 * Unsubscribes from one feed. The UUID given at construction is added as "feed" to the header
 * built by the base request, and the call goes to "client/unsubscribe" with the trusted clock not
 * enforced. handleComplete then broadcasts "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE" to
 * the client and service receivers. The broadcast carries the outcome, the response code and the
 * same UUID.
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

public class UnsubscribeRequest extends Request {
	
	/**
	 * The same value goes into the request header and the result bundle, so receivers can match a
	 * result to its feed.
	 */
	private String uuid;
	
	public UnsubscribeRequest(String feedUUID)
	{
		uuid = feedUUID;
		// Set in the constructor, so it already holds when execute runs.
		mEnforceTrustedClock = false;
	}

	@Override
	protected String getWebContext() {
		return "Subscriptions";
	}
	
	@Override
	protected String getUrl() {
		return "client/unsubscribe";
	}

	@Override
	protected boolean handleComplete(Context ctx,
			JSONObject data) {
		final Bundle msgData = new Bundle();
		
		msgData.putBoolean("did_fail", !isSuccess(data));
		msgData.putInt("failure_reason_code", getResponseCode(data));
		msgData.putString("uuid", uuid);
		//setup callback type and then send callback
		msgData.putInt("backplane_callback_type", 1);

		if (isSuccess(data)){
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				try {
					// clog pretty print
					CnCLogger.Log.d("backplane unsubscribe Response: " + data.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", e);
				}
			}
		}else{
			logFailure(data, true);
		}
		// Reached on both paths, so receivers read did_fail to tell success from failure.
		Class<?>[] ReceiverArr = {VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class};
		sendCompleteIntent(ctx, "virtuoso.intent.action.SUBSCRIPTIONS_UNSUBSCRIBE",
				msgData, ReceiverArr);
		
		return true;
	}

	@Override
	public JSONObject getHeader(Context ctx, Bundle params) {
		JSONObject ret = super.getHeader(ctx, params);
		try {
			// If put throws, the stack trace is printed and the header is sent without the feed.
			ret.put("feed", uuid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * sets the header type for this request before executing it
	 */
	@Override
	public Response execute(Context ctx, Bundle params)
	{
		// The flag is assigned before delegating, so the base request sees it on this call.
		mHeader = HEADER_REQUEST;
		return super.execute(ctx, params);
	}
}
