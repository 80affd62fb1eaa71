package com.briridor.virtuososdk.support.exoplayer216.drm;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher;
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

// DRM session backed by an ExoMediaDrm instance, restoring offline keys or requesting new ones.
@RequiresApi(18)
class ExoplayerDrmSession implements DrmSession, MediaDrm.OnEventListener
{
  /**
   * Manages provisioning requests.
   */
  public interface ProvisioningManager {

    /**
     * Called when a session requires provisioning.
     */
    void requestProvisioning();

    void onError(Exception error);

    /**
     * Called with the cache ID of the asset.
     */
    void fetchKeys(String uri) throws UnsupportedDrmException;

    void onKeysLoaded(String cacheId);

    void removeKey(String cacheId);

    /**
     * Loads the existing offline keyset for a given asset
     *
     * @param cacheId The ID of the asset we want keys for
     * @return the keyset bytes, or null if there are none
     */
    byte[] loadExistingKeys(String cacheId);
  }

  /**
   * Notified after every acquire and release with the updated count, which can be zero after a
   * release.
   */
  public interface ReferenceCountListener {
    void onReferenceCountIncremented(ExoplayerDrmSession session, int newReferenceCount);

    void onReferenceCountDecremented(ExoplayerDrmSession session, int newReferenceCount);
  }

  public final VirtuosoDrmInitData drmInitData;
  final UUID uuid;

  private @DrmSession.State int state;
  private final boolean playClearSamplesWithoutKeys;
  private final boolean isPlaceholderSession;
  private final ExoMediaDrm mediaDrm;
  private final ProvisioningManager provisioningManager;
  private final ReferenceCountListener referenceCountListener;
  private MediaDrm.OnEventListener mDrmEventListener;
  private String cacheId;
  private int internalId;
  private int referenceCount = 0;
  @Nullable private HandlerThread requestHandlerThread;
  @Nullable InternalMediaDrmHandler requestHandler;
  @Nullable private byte[] sessionId;
  @Nullable private KeySessionData keySessionData;
  @Nullable private DrmSessionException lastException;
  @Nullable private CryptoConfig cryptoConfig;
  private final CopyOnWriteMultiset<EventDispatcher> eventDispatchers;

  public ExoplayerDrmSession(UUID uuid, VirtuosoDrmInitData drmInitData, String cacheId, KeySessionData keySessionData, ExoMediaDrm mediaDrm, ProvisioningManager manager, @NonNull ReferenceCountListener referenceCountListener, boolean playClearSamplesWithoutKeys, boolean isPlaceholderSession)
  {
    this.uuid = uuid;
    this.drmInitData = drmInitData;
    this.keySessionData = keySessionData;
    this.mediaDrm = mediaDrm;
    this.provisioningManager = manager;
    this.mDrmEventListener = null;
    this.referenceCountListener = referenceCountListener;
    this.cacheId = cacheId;
    this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
    this.isPlaceholderSession = isPlaceholderSession;
    this.eventDispatchers = new CopyOnWriteMultiset<>();
    // Construction does not open anything; the session opens on the first acquire().
    state = STATE_OPENING;
  }

  public String getCacheId() {
    return cacheId;
  }

  public void setInternalId(int id) {
    internalId = id;
  }

  public int getInternalId() {
    return internalId;
  }

  @Override
  public final @DrmSession.State int getState() {
    return state;
  }

  @Override
  public boolean playClearSamplesWithoutKeys() {
    return playClearSamplesWithoutKeys;
  }

  @Override
  @Nullable
  public final DrmSessionException getError() {
    return state == STATE_ERROR ? lastException : null;
  }

  public UUID getSchemeUuid()
  {
    return uuid;
  }

  @Override
  @Nullable
  public final CryptoConfig getCryptoConfig() {
    return cryptoConfig;
  }

  @Override
  @Nullable
  public Map<String, String> queryKeyStatus() {
    return sessionId == null ? null : mediaDrm.queryKeyStatus(sessionId);
  }

