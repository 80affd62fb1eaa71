/*
 * Fetches the list of subscriptions under the Subscriptions context, using the base header alone
 * since getHeader is not overridden. handleComplete turns the reply into a broadcast to the client
 * and service receivers, tagged with callback type 2. It returns true whatever the outcome.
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

/**
 * Request that fetches all subscriptions from the client API
 */
public class SubscriptionsRequest extends Request {


	@Override
	protected String getWebContext() {
		return "Subscriptions";
	}

	@Override
	protected String getUrl() {
		return "client/subscriptions";
	}

	@Override
	public Response execute(Context c, Bundle parameters) {
		mHeader = HEADER_REQUEST;	
		return super.execute(c, parameters);
	}

	@Override
	protected boolean handleComplete(Context ctx, JSONObject response)
	{
		Bundle b = new Bundle();
		b.putBoolean("did_fail", !Request.isSuccess(response));
		b.putInt("failure_reason_code", getResponseCode(response));
		b.putInt("backplane_callback_type", 2);//put this in so we can tell where the callback originated from in the receiver
		// The subscriptions field, coerced to a string, travels under the uuid key. It stays empty
		// when the reply is null or lacks the field.
		String uuid = "";
		try
		{
			if (response != null)
				uuid = response.getString("subscriptions");
		}
		catch(JSONException e)
		{
			// A missing field is only logged, at info level, and does not mark the call as failed.
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO))
			{
				CnCLogger.Log.i(SubscriptionsRequest.class.getName(),"No Subscriptions", e);
			}
		}

		b.putString("uuid", uuid);

		if (Request.isSuccess(response))
		{
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			{
				try {
					CnCLogger.Log.d("backplane subscriptions Response: " + response.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", new Object[] { e });
				}
			}
		}
		else
		{
			logFailure(response, true);
		}
		Class<?>[] receivers = { VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class };
		// Goes to the same receivers as SubscribeRequest, under a different action.
		sendCompleteIntent(ctx, "virtuoso.intent.action._SUBSCRIPTIONS", b, receivers);
		return true;
	}

}
