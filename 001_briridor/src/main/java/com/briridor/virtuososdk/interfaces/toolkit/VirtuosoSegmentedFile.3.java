package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.EncryptionInfo;
import com.briridor.virtuososdk.hssmanifest.impl.Chunk;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.manifestparsing.HlsIterativeParserObserver;
import com.briridor.virtuososdk.manifestparsing.HlsManifest;
import com.briridor.virtuososdk.manifestparsing.HlsPlaylistInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class VirtuosoSegmentedFile extends VirtuosoAsset implements IEngVSegmentedFile {

    String iFilePath;
    boolean mHasContentProtection;
    boolean mHasUnsupportedContentProtection;
    String mSupportedContentProtectionUuid;
    HashMap<String, ExistingSegmentState> oldSegmentStates = null;


    /**
     * One database row to be written for a manifest entry: a media fragment, a key, a license
     * declaration, or a raw tag. iExpectedSize defaults to -1.
     */
    private static class FragDescriptor {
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
        int iFastPlayType = 0;  //Fast play type of segment (i.e. trickplay)
        int iFastPlayRate = 0;  //Fast play rate of segment
        long iExpectedSize = -1;
        int iIndex = 0;
    }

    /**
     * The counts are plain ints, while the progress values are atomics so several download threads
     * can update them.
     */
    public final static class SegmentedFileState {
        int iFragmentCount = 0;
        int iVideoFragmentCount = 0;
        AtomicInteger iCompletedCount = new AtomicInteger(0);
        AtomicInteger iVideoCompletedCount = new AtomicInteger(0);
        CommonUtil.AtomicDouble FractionOfParentDownloaded = new CommonUtil.AtomicDouble();
        AtomicInteger mSegmentErrorCount = new AtomicInteger(0);
        CommonUtil.AtomicDouble iSegmentWeight = new CommonUtil.AtomicDouble();
        CommonUtil.AtomicDouble iSegmentPercent = new CommonUtil.AtomicDouble();
    }

    public static final class ExistingSegmentState {
        public double expectedSize;
        public double currentSize;
        public String filePath;
        public int errorType;
        public int statusCode;
        public double contentLength;
        public String mimeType;
    }


    long iBitRate = 0;
    long iDurationSeconds = -1;

    /**
     * Loads the state of the already stored non-raw segments, keyed by their remote url.
     */
    private void prepareForUpdate(ContentResolver cr)
    {
        // The stored states are loaded only once per instance, and later calls reuse the map. On
        // any exception the map is reset to null, so the next call queries again. If two rows
        // share an assetUrl, the later row wins.
        if(null == oldSegmentStates)
        {
            // projection for what we need
            String[] projection = new String[]{"assetUrl","expectedSize","currentSize","filePath","errorType", "httpStatusCode", "contentLength", "mimeType"};

            Cursor c = null;
            try {
                oldSegmentStates = new HashMap<>();
                // Only non-raw rows are loaded, so raw descriptors never find a stored state under
                // their url.
                c = cr.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_BY_PARENT_URI(clientProviderAuth()) + getUuid()), projection, "isRaw=0", null, null);
                boolean more = (null != c);
                if (more & c.moveToFirst()) {
                    int fcol = c.getColumnIndex("assetUrl");
                    int esc = c.getColumnIndex("expectedSize");
                    int csc = c.getColumnIndex("currentSize");
                    int fpc = c.getColumnIndex("filePath");
                    int etc = c.getColumnIndex("errorType");
                    int shc = c.getColumnIndex("httpStatusCode");
                    int clc = c.getColumnIndex("contentLength");
                    int mtc = c.getColumnIndex("mimeType");
                    while (more) {
                        ExistingSegmentState sstate = new ExistingSegmentState();
                        sstate.expectedSize = c.getDouble(esc);
                        sstate.currentSize = c.getDouble(csc);
                        sstate.filePath = c.getString(fpc);
                        sstate.errorType = c.getInt(etc);
                        sstate.statusCode = c.getInt(shc);
                        sstate.contentLength = c.getDouble(clc);
                        sstate.mimeType = c.getString(mtc);
                        String fu = c.getString(fcol);
                        oldSegmentStates.put(fu, sstate);
                        more = c.moveToNext();
                    }
                }
            } catch (Exception e) {
                oldSegmentStates = null;
            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
        }
    }


    /**
     * containsAd is always written as 2. Raw rows are forced out of the pending state, and a
     * license already retrieved is written with errorType 10 and with the current time in seconds
     * as both creation and completion time.
     */
    private ContentValues generateUpdateContentValues(FragDescriptor fragDescriptor, ExistingSegmentState existingSegmentState, Context context, ContentResolver cr)
    {
        ContentValues values = generateContentValues(fragDescriptor.iRemoteUrl);
        values.put("duration", fragDescriptor.iDuration);
        values.put("enc_fragment", (fragDescriptor.iIsEncryption)?1:0);
        values.put("enc_data", fragDescriptor.iExtra);
        values.put("enc_method", fragDescriptor.iEncryptionMethod);
        values.put("isRaw", (fragDescriptor.iIsRaw) ? 1 : 0);
        values.put("rawTag", fragDescriptor.iRawTag);
        values.put("rawData", fragDescriptor.iRawData);
        values.put("fileType", fragDescriptor.iFileType);
        values.put("fileSubtype", fragDescriptor.iFileSubtype);
        values.put("rawAttribs", fragDescriptor.iRawAttributes);
        values.put("rawParent", fragDescriptor.iRawParent);
        values.put("rawId", fragDescriptor.iRawId);
        values.put("containsAd", 2);
        values.put("fastplay", fragDescriptor.iFastPlayType);
        values.put("fpBitRate", fragDescriptor.iFastPlayRate);

        //Raw segments are never pending
        if(fragDescriptor.iIsRaw) {
            values.put("pending", 0);
        }

        // License segment that has already been retrieved
        if(fragDescriptor.iFileType == 7 && fragDescriptor.iLicenseRetrieved) {
            values.put("errorType", 10);
            values.put("creationTime", (System.currentTimeMillis()/1000)); //seconds
            values.put("completeTime", (System.currentTimeMillis()/1000)); //seconds
        }

        if(null != existingSegmentState) {
            values.put("expectedSize", existingSegmentState.expectedSize);
            values.put("currentSize", existingSegmentState.currentSize);
            values.put("filePath", existingSegmentState.filePath);
            // The stored state is written after the license block, so an existing row's errorType
            // and other stored fields replace the values set above.
            values.put("errorType", existingSegmentState.errorType);
            values.put("httpStatusCode", existingSegmentState.statusCode);
            values.put("contentLength", existingSegmentState.contentLength);
            values.put("mimeType", existingSegmentState.mimeType);
        }

        return values;
    }

    /**
     * Turns the parsed HLS elements into row descriptors, in manifest order. As side effects it
     * sets the content-protection flags and can raise the asset duration.
     */
    private List<FragDescriptor> createFragDescriptorsFromHLSManifest(HlsManifest manifest, String baseUrl, int fpSegments) {
        List<Element> elements = manifest.elements();
        // Widevine support on this device: 0 not checked yet, 1 supported, -1 not supported
        int widevineSupport = 0;
        List<ISegment> licenseSegments = null;
        List<FragDescriptor> fragDescriptors = new ArrayList<>();
        float dur = 0f;
        int idx = 0;
        EncryptionInfo last_info = null;
        for(Element item: elements)
        {
            // Raw tags are emitted only for a full parse. A fast-play parse (fpSegments > 0)
            // writes no raw descriptors.
            if(item.hasRawElements() && fpSegments <= 0)
            {
                for(Element raw: item.rawElements())
                {
                    FragDescriptor desc = new FragDescriptor();
                    desc.iIsRaw = true;
                    desc.iRawTag = raw.getTag();
                    if(raw.getTag().startsWith("#EXT-X-MAP") && !TextUtils.isEmpty(manifest.mSubfolder)) {
                        // Inserts the subfolder and "/" after the first five characters of the map
                        // data. For example, data "ABCDEfile" with subfolder "s" becomes
                        // "ABCDEs/file". Data shorter than five characters throws here.
                        desc.iRawData = raw.getData().substring(0,5) + manifest.mSubfolder + "/" + raw.getData().substring(5);
                    } else {
                        desc.iRawData = raw.getData();
                    }
                    desc.iFileType = manifest.getManifestType();
                    desc.iFileSubtype = manifest.getSubfolder();
                    // Raw, key and license descriptors take the index of the media element that
                    // follows them. idx advances only per media element.
                    desc.iIndex = idx;
                    fragDescriptors.add(desc);
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    {
                        CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " Raw Manifest Element : t[" + desc.iRawTag + "] d[" + desc.iRawData +"]");
                    }
                }
            }
            // These are reset for each element and only feed the log line below. They stay empty
            // unless a plain key descriptor is created.
            String currEIUrl = "";
            String currEIMethod = "";
            if(item.isEncrypted()) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " Manifest Element is encrypted");
                }
                mHasContentProtection = true;

                EncryptionInfo info = item.getEncryptionInfo();
                // An element whose encryption info equals the last handled one adds no new
                // descriptor. last_info changes only when a key or declaration is actually
                // processed.
                if(null == info || info.isEqual(last_info))
                {
                    //We have already created something that covers this, so don't duplicate.
                } else {
                    if(null != info.getKeyFormat())
                    {
                        Context context = CommonUtil.getApplicationContext();
                        if(licenseSegments == null)
                        {
                            licenseSegments = this.getLicenseSegments(context);
                        }

                        // Locale.US keeps the lowercase comparison independent of the device
                        // locale.
                        if(info.getKeyFormat().toLowerCase(Locale.US).contains("urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"))
                        {
                            //Check device support only once per manifest
                            if(widevineSupport == 0)
                            {
                                boolean supportedFound = false;
                                // Below API 18 the LicenseManager is not consulted, and the device
                                // is treated as unsupported.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    LicenseManager lm = LicenseManager.buildWithAsset(context, this);
                                    int mask = lm.supportedLicenseFlags();
                                    // Only bit 1 of the supported flags is checked here.
                                    if((mask & 1) > 0)
                                    {
                                        supportedFound = true;
                                    }
                                }

                                if(supportedFound)
                                {
                                    widevineSupport = 1;
                                } else {
                                    widevineSupport = -1;
                                }
                            }

                            //Now handle the widevine declaration if the device supports it
                            if(widevineSupport == 1) {
                                mSupportedContentProtectionUuid = UUIDS.WIDEVINE_UUID.toString();
                                String licenseUrl = info.getURI().toString();
                                // Strips the data URI prefix, so the remaining payload is what
                                // gets matched against stored license segments and stored as the
                                // remote url.
                                licenseUrl = licenseUrl.replace("data:text/plain;base64,", "");

                                if(!TextUtils.isEmpty(licenseUrl))
                                {
                                    boolean foundRequiredLicense = false;
                                    // The stored license segments are loaded once per manifest,
                                    // the first time a key format is seen. A license already
                                    // stored with the same remote path is not added again.
                                    for(ISegment segment: licenseSegments)
                                    {
                                        if(segment.getRemotePath().equals(licenseUrl))
                                        {
                                            foundRequiredLicense = true;
                                            break;
                                        }
                                    }

                                    if(!foundRequiredLicense)
                                    {
                                        FragDescriptor desc = new FragDescriptor();
                                        desc.iIsRaw = true;
                                        desc.iFileType = 7;
                                        desc.iRemoteUrl = licenseUrl;
                                        desc.iLicenseRetrieved = false; //don't know
                                        desc.iRawId = -1;
                                        desc.iRawData = UUIDS.WIDEVINE_UUID.toString();
                                        desc.iIndex = idx;
                                        fragDescriptors.add(desc);
                                    }
                                } else {
                                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.WARN))
                                    {
                                        CnCLogger.Log.w("Missing pssh for widevine declaration in HLS manifest: " + info.getURI() + " " + info.getExtra());
                                    }
                                }
                            }
                        } else {
                            //Key format is not a widevine declaration
                            mHasUnsupportedContentProtection = true;
                        }
                    } else {
                        currEIMethod = info.getMethod();
                        String url = info.getURI().toString();
                        String iv = info.getExtra();
                        // Key urls are resolved against baseUrl just like fragment urls. A url
                        // already starting with "http" is kept unchanged.
                        currEIUrl = remoteFragUrl(url, baseUrl); // Make the key url absolute
                        FragDescriptor desc = new FragDescriptor();
                        desc.iRemoteUrl = currEIUrl;
                        desc.iEncryptionMethod = currEIMethod;
                        desc.iExtra = iv;
                        desc.iIsEncryption = true;
                        desc.iFileType = manifest.getManifestType();
                        desc.iFileSubtype = manifest.getSubfolder();
                        desc.iIndex = idx;
                        fragDescriptors.add(desc);
                    }
                    last_info = info;
                }
            }
            URI localUri = item.getURI();
            float duration = item.getFloatDuration();
            String data = item.getTitle();
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("AssetUuid" + this.getUuid().toString() + " Manifest Element : u[" + localUri + "] d[" + duration +"] ei:{u[" + currEIUrl +"] m[" + currEIMethod + "]} t[" + manifest.getManifestType() +"] s[" + manifest.getSubfolder() + "]");
            }
            String strFragUrl = localUri.toString();
            if(!strFragUrl.startsWith("http")) {
                String prefix = baseUrl;
                if (!strFragUrl.startsWith("/") && !baseUrl.endsWith("/")) {
                    prefix = baseUrl + "/";
                }
                strFragUrl = prefix + strFragUrl;
            }

            FragDescriptor desc = new FragDescriptor();
            desc.iRemoteUrl = strFragUrl;
            // Truncates to whole milliseconds. For example, 6.006 s becomes 6006 ms.
            desc.iDuration = (long)(duration * 1000f); // convert to millis
            desc.iFileType = manifest.getManifestType();
            desc.iFileSubtype = manifest.getSubfolder();
            desc.iIndex = idx;
            // Only type 2 elements count toward the total duration.
            if(desc.iFileType == 2)
            {
                dur += duration;
            }

            // Set the raw data
            if ( !TextUtils.isEmpty(data) ) {
                desc.iRawData = data ;
            }

            fragDescriptors.add(desc);
            idx++;
            // In fast-play mode, at most fpSegments media elements are produced.
            if(fpSegments> 0 && idx >= fpSegments)
                break;
        }

        // The asset duration only ever grows, it is truncated to whole seconds, and it is never
        // taken from a fast-play parse.
        if(dur > iDurationSeconds && fpSegments <= 0)
        {
            iDurationSeconds = (long)dur;
        }
        return fragDescriptors;
    }

    private Object createInfoObject(HlsManifest manifest, HlsIterativeParserObserver.VirtuosoManifestProcessorState parserProcessorState ) {
        Object infoObject = manifest.getInfoObject();
        // Resolution is taken only from the top-level manifest, which has no subfolder.
        if (TextUtils.isEmpty(manifest.getSubfolder())) {
            if ((null != infoObject) && infoObject instanceof HlsPlaylistInfo) {
                //Normal creation object is a stream Info from a playlist
                setResolution(((HlsPlaylistInfo) infoObject).getResolution());
            }
        }
        // Converts bits per second to bytes per second. A bitrate of Integer.MAX_VALUE uses a
        // fixed 51200 bytes per second instead. For example, 800000 bps over 600 s gives 100000 *
        // 600 = 60,000,000 bytes, before the extra tracks and the 1.2 factor.
        long bitRate = (iBitRate == Integer.MAX_VALUE) ? 51200L : iBitRate / 8;
        if (manifest.getManifestType() == 2) {
            super.iExpectedSize = bitRate * (iDurationSeconds);
            if (null != parserProcessorState.mediaInfoToParse && parserProcessorState.mediaInfoToParse.size() > 0) {
                for (IHlsMediaInfo hmi : parserProcessorState.mediaInfoToParse) {
                    if ((hmi.getManifestType() == 4) ||
                            (hmi.getManifestType() == 5)) {
                        // Each extra track adds its per-second estimate times the asset duration.
                        // For example, a type 3 track over 600 s adds 38,400,000.
                        super.iExpectedSize += (1024 * iDurationSeconds);// 1KBps estimate
                    } else if (hmi.getManifestType() == 3) {
                        super.iExpectedSize += (64000 * iDurationSeconds);// 64KBps estimate
                    }
                }
            }
        }
        // Applied to whatever estimate is already set, including for manifests that are not type
        // 2. For example, 98,400,000 becomes 118,080,000.
        super.iExpectedSize *= 1.2; // 20% overestimate...
        return infoObject;
    }

    /**
     * The chunk url is built for the given bitrate, and the duration is multiplied by 1000 as in
     * the HLS path.
     */
    private FragDescriptor Convert(Chunk chunk, long bitrate) {
        FragDescriptor desc = new FragDescriptor();
        desc.iRemoteUrl = chunk.url(bitrate);
        desc.iDuration = chunk.duration() * 1000L; // convert to millis
        desc.iFileType = chunk.getManifestType();
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("Created HSS Fragment : " + desc.iRemoteUrl);
        }
        return desc;
    }

    /**
     * Converts an remote url into an valid absolute url referencing the root url of the stub file.
     * @param remoteUrl -  The url of the fragment.
     * @param parentUrl - The url of the stub file.
     */
    private String remoteFragUrl(String remoteUrl, String parentUrl) {
        String strFragUrl;
        strFragUrl = remoteUrl;
        if(null != strFragUrl && !strFragUrl.startsWith("http")) {
            if(!strFragUrl.startsWith("/") && !parentUrl.endsWith("/")) {
                parentUrl += "/";
            }
            strFragUrl = parentUrl + strFragUrl;
        }
        return strFragUrl;
    }

    /**
     * Return the locally served url for the playlist.
     * @return The locally served url for the playlist
     */
    private String createPlaylistFile(String aLocalServer) {
        String ret = "";
        // Any file type other than 6, 7 or 8 yields an empty string.
        switch (segmentedFileType()) {
            case 6:
                ret = CommonUtil.createPlaylistFile(aLocalServer,iFilePath, clientProviderAuth(), getUuid(), 6);
                break;
            case 7:
                ret = CommonUtil.createPlaylistFile(aLocalServer, iFilePath, clientProviderAuth(), getUuid(), 7);
                break;
            case 8:
                ret = CommonUtil.createPlaylistFile(aLocalServer, iFilePath, clientProviderAuth(), getUuid(), 8);
                break;
        }
        return ret;
    }

    /**
     * Return the locally served url for the playlist.
     * @return The locally served url for the fastplay playlist
     */
    private String createFastplayPlaylistFile(String aLocalServer) {
        int type = segmentedFileType();
        // Type 7 has no fast-play playlist.
        if (type == 7) {
            return "";
        }
        if (iFilePath == null) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.ERROR)) {
                CnCLogger.Log.e("createPlaylistFile : filePath is null setting as EMPTY but playlist will be INVALID! ");
            }
            return "";
        }
        if (aLocalServer == null) {
            aLocalServer = "";
        }

        StringBuffer strBuff = new StringBuffer(aLocalServer);
        // attach "/" if not already there
        if (!aLocalServer.endsWith("/") && !iFilePath.startsWith("/")) {
            strBuff.append("/");
        }
        // When both sides carry a slash, one is dropped so the path has a single separator.
        if (aLocalServer.endsWith("/") && iFilePath.startsWith("/")) {
            // remove the extra slash if both have a slash
            strBuff.setLength(strBuff.length() - 1);
        }
        strBuff.append(iFilePath);

        if (!iFilePath.endsWith("/")) {
            strBuff.append("/");
        }
        strBuff.append(clientProviderAuth());

        strBuff.append("/");
        strBuff.append("fp");
        strBuff.append("/");
        // attach "playlist.m3u8" or "playlist.mpd" depend on segmented file type
        if (6 == type) {
            strBuff.append("playlist.m3u8");
        } else if (8 == type) {
            strBuff.append("playlist.mpd");
        }
        return strBuff.toString();
    }

    /**
     * Each fragment's weight is 1 / fragment count. For example, 200 fragments give 0.005. A count
     * of zero returns 0 and caches nothing.
     */
    protected static double segmentWeight(SegmentedFileState fs) {
        if(fs.iFragmentCount == 0) {
            return 0.0f;
        }
        //Only try and read this value once and once we have read it - we are not going to update it
        double ret = fs.iSegmentWeight.get();
        // A positive cached value is final. Zero means the weight has not been computed yet.
        if(ret  > 0.0)
            return ret;
        ret = 1.0 / fs.iFragmentCount;
        //Try and store if we can otherwise another thread has done it - but we dont care as the result is idempotent
        return fs.iSegmentWeight.compareSetGet(0.0, ret);
    }

    private static double segmentPercent(SegmentedFileState fs) {

        //Only try and read this value once and once we have read it - we are not going to update it
        if(fs.iSegmentPercent.get() > 0.0) {
            return fs.iSegmentPercent.get();
        }
        if(fs.iFragmentCount == 0) //can happen when we have no segments so not created yet
            return 0.0;
        //Try and store if we can otherwise another thread has done it - but we dont care as the result is idempotent
        return fs.iSegmentPercent.setAndGet(segmentWeight(fs)/100.0);
    }
}
