/*
 * Reads a VAST ad XML document through an XmlPullParser and builds a VAST object that holds the
 * version attribute and each ad that passes isAdValid. parse wraps a Reader in a namespace-aware
 * pull parser and hands it to parseVAST. parseVAST walks events until the closing VAST tag and
 * calls parseAd at each Ad start tag; parseAd calls parseCreative for each Creative met while
 * inLineMode is set. The methods share one parser position, the last TEXT event in mText, and the
 * vast, ad and creative fields. Each nested method returns with the parser still on a closing tag,
 * and the caller's next() then moves past it.
 */
package com.briridor.virtuososdk.ads.vast.parser;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a VAST xml document.
 *
 *  Currently limits scope to the exposed values in the VAST object class.
 */

public class VastParser extends BaseAdParser
{

    /**
     * Replaced by a new VAST object on each parseVAST call. parse returns it only when no
     * exception escaped.
     */
    private VAST vast;
    /**
     * The ad being built. It is replaced at each Ad start tag and appended to vast.ads only if
     * isAdValid accepts it.
     */
    private VastAd ad;
    /**
     * Null between creatives, because parseCreative clears it at the end. A creative created
     * outside inline mode is never cleared, so the next Creative start tag logs the overwrite
     * warning.
     */
    private VastAd.Creative creative = null;

    // inLine mode simply refers to whether or not we are in the inline or wrapper section of a second
    // level VAST ad.
    private boolean inLineMode = true;


    /**
     * Parses the xml stream
     *
     * @return VAST object
     * @throws VastParserException catches exceptions in the parsing phase
     */
    public VAST parse(Reader reader) throws VastParserException
    {

        try
        {
            // A new factory on each call, so no parser settings carry over from one parse to the
            // next.
            XmlPullParserFactory pf = XmlPullParserFactory.newInstance();
            // With namespace awareness, the attribute lookups below that pass an empty namespace
            // match plain, unprefixed attributes.
            pf.setNamespaceAware(true);

            XmlPullParser parser = pf.newPullParser();
            // The Reader already supplies characters, so no input encoding is given.
            parser.setInput(reader);

            // All state is built inside parseVAST; parse only adds the error wrapping and returns
            // the vast field.
            parseVAST(parser);

        }
        catch (XmlPullParserException e)
        {
            throw new VastParserException("Line " + e.getLineNumber() + " column " + e.getColumnNumber(), 3, e);
        }
        catch (IOException e)
        {
            throw new VastParserException("IO Error", 2, e);
        }

        return vast;
    }


    /**
     * Intended for use externally to facilitate a scenario where the VAST parser may be required to consume part of the tree.
     *
     * @return VAST object
     */
    public VAST parseVAST(XmlPullParser parser) throws XmlPullParserException, IOException
    {

        // Stored in the shared field so that parseAd and parseCreative read from the same stream
        // position.
        mParser = parser;

        // Starts a fresh result, so ads from an earlier call on this instance are not kept.
        vast = new VAST();

        // Starts from the parser's current event rather than calling next(). A parser handed in
        // while positioned on a VAST or Ad start tag therefore has that tag handled.
        int eventType = mParser.getEventType();
        boolean done = false;
        // Counts VAST start tags seen so far. It is used only to warn when an Ad appears before
        // any VAST root.
        int rootTag = 0;
        while (eventType != XmlPullParser.END_DOCUMENT && !done)
        {

            // For TEXT events this is null. Every comparison puts the literal first, so a null
            // name never throws.
            String name = mParser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Start tag " + name);
                    // A bare Ad with no VAST root is still parsed after the warning, so documents
                    // without a root still yield ads.
                    if ("Ad".equalsIgnoreCase(name))
                    {
                        // print a warning indicating a root tag may not be present
                        if (rootTag < 1)
                            CnCLogger.Log.w("VAST Document missed root tag");
                        // Returns with the parser on the Ad closing tag, or on whichever closing
                        // tag drove parseAd's depth below zero. The next() at the end of this loop
                        // then skips it. If that tag was the VAST close, this loop never sees it
                        // and runs to END_DOCUMENT.
                        parseAd();
                    }
                    else if ("VAST".equalsIgnoreCase(name))
                    {
                        // Nested VAST tags are allowed. Each increments the counter, and the first
                        // VAST closing tag still ends the loop.
                        rootTag++;
                        for (int i = 0; i < mParser.getAttributeCount(); i++)
                        {
                            String atName = mParser.getAttributeName(i);
                            // The attribute name match ignores case. The break keeps only the
                            // first version attribute.
                            if ("version".equalsIgnoreCase(atName))
                            {
                                vast.version = mParser.getAttributeValue(i);
                                break;
                            }
                        }
                    }
                    else if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Unhandled start tag: " + name);
                    break;

                case XmlPullParser.END_TAG:
                    if ("VAST".equalsIgnoreCase(name))
                    {
                        // Setting done skips the next() call, so the parser is left on the VAST
                        // closing tag for a caller that keeps reading the same tree.
                        done = true;
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Keeps the latest text. A later end tag uses it as that element's content.
                    mText = mParser.getText();
                    break;
            }
            if (!done)
                eventType = mParser.next();
        }

        return vast;
    }

