package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IPlaybackInfoQueryResult;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.manifestparsing.HlsIterativeParserObserver;
import com.briridor.virtuososdk.manifestparsing.HlsManifest;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.FileUtilities;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    /**
     * Describes one segment before it is written as a row. Defaults: no encryption, not raw,
     * fastplay type and rate 0, expected size -1.
     */
    private static class FragDescriptor {

        String iRemoteUrl;
        long iDuration = 0l;
        boolean iIsEncryption = false;
        String iEncryptionMethod;
        String iExtra;
        boolean iIsRaw = false;
        String iRawTag;
        String iRawData;
        int iFileType;
        String iFileSubtype;
        String iRawAttributes;
        int iRawParent;
        int iRawId;
        boolean iLicenseRetrieved = false;
        int iFastPlayType = 0;
        int iFastPlayRate = 0;
        long iExpectedSize = -1l;
        int iIndex = 0;
    }

    /**
     * The stored state of a segment that already existed, looked up by remote URL when a manifest
     * update is applied.
     */
    public static final class ExistingSegmentState {
        public String mimeType;
        public double contentLength;
        public double currentSize;
        public double expectedSize;
        public int errorType;
        public int statusCode;
        public String filePath;
    }

    /**
     * Used to track fragment counts for an internally managed object.
     */
    public static final class SegmentedFileState {

        /**
         * Fragment totals are plain ints. The completed, error and weight values are atomic, so
         * they can be changed without a lock.
         */
        int iFragmentCount = 0;
        int iVideoFragmentCount = 0;
        AtomicInteger iCompletedCount = new AtomicInteger(0);
        AtomicInteger iVideoCompletedCount = new AtomicInteger(0);
        CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();
        AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
        CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble();
        CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();
    }

    SegmentedFileState iFileState;
    String iManifestString = "";
    long iBitRate = 0L;
    long iTargetDuration = 0L;
    long iDurationSeconds = -1L;
    String iCodecs;
    /**
     * Stays null until prepareForUpdate fills it.
     */
    HashMap<String, ExistingSegmentState> oldSegmentStates = null;

    @Override
    public int getSegmentCount(Context aContext, String aWhere, String[] aArgs) {
        int retVal = 0;
        if(aContext != null) {
            ContentResolver rs = aContext.getContentResolver();
            Cursor c = null;
            try {
                // Rows are selected through the parent path for this asset's UUID, then narrowed
                // by aWhere and aArgs.
                c = rs.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + iUuid), null, aWhere, aArgs, null);
                retVal = c.getCount();
            } catch (Exception e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    CnCLogger.Log.e("problem retrieving fragments for [" + iUuid + "]", e);
            } finally {
                if(c!=null && !c.isClosed())
                    c.close();
            }
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
        return retVal;
    }

	/**
	 * Retrieves all segments associated with this file.
	 *
	 * @param aContext Context to use
	 * @return List of segments.
	 */
	@Override
	public List<ISegment> getSegments(Context aContext) {
        // isRaw=0 leaves out the raw tag rows.
        return getSegments(aContext,
                "isRaw=0",
                null);
	}

    /**
     * Retrieves all segments that this Virtuoso file will download.
     *
     * @param aContext Context to use
     * @return List of segments.
     */
    @Override
    public List<ISegment> getDownloadSegments(Context aContext) {
        // fastplay!=2 also leaves out segments that are not meant to be downloaded through this
        // list.
        return getSegments(aContext,
                "isRaw=0 AND fastplay!=2",
                null);
    }

    /**
     * Retrieves all of the video segments associated with this file.
     * @param aContext Context to use
     * @return List of video segments.
     */
    public List<ISegment> getVideoSegments(Context aContext) {
        return getSegments(aContext, "fileType=2", null);
    }

    /**
     * Retrieves all of the audio segments associated with this file.
     * @param aContext Context to use
     * @return List of audio segments.
     */
    public List<ISegment> getAudioSegments(Context aContext) {
        return getSegments(aContext, "fileType=3", null);
    }

    /**
     * Retrieves all of the closed caption segments associated with this file.
     * @param aContext Context to use
     * @return List of closed caption segments.
     */
    public List<ISegment> getCCSegments(Context aContext) {
        return getSegments(aContext, "fileType=5", null);
    }

    /**
     * Retrieves all of the DRM license segments associated with this file.
     * @param aContext Context to use
     * @return List of DRM license segments.
     */
    public List<ISegment> getLicenseSegments(Context aContext) {
        return getSegmentsForTypes(aContext, "7", null);
    }

    @Override
    public List<ISegment> getSegmentsForTypes(Context aContext, String aTypes, String aSubTypes) {
        // At least one of aTypes or aSubTypes must be non-empty. The other may be empty.
        if(TextUtils.isEmpty(aTypes) && TextUtils.isEmpty(aSubTypes)) {
            throw new IllegalArgumentException("Invalid types");
        }
        return getSegments(aContext, queryFromTypeInfo(aTypes, aSubTypes), argsFromTypeInfo(aTypes, aSubTypes));
    }

    @Override
    public ISegmentQueryResult querySegmentsForTypes(Context aContext, String aTypes, String aSubTypes) {
        if(aContext != null) {
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), queryFromTypeInfo(aTypes, aSubTypes), argsFromTypeInfo(aTypes, aSubTypes));
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult querySegmentsForRawParent(Context aContext, int aParent, boolean aRawSegments) {
        if(aContext != null) {
            // aRawSegments picks raw rows (isRaw =1) or media rows (isRaw=0) under the given raw
            // parent. The parent id is passed as a bound argument.
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), "rawParent=? AND isRaw" + (aRawSegments?" =1":"=0"), new String[] {""+aParent});
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult queryNotRawSegmentsForRawParent(Context aContext, int aParent) {
        if(aContext != null) {
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), "isRaw=0 AND rawParent=?", new String[] {""+aParent});
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult queryAllSegments(Context aContext) {
        if(aContext != null) {
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), null, null);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public ISegmentQueryResult querySegments(Context aContext) {
        return querySegments(aContext, "isRaw=0", null);
    }

    @Override
    public ISegmentQueryResult queryDownloadSegments(Context aContext) {
        return querySegments(aContext, "isRaw=0 AND fastplay!=2", null);
    }

    @Override
    public ISegmentQueryResult querySegments(Context aContext, String aWhere, String[] aArgs) {
        if(aContext != null) {
            return new SegmentQueryResult(this, aContext, clientProviderAuth(), aWhere, aArgs);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public IPlaybackInfoQueryResult queryPlaybackInfo(Context aContext, String aWhere, String[] aArgs) {
        if(aContext != null) {
            return new PlaybackInfoQueryResult(this, aContext, clientProviderAuth(), aWhere, aArgs);
        } else {
            throw new IllegalArgumentException("Invalid Context");
        }
    }

    @Override
    public void regenerateFilePath(IInternalSettings settings, IRegistryInstance registryInstance, Context ctx) {
        setLocalBaseDir(FileUtilities.generateFilePath(this, settings, registryInstance, ctx));
    }

    /**
     * Checks permission to play, then creates a local, internal playlist URL used for playback
     * off the device.
     * @throws MalformedURLException If there is an errors in generating the playlist
     * @return The URL to the local playlist
     */
    @Override
    public URL getPlaylist() throws MalformedURLException {
        PermissionManager manager = new PermissionManager();
        // Playback permission is checked before anything else. Any result other than 1 yields null
        // and no playlist file is created.
        if (manager.canPlay(iUuid) != 1) {
            return null;
        }
        String localserver = VirtuosoContentBox.getProxyServiceBase();
        // Without a running proxy base no playlist URL can be formed, so the method returns null.
        if(localserver == null) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.w("getPlaylist(): http service base is null");
            return null;
        }

        String urlString = createPlaylistFile(localserver);
        return new URL(urlString);
    }

    /**
     * Checks the eligibility of the {@link IIdentifier} to perform a fastplay then
     * creates a playlist. The playlist file contains segments downloaded using fastplay.
     *
     * @return {@link URL} of the playlist if the {@link IIdentifier} is Fastplay ready, null otherwise.
     * @throws MalformedURLException
     */
    @Override
    public URL getFastplayPlaylist() throws MalformedURLException {
        PermissionManager manager = new PermissionManager();
        if (manager.canPlay(iUuid) != 1) {
            return null;
        }
        String localserver = VirtuosoContentBox.getProxyServiceBase();
        if(localserver == null) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                CnCLogger.Log.w("getPlaylist(): http service base is null");
            return null;
        }
        // A null result here can mean no permission, no proxy, or fastplay not being ready.
        // Callers cannot tell these apart.
        if (!iFastPlayReady) {
            return null;
        }
        String urlString = createFastplayPlaylistFile(localserver);
        return new URL(urlString);
    }

    @Override
	public List<ISegment> createDownloadSegmentsForManifest(IHlsManifest aManifest, int aBitRate, String aCodecs) {
		iBitRate = aBitRate;
		iCodecs = aCodecs;
		HlsManifest manifest = (HlsManifest) aManifest;
		iTargetDuration = manifest.targetDuration();
		String mbase = "";
		if(manifest.mManifest != null) {
			String mstr = manifest.mManifest.toString();
			// The base is the manifest URL up to, but not including, its last '/'. So
			// ".../a/b/index.m3u8" gives ".../a/b". A manifest string with no '/' would make
			// substring throw StringIndexOutOfBoundsException.
			mbase = mstr.substring(0, mstr.lastIndexOf("/"));
		}
		iManifestString = manifest.rawManifest();
		
		List<FragDescriptor> frags = createFragDescriptorsFromHLSManifest(manifest,mbase, -1);
		List<ISegment> fragments = createFragmentsFromSegmentDescriptors(frags, false);
		return fragments;		
	}

	@Override
	public void addAncillaryFiles(List<AncillaryFile> ancillaries) throws AssetCreationFailedException {
		List<FragDescriptor> ancillaryFragments = new ArrayList<>();
		for(AncillaryFile ancillary : ancillaries) {
			FragDescriptor descriptor = new FragDescriptor();
			descriptor.iRemoteUrl = ancillary.srcUrl.toString();
			descriptor.iFileType = 9;
			descriptor.iFileSubtype = "ancillary";
			// Multiple tags are stored as one comma-joined string in the rawTag column.
			descriptor.iRawTag = TextUtils.join(",", ancillary.tags);
			descriptor.iRawData = ancillary.description;
			ancillaryFragments.add(descriptor);
		}
		int added = addSegmentDescriptors(ancillaryFragments, true, null);
		// Every ancillary file must be added, or the call throws. An empty list adds nothing and
		// succeeds.
		if(added != ancillaryFragments.size())
			throw new AssetCreationFailedException(getUuid(), "Could not add ancilliary fragments to asset");
	}

    /**
	 * Adds the segments of an updated manifest, carrying over the state of segments that
	 * already exist.
	 */
	@Override
    public void populateUpdate(Context aContext, IHlsManifest aManifest) {

		HlsManifest manifest = (HlsManifest) aManifest;
		iTargetDuration = manifest.targetDuration();
		String mbase = "";
		if(manifest.mManifest != null) {
			String mstr = manifest.mManifest.toString();
			mbase = mstr.substring(0, mstr.lastIndexOf("/"));
		}
		iManifestString = manifest.rawManifest();

		List<FragDescriptor> frags = createFragDescriptorsFromHLSManifest(manifest,mbase, -1);
        // With no descriptors, nothing is written and the counts stay as they were.
        if(frags == null)
            return;
        ContentResolver rs = aContext.getContentResolver();

        // prime the states with any old items we have
        prepareForUpdate(rs);
        // oldSegmentStates may still be null after prepareForUpdate. An empty map then treats
        // every segment as new.
        HashMap<String, ExistingSegmentState> stateMap = this.oldSegmentStates;
        if(stateMap == null)
            stateMap = new HashMap<>();

        // Rows are written in batches of up to 250 per bulkInsert. With 600 descriptors the
        // batches cover 0-250, 250-500 and 500-600. added, videocount, vcount and ccount are the
        // running totals that get folded into iFileState once the loop ends.
        int count = 0, batchWidth = 250, videocount = 0, ccount = 0, vcount = 0, added = 0, segmentCount = frags.size();
        int end = Math.min(batchWidth, segmentCount);
        List<FragDescriptor> subs;
        ContentProviderClient dbClient = null;
        boolean hasDrm = false;

        try {
            dbClient = rs.acquireContentProviderClient(clientProviderAuth());
            while(count < segmentCount) {
                subs = frags.subList(count, end);
                ContentValues[] vals = new ContentValues[subs.size()];
                int tin = 0, tcin = 0, tvin = 0, tvcin = 0;
                for(int i=0 ; i<subs.size() ; ++i) {
                    // frags.get(count+i) is the same element as subs.get(i), since subs is the
                    // view of frags that starts at count.
                    FragDescriptor frag = frags.get(count+i);
                    ExistingSegmentState oldFrag = null;
                    // Raw tag rows are never matched against old state. Only media segments carry
                    // progress over, matched by their remote URL.
                    if(!frag.iIsRaw) {
                        oldFrag = stateMap.get(frag.iRemoteUrl);
                    }
                    vals[i] = generateUpdateContentValues(frag, oldFrag, aContext, rs);
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " addSegmentDescriptors: Adding Segment Values: " + vals[i].toString());
                    if(!frags.get(count+i).iIsRaw) {
                        ++tin;
                        // A segment that already existed counts toward the completed totals, so
                        // progress from before the update is kept. vcount feeds iCompletedCount
                        // and ccount feeds iVideoCompletedCount.
                        if(oldFrag != null) {
                            ++tcin;
                        }
                        if(frags.get(count+i).iFileType == 2) {
                            ++tvin;
                            if(oldFrag != null) {
                                ++tvcin;
                            }
                        }
                    }
                    if(frag.iFileType == 7) {
                        hasDrm = true;
                    }
                }
                int in = dbClient.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), vals);
                // count moves on by the number of rows the provider reports inserted, and the next
                // batch starts from there. The per-batch counters below are still added for the
                // whole batch.
                count += in;
                added += tin;
                vcount += tcin;
                videocount += tvin;
                ccount += tvcin;
                end = Math.min(count + batchWidth, segmentCount);
            }
        } catch (Exception e) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.e("failure bulk insert on fragment list", e);
        } finally {
            if(dbClient != null)
                dbClient.release();
        }

		// now update file with info
		iFileState.iFragmentCount += added;
		iFileState.iVideoFragmentCount += videocount;
        iFileState.iCompletedCount.addAndGet(vcount);
        iFileState.iVideoCompletedCount.addAndGet(ccount);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)){
            CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " addUpdateSegmentDescriptors: " + "Added total frags " + added + " of which video are " + videocount);
        }

        // The in-memory counts have to be updated first so that the persisted values include this
        // update.
        persistSegmentCounts();

        // refresh the licenses when the update holds DRM segments
        if(hasDrm)
            DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
	}

	/**
	 * This method populates this file with the fragments as defined in the HLS manifest...
	 *
	 * @param aManifest Object to produce the fragments
	 * @param aBitRate the measure the bitrate of the original manifest
	 * @param aCodecs codecs specified in the original manifest download
	 * @param aObserver Observer through which we can monitor progress
	 * @throws AssetCreationFailedException
	 */
	@Override
    public void populate(IHlsManifest aManifest, int aBitRate, String aCodecs, 
    		IPopulateObserver aObserver, HlsIterativeParserObserver.VirtuosoManifestProcessorState aProcessor) throws AssetCreationFailedException
	{
        Context context = CommonUtil.getDIAssetHelper().getAppContext();

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("AssetUuid: " + this.getUuid().toString() + " populate HLS");
		
		iBitRate = aBitRate;
		iCodecs = aCodecs;
		HlsManifest manifest = (HlsManifest) aManifest;
		iTargetDuration = manifest.targetDuration();
		String mbase = "";
		if(manifest.mManifest != null) {
			String mstr = manifest.mManifest.toString();
			mbase = mstr.substring(0, mstr.lastIndexOf("/"));
		}
		iManifestString = manifest.rawManifest();

		List<FragDescriptor> frags = createFragDescriptorsFromHLSManifest(manifest, mbase, -1);
		Object info = createInfoObject(manifest, aProcessor);

		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " HLS TargetDuration: " + iTargetDuration + " , SummedDuration: " + iDurationSeconds);
		
		// The root manifest line is added before the segment rows.
		this.addRootManifestLine(context, info);
		int num = this.addSegmentDescriptors(frags, true, aObserver);
		// Fragments are all-or-nothing: if fewer rows than descriptors were added, creation fails
		// with AssetCreationFailedException.
		if(num == frags.size())
		{
			// The observer is only told once a positive summed duration is known. aObserver must
			// be non-null on this path.
			if(iDurationSeconds > 0)
			{
				aObserver.initialSegmentsAdded();
			}

            boolean hasDrm = false;
            for(FragDescriptor fragDescriptor: frags) {
				if (fragDescriptor.iFileType == 7) {
                    hasDrm = true;
                    break;
                }
            }
            if(hasDrm) {
                // With getErrorAssetOnDRMFail set, licenses are fetched right away. A failure puts
                // the asset into download status 19. Otherwise the refresh is handed off to
                // DrmRefreshWorker.
                boolean autoError = CommonUtil.getDIAssetHelper().getSettings().getErrorAssetOnDRMFail();
                if(autoError) {
                    // check to see we can actually get drm licenses
                    boolean renewed = refreshLicenses(CommonUtil.getApplicationContext());

                    // if we couldn't renew, set download state to error
                    if (!renewed) {
                        setDownloadStatus(19);

                        // make sure the segment counts are saved
                        persistSegmentCounts();
                    }
                } else {
                    DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
                }
            }
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("expected size for " + getUuid() + ": " + super.iExpectedSize);
        }
		else
		{
			throw new AssetCreationFailedException(getUuid(),"Could not add fragments to asset");
		}
	}
 	
	@Override
    public boolean addSegmentToFile(IEngVirtuosoFileSegment fragment, Context aContext) {
		boolean retVal = false;
		// The parent is set on the fragment before its values are built, so both the fragment and
		// the row carry this asset's UUID.
		fragment.setParentUuid(getUuid());
		ContentValues vals = fragment.updatevalues(false);
		// Values from updatevalues(true) are merged over those from updatevalues(false). Where a
		// key appears in both, the second set wins.
		vals.putAll(fragment.updatevalues(true));
		vals.put("parentUuid", fragment.getParentUuid());
		vals.put("duration", fragment.getDuration());
		vals.put("enc_fragment", fragment.isEncryptionSegment());
		vals.put("enc_data", fragment.encryptData());
		vals.put("enc_method", fragment.encryptMethod());
		vals.put("isRaw", fragment.isRawDataSegment());
		vals.put("rawTag", fragment.getRawTag());
		vals.put("rawData", fragment.getRawData());
		vals.put("rawAttribs", fragment.getRawAttribs());
		vals.put("rawId", fragment.getRawId());
		vals.put("rawParent", fragment.getRawParent());
		ContentResolver rs = aContext.getContentResolver();
		int res = 0;
		try {
		// A non-negative id means the row already exists and is updated by id. Otherwise a new row
		// is inserted.
		if(fragment.getId() >= 0)
		{
			Uri uri = ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), fragment.getId());
			res = rs.update(uri, vals, null, null);
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
				CnCLogger.Log.dev("updated records " + res);
		}
		else
		{
			Uri uri = rs.insert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()), vals);
			res = (uri == null) ? 0 : 1;
		}
		} catch (Exception e) {
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
				CnCLogger.Log.e("failed updating fragment", new Object[] {e});
		}
		
		// The counts grow whenever at least one row was written, on both the update and the insert
		// path.
		if(res > 0) {
			this.iFileState.iFragmentCount++;
			if(fragment.getType() == 2)
				this.iFileState.iVideoFragmentCount++;

		}
		
		retVal = res > 0;
		
		return retVal;
	}

}
