/*
 * Feeds a JSON stream answer to DAIProcessor and checks the VirtuosoDAI built from it. The two ad
 * breaks become cue points in milliseconds, and each ad gets a start time and an id. Stream time
 * converts to content time by removing the ad time before it. A second test swaps valid_for for a
 * valid_until timestamp carrying nanoseconds and checks the refresh time. A third checks that
 * non-JSON input and a wrongly typed ad_breaks both give null. parse sets the host authority and
 * application context before every parse.
 */
package com.briridor.virtuososdk.ads.googledai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briridor.virtuososdk.ads.googledai.parser.DAIParser;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A DAI stream answer gives the ad breaks as cue points and maps stream time to content time. */
@RunWith(RobolectricTestRunner.class)
public class DaiStreamTest {

    /**
     * The stream runs 90 s: a 10 s pre-roll at 0, then content, then a 20 s mid-roll at 40 holding
     * two 10 s ads, then content to the end, leaving 60 s of content. Only the pre-roll ad carries
     * an ad_id.
     */
    private static final String ANSWER = "{\"stream_id\":\"s1\",\"total_duration\":90,\"content_duration\":60,"
            + "\"valid_for\":\"1h0m0s\",\"hls_master_playlist\":\"http://127.0.0.1:1/master.m3u8\","
            + "\"media_verification_url\":\"http://127.0.0.1:1/verify/\",\"ad_breaks\":["
            + "{\"start\":0,\"duration\":10,\"type\":\"pre\",\"ads\":[{\"seq\":1,\"duration\":10,\"ad_id\":\"p1\"}]},"
            + "{\"start\":40,\"duration\":20,\"type\":\"mid\",\"ads\":[{\"seq\":1,\"duration\":10},{\"seq\":2,\"duration\":10}]}]}";

    private static VirtuosoDAI parse(String body) {
        com.briridor.virtuososdk.ads.AdImpressionTest.hostAuthority(RuntimeEnvironment.getApplication());
        CommonUtil.setApplicationContext(RuntimeEnvironment.getApplication());
        return new DAIProcessor().parseDAIStream(
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), "http://127.0.0.1:1/stream");
    }

    @Test
    public void cuePointsAndTimeMapping() {
        VirtuosoDAI dai = parse(ANSWER);
        List<IServerDAICuePoint> cues = dai.getCuePoints();
        assertEquals(2, cues.size());
        // Break times given in seconds come back in milliseconds: the mid-roll starts at 40 s,
        // giving 40000, and ends at 40 + 20 = 60 s, giving 60000.
        assertEquals(40000, cues.get(1).getStartTime());
        assertEquals(60000, cues.get(1).getEndTime());
        // The second mid-roll ad starts where the first ends, with an id built from stream, break and sequence.
        assertEquals(50000, dai.getAds().get(2).getStartTime());
        // The pre-roll ad is index 0 and the first mid-roll ad index 1, so index 2 is the
        // mid-roll's seq 2, starting at 40000 + 10000 = 50000; with no ad_id given, its id joins
        // s1, mid and 2.
        assertEquals("s1_mid_2", dai.getAds().get(2).getAdId());
        assertEquals(60000, dai.getContentDuration());

        // 5000 lies inside the pre-roll, so no content has played yet and the result is 0.
        assertEquals(0, dai.getContentTimeForStreamTime(5000));
        // 25000 minus the 10000 pre-roll gives 15000.
        assertEquals(15000, dai.getContentTimeForStreamTime(25000));
        // 50000 lies inside the mid-roll, so it maps to the content position where that break
        // began: 40000 − 10000 = 30000.
        assertEquals(30000, dai.getContentTimeForStreamTime(50000));
        // 70000 lies past both breaks: 70000 − 10000 − 20000 = 40000.
        assertEquals(40000, dai.getContentTimeForStreamTime(70000));
        // The reverse adds the pre-roll back: 15000 + 10000 = 25000.
        assertEquals(25000, dai.getStreamTimeForContentTime(15000));
    }

    @Test
    public void aValidUntilWithNanosecondsSetsTheRefreshTime() {
        // The current time is rounded down to whole seconds and an hour is added, so formatting to
        // seconds loses nothing.
        long inAnHour = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        VirtuosoDAI dai = parse(ANSWER.replace("\"valid_for\":\"1h0m0s\"",
                "\"valid_until\":\"" + df.format(new Date(inAnHour)) + ".123456789+0000\""));
        assertEquals(inAnHour + 123, dai.getRefreshTime());
    }

    @Test
    public void aMalformedAnswerGivesNoPackage() {
        DAIParser parser = new DAIParser();
        // An HTML fragment is not a JSON answer, so the parser returns null and records
        // INVALID_DOCUMENT_ERROR.
        assertNull(parser.parseDAIStream(new ByteArrayInputStream("<html>".getBytes(StandardCharsets.UTF_8))));
        assertEquals(DAIParser.INVALID_DOCUMENT_ERROR, parser.getLastErrorCode());
        // A string where the array of breaks belongs also makes the whole parse return null,
        // rather than a package without breaks.
        assertNull(parse("{\"stream_id\":\"s1\",\"ad_breaks\":\"x\"}"));
    }
}
