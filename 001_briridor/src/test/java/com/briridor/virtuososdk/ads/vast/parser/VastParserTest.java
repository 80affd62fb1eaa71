/*
 * Parses VAST strings built by ad() with VastParser and checks the resulting VAST object tree
 * directly. One document holds two otherwise equal linear ads, and only the first has an
 * Impression; only that one must remain. Another document puts a second Creative right after the
 * first inside one Creatives element, and both must be read in order.
 */
package com.briridor.virtuososdk.ads.vast.parser;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A VAST document with a linear ad is read into ads with their media and tracking; an ad without impression is dropped. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * Builds one inline ad with a 15 s linear creative, one start tracking URL and one mp4 media
     * file whose names follow id; impression is inserted as given, so an empty string gives an ad
     * without one.
     */
    private static String ad(String id, String impression) {
        return "<Ad id=\"" + id + "\"><InLine><AdSystem>s</AdSystem><AdTitle>t" + id + "</AdTitle>" + impression
                + "<Creatives><Creative id=\"c" + id + "\"><Linear><Duration>00:00:15</Duration>"
                + "<TrackingEvents><Tracking event=\"start\"><![CDATA[http://127.0.0.1:1/start]]></Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + "<![CDATA[http://127.0.0.1:1/ad" + id + ".mp4]]></MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "</InLine></Ad>";
    }

    @Test
    public void aLinearAdIsReadAndAnAdWithoutImpressionIsDropped() throws Exception {
        String doc = "<VAST version=\"3.0\">"
                + ad("1", "<Impression><![CDATA[http://127.0.0.1:1/imp]]></Impression>")
                + ad("2", "")
                + "</VAST>";
        VAST vast = new VastParser().parse(new StringReader(doc));
        assertEquals("3.0", vast.version);
        assertEquals(1, vast.ads.size());
        VastAd.Linear linear = vast.ads.get(0).inLine.creatives.get(0).linear;
        // The duration 00:00:15 is read as 15 seconds.
        assertEquals(15, linear.durationSeconds);
        assertEquals("http://127.0.0.1:1/ad1.mp4", linear.mediaFiles.get(0).url.trim());
        assertEquals("start", linear.trackingEvents.get(0).event);
    }

    @Test
    public void adjacentCreativesAreBothRead() throws Exception {
        String doc = "<VAST version=\"3.0\">"
                + ad("1", "<Impression><![CDATA[http://127.0.0.1:1/imp]]></Impression>")
                        .replace("</Creative></Creatives>", "</Creative><Creative id=\"c2\"><Linear><Duration>00:00:10</Duration>"
                                + "</Linear></Creative></Creatives>")
                + "</VAST>";
        VAST vast = new VastParser().parse(new StringReader(doc));
        assertEquals(2, vast.ads.get(0).inLine.creatives.size());
        assertEquals("c2", vast.ads.get(0).inLine.creatives.get(1).id);
    }
}
