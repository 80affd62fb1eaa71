/*
 * Fills a segmented asset from its manifest through the subclass's executePopulate, and records a
 * download-requested analytics event for it. A caller builds the task with the asset, bitrates and
 * flags, then calls configure before populateAsset, because the failure path, populateObserver and
 * createDownloadRequestedEvent all read the collaborators that configure stores. During
 * population, populateObserver forwards callbacks to the download-start and manifest-parser
 * observers and keeps the returned permission result. On failure, an asset whose status is -1 or
 * lower is set to 21 and saved, and a cancel-parse change is sent through the content resolver.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.common.data.events.serialized.DownloadRequestedEventData;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdParserManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.client.LanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Base task that populates a segmented asset.
 */
abstract class PopulateTask {

	/**
	 * Not final, and no check happens at construction, so a null asset is only caught when
	 * populateAsset runs.
	 */
	protected IEngVSegmentedFile asset;
	protected final AssetParams assetParams;
	protected final boolean forDownload;
	protected final boolean forFastPlay;
	protected final String metadata;
	protected final long videoBitrate;
	protected final long audioBitrate;
	/**
	 * Connection and environment fields stay null until configure runs; subclasses read them
	 * during executePopulate.
	 */
	protected String contentPrefix;
	protected String contentEndpoint;
	protected IEngVAdParserManager adsManager;
	protected Context context;
	protected String authority;
	protected IInternalSettings settings;
	protected IInternalAssetManager assetManager;
	protected DownloadStartObserver downloadStartObserver;
	protected IManifestParserObserver parserObserver;


	protected PopulateTask(@NonNull IEngVSegmentedFile asset, AssetParams params, @Nullable String metadataJson, long videoBitrate, long audioBitrate, boolean forDownload, boolean forFastPlay) {
		this.asset = asset;
		this.assetParams = params;
		this.videoBitrate = videoBitrate;
		this.audioBitrate = audioBitrate;
		this.forDownload = forDownload;
		this.forFastPlay = forFastPlay;
		this.metadata = metadataJson;
	}

	/**
	 * Must run before populateAsset or createDownloadRequestedEvent, which dereference settings,
	 * assetManager, context and adsManager without null checks.
	 */
	protected void configure(
			IEngVAdParserManager adsManager, 
			Context context, 
			String authority,
			IInternalSettings settings, 
			IInternalAssetManager assetManager,
			String contentPrefix,
			String contentEndpoint,
			DownloadStartObserver downloadStartObserver,
            IManifestParserObserver manifestParserObserver)
	{
		this.adsManager = adsManager;
		this.context = context;
		this.authority = authority;
		this.settings = settings;
		this.assetManager = assetManager;
		this.contentPrefix = contentPrefix;
		this.contentEndpoint = contentEndpoint;
		this.downloadStartObserver = downloadStartObserver;
		this.parserObserver = manifestParserObserver;
	}

	/**
	 * Returns true only when executePopulate completes. Any exception is caught, cleaned up and
	 * turned into false. A null asset is the one case that throws, with IllegalArgumentException,
	 * instead of returning false.
	 */
	public boolean populateAsset() {

		boolean ok = false;
		if (asset != null)
		{
			try {
				executePopulate();
				ok = true;
			} catch(Exception e) {
				// clean up and punt the asset
				if (!(e instanceof AssetCreationFailedException)) {
					// AssetCreationFailedException counts as an expected failure and is not logged
					// here; any other exception is logged as an error with its stack trace.
					Logger.e("Unmanaged exception in populate task: " + e, new Object[0]);
					e.printStackTrace();
				}
				// Cleanup has its own try, so a failure here only logs a warning and populateAsset
				// still returns false.
				try
				{
					String uuid = ((ISegmentedAsset)asset).getUuid();
					// Only a status of -1 or lower is replaced and saved through updateFromParser;
					// a status of 0 or more, set during the partial parse, is kept.
					if (((ISegmentedAsset)asset).getDownloadStatus() <= -1) {
						((IEngVAsset)asset).setDownloadStatus(21);
						assetManager.updateFromParser(asset);
					}
					// notify the content provider that the parse was cancelled
					Uri notifyUri = Uri.parse("content://" + authority + "/dq/cancelparse");
					context.getContentResolver().notifyChange(notifyUri, null);
					if (Logger.shouldLog(3))
						Logger.d("Cleaned up asset on creation error with uuid: " + uuid, new Object[0]);
				}
				catch(Exception ex)
				{
					// Reads the uuid again because the local from the try block is out of scope in
					// this catch.
					Logger.w("Could not clean up after asset creation failed for uuid: " + ((ISegmentedAsset)asset).getUuid() + " : " + ex.getMessage(), new Object[0]);
				}
			}
		}
		else
		{
			Logger.e("Populate task started with null asset", new Object[0]);
			throw new IllegalArgumentException("Asset unavailable for population");
		}
		return ok;
	}

