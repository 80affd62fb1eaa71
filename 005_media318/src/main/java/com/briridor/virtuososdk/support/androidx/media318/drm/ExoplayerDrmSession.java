package com.briridor.virtuososdk.support.androidx.media318.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.CopyOnWriteMultiset;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmUtil;
import androidx.media3.exoplayer.drm.ExoMediaDrm;

import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.common.repository.interfaces.GlobalAppContext;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.KeySessionData;
import com.briridor.virtuososdk.client.drm.KeySetId;
import com.briridor.virtuososdk.client.drm.KeysExpiredException;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class manages the DRM session.
 * Events signalled by the media DRM framework are handled on an internal thread by the
 * {@link InternalMediaDrmHandler}.
 */
@UnstableApi
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class ExoplayerDrmSession implements DrmSession, MediaDrm.OnEventListener
{
    /** Key fetching interface */
    public interface ProvisioningManager
    {
        /**
         * Load the stored key set id for a key group
         * @param groupID the name of the key group
         * @return the bytes of the stored key set id, null if there is none.
         */
        byte[] loadExistingKeys(String groupID);
        /**
         * Fetch keys for a group
         * @param groupID the name of the key group
         * @param session the session we will return with the keys.
         */
        void fetchKeys(String groupID, @NonNull  ExoplayerDrmSession session) throws UnsupportedDrmException;

        /**
         * Will remove keys for a given group.
         * @param groupID the name of the key group
         */
        void removeKey(String groupID);

        /**
         * Send notification that we have loaded vital keys.
         *
         * @param groupID the name of the key group
         */
        void onKeysLoaded(String groupID);

        /**
         * Handle a key fetching error
         * @param e exception so we can take action if required
         */
        void onError(Exception e);

        /**
         * This will request provisioning.
         */
        void requestProvisioning();

    }

    public interface ReferenceCountListener {

        /**
         * Called when the reference count is incremented.
         *
         * @param session    The {@link ExoplayerDrmSession} whose reference count is incremented.
         * @param referenceCount The reference count after the increment.
         */
        void onReferenceCountIncremented(ExoplayerDrmSession session, int referenceCount);

        /**
         * Called when the reference count is decremented.
         *
         * @param session    The {@link ExoplayerDrmSession} whose reference count is decremented.
         * @param referenceCount The reference count after the decrement.
         */
        void onReferenceCountDecremented(ExoplayerDrmSession session, int referenceCount);
    }

    // immutable objects
    public final VirtuosoDrmInitData drmInitData;
    final UUID uuid;
    private final ExoMediaDrm mediaDrm;
    private final ProvisioningManager provisioningManager;
    @Nullable private final MediaDrm.OnEventListener mDrmEventListener;
    private final PlayerId playerId;
    private final ReferenceCountListener referenceCountListener;
    private final CopyOnWriteMultiset<DrmSessionEventListener.EventDispatcher> eventDispatchers;
    private final boolean playClearSamplesWithoutKeys;
    private final boolean isPlaceholderSession;

    // local objects
    @Nullable
    private byte[] sessionId;
    private int referenceCount = 0;
    private int state;
    @Nullable private DrmSessionException lastException;
    @Nullable private CryptoConfig cryptoConfig;
    @Nullable private HandlerThread requestHandlerThread;
    @Nullable InternalMediaDrmHandler requestHandler;
    private int internalId;
    private final KeySessionData keySessionData;
    private final String cacheId;

    /**
     * The session parameter becomes the cache id used as the key group name. Nothing is opened
     * until the first acquire().
     */
    public ExoplayerDrmSession(UUID uuid, VirtuosoDrmInitData initData, String session, KeySessionData keySessionData,
                        ExoMediaDrm mediaDrm, ProvisioningManager provisioningManager,
                        @NonNull ReferenceCountListener referenceCountListener,
                        boolean playClearSamplesWithoutKeys, boolean isPlaceholderSession, PlayerId playerId) {
        this.uuid = uuid;
        this.drmInitData = initData;
        this.keySessionData = keySessionData;
        this.mediaDrm = mediaDrm;
        this.provisioningManager = provisioningManager;
        this.mDrmEventListener = null;
        this.playerId = playerId;
        this.referenceCountListener = referenceCountListener;
        this.cacheId = session;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.isPlaceholderSession = isPlaceholderSession;
        eventDispatchers = new CopyOnWriteMultiset<>();
        state = STATE_OPENING;
    }

    public String getCacheId()
    {
        return cacheId;
    }

    public void setInternalId(int id)
    {
        internalId = id;
    }
    public int getInternalId()
    {
        return internalId;
    }

    @Override
    public final int getState() {
        return state;
    }

    /**
     * Check if the configured session supports playing clear samples without keys. If this value is false,
     * any clear samples will not render when this session is open.
     */
    public boolean playClearSamplesWithoutKeys(){
        return this.playClearSamplesWithoutKeys;
    }

    /**
     * Get the error exception if the state is {@link #STATE_ERROR}
     */
    @Override
    @Nullable
    public final DrmSessionException getError() {
        // lastException is kept after a failed key load even while keys are held, but it is
        // reported only in STATE_ERROR.
        return state == STATE_ERROR ? lastException : null;
    }

    /**
     * Get the UUID of the drm scheme
     */
    public UUID getSchemeUuid(){
        return uuid;
    }
    @Override
    @Nullable
    public final CryptoConfig getCryptoConfig() {
        return cryptoConfig;
    }

    /**
     * Query the key status of the open session.
     * @return the key status, null if no session is open
     */
    @Nullable
    public Map<String,String> queryKeyStatus() {
        // The session id is null before the first open and after full release.
        return sessionId == null ? null : mediaDrm.queryKeyStatus(sessionId);
    }

    @Nullable
    public byte[] getOfflineLicenseKeySetId(){

        KeySetId keySetId = keySessionData.getOfflineKeySetId();
        // Read from the key session data, not from the media DRM.
        return keySetId != null ? keySetId.asBytes() : null;
    }

    @Override
    public boolean requiresSecureDecoder(String mimeType) {
        // Throws when no session is open.
        return mediaDrm.requiresSecureDecoder(Assertions.checkStateNotNull(sessionId), mimeType);
   }

    //Increments the reference count for the session, opening the DRM session if this is the
    // first reference.
    @Override
    public void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        // A negative count is logged and reset rather than thrown, so the next acquire is treated
        // as the first one and reopens the session.
        if(referenceCount < 0)
        {
            Logger.e("Session reference count less than zero: " + referenceCount);
             referenceCount = 0;
        }
        if (eventDispatcher != null) {
            eventDispatchers.add(eventDispatcher);
        }
        // The first reference opens the session. The handler thread is started before
        // openInternal() so that media DRM events raised during the open or the key load have
        // somewhere to go. A fully released session is STATE_RELEASED, so acquiring it again fails
        // this assertion.
        if (++referenceCount == 1) {
            Assertions.checkState(state == STATE_OPENING);
            requestHandlerThread = new HandlerThread("Virtuoso:DrmRequestHandler");
            requestHandlerThread.start();
            requestHandler = new InternalMediaDrmHandler(requestHandlerThread.getLooper(), this);
            if (openInternal()) {
                restoreOrFetch();
            }
        } else if (eventDispatcher != null
                && isOpen()
                && eventDispatchers.count(eventDispatcher) == 1) {
            // If the session is already open and this eventDispatcher hasn't been used before,
            // notify the new listener of the current state.
            eventDispatcher.drmSessionAcquired(state);
        }
        referenceCountListener.onReferenceCountIncremented(this, referenceCount);
    }

    /**
     * Decrements the reference count for this session. Releases the session if the count down to
     * zero.
     */
    @Override
    public void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        if (referenceCount <= 0) {
            Logger.e("release() called on a session that's already fully released.");
            return;
        }
        // Teardown order matters. The state goes to RELEASED first. The handler then drops queued
        // events and marks itself released before its thread quits, so no pending event runs
        // against a closed session. The media DRM session is closed last.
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
        // The dispatcher multiset counts duplicates. drmSessionReleased is sent only when the last
        // occurrence of this dispatcher is removed, whether or not the session itself closed.
        if (eventDispatcher != null) {
            eventDispatchers.remove(eventDispatcher);
            if (eventDispatchers.count(eventDispatcher) == 0) {
                eventDispatcher.drmSessionReleased();
            }
        }

        referenceCountListener.onReferenceCountDecremented(this, referenceCount);
    }

    /**
     * Tries to open the Media DRM session and return whether the session was opened successfully.
     */
    private boolean openInternal() {
        if (isOpen()) {
            // Already opened.
            return true;
        }
        try {
            // The state becomes STATE_OPENED only after openSession, the player id and the crypto
            // config all succeed. If any of them throws, the state stays STATE_OPENING or turns to
            // STATE_ERROR.
            sessionId = mediaDrm.openSession();
            mediaDrm.setPlayerIdForSession(sessionId, playerId);
            cryptoConfig = mediaDrm.createCryptoConfig(sessionId);
            state = STATE_OPENED;
            // Only listeners attached at this time are informed of the successful
            // opening of the session.
            int localState = state;
            dispatchEvent((eventDispatcher) -> eventDispatcher.drmSessionAcquired(localState));
            Assertions.checkNotNull(sessionId);
            return true;
        } catch (NotProvisionedException e) {
            provisioningManager.requestProvisioning();
        } catch (Exception e) {
            onError(e, 1);
        }
        return false;
    }

    /**
     * Internal method to handle a key group error.
     * @param ex the exception thrown while loading or fetching keys
     * @param tmdError true if the exception was thrown by the media DRM
     */
    public void onKeysError(Exception ex, boolean tmdError) {
        if (ex instanceof NotProvisionedException) {
            provisioningManager.requestProvisioning();
        } else {

            // The error source is 1 for exceptions from the media DRM and 2 otherwise. DrmUtil
            // maps it to the reported error code.
            onError(ex, tmdError ? 1 : 2);
        }
    }

    /**
     * Internal method to handle a drm error.
     */
    private void onError(final Exception e, int errorSource) {
        lastException = new DrmSessionException(e,DrmUtil.getErrorCodeForMediaDrmException(e, errorSource));
        Logger.e("DRM session error", e);
        dispatchEvent((eventDispatcher) -> eventDispatcher.drmSessionManagerError(e));
        // An error never downgrades a session that already holds keys, so playback with loaded
        // keys continues. lastException is still replaced, but getError() hides it unless the
        // state is STATE_ERROR.
        if (state != STATE_OPENED_WITH_KEYS) {
            state = STATE_ERROR;
        }
    }

    private boolean isOpen() {
        return state == STATE_OPENED || state == STATE_OPENED_WITH_KEYS;
    }

    /**
     * Check whether the given session id is the one of this session.
     * @param sessionId the session id matched.
     * @return true if the session id matches with the current instance of the session.
     */
    public boolean hasSessionId(byte[] sessionId){
        return Arrays.equals(this.sessionId,sessionId);
    }
    /**
     * Fetch or restore keysets for this session.
     */
    synchronized public void restoreOrFetch() {
        // Placeholder sessions never load or fetch keys and stay in STATE_OPENED.
        if (isPlaceholderSession) {
            return;
        }
        try {
            boolean restored = restoreKeys();
            if (restored){
                provisioningManager.onKeysLoaded(cacheId);
            } else {
                provisioningManager.fetchKeys(cacheId, this);
            }
        } catch (UnsupportedDrmException e) {
            Logger.w("Unsupported DRM in restore or fetch");
            onError(e,1);
        }
    }

    /**
     * Check the keysets for this cacheId, and try to reload existing keys.
     *
     * @return true if the keySet has been restored, false if the keySet has to be fetched
     */
    synchronized private boolean restoreKeys() {
            // Prefer the keyset already assigned to the session data, otherwise load the stored one for this cacheId
            KeySetId keySetId = keySessionData.getOfflineKeySetId();
            // The store is consulted when no keyset is assigned or renewal is due. If it returns
            // null, the assigned keyset, possibly one due for renewal, is kept.
            if (keySetId == null || keySessionData.shouldRenew()) {
                byte[] ksid = provisioningManager.loadExistingKeys(cacheId);
                if (ksid != null) {
                    keySetId = KeySetId.from(ksid);
                }
            }
            // A null forSessionId makes restoreKeys load the keyset into the media DRM unless this
            // session has no id either.
            return restoreKeys(keySetId,null);
    }
    /**
     * Attempt to restore a keyset object to this session.
     * @param keySetId the keySetID
     * @param forSessionId the session ID this was intended for
     * @return true if the keyset was restored and does not need to be renewed.
     */
    public boolean restoreKeys(KeySetId keySetId, @Nullable byte[] forSessionId) {
        if (keySetId != null) {
            try {
                // Arrays.equals matches by content. Two nulls are equal, so a null forSessionId
                // counts as loaded only while no session is open.
                boolean loadedForThisSession = hasSessionId(forSessionId);
                if (!loadedForThisSession) {
                    mediaDrm.restoreKeys(this.sessionId, keySetId.asBytes());
                } else {
                    Logger.d("DRM Keyset already loaded into sessionId " + this.sessionId.toString());
                }
                // Keys are marked loaded before the renewal check. When renewal is due, the state
                // drops back to STATE_OPENED and false is returned so the caller fetches new keys
                // while the restored ones stay in the session.
                this.state = STATE_OPENED_WITH_KEYS;
                keySessionData.setOfflineKeySetId(keySetId);
                keySessionData.setLoaded();
                keySessionData.copyProperties(queryKeyStatus());
            } catch (IllegalStateException e) {
                Logger.e("restoring keys caught " + e.getClass().getSimpleName() + " with " + e.getMessage() + " - will try to fetch", e);
                keySessionData.resetLoaded();
                onError(e,2);
                // Returning false makes restoreOrFetch go on to fetch keys.
                return false;
            }
            if (keySessionData.shouldRenew()) {
                Logger.d("Should Attempt to Renew License");
                this.state = STATE_OPENED;
                return false;
            }
            return true;
        } else {
            this.state = STATE_OPENED;
            return false;
        }
    }
    private void onExpired() throws Exception {
        // Expiry while no keys are held is ignored, since a restore or fetch is already under way.
        if (state != STATE_OPENED_WITH_KEYS) {
            Logger.d("Keys expired. Still loading keys");
            return;
        }
        // We have no valid keys. this is the equivalent of a post-expiry request
        // Remove old keys and request new ones
        state = STATE_OPENED;
        Logger.d("Keys expired. Removing and requesting new for:" + cacheId);
        // The state was dropped to STATE_OPENED first, so further expiry events are ignored until
        // new keys arrive.
        provisioningManager.removeKey(cacheId);
        provisioningManager.fetchKeys(cacheId, this);
    }

    public void onMediaDrmEvent(int event) {
        if (event == MediaDrm.EVENT_KEY_REQUIRED) {
            onKeysRequired();
        }
    }

    private void dispatchEvent(Consumer<DrmSessionEventListener.EventDispatcher> event) {
        // elementSet() holds each distinct dispatcher once, so a dispatcher added several times
        // receives each event only once.
        for (DrmSessionEventListener.EventDispatcher eventDispatcher : eventDispatchers.elementSet()) {
            event.accept(eventDispatcher);
        }
    }

    KeyFetcher createKeyFetcher(@NonNull ILicenseManager licenseManager,
                                @NonNull KeyFetcher.KeyResponseHandler handler,
                                HashMap<String,String> params) throws UnsupportedDrmException {

        KeyFetcher keyFetcher;
        // Only VirtuosoFrameworkMediaDrm exposes the platform MediaDrm, so only then is the
        // fetcher bound to this session's id. Otherwise it is built without a session.
        if(mediaDrm instanceof VirtuosoFrameworkMediaDrm) {
            MediaDrm mediaDrm = ((VirtuosoFrameworkMediaDrm) this.mediaDrm).getMediaDrm();
            keyFetcher = new KeyFetcher(GlobalAppContext.getInstance().get(), uuid, licenseManager, handler, params, mediaDrm,sessionId);
        } else {
            Logger.w("Virtuoso Drm Management can only operate with a virtuoso specific framework media drm. Key fetcher may not work with current mediadrm session.");
            keyFetcher = new KeyFetcher(GlobalAppContext.getInstance().get(), uuid, licenseManager, handler, params);
        }
        return keyFetcher;
    }

    /**
     * Responds to callback notifications from Media Drm Framework used exclusively for DRM-Key-Session processing
     * @param drm the MediaDrm object
     * @param sessionId the DRM session Id
     * @param event the DRM event being signalled from the OS
     * @param extra unused parameter
     * @param data unused parameter
     */
    @Override
    public void onEvent(@NonNull MediaDrm drm, @Nullable byte[] sessionId, int event, int extra, @Nullable byte[] data) {
        if (mDrmEventListener != null) {
            try {
                mDrmEventListener.onEvent(drm, sessionId, event, extra, data);
            } catch (Exception e) {
                //do nothing client application callback callback failed - should not impact player.
            }
        }
        // Events are passed to the handler thread with the event code as msg.what. After release
        // the handler is null and events are dropped.
        if (requestHandler != null) {
            requestHandler.sendEmptyMessage(event);
        }
    }

    /**
     * Restores or fetches keys when keys are required and the session already has keys loaded.
     */
    private void onKeysRequired() {
        // Unlike the handler's EVENT_KEY_REQUIRED case, which always calls restoreOrFetch, this
        // path reloads only when keys are already held.
        if (state == STATE_OPENED_WITH_KEYS) {
           Util.castNonNull(sessionId);
           restoreOrFetch();
        }
    }

 protected static class InternalMediaDrmHandler extends Handler {
     private final ExoplayerDrmSession session;
     private boolean isReleased;

     InternalMediaDrmHandler(Looper playbackLooper, @NonNull  ExoplayerDrmSession session) {
         super(playbackLooper);
         this.session = session;
     }

     @Override
     public synchronized void handleMessage(@NonNull Message msg) {
         // release() runs on another thread. Running under the same lock makes release wait for a
         // message in progress, and a message taken off the queue after release does nothing.
         synchronized (this) {
             if (isReleased) {
                 return;
             }
         }

         try {
             Logger.d("MediaDrmHandler event:" + msg.what);
             switch (msg.what) {
                 case MediaDrm.EVENT_PROVISION_REQUIRED:
                     Logger.d("MediaDrmHandler EVENT_PROVISION_REQUIRED");
                     // Provisioning is left to the player. The session only steps back to
                     // STATE_OPENED.
                     session.state = STATE_OPENED;
                     //we will pass control back to the player.
                     break;
                 case MediaDrm.EVENT_KEY_REQUIRED:
                     Logger.d("MediaDrmHandler EVENT_KEY_REQUIRED");
                     session.restoreOrFetch();
                     break;
                 case MediaDrm.EVENT_KEY_EXPIRED:
                     Logger.d("MediaDrmHandler EVENT_KEY_EXPIRED");
                     try {
                         session.onExpired();
                     } catch (Exception e) {
                         // Any failure from onExpired is reported as a KeysExpiredException; the
                         // original exception is only logged.
                         Logger.e("Caught Exception from onExpiry()", e);
                         session.onError(new KeysExpiredException(),1);
                     }
                     break;
                 default:
                     break;
             }
         } catch (Exception e) {
            synchronized (this) {
                // Errors that surface after release are dropped so a torn-down session is not
                // moved to STATE_ERROR.
                if (!isReleased) {
                    session.onError(e,2);
                }
            }
        }
    }

     public synchronized void release() {
         // Queued messages are cleared before the flag is set. Both happen under the lock that
         // handleMessage checks.
         removeCallbacksAndMessages(null);
         isReleased = true;
     }
 }

}
