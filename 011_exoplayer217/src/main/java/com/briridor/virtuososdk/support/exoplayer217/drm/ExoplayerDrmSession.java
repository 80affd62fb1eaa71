/*
 * Wraps one MediaDrm session for ExoPlayer, reference-counted: the first acquire() starts a
 * handler thread, opens the session and then restores stored offline keys or asks the
 * ProvisioningManager to fetch new ones, and the last release() tears all of that down. MediaDrm
 * events arriving through onEvent are posted as message codes to InternalMediaDrmHandler, which
 * drives key-required, key-expired and provisioning transitions on that thread. The state field
 * moves among OPENING, OPENED, OPENED_WITH_KEYS, ERROR and RELEASED. Registered event dispatchers
 * are notified of acquisition, release and errors, and the ReferenceCountListener hears every
 * count change.
 */
package com.briridor.virtuososdk.support.exoplayer217.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmUtil;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Consumer;
import com.google.android.exoplayer2.util.CopyOnWriteMultiset;
import com.google.android.exoplayer2.util.Util;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.drm.KeySessionData;
import com.briridor.virtuososdk.client.drm.KeySetId;
import com.briridor.virtuososdk.client.drm.KeysExpiredException;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

@RequiresApi(18)
class ExoplayerDrmSession implements DrmSession, MediaDrm.OnEventListener {

    final UUID uuid;
    public final VirtuosoDrmInitData drmInitData;

    @NonNull
    private final ExoplayerDrmSession.ReferenceCountListener referenceCountListener;
    private final ProvisioningManager provisioningManager;
    private final ExoMediaDrm mediaDrm;
    private final  MediaDrm.OnEventListener mDrmEventListener;
    private final KeySessionData keySessionData;

    private final CopyOnWriteMultiset< DrmSessionEventListener.EventDispatcher> eventDispatchers;
    private final PlayerId playerId;
    private final String cacheId;
    private final boolean playClearSamplesWithoutKeys;
    private final boolean isPlaceholderSession;

    /**
     * Starts at STATE_OPENING and is written both from the caller's thread (acquire, release,
     * restore) and from the handler thread (event handling).
     */
    private int state;
    /**
     * Assigned and read by the owner through setInternalId/getInternalId; nothing in this class
     * uses it.
     */
    private int internalId;
    /**
     * Number of outstanding acquire() calls; the session is opened when it goes from 0 to 1 and
     * closed when it returns to 0.
     */
    private int referenceCount = 0;

    @Nullable
    private DrmSessionException lastException;
    @Nullable
    private CryptoConfig cryptoConfig;
    @Nullable
    private byte[] sessionId;
    @Nullable
    private HandlerThread requestHandlerThread;

    @Nullable
    InternalMediaDrmHandler requestHandler;


    public ExoplayerDrmSession(UUID schemeUUID, VirtuosoDrmInitData drmInitData, String cacheId, KeySessionData keySessionData, ExoMediaDrm mediaDrm,
                               ProvisioningManager provisioningManager, @NonNull ExoplayerDrmSession.ReferenceCountListener referenceCountListener,
                               boolean playClearSamplesWithoutKeys, boolean isPlaceholderSession, PlayerId playerId) {
        this.uuid = schemeUUID;
        this.drmInitData = drmInitData;
        this.keySessionData = keySessionData;
        this.mediaDrm = mediaDrm;
        this.provisioningManager = provisioningManager;
        this.mDrmEventListener = null;
        this.playerId = playerId;
        this.referenceCountListener = referenceCountListener;
        this.cacheId = cacheId;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.isPlaceholderSession = isPlaceholderSession;
        this.eventDispatchers = new CopyOnWriteMultiset<>();
        this.state = STATE_OPENING; // should ensure that first operation is to open
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setInternalId(int id) {
        this.internalId = id;
    }

    public int getInternalId() {
        return internalId;
    }

    @Override
    public final int getState() {
        return this.state;
    }

    public boolean playClearSamplesWithoutKeys() {
        return playClearSamplesWithoutKeys;
    }

    @Nullable
    @Override
    public final DrmSession.DrmSessionException getError() {
        return this.state == STATE_ERROR ? this.lastException : null;
    }

    @Override
    public UUID getSchemeUuid() {
        return this.uuid;
    }

    @Nullable
    @Override
    public final CryptoConfig getCryptoConfig() {
        return cryptoConfig;
    }

    @Nullable
    @Override
    public Map<String, String> queryKeyStatus() {
        // Returns null before the session is opened or after it is closed, instead of querying
        // MediaDrm with no session.
        return sessionId == null ? null : mediaDrm.queryKeyStatus(sessionId);
    }

    @Nullable
    @Override
    public byte[] getOfflineLicenseKeySetId() {
        // The key set id comes from the stored KeySessionData, not from the open MediaDrm session,
        // so it can be non-null while the session is closed.
        KeySetId keySetId = keySessionData.getOfflineKeySetId();
        return keySetId != null ? keySetId.asBytes() : null;
    }

    @Override
    public boolean requiresSecureDecoder(String mimeType) {
        // checkStateNotNull throws IllegalStateException if this is called while no session is
        // open.
        return mediaDrm.requiresSecureDecoder(Assertions.checkStateNotNull(sessionId), mimeType);
    }

    @Override
    public void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        // A negative count is logged and clamped to 0 so the increment below still treats this
        // call as the opening acquire.
        if (referenceCount < 0)
        {
            Logger.e("Session reference count less than zero: " + referenceCount);
            referenceCount = 0;
        }
        if (eventDispatcher != null) {
            eventDispatchers.add(eventDispatcher);
        }

        // Only the first acquire opens the session. If the same dispatcher is acquired twice, its
        // multiset count becomes 2 on the second call, so it is not told again; a new dispatcher
        // joining an already open session gets drmSessionAcquired with the current state.
        if (++referenceCount == 1) {
            Assertions.checkState(state == STATE_OPENING);
            requestHandlerThread = new HandlerThread("Virtuoso:DrmRequestHandler");
            requestHandlerThread.start();
            requestHandler = new InternalMediaDrmHandler(requestHandlerThread.getLooper(), this);
            // Restore or fetch only runs if the session opened; on NotProvisionedException the
            // state stays OPENING and provisioning is requested instead.
            if (openInternal()) {
                restoreOrFetch();
            }
        } else if (eventDispatcher != null && isOpen() && eventDispatchers.count(eventDispatcher) == 1) {
            eventDispatcher.drmSessionAcquired(state);
        }

        referenceCountListener.onReferenceCountIncremented(this,referenceCount);
    }