	abstract protected void executePopulate() throws AssetCreationFailedException;

	/**
	 * Stays null until initialSegmentsAdded runs with a download-start observer that returns
	 * normally; it also stays null if that observer throws.
	 */
	protected PermissionResult permissionResult = null;
	public PermissionResult getPermissionResult() {
		return permissionResult;
	}


	/**
	 * Reads the task's fields when each callback runs rather than when it is created, so observers
	 * passed to configure after construction are still seen.
	 */
	IEngVSegmentedFile.IPopulateObserver populateObserver = new IEngVSegmentedFile.IPopulateObserver() {
		@Override
		public void initialSegmentsAdded() {
			if (downloadStartObserver != null)
			{
				try
				{
					// An exception from the observer is logged and dropped, so population
					// continues.
					permissionResult = downloadStartObserver.signalDownloadReady(asset, assetParams);
				}
				catch(Exception e)
				{
					Logger.w("Issue in download start observer " + e.getMessage(), new Object[0]);
				}
			}
		}

		@Override
		public String addingSegment(ISegment newSegment) {
			// Null is returned when no parser observer is set; manifestObserverRegistered lets the
			// caller tell that case apart.
			String segmentKeyApi = null;
			if (parserObserver != null)
				segmentKeyApi = parserObserver.didParseSegment(asset, newSegment);
			return segmentKeyApi;
		}

		@Override
		public boolean manifestObserverRegistered() {
			return (parserObserver != null);
		}
	};


	protected int getFastPlaySegments() {
		// Needs settings from configure; otherwise this throws NullPointerException.
		return settings.getFastPlaySegmentCount();
	}


