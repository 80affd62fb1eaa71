/*
 * Calls "client/unregisterPush" under the Subscriptions context with only the request header flag,
 * and logs the result: the indented response at debug level on success, or the failure otherwise.
 * The sync request starts it on a background thread when it has no local push token but the server
 * still reports one.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UnregisterPushRequest extends Request{

	@Override
	protected String getUrl() {
		return "client/unregisterPush";
	}
	
	@Override
	protected String getWebContext() {
		return "Subscriptions";
	}
	
	/**
	 * sets the header type for this request before executing it
	 */
	@Override
	public Response execute(Context ctx, Bundle params){
		// The flags are set before delegating, so they are already in place when the base request
		// runs.
		mHeader = HEADER_REQUEST;
		return super.execute(ctx, params);
	}

	@Override
	protected boolean handleComplete(Context ctx, JSONObject data) {
		final Bundle msgData = new Bundle();

		msgData.putBoolean("did_fail", !isSuccess(data));
		if (isSuccess(data)){
			// The shouldLog check skips building the indented JSON string when debug logging is
			// off.
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				try {
					// clog pretty print
					CnCLogger.Log.d("backplane unregisterPush Response: " + data.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", e);
				}
			}
		}else{
			logFailure(data, true);
		}
		
		// Returns true on success and on failure alike.
		return true;
	}

}
