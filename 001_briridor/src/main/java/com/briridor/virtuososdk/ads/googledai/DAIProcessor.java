/*
 * Turns a DAI stream response into a VirtuosoDAI holding cue points and server ads, and flags
 * downloaded segments that overlap those cues. parseDAIStream parses the response with DAIParser,
 * then buildDai converts seconds to milliseconds, derives a refresh time from valid_for or
 * valid_until capped near 24 hours, and sorts cue points by start. classifySegments walks segments
 * in list order, keeping a running time and a cue index per track, and reports overlaps through a
 * SegmentCallback. processManifestSegments stores the flag on each segment, while
 * processManifestSegmentsForCuePoints only collects matches; both assume cues sorted by start and
 * segments in playback order per track.
 */
package com.briridor.virtuososdk.ads.googledai;

import android.content.Context;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.VirtuosoBaseAd;
import com.briridor.virtuososdk.ads.googledai.parser.DAIAd;
import com.briridor.virtuososdk.ads.googledai.parser.DAIAdBreak;
import com.briridor.virtuososdk.ads.googledai.parser.DAIAdStream;
import com.briridor.virtuososdk.ads.googledai.parser.DAIParser;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 */
public class DAIProcessor {

    /**
     * Seconds per hour, minute and second, indexed in the order the parts appear in valid_for.
     */
    private static final int[] SECONDS_MULTIPLIERS = new int[] {60*60,60,1};

    /**
     * Lets the one scan in classifySegments either write segment flags or just gather matching
     * segments.
     */
    interface SegmentCallback
    {
        void markContainsAd(IEngVirtuosoFileSegment segment);
        void clearContainsAd(IEngVirtuosoFileSegment segment);
    }

    private void classifySegments(List<IServerDAICuePoint> cues, List<ISegment> segments, SegmentCallback callback)
    {

        int numCues = cues.size();
        // Cue bounds go into parallel arrays indexed like the cue list; the scan only moves
        // forward through them, so the list must be sorted by start.
        long[] start = new long[numCues];
        long[] end = new long[numCues];
        int counter = 0;

        for (IServerDAICuePoint cue : cues)
        {
            start[counter] = cue.getStartTime();
            end[counter++] = cue.getEndTime();
        }

        Map<String,Long> typeTotal = new HashMap<String,Long>();
        Map<String,Integer> typeCueNumber = new HashMap<String,Integer>();

        for (ISegment s : segments)
        {
            IEngVirtuosoFileSegment seg = (IEngVirtuosoFileSegment) s;

            String type = null;
            // segment type codes: 2 video, 3 audio, 4 subtitle, 5 closed caption
            switch (seg.getType())
            {
                case 2:
                    type = "video";
                    break;
                case 3:
                    type = "audio_" + seg.getSubtype();
                    break;
                case 4:
                    type = "sub_" + seg.getSubtype();
                    break;
                case 5:
                    type = "cc_" + seg.getSubtype();
                    break;
                default:
                    continue;
            }

            // A segment starts at the summed durations of earlier segments on its track, e.g. 6000
            // ms video segments put the third at 12000 to 18000.
            Long dur = typeTotal.get(type);
            if (dur == null)
            {
                dur = 0L;
            }

            long segStart = dur;
            long segEnd = segStart + seg.getDuration();
            typeTotal.put(type,segEnd);

            Integer cueNumber = typeCueNumber.get(type);
            if (cueNumber == null)
            {
                cueNumber = 0;
                typeCueNumber.put(type, cueNumber);
            }

            // Once a track has passed its last cue, its remaining segments are neither marked nor
            // cleared.
            if (cueNumber >= numCues)
            {
                continue;
            }

            if (cueContainsSegment(start[cueNumber],end[cueNumber], segStart, segEnd))
            {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                {
                    CnCLogger.Log.d("Found segment in cue point: "
                            + "cue: " + start[cueNumber] + " - " + end[cueNumber] + "  "
                            + "seg: " + segStart + " - " + segEnd);
                }
                callback.markContainsAd(seg);
            }
            else
            {
                // A segment outside the current cue is cleared only if already flagged, which
                // avoids a needless write.
                if (seg.containsAd())
                {
                    callback.clearContainsAd(seg);
                }
            }

            // Moves past every cue ending inside this segment, so one overlapping two cues is
            // checked against both: with cues 0-10000 and 12000-20000 and segment 9000-15000, it
            // is marked, the index moves to the second cue, it is marked again, then 20000 > 15000
            // stops the loop.
            while (end[cueNumber] <= segEnd)
            {
                typeCueNumber.put(type,++cueNumber);
                if (cueNumber >= numCues)
                {
                    break;
                }
                // check the cue again
                if (cueContainsSegment(start[cueNumber],end[cueNumber], segStart, segEnd))
                {
                    callback.markContainsAd(seg);
                }
            }
        }
    }

