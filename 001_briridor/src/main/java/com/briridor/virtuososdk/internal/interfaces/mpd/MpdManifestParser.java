package com.briridor.virtuososdk.internal.interfaces.mpd;

import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.interfaces.toolkit.MPDManifestParser;

import java.net.URL;

/**
 * This utility is used to asynchronously parse a DASH manifest from the provided URL.
 * The resultant parsed manifest can be returned through the observer
 * callback provided.
 * 
 */
public final class MpdManifestParser {

    /**
     * Observer for handling callbacks from the MPD parser.
     */
    public interface MPDManifestParserObserver {
        /**
         * Callback for the parsed manifest returned upon completion of the
         * manifest parser functionality.
         * @param manifest manifest
         */
        void onManifestParseComplete(IMpdManifest manifest);

        /**
         * Callback if the manifest parse fails.
         * @param responseCode HTTP response code
         * @param responseMessage detail message
         */
        void onError(int responseCode, String responseMessage);
    }

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private MpdManifestParser() {}

    /**
     * Delegates to the toolkit parser with a null final argument. The parse runs asynchronously,
     * so results and failures arrive later through the observer's callbacks, not on return.
     */
    public static void parse(URL url, MPDManifestParserObserver callbacks, MimeTypeSettings mimeTypeSettings) {
        MPDManifestParser.parseTask(url, callbacks, mimeTypeSettings, null);
    }

}
