/*
 * Manages MediaDrm sessions for offline licensed playback on one shared MediaDrm. Each open takes
 * the scheme init data chosen for the manager's UUID and Base64-encodes it into an id. It keeps
 * one KeySessionData per id and files the session under that id in the lowest free internal slot.
 * Keys are first restored from a cached or license-manager-stored key set id; otherwise a
 * reference-counted KeyFetcher for the id fetches them and calls back onKeyResponse, which
 * restores keys into every session of that id. Provisioning runs through a lazily built
 * SessionProvisioner whose onProvisioned callback retries waiting sessions, MediaDrmHandler turns
 * MediaDrm events into restore, fetch or renewal, and closing the last open session tears
 * everything down.
 */
package com.briridor.virtuososdk.support.exoplayer211.drm;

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

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Util;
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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DRM session manager that restores offline keys through the {@link ILicenseManager} and
 * fetches new keys with a {@link KeyFetcher} when they are missing, need renewal or have expired.
 */
@TargetApi(18)
@RequiresApi(18)
public class SupportDrmSessionManager implements IVirtuosoDrmSessionManager, KeyFetcher.KeyResponseHandler {

    /**
     * Holds the stored key set ids per id; restoreOfflineKeys reads from it and
     * renewExpiredSession deletes from it.
     */
    private final ILicenseManager licenseManager;
    private final UUID uuid;
    /**
     * Keyed by the Base64 init-data id; an entry is created on the first open of an id and dropped
     * when that id's last session closes or when the final close clears the map.
     */
    private final Map<String, KeySessionData> keySessionDataById = new ConcurrentHashMap<>();
    private final Context context;
    /**
     * Passed unchanged to every KeyFetcher this manager creates.
     */
    private final HashMap<String, String> optionalKeyRequestParameters;
    /**
     * Maps each id to its sessions by internal slot number; onKeyResponse and onProvisioned walk
     * these maps to reach every session of an id.
     */
    private final Map<String, Map<Integer, SupportDrmSession>> sessionsByCacheId = new ConcurrentHashMap<>();
    private final Handler eventHandler;
    private final EventListener eventListener;
    /**
     * One instance shared by all sessions and the provisioner; released in close once
     * openSessionCount drops to zero.
     */
    private final MediaDrm mediaDrm;
    /**
     * May be null, in which case open leaves the session's looper unset.
     */
    private final Looper playbackLooper;

    /**
     * One holder per id; acquireFetcher and releaseFetcher lock on this map so a count check and
     * the create or remove that follows happen together.
     */
    private final Map<String, FetcherHolder> fetcherHolders = new ConcurrentHashMap<>();
    /**
     * Ids with a key fetch in flight. An id is added before fetching and removed in onKeyResponse,
     * or in restoreOrFetchKeys when the fetch cannot be started, so a second request for the same
     * id does not start another fetch.
     */
    private final ConcurrentHashSet<String> fetchingIds = new ConcurrentHashSet<>();

    /** Number of opens for which the manager is holding a reference. */
    private int openSessionCount;

    /**
     * Created on first need by getSessionProvisioner and set back to null by onProvisioned or the
     * final close, so a later provisioning builds a new one.
     */
    private KeyFetcher.SessionProvisioner sessionProvisioner;

