package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Util;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages DRM sessions for offline playback. A single MediaDrm instance is used per DRM scheme,
 * and each codec gets its own session and MediaCrypto object. Offline keys are restored from the
 * license manager where possible; otherwise a reference-counted key fetcher retrieves them and
 * the keys are restored when the fetch completes. The manager refreshes the keys in response to
 * events on the session.
 */
@TargetApi(18)
@RequiresApi(18)
public class VirtuosoDrmSessionManager implements IVirtuosoDrmSessionManager, KeyFetcher.KeyResponseHandler {
	
	
	/**
	 * One fetcher per cache id, with the number of outstanding acquisitions.
	 */
	private static class FetcherRef {
		public AtomicInteger refCount = new AtomicInteger(0);
		public KeyFetcher fetcher;
	}
	
	private final UUID drmSchemeUuid;
	private int openSessionCount;
	private final Context context;
	private final ILicenseManager licenseManager;
	private final HashMap<String, String> optionalKeyRequestParameters;
	private final MediaDrm mediaDrm;
	private final Handler eventHandler;
	private final EventListener eventListener;
	private Looper playbackLooper = null;
	
	private final Map<String, KeySessionData> keySessionDataMap = new ConcurrentHashMap<String, KeySessionData>();
	/**
	 * Sessions for each cache id, keyed by their internal id.
	 */
	private final Map<String, Map<Integer, VirtuosoDrmSession>> sessionsByCacheId = new ConcurrentHashMap<String, Map<Integer, VirtuosoDrmSession>>();
	private final Map<String, FetcherRef> fetcherRefs = new ConcurrentHashMap<String, FetcherRef>();
	/**
	 * Cache ids with a fetch in flight. Ids are added in restoreOrFetchKeys and removed in
	 * onKeyResponse.
	 */
	private final ConcurrentHashSet<String> pendingFetches = new ConcurrentHashSet<String>();
	
	private KeyFetcher.SessionProvisioner sessionProvisioner;
	
	/**
	 * Callback for DRM session management.
	 */
	public static interface EventListener {
	
		void onDrmKeysLoaded();
		
		void onDrmSessionManagerError(Exception e);
		
	}
	
	/**
	 * Creates a new DRM session manager for the given asset.
	 * 
	 * @param context the context
	 * @param drmSchemeUuid the UUID of the content protection scheme.
	 * @param asset the Asset model.
	 * @param optionalKeyRequestParameters an optional map of parameters to pass as the
     *     HTTP request parameters for key requests.
	 * @param playbackLooper The looper of the media playback thread.
	 * @param eventHandler A handler to use when delivering events to {@code eventListener}.
	 * @param eventListener A listener of DRM session events
	 * @throws UnsupportedDrmException
	 */
	public VirtuosoDrmSessionManager(Context context, UUID drmSchemeUuid, IAsset asset,
		    HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler,
		    EventListener eventListener) throws UnsupportedDrmException {
		this(context, drmSchemeUuid, LicenseManager.buildWithAsset(context, asset),optionalKeyRequestParameters,playbackLooper,eventHandler,eventListener);
	}
	
		
	
