/*
 * Syncs subscribed feeds and their items from the backplane catalog into the local database.
 * process drives one sync: fetchCatalog reads the registry's since value and requests the catalog,
 * and removeUnsubscribedFeeds deletes local feeds the server's subscriptions list no longer names.
 * processSubscriptions then applies feed rules, builds feeds from collections and adds their items
 * as assets, and since is advanced only after that succeeds. Feeds are read and saved through the
 * asset manager's feed store, item asset params come from the app's subscriptions provider, and
 * file and feed rows are also queried directly through the content resolver under the instance
 * authority. addSegmentedItem is a separate path that builds one segmented asset and blocks until
 * the asset manager reports back, while the nested Json helper reads optional values with defaults
 * and maps media types onto file type codes.
 */
package com.briridor.virtuososdk.subscriptions;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.backplane.CatalogRequest;
import com.briridor.virtuososdk.backplane.Request;
import com.briridor.virtuososdk.backplane.SubscriptionsRequest;
import com.briridor.virtuososdk.client.AssetNoLongerAvailableException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.subscriptions.ISubscriptionsProvider;
import com.briridor.virtuososdk.dagger.VirtuosoContextComponent;
import com.briridor.virtuososdk.database.impl.provider.Feed;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFeed;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.impl.AddAssetProcessor;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IFeed;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IParsingServiceManager;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the communication with the backplane to store and update subscription
 * information in the virtuoso db.
 */
public class SubscriptionsManager
{
	/**
	 * Checked exception for catalog JSON that lacks a field needed to build a feed or item. Being
	 * an inner class, it is created through a SubscriptionsManager instance, which every throw
	 * site here has.
	 */
	public class MissingDataException extends Exception
	{
		private static final long serialVersionUID = 1L;
		
		public MissingDataException(String message)
		{
			super(message);
		}
	}

	/**
	 * Registry key used to toggle the subscriptions on and off.
	 */
	public static final String SUBSCRIPTIONS_ENABLED_FLAG = "com.briridor.virtuososdk.subscriptions.enabled";
	
	/**
	 * Default maximum number of items allowed in a feed.
	 */
	static public final int MAX_EPISODES_PER_FEED = Integer.MAX_VALUE;
	
	/**
	 * Default for automatically deleting old episodes of a feed.
	 */
	static public final boolean AUTO_DELETE_OLD_EPISODES = true;
	
	/**
	 * Default for downloading the contents of a feed in sequence.
	 */
	static public final boolean DOWNLOAD_SEQUENTIALLY = true;
	
	/**
	 * Bit rate used when a feed rule does not specify one.
	 */
	static public final int BIT_RATE = -1;

	/**
	 * Value to use if the feed type is unknown.
	 */
	public static final String UNKNOWN_FEED_TYPE = "unknown";
	
	/**
	 * Supplies the default expiry-after-play and expiry-after-download values that
	 * addSegmentedItem uses when an item gives none.
	 */
	IInternalBackplaneSettings backplaneSettings;
	/**
	 * Timestamp last stored as since by process; seedSince writes since without touching this
	 * field.
	 */
	private long lastUpdated = 0;
	/**
	 * Holds the persisted since value under the key since, read by getSince and written by
	 * setSince.
	 */
	private IRegistryInstance registry;
	private IInternalAssetManager assetManager;
	/**
	 * App-supplied callback: it turns each catalog item into AssetParams and is shown every feed
	 * built from a collection before that feed is saved.
	 */
	private ISubscriptionsProvider subscriptionsProvider;
	/**
	 * Set only when a DI component exists at construction; otherwise it stays null and is passed
	 * on as null to asset creation in addItem.
	 */
	@Inject
	public IParsingServiceManager parsingServiceManager;
	private Context context;
	/**
	 * Content authority of this SDK instance; every content URI queried, updated or deleted here
	 * is built from it.
	 */
	private String authority;
	
	/**
	 * Construct a SubscriptionsManager.
	 * @param context Application context for this SDK instance.
	 * @param authority SDK instance authority.
	 * @param backplaneSettings Backplane settings instance.
	 * @param registryInstance Registry instance.
	 * @param assetsManager Asset manager instance.
	 * @param provider Subscriptions provider that creates asset params objects.
	 */
	public SubscriptionsManager(Context context, String authority, IInternalBackplaneSettings backplaneSettings, IRegistryInstance registryInstance, IInternalAssetManager assetsManager, ISubscriptionsProvider provider)
	{
		this.context = context;
		this.authority = authority;
		this.backplaneSettings = backplaneSettings;
		this.registry = registryInstance;
		this.assetManager = assetsManager;
		this.subscriptionsProvider = provider;
		// When no component is available, injection is skipped and parsingServiceManager keeps its
		// null value.
		VirtuosoContextComponent component = CommonUtil.getDIContextComponent();
		if (component != null)
			component.inject(this);
	}

	/**
	 * Retrieves the since value from the registry, which is used in the request to the backplane.
	 */
	public static long getSince(IRegistryInstance registry)
	{
		// A missing or empty entry yields 0, which callers treat as never synced; a non-numeric
		// stored value makes parseLong throw NumberFormatException.
		String value = registry.get("since");
		long since = 0;
		if (!TextUtils.isEmpty(value))
			since = Long.parseLong(value);
		if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			CnCLogger.Log.i("getSince: " + since);
		return since;
	}
	
	/**
	 * Stores since as a decimal string so getSince can parse it back; called from seedSince and
	 * after a fully processed catalog in process.
	 */
	private void setSince(long since)
	{
		registry.set("since", Long.toString(since));
		if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			CnCLogger.Log.i("setSince: authority = " + authority + ", since = " + since);
	}
	