    /**
     * Entered with the parser on an Ad start tag. Attributes must be read before any next() call
     * moves off that tag.
     */
    private void parseAd() throws XmlPullParserException, IOException
    {
        ad = new VastAd();

        for (int i = 0; i < mParser.getAttributeCount(); i++)
        {
            String atName = mParser.getAttributeName(i);
            // Both attribute names are matched without regard to case, as elsewhere in the parser.
            if ("id".equalsIgnoreCase(atName))
            {
                ad.adId = mParser.getAttributeValue(i);
            }
            else if ("sequence".equalsIgnoreCase(atName))
            {
                try
                {
                    ad.sequence = Integer.parseInt(mParser.getAttributeValue(i));
                }
                catch (NumberFormatException e)
                {
                    CnCLogger.Log.w("Ad sequence not integer");
                    // Falls back to one past the number of ads accepted so far. For example, with
                    // two ads already in vast.ads, sequence becomes 3. Rejected ads are not
                    // counted.
                    ad.sequence = vast.ads.size() + 1;
                }
            }
        }

        // Ad tag nested in VAST tag so fast forward to the next node in the parser
        // otherwise we will trigger the close VAST tag in the loop that follows
        int eventType = mParser.next();
        // Holds one impression between its start and end tags. It is added to the inline list and
        // cleared at the end tag.
        VastAd.Impression impression = null;
        boolean done = false;
        // 0 indicates not in wrapper mode
        // we need to handle wrapper mode differently to inline
        // as any impression tags are opened and closed within extension tags
        // having this state means we can differentiate easily.
        int wrapperLevel = 0;
        // indicates a depth in the tree so we can balance out starting and stopping of current tag
        int depth = 0;
        // Runs until the Ad closing tag, or until depth goes negative, or until the document ends.
        while (eventType != XmlPullParser.END_DOCUMENT && !done)
        {

            // Null for TEXT events, which the literal-first comparisons tolerate.
            String name = mParser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Ad Start tag " + name);
                    // Counts every start tag inside the Ad, including ignored ones, so that end
                    // tags balance it.
                    depth++;

                    // A second InLine in the same ad replaces the first object, along with any
                    // impressions and creatives already gathered.
                    if ("InLine".equalsIgnoreCase(name))
                    {
                        // Fields that end tags write through ad.inLine depend on this object, so
                        // they require an InLine start tag earlier in the ad.
                        ad.inLine = new VastAd.InLine();
                        // inLineMode is a field, so its value carries over into later ads until
                        // another InLine or Wrapper tag sets it.
                        inLineMode = true;
                    }
                    else if ("Wrapper".equalsIgnoreCase(name))
                    {
                        CnCLogger.Log.w("Wrapper not implemented");
                        // The level is a flag, not a counter. The first Wrapper or Extensions
                        // closing tag clears it, even if one was nested in the other.
                        wrapperLevel = 1;
                        inLineMode = false;
                    }
                    else if ("AdSystem".equalsIgnoreCase(name))
                    {
                    }
                    else if ("Error".equalsIgnoreCase(name))
                    {
                    }
                    else if ("Extensions".equalsIgnoreCase(name))
                    {
                        CnCLogger.Log.w("Extensions not currently supported");
                        // Unlike Wrapper, this leaves inLineMode unchanged, so inline parsing
                        // resumes after the Extensions section closes.
                        wrapperLevel = 1;
                    }
                    else if (wrapperLevel != 0)
                    {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Ignoring " + name);
                    }
                    else if ("Impression".equalsIgnoreCase(name))
                    {
                        // A second Impression start before the first one closes replaces the open
                        // impression, and the earlier one is never stored.
                        if (impression != null)
                            CnCLogger.Log.w("Opening embedded impression tag");
                        impression = new VastAd.Impression();
                        // Reads the unprefixed id attribute. The value is null when the attribute
                        // is absent.
                        impression.id = mParser.getAttributeValue("", "id");
                    }
                    else if ("Pricing".equalsIgnoreCase(name))
                    {
                        for (int i = 0; i < mParser.getAttributeCount(); i++)
                        {
                            String atName = mParser.getAttributeName(i);
                            if ("model".equalsIgnoreCase(atName))
                            {
                                // Writes through ad.inLine, so this relies on an InLine start tag
                                // having come earlier in the ad.
                                ad.inLine.pricingModel = mParser.getAttributeValue(i);
                            }
                            else if ("currency".equalsIgnoreCase(atName))
                            {
                                ad.inLine.pricingCurrency = mParser.getAttributeValue(i);
                            }
                        }
                    }
                    else if ("Creative".equalsIgnoreCase(name))
                    {
                        // Fires when a previous creative was not cleared, which happens after a
                        // Creative tag seen outside inline mode.
                        if (creative != null)
                            CnCLogger.Log.w("Overwriting existing creative object");
                        creative = new VastAd.Creative();
                        // parseCreative reads events up to the closing Creative tag and stops on it,
                        // so this loop never sees that end tag and does not decrement depth for
                        // it. Its own next() call then moves past where parseCreative
                        // stopped. Outside inline mode the creative object is created but never
                        // parsed or stored.
                        if (inLineMode)
                            parseCreative();
                    }
                    else if (! "Creatives".equalsIgnoreCase(name))
                    {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Unhandled start tag: " + name);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    // Ad closing tags are handled even inside wrapper or extension sections, so
                    // the ad always ends there.
                    if ("Ad".equalsIgnoreCase(name))
                    {
                        done = true;
                    }
                    else if ("Wrapper".equalsIgnoreCase(name) || "Extensions".equalsIgnoreCase(name))
                    {
                        // Clearing the flag here lets later inline elements in the same ad be read
                        // again.
                        wrapperLevel = 0;
                    }
                    else if (wrapperLevel == 0)
                    {
                        // Text-bearing elements are read at their end tag from mText. An element
                        // with no text of its own takes whatever TEXT event came last before it.
                        if ("AdSystem".equalsIgnoreCase(name))
                        {
                            ad.adSystem = mText;
                        }
                        else if ("Error".equalsIgnoreCase(name))
                        {
                            // Like Pricing and the other inline fields, this writes through
                            // ad.inLine and needs an earlier InLine start tag.
                            ad.inLine.error = parseCleanUrl(mText);
                        }
                        else if ("AdTitle".equalsIgnoreCase(name))
                        {
                            ad.inLine.adTitle = mText;
                        }
                        else if ("Description".equalsIgnoreCase(name))
                        {
                            ad.inLine.description = mText;
                        }
                        else if ("Advertiser".equalsIgnoreCase(name))
                        {
                            ad.inLine.advertiser = mText;
                        }
                        else if ("Pricing".equalsIgnoreCase(name))
                        {
                            ad.inLine.pricingValue = mText;
                        }
                        else if ("Impression".equalsIgnoreCase(name))
                        {
                            // An Impression end tag is only stored when its start tag was seen
                            // outside wrapper mode. Otherwise impression is still null and the tag
                            // is skipped.
                            if (impression != null)
                            {
                                impression.url = parseCleanUrl(mText);
                                // Impressions are gathered only for inline ads. isAdValid needs at
                                // least one of them.
                                ad.inLine.impressions.add(impression);
                                impression = null;
                            }
                        }
                        else if ("Survey".equalsIgnoreCase(name))
                        {
                            ad.inLine.survey = parseCleanUrl(mText);
                        }

                    }
                    // count back up the tree
                    // a negative depth means a missed closing tag,
                    // so stop here rather than break the document
                    depth--;
                    if (depth < 0)
                    {
                        // Here the parser stays on the unmatched closing tag and control returns
                        // to parseVAST.
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) CnCLogger.Log.d("Missed Ad close");
                        done = true;
                    }
                    break;

                case XmlPullParser.TEXT:
                    mText = mParser.getText();
                    break;
            }
            if (!done)
                eventType = mParser.next();

        }

