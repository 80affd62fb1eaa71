/*
 * Creates a segmented asset from a parsed MPD manifest and fills it for download, for fast play,
 * or for both. The populate observer is told as soon as the asset is filled, and the
 * download-requested event is recorded after it returns. A set of static helpers rebuilds an MPD
 * XML document from the segments stored for an asset. They start at the segment with rawId 0 and
 * descend through rawParent links. Each element gets its raw tag, attributes, text, protection
 * data, children and closing tag. References to media are rewritten to local file paths behind a
 * placeholder root.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;

import java.util.Map;

public class MPDPopulateTask extends PopulateTask {

    private MPDAssetBuilder.MPDAssetParams params;

    private VirtuosoMediaPresentationDescription manifest;
    private VirtuosoMediaPresentationDescription fastplayManifest;
    private int audioBitrate;

    /**
     * These pieces are joined by hand to build the generated XML.
     */
    static final String CRLF = "\r\n";
    static final String TAB = "\t";

    static final String XML_START_WITH_SLASH = "</";
    static final String XML_START = "<";

    static final String XML_END = ">";
    static final String XML_END_WITH_SLASH = "/>";

    /**
     * The final argument to the base task is true only when a fast-play manifest is given, and the
     * audio bitrate is kept here because the base constructor receives only the video bitrate.
     */
    public MPDPopulateTask(MPDAssetBuilder.MPDAssetParams params, Assets.IPopulateObserver observer,
                           VirtuosoMediaPresentationDescription manifest, VirtuosoMediaPresentationDescription fastplayManifest) {
        super(params.assetId, params.metadata, params.desiredVideoBitrate, observer, null, true, (fastplayManifest!=null));
        this.audioBitrate = params.desiredAudioBitrate;

        this.manifest = manifest;
        this.fastplayManifest = fastplayManifest;

        this.params = params;
    }

    @Override
    protected void executePopulate() throws AssetCreationFailedException {

        // The asset is created with the bitrates already chosen in the manifest, while the
        // populate calls below use the desired bitrates.
        VirtuosoSegmentedFile f = (VirtuosoSegmentedFile)assets.createMPDSegmentedAsset(assetId, manifest.originalUrl, metadata, forFastPlay, manifest.selectedVideoBitrate, manifest.selectedAudioBitrate);

        if(forDownload)
            f.populate(manifest, videoBitrate, audioBitrate, codecs, params.ancillaryFiles);
        // startfp is always true, so the last argument to populateFastPlay reduces to
        // !forDownload.
        boolean startfp = true;
        if(forFastPlay)
        {
            f.iSupportFastPlay = true;
            f.populateFastPlay(fastplayManifest, manifest, videoBitrate, audioBitrate, this.getFastPlaySegments(), ((startfp && !forDownload)?true:false));
        }

        // The observer runs to completion before the download-requested event is created.
        observer.populateComplete(f);

        createDownloadRequestedEvent(f, params.desiredVideoBitrate, params.desiredAudioBitrate);
    }

    /**
     * Appends one element and, recursively, all its raw-data children to typeBuilder and returns
     * the builder. When segments is not null, it also records each SegmentBase media segment under
     * its full local path.
     */
    private static StringBuilder generateMpdXmlFromSegment(Context androidContext, StringBuilder typeBuilder, IEngVSegmentedFile origFile,
                                                    IEngVirtuosoFileSegment parentSegment, IEngVirtuosoFileSegment segment,
                                                    String root, Map<String, ISegment> segments) {

        String tagName = segment.getRawTag();

        // Stripped from SegmentBase paths to make them relative, and emitted behind root as the
        // MPD element's BaseURL.
        String origPath = ((ISegmentedAsset)origFile).getLocalBaseDir();

        String fragment;
        // The BaseURL elements built here are written before the opening tag, so they become
        // siblings just ahead of this element.
        if ("SegmentBase".equals(tagName) || "SegmentTemplate".equals(tagName)) {
            IEngVirtuosoFileSegment subSeg;
            String path;
            ISegmentQueryResult subSegCursor = null;
            try {
                subSegCursor = origFile.querySegmentsForRawParent(androidContext, segment.getRawId(), false);
                while (subSegCursor.hasNext()) {
                    subSeg = (IEngVirtuosoFileSegment) subSegCursor.next();
                    if (subSeg == null) {
                        break;
                    }

                    // A template uses its first child's subtype as a directory, so a subtype of v1
                    // yields <BaseURL>v1/</BaseURL>.
                    if ("SegmentTemplate".equals(tagName)) {
                        String fileName = subSeg.getSubtype();
                        typeBuilder.
                                append(XML_START).append("BaseURL").append(XML_END).
                                append(fileName).append("/").
                                append(XML_START_WITH_SLASH).append("BaseURL").append(XML_END).
                                append(CRLF);
                        // only the first template segment is used
                        break;

                    }
                    else if("SegmentBase".equals(tagName)){
                        // With origPath /data/a/ and path /data/a/v1/s.mp4, the BaseURL becomes
                        // v1/s.mp4; the map keeps the full path as its key.
                        path = getFragmentInternalPath(subSeg);

                        //create additional xml tags here
                        typeBuilder.
                                append(XML_START).append("BaseURL").append(XML_END).
                                append(path.replace(origPath, "")).
                                append(XML_START_WITH_SLASH).append("BaseURL").append(XML_END).
                                append(CRLF);
                        if(segments!=null)
                            segments.put(path, subSeg);
                    }
                }
            } finally {
                if (subSegCursor != null)
                    subSegCursor.close();
            }
        }

        fragment = tagName;

        typeBuilder.
                append(XML_START).
                append(fragment);

        // The stored attribute string follows the tag name with nothing in between, so it has to
        // begin with its own separating space.
        String attribs = segment.getRawAttribs();
        if (!TextUtils.isEmpty(attribs)) {
            typeBuilder.append(attribs);
        }

        // Each child of an Initialization element appends a sourceURL attribute holding root plus
        // that child's local path.
        if (fragment.equals("Initialization")) {
            IEngVirtuosoFileSegment subSeg;
            ISegmentQueryResult subSegCursor = null;
            try {
                subSegCursor = origFile.querySegmentsForRawParent(androidContext, segment.getRawId(), false);
                while (subSegCursor.hasNext()) {
                    subSeg = (IEngVirtuosoFileSegment) subSegCursor.next();
                    if (subSeg == null) {
                        break;
                    }

                    String path = getFragmentInternalPath(subSeg);

                    typeBuilder.
                            append(" sourceURL=\"").
                            append(root + path).
                            append("\"");
                }
            } finally {
                if (subSegCursor != null)
                    subSegCursor.close();
            }
        }

        boolean needRaw = true;
        String rawData = segment.getRawData();
        // For a SegmentURL inside a SegmentList, the parent's children are searched for the one
        // whose remote path equals this element's raw data. The first match supplies the media
        // attribute. The raw data is then never written as text, even when nothing matches.
        if (parentSegment != null && "SegmentList".equals(parentSegment.getRawTag()) && "SegmentURL".equals(fragment)) {
            needRaw = false;

            IEngVirtuosoFileSegment subSeg;
            ISegmentQueryResult subSegCursor = null;
            try {

                subSegCursor = origFile.querySegmentsForRawParent(androidContext, parentSegment.getRawId(), false);
                while (subSegCursor.hasNext()) {
                    subSeg = (IEngVirtuosoFileSegment) subSegCursor.next();
                    if (subSeg == null) {
                        break;
                    }

                    if (rawData.equals(subSeg.getRemotePath())) {
                        String path = getFragmentInternalPath(subSeg);

                        typeBuilder.
                                append(" media=\"").
                                append(root + path).
                                append("\"");
                        break;
                    }

                }
            } finally {
                if (subSegCursor != null)
                    subSegCursor.close();
            }
        }

        // The opening tag never self-closes; every element gets an explicit closing tag after its
        // children.
        typeBuilder.
                append(XML_END).
                append(CRLF);

        //append rawData
        if (needRaw && !TextUtils.isEmpty(rawData)) {
            typeBuilder.
                    append(rawData).
                    append(CRLF);
        }

        // Protection data from encryptData is written as content of the element, right after its
        // raw text.
        String protectionData = segment.encryptData();
        if (!TextUtils.isEmpty(protectionData)) {
            typeBuilder.
                    append(protectionData).
                    append(CRLF);
        }

        // Only the root element gets this BaseURL, which is the placeholder root followed by the
        // asset's local directory.
        if (tagName.equals("MPD")) {
            typeBuilder.
                    append(XML_START).append("BaseURL").append(XML_END).
                    append(root + origPath).
                    append(XML_START_WITH_SLASH).append("BaseURL").append(XML_END).
                    append(CRLF);
        }

        IEngVirtuosoFileSegment subSeg;
        ISegmentQueryResult subSegCursor = null;
        try {
            // This query passes true where the earlier ones pass false.
            subSegCursor = origFile.querySegmentsForRawParent(androidContext, segment.getRawId(), true);
            while (subSegCursor.hasNext()) {
                subSeg = (IEngVirtuosoFileSegment) subSegCursor.next();
                if (subSeg == null) {
                    break;
                }

                // The segment itself and type 7 segments are skipped, and only raw-data segments
                // recurse. Because this segment is passed down as the parent, the output nesting
                // follows the stored rawParent links depth-first.
                boolean isId = subSeg.getId() != segment.getId() ? true : false;
                if (isId && subSeg.isRawDataSegment() && subSeg.getType() != 7) {
                    typeBuilder = generateMpdXmlFromSegment(androidContext, typeBuilder, origFile, segment, subSeg, root, segments);
                }
            }
        } finally {
            if (subSegCursor != null)
                subSegCursor.close();
        }


        typeBuilder.
                append(XML_START_WITH_SLASH).
                append(tagName).
                append(XML_END).append(CRLF);

        return typeBuilder;
    }

    /**
     * Appends to strBuilder when it is given and otherwise starts an empty builder; segments may
     * be null.
     */
    static StringBuilder generateMpdXmlFromSegments(Context androidContext, StringBuilder strBuilder, IEngVSegmentedFile origFile, Map<String, ISegment> segments) {
        IEngVirtuosoFileSegment seg;
        String root;

        StringBuilder typeBuilder;
        if(strBuilder != null)
            typeBuilder = strBuilder;
        else
            typeBuilder = new StringBuilder();

        // This literal token is written in front of every local path, and this code never
        // substitutes it.
        root = "{{REPLACE_WITH_LOCALHOST_PATH}}";

        //get segment with id = 0
        seg = (IEngVirtuosoFileSegment) origFile.getSingleSegment(androidContext, "rawId=0", null);
        // Without a segment at rawId 0, the builder is returned unchanged, holding only what the
        // caller put in it.
        if (seg != null)
            typeBuilder = generateMpdXmlFromSegment(androidContext, typeBuilder, origFile, null, seg, root, segments);

        return typeBuilder;
    }

    /**
     * When no internal path has been assigned yet, one is generated first and then read again.
     */
    private static String getFragmentInternalPath(IEngVirtuosoFileSegment fragment) {
        String path = fragment.internalFilePath();
        if (path == null) {
            fragment.generateFilePath();
            path = fragment.internalFilePath();
        }

        return path;
    }
}
