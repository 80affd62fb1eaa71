/*
 * Populates a DASH asset from a parsed MPD and later rebuilds a local MPD XML string from the
 * segments stored for that asset. executePopulate pushes the manifest's selected bitrates to the
 * asset, then runs download and fast-play population. buildManifestXml takes the root segment
 * (rawId=0) and calls writeSegmentXml, which writes each stored raw tag with its attributes and
 * points BaseURL, Initialization sourceURL and SegmentURL media at local files before recursing
 * into children. observerRegistered is set by buildManifestXml and read by writeSegmentXml, so
 * writeSegmentXml relies on buildManifestXml having set it.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.exceptions.AssetCreationFailedException;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;

import java.util.Map;

public class MPDPopulateTask extends AssetPopulateTask
{

    private final VirtuosoMediaPresentationDescription manifest;
    private final VirtuosoMediaPresentationDescription fastplayManifest;
    private final MPDAssetBuilder.MPDAssetParams params;
    /**
     * Set at the start of each buildManifestXml call; tells writeSegmentXml whether to ask the
     * populate observer for a local path for each SegmentURL.
     */
    private boolean observerRegistered;

    public MPDPopulateTask(@NonNull MPDAssetBuilder.MPDAssetParams params, @NonNull IEngVSegmentedFile asset, @NonNull VirtuosoMediaPresentationDescription manifest, @Nullable VirtuosoMediaPresentationDescription fastplayManifest) {
        // Bitrates come from the manifest's selection rather than the params. Download is passed
        // as true, and fast play is on exactly when a fast-play manifest was supplied.
        super(asset, params, params.metadata, manifest.selectedVideoBitrate, manifest.selectedAudioBitrate,null, true, (fastplayManifest != null));
        this.manifest = manifest;
        this.fastplayManifest = fastplayManifest;
        this.params = params;
    }

    @Override
    protected void executePopulate() throws AssetCreationFailedException
    {
        // The asset gets the same selected bitrates that were given to the base constructor before
        // any population runs.
        asset.updateBitrates(manifest.selectedVideoBitrate,manifest.selectedAudioBitrate);
        if(forDownload) {
            asset.populate(manifest,videoBitrate,audioBitrate,codecs,populateObserver);
        }
        if(forFastPlay)
        {
            ((IEngVAsset) asset).setUseFastPlay(true);
            // True only when fast play was requested without download; the full manifest is still
            // passed alongside the fast-play one.
            boolean fastPlayOnly = (forFastPlay && !forDownload);
            asset.populateFastPlay(fastplayManifest,manifest,videoBitrate,audioBitrate,getFastPlaySegments(),fastPlayOnly,populateObserver);
        }
        createDownloadRequestedEvent(asset, params);
    }

    /**
     * Helper function that writes a segment and its children as xml.
     *
     * @param context		Current context
     * @param builder 		StringBuilder used to write the resulting manifest.
     * @param asset 		The asset whose segments are written.
     * @param parent 		The parent of the current segment.
     * @param file			The current segment.
     * @param prefix		Prefix put before the local paths.
     * @param map			Map that collects the SegmentBase segments by their file path; may be null.
     */
    private StringBuilder writeSegmentXml(Context context,StringBuilder builder, IEngVSegmentedFile asset, IEngVirtuosoFileSegment parent, IEngVirtuosoFileSegment file,String prefix, Map<String, ISegment> map) {

        String tag = file.getRawTag();
        // baseDir is removed from SegmentBase BaseURLs and is written, after the prefix, as the
        // MPD's own BaseURL, so the shortened paths resolve under it.
        String baseDir = ((ISegmentedAsset) asset).getLocalBaseDir();

        // These BaseURL elements are appended before this element's opening tag, so in the output
        // they come just ahead of it as siblings.
        if(("SegmentBase".equals(tag) ||"SegmentTemplate".equals(tag)))
        {
            ISegmentQueryResult result = null;
            //Get the base URL
            try {
                IEngVirtuosoFileSegment baseSegment;
                result = asset.querySegmentsForRawParent(context, file.getRawId(),false);
                while (result.hasNext()) {

                    baseSegment = (IEngVirtuosoFileSegment)result.next();
                    if(baseSegment == null)
                        break;
                    // For a template only the first child is used, and the loop stops there; a
                    // subtype of "video" gives <BaseURL>video/</BaseURL>.
                    if("SegmentTemplate".equals(tag)){
                        String subType = baseSegment.getSubtype();
                        builder.append("<BaseURL>").append(subType).append("/").append("</BaseURL>");
                        builder.append("\r\n");
                        break;
                    }
                    if("SegmentBase".equals(tag)) {
                        // Every SegmentBase child gets its own BaseURL with the base dir stripped.
                        // For example, /data/x/a.mp4 with baseDir /data/x becomes /a.mp4, while
                        // the map keys on the full path.
                        builder.append("<BaseURL>").append(resolveSegmentPath(baseSegment).replace(baseDir, "")).append("</BaseURL>");
                        builder.append("\r\n");
                        if(map!=null) {
                            map.put(resolveSegmentPath(baseSegment),baseSegment);
                        }
                    }

                }
            }
            finally {
                // Closing in finally releases the query result even when a cast or append throws
                // inside the loop.
                if(result!=null)
                    result.close();
            }
        }

        // The opening tag is left unclosed so that attributes can be appended up to the '>'
        // written below.
        builder.append("<").append(tag);

        String attribs = file.getRawAttribs();
        if(!TextUtils.isEmpty(attribs)){
            builder.append(attribs);
        }

        //Initialization points to the local file of its child segment
        if(tag.equals("Initialization")) {
            ISegmentQueryResult result = null;
            try {
                IEngVirtuosoFileSegment baseSegment;
                result = asset.querySegmentsForRawParent(context, file.getRawId(),false);
                while (result.hasNext()) {
                    baseSegment = (IEngVirtuosoFileSegment)result.next();
                    if(baseSegment == null)
                        break;
                    // Each child adds a sourceURL attribute made of the prefix followed by the
                    // child's local path.
                    builder.append(" sourceURL=\"");
                    String uri = resolveSegmentPath(baseSegment);
                    builder.append(prefix +uri);
                    builder.append("\"");
                }
            }
            finally
            {
                if(result!=null)
                    result.close();
            }
        }

        boolean addRaw = true;
        String rawData = file.getRawData();
        // Only a SegmentURL directly under a SegmentList is rewritten, and its raw data is then
        // not written as element content.
        if(parent!=null && "SegmentList".equals(parent.getRawTag()) && "SegmentURL".equals(tag))
        {
            addRaw = false;
            ISegmentQueryResult result = null;
            //Point the media attribute to the local file of the matching sibling segment
            try {
                String remote = rawData;
                // With an observer registered, the observer may map the remote URL to a local
                // path. An empty answer falls back to the raw data, and the result is what gets
                // matched against the siblings' remote paths.
                if (observerRegistered) {
                    file.setRemotePath(rawData);
                     String localPath = populateObserver.addingSegment(file);
                     remote = (TextUtils.isEmpty(localPath) ? rawData : localPath);
                }

                IEngVirtuosoFileSegment baseSegment;
                result = asset.querySegmentsForRawParent(context, parent.getRawId(),false);
                // Siblings are read under the parent's raw id, and the first whose remote path
                // equals remote supplies the media attribute. If none match, no media attribute is
                // written.
                while (result.hasNext()) {

                    baseSegment = (IEngVirtuosoFileSegment)result.next();
                    if(baseSegment == null)
                        break;
                    if(remote.equals(baseSegment.getRemotePath())){
                        builder.append(" media=\"");
                        String uri = resolveSegmentPath(baseSegment);
                        builder.append(prefix + uri);
                        builder.append("\"");
                        break;
                    }
                }
            }
            finally
            {
                if(result!=null)
                    result.close();
            }
        }

        //If this segment has raw data we'll write it inbetween the opening and closing tags
        builder.append(">");
        builder.append("\r\n");

        // Raw data goes between the tags only for elements not handled as a SegmentURL above.
        if(addRaw && !TextUtils.isEmpty(rawData))
        {
            builder.append(rawData);
            builder.append("\r\n");
        }
        // Whatever encryptData returns is written as extra element content when it is non-empty.
        String data =file.encryptData();
        if(!TextUtils.isEmpty(data)){
            builder.append(data);
            builder.append("\r\n");
        }

        // The root MPD gets prefix plus base dir as its BaseURL, placed after its own content and
        // before its children.
        if(tag.equals("MPD"))
        {
            builder.append("<BaseURL>").append(prefix + baseDir).append("</BaseURL>");
            builder.append("\r\n");
        }

        //Write the child segments, skipping segments of type 7
        ISegmentQueryResult result = null;
        try {
            result = asset.querySegmentsForRawParent(context, file.getRawId(),true);
            IEngVirtuosoFileSegment child;
            while (result.hasNext()) {
                child = (IEngVirtuosoFileSegment)result.next();
                if(child == null)
                    break;
                //Write the child
                if(child.getId() != file.getId() && (child.isRawDataSegment() && child.getType() != 7)){
                    // This segment is passed as parent, so a SegmentURL child can look up its
                    // SegmentList siblings.
                    builder = writeSegmentXml(context,builder,asset,file,child,prefix,map);
                }
            }
        }
        finally
        {
            if(result!=null)
                result.close();
        }

        //Wrap up the tag
        builder.append("</").append(tag).append(">");
        builder.append("\r\n");
        // The same builder is returned so the recursive callers keep appending to one buffer.
        return builder;
    }

    /**
     * Returns the segment's internal file path. When none is set yet, it asks the segment to
     * generate one and returns whatever the second read gives.
     */
    private String resolveSegmentPath(IEngVirtuosoFileSegment segment) {
        String baseSegmentUri = segment.internalFilePath();
        if (baseSegmentUri == null) {
            segment.generateFilePath();
            baseSegmentUri = segment.internalFilePath();
        }
        return baseSegmentUri;
    }


    /**
     * Format the current asset into a manifest xml that can be used to represent this content to the media player locally.
     * @param context The context.
     *
     * @return The StringBuilder holding the manifest xml for this asset.
     */
    StringBuilder buildManifestXml(Context context, StringBuilder builder, IEngVSegmentedFile asset, Map<String, ISegment> map)
    {
        // A null builder starts a fresh one; otherwise the XML is appended to what the caller
        // passed.
        if(builder==null)
            builder = new StringBuilder();
        // Computed once per build and then read by every recursive writeSegmentXml call.
        observerRegistered = (populateObserver != null && populateObserver.manifestObserverRegistered());
        //Get the root tag/segment
        IEngVirtuosoFileSegment file = (IEngVirtuosoFileSegment)asset.getSingleSegment(context,"rawId=0",null);

        //Recurse down
        if(file!=null)
        {
            // With no root segment stored, the builder comes back unchanged. Every local path is
            // written behind this placeholder prefix token rather than a real host path.
            builder = writeSegmentXml(context,builder,asset,null,file,"{{REPLACE_WITH_LOCALHOST_PATH}}",map);
        }
        return builder;
    }
}