    @Override
    public void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {

        // Extra releases are logged and ignored, so the count never goes below zero here.
        if (referenceCount <= 0) {
            Logger.e("release() called on a session that's already fully released.");
            return;
        }
        // On the last release the handler is released before its thread quits, so any queued
        // MediaDrm event is discarded rather than run against a closed session.
        if (--referenceCount == 0) {
            state = STATE_RELEASED;
            Util.castNonNull(requestHandler).release();
            requestHandler = null;
            Util.castNonNull(requestHandlerThread).quit();
            requestHandlerThread = null;
            cryptoConfig = null;
            lastException = null;
            if (sessionId != null) {
                mediaDrm.closeSession(sessionId);
                sessionId = null;
            }

        }
        // A dispatcher is told drmSessionReleased only when its last registration is removed; with
        // two acquires from one dispatcher, the first release leaves its count at 1 and sends
        // nothing.
        if (eventDispatcher != null) {
            eventDispatchers.remove(eventDispatcher);
            if (eventDispatchers.count(eventDispatcher) == 0) {
                eventDispatcher.drmSessionReleased();
            }
        }
        referenceCountListener.onReferenceCountDecremented(this, referenceCount);
    }

    /**
     * Opens the MediaDrm session, binds it to the player and creates the CryptoConfig, then moves
     * to STATE_OPENED and notifies every dispatcher. Returns false on failure: a missing
     * provisioning only triggers requestProvisioning, while any other exception goes through
     * onError and sets STATE_ERROR.
     */
    private boolean openInternal()
    {
        if(isOpen()) return true; // return immediately if session already opened
        try {
            sessionId = mediaDrm.openSession();
            mediaDrm.setPlayerIdForSession(sessionId, playerId);
            cryptoConfig = mediaDrm.createCryptoConfig(sessionId);
            state = STATE_OPENED;
            // The lambda needs an effectively final copy of the state to pass to each dispatcher.
            final int localState = state;
            dispatchEvent(eventDispatcher -> eventDispatcher.drmSessionAcquired(localState));
            Assertions.checkNotNull(sessionId);
            return true;
        }
        catch (NotProvisionedException e) {
            provisioningManager.requestProvisioning();
        } catch (Exception e) {
            onError(e, DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM);
        }
        return false;
    }

    /**
     * Entry point for failures during key fetching; provisioning errors are redirected to the
     * ProvisioningManager instead of failing the session.
     */
    public void onKeysError(Exception error, boolean thrownByExoMediaDrm) {
        if (error instanceof NotProvisionedException) {
            provisioningManager.requestProvisioning();
        } else {
            onError(error, thrownByExoMediaDrm ? DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM : DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION);
        }
    }

