package com.briridor.virtuososdk.interfaces.toolkit;

import android.text.TextUtils;

import com.briridor.virtuososdk.ads.googledai.DAIProcessor;
import com.briridor.virtuososdk.ads.googledai.VirtuosoDAI;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.ParseException;
import com.briridor.virtuososdk.hlsm3u8.impl.Playlist;
import com.briridor.virtuososdk.internal.interfaces.IParserLocker;
import com.briridor.virtuososdk.internal.interfaces.ManifestParserTask;
import com.briridor.virtuososdk.internal.interfaces.m3u8.HlsManifestParser;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsIFrameInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsMediaInfo;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsPlaylistInfo;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Public interface to the HLS manifest parsing capabilities in Virtuoso SDK.
 *
 *<br> Due to the asynchronous nature of manifest parsing an observer is used to signal completion of the
 * parse and provide the correct result to the developer. This is the {@link HlsManifestParser.M3u8ParserObserver} interface.
 * SDK consumers should implement this interface and provide it in the parseTask request to the Virtuoso SDK.
 *
 */

public final class HLSManifestParser
{

	/**
	 * Parse the manifest at the provided URL.
	 *
	 * <br> Parsing a manifest requires an observer which should be implemented by the consumer of this interface. Optionally this
	 * parse can be performed from within a lock to ensure Virtuoso Toolkit processes only parse manifests sequentially.<br>
	 *
	 * @param url                the URL of the manifest to be parsed.
	 * @param observer            the {@link HlsManifestParser.M3u8ParserObserver} observer object for the parse result.
	 * @param manifestType        the manifest type to be parsed.
	 * @param subFolder            the destination sub-folder.
	 * @param infoObject        a helper object which may be required depending on the manifest type.
	 * @param locker            when not null this ensures this parse will go in to a lock and so will be processed only after all previous parse requests are completed/cancelled.
	 */
	public static void parseTask(URL url, HlsManifestParser.M3u8ParserObserver observer, int manifestType, String subFolder, Object infoObject, IParserLocker locker)
	{
		// A null url is rejected only when there is no infoObject, or when the infoObject is an
		// HlsMediaInfo of manifest type 4. Any other infoObject lets the task run without a url.
		if(observer == null) throw new NullPointerException("observer");
		if(url == null)
        {
            if(infoObject == null)
                throw new NullPointerException("url");
            else if(infoObject instanceof HlsMediaInfo)
            {
                if(((HlsMediaInfo)infoObject).getManifestType() == 4)
                    throw new NullPointerException("url");
            }
        }
		HLSManifestParser pt = mInstance;
		// ParserTask is an inner class, so it needs an enclosing instance; the private singleton
		// supplies it.
		ParserTask task = pt.new ParserTask(observer, manifestType, subFolder, infoObject, locker);
		if (locker == null)
		{
			task.execute(url);
		}
		else
		{
			// If another parse holds the lock, the url is kept on the task and the locker starts
			// it later through queuedExecute. Otherwise this parse takes the lock, keyed by the
			// url string, before it starts.
			if(locker.isParsingLocked())
			{
				task.setUrlParam(url);
				locker.queueParseTask(task);
			}
			else
			{
				locker.getParserLock(String.valueOf(url));
				task.execute(url);

			}
		}
	}

	/**
	 * Downloads and parses one HLS manifest in the background, then reports on the observer. Error
	 * codes: 1 cancelled, 2 I/O, 3 parse, 4 no content, 5 invalid playlist or media uri, 6 no
	 * playlist, or a positive custom server code.
	 */
	private class ParserTask extends ManifestParserTask<Playlist>
	{
		
		private URL mUrl;
		private HlsManifestParser.M3u8ParserObserver mObserver;
		private int mError = 0;
		private String mErrMsg;
		private int mManifestType;
		private String mSubfolder;
		private Object mInfoObject;
		private VirtuosoDAI mDaiDocument = null;
		
