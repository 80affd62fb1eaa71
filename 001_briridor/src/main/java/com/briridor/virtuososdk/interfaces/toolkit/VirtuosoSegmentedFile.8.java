package com.briridor.virtuososdk.interfaces.toolkit;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.hssmanifest.impl.Chunk;
import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.QualityLevel;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.manifestparsing.HssManifest;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    /**
     * Empty until populate runs or the compressed bytes are decompressed.
     */
    String iManifestString = "";
    byte[] compressedManifestBytes = null;
    long iBitRate = 0;
    long iAudioBitRate = 0;
    long iTargetDuration = 0;
    /**
     * -1 marks the duration and size fields as not yet populated.
     */
    long iDurationSeconds = -1;
    int iWidth = -1;
    int iHeight = -1;
    String iCodecs;
    SegmentedFileState iFileState;
    boolean mHasContentProtection;
    boolean mHasUnsupportedContentProtection;
    boolean mLicensesHaveBeenDownloaded;
    String mSupportedContentProtectionUuid;


    /**
     * Picks one video, one audio and one text quality level, queues their fragments, estimates the
     * expected size, and builds a single-level playback manifest string.
     */
    @Override
    public void populate(IHssManifest aManifest, int aBitRate, int aAudioBitrate, String aCodecs, IEngVSegmentedFile.IPopulateObserver aObserver) throws AssetCreationFailedException {
        // The requested bitrates are stored first but are overwritten by the chosen level's
        // bitrate whenever a matching stream exists.
        iBitRate = aBitRate;
        iAudioBitRate = aAudioBitrate;
        iCodecs = aCodecs;

        HssManifest manifest = (HssManifest)aManifest;
        long duration = manifest.duration();
        iTargetDuration = duration;
        // Integer division truncates to whole seconds. For example, duration 6,000,000,000 with
        // timescale 10,000,000 gives 600. A zero timescale throws ArithmeticException, which the
        // catch below does not handle.
        long summedDuration = duration / manifest.timescale();
        iDurationSeconds = summedDuration;

        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("HSS TargetDuration: " + iTargetDuration + " , SummedDuration: " + summedDuration);

        List<StreamIndex> indices = manifest.streamIndices();
        List<FragDescriptor> fags = new ArrayList<>();
        List<StreamIndex> videoIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> videoLevels = new LinkedList<>();
        List<StreamIndex> audioIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> audioLevels = new LinkedList<>();
        List<StreamIndex> textIndices = new LinkedList<StreamIndex>();
        List<QualityLevel> textLevels = new LinkedList<>();
        long textBitrate = 0;

        try {
            for(StreamIndex idx : indices) {
                // Stream types are matched case-sensitively. Indices of any other type contribute
                // no fragments.
                if (idx.type().equals("text"))
                {
                    textIndices.add(idx);
                    QualityLevel level = null;

                    // Choose the highest bitrate.
                    for(QualityLevel ql : idx.qualityLevels()) {
                        if (level != null)
                        {
                            if (ql.bitrate() > level.bitrate())
                            {
                                level = ql;
                            }
                        }else
                        {
                            level = ql;
                        }
                    }

                    textLevels.add(level);
                    textBitrate = level.bitrate();
                }
                else if(idx.type().equals("video")) {
                    videoIndices.add(idx);
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    // Keeps the highest bitrate at or under the requested cap in toAdd, and the
                    // lowest bitrate in toAddReverse. toAddReverse is also replaced while its
                    // bitrate is zero or negative.
                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aBitRate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aBitRate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    // When no level fits under the cap, the lowest bitrate level is used instead.
                    // With several video indices, iBitRate ends up holding the last index's
                    // choice.
                    if (toAdd == null && toAddReverse != null) {
                        videoLevels.add(toAddReverse);
                        iBitRate = toAddReverse.bitrate();
                    } else {
                        videoLevels.add(toAdd);
                        iBitRate = toAdd.bitrate();
                    }
                }else if(idx.type().equals("audio")) {
                    audioIndices.add(idx);
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aAudioBitrate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aAudioBitrate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    if (toAdd == null && toAddReverse != null) {
                        audioLevels.add(toAddReverse);
                        iAudioBitRate = toAddReverse.bitrate();
                    } else {
                        audioLevels.add(toAdd);
                        iAudioBitRate = toAdd.bitrate();
                    }
                }
            }

            for(StreamIndex idx : videoIndices) {
                for(Chunk chunk : idx.chunks() ) {
                    // videoLevels runs parallel to videoIndices, with one level added per index in
                    // the same order, so the index position finds that stream's chosen bitrate.
                    fags.add(Convert(chunk, videoLevels.get(videoIndices.indexOf(idx)).bitrate()));
                }
            }

            // now insert the audio and subtitles interleaved
            int lastIndex = 0;
            int nextIndex = 0;
            for(StreamIndex idx : audioIndices) {
                for(Chunk chunk : idx.chunks() ) {
                    FragDescriptor desc = Convert(chunk, audioLevels.get(audioIndices.indexOf(idx)).bitrate());
                    fags.add(lastIndex,desc);
                    // On the first pass the stride is 2: one step over the item just inserted and
                    // one over an existing chunk.
                    lastIndex += nextIndex + 2;

                    // List.add(index, e) accepts an index only up to size(). Once the stride runs
                    // past the end, insertion restarts at nextIndex + 1 and the stride grows by
                    // one, so later chunks land one slot further into each group.
                    if(lastIndex > fags.size()) {
                        lastIndex = nextIndex + 1;
                        nextIndex = lastIndex;
                    }
                }
            }
            for(StreamIndex idx : textIndices) {
                for(Chunk chunk : idx.chunks() ) {
                    FragDescriptor desc = Convert(chunk, textLevels.get(textIndices.indexOf(idx)).bitrate());
                    fags.add(lastIndex,desc);
                    lastIndex += nextIndex + 2;

                    if(lastIndex > fags.size()) {
                        lastIndex = nextIndex + 1;
                        nextIndex = lastIndex;
                    }
                }
            }

            double audioSize = 0;
            // Estimate the audio size based on the number of channels; at the very least, we guess at stereo.
            for(QualityLevel ql : audioLevels)
            {
                if(iAudioBitRate != ql.bitrate()) continue;
                int channelCount = ql.channels() > 0 ? ql.channels() : 2;
                // Bitrate / 8 is long division, giving bytes per second per channel. For example,
                // 128,000 bps in stereo over 600 s gives 16,000 * 2 * 600 = 19,200,000 bytes.
                audioSize = (iAudioBitRate / 8) * channelCount * summedDuration;
                break;
            }
            // Reached when no audio level matches iAudioBitRate or the product is zero. Here the
            // estimate is seconds * bitrate / 8 with no channel factor.
            if(audioSize <= 0)
                audioSize = summedDuration * (iAudioBitRate / 8d);

            // Despite the name, this is bytes per second. For example, 2,000,000 bps gives
            // 250,000, and over 600 s that is 150,000,000 bytes.
            long videoBitPerSecond = iBitRate / 8;
            double total = (summedDuration * videoBitPerSecond) + audioSize +  (summedDuration * textBitrate);

            super.iExpectedSize = total;

            // multiply by a constant to give wiggle room
            super.iExpectedSize *= 1.1;

            // The first 50 descriptors are added before initialSegmentsAdded fires, so the
            // observer hears about them before the rest are queued. With 50 or fewer, it fires
            // once after all of them. A short count from either batch aborts with
            // AssetCreationFailedException.
            if(fags.size() > 50) {
                // subList returns views onto fags, so fags must not change structurally while
                // these views are in use.
                List<FragDescriptor> initialChunks = fags.subList(0, 50);
                if (addSegmentDescriptors(initialChunks, true, aObserver) != initialChunks.size()) {
                    throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
                }
                aObserver.initialSegmentsAdded();
                List<FragDescriptor> remainingChunks = fags.subList(50, fags.size());
                if (addSegmentDescriptors(remainingChunks, true, aObserver) != remainingChunks.size()) {
                    throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
                }
            }else {
                if (addSegmentDescriptors(fags, true, aObserver) != fags.size()) {
                    throw new AssetCreationFailedException(getUuid(), "Could not add fragments to asset");
                }
                aObserver.initialSegmentsAdded();
            }

            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
                for (FragDescriptor desc : fags) {
                    CnCLogger.Log.v("" + desc.iFileType);
                }
            }

            // The playback manifest is built on a clone so the source manifest keeps all its
            // quality levels.
            Manifest man = manifest.mManifest.clone();

            List<Protection> prots = new LinkedList<>();
            List<Protection> sourceProts = manifest.mManifest.protection();
            if(!sourceProts.isEmpty()) {
                for (Protection prot : sourceProts) {
                    prots.add(prot.clone());
                }
            }

            // Each stream index is cloned with a single quality level at index 0. That level is
            // picked by the same rules as above, so the manifest names the same levels whose
            // chunks were queued.
            for(StreamIndex idx : manifest.mManifest.streamIndices()) {
                StreamIndex myIdx = idx.clone();

                // This must agree with the single quality level added below.
                myIdx.setNumberOfQualityLevels(1);

                if (idx.type().equals("text"))
                {
                    QualityLevel level = null;

                    // Choose the highest bitrate.
                    for(QualityLevel ql : idx.qualityLevels()) {
                        if (level != null)
                        {
                            if (ql.bitrate() > level.bitrate())
                            {
                                level = ql;
                            }
                        }else
                        {
                            level = ql;
                        }
                    }

                    QualityLevel myQL = level.clone();
                    myQL.setIndex(0);

                    myIdx.addQualityLevel(myQL);

                    for (Chunk c : idx.chunks()) {
                        myIdx.addChunk(c.clone());
                    }
                }
                else if (idx.type().equals("video")) {
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aBitRate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aBitRate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    if (toAdd == null && toAddReverse != null) {
                        QualityLevel myQL = toAddReverse.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                        myIdx.setMaxWidth(toAddReverse.maxWidth());
                        myIdx.setMaxHeight(toAddReverse.maxHeight());
                    } else {
                        QualityLevel myQL = toAdd.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                        myIdx.setMaxWidth(toAdd.maxWidth());
                        myIdx.setMaxHeight(toAdd.maxHeight());
                    }
                    for (Chunk c : idx.chunks()) {
                        myIdx.addChunk(c.clone());
                    }
                } else if (idx.type().equals("audio")) {
                    List<QualityLevel> levels = idx.qualityLevels();
                    QualityLevel toAdd = null;
                    QualityLevel toAddReverse = null;

                    for (QualityLevel ql : levels) {
                        if (toAdd == null) {
                            if (ql.bitrate() <= aAudioBitrate)
                                toAdd = ql;
                        } else if (ql.bitrate() > toAdd.bitrate() && ql.bitrate() <= aAudioBitrate) {
                            toAdd = ql;
                        }

                        if (toAddReverse == null || ql.bitrate() < toAddReverse.bitrate() || toAddReverse.bitrate() <= 0)
                            toAddReverse = ql;

                    }

                    if (toAdd == null && toAddReverse != null) {
                        QualityLevel myQL = toAddReverse.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                    } else {
                        QualityLevel myQL = toAdd.clone();
                        myQL.setIndex(0);
                        myIdx.addQualityLevel(myQL);
                    }
                    for (Chunk c : idx.chunks()) {
                        myIdx.addChunk(c.clone());
                    }
                }

                man.addStreamIndex(myIdx);

            }

            // Protection entries are cloned up front and appended only after every stream index
            // has been added.
            for (Protection prot : prots) {
                man.addProtection(prot);
            }

            // we need to convert the manifest over to a String
            iManifestString = man.toString();

            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                CnCLogger.Log.d("Generated playback manifest: \n");
            String[] mans = iManifestString.toString().split("\n");
            for(String line : mans) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.d(this.getClass().getName(), line);
            }

            CnCLogger.Log.d("HSS TargetDuration: " + iTargetDuration + " , SummedDuration: " + summedDuration
                    + " Initial expectedSize" + super.iExpectedSize + " A/V bitrates: " + iAudioBitRate / 8 + "/" + videoBitPerSecond);
        } catch (CloneNotSupportedException e) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                CnCLogger.Log.e("Caught exception populating manifest.  Most likely this manifest is invalid.", e);
        }
    }

    @Override
    public long getBitRate() {
        return iBitRate;
    }

	@Override
	public long getAudioBitRate() {
		return iAudioBitRate;
	}

	/**
	 * Decompresses the stored bytes lazily and caches the result in iManifestString. Never returns
	 * null.
	 */
	@Override
    public String getPlaybackManifest() {
        if(!TextUtils.isEmpty(iManifestString)) {
            return iManifestString;
        }
        if (compressedManifestBytes != null)
        {
            try {
                iManifestString = decompress(compressedManifestBytes);
            } catch (IOException e) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR))
                    CnCLogger.Log.e("Could not decompress manifest");
            }
        }
        // Falls back to an empty string when decompression fails or no manifest was ever set.
        return iManifestString == null ? "" : iManifestString;
    }

    @Override
    public long getTargetDuration() {
        return iTargetDuration;
    }

    @Override
    public long getDuration() {
        return iDurationSeconds;
    }

    @Override
    public void updateSegment(Context context, ISegment segment) {
        ((IEngVirtuosoFileSegment)segment).update(context,true);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("assetId", getAssetId());
        cv.put("currentSize", getCurrentSize());
        cv.put("assetUrl", getAssetURL());
        cv.put("description", getMetadata());
        cv.put("firstPlayTime", getFirstPlayTime());
        cv.put("endWindow", getEndWindow());
        cv.put("startWindow", getStartWindow());
        cv.put("eap", getEap());
        cv.put("ead", getEad());
        cv.put("customHeaders", customHeaderString());
        cv.put("adSupport", adSupport());
        cv.put("subscribed", subscribed());
        cv.put("autoCreated", autoCreated());
        cv.put("hlsdownloadEncryptionKeys", downloadEncryptionKeys());
        cv.put("hlsVersion", version());
        cv.put("playlistType", playlistType());
        cv.put("hlsCodecs", codecs());
        cv.put("errorType", super.iDownloadErrorType);
        cv.put("expectedSize", getExpectedSize());
        cv.put("contentLength", getContentLength());
        cv.put("filePath", getLocalBaseDir());
        cv.put("uuid", getUuid());
        cv.put("pending", isPending());
        cv.put("contentType", ((VirtuosoIdentifier) this).iType);
        cv.put("subContentType", ((VirtuosoIdentifier) this).iContentType);
        cv.put("completeTime", getCompletionTime());
        cv.put("feedUuid", feedUuid());
        cv.put("clientAuthority", clientProviderAuth());
        // iFileState must be set before this is called.
        cv.put("hlsFragmentCompletedCount", iFileState.iCompletedCount.get());
        cv.put("hlsVideoFragmentCompletedCount", iFileState.iVideoCompletedCount.get());
        cv.put("hlsFragmentCount", iFileState.iFragmentCount);
        cv.put("hlsVideoFragmentCount", iFileState.iVideoFragmentCount);
        cv.put("bitrate", getBitRate());
        cv.put("audio_bitrate", getAudioBitRate());
        // The column holds compressed bytes normally, but plain text if compression fails, so
        // readers must accept either form.
        try {
            cv.put("manifest_string", compress(getPlaybackManifest()));
        } catch (IOException e) {
            cv.put("manifest_string", getPlaybackManifest());
        }
        cv.put("targetDuration", getTargetDuration());
        cv.put("durationSeconds", getDuration());
        cv.put("errorCount", Long.valueOf(super.iErrorCount));
        cv.put("hlsRetryCount", super.iRetryCount);
        cv.put("httpStatusCode", super.iLastStatusCode);
        cv.put("width", iWidth);
        cv.put("height", iHeight);
        cv.put("protected", mHasContentProtection);
        cv.put("unsupportedProtection", mHasUnsupportedContentProtection);
        cv.put("protectionUuid", mSupportedContentProtectionUuid);
        cv.put("hasAllLicenses", mLicensesHaveBeenDownloaded);
        cv.put("segmentErrorCount", iFileState.mSegmentErrorCount.get());
        cv.put("downloadPermissionCode", super.mDownloadPermissionCode);
        cv.put("downloadPermissionResponse", Common.Base64Serialization.serialize(super.mDownloadPermissionResponse));
        // The fraction is stored as raw double bits in a long column. Readers need
        // Double.longBitsToDouble to recover it.
        cv.put("activePercentOfDownloads", Double.doubleToRawLongBits(getFractionComplete()));
        cv.put("assetDownloadLimit", getAssetDownloadLimit());
        cv.put("fastplay", usesFastPlay());
        cv.put("fastPlayReady", fastPlayReady());
        cv.put("addedToQueue", super.iAddToQueue);

        return cv;
    }

    @Override
    public double percentWeighting() {
        return segmentWeight(iFileState);
    }

    /**
     * Works out the sub folders of the reference path below the part it shares with the base path.
     * @param base the base folder paths
     * @param ref the absolute reference url
     * @return the sub folders of ref, or an empty string if there are none
     */
    String templatedSubFolders(String base, String ref) {
        if(TextUtils.isEmpty(base)) base = "";
        if(TextUtils.isEmpty(ref)) ref = "";
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE)) {
            CnCLogger.Log.v("base: " + base);
            CnCLogger.Log.v("ref: " + ref);
        }
        String subFolders = "";
        // Identical paths, including both empty, have no sub folders.
        if(!base.equals(ref)) {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                CnCLogger.Log.v("base and ref differ");
            // With an empty base nothing is removed, and the result is ref up to its last slash.
            if(!TextUtils.isEmpty(base)) {
                // Segments are compared by position, and every matching position is kept, even
                // after a mismatch. For example, base "a/b/c/x.ism" and ref "a/b/d/e/seg" give the
                // common base "a/b/".
                String[] bPath = base.split("/");
                String[] rPath = ref.split("/");
                StringBuilder builder = new StringBuilder();
                for(int i = 0; i < bPath.length; i++) {
                    if(i < rPath.length) {
                        if(bPath[i].equals(rPath[i])) {
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                                CnCLogger.Log.v("COMMON ELEMENTS [" + i + "]: b= " + bPath[i] + ", r= " + rPath[i]);
                            builder.append(bPath[i]);
                            builder.append("/");
                        }
                    }
                }
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("COMMON BASE: " + builder);
                base = builder.toString();
            }
            // replace removes every occurrence of base, not only a leading one. In the example
            // this leaves "d/e/seg".
            String without_base = ref.replace(base, "");
            int splashIndex = without_base.lastIndexOf("/");

            // Everything before the last slash is the sub folder, so the example returns "d/e". A
            // remainder with no slash returns an empty string.
            if(splashIndex > -1) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("without_base ["+without_base+"] has subfolder in path");
                subFolders = without_base.substring(0, splashIndex);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.VERBOSE))
                    CnCLogger.Log.v("subfolders: " + subFolders);
            }
        }
        return subFolders;
    }


    /**
     * Describes a single fragment to be added to the asset.
     */
    private static class FragDescriptor {
        String iRemoteUrl;
        String iExtra;
        long iDuration;
        boolean iIsEncryption;
        String iEncryptionMethod;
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
        /**
         * -1 means no size is known for the fragment.
         */
        long iExpectedSize = -1;
        int iIndex = 0;
    }
}
