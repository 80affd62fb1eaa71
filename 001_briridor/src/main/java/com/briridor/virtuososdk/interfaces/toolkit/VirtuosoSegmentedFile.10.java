package com.briridor.virtuososdk.interfaces.toolkit;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.manifestparsing.HlsManifest;
import com.briridor.virtuososdk.manifestparsing.HlsPlaylistInfo;
import com.briridor.virtuososdk.manifestparsing.HssManifest;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/**
 * Segmented asset that builds fast play fragment descriptors from HLS or HSS manifests.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    /**
     * Used internally to represent fragments for manifests
     */
    private static class FragDescriptor {
        String iRemoteUrl;
        long iDuration;
        boolean iIsEncryption, iIsRaw = false;
        boolean iLicenseRetrieved = false;
        String iEncryptionMethod;
        String iExtra;
        int iFastPlayType = 0;
        int iFastPlayRate = 0;
        int iFileType, iRawParent, iRawId;
        String iRawTag, iRawData, iFileSubtype;
        String iRawAttributes;
        int iIndex = 0;
        long iExpectedSize = -1;
    }

    /**
     * Target bitrates used to pick HSS fast play quality levels; 0 until set.
     */
    long iBitRate = 0;
    long iAudioBitRate = 0;

    @Override
    public void populateFastPlay(IHlsManifest aManifest, int segmentCount, boolean downloadManifest, @NonNull IEngVSegmentedFile.IPopulateObserver populateObserver) throws AssetCreationFailedException {
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("AssetUuid: " + getUuid().toString() +
                    " populate HLS fastplay");

        HlsManifest hls = (HlsManifest)aManifest;
        String baseUrl = "";
        if (hls.mManifest != null) {
            String url = hls.mManifest.toString();
            baseUrl = url.substring(0,url.lastIndexOf("/"));
            String manifest = hls.rawManifest();
            if (TextUtils.isEmpty(manifest) == false) {
                String relPath = "fp" + hls.mManifest.getPath();
                // Flattens the manifest path into one file name, so "/a/b.m3u8" is stored as
                // "fp_a_b.m3u8" directly in the local base directory.
                relPath = relPath.replaceAll("/","_");
                File file = new File(getLocalBaseDir() + relPath);
                try {
                    if (file.exists() == false) {
                        file.createNewFile();
                    }
                    Sink sink = Okio.sink(file);
                    BufferedSink bufferedSink = Okio.buffer(sink);
                    bufferedSink.writeUtf8(manifest);
                    bufferedSink.flush();
                    bufferedSink.close();
                    addSubManifestLine(hls, relPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        List<FragDescriptor> fragments = createFragDescriptorsFromHLSManifest(hls, baseUrl, segmentCount);

        Object o = hls.getInfoObject();
        int rate = 0;
        // The rate stays 0 when the info object is not an HlsPlaylistInfo.
        if (o instanceof HlsPlaylistInfo) {
            rate = ((HlsPlaylistInfo)o).getBandWidth();
        }
        boolean hasCertAdded = false;
        // Fast play type is 1 when downloadManifest is set and 2 otherwise.
        int fpType = 2;
        if (downloadManifest)
            fpType = 1;
        for (FragDescriptor frag : fragments) {
            frag.iFastPlayType = fpType;
            frag.iFastPlayRate = rate;
            // file type 7 marks an encryption certificate, which requires a DRM refresh
            if (frag.iFileType == 7)
                hasCertAdded = true;
        }
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.d("AssetUuid" + getUuid().toString() + " FastPlay: ");


        // With downloadManifest the descriptors already on the asset are updated; otherwise new
        // ones are added. Any count mismatch aborts with an exception.
        if (downloadManifest){
            if (updateSegmentDescriptorsForFastPlay(fragments) != fragments.size())
                throw new AssetCreationFailedException(getUuid(),"Could not update fastplay assets on asset");
        } else {
            if (addSegmentDescriptors(fragments, false, populateObserver) != fragments.size())
                throw new AssetCreationFailedException(getUuid(),"Could not add fastplay fragments to asset");
        }
        // The DRM refresh runs only after every fragment was stored, because a mismatch throws
        // first.
        if (hasCertAdded)
            DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
    }

    @Override
    public void populateFastPlay(IHssManifest aManifest, int videoBitrate, int audioBitrate, int segmentCount, boolean downloadManifest, @NonNull IEngVSegmentedFile.IPopulateObserver populateObserver) throws AssetCreationFailedException {
        HssManifest hs = (HssManifest) aManifest;
        List<StreamIndex> si = hs.streamIndices();

        List<StreamIndex> videoIndex = new LinkedList<>();
        List<List<QualityLevel>> rawVideoQl = new LinkedList<>();

        List<StreamIndex> audioIndex = new LinkedList<>();
        List<List<QualityLevel>> rawAudioQl = new LinkedList<>();

        List<StreamIndex> textIndex = new LinkedList<>();
        List<List<QualityLevel>> rawTextQl = new LinkedList<>();

        // Every exception here, including the count mismatches below, is logged and not rethrown,
        // so callers never see a failure.
        try {

            // Streams whose type is not text, video or audio are skipped. Each index list and its
            // quality-level list stay parallel by position.
            for (StreamIndex i : si) {
                if (i.type().equals("text")){
                    textIndex.add(i);
                    rawTextQl.add(findFPQualityLevels(i.qualityLevels()));
                } else if (i.type().equals("video")){
                    videoIndex.add(i);
                    rawVideoQl.add(findFPQualityLevels(i.qualityLevels()));
                } else if (i.type().equals("audio")){
                    audioIndex.add(i);
                    rawAudioQl.add(findFPQualityLevels(i.qualityLevels()));
                }
            }

            List<FragDescriptor> frags = new ArrayList<>();
            List<FragDescriptor> fastplayfrags = new ArrayList<>();
            calcFragsForQualityLevels(videoIndex, rawVideoQl, iBitRate, frags, fastplayfrags, segmentCount);
            //audio rate
            calcFragsForQualityLevels(audioIndex, rawAudioQl, iAudioBitRate,frags, fastplayfrags, segmentCount);
            //text rate
            calcFragsForQualityLevels(textIndex, rawTextQl, iBitRate,frags, fastplayfrags, segmentCount);

            // Existing descriptors in frags are updated, while fastplayfrags are added as new
            // ones.
            if (updateSegmentDescriptorsForFastPlay(frags) != frags.size())
                throw new AssetCreationFailedException(getUuid(),"Could not update fastplay assets on asset");

            if (addSegmentDescriptors(fastplayfrags, false, populateObserver) != fastplayfrags.size()) {
                throw new AssetCreationFailedException(getUuid(), "Could not add fastplay fragments to asset");
            }
        } catch (Exception e) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("Caught exception populating manifest.  Most likely this manifest is invalid.", e);
            }
        }
    }
}
