package com.briridor.virtuososdk.backplane;

import android.content.Context;
import android.os.Bundle;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CatalogRequest provides a job that handles message requests for the Catalog
 * requests that a client may make.
 */
public class CatalogRequest extends Request
{
	/**
	 * Sent only when true; the value false never reaches the body.
	 */
	boolean subscribed;
	/**
	 * Sent only together with subscribed. When subscribed is false, no since filter is applied.
	 */
	long sinceTime;
	
	/**
	 * Constructs a new CatalogRequest to send to the Backplane. 
	 * 
	 * @param since epoch time since when updates should be returned
	 * @param subscribed only return subscribed items in the catalog
	 */
	public CatalogRequest(long since, boolean subscribed)
	{
		this.subscribed = subscribed;
		sinceTime = since;
	}
	
	@Override
	protected String getWebContext()
	{
		return "Subscriptions";
	}

	@Override
	protected String getUrl()
	{
		return "client/catalog";
	}

	@Override
	protected boolean handleComplete(Context ctx, JSONObject response)
	{
		//not much to do here
		return true;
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
		try
        {
			// Without a subscription filter, the request body carries no "filter" section at all.
			if (subscribed)
			{
				JSONObject filter = new JSONObject();
				filter.put("subscribed", subscribed);
				filter.put("since", sinceTime);
				msg.put("filter", filter);
			}
        } catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

}
