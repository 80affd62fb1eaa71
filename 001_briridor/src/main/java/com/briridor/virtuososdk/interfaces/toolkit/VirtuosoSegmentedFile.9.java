package com.briridor.virtuososdk.interfaces.toolkit;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.briridor.dash.mpd.SegmentUrl;
import com.briridor.dash.mpd.VirtuosoAdaptationSet;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.dash.mpd.VirtuosoPeriod;
import com.briridor.dash.mpd.VirtuosoRepresentation;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.util.ArrayList;
import java.util.List;

/**
 * A downloadable asset made up of many files, built from a parsed DASH manifest.
 */
public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile
{
	/**
     * Start out with no frag state
     */
    SegmentedFileState iFileState;

    /**
     * -1 until populate has set the duration in whole seconds.
     */
    long iDurationSeconds = -1;
    boolean mHasContentProtection;
    boolean mHasUnsupportedContentProtection;
    String mSupportedContentProtectionUuid;

    /**
     * One pending entry. It is either a raw manifest element (iIsRaw) or a file to fetch, typed by
     * iFileType and ordered by iIndex.
     */
    private static class FragDescriptor
    {
        String iRemoteUrl;
        long iDuration;
        boolean iIsEncryption;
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
        long iExpectedSize = -1;
        int iIndex = 0;
    }


    /**
     * Builds the asset from a DASH manifest. Every manifest element becomes a raw descriptor, and
     * every media, initialization and license item becomes a download descriptor. They are
     * committed through addDashFrags in batches, and the observer is told once when the first
     * segments are in place.
     */
    @Override
    public void populate(@NonNull VirtuosoMediaPresentationDescription aMpdManifest, int aVideoBitrate,
                         int aAudioBitrate, String aCodecs, @NonNull IEngVSegmentedFile.IPopulateObserver observer)throws AssetCreationFailedException
    {
        long ms = 0;
        super.iExpectedSize = 0;
        long packageMs = aMpdManifest.presentationDuration;
        long videoBitRate = 0;
        long audioBitRate = 0;
        List<FragDescriptor> dash = new ArrayList<>();
        List<FragDescriptor> dashSegs = new ArrayList<>();
        List<FragDescriptor> others = new ArrayList<>();
        boolean drmLicenseAdded = false;
        int id = 0;
        int totalAdded = 0;
        boolean initialSent = false;

        for(VirtuosoPeriod period: aMpdManifest.periods)
        {
            ms += period.duration;
        }

        //default to package if available
        if (ms < packageMs || (ms > packageMs && packageMs > 0))
        {
            // Use the manifest's presentation duration when the periods sum to less than it, or
            // when they sum to more and the presentation duration is known (above 0). For example,
            // periods of 30000 and 30000 ms with a presentation duration of 65000 give 65000. The
            // summed value stays only when it matches, or when it is larger and the presentation
            // duration is 0 or less.
            ms = packageMs;
        }

        // We have converted to seconds
        ms /=1000;

        // From here on, ms holds whole seconds. Integer division drops any remainder, so 65500 ms
        // becomes 65.
        for(VirtuosoPeriod period: aMpdManifest.periods)
        {
            long ams = ms;
            if (period.duration != 0)
            {
                // A period with duration 0 falls back to the whole-asset seconds for its size
                // estimate.
                ams = period.duration / 1000;
            }
            for(VirtuosoAdaptationSet adaptSet: period.adaptationSets)
            {
                for(VirtuosoRepresentation rep: adaptSet.representations)
                {
                    switch (adaptSet.type)
                    {
                        case 5: // text
                            // Text is estimated at 512 bytes per second for each representation.
                            super.iExpectedSize += (ams * 512);
                            break;
                        case 3: // audio
                            // Audio is estimated at twice its bandwidth in bytes. For example,
                            // 128000 bps over 60 s gives 16000 * 60 * 2 = 1920000 bytes.
                            super.iExpectedSize += (ams * (rep.bandwidth / 8) * 2);
                            break;
                        case 2: // video
                            // Video is estimated at its bandwidth in bytes. For example, 2000000
                            // bps over 60 s gives 250000 * 60 = 15000000 bytes.
                            super.iExpectedSize += (ams * (rep.bandwidth / 8));
                            break;
                    }
                }
            }
        }

        iDurationSeconds = ms;

        // The root manifest element is the first raw descriptor. It takes id, which is still 0
        // here.
        FragDescriptor mpd = new FragDescriptor();
        mpd.iIsRaw = true;
        mpd.iIsEncryption = false;
        mpd.iRawAttributes = aMpdManifest.attributes;
        mpd.iRawData = aMpdManifest.rawChildrenDataNoBaseUrl();
        mpd.iExtra = aMpdManifest.text;
        mpd.iRawTag = aMpdManifest.name;
        mpd.iRawId = id;
        dash.add(mpd);

        int audioIndex = 0;
        int videoIndex = 0;
        int textIndex = 0;
        int otherIndex = 0;

        //create dash list
        int pindex = 0;
        for(VirtuosoPeriod prd: aMpdManifest.periods)
        {
            //add period level info
            FragDescriptor period = new FragDescriptor();
            period.iIsRaw = true;
            period.iIsEncryption = false;
            period.iRawAttributes = prd.attributes;
            period.iRawData = prd.rawChildrenDataNoBaseUrl();
            period.iExtra = prd.text;
            period.iRawTag = prd.name;
            // The value of id is the total returned by earlier addDashFrags calls. Adding the
            // pending dash size to it gives the next raw id, so parent links stay consistent
            // across batches.
            period.iRawId = id + dash.size();
            // Parent 0 is the root manifest element. It was given raw id 0 before any batch was
            // committed.
            period.iRawParent = 0;
            dash.add(period);

            for (VirtuosoAdaptationSet adaptSet : prd.adaptationSets)
            {
                boolean hasCencProtection = adaptSet.hasContentProtection();
                boolean hasWidevineCencProtection = adaptSet.hasWidevineProtection();
                String adaptPssh = adaptSet.cencPsshData(); // one per SET ONLY.
                //add adaptation set level info
                String subfolder = "" + pindex;
                if(adaptSet.type!=2)
                {
                    subfolder+="/";

                    subfolder += adaptSet.type == 3
                            ?"audio":adaptSet.type == 5
                            ?"text":"unknown";
                    subfolder += TextUtils.isEmpty( adaptSet.language )?"":"-"+adaptSet.language;
                }

                if (adaptSet.type == 3)
                {
                }

                // The marker is appended to every subfolder, so it is never empty.
                subfolder += "TEMPLATED_CNC_SUBFOLDER";

                String subFolder = subfolder;
                FragDescriptor arf = new FragDescriptor();
                arf.iIsRaw = true;
                arf.iIsEncryption = false;
                arf.iRawAttributes = adaptSet.attributes;
                arf.iRawData = adaptSet.rawChildrenDataNoBaseUrl();
                arf.iExtra = adaptSet.text;
                arf.iRawTag = adaptSet.name;
                arf.iRawId = id + dash.size();
                arf.iRawParent = period.iRawId;
                if(!TextUtils.isEmpty(subFolder))
                {
                    arf.iFileSubtype = subFolder;
                }
                dash.add(arf);


                // The Widevine license path is taken only on API 18 and above. On older devices,
                // Widevine content falls to the unsupported-protection branch.
                boolean isJellyBeanPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
                //add representation elements
                for(VirtuosoRepresentation rep: adaptSet.representations)
                {
                    // The highest bandwidth seen for each of video and audio feeds only the debug
                    // log below.
                    if (adaptSet.type == 2 && videoBitRate<rep.bandwidth )
                    {
                        videoBitRate = rep.bandwidth;
                    }
                    else if (adaptSet.type == 3 && audioBitRate<rep.bandwidth)
                    {
                        audioBitRate = rep.bandwidth;
                    }

                    FragDescriptor rfa = new FragDescriptor();
                    rfa.iIsRaw = true;
                    rfa.iIsEncryption = false;
                    rfa.iRawAttributes = rep.attributes;
                    rfa.iRawData = rep.rawChildrenDataNoBaseUrl();
                    rfa.iExtra = rep.text;
                    rfa.iRawTag = rep.name;
                    rfa.iRawId = id + dash.size();
                    rfa.iRawParent = arf.iRawId;
                    dash.add(rfa);

                    //add segment element
                    rep.vsegment
                            .withRepresentationId( rep.identifier )
                            .withBandwidth( rep.bandwidth );
                    // The segment element is a child of its representation. It is given the
                    // representation id and bandwidth first, so its raw data carries them.
                    FragDescriptor sea = new FragDescriptor();
                    sea.iIsRaw = true;
                    sea.iIsEncryption = false;
                    sea.iRawAttributes = rep.vsegment.attributes;
                    sea.iRawData = rep.vsegment.rawChildrenData(true);
                    sea.iExtra = rep.vsegment.text;
                    sea.iRawTag = rep.vsegment.name;
                    sea.iRawId = id + dash.size();
                    sea.iRawParent = rfa.iRawId;
                    dash.add(sea);

                    //add the initialization element
                    VirtuosoInitialization init = rep.vsegment.initialization();
                    // This stays null when the representation has no Initialization element. The
                    // init download then keeps the default raw parent 0.
                    FragDescriptor irf = null;
                    if(init!=null)
                    {
                        irf = new FragDescriptor();
                        irf.iIsRaw = true;
                        irf.iIsEncryption = false;
                        irf.iRawAttributes = init.attributes;
                        irf.iRawData = init.rawChildrenData(true);
                        irf.iExtra = init.text;
                        irf.iRawTag = init.name;
                        irf.iRawId = id + dash.size();
                        irf.iRawParent = sea.iRawId;
                        dash.add(irf);
                    }

                    String initUrl = rep.vsegment.initializationUrl();
                    // Widevine can be signalled on either the adaptation set or the
                    // representation.
                    if(isJellyBeanPlus && (hasWidevineCencProtection || rep.hasWidevineProtection()))
                    {
                        mHasContentProtection=true;
                        mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v("Content is widevine protected AS level: " + hasWidevineCencProtection);
                            CnCLogger.Log.v("init url : " + initUrl);
                        }
                        String url = initUrl;
                        // Prefer the initialization URL. Fall back to the Initialization element's
                        // own url only when that is empty.
                        if (init!=null && TextUtils.isEmpty(initUrl))
                        {
                            url = init.url();
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.v("Should use : " + url);
                            }
                        }
                        ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
                        // A license entry (type 7) is queued only when there is a URL and the
                        // license manager reports bit 1 in its supported flags. Its index comes
                        // from the shared otherIndex.
                        if ( !TextUtils.isEmpty(url) && 0 < ( lm.supportedLicenseFlags() & 1 ) )
                        {
                            drmLicenseAdded = true;
                            int li = otherIndex;
                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iIsRaw = true;
                            lrfd.iFileType = 7;
                            lrfd.iRemoteUrl = url;
                            lrfd.iLicenseRetrieved = false;
                            lrfd.iRawId = -1;
                            lrfd.iRawData = UUIDS.WIDEVINE_UUID.toString();
                            otherIndex++;
                            lrfd.iIndex = li;
                            others.add(lrfd);
                        }
                    }
                    else if(hasCencProtection || rep.hasContentProtection()) //warn if we have any cenc stuff on an unsupported platform
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.WARN))
                        {
                            CnCLogger.Log.w("Content uses unsupported protection 1 drm_supported:" + isJellyBeanPlus);
                        }
                        // Protected content that is not handled still gets a type-7 entry, but
                        // with no remote URL or UUID. The asset is flagged as having unsupported
                        // protection.
                        mHasContentProtection=true;
                        mHasUnsupportedContentProtection = true;

                        FragDescriptor lrfd = new FragDescriptor();
                        lrfd.iIsRaw = true;
                        lrfd.iFileType = 7;
                        lrfd.iLicenseRetrieved = false;
                        lrfd.iRawId = -1;
                        lrfd.iIndex = otherIndex++;
                        others.add(lrfd);
                    }

                    // The initialization segment is queued as type 6 under the set's subfolder.
                    // Templated representations add the path taken from the URL.
                    if ( !TextUtils.isEmpty(initUrl) )
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v("Got Initialization URL: " + initUrl);
                        }
                        FragDescriptor lrfd = new FragDescriptor();
                        lrfd.iFileType = 6;
                        if(rep.vsegment.isTemplate())
                        {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.v("isTemplated");
                            }
                            lrfd.iFileSubtype = subFolder + templatedSubFolders(rep.vsegment.baseUrl(), initUrl);
                        }
                        else
                        {
                            lrfd.iFileSubtype = subFolder;
                        }
                        lrfd.iIsRaw = false;
                        lrfd.iIsEncryption = false;
                        lrfd.iRemoteUrl = initUrl;

                        if (irf!=null)
                        {
                            lrfd.iRawParent = irf.iRawId;
                        }
                        lrfd.iIndex = otherIndex++;
                        others.add(lrfd);
                    }

                    // Segment URLs are generated for this period's duration in microseconds.
                    List<String> segmentUrls = rep.vsegment.segmentUrls(prd.durationUs());
                    // With template or base segments, only downloadable entries are made. With a
                    // segment list, each SegmentURL also becomes a raw child of the segment
                    // element.
                    boolean addRawSegments = !rep.vsegment.isList();

                    if (addRawSegments)
                    {
                        for (String segUrl : segmentUrls )
                        {
                            if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                            {
                                CnCLogger.Log.v("Got Segment URL: " + segUrl);
                            }
                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iFileType = adaptSet.type;
                            if(rep.vsegment.isTemplate())
                            {
                                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                                {
                                    CnCLogger.Log.v("isTemplated");
                                }
                                lrfd.iFileSubtype = subFolder + templatedSubFolders(rep.vsegment.baseUrl(), segUrl);
                            }
                            else
                            {
                                lrfd.iFileSubtype = subFolder;
                            }
                            lrfd.iIsRaw = false;
                            lrfd.iIsEncryption = false;
                            lrfd.iRemoteUrl = segUrl;
                            lrfd.iRawParent = sea.iRawId;

                            // Video, audio and text segments each count from 0 with their own
                            // index. License, initialization and unknown-type entries share
                            // otherIndex.
                            switch (adaptSet.type)
                            {
                                case 2: // video
                                    lrfd.iIndex = videoIndex++;
                                    dashSegs.add(lrfd);
                                    break;
                                case 5: // text
                                    lrfd.iIndex = textIndex++;
                                    others.add(lrfd);
                                    break;
                                case 3: // audio
                                    lrfd.iIndex = audioIndex++;
                                    others.add(lrfd);
                                    break;
                                default:
                                    lrfd.iIndex = otherIndex++;
                                    others.add(lrfd);
                                    break;
                            }
                        }
                    }
                    else
                    {       // segment list: each url also becomes a raw element of the manifest
                        int stotal = segmentUrls.size();

                        // urls already added as downloadable segments
                        List<String> prevs = new ArrayList<>();
                        for (int sti = 0; sti < stotal; sti++)
                        {
                            SegmentUrl segUrlElement = rep.vsegment.getSegmentUrlElement(sti);
                            String segUrl = segUrlElement.url();

                            //raw element for the segment url, kept in the manifest
                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iIsRaw = true;
                            lrfd.iIsEncryption = false;
                            lrfd.iRawAttributes = segUrlElement.attributes;
                            lrfd.iRawData = segUrl;
                            lrfd.iExtra = segUrlElement.text;
                            lrfd.iRawTag = segUrlElement.name;
                            lrfd.iRawId = id + dash.size();
                            lrfd.iRawParent = sea.iRawId;
                            // A URL that repeats within this representation is downloaded once,
                            // but its raw SegmentURL element is still kept for every occurrence.
                            // This lets the manifest be rebuilt with all its entries.
                            if (!prevs.contains(segUrl))
                            {
                                prevs.add(segUrl);

                                if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                                {
                                    CnCLogger.Log.v("Adding Segment URL: " + segUrl);
                                }
                                FragDescriptor segfd = new FragDescriptor();
                                segfd.iFileType = adaptSet.type;
                                // In the list path the templated subfolder is always appended,
                                // whether or not isTemplate() is true.
                                segfd.iFileSubtype = subFolder + templatedSubFolders(rep.vsegment.baseUrl(), segUrl);
                                segfd.iIsRaw = false;
                                segfd.iIsEncryption = false;
                                segfd.iRemoteUrl = segUrl;
                                segfd.iRawParent = sea.iRawId;

                                switch (adaptSet.type)
                                {
                                    case 2: // video
                                        segfd.iIndex = videoIndex++;
                                        dashSegs.add(segfd);
                                        break;
                                    case 5: // text
                                        segfd.iIndex = textIndex++;
                                        others.add(segfd);
                                        break;
                                    case 3: // audio
                                        segfd.iIndex = audioIndex++;
                                        others.add(segfd);
                                        break;
                                    default:
                                        segfd.iIndex = otherIndex++;
                                        others.add(segfd);
                                        break;
                                }
                            }
                            // The raw element is queued after its downloadable segment, whether or
                            // not that segment was a duplicate.
                            dash.add(lrfd);
                        }
                    }

                    // Representation-level PSSH data becomes its own license entry, with the PSSH
                    // as the remote value.
                    String cencs = rep.cencPsshData();
                    if( !TextUtils.isEmpty(cencs) && isJellyBeanPlus &&(hasWidevineCencProtection ||rep.hasWidevineProtection() ))
                    {
                        if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                        {
                            CnCLogger.Log.v("Representation set pssh: " + cencs);
                        }

                        ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
                        mHasContentProtection=true;
                        mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                        if ( 0 < ( lm.supportedLicenseFlags() & 1 ) )
                        {
                            drmLicenseAdded = true;
                            int li = otherIndex;

                            FragDescriptor lrfd = new FragDescriptor();
                            lrfd.iIsRaw = true;
                            lrfd.iFileType = 7;
                            lrfd.iRemoteUrl = cencs;
                            lrfd.iLicenseRetrieved = false;
                            lrfd.iRawId = -1;
                            lrfd.iRawData = UUIDS.WIDEVINE_UUID.toString();
                            otherIndex++;
                            lrfd.iIndex = li;
                            others.add(lrfd);
                        }
                    }

                    // commit in batches once the pending lists grow large
                    if (dash.size() + dashSegs.size() + others.size() > 1000 && dashSegs.size() + others.size() >= 8)
                    {
                        totalAdded += dashSegs.size() + others.size();
                        id += addDashFrags(dash, dashSegs, others, observer);
                        // The initial-segments event fires at most once, and only after more than
                        // 10 ids have been committed.
                        if (!initialSent && id > 10)
                        {
                            observer.initialSegmentsAdded();
                            initialSent = true;
                        }
                    }
                    // end of representation element for loop
                }

                // Set-level PSSH is handled once per adaptation set, after all its
                // representations. It applies only when Widevine is signalled on the set itself.
                if( isJellyBeanPlus && hasWidevineCencProtection && !TextUtils.isEmpty(adaptPssh) )
                {
                    if (CnCLogger.Log.shouldLog(CnCLogLevel.VERBOSE))
                    {
                        CnCLogger.Log.v("Adaptation set pssh: " + adaptPssh);
                    }

                    ILicenseManager lm = LicenseManager.buildWithAsset(CommonUtil.getApplicationContext(), this);
                    mHasContentProtection=true;
                    mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                    if ( 0 < ( lm.supportedLicenseFlags() & 1 ) )
                    {
                        drmLicenseAdded = true;
                        int li = otherIndex;

                        FragDescriptor lrfd = new FragDescriptor();
                        lrfd.iIsRaw = true;
                        lrfd.iFileType = 7;
                        lrfd.iRemoteUrl = adaptPssh;
                        lrfd.iLicenseRetrieved = false;
                        lrfd.iRawId = -1;
                        lrfd.iRawData = UUIDS.WIDEVINE_UUID.toString();
                        otherIndex++;
                        lrfd.iIndex = li;
                        others.add(lrfd);
                    }
                }
                int nsegs = dashSegs.size()+others.size() ;
                totalAdded += nsegs;
                // Each adaptation set is committed when it ends, whatever the size of the pending
                // lists.
                id+=addDashFrags(dash,dashSegs,others,observer);

                // check to see if the initial segments event should be sent yet
                if( !initialSent && (totalAdded >= 8) && id>10 )
                {
                    initialSent = true;
                    observer.initialSegmentsAdded();
                }
                // end of adaptationset for loop
            }

            // increment period index and set current ms
            pindex++;
            ms=ms+prd.duration;
        }

        // we have added everything, so if we need to commit this, send the event.
        addDashFrags(dash,dashSegs,others,observer);
        // The initial-segments event is always sent exactly once, even for assets with fewer than
        // 8 segments or few ids.
        if( !initialSent )
        {
            observer.initialSegmentsAdded();
        }

        if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("MPD TargetDuration: "+packageMs+" , SummedDuration: "+ms+super.iExpectedSize + " A/V bitrates: "+audioBitRate+"/"+videoBitRate);
        }

        // Download weight starts from zero for the newly populated asset.
        iFileState.iSegmentWeight.setAndGet(0.0);

        // refresh the drm licenses if any license entries were added
        if( drmLicenseAdded )
        {
            // When the setting asks for it, licenses are refreshed synchronously here. On failure
            // the status is set to 19 and the segment counts are saved. Otherwise the refresh is
            // left to the background worker.
            if(CommonUtil.getDIAssetHelper().getSettings().getErrorAssetOnDRMFail())
            {
                if (!refreshLicenses(CommonUtil.getApplicationContext()))
                {
                    setDownloadStatus(19);
                    persistSegmentCounts();
                }
            }
            else
            {
                DrmRefreshWorker.manualRefresh(CommonUtil.getApplicationContext(), getUuid());
            }
        }
    }

}
