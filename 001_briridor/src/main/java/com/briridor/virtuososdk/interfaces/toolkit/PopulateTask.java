package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.Settings;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * abstract class for asset and subscription populate tasks.
 */
abstract class PopulateTask extends Thread
{
    /**
     * String identifier of the asset or feed to parse.
     */
    protected final String assetId;

    /**
     * String that represents the asset metadata
     */
    protected final String metadata;

    /**
     * Optional observer that can be set to receive a callback on success or failure
     */
    protected final Assets.IPopulateObserver observer;

    /**
     * An optional codec or array of codecs which if set will dictate the codecs downloaded
     */
    protected final String codecs;

    /**
     * Optional video bitrate which if set determines the targeted download bitrate
     */
    protected final int videoBitrate;

    /**
     * Set if populate is used for download
     */
    protected final boolean forDownload;

    /**
     * Set if populate is used for fast play
     */
    protected final boolean forFastPlay;


    /**
     * The Assets object to use for populate tasks
     */
    protected Assets assets;

    /**
     * The Context to use for populate tasks.
     */
    protected Context context;
    /**
     * The content authority to use.
     */
    protected String authority;
    /**
     * The asset endpoint to use for assets, once the content prefix and authority have been prepended.
     */
    protected String contentEndpoint;
    /**
     * The content prefix to use.
     */
    protected String contentPrefix;

    /**
     * Construct the task
     * 
     * @param assetId an identifier String for the asset or feed, may be null
     * @param metadata a String with the metadata, may be null
     * @param videoBitrate the integer value of the desired bitrate
     * @param observer the observer or null
     * @param codecs an optional codec or null
     * @param forDownload is this populate task to result in a download
     * @param forFastPlay is this populate task to result in a fast play
     */
    protected PopulateTask(String assetId, String metadata, int videoBitrate, Assets.IPopulateObserver observer, String codecs, boolean forDownload, boolean forFastPlay) {
        this.assetId = assetId;
        this.metadata = metadata;
        this.videoBitrate = videoBitrate;
        this.observer = observer;
        this.codecs = codecs;
        this.forDownload = forDownload;
        this.forFastPlay = forFastPlay;
    }

    /**
     * Give the populate task the necessary items to do its job in the form of that which was owned by the Assets instance to which this task 
     * is bound.
     * 
     * @param assets the Assets instance
     * @param context the Context
     * @param authority the content authority
     * @param contentPrefix the content prefix
     * @param endpoint the asset content provider endpoint URI String, prepend the contentPrefix and authority to get the full URI
     */
    protected void configure(Assets assets, Context context, String authority, String contentPrefix, String endpoint) {
        // run() and the helper methods read context, authority and the content strings, so
        // configure must be called before the thread is started.
        this.assets = assets;
        this.context = context;
        this.authority = authority;
        this.contentPrefix = contentPrefix;
        this.contentEndpoint = endpoint;
    }

    /**
     * Execute the populate task.  This is called from run().
     *
     * @throws AssetCreationFailedException if there is an issue with creation
     */
    protected abstract void executePopulate() throws  AssetCreationFailedException;