    /**
     * Instantiates a new DRM session manager using a license manager built for the given asset.
     * @param context the ApplicationContext
     * @param uuid the UUID of the DRM scheme
     * @param asset the asset whose licenses are managed
     * @param optionalKeyRequestParameters and HashMap of optional request parameters
     * @param playbackLooper a Looper thread on which to execute
     * @param eventHandler the eventHandler to receive DRM key acquisition state change events.
     * @param eventListener a {@link EventListener} to receive key state changed that involve network.
     * @throws UnsupportedDrmException passes exceptions from {@link MediaDrm} if trying to use uuid
     * not available on {@link android.os.Build.VERSION#SDK_INT version}
     */
    public SupportDrmSessionManager(Context context, UUID uuid, IAsset asset, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener)
            throws UnsupportedDrmException {
        // The license manager is built from the asset, then the private constructor opens the
        // MediaDrm.
        this(context, uuid, LicenseManager.buildWithAsset(context, asset), optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
    }


    /**
     * Instantiates a new DRM session manager using a license manager built for the given remote asset id.
     * @param context the ApplicationContext
     * @param uuid the UUID of the DRM scheme
     * @param remoteAssetId the remote asset id
     * @param optionalKeyRequestParameters and HashMap of optional request parameters
     * @param playbackLooper a Looper thread on which to execute
     * @param eventHandler the eventHandler to receive DRM key acquisition state change events.
     * @param eventListener a {@link EventListener} to receive key state changed that involve network.
     * @throws UnsupportedDrmException passes exceptions from {@link android.media.MediaDrm} if trying to use uuid
     * not available on {@link android.os.Build.VERSION#SDK_INT version}
     */
    public SupportDrmSessionManager(Context context, UUID uuid, String remoteAssetId, HashMap<String, String> optionalKeyRequestParameters, Looper playbackLooper, Handler eventHandler, EventListener eventListener)
            throws UnsupportedDrmException {
        // Same as the asset constructor, but the license manager is looked up by remote asset id.
        this(context, uuid, LicenseManager.buildWithAssetId(context, remoteAssetId), optionalKeyRequestParameters, playbackLooper, eventHandler, eventListener);
    }

    private SupportDrmSessionManager(Context context, UUID applicationId, ILicenseManager licenseManager, HashMap<String, String> optionalKeyRequestParameters,
                                     Looper playbackLooper, Handler eventHandler,
                                     EventListener eventListener)
            throws UnsupportedDrmException {
        // The applicationId argument is the DRM scheme UUID, used both here and to create the
        // MediaDrm.
        uuid = applicationId;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
        this.licenseManager = licenseManager;

        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.context = context;
        this.playbackLooper = playbackLooper;
        // Failure to create the MediaDrm or apply its properties becomes UnsupportedDrmException:
        // an unsupported scheme gets code 1, any other exception code 2.
        try {
            this.mediaDrm = new MediaDrm(applicationId);
            CommonUtil.addMediaDrmProperties(mediaDrm);
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(1, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(2, e);
        }
    }

    /**
     * Posted to the event handler's thread; if either the handler or the listener is null the
     * notice is dropped.
     */
    private synchronized void notifyKeysLoaded(String offlineId) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onDrmKeysLoaded());
        }
    }

    /**
     * Interface definition for a callbacks to be notified of {@link SupportDrmSessionManager}
     * events.
     */
    public interface EventListener {

        /**
         * Called when keys acquired over a network are loaded
         */
        void onDrmKeysLoaded();

        /**
         * Called when a drm error occurs.
         *
         * @param e The corresponding exception.
         */
        void onDrmSessionManagerError(Exception e);

    }


    /**
     * Picks the scheme data to request keys with. With exactly one entry it is used without
     * checking its UUID; otherwise the first entry matching uuid is taken, so with entries [other,
     * match] index 1 is chosen.
     */
    private KeyFetcher.RequestObject buildRequestObject(VirtuosoDrmInitData data) {

        VirtuosoDrmInitData.SchemeInitData schemeInitData = null;

        if (data.schemeDataCount != 1) {
            for (int i = 0; i < data.schemeDataCount; i++) {
                if (data.get(i)
                        .matches(uuid)) {
                    schemeInitData = data.get(i);
                    break;
                }
            }
        } else {
            schemeInitData = data.get(0);
        }
        byte[] atomData = schemeInitData.data;
        String atomMimeType = schemeInitData.mimeType;

        // Below API 21 the Widevine scheme-specific payload is pulled out of the PSSH atom; if
        // parsing returns null the whole atom is kept.
        if (Util.SDK_INT < 21) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("+++Android version<21, Reading pssh header", new Object[]{});
            }
            // Below API 21 the scheme specific data is extracted from the PSSH atom.
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(schemeInitData.data, UUIDS.WIDEVINE_UUID);
            if (psshData != null) {
                atomData = psshData;
            }

        }
        return new KeyFetcher.RequestObject(atomData, atomMimeType);
    }

    /**
     * The returned string is the session id used as the key of every map here, so two opens with
     * identical init data share KeySessionData, fetcher and session map; NO_WRAP keeps line breaks
     * out of the id.
     */
    private String encodeAtomData(VirtuosoDrmInitData data) {
        KeyFetcher.RequestObject requestObject = buildRequestObject(data);
        String encodedData = requestObject != null ? Base64.encodeToString(requestObject.mAtomData, Base64.NO_WRAP) : null;
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Atom Data { " + new String(requestObject.mAtomData) + ", " + encodedData, new Object[]{});
        }
        return encodedData;
    }


    /**
     * Removes the stored key of a session whose keys were loaded and fetches new ones.
     */
    private void renewExpiredSession(SupportDrmSession session) throws Exception {
        // Only a session in state 4 is renewed; any other state is logged as still loading and
        // left alone.
        if (session.getState() != 4) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Keys expired. Still loading keys", new Object[]{});
            }
            return;
        }
        session.setState(3);
        String id = session.getId();
        KeySessionData data = keySessionDataById.get(id);
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
            CnCLogger.Log.d("Keys expired. Removing and requesting new for:" + id, new Object[]{});
        }
        // The stored key is deleted first so a later restoreOfflineKeys cannot restore the expired
        // set from the license manager.
        licenseManager.removeKey(context, id);
        // The fetch result comes back through onKeyResponse, which also drops the fetcher
        // reference taken here.
        acquireFetcher(data.getId()).fetchKeysForInitData(data.getData());
    }

    /**
     * Synchronized, as onKeyResponse is, so checking fetchingIds, marking the id and starting a
     * fetch cannot interleave with a response that clears the mark.
     */
    private synchronized void restoreOrFetchKeys(String id, SupportDrmSession session) throws Exception {
        if (fetchingIds.contains(id)) {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                CnCLogger.Log.d("Skipping restore on license, awaiting fetch existing fetch", new Object[]{});
            }
            return;
        }
        // A successful restore notifies listeners and starts no fetch; a failed one leaves the
        // session in state 0 or 3 and falls through to fetching.
        if (restoreOfflineKeys(id, session)) {
            notifyKeysLoaded(id);
        } else if (!fetchingIds.contains(id)) {
            fetchingIds.add(id);
            KeySessionData data = keySessionDataById.get(id);
            KeyFetcher fetcher = null;
            try {
                fetcher = acquireFetcher(data.getId());
                fetcher.fetchKeysForInitData(data.getData());
            } catch (Exception e) {
                if (fetcher != null) {
                    releaseFetcher(data.getId());
                }
                fetchingIds.remove(id);
                throw e;
            }
        }
    }


    /**
     * Built lazily with this manager as its callback, so a successful provisioning lands in
     * onProvisioned.
     */
    private KeyFetcher.SessionProvisioner getSessionProvisioner() {
        if (sessionProvisioner == null) {
            sessionProvisioner = new KeyFetcher.SessionProvisioner(context, mediaDrm, this);
        }
        return sessionProvisioner;
    }


    /**
     * Returns the reference counted fetcher for the id, creating it if needed.
     */
    private KeyFetcher acquireFetcher(String id) throws Exception {
        KeyFetcher fetcher;

        synchronized (fetcherHolders) {
            FetcherHolder holder = fetcherHolders.get(id);

            if (holder != null) {
                holder.referenceCount.incrementAndGet();
                fetcher = holder.fetcher;
            } else {
                // The new fetcher reports to this manager through onKeyResponse.
                fetcher = new KeyFetcher(context, uuid,
                        licenseManager, this, optionalKeyRequestParameters);
                holder = new FetcherHolder();
                holder.referenceCount.incrementAndGet();
                holder.fetcher = fetcher;
                fetcherHolders.put(id, holder);
            }
        }
        return fetcher;
    }

    /**
     * Drops one reference to the fetcher for the id and closes it when none are left.
     */
    private void releaseFetcher(String id) {

        synchronized (fetcherHolders) {
            FetcherHolder holder = fetcherHolders.get(id);

            // An unknown id is ignored; the fetcher is closed and removed only when the count
            // reaches exactly zero.
            if (holder != null
                    && holder.referenceCount.decrementAndGet() == 0) {
                holder.fetcher.close();
                fetcherHolders.remove(id);
            }
        }
    }

    /**
     * Restores a key set id that has just been fetched, without consulting the license manager.
     * Returns true only when the restore succeeds and the license does not need renewal. A null
     * key set id or a renewal need leaves the session in state 3.
     */
    private boolean restoreKeys(final String id, SupportDrmSession session, final KeySetId keySetId) {
        KeySessionData data = keySessionDataById.get(id);
        if (keySetId != null) {
            try {
                session.restoreKeys(keySetId);
                data.setLoaded();
                // The key status is copied in before shouldRenew is checked, so the renewal
                // decision reflects the keys just loaded.
                data.copyProperties(session.queryKeyStatus());
            } catch (IllegalStateException e) {
                CnCLogger.Log.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
                data.resetLoaded();
                session.setState(0);
                return false;
            }
            if (data.shouldRenew()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Should Attempt to Renew License", new Object[]{});
                }
                session.setState(3);
                return false;
            } else {
                return true;
            }
        }
        session.setState(3);
        return false;

    }

    /**
     * Restores the offline keys for the id into the session, reading the stored key from the
     * license manager when none is cached or the license should be renewed.
     */
    private synchronized boolean restoreOfflineKeys(final String id, SupportDrmSession session) {
        // Prefers the key set id cached in KeySessionData and reads the license manager only when
        // none is cached or renewal is due. Example: the cached id exists and shouldRenew is true,
        // but the license manager returns null, so the cached id is still tried.
        KeySessionData data = keySessionDataById.get(id);

        KeySetId restoreKeySetId = data.getOfflineKeySetId();
        if (restoreKeySetId == null || data.shouldRenew()) {
            byte[] keySetId = licenseManager.getKey(context, id);
            if (keySetId != null) {
                restoreKeySetId = KeySetId.from(keySetId);
            }
        }
        if (restoreKeySetId != null) {
            try {
                session.restoreKeys(restoreKeySetId);
                data.setLoaded();
                data.copyProperties(session.queryKeyStatus());
            } catch (IllegalStateException e) {
                CnCLogger.Log.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
                data.resetLoaded();
                session.setState(0);
                return false;
            }

            // Renewal after a successful restore returns false with state 3, which makes
            // restoreOrFetchKeys fetch new keys.
            if (data.shouldRenew()) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("Should Attempt to Renew License", new Object[]{});
                }
                session.setState(3);
                return false;
            } else {
                // The key set id is cached only after a successful restore that needs no renewal.
                data.setOfflineKeySetId(restoreKeySetId);
                return true;
            }
        }
        // Reached when no key set id was found anywhere; state 3 marks the session as waiting, and
        // onProvisioned treats that state as retryable.
        session.setState(3);
        return false;
    }


    /**
     * Like notifyKeysLoaded, the error is posted to the handler thread and silently dropped when
     * either the handler or the listener is missing.
     */
    private void notifyError(final Exception e) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onDrmSessionManagerError(e));
        }
    }

    @Override
    public UUID getSchemeUUID() {
        return uuid;
    }

    /**
     * Uses the same selection rule as buildRequestObject, so a single entry passes without a UUID
     * check; the device is then asked whether MediaCrypto supports the scheme.
     */
    @Override
    public boolean canOpen(VirtuosoDrmInitData drmInitData) {
        VirtuosoDrmInitData.SchemeInitData schemeInitData = null;

        if (drmInitData.schemeDataCount != 1) {
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).matches(uuid)) {
                    schemeInitData = drmInitData.get(i);
                    break;
                }
            }
        } else {
            schemeInitData = drmInitData.get(0);
        }
        if (schemeInitData == null) {
            CnCLogger.Log.d("Media does not support uuid: "
                    + uuid, new Object[]{});
            return false;
        }
        boolean supported = MediaCrypto.isCryptoSchemeSupported(uuid);
        return supported;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public IVirtuosoDrmSession<MediaCrypto> open(VirtuosoDrmInitData drmInitData) {
        SupportDrmSession session = null;
        if (openSessionCount == 0 && mediaDrm == null) {
            CnCLogger.Log.e("Trying to reuse session manager that has already been released.", new Object[]{});
            return null;
        }
        // Counted before any work; both failure paths of the first try undo the count, so a failed
        // open does not hold a reference to the MediaDrm.
        openSessionCount++;
        String id = encodeAtomData(drmInitData);
        // Only the first open of an id creates its KeySessionData; later opens share it.
        if (!keySessionDataById.containsKey(id)) {
            KeySessionData data = new KeySessionData(id, drmInitData);
            keySessionDataById.put(id, data);
        }

        try {
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
                CnCLogger.Log.i("+++Creating MediaCrypto", new Object[]{});
            }
            SessionId sessionId;
            // The level comes from the SDK settings; openSession with a level needs API 28, so
            // older devices, or no configured level, use the default open.
            int drmSecLevel = CommonUtil.getDIAssetHelper().getSettings().getDrmSecurityLevel();
            // -1 means no security level was configured
            if (drmSecLevel == -1
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                sessionId = SessionId.from(mediaDrm.openSession());
            } else {
                sessionId = SessionId.from(mediaDrm.openSession(drmSecLevel));
            }
            // The MediaCrypto is bound to the newly opened session id.
            MediaCrypto mediaCrypto = new MediaCrypto(uuid, sessionId.asBytes());
            session = new SupportDrmSession(id, sessionId, mediaDrm, mediaCrypto, this);
        } catch (NotProvisionedException e) {
            openSessionCount--;
            getSessionProvisioner().provision();
            return session;
        } catch (Exception e) {
            openSessionCount--;
            notifyError(e);
            return session;
        }
        try {
            if (playbackLooper != null) {
                session.setLooper(playbackLooper);
            }
            // The session is registered under its id before keys are restored so that
            // onKeyResponse can find it when a fetch completes.
            Map<Integer, SupportDrmSession> sessionMap = sessionsByCacheId.get(id);
            if (sessionMap == null) {
                sessionMap = new ConcurrentHashMap<>();
                sessionsByCacheId.put(id, sessionMap);
            }
            boolean found = false;

            // Takes the lowest free slot number: with slots 0 and 2 taken the session gets 1.
            // close uses this slot to remove it.
            for (int i = 0; !found; i++) {
                if (!sessionMap.containsKey(i)) {
                    session.setInternalId(i);
                    sessionMap.put(i, session);
                    found = true;
                }
            }
            // Errors from here on still return the registered, counted session; it keeps whatever
            // state the restore set.
            restoreOrFetchKeys(id, session);
        } catch (NotProvisionedException e) {
            getSessionProvisioner().provision();
            return session;
        } catch (Exception e) {
            notifyError(e);
            return session;
        }
        return session;
    }

    /**
     * Expects a SupportDrmSession from this manager. Removing the last slot of an id also drops
     * the id's KeySessionData.
     */
    @Override
    public void close(IVirtuosoDrmSession session) {
        SupportDrmSession supportSession = (SupportDrmSession) session;
        String id = supportSession.getId();
        int internalId = supportSession.getInternalId();
        supportSession.release();
        Map<Integer, SupportDrmSession> sessionMap = sessionsByCacheId.get(id);
        if (sessionMap != null) {
            sessionMap.remove(internalId);
            if (sessionMap.size() == 0) {
                sessionsByCacheId.remove(id);
                keySessionDataById.remove(id);
            }
        }
        openSessionCount--;
        // At zero or below, every fetcher is closed whatever its reference count, the provisioner
        // is closed and the shared MediaDrm is released.
        if (openSessionCount <= 0) {
            if (fetcherHolders.size() > 0) {
                for (FetcherHolder holder : fetcherHolders.values()) {
                    holder.fetcher.close();
                }
            }
            fetcherHolders.clear();
            if (sessionProvisioner != null) {
                sessionProvisioner.close();
                sessionProvisioner = null;
            }
            keySessionDataById.clear();
            mediaDrm.release();
        }
    }

    /**
     * Synchronized with restoreOrFetchKeys so the fetchingIds mark and the session maps change
     * under one lock.
     */
    @Override
    public synchronized void onKeyResponse(final String cacheId, byte[] data, Exception error, int errorType) {
        // A fetch error puts every session of every id in state 0, not only those of cacheId, and
        // notifies listeners once.
        if (error != null) {
            for (Map<Integer, SupportDrmSession> sessionMap : sessionsByCacheId.values()) {
                for (SupportDrmSession session : sessionMap.values()) {
                    session.setState(0);
                }
            }
            notifyError(error);

        } else {
            // The fetched key set id is cached on the KeySessionData and then restored into each
            // session of the id; each success sends its own loaded notice, and each failure sets
            // state 0 and reports an error.
            KeySetId keySetId = KeySetId.from(data);
            KeySessionData keySessionData = keySessionDataById.get(cacheId);
            if (keySessionData != null) {
                keySessionData.setOfflineKeySetId(keySetId);
            }
            Map<Integer, SupportDrmSession> sessionMap = sessionsByCacheId.get(cacheId);
            if (keySessionData != null && sessionMap != null && sessionMap.size() > 0) {
                for (final SupportDrmSession session : sessionMap.values()) {
                    if (restoreKeys(cacheId, session, keySetId)) {
                        notifyKeysLoaded(cacheId);
                    } else {
                        CnCLogger.Log.w("Failed to restore keys after fetching", new Object[]{});
                        session.setState(0);
                        notifyError(new Exception("Cannot restore keys. License renew failed."));
                    }
                }
            } else {
                CnCLogger.Log.w("Received keyfetcher response for missing cache id.", new Object[]{});

            }
        }
        // On both outcomes one fetcher reference is dropped and the in-flight mark cleared, so a
        // later key event can fetch again; a null cacheId skips this.
        if (cacheId != null) {
            releaseFetcher(cacheId);
            fetchingIds.remove(cacheId);
        }
    }

    @Override
    public void onProvisioned() {
        // Provisioning is done, so the provisioner is closed and dropped; the next need builds a
        // fresh one.
        if (sessionProvisioner != null) {
            sessionProvisioner.close();
            sessionProvisioner = null;
        }
        for (String cacheId : sessionsByCacheId.keySet()) {
            for (SupportDrmSession session : sessionsByCacheId.get(cacheId).values()) {
                int state = session.getState();
                // Only sessions in state 2 or 3 are retried; a failure marks that session state 0
                // and the loop goes on to the others.
                if (state == 3 || state == 2) {
                    try {
                        restoreOrFetchKeys(cacheId, session);

                    } catch (Exception e) {
                        CnCLogger.Log.e("Could not fetch keys after provisioning", e);
                        session.setState(0);
                    }
                }
            }

        }
    }


    /**
     * Pass-through accessors for the properties of the underlying {@link MediaDrm}.
     */
    public final String getPropertyString(String propertyName) {
        return mediaDrm.getPropertyString(propertyName);
    }

    public final void setPropertyString(String propertyName, String value) {
        mediaDrm.setPropertyString(propertyName, value);
    }

    public final byte[] getPropertyByteArray(String propertyName) {
        return mediaDrm.getPropertyByteArray(propertyName);
    }

    public final void setPropertyByteArray(String propertyName, byte[] value) {
        mediaDrm.setPropertyByteArray(propertyName, value);
    }


    /**
     * One handler per session, running on the given looper; it routes that session's MediaDrm
     * events into the manager's private restore, fetch and renewal methods.
     */
    protected static class MediaDrmHandler extends Handler {

        private final SupportDrmSessionManager manager;
        private final SupportDrmSession session;

        MediaDrmHandler(Looper looper, SupportDrmSessionManager manager, SupportDrmSession session) {
            super(looper);
            this.manager = manager;
            this.session = session;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Events are ignored once the manager holds no open sessions.
            if (manager.openSessionCount == 0) {
                return;
            }
            try {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("MediaDrmHandler event:" + msg.what, new Object[]{});
                }
                int which = msg.what;
                switch (which) {
                    case MediaDrm.EVENT_PROVISION_REQUIRED:
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("MediaDrmHandler EVENT_PROVISION_REQUIRED", new Object[]{});
                        }
                        // State 3 marks the session as waiting, which onProvisioned retries after
                        // provisioning.
                        session.setState(3);
                        break;
                    case MediaDrm.EVENT_KEY_REQUIRED:
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_REQUIRED", new Object[]{});
                        }
                        // The same restore-or-fetch path as open; it does nothing while a fetch
                        // for the id is in flight.
                        manager.restoreOrFetchKeys(session.getId(), session);
                        break;
                    case MediaDrm.EVENT_KEY_EXPIRED:
                        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                            CnCLogger.Log.d("MediaDrmHandler EVENT_KEY_EXPIRED", new Object[]{});
                        }
                        try {
                            manager.renewExpiredSession(session);
                        } catch (Exception e) {
                            CnCLogger.Log.e("Caught Exception from onExpiry()", e);
                            // A renewal failure is reported as KeysExpiredException rather than as
                            // the caught exception.
                            manager.notifyError(new KeysExpiredException());
                        }

                }
            } catch (Exception e) {
                // Any other failure, including one from restoreOrFetchKeys, is passed to the
                // listener.
                manager.notifyError(e);
            }

        }
    }

    /**
     * Pairs one KeyFetcher with the number of outstanding acquireFetcher calls for its id.
     */
    private static class FetcherHolder {
        public KeyFetcher fetcher;
        public AtomicInteger referenceCount = new AtomicInteger(0);
    }
}
