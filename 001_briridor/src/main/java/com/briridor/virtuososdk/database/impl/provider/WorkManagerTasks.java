package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;

public final class WorkManagerTasks
{
    /**
     * Private, so the class is used only through its static members.
     */
    private WorkManagerTasks()
    {
    }

    /**
     * Each builder takes any Context and uses its application context's package name, so an
     * activity and the application give the same URI; a new Uri is parsed on every call.
     */
    public static final Uri EXPIRY_CONTENT_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/expiry");
    }

    public static final Uri DRM_CONTENT_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/drm");
    }

    public static final Uri AD_RESCHEDULE_CONTENT_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/ad_resched");
    }

    public static final Uri AD_PROCESS_CONTENT_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/ad_process");
    }

    /**
     * Sent with run_now to try the end-permission request at once; without that key the request is
     * only scheduled.
     */
    public static final Uri DOWNLOAD_END_PERMISSION_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/download_end_request");
    }

    public static final Uri DOWNLOAD_REMOVED_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/download_removed_request");
    }

    public static final Uri ASSETS_VIEWED_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/assets_viewed_request");
    }

    /**
     * Schedules the end-permission, removed and viewed requests together.
     */
    public static final Uri ALL_BACKGROUND_REQUESTS_URI(Context context)
    {
        final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
        return Uri.parse("content://" + authority + "/background_request");
    }

	/**
	 * Pairs with sync_interval: a negative value runs the sync directly and then needs force,
	 * remind and lockheld.
	 */
	public static final Uri BACKPLANE_SYNC_URI(Context context)
	{
		final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
		return Uri.parse("content://" + authority + "/backplane_sync");
	}

 	/**
 	 * Needs both lock and hash: lock true takes the external lock, and false releases it.
 	 */
 	public static final Uri SYNC_LOCKER_URI(Context context)
	{
		final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
		return Uri.parse("content://" + authority + "/sync_lock");
	}

	/**
	 * Sent with asset_id to refresh one asset's ads, or with no values to refresh every asset.
	 */
	public static final Uri AD_REFRESH_CONTENT_URI(Context context)
	{
		final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
		return Uri.parse("content://" + authority + "/ad_refresh");
	}

	public static final Uri PLAYLIST_PROCESS_URI(Context context)
	{
		final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
		return Uri.parse("content://" + authority + "/playlist_process");
	}

	public static final Uri SUBSCRIPTIONS_SEED_URI(Context context)
	{
		final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
		return Uri.parse("content://" + authority + "/subscriptions_seed");
	}

	public static final Uri SUBSCRIPTIONS_SYNC_URI(Context context)
	{
		final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
		return Uri.parse("content://" + authority + "/subscriptions_sync");
	}

	public static final Uri SUBSCRIPTIONS_SCAN_QUEUE_URI(Context context)
	{
		final String authority = context.getApplicationContext().getPackageName() + ".VirtuosoWorkManager";
		return Uri.parse("content://" + authority + "/subscriptions_scan");
	}

    /**
     * Only the presence of run_now is checked, never its value.
     */
    public static final String RUN_NOW_KEY = "run_now";
    public static final String DRM_REFRESH_UUID = "uuid";
    /**
     * Read as an Integer by the ad refresh and ad process tasks.
     */
    public static final String PROCESS_ASSET_ID = "asset_id";
	/**
	 * Read as a Long; when the key is absent, the interval is 3600.
	 */
	public static final String SYNC_INTERVAL = "sync_interval";
	public static final String SYNC_FORCE = "force";
	public static final String SYNC_REMINDER = "remind";
	public static final String SYNC_LOCK_HELD = "lockheld";
 	public static final String SYNC_LOCK = "lock";
	/**
	 * Passed as a String to both taking and releasing the external sync lock.
	 */
	public static final String LOCK_HASH = "hash";
 }