    /**
     * Run the populate task, this is called as part of starting the thread.
     */
    public void run() {
        // Tracks whether the observer was told of the failure; when it stays false, a broadcast is
        // sent instead.
        boolean didInformBoolean = false;
        try
        {
            executePopulate();
        }
        catch (AssetCreationFailedException e)
        {
            // Only a partially created asset has rows to remove. Its segments are matched by
            // parentUuid and deleted before the file row with the same uuid. An exception in
            // either delete skips the rest and is only logged.
            if (e.isPartiallyCreated())
            {
                String partialAssetUuid = e.getAssetUuid();
                if (partialAssetUuid != null)
                {
                    try
                    {
                        ContentResolver resolver = context.getContentResolver();
                        int fragDel = resolver.delete(FileSegment.SegmentColumns.CONTENT_URI(authority), "parentUuid=?", new String[]{partialAssetUuid});
                        int fileDel = resolver.delete(File.FileColumns.CONTENT_URI(authority), "uuid=?", new String[]{ partialAssetUuid });
                        CnCLogger.Log.d("Cleaned up asset on creation error with uuid: " + partialAssetUuid + " deleted (frags/files) : " + fragDel + " / " + fileDel);
                    }
                    catch (Exception ee)
                    {
                        CnCLogger.Log.w("Could not clean up after asset creation failed for uuid: " + partialAssetUuid);
                    }
                }
                else
                {
                    CnCLogger.Log.w("Asset creation failed but uuid unavailable");
                }
            }
            // Inform the observer, or broadcast the failure if that is not possible
            try
            {
                didInformBoolean = false;
                // The observer is called only when assetId is non-null, with null meaning failure.
                // With no assetId the broadcast below is sent instead, carrying a null
                // notification_file.
                if (observer != null)
                {
                    if (assetId != null)
                    {
                        observer.populateComplete(null);
                        didInformBoolean = true;
                    }
                }
            }
            catch (Exception eee)
            {
                didInformBoolean = false;
                CnCLogger.Log.w("Did not inform observer succesfully when populate failed " + eee.getMessage());
            }
            if (!didInformBoolean)
            {
                Bundle b = new Bundle();
                b.putString("notification_file", assetId);
                CommonUtil.Broadcasts.sendBroadcast(this.authority + ".NOTIFICATION_MANIFEST_PARSE_FAILED", b, VirtuosoContentBox.ClientMessageReceiver.class);
            }
        }
        catch (Exception t)
        {
            // Any other exception gets a broader cleanup: every pending row that has no error and
            // no fragments yet, limited to this assetId when one is set.
            t.printStackTrace();
            CnCLogger.Log.e("exception in populate task: " + t);
            // The populate task failed badly, let's cleanup anything that was created.

            // First collect the pending items that have no fragments yet.
            ArrayList<Integer> deleteListIdsArray = new ArrayList<Integer>();
            ArrayList<String> deleteListAssetIdsArray = new ArrayList<String>();
            // With a null assetId the filter stays empty, so pending rows of every asset that
            // match the base condition are removed.
            String where = "";
            String[] whereArgs = null;
            if (assetId != null)
            {
                where = " AND assetId =?";
                whereArgs = new String[1];
                whereArgs[0] = assetId;
            }
            ContentResolver resolver = context.getContentResolver();
            Cursor c = null;
            try
            {
                // Row ids and asset ids are collected first and deleted only after the cursor is
                // closed. The ascending _id order fixes the order of deletes and broadcasts.
                c = resolver.query(Uri.parse(contentPrefix + authority + contentEndpoint), new String[]{"_id", "assetId"}, "pending=1 AND errorType = 0 AND hlsFragmentCount= 0" + where, whereArgs, "_id ASC");
                
                // A null cursor or a failed query leaves both lists empty, so nothing is deleted
                // and no per-asset broadcast is sent.
                if( c!= null)
                {
                    boolean more = c.moveToFirst();
                    int indexId = c.getColumnIndex("_id");
                    int assetIdIndex = c.getColumnIndex("assetId");
                    while( more )
                    {
                        deleteListIdsArray.add(c.getInt(indexId));
                        deleteListAssetIdsArray.add(c.getString(assetIdIndex));
                        more = c.moveToNext();
                    }
                }
                else
                {
                    CnCLogger.Log.e("Issue during recovery from failed asset populate.");
                }
            }
            catch (Exception ee)
            {
                CnCLogger.Log.e("Issue during recovery from failed asset populate.");
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
            
            // Now delete the collected rows
            for( int assetRowId : deleteListIdsArray )
            {
                // No catch covers these deletes, so a failing delete ends run() before the
                // observer or any broadcast is reached.
                resolver.delete(Uri.parse(contentPrefix + authority + contentEndpoint), "_id=" + assetRowId,null);
            }

            // Inform the observer, or broadcast the failure for each removed asset if that is not possible
            try
            {
                didInformBoolean = false;
                if (observer != null)
                {
                    if (assetId != null)
                    {
                        observer.populateComplete(null);
                        didInformBoolean = true;
                    }
                }
            }
            catch (Exception eee)
            {
                didInformBoolean = false;
                CnCLogger.Log.w("Did not inform observer succesfully when populate failed " + eee.getMessage());
            }
            if (!didInformBoolean)
            {
                // One broadcast is sent for each removed row's assetId. If no rows were removed,
                // no broadcast is sent at all.
                for( String id : deleteListAssetIdsArray )
                {
                    Bundle b = new Bundle();
                    b.putString("notification_file", id);
                    CommonUtil.Broadcasts.sendBroadcast(this.authority + ".NOTIFICATION_MANIFEST_PARSE_FAILED", b, VirtuosoContentBox.ClientMessageReceiver.class);
                }
            }
        }
    }

    /**
     * Convenience method to get the number of fast play segments we should retrieve
     * @return the number of segments to retrieve for fast play
     */
    protected int getFastPlaySegments() {
        // Read from Settings on every call, so a changed fast play segment count takes effect on
        // the next call.
        return Settings.getInstance(context, authority).getFastPlaySegmentCount();
    }

    /**
     * Create a download requested event and save it
     */
    protected void createDownloadRequestedEvent(IEngVAsset asset, int requestedVideoBitrate, int requestedAudioBitrate)
    {
        HashMap<String, String> data = new HashMap<String, String>();
        Settings settings = Settings.getInstance(context,authority);
        LanguageSettings languageSettings = settings.getLanguageSettings();
        IEngVEvent event =  InterfaceFactory.virtuosoEvent("download_requested");
        event.setCustom();
        event.setAssetId(asset.getAssetId());
        event.setAssetUuId(asset.getUuid());
        // An auto-created asset with an empty or null feedUuid counts as push. One with a feedUuid
        // counts as a subscription and also records that id.
        if( asset.autoCreated())
        {
            if( TextUtils.isEmpty(asset.feedUuid()))
            {
                data.put("asset_creation_reason", "push");
            }
            else
            {
                data.put("asset_creation_reason", "subscription");
                data.put("asset_subscription_id", asset.feedUuid());
            }
        }
        else
        {
            data.put("asset_creation_reason", "user");
        }

        // Any nonzero adSupport value counts as ads required, including values with no known
        // provider.
        data.put("ads_required", asset.adSupport() == 0 ? "NO" : "YES");
        String[] codecs = settings.getAudioCodecsToDownload();
        // A null or empty codec array is reported as "All". Otherwise the codecs are joined with
        // commas, e.g. "aac,ac-3".
        data.put("asset_audio_codecs", codecs != null && codecs.length > 0 ? TextUtils.join(",", codecs) : "All");
        data.put("asset_audio_languages", languageSettings.hasAudioLanguagesConfigured() ? TextUtils.join(",", languageSettings.getConfiguredAudioLanguages()) : "All");
        data.put("asset_cc_languages", languageSettings.hasCCLanguagesConfigured() ? TextUtils.join(",", languageSettings.getConfiguredCCLanguages()) : "All");
        if( asset instanceof IEngVSegmentedFile)
        {
            IEngVSegmentedFile segmentedAsset = (IEngVSegmentedFile) asset;

            // ad support: 0 = none, 1 = server side, 2 = client side resolved
            if( asset.adSupport() != 0)
            {
                if( asset.adSupport() == 1 )
                {
                    data.put("ads_provider", "Google-ServerAds");
                }
                else if( asset.adSupport() == 2)
                {
                    // The ad manager may return no resolver for this asset, in which case the
                    // provider is recorded as "Unknown".
                    IVirtuosoAdUrlResolver resolver = assets.getAdManager().adResolverForAsset(asset);
                    data.put("ads_provider", resolver != null ? resolver.getAdNetworkName() : "Unknown");
                }
                else
                {
                	data.put("ads_provider", "Unknown");
                }
            }
            if( segmentedAsset.isContentProtected())
            {
                if( segmentedAsset.contentProtectionUuid() != null)
                {
                    // The comparison is against the UUID string form and is case-sensitive, so a
                    // protection UUID stored in another case falls through to the unknown branch.
                    if( segmentedAsset.contentProtectionUuid().equals(UUIDS.WIDEVINE_UUID.toString()))
                    {
                        data.put("asset_protection_type", "Widevine");
                    }
                    else if( segmentedAsset.contentProtectionUuid().equals(UUIDS.CLEARKEY_UUID.toString()))
                    {
                        data.put("asset_protection_type", "Clearkey");
                    }
                    else if( segmentedAsset.contentProtectionUuid().equals(UUIDS.PLAYREADY_UUID.toString()))
                    {
                        data.put("asset_protection_type", "PlayReady");
                    }
                    else
                    {
                        data.put("asset_protection_type", "Uknown");
                    }
                }
                else
                {
                    data.put("asset_protection_type", "Unkown");
                }
            }
            else
            {
                data.put("asset_protection_type", "Passthrough");
            }

            // Requested bitrates are the caller's arguments, while selected bitrates come from the
            // asset after populate.
            data.put("asset_request_audio_bitrate", "" + requestedAudioBitrate);
            data.put("asset_request_video_bitrate", "" + requestedVideoBitrate);

            data.put("asset_selected_audio_bitrate", "" + segmentedAsset.getAudioBitRate());
            data.put("asset_selected_video_bitrate", "" + segmentedAsset.getBitRate());

            // Each segmented file type maps to one asset_type label. Any other value gives
            // "Unknown", and the bitrates set above are kept.
            switch (segmentedAsset.segmentedFileType())
            {
                case 8:
                {
                    data.put("asset_type", "DASH");
                    break;
                }
                case 6:
                {
                    data.put("asset_type", "HLS");
                    // This overwrites the selected audio bitrate put earlier, so HLS always
                    // reports -1 here.
                    data.put("asset_selected_audio_bitrate", "-1");
                    break;
                }
                case 7:
                {
                    data.put("asset_type", "HSS");
                    break;
                }
                default:
                {
                    data.put("asset_type", "Unknown");
                    break;
                }
            }
        }
        else
        {
            // A non-segmented asset always reports requested bitrates of 0 and selected bitrates
            // of -1.
            data.put("asset_protection_type", "Passtrough");
            data.put("asset_request_audio_bitrate", "" + 0);
            data.put("asset_request_video_bitrate", "" + 0);

            data.put("asset_selected_audio_bitrate", "" + -1);
            data.put("asset_selected_video_bitrate", "" + -1);

            data.put("asset_type", "NonSegmented");
        }

        // Long.MAX_VALUE stands for no expiry and is reported as "-1". Any other value is written
        // as its decimal string.
        data.put("asset_expiryAfterDownload", asset.getEad() != Long.MAX_VALUE ? "" +  asset.getEad() : "-1");
        data.put("asset_expiryAfterPlay", asset.getEap() != Long.MAX_VALUE ? "" +  asset.getEap() : "-1");
        if( asset.getEndWindow() != Long.MAX_VALUE)
        {
            // Only a set end window is recorded, divided by 1000.0 into a decimal string, e.g.
            // 90000 becomes "90.0".
            data.put("asset_expiry_date", "" + asset.getEndWindow()/1000.0);
        }
        // All entries must be in the map before save, since the event is stored with whatever data
        // is set at that point.
        event.setData(data);
        event.save(context,authority);
    }

}