    private VirtuosoDAI buildDai(DAIAdStream stream, String baseUrl)
    {
        VirtuosoDAI dai = new VirtuosoDAI();

        dai.streamId = stream.stream_id;
        dai.url = baseUrl;
        dai.manifestUrl = stream.hls_master_playlist;
        // convert stream length to milliseconds
        dai.contentDuration = (long)(stream.content_duration*1000);
        dai.totalDuration = (long)(stream.total_duration*1000);
        dai.verificationUrl = stream.media_verification_url;

        long expiry = calculateExpiry(stream);
        dai.refreshTime = expiry;
        // force expiry to be at most 24 hours ish
        if (expiry == 0 || expiry - System.currentTimeMillis() > VirtuosoBaseAd.MILLISECONDS_PER_HOUR*24)
        {
            dai.refreshTime = System.currentTimeMillis() + VirtuosoBaseAd.MILLISECONDS_PER_HOUR*24;
        }

        // parse the ad breaks
        for (DAIAdBreak adBreak : stream.ad_breaks)
        {
            // start tracks where the next ad in the break begins and is advanced by each ad's
            // duration.
            float start = adBreak.start;
            dai.cuePoints.add(new VirtuosoCuePoint(start,adBreak.duration));

            for (DAIAd ad: adBreak.ads)
            {

                if (TextUtils.isEmpty(ad.ad_id))
                {
                    // A missing ad id is built from stream id, break type and sequence, e.g.
                    // "abc_pre_1" for stream "abc", type "pre" and seq 1.
                    ad.ad_id = dai.streamId + "_" + adBreak.type + "_" + ad.seq;
                }
                // An ad start of exactly 0 is treated as unset and replaced by the running offset
                // within the break.
                float adStart = (Float.compare(ad.start, 0) == 0)?start:ad.start;

                VirtuosoServerAd ads = new VirtuosoServerAd(ad.ad_id,ad.seq,ad.ad_system,ad.title,ad.description,baseUrl,stream.hls_master_playlist,adBreak.type,adStart,ad.duration);
                ads.updateModifyTime();
                dai.ads.add(ads);
                start += ad.duration;
            }
        }

        // sort cue points
        Collections.sort(dai.cuePoints,new Comparator<IServerDAICuePoint>()
        {
            @Override
            public int compare(IServerDAICuePoint cue1, IServerDAICuePoint cue2)
            {
                return Float.compare(cue1.getStartTime(),cue2.getStartTime());
            }
        });

        return dai;
    }

