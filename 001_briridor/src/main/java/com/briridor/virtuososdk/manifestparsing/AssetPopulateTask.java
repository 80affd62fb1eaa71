/*
 * Abstract base for tasks that fill a segmented asset from its manifest, with subclasses doing the
 * parsing in executePopulate. The constructor fixes the request values, and configure supplies the
 * services and observers that populateAsset, populateObserver and createDownloadRequestedEvent
 * read, so configure must run before any of them. populateAsset turns every exception from
 * executePopulate into a false result and, in that case, marks the asset and sends a cancel-parse
 * change notification. populateObserver passes parse callbacks to the download-start and parser
 * observers, storing the permission result that getPermissionResult returns.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;

abstract class AssetPopulateTask {

    /**
     * Request parameters, handed to signalDownloadReady and read when building the
     * download-requested event.
     */
    protected final AssetParams assetParams;
    protected final boolean forDownload;
    protected final boolean forFastPlay;
    protected DownloadStartObserver downloadStartObserver;
    protected final int videoBitrate;
    protected final int audioBitrate;
    protected final String codecs;
    protected final String metadata;


    /**
     * Set only in initialSegmentsAdded, so it stays null until the initial segments are reported
     * or if the download-start observer throws.
     */
    protected PermissionResult permissionResult = null;
    /**
     * This field and those below stay null until configure runs.
     */
    protected IEngVAdParserManager adsManager;
    protected Context context;
    protected String authority;
    protected IInternalSettings settings;
    protected IInternalAssetManager assetManager;
    protected String contentPrefix;
    protected String contentEndpoint;
    protected IEngVSegmentedFile asset;
    protected IManifestParserObserver parserObserver;


    /**
     * Stores only the request values; the asset must not be null, or populateAsset throws.
     */
    protected AssetPopulateTask(@NonNull IEngVSegmentedFile aAsset, AssetParams params, @Nullable String aMetadata,  int aVideoBitrate, int aAudioBitrate, String codecs, boolean forDownload, boolean forFastPlay) {
        this.assetParams = params;
        this.asset = aAsset;
        this.videoBitrate = aVideoBitrate;
        this.audioBitrate = aAudioBitrate;
        this.codecs = codecs;
        this.forDownload = forDownload;
        this.forFastPlay = forFastPlay;
        this.metadata = aMetadata;
    }
    
    protected void configure(IEngVAdParserManager adsManager, Context context, String authority, IInternalSettings settings, IInternalAssetManager aAssetManager, String assetPrefix, String endpoint, DownloadStartObserver downloadStartObserver, IManifestParserObserver parserObserver) {
        this.adsManager = adsManager;
        this.context = context;
        this.authority = authority;
        this.settings = settings;
        this.assetManager = aAssetManager;
        this.contentPrefix = assetPrefix;
        this.contentEndpoint = endpoint;
        this.downloadStartObserver = downloadStartObserver;
        this.parserObserver = parserObserver;
    }

    /**
     * Returning normally counts as success; throwing AssetCreationFailedException is the expected
     * failure, logged without a stack trace.
     */
    protected abstract void executePopulate() throws AssetCreationFailedException;

    /**
	 * Attempt to populate the {@link IAsset}.
	 * @return true if operation was successful, false otherwise.
	 * @throws IllegalArgumentException if no asset is available.
	 */
	public boolean populateAsset() {
		// Checked outside the try, so this exception reaches the caller instead of becoming a
		// false result.
		if (asset == null) {
			CnCLogger.Log.e("Populate task started with null asset");
			throw new IllegalArgumentException("Asset unavailable for population");
		}

		boolean success = false;
		try {
            executePopulate();
            success = true;
        } catch (Exception e) {
            // Only unexpected exception types print a stack trace; both kinds then take the same
            // cleanup path.
            if (!(e instanceof AssetCreationFailedException)) {
                CnCLogger.Log.e("Unmanaged exception in populate task: " + e);
                e.printStackTrace();
            }
			try {
				// Read before the status change so the debug log below can name the asset.
				final String uuid = ((IIdentifier) asset).getUuid();
                // Only a status of -1 or lower is rewritten and stored; any other status is left
                // as it was.
                if(((IAsset)asset).getDownloadStatus()<=-1) {
                    // mark the failed asset as parse-cancelled
                    ((IEngVAsset) asset).setDownloadStatus(21);
                    assetManager.updateFromParser(asset);
                }
				// notify the download queue that parsing was cancelled
				Uri contentUri = Uri.parse("content://" + authority + "/dq/cancelparse");
			    // Sent whether or not the status was changed, on the authority given to configure.
			    context.getContentResolver().notifyChange(contentUri, null);
				if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
					CnCLogger.Log.d("Cleaned up asset on creation error with uuid: " + uuid);
			} catch (Exception ex) {
				// A cleanup failure is logged and swallowed, so populateAsset still returns false
				// instead of throwing.
				CnCLogger.Log.w("Could not clean up after asset creation failed for uuid: " + ((IIdentifier) asset).getUuid() + " : " + ex.getMessage());
			}
		}

		return success;
	}

	/**
	 * Answer the result of the permission check operation.
	 * @return the permission result or null if none has been reported.
	 */
	public PermissionResult getPermissionResult() {
		return permissionResult;
	}
	
	/**
	 * Generic support for parser
	 */
	
	protected IEngVSegmentedFile.IPopulateObserver populateObserver = new IEngVSegmentedFile.IPopulateObserver() {
		@Override
		public void initialSegmentsAdded() {
			if(downloadStartObserver != null) {
				try {
					// An exception here is only logged, leaving permissionResult at its earlier
					// value.
					permissionResult = downloadStartObserver.signalDownloadReady(asset, assetParams);
				}catch(Exception e) {
					CnCLogger.Log.w("Issue in download start observer " + e.getMessage());
				}
			}
		}
		
		@Override
		public String addingSegment(ISegment segment) {
			// Stays null when no parser observer is set; otherwise it is the cache file extension
			// the observer returns for this segment.
			String cache_filext = null;
			if(parserObserver!=null)
				cache_filext = parserObserver.didParseSegment(asset, segment);
			
			return cache_filext;
		}

		@Override
		public boolean manifestObserverRegistered() {
			return parserObserver!=null;
		}
	};
	
	/**
	 * Reads the current setting on each call, so settings must already be set by configure.
	 */
	protected int getFastPlaySegments() {
		return settings.getFastPlaySegmentCount();
	}
	
	/**
	 * Builds a key/value map describing the request and returns the result of saving it as a
	 * download_requested event. For example, an auto-created asset with an empty feed UUID is
	 * recorded as "push", one with a feed UUID as "subscription" plus the asset's own feed UUID,
	 * and a non-auto-created one as "user".
	 */
	protected boolean createDownloadRequestedEvent(IEngVAsset asset, AssetParams params) {
		HashMap<String, String> data = new HashMap<>();
		LanguageSettings langSettings = settings.getLanguageSettings();
        IEngVEvent dload_requested = InterfaceFactory.virtuosoEvent("download_requested");
        dload_requested.setCustom();
        dload_requested.setAssetId(asset.getAssetId());
        dload_requested.setAssetUuId(asset.getUuid());
        if(params.isAutoCreated()) {
        	if(TextUtils.isEmpty(params.getFeedUuid())) {
        		data.put("asset_creation_reason", "push");        		
        	}else {
        		data.put("asset_creation_reason", "subscription");
        		data.put("asset_subscription_id", asset.feedUuid());
        	}
        }else {
        	data.put("asset_creation_reason", "user");
        }
        // Any adSupport value other than 0 counts as requiring ads.
        data.put("ads_required", asset.adSupport() == 0 ? "NO" : "YES");
        
        String[] dload_codecs = settings.getAudioCodecsToDownload();
        // For example, codecs {"aac","ac-3"} give "aac,ac-3"; a null or empty array gives "All".
        // The language entries follow the same rule.
        data.put("asset_audio_codecs", (dload_codecs != null && dload_codecs.length > 0) ? TextUtils.join(",", dload_codecs) : "All");
        data.put("asset_audio_languages", langSettings.hasAudioLanguagesConfigured() ? TextUtils.join(",", langSettings.getConfiguredAudioLanguages()) : "All");
        data.put("asset_cc_languages", langSettings.hasCCLanguagesConfigured() ? TextUtils.join(",", langSettings.getConfiguredCCLanguages()) : "All");
        
        // Only segmented files get ad provider, protection, bitrate and stream type details; other
        // assets get fixed defaults.
        if(asset instanceof IEngVSegmentedFile) {
        	ISegmentedAsset sa = ((ISegmentedAsset)asset);
        	
        	// Figure out the ads provider
        	if(asset.adSupport() != 0) {
            	if(asset.adSupport() == 1) {
            		data.put("ads_provider", "Google-ServerAds");
            	}else if(asset.adSupport() == 2) {
                    // For adSupport 2 the provider name comes from the resolver the ads manager
                    // returns for this asset, or "Unknown" if there is none.
                    IVirtuosoAdUrlResolver resolver = adsManager.adResolverForAsset(asset);
                    data.put("ads_provider", resolver!=null ? resolver.getAdNetworkName(): "Unknown");
            	}else {
            		data.put("ads_provider", "Unknown");
            	}
        	}
        	
        	// Figure out the protection type
        	if(sa.isContentProtected()) {
        		// Compares the protection UUID's string form with each known DRM UUID; a protected
        		// asset with no UUID is reported as "Passthrough".
        		if(sa.contentProtectionUuid()!=null) {
        			if(sa.contentProtectionUuid().equals(UUIDS.WIDEVINE_UUID.toString())) {
        				data.put("asset_protection_type", "Widevine");
        			}else if(sa.contentProtectionUuid().equals(UUIDS.CLEARKEY_UUID.toString())) {
        				data.put("asset_protection_type", "Clearkey");
        			}else if(sa.contentProtectionUuid().equals(UUIDS.PLAYREADY_UUID.toString())) {
        				data.put("asset_protection_type", "PlayReady");
        			}else {
        				data.put("asset_protection_type", "Uknown");
        			}
        		}else {
        			data.put("asset_protection_type", "Passthrough");
        		}
        	}else {
        		data.put("asset_protection_type", "Passthrough");
        	}
        	
        	// Requested values come from the parameters, selected values from the asset after
        	// parsing.
        	data.put("asset_request_audio_bitrate", "" + params.getDesiredAudioBitrate());
        	data.put("asset_request_video_bitrate", "" + params.getDesiredVideoBitrate());
        	data.put("asset_selected_audio_bitrate", "" + sa.getAudioBitRate());
        	data.put("asset_selected_video_bitrate", "" + sa.getBitRate());        	
        	// segmented file types: 6 = HLS, 7 = HSS, 8 = DASH
        	switch(sa.segmentedFileType()) {
        		case 6:
        			data.put("asset_type", "HLS");
        			data.put("asset_selected_audio_bitrate", "" + sa.getBitRate());
        			break;
        		case 7:
        			data.put("asset_type", "HSS");        			
        			break;
        		case 8:
        			data.put("asset_type", "DASH");
        			break;
        		default:
        			data.put("asset_type", "Unknown");
        			break;
        	}
        }else {
            data.put("asset_protection_type", "Passtrough");
            data.put("asset_request_audio_bitrate", "0");
            data.put("asset_request_video_bitrate", "0");
            data.put("asset_selected_audio_bitrate", "-1");
            data.put("asset_selected_video_bitrate", "-1");
            data.put("asset_type", "NonSegmented");
        }

        // Long.MAX_VALUE means no limit and is written as "-1", while for the end window it leaves
        // out the expiry date key entirely.
        data.put("asset_expiryAfterDownload", (asset.getEad() != Long.MAX_VALUE) ? ""+asset.getEad() : "-1");
        data.put("asset_expiryAfterPlay", (asset.getEap() != Long.MAX_VALUE) ? ""+asset.getEap() : "-1");
        if(asset.getEndWindow()!=Long.MAX_VALUE)
        	data.put("asset_expiryDate", "" + asset.getEndWindow());
        dload_requested.setData(data);
        return dload_requested.save(context, authority);
	}

}
