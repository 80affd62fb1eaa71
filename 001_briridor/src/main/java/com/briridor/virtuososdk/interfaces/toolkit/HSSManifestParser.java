package com.briridor.virtuososdk.interfaces.toolkit;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.ParserException;
import com.briridor.virtuososdk.internal.interfaces.IParserLocker;
import com.briridor.virtuososdk.internal.interfaces.ManifestParserTask;
import com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HSSManifestParser
{
    private static final HSSManifestParser mInstance = new HSSManifestParser();

    private HSSManifestParser()
    {
    }

    /**
     * Parse the manifest at the provided URL.
     *
     * <br> Parsing a manifest requires an observer which should be implemented by the consumer of this interface. Optionally this
     * parse can be performed from within a lock to ensure Virtuoso Toolkit processes only parse manifests sequentially.<br>
     *
     * @param url                the URL of the manifest to be parsed.
     * @param observer            the {@link HssManifestParser.HSSManifestParserObserver} observer object for the parse result.
     * @param locker            when not null this ensures this parse will go in to a lock and so will be processed only after all previous parse requests are completed/cancelled.
     */
    public static void parseTask(URL url, HssManifestParser.HSSManifestParserObserver observer, IParserLocker locker)
    {
        if(observer == null) throw new NullPointerException("observer");
        // Unlike the HLS parser, the HSS parser always requires a url.
        if(url == null) throw new NullPointerException("url");
        HSSManifestParser pt = mInstance;
        ParserTask task = pt.new ParserTask(observer, locker);
        if (locker == null)
        {
            task.execute(url);
        }
        else
        {
            // This follows the same lock rule as the HLS parser: queue the task if locked,
            // otherwise take the lock and start.
            if(locker.isParsingLocked())
            {
                task.setUrlParam(url);
                locker.queueParseTask(task);
            }
            else
            {
                locker.getParserLock(url.toString());
                task.execute(url);
            }
        }
    }

    private class ParserTask extends ManifestParserTask<Manifest>
    {
		
		private URL mUrl;
		private HssManifestParser.HSSManifestParserObserver mObserver;
		private int mError = 0;
		private String mErrMsg;
		
		ParserTask(HssManifestParser.HSSManifestParserObserver observer, IParserLocker locker)
		{
            super(locker);
			mObserver = observer;
		}

        @Override
        public void queuedExecute()
        {
            super.execute(getUrlParam());
        }

        /* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Manifest doInBackground(URL... params)
		{
			Manifest playlist = null;
			try 
			{
				mUrl = params[0];
				HttpURLConnection conn = CommonUtil.Parser.getConnection(mUrl);
				int rc = 0;
				// A non-200 response without a custom code still goes on to read the body.
				// HttpURLConnection throws on getInputStream for error statuses, so that case ends
				// as error 2.
				if((rc = conn.getResponseCode()) != HttpURLConnection.HTTP_OK)
				{
				    //Check for custom error codes from the server
				    rc = CommonUtil.checkCustomServerErrors(conn);
                    if(rc > 0)
                    {
                        mError = rc;
                        mErrMsg = "Custom error";
                        return playlist;
                    }
				}

				String plResp = mUrl.toString();
				// A url with no slash makes lastIndexOf return -1, so substring throws. That is
				// caught below as error 3.
				String playlistFullUrl = plResp.substring(0, plResp.lastIndexOf("/"));
				playlist = Manifest.parse(conn.getInputStream(), playlistFullUrl);	
			}
			catch(IndexOutOfBoundsException ioex)
			{
				mError = 3;
				mErrMsg = "Invalid manifest url: "+ mUrl.toString();
			}
			catch (ParserException e)
			{
				mError = 3;
				mErrMsg = e.getMessage();
			}
			catch (IOException e)
			{
				mError = 2;
				mErrMsg = e.getMessage();
			}
			
			return playlist;
		}
		

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
		 */
		@Override
		protected void onCancelled(Manifest result)
		{
			if(mObserver != null)
				mObserver.onError(1, "parse was cancelled");
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Manifest result)
		{
			if(mObserver == null)
				return;
			
			if(mError != 0)
			{
				mObserver.onError(mError, mErrMsg);
				return;
			}
			
			if(result == null)
			{
				mObserver.onError(6, "no playlist retrieved");
				return;
			}
				
			List<?> streams = result.streamIndices();
			// A manifest with no stream indices is reported the same way as no manifest at all.
			if(streams == null || streams.isEmpty())
			{
				mObserver.onError(6, "no playlist retrieved");
				return;
			}

			mObserver.onManifestParseComplete(new HssManifest(result, mUrl));
		}
	}

}
