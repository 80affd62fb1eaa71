package com.briridor.virtuososdk.support.exoplayer215.drm;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.common.internal.interfaces.LicenseManagerFactory;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.common.utility.CommonSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Util;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.IVirtuosoDrmSession;
import com.briridor.virtuososdk.client.drm.IVirtuosoDrmSessionManager;
import com.briridor.virtuososdk.client.drm.KeySessionData;
import com.briridor.virtuososdk.client.drm.KeySetId;
import com.briridor.virtuososdk.client.drm.KeysExpiredException;
import com.briridor.virtuososdk.client.drm.SessionId;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A DRM session manager that uses {@link MediaDrm} to manage the DRM sessions.
 *
 * <p>
 * Offline keys are restored from the license manager when available; when they are missing, cannot be restored
 * or are due for renewal, new keys are fetched. Key fetchers are shared and reference counted per cache id.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@RequiresApi(18)
public class SupportDrmSessionManager implements IVirtuosoDrmSessionManager, KeyFetcher.KeyResponseHandler {

    /**
     * Interface definition for a callback to be notified of {@link SupportDrmSessionManager} events.
     */
    public interface EventListener {
        void onDrmKeysLoaded(); // called when keys have been loaded into a drm session.
        void onDrmSessionManagerError(Exception e);
    }

    /**
     * A key fetcher shared by all sessions of one cache id. refCount counts getKeyFetcher calls
     * not yet matched by releaseKeyFetcher.
     */
    private static class CountedKeyFetcher {
        public AtomicInteger refCount = new AtomicInteger(0);
        public KeyFetcher keyFetcher;
    }

    protected static class MediaDrmHandler extends Handler {

        private final SupportDrmSessionManager mSessionManager;
        private final SupportDrmSession mSession;

        MediaDrmHandler(Looper looper, SupportDrmSessionManager sessionManager, SupportDrmSession session) {
            super(looper);
            mSessionManager = sessionManager;
            mSession = session;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once every session is closed, late MediaDrm events are dropped instead of acting on
            // a manager whose MediaDrm may already be released.
            if(mSessionManager.mOpenCount==0)
                return;
            try {
                Logger.d("MediaDrmHandler event:" + msg.what);
                switch(msg.what) {
                    case MediaDrm.EVENT_PROVISION_REQUIRED:
                        Logger.d("MediaDrmHandler EVENT_PROVISION_REQUIRED");
                        mSession.setState(3);
                        break;
                    case MediaDrm.EVENT_KEY_REQUIRED:
                        Logger.d("MediaDrmHandler EVENT_KEY_REQUIRED");
                        mSessionManager.restoreOrFetch( mSession.getId(), mSession);
                        break;
                    case MediaDrm.EVENT_KEY_EXPIRED:
                        Logger.d("MediaDrmHandler EVENT_KEY_EXPIRED");
                        // Any failure while handling expiry reaches the listener as a
                        // KeysExpiredException, not as the original exception.
                        try {
                            mSessionManager.onExpired(mSession);
                        } catch (Exception e) {
                            Logger.e("Caught Exception from onExpiry()",e);
                            mSessionManager.onError(new KeysExpiredException());
                        }
                        break;
                }
            }
            catch(Exception e) {
                mSessionManager.onError(e);
            }
        }
    }

    private final MediaDrm mMediaDrm;
    private final Context mContext;
    private final Handler mEventHandler;
    private final Looper mLooper;
    private final EventListener mEventListener;	
    private final HashMap<String, String> mOptionalKeyRequestParameters;
    private boolean mAutoRelease = true;
    private ILicenseManager mLicenseManager;
    /**
     * Sessions opened and not yet closed. close triggers the automatic release when this reaches
     * zero.
     */
    private int mOpenCount;
    // map of cache ids to key session data
    private final Map<String, KeySessionData> mSessionDataMap = new ConcurrentHashMap<>();
    // map of all drm sessions open with this manager by cache id
    private final Map<String, Map<Integer,SupportDrmSession>> mSessionMap = new ConcurrentHashMap<>();
    // A map of cache ids to CountedKeyFetcher
    private final Map<String,CountedKeyFetcher> mKeyFetcherMap = new ConcurrentHashMap<>();
    private final UUID mUuid;
    private KeyFetcher.SessionProvisioner mSessionProvisioner;
    /**
     * Cache ids with a key fetch in progress. Added in restoreOrFetch and removed in
     * onKeyResponse, or in restoreOrFetch when the fetch cannot be started.
     */
    private final ConcurrentHashSet<String> mCurrentFetch = new ConcurrentHashSet<>();