	/**
	 * Creates a new DRM session manager for the given remote asset id.
	 * 
	 * @param context The current application context
	 * @param drmSchemeUuid the UUID of the content protection scheme.
	 * @param remoteAssetId the Remote Asset Id.
	 * @param optionalKeyRequestParameters an optional map of parameters to pass as the
     *     HTTP request parameters for key requests.
	 * @param playbackLooper The looper of the media playback thread.
	 * @param eventHandler A handler to use when delivering events to {@code eventListener}.
	 * @param eventListener A listener of DRM session events
	 * @throws UnsupportedDrmException
	 */
	public VirtuosoDrmSessionManager(Context context, UUID drmSchemeUuid, String remoteAssetId,
		    HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler,
		    EventListener eventListener) throws UnsupportedDrmException {
		this(context, drmSchemeUuid, LicenseManager.buildWithAssetId(context, remoteAssetId), optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
	}
	
	
	/**
	 * Creates an instance with the given license manager.
	 *
	 * @param context The current application context
	 * @param drmSchemeUuid The type of DRM scheme to be used.
	 * @param licenseManager ILicense Manager to handle license persistence and retrieval
	 * @param optionalKeyRequestParameters An optional map of parameters to pass as the
	 *     HTTP request parameters for key requests.
	 * @param playbackLooper The looper associated with the media playback thread.
	 * @param eventHandler A handler to use when delivering events to {@code eventListener}.
	 * @param eventListener A listener of events.
	 * @throws UnsupportedDrmException In the case that the drm scheme is unsupported
	 */
	private VirtuosoDrmSessionManager(Context context, UUID drmSchemeUuid, ILicenseManager licenseManager,
		    HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler,
		    EventListener eventListener) throws UnsupportedDrmException {
		this.drmSchemeUuid = drmSchemeUuid;
		this.optionalKeyRequestParameters = optionalKeyRequestParameters;
		this.licenseManager = licenseManager;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
		this.context = context;
		this.playbackLooper = playbackLooper;
		
		try {
			mediaDrm = new MediaDrm(drmSchemeUuid);
		} catch (UnsupportedSchemeException e) {
			// Code 1 marks an unsupported scheme, and code 2 marks any other failure creating
			// MediaDrm.
			throw new UnsupportedDrmException(1, e);
		} catch (Exception e) {
			throw new UnsupportedDrmException(2, e);
		}		
	}
	
	private synchronized void notifyDrmKeysLoaded(String cacheId) {
		if (eventHandler != null && eventListener != null) {
			eventHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	eventListener.onDrmKeysLoaded();
	            }
			});
		}
	}
	
	private KeyFetcher.RequestObject buildRequestObject(IDrmInitData initData) {
		final IDrmInitData.SchemeInitData schemeInitData = initData.get(drmSchemeUuid);
		if (schemeInitData != null && schemeInitData.data != null) {
			byte[] atomData;
			if (Util.SDK_INT < 21) {
          		// Prior to L the Widevine CDM required data to be extracted from the PSSH atom.
          		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
          			CnCLogger.Log.i("+++Android version<21, Reading pssh header");
          		}
          		atomData = PsshAtomUtil.parseSchemeSpecificData(schemeInitData.data, UUIDS.WIDEVINE_UUID);
          		// If the PSSH payload cannot be parsed, the raw init data is sent unchanged.
          		if (atomData == null) {
          			atomData = schemeInitData.data;
          		}
          	} else {
          		atomData = schemeInitData.data;
          	}
			
			return new KeyFetcher.RequestObject(atomData, schemeInitData.mimeType);
		} else {
			throw new IllegalStateException("Media does not support uuid: " + drmSchemeUuid);
		}
	}
	
	private String buildAtomDataBase64(IDrmInitData initData) {
		final KeyFetcher.RequestObject requestObject = buildRequestObject(initData);
		String atomString = null;
		if (requestObject != null) {
			atomString = Base64.encodeToString(requestObject.mAtomData, Base64.NO_WRAP);
		}	
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("Atom Data { " + new String(requestObject.mAtomData) + ", " + atomString);
		}
		return atomString;
	}
	
	private void handleExpiredSession(VirtuosoDrmSession session) throws Exception {
		// Expiry is acted on only in state 4, which restoreKeys sets. Any other state means a
		// restore or fetch is still running.
		if (session.getState() != 4) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d("Keys expired. Still loading keys");
			}
			return;
		}
		
		// Setting state 3 before fetching makes repeated expiry events during the fetch return
		// early.
		session.setState(3);
		
		final String cacheId = session.getId();
		final KeySessionData keySessionData = keySessionDataMap.get(cacheId);
		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
			CnCLogger.Log.d("Keys expired. Removing and requesting new for:" + cacheId);
		}
		// The stored license is removed so a later restoreOfflineKeys cannot read the expired key
		// from the license manager.
		licenseManager.removeKey(context, cacheId);
		final KeyFetcher fetcher =  acquireKeyFetcher(keySessionData.getId());
		fetcher.fetchKeysForInitData(keySessionData.getData());		
	}
	
	private synchronized void restoreOrFetchKeys(String cacheId, VirtuosoDrmSession session) throws Exception {
		// Attempt restore of offline keys
		if (pendingFetches.contains(cacheId)) {
			// if we need to wait on fetch, restore will be called upon fetch callback
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d("Skipping restore on license, awaiting fetch existing fetch");
			}
			return;
		}

		if (restoreOfflineKeys(cacheId, session)) {
			notifyDrmKeysLoaded(cacheId);
		} else {
			// need to fetch
			if (!pendingFetches.contains(cacheId)) {
				pendingFetches.add(cacheId);
				final KeySessionData keySessionData = keySessionDataMap.get(cacheId);
				final KeyFetcher fetcher =  acquireKeyFetcher(keySessionData.getId());
				// start async keyfetcher - callback will restore keys
				fetcher.fetchKeysForInitData(keySessionData.getData());
			}
		}  
	}
	
	private KeyFetcher.SessionProvisioner getSessionProvisioner() {
		if (sessionProvisioner == null) {
			sessionProvisioner = new KeyFetcher.SessionProvisioner(context, mediaDrm, this);
		}
		return sessionProvisioner;
	}
	
	/**
	 * Fetchers are shared per cache id with a reference count. Each acquire must be matched by one
	 * releaseKeyFetcher, which onKeyResponse performs, and the last release closes the fetcher.
	 */
	private KeyFetcher acquireKeyFetcher(String cacheId) throws Exception {
		KeyFetcher fetcher = null;
		synchronized (fetcherRefs) {
			FetcherRef ref = fetcherRefs.get(cacheId);
			if (ref != null) {
				ref.refCount.incrementAndGet();
				fetcher = ref.fetcher;
			} else {
				fetcher = new KeyFetcher(context, drmSchemeUuid, licenseManager, this, optionalKeyRequestParameters);
				ref = new FetcherRef();
				ref.refCount.incrementAndGet();
				ref.fetcher = fetcher;
				fetcherRefs.put(cacheId, ref);
			}
		}
		return fetcher;
	}
	
	private void releaseKeyFetcher(String cacheId) {
		synchronized (fetcherRefs) {
			FetcherRef ref = fetcherRefs.get(cacheId);
			if (ref != null) {
				// A release with no entry is ignored. Reaching zero closes the fetcher and drops
				// the entry.
				if (ref.refCount.decrementAndGet() == 0) {
					ref.fetcher.close();
					fetcherRefs.remove(cacheId);
				}
			}
		}
	}

	private boolean restoreKeysFromLicense(String cacheId,  VirtuosoDrmSession session, KeySetId keySetId) {
		final KeySessionData keySessionData = keySessionDataMap.get(cacheId);
		boolean success = false;
		
		if (keySetId != null) {
			try {
				session.restoreKeys(keySetId);
				keySessionData.setLoaded();
				keySessionData.copyProperties(session.queryKeyStatus());
				success = true;
			} catch (IllegalStateException ex) {			
				CnCLogger.Log.e("restoring keys caught " + ex.getClass().getSimpleName() + " with " + ex.getMessage() + " - will try to fetch", ex);
				keySessionData.resetLoaded();
				session.setState(0);
				return false;
			}
		}
		
		if (!success) {
			session.setState(3);
			return false;
		}
		
		if (keySessionData.shouldRenew()) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d("Should Attempt to Renew License");
			}
			session.setState(3);
			return false;
		} else {
			return true;
		}
	}
	
	private synchronized boolean restoreOfflineKeys(String cacheId, VirtuosoDrmSession session) {
		final KeySessionData keySessionData = keySessionDataMap.get(cacheId);
		boolean success = false;
		
		KeySetId keySetId = keySessionData.getOfflineKeySetId();
		// The cached key set id is used unless it is absent or shouldRenew() returns true. In
		// those cases the key stored by the license manager is read instead.
		if (keySetId == null || keySessionData.shouldRenew()) {
			final byte[] keydata = licenseManager.getKey(context, cacheId);
			if (keydata != null) {
				keySetId = KeySetId.from(keydata);
			}
		}
		
		if (keySetId != null) {
			try {
				session.restoreKeys(keySetId);
				keySessionData.setLoaded();
				keySessionData.copyProperties(session.queryKeyStatus());
				success = true;
			} catch (IllegalStateException ex) {			
				CnCLogger.Log.e("restoring keys caught " + ex.getClass().getSimpleName() + " with " + ex.getMessage() + " - will try to fetch", ex);
				// Load time is cleared so the stale restore is not counted. A false return leads
				// the caller to fetch.
				keySessionData.resetLoaded();
				session.setState(0);
				return false;
			}
		}
		
		if (!success) {
			session.setState(3);
			return false;
		}
		
		// A true shouldRenew() means the license needs renewal. State 3 and false make
		// restoreOrFetchKeys start a fetch.
		if (keySessionData.shouldRenew()) {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d("Should Attempt to Renew License");
			}
			session.setState(3);
			return false;
		} else {
			// Only a restore that needs no renewal caches the key set id for later sessions with
			// the same cache id.
			keySessionData.setOfflineKeySetId(keySetId);
			return true;
		}
	}

	/**
	 * Returns the open session with this MediaDrm session id, or null if none is open.
	 */
	VirtuosoDrmSession findSession(SessionId sessionId) {
		for (final Map<Integer, VirtuosoDrmSession> sessions : sessionsByCacheId.values()) {
			for (final VirtuosoDrmSession session : sessions.values()) {
				if (sessionId.equals(session.getInternalSessionId())) {
					return session;
				}
			}
		}
		return null;
	}

	private void notifyError(Exception e) {
		if (eventHandler != null && eventListener != null) {
			eventHandler.post(new Runnable() {
	            @Override
	            public void run() {
	            	eventListener.onDrmSessionManagerError(e);
	            }
			});
		}
	}
	//===========================
	// IVirtuosoDrmSessionManager
	//===========================
	
	@Override
	public UUID getSchemeUUID() {
		return drmSchemeUuid;
	}

	@Override
	public boolean canOpen(IDrmInitData drmInitData) {
		if (drmInitData.get(drmSchemeUuid) == null) {
			return false;
		}
        return MediaCrypto.isCryptoSchemeSupported(drmSchemeUuid);
	}

	@Override
	public IVirtuosoDrmSession<MediaCrypto> open(IDrmInitData drmInitData) {
		if (openSessionCount == 0 && mediaDrm == null) {		
			CnCLogger.Log.e("Trying to reuse session manager that has already been released.");
			return null;
		}
		
		openSessionCount++;
		// The cache id is the Base64 of the scheme init data. Before API 21 it is taken from the
		// PSSH payload instead. Opens with equal init data share key data, a fetcher and a stored
		// license. If the init data lacks this scheme, IllegalStateException propagates to the
		// caller.
		final String cacheId = buildAtomDataBase64(drmInitData);
		if (!keySessionDataMap.containsKey(cacheId)) {
			KeySessionData keySessionData = new KeySessionData(cacheId, drmInitData);
			keySessionDataMap.put(cacheId, keySessionData);
		}
		VirtuosoDrmSession session = null;
		try {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
				CnCLogger.Log.i("+++Creating MediaCrypto");
			}
			final SessionId sessionId = SessionId.from(mediaDrm.openSession());
			MediaCrypto mediaCrypto = new MediaCrypto(drmSchemeUuid, sessionId.asBytes());
			session = new VirtuosoDrmSession(cacheId, sessionId, mediaDrm, mediaCrypto, this);
			
			// With no playback looper, no handler is created, so MediaDrm events reach only the
			// session's own listener and never the manager.
			if (this.playbackLooper != null) {
				session.setLooper(this.playbackLooper);
			}
			
			Map<Integer, VirtuosoDrmSession> sessions = sessionsByCacheId.get(cacheId);
			if (sessions == null) {
				sessions = new ConcurrentHashMap<Integer, VirtuosoDrmSession>();
				sessionsByCacheId.put(cacheId, sessions);
			}
			
			// now find a slot in map
			boolean done = false;
			// Takes the smallest free slot, so ids are reused after close. For example, with 0 and
			// 2 taken, the new session gets 1.
			for (int i = 0; !done; i++) {
				if (!sessions.containsKey(i)) {
					session.setInternalId(i);
					sessions.put(i, session);
					done = true;
				}
			}
		
			// will set key to be restored or try to fetch new keys
			restoreOrFetchKeys(cacheId, session);
		} catch (NotProvisionedException ex) {
			// we need provisioning and preparing this key will also have to wait
			// intentionally not reported as an error in this case
			getSessionProvisioner().requestProvisioning();
			return session;
		} catch (Exception ex) {
			notifyError(ex);
		}
		
		return session;
	}

	
	@Override
	public void close(IVirtuosoDrmSession session) {
		final VirtuosoDrmSession drmSession = (VirtuosoDrmSession) session;
		final String cacheId = drmSession.getId();
		final int internalId = drmSession.getInternalId();
		
		// release the session
		drmSession.release();
		
		final Map<Integer, VirtuosoDrmSession> sessions = sessionsByCacheId.get(cacheId);
		if (sessions != null) {
			sessions.remove(internalId);
			// Key data is dropped with the last session of a cache id, so the next open builds new
			// KeySessionData.
			if (sessions.size() == 0) {
				// cleanup if not any more sessions
				sessionsByCacheId.remove(cacheId);	
				keySessionDataMap.remove(cacheId);
			}
		}
		
		openSessionCount--;

		// When the last open session closes, all fetchers, the provisioner, key data and the
		// shared MediaDrm are released, whatever their reference counts.
		if (openSessionCount <= 0) {		
			if (fetcherRefs.size() > 0) {
				// brute force clean up of any fetchers in case refs have not been cleaned in all cases
				for (FetcherRef ref : fetcherRefs.values()) {
					ref.fetcher.close();
				}
			}
			fetcherRefs.clear();
			
			if (sessionProvisioner != null) {
				sessionProvisioner.close();
				sessionProvisioner = null;
			}
			keySessionDataMap.clear();
			mediaDrm.release();
		}
	}
	
	//==========================
	// KeyResponseHandler
	//==========================
	
	@Override
	public synchronized void onKeyResponse(String cacheId, byte[] keydata, Exception ex, int responseCode) {
		if (ex != null) {
			for (final Map<Integer, VirtuosoDrmSession> sessions : sessionsByCacheId.values()) {
				for (final VirtuosoDrmSession session : sessions.values()) {
					session.setState(0);
				}
			}
			
			notifyError(ex);
		} else {
			final KeySetId keySetId = KeySetId.from(keydata);
			final KeySessionData keySessionData = keySessionDataMap.get(cacheId);
			if (keySessionData != null) {
				keySessionData.setOfflineKeySetId(keySetId);
			}
			final Map<Integer, VirtuosoDrmSession> sessions = sessionsByCacheId.get(cacheId);
			if (keySessionData != null && sessions != null && sessions.size() > 0) {
				for (VirtuosoDrmSession session : sessions.values()) {
					// License has been fetched, restore the keys into each session
					if (restoreKeysFromLicense(cacheId, session, keySetId)) {
						notifyDrmKeysLoaded(cacheId);
					} else {					
						// consider this a failure if restore failed
						CnCLogger.Log.w("Failed to restore keys after fetching");
						session.setState(0);
						notifyError(new Exception("Cannot restore keys. License renew failed."));
					}
				}	
			} else {
				CnCLogger.Log.w("Received keyfetcher response for missing cache id.");
			}
		}
		
		// Runs after both success and failure, so the fetcher reference is returned. Clearing the
		// pending mark lets a later key event start a new fetch.
		if (cacheId != null) {
			releaseKeyFetcher(cacheId);
			pendingFetches.remove(cacheId);
		}
	}

	@Override
	public void onProvisioned() {
		if (sessionProvisioner != null) {
			// The provisioner is dropped first so a later NotProvisionedException creates a fresh
			// one through getSessionProvisioner.
			sessionProvisioner.close();
			sessionProvisioner = null;
		}
		
		// iterate sessions that need to provision and attempt restore
		for (final String cacheId : sessionsByCacheId.keySet()) {
			for (final VirtuosoDrmSession session : sessionsByCacheId.get(cacheId).values()) {
				// Only sessions in state 2, set at creation, or state 3 are retried. Sessions in
				// state 0 are left alone.
				if (session.getState() == 3 || session.getState() == 2) {
					try {
						restoreOrFetchKeys(cacheId, session);
					} catch (Exception ex) {
						CnCLogger.Log.e("Could not fetch keys after provisioning", ex);
						session.setState(0);
					}
				}
			}
		}	
	}
	
	//==========================
	// MediaDrm / DRM Property
	//==========================
	
	/**
	 * See {@link MediaDrm#getPropertyString}.
	 */
	public final String getPropertyString(String key) {
	    return mediaDrm.getPropertyString(key);
	}

	/**
	 * See {@link MediaDrm#setPropertyString}.
	 */
	public final void setPropertyString(String key, String value) {
	    mediaDrm.setPropertyString(key, value);
	}

	/**
	 * See {@link MediaDrm#getPropertyByteArray}.
	 */
	public final byte[] getPropertyByteArray(String key) {
	    return mediaDrm.getPropertyByteArray(key);
	}

	/**
	 * See {@link MediaDrm#setPropertyByteArray}.
	 */
	public final void setPropertyByteArray(String key, byte[] value) {
	    mediaDrm.setPropertyByteArray(key, value);
	}
	
	// Internal classes

   	protected static class MediaDrmHandler extends Handler {

   		private final VirtuosoDrmSessionManager manager;
   		private final VirtuosoDrmSession session;
   		
		MediaDrmHandler(Looper looper, VirtuosoDrmSessionManager manager, VirtuosoDrmSession session) {
			super(looper);
			this.manager = manager;
			this.session = session;
			
		}
		
        /**
         * Handles the MediaDrm events forwarded by the session.
         */
        @Override
        public void handleMessage(Message msg) {
        	// Events arriving after every session has closed are dropped, because the shared
        	// MediaDrm has been released by then.
        	if (manager.openSessionCount == 0) {
        		return;
        	}
        	
        	try {
	    		if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
	        		CnCLogger.Log.d("MediaDrmHandler event:" + msg.what);
	        	}
        		switch (msg.what) {
	        		case MediaDrm.EVENT_PROVISION_REQUIRED:
	        			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
	    	        		CnCLogger.Log.d("MediaDrmHandler EVENT_PROVISION_REQUIRED");
	    	        	}
	        			session.setState(3);
	        			return;
	        			
	        		case MediaDrm.EVENT_KEY_REQUIRED:
	        			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
	    	        		CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_REQUIRED");
	    	        	}
	        			
	        			// restore the keys offline or start a new fetch
	        			manager.restoreOrFetchKeys(session.getId(), session);
	        			return;
	        			
	        		case MediaDrm.EVENT_KEY_EXPIRED:
	        			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
	    	        		CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_EXPIRED");
	    	        	}
	        			// Only EVENT_KEY_EXPIRED leaves the switch to reach the expiry handling
	        			// below. Every other event returns.
	        			break;
	        			
	        		default:
	        			return;
	        	}
        		
        	} catch (Exception ex) {
        		manager.notifyError(ex);
        		return;
        	}
        	
        	try {
        		manager.handleExpiredSession(session);
        	} catch (Exception ex) {
        		try {
    				CnCLogger.Log.e("Caught Exception from onExpiry()", ex);
    				// A failure in expiry handling is reported as KeysExpiredException. If
    				// reporting it throws, that second exception is reported instead.
    				manager.notifyError(new KeysExpiredException());
        		} catch (Exception other) {
	        		manager.notifyError(other);
        		}
        	} 	
        }
    }

}