		ParserTask(HlsManifestParser.M3u8ParserObserver observer, int manifestType, String subfolder, Object infoObject, IParserLocker locker)
		{
		    super(locker);
			mObserver = observer;
			mSubfolder = subfolder;
			mManifestType = manifestType;
			mInfoObject = infoObject;
		}
	
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Playlist doInBackground(URL... params)
		{
			Playlist playlist = null;
			mUrl = params[0];
			// With no url the task makes no request and returns null; onPostExecute decides
			// whether that counts as success.
			if(mUrl != null)
			{
				try
				{
				    if(isLockableTask())
				        mObserver.setHoldLock(true);
					// This may replace mUrl, so it runs before the connection is opened. The
					// request and the relative-uri base then both use the resolved url.
					processUplynkLink();
					int responseCode;
                    HttpURLConnection conn = CommonUtil.Parser.getConnection(mUrl);
					if((responseCode = conn.getResponseCode()) != HttpURLConnection.HTTP_OK)
                    {
                        //Check for custom error codes from the server
                        int customError = CommonUtil.checkCustomServerErrors(conn);
                        // A custom server error takes precedence over the HTTP status. It returns
                        // null with mError set, so onPostExecute reports it.
                        if(customError > 0)
                        {
                            mError = customError;
                            mErrMsg = "Custom error";
                            return playlist;
                        }
                        // A 405 gets one retry as POST, and only a 201 is accepted for that retry.
                        if(responseCode == HttpURLConnection.HTTP_BAD_METHOD)
                        {
                            conn = CommonUtil.Parser.getConnection(mUrl);
							conn.setRequestMethod("POST");
							if((responseCode = conn.getResponseCode()) != HttpURLConnection.HTTP_CREATED)
								throw new IOException("Cannot parse url, request failed with code " + responseCode);
                        }
                        else
                            throw new IOException("Cannot parse url, request failed with code " + responseCode);
                    }
					// The stream may be swapped for the DAI master manifest before Playlist parses
					// it.
					playlist = Playlist.parse(checkServerAdInsertion(conn.getInputStream()));
					mObserver.onManifestDownloadComplete(mUrl.toString(), playlist.getRawManifest());
				}
				catch (IOException e)
                {
                    mError = 2;
                    mErrMsg = e.getMessage();
                }
                catch (ParseException e)
                {
                    mError = 3;
                    mErrMsg = e.getMessage();
                }
			}	
			return playlist;
		}	

		@Override
		protected void onCancelled(Playlist result)
		{
			if(mObserver != null)
				mObserver.onError(1, "parse was cancelled");
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Playlist result)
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
				// A null result without a url succeeds only for an HlsMediaInfo whose type is not
				// 4. The manifest is then built with a null playlist.
				if(mUrl == null && mInfoObject != null && mInfoObject instanceof HlsMediaInfo && ((HlsMediaInfo)mInfoObject).getManifestType() != 4)
				{
					HlsManifest manifest = new HlsManifest(result, mUrl, mManifestType, mSubfolder, mInfoObject);
					mObserver.onManifestParseComplete(manifest);	
				}
				else
					mObserver.onError(6, "no playlist retrieved from url " + mUrl);
				return;
			}
				
			List<Element> elements = result.getElements();
			
			int playlistCount = 0;
			for(Element e : elements)
			{
				if(e.isPlayList())
					++playlistCount;
			}
			// Elements with no variant entries form a media playlist. It is reported as a parsed
			// manifest, not through onPlaylistParseComplete.
			if(elements == null || elements.isEmpty() || playlistCount <= 0)
			{
				if(elements == null || elements.isEmpty())
					mObserver.onError(4, "no content");
				else
				{
				    VirtuosoDAI doc = mDaiDocument;
				    if(doc != null)
				        mObserver.onDAIDocument(doc);
					HlsManifest manifest = new HlsManifest(result, mUrl, mManifestType, mSubfolder, mInfoObject);
					mObserver.onManifestParseComplete(manifest);
				}
				return;
			}
			
			List<IHlsPlaylistInfo> playlists = new ArrayList<>();
			List<IHlsMediaInfo> medias = new ArrayList<>();
			List<IHlsIFrameInfo> iframes = new ArrayList<>();
			
			String plResp = mUrl.toString();
			// The base is the url up to, but not including, its last slash. For example,
			// ".../a/master.m3u8" gives ".../a".
			String playlistFullUrl = plResp.substring(0, plResp.lastIndexOf("/"));
			
