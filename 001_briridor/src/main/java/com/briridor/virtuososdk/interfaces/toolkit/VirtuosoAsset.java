package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.internal.impl.AssetDownloadStateMachine;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base type for downloadable assets. Its parcel layout follows the superclass's fields, so
 * subclasses that add fields must write them after these.
 */
abstract class VirtuosoAsset extends VirtuosoIdentifier implements IEngVAsset {
	
	
	/**
	 * Instantiates a new asset.
	 */
	VirtuosoAsset() 
	{
		super();
		// The field initializer sets iFeedUuid to "", but that runs before this body, so assets
		// built this way start with a null feed UUID.
		iFeedUuid = null;
	}
	
	/**
	 * Instantiates a new asset.
	 *
	 * @param aType the type
	 * @param aContentType the content type
	 */
	VirtuosoAsset(int aType, int aContentType) 
	{
		super(aType, aContentType);
		// As in the no-argument constructor, this replaces the "" initializer with null.
		iFeedUuid = null;
	}
	
	/**
	 * Instantiates a new asset from a parcel.
	 *
	 * @param in the parcel to read from
	 */
	public VirtuosoAsset(android.os.Parcel in) {
		super();
		// Field initializers have already run by this point, so every value read here overwrites
		// its default.
		this.readFromParcel(in);
	}	
	