    /**
     * Records the error with a code derived from the exception and its source and notifies all
     * dispatchers. A session that already holds keys keeps STATE_OPENED_WITH_KEYS so it can keep
     * playing with those keys, and getError() then still returns null.
     */
    private void onError(final Exception e, int errorSource) {
        lastException = new DrmSessionException(e, DrmUtil.getErrorCodeForMediaDrmException(e, errorSource));
        Logger.e("DRM session error", e);
        dispatchEvent(eventDispatcher -> eventDispatcher.drmSessionManagerError(e));
        if (state != STATE_OPENED_WITH_KEYS) {
            state = STATE_ERROR;
        }
    }

    private boolean isOpen() {
        return state == STATE_OPENED || state == STATE_OPENED_WITH_KEYS;
    }

    public boolean hasSessionId(byte[] sessionId) {
        return Arrays.equals(this.sessionId, sessionId);
    }

    /**
     * Synchronized because it runs both from acquire() and from the handler thread on
     * EVENT_KEY_REQUIRED. An UnsupportedDrmException from fetchKeys marks the session as failed.
     */
    public synchronized void restoreOrFetch() {
        /*
         * Placeholder sessions do not restore or fetch keys.
         */
        if (isPlaceholderSession) {
            return;
        }

        try {
            boolean restored = restoreKeys();
            if (restored) {
                provisioningManager.onKeysLoaded(cacheId);
            } else {
                provisioningManager.fetchKeys(cacheId, sessionId);
            }
        }
        catch( UnsupportedDrmException ude) {
            Logger.w("Unsupported DRM in restore or fetch");
            onError(ude, DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM);
        }

    }

    /**
     * Prefers the key set id already held in KeySessionData; when there is none or it needs
     * renewal, asks the ProvisioningManager for stored key bytes. If that returns null, the
     * earlier id (possibly null) is still tried.
     */
    private synchronized boolean restoreKeys()
    {
        KeySetId offlineKey = keySessionData.getOfflineKeySetId();
        if(offlineKey == null || keySessionData.shouldRenew())
        {
            byte[] keysetBytes = provisioningManager.loadExistingKeys(cacheId);
            if(keysetBytes != null)
            {
                offlineKey = KeySetId.from(keysetBytes);
            }
        }

        return restoreKeys(offlineKey);
    }

    /**
     * Returns true only when keys are in place and no renewal is due; a false result makes
     * restoreOrFetch fetch new keys. A null id just sets STATE_OPENED and returns false.
     */
    public boolean restoreKeys(KeySetId offlineKey) {
        if(offlineKey != null) {

            try {
                // Keys are restored only when the session reports no key status yet, so a session
                // that already holds keys is not restored twice.
                Map<String, String> keystatus = mediaDrm.queryKeyStatus(sessionId);
                if (keystatus.size() <= 0) {
                    mediaDrm.restoreKeys(sessionId, offlineKey.asBytes());
                }
                state = STATE_OPENED_WITH_KEYS;
                keySessionData.setOfflineKeySetId(offlineKey);
                keySessionData.setLoaded();
                // Copies the key status of the open session into KeySessionData after it is marked
                // loaded.
                keySessionData.copyProperties(queryKeyStatus());
            }
            catch (IllegalStateException ed)
            {
                Logger.e("restoring keys caught "+ed.getClass().getSimpleName()+" with "+ed.getMessage()+" - will try to fetch", ed);
                // Clears the loaded flag and records the error, then returns false so
                // restoreOrFetch goes on to fetchKeys.
                keySessionData.resetLoaded();
                onError(ed, DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION);
                return false;

            }
            // Keys were restored but are due for renewal, so the state drops back to STATE_OPENED
            // and false triggers a fetch while the restored keys stay in the session.
            if(keySessionData.shouldRenew())
            {
                Logger.d("Should Attempt to Renew License");
                state = STATE_OPENED;
                return false;
            }
            return true;
        }
        state = STATE_OPENED;
        return false;

    }

    /**
     * Ignored unless keys are loaded, since an expiry during loading is covered by the load in
     * progress. Otherwise the stored keys are removed and new ones fetched for the same session.
     */
    private void onExpired() throws Exception {
        if(state != STATE_OPENED_WITH_KEYS)
        {
            Logger.d("Keys expired. Still loading keys");
            return;
        }
        state = STATE_OPENED;


        Logger.d("Keys expired. Removing and requesting new for:" + cacheId);
        provisioningManager.removeKey(cacheId);
        provisioningManager.fetchKeys(cacheId, sessionId);
    }

    /**
     * Only EVENT_KEY_REQUIRED is handled here; other event codes do nothing.
     */
    public void onMediaDrmEvent(int what) {
        if (what == MediaDrm.EVENT_KEY_REQUIRED) {
            onKeysRequired();
        }
    }

