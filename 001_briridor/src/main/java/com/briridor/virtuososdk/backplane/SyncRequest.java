package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IEventInstance;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A request which issues a sync command to the backplane and
 *  then processes the response from the call.  Broadcasts
 *  "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE" when the command finishes,
 *  or "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE" if the response asks for a remote wipe. **/
public class SyncRequest extends Request
{	
    /**
     * Used to drop local events that the server reports it has already received.
     */
    private final IEventInstance eventInstance;

	public SyncRequest(IEventInstance eventInstance) {
        this.eventInstance = eventInstance;
    }

    /**
	 * Stores the license key and signature from the response and saves the settings.
	 * @param json -- response data holding the license values.
	 */
	private void updateLicense(JSONObject json)
	{
		updateLicense(json, true);
	}
	
	/**
	 * Keys missing from the response are stored as empty strings. With save=false, persisting is
	 * left to the caller.
	 */
	private void updateLicense(JSONObject json, boolean save)
	{
		backplaneSettings.setLicenseKey(json.optString("license_key"));
		backplaneSettings.setLicenseSignature(json.optString("license_signature"));
		if (save)
		{
			backplaneSettings.save();
		}
	}
	
	/**
	 * checks to see if the headerData contains any flags to initiate remote wipe
	 * @param headerData -- the response data to check
	 * @return returns true if the headerData indicates that the client should initiate a remote wipe
	 */
	private boolean isRemoteWipe(JSONObject headerData)
	{
		if (headerData == null)
		{
			return false;
		}
		boolean remoteWipe = false;
		if (headerData.has("remote_wipe"))
		{
			remoteWipe |= (headerData.optInt("remote_wipe", 0) == 1 || headerData.optBoolean("remote_wipe", false));
		}
		if (headerData.has("device_information"))
		{
			JSONObject deviceInfo = headerData.optJSONObject("device_information");
			if (deviceInfo != null && deviceInfo.has("remote_wipe"))
			{
				remoteWipe |= (deviceInfo.optInt("remote_wipe") == 1 || deviceInfo.optBoolean("remote_wipe"));
			}
		}
		return remoteWipe;
	}
	
	/** returns the url for this particular request type */
	@Override
	protected String getUrl()
	{
		return "client/sync";
	}
	
	@Override
	protected String getWebContext()
	{
		return "Analytics";
	}
	
	/**
	 * sets the header type for this request before executing it
	 */
	@Override
	public Response execute(Context ctx, Bundle params)
	{
		// Asks the base request to put request, current-asset and push-registration data in the
		// header.
		mHeader = HEADER_REQUEST | HEADER_CURRENT_ASSETS | HEADER_PUSH_REGISTRATION;
		return super.execute(ctx, params);
	}
	
	/**
	 * Each limit is overwritten only when its key is present, so a partial response leaves the
	 * other limits unchanged. rpq keeps its current value when absent. All changes are persisted
	 * by the single save at the end.
	 */
	public void commit(Context ctx, String host, JSONObject data) {
		// download limits
		if (data.has("ead"))
		{
			backplaneSettings.setEAD(data.optLong("ead"));
		}
		if (data.has("eap"))
		{
			backplaneSettings.setEAP(data.optLong("eap"));
		}
		if (data.has("mdd"))
		{
			backplaneSettings.setMDD(data.optLong("mdd"));
		}
		if (data.has("moff"))
		{
			backplaneSettings.setMOFF(data.optLong("moff"));
		}
		if (data.has("usedMddQuota"))
		{
			backplaneSettings.setUsedDownloadQouta(data.optLong("usedMddQuota"));
		}
		if (data.has("mpd"))
		{
			backplaneSettings.setMPD(data.optLong("mpd"));
		}
		
		// potentially updating max download limits
		if (data.has("mda"))
		{
			backplaneSettings.setMaxDownloadsPerAccount(data.optLong("mda"));
		}
	
		if (data.has("mad"))
		{
			backplaneSettings.setMaxDownloadsPerAsset(data.optLong("mad"));
		}
	
		if (data.has("mca"))
		{
			backplaneSettings.setMaxCopiesPerAsset(data.optLong("mca"));
		}
		
		backplaneSettings.setRequirePermissionWhenQueued(data.optBoolean("rpq", backplaneSettings.getRequirePermissionWhenQueued()));
		backplaneSettings.save();
	}
	
