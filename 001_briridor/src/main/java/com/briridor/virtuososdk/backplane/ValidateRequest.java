/*
 * Validates the client against "client/validate" under the Subscriptions context, with request and
 * push-registration header flags and the trusted clock not enforced. handleComplete always
 * broadcasts "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE" to the client receiver with
 * callback type 3. On failure it first sends a separate registration-complete report, to the
 * service receiver only.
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

public class ValidateRequest extends Request{

	
	public ValidateRequest()
	{
		mEnforceTrustedClock = false;
	}
	@Override
	protected String getWebContext() {
		return "Subscriptions";
	}

	@Override
	protected String getUrl() {
		return "client/validate";
	}
	
	@Override
	public Response execute(Context ctx, Bundle params)
	{
		mHeader = HEADER_REQUEST | HEADER_PUSH_REGISTRATION;
		return super.execute(ctx, params);
	}
	
	@Override
	protected boolean handleComplete(Context ctx, JSONObject data) {
		final Bundle msgData = new Bundle();
		
		//callback for general request callback
		msgData.putBoolean("did_fail", !isSuccess(data));
		msgData.putInt("failure_reason_code", getResponseCode(data));
		msgData.putString("failure_reason", getResponseString(data));

		// Sync and unsubscribe results use callback type 1, and the failure report below uses 2.
		msgData.putInt("backplane_callback_type", 3);
		if (isSuccess(data)){
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				try {
					// clog pretty print
					CnCLogger.Log.d("backplane validate Response: " + data.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", e);
				}
			}
		}else{
			logFailure(data, true);
			
			//report a failed registration to the service
			final Bundle delReportData = new Bundle();
			
			delReportData.putBoolean("did_fail", true);
			// The sync request uses the same code 5 when a license check fails.
			delReportData.putInt("failure_reason_code", 5);
			// The key is the remote-wipe action name followed by ".remote", and here it is set to
			// false explicitly.
			delReportData.putBoolean("virtuoso.intent.action.BACKPLANE_REMOTE_WIPE.remote", false);
			delReportData.putInt("backplane_callback_type", 2);
			Class<?>[] ServiceReceiverArr = {VirtuosoService.ServiceMessageReceiver.class};
			// This report goes out before the validation broadcast and never reaches the client
			// receiver.
			sendCompleteIntent(ctx,"virtuoso.intent.action.BACKPLANE_REGISTRATION_COMPLETE",delReportData,ServiceReceiverArr);
			
		}
		// Sent whether validation succeeded or failed.
		Class<?>[] ReceiverArr = {VirtuosoContentBox.ClientMessageReceiver.class};
		sendCompleteIntent(ctx, "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE",
				msgData, ReceiverArr);
		return true;
	}
}
