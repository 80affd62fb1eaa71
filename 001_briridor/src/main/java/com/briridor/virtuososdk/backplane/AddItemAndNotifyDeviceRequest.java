package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AddItemAndNotifyDeviceRequest is a job that adds a new test item
 * as an asset to an external feed.
 */
public class AddItemAndNotifyDeviceRequest extends Request
{

	//-------------------------------------------------------------------------------------------
	// Local Members
	//-------------------------------------------------------------------------------------------
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("H:mm:ss.S");
	
	/**
	 * Always replaced in the constructor, so it is never null once an instance exists.
	 */
	private String feedUuid = null;
	//-------------------------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------------------------
	/**
	 * Constructs a new AddItemAndNotifyDeviceRequest to send to the Backplane. 
	 * Default constructor creates a job that will add an item to the feed
	 * with uuid CLIENT_ADD_ITEM_TEST_FEED.
	 */
	public AddItemAndNotifyDeviceRequest()
	{
		// A null feed uuid makes the other constructor fall back to CLIENT_ADD_ITEM_TEST_FEED.
		this(null);
	}
	
	/**
	 * Constructor creates a job that will add an item to the feed
	 * with the given uuid.
	 * @param aFeedUuid feed uuid that identifies an external feed to which the new item should be added;
	 *                  null selects CLIENT_ADD_ITEM_TEST_FEED
	 */
	public AddItemAndNotifyDeviceRequest(String aFeedUuid)
	{
		if(aFeedUuid == null) {
			//default uuid if nothing specified
			this.feedUuid= "CLIENT_ADD_ITEM_TEST_FEED";
		} else {
			this.feedUuid = aFeedUuid;
		}
	}
	
	
	//-------------------------------------------------------------------------------------------
	// Overrides
	//-------------------------------------------------------------------------------------------
	
	@Override
	protected String getWebContext() {
		return "Subscriptions";
	}

	@Override
	protected String getUrl() {
		 return "external/feed/addAsset";
	}

	/**
	 * Logs the response when info logging is enabled.
	 */
	@Override
	protected boolean handleComplete(Context ctx, JSONObject response) {
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)){
			CnCLogger.Log.i("AddItemAndNotifyDeviceRequest::handleComplete");
			if(response != null) {
				try {
					CnCLogger.Log.i("add Response: " + response.toString(4));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// This only logs; it reports completion whatever the response holds.
		return true;
	}

	@Override
	public Response execute(Context ctx, Bundle args)
	{
		// Set before delegating so that the base execute sees the request header mode.
		mHeader = HEADER_REQUEST;
		return super.execute(ctx, args);
	}

	@Override
	public JSONObject getHeader(Context ctx, Bundle args) {
		JSONObject msg = super.getHeader(ctx, args);
		
		// If building the body throws, the header is still returned, possibly without a "request"
		// section.
		try {
			JSONObject requestObjectJson = new JSONObject();
			 
			requestObjectJson.put("feed_uuid", this.feedUuid);
			
			JSONObject jasset = new JSONObject();
			// A fresh random uuid is made on every call, so each built header describes a distinct
			// asset.
			jasset.put("uuid", UUID.randomUUID().toString());
			
			// The pattern "H:mm:ss.S" gives an unpadded hour and raw milliseconds. For example,
			// 9:05:03 and 42 ms becomes "9:05:03.42", and the title becomes "[9:05:03.42]
			// CLIENT_ADD_ITEM_TEST_FEED test asset".
			String time = timeFormatter.format(new Date());
			JSONObject metaData  = new JSONObject();
			metaData.put("title", "[" + time + "] " + this.feedUuid + " test asset");
			metaData.put("desc", "test asset in " + this.feedUuid + ": " + time);
			metaData.put("downloadURL", "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4");
			metaData.put("downloadEnabled", true);
			metaData.put("duration", 500);
			metaData.put("mime", "video/mp4");
			//thumbnail
			metaData.put("imageURL", "http://www.freegreatdesign.com/files/images/7/3193-assorted-cool-icon-png-2.jpg");
			
			
			jasset.put("metadata", metaData);
			requestObjectJson.put("asset", jasset);
			msg.put("request", requestObjectJson);
			
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

}
