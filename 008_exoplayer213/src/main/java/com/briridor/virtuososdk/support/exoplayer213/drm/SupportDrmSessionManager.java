/*
 * Opens MediaDrm sessions, each paired with a MediaCrypto, for protected playback and loads their
 * keys. Sessions are grouped under a cache id, which is the Base64 text of their scheme init data.
 * A session first tries to restore an offline key set stored by the license manager; failing that,
 * a reference-counted KeyFetcher for its cache id fetches new keys. The fetch result comes back
 * through onKeyResponse, which restores the fetched key set into every session of that cache id.
 * MediaDrm events arriving through MediaDrmHandler lead back into restoreOrFetch or onExpired, and
 * mOpenCount triggers release once the last session closes. Loaded keys and errors are posted to
 * the EventListener on the event handler.
 */
package com.briridor.virtuososdk.support.exoplayer213.drm;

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

import com.briridor.exoplayer.com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.briridor.exoplayer.com.google.android.exoplayer2.util.Util;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.KeySessionData;
import com.briridor.virtuososdk.client.drm.KeySetId;
import com.briridor.virtuososdk.client.drm.KeysExpiredException;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.SessionId;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of the support media drm session manager
 */
@TargetApi(18)
@RequiresApi(18)
public class SupportDrmSessionManager implements IVirtuosoDrmSessionManager, KeyFetcher.KeyResponseHandler {

    /**
     * Pairs a KeyFetcher with the number of outstanding getKeyFetcher calls for one cache id, so
     * the fetcher is closed only when every caller has released it.
     */
    private static class CountedKeyFetcher {
        public AtomicInteger refCount = new AtomicInteger(0);
        public KeyFetcher keyFetcher;
    }

    /**
     * Receives key-loaded and error notifications, always invoked through a post on the manager's
     * event Handler rather than on the calling thread.
     */
    public interface EventListener {
        void onDrmKeysLoaded();

        void onDrmSessionManagerError(Exception e);
    }

    /**
     * Runs MediaDrm event messages for one session on the given looper, with msg.what holding the
     * MediaDrm event code, and feeds them back into the manager.
     */
    protected static class MediaDrmHandler extends Handler {
        private final SupportDrmSessionManager mSessionManager;
        private final SupportDrmSession mSession;

        MediaDrmHandler(Looper looper, SupportDrmSessionManager sessionManager, SupportDrmSession session) {
            super(looper);
            mSessionManager = sessionManager;
            mSession = session;
        }

