package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the {@link ISettings} interface for persisting settings to the database so that
 * they can be accessed across IPC for reliable configuration from within the downloader
 * service from properties set in an application process.
 */
@Singleton
public final class Settings extends ProviderBackedStore implements IInternalSettings {

	/**
	 * FLAGS used internally to coordinate settings change broadcasts
	 */
	public static final class FLAGS {
		/** The integer having its this bit set indicates that the max storage has changed */
		public static final int MAX_STORAGE = 0x01;
		/**
		 * Each flag is a distinct single bit, and together they fill all 32 bits of an int, so no
		 * free bit remains for a new setting. AUTOMATIC_DELETE is the only bit shared by two
		 * columns.
		 */
		public static final int BATTERY_THRESHOLD = 0x10;
		public static final int CELL_DATA_QUOTA = 0x08;
		public static final int CELL_QUOTA_START = 0x04;
		public static final int DESTINATION_PATH = 0x20;
		public static final int HEADROOM = 0x02;
		public static final int PROGRESS_UPDATE_TIME = 0x200;
		public static final int PROGRESS_UPDATE_PERCENT = 0x100;
		public static final int GLOBAL_HTTP_HEADERS = 0x400;
		public static final int HTTP_SOCKET_TIMEOUT = 0x800;
		public static final int HTTP_CONNECTION_TIMEOUT = 0x2000;
		public static final int SUBSCRIPTIONS_CAN_AUTO_DELETE = 0x4000;
		public static final int SUBSCRIPTIONS_MAX_BITRATE = 0x10000;
		public static final int SEGMENTS_MAX_ERRORS = 0x8000;
		public static final int SUBSCRIPTIONS_MAX_EPISODES = 0x20000;
		public static final int SEGMENT_ERROR_HTTP_CODE = 0x40000;
		public static final int THROTTLE_DOWNLOAD = 0x1000;
		public static final int ALWAYS_REQUEST_PERMISSION = 0x80000;
		public static final int MAX_DOWNLOAD_CONNECTIONS = 0x200000;
		public static final int AUDIO_CODECS_TO_DOWNLOAD = 0x400000;
        public static final int NOTIFICATION_ON_PAUSE = 0x800000;
		public static final int AUTOMATIC_DRM_LICENSE_RENEWAL = 0x2000000;
        public static final int LANGUAGES_TO_DOWNLOAD = 0x4000000;
        public static final int MIME_TYPE_SETTINGS = 0x8000000;
        public static final int QA_10MIN_DRM_REFRESH = 0x20000000;
		public static final int HTTP_401_EXTERNAL_LOCK = 0x40000000;
		public static final int FASTPLAY_COUNT = 0x10000000;
		/**
		 * This is the int sign bit, so any mask carrying it is negative. persistAndBroadcast tests
		 * bits by masking, which works whatever the sign.
		 */
		public static final int ASSET_DENIED_ON_DRM_FAIL = 0x80000000;
		public static final int PLATFORM_DRM_PROPERTIES = 0x40;
		public static final int DRM_SECURITY_LEVEL = 0x80;
		/** Either of the automatic deletion settings: enabled or interval. */
		public static final int AUTOMATIC_DELETE = 0x100000;
		public static final int RESET_ON_CONTENT_SIZE_CHANGE = 0x1000000;
		// constuctor is private
		private FLAGS(){}
	}

	public static final class ProgressConfig {
		/** Key for passing the progress update percentage of downloads to the downloader. */
		public static final String PROGRESS_UPDATE_PERCENT =
										"virtuososdk.progressupdate.onPercent";
		/** Key for passing the progress update time of downloads (in milliseconds) to the downloader. */
		public static final String PROGRESS_UPDATE_TIME =
										"virtuososdk.progressupdate.onMillisecond";
		// non-instantiable
		private ProgressConfig(){}
	}

	/**
	 * These are the column names of the settings table. PROGRESS_UPDATE_SEGMENT has no FLAGS
	 * counterpart, so a change to it is written without a change bit.
	 */
	public static final class Columns {
		public static final String _ID = "_id";
		public static final String MAX_STORAGE = "maxStorage";
		public static final String BATTERY_THRESHOLD = "batteryThreshold";
		public static final String CELL_DATA_QUOTA = "cellQuota";
		public static final String CELL_QUOTA_START = "cellQuotaStart";
		public static final String DESTINATION_PATH = "destinationPath";
		public static final String HEADROOM = "headroom";
		public static final String PROGRESS_UPDATE_TIME = "progressUpdateTime";
		public static final String PROGRESS_UPDATE_PERCENT = "progressUpdatePercent";
		public static final String PROGRESS_UPDATE_SEGMENT = "progressUpdateSegment";
		public static final String GLOBAL_HTTP_HEADERS = "httpHeaders";
		public static final String HTTP_SOCKET_TIMEOUT = "httpSocketTimeout";
		public static final String HTTP_CONNECTION_TIMEOUT = "httpConnTimeout";
		public static final String SUBSCRIPTIONS_CAN_AUTO_DELETE = "subsCanDelete";
		public static final String SUBSCRIPTIONS_MAX_BITRATE = "subsMaxBitrate";
		public static final String SUBSCRIPTIONS_MAX_EPISODES = "subsMaxEpisodes";
		public static final String SEGMENTS_MAX_ERRORS = "segsMaxDownloadErrors";
		public static final String SEGMENT_ERROR_HTTP_CODE = "segErrorHttpCode";
		public static final String THROTTLE_DOWNLOAD = "throttleDownload";
		public static final String ALWAYS_REQUEST_PERMISSION = "alwaysRequestPermission";
		public static final String MAX_DOWNLOAD_CONNECTIONS = "maxDownloadConnections";
		public static final String AUDIO_CODECS_TO_DOWNLOAD = "audioCodecsToDL";
        public static final String NOTIFICATION_ON_PAUSE = "pauseNotifications";
		public static final String AUTO_RENEW_DRM_LICENSE = "autoRenewDrmLicense";
		public static final String LANGUAGES_TO_DOWNLOAD="langToDL";
        public static final String MIME_TYPE_SETTINGS = "mimeTypeSettings";
		public static final String QA_10MIN_DRM_REFRESH = "qaDRMRefresh";
		public static final String HTTP_401_EXTERNAL_LOCK = "externalLock";
		public static final String FASTPLAY_SEGMENTS_COUNT = "fastplayCount";
		public static final String DRM_FAIL_ASSET = "drmFailAsset";
		public static final String PLATFORM_DRM_PROPERTIES = "drmProperties";
		public static final String DRM_SECURITY_LEVEL = "drmSecurityLevel";
		public static final String AUTOMATIC_DELETE_ENABLED = "autoDeleteEnabled";
		public static final String AUTOMATIC_DELETE_INTERVAL = "autoDeleteInterval";
		public static final String RESET_ON_CONTENT_SIZE_CHANGE = "resetOnSizeChange";
		// for Content Provider
		public static final String UPDATE_FLAGS = "update_flags";
		/** constructor is private */
		private Columns(){}
		/**
		 * Builds a new array on each call, listing every column constant except UPDATE_FLAGS.
		 * Callers may modify the result without affecting later calls.
		 */
		public static final String[] FULL_PROJECTION()
		{
			return new String [] {
					_ID,
					MAX_STORAGE,
					BATTERY_THRESHOLD,
					CELL_DATA_QUOTA,
					CELL_QUOTA_START,
					DESTINATION_PATH,
					HEADROOM,
					PROGRESS_UPDATE_TIME,
					PROGRESS_UPDATE_PERCENT,
					PROGRESS_UPDATE_SEGMENT,
					GLOBAL_HTTP_HEADERS,
					HTTP_SOCKET_TIMEOUT,
					HTTP_CONNECTION_TIMEOUT,
					SUBSCRIPTIONS_CAN_AUTO_DELETE,
					SUBSCRIPTIONS_MAX_BITRATE,
					SUBSCRIPTIONS_MAX_EPISODES,
					THROTTLE_DOWNLOAD,
					SEGMENTS_MAX_ERRORS,
					SEGMENT_ERROR_HTTP_CODE,
					ALWAYS_REQUEST_PERMISSION,
                    MAX_DOWNLOAD_CONNECTIONS,
                    AUDIO_CODECS_TO_DOWNLOAD,
					NOTIFICATION_ON_PAUSE,
					AUTO_RENEW_DRM_LICENSE,
					LANGUAGES_TO_DOWNLOAD,
                    MIME_TYPE_SETTINGS,
					QA_10MIN_DRM_REFRESH,
					HTTP_401_EXTERNAL_LOCK,
					FASTPLAY_SEGMENTS_COUNT,
					DRM_FAIL_ASSET,
					PLATFORM_DRM_PROPERTIES,
					DRM_SECURITY_LEVEL,
					AUTOMATIC_DELETE_ENABLED,
					AUTOMATIC_DELETE_INTERVAL,
					RESET_ON_CONTENT_SIZE_CHANGE
			};
		}

	}