			for(Element e : result.getElements())
			{
				if(e.isPlayList())
				{
					URI playlistUri;
					try
					{
						playlistUri = playlistUri(e.getURI(), playlistFullUrl);
						playlists.add(new HlsPlaylistInfo(playlistUri, e.getPlayListInfo()));
					} catch (URISyntaxException e1)
					{
						// One bad playlist or media uri aborts the whole result with error 5.
						mObserver.onError(5, "invalid playlist uri");
						return;
					}
				}
				if(e.isMedia())
				{
					URI mediaInfoUri;
					try 
					{
						mediaInfoUri = playlistUri(e.getURI(), playlistFullUrl);
						medias.add(new HlsMediaInfo(mediaInfoUri, e.getMediaInfo()));
					} catch (URISyntaxException e1)
					{
						mObserver.onError(5, "invalid media info uri");
						return;
					}
				}
				// An I-frame entry with a bad uri is dropped, and the parse continues.
				if(e.isIframe())
				{
					URI iFrameUri;
					try 
					{
						iFrameUri = playlistUri(e.getURI(), playlistFullUrl);
						iframes.add(new HlsIFrameInfo(iFrameUri, e.getIFrameInfo()));
					} catch (URISyntaxException e1)
					{
					}
				}
			}
			// The DAI document is delivered before the parse result, on both success paths.
			VirtuosoDAI doc = mDaiDocument;
			if(doc != null)
			    mObserver.onDAIDocument(doc);
			mObserver.onPlaylistParseComplete(medias.toArray(new IHlsMediaInfo[0]), playlists.toArray(new IHlsPlaylistInfo[0]), iframes.toArray(new IHlsIFrameInfo[0]), result, mUrl.toString());
		}

        @Override
        public void queuedExecute()
        {
            // Runs a task that was queued behind the lock, using the url stored by setUrlParam.
            super.execute(getUrlParam());
        }

        private void processUplynkLink() throws IOException
        {
            // Such a page is read into one string with line breaks removed, and the manifest url
            // is taken from its "var main_url = '...'" text.
            if(mUrl.toString().contains("uplynk.com") && mUrl.toString().contains("html"))
            {
                HttpURLConnection urlConnection = CommonUtil.Parser.getConnection(mUrl);
                InputStream in = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(in);

                BufferedReader br = new BufferedReader(new InputStreamReader(bis));
                StringBuffer sb = new StringBuffer();
                
                String line = null;
                while ((line = br.readLine()) != null) 
                {
                    sb.append(line);
                }
                String str = sb.toString();
                try (Scanner scan = new Scanner(str))
                {
                    scan.useDelimiter("var main_url = '");
                    scan.next();
                    // Once the delimiter is a single quote, the next token is the marker text
                    // itself and the token after it is the text between the quotes.
                    scan.useDelimiter("'");
                    scan.next();
                    mUrl = new URL(scan.next());
                }
                catch (NoSuchElementException e)
                {
                    throw new IOException("main_url not found in page");
                }
            }
        } 
                
        private BufferedInputStream checkServerAdInsertion(final InputStream aStream) throws IOException, ParseException
        {
            BufferedInputStream    bis = new BufferedInputStream(aStream);
            // This peeks at the first character. '{' means a JSON DAI document rather than m3u8
            // text. reset rewinds the stream so the reader sees it from the start either way.
            if(bis.markSupported())
            {
                bis.mark(4);
                char firstChar = (char)bis.read();
                if(firstChar == '{')
                {
                    // its likely a dai stream
                    bis.reset();
                    DAIProcessor daip = new DAIProcessor();
                    mDaiDocument = daip.parseDAIStream(bis, mUrl.toString());
                    String murl = mDaiDocument.getMasterManifestUrl();
                    // A DAI document without a master manifest url ends as parse error 3.
                    if(TextUtils.isEmpty(murl))
                        throw new ParseException("", 0, "DAI Ad definitions do not have a valid master manifest url");
                    HttpURLConnection urlConnection = CommonUtil.Parser.getConnection(new URL(murl));
                    bis = new BufferedInputStream(urlConnection.getInputStream());
                }
                else
                {
                    bis.reset();
                }
            }
            else
            {
                // Without mark support the stream is passed on unchanged, and DAI is not detected.
                CnCLogger.Log.w("Cannot check for DAI stream on HLS asset");
            }
            return bis;
        }
	}

	private HLSManifestParser()
	{
		super();
	}

	private static final HLSManifestParser mInstance = new HLSManifestParser();

	/**
	 * Only non-empty relative uris are joined to the base, with one slash added when neither side
	 * has one. For example, ".../a" with "v.m3u8" gives ".../a/v.m3u8". A uri starting with a slash
	 * is resolved against the host root.
	 */
	private static URI playlistUri(URI playlistUri, String playlistFullUrl) throws URISyntaxException
    {
        URI returnUri = playlistUri;
        if(playlistUri != null && !TextUtils.isEmpty(playlistUri.toString()) && !playlistUri.isAbsolute())
		{
			String playlistRelativePath = playlistUri.toString();			
			 
			 if(!playlistRelativePath.startsWith("/") && !playlistFullUrl.endsWith("/"))
			 {
				 playlistRelativePath = "/" + playlistRelativePath;
			 }
			 
			if(playlistUri.toString().startsWith("/"))
				returnUri = new URI(playlistFullUrl).resolve(playlistUri);
			else
				returnUri = new URI(playlistFullUrl + playlistRelativePath);
		}

        return returnUri;
    }
}
