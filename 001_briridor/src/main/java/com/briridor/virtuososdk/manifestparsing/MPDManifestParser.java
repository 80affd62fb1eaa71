/*
 * Downloads and parses a DASH MPD manifest in one synchronous call, returning either the parsed
 * description or an error message and numeric code inside an MPDParseResult; parser and I/O
 * exceptions become error codes.
 */
package com.briridor.virtuososdk.manifestparsing;

import androidx.annotation.NonNull;

import com.briridor.dash.mpd.MediaPresentationDescriptionParser;
import com.briridor.dash.mpd.ParserException;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MPDManifestParser
{
    public static class MPDParseResult extends ParseResult<VirtuosoMediaPresentationDescription>
    {
        @Override
        public void setManifest(VirtuosoMediaPresentationDescription manifest)
        {
            this.manifest = manifest;
        }
    }

    /**
     * parse the MPD manifest at the given url
     * @param manifespect the manifest url for this manifest
     * @param mimeTypeSettings the mime type settings for the parser
     * @return the return value wrapped so all aspects are available
     */
    public static MPDParseResult parseManifest(@NonNull URL manifespect, MimeTypeSettings mimeTypeSettings)
    {
        if(manifespect == null)
        {
            // The @NonNull annotation is not enforced at runtime, so a null URL is rejected here
            // before any connection is opened.
            throw new NullPointerException("url");
        }

        MPDParseResult mpdParseResult = new MPDParseResult();

        try {
            MediaPresentationDescriptionParser mediaPresentationDescriptionParser = new MediaPresentationDescriptionParser(mimeTypeSettings);
            HttpURLConnection connection = CommonUtil.Parser.getConnection(manifespect);
            // A non-200 response without a custom error code is not treated as a failure; its body
            // is still handed to the parser.
            if(connection.getResponseCode() != 200) {
                int customErrorCode = CommonUtil.checkCustomServerErrors(connection);
                /*If there is an error with the custom server simply return the code*/
                if(customErrorCode > 0) {
                    mpdParseResult.setError("Custom error",customErrorCode);
                    return mpdParseResult;
                }
            }

            // Parses straight from the connection's input stream; a null result records code 6.
            VirtuosoMediaPresentationDescription manifest = mediaPresentationDescriptionParser.parse(manifespect.toString(), connection.getInputStream());
            if (manifest != null) {
                mpdParseResult.setManifest(manifest);
            } else {
                mpdParseResult.setError("no playlist retrieved", 6);
            }
        } catch (ParserException ex) {

            // Parser failures map to code 3 and I/O failures, including connection errors, to code
            // 2, each keeping the exception message.
            mpdParseResult.setError(ex.getMessage(), 3);
        } catch (IOException ex) {

            mpdParseResult.setError(ex.getMessage(), 2);
        }
        // A result with neither a manifest nor a non-zero error code is given code 6.
        if(mpdParseResult.getManifest() == null && mpdParseResult.getErrorCode() == 0) {
            mpdParseResult.setError("no playlist retrieved", 6);
        }
        return mpdParseResult;
    }
}