	/**
	 * Always returns true. Fields keep their defaults for an asset that is not an
	 * IEngVSegmentedFile, and are filled in from the segmented file otherwise.
	 */
	protected boolean createDownloadRequestedEvent(IEngVAsset asset, AssetParams assetParams, boolean isAdaptive) {
		LanguageSettings langSettings = settings.getLanguageSettings();
		String[] codecsToDownload = settings.getAudioCodecsToDownload();

		// Lang Fields
		String langAudioFilter = "All";
		String ccAudioFilter = "All";
		String codecAudioFilter = "All";

		// Ad support
		Boolean adSupport = (asset.adSupport() == 0) ? false : true;
		// Any nonzero adSupport gives adSupport true, but the provider is only resolved in the
		// segmented branch below.
		IEventRepository.AdsProvider adsProvider = IEventRepository.AdsProvider.UNKNOWN;

		// Codec names are comma-joined, e.g. {"aac","ac3"} becomes "aac,ac3"; a null or empty
		// array keeps "All".
		if (codecsToDownload != null && codecsToDownload.length > 0) {
			codecAudioFilter = TextUtils.join(",", codecsToDownload);
		}
		// Handle the audio language pattern
		if (langSettings.hasAudioLanguagesConfigured()) {
			langAudioFilter = TextUtils.join(",", langSettings.getConfiguredAudioLanguages());
		}
		// Handle the subtitle language pattern
		if (langSettings.hasCCLanguagesConfigured()) {
			ccAudioFilter = TextUtils.join(",", langSettings.getConfiguredCCLanguages());
		}

		IEventRepository.AssetCreateReason reason = IEventRepository.AssetCreateReason.USER;
		// The sentinel -1 for expiry and earliest playback, and Long.MAX_VALUE for the end window,
		// become null in the event.
		Long expire = (asset.getEad() != -1L) ? asset.getEad() : null;
		Long earliestPlayback = (asset.getEap() != -1L) ? asset.getEap() : null;
		Long playback = (asset.getEndWindow() != Long.MAX_VALUE) ? asset.getEndWindow() : null;
		String url = "";
		IEventRepository.AssetProtectionType protectionType = IEventRepository.AssetProtectionType.PASSTHROUGH;
		Long desiredAudioBitrate = null;
		// The desired video bitrate defaults to 0, while the desired audio bitrate defaults to
		// null for non-segmented assets.
		Long desiredVideoBitrate = 0L;
		Long actualAudioBitrate = null;
		Long actualVideoBitrate = null;
		IEventRepository.AssetType assetType = IEventRepository.AssetType.NON_SEGMENTED;
		IEventRepository.AssetSelectedVideoBitrateSelectionType selectedVideoBitrateSelectionType = IEventRepository.AssetSelectedVideoBitrateSelectionType.PEAK;
		String resolutionFilter = null;
		String contentResolution = "";
		Boolean fastPlay = assetParams.supportsFastPlay();

		// The reason is PLAYLIST only when the asset was auto-created and has a non-empty playlist
		// name.
		if (assetParams.isAutoCreated() && !TextUtils.isEmpty(assetParams.getPlaylistName())) {
			reason = IEventRepository.AssetCreateReason.PLAYLIST;
		}


		if (asset instanceof IEngVSegmentedFile) {
			IEngVSegmentedFile segmentedAsset = ((IEngVSegmentedFile)asset);
			url = segmentedAsset.getAssetURL();

			// Value 1 maps straight to the server-side provider. Value 2 maps to the client-side
			// provider only when adsManager returns a resolver for the asset. Any other value
			// stays UNKNOWN.
			if (asset.adSupport() != 0) {
				if (asset.adSupport() == 1) {
					adsProvider = IEventRepository.AdsProvider.GOOGLE_SERVER_SIDE;
				} else if (asset.adSupport() == 2) {

					if (adsManager.adResolverForAsset(asset) != null) {
						adsProvider = IEventRepository.AdsProvider.GOOGLE_CLIENT_SIDE;
					} else {
						adsProvider = IEventRepository.AdsProvider.UNKNOWN;
					}
				} else {
					adsProvider = IEventRepository.AdsProvider.UNKNOWN;
				}
			}


			// The protection uuid is matched as a string against the known UUIDS constants; a
			// protected asset whose uuid matches none of them is reported as UNKNOWN.
			if (segmentedAsset.isContentProtected() && segmentedAsset.contentProtectionUuid() != null) {
				if (segmentedAsset.contentProtectionUuid().equals(UUIDS.WIDEVINE_UUID.toString())) {
					protectionType = IEventRepository.AssetProtectionType.WIDEVINE;
				} else if (segmentedAsset.contentProtectionUuid().equals(UUIDS.CLEARKEY_UUID.toString())) {
					protectionType = IEventRepository.AssetProtectionType.CLEARKEY;
				} else if (segmentedAsset.contentProtectionUuid().equals(UUIDS.PLAYREADY_UUID.toString())) {
					protectionType = IEventRepository.AssetProtectionType.PLAYREADY;
				} else {
					protectionType = IEventRepository.AssetProtectionType.UNKNOWN;
				}
			}

			desiredAudioBitrate = assetParams.getDesiredAudioBitrate();
			desiredVideoBitrate = assetParams.getDesiredVideoBitrate();

			actualAudioBitrate = segmentedAsset.getAudioBitRate();
			// getBitRate is widened to long and Integer.MAX_VALUE is treated as unset, so
			// 2147483647 becomes null.
			actualVideoBitrate = (long) segmentedAsset.getBitRate();
			if (actualVideoBitrate == Integer.MAX_VALUE) {
				actualVideoBitrate = null;
			}

			// Resolution filter
			if (assetParams.getResolutionFilters() != null && assetParams.getResolutionFilters().size() > 0) {
				// Filters are comma-joined without a trailing separator, e.g. ["720p","1080p"]
				// becomes "720p,1080p".
				StringBuffer rf = new StringBuffer();
				for (String filter : assetParams.getResolutionFilters()) {
					if (rf.length() > 0) {
						rf.append(',');
					}
					rf.append(filter);
				}
				resolutionFilter = rf.toString();
			}


			contentResolution = segmentedAsset.getResolution();
			// A null or empty resolution is reported as "unknown".
			if (TextUtils.isEmpty(contentResolution)) {
				contentResolution = "unknown";
			}

			// File type codes 6, 7 and 8 map to HLS, HSS and DASH, and any other code maps to
			// UNKNOWN. Only HLS clears both audio bitrates, and it picks AVERAGE selection when
			// adaptive and PEAK when not.
			switch (segmentedAsset.segmentedFileType()) {
				case 6:
					assetType = IEventRepository.AssetType.HLS;
					// HLS reports neither desired nor actual audio bitrate here
					actualAudioBitrate = null;
					desiredAudioBitrate = null;
					if (isAdaptive) {
						selectedVideoBitrateSelectionType = IEventRepository.AssetSelectedVideoBitrateSelectionType.AVERAGE;
					} else {
						selectedVideoBitrateSelectionType = IEventRepository.AssetSelectedVideoBitrateSelectionType.PEAK;
					}
					break;
				case 7:
					assetType = IEventRepository.AssetType.HSS;
					break;
				case 8:
					assetType = IEventRepository.AssetType.DASH;
					break;
				default:
					assetType = IEventRepository.AssetType.UNKNOWN;

			}
		}

		DownloadRequestedEventData data =
				new DownloadRequestedEventData(
						adSupport,
						adsProvider,
						langAudioFilter,
						codecAudioFilter,
						ccAudioFilter,
						reason,
						playback,
						expire,
						earliestPlayback,
						url,
						protectionType,
						desiredAudioBitrate,
						desiredVideoBitrate,
						actualAudioBitrate,
						actualVideoBitrate,
						selectedVideoBitrateSelectionType,
						assetType,
						resolutionFilter,
						contentResolution,
						fastPlay);
		// The event is keyed by the asset's id and uuid and written to the event repository
		// obtained from CommonUtil.
		CommonUtil.getDIAssetHelper().getEventRepository().createDownloadRequestedEvent(asset.getAssetId(), asset.getUuid(), data);

		return true;
	}

}