        /**
         * Events are ignored once the manager has no open sessions, because closing the last
         * session may already have released the MediaDrm. Any exception thrown while handling an
         * event is reported through onError instead of escaping the handler.
         */
        @Override
        public void handleMessage(Message msg) {
            if (mSessionManager.mOpenCount == 0) {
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
                        // Marks the session with state 3, the same value restoreKeys sets when
                        // keys must be fetched, so onProvisioned later retries it.
                        mSession.setState(3);
                        break;
                    case MediaDrm.EVENT_KEY_REQUIRED:
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_REQUIRED");
                        }
                        // Goes through restoreOrFetch so that a key request from one of several
                        // sessions sharing a cache id does not start a second fetch.
                        mSessionManager.restoreOrFetch(mSession.getId(), mSession);
                        break;
                    case MediaDrm.EVENT_KEY_EXPIRED:
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_EXPIRED");
                        }
                        try {
                            mSessionManager.onExpired(mSession);
                        } catch (Exception e) {
                            CnCLogger.Log.e("Caught Exception from onExpiry()", e);
                            // The listener receives a KeysExpiredException rather than the
                            // exception that onExpired threw.
                            mSessionManager.onError(new KeysExpiredException());
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                mSessionManager.onError(e);
            }
        }
    }

    /**
     * Handler on which listener callbacks are posted; when it or the listener is null, no
     * notifications are sent.
     */
    private final Handler mEventHandler;
    private final Looper mLooper;
    private final EventListener mEventListener;
    private final Context mContext;
    /**
     * When true, closing the last open session releases the whole manager, including the MediaDrm.
     */
    private boolean mAutoRelease = true;

    /**
     * One MediaDrm instance is shared by all sessions; it is created in the constructor and
     * released only in release().
     */
    private final MediaDrm mMediaDrm;
    /**
     * Key state per cache id: init data, offline key set id and loaded/renewal flags. Created in
     * open and removed when the last session for that cache id closes.
     */
    private final Map<String, KeySessionData> mSessionDataMap = new ConcurrentHashMap<>();
    /**
     * Sessions keyed by cache id, then by the internal id open assigns, so several sessions can
     * share one key set.
     */
    private final Map<String, Map<Integer, SupportDrmSession>> mSessionMap = new ConcurrentHashMap<>(); //supports multiple simultaneous crypto sessions on single key exchange
    private final Map<String, CountedKeyFetcher> mKeyFetcherMap = new ConcurrentHashMap<>(); //ref counted key fetchers per cache id
    private final ILicenseManager mLicenseManager;
    private final UUID mUuid;
    private final HashMap<String, String> mOptionalKeyRequestParameters;
    /**
     * Number of sessions returned by open and not yet closed; open undoes its increment when it
     * returns null.
     */
    private int mOpenCount;
    /**
     * Cache ids whose fetch is in flight; set in restoreOrFetch and cleared in onKeyResponse or
     * when starting the fetch fails.
     */
    private final ConcurrentHashSet<String> mCurrentFetch = new ConcurrentHashSet<>();

    /**
     * Created lazily by getSessionProvisioner when a session cannot open because the device is not
     * provisioned; closed in onProvisioned or release.
     */
    private KeyFetcher.SessionProvisioner mSessionProvisioner;

    /**
     * Class constructor
     * @throws UnsupportedDrmException
     */
    public SupportDrmSessionManager(Context context, UUID uuid, IAsset asset, HashMap<String, String> optionalKeyRequestParameters,
                          Looper playbackLooper, Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        this(context, uuid, LicenseManager.buildWithAsset(context, asset), optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
    }

    /**
     * Class constructor
     * @throws UnsupportedDrmException
     */
    public SupportDrmSessionManager(Context context, UUID uuid, String remoteAssetId, HashMap<String, String> optionalKeyRequestParameters,
                                    Looper playbackLooper, Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        this(context, uuid, LicenseManager.buildWithAssetId(context, remoteAssetId), optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
    }

    /**
     * The MediaDrm is created here, so an unsupported scheme fails at construction. An
     * UnsupportedSchemeException is wrapped with code 1 and any other failure with code 2.
     */
    private SupportDrmSessionManager(Context context, UUID uuid, ILicenseManager licenseManager, HashMap<String, String> optionalKeyRequestParameters,
                                    Looper playbackLooper, Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        mUuid = uuid;
        mOptionalKeyRequestParameters = optionalKeyRequestParameters;
        mLicenseManager = licenseManager;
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

    /**
     * Returns the DRM scheme UUID given to the constructor.
     */
    @Override
    public UUID getSchemeUUID() {
        return mUuid;
    }

    /**
     * With exactly one scheme data entry, that entry is used without checking its UUID; otherwise
     * the first entry matching mUuid is chosen. With zero entries the loop never runs and the
     * result is false. For example, two entries where only the second matches mUuid select the
     * second, and the result then depends on MediaCrypto supporting the scheme.
     */
    @Override
    public boolean canOpen(VirtuosoDrmInitData drmInitData) {
        VirtuosoDrmInitData.SchemeInitData s = null;
        if (drmInitData.schemeDataCount != 1) {
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(mUuid)) {
                    s = drmInitData.get(i);
                    break;
                }
            }
        }else { //only 1 scheme data so just check it
            s = drmInitData.get(0);
        }
        if (s == null) {
            CnCLogger.Log.d("Media does not support uuid: " + mUuid);
            return false;
        }
        return MediaCrypto.isCryptoSchemeSupported(mUuid);
    }

    /**
     * Each call opens a fresh MediaDrm session, even when a session for the same cache id is
     * already open, and registers it under that cache id before loading keys. A
     * NotProvisionedException from openSession leaves drmSession null, so provisioning starts, the
     * open count is undone and null is returned. Failures after the session exists are reported
     * through onError, but the session is still returned and counted.
     */
    @Override
    public IVirtuosoDrmSession<MediaCrypto> open(VirtuosoDrmInitData drmInitData) {
        if(mOpenCount == 0 && mMediaDrm == null){
            CnCLogger.Log.e("Trying to reuse session manager that has already been released.");
            return null;
        }
        mOpenCount++;
        SupportDrmSession drmSession = null;
        String cacheId = cacheId(drmInitData);
        if (!mSessionDataMap.containsKey(cacheId)) {
            KeySessionData ksd = new KeySessionData(cacheId, drmInitData);
            mSessionDataMap.put(cacheId, ksd);
        }
        try {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("+++Creating MediaCrypto");
            }
            SessionId sessionId;
            // A configured security level is passed to openSession only on API 28 and later, where
            // MediaDrm accepts that argument; a value of -1 means none is configured.
            int securityLevel = CommonUtil.getDIAssetHelper().getSettings().getDrmSecurityLevel();
            if(securityLevel != -1 && Build.VERSION.SDK_INT >= 28){
                sessionId = SessionId.from(mMediaDrm.openSession(securityLevel));
            }else {
                sessionId = SessionId.from(mMediaDrm.openSession());
            }
            MediaCrypto mediaCrypto = new MediaCrypto(mUuid, sessionId.asBytes());
            drmSession = new SupportDrmSession(cacheId, sessionId, mMediaDrm, mediaCrypto, this);
            if(mLooper != null){
                drmSession.setLooper(mLooper);
            }

            Map<Integer, SupportDrmSession> sessionKeyMap = mSessionMap.get(cacheId);
            if (sessionKeyMap == null) {
                sessionKeyMap = new ConcurrentHashMap<>();
                mSessionMap.put(cacheId, sessionKeyMap);
            }
            //use the lowest unused key, using keys.size() doesn't work if something is removed in wrong order
            boolean added = false;
            // Example: sessions 0, 1 and 2 are open and 1 is closed, leaving keys {0, 2}. Using
            // size() would give 2 and overwrite a live session, while this loop picks 1.
            for (int i = 0; !added; i++) {
                if (!sessionKeyMap.containsKey(i)) {
                    drmSession.setInternalId(i);
                    sessionKeyMap.put(i, drmSession);
                    added = true;
                }
            }

            // Runs after the session is registered in mSessionMap, so an onKeyResponse for this
            // cache id also restores keys into this session.
            restoreOrFetch(cacheId, drmSession);

        } catch (NotProvisionedException e) {
            /* Device must be provisioned */
            getSessionProvisioner().provision();
        } catch (Exception e) {
            onError(e);
        }
        if (drmSession == null)
            mOpenCount--;
        return drmSession;
    }

    /**
     * Key data for a cache id is dropped only when its last session closes, so a later open with
     * the same init data starts again from the license manager's stored key.
     */
    @Override
    public void close(IVirtuosoDrmSession session) {
        final SupportDrmSession drmSession = (SupportDrmSession) session;
        String cacheId = drmSession.getId();
        int internalId = drmSession.getInternalId();
        drmSession.release();
        Map<Integer, SupportDrmSession> sessionMap = mSessionMap.get(cacheId);
        if (sessionMap != null) {
            sessionMap.remove(internalId);
            if (sessionMap.size() == 0) {
                mSessionMap.remove(cacheId);
                mSessionDataMap.remove(cacheId);
            }
        }
        mOpenCount--;
        // The check uses <= 0 rather than == 0, so auto release also runs if the count has gone
        // below zero.
        if (mOpenCount <= 0 && mAutoRelease) {
            release();
        }
    }

    /**
     * Sessions still open are released only when the open count is positive. Key fetchers are
     * closed whatever their reference counts are, and the MediaDrm is released last, after
     * everything that uses it.
     */
    @Override
    public final void release() {
        if (mOpenCount > 0) {
            CnCLogger.Log.e("DRM Session manager closed with active sessions still open");
            if (mSessionMap.size() > 0) {
                for (String key : mSessionMap.keySet()) {
                    Map<Integer, SupportDrmSession> sessions = mSessionMap.get(key);
                    for (SupportDrmSession session : sessions.values()) {
                        session.release();
                    }
                }
                mSessionMap.clear();
            }
        }
        //no matter what we close keyfetchers
        if (mKeyFetcherMap.size() > 0) {
            for(CountedKeyFetcher countedFetcher : mKeyFetcherMap.values()) {
                countedFetcher.keyFetcher.close();
            }
        }
        mKeyFetcherMap.clear();

        if (mSessionProvisioner != null) {
            mSessionProvisioner.close();
            mSessionProvisioner = null;
        }
        mSessionDataMap.clear();


        mMediaDrm.release();
    }

    /**
     * Sets if this session manager will release all media drm resources once there are
     * no open drm sessions left.
     * @param autoRelease false to change from the default of true.
     */
    @Override
    public void setAutoRelease(boolean autoRelease) {
        // Only affects the check in close; release can still be called directly.
        mAutoRelease = autoRelease;
    }

    /**
     * Called back by a KeyFetcher and synchronized with restoreOrFetch, so a response cannot
     * interleave with a check of mCurrentFetch. On error, every session of every cache id is set
     * to state 1. On success the fetched key set id is stored and restored into each session of
     * that cache id, and each success posts onDrmKeysLoaded, so two sessions give two
     * notifications.
     */
    public synchronized void onKeyResponse(String cache_id, byte[] key, Exception error, int errorType) {
        if (error != null) {
            //an error was received, set all sessions back so an attempted load can retry
            for (Map<Integer, SupportDrmSession> sessionMap : mSessionMap.values()) {
                for (SupportDrmSession session : sessionMap.values()) {
                    session.setState(1);
                }
            }
            onError(error);
        } else {
            //key is the new offline key (set id)
            KeySetId updatedKeySetId = KeySetId.from(key);
            KeySessionData ksd = mSessionDataMap.get(cache_id);
            if (ksd != null) {
                ksd.setOfflineKeySetId(updatedKeySetId);
            }

            Map<Integer, SupportDrmSession> sessionMap = mSessionMap.get(cache_id);
            if(ksd == null || sessionMap == null || sessionMap.size() == 0){
                //if we don't have any sessions don't allow checks to overwrite key as this means asset probably deleted
                CnCLogger.Log.w("Received keyfetcher response for missing cache id.");
                //still need to clean up fetchers
            }else {
                for (SupportDrmSession session : sessionMap.values()) {
                    boolean restored = restoreKeys(cache_id, session, updatedKeySetId);
                    if (restored) {
                        onKeysLoaded(cache_id);
                    } else {
                        //for this session it failed, that's ok some sessions will still restore
                        CnCLogger.Log.w("Failed to restore keys after fetching");
                        session.setState(1);
                        onError(new Exception("Cannot restore keys. License renew failed."));
                    }
                }
            }
        }
        // Clears the fetch mark and drops one fetcher reference whatever the outcome, so a later
        // restoreOrFetch can start a new fetch for this cache id.
        if(cache_id != null){
            releaseKeyFetcher(cache_id);
            mCurrentFetch.remove(cache_id);
        }
    }

    /**
     * After provisioning, retries key loading for each session left in state 3 or 2. A failure
     * sets that session to state 1 and the loop moves on to the other sessions.
     */
    public void onProvisioned() {
        if (mSessionProvisioner != null) {
            mSessionProvisioner.close();
            mSessionProvisioner = null;
        }
        Set<String> cacheIds = mSessionMap.keySet();
        for(String cacheId : cacheIds) {
            Map<Integer, SupportDrmSession> sessionMap = mSessionMap.get(cacheId);
            for (SupportDrmSession session : sessionMap.values()) {
                if (session.getState() == 3 || session.getState() == 2) {
                    try {
                        restoreOrFetch(cacheId, session);
                    } catch (Exception e) {
                        CnCLogger.Log.e("Could not fetch keys after provisioning", e);
                        session.setState(1);
                    }
                }
            }
        }
    }

    /**
     * Posts the listener callback to the event handler; the cache id does not reach the listener.
     */
    private synchronized void onKeysLoaded(String cacheId) {
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(mEventListener::onDrmKeysLoaded);
        }
    }

    /**
     * Chooses the scheme data in the same way as canOpen, but throws IllegalStateException when
     * none matches or its data is null. Below API 21 the Widevine scheme-specific data is parsed
     * out of the PSSH atom; if parsing returns null, the full data is kept.
     */
    private KeyFetcher.RequestObject requestObject(VirtuosoDrmInitData drmInitData) {
        VirtuosoDrmInitData.SchemeInitData s = null;
        if (drmInitData.schemeDataCount != 1) {
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(mUuid)) {
                    s = drmInitData.get(i);
                    break;
                }
            }
        }else { //only 1 scheme data so just check it
            s = drmInitData.get(0);
        }
        if (s == null || s.data == null) {
            throw new IllegalStateException("Media does not support uuid: " + mUuid);
        }
        byte[] data = s.data;

        if (Util.SDK_INT < 21) {
            // Before API 21 the scheme specific data is extracted from the PSSH atom.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("+++Android version<21, Reading pssh header" );
            }
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(s.data, UUIDS.WIDEVINE_UUID);
            if (psshData != null) {
                data = psshData;
            }

        }
        return new KeyFetcher.RequestObject(data, s.mimeType);
    }

    /**
     * Equal init data yields an equal cache id, which is how separate sessions come to share one
     * KeySessionData, key set and fetcher. Since requestObject throws when no scheme matches, open
     * fails in that case before any session is created.
     */
    private String cacheId(VirtuosoDrmInitData drmInitData) {
        KeyFetcher.RequestObject request = requestObject(drmInitData);
        String id = request != null? Base64.encodeToString(request.mAtomData, Base64.NO_WRAP):null;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Atom Data { " + new String(request.mAtomData) + ", " + id);
        }
        return id;
    }

    /**
     * Removes the stored key from the license manager and fetches again. The fetcher reference
     * taken here is released when onKeyResponse runs for this cache id.
     */
    private void onExpired(SupportDrmSession session) throws Exception {
        if (session.getState() != 4) {
            //multiple sessions for same key, key will expire on first session so only do the reset/fetch on first one
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Keys expired. Still loading keys");
            }
            return;
        }
        session.setState(3);
        String cacheId = session.getId();
        KeySessionData ksd = mSessionDataMap.get(cacheId);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Keys expired. Removing and requesting new for:" + cacheId);
        }
        mLicenseManager.removeKey(mContext, cacheId);
        getKeyFetcher(ksd.getId()).fetchKeysForInitData(ksd.getData());
    }

    /**
     * Multiple sessions may be open for the one keyset id, but they must have been restored before they can
     * be fetched as the fetch will be automatically restored once key set has arrived. To avoid duplication
     * this method is the only one that triggers restore or fetch
     */
    private synchronized void restoreOrFetch(String cacheId, SupportDrmSession session) throws Exception {
        // Checking and marking the cache id happen inside this synchronized method, so two
        // sessions sharing one cache id never both start a fetch. The mark is cleared in
        // onKeyResponse, or here when the fetch cannot be started.
        if(mCurrentFetch.contains(cacheId)){
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Skipping restore on license, awaiting fetch existing fetch");
            }
            return;
        }
        // Restoring first means a stored, still valid key set avoids any network fetch; a false
        // result, which includes when renewal is due, falls through to a fetch.
        boolean restored = restoreKeys(cacheId, session);
        if (restored) {
            onKeysLoaded(cacheId);
        } else {
            if(!mCurrentFetch.contains(cacheId)){
                mCurrentFetch.add(cacheId);
                KeySessionData ksd = mSessionDataMap.get(cacheId);
                KeyFetcher keyFetcher = null;
                try {
                    // getKeyFetcher adds one reference for this fetch; onKeyResponse releases it,
                    // or the catch block does if fetchKeysForInitData throws.
                    keyFetcher = getKeyFetcher(ksd.getId());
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

    /**
     * Returns the single provisioner, creating it on first use; later calls reuse it until
     * onProvisioned or release clears it.
     */
    private KeyFetcher.SessionProvisioner getSessionProvisioner() {
        if (mSessionProvisioner == null) {
            mSessionProvisioner = new KeyFetcher.SessionProvisioner(mContext, mMediaDrm, this);
        }
        return mSessionProvisioner;
    }

    /**
     * A keyfetcher is created per cache id and reference counted
     */
    private KeyFetcher getKeyFetcher(String cacheId) throws Exception {
        // Every call adds one reference and must be matched by a releaseKeyFetcher call. Example:
        // two calls for one cache id give a count of 2; the first release leaves the fetcher open
        // and the second closes and removes it.
        KeyFetcher keyFetcher;
        synchronized (mKeyFetcherMap) {
            CountedKeyFetcher countedKeyFetcher = mKeyFetcherMap.get(cacheId);
            if (countedKeyFetcher != null) {
                countedKeyFetcher.refCount.incrementAndGet();
                keyFetcher = countedKeyFetcher.keyFetcher;
            } else {
                keyFetcher = new KeyFetcher(mContext, mUuid, mLicenseManager, this, mOptionalKeyRequestParameters);
                countedKeyFetcher = new CountedKeyFetcher();
                countedKeyFetcher.refCount.incrementAndGet();
                countedKeyFetcher.keyFetcher = keyFetcher;
                mKeyFetcherMap.put(cacheId, countedKeyFetcher);
            }
        }
        return keyFetcher;
    }

    /**
     * Does nothing when no fetcher exists for the cache id, so an extra release after release()
     * has cleared the map is harmless.
     */
    private void releaseKeyFetcher(String cacheId) {
        synchronized (mKeyFetcherMap) {
            CountedKeyFetcher countedKeyFetcher = mKeyFetcherMap.get(cacheId);
            if (countedKeyFetcher != null && countedKeyFetcher.refCount.decrementAndGet() == 0) {
                countedKeyFetcher.keyFetcher.close();
                mKeyFetcherMap.remove(cacheId);
            }
        }
    }

    /**
     * Restores a key set id that has just been fetched, without consulting the license manager.
     * The caller, onKeyResponse, has already stored the id in KeySessionData. Returns false and
     * sets state 3 when renewal is due or no id is given, and sets state 1 when restoring throws
     * IllegalStateException.
     */
    private boolean restoreKeys(String cacheId, SupportDrmSession drmSession, KeySetId offlineKey) {
        KeySessionData ksd = mSessionDataMap.get(cacheId);
        if (offlineKey != null) {
            try {
                drmSession.restoreKeys(offlineKey);
                ksd.setLoaded();
                ksd.copyProperties(drmSession.queryKeyStatus());
            } catch (IllegalStateException e) {
                //State Error
                CnCLogger.Log.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
                ksd.resetLoaded();
                drmSession.setState(1);
                return false;
            }
            //check if license should attempt renewal
            if (ksd.shouldRenew()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Should Attempt to Renew License");
                }
                drmSession.setState(3);
                return false;
            } else {
                //keys loaded and no renewal required so return success
                return true;
            }
        } else {
            //no offline keys, set for a fetch
            drmSession.setState(3);
        }

        return false;
    }


    /**
     * The cached offline id is used unless it is null or renewal is due, in which case the license
     * manager's stored key is read instead. On success the id is cached in KeySessionData, so
     * later sessions with the same cache id skip that lookup.
     */
    private synchronized boolean restoreKeys(String cacheId, SupportDrmSession drmSession) {
        KeySessionData ksd = mSessionDataMap.get(cacheId);
        KeySetId offlineLicenseKeySetId = ksd.getOfflineKeySetId();
        if (offlineLicenseKeySetId == null || ksd.shouldRenew()) {
            //check the vault
            byte[] keysetBytes = mLicenseManager.getKey(mContext, cacheId);
            if (keysetBytes != null) {
                offlineLicenseKeySetId = KeySetId.from(keysetBytes);
            }
        }

        if (offlineLicenseKeySetId != null) {
            try {
                drmSession.restoreKeys(offlineLicenseKeySetId);
                ksd.setLoaded();
                ksd.copyProperties(drmSession.queryKeyStatus());
            } catch (IllegalStateException e) {
                //State Error
                CnCLogger.Log.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
                ksd.resetLoaded();
                drmSession.setState(1);
                return false;
            }
            //check if license should attempt renewal
            if (ksd.shouldRenew()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Should Attempt to Renew License");
                }
                drmSession.setState(3);
                //returning false will cause a fetch in restoreOrFetch
                return false;
            } else {
                //keys loaded and no renewal required so return success
                ksd.setOfflineKeySetId(offlineLicenseKeySetId);
                return true;
            }
        } else {
            //no offline keys, set for a fetch
            drmSession.setState(3);
        }

        //returning false will cause a fetch in restoreOrFetch
        return false;
    }

    /**
     * Errors reach the listener asynchronously through the event handler and are dropped if no
     * handler or listener was supplied.
     */
    private void onError(final Exception e) {
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(() -> mEventListener.onDrmSessionManagerError(e));
        }
    }

    /**
     * Reads a string property straight from the shared MediaDrm.
     */
    public final String getPropertyString(String key) {
        return mMediaDrm.getPropertyString(key);
    }

    /**
     * Writes a string property straight to the shared MediaDrm, so every session sees the change.
     */
    public final void setPropertyString(String key, String value) {
        mMediaDrm.setPropertyString(key, value);
    }

    /**
     * Reads a byte-array property straight from the shared MediaDrm.
     */
    public final byte[] getPropertyByteArray(String key) {
        return mMediaDrm.getPropertyByteArray(key);
    }

    /**
     * Writes a byte-array property straight to the shared MediaDrm.
     */
    public final void setPropertyByteArray(String key, byte[] value) {
        mMediaDrm.setPropertyByteArray(key, value);
    }
}