    /**
     * Instantiates a new session manager.
     *
     * @param context                   The current Context
     * @param uuid                      The type of DRM scheme
     * @param asset                     The asset for the current session
     * @param optionalKeyRequestParameters optional key request parameters
     * @param playbackLooper            The looper associated with the media playback thread.
     * @param eventHandler              A handler to use when delivering events to listener. May be null if
     *                                  delivery of events is not required.
     * @param eventListener             A listener of events. May be null if delivery of events is not required.
     * @throws UnsupportedDrmException The crypto scheme is not supported
     */
    public SupportDrmSessionManager(Context context, UUID uuid, IAsset asset, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        this(context, uuid, optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
        LicenseManagerFactory factory = CommonUtil.getLicenseManagerFactory();
        // A license manager factory must be registered before either public constructor is used.
        if (factory == null)
            throw new IllegalStateException("License manager factory not registered");
        mLicenseManager = factory.buildWithAsset(context, asset);
    }

    /**
     * Instantiates a new session manager with a remote asset id. Use this constructor when the caller doesn't have access to an IAsset object
     * but still wants playback to be managed by the SupportDrmSessionManager.
     *
     * @param context                   The current Context
     * @param uuid                      The type of DRM scheme
     * @param remoteAssetId             The id of the remote asset for the current session.
     * @param optionalKeyRequestParameters optional key request parameters
     * @param playbackLooper            The looper associated with the media playback thread.
     * @param eventHandler              A handler to use when delivering events to listener. May be null if
     *                                  delivery of events is not required.
     * @param eventListener             A listener of events. May be null if delivery of events is not required.
     * @throws UnsupportedDrmException The crypto scheme is not supported
     */
    public SupportDrmSessionManager(Context context, UUID uuid, String remoteAssetId, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        this(context, uuid, optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
        LicenseManagerFactory factory = CommonUtil.getLicenseManagerFactory();
        if (factory == null)
            throw new IllegalStateException("License manager factory not registered");
        mLicenseManager = factory.buildWithAssetId(context, remoteAssetId);
    }

    /**
     * MediaDrm creation failures map to code 1 for an unsupported scheme and code 2 for anything
     * else. The public constructors set the license manager after this returns.
     */
    private SupportDrmSessionManager(Context context, UUID uuid, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        mUuid = uuid;
        mOptionalKeyRequestParameters = optionalKeyRequestParameters;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
        mContext = context;

        mLooper = playbackLooper;

        try {
            mMediaDrm = new MediaDrm(mUuid);
            CommonUtil.addMediaDrmProperties(mMediaDrm);
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(1, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(2, e);
        }
    }

    @Override
    public UUID getSchemeUUID() {
        return mUuid;
    }

    @Override
    public boolean canOpen(IDrmInitData initData) {
        VirtuosoDrmInitData drmInitData = (VirtuosoDrmInitData) initData;
        VirtuosoDrmInitData.SchemeInitData s = null;
        // With exactly one scheme data entry, it is used without checking its uuid. With zero or
        // several entries, the first one matching mUuid is taken.
        if(drmInitData.schemeDataCount != 1) {
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(mUuid)) {
                    s = drmInitData.get(i);
                    break;
                }
            }
        }
        else
        {
            s = drmInitData.get(0);
        }
        if (s == null) {
            Logger.d("Media does not support uuid: " + mUuid);
            return false;
        }
        // Matching init data is not enough; the device must also support the scheme.
        return MediaCrypto.isCryptoSchemeSupported(mUuid);
    }

    @Override
    public IVirtuosoDrmSession<MediaCrypto> open(IDrmInitData initData) {
        VirtuosoDrmInitData drmInitData = (VirtuosoDrmInitData) initData;
        if(mOpenCount==0 && mMediaDrm == null) {
            Logger.e("Trying to reuse session manager that has already been released.");
            return null;
        }
        mOpenCount++;
        // The cache id is computed outside the try block, so an IllegalStateException from
        // requestObject reaches the caller of open rather than onError. This happens after
        // mOpenCount has been incremented.
        String cacheId = cacheId(drmInitData);
        if(!mSessionDataMap.containsKey(cacheId))
        {
            // create a new data object associated with the licence or keys
            KeySessionData ksd = new KeySessionData(cacheId, drmInitData);
            mSessionDataMap.put(cacheId,ksd);
        }
        SupportDrmSession drmSession = null;
        try
        {
            Logger.i("+++Creating MediaCrypto");
            SessionId sessionId;
            // If we are not setting security level then we open session as normal.
            CommonSettings settings = CommonUtil.getCommonSettings();
            int securityLevel = (settings != null) ? settings.getDrmSecurityLevel() : -1;
            // A configured level, anything other than -1, is applied only on API 28 and above.
            // Otherwise the session opens at the default level.
            if (securityLevel != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sessionId = SessionId.from(mMediaDrm.openSession(securityLevel));
            } else {
                sessionId = SessionId.from(mMediaDrm.openSession());
            }
            // MediaCrypto is bound to the same session id, so decoding uses this session's keys.
            MediaCrypto mediaCrypto = new MediaCrypto(mUuid, sessionId.asBytes());
            drmSession = new SupportDrmSession(cacheId, sessionId, mMediaDrm, mediaCrypto, this);
            if (mLooper != null)
                drmSession.setLooper(mLooper);

            // add to our session map under the first free internal id
            Map<Integer,SupportDrmSession> sessionKeyMap = mSessionMap.get(cacheId);
            if(sessionKeyMap==null)
            {
                sessionKeyMap = new ConcurrentHashMap<>();
                mSessionMap.put(cacheId,sessionKeyMap);
            }
            // Picks the lowest unused internal id. With 0 and 2 taken, the new session gets 1, so
            // ids freed in close are reused.
            boolean added = false;
            int i = 0;
            while(!added)
            {
                if(!sessionKeyMap.containsKey(i))
                {
                    drmSession.setInternalId(i);
                    sessionKeyMap.put(i,drmSession);
                    added = true;
                }
                ++i;
            }

            // get keys if required and load them
            restoreOrFetch(cacheId, drmSession);
        } catch (NotProvisionedException e) {
            // onProvisioned later retries key loading for registered sessions in state 2 or 3.
            getSessionProvisioner().provision();
        } catch (Exception e) {
            onError(e);
        }
        if (drmSession == null)
            mOpenCount--;
        return drmSession;
    }

    @Override
    public void close(IVirtuosoDrmSession session) {
        SupportDrmSession drmSession = (SupportDrmSession) session;
        String cacheId = drmSession.getId();
        int internalId = drmSession.getInternalId();
        drmSession.release();
        Map<Integer,SupportDrmSession> sessionMap = mSessionMap.get(cacheId);
        if (sessionMap != null) {
            sessionMap.remove(internalId);
            // Key data for a cache id is dropped only when its last session closes. A later open
            // then creates fresh KeySessionData.
            if (sessionMap.size() == 0) {
                mSessionMap.remove(cacheId);
                // also clear the data map
                mSessionDataMap.remove(cacheId);
            }
        }
        mOpenCount--;
        // if autorelease is set and no active mediaCrypto objects are open then release this object so we don't hold the mediaDrm
        if(mOpenCount<=0 && mAutoRelease)
        {
            release();
        }
    }

    public final void release() {
        // Sessions still open are released here and their map entries cleared.
        if(mOpenCount>0)
        {
            Logger.e("DRM Session manager closed with active sessions still open");
            if(mSessionMap.size()>0) {
                for (String key : mSessionMap.keySet()) {
                    Map<Integer, SupportDrmSession> sessions = mSessionMap.get(key);
                    for (SupportDrmSession session : sessions.values())
                        session.release();
                }
                mSessionMap.clear();
            }
        }
        // Fetchers are closed whatever their reference counts are.
        if(mKeyFetcherMap.size()>0) {
            for (CountedKeyFetcher countedFetcher : mKeyFetcherMap.values())
                countedFetcher.keyFetcher.close();
        }
        mKeyFetcherMap.clear();
        if(mSessionProvisioner!=null) {
            mSessionProvisioner.close();
            mSessionProvisioner = null;
        }
        mSessionDataMap.clear();
        // MediaDrm is released last, after the sessions, fetchers and provisioner that use it.
        mMediaDrm.release();
    }

    public void setAutoRelease(boolean autoRelease) {
        mAutoRelease = autoRelease;
    }

    /**
     * Synchronized with restoreOrFetch and restoreKeys, so a response never interleaves with a
     * restore on this manager. On error, every session of every cache id is set to state 1, not
     * only those of cache_id.
     */
    public synchronized void onKeyResponse(String cache_id, byte[] key, IEngVirtuosoFileSegment segment, Exception error, int errorType) {
        if(error!=null)
        {
            // assume offline keys couldn't be restored. Update states
            for(Map<Integer, SupportDrmSession> sessionMap : mSessionMap.values()) {
                for(SupportDrmSession session : sessionMap.values())
                    session.setState(1);
            }
            onError(error);
        }
        else {
            // store this data with the key data
            KeySetId updatedKeySetId = KeySetId.from(key);
            KeySessionData ksd = mSessionDataMap.get(cache_id);
            if(ksd!=null)
                ksd.setOfflineKeySetId(updatedKeySetId);

            Map<Integer, SupportDrmSession> sessionMap = mSessionMap.get(cache_id);
            if(ksd!=null && sessionMap!=null && sessionMap.size()>0) {
                for(SupportDrmSession session : sessionMap.values()) {
                    // keys have been returned - apply the offline license to each session
                    boolean restored = restoreKeys(cache_id, session, updatedKeySetId);
                    if (restored) {
                        // The listener is notified once for each session restored.
                        onKeysLoaded(cache_id);
                    } else {
                        Logger.w("Failed to restore keys after fetching");
                        session.setState(1);
                        onError(new Exception("Cannot restore keys. License renew failed."));
                    }
                }
            }
            else
                Logger.w("Received keyfetcher response for missing cache id.");
        }
        // The fetcher reference is released and the in-flight mark is cleared on both success and
        // error, so a later restoreOrFetch for this cache id can start a new fetch.
        if(cache_id!=null) {
            releaseKeyFetcher(cache_id);
            mCurrentFetch.remove(cache_id);
        }
    }

    /**
     * The provisioner is closed and cleared first, so a later need builds a new one through
     * getSessionProvisioner.
     */
    public void onProvisioned() {
        if(mSessionProvisioner!=null) {
            mSessionProvisioner.close();
            mSessionProvisioner = null;
        }
        Set<String> cacheIds = mSessionMap.keySet();
        for(String cacheId : cacheIds) {
            Map<Integer, SupportDrmSession> sessionMap = mSessionMap.get(cacheId);
            for(SupportDrmSession session : sessionMap.values()) {
                // Only sessions in states 3 and 2 are retried; sessions in other states are left
                // as they are.
                if (session.getState() == 3 || session.getState() == 2) {
                    try {
                        restoreOrFetch(cacheId, session);
                    } catch (Exception e) {
                        Logger.e("Could not fetch keys after provisioning", e);
                        session.setState(1);
                    }
                }
            }
        }
    }

    private synchronized void onKeysLoaded(final String cacheId) {
        if(mEventHandler != null && mEventListener != null) {
            mEventHandler.post(mEventListener::onDrmKeysLoaded);
        }
    }

    private KeyFetcher.RequestObject requestObject(VirtuosoDrmInitData drmInitData) {
        VirtuosoDrmInitData.SchemeInitData s = null;
        if(drmInitData.schemeDataCount != 1) {
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(mUuid)) {
                    s = drmInitData.get(i);
                    break;
                }
            }
        }
        else
            s = drmInitData.get(0);
        // A missing entry or missing data throws, so canOpen returning true does not guarantee
        // this succeeds.
        if (s == null || s.data == null) {
            throw new IllegalStateException("Media does not support uuid: " + mUuid);
        }
        byte[] data = s.data;
        // pre Lollipop devices need the scheme specific data parsed out of the PSSH atom
        if(Util.SDK_INT<21) {
            Logger.i("+++Android version<21, Reading pssh header");
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(s.data, UUIDS.WIDEVINE_UUID);
            // fall back to the raw data if no scheme specific data could be parsed
            if (psshData != null)
                data = psshData;
        }
        return new KeyFetcher.RequestObject(data, s.mimeType);
    }

    private String cacheId(VirtuosoDrmInitData drmInitData) {
        KeyFetcher.RequestObject request = requestObject( drmInitData);
        String id = null;
        if ( request != null ) {
            // NO_WRAP keeps the id on one line, so it works as a key here and in the license
            // manager. For example, 3 bytes of atom data give 4 characters.
            id = Base64.encodeToString(request.mAtomData, Base64.NO_WRAP);
        }
        Logger.d("Atom Data { " + new String( request.mAtomData ) + ", " + id );
        return id;
    }

    /**
     * Only a session in state 4 triggers a refetch. Any other state means a load is already under
     * way, so the expiry event is ignored.
     */
    private void onExpired(SupportDrmSession session) throws Exception {
        // Keys have expired. If we are waiting for new keys then we ignore this. If we are playing then we
        // need to ensure we are in a session that needs keys and fetch new ones.
        if(session.getState() != 4) {
            Logger.d("Keys expired. Still loading keys");
            return;
        }
        session.setState(3);
        String cacheId = session.getId();
        KeySessionData ksd = mSessionDataMap.get(cacheId);
        Logger.d("Keys expired. Removing and requesting new for:" + cacheId);
        // The stored key is removed before the new fetch starts, so a restore that runs meanwhile
        // cannot load the expired key set again.
        mLicenseManager.removeKey(mContext, cacheId);
        getKeyFetcher(ksd.getId(), session.getSessionId()).fetchKeysForInitData(ksd.getData());
    }

    private synchronized void restoreOrFetch(String cacheId, SupportDrmSession session) throws Exception {
        // At most one fetch runs per cache id. Sessions opened for the same id while it runs are
        // skipped here, and get their keys when onKeyResponse restores into every session of that
        // id.
        if(mCurrentFetch.contains(cacheId)) {
            Logger.d("Skipping restore on license, awaiting fetch existing fetch");
            return;
        }
        boolean restored = restoreKeys(cacheId, session);
        if(restored)
            onKeysLoaded(cacheId);
        else
        {
            if(!mCurrentFetch.contains(cacheId))
            {
                mCurrentFetch.add(cacheId);
                KeySessionData ksd = mSessionDataMap.get(cacheId);
                // The fetcher is built with the requesting session's id. Later requests for the
                // same cache id reuse it.
                KeyFetcher keyFetcher = null;
                try {
                    keyFetcher = getKeyFetcher(ksd.getId(), session.getSessionId());
                    keyFetcher.fetchKeysForInitData(ksd.getData());
                } catch (Exception e) {
                    if (keyFetcher != null)
                        releaseKeyFetcher(cacheId);
                    mCurrentFetch.remove(cacheId);
                    throw e;
                }
            }
        }
    }

    private KeyFetcher.SessionProvisioner getSessionProvisioner() {
        if(mSessionProvisioner==null)
            mSessionProvisioner = new KeyFetcher.SessionProvisioner(mContext, mMediaDrm, this);
        return mSessionProvisioner;
    }

    /**
     * Synchronized on the map so that lookup, create, put and the count increment happen as one
     * step with respect to releaseKeyFetcher. Every call must be matched by a releaseKeyFetcher.
     */
    private KeyFetcher getKeyFetcher(String cacheId, byte[] sessionId) throws Exception {
        synchronized (mKeyFetcherMap) {
            KeyFetcher keyFetcher;
            CountedKeyFetcher countedKeyFetcher = mKeyFetcherMap.get(cacheId);
            if (countedKeyFetcher != null) {
                countedKeyFetcher.refCount.incrementAndGet();
                keyFetcher = countedKeyFetcher.keyFetcher;
            } else {
                keyFetcher = new KeyFetcher(mContext, mUuid, mLicenseManager, this, mOptionalKeyRequestParameters, mMediaDrm, sessionId);
                countedKeyFetcher = new CountedKeyFetcher();
                countedKeyFetcher.refCount.incrementAndGet();
                countedKeyFetcher.keyFetcher = keyFetcher;
                mKeyFetcherMap.put(cacheId, countedKeyFetcher);
            }
            return keyFetcher;
        }
    }

    private void releaseKeyFetcher(String cacheId) {
        synchronized (mKeyFetcherMap) {
            CountedKeyFetcher countedKeyFetcher = mKeyFetcherMap.get(cacheId);
            if(countedKeyFetcher!=null) {
                // Closes and removes the fetcher only when the last reference goes. Two
                // getKeyFetcher calls for one id need two releases.
                if(countedKeyFetcher.refCount.decrementAndGet() == 0) {
                    countedKeyFetcher.keyFetcher.close();
                    mKeyFetcherMap.remove(cacheId);
                }
            }
        }
    }

    /**
     * Restores from a given key set id. Unlike the two-argument form, it never stores the id in
     * the key data; onKeyResponse does that before calling.
     */
    private boolean restoreKeys(String cacheId, SupportDrmSession drmSession, KeySetId offlineKey) {
        KeySessionData ksd = mSessionDataMap.get(cacheId);
        if(offlineKey!=null) {
            try {
                // If we are passed an offline keyset Id then use that to restore with
                drmSession.restoreKeys(offlineKey);

                // Loaded state and key status are set only after the restore succeeded, so
                // shouldRenew below judges the fresh status.
                ksd.setLoaded();
                ksd.copyProperties(drmSession.queryKeyStatus());
            }
            catch (IllegalStateException e) {
                Logger.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
                ksd.resetLoaded();
                drmSession.setState(1);
                return false;
            }

            // The keys stay loaded in the session, but false is returned so that a fetch for fresh
            // keys follows.
            if (ksd.shouldRenew()) {
                Logger.d("Should Attempt to Renew License");
                drmSession.setState(3);
                return false;
            } else {
                return true;
            }

        }
        // With no key set id available, the session goes to state 3 and false is returned.
        drmSession.setState(3);
        return false;
    }	

    private synchronized boolean restoreKeys(String cacheId, SupportDrmSession drmSession) {
        KeySessionData ksd = mSessionDataMap.get(cacheId);

        KeySetId offlineLicenseKeySetId = ksd.getOfflineKeySetId();

        // fetch the offline keyset Id if this is needed - either we have no key and need to kick off a fetch or
        // we need to check whether this keyset Id needs refreshing.
        if(offlineLicenseKeySetId==null || ksd.shouldRenew())
        {
            byte[] keysetBytes = mLicenseManager.getKey(mContext, cacheId);
            if(keysetBytes != null)
                offlineLicenseKeySetId = KeySetId.from(keysetBytes);
        }

        // restore the stored keys into the session; on failure or when renewal is due the session state
        // is updated so that a key fetch follows.
        if(offlineLicenseKeySetId != null) {
            try {
                drmSession.restoreKeys(offlineLicenseKeySetId);

                ksd.setLoaded();
                ksd.copyProperties(drmSession.queryKeyStatus());
            }
            catch (IllegalStateException e) {
                Logger.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
                ksd.resetLoaded();
                drmSession.setState(1);
                return false;
            }

            if (ksd.shouldRenew()) {
                Logger.d("Should Attempt to Renew License");
                drmSession.setState(3);
                return false;
            } else {
                // The id is cached only after a successful restore that needs no renewal, so the
                // next restore skips the license manager.
                ksd.setOfflineKeySetId(offlineLicenseKeySetId);
                return true;
            }

        }
        drmSession.setState(3);
        return false;
    }

    /**
     * Errors go through the event handler. Without both a handler and a listener they are not
     * delivered anywhere.
     */
    private void onError(Exception e) {
        if(mEventHandler != null && mEventListener != null) {
            mEventHandler.post(() -> mEventListener.onDrmSessionManagerError(e));
        }
    }

    public final String getPropertyString(String propertyName) {
        return mMediaDrm.getPropertyString(propertyName);
    }

    public final void setPropertyString(String propertyName, String value) {
        mMediaDrm.setPropertyString(propertyName, value);
    }

    public final byte[] getPropertyByteArray(String propertyName) {
        return mMediaDrm.getPropertyByteArray(propertyName);
    }

    public final void setPropertyByteArray(String propertyName, byte[] value) {
        mMediaDrm.setPropertyByteArray(propertyName, value);
    }
}