  @Override
  @Nullable
  public byte[] getOfflineLicenseKeySetId() {
    // keySessionData must be non-null here; it is set only in the constructor.
    KeySetId keySetId = keySessionData.getOfflineKeySetId();
    return keySetId != null ? keySetId.asBytes() : null;
  }

  @Override
  public boolean requiresSecureDecoder(String mimeType) {
    // Throws IllegalStateException when no session is open.
    return mediaDrm.requiresSecureDecoder(Assertions.checkStateNotNull(sessionId), mimeType);
  }

  public void acquire(@Nullable EventDispatcher eventDispatcher) {
    // A negative count is logged and reset to zero so the next acquire still counts as the first
    // one and opens the session.
    if(referenceCount<0)
    {
      Logger.e("Session reference count less than zero: " + referenceCount);
      referenceCount = 0;
    }

    if (eventDispatcher != null) {
      eventDispatchers.add(eventDispatcher);
    }
    // The first reference opens the DRM session on its own handler thread. Later references only
    // tell a dispatcher it has been acquired when the session is already open and this is that
    // dispatcher's first registration.
    if (++referenceCount == 1) {
      Assertions.checkState(state == STATE_OPENING);
      requestHandlerThread = new HandlerThread("Virtuoso:DrmRequestHandler");
      requestHandlerThread.start();
      requestHandler = new InternalMediaDrmHandler(requestHandlerThread.getLooper(), this);
      if (openInternal()) {
        restoreOrFetch();
      }
    } else if (eventDispatcher != null && isOpen() && eventDispatchers.count(eventDispatcher) == 1) {
      eventDispatcher.drmSessionAcquired(state);
    }
    referenceCountListener.onReferenceCountIncremented(this, referenceCount);
  }