    /**
     * Used only to zero the "cell_quota_used" entry when the cellular quota start changes on save.
     */
    private final RegistryInstance registry;

	static final Uri settingsUri(final String authority)
	{
		return Uri.parse("content://" + authority + "/settings");
	}

    /** Tells you whether the passed value represents an absolute path rather than
     * one relative to the external media path on the device)
     * @param aPath a path string obtained from the {@link com.briridor.virtuososdk.database.impl.provider.Settings.Columns#DESTINATION_PATH} column
     * of the settings table.
     * @return true if the string is an absolute path, false otherwise
     */
    public static boolean pathIsAbsolute(final String aPath)
    {
        // A leading ! marks an absolute path, so "!/mnt/x" gives true while "/x", "" and null give
        // false.
        return !TextUtils.isEmpty(aPath) && aPath.startsWith("!");
    }

    /** Strips of the absolute path indicator from ths supplied string
     * @param aPath a path string obtained from the {@link com.briridor.virtuososdk.database.impl.provider.Settings.Columns#DESTINATION_PATH} column
     * of the settings table.
     * @return the de-flagged path
     */
    public static String stripFlagFromDestinationPath(final String aPath)
    {
        // Only a single leading ! is removed, so "!/mnt/x" becomes "/mnt/x". Unmarked strings, ""
        // and null come back unchanged.
        if (!TextUtils.isEmpty(aPath) && aPath.startsWith("!"))
        {
            return aPath.substring(1);
        }
        else
        {
            return aPath;
        }
    }

	/**
	 * Injected as a singleton with the application context and app authority, both handed to the
	 * base store. The registry is kept for the quota counter reset.
	 */
	@Inject
	public Settings(@Named("ApplicationContext") final Context aContext, @Named("AppAuthority") final String aAuthority, final RegistryInstance reginstance)
	{
		super(aContext, aAuthority);
		this.registry = reginstance;
	}

	/**
	 * Should compare each setting with one in the DB if it exists and apply only
	 * those changed values to the update list so as not to generate any unwanted
	 * state change flags. Returns bit flags ORed together that indicate what changed.
	 */
	private synchronized int changedFlags()
	{
		// Bits accumulate as each staged column is checked, and a column that was not staged
		// contributes nothing.
		int flags = 0;
		// order of checks here may determine state changes of the Quota Service.
		// In particular, a change in Quota Cellular Start will cause the service
		// to consider re-allowing cellular access prior to application of any other
		// changes in this code block.  Always put cellular quota start first!
		if(mUpdateValues.containsKey(Columns.CELL_QUOTA_START)){
			// The comparison uses getCellularDataQuotaStart(), which gives the stored start once
			// loaded and the current epoch second otherwise. The CELL_QUOTA_START bit later makes
			// persistAndBroadcast zero the quota counter.
			if(mUpdateValues.getAsLong(Columns.CELL_QUOTA_START) != getCellularDataQuotaStart()){
				flags |= FLAGS.CELL_QUOTA_START;
			}
		}
		else {
			mUpdateValues.remove(Columns.CELL_QUOTA_START);
		}

		if(mUpdateValues.containsKey(Columns.MAX_STORAGE)){
			// The staged Long is unboxed for a numeric comparison with the getter, so before
			// loading it is compared with the getter's fallback of 5120.
			if(mUpdateValues.getAsLong(Columns.MAX_STORAGE) != getMaxStorageAllowed()){
				flags |= FLAGS.MAX_STORAGE;
			}
		}
		else {
			mUpdateValues.remove(Columns.MAX_STORAGE);
		}

		if(mUpdateValues.containsKey(Columns.CELL_DATA_QUOTA)){
			if(mUpdateValues.getAsLong(Columns.CELL_DATA_QUOTA) != getCellularDataQuota()){
				flags |= FLAGS.CELL_DATA_QUOTA;
			}
		}
		else {
			mUpdateValues.remove(Columns.CELL_DATA_QUOTA);
		}

		if(mUpdateValues.containsKey(Columns.DESTINATION_PATH)){
			// Raw strings are compared, including any ! marker, because setDestinationPath stages
			// the marked form. TextUtils.equals treats two nulls as equal. For example, staged
			// "!/mnt/x" against stored "/mnt/x" sets DESTINATION_PATH.
			if(!TextUtils.equals(mUpdateValues.getAsString(Columns.DESTINATION_PATH), mContentValues.getAsString(Columns.DESTINATION_PATH))){
				flags |= FLAGS.DESTINATION_PATH;
			}
		}
		else {
			mUpdateValues.remove(Columns.DESTINATION_PATH);
		}

		if(mUpdateValues.containsKey(Columns.HEADROOM)){
			if(mUpdateValues.getAsLong(Columns.HEADROOM) != getHeadroom()){
				flags |= FLAGS.HEADROOM;
			}
		}
		else {
			mUpdateValues.remove(Columns.HEADROOM);
		}

		if(mUpdateValues.containsKey(Columns.PROGRESS_UPDATE_TIME)){
			if(mUpdateValues.getAsLong(Columns.PROGRESS_UPDATE_TIME) != getProgressUpdateByTime()){
				flags |= FLAGS.PROGRESS_UPDATE_TIME;
			}
		}
		else {
			mUpdateValues.remove(Columns.PROGRESS_UPDATE_TIME);
		}

		if(mUpdateValues.containsKey(Columns.PROGRESS_UPDATE_PERCENT)){
			if(mUpdateValues.getAsInteger(Columns.PROGRESS_UPDATE_PERCENT)
												!= getProgressUpdateByPercent()){
				flags |= FLAGS.PROGRESS_UPDATE_PERCENT;
			}
		}
		else {
			mUpdateValues.remove(Columns.PROGRESS_UPDATE_PERCENT);
		}

		if(mUpdateValues.containsKey(Columns.GLOBAL_HTTP_HEADERS)){
			String update = mUpdateValues.getAsString(Columns.GLOBAL_HTTP_HEADERS);
			String orig = mContentValues.getAsString(Columns.GLOBAL_HTTP_HEADERS);
			// The check is null-aware: null against text, text against null, or differing text
			// sets the bit. Otherwise the identical header JSON is removed from the staged values.
			if((update == null && orig!= null)
					|| (update != null && orig == null)
					|| (update != null && orig != null && !update.equals(orig))){
				flags |= FLAGS.GLOBAL_HTTP_HEADERS;
			}
			else {
				mUpdateValues.remove(Columns.GLOBAL_HTTP_HEADERS);
			}
		}

		if(mUpdateValues.containsKey(Columns.HTTP_SOCKET_TIMEOUT)){
			if(mUpdateValues.getAsLong(Columns.HTTP_SOCKET_TIMEOUT)
					!= getHTTPSocketTimeout()){
				flags |= FLAGS.HTTP_SOCKET_TIMEOUT;
			}

		}
		else {
			mUpdateValues.remove(Columns.HTTP_SOCKET_TIMEOUT);
		}

		if(mUpdateValues.containsKey(Columns.HTTP_CONNECTION_TIMEOUT)){
			if(mUpdateValues.getAsLong(Columns.HTTP_CONNECTION_TIMEOUT)
					!= getHTTPConnectionTimeout()){
				flags |= FLAGS.HTTP_CONNECTION_TIMEOUT;
			}
		}
		else {
			mUpdateValues.remove(Columns.HTTP_CONNECTION_TIMEOUT);
		}

		if(mUpdateValues.containsKey(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE)){
			// The staged 1 or 0 is turned into a boolean so it can be compared with the boolean
			// getter. Staging 0 over a stored 1 sets the bit.
			if(mUpdateValues.getAsInteger(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE)==1
					!= getCanAutoDeleteForSubscriptions()){
				flags |= FLAGS.SUBSCRIPTIONS_CAN_AUTO_DELETE;
			}
			
		}
		else {
			mUpdateValues.remove(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE);
		}

		if(mUpdateValues.containsKey(Columns.SUBSCRIPTIONS_MAX_EPISODES)){
			if(mUpdateValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_EPISODES)
					!= getMaxAssetsForSubscriptions()){
				flags |= FLAGS.SUBSCRIPTIONS_MAX_EPISODES;
			}
			
		}
		else {
			mUpdateValues.remove(Columns.SUBSCRIPTIONS_MAX_EPISODES);
		}