	public String toString()
	{
		// The cast drops any fractional part, and an unset expected size of -1 prints as -1.
		return "VirtuosoAsset:[ asset: " + iAssetId + ", curr_size: " + iCurrentSize.longValue() + ", expected_size: " + (long)iExpectedSize + "]";  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Reads object contents from a parcel.
	 *
	 * @param in the parcel to read from
	 */
	@Override
	protected void readFromParcel(android.os.Parcel in)
	{
		// Parcels are positional. The fields must be read in exactly the order writeToParcel
		// writes them, after the superclass's own fields. Reordering or skipping any one of them
		// shifts every later value.
		super.readFromParcel(in);
		iFeedUuid  = readStringProperty(in);
		iDownloadErrorType = in.readInt();
		iCompletionTime = in.readLong();
		iContentState = in.readInt();
		// Booleans travel as ints. Only 1 reads as true, and any other value reads as false.
		iIsPending = (in.readInt() == 1); 
		iFirstPlayTime = in.readLong();
		iLastStatusCode = in.readInt();
		iRetryCount = in.readInt();
		iAssetURL = readStringProperty(in);
		iAssetId = readStringProperty(in);
		iMetaData = readStringProperty(in);
		iExpectedSize = in.readDouble();
		iContentLength = in.readDouble();
		iCurrentSize.set(in.readDouble());
		iErrorCount = in.readLong();
        iStartWindow = in.readLong();
        iEndWindow = in.readLong();
        iEap = in.readLong();
        iEad = in.readLong();
        iAutoCreated = (in.readInt() == 1);
        iSubscribed = (in.readInt() == 1);
        iCustomHeadersJsonString = readStringProperty(in);
        mDownloadPermissionCode = in.readInt();
		// The permission response travels as a Base64 string of the serialized object and is cast
		// back on reading, so the object must round-trip through Common.Base64Serialization.
		mDownloadPermissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(readStringProperty(in));
		assetDownloadLimit = in.readInt();
		iAdSupport = in.readInt();
		iSupportFastPlay = (in.readInt() == 1);
		iFastPlayReady = (in.readInt() == 1);
		iAddToQueue = (in.readInt() == 1);
	}
	
	@Override
	public void writeToParcel(android.os.Parcel out, int flag) {
		// This order must stay identical to readFromParcel. A new field has to go at the same
		// position in both methods.
		super.writeToParcel(out, flag);
		writeStringProperty(out, iFeedUuid);
		out.writeInt(iDownloadErrorType);
		out.writeLong(iCompletionTime);
		out.writeInt(iContentState);
		out.writeInt(iIsPending? 1 : 0);
		out.writeLong(iFirstPlayTime);
		out.writeInt(iLastStatusCode);
		out.writeInt(iRetryCount);
		writeStringProperty(out, iAssetURL);
		writeStringProperty(out, iAssetId);
		writeStringProperty(out, iMetaData);
		out.writeDouble(iExpectedSize);
		out.writeDouble(iContentLength);
		out.writeDouble(iCurrentSize.get());
		out.writeLong(iErrorCount);
        out.writeLong(iStartWindow);
        out.writeLong(iEndWindow);
        out.writeLong(iEap);
        out.writeLong(iEad);
        out.writeInt(iAutoCreated? 1 : 0);
        out.writeInt(iSubscribed? 1 : 0);
        writeStringProperty(out, iCustomHeadersJsonString);
        out.writeInt(mDownloadPermissionCode);
        // This is the same encoding getBase64AssetPermission returns, so readFromParcel can decode
        // it.
        writeStringProperty(out, Common.Base64Serialization.serialize(mDownloadPermissionResponse));
		out.writeInt(assetDownloadLimit);
		out.writeInt(iAdSupport);
		out.writeInt(iSupportFastPlay? 1 : 0);
		out.writeInt(iFastPlayReady? 1 : 0);
		out.writeInt(iAddToQueue? 1 : 0);
	}

	@Override
	public void setDownloadPermissionCode(int code) {
		mDownloadPermissionCode = code;
	}

	@Override
	public int getDownloadPermissionCode() {
		return mDownloadPermissionCode;
	}

	@Override
	public IAssetPermission getLastPermissionResponse()	{
		return mDownloadPermissionResponse;
	}

	@Override
	public String getPermissionResponseString() {
		return mDownloadPermissionResponse==null?null:mDownloadPermissionResponse.toString();
	}

	@Override
	public void setPermissionResponse(IAssetPermission perm) {
		mDownloadPermissionResponse = perm;
	}

	@Override
	public String getBase64AssetPermission() {
		return Common.Base64Serialization.serialize(mDownloadPermissionResponse);
	}

    /**
     * Get the feed UUID
     *
     * @return UUID string for the feed
     */
	@Override
    public String feedUuid() {
		return iFeedUuid;
	}

	@Override
	public void setFeedUuid(String asString) {
		iFeedUuid = asString;
	}

	/**
	 * Return the current download status of the asset.
	 * 
	 */
	@Override
	public int getDownloadStatus() {
		return iDownloadErrorType;
	}


	/**
	 * Return the current processing status of the asset, derived from the content state.
	 * 
	 */
	@Override
	public int getProcessingStatus() {
		// This maps content state to processing status. States 1, 2 and 4 give 1, state 3 gives 2,
		// state 0 gives 0, and any other value gives 3.
		switch (iContentState) {
		case 1:
			//fall through
		case 2:
			//fall through
		case 4:
			return 1;		
		case 3:
			return 2;
		case 0:
			return 0;
		default:
			return 3;
		}
	}

	/**
	 * Sets status of the asset, subject to the download state machine's allowed transitions.
	 * 
	 * @param aError the status
	 */
	@Override
	public void setDownloadStatus(int aError) {
		// The state machine either rejects the change with DO_NOT_COMMIT_CHANGE, substitutes
		// another status, or returns aError unchanged.
		int status = AssetDownloadStateMachine.verifyUpdate(iDownloadErrorType, aError);
		if(status == AssetDownloadStateMachine.DO_NOT_COMMIT_CHANGE){
			CnCLogger.Log.w("Prevented attempt to transition asset from " + Common.AssetStatus.AssetStatusToString(iDownloadErrorType) + " to " + Common.AssetStatus.AssetStatusToString(aError));
			// A rejected transition leaves the current status untouched, and the only trace is the
			// log warning.
			return;
		}
		if(status != aError){
			CnCLogger.Log.w("Altering attempt to transition asset from " + Common.AssetStatus.AssetStatusToString(iDownloadErrorType) + " to " + Common.AssetStatus.AssetStatusToString(aError) + " replacing with " + status);
		}
		// When verifyUpdate substitutes a status, the stored value is the substitute rather than
		// aError.
		iDownloadErrorType = status;
	}

	/**
	 * Set the download status directly, without state machine verification.
	 *
	 */
	@Override
	public void internalUpdateDownloadStatus(int aError){
		// This stores any value, including transitions that setDownloadStatus would reject or
		// replace.
		this.iDownloadErrorType=aError;
	}

	/**
	 * Sets the completion time.
	 * 
	 * @param time the new completion time
	 */
	@Override
	public void setCompletionTime(long time) {
		iCompletionTime = time;
	}

	/**
	 * Gets the completion time.
	 * 
	 * @return the completion time
	 */
	@Override
	public long getCompletionTime() {
		return iCompletionTime;
	}

	/**
	 * Sets the first play time.
	 * 
	 * @param time the new first play time
	 */
	@Override
	public void setFirstPlayTime(long time) {
		iFirstPlayTime = time;
	}

	/**
	 * Gets the first play time.
	 * 
	 * @return the first play time
	 */
	@Override
	public long getFirstPlayTime() {
		return iFirstPlayTime;
	}

	/**
	 * Sets the content state.
	 * 
	 * @param state the new content state
	 */
	@Override
	public void setContentState(int state) {
		iContentState = state;
	}

	/**
	 * Gets the content state.
	 * 
	 * @return the content state
	 */
	@Override
	public int getContentState() {
		return iContentState;
	}

	/**
	 * Sets the pending flag.
	 * 
	 * @param b the new pending
	 */
	@Override
	public void setPending(boolean b) {
		iIsPending = b;
	}
	
	/**
	 * Get the last stored status code for this asset.
	 * 
	 * @return the last status code
	 */	
	@Override
	public int getLastStatusCode() {
		return iLastStatusCode;
	}

	/**
	 * Save the status code returned from a download, for future use
	 * 
	 * @param aCode the status code
	 */	
	@Override
	public void setStatusCode(int aCode) {
		iLastStatusCode = aCode;
	}
	
	/**
	 * Get the current retry count.
	 * 
	 * @return the retry count
	 */
	@Override
	public int retryCount(){
		return iRetryCount;
	}

	/**
	 * Set the current retry count.
	 * 
	 * @param aTimes the new retry count
	 */
	@Override
	public void setRetryCount(int aTimes)
	{
		iRetryCount = aTimes;
	}	
	
	/**
	 * Set the assetId for an asset. The id must not be empty.
	 * 
	 * @param aAssetId the new asset id
	 */
	@Override
	public void setAssetId(String aAssetId)
	{
		// TextUtils.isEmpty is true for both null and "", so both are rejected and the previous id
		// is kept.
		if(TextUtils.isEmpty( aAssetId)){
			throw new IllegalArgumentException("aAssetId must be provided");
		}else{
			iAssetId = aAssetId;
		}
	}

	/**
	 * Gets the asset url.
	 * 
	 * @return the asset url
	 */
	@Override
	public String getAssetURL() {
		return iAssetURL;
	}

	/**
	 * Gets the asset id.
	 * 
	 * @return the asset id
	 */
	@Override
	public String getAssetId() {
		return iAssetId;
	}

	/**
	 * Get the metadata value for the asset
	 * 
	 * @return the metadata string, or null if not previously set
	 */
	@Override
	public String getMetadata() {
		return iMetaData;
	}

	/**
	 * Gets the expected size.
	 * 
	 * @return the expected size
	 */
	@Override
	public double getExpectedSize() {
		return iExpectedSize;
	}

	/**
	 * Gets the error count.
	 * 
	 * @return the error count
	 */
	@Override
	public long getErrorCount() {
		return iErrorCount;
	}

	/**
	 * Gets the download retry limit.
	 *
	 * @return the download retry limit
	 */
	@Override
	public int getDownloadRetryLimit() {
		// This is a fixed value of 2. It matches the threshold in maximumRetriesExceeded.
		return 2;
	}

	/**
	 * Get the number of times the asset has been retried
	 * 
	 * @return error count
	 */
	@Override
	public int getDownloadRetryCount() {
		// The first error is not counted as a retry. For example, an error count of 3 gives 2
		// retries, and a count of 0 gives -1, which is clamped to 0.
		int errors = (int)iErrorCount - 1;
		return errors < 0 ? 0: errors;
	}

	/**
	 * Indicates if the asset has exceeded its retry limit.
	 *
	 * @return true if exceeded limit, false otherwise
	 */
	@Override
	public boolean maximumRetriesExceeded() {
		// This is true once the error count reaches 3, which is one more than
		// getDownloadRetryLimit.
		return (iErrorCount > 2);
	}

	/**
	 * Gets the current current size on disk of the asset.
	 * 
	 * @return the current current size
	 */
	@Override
	public double getCurrentSize() {
		double currentAssetSize = iCurrentSize.get();
        // A negative stored size is reported as 0. The stored value itself is left unchanged.
        if (currentAssetSize < 0) 
        	currentAssetSize = 0;
        return currentAssetSize;
    }

	/**
	 * Gets the current size as a fraction of the expected size, or of the content length if no expected size is set
	 * 
	 * @return value representing % of completion of download, between 0 and 1
	 */
	@Override
	public double getFractionComplete() {
		double expectedSize = this.getExpectedSize();
		// A zero or negative expected size counts as unknown, so the HTTP content length is used
		// instead. For example, with an expected size of 0, a content length of 2000 and a current
		// size of 500, the result is 0.25.
		if (expectedSize <= 0) {
			expectedSize = this.getContentLength();
		}
		if (expectedSize <= 0) {
			// With neither size known, this returns 0 rather than dividing by zero.
			return 0;
		}
		return (iCurrentSize.get() / expectedSize);
	}	

	/**
	 * Set the URL pointing towards the downloadable asset
	 * 
	 * @param aAssetUrl full URL for the download
	 */
	@Override
	public void setAssetUrl(String aAssetUrl) {
		if (TextUtils.isEmpty(aAssetUrl)) {
			throw new IllegalArgumentException("aAssetUrl must be provided");
		} else {
			try {
				// The URL object is built only to validate the string and is then discarded. The
				// original string is what gets stored.
				new URL(aAssetUrl);
			} catch (MalformedURLException e) {
				// Malformed input leaves the previous URL in place.
				throw new IllegalArgumentException("aAssetUrl must be a valid URL");
			}
			iAssetURL = aAssetUrl;
		}
	}

	/**
	 * Attach a metadata string to the Asset.
	 * 
	 * @param aMetaData any kind of string, but likely to be an identifying code or label
	 */
	@Override
	public void setMetadata(String aMetaData) {
		iMetaData = aMetaData;
	}

	/**
	 * Set the expected size in bytes of the download, if this information is known in advance
	 * 
	 * @param aSizeBytes length of the download in bytes
	 */
	@Override
	public void setExpectedSize(double aSizeBytes) {
		// Every negative size is normalized to -1, which getFractionComplete treats as unknown.
		if (aSizeBytes < 0) {
			aSizeBytes = -1;
		}
		iExpectedSize = aSizeBytes;
	}

	/**
	 * Set the number of times an asset has failed to download
	 * 
	 * @param aErrorCount for the asset
	 */
	@Override
	public void setErrorCount(long aErrorCount) {
		// A negative count throws and leaves the stored count unchanged.
		if (aErrorCount >= 0) {
			iErrorCount = aErrorCount;
		} else {
			throw new IllegalArgumentException("aErrorCount must be greater than or equal 0");
		}
	}

	/**
	 * Set the current on-disk size of the asset as it has been downloaded
	 *
	 * @param aCurrentSize the current asset size
	 */
	@Override
	public void setCurrentSize(double aCurrentSize) {
		iCurrentSize.set(aCurrentSize);
	}

	/**
	 * Set the window start time.
	 *
	 * @param start the window start time
	 */
	@Override
	public void setStartWindow(long start) {
		iStartWindow = start;
	}

	/**
	 * Set the window end time.
	 *
	 * @param end the window end time
	 */
	@Override
	public void setEndWindow(long end) {
		iEndWindow = end;
	}

	/**
	 * Get the window start time.
	 *
	 * @return the start time
	 */
	@Override
	public long getStartWindow() {
		return iStartWindow;
	}


	/**
	 * Get the window end time.
	 *
	 * @return the end time
	 */
	@Override
	public long getEndWindow() {
		return iEndWindow;
	}

	/**
	 * Determine if the current time is within the window start and end limits.
	 *
	 * @return true, if the current time is within the time window
	 */
	@Override
	public boolean isWithinWindow() {
		// The time comes from the injected clock rather than the system clock.
		long now = CommonUtil.getDIAssetHelper().getClock().time();
		// The window is half-open: the start time is included and the end time is excluded. With
		// the defaults of 0 and Long.MAX_VALUE, any non-negative time short of Long.MAX_VALUE is
		// within the window.
		return (now >= getStartWindow() && now < getEndWindow());
	}

	/**
	 * Return whether asset has expired.  This is true if the download status is expired or the content state is deleted
	 *
	 * @return true, if the asset has expired
	 */
	@Override
	public boolean isExpired() {
		// This is true if either the download status is 11 or the content state is 3. Either one
		// alone is enough.
		return (iDownloadErrorType == 11 || iContentState == 3);
	}

	/**
	 * Get the Expiration After Play time. The number of milliseconds after the first play of the asset at which the asset will expire.
	 *
	 * @return the EAP
	 */
	@Override
	public long getEap() {
		return iEap;
	}

	/**
	 * Sets the optional Expiration After Play time. The number of milliseconds after the first play of the asset at which the asset will expire.
	 *
	 * @param eap the new EAP
	 */
	@Override
	public void setEap(long eap) {
		// Every negative value becomes -1, the same as the field default, so -1 means no EAP is
		// set.
		if (eap < 0) {
			eap = -1;
		}
		iEap = eap;
	}

	/**
	 * Get the Expiration After Download time. The number of milliseconds after the completion of the asset download at which the asset will expire.
	 *
	 * @return the EAD
	 */
	@Override
	public long getEad() {
		return iEad;
	}

	/**
	 * Sets the optional Expiration After Download time. The number of milliseconds after the completion of the asset download at which the asset will expire.
	 *
	 * @param ead the new EAD
	 */
	@Override
	public void setEad(long ead) {
		// Every negative value becomes -1, the same as the field default, so -1 means no EAD is
		// set.
		if (ead < 0) {
			ead = -1;
		}
		iEad = ead;
	}

	/**
	 * Set a flag that this asset has been automatically created by the SDK, without realtime input from the client application
	 *
	 * @param isAutoCreated
	 */
	@Override
	public void setAutoCreated(boolean isAutoCreated) {
		iAutoCreated = isAutoCreated;
	}

	/**
	 * Determine whether an asset has been automatically created by the SDK, without realtime input from the client application
	 *
	 * @return
	 */
	@Override
	public boolean autoCreated() {
		return iAutoCreated;
	}

	/**
	 * @param subscribed the iSubscribed to set
	 */
	@Override
	public void setSubscribed(boolean subscribed) {
		iSubscribed = subscribed;
	}

	/**
	 * @return the iSubscribed
	 */
	@Override
	public boolean subscribed() {
		return iSubscribed;
	}

	/**
	 * Set the ad support value for the asset, if the ads feature is enabled
	 * @param showAds the ad support value
	 */
	@Override
	public void setAdSupport(int showAds)
	{
		// When the ads feature is disabled, the call is silently ignored and the previous value is
		// kept.
		if (CommonUtil.getSettingsHelper().adsFeatureEnabled) {
			iAdSupport = showAds;
		}
	}

	/**
	 * Set the asset to use client-side insertion of ads, if the ads feature is enabled
	 * @param iAtAssetCreation not used
	 */
	@Override
	public void setClientSideAdSupport(boolean iAtAssetCreation) {
		// This always sets 2 when ads are enabled, and the argument has no effect.
		if (CommonUtil.getSettingsHelper().adsFeatureEnabled) {
			iAdSupport = 2;
		}
	}

	/**
	 * Get the value for whether or not the asset will use ads
	 * @return the ad support value
	 */
	@Override
	public int adSupport()
	{
		return iAdSupport;
	}

	@Override
	public void setCustomHeaders(Bundle headers) {
		// The headers are kept only as a JSON string. The key "headers" must match the one
		// getCustomHeaders uses.
		iCustomHeadersJsonString = CommonUtil.bundleToJsonString(headers, "headers");
	}

	@Override
	public Bundle getCustomHeaders() {
		// The Bundle is rebuilt from the stored JSON string using the same "headers" key.
		return CommonUtil.jsonStringToBundle(iCustomHeadersJsonString, "headers");
	}
	
	@Override
	public String customHeaderString()
	{
		return iCustomHeadersJsonString;
	}

	@Override
	public void setContentLength(double length) {
		iContentLength = length;
	}
	
	@Override
	public double getContentLength() {
		return iContentLength;
	}

    @Override
    public boolean isPending() {
        return iIsPending;
    }

	@Override
	public int getAssetDownloadLimit() {
		return this.assetDownloadLimit;
	}

	@Override
	public void setAssetDownloadLimit(int downloadLimit) {
		this.assetDownloadLimit = downloadLimit;
	}

	@Override
	public boolean usesFastPlay() {
		return iSupportFastPlay;
	}

	@Override
	public boolean fastPlayReady() {
		return iFastPlayReady;
	}

	@Override
	public void setUseFastPlay(boolean useFastPlay) {
		iSupportFastPlay = useFastPlay;
	}

	@Override
	public void setFastPlayReady(boolean ready) {
		iFastPlayReady = ready;
	}

	@Override
	public boolean addToQueue() {
		return iAddToQueue;
	}

	/**
	 * Unique asset identifier.
	 */
	String iAssetId;
	/**
	 * Metadata string attached to the asset.
	 */
	String iMetaData;
	/**
	 * UUID of feed this asset belongs to.
	 */
	String iFeedUuid = "";
	/**
	 * URL of asset.
	 */
	String iAssetURL;
	/**
	 * Download status.
	 */
	int iDownloadErrorType = 0;
	/**
	 * Content state.
	 */
	int iContentState;

	/**
	 * Asset pending status.
	 */
	boolean iIsPending = true;
	/**
	 * Completion time for download.
	 */
	long iCompletionTime;
	/**
	 * Time asset first played back.
	 */
	long iFirstPlayTime;
	/**
	 * Last reported download size.
	 */
	CommonUtil.AtomicDouble iCurrentSize = new CommonUtil.AtomicDouble(0);
	/**
	 * Total download length.
	 */
	double iExpectedSize = 0;
	/**
	 * HTTP content length.
	 */
	double iContentLength = -1;

	/**
	 * JSON string of custom header information
	 */
	String iCustomHeadersJsonString;

	/**
	 * Advertising support.
	 */
	int iAdSupport = 0;

	/**
	 * The number of times this asset can be downloaded.
	 */
	int assetDownloadLimit = -1;

	/**
	 * Whether this URL asset supports fast play
	 */
	boolean iSupportFastPlay = false;

	/**
	 * Whether this URL asset is 'Fast Play Ready'
	 */
	boolean iFastPlayReady = false;

	/**
	 * Whether this asset should be added to the asset queue when it is created
	 */
	boolean iAddToQueue = true;

	/**
	 * Permission code for the asset download.
	 */
	int mDownloadPermissionCode = -1;

	/**
	 * The last permission response stored for this asset.
	 */
	IAssetPermission mDownloadPermissionResponse;
	/**
	 * Last status code from asset download attempt.
	 */
	int iLastStatusCode = 0;
	/**
	 * Number of download retry attempts.
	 */
	int iRetryCount = 0;
	/*
	 * Number of times asset has had issues requiring action.
	 */
	long iErrorCount;

    /**
     * The window defaults are 0 and Long.MAX_VALUE, so an asset with no window set is always
     * within its window.
     */
    long iStartWindow = 0;
    long iEndWindow = Long.MAX_VALUE;

    /**
     * Optional Expiration After Download time. The number of milliseconds after the completion of the asset download at which the asset will expire.
     */
    long iEad = -1L;

    /**
     * Optional Expiration After Play time. The number of milliseconds after the first play of the asset at which the asset will expire.
     */
    long iEap = -1L;

    /**
     * A flag that can be set if this asset has been automatically created by the SDK, without realtime input from the client application
     */
    boolean iAutoCreated = false;

    /**
     * A flag determining whether this asset was downloaded as the result of a subscription
     */
    boolean iSubscribed = false;

	@Override
	public boolean isPlayable() {
		// Same gate as getPlaybackURL: playback is allowed only when the permission check returns 1.
		return new com.briridor.virtuososdk.manager.PermissionManager().canPlay(iUuid) == 1;
	}

	public URL getAdsURL() {
		android.content.Context context = CommonUtil.getApplicationContext();
		if (context == null) return null;
		com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver resolver =
				new com.briridor.virtuososdk.internal.impl.InternalAdsParserManager(context).adResolverForAsset(this);
		try {
			return resolver != null ? resolver.getUrlForAsset(this) : null;
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public String getManifestHash() {
		return null;
	}
}