        // wrap up and add to the ad list
        if (isAdValid())
        {
            // Only validated ads are added, so vast.ads may end up shorter than the number of Ad
            // tags.
            vast.ads.add(ad);
        }

    }

    /**
     * Creative tags have their own mini state machine
     */
    private void parseCreative() throws XmlPullParserException, IOException
    {
        // Called while the parser is still on the Creative start tag, so its attributes are still
        // readable.
        for (int i = 0; i < mParser.getAttributeCount(); i++)
        {
            String atName = mParser.getAttributeName(i);
            if ("id".equalsIgnoreCase(atName))
            {
                creative.id = mParser.getAttributeValue(i);
            }
            else if ("sequence".equalsIgnoreCase(atName))
            {
                try
                {
                    creative.sequence = Integer.parseInt(mParser.getAttributeValue(i));
                }
                catch (NumberFormatException e)
                {
                    CnCLogger.Log.w("Creative sequence not integer");
                    ad.sequence = vast.ads.size() + 1;
                }
            }
        }

        // Moves past the Creative start tag so that depth counts only tags nested inside the
        // creative.
        int eventType = mParser.next();
        boolean done = false;
        // wrapperMode is a flag that skips everything inside CreativeExtensions. depth balances
        // start and end tags within the creative.
        int wrapperMode = 0, depth = 0;

        // helpers used to simplify parsing
        VastAd.Tracking tracking = null;
        // Each helper holds an element between its start and end tags. The end tag fills in the
        // url from mText, adds the element to its list and resets the helper to null.
        VastAd.Linear.ClickTracking clickTracking = null;
        VastAd.Linear.CustomClick customClick = null;
        VastAd.Linear.MediaFile mediaFile = null;
        VastAd.CompanionAds.Companion companion = null;

        while (eventType != XmlPullParser.END_DOCUMENT && !done)
        {

            String name = mParser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.d("Creative Start tag " + name);
                    depth++;
                    if ("Linear".equalsIgnoreCase(name))
                    {
                        // A Linear start tag must come before VideoClicks, Duration, ClickThrough
                        // and the other linear children, because they write through
                        // creative.linear.
                        creative.linear = new VastAd.Linear();
                        // Reads the unprefixed skipoffset attribute, which is null when absent.
                        creative.linear.skipoffset = mParser.getAttributeValue("", "skipoffset");

                    }
                    else if ("Companion".equalsIgnoreCase(name))
                    {
                        if (companion != null)
                            CnCLogger.Log.w("Overwriting another companionad tag");
                        companion = new VastAd.CompanionAds.Companion();
                    }
                    else if ("CompanionAds".equalsIgnoreCase(name))
                    {
                        // Companion end tags store their companion only once this list holder
                        // exists.
                        creative.companionAds = new VastAd.CompanionAds();
                    }
                    else if ("NonLinearAds".equalsIgnoreCase(name))
                    {
                        creative.nonLinearAds = new VastAd.NonLinearAds();
                    }
                    else if ("CreativeExtensions".equalsIgnoreCase(name))
                    {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Creative extensions not supported");
                        // Everything inside the extension section, except a Creative or
                        // CreativeExtensions closing tag, is ignored until the section closes.
                        wrapperMode = 1;
                    }
                    else if (wrapperMode != 0)
                    {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Ignoring " + name);
                    }
                    else if ("Duration".equalsIgnoreCase(name))
                    {
                    }
                    else if ("TrackingEvents".equalsIgnoreCase(name))
                    {
                    }
                    else if ("Tracking".equalsIgnoreCase(name))
                    {
                        if (tracking != null)
                            CnCLogger.Log.w("Overwriting another tracking tag");
                        // The event and offset attributes are read now. The url comes from the
                        // text at the end tag.
                        tracking = new VastAd.Tracking();
                        for (int i = 0; i < mParser.getAttributeCount(); i++)
                        {
                            String atName = mParser.getAttributeName(i);
                            if ("event".equalsIgnoreCase(atName))
                            {
                                tracking.event = mParser.getAttributeValue(i);
                            }
                            else if ("offset".equalsIgnoreCase(atName))
                            {
                                tracking.offset = mParser.getAttributeValue(i);
                            }
                        }
                    }
                    else if ("VideoClicks".equalsIgnoreCase((name)))
                    {
                        // This writes through creative.linear, so it needs an earlier Linear start
                        // tag. ClickThrough, ClickTracking and CustomClick in turn need this
                        // object.
                        creative.linear.videoClicks = new VastAd.Linear.VideoClicks();
                    }
                    else if ("ClickThrough".equalsIgnoreCase((name)))
                    {
                        creative.linear.videoClicks.clickThroughId = mParser.getAttributeValue("", "id");
                    }
                    else if ("ClickTracking".equalsIgnoreCase((name)))
                    {
                        clickTracking = new VastAd.Linear.ClickTracking();
                        clickTracking.id = mParser.getAttributeValue("", "id");
                    }
                    else if ("CustomClick".equalsIgnoreCase((name)))
                    {
                        customClick = new VastAd.Linear.CustomClick();
                        customClick.id = mParser.getAttributeValue("", "id");
                    }
                    else if ("MediaFiles".equalsIgnoreCase((name)))
                    {
                    }
                    else if ("MediaFile".equalsIgnoreCase((name)))
                    {
                        // Numeric attributes go through protectedParseInt, while string attributes
                        // are copied as they are.
                        mediaFile = new VastAd.Linear.MediaFile();
                        for (int i = 0; i < mParser.getAttributeCount(); i++)
                        {
                            String atName = mParser.getAttributeName(i);
                            if ("id".equalsIgnoreCase(atName))
                            {
                                mediaFile.id = mParser.getAttributeValue(i);
                            }
                            else if ("delivery".equalsIgnoreCase(atName))
                            {
                                mediaFile.delivery = mParser.getAttributeValue(i);
                            }
                            else if ("type".equalsIgnoreCase(atName))
                            {
                                mediaFile.type = mParser.getAttributeValue(i);
                            }
                            else if ("bitrate".equalsIgnoreCase(atName))
                            {
                                mediaFile.bitrate = protectedParseInt(mParser.getAttributeValue(i));
                            }
                            else if ("width".equalsIgnoreCase(atName))
                            {
                                mediaFile.width = protectedParseInt(mParser.getAttributeValue(i));
                            }
                            else if ("height".equalsIgnoreCase(atName))
                            {
                                mediaFile.height = protectedParseInt(mParser.getAttributeValue(i));
                            }
                            else if ("minBitrate".equalsIgnoreCase(atName))
                            {
                                mediaFile.minBitrate = protectedParseInt(mParser.getAttributeValue(i));
                            }
                            else if ("maxBitrate".equalsIgnoreCase(atName))
                            {
                                mediaFile.maxBitrate = protectedParseInt(mParser.getAttributeValue(i));
                            }
                            else if ("scalable".equalsIgnoreCase(atName))
                            {
                                // The flag is true only when protectedParseInt returns exactly 1,
                                // and the same holds for maintainAspectRatio below.
                                mediaFile.scalable = protectedParseInt(mParser.getAttributeValue(i)) == 1;
                            }
                            else if ("maintainAspectRatio".equalsIgnoreCase(atName))
                            {
                                mediaFile.maintainAspectRatio = protectedParseInt(mParser.getAttributeValue(i)) == 1;
                            }
                            else if ("codec".equalsIgnoreCase(atName))
                            {
                                mediaFile.codec = mParser.getAttributeValue(i);
                            }
                        }
                    }
                    else
                    {
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Unhandled creative start tag: " + name);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    // Ends the creative with the parser left on this tag. parseAd's next() then
                    // moves past it.
                    if ("Creative".equalsIgnoreCase(name))
                    {
                        done = true;
                    }
                    else if ("CreativeExtensions".equalsIgnoreCase(name))
                    {
                        wrapperMode = 0;
                    }
                    else if (wrapperMode == 0)
                    {

                        if ("Duration".equalsIgnoreCase(name))
                        {
                            // The raw text is kept next to the seconds value from parseDuration,
                            // which works from the same element text.
                            creative.linear.durationString = mText;
                            creative.linear.durationSeconds = parseDuration();
                        }
                        else if ("Tracking".equalsIgnoreCase(name))
                        {
                            if (tracking != null)
                            {
                                tracking.url = parseCleanUrl(mText);
                                // place in the appropriate collection
                                if (creative != null)
                                {
                                    if (creative.linear != null)
                                    {
                                        // Tracking goes to the linear part when the creative has
                                        // one. Otherwise it goes to the open companion. If neither
                                        // exists, the tracking element is dropped.
                                        creative.linear.trackingEvents.add(tracking);
                                    }
                                    else if (companion != null)
                                    {
                                        companion.trackingEvents.add(tracking);
                                    }
                                }
                                // null out
                                tracking = null;
                            }
                        }
                        else if ("Companion".equalsIgnoreCase((name)))
                        {
                            if (creative != null && creative.companionAds != null)
                            {
                                if (companion != null)
                                {
                                    // A companion is stored only if a CompanionAds start tag came
                                    // first. Otherwise it is discarded when the next Companion
                                    // start replaces it.
                                    creative.companionAds.companions.add(companion);
                                    companion = null;
                                }
                            }
                        }
                        else if ("ClickThrough".equalsIgnoreCase((name)))
                        {
                            // Writes through creative.linear.videoClicks, so it relies on an
                            // earlier VideoClicks start tag inside the Linear element.
                            creative.linear.videoClicks.clickThrough = parseCleanUrl(mText);
                        }
                        else if ("ClickTracking".equalsIgnoreCase((name)))
                        {
                            if (clickTracking != null)
                            {
                                clickTracking.url = parseCleanUrl(mText);
                                // Needs a VideoClicks object on the linear part, just as
                                // ClickThrough does.
                                creative.linear.videoClicks.clickTracking.add(clickTracking);
                                clickTracking = null;
                            }
                        }
                        else if ("CustomClick".equalsIgnoreCase((name)))
                        {
                            if (customClick != null)
                            {
                                customClick.url = parseCleanUrl(mText);
                                creative.linear.videoClicks.customClicks.add(customClick);
                                customClick = null;
                            }
                        }
                        else if ("MediaFile".equalsIgnoreCase((name)))
                        {
                            if (mediaFile != null)
                            {
                                mediaFile.url = parseCleanUrl(mText);
                                // Media files are kept in document order, with their url taken
                                // from the element text.
                                creative.linear.mediaFiles.add(mediaFile);
                                mediaFile = null;
                            }
                        }

                    }
                    // count back up the tree
                    // a negative depth means a missed closing tag,
                    // so stop here rather than break the document
                    depth--;
                    // A closing tag that takes depth below zero ends the creative. The next()
                    // below does not run then, so the parser stays on that tag.
                    if (depth < 0)
                    {
                        // Returns to parseAd still positioned on the unbalanced closing tag.
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                            CnCLogger.Log.d("Missed Creative close");
                        done = true;
                    }
                    break;

                case XmlPullParser.TEXT:
                    mText = mParser.getText();
                    break;
            }
            // advance unless done, so the parser stays on the closing tag
            if (!done)
                eventType = mParser.next();

        }
        // Writes through ad.inLine, so this relies on the InLine start tag having created it
        // before the Creative tag.
        ad.inLine.creatives.add(creative);
        // Clearing the field keeps the next Creative start tag from reporting an overwrite.
        creative = null;
    }

    /**
     * Verifies each vast and second level structure to check everything is present.
     *
     * @return true if the ad can be added
     */
    private boolean isAdValid()
    {
        // An ad with no inline section and no wrapper section is rejected.
        if (ad.inLine == null && ad.wrapper == null)
        {
            CnCLogger.Log.w("Vast ad missing valid second level");
            return false;
        }
        else if (ad.inLine != null && (ad.inLine.adTitle == null || ad.inLine.creatives.size() == 0 || ad.inLine.impressions.size() == 0))
        {
            CnCLogger.Log.w("Vast Inline element missing required fields");
            return false;
        }
        // Any other ad passes, including one that has a wrapper and no inline section.
        return true;
    }
}
