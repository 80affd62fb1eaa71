/*
 * Builds the body of the client settings call and sends it under the Analytics context. The
 * constructor fixes the request type and where stored settings come from. execute marks the call
 * as a request header before handing it to the base class, and getHeader fills in the action from
 * the type. Registering reads five values, each from a parameter override when its key is present
 * and otherwise from the settings. A value of -1000 or an empty path leaves that field out. The
 * reply is only checked so that a failure can be logged.
 */
package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a settings request to the Client API.
 * register: {action: "register", headroom: 2000, max_storage: 150000000}
 * query: {action: "show"}
 * deregister: {action: "deregister"}
 * 
 * Depending on the request type, a different header is built. Values in the parameter
 * bundle override the stored settings when registering.
 */
public class SettingsRequest extends Request
{
	/**
	 * Static class encapsulating various request type values which define the actual request to be performed.
	 */
	public static final class RequestType
	{
		private RequestType(){}
		/**
		 * The action is register.
		 */
		public static final int SYNC_TO = 0;
		/**
		 * The action is show.
		 */
		public static final int SHOW = 1;
		/**
		 * The action is deregister.
		 */
		public static final int DEREGISTER = 2;
		/**
		 * The action is show.
		 */
		public static final int SYNC_FROM = 3;
	}
	
	/**
	 * Values other than the four RequestType constants match no case in getHeader, so the body
	 * goes out with only the base header and no action.
	 */
	int requestType = RequestType.SYNC_TO;
	private ISettings settings;

	public SettingsRequest(int type, ISettings settings)
	{
		super();
		requestType = type;
		this.settings = settings;
	}

	@Override
	protected String getUrl()
	{
		return "client/settings";
	}

	@Override
	protected String getWebContext()
	{
		return "Analytics";
	}

	@Override
	public Response execute(Context c, Bundle parameters) {
		// Set on every call, right before delegating, to mark this as a plain request with no
		// extra header flags.
		mHeader = HEADER_REQUEST;
		Response resp =  super.execute(c, parameters);
		return resp;
	}

	@Override
	public JSONObject getHeader(Context c, Bundle parameters) {
		JSONObject json = super.getHeader(c, parameters);
		try {
			switch(requestType)
			{
				case RequestType.SYNC_TO:
					// include each setting that has a value, preferring overrides from the parameters
					double batteryThreshold = -1000.0;
					// An override key wins even when the stored setting has a value: with
					// battery_threshold_override of 20.0 the body carries 20.0. An override of the
					// wrong type reads as -1000.0, which drops the field.
					if (parameters != null && parameters.containsKey("battery_threshold_override"))
					{
						batteryThreshold = parameters.getDouble("battery_threshold_override", -1000.0);
					}
					else
						batteryThreshold = settings.getBatteryThreshold();
					boolean validUpdate = false;
					if (batteryThreshold != -1000.0)
					{
						json.put("battery_threshold", batteryThreshold);
						validUpdate = true;
					}
					
					long cellDataQuota;
					if (parameters != null && parameters.containsKey("cell_data_quota_override"))
					{
						cellDataQuota = parameters.getLong("cell_data_quota_override", -1000L);
					}
					else
						cellDataQuota = settings.getCellularDataQuota();
					if (cellDataQuota != -1000L)
					{
						json.put("cell_data_quota", cellDataQuota);
						validUpdate = true;
					}
					
					String destinationPath;
					// An override that is present but null gives an empty path, which is left out
					// rather than falling back to the stored path.
					if (parameters != null && parameters.containsKey("destination_path_override"))
					{
						destinationPath = parameters.getString("destination_path_override");
					}
					else
						destinationPath = settings.getDestinationPath();
					if (!TextUtils.isEmpty(destinationPath))
					{
						json.put("destination_path", destinationPath);
						validUpdate = true;
					}
					
					long headroom;
					if (parameters != null && parameters.containsKey("headroom_override"))
					{
						headroom = parameters.getLong("headroom_override", -1000);
					}
					else
						headroom = settings.getHeadroom();
					if (headroom != -1000)
					{
						json.put("headroom", headroom);
						validUpdate = true;
					}
					
					long maxStorage;
					if (parameters != null && parameters.containsKey("max_storage_override"))
					{
						maxStorage = parameters.getLong("max_storage_override", -1000);
					}
					else
						maxStorage = settings.getMaxStorageAllowed();
					if (maxStorage != -1000)
					{
						json.put("max_storage", maxStorage);
						validUpdate = true;
					}

					// set the action 
					json.put("action", "register");
					
					// The register action is still sent when every field was left out; only a
					// warning is logged.
					if (!validUpdate)
						CnCLogger.Log.w(SettingsRequest.class.getName(), "registration with no overrides will result in error");
					break;
					
				case RequestType.SHOW:
				case RequestType.SYNC_FROM:
					json.put("action", "show");
					break;
				case RequestType.DEREGISTER:
					json.put("action", "deregister");	
					// Deregistering names all five setting keys with true instead of values; as
					// the last case it needs no break.
					json.put("headroom", true);
					json.put("max_storage", true);
					json.put("cell_data_quota", true);
					json.put("battery_threshold", true);
					json.put("destination_path", true);
			}
			
		} catch (JSONException e) {
			// A JSON error stops filling at that point; the object built so far is still returned.
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected boolean handleComplete(Context ctx, JSONObject response)
	{
		if (!Request.isSuccess(response))
			logFailure(response, true);
		
		// Returns true whatever the outcome; a failed reply is only logged through logFailure.
		return true;
	}

}