		if(mUpdateValues.containsKey(Columns.SUBSCRIPTIONS_MAX_BITRATE)){
			if(mUpdateValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_BITRATE)
					!= getMaxBitrateForSubscriptions()){
				flags |= FLAGS.SUBSCRIPTIONS_MAX_BITRATE;
			}
			
		}
		else {
			mUpdateValues.remove(Columns.SUBSCRIPTIONS_MAX_BITRATE);
		}
		
		if(mUpdateValues.containsKey(Columns.BATTERY_THRESHOLD)){
			if(mUpdateValues.getAsInteger(Columns.BATTERY_THRESHOLD) !=
					mContentValues.getAsInteger(Columns.BATTERY_THRESHOLD)){
				flags |= FLAGS.BATTERY_THRESHOLD;
			}
		}
		else {
			mUpdateValues.remove(Columns.BATTERY_THRESHOLD);
		}
		
		if(mUpdateValues.containsKey(Columns.THROTTLE_DOWNLOAD)){
			if(mUpdateValues.getAsInteger(Columns.THROTTLE_DOWNLOAD) !=
					mContentValues.getAsInteger(Columns.THROTTLE_DOWNLOAD)){
				flags |= FLAGS.THROTTLE_DOWNLOAD;
			}
		}
		else {
			mUpdateValues.remove(Columns.THROTTLE_DOWNLOAD);
		}
		
		if(mUpdateValues.containsKey(Columns.SEGMENTS_MAX_ERRORS)){
			if(mUpdateValues.getAsInteger(Columns.SEGMENTS_MAX_ERRORS) !=
					mContentValues.getAsInteger(Columns.SEGMENTS_MAX_ERRORS)){
				flags |= FLAGS.SEGMENTS_MAX_ERRORS;
			}
		}
		else {
			mUpdateValues.remove(Columns.SEGMENTS_MAX_ERRORS);
		}

		if(mUpdateValues.containsKey(Columns.SEGMENT_ERROR_HTTP_CODE)){
			if(mUpdateValues.getAsInteger(Columns.SEGMENT_ERROR_HTTP_CODE) !=
					mContentValues.getAsInteger(Columns.SEGMENT_ERROR_HTTP_CODE)){
				flags |= FLAGS.SEGMENT_ERROR_HTTP_CODE;
			}
		}
		else {
			mUpdateValues.remove(Columns.SEGMENT_ERROR_HTTP_CODE);
		}

		if(mUpdateValues.containsKey(Columns.ALWAYS_REQUEST_PERMISSION)){
			if(mUpdateValues.getAsInteger(Columns.ALWAYS_REQUEST_PERMISSION)  !=
					mContentValues.getAsInteger(Columns.ALWAYS_REQUEST_PERMISSION) ){
				flags |= FLAGS.ALWAYS_REQUEST_PERMISSION;
			}
		}
		else {
			mUpdateValues.remove(Columns.ALWAYS_REQUEST_PERMISSION);
		}

		if(mUpdateValues.containsKey(Columns.MAX_DOWNLOAD_CONNECTIONS)){
			if(mUpdateValues.getAsInteger(Columns.MAX_DOWNLOAD_CONNECTIONS)  !=
					mContentValues.getAsInteger(Columns.MAX_DOWNLOAD_CONNECTIONS) ){
				flags |= FLAGS.MAX_DOWNLOAD_CONNECTIONS;
			}
		}
		else {
			mUpdateValues.remove(Columns.MAX_DOWNLOAD_CONNECTIONS);
		}

		if(mUpdateValues.containsKey(Columns.AUDIO_CODECS_TO_DOWNLOAD))
		{
			// setAudioCodecsToDownload and its reset stage "" rather than null. Any text compared
			// by equals against a stored null counts as a change.
			if (!mUpdateValues.getAsString(Columns.AUDIO_CODECS_TO_DOWNLOAD).equals(mContentValues.getAsString(Columns.AUDIO_CODECS_TO_DOWNLOAD))) {
				flags |= FLAGS.AUDIO_CODECS_TO_DOWNLOAD;
			}
		}
		else
		{
			mUpdateValues.remove(Columns.AUDIO_CODECS_TO_DOWNLOAD);
		}
		
		if(mUpdateValues.containsKey(Columns.NOTIFICATION_ON_PAUSE))
        {
            if (!mUpdateValues.getAsInteger(Columns.NOTIFICATION_ON_PAUSE).equals(mContentValues.getAsInteger(Columns.NOTIFICATION_ON_PAUSE))) {
                flags |= FLAGS.NOTIFICATION_ON_PAUSE;
            }
        }
        else
        {
            mUpdateValues.remove(Columns.NOTIFICATION_ON_PAUSE);
        }

		if(mUpdateValues.containsKey(Columns.AUTO_RENEW_DRM_LICENSE))
		{
			if (mUpdateValues.getAsInteger(Columns.AUTO_RENEW_DRM_LICENSE) != mContentValues.getAsInteger(Columns.AUTO_RENEW_DRM_LICENSE)) {
				flags |= FLAGS.AUTOMATIC_DRM_LICENSE_RENEWAL;
			}
		}
		else
		{
			mUpdateValues.remove(Columns.AUTO_RENEW_DRM_LICENSE);
		}

		if(mUpdateValues.containsKey(Columns.LANGUAGES_TO_DOWNLOAD))
		{
			if (!mUpdateValues.getAsString(Columns.LANGUAGES_TO_DOWNLOAD).equals(mContentValues.getAsString(Columns.LANGUAGES_TO_DOWNLOAD))) {
				flags |= FLAGS.LANGUAGES_TO_DOWNLOAD;
			}
			else
			{
				// Unchanged language, MIME-type, QA refresh, 401-lock and DRM-fail values are
				// removed from the staged set. In the Long comparisons above, an unchanged staged
				// value stays staged.
				mUpdateValues.remove(Columns.LANGUAGES_TO_DOWNLOAD);
			}
		}
		
		if(mUpdateValues.containsKey(Columns.MIME_TYPE_SETTINGS))
        {
            if (!mUpdateValues.getAsString(Columns.MIME_TYPE_SETTINGS).equals(mContentValues.getAsString(Columns.MIME_TYPE_SETTINGS))) {
                flags |= FLAGS.MIME_TYPE_SETTINGS;
            }
            else
            {
                mUpdateValues.remove(Columns.MIME_TYPE_SETTINGS);
            }
        }

		if(mUpdateValues.containsKey(Columns.QA_10MIN_DRM_REFRESH))
		{
			if (!mUpdateValues.getAsString(Columns.QA_10MIN_DRM_REFRESH).equals(mContentValues.getAsString(Columns.QA_10MIN_DRM_REFRESH))) {
				flags |= FLAGS.QA_10MIN_DRM_REFRESH;
			}
			else
			{
				mUpdateValues.remove(Columns.QA_10MIN_DRM_REFRESH);
			}
		}

        // Only a difference sets FASTPLAY_COUNT, and the staged count is left in place either way.
        if(mUpdateValues.containsKey(Columns.FASTPLAY_SEGMENTS_COUNT))
        {
            if (mUpdateValues.getAsInteger(Columns.FASTPLAY_SEGMENTS_COUNT) != mContentValues.getAsInteger(Columns.FASTPLAY_SEGMENTS_COUNT)) {
                flags |= FLAGS.FASTPLAY_COUNT;
            }
        }

		if(mUpdateValues.containsKey(Columns.HTTP_401_EXTERNAL_LOCK))
		{
			if (!mUpdateValues.getAsInteger(Columns.HTTP_401_EXTERNAL_LOCK).equals(mContentValues.getAsInteger(Columns.HTTP_401_EXTERNAL_LOCK))) {
				flags |= FLAGS.HTTP_401_EXTERNAL_LOCK;
			}
			else
			{
				mUpdateValues.remove(Columns.HTTP_401_EXTERNAL_LOCK);
			}
		}

		if(mUpdateValues.containsKey(Columns.DRM_FAIL_ASSET))
		{
			if (!mUpdateValues.getAsInteger(Columns.DRM_FAIL_ASSET).equals(mContentValues.getAsInteger(Columns.DRM_FAIL_ASSET))) {
				flags |= FLAGS.ASSET_DENIED_ON_DRM_FAIL;
			}
			else
			{
				mUpdateValues.remove(Columns.DRM_FAIL_ASSET);
			}
		}

		// The remaining columns go through changedFlag. Both automatic-delete columns map to the
		// one AUTOMATIC_DELETE bit, so a change to either or both sets it once.
		flags |= changedFlag(Columns.PLATFORM_DRM_PROPERTIES, FLAGS.PLATFORM_DRM_PROPERTIES);
		flags |= changedFlag(Columns.DRM_SECURITY_LEVEL, FLAGS.DRM_SECURITY_LEVEL);
		flags |= changedFlag(Columns.AUTOMATIC_DELETE_ENABLED, FLAGS.AUTOMATIC_DELETE);
		flags |= changedFlag(Columns.AUTOMATIC_DELETE_INTERVAL, FLAGS.AUTOMATIC_DELETE);
		flags |= changedFlag(Columns.RESET_ON_CONTENT_SIZE_CHANGE, FLAGS.RESET_ON_CONTENT_SIZE_CHANGE);
		// For example, if only a headroom of 2048 is staged over a stored 1024, the result is
		// 0x02.
		return flags;
	}

	/**
	 * The flag when the staged value of the column differs from the stored one (null-aware);
	 * an unchanged staged value is dropped.
	 */
	private int changedFlag(String column, int flag) {
		if (!mUpdateValues.containsKey(column)) {
			return 0;
		}
		// ContentValues.getAsString turns an Integer into its decimal text. So a staged 3600 and a
		// stored 3600 both read "3600", the staged entry is removed and 0 is returned.
		String update = mUpdateValues.getAsString(column);
		String orig = mContentValues.getAsString(column);
		if (update == null ? orig == null : update.equals(orig)) {
			mUpdateValues.remove(column);
			return 0;
		}
		return flag;
	}

	/**
	 * Builds {"headers":[{"name":"value"},...]} from the bundle, quoting names and values with
	 * JSONObject.quote and skipping null or empty values. For example, {Accept: "text/html", X:
	 * ""} gives {"headers":[{"Accept":"text/html"}]}. A null or empty bundle gives null, and a
	 * bundle whose values are all empty gives {"headers":[]}.
	 */
	private String headersToJson(Bundle aHeaders) {

		if (aHeaders != null) {
			// header json format: {"headers":[{"<name>":"<value>"},...]}
			Set<String> keys = aHeaders.keySet();
			StringBuilder result = new StringBuilder();
			boolean initial = true;
			if (!keys.isEmpty()) {
				result.append("{\"headers\":[");
			}
			for (String aKey : keys) {
				String value = aHeaders.getString(aKey);
				if (!TextUtils.isEmpty(value)) {
					if (!initial) {
						result.append(",");
					}

					result.append("{");
					result.append(JSONObject.quote(aKey));
					result.append(":");
					result.append(JSONObject.quote(value));
					result.append("}");
					initial = false;
				}

			}

			// The builder holds text exactly when the key set was not empty, because the opening
			// was appended then.
			if (result.length() > 0) {
				result.append("]}");
				return result.toString();
			}
		}
		return null;
	}

	/**
	 * Reverses headersToJson. Every name/value pair in each array object is copied, empty values
	 * are skipped, and a later duplicate name overwrites an earlier one. Empty input gives null,
	 * and so do malformed JSON or a missing "headers" array, both of which are logged first.
	 */
	private Bundle parseHeaders(String aHeaders) {
		if (TextUtils.isEmpty(aHeaders)) {
			return null;
		}

		Bundle result = null;
		try {
			JSONObject obj = new JSONObject(aHeaders);
			JSONArray headerObjs = obj.getJSONArray("headers");
			result = new Bundle();
			for (int i = 0; i < headerObjs.length(); i++) {
				JSONObject header = headerObjs.getJSONObject(i);
				Iterator<String> keys = header.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = header.optString(key);
					if (!TextUtils.isEmpty(value)) {
						result.putString(key, value);
					}
				}

			}
		} catch (JSONException e) {
			CnCLogger.Log.e(Settings.class.getName(), "Invalid JSON header object", e);
			result = null;
		}

		return result;
	}

	private synchronized ISettings saveChanges(final Context context)
	{
		// This must run first: it reads mContentValues as last loaded and prunes unchanged entries
		// from the staged set before persistAndBroadcast hands them to persist.
		int changed = changedFlags();
		persistAndBroadcast(context, changed);
		return this;
	}

	/**
	 * Loads settings backing vars with values from the permanent store
	 */
	private ISettings loadSettings(Context context) {
		load();
		return this;
	}

	/**
	 * Calls persist and broadcasts the appropriate change intents.
	 * @param context Context to use to broadcast the intents against.
	 * @param changeFlags an optional change flag to send as an extra with the settings change broadcast.
	 */
	private synchronized void persistAndBroadcast(Context context, int changeFlags) {
		// When nothing changed, this returns before persist, so staged values are not written.
		// PROGRESS_UPDATE_SEGMENT has no flag, so a staged value for it is persisted without a
		// broadcast.
		if(changeFlags == 0 && !mUpdateValues.containsKey(Columns.PROGRESS_UPDATE_SEGMENT)){
			return;
		}
		
		try {
            this.persist(context);
			if(changeFlags == 0){
				return;
			}
			// Starting a new quota period zeroes the registry's used-quota counter, stored as the
			// string "0".
			if(FLAGS.CELL_QUOTA_START == (changeFlags & FLAGS.CELL_QUOTA_START)){
				// if start changes, reset our cell quota tracker as well
                registry.set("cell_quota_used", "0");
			}
			
			// This one bundle, holding the authority and the change bits, goes with
			// SETTING_CHANGED. When the path changed, it also goes with DESTINATION_PATH_CHANGED,
			// each to both the service and client receivers.
			Bundle settingsBundle = new Bundle();
			settingsBundle.putString("com.briridor.virtuososdk.client.pckg", mAuthority);
			settingsBundle.putInt("flags", changeFlags); // passes flag signifying what has changed
			// Broadcast the fact that settings have changed.
			// Send to the VirtuosoService and the clients (for notification)
			CommonUtil.Broadcasts.sendBroadcast(
					mAuthority+"."+"virtuoso.intent.action.SETTING_CHANGED",
					settingsBundle,
					VirtuosoService.ServiceMessageReceiver.class,
					VirtuosoContentBox.ClientMessageReceiver.class);

			if(FLAGS.DESTINATION_PATH == (changeFlags & FLAGS.DESTINATION_PATH)){
				
				// Broadcast the fact that the destination path has changed
				CommonUtil.Broadcasts.sendBroadcast(
						mAuthority+"."+"virtuoso.intent.action.DESTINATION_PATH_CHANGED",
						settingsBundle,
						VirtuosoService.ServiceMessageReceiver.class,
						VirtuosoContentBox.ClientMessageReceiver.class);
			}


			// Only the QA refresh toggle reschedules the DRM refresh worker, and it uses
			// CommonUtil's application context rather than the context argument.
			if(FLAGS.QA_10MIN_DRM_REFRESH == (changeFlags & FLAGS.QA_10MIN_DRM_REFRESH)) {
				DrmRefreshWorker.reschedule(CommonUtil.getApplicationContext());
			}
		} catch (Exception e) {
				// Failures from persist, the registry or a broadcast are logged and rethrown
				// unchecked, so save() and persist() callers get a RuntimeException. Steps after
				// the failing one do not run.
				CnCLogger.Log.e(Settings.class.getName(), "persist exception: ", e);
				throw new RuntimeException("persist exception: ", e);
		}
	}

	/**
	 * Computes the change bits, writes the staged values and broadcasts, then returns this so that
	 * calls chain, e.g. settings.setHeadroom(2048).save().
	 */
	@Override
	public ISettings save()
	{
		return this.saveChanges(mContext);
	}

	/**
	 * Reloads the stored values through the inherited load(), so getters reflect the provider's
	 * current rows.
	 */
	@Override
	public ISettings refresh()
	{
		return this.loadSettings(mContext);
	}

	@Override
	String[] getProjection()
	{
		return Columns.FULL_PROJECTION();
	}

	@Override
	synchronized void fetchValues()
	{
		refresh();
	}
	/**
	 * Method used system wide to ensure that the persistence layer is up to date
	 * and consistent with the local in-memory values.
	 * 
	 * @throws RuntimeException
	 */
	@Override
	public void persist() {
		save();
	}

	@Override
	synchronized void applyDefaults()
	{
		// Every column except _ID is staged here without being written, and the getters' fallbacks
		// use the same numbers. The quota start is the current time in epoch seconds (milliseconds
		// / 1000), so saving defaults over an older start sets CELL_QUOTA_START and zeroes the
		// counter.
		mUpdateValues.put(Columns.CELL_QUOTA_START, new Date().getTime() / 1000);
		mUpdateValues.put(Columns.MAX_STORAGE, 5 * 1024L);
		mUpdateValues.put(Columns.BATTERY_THRESHOLD, 50);
		mUpdateValues.put(Columns.CELL_DATA_QUOTA, 100L); 
		mUpdateValues.put(Columns.DESTINATION_PATH, "/");	
		mUpdateValues.put(Columns.HEADROOM, 1024L);
		mUpdateValues.put(Columns.PROGRESS_UPDATE_TIME, 3000L);
		mUpdateValues.put(Columns.PROGRESS_UPDATE_PERCENT, 1);
		mUpdateValues.put(Columns.PROGRESS_UPDATE_SEGMENT, 10);
		mUpdateValues.putNull(Columns.GLOBAL_HTTP_HEADERS);
		mUpdateValues.put(Columns.HTTP_SOCKET_TIMEOUT,30000);
		mUpdateValues.put(Columns.HTTP_CONNECTION_TIMEOUT,60000);
		mUpdateValues.put(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE, 1);
		mUpdateValues.put(Columns.SUBSCRIPTIONS_MAX_EPISODES, Integer.MAX_VALUE);
		mUpdateValues.put(Columns.SUBSCRIPTIONS_MAX_BITRATE, -1);
		mUpdateValues.put(Columns.THROTTLE_DOWNLOAD, 1);
		mUpdateValues.put(Columns.SEGMENTS_MAX_ERRORS, 0);
		mUpdateValues.put(Columns.SEGMENT_ERROR_HTTP_CODE, 200);
		mUpdateValues.put(Columns.ALWAYS_REQUEST_PERMISSION, 0);
		mUpdateValues.put(Columns.MAX_DOWNLOAD_CONNECTIONS, 0);
		mUpdateValues.put(Columns.AUDIO_CODECS_TO_DOWNLOAD, "");
		mUpdateValues.put(Columns.AUTO_RENEW_DRM_LICENSE, 1);
        mUpdateValues.put(Columns.NOTIFICATION_ON_PAUSE, 1);
		mUpdateValues.put(Columns.LANGUAGES_TO_DOWNLOAD, "");
        mUpdateValues.put(Columns.MIME_TYPE_SETTINGS, "");
		mUpdateValues.put(Columns.QA_10MIN_DRM_REFRESH, 0);
		mUpdateValues.put(Columns.FASTPLAY_SEGMENTS_COUNT, 5);
		mUpdateValues.put(Columns.DRM_FAIL_ASSET, 0);
		mUpdateValues.putNull(Columns.PLATFORM_DRM_PROPERTIES);
		mUpdateValues.put(Columns.DRM_SECURITY_LEVEL, -1);
		mUpdateValues.put(Columns.AUTOMATIC_DELETE_ENABLED, 0);
		mUpdateValues.put(Columns.AUTOMATIC_DELETE_INTERVAL, 3600);
		mUpdateValues.put(Columns.RESET_ON_CONTENT_SIZE_CHANGE, 0);
	}

	@Override
	Uri buildUri(final String authority)
	{
		return Settings.settingsUri(authority);
	}
	
	/**
	 * Like the other getters, this reads mContentValues once loaded and otherwise returns the
	 * applyDefaults value; 5 * 1024 is 5120.
	 */
	public synchronized long getMaxStorageAllowed(){
		long returnVal = 5 * 1024L;
		if(isLoaded()){
			returnVal = mContentValues.getAsLong(Columns.MAX_STORAGE);
		}
		return returnVal;
	}

	public synchronized float getBatteryThreshold(){
		float returnVal = 0.50f;		
		if(isLoaded()){
			// The threshold is stored as a whole percentage and read back as a fraction, so a
			// stored 50 gives 0.5f.
			returnVal =  ((float)mContentValues.getAsInteger(Columns.BATTERY_THRESHOLD)) / 100.0f;
		}
		return returnVal;
	}
	
	public synchronized int getBatteryThresholdAsInt(){
		int returnVal = 50;		
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.BATTERY_THRESHOLD);
		}
		return returnVal;
	}
	
	public synchronized long getCellularDataQuota(){
		long returnVal = 100;
		if(isLoaded()){
			returnVal = mContentValues.getAsLong(Columns.CELL_DATA_QUOTA);
		}
		return returnVal; 
	}
	
	/**
	 * Returns the path without its ! marker, or "/" when unloaded. destinationPathIsAbsolute()
	 * reports whether the marker was present.
	 */
	public synchronized String getDestinationPath() {
		String returnVal = "/";
		if(isLoaded()){
            return stripFlagFromDestinationPath(mContentValues.getAsString(Columns.DESTINATION_PATH));
		}
		return returnVal;
	}

	/**
	 * Returns false when unloaded, matching the relative default "/".
	 */
	public synchronized boolean destinationPathIsAbsolute() {
        if(! isLoaded()){
            return false;
        }
        return pathIsAbsolute(mContentValues.getAsString(Columns.DESTINATION_PATH));
    }
	
	public synchronized long getHeadroom(){
		long returnVal = 1024;
		if(isLoaded()){
			returnVal = mContentValues.getAsLong(Columns.HEADROOM);
		}
		
		// cannot ever be less than 500 kB
		if(returnVal < 500){
			setHeadroom(500);
			save();
			returnVal = 500;
		}
		return returnVal;
	}
	
	public synchronized long getProgressUpdateByTime() {
		long returnVal = 3000;
		if(isLoaded()){
			returnVal =  mContentValues.getAsLong(Columns.PROGRESS_UPDATE_TIME);
		}
		return returnVal;
	}

	
	public synchronized int getProgressUpdateByPercent() {
		int returnVal = 1;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.PROGRESS_UPDATE_PERCENT);
		}
		return returnVal;
	}

	
	/**
	 * Falls back to 10, the same count applyDefaults and resetProgressUpdatesPerSegment stage.
	 */
	public synchronized int getProgressUpdatesPerSegment() {
		int returnVal = 10;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.PROGRESS_UPDATE_SEGMENT);
		}
		return returnVal;
	}
	/**
	 * The stored JSON is parsed on each call, so every caller gets a new Bundle. The result is
	 * null when unloaded, unset or malformed.
	 */
	public synchronized Bundle getGlobalRequestHeaders() {
		Bundle returnVal = null;
		if(isLoaded()){
			returnVal = parseHeaders(mContentValues.getAsString(Columns.GLOBAL_HTTP_HEADERS));
		}
		return returnVal;
	}
	
	public synchronized int getHTTPSocketTimeout(){
		int returnVal = 30000;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.HTTP_SOCKET_TIMEOUT);
		}
		return returnVal;
	}
	
	public synchronized int getHTTPConnectionTimeout(){
		int returnVal = 60000;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.HTTP_CONNECTION_TIMEOUT);
		}
		return returnVal;
	}
	
	public synchronized int getMaxPermittedSegmentErrors(){
		int returnVal = 0;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.SEGMENTS_MAX_ERRORS);
		}
		return returnVal;
	}

	/**
	 * The value is stored as 1 or 0, and any stored value other than 1 reads as false.
	 */
	public synchronized boolean alwaysRequestPermission(){
		boolean returnVal = false;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.ALWAYS_REQUEST_PERMISSION)==1;
		}
		return returnVal;
	}

	/**
	 * The fallback of true matches the 1 that applyDefaults and
	 * resetAutomaticDRMLicenseRenewalEnabled stage.
	 */
	public synchronized boolean isAutomaticDrmLicenseRenewalEnabled(){
		boolean returnVal = true;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.AUTO_RENEW_DRM_LICENSE)==1;
		}
		return returnVal;
	}

	public synchronized boolean getAuthenticationErrorAsExternalLock() {
		boolean returnVal = false;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.HTTP_401_EXTERNAL_LOCK)==1;
		}
		return returnVal;
	}
	/**
	 * Joins the codecs with commas, so {"mp4a","ac-3"} stages "mp4a,ac-3". A null or empty array
	 * stages "", which reads back as null.
	 */
	public synchronized  ISettings setAudioCodecsToDownload(String[] acceptable) {
		String conv = "";
		if (acceptable != null && acceptable.length > 0) {
			conv = TextUtils.join(",", acceptable);
		}
		mUpdateValues.put(Columns.AUDIO_CODECS_TO_DOWNLOAD, conv);
		return this;
	}
	public synchronized int getMaxDownloadConnections(){
		int returnVal = 0;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.MAX_DOWNLOAD_CONNECTIONS);
		}
		return returnVal;
	}
	/**
	 * Splits the stored comma list back into an array. An empty or missing value gives null rather
	 * than an empty array.
	 */
	public synchronized String[] getAudioCodecsToDownload() {
		String[] returnVal = null;
		if (isLoaded()) {
			 String conv = mContentValues.getAsString(Columns.AUDIO_CODECS_TO_DOWNLOAD);
			if (!TextUtils.isEmpty(conv)) {
				returnVal = conv.split(",");
			}
		}
		return returnVal;
	}

	/**
	 * Once loaded, DBLanguageSettings decodes the stored string; before loading, an empty
	 * LanguageSettings is returned.
	 */
	public synchronized LanguageSettings getLanguageSettings() {
		LanguageSettings settings;
		if(isLoaded())
		{
			String dbString = mContentValues.getAsString(Columns.LANGUAGES_TO_DOWNLOAD);
			settings = new DBLanguageSettings(dbString);
		}
		else
		{
			settings = new LanguageSettings();
		}
		return settings;
	}

    /**
     * MimeTypeSettings is built from null when unloaded, and otherwise from the stored text, which
     * may be "".
     */
    public synchronized MimeTypeSettings getMimeTypeSettings() {
        String value = null;
        if(isLoaded())
        {
            value = mContentValues.getAsString(Columns.MIME_TYPE_SETTINGS);
        }
        return new MimeTypeSettings(value);
    }

    public synchronized int getFastPlaySegmentCount() {
        int count = 5;
        if(isLoaded())
        {
            count = mContentValues.getAsInteger(Columns.FASTPLAY_SEGMENTS_COUNT);
        }
        return count;
    }
	/**
	 * A stored 1 means enabled. Changing this through save() also reschedules DrmRefreshWorker.
	 */
	public synchronized boolean QADRMRefreshTimeEnabled() {
		boolean returnVal = false;
		if(isLoaded())
		{
			returnVal = mContentValues.getAsInteger(Columns.QA_10MIN_DRM_REFRESH).equals(1);
		}
		return returnVal;
	}

	public synchronized boolean getErrorAssetOnDRMFail() {
		boolean returnVal = false;
		if(isLoaded())
		{
			returnVal = mContentValues.getAsInteger(Columns.DRM_FAIL_ASSET).equals(1);
		}
		return returnVal;
	}

	/**
	 * Negative counts clamp to 0, which is also the default.
	 */
	public synchronized  ISettings setMaxPermittedSegmentErrors(int maxSegmentErrors) {
		if(maxSegmentErrors<0)maxSegmentErrors=0;
		mUpdateValues.put(Columns.SEGMENTS_MAX_ERRORS, maxSegmentErrors);
		return this;
	}
	/**
	 * The code is stored as given, with no range check; the default is 200.
	 */
	public synchronized ISettings setSegmentErrorHttpCode(int segmentErrorCode) {
		mUpdateValues.put(Columns.SEGMENT_ERROR_HTTP_CODE, segmentErrorCode);
		return this;
	}
	public synchronized int getSegmentErrorHttpCode(){
		int returnVal = 200;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.SEGMENT_ERROR_HTTP_CODE);
		}
		return returnVal;  
	}
	public synchronized  ISettings setMaxStorageAllowed(long maxStorage)
	{
		// Any negative size becomes -1, while resetMaxStorageAllowed stages 5120.
		if(maxStorage<0)maxStorage=-1;
		mUpdateValues.put(Columns.MAX_STORAGE, maxStorage);
		return this;
	}

	public synchronized  ISettings setBatteryThreshold(float batteryThreshold)
	{
		if(batteryThreshold < 0f)batteryThreshold=0f;
		if(batteryThreshold < 0.01)batteryThreshold=0f;
		// The fraction becomes a whole percentage by truncation, so 0.759f stores 75, and anything
		// below 0.01 stores 0.
		int threshold = (int)(batteryThreshold*100);
		mUpdateValues.put(Columns.BATTERY_THRESHOLD, threshold);
		return this;
	}
	
	public synchronized ISettings setCellularDataQuota(long aQuotaInMegabytes)
	{
		// Any negative quota becomes -1, and the default is 100.
		if(aQuotaInMegabytes < 0)aQuotaInMegabytes=-1;
		mUpdateValues.put(Columns.CELL_DATA_QUOTA, aQuotaInMegabytes);
		return this;
	}

	public synchronized ISettings resetCellularDataQuotaStart(){
		// Stages the current epoch second. When saved over a different stored start, this zeroes
		// cell_quota_used in the registry.
		mUpdateValues.put(Columns.CELL_QUOTA_START, new Date().getTime() / 1000);
		return this;
	}

	public synchronized ISettings setDestinationPath(String aPath)
	{
        // Path seen from the perspective of the database is at root, not at the cache location
        // this is so that paths are predictable for external API callers.

        // For absolute paths only, we flag the start of the string with a ! to indicate this.

        if(CommonUtil.Directory.isAbsolutePath(aPath))
        {
            aPath = "!" + aPath;
        }
		// The staged value keeps the ! marker for absolute paths, and getDestinationPath strips it
		// again on read.
		mUpdateValues.put(Columns.DESTINATION_PATH, aPath);
		return this;
	}

	public synchronized ISettings setHeadroom(long aHeadroom)
	{
		// Values below 500 are raised to 500, so 100 stages 500. getHeadroom enforces the same
		// floor on read.
		if (aHeadroom < 500) {
			//Default headroom is 1024.
			aHeadroom = 500;
		}
		mUpdateValues.put(Columns.HEADROOM, aHeadroom);
		return this;
	}


	public synchronized ISettings setProgressUpdateByTime(long aTime)
	{
		// Anything under 1000 ms becomes the 3000 ms default rather than 1000, so 500 stages 3000.
		if(aTime<1000)aTime = 3000;
		mUpdateValues.put(Columns.PROGRESS_UPDATE_TIME, aTime);
		return this;
	}

	
	public synchronized ISettings setProgressUpdateByPercent(int aPercent)
	{
		// Zero or negative percentages become 1.
		if(aPercent<=0)aPercent=1;
		mUpdateValues.put(Columns.PROGRESS_UPDATE_PERCENT, aPercent);
		return this;
	}

	public synchronized ISettings setProgressUpdatesPerSegment(int updateCount)
	{
		// Negative counts become 0. Because this column has no change bit, saving it writes the
		// value without a SETTING_CHANGED broadcast.
		if(updateCount < 0)updateCount = 0;
		mUpdateValues.put(Columns.PROGRESS_UPDATE_SEGMENT, updateCount);
		return this;
	}

	public synchronized ISettings setGlobalRequestHeaders(Bundle aHeaders) {
		// A null bundle, or one without keys, makes headersToJson return null, which is staged as
		// SQL null just as resetGlobalRequestHeaders does.
		mUpdateValues.put(Columns.GLOBAL_HTTP_HEADERS, headersToJson(aHeaders));
		return this;
	}

	public synchronized ISettings setHTTPSocketTimeout(int aTimeMillis){
		// Negative values fall back to 30000 ms, while 0 is kept as given.
		if(aTimeMillis < 0)aTimeMillis = 30000;
		mUpdateValues.put(Columns.HTTP_SOCKET_TIMEOUT, aTimeMillis);
		return this;
	}
	
	public synchronized ISettings setHTTPConnectionTimeout(int aTimeMillis){
		// Negative values fall back to 60000 ms, while 0 is kept as given.
		if(aTimeMillis < 0)aTimeMillis = 60000;
		mUpdateValues.put(Columns.HTTP_CONNECTION_TIMEOUT, aTimeMillis);
		return this;
	}

	public synchronized long getCellularDataQuotaStart() {
		// When unloaded, this falls back to the current time in epoch seconds, the same form
		// resetCellularDataQuotaStart stages.
		long returnVal = new Date().getTime() / 1000;
		if(isLoaded()){
			returnVal = mContentValues.getAsLong(Columns.CELL_QUOTA_START);
		}
		return returnVal;
	}
	
	public synchronized ISettings setCanAutoDeleteForSubscriptions(boolean aAutoDelete)
	{
		mUpdateValues.put(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE, aAutoDelete?1:0);
		return this;
	}
	public synchronized ISettings setMaxBitrateForSubscriptions(int aBitrate)
	{
		// For example, -20 stages -1, while 0 and positive bitrates are stored unchanged.
		if(aBitrate < 0)aBitrate=-1;		// -1 is no limit
		mUpdateValues.put(Columns.SUBSCRIPTIONS_MAX_BITRATE, aBitrate);
		return this;		
	}
	public synchronized ISettings setMaxAssetsForSubscriptions(int aMax)
	{
		// For example, 0 stages Integer.MAX_VALUE, while 12 is stored unchanged.
		if(aMax <= 0)aMax=Integer.MAX_VALUE;		// default max limit
		mUpdateValues.put(Columns.SUBSCRIPTIONS_MAX_EPISODES, aMax);
		return this;
	}

	public synchronized ISettings setAlwaysRequestPermission(boolean aValue)
	{
		mUpdateValues.put(Columns.ALWAYS_REQUEST_PERMISSION, aValue?1:0);
		return this;
	}

	public synchronized ISettings setMaxDownloadConnections(int aMax)
	{
		// The value is stored without clamping, and the default is 0.
		mUpdateValues.put(Columns.MAX_DOWNLOAD_CONNECTIONS, aMax);
		return this;
	}
	
	public synchronized boolean getCanAutoDeleteForSubscriptions()
	{
		boolean returnVal = true;
		if(isLoaded())
		{
			returnVal = mContentValues.getAsInteger(Columns.SUBSCRIPTIONS_CAN_AUTO_DELETE)==1;
		}
		return returnVal;
	}
	public synchronized int getMaxBitrateForSubscriptions()
	{
		int returnVal = -1;
		if(isLoaded())
		{
			returnVal = mContentValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_BITRATE);
		}
		return returnVal;
	}
	public synchronized int getMaxAssetsForSubscriptions()
	{
		int returnVal = Integer.MAX_VALUE;
		if(isLoaded())
		{
			returnVal = mContentValues.getAsInteger(Columns.SUBSCRIPTIONS_MAX_EPISODES);
		}
		return returnVal;
	}

	public synchronized int getDownloadThrottle(){
		int returnVal = 1;
		if(isLoaded()){
			returnVal =  mContentValues.getAsInteger(Columns.THROTTLE_DOWNLOAD);
		}
		return returnVal;
	}

	
	public synchronized ISettings setDownloadThrottle(int aThrottle){
		// Clamped to the range 1..100, so 0 becomes 1 and 250 becomes 100.
		if(aThrottle <= 0)aThrottle=1;
		if(aThrottle > 100)aThrottle=100;
		mUpdateValues.put(Columns.THROTTLE_DOWNLOAD, aThrottle);
		return this;
	}

    public synchronized boolean getRemoveNotificationOnPause(){
        // The fallback of true matches the default of 1 staged by resetRemoveNotificationOnPause.
        boolean returnVal = true;
        if(isLoaded()){
            returnVal =  mContentValues.getAsInteger(Columns.NOTIFICATION_ON_PAUSE)==1;
        }
        return returnVal;
    }


    public synchronized ISettings setRemoveNotificationOnPause(boolean remove){
        mUpdateValues.put(Columns.NOTIFICATION_ON_PAUSE, remove?1:0);
        return this;
    }


	public synchronized ISettings setAutomaticDrmLicenseRenewalEnabled(boolean aRenewEnabled) {
		mUpdateValues.put(Columns.AUTO_RENEW_DRM_LICENSE, aRenewEnabled?1:0);
		return this;
	}

	public synchronized ISettings setLanguagesSettings(LanguageSettings aLanguageSettings){
		// DBLanguageSettings converts the settings to the stored string, and changedFlags compares
		// that string with the stored one on save.
		DBLanguageSettings dbSettings = new DBLanguageSettings(aLanguageSettings);
		String dbString = dbSettings.getDbString();

		mUpdateValues.put(Columns.LANGUAGES_TO_DOWNLOAD, dbString);
		return this;
	}

    public synchronized ISettings setMimeTypeSettings(MimeTypeSettings aMimeTypeSettings)
    {
        String jsonString = "";

		// A null argument stages "", the same value resetMimeTypeSettings stages.
		if(aMimeTypeSettings != null) {
			jsonString = aMimeTypeSettings.toString();
		}

		mUpdateValues.put(Columns.MIME_TYPE_SETTINGS, jsonString);
        return this;
    }

    public synchronized ISettings setFastPlaySegmentCount(int aSegmentCount) {
        // Zero or negative counts become 1, whereas resetFastPlaySegmentCount stages the default
        // of 5.
        if (aSegmentCount <= 0)
            aSegmentCount = 1;
        mUpdateValues.put(Columns.FASTPLAY_SEGMENTS_COUNT, aSegmentCount);
        return this;
    }

	/**
	 * Returns the internal interface, so chained calls can continue with IInternalSettings
	 * methods.
	 */
	public synchronized IInternalSettings setQADRMRefreshEnabled(boolean aNewVal) {
		mUpdateValues.put(Columns.QA_10MIN_DRM_REFRESH, aNewVal?1:0);
		return this;
	}

	public synchronized ISettings setAuthenticationErrorAsExternalLock(boolean aExternalLock) {
		mUpdateValues.put(Columns.HTTP_401_EXTERNAL_LOCK, aExternalLock?1:0);
		return this;
	}

	public synchronized ISettings setErrorAssetOnDRMFail(boolean aExternalLock) {
		mUpdateValues.put(Columns.DRM_FAIL_ASSET, aExternalLock?1:0);
		return this;
	}

    public synchronized ISettings resetRemoveNotificationOnPause() {
        mUpdateValues.put(Columns.NOTIFICATION_ON_PAUSE, 1);
        return this;
    }

	public synchronized ISettings resetAutomaticDRMLicenseRenewalEnabled()
	{
		mUpdateValues.put(Columns.AUTO_RENEW_DRM_LICENSE, 1);
		return this;
	}

	public synchronized ISettings resetLanguagesSettings()
	{
        mUpdateValues.put(Columns.LANGUAGES_TO_DOWNLOAD, "");
        return this;
    }

    public synchronized ISettings resetMimeTypeSettings()
    {
        mUpdateValues.put(Columns.MIME_TYPE_SETTINGS, "");
        return this;
    }

    public synchronized IInternalSettings resetQADRMRefreshEnabled()
    {
        mUpdateValues.put(Columns.QA_10MIN_DRM_REFRESH, 0);
        return this;
    }

	/**
	 * Resets that go through a setter get that setter's clamping; those that put the value
	 * directly do not.
	 */
	public ISettings resetMaxPermittedSegmentErrors() {
		return setMaxPermittedSegmentErrors(0);
	}
	public ISettings resetSegmentErrorHttpCode() {
		return setSegmentErrorHttpCode(200);
	}


	public ISettings resetMaxStorageAllowed() {
		// This goes through the setter, whose clamping leaves 5120 unchanged.
		return setMaxStorageAllowed(5 * 1024L);
	}

	public ISettings resetBatteryThreshold() {
		return setBatteryThreshold(0.5f);
	}

	public ISettings resetCellularDataQuota() {
		return setCellularDataQuota(100);
	}

	public ISettings resetDestinationPath() {
		return setDestinationPath("/");
	}


	public ISettings resetHeadroom(){
		// 1024 is above the 500 floor, so setHeadroom stores it as given.
		return setHeadroom(1024);
	}

	public ISettings resetProgressUpdateByTime() {
		return setProgressUpdateByTime(3000);
	}

	public ISettings resetProgressUpdateByPercent() {
		return setProgressUpdateByPercent(1);
	}

	public ISettings resetProgressUpdatesPerSegment() {
		return setProgressUpdatesPerSegment(10);
	}

	public synchronized ISettings resetGlobalRequestHeaders() {
		mUpdateValues.putNull(Columns.GLOBAL_HTTP_HEADERS);
		return this;
	}

	public ISettings resetHTTPSocketTimeout(){
		return setHTTPSocketTimeout(30000);
	}

	public ISettings resetHTTPConnectionTimeout() {
		return setHTTPConnectionTimeout(60000);
	}

	public ISettings resetCanAutoDeleteForSubscriptions(){
		return setCanAutoDeleteForSubscriptions(true);
	}

	public ISettings resetMaxBitrateForSubscriptions(){
		return setMaxBitrateForSubscriptions(-1);
	}

	public ISettings resetMaxAssetsForSubscriptions(){
		// setMaxAssetsForSubscriptions keeps Integer.MAX_VALUE because it is positive.
		return setMaxAssetsForSubscriptions(Integer.MAX_VALUE);
	}

	public ISettings resetMaxDownloadConnections(){
		return setMaxDownloadConnections(0);
	}

	public synchronized ISettings resetAudioCodecsToDownload() {
		mUpdateValues.put(Columns.AUDIO_CODECS_TO_DOWNLOAD, "");
		return this;

	}

    public synchronized ISettings resetFastPlaySegmentCount() {
        mUpdateValues.put(Columns.FASTPLAY_SEGMENTS_COUNT, 5);
        return this;
    }

	public synchronized ISettings resetErrorAssetOnDRMFail() {
		mUpdateValues.put(Columns.DRM_FAIL_ASSET, 0);
		return this;
	}

	/** The stored integer of the column, or the default when not loaded or not set. */
	private synchronized int storedInt(String column, int defaultValue) {
		// A missing or null stored value also yields the default, so a row without
		// DRM_SECURITY_LEVEL reads as -1.
		if (isLoaded()) {
			Integer value = mContentValues.getAsInteger(column);
			if (value != null) {
				return value;
			}
		}
		return defaultValue;
	}

	/**
	 * Returns a new empty HashMap when unloaded or when the stored JSON is null or empty.
	 * Otherwise DrmPropertySettings decodes the JSON.
	 */
	public synchronized Map<String, String> getPlatformDRMProperties() {
		String json = isLoaded() ? mContentValues.getAsString(Columns.PLATFORM_DRM_PROPERTIES) : null;
		if (TextUtils.isEmpty(json)) {
			return new HashMap<>();
		}
		return new DrmPropertySettings(json).getProperties();
	}

	/** A null or empty map removes the properties. */
	public synchronized ISettings setPlatformDRMProperties(Map<String, String> properties) {
		if (properties == null || properties.isEmpty()) {
			mUpdateValues.putNull(Columns.PLATFORM_DRM_PROPERTIES);
		} else {
			// changedFlag compares the JSON text, so PLATFORM_DRM_PROPERTIES is set only when the
			// serialised text differs from what is stored.
			mUpdateValues.put(Columns.PLATFORM_DRM_PROPERTIES, new DrmPropertySettings(properties).toJson());
		}
		return this;
	}

	public synchronized ISettings resetPlatformDRMProperties() {
		mUpdateValues.putNull(Columns.PLATFORM_DRM_PROPERTIES);
		return this;
	}

	public synchronized int getDrmSecurityLevel() {
		return storedInt(Columns.DRM_SECURITY_LEVEL, -1);
	}

	public synchronized ISettings setDrmSecurityLevel(int level) {
		// The level is stored without validation, and -1 is the default that both the reset and
		// the getter use.
		mUpdateValues.put(Columns.DRM_SECURITY_LEVEL, level);
		return this;
	}

	public synchronized ISettings resetDrmSecurityLevel() {
		mUpdateValues.put(Columns.DRM_SECURITY_LEVEL, -1);
		return this;
	}

	public synchronized boolean getAutomaticDeleteEnabled() {
		return storedInt(Columns.AUTOMATIC_DELETE_ENABLED, 0) == 1;
	}

	public synchronized ISettings setAutomaticDeleteEnabled(boolean enabled) {
		mUpdateValues.put(Columns.AUTOMATIC_DELETE_ENABLED, enabled ? 1 : 0);
		return this;
	}

	public synchronized ISettings resetAutomaticDeleteEnabled() {
		mUpdateValues.put(Columns.AUTOMATIC_DELETE_ENABLED, 0);
		return this;
	}

	public synchronized int getAutomaticDeleteInterval() {
		return storedInt(Columns.AUTOMATIC_DELETE_INTERVAL, 3600);
	}

	public synchronized ISettings setAutomaticDeleteInterval(int seconds) {
		// The interval is in seconds and stored without validation. It shares the AUTOMATIC_DELETE
		// bit with the enabled column.
		mUpdateValues.put(Columns.AUTOMATIC_DELETE_INTERVAL, seconds);
		return this;
	}

	public synchronized ISettings resetAutomaticDeleteInterval() {
		mUpdateValues.put(Columns.AUTOMATIC_DELETE_INTERVAL, 3600);
		return this;
	}

	public synchronized boolean getResetOnContentSizeChange() {
		return storedInt(Columns.RESET_ON_CONTENT_SIZE_CHANGE, 0) == 1;
	}

	public synchronized ISettings setResetOnContentSizeChange(boolean reset) {
		// Stored as 1 or 0, and the getter reads any value other than 1 as false.
		mUpdateValues.put(Columns.RESET_ON_CONTENT_SIZE_CHANGE, reset ? 1 : 0);
		return this;
	}

	public synchronized ISettings resetResetOnContentSizeChange() {
		mUpdateValues.put(Columns.RESET_ON_CONTENT_SIZE_CHANGE, 0);
		return this;
	}

    public ISettings resetAll() {
        // Only stages the defaults; save() must follow to write and broadcast them.
        this.applyDefaults();
        return this;
    }
}