  @Override
  public void release(@Nullable EventDispatcher eventDispatcher) {
    if (referenceCount <= 0) {
      Logger.e("release() called on a session that's already fully released.");
      return;
    }
    // The handler is flushed and marked released before its thread quits, so queued MediaDrm
    // events are never delivered to a closed session.
    if (--referenceCount == 0) {
      // Assigning null to various non-null variables for clean-up.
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
    if (eventDispatcher != null) {
      eventDispatchers.remove(eventDispatcher);
      // The same dispatcher may be added more than once; it is only told it was released when its
      // last registration is removed.
      if (eventDispatchers.count(eventDispatcher) == 0) {
        eventDispatcher.drmSessionReleased();
      }
    }
    referenceCountListener.onReferenceCountDecremented(this, referenceCount);
  }

  /**
   * Attempt to open the session if it is not already open.
   * @return true if the session is open
   */
  private boolean openInternal() {
    if (isOpen()) {
      // Already opened
      return true;
    }

    try {
      sessionId = mediaDrm.openSession();
      cryptoConfig = mediaDrm.createCryptoConfig(sessionId);
      state = STATE_OPENED;
      // The lambda needs an effectively final copy of the state.
      int localState = state;
      dispatchEvent(eventDispatcher -> eventDispatcher.drmSessionAcquired(localState));

      Assertions.checkNotNull(sessionId);
      return true;
    } catch (NotProvisionedException e) {
      // When provisioning is required, the state stays STATE_OPENING and no error is recorded; the
      // method returns false so no keys are requested yet.
      provisioningManager.requestProvisioning();
    } catch (Exception e) {
      onError(e, 1);
    }
    return false; // Either not provisioned, or failed to open
  }

  /**
   * Pass through for any errors thrown when acquiring keys from this session
   *
   * @param e     The exception
   * @param fromExoMediaDrm True if the `e` param was thrown by an ExoMediaDrm instance; False if not
   */
  public void onKeysError(final Exception e, boolean fromExoMediaDrm)
  {
    if (e instanceof NotProvisionedException) {
      provisioningManager.requestProvisioning();
    } else {
      // Error source 1 marks the exception as thrown by ExoMediaDrm and 2 as a license acquisition
      // failure. This decides which error code DrmUtil assigns.
      onError(e, fromExoMediaDrm ? 1 : 2);
    }
  }

  private void onError(final Exception e, int errorSource) {
    lastException = new DrmSessionException(e, DrmUtil.getErrorCodeForMediaDrmException(e, errorSource));
    Logger.e("DRM session error", e);
    dispatchEvent(eventDispatcher -> eventDispatcher.drmSessionManagerError(e));
    // An error after keys are loaded keeps STATE_OPENED_WITH_KEYS, so playback with loaded keys
    // continues. getError() still returns null in that case, even though lastException is set.
    if (state != STATE_OPENED_WITH_KEYS) {
      state = STATE_ERROR;
    }
  }

  private boolean isOpen() {
    return state == STATE_OPENED || state == STATE_OPENED_WITH_KEYS;
  }

  public boolean hasSessionId(byte[] sessionId)
  {
    // Arrays.equals treats two nulls as equal, so a session with no open id matches a null
    // argument.
    return Arrays.equals(this.sessionId, sessionId);
  }

  /**
   * Restores keys if they are available, otherwise requests that they be fetched.
   * Placeholder sessions do nothing.
   */
  synchronized public void restoreOrFetch() {
    // Placeholder sessions never restore or request keys.
    if (isPlaceholderSession)
    {
      return;
    }

    try
    {
      boolean restored = restoreKeys();
      if (restored) {
        provisioningManager.onKeysLoaded(cacheId);
      } else {
        provisioningManager.fetchKeys(cacheId);
      }
    } catch (UnsupportedDrmException e) {
      Logger.w("Unsupported DRM in restore or fetch");
      onError(e, 1);
    }
  }

  /**
   * Restores keys to the session from the offline keyset held in memory, or from stored keys
   * when there is none in memory or the keys should be renewed.
   *
   * @return true if keys were restored and do not need renewal
   */
  synchronized private boolean restoreKeys() {
    KeySetId offlineKey = keySessionData.getOfflineKeySetId();

    // Use the existing offline keys in memory when available
    if(offlineKey == null || keySessionData.shouldRenew()) {
      // Find existing keyset - if there is one
      byte[] keysetBytes = provisioningManager.loadExistingKeys(cacheId);
      // If null we will return false. Otherwise the restore call will occur below and either true
      // or false will be returned based on whether the keys are loaded.
      if (keysetBytes != null) {
        offlineKey = KeySetId.from(keysetBytes);
      }
    }

    // A call to restore keys will occur with either an existing offline key or it will return false
    // if no offline key was found
    return restoreKeys(offlineKey);
  }

  /**
   * Attempts to restore keys from an existing offline key set
   *
   * @param offlineKey    The keyset to loaded from
   * @return              If keys were successfully restored, returns true
   */
  public boolean restoreKeys(KeySetId offlineKey) {
    // If keyset returned set the states and restore the keys
    if (offlineKey != null) {
      try {
        mediaDrm.restoreKeys(sessionId, offlineKey.asBytes());
        state = STATE_OPENED_WITH_KEYS;

        // Hold the keys in the keySessionData for expiry purposes
        keySessionData.setOfflineKeySetId(offlineKey);
        keySessionData.setLoaded();

        // Read the properties to determine whether we should attempt to renew these keys
        keySessionData.copyProperties(queryKeyStatus());
      } catch (IllegalStateException e) {
        Logger.e("restoring keys caught " + e.getClass().getSimpleName()
            + " with " + e.getMessage() +
            " - will try to fetch", e);
        // After a failed restore the state drops back to STATE_OPENED, and returning false makes
        // restoreOrFetch() request a fetch.
        keySessionData.resetLoaded();
        state = STATE_OPENED;

        return false; // Fetch keys
      }

      // Keys that need renewal stay restored in the session, but returning false makes
      // restoreOrFetch() fetch new ones while the state drops back to STATE_OPENED.
      if (keySessionData.shouldRenew()) {
        Logger.d("Should Attempt to Renew License");
        state = STATE_OPENED;
        return false;
      }
      return true;
    } else {
      state = STATE_OPENED;
      return false;
    }
  }

  private void onExpired() throws Exception {
    // Expiry is ignored while keys are still being loaded; only a session holding keys refetches.
    if (state != STATE_OPENED_WITH_KEYS) {
      Logger.d("Keys expired. Still loading keys");
      return;
    }
    // Need to refetch
    state = STATE_OPENED;
    Logger.d("Keys expired. Removing and requesting new for:" + cacheId);
    // The stored key is removed before fetching so the next restore does not reload the expired
    // keyset.
    provisioningManager.removeKey(cacheId);
    provisioningManager.fetchKeys(cacheId);
  }

  public void onMediaDrmEvent(int what) {
    switch (what) {
      case MediaDrm.EVENT_KEY_REQUIRED:
        onKeysRequired();
        break;
      default:
        break;
    }
  }

  private void onKeysRequired() {
    // Only a session that already holds keys reacts. Sessions that are still opening get their
    // keys through acquire().
    if (state == STATE_OPENED_WITH_KEYS) {
      Util.castNonNull(sessionId);
      restoreOrFetch();
    }
  }

  protected static class InternalMediaDrmHandler extends Handler {
    final private ExoplayerDrmSession session;
    private boolean isReleased;
    InternalMediaDrmHandler(Looper looper, @NonNull ExoplayerDrmSession session)
    {
      super(looper);
      this.session = session;
    }

    @Override
    public synchronized void handleMessage(Message msg) {
      // Do not proceed if session is released
      synchronized (this) {
        // Runs under the same lock as release(), so release waits for a message in progress and
        // a message dequeued after release does nothing.
        if (isReleased) return;
      }
      try {
        Logger.d("MediaDrmHandler event:" + msg.what);
        switch (msg.what) {
          case MediaDrm.EVENT_PROVISION_REQUIRED:
            Logger.d("MediaDrmHandler EVENT_PROVISION_REQUIRED");
            // A provisioning event moves the session back to STATE_OPENED without loading any
            // keys.
            session.state = STATE_OPENED;
            break;
          case MediaDrm.EVENT_KEY_REQUIRED:
            Logger.d("MediaDrmHandler EVENT_KEY_REQUIRED");
            session.restoreOrFetch();
            break;
          case MediaDrm.EVENT_KEY_EXPIRED:
            Logger.d("MediaDrmHandler EVENT_KEY_EXPIRED");
            try {
              session.onExpired();
            }catch(Exception e)
            {
              Logger.e("Caught Exception from onExpiry()", e);
              session.onError(new KeysExpiredException(), 1);
            }
            break;
        }
      }catch(Exception e)
      {
        synchronized(this)
        {
          // Exceptions raised while the handler is being released are dropped instead of being
          // reported as session errors.
          if(isReleased == false)
          {
            session.onError(e, 2);
          }
        }
      }
    }

    public synchronized void release() {
      // Make sure to flush the queue.
      removeCallbacksAndMessages(null);
      isReleased = true;
    }
  }

  private void dispatchEvent(Consumer<EventDispatcher> event) {
    for (EventDispatcher eventDispatcher : eventDispatchers.elementSet()) {
      event.accept(eventDispatcher);
    }
  }

  // MediaDrm.OnEventListener implementation
  @Override
  public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data)
  {
    if(mDrmEventListener!=null)
    {
      try
      {
        // Exceptions from the external listener are swallowed so the event still reaches the
        // internal handler below.
        mDrmEventListener.onEvent(md,sessionId,event,extra,data);
      }catch(Exception x)
      {
        //throw away any exception thrown by an external handler - this guarantees that internal mechanisms
        // will be respected.
      }
    }
    if(requestHandler!=null)
    {
      // The MediaDrm event code is used directly as the message what, which handleMessage switches
      // on.
      requestHandler.sendEmptyMessage(event);
    }
  }
}
