package com.briridor.virtuososdk.drm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads media until DRM init data appears, requests an offline license for it and stores the
 * result with the license manager. License server calls run on the request thread; results and
 * MediaDrm updates run on the response thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class KeyFetcher implements ExtractorOutput {

	/**
	 * Values passed as failureClass to KeyResponseHandler.onKeyResponse. FAILURE_CLASS_NO_ERROR
	 * accompanies a successful result.
	 */
	public static final int FAILURE_CLASS_UNSUPPORTED = 100;
	public static final int FAILURE_CLASS_UNCLASSIFIED = 1;
	public static final int FAILURE_CLASS_NO_ERROR = 10;
	public static final int FAILURE_CLASS_IO_ISSUE = 3;
	public static final int FAILURE_CLASS_STORAGE = 5;
	public static final int FAILURE_CLASS_DENIED = 14;
	
	/**
	 * This interface allows the fetcher to communicate fetch results to response objects.
	 */
	public interface KeyResponseHandler
	{
		/**
		 * Called with the result of a key request, or with the exception that
		 * made a key request or provisioning fail. The fetcher calls this form; by default it
		 * passes on to the shorter forms, so a handler implements the one it needs.
		 * 
		 * @param atomData the Base64 encoded atom data the key was saved under, or null
		 * @param keyID the key id returned by the DRM, or null
		 * @param sessionId the MediaDrm session the key response was given to, or null
		 * @param segment the segment the key is for, or null when not known
		 * @param e the exception indicating the failure, or null on success
		 * @param failureClass one of the FAILURE_CLASS constants
		 */
		default void onKeyResponse(String atomData, byte[] keyID, byte[] sessionId, IEngVirtuosoFileSegment segment, Exception e, int failureClass)
		{
			onKeyResponse(atomData, keyID, segment, e, failureClass);
		}

		/**
		 * As the form above without the session id.
		 */
		default void onKeyResponse(String atomData, byte[] keyID, IEngVirtuosoFileSegment segment, Exception e, int failureClass)
		{
			onKeyResponse(atomData, keyID, e, failureClass);
		}

		/**
		 * As the forms above without the session id and segment.
		 */
		default void onKeyResponse(String atomData, byte[] keyID, Exception e, int failureClass) {}
		
		/**
		 * Called when provisioning has succeeded.
		 */
		void onProvisioned();
	}
	
	/**
	 * This is a handler for an instance of a provisioned session.
	 */
	public static class SessionProvisioner
	{
		private final KeyFetcher fetcher;
		
	    /**
	     * Creates an instance able to request provisioning.
	     * 
	     * @param ctx the application context
	     * @param mediaDrm the {@link MediaDrm} instance to provision
	     * @param responseHandler an optional callback for responses
	     */
	    public SessionProvisioner(Context ctx, MediaDrm mediaDrm, KeyResponseHandler responseHandler)
	    {
	        // Uses the provisioning-only constructor: uuid, license manager and session are all
	        // unset, so close() never closes a session for this fetcher.
	        fetcher = new KeyFetcher(ctx, mediaDrm, responseHandler);
	    }
	    
	    /**
	     * When using a provisioned session this method can be called in order
	     * to begin provisioning. The {@link KeyResponseHandler#onProvisioned()} method
	     * is called upon success.
	     * The {@link KeyResponseHandler#onKeyResponse(String, byte[], Exception, int)} is called upon
	     * failure with exception context.
	     */
	    public void requestProvisioning()
	    {
	    	fetcher.requestProvisioning2();
	    }

	    /**
	     * Same as {@link #requestProvisioning()}.
	     */
	    public void provision()
	    {
	    	requestProvisioning();
	    }
	    
	    /**
	     * Release and clean all resources.
	     */
	    public void close()
	    {
	        fetcher.close();
	    }
	}
    
	/**
	 * Defines a request - response pair. Wraps the request and
	 * adds a response object.
	 */
	private class RequestResponse
	{
		final RequestObject request;
		Object response;

		RequestResponse(RequestObject r)
		{
			request = r;
		}
	}

	/**
	 * Data type describing a request.
	 */
	public static class RequestObject
	{
		Object request;

		final public byte[] mAtomData;
		final String mimeType;

		public RequestObject(byte[] atomData, String mime)
		{
		    mAtomData = atomData;
			mimeType = mime;
		}

		public RequestObject()
		{
			this(null, null);
		}
	}
	
    /**
     * Handles the response from requests to a license server.
     */
    @SuppressLint("HandlerLeak")
	private class ResponseHandler extends Handler
    {
    	ResponseHandler(Looper rl)
    	{
    		super(rl);
    	}

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case RequestHandler.TYPE_PROVISION_REQUEST:
				handleProvisionResponse((RequestResponse)msg.obj);
				break;
			case RequestHandler.TYPE_KEY_REQUEST:
				handleKeyResponse((RequestResponse)msg.obj);
				break;
			default:
				break;
			}
		}
    }

	/**
	 * Handle requests to a license server.
	 */
	@SuppressLint("HandlerLeak")
	private class RequestHandler extends Handler
    {
    	protected static final int TYPE_PROVISION_REQUEST = 0;
        protected static final int TYPE_KEY_REQUEST = 1;
    	
    	RequestHandler(Looper rl)
    	{
    		super(rl);
    	}

    	public void handleMessage(Message msg)
		{
    		Object response = null;
    		RequestObject request = null;
    		try
    		{
    			request = msg.obj!=null?(RequestObject) msg.obj : null;
    			if (request == null)
    			{
    				throw new NullRequestException("request is null.");
    			}
    			
    			switch (msg.what)
    			{
					case TYPE_PROVISION_REQUEST:
					{
						final MediaDrm.ProvisionRequest provisionRequest = (MediaDrm.ProvisionRequest) request.request;
						response = licenseManager.executeProvisionRequest(uuid, provisionRequest);
                    	break;					
					}
					case TYPE_KEY_REQUEST:
                	{
						final MediaDrm.KeyRequest keyRequest = (MediaDrm.KeyRequest)request.request;
						response = licenseManager.executeKeyRequest(uuid, keyRequest);
                		break;
                	}
                	default:
					{
                		// An unknown message type becomes an exception response, and
                		// ResponseHandler ignores types it does not know.
                		throw new RuntimeException();
                	}
                }
            }catch (Exception e)
            {
                // Every failure, including a null request or an unknown type, goes to the response
                // thread as the response object. The response handlers tell success from failure
                // with instanceof Exception.
                response = e;
            }
    		
    		// request is null when the message carried no object. handleKeyResponse checks for
    		// that before reading atom data.
    		RequestResponse wrapper = new RequestResponse(request);
			wrapper.response = response;
    		
    		// Null after close(), in which case the result of a request still executing is
    		// dropped.
    		if (responseHandler != null)
    		{
    			responseHandler.obtainMessage(msg.what, wrapper).sendToTarget();
    		}
        }
    }
	
	private HandlerThread responseThread;
	private ResponseHandler responseHandler;

	private HandlerThread requestThread;
	private RequestHandler requestHandler;
	
    private final Context context;
	private final UUID uuid;
	private MediaDrm mediaDrm;
	private boolean provisionRequested;
	private final ILicenseManager licenseManager;
	private final HashMap<String, String> keyRequestParameters;
	private final KeyResponseHandler keyResponseHandler;
	private final PositionHolder positionHolder;

	private boolean provisionPending;
    private PendingFetch pendingFetch;
	
	/**
	 * The MediaDrm session used for key requests.
	 */
	private byte[] sessionId;
	/**
	 * True if the fetcher opened the session itself and closes it
	 * with {@link MediaDrm#closeSession(byte[])} in {@link #close()}.
	 */
	private boolean ownsSession;
	
	/**
	 * Creates a fetcher that is only used to provision the given {@link MediaDrm}.
	 * 
	 * @param context the app context
	 * @param drm the {@link MediaDrm} instance to provision
	 * @param responseHandler handles callback results
	 */
	private KeyFetcher(final Context context, final MediaDrm drm, final KeyResponseHandler responseHandler)
	{
		this.context = context;
		mediaDrm = drm;
		licenseManager = null;
		uuid = null;
		keyRequestParameters = null;
		this.keyResponseHandler = responseHandler;
		provisionPending = false;
		ownsSession = false;
		this.provisionRequested = false;
		positionHolder = null;
		
		// create threads to serialize request/response to DRM server
		responseThread = new HandlerThread("DrmResponseHandler");
		// One thread runs license server calls in order. MediaDrm handling of their results runs
		// on the other thread, so a slow server call does not hold up results already received.
		responseThread.start();
		this.responseHandler = new ResponseHandler(responseThread.getLooper());
		requestThread = new HandlerThread("DrmRequestHandler");
    	requestThread.start();
    	requestHandler = new RequestHandler(requestThread.getLooper());
	}
	
	/**
	 * Creates a fetcher for the given DRM scheme.
	 * 
	 * @param context the app context
	 * @param uuid the type of uuid for the DRM scheme
	 * @param keyLicenseManager the key license manager for the player session
	 * @param responseHandler handles callback results
	 * @param keyRequestParameters optional parameters, can be null
	 * @throws UnsupportedDrmException Thrown if there is an issue with the MediaDrm implementation
	 */
	public KeyFetcher(final Context context, final UUID uuid, final ILicenseManager keyLicenseManager, 
			final KeyResponseHandler responseHandler, final HashMap<String, String> keyRequestParameters) throws UnsupportedDrmException
	{
		this(context, uuid, keyLicenseManager, responseHandler, keyRequestParameters, null, null);
	}
	
	/**
	 * Creates a fetcher for the given DRM scheme.
	 * 
	 * @param context the app context
	 * @param uuid the uuid of the scheme in use
	 * @param keyLicenseManager the key license manager for the player session
	 * @param responseHandler handles callback results
	 * @param keyRequestParameters optional parameters, can be null
	 * @param drm an existing {@link MediaDrm} instance, or null to create one
	 * @param session an existing session, or null to open one
	 * @throws UnsupportedDrmException Thrown if there is an issue with the MediaDrm implementation
	 */
	public KeyFetcher(final Context context, final UUID uuid, final ILicenseManager keyLicenseManager, 
			final KeyResponseHandler responseHandler, final HashMap<String, String> keyRequestParameters,
			MediaDrm drm, byte[] session) throws UnsupportedDrmException
	{
		this.uuid = uuid;
		provisionPending = false;
		try
		{
			if(drm == null)
			{
				drm = mediaDrm = new MediaDrm(this.uuid);
			}else{
				mediaDrm = drm;
			}
			
			if(session == null)
			{
				sessionId = drm.openSession();
			}else{
				sessionId = session;
			}
		}catch(UnsupportedSchemeException e)
		{
			throw new UnsupportedDrmException(1, e);
		}catch(NotProvisionedException e)
		{
			// this is fine... indication requires provisioning
			provisionPending = true;
		}catch(Exception e)
		{
			throw new UnsupportedDrmException(2, e);
		}
		// if session is null then assume self managed
    	ownsSession = session == null;
		
		this.provisionRequested = false;
		positionHolder = new PositionHolder();
		licenseManager = keyLicenseManager;
		this.keyRequestParameters = keyRequestParameters;
		this.context = context;
		this.keyResponseHandler = responseHandler;
		
		// create threads to serialize request/response to DRM server
		responseThread = new HandlerThread("DrmResponseHandler");
		responseThread.start();
		this.responseHandler = new ResponseHandler(responseThread.getLooper());
		requestThread = new HandlerThread("DrmRequestHandler");
    	requestThread.start();
    	requestHandler = new RequestHandler(requestThread.getLooper());
	}

	
    private void requestProvisioning2()
    {
    	final RequestObject request = new RequestObject();
    	createProvisionRequest(request);
    }
    
	private void notifyError(final Exception e)
	{
		if (keyResponseHandler != null)
		{
			keyResponseHandler.onKeyResponse(null, null, sessionId, null, e, classifyFailure(e));
		}
	}

	private void handleRequestError(final RequestObject request, Exception e)
	{
		if (e instanceof NotProvisionedException)
		{
			// The same request object is passed on so that, once provisioning succeeds,
			// handleProvisionResponse can resubmit the key request from its atom data.
			createProvisionRequest(request);
		}else{
			notifyError(e);
		}
	}
	
    private boolean isPersistAllowed() {
        HashMap<String, String> status = mediaDrm.queryKeyStatus(sessionId);
        if(CnCLogger.Log.isLevel(CnCLogLevel.DEBUG)){
	        for(Map.Entry<String, String> e:status.entrySet()){
	        	CnCLogger.Log.d(e.getKey()+":"+e.getValue());
	        }
        }
        
        // Persistence needs the DRM to report "PersistAllowed" with the value "true" in any letter
        // case. A missing or empty value counts as not allowed.
        boolean ret = (status.containsKey("PersistAllowed") && !TextUtils.isEmpty(status.get("PersistAllowed")) && status.get("PersistAllowed").equalsIgnoreCase("true"));
        return ret;
    }
	
	private String toBase64(final byte[] data)
	{
		return cacheId(data);
	}

	/**
	 * The id a key is stored under: the Base64 of the init (atom) data.
	 */
	public static String cacheId(final byte[] data)
	{
		// NO_WRAP keeps the id on one line with no trailing newline.
		return data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
	}

	/**
	 * @return the MediaDrm session key requests are made in
	 */
	public byte[] currentSessionId()
	{
		return sessionId;
	}
	
    private void persistAndNotify(final byte[] atomData, final byte[] keyID){
    	String atomId = null;
		if(isPersistAllowed()){
			atomId = toBase64(atomData);
			if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.d("Atom Data { " + new String(atomData) + ", " + atomId);
			licenseManager.saveKey(context, atomId, keyID);
			if (keyResponseHandler != null)
			{
				keyResponseHandler.onKeyResponse(atomId, keyID, sessionId, null, null, FAILURE_CLASS_NO_ERROR);
			}
		}else{
			if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.d("License cannot be persisted");
			if (keyResponseHandler != null)
			{
				// atomId is still null here, so no saved id is reported. The refusal is reported
				// as a NotProvisionedException with FAILURE_CLASS_STORAGE, the same class
				// classifyFailure gives that type.
				keyResponseHandler.onKeyResponse(atomId, keyID, sessionId, null, new NotProvisionedException("Could not persist license provided"), FAILURE_CLASS_STORAGE);
			}
		}
    }
    
	private void dispatchRequest(RequestObject request)
	{
		try
		{
			createKeyRequest(request);
		}catch(Exception e)
		{
			notifyError(e);
		}
	}
	
	private void createKeyRequest(RequestObject request)
	{
		try {
			// An offline key type is requested so the resulting license can be stored with
			// saveKey.
			MediaDrm.KeyRequest drmRequest = mediaDrm.getKeyRequest(sessionId, request.mAtomData, request.mimeType, MediaDrm.KEY_TYPE_OFFLINE, keyRequestParameters);
			request.request = drmRequest;
			requestHandler.obtainMessage(RequestHandler.TYPE_KEY_REQUEST, request).sendToTarget();
		}catch(NotProvisionedException e)
		{
			handleRequestError(request, e);
		}
	}

    private void createProvisionRequest(RequestObject request)
    {
    	// At most one provisioning request is outstanding, and only handleProvisionResponse and
    	// close clear the flag. A call made while one is outstanding returns without sending, and
    	// its request object is not resumed afterwards.
    	if (provisionRequested) return;
		provisionRequested = true;
		request.request = mediaDrm.getProvisionRequest();
		requestHandler.obtainMessage(RequestHandler.TYPE_PROVISION_REQUEST, request).sendToTarget();
    }

	private void handleDrmInitData(IDrmInitData drmInitData)
	{
		final IDrmInitData.SchemeInitData schemeInitData = drmInitData.get(uuid);
		final String mimeType = schemeInitData != null ? schemeInitData.mimeType : null;
		
		byte[] data = schemeInitData != null ? schemeInitData.data : null;
		// No init data for this fetcher's scheme means the media cannot be licensed with it. This
		// is reported as unsupported and no request is made.
		if(data == null){
			if(keyResponseHandler != null)keyResponseHandler.onKeyResponse(null, null, sessionId, null, new IllegalStateException("Media does not support uuid: "+uuid), FAILURE_CLASS_UNSUPPORTED);
			return;
		}
		if (Util.SDK_INT < 21) {
	      // Before API 21 the scheme specific data is taken out of the PSSH atom.
	      if (CnCLogger.Log.shouldLog(CnCLogLevel.INFO)) CnCLogger.Log.i("+++Android version<21, Reading pssh header");
	      // The PSSH is always parsed with the Widevine UUID, whatever uuid this fetcher was
	      // created with.
	      final byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(data, UUIDS.WIDEVINE_UUID);
	      // don't communicate failure to get the Pssh, just move ahead to license request
	      // with the original data.
	      if (psshData != null)
	      {
	        data = psshData;
	      }
	    }
		dispatchRequest(new RequestObject(data, mimeType));
	}
	
	private void handleProvisionResponse(RequestResponse wrapper)
	{
		// Cleared first so that a NotProvisionedException raised later, including one from the key
		// request resubmitted below, can start a new provisioning round.
		provisionRequested = false;
		Object response = wrapper.response;
		if (response instanceof Exception)
		{
			notifyError((Exception)response);
			return;
		}
		
		try
		{
			mediaDrm.provideProvisionResponse((byte[])response);
			if (provisionPending) 
			{
				provisionPending = false;
				// If the constructor's openSession failed with NotProvisionedException, sessionId
				// was never set. The session can only be opened once provisioning has been
				// applied, and it must exist before the deferred fetch runs.
				sessionId = mediaDrm.openSession();
				if (pendingFetch != null)
				{
			    	// Replays the fetch deferred while unprovisioned. It runs on the response
			    	// thread, since this method is called from ResponseHandler.
			    	fetch(pendingFetch.filePath, pendingFetch.extractors);
				}
			}
			if (keyResponseHandler != null)
			{
				keyResponseHandler.onProvisioned();
			}
			
			// if we are attempting to gather a key licence then this is where
			// we can resume the operation.
			if (wrapper.request.mAtomData != null)
			{
				// Only requests built from DRM init data carry atom data. A request from
				// requestProvisioning2 has none, so plain provisioning ends with onProvisioned. A
				// key request interrupted by NotProvisionedException is resubmitted here with its
				// original atom data and mime type.
				dispatchRequest(wrapper.request);
			}
		}catch(final DeniedByServerException e1)
		{
			notifyError(e1);
		} catch(final NotProvisionedException e1)
		{
			notifyError(e1);
		} catch(final Exception e1)
		{
			notifyError(e1);
		}
	}
	
    private void handleKeyResponse(RequestResponse wrapper){
    	if (CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.d("onKeyResponse");
    	Object response = wrapper.response;
    	
    	if (response instanceof Exception)
    	{
    		CnCLogger.Log.e("onKeyResponse : ", (Exception) response);
			handleRequestError(wrapper.request, (Exception) wrapper.response);
			return;
    	}
    	
    	try
    	{
    		// For offline keys MediaDrm returns a key set id here, and saveKey stores that value
    		// under the Base64 atom data.
    		final byte[] keyId = mediaDrm.provideKeyResponse(sessionId, (byte[]) response);
			persistAndNotify(wrapper.request == null?null:wrapper.request.mAtomData, keyId);

    	}catch(final Exception e1)
		{
    		handleRequestError(wrapper.request, e1);
		}
    }

    
	private int classifyFailure(Exception e)
	{
		// Checked first, so any IOException subclass, including the HTTP data source exceptions,
		// is classed as an I/O issue before the more specific checks run.
		if (e instanceof IOException)
		{
			return FAILURE_CLASS_IO_ISSUE;
		}else if (e instanceof UnrecognizedInputFormatException)
		{
			return FAILURE_CLASS_UNSUPPORTED;
		}else if (e instanceof DeniedByServerException)
		{
			return FAILURE_CLASS_DENIED;
		}else if (e instanceof NotProvisionedException)
		{
			return FAILURE_CLASS_STORAGE;
		}
		return FAILURE_CLASS_UNCLASSIFIED;
	}
	
    
    /**
     * Release and clean all resources.
     */
    public void close()
    {
        if(responseHandler != null)
        {
            // Queued messages are removed before the threads quit, so nothing pending runs after
            // close. The handler fields are then nulled, so a request still executing cannot post
            // its response.
            responseHandler.removeCallbacksAndMessages(null);
        }   
        if(requestHandler != null)
        {
            requestHandler.removeCallbacksAndMessages(null);
        }   
        requestHandler = null;
        responseHandler = null;
        responseThread.quit();
        requestThread.quit();
        // A session passed in by the caller is left open for that caller to close.
        if(ownsSession)mediaDrm.closeSession(sessionId);
        provisionRequested = false;
    }

	public void fetch(final String filePath, final Extractor... extractors) {
		if (provisionPending) {
			// If this fetcher is in a 'pending' state then send a request
			// for provisioning. If a successful provisioning occurs, then the
			// sessionId will be updated and this fetch call is repeated.
			pendingFetch = new PendingFetch(filePath, extractors);
			requestProvisioning2();
			if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.d("Requires provisioned session");
			return;
		}
		DataSource dataSource = new HttpDataSource(Util.getUserAgent());
		Uri uri = Uri.parse(filePath);
		ExtractorInput input = null;
		try {
			// positionHolder keeps its value between calls, so a repeated fetch on the same
			// fetcher reopens the source at the recorded byte offset rather than at the start.
			long arrPosition = positionHolder.position;
			long limit = dataSource.open(new DataSpec(uri, arrPosition, -1, null));

			if (limit != -1) {
				// open returns the length from arrPosition onward, and adding the start turns it
				// into an absolute end offset. For example, start 1000 with 5000 bytes returned
				// gives limit 6000. An unknown length of -1 stays -1.
				limit += arrPosition;
			}
			input = new DefaultExtractorInput(dataSource, arrPosition, limit);

			Extractor[] extractorsList = extractors;
			// With no extractors given, one instance of each default extractor is created, and
			// selectExtractor picks the one that recognizes the input.
			if (extractorsList == null || extractorsList.length == 0) {
				extractorsList = new DefaultExtractorsFactory().createExtractors();
			}

			// This fetcher is passed as the extractor output, so DRM init data found in the stream
			// reaches drmInitData and starts the key request.
			Extractor extractor = selectExtractor(extractorsList, input, uri);

			// read until the extractor asks for anything other than continuing
			boolean result = false;
			// A RESULT_SEEK reopens the source at the requested position. Reading ends once read
			// returns anything other than RESULT_CONTINUE or RESULT_SEEK. An exception from
			// track() ends the loop earlier.
			while (!result) {
				int readResult = extractor.read(input, positionHolder);
				if (readResult == Extractor.RESULT_SEEK) {
					dataSource.close();
					long seekPosition = positionHolder.position;
					long seekLimit = dataSource.open(new DataSpec(uri, seekPosition, -1, null));
					if (seekLimit != -1) {
						seekLimit += seekPosition;
					}
					input = new DefaultExtractorInput(dataSource, seekPosition, seekLimit);
				} else {
					result = readResult != Extractor.RESULT_CONTINUE;
				}
			}

		} catch (final IOException exception) {
			notifyError(exception);
		} catch (final UnsupportedTrackException e) {
			// thrown from the track output, nothing more to read
			if(CnCLogger.Log.shouldLog(CnCLogLevel.DEBUG)) CnCLogger.Log.d("fetch ite");
		}
		catch (final Exception exception) {
			CnCLogger.Log.w("fetche", exception);
			exception.printStackTrace();
		}
		finally {
			if (input != null) {
				// Records where reading stopped so that the next fetch reopens the source at this
				// offset.
				positionHolder.position = input.getPosition();
			}
			try {
				dataSource.close();
			} catch (IOException ex) {
				CnCLogger.Log.w("fetch finally", ex);
				ex.printStackTrace();
			}
		}
	}
    
	/**
	 * Returns the first extractor that recognizes the input, initialized with this fetcher as
	 * its output.
	 */
	private Extractor selectExtractor(Extractor[] extractors, ExtractorInput input, Uri uri) throws IOException {
		for (Extractor extractor : extractors) {
			try {
				if (extractor.sniff(input)) {
					extractor.init(this);
					return extractor;
				}
			} catch (EOFException e) {
				// Not enough data for this extractor; try the next one.
			} finally {
				input.resetPeekPosition();
			}
		}
		throw new UnrecognizedInputFormatException("None of the available extractors could read the stream.", uri);
	}

    private static class HttpDataSource implements DataSource {

		/**
		 * {@link AtomicReference} to a byte array to be used as a temporary buffer
		 * while reading data from HTTP.
		 */
		private static final AtomicReference<byte[]> scratchBuffer =
				new AtomicReference<byte[]>();

		private static final Pattern contentRangePattern =
				Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");

		private final String userAgent;
		private final HashMap<String, String> requestProperties;
		private final boolean followRedirects;

		private DataSpec dataSpec;
		private HttpURLConnection connection;
		private InputStream inputStream;
		private boolean opened;
		private long bytesRead;

		private long contentLength;
		private long currentPosition;
		private long targetPosition;
		private final int connectTimeoutMillis;
		private final int readTimeoutMillis;

		final class InvalidResponseException extends HttpDataSourceException {

			/**
			 * @param responseCode The response code that did not satisfy the requirements.
			 * @param headerFields The header fields.
			 * @param dataSpec The data specification.
			 */
			InvalidResponseException(int responseCode, Map<String, List<String>> headerFields,
					DataSpec dataSpec) {
				super("Response code: " + responseCode, dataSpec, HttpDataSourceException.TYPE_OPEN);
			}
		}

		/**
		 * Thrown when an error is encountered when trying to read from a {@link
		 * HttpDataSource}.
		 */
		class HttpDataSourceException extends IOException {

			/**
			 * HttpDataSourceException for an error when opening a connection.
			 */
			public static final int TYPE_OPEN = 1;
			/**
			 * HttpDataSourceException for an error when attempting to read from an open connection.
			 */
			public static final int TYPE_READ = 2;
			/**
			 * HttpDataSourceException for an error when attempting to close a connection.
			 */
			public static final int TYPE_CLOSE = 3;

			/**
			 * @param msg The detail message for the exception.
			 * @param dataSpec The requested data beginning at the position that the error occurred.
			 * @param type The type of the exception.
			 */
			HttpDataSourceException(String msg, DataSpec dataSpec, int type) {
				super(msg);
			}

			/**
			 * @param cause The {@link IOException} that caused this exception.
			 * @param dataSpec The data spec.
			 * @param type The type of the exception.
			 */
			HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
				super(cause);
			}

			/**
			 * @param msg The detail message for the exception.
			 * @param cause The {@link IOException} that caused this exception.
			 * @param dataSpec The requested data beginning at the position that the error occurred.
			 * @param type The type of the exception.
			 */
			HttpDataSourceException(String msg, IOException cause,
					DataSpec dataSpec, int type) {
				super(msg, cause);
			}
		}

		/**
		 * @param userAgent The User-Agent string that should be used.
		 */
		HttpDataSource(String userAgent) {
			// Defaults are 8-second connect and read timeouts, with redirects left to
			// HttpURLConnection.
			this(userAgent, 8000, 8000, false);
		}

		/**
		 * @param userAgent The User-Agent string that should be used.
		 * @param connectTimeoutMillis The connection timeout, in milliseconds. A timeout of zero is
		 *     interpreted as an infinite timeout.
		 * @param readTimeoutMillis The read timeout, in milliseconds. A timeout of zero is interpreted
		 *     as an infinite timeout.
		 * @param followRedirects Whether redirects are followed by this class, including
		 *     cross-protocol redirects (i.e. redirects from HTTP to HTTPS and vice versa).
		 */
		HttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
				boolean followRedirects) {
			this.userAgent = Assertions.checkNotEmpty(userAgent);
			this.requestProperties = new HashMap<>();
			this.connectTimeoutMillis = connectTimeoutMillis;
			this.readTimeoutMillis = readTimeoutMillis;
			this.followRedirects = followRedirects;
		}

		private HttpURLConnection openConnection(DataSpec dataSpec) throws IOException {
			URL url = new URL(dataSpec.uri.toString());
			byte[] postBody = dataSpec.httpBody;
			long position = dataSpec.position;
			long length = dataSpec.length;
			boolean allowGzip = (dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) != 0;

			if (!followRedirects) {
				// With followRedirects false, the connection follows redirects itself through
				// setInstanceFollowRedirects(true). HttpURLConnection does not follow redirects
				// that switch between http and https.
				return openUrlConnection(url, postBody, position, length, allowGzip, true);
			}

			int redirectCount = 0;
			// The post-increment allows at most 21 connections, the first plus 20 redirects,
			// before giving up.
			while (redirectCount++ <= 20) {
				HttpURLConnection connection = openUrlConnection(url, postBody, position, length, allowGzip,
						false);
				int responseCode = connection.getResponseCode();
				// Redirects 300 to 303 are followed as GET and any POST body is dropped. 307 and
				// 308 keep the method and body, so they are followed only without a body; with a
				// body the redirect response itself is returned.
				if (responseCode == 300 || responseCode == 301 || responseCode == 302
						|| responseCode == 303
						|| (postBody == null && (responseCode == 307 || responseCode == 308))) {
					postBody = null;
					String location = connection.getHeaderField("Location");
					connection.disconnect();
					url = resolveRedirect(url, location);
					continue;
				}
				return connection;
			}

			// We've had too many redirects.
			throw new NoRouteToHostException("Too many redirects: " + redirectCount);
		}

		private HttpURLConnection openUrlConnection(URL url, byte[] postBody, long position,
				long length, boolean allowGzip, boolean followRedirect) throws IOException {
			HttpURLConnection connection = CommonUtil.Parser.getConnection(url);
			connection.setConnectTimeout(connectTimeoutMillis);
			connection.setReadTimeout(readTimeoutMillis);
			connection.setRequestProperty("User-Agent", userAgent);
			synchronized (requestProperties) {
				for (Map.Entry<String, String> property : requestProperties.entrySet()) {

					connection.setRequestProperty(property.getKey(), property.getValue());
				}
			}
			// A whole-resource request sends no Range header. Otherwise the end is inclusive:
			// position 100 with length 50 gives "bytes=100-149", and an unknown length gives
			// "bytes=100-".
			if (!(position == 0 && length == -1)) {
				String requestValue = "bytes=" + position + "-";
				if (length != -1) {
					requestValue += (position + length - 1);
				}
				connection.setRequestProperty("Range", requestValue);
			}
			if (!allowGzip) {
				// Without gzip the body must come uncompressed, so Content-Length matches the
				// bytes actually read.
				connection.setRequestProperty("Accept-Encoding", "identity");
			}
			connection.setInstanceFollowRedirects(followRedirect);
			connection.setDoOutput(postBody != null);
			if (postBody != null) {
				connection.setRequestMethod("POST");
				if (postBody.length == 0) {
					connection.connect();
				} else {
					// Fixed-length mode streams the body rather than buffering it to work out its
					// length.
					connection.setFixedLengthStreamingMode(postBody.length);
					connection.connect();
					OutputStream os = connection.getOutputStream();
					os.write(postBody);
					os.close();
				}
			} else {
				connection.connect();
			}
			return connection;
		}

		private static URL resolveRedirect(URL originalUrl, String location) throws IOException {
			if (location == null) {
				throw new ProtocolException("Null location redirect");
			}
			// Form the new url.
			URL url = new URL(originalUrl, location);
			// Check that the protocol of the new url is supported.
			String protocol = url.getProtocol();
			if (!"https".equals(protocol) && !"http".equals(protocol)) {
				throw new ProtocolException("Unsupported protocol redirect: " + protocol);
			}
			return url;
		}

		/**
		 * Attempts to extract the length of the content from the response headers of an open connection.
		 *
		 * @param connection The open connection.
		 * @return The extracted length, or -1 if it is unknown.
		 */
		private static long resolveContentLength(HttpURLConnection connection) {
			long contentLength = -1;
			String contentLengthHeader = connection.getHeaderField("Content-Length");
			if (!TextUtils.isEmpty(contentLengthHeader)) {
				try {
					contentLength = Long.parseLong(contentLengthHeader);
				} catch (NumberFormatException e) {
					CnCLogger.Log.e("Unexpected Content-Length [" + contentLengthHeader + "]");
				}
			}
			String contentRangeHeader = connection.getHeaderField("Content-Range");
			if (!TextUtils.isEmpty(contentRangeHeader)) {
				Matcher matcher = contentRangePattern.matcher(contentRangeHeader);
				if (matcher.find()) {
					try {
						long contentLengthFromRange =
								Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1;
						if (contentLength < 0) {
							// No Content-Length header. Fall back to the length
							// calculated here in this case.
							contentLength = contentLengthFromRange;
						} else if (contentLength != contentLengthFromRange) {
							// If there is a discrepancy between the Content-Length and Content-Range
							// headers, take the larger value.
							CnCLogger.Log.w("Inconsistent headers [" + contentLengthHeader + "] ["
									+ contentRangeHeader + "]");
							contentLength = Math.max(contentLength, contentLengthFromRange);
						}
					} catch (NumberFormatException e) {
						CnCLogger.Log.e("Unexpected Content-Range [" + contentRangeHeader + "]");
					}
				}
			}
			return contentLength;
		}

		/**
		 * Skips any bytes that need skipping. Else does nothing.
		 *
		 * @throws IOException If an error occurs skipping the necessary bytes.
		 */
		private void skipToPosition() throws IOException {
			if (currentPosition == targetPosition) {
				return;
			}
			// The shared buffer is taken out atomically, so skips on different instances never use
			// the same array at once. It is put back only after a skip completes, and a new
			// 4096-byte array is allocated when none is available.
			byte[] skipBuffer = scratchBuffer.getAndSet(null);
			if (skipBuffer == null) {
				skipBuffer = new byte[4096];
			}
			while (currentPosition != targetPosition) {
				int bytesToSkip = (int) Math.min(targetPosition - currentPosition, skipBuffer.length);
				int bytesSkipped = inputStream.read(skipBuffer, 0, bytesToSkip);
				// The interrupt flag is checked after every block, so a long skip can be
				// cancelled. It surfaces as an InterruptedIOException.
				if (Thread.interrupted()) {
					throw new InterruptedIOException();
				}
				if (bytesSkipped == -1) {
					throw new EOFException();
				}
				currentPosition += bytesSkipped;
			}
			scratchBuffer.set(skipBuffer);
		}

		/**
		 * Reads up to {@code length} bytes of data and stores them into {@code buffer}, starting at
		 * index {@code offset}.
		 * <p>
		 * This method blocks until at least one byte of data can be read, the end of the opened range is
		 * detected, or an exception is thrown.
		 *
		 * @param buffer The buffer into which the read data should be stored.
		 * @param offset The start offset into {@code buffer} at which data should be stored.
		 * @param readLength The maximum number of bytes to read.
		 * @return The number of bytes read, or -1 if the end of the opened
		 *     range has been reached.
		 * @throws IOException If an error occurs reading from the input.
		 */
		private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
			if (readLength == 0) {
				return 0;
			}
			int read = inputStream.read(buffer, offset, readLength);
			if (read == -1) {
				// With an unknown length (-1), any end of stream is accepted. With a known length,
				// a stream that ends early raises EOFException.
				if (contentLength != -1 && contentLength != bytesRead) {
					// The amount of data read does not match the length as determined by the
					// response headers, so the response was not fully consumed.
					throw new EOFException();
				}
				return -1;
			}
			bytesRead += read;
			return read;
		}

		/**
		 * Closes the current connection quietly, if there is one.
		 */
		private void closeConnection() {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					CnCLogger.Log.e("Unexpected error while disconnecting", e);
				}
				connection = null;
			}
		}

		// DataSource methods

		@Override
		public void addTransferListener(TransferListener transferListener) {}

		@Override
		public Uri getUri() {
			return connection == null ? null : Uri.parse(connection.getURL().toString());
		}

		@Override
		public long open(DataSpec dataSpec) throws HttpDataSourceException {
			this.dataSpec = dataSpec;
			this.bytesRead = 0;
			this.currentPosition = 0;
			try {
				connection = openConnection(dataSpec);
			} catch (IOException e) {
				throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e,
						dataSpec, HttpDataSourceException.TYPE_OPEN);
			}

			int responseCode;
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException e) {
				closeConnection();
				throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e,
						dataSpec, HttpDataSourceException.TYPE_OPEN);
			}

			// Check for a valid response code.
			if (responseCode < 200 || responseCode > 299) {
				Map<String, List<String>> headers = connection.getHeaderFields();
				closeConnection();
				throw new InvalidResponseException(responseCode, headers, dataSpec);
			}

			// If we requested a range starting from a non-zero position and received a 200 rather than a
			// 206, then the server does not support partial requests. We'll need to manually skip to the
			// requested position.
			targetPosition = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;

			// Determine the length of the data to be read, after skipping.
			if ((dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) == 0) {
				long length = resolveContentLength(connection);
				// With no requested length, the header length covers the whole body, including
				// bytes still to be skipped. A Content-Length of 5000 with targetPosition 1000
				// leaves 4000 to read. -1 means unknown.
				contentLength =
						dataSpec.length != -1 ? dataSpec.length
								: length != -1 ? length - targetPosition : -1;
			} else {
				// Gzip is enabled. If the server opts to use gzip then the content length in the response
				// will be that of the compressed data, which isn't what we want. Always use the dataSpec
				// length in this case.
				contentLength = dataSpec.length;
			}

			try {
				inputStream = connection.getInputStream();
			} catch (IOException e) {
				closeConnection();
				throw new HttpDataSourceException(e, dataSpec,
						HttpDataSourceException.TYPE_OPEN);
			}
			opened = true;

			return contentLength;
		}

		@Override
		public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
			try {
				skipToPosition();
				return readInternal(buffer, offset, readLength);
			} catch (IOException e) {
				throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
			}
		}

		@Override
		public void close() throws HttpDataSourceException {
			try {
				if (inputStream != null) {
					Util.maybeTerminateInputStream(connection, remainingBytes());
					try {
						inputStream.close();
					} catch (IOException e) {
						throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_CLOSE);
					}
				}
			} finally {
				inputStream = null;
				closeConnection();
				if (opened) {
					opened = false;
				}
			}
		}

		// Internal methods.

		/**
		 * Returns the number of bytes that remain to be read.
		 *
		 * @return The remaining length, or -1 if the length is unknown.
		 */
		final long remainingBytes() {
			return contentLength == -1 ? -1 : contentLength - bytesRead;
		}
	}
    
	private class NullRequestException extends Exception
	{
		NullRequestException(String message)
		{
			super(message);
		}
	}
	
	class PendingFetch
	{
		final String filePath;
		final Extractor[] extractors;

		public PendingFetch(String filePath, Extractor... extractors)
		{
			this.filePath = filePath;
			this.extractors = extractors;
		}
	}


	@Override
	public TrackOutput track(int id, int type) {
		// The extractor gives each track its format, which carries the DRM init data of the
		// stream. The first format hands that data to drmInitData; then extraction stops: fetch
		// catches UnsupportedTrackException as the normal end of reading.
		return new TrackOutput() {
			@Override
			public void format(Format format) {
				if (format.drmInitData != null) {
					drmInitData(toVirtuosoDrmInitData(format.drmInitData));
				}
				throw new UnsupportedTrackException();
			}

			@Override
			public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) {
				throw new UnsupportedTrackException();
			}

			@Override
			public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
				throw new UnsupportedTrackException();
			}

			@Override
			public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
				throw new UnsupportedTrackException();
			}
		};
	}

	private static VirtuosoDrmInitData toVirtuosoDrmInitData(DrmInitData drmInitData) {
		ArrayList<VirtuosoDrmInitData.SchemeInitData> schemeDatas = new ArrayList<>();
		for (int i = 0; i < drmInitData.schemeDataCount; i++) {
			DrmInitData.SchemeData schemeData = drmInitData.get(i);
			schemeDatas.add(new VirtuosoDrmInitData.SchemeInitData(schemeData.uuid, schemeData.mimeType, schemeData.data));
		}
		return new VirtuosoDrmInitData(schemeDatas);
	}

	private final class UnsupportedTrackException extends RuntimeException {}

	@Override
	public void endTracks() {}

	@Override
	public void seekMap(SeekMap seekMap) {}

	/**
	 * Requests and stores the offline key for the init data.
	 */
	public void drmInitData(IDrmInitData drmInitData) {
		handleDrmInitData(drmInitData);
	}

	/**
	 * Same as {@link #drmInitData(IDrmInitData)}.
	 */
	public void fetchKeysForInitData(IDrmInitData drmInitData) {
		handleDrmInitData(drmInitData);
	}
}