    private long calculateExpiry(DAIAdStream stream)
    {
        if (TextUtils.isEmpty(stream.valid_for))
        {
            return parseValidUntil(stream);
        }

        // Splits on the unit letters; e.g. "1h30m0s" gives "1", "30", "0" (the trailing empty part
        // is dropped), i.e. 5,400,000 ms, while a form like "30m" yields one part and falls back.
        String[] parts = stream.valid_for.split("h|m|s");
        if (parts.length != 3)
        {
            return parseValidUntil(stream);
        }

        long time = 0;
        for (int i = 0; i < 3; i++)
        {
            try
            {
                int multiplier = Integer.parseInt(parts[i]);
                time += (long)(SECONDS_MULTIPLIERS[i]*multiplier*1000);
            }
            catch (NumberFormatException e)
            {
                // A part that is not a number adds nothing, and the others are still summed.
                CnCLogger.Log.w("Could not parse time from "+parts[i]);
            }
        }

        // could not be parsed
        if (time == 0)
        {
            // A zero total, e.g. from "0h0m0s", is treated as unparsed too.
            return parseValidUntil(stream);
        }

        return time+System.currentTimeMillis();
    }

    private long parseValidUntil(DAIAdStream stream)
    {
        long val = 0;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        {
            CnCLogger.Log.d("Parsing valid until time :"+stream.valid_until);
        }
        // Expects date, time, milliseconds and a numeric zone offset such as -0800.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        try
        {
            // SimpleDateFormat reads the whole fraction as milliseconds, so keep only its first three digits
            val = df.parse(stream.valid_until.replaceFirst("(\\.\\d{3})\\d+", "$1")).getTime();
        }
        catch (ParseException x)
        {
            // A parse failure returns 0, which buildDai replaces with the 24-hour default.
            CnCLogger.Log.w("Could not parse time");
        }
        return val;
    }

    private DAIParser parser = new DAIParser();

    public VirtuosoDAI parseDAIStream(InputStream response, String baseUrl)
    {
        DAIAdStream stream = parser.parseDAIStream(response);
        VirtuosoDAI ret = null;
        // A null parse result makes this method return null, not an empty VirtuosoDAI.
        if (stream != null)
        {
            ret = buildDai(stream,baseUrl);
        }
        return ret;
    }

    public void processManifestSegments(VirtuosoDAI dai, final IEngVSegmentedFile asset, final Context context)
    {
        // Without cue points no segment is touched, so flags set earlier stay as they are.
        if (dai.cuePoints.size() == 0)
        {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("No cue points, skipping processing manifest segments");
            }
            return;
        }
        // Each mark or clear is written at once through update, so a segment overlapping two cues
        // is written twice.
        classifySegments(dai.getCuePoints(), ((ISegmentedAsset) asset).getDownloadSegments(context), new SegmentCallback(){

            @Override
            public void markContainsAd(IEngVirtuosoFileSegment segment)
            {
                segment.setContainsAd(true);
                segment.update(context,false);
            }

            @Override
            public void clearContainsAd(IEngVirtuosoFileSegment segment)
            {
                segment.setContainsAd(false);
                segment.update(context,false);
            }
        });
    }

    /**
     * Returns a list of segments which are contained within the given cue points.
     * @param cuePoint the cue points to check against
     * @param segments the segments to classify
     * @return the segments that fall within a cue point
     */
    public List<IEngVirtuosoFileSegment> processManifestSegmentsForCuePoints(List<IServerDAICuePoint> cuePoint, List<ISegment>segments) {
        // Only marks are collected, so a segment overlapping two cues appears twice in the list.
        final List<IEngVirtuosoFileSegment> segs = new ArrayList<IEngVirtuosoFileSegment>();

        classifySegments(cuePoint, segments, new SegmentCallback(){

            @Override
            public void markContainsAd(IEngVirtuosoFileSegment segment)
            {
                segs.add(segment);
            }

            // Clears are ignored because the list holds only matches.
            @Override
            public void clearContainsAd(IEngVirtuosoFileSegment segment)
            {
            }
        });
        return segs;
    }

    public boolean cueContainsSegment(long cueStart, long cueEnd, long segStart, long segEnd)
    {
        // Half-open intervals overlap when either one starts inside the other; touching ends do
        // not count, e.g. cue 0-10000 and segment 10000-16000 give false.
        return (segStart >= cueStart && segStart < cueEnd)
                || (cueStart >= segStart && cueStart < segEnd);
    }
}