	/** handles completing a request.  Generally, this just involves sending
	 *  out an broadcast message in order to trigger any UI elements which are listening. */
	@Override
	protected boolean handleComplete(Context ctx, JSONObject data)
	{
		// The server clock is only updated from a successful exchange, using this request's send,
		// response and receive times.
		if (request_okay && mClock != null){
			// update the server clock
			mClock.server(request_time, response_time, receive_ticks, getServerTimeMillis(data));
		}
		final Bundle msgData = new Bundle();

		//setup callback type and then send callback
		msgData.putInt("backplane_callback_type", 1);
		
		// did_fail, failure_reason_code and failure_reason are overwritten below if the license
		// check fails.
		msgData.putBoolean("did_fail", !isSuccess(data));
		msgData.putInt("failure_reason_code", getResponseCode(data));
		msgData.putString("failure_reason", getResponseString(data));
		
		// check for remote wipe request
		if(isRemoteWipe(data))
		{
			// A wipe ends processing here. There is no sync-complete broadcast, no asset deletes
			// and no license update. Only the service receiver is told, with no extras.
			sendCompleteIntent(ctx, "virtuoso.intent.action.BACKPLANE_REMOTE_WIPE",
									null, new Class<?>[]{VirtuosoService.ServiceMessageReceiver.class});
			return true;
		}
		
		
		// did we succeed?
		if (isSuccess(data))
		{
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) 
			{
				try {
					// clog pretty print
					CnCLogger.Log.d("backplane Sync Response: " + data.toString(1));
				} catch (JSONException e) {
					CnCLogger.Log.e("json issue in request response", e);
				}
			}
			// retrieve any assets to delete from server
			// ..capture in the msgData so that the ClientReceiver can pick it up and handle it.
			JSONArray deleteIds = data.optJSONArray("delete_asset");
			// An absent or empty delete_asset list leaves delete_asset_arr out of the bundle.
			if(deleteIds != null && deleteIds.length() > 0)
			{
				String[] deleteArr = new String[deleteIds.length()];
				for (int i=0;i<deleteIds.length();i++)
				{
					deleteArr[i] = deleteIds.optString(i);
				}
				msgData.putStringArray("delete_asset_arr", deleteArr);
			}
			try {
				// check if we need to update the push registration
				if (data.has("device_information")){
					final JSONObject deviceInfo = data.getJSONObject("device_information");
					String remotePushTokenId = deviceInfo.optString("push_token","");
					String localPushTokenId = mPushTokenManager.getRegistrationId(ctx);
					// The server token differs from a non-empty local token, so registration runs
					// on a background thread and the broadcast is not held up. Its result is only
					// logged.
					if (!TextUtils.isEmpty(localPushTokenId) && !remotePushTokenId.equals(localPushTokenId)){
						new Thread(new Runnable() {
							public void run() {
								RegisterPushRequest reg = new RegisterPushRequest();
								JSONObject data = reg.executeToJson(ctx, new Bundle());
								if (isSuccess(data)){
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
										CnCLogger.Log.i("registration ID successfully delivered to server");
									}
								}else{
									CnCLogger.Log.w("registration ID cannot be delivered to server -- retry later");
								}
							}
						}).start();
					}else if (TextUtils.isEmpty(localPushTokenId) && !TextUtils.isEmpty(remotePushTokenId)){
						// Reached when there is no local token but the server still holds one.
						// When both are empty nothing is sent.
						new Thread(new Runnable() {
							public void run() {
								UnregisterPushRequest unreg = new UnregisterPushRequest();
								JSONObject data = unreg.executeToJson(ctx, new Bundle());
								if (isSuccess(data)){
									if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
										CnCLogger.Log.i("token unregistration successfully delivered to server");
									}
								}else{
									CnCLogger.Log.w("token unregistration cannot be delivered to server -- retry later");
								}
							}
						}).start();
					}
				}
			} catch (Exception e) {
					CnCLogger.Log.w("Caught Exception " + e.getClass().getSimpleName() + "handled but logged for tracking.", e);
			}


			// Events up to this timestamp are confirmed by the server and removed locally. A
			// failure here is logged and the sync carries on.
			if (data.has("last_event_timestamp")) {
				try {
					long ts = data.optLong("last_event_timestamp");
					eventInstance.deleteEventsToTimeStamp(ts);
				} catch (Exception e) {
					CnCLogger.Log.w("Caught exception on event instance deleteToTimestamp. Handled. ", e);
				}
			}
			
			if (data.has("lastLogEventResponse"))
			{
				try {
					String response = data.optString("lastLogEventResponse");
					// The value is itself JSON encoded as a string. A negative response_code in
					// its header is only logged.
					JSONObject responseContent = new JSONObject(response);
					JSONObject header = responseContent.getJSONObject("response_header");
					
					long resCode = header.optLong("response_code");
					if(resCode < 0)
					{
						//print error if event was not successfully processed
						CnCLogger.Log.e("\n\n\n!!!!!!!!!!!!!!! ERROR !!!!!!!!!!!!!!!" + responseContent.toString() + "\n\n\n");
					}
					
				} catch (Exception e) {
					CnCLogger.Log.w("Caught Exception " + e.getClass().getSimpleName() + "handled but logged for tracking.", e);
				}
			}
			//check to see if the license has been updated and if it is legit
			updateLicense(data);
			// Verification runs against the license values just stored and saved by updateLicense.
			CommonUtil.LicenseVerifier verifier = new CommonUtil.LicenseVerifier();
			Common.LicenseError error = verifier.verify().getLicenseState();
			if (error.getError() != 0)
			{
				msgData.putBoolean("did_fail", true);
				// Code 5 plus license_failure_reason replace the server's own result, so a
				// successful sync with a bad license is reported as failed.
				msgData.putInt("failure_reason_code", 5);
				msgData.putInt("license_failure_reason", error.getError());
				msgData.putString("failure_reason", "invalid license");
				CnCLogger.Log.e("INVALIDATING LICENSE WITH " + error);
                backplaneSettings.setAuthenticatedWithInvalidLicense();
			}
		}
		else
		{
			//check to see if device non-registration is response code. If so we'll try to register.
			logFailure(data, true);
			if (data.has("response_header")){
				try {
					JSONObject respHeader;
					respHeader = data.getJSONObject("response_header");
					int resCode = respHeader.optInt("response_code", -1);
					// -5 marks the device as unregistered. Re-registration runs on this thread
					// before the sync-complete broadcast is sent.
					if (resCode == -5){
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
							CnCLogger.Log.i("Sync failed as unregistered. Attempting re-registration");
						}
						RegisterRequest reg = new RegisterRequest(true, false);
						JSONObject rresp = reg.executeToJson(mContext, new Bundle());
						if (isSuccess(rresp)){
							if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
								CnCLogger.Log.i("re-registration complete");
							}
						}else{
							CnCLogger.Log.w("re-registration failure: " + getResponseString(rresp));
						}
					}
				} catch (Exception e){
					CnCLogger.Log.w("Issue handling unregistered device response in sync");
				}
			}
		}
		
		// inform any receivers with the data.
		Class<?>[] ReceiverArr = {VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class};
		// Sent on both the success and failure paths. Only the remote wipe path skips it.
		sendCompleteIntent(ctx, "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE", msgData, ReceiverArr);
		
		return true;
	}
}