    /**
     * Iterates the distinct dispatchers, so one registered three times still receives a single
     * event.
     */
    private void dispatchEvent(Consumer< DrmSessionEventListener.EventDispatcher> event) {
        for ( DrmSessionEventListener.EventDispatcher eventDispatcher : eventDispatchers.elementSet()) {
            event.accept(eventDispatcher);
        }
    }

    @Override
    public void onEvent( @NonNull MediaDrm md, @Nullable byte[] sessionId,int event,
                        int extra, @Nullable byte[] data) {
        if (mDrmEventListener != null) {
            try {
                mDrmEventListener.onEvent(md, sessionId, event, extra, data);
            } catch (Exception e2) {}
        }
        // Only the event code is posted; the handler thread then does the work outside the
        // MediaDrm callback.
        if(requestHandler != null)
            requestHandler.sendEmptyMessage(event);
    }

    private void onKeysRequired() {
        // A key-required event only triggers restore or fetch once keys have been loaded at least
        // once.
        if (state == STATE_OPENED_WITH_KEYS) {
            Util.castNonNull(sessionId);
            restoreOrFetch();
        }
    }

    /**
     * Told after every acquire and release with the new count, including 0 after the final
     * release.
     */
    public interface ReferenceCountListener {
        void onReferenceCountIncremented(ExoplayerDrmSession session, int referenceCount);
        void onReferenceCountDecremented(ExoplayerDrmSession session, int referenceCount);
    }

    /** A manager for provisioning and loading offline keys for a DRM session. */
    public interface ProvisioningManager {

        /** Called when an {@link ExoplayerDrmSession} has encountered an error. */
        void onError(Exception e);

        /** Called when an {@link ExoplayerDrmSession} has successfully loaded keys. */
        void onKeysLoaded(String cacheId);

        /**
         * Called when an {@link ExoplayerDrmSession} has encountered an error that requires
         * provisioning.
         */
        void requestProvisioning();

        /**
         * Called when an {@link ExoplayerDrmSession} has opened successfully but there are
         * no usable keys stored for it.
         * */
       void fetchKeys(String cacheId, byte[] sessionId) throws UnsupportedDrmException;

        /**
         * Called when an {@link ExoplayerDrmSession} has opened but it needs keys stored for it.
         *
         * Will return null if no keys are available
         * */
        byte[] loadExistingKeys(String cacheId);

        /**
         * Called when the keys of an {@link ExoplayerDrmSession} have expired, to remove the stored keys.
         *
         * */
        void removeKey(String cacheId);
    }
    /**
     * Runs MediaDrm event codes on the session's request thread. After release() has set
     * isReleased, messages that still arrive do nothing, and errors thrown while handling one are
     * reported only if the handler has not been released meanwhile.
     */
    protected static class InternalMediaDrmHandler extends Handler {

        private final ExoplayerDrmSession session;

        private boolean isReleased;

        InternalMediaDrmHandler(Looper looper, @NonNull ExoplayerDrmSession session) {
            super(looper);
            this.session = session;
        }

        @Override
        public synchronized void handleMessage( @NonNull Message msg) {
            // Runs under the same lock as release(), so release waits for a message in progress
            // and a message dequeued after release does nothing.
            synchronized (this) {
                if (isReleased) return;
            }
            try {
                Logger.d("MediaDrmHandler event:" + msg.what);
                switch (msg.what) {
                    case MediaDrm.EVENT_PROVISION_REQUIRED:
                        Logger.d("MediaDrmHandler EVENT_PROVISION_REQUIRED");
                        // A provisioning request drops the session back to STATE_OPENED, even from
                        // OPENED_WITH_KEYS.
                        this.session.state = STATE_OPENED;
                        break;
                    case MediaDrm.EVENT_KEY_REQUIRED:
                        Logger.d("MediaDrmHandler EVENT_KEY_REQUIRED");
                        session.restoreOrFetch();
                        break;
                    case MediaDrm.EVENT_KEY_EXPIRED:
                        Logger.d("MediaDrmHandler EVENT_KEY_EXPIRED");
                        try {
                            session.onExpired();
                        }
                        catch(Exception ex){
                            Logger.e("Caught Exception from onExpiry()", ex);
                            // Any failure while handling expiry is reported as a
                            // KeysExpiredException rather than the original exception.
                            session.onError(new KeysExpiredException(), DrmUtil.ERROR_SOURCE_EXO_MEDIA_DRM);
                        }

                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                synchronized (this) {
                    if (!isReleased) {
                        session.onError(e, DrmUtil.ERROR_SOURCE_LICENSE_ACQUISITION);
                    }
                }
            }
        }

        /**
         * Drops all queued messages and marks the handler so later messages are ignored; the
         * session calls this from its final release().
         */
        public synchronized void release() {
            removeCallbacksAndMessages(null);
            isReleased = true;
        }
    }
}