	/*
	 * Make request to catalog.
	 * @return The JSON response.
	 */
	private JSONObject fetchCatalog() 
	{
		// With nothing stored, the request uses the current time from Date, in milliseconds, as
		// its since value.
		long since = getSince(registry);
		long current = new Date().getTime();
		if (since <= 0)
			since = current;

		if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			CnCLogger.Log.i("getData: getting subscribed feeds since: " + since);
	
		// The response, or null, is returned unchanged; callers judge success with
		// Request.isSuccess.
		CatalogRequest request = new CatalogRequest(since, true);
		JSONObject jsonResponse = request.executeToJson(context, new Bundle());
		if (null != jsonResponse)
		{
			if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
				CnCLogger.Log.d("getData: response");
			
			// Top-level keys are only logged here; the response object itself is not altered.
			Iterator<String> keys = jsonResponse.keys();
		    
			while(keys.hasNext())
			{ 
				String key = keys.next(); 
				Object obj = jsonResponse.opt(key);
				if (null != obj) 
				{
					if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			    		CnCLogger.Log.i(key + " : " + obj.toString());
				}
			} 
		}
		return jsonResponse;
	}
	
	/*
	 * Process the JSON object
	 * @param subscriptionsJson the JSON data to process
	 */
	private void processSubscriptions(JSONObject subscriptionsJson) throws JSONException
	{
		// Rules are read once and shared: applyFeedRules applies them to feeds already stored, and
		// processCollections passes them on so feeds being built also get their limits. A missing
		// subscription_rules object gives null, which both paths accept.
		JSONObject rules = subscriptionsJson.optJSONObject("subscription_rules");
		applyFeedRules(rules);
	    if (subscriptionsJson.has("collections"))
	    {
	    	// Top-level collections have no parent, so null is passed as the parent UUID; nested
	    	// ones recurse with their own UUID.
	    	processCollections(subscriptionsJson.getJSONArray("collections"),null, rules);
	    }
	    if (subscriptionsJson.has("contentItems"))
	    {
	    	// A getJSONArray failure here propagates to process, which then logs it and leaves
	    	// since unchanged.
	    	JSONArray items = subscriptionsJson.getJSONArray("contentItems");
	    	// sort by created
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < items.length(); i++)
            	list.add(items.getJSONObject(i));
            // Items are added oldest first by created, so created values 300, 100, 200 are added
            // as 100, 200, 300. An item whose created can't be read as a long compares equal to
            // any other item.
            Collections.sort(list, new Comparator()
            {
            	@Override
	        	public int compare(Object o1, Object o2) 
	        	{
            		JSONObject obj1 = (JSONObject) o1;
            		JSONObject obj2 = (JSONObject) o2;
            		return compareCreated(obj1, obj2);
            	}	   
            	public int compareCreated(JSONObject o1, JSONObject o2) 
            	{
            		try
            		{
	            		long o1Created = o1.getLong("created");
	            		long o2Created = o2.getLong("created");
	            		int result = o1Created < o2Created ? -1 : o1Created == o2Created ? 0 : 1;
	            		if (result > 0)
	            			return 1;
	            		else if (result < 0)
	            			return -1;
	            		else
	            			return 0;
            		}
            		catch(Exception ex)
            		{
            			return 0;
            		}
            	}
        	});
            // Top-level items belong to no collection, so null is passed and addItem marks no feed
            // as having pending items.
            addItems(new JSONArray(list), null);
	    }
	}
	
	/**
	 * Updates stored feeds in place from the rules object, whose keys are feed UUIDs. Keys for
	 * which the feed store returns null are skipped, so no feed is created here.
	 */
	private void applyFeedRules(JSONObject rules)
	{
		if (null != rules)
		{
			JSONObject rulesJson; 
			VirtuosoFeed feed;
			String uuid;
			Iterator<String> keys = rules.keys();
			
			while (keys.hasNext())
			{
				uuid = keys.next();
				
				if ((feed = assetManager.getFeeds().get(uuid)) != null)
				{
					if ((rulesJson = rules.optJSONObject(uuid)) != null)
					{
						// Only a feed that already exists is flagged as updated; a new one keeps
						// its new state.
						if(!feed.isNew())
							feed.setUpdated();
						// optBoolean defaults to false, so a rule without auto_delete or
						// sequential_download turns that setting off. A missing max_assets gives
						// Integer.MAX_VALUE, no limit, and a missing max_bitrate gives BIT_RATE,
						// -1.
						feed.setAutoDelete(rulesJson.optBoolean("auto_delete"));
						feed.setMaxItems(Json.getIntOrDefault(rulesJson, "max_assets", Integer.MAX_VALUE));
						feed.setMaxBitRate(Json.getIntOrDefault(rulesJson, "max_bitrate", BIT_RATE));
						feed.setDownloadInSequence(rulesJson.optBoolean("sequential_download"));
					}
					// Saved even when the entry is not a JSON object, in which case only a
					// possible updated flag has changed.
					assetManager.getFeeds().save(feed);
				}
			}
		}
	}
	
	/*
	 * Add the collections to Virtuoso.
	 * @param collections the JSON data for collections
	 */
	private void processCollections(JSONArray collections, String collectionUuid, JSONObject rules)
	{
		// Walks the collection tree depth first; each valid collection becomes a feed before its
		// nested collections and items are handled. A failure in one collection is logged at debug
		// level and the loop moves on to the next sibling, so one bad entry doesn't stop the rest.
		for (int i = 0; i < collections.length(); i++)
		{
			try
			{
				JSONObject collection = collections.getJSONObject(i);
				// subscribable defaults to true, so only an explicit false excludes a collection,
				// together with all its nested collections and items.
				boolean subscribable = true;
				String collectionUUID = Json.getStringOrDefault(collection, "remoteUUID", "");
				if (collection.has("subscribable"))
					subscribable = collection.getBoolean("subscribable");
				if (!subscribable)
					CnCLogger.Log.w("Ignoring content that is not subscribable: " + collectionUUID);
				else if (!TextUtils.isEmpty(collectionUUID))
				{
					// The feed is built and saved before the collection's children. If this
					// throws, the catch below skips the whole collection, children included.
					updateFeedFromJson(collection, rules);
					if (collection.has("collections"))
				    {
				       // Nested collections become separate feeds; their items attach to the
				       // nested collection's UUID, not to this one.
				       processCollections(collection.getJSONArray("collections"), collectionUUID, rules);
				    }
					if (collection.has("contentItems"))
				    {
				    	JSONArray items = collection.getJSONArray("contentItems");
				    	// sort by created
			            List<JSONObject> list = new ArrayList<JSONObject>();
			            for (int j = 0; j < items.length(); j++)
			            	list.add(items.getJSONObject(j));
			            // Same oldest-first ordering by created as for top-level items.
			            Collections.sort(list, new Comparator()
			            {
			            	@Override
			            	public int compare(Object o1, Object o2) 
			            	{
			            		JSONObject obj1 = (JSONObject) o1;
			            		JSONObject obj2 = (JSONObject) o2;
			            		return compareCreated(obj1, obj2);
			            	}	   
			            	public int compareCreated(JSONObject o1, JSONObject o2) 
			            	{
			            		try
			            		{
				            		long o1Created = o1.getLong("created");
				            		long o2Created = o2.getLong("created");
				            		int result = o1Created < o2Created ? -1 : o1Created == o2Created ? 0 : 1;
				            		if (result > 0)
				            			return 1;
				            		else if (result < 0)
				            			return -1;
				            		else
				            			return 0;
			            		}
			            		catch(Exception ex)
			            		{
			            			return 0;
			            		}
			            	}
			        	});
			            // Items here carry this collection's UUID, which addItem writes into the
			            // item JSON and uses to mark the feed as having pending items.
			            addItems(new JSONArray(list), collectionUUID);
				    }
				}
				else
				{
					CnCLogger.Log.e("no remote UUID: skipping invalid item");
				}
			}
			catch (Exception ex)
			{
				if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
			}
		}		
	}
	
	/**
	 * Builds, saves and returns the feed for one collection. parseItemParams passes no parent, so
	 * the collection's own remoteUUID becomes collectionID, the key buildFeed looks the feed up
	 * by. A missing remoteUUID throws JSONException from getString before the emptiness check,
	 * which only catches an empty string.
	 */
	private IFeed updateFeedFromJson(JSONObject jsonObject, JSONObject rules) throws JSONException, MissingDataException
	{
		String uuid = jsonObject.getString("remoteUUID");
		Map<String, Object> params = parseItemParams(jsonObject);
		
		// A matching rule overrides the params read from the collection, with the same defaults
		// applyFeedRules uses.
		if (rules != null && rules.has(uuid))
		{
			JSONObject ruleJson = rules.getJSONObject(uuid);
			params.put("canDelete", ruleJson.optBoolean("auto_delete"));
			params.put("maxItems", Json.getIntOrDefault(ruleJson, "max_assets", Integer.MAX_VALUE));
			params.put("maxBitRate", Json.getIntOrDefault(ruleJson, "max_bitrate", BIT_RATE));
		}
		
		if (!TextUtils.isEmpty(uuid))
		{
			VirtuosoFeed feedJson;
			
			VirtuosoFeed feed = assetManager.getFeeds().get(uuid);
			// The provider receives the stored feed as previous state, or null when the store
			// returned a new object for this UUID.
			if (feed.isNew())
			{
				feed = null;
			}
			// buildFeed fetches the feed from the store again and sets its fields; the provider
			// may then adjust it before it is saved.
			feedJson = buildFeed(params);
			subscriptionsProvider.processSubscriptionsFeed(feedJson, feed);
			assetManager.getFeeds().save(feedJson);
			return feedJson;
		}
		else
		{
			CnCLogger.Log.e("fatal error not remote UUID");
			throw new MissingDataException("JSON data contains no remote UUID");
		}
	}
	
	/**
	 * Fills a feed from parsed params, looked up by collectionID. A non-String or empty
	 * collectionID throws MissingDataException. FeedType and canDelete are applied only when
	 * present, and a value of the wrong type is logged and ignored; maxItems and maxBitRate are
	 * always set, falling back to Integer.MAX_VALUE and BIT_RATE when absent or not an Integer.
	 */
	private VirtuosoFeed buildFeed(Map<String, Object> params) throws MissingDataException
	{
		Object feedUuid = params.get("collectionID");
		String identifer = null;
		if(feedUuid != null && feedUuid instanceof String)
			identifer = (String)feedUuid;
	
		if (!TextUtils.isEmpty(identifer))
		{
			VirtuosoFeed feed = assetManager.getFeeds().get(identifer);
			// Only an existing feed is flagged as updated.
			if(!feed.isNew())
				feed.setUpdated();
			if (params.containsKey("FeedType"))
			{
				try
				{
					feed.setFeedType((String)params.get("FeedType"));
				}
				catch (Exception ex)
				{
					if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
						CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
				}
			}
			if (params.containsKey("canDelete"))
			{
				try
				{
					feed.setAutoDelete((Boolean)params.get("canDelete"));
				}
				catch (Exception ex)
				{
					if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
						CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
				}
			}
			Object objItems = params.get("maxItems");
			int maxItems = Integer.MAX_VALUE;
			if(objItems != null && objItems instanceof Integer)
				maxItems = ((Integer)objItems).intValue();
			feed.setMaxItems(maxItems);
			objItems = params.get("maxBitRate");
			int maxBitRate = BIT_RATE;
			if(objItems != null && objItems instanceof Integer)
				maxBitRate = ((Integer)objItems).intValue();
			feed.setMaxBitRate(maxBitRate);
			return feed;
		}
		else
		{
			CnCLogger.Log.e("fatal error not remote UUID");
			throw new MissingDataException("JSON data contains no remote UUID");
		}
	}


	/*
	 * Add the items to Virtuoso and create assets.
	 * @param itemData the JSON data for content
	 */
	private void addItems(JSONArray itemData, String collectionUuid)
	{
		// Adds each item independently: an exception from one item, MissingDataException included,
		// is logged at debug level and the remaining items are still added.
		for (int j=0; j< itemData.length(); j++)
		{
			try
			{
				JSONObject jsonObject = itemData.getJSONObject(j);
				addItem(jsonObject, collectionUuid);
			}
			catch (Exception ex)
			{
				if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
			}
		}
	}
	
	/**
	 * Turns one catalog item into a local asset. The item JSON is stamped with its collection and
	 * a creation time, parsed into params and handed to the provider. The provider returns the
	 * AssetParams to build from, returns null for incomplete data, or throws
	 * AssetNoLongerAvailableException to have the item skipped quietly.
	 */
	private void addItem(JSONObject jsonObject, String collectionUuid) throws MissingDataException
	{
		if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
			CnCLogger.Log.i("Adding item: " + Json.getStringOrDefault(jsonObject, "remoteUUID", ""));

		try
		{
			// A null or empty collection UUID leaves the item without a collectionUuid entry.
			if (!TextUtils.isEmpty(collectionUuid))
				jsonObject.put("collectionUuid", collectionUuid);
	
			// Whole seconds since the epoch; for example, 5,999 ms gives 5.
			long secsSinceEpoch = System.currentTimeMillis()/1000;
			jsonObject.put("creationTime", secsSinceEpoch);
		}
		catch (JSONException ex)
		{
			if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
		}
		
		String assetId = "";		
		// assetID is the item's remoteUUID, or empty if it has none; the provider is called either
		// way.
		Map<String, Object> params = parseAssetParams(jsonObject, collectionUuid);
		Object objId = params.get("assetID");
		if (objId != null) 
			assetId = (String) objId;
		
		AssetParams asset;
		try
		{
			asset = subscriptionsProvider.getAssetParamsForSubscription(assetId,params);
		}
		catch (AssetNoLongerAvailableException ex)
		{
			// A withdrawn asset is neither added nor counted as a failure, and its feed is not
			// marked.
			return;
		}

		if (asset != null)
		{
		    // The clone carries the auto-created flag and feed UUID; the segmented branch copies
		    // both onto the created file.
		    AssetParams cloned = AssetParams.cloneWithAutoCreated(asset, collectionUuid);
			
			// HLS, HSS and MPEG-DASH assets are created; a flat file is only logged, and any other
			// type throws, so addItems logs the item and moves on.
			switch (cloned.getAssetType())
			{
			case MPDASH:
			case HSS:
			case HLS:
			{
				// The provider's params make the asset, unqueued; it is stamped as the feed's
				// auto-created item so that the queue scan finds it among the feed's deferred items.
				VirtuosoSegmentedFile file = AddAssetProcessor.createAssetProcessor(asset, assetManager, parsingServiceManager).addAssetFromParams();
				// A null file stops the item with MissingDataException before its feed is marked
				// as pending.
				if (file == null)
					throw new MissingDataException("The asset could not be created: " + assetId);
				file.setAutoCreated(cloned.isAutoCreated());
				file.setSubscribed(true);
				file.setFeedUuid(cloned.getFeedUuid());
				// Hands the stamped file back to the asset manager so the flags and feed UUID set
				// above reach it.
				assetManager.updateFromEngine(file, true);
				break;
			}
			case FILE:
			{
				if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
					CnCLogger.Log.i("Adding item: flat file");
				break;
			}				
			default:
				throw new MissingDataException("The app did not return a valid asset params type to create a subscription item");
			}
			// Top-level items pass null and so never mark a feed; the flat-file case also reaches
			// here and marks its feed.
			if (null != collectionUuid)
			{
				if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
					CnCLogger.Log.d("Marking feed with pending items");
				Feed.Transaction.markPendingItems(context, authority, collectionUuid, true);
			}
		}
		else
		{
			// A null from the provider counts as incomplete data and is thrown so the caller logs
			// it.
			CnCLogger.Log.w("The app has returned an incomplete JSON object, try again later, not adding item to Virtuoso: " + assetId);
			throw new MissingDataException("Incomplete: getItemData did not provide mandatory data");
		}
	}

	/**
	 * Builds the param map that both feeds and items use. collectionID is the parent collection
	 * when given, else the object's own remoteUUID. Values come mostly from the metadata object,
	 * and when no usable mediaType is given one is inferred from the download URL path. A
	 * JSONException part way through returns the entries gathered so far.
	 */
	@SuppressLint("DefaultLocale")
	private Map<String,Object> parseAssetParams(JSONObject jsonObject, String collectionUuid)
	{
		Map<String,Object> result = new HashMap<String, Object>();
		try 
		{
			JSONObject metaData = jsonObject.optJSONObject("metadata");
			String remoteUuid = Json.getStringOrDefault(jsonObject, "remoteUUID", null);
			result.put("assetID", remoteUuid);
			if (!TextUtils.isEmpty(collectionUuid))
				result.put("collectionID", collectionUuid);
			else
				result.put("collectionID", remoteUuid);

			// feed_type is read from the top level, not from metadata; buildFeed applies it as
			// FeedType.
			if (jsonObject.has("feed_type"))
				result.put("FeedType", jsonObject.getString("feed_type"));

			String url = null;
			String contentType = null;
			// -1 marks the media type as not yet known.
			int mediaType = Json.getIntOrDefault(jsonObject, "mediaType", -1);
			if (null != metaData)
			{
				if (metaData.has("downloadURL"))
				{
					url = metaData.getString("downloadURL");
					result.put("downloadURL", url);
				}
				// Each expiry and availability field is copied only when present; a present but
				// non-numeric value is stored as -1.
				if (metaData.has("downloadExpiry"))
					result.put("expiryAfterDownload", metaData.optLong("downloadExpiry", -1));
				if (metaData.has("availableFrom"))
					result.put("availableFrom", metaData.optLong("availableFrom", -1));
				if (metaData.has("expiryAfterPlay"))
					result.put("expiryAfterPlay", metaData.optLong("expiryAfterPlay", -1));
				
				// A mediaType key inside metadata replaces the top-level value; if that key can't
				// be read as an int, the result is -1.
				if (metaData.has("mediaType"))
					mediaType = Json.getIntOrDefault(metaData, "mediaType", -1);
			}
			
			// If not specified, then here we add in checks to determine what the segmented subtype is
			if (mediaType <= -1)
			{
				if (!TextUtils.isEmpty(url))
				{
					try 
					{
						// Only the URL path is tested, lowercased and trimmed, so a query string
						// has no effect. A path ending in /Manifest gives HSS, one ending in .m3u8
						// gives HLS and one ending in .mpd gives MPD; any other ending leaves the
						// type unknown.
						URL u = new URL(url);
						String imP = u.getPath().toLowerCase(Locale.US).trim();
						// test for HSS
						if (imP.endsWith("/manifest"))
							mediaType = Json.Type.HSS;
						// test for HLS
						if (imP.endsWith(".m3u8"))
							mediaType = Json.Type.HLS;
						// test for MPD
						if (imP.endsWith(".mpd"))
							mediaType = Json.Type.MPD;
					} 
					catch (MalformedURLException e) 
					{
						// A malformed URL leaves mediaType unknown, so no fileType entry is added
						// below.
						if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
							CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
					}
				}
				
				// otherwise have a guess at the type to look for an asset
				if (mediaType <= -1)
				{
					if (!TextUtils.isEmpty(contentType))
					{
						if ("application/x-mpegurl".equals(contentType))
							mediaType = Json.Type.HLS;
						else if ("application/vnd.apple.mpegurl".equals(contentType))
							mediaType = Json.Type.HLS;
						else if ("application/dash+xml".equals(contentType))
							mediaType = Json.Type.MPD;
						else if ("video/vnd.mpeg.dash.mpd".equals(contentType))
							mediaType = Json.Type.MPD;
						else if (contentType.startsWith("video"))
							mediaType = Json.Type.VIDEO;
						else if (contentType.startsWith("audio"))
							mediaType = Json.Type.VIDEO;
					}
				}
			}

			// Without a known media type, neither fileType nor subContentType is put into the map.
			if (mediaType > -1)
			{
				// file types: 4 = segmented file, 1 = flat file
				if (Json.Type.isSegmented(mediaType))
				{
					// Example: HSS, type 5, gives fileType 4 and subContentType 7; VIDEO, type 2,
					// gives fileType 1 and no sub type.
					result.put("fileType", 4);
					result.put("subContentType", Json.Type.segmentedSubType(mediaType));
				}
				else
				{
					result.put("fileType", 1);
				}
			}			
		} 
		catch (JSONException e) 
		{
			if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
				CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", e);
		}
		return result;
	}

	/**
	 * Feeds are parsed with no parent, so their collectionID is their own remoteUUID.
	 */
	private Map<String,Object> parseItemParams(JSONObject jsonObject)
	{
		return parseAssetParams(jsonObject, null);
	}

	/**
	 * True when any file row has this assetId; addSegmentedItem uses it to skip items already
	 * stored. The cursor is closed in finally on every path.
	 */
	private boolean hasFileForAsset(String authority, String assetId)
	{
		Cursor existing = null;
		ContentResolver resolver = context.getContentResolver();
		try
		{
			existing = resolver.query(File.FileColumns.CONTENT_URI(authority), null, "assetId=?", new String[]{assetId}, null);
			if (existing != null && existing.getCount() > 0)
			{
				return true;
			}
			else return false;
		}
		finally
		{
			if (existing!= null)
			{
				existing.close();
			}
		}
	}
	
	/*
	 * Remove any feeds that are no longer subscribed.
	 */
	private void removeUnsubscribedFeeds()
	{
		// Makes a separate subscriptions request and deletes every locally stored feed whose
		// feedUuid is not in the returned list. A failed request changes nothing. A null context
		// throws InvalidParameterException, which process catches so the sync continues.
		if (null != context)
		{
			SubscriptionsRequest suReq = new SubscriptionsRequest();
			Bundle bundle = new Bundle();
			JSONObject suJson = suReq.executeToJson(context, bundle);
			if(Request.isSuccess(suJson))
			{
				try
				{
					JSONArray uuids = suJson.getJSONArray("subscriptions");
					Cursor cursor = null;
					try
					{
						ContentResolver resolver = context.getContentResolver();
						cursor = resolver.query(Feed.FeedColumns.CONTENT_URI(authority), null, null, null, null);
						while (null != cursor && cursor.moveToNext())
						{
							// Each stored feed row is checked against the server list; a row whose
							// feedUuid is null never matches an entry.
							String subscriptionUuid = cursor.getString(cursor.getColumnIndex("feedUuid"));
							if (!containsString(uuids, subscriptionUuid))
							{
								// user unsubscribed: delete
								CnCLogger.Log.w("Tracking subscription that does not exist on the server -- deleting: " + subscriptionUuid);
								deleteFeed(context, authority, subscriptionUuid);
							}
						}
					}
					finally
					{
						if (null != cursor)
							cursor.close();
					}
				}
				catch (JSONException jsonex)
				{
					if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
						CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", jsonex);
				}
			}
		}
		else
		{
			CnCLogger.Log.w("Attempting to delete unsubscribed feeds, but local Context is null!");
			throw new InvalidParameterException("Invalid Context");
		}
	}	
	
	/*
	 * Helper function to determine whether the passed array contains a string that is equal
	 * to the passed string.
	 * @param array JSON array that will be searched.
	 * @param value Look for this value in the array.
	 * @return true if the value was found.
	 */
	private boolean containsString(JSONArray array, String value)
	{
		// Linear search with equals; an entry that can't be read as a string is logged and
		// skipped, and a null value never matches.
		for (int i=0; i<array.length(); i++)
		{
			try
			{
				if (array.getString(i).equals(value))
				{
					return true;
				}
			}
			catch (JSONException ex)
			{
				if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
			}
		}
		
		return false;
	}
	
	/**
	 * Delete a feed & remove its relationship to any items.
	 * @param context The Android application context
	 * @param authority SDK instance authority.
	 * @param uuid The remote feed UUID
	 */
	public static void deleteFeed(Context context, String authority, String uuid)
	{
		// Delete the feed.
		ContentResolver resolver = context.getContentResolver();
		// Only a delete of exactly one feed row counts as success. The feed's file rows then lose
		// their subscription state: subscribed, autoCreated and subscription_creation_time are
		// zeroed, so the files stay but no longer belong to a subscription. If zero or several
		// feed rows were deleted, the files are not touched.
		int deleted = resolver.delete(Feed.FeedColumns.CONTENT_URI(authority), "feedUuid=?", new String[] { uuid });
		if (deleted != 1)
		{
			CnCLogger.Log.w("cannot delete unsubscribed feed from db: " + uuid);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("subscribed", 0);
			cv.put("autoCreated", 0);
			cv.put("subscription_creation_time", 0);
			int updated = resolver.update(File.FileColumns.CONTENT_URI(authority), cv, "feedUuid=?", new String[] { uuid });
			if (updated <= 0)
			{
				CnCLogger.Log.w("no items updated in unsubscribed feed: " + uuid);
			}
		}
	}
	
	/*
	 * Do an initial seeding of the since date to the catalog.
	 */
	public void seedSince()
	{
		// Sets since once, on first use; when a since is already stored this does nothing.
		// Otherwise it fetches the catalog and stores its last_updated, falling back to the
		// current time from Date when the field is absent or the request fails, so a since is
		// stored either way.
		long seeded = 0;
		try
		{
			long since = getSince(registry);
			long current = new Date().getTime();
			if (since <= 0)
			{
				// fetchCatalog reads since again and, finding none, requests with the current
				// time.
				JSONObject jsonObject = fetchCatalog();

				if (Request.isSuccess(jsonObject))
				{
					// set the last_updated
					seeded = Json.getLongOrDefault(jsonObject, "last_updated", current);
					setSince(seeded);
				}
				else
				{
					// still set a 'since'
					seeded = current;
					CnCLogger.Log.w("cannot access catalog feed information: not updating since time: " + Request.getResponseString(jsonObject));
					setSince(seeded);
				}
			}
		}
		finally
		{
			if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
				CnCLogger.Log.d("Since Seeded as: " + seeded);
		}
	}
	
	/**
	 * The main processing method.  Retrieves the catalog since information 
	 * from the registry and parses it into the subscriptions db.
	 */	
	public void process()
	{    
		// Records whether the catalog request succeeded; the finally block schedules the queue
		// scan only then, even if processing the response fails afterwards.
		boolean queued = false;
		try
		{
			JSONObject jsonObject = fetchCatalog();
	
			// if the request fails, don't mess with 'since' param
			if (Request.isSuccess(jsonObject))
			{
				queued = true;
		        // remove all unsubscribed feeds from db
				try
				{
			        removeUnsubscribedFeeds();
				}
				catch (Exception ex)
				{
					//Wrap in try catch so we don't fail to update
					//if we run into DB issues during this step.
					CnCLogger.Log.e("Unable to delete unsubscribed feeds.", ex);
				}
		        
				try
			    {
					// since moves forward only after the whole response has been processed; if
					// processing throws, the old since stays and the next run requests the same
					// window again. When last_updated is absent, the current time in seconds is
					// stored.
					processSubscriptions(jsonObject);
					lastUpdated = Json.getLongOrDefault(jsonObject, "last_updated", new Date().getTime() / 1000);
					setSince(lastUpdated);
			    }
				catch (Exception ex)
				{
					CnCLogger.Log.e("Corrupt JSON Object received: cannot update", ex);
				}
			}
			else
			{
				CnCLogger.Log.w("cannot access catalog feed information: not updatng since time: " + Request.getResponseString(jsonObject));
			}
		}
		finally
		{
			if(queued)
			{
				if(CnCLogger.Log.shouldLog(CnCLogLevel.INFO))
		        	CnCLogger.Log.i("Calling queuePendingItems");
				// Runs after every successful fetch, even when processing failed, so items already
				// added and marked pending still get queued.
				SubscriptionsWorker.scheduleScanQueue(context);
			}
		}
    }
	
	/**
	 * Add a segmented content item into virtuoso.
	 * @param jsonObject A valid JSON data Object
	 * @param parentUuid The feed uuid that created this item.
	 */
	public void addSegmentedItem(JSONObject jsonObject, final String parentUuid)
	{
		// Creates one segmented asset from a params-style JSON object and blocks the calling
		// thread until the asset manager's observer reports completion. It throws
		// InvalidParameterException unless fileType is 4 and subContentType is 6, 7 or 8, the
		// values parseAssetParams writes for segmented types. Items whose assetID already has a
		// file row, that canDownload rejects, or that arrive while offline are only logged.
		if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
			CnCLogger.Log.d("addSegmentedItem");
		
		// Check mandatory information is there:
		int fileType = jsonObject.optInt("fileType", -1);
		if (4 == fileType)
		{
			// segmented sub types: 6 = HLS, 7 = HSS, 8 = MPD
			int subType = jsonObject.optInt("subContentType", -1);
			if (subType != 6 && subType != 7 && subType != 8)
			{
				throw new InvalidParameterException("not a valid Segmented file sub type.");
			}
			// A missing assetID yields an empty UUID, which is still used for the duplicate check
			// and the asset.
			final String uuid = Json.getStringOrDefault(jsonObject, "assetID", "");
			final String url = Json.getStringOrDefault(jsonObject, "downloadURL", null);
			// The asset name is read from the metadata key as a string.
			final String name = Json.getStringOrDefault(jsonObject, "metadata", "");
			final long catalogExpiry = Json.getLongOrDefault(jsonObject, "catalogExpiry", -1L);
			// Key extraction defaults to on and is passed only on the HLS path.
			boolean extractAes = jsonObject.optBoolean("downloadEncryptionKeys", true);
			
			// verify that the item is not already in the database:
			if (!hasFileForAsset(authority, uuid))
			{
				long eap = Json.getLongOrDefault(jsonObject, "expiryAfterPlay", -1L);
				// -1 means absent, so the backplane setting applies; for example, no
				// expiryAfterPlay in the JSON takes backplaneSettings.getExpiryAfterPlay().
				if (eap == -1) eap = backplaneSettings.getExpiryAfterPlay();
				
				long ead = Json.getLongOrDefault(jsonObject,"expiryAfterDownload", -1L);
				if (ead == -1) ead = backplaneSettings.getExpiryAfterDownload();
				
				final long availableFrom = Json.getLongOrDefault(jsonObject,"availableFrom", -1L);
				// downloadEnabled defaults to 1, so only an explicit other value disables the
				// item.
				boolean enabled = Json.getIntOrDefault(jsonObject, "downloadEnabled", 1) == 1;

				new DownloadStatus();
				// The device flag is passed as true, so the result is 5 for a disabled item, 4 for
				// one past catalogExpiry, and 1 otherwise.
				int canDownload = canDownload(true, enabled, catalogExpiry);
				final long now = System.currentTimeMillis() / 1000;

				ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
				// A connecting network counts as online.
				boolean cstate = (networkInfo != null && networkInfo.isConnectedOrConnecting());
				
				// Only parse items while a network is available
				if (canDownload == 1 && cstate)
				{
					// Create the Asset
					final long finalEap = eap;
					final long finalEad = ead;
					// The observer counts this latch down whether or not an asset was built, and
					// await below holds this thread until then.
					final CountDownLatch signal = new CountDownLatch(1);
					
					ISegmentedAssetFromParserObserver observer = new ISegmentedAssetFromParserObserver(){

						@Override
						public void complete(ISegmentedAsset mf, int code, boolean subscription) {
							// A null asset means nothing was built and nothing is set. The start
							// window is availableFrom when positive, else the time captured before
							// the request; the end window is catalogExpiry when positive, else
							// Long.MAX_VALUE. For example, availableFrom 0 and catalogExpiry 0
							// give a window from now with no end.
							if (mf != null)
							{
								long start;
								if (availableFrom > 0) 
								{
									start = availableFrom;
								}
								else
								{
									// Default the start window to now
									start = now;
								}
								IAsset asset = (IAsset)mf;
						    	asset.setStartWindow(start);
								long end = Long.MAX_VALUE;
						    	if (catalogExpiry > 0) end = catalogExpiry;
						    	asset.setEndWindow(end);
								asset.setEap(finalEap);
								asset.setEad(finalEad);
								// Only a non-empty parent UUID ties the asset to a feed; the
								// auto-created and subscribed flags are set in both cases.
								if (!TextUtils.isEmpty(parentUuid))
							    	((IEngVSegmentedFile)mf).setFeedUuid(parentUuid);
								IEngVAsset engAsset = (IEngVSegmentedFile)mf;
								engAsset.setAutoCreated(true);
								engAsset.setSubscribed(true);
								
							}
							signal.countDown();
							
						}						
					};
					// Get the bit rate to parse:
					try 
					{
						// With no parent the bit rate is Integer.MAX_VALUE; otherwise the parent
						// feed's max bit rate applies, which is -1 when its rule set none.
						int bitrate = TextUtils.isEmpty(parentUuid) ? Integer.MAX_VALUE : assetManager.getFeeds().get(parentUuid).getMaxBitRate();
						if (subType == 6)
						{
							assetManager.createHLSSegmentedAssetAsync(observer, new URL(url), bitrate, uuid, name, extractAes, false, null);
						}
						else if (subType == 8)
						{
							assetManager.createMPDSegmentedAssetAsync(observer, new URL(url), bitrate, -1, uuid, name, false, null);
						}
						else if (subType == 7)
						{
							assetManager.createHSSSegmentedAssetAsync(observer, new URL(url), bitrate, -1, uuid, name, false, null);
						}
						// subType was checked above, so one of the three calls has run by now. A
						// malformed URL throws inside that call's argument list before any request
						// starts, so await is skipped and the thread doesn't block.
						signal.await();
					} catch (MalformedURLException e) 
					{
						CnCLogger.Log.e("problem with hls URL", e);
					} catch (InterruptedException e) {
						// An interrupt ends the wait, and the method returns without waiting for
						// the observer.
						CnCLogger.Log.w("Handled Exception awaiting task completion", e);
					}
				}
				else
				{
					CnCLogger.Log.w("Can't parse hls item - currently offline: " + uuid);
				}
			}
			else
			{
				CnCLogger.Log.w("hls item already exists: since correct: " + uuid);
			}
		}
		else
		{
			throw new InvalidParameterException("not a valid Segmented file media type.");
		}
	}

	/**
	 * Determines whether an item can be downloaded based on the conditions passed to it.
	 * @param flag1 Whether downloading is enabled on the device.
	 * @param flag2 Whether the item is enabled.
	 * @param expiryValue The expiry value in seconds; values of 0 or less never expire.
	 * @return 6 if the device is disabled, 5 if the item is disabled, 4 if the item
	 * has expired, otherwise 1.
	 */
	public int canDownload(boolean flag1, boolean flag2, long expiryValue)
	{
		// Checks run in the order device, item, expiry, so the first failing one decides the code.
		// Example: both flags true and expiryValue 100, with the clock past 100 seconds, gives 4;
		// expiryValue 0 becomes Long.MAX_VALUE and gives 1.
		if (!flag1)
			return 6;
		
		if (!flag2)
			return 5;
		
		long exp = expiryValue > 0 ? expiryValue : Long.MAX_VALUE;
		long cur = System.currentTimeMillis() / 1000;
		if (cur > exp)
			return 4;

		return 1;
	}
	
	/**
	 * Check to see if the client is currently subscribed to the feed passed in
	 * the method arguments.
	 * 
	 * @param authority SDK instance authority.
	 * @param uuid The server feed uuid.
	 * @return true if the client is subscribed.
	 */
	public boolean isSubscribed(String authority, String uuid)
	{
		// Asks the server on each call rather than the local feed table; a failed request or an
		// unreadable list returns false, and only a null context throws.
		if (null != context)
		{		
			SubscriptionsRequest suReq = new SubscriptionsRequest();
			Bundle bundle = new Bundle();
			JSONObject suJson = suReq.executeToJson(context, bundle);
			if(Request.isSuccess(suJson))
			{
				try
				{
					JSONArray uuids = suJson.getJSONArray("subscriptions");
					for(int i=0; i<uuids.length(); i++)
					{
						if (uuids.getString(i).equals(uuid))
							return true;
					}
					return false;
				}
				catch (JSONException jsonex)
				{
					if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
						CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", jsonex);
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			CnCLogger.Log.w("Attempting to check if client is subscribed to a feed, but local Context is null!");
			throw new InvalidParameterException("Invalid Context");
		}
	}

	/**
	 * Check to see if the feed passed in as an argument exists in the feeds database.
	 * 
	 * @param authority SDK instance authority.
	 * @param uuid The server feed uuid.
	 * @return true if the feed exists.
	 */
	public boolean feedExists(String authority, String uuid)
	{
		// Checks only the local feeds table, so unlike isSubscribed it can still find a feed the
		// server has dropped until removeUnsubscribedFeeds next runs.
		Cursor cursor = null;
		ContentResolver resolver = context.getContentResolver();
		try
		{
			cursor = resolver.query(Feed.FeedColumns.CONTENT_URI(authority), null, "feedUuid=?", new String[] { uuid }, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				return true;
			}
			else return false;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}	

	static class DownloadStatus {}
	
	/**
	 * Static helpers for reading optional JSON values; the readers are private, so only code in
	 * SubscriptionsManager can call them.
	 */
	public static class Json
    {
       private Json() {}

       /**
        * Returns def when the key is absent or its value can't be read as the requested type,
        * logging the failure at debug level. The int and long readers below follow the same rule.
        */
       private static String getStringOrDefault(JSONObject json, String key, String def)
       {
           String value = def;
           try
           {
               if (json.has(key))
               {
                   value = json.getString(key);
               }

           }
           catch (JSONException ex)
           {
					if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
						CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
           }

           return value;
       }

       private static int getIntOrDefault(JSONObject json, String key, int def)
       {
           int value = def;
           try
           {
               if (json.has(key))
               {
                   value = json.getInt(key);
               }
           }
           catch (JSONException ex)
           {
        	   if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
           }

           return value;
       }

       private static long getLongOrDefault(JSONObject json, String key, long def)
       {
           long value = def;
           try
           {
               if (json.has(key))
               {
            	   value = json.getLong(key);
               }
           }
           catch (JSONException ex)
           {
        	   if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
					CnCLogger.Log.d("This exception was gracefully handled.  Logging for tracking purposes.", ex);
           }

           return value;
       }
       
       /**
        * Media type codes used by parseAssetParams. They differ from the segmented sub type codes:
        * MPD is 6 here while sub type 6 means HLS, so the two numberings must not be mixed.
        */
       public static class Type
       {
    	   public static final int UNKNOWN = 0;
    	   public static final int AUDIO = 1;
    	   public static final int VIDEO = 2;
    	   public static final int HLS = 3;
    	   public static final int APPLICATION = 4;
    	   public static final int HSS = 5;
    	   public static final int MPD = 6;
    	   
    	   /**
    	    * HLS, HSS and MPD count as segmented; UNKNOWN, AUDIO, VIDEO, APPLICATION and any other
    	    * value do not.
    	    */
    	   public static boolean isSegmented(int type)
    	   {
    		   switch (type)
    		   {
    		   case HLS:
    		   case HSS:
    		   case MPD:
    			   return true;
    		   }
    		   return false;
    	   }
    	   // segmented sub types: 6 = HLS, 7 = HSS, 8 = MPD
    	   public static int segmentedSubType(int type)
    	   {
    		   // Example: HLS 3 gives 6, HSS 5 gives 7 and MPD 6 gives 8; every other type gives
    		   // -1.
    		   switch(type)
    		   {
    		   case HLS:
    			   return 6;
    		   case HSS:
    			   return 7;
    		   case MPD:
    			   return 8;
    			   default:
    				   return -1;
    		   }
    	   }
       }
    }
}
