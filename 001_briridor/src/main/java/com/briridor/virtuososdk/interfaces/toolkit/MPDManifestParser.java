package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.dash.mpd.MediaPresentationDescriptionParser;
import com.briridor.dash.mpd.ParserException;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.virtuososdk.client.MimeTypeSettings;
import com.briridor.virtuososdk.internal.interfaces.IParserLocker;
import com.briridor.virtuososdk.internal.interfaces.ManifestParserTask;
import com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static constructor for a parser task for retrieving and parsing
 * MPD manifests from a URL.
 */
public class MPDManifestParser {
    /**
     * A single enclosing instance exists only so the non-static inner ParserTask can be created
     * through mInstance.new.
     */
    private static final MPDManifestParser mInstance = new MPDManifestParser();
    private MPDManifestParser() {}

    private class ParserTask extends ManifestParserTask<VirtuosoMediaPresentationDescription> {
        /**
         * Zero means no error. A nonzero code (a positive server custom code, 2 for I/O, 3 for
         * parse) is reported in onPostExecute ahead of any result.
         */
        private int mError = 0;
        private MpdManifestParser.MPDManifestParserObserver mObserver;
        private String mErrMsg;
        private URL mUrl;
        ParserTask (MpdManifestParser.MPDManifestParserObserver observer, IParserLocker parserLocker) {
            super(parserLocker);
            mObserver = observer;
        }

        @Override
        public void queuedExecute() {
            // Runs when the locker releases a queued task, so the URL must have been stored with
            // setUrlParam before queueing.
            execute(getUrlParam());
        }

        @Override
        protected void onCancelled(VirtuosoMediaPresentationDescription vmpd) {
            if(mObserver != null)
                mObserver.onError(1, "parse was cancelled");
        }

        @Override
        protected void onPostExecute(VirtuosoMediaPresentationDescription vmpd) {
            if(mObserver == null) return;

            if(mError != 0) {
                mObserver.onError(mError,mErrMsg);
                return;
            }
            if(vmpd != null) {
                mObserver.onManifestParseComplete(vmpd);
                return;
            }

            // Reached only when no error was recorded but the parse produced nothing.
            mObserver.onError(6,"no playlist retrieved");
        }

        @Override
        protected VirtuosoMediaPresentationDescription doInBackground(URL... urls) {
            VirtuosoMediaPresentationDescription defaultReturn = null;
            try
            {
                MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();

                mUrl = urls[0];

                HttpURLConnection urlConnection = CommonUtil.Parser.getConnection(mUrl);
                //Check for custom table error
                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Only a positive custom code stops here. A non-200 response without one still
                    // goes on to read and parse the body.
                    int errorCode = CommonUtil.checkCustomServerErrors(urlConnection);
                    if (errorCode > 0) {
                        mError = errorCode;
                        mErrMsg = "Custom error";
                        return defaultReturn;
                    }
                }

                return parser.parse(mUrl.toString(), urlConnection.getInputStream());
            } catch (ParserException pe) {
                mError = 3;
                mErrMsg = pe.getMessage();
            } catch (IOException ioe) {
                mError = 2;
                mErrMsg = ioe.getMessage();
            }
            return defaultReturn;
        }
    }

    /**
     * MimeTypeSettings passed to the most recent parse task.
     */
    public static MimeTypeSettings mimeTypeSettings;

    /**
     * Static method, similar to a constructor, to create a parser task for retrieving and parsing
     * a remote manifest.  This method basically just instantiates and (at some point, depending on whether or not
     * another parse task is running, and maintains a list of tasks to be executed at a later time) executes a parse task.
     * @param url the url of the manifest
     * @param observer to be notified of events as they occur
     */
    public static void parseTask(URL url, MpdManifestParser.MPDManifestParserObserver observer, MimeTypeSettings mTypeSettings, IParserLocker lparserLocker) {
        // Assigned before the argument checks, so it changes even when this call then throws.
        mimeTypeSettings = mTypeSettings;
        if(observer == null)
            throw new NullPointerException("observer");
        if(url == null)
            throw new NullPointerException("url");

        ParserTask task = mInstance.new ParserTask(observer, lparserLocker);
        // Without a locker the task runs at once. With one, only one parse runs at a time: a
        // locked locker holds the task until release; otherwise the lock is taken, keyed by the
        // URL string, before executing.
        if (lparserLocker == null) {
            task.execute(url);
        } else {
            if (lparserLocker.isParsingLocked()) {
                // we are locked so queue task for when lock gets released.
                task.setUrlParam(url);
                lparserLocker.queueParseTask(task);
            } else {
                lparserLocker.getParserLock(url.toString());
                task.execute(url);
            }
        }
    }
}
