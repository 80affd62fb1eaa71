package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Parcel writes carry no field names, so the order and types in writeToParcel are the format.
 * Inserting, removing or reordering a write changes the layout for whoever reads the parcel.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    SegmentedFileState iFileState;

    boolean mDownloadEncryptionFrags = true;
    byte[] compressedManifestBytes = null;
    long iBitRate = 0L;
    long iAudioBitRate = 0L;
    long iTargetDuration = 0L;
    long iDurationSeconds = -1L;
	
	String iVersion;		// HLS version
	String iPlaylistType;	
	String iCodecs;
	
	/**
	 * Mutable counter so the anonymous key callback can increment a value captured from the
	 * enclosing method, which needs an effectively final local.
	 */
	private static final class IntWrapper {
        private int mInt = 0;
    }

    /** folder where asset files are stored. */
	String iFilePath; 		
	
	boolean mHasContentProtection;
	boolean mHasUnsupportedContentProtection;
	boolean mLicensesHaveBeenDownloaded;
	String mSupportedContentProtectionUuid;
	SegmentSizeStats sizeStats = new SegmentSizeStats();

    @Override
    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        writeStringProperty(out, iFilePath);
        out.writeInt(iFileState.iFragmentCount);
        out.writeInt(iFileState.iVideoFragmentCount);
        out.writeInt(iFileState.iCompletedCount.get());
        out.writeInt(iFileState.iVideoCompletedCount.get());
        out.writeLong(iBitRate);
        out.writeLong(iAudioBitRate);
        // The compressed manifest is built on the first write and reused on later writes.
        if (compressedManifestBytes == null) {
            try {
                compressedManifestBytes = compress(getPlaybackManifest());
            } catch (IOException e) {}
        }
        // Parcel.writeByteArray also writes its own length, so the length appears twice in the
        // parcel. Both are part of the layout.
        out.writeInt(compressedManifestBytes.length);
        out.writeByteArray(compressedManifestBytes);
        out.writeLong(iTargetDuration);
        out.writeInt(mDownloadEncryptionFrags ? 1 : 0);
        writeStringProperty(out, iVersion);
        writeStringProperty(out, iPlaylistType);
        writeStringProperty(out, iCodecs);
        out.writeInt(iWidth);
        out.writeInt(iHeight);
        out.writeInt(mHasContentProtection ? 1 : 0);
        out.writeInt(mHasUnsupportedContentProtection ? 1 : 0);
        out.writeInt(mLicensesHaveBeenDownloaded ? 1 : 0);
        writeStringProperty(out, mSupportedContentProtectionUuid);
        out.writeLong(iDurationSeconds);
        out.writeInt(iFileState.mSegmentErrorCount.get());
        // The fraction is written as raw long bits, not as a double.
        out.writeLong(iFileState.FractionOfParentDownloaded.rawLongBits());
    }

    @Override
    public boolean isContentProtected() {
        return mHasContentProtection;
    }
    @Override
	public String contentProtectionUuid() {
		return mSupportedContentProtectionUuid;
	}
	
	@Override
	public boolean refreshLicenses(Context context) {
	    // MediaDrm needs API 18, so no license work is attempted below it.
	    if (Build.VERSION.SDK_INT < 18) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Not refreshing licenses API is less than 18");
            }
            return false;
        }
        // Clear the flag first, because fetchLicenses returns true at once while it is set.
        mLicensesHaveBeenDownloaded = false;
        // When refreshing licenses we want to first start back at the beginning
        try {
            List<ISegment> licenses = getLicenseSegments(context);
            // change all segments back to "not started"
            for (ISegment segment : licenses) {
                IEngVirtuosoFileSegment trackSegment = (IEngVirtuosoFileSegment)segment;
                // Status 1 is the only state fetchLicenses will fetch for. Segments left at 10
                // would just be counted again.
                trackSegment.setDownloadStatus(1);
                trackSegment.update(context,false);
            }
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.w("Could not refresh DRM licenses - failed on reseting state for asset " + getAssetId());
            }
        }
        // The fetch runs even if resetting segment states threw; that failure is only logged.
        boolean result = fetchLicenses(context);
        if (!result) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN)) {
                CnCLogger.Log.w("Could not fetch new licenses ");
            }
        }

        // after a successful license fetch, put a waiting asset back in the queue
        if (result && getDownloadStatus() == 19) {
            setDownloadStatus(1);
            CommonUtil.getDIAssetHelper().getAssetManager().updateFromEngine(this,false);
            // clear the retry count as well
            CommonUtil.getDIAssetHelper().getAssetManager().getQueue().clearRetryCount(getId());
        }
        return result;
    }

	@Override
	public boolean fetchLicenses(Context context) {
        if (Build.VERSION.SDK_INT < 18) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Not retrieving licenses API is less than 18");
            }
            return false;
        }
        if (!mHasContentProtection) {
            return false;
        }
        // Returns before touching segments, so nothing is refetched or rebroadcast while the flag
        // is set.
        if (mLicensesHaveBeenDownloaded) {
            return true;
        }
        // complete fetch for all licenses then send possible broadcast that
        // any/all licenses are downloaded
        boolean notifyAnyDownloadedDRM = false;
        boolean notifyAnyNotDownloadedDRM = false;
        try {
            // if we are asked to fetch the licenses then grab all the license segments
            List<ISegment> licenses = getLicenseSegments(context);
            int totalProtectedSegments = licenses.size();
            IntWrapper completedProtectedSegments = new IntWrapper();

            ILicenseManager manager = LicenseManager.buildWithAsset(context, this);

			// checking for Widevine only
			boolean supportsWidevine = false;
			// Bit 1 of supportedLicenseFlags marks Widevine support; the other bits are not
			// checked here.
			if((manager.supportedLicenseFlags()&1) > 0)
				supportsWidevine = true;

            for (final ISegment s : licenses) {
                final IEngVirtuosoFileSegment engSeg = (IEngVirtuosoFileSegment) s;
                // Status 10 counts as done and status 1 is fetched. Any other status is skipped
                // and not counted, so a single such segment keeps mLicensesHaveBeenDownloaded
                // false.
                if (engSeg.getDownloadStatus() == 10) {
                    // if we already have one that succeeded, no need to do one again.
                    completedProtectedSegments.mInt++;
                } else if (engSeg.getDownloadStatus() == 1) {
                    // otherwise, we may need to set up a fetch
                    String uuid = engSeg.getRawData();
                    // only works on widevine for now....
                    if (!TextUtils.isEmpty(uuid) && uuid.equalsIgnoreCase(UUIDS.WIDEVINE_UUID.toString()) && supportsWidevine) {
                        // The latch makes each fetch synchronous. Every path must count it down
                        // exactly once: the key callback, the cached-key branch and both catch
                        // blocks. A path that misses it blocks await forever.
                        final CountDownLatch latch = new CountDownLatch(1);
                        // perform a fetch for the key
                        KeyFetcher drmFetcher = null;
                        try {
                            drmFetcher = new KeyFetcher(CommonUtil.getApplicationContext(),
                                    UUIDS.WIDEVINE_UUID, manager, new KeyFetcher.KeyResponseHandler() {
                                        @Override
                                        public void onKeyResponse(final String cacheId, byte[] response, Exception e, int responseCode) {
                                            // Response code 100 flags the whole asset as
                                            // unsupported and leaves the segment status alone. Any
                                            // other code becomes the segment's download status.
                                            if (e != null) {
                                                if (responseCode == 100) {
                                                    mHasUnsupportedContentProtection = true;
                                                } else {
                                                    engSeg.setDownloadStatus(responseCode);
                                                    engSeg.update(context,false);
                                                }
                                                /* log and release the latch*/
                                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                                                    CnCLogger.Log.e("onKeyResponse: ", e);
                                                }
                                            } else {
                                                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                    CnCLogger.Log.d("onKeyResponse: " + new String(response) + " for cacheid: " + cacheId);
                                                }
                                                // we got the key so mark the segment complete and increment the counter
                                                engSeg.setDownloadStatus(10);
                                                engSeg.update(context,false);
                                                // This runs on the callback's thread. countDown
                                                // happens-before await returns, so the caller sees
                                                // the increment after await.
                                                completedProtectedSegments.mInt++;
                                            }
                                            latch.countDown();
                                        }

                                        @Override
                                        public void onProvisioned() {
                                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                                CnCLogger.Log.d("onProvisioned");
                                            }
                                        }
                                    }, null);

                            String url = engSeg.getRemotePath();
                            if (TextUtils.isEmpty(url)) {
                                throw new Exception("Unable to retrieve license without path");
                            }
                            // if we have a url, then just fetch it.
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                drmFetcher.fetch(url, new FragmentedMp4Extractor());
                            } else {
	                            // Otherwise, it is a cache ID - first check whether
	                            // we already have a key for it
	                            byte[] attempt = manager.getKey(CommonUtil.getApplicationContext(),
		                            url);
	                            if (null == attempt) {
		                            drmFetcher.drmInitData(new IDrmInitData() {
			                            @Override
			                            public SchemeInitData get(UUID schemeUuid) {
				                            // NO_WRAP matches init data stored without line
				                            // breaks.
				                            return new SchemeInitData("video/mp4", Base64.decode(url, Base64.NO_WRAP));
			                            }
		                            });
                            	} else {
                                    // key already present, don't refetch
                                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                                        CnCLogger.Log.d("key already set for cacheid: " + url);
                                    }
                            		// A stored key counts as success without a network call. The
                            		// latch is released here because no callback will come.
                            		engSeg.setDownloadStatus(10);
                                    engSeg.update(context,false);
                                    completedProtectedSegments.mInt++;
                                    latch.countDown();
	                            }
                            }
                        } catch (UnsupportedDrmException e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                                CnCLogger.Log.e("fetchLicenses : ", e);
                            }
                            this.mHasUnsupportedContentProtection = true;
                            latch.countDown();
                        } catch (Exception e) {
                            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                                CnCLogger.Log.e("fetchLicenses : ", e);
                            }
                            this.mHasUnsupportedContentProtection = true;
                            latch.countDown();
                        }
                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            if (drmFetcher != null) {
                                drmFetcher.close();
                            }
                        }
                        // note the outcome of this fetch for the broadcasts
                        if (engSeg.getDownloadStatus() == 10) {
                            notifyAnyDownloadedDRM = true;
                        }
                        else
                        {
                            notifyAnyNotDownloadedDRM = true;
                        }
                    }
                }
            }
            // every license segment must be complete
            this.mLicensesHaveBeenDownloaded = completedProtectedSegments.mInt == totalProtectedSegments;
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("Problem checking Licenses.", e);
            }
        }
        // only send the broadcasts once at the end
        if (notifyAnyDownloadedDRM) {
            sendLicenseBroadcast(context, true);
        }
        if (notifyAnyNotDownloadedDRM) {
            sendLicenseBroadcast(context, false);
        }

        // schedule the next DRM check
        DrmRefreshWorker.reschedule(CommonUtil.getApplicationContext());
		return this.mLicensesHaveBeenDownloaded;
	}

	@Override
    public int incrementAndGetSegmentErrorCount() {
	    return iFileState.mSegmentErrorCount.incrementAndGet();
    }

	@Override
    public void resetSegmentErrorCount() {
	    iFileState.mSegmentErrorCount.set(0);
	}

	@Override
    public List<AncillaryFile> getAncillaryFiles(Context context) {
	    ArrayList<AncillaryFile> files = new ArrayList<>();
	    // Segments of file type 9 are ancillary files.
	    List<ISegment> segs = getSegmentsForTypes(context, "9", null);
	    for (ISegment seg : segs) {
	        try {
                // A segment whose remote path is not a valid URL is logged and left out.
                files.add(new AncillaryFile(new URL(seg.getRemotePath()), ((VirtuosoFileSegment) seg).mRawData, ((VirtuosoFileSegment) seg).mRawTag.split(","), seg.getFilePath()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
	    }
        // Returns null, not an empty list, when nothing matched.
        return files.size() > 0 ? files : null;
    }

    @Override
	public List<AncillaryFile> getAncillaryFilesForTag(Context context, String tag) {
	    ArrayList<AncillaryFile> files = new ArrayList<>();
	    // LIKE with surrounding % matches the tag anywhere in the comma-separated rawTag. A % or _
	    // inside tag also acts as a wildcard.
	    tag = "%" + tag + "%";
	    String[] selectionArgs = new String[1];
	    selectionArgs[0] = tag;
	    List<ISegment> segs = getSegments(context, "fileType=9 AND rawTag LIKE ?", selectionArgs);
	    for (ISegment seg : segs) {
	        try {
                files.add(new AncillaryFile(new URL(seg.getRemotePath()), ((VirtuosoFileSegment) seg).mRawData, ((VirtuosoFileSegment) seg).mRawTag.split(","), seg.getFilePath()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
	    }
	    return files.size() > 0 ? files : null;
	}

    @Override
    public void manualDrmRefresh() {
        DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), this.getUuid());
    }

    @Override
    public boolean hasLicenses(Context context) {
	    // Unsupported protection wins over every other state, even with licenses downloaded.
	    if (this.mHasUnsupportedContentProtection)
	        return false;
	    // Unprotected content always counts as licensed.
	    if (!this.mHasContentProtection || this.mLicensesHaveBeenDownloaded)
	        return true;
        try {
            int totalProtectedSegments = 0;
            int totalCompletedSegments = 0;

            List<ISegment> licenses = getLicenseSegments(context);
            // we have to have a license for every key
            for (ISegment s : licenses) {
                totalProtectedSegments++;
                final IEngVirtuosoFileSegment engSeg = (IEngVirtuosoFileSegment) s;
                if (engSeg.getDownloadStatus() == 10) {
                    totalCompletedSegments++;
                }
            }
            mLicensesHaveBeenDownloaded = totalCompletedSegments == totalProtectedSegments;
            return mLicensesHaveBeenDownloaded;

        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("Problem checking Licenses.", e);
            }
            return mLicensesHaveBeenDownloaded;
        }
    }
	
	@Override
	public boolean contentProtectionTypeIsSupported() {
		if(this.mHasUnsupportedContentProtection)
			return false;
		return true;
	}

	@Override
	public boolean downloadEncryptionKeys() {
		return this.mDownloadEncryptionFrags;
	}

	@Override
	public int segmentedFileType() {
        int fType = iContentType;
        // Content type 4 maps to 6, or to 7 when an audio bitrate is set. Other types pass through
        // unchanged.
        if (iContentType == 4) {   
            fType = 6;
            if (iAudioBitRate > 0)
                fType = 7;
        }
        return fType;
    }

    @Override
    public void setValidatedFinalSize(double d) {
        iCurrentSize.set(d);
    }
    
	@Override
	public String version() {
		return iVersion;
	}
		
	@Override
	public String playlistType() {
		return iPlaylistType;
	}
	
	@Override
	public String codecs() {
		return iCodecs;
	}
		
	@Override
	public String getLocalBaseDir() {
		// Adds a trailing "/" and stores it back, so callers can append file names directly.
		if (!TextUtils.isEmpty(iFilePath) && !iFilePath.endsWith("/")) iFilePath = iFilePath + "/";
		return iFilePath;
	}

	@Override
	public void updateExpectedSize()
	{	
		double eFileSize = sizeStats.getEstimatedSize(this);
		if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			CnCLogger.Log.d("update expected size setting cur: "+iExpectedSize+ " to new: "+eFileSize);

		double aFinalFileSize = eFileSize;


		// An estimate below what is already on disk is replaced with a 2% margin. For example, 100
		// MB current and 90 MB estimated gives 102 MB.
		if(eFileSize < iCurrentSize.get())
			aFinalFileSize = iCurrentSize.get()* 1.02;

		iExpectedSize = (aFinalFileSize);

	}

	@Override
	public double getExpectedSize() {
		// Error type 10 reports exactly the current size, with no margin.
		if(10 == iDownloadErrorType ){
			return iCurrentSize.get();
		}
		// Same 2% margin as updateExpectedSize, which keeps the fraction below 1. For example, 100
		// current and 80 expected gives 100 / 102, about 0.98.
		if(iExpectedSize < iCurrentSize.get())
			return (iCurrentSize.get() *1.02);
		return iExpectedSize;
	}

    @Override
	public int getTotalSegments() {
		return iFileState.iFragmentCount;
	}

    @Override
    public int getTotalVideoSegments() {
        return iFileState.iVideoFragmentCount;
    }


    @Override
    public int getSegmentErrorCount() {
        return iFileState.mSegmentErrorCount.get();
    }

	@Override
	public int getTotalSegmentsComplete() {
		return iFileState.iCompletedCount.get();
	}
	
	@Override
	public void setCompletedCount(int val) {
	    iFileState.iCompletedCount.set(val);
	}
	
	@Override
	public int getVideoCompletedCount() {
		return iFileState.iVideoCompletedCount.get();
	}
	
	@Override
	public void setVideoCompletedCount(int val) {
        iFileState.iVideoCompletedCount.set(val);
	}
	
    @Override
    public double getFractionComplete() {
        // Error types give fixed fractions: 10 gives 1.0, -2 gives 0.0 and -1 gives 0.01.
        if(10 == iDownloadErrorType)
            return 1.0;
        if(-2 == iDownloadErrorType)
            return 0.0;
        if(-1 == iDownloadErrorType) 
            return 0.01;
        
        double fractionComplete = 0;
        // A zero expected size gives 0 instead of dividing by zero.
        if (getExpectedSize() != 0) {
            fractionComplete = getCurrentSize() / getExpectedSize();
        }
        else {
            fractionComplete = 0;
        }
        return fractionComplete;
    }
	
	@Override
	public void setLocalBaseDir(String aPath) {
		iFilePath = aPath;
	}
	
	/**
	 * -1 means no resolution has been set.
	 */
	int iWidth = -1;
	int iHeight = -1;
	public void setResolution(String resolution) {
		if(!TextUtils.isEmpty(resolution)) {
			// "1280x720" gives width 1280 and height 720. Any other number of parts keeps the
			// previous values. A non-numeric part throws NumberFormatException.
			String[] parts = resolution.split("x");
			if(parts.length == 2) {
				iWidth = Integer.parseInt(parts[0]);
				iHeight = Integer.parseInt(parts[1]);
			}
			if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
			    CnCLogger.Log.d("updated HLS asset resolution "+iWidth+"x"+iHeight);
		}
	}
	@Override
	public int getWidth() {
		return iWidth;
	}
	
	@Override
	public int getHeight() {
		return iHeight;
	}
	
	@Override
	public void updateBitrates(int video, int audio) {
	    iBitRate = video;
	    iAudioBitRate = audio;
	}

}
