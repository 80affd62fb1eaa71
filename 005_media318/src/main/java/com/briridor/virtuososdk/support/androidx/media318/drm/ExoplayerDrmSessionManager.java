package com.briridor.virtuososdk.support.androidx.media318.drm;

import static androidx.media3.common.util.Assertions.checkArgument;
import static androidx.media3.common.util.Assertions.checkNotNull;
import static androidx.media3.common.util.Assertions.checkStateNotNull;
import static androidx.media3.common.util.Util.linearSearch;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.media.ResourceBusyException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkCryptoConfig;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet;
import com.briridor.common.repository.interfaces.GlobalAppContext;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.KeySessionData;
import com.briridor.virtuososdk.client.drm.KeySetId;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmInitData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(18)
public class ExoplayerDrmSessionManager  implements DrmSessionManager
{

	private static class CountedKeyFetcher
	{
		/**
		 * The count covers pending fetches for one cacheId. getKeyFetcher increments it and
		 * releaseKeyFetcher decrements it.
		 */
		public AtomicInteger refCount = new AtomicInteger(0);
		public KeyFetcher keyFetcher;
	}
	
	/** Callbacks for key status events */
	public interface EventListener {
		/**
		 * Invoked when keys have been downloaded and loaded successfully.
		 */
		public void onDrmKeysLoaded();
		/**
		 * Invoked when a non-recoverable error occurs with either a key download
		 * or a key load event.
		 * @param trace The exception describing the error.
		 */
		public void onDrmSessionManagerError(Exception trace);
	}
	
	/**
	 * Builder for {@link ExoplayerDrmSessionManager}.
	 */
	public static final class Builder 
	{
		private final HashMap<String, String> keyRequestParameters;
		private EventListener eventListener;
		private UUID uuid;
		private ExoMediaDrm.Provider exoMediaDrmProvider;
		private boolean multiSession;
		private int[] useDrmSessionsForClearContentTrackTypes;
		private boolean playClearSamplesWithoutKeys;
		private long sessionKeepaliveMs;
		private final ISegmentedAsset asset;
		private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
		
		/**
		 * @param asset The {@link ISegmentedAsset} for which keys are being managed.
		 */
		public Builder(ISegmentedAsset asset)
		{
			this.asset = asset;
			keyRequestParameters = new HashMap<>();
			uuid = C.WIDEVINE_UUID;
			exoMediaDrmProvider = VirtuosoFrameworkMediaDrm.DEFAULT_PROVIDER;
			loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
			// An empty array means clear content never gets a session.
			useDrmSessionsForClearContentTrackTypes = new int[0];
			sessionKeepaliveMs = DEFAULT_SESSION_KEEPALIVE_MS;
			eventListener = null;
		}
		
		/**
		 * Sets the key request parameters used when fetching keys.
		 *
		 * <p>This method overrides any arguments set by previous calls to this method.
		 *
		 * @param keyRequestParameters A map with parameter names as keys and parameter values as
		 *     values, or null to clear the key request parameters.
		 * @return This builder, for convenience.
		 */
		public Builder setKeyRequestParameters(@Nullable Map<String, String> keyRequestParameters) {
			this.keyRequestParameters.clear();
			if (keyRequestParameters != null) {
				this.keyRequestParameters.putAll(keyRequestParameters);
			}
			return this;
		}
		
		/**
		 * Sets the UUID of the protection system and {@link ExoMediaDrm.Provider} to use for drm
		 * sessions.
		 *
		 * <p>The default values for this builder are {@link C#WIDEVINE_UUID} and {@link
		 * VirtuosoFrameworkMediaDrm#DEFAULT_PROVIDER}.
		 *
		 * @param uuid The UUID of the protection system.
		 * @param exoMediaDrmProvider A provider for {@link ExoMediaDrm} instances (see {@link
		 *     VirtuosoFrameworkMediaDrm#DEFAULT_PROVIDER}).
		 * @return This builder, for convenience.
		 */
		public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider) 
		{
			this.uuid = checkNotNull(uuid);
			this.exoMediaDrmProvider = checkNotNull(exoMediaDrmProvider);
			return this;
		}
		
		/**
		 * Sets whether this session manager may hold multiple sessions.
		 *
		 * <p>If enabled, an existing session is reused only for equal DRM init data. If disabled, a
		 * single session is shared.
		 *
		 * <p>By default, the multi session feature is disabled.
		 *
		 * @param multiSession Whether multiple sessions may be used.
		 * @return This builder, for convenience.
		 */
		public Builder setMultiSession(boolean multiSession)
		{
			this.multiSession = multiSession;
			return this;
		}
		
		/**
		 * Sets whether sessions should be used for clear tracks of type {@link C#TRACK_TYPE_VIDEO} and
		 * {@link C#TRACK_TYPE_AUDIO}.
		 *
		 * <p>By default, no sessions are used for clear content.
		 *
		 * @param trackTypes The track types for which to use a drm session.
		 * @return This builder, for convenience.
		 */
		public Builder setUseDrmSessionsForClearContent(@C.TrackType int... trackTypes) {
			for (@C.TrackType int trackType : trackTypes) {
				checkArgument(trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO);
			}
			// The array is cloned so that later changes by the caller do not reach the builder.
			this.useDrmSessionsForClearContentTrackTypes = trackTypes.clone();
			return this;
		}
		
		/**
		 * Sets whether clear samples may be played before keys are loaded.
		 *
		 * <p>By default, the option is disabled.
		 *
		 * @param playClearSamplesWithoutKeys Whether clear samples without keys can be played.
		 * @return This builder, for convenience.
		 */
		public Builder setPlayClearSamplesWithoutKeys(boolean playClearSamplesWithoutKeys) {
			this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
			return this;
		}
		
		/**
		 * Sets the {@link LoadErrorHandlingPolicy}.
		 *
		 * @param loadErrorHandlingPolicy A {@link LoadErrorHandlingPolicy}.
		 * @return This builder, for convenience.
		 */
		public Builder setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy)
		{
			this.loadErrorHandlingPolicy = checkNotNull(loadErrorHandlingPolicy);
			return this;
		}
		
		/**
		 * Sets the duration for which sessions should be kept-alive after they are no longer referenced.
		 * The duration must be positive. By default, sessions are kept alive for {@link
		 * #DEFAULT_SESSION_KEEPALIVE_MS} milliseconds.
		 *
		 * <p>Setting to {@link C#TIME_UNSET} disables the keep-alive timeout.
		 *
		 * @param sessionKeepaliveMs The duration after which unused sessions should be released, or
		 *     {@link C#TIME_UNSET}.
		 * @return This builder, for convenience.
		 */
		public Builder setSessionKeepaliveMs(long sessionKeepaliveMs)
		{
			checkArgument(sessionKeepaliveMs > 0 || sessionKeepaliveMs == C.TIME_UNSET);
			this.sessionKeepaliveMs = sessionKeepaliveMs;
			return this;
		}
		
		/**
		 * Optionally sets an event listener to receive callbacks about key status.
		 *
		 * @param listener A {@link EventListener}.
		 * @return This builder, for convenience.
		 */
		public Builder setInternalEventListener(EventListener listener) 
		{
			this.eventListener = listener;
			return this;
		}
		
		/**
		 * Builds an {@link ExoplayerDrmSessionManager} instance.
		 *
		 * @return A new instance.
		 */
		public ExoplayerDrmSessionManager build() 
		{
			return new ExoplayerDrmSessionManager(uuid, exoMediaDrmProvider, asset, keyRequestParameters, multiSession, eventListener, useDrmSessionsForClearContentTrackTypes, playClearSamplesWithoutKeys, loadErrorHandlingPolicy, sessionKeepaliveMs);
		}
	}
	
	/**
	 * The key to use when passing CustomData to a PlayReady instance in an optional parameter map.
	 */
	public static final String PLAYREADY_CUSTOM_DATA_KEY = "PRCustomData";

	/** The default {@link Builder#setSessionKeepaliveMs(long) session keepalive duration}, in milliseconds. */
	public static final long DEFAULT_SESSION_KEEPALIVE_MS = 5 * 60 * C.MILLIS_PER_SECOND;
	
	/**
	 * The UUID of the drm scheme.
	 */
	private final UUID uuid;
	private final ExoMediaDrm.Provider exoMediaDrmProvider;
	@Nullable private ExoMediaDrm exoMediaDrm;
	@Nullable private ExoplayerDrmSession placeholderDrmSession;
	@Nullable private ExoplayerDrmSession noMultiSessionDrmSession;
	private final boolean multiSession;
	private final HashMap<String, String> keyRequestParameters;
	
	private final int[] useDrmSessionsForClearContentTrackTypes;
	private final boolean playClearSamplesWithoutKeys;
	private final long sessionKeepaliveMs;
	
	private final Set<PreacquiredSessionReference> preacquiredSessionReferences;
	
	/* package */ @Nullable volatile ExoplayerDrmSessionManager.MediaDrmHandler mediaDrmHandler;
	
	private Handler eventHandler;
	@Nullable private final EventListener eventListener;
	
	private final ReferenceCountListenerImpl referenceCountListener;
	private final Set<ExoplayerDrmSession> keepaliveSessions;
	
	private int prepareCallsCount;
	@Nullable private Looper playbackLooper;
	@Nullable private Handler playbackHandler;
	private PlayerId playerId;
	private final KeyFetcherProvisioningImpl provisioningImpl;
	private final Map<String, CountedKeyFetcher> keyFetcherMap = new ConcurrentHashMap<>();
	private final Map<String, KeySessionData> sessionDataMap = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, ExoplayerDrmSession>> sessionMap = new ConcurrentHashMap<>();
	private final List<ExoplayerDrmSession> sessions;
	private final ConcurrentHashSet<String> currentFetch = new ConcurrentHashSet<>();
	
	private final ILicenseManager licenseManager;
	
	private KeyFetcher.SessionProvisioner mSessionProvisioner;
	
	@Override
	public void setPlayer(Looper playbackLooper, PlayerId playerId) {
		initPlaybackLooper(playbackLooper);
		this.playerId = playerId;
	}
	
	ExoplayerDrmSessionManager(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider, ISegmentedAsset asset, HashMap<String, String> optionalKeyRequestParameters, boolean multiSession, EventListener eventListener, int[] useDrmSessionsForClearContentTrackTypes, boolean playClearSamplesWithoutKeys, LoadErrorHandlingPolicy loadErrorHandlingPolicy, long sessionKeepaliveMs)
	{
		this.uuid = uuid;
		this.exoMediaDrmProvider = exoMediaDrmProvider;
		this.multiSession = multiSession;
		this.keyRequestParameters = optionalKeyRequestParameters;
		this.useDrmSessionsForClearContentTrackTypes = useDrmSessionsForClearContentTrackTypes;
		this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
		this.eventListener = eventListener;
		if(this.eventListener != null) {
			// new Handler() binds to the calling thread's looper. With a listener set, the
			// constructor must run on a looper thread, and callbacks arrive there.
			this.eventHandler = new Handler();
		}
		sessions = new ArrayList<>();
		referenceCountListener = new ReferenceCountListenerImpl();
		preacquiredSessionReferences = Sets.newIdentityHashSet();
		keepaliveSessions = Sets.newIdentityHashSet();
		this.sessionKeepaliveMs = sessionKeepaliveMs;
		// Each manager gets a license manager built for its own asset. Keys are stored and looked
		// up by cacheId through it.
		this.licenseManager = CommonUtil.getLicenseManagerFactory().buildWithAsset(GlobalAppContext.getInstance().get(), asset);
		provisioningImpl = new KeyFetcherProvisioningImpl();
	}
	
	// DrmSessionManager implementation.
	@Override
	public final void prepare() {
		// Calls are counted, and only the first prepare does setup. On a later re-prepare,
		// sessions that outlived the last release() get their keep-alive reference back, because
		// release() dropped it.
		if (prepareCallsCount++ != 0) {
			return;
		}
		if (exoMediaDrm == null) {
			exoMediaDrm = exoMediaDrmProvider.acquireExoMediaDrm(uuid);
			exoMediaDrm.setOnEventListener(new MediaDrmEventListener());
			
			// We perform some modifications for our framework wrapper of Media DRM.
			// As the drm is provided by the SDK we are making some assumptions
			if (!(exoMediaDrm instanceof VirtuosoFrameworkMediaDrm)) {
				throw new IllegalArgumentException("Virtuoso Drm Management can only operate with a virtuoso specific framework media drm.");
			}
			// The properties are applied to the underlying MediaDrm right after it is acquired,
			// before any session opens.
			MediaDrm mdrm = ((VirtuosoFrameworkMediaDrm) exoMediaDrm).getMediaDrm();
			CommonUtil.addMediaDrmProperties(mdrm);
			
		} else if (sessionKeepaliveMs != C.TIME_UNSET) {
			// Re-acquire held sessions
			for (int i = 0; i < sessions.size(); i++) {
				sessions.get(i).acquire(/* eventDispatcher= */ null);
			}
		}
	}
	
	
	@Override
	public final void release() {
		// Only the release that balances the first prepare tears anything down. Earlier calls just
		// decrement.
		if (--prepareCallsCount != 0) {
			return;
		}
		// Discard kept alive sessions.
		if (sessionKeepaliveMs != C.TIME_UNSET) {
			// The list is copied because each release can reach a reference count of 0, and that
			// removes the session from sessions during iteration.
			List<ExoplayerDrmSession> keepaliveSessions = new ArrayList<>(sessions);
			for (int i = 0; i < keepaliveSessions.size(); i++) {
				keepaliveSessions.get(i).release(/* eventDispatcher= */ null);
			}
		}
		if (keyFetcherMap.size() > 0) {
			for (CountedKeyFetcher fetcher : keyFetcherMap.values()) {
				fetcher.keyFetcher.close();
			}
		}
		keyFetcherMap.clear();
		sessionDataMap.clear();
		if (mSessionProvisioner != null) {
			mSessionProvisioner.close();
			mSessionProvisioner = null;
		}
		releaseAllPreacquiredSessions();
		maybeReleaseMediaDrm();
	}
	
	@Override
	public DrmSessionManager.DrmSessionReference preacquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
		// The manager must be prepared, and setPlayer must have run, before sessions can be
		// preacquired.
		Assertions.checkState(prepareCallsCount > 0);
		checkStateNotNull(playbackLooper);
		PreacquiredSessionReference preacquisedSessionReferance = new PreacquiredSessionReference(eventDispatcher);
		preacquisedSessionReferance.acquire(format);
		return preacquisedSessionReferance;
	}
	
	
	@Override
	@Nullable
	public DrmSession acquireSession(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
		Assertions.checkState(prepareCallsCount > 0);
		checkStateNotNull(playbackLooper);
		return acquireSession(playbackLooper, eventDispatcher, format, /* shouldReleasePreacquiredSessionsBeforeRetrying= */ true);
	}
	
	@Nullable
	private DrmSession maybeAcquirePlaceholderSession(
		int trackType,
		boolean shouldReleasePreacquiredSessionsBeforeRetrying
	) {
		ExoMediaDrm mediaDrm = checkNotNull(exoMediaDrm);
		// On devices that need keys before the codec can be configured, placeholder sessions are
		// never used. Null here means clear content gets no session.
		boolean avoidPlaceholderDrmSessions =
			mediaDrm.getCryptoType() == C.CRYPTO_TYPE_FRAMEWORK
				&& FrameworkCryptoConfig.WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC;
		if (avoidPlaceholderDrmSessions
			|| linearSearch(useDrmSessionsForClearContentTrackTypes, trackType) == C.INDEX_UNSET
			|| mediaDrm.getCryptoType() == C.CRYPTO_TYPE_UNSUPPORTED) {
			return null;
		}
		if (placeholderDrmSession == null) {
			// A placeholder has no scheme data and a null cacheId. It is therefore never put in
			// sessionMap or sessionDataMap, and key responses never reach it.
			ExoplayerDrmSession sessions = createAndAcquireSessionWithRetry(
				new VirtuosoDrmInitData(new VirtuosoDrmInitData.SchemeInitData[0]),
				/* cacheId= */ null,
				/* isPlaceholderSession= */ true,
				/* eventDispatcher= */ null,
				shouldReleasePreacquiredSessionsBeforeRetrying
			);
			this.sessions.add(sessions);
			placeholderDrmSession = sessions;
		} else {
			placeholderDrmSession.acquire(/* eventDispatcher= */ null);
		}
		return placeholderDrmSession;
	}
	
	@Nullable
	private DrmSession acquireSession(
		Looper playbackLooper,
		@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher,
		Format format,
		boolean shouldReleasePreacquiredSessionsBeforeRetrying
	) {
		maybeCreateMediaDrmHandler(playbackLooper);
		if (format.drmInitData == null) {
			return maybeAcquirePlaceholderSession(
				MimeTypes.getTrackType(format.sampleMimeType),
				shouldReleasePreacquiredSessionsBeforeRetrying
			);
		}
		VirtuosoDrmInitData drmInitData = getVirtuosoDrmInitData(format.drmInitData);
		List<DrmInitData.SchemeData> initData = getSchemeDatas(checkNotNull(format.drmInitData), uuid, false);
		byte[] data = ((VirtuosoFrameworkMediaDrm) checkNotNull(exoMediaDrm)).getInitData(initData);
		// The cache id is derived from the framework init data bytes. Formats with the same init
		// data share one KeySessionData, one key fetcher and one sessionMap entry.
		String cacheId = KeyFetcher.cacheId(data);
		// The first format with a given cacheId creates its KeySessionData. The entry is dropped
		// only when the last session registered under that cacheId reaches zero references.
		if (!sessionDataMap.containsKey(cacheId)) {
			KeySessionData ksd = new KeySessionData(cacheId, drmInitData);
			sessionDataMap.put(cacheId, ksd);
		}
		ExoplayerDrmSession session = null;
		if (multiSession) {
			for (ExoplayerDrmSession existingSession : sessions) {
				if (Util.areEqual(existingSession.drmInitData, drmInitData)) {
					session = existingSession;
					break;
				}
			}
		} else {
			// Without multi session, every format reuses the single session, whatever its init
			// data.
			session = noMultiSessionDrmSession;
		}
		if (session == null) {
			// Create a new session.
			session =
				createAndAcquireSessionWithRetry(
					drmInitData,
					cacheId,
					/* isPlaceholderSession= */ false,
					eventDispatcher,
					shouldReleasePreacquiredSessionsBeforeRetrying
				);
			if (!multiSession) {
				noMultiSessionDrmSession = session;
			}
			Map<Integer, ExoplayerDrmSession> map = sessionMap.get(cacheId);
			if (map == null) {
				map = new ConcurrentHashMap<>();
				sessionMap.put(cacheId, map);
			}
			// Register the session under the lowest free internal id for this cache id.
			boolean added = false;
			int i = 0;
			while (!added) {
				if (!map.containsKey(i)) {
					session.setInternalId(i);
					map.put(i, session);
					added = true;
				}
				i++;
			}
			sessions.add(session);
		} else {
			session.acquire(eventDispatcher);
		}
		return session;
	}
	
	private boolean canAcquireSession(DrmInitData drmInitData) {
		List<DrmInitData.SchemeData> matchingSchemeDatas = getSchemeDatas(drmInitData, uuid, true);
		if (matchingSchemeDatas.isEmpty()) {
			// The app has drmInitData, but none for this DRM scheme. It may be that the drmInitData is
			// only for other DRM schemes, or it may be that the data for this scheme is embedded in
			// the media. If we can confirm that we have scheme specific data for another DRM scheme,
			// this is a sign that the manifest specified the wrong data for this DRM scheme.
			if (drmInitData.schemeDataCount != 1 || !drmInitData.get(0).matches(C.COMMON_PSSH_UUID)) {
				// Unknown, but it seems unlikely that the data for our scheme is actually embedded, so
				// pretend this DRM scheme is not supported.
				return false;
			}
			Logger.w("DrmInitData only contains common PSSH SchemeData. Assuming support for: " + uuid,
				new Object[0]);
		}
		String schemeType = drmInitData.schemeType;
		// A null or cenc scheme type is always accepted, cbcs needs API 25, cbc1 and cens are
		// rejected, and any other type is accepted.
		if (schemeType == null || "cenc".equals(schemeType)) {
			return true;
		} else if ("cbcs".equals(schemeType)) {
			return Util.SDK_INT >= 25;
		} else {
			return !("cbc1".equals(schemeType) || "cens".equals(schemeType));
		}
	}
	
	@Override
	public int getCryptoType(Format format) {
		int cryptoType = checkNotNull(exoMediaDrm).getCryptoType();
		if (format.drmInitData == null) {
			// The content doesn't use drm.
			int trackType = MimeTypes.getTrackType(format.sampleMimeType);
			// Clear content reports a crypto type only for track types configured to use sessions
			// for clear content.
			return linearSearch(useDrmSessionsForClearContentTrackTypes, trackType) != C.INDEX_UNSET ? cryptoType : C.CRYPTO_TYPE_NONE;
		}
		return canAcquireSession(format.drmInitData) ? cryptoType : C.CRYPTO_TYPE_UNSUPPORTED;
	}
	
	/**
	 * The looper is fixed by the first call. Any later call must pass the same looper or the state
	 * check fails.
	 */
	private synchronized void initPlaybackLooper(Looper playbackLooper) {
		if (this.playbackLooper == null) {
			this.playbackLooper = playbackLooper;
			this.playbackHandler = new Handler(playbackLooper);
		} else {
			Assertions.checkState(this.playbackLooper == playbackLooper);
			checkNotNull(playbackHandler);
		}
	}
	
	private void maybeCreateMediaDrmHandler(Looper playbackLooper) {
		// Created once, on the playback looper, on the first acquire. The field is volatile
		// because MediaDrmEventListener reads it from the MediaDrm event thread.
		if (mediaDrmHandler == null) {
			mediaDrmHandler = new MediaDrmHandler(playbackLooper);
		}
	}
	
	private void maybeReleaseMediaDrm() {
		// MediaDrm is released only when nothing is prepared, no session is held and no
		// preacquired reference remains, whichever of these happens last.
		if (exoMediaDrm != null && prepareCallsCount == 0 && sessions.isEmpty() && preacquiredSessionReferences.isEmpty()) {
			checkNotNull(exoMediaDrm).release();
			exoMediaDrm = null;
		}
	}
	
	private ExoplayerDrmSession createAndAcquireSessionWithRetry(
		VirtuosoDrmInitData drmInitData,
		String cacheId,
		boolean isPlaceholderSession,
		@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher,
		boolean shouldReleasePreacquiredSessionsBeforeRetrying
	) {
		ExoplayerDrmSession session =
			createAndAcquireSession(drmInitData, cacheId, isPlaceholderSession, eventDispatcher);
		// Freeing space is done in two stages. Idle keep-alive sessions are released first.
		// Preacquired sessions are released only if the device is still out of resources and the
		// caller allows it. Preacquisition passes false, so it never tears down other preacquired
		// references.
		if (acquisitionFailedIndicatingResourceShortage(session) && !keepaliveSessions.isEmpty()) {
			// Release the keep-alive sessions so that we're able to acquire another one.
			releaseAllKeepaliveSessions();
			undoAcquisition(session, eventDispatcher);
			session = createAndAcquireSession(drmInitData, cacheId, isPlaceholderSession, eventDispatcher);
		}
		if (acquisitionFailedIndicatingResourceShortage(session)
			&& shouldReleasePreacquiredSessionsBeforeRetrying
			&& !preacquiredSessionReferences.isEmpty()) {
			// Release the preacquired sessions and any remaining keep-alive sessions so that we're
			// able to acquire another one.
			releaseAllPreacquiredSessions();
			if (!keepaliveSessions.isEmpty()) {
				releaseAllKeepaliveSessions();
			}
			undoAcquisition(session, eventDispatcher);
			session = createAndAcquireSession(drmInitData, cacheId, isPlaceholderSession, eventDispatcher);
		}
		return session;
	}
	
	private static boolean acquisitionFailedIndicatingResourceShortage(
		DrmSession session
	) {
		// ResourceBusyException only exists from API 19, so on older releases any error is treated
		// as a resource shortage and triggers the retry.
		return session.getState() == DrmSession.STATE_ERROR && (Util.SDK_INT < 19 || checkNotNull(session.getError()).getCause() instanceof ResourceBusyException);
	}
	
	/**
	 * Undoes an acquisition previously made by {@link #createAndAcquireSession}.
	 *
	 * <p>This releases the acquired reference, and the keep-alive reference if one was taken
	 * because of the {@code sessionKeepaliveMs} setting.
	 */
	private void undoAcquisition(DrmSession session, @Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
		session.release(eventDispatcher);
		// This must mirror createAndAcquireSession: two acquires when keep-alive is on, so two
		// releases here. Otherwise the failed session leaks a reference and is never removed.
		if (sessionKeepaliveMs != C.TIME_UNSET) {
			// We were in the keep-alive set.
			session.release(/* eventDispatcher= */ null);
		}
	}
	
	private void releaseAllKeepaliveSessions() {
		// Copied because releasing a kept-alive session removes it from keepaliveSessions through
		// the reference count listener.
		for (ExoplayerDrmSession session : ImmutableSet.copyOf(keepaliveSessions)) {
			session.release(/* eventDispatcher= */ null);
		}
	}
	
	private void releaseAllPreacquiredSessions() {
		// Copied because release() may run inline and remove the reference from the set while it
		// is being iterated.
		for (PreacquiredSessionReference preacquiredSessionReference : ImmutableSet.copyOf(preacquiredSessionReferences)) {
			preacquiredSessionReference.release();
		}
	}
	
	private ExoplayerDrmSession createAndAcquireSession(
		@Nullable VirtuosoDrmInitData drmInitData,
		String cacheId,
		boolean isPlaceholderSession,
		@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher
	) {
		checkNotNull(exoMediaDrm);
		boolean playClearSamplesWithoutKeys =
			this.playClearSamplesWithoutKeys | isPlaceholderSession;
		ExoplayerDrmSession session = new ExoplayerDrmSession(
			uuid,
			drmInitData,
			cacheId,
			cacheId != null ? sessionDataMap.get(cacheId) : null,
			exoMediaDrm,
			provisioningImpl,
			referenceCountListener,
			playClearSamplesWithoutKeys,
			isPlaceholderSession,
			checkNotNull(playerId));
		session.acquire(eventDispatcher);
		// With a keep-alive timeout, every new session takes a second reference owned by this
		// manager, so a player acquire leaves the count at 2. When the player releases, the count
		// drops to 1 and the keep-alive timer starts instead of the session closing.
		if (sessionKeepaliveMs != C.TIME_UNSET) {
			session.acquire(/* eventDispatcher= */ null);
		}
		return session;
	}
	
	@SuppressLint("HandlerLeak")
	private class MediaDrmHandler extends Handler {
		public MediaDrmHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Events without a session id are dropped. Only the first session holding the id
			// receives the event.
			byte[] sessionId = (byte[]) msg.obj;
			if (sessionId == null) {
				return;
			}
			for (ExoplayerDrmSession session : sessions) {
				if (session.hasSessionId(sessionId)) {
					session.onMediaDrmEvent(msg.what);
					return;
				}
			}
		}
	}
	
	private class MediaDrmEventListener implements ExoMediaDrm.OnEventListener {
		@Override
		public void onEvent(
			ExoMediaDrm exoMediaDrm, @Nullable byte[] sessionId, int event, int extra, @Nullable byte[] data
		) {
			// Events are moved onto the playback looper so the sessions list is only walked there.
			checkNotNull(mediaDrmHandler).obtainMessage(event, sessionId)
				.sendToTarget();
		}
	}
	
	private static List<DrmInitData.SchemeData> getSchemeDatas(DrmInitData drmInitData, UUID uuid, boolean allowMissingData) {
		List<DrmInitData.SchemeData> matchingSchemeDatas = new ArrayList<>(drmInitData.schemeDataCount);
		for (int i = 0; i < drmInitData.schemeDataCount; i++) {
			DrmInitData.SchemeData schemeData = drmInitData.get(i);
			// ClearKey may also use the common PSSH data.
			boolean uuidMatches = schemeData.matches(uuid)
				|| (C.CLEARKEY_UUID.equals(uuid) && schemeData.matches(C.COMMON_PSSH_UUID));
			// The support check passes true so entries without data still count. Building init
			// data passes false, so entries with null data are dropped.
			if (uuidMatches && (schemeData.data != null || allowMissingData)) {
				matchingSchemeDatas.add(schemeData);
			}
		}
		return matchingSchemeDatas;
	}
	
	/**
	 * Every scheme entry is copied, not only those matching uuid, so multi session comparisons see
	 * the whole init data.
	 */
	private static VirtuosoDrmInitData getVirtuosoDrmInitData(DrmInitData drmInitData) {
		ArrayList<VirtuosoDrmInitData.SchemeInitData> schemeInitDatas = new ArrayList<>();
		for (int i = 0; i < drmInitData.schemeDataCount; i++) {
			DrmInitData.SchemeData schemeData = drmInitData.get(i);
			schemeInitDatas.add(new VirtuosoDrmInitData.SchemeInitData(schemeData.uuid, schemeData.mimeType, schemeData.data));
		}
		return new VirtuosoDrmInitData(schemeInitDatas);
	}
	
	private class PreacquiredSessionReference implements DrmSessionManager.DrmSessionReference {
		
		@Nullable
		private final DrmSessionEventListener.EventDispatcher eventDispatcher;
		@Nullable
		private DrmSession session;
		private boolean isReleased;
		
		public PreacquiredSessionReference(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
			this.eventDispatcher = eventDispatcher;
		}
		
		public void acquire(Format format) {
			// Acquisition runs later on the playback thread. It is skipped if the manager was
			// fully released, or this reference released, before it ran. The reference joins
			// preacquiredSessionReferences only after a session was acquired.
			checkNotNull(playbackHandler).post(() -> {
				if (prepareCallsCount == 0 || isReleased) {
					return;
				}
				session = acquireSession(checkNotNull(playbackLooper),
					eventDispatcher,
					format, /* shouldReleasePreacquiredSessionsBeforeRetrying= */ false);
				preacquiredSessionReferences.add(this);
			});
		}
		
		@Override
		public void release() {
			// Runs inline when already on the playback thread. isReleased makes repeated calls do
			// nothing.
			Util.postOrRun(checkNotNull(playbackHandler), () -> {
				if (isReleased) {
					return;
				}
				if (session != null) {
					session.release(eventDispatcher);
				}
				preacquiredSessionReferences.remove(this);
				isReleased = true;
			});
		}
	}
	
	private class ReferenceCountListenerImpl implements ExoplayerDrmSession.ReferenceCountListener {
		@Override
		public void onReferenceCountIncremented(ExoplayerDrmSession session, int newReferenceCount) {
			if (sessionKeepaliveMs != C.TIME_UNSET) {
				// The session has been acquired elsewhere so we want to cancel our timeout.
				keepaliveSessions.remove(session);
				checkNotNull(playbackHandler).removeCallbacksAndMessages(session);
			}
		}
		
		@Override
		public void onReferenceCountDecremented(ExoplayerDrmSession session, int newReferenceCount) {
			// A count of 1 means only the manager's keep-alive reference is left. No timer is
			// started once release() has brought prepareCallsCount to 0, because release()
			// discards kept-alive sessions itself.
			if (newReferenceCount == 1 && prepareCallsCount > 0 && sessionKeepaliveMs != C.TIME_UNSET) {
				// Only the internal keep-alive reference remains, so the session can be kept alive.
				keepaliveSessions.add(session);
				// The session is the message token, so removeCallbacksAndMessages(session) cancels
				// exactly this timer. The delay uses uptime, so deep sleep does not count. With
				// the default of 300000 ms, the session closes five minutes after its last outside
				// release.
				checkNotNull(playbackHandler).postAtTime(() -> session.release(/* eventDispatcher= */ null),
					session,
					SystemClock.uptimeMillis() + sessionKeepaliveMs
				);
			} else if (newReferenceCount == 0) {
				// Remove the session, even if it's a keep-alive session.
				sessions.remove(session);
				if (placeholderDrmSession == session) {
					placeholderDrmSession = null;
				}
				if (noMultiSessionDrmSession == session) {
					noMultiSessionDrmSession = null;
				}
				if (sessionKeepaliveMs != C.TIME_UNSET) {
					checkNotNull(playbackHandler).removeCallbacksAndMessages(session);
					keepaliveSessions.remove(session);
				}
				String cacheId = session.getCacheId();
				Map<Integer, ExoplayerDrmSession> map = cacheId != null ? sessionMap.get(cacheId) : null;
				if (map != null) {
					map.remove(Integer.valueOf(session.getInternalId()));
					if(map.size() == 0) {
						sessionMap.remove(cacheId);
						sessionDataMap.remove(cacheId);
					}
				}
			}
			// Any decrement may have removed the last thing keeping exoMediaDrm alive.
			maybeReleaseMediaDrm();
		}
	}
	
	private KeyFetcher getKeyFetcher(String cache_id, @NonNull ExoplayerDrmSession drmSession) throws UnsupportedDrmException
	{
		// Lookup, counting and insertion happen under one lock so that two fetches for a cacheId
		// cannot both create a fetcher.
		synchronized (keyFetcherMap) {
			CountedKeyFetcher fetcher = keyFetcherMap.get(cache_id);
			if(fetcher != null) {
				// double check to make sure this is consistent! if its not the fetcher is invalid to use.
				fetcher.refCount.incrementAndGet();
				// The fetcher is bound to the MediaDrm session it was created for. Keys fetched
				// there would not load into this session, so the fetcher is closed and a new one
				// is created.
				if(!drmSession.hasSessionId(fetcher.keyFetcher.currentSessionId())) {
					Logger.e("Additional key request for existing keys under new session. This will not load into the player. Attempting to restart.", new Object[0]);
					fetcher.keyFetcher.close();
					keyFetcherMap.remove(cache_id);
					fetcher = null;
				}
				
			}
			KeyFetcher ret;
			if(fetcher == null) {
				ret = drmSession.createKeyFetcher(licenseManager, provisioningImpl, keyRequestParameters);
				fetcher = new CountedKeyFetcher();
				fetcher.refCount.incrementAndGet();
				fetcher.keyFetcher = ret;
				keyFetcherMap.put(cache_id, fetcher);
			}else{
				ret = fetcher.keyFetcher;
			}
			return ret;
		}
	}
	
	private void releaseKeyFetcher(String cache_id) {
		synchronized (keyFetcherMap) {
			CountedKeyFetcher fetcher = keyFetcherMap.get(cache_id);
			if(fetcher != null ) {
				// The key fetcher is closed only when the last fetch counted against this cacheId
				// has answered.
				if(fetcher.refCount.decrementAndGet() == 0) {
					fetcher.keyFetcher.close();
					keyFetcherMap.remove(cache_id);
				}
			}
		}
	}
	
	@UnstableApi
	private class KeyFetcherProvisioningImpl implements ExoplayerDrmSession.ProvisioningManager,
		KeyFetcher.KeyResponseHandler
	{
		@Override
		public byte[] loadExistingKeys(String cache_id) {
			return licenseManager.getKey(GlobalAppContext.getInstance().get(), cache_id);
		}
		
		@Override
		public void removeKey(String cache_id) {
			licenseManager.removeKey(GlobalAppContext.getInstance().get(), cache_id);
		}
		
		@Override
		public void requestProvisioning() {
			// Created lazily and reused while provisioning is pending. It is closed in
			// onProvisioned or in release().
			if(mSessionProvisioner == null) {
				
				// We perform some modifications for our framework wrapper of Media DRM.
				// As the drm is provided by the SDK we are making some assumptions
				if (!(exoMediaDrm instanceof VirtuosoFrameworkMediaDrm)) {
					throw new IllegalArgumentException("Virtuoso Drm Management can only operate with a virtuoso specific framework media drm.");
				}
				MediaDrm mdrm = ((VirtuosoFrameworkMediaDrm) exoMediaDrm).getMediaDrm();
				CommonUtil.addMediaDrmProperties(mdrm);
				mSessionProvisioner = new KeyFetcher.SessionProvisioner(GlobalAppContext.getInstance().get(), mdrm, this);
			}
			mSessionProvisioner.provision();
		}
		
		@Override
		public synchronized void fetchKeys(
			@NonNull String cache_id,
			@NonNull ExoplayerDrmSession drmSession
		) throws UnsupportedDrmException {
			// Only one fetch per cacheId is in flight. The id is added here and cleared in
			// onKeyResponse, or here when the fetch cannot be started; later requests are dropped
			// until then.
			if(currentFetch.contains(cache_id)) {
				Logger.d("Skipping restore on license, awaiting fetch existing fetch", new Object[0]);
				return;
			}
			currentFetch.add(cache_id);
			KeySessionData ksd = sessionDataMap.get(cache_id);
			// Session data can be gone if release() cleared the maps while a session still asked
			// for keys.
			if(ksd == null) {
				Logger.e("Key session data from session is missing from manager", new Object[0]);
				throw new IllegalStateException("Key session data in invalid state");
			}
			KeyFetcher keyFetcher = null;
			try {
				keyFetcher = getKeyFetcher(ksd.getId(), drmSession);
				keyFetcher.fetchKeysForInitData(ksd.getData());
			} catch (Exception e) {
				if (keyFetcher != null)
					releaseKeyFetcher(cache_id);
				currentFetch.remove(cache_id);
				throw e;
			}
		}
		
		@Override
		public synchronized void onKeysLoaded(String cacheId) {
			if(eventHandler != null && eventListener != null) {
				eventHandler.post(() -> eventListener.onDrmKeysLoaded());
			}
		}
	
		@Override
		public void onError(Exception e) {
			if(eventHandler != null && eventListener != null) {
				eventHandler.post(() -> eventListener.onDrmSessionManagerError(e));
			}
		}
	
		public void onKeyResponse(String cache_id, byte[] keyResponse, byte[] sessionId, IEngVirtuosoFileSegment segment, Exception error, int errorType) {
			if(error != null)
			{
				// First report the error to every session
				for (Map<Integer, ExoplayerDrmSession> idSessionMap : sessionMap.values()) {
					for(ExoplayerDrmSession sessn : idSessionMap.values())
					{
						boolean mediaDrmError = false;
						// Only error types 14 and 5 are flagged to the session as media DRM
						// errors.
						if(errorType == 14 || errorType == 5) {
							mediaDrmError = true;
						}
						sessn.onKeysError(error, mediaDrmError);
					}
				}
				// Then notify the event listener
				onError(error);
			}else {
				// The new key set id is stored on the shared KeySessionData before each session of
				// this cacheId restores from it.
				KeySetId updatedKeySetId = KeySetId.from(keyResponse);
				KeySessionData ksd = sessionDataMap.get(cache_id);
				if(ksd == null)
				{
					throw new IllegalStateException("inconsistent state for key session data");
				}
				ksd.setOfflineKeySetId(updatedKeySetId);
				Map<Integer, ExoplayerDrmSession> idSessionMap = sessionMap.get(cache_id);
				if(idSessionMap != null && idSessionMap.size() > 0) {
					for (ExoplayerDrmSession sessn : idSessionMap.values()) {
						boolean restored = sessn.restoreKeys(updatedKeySetId, sessionId);
						if (!restored) {
							Logger.w("Failed to restore keys after fetching", new Object[0]);
							// Report the failure to the session
							sessn.onKeysError(new Exception("Cannot restore keys. License renew failed."), false);
						}else
						{
							// This will notify the event listener of key updates.
							onKeysLoaded(cache_id);
						}
					}
				}else{
					Logger.w("Received keyfetcher response for missing cache id.", new Object[0]);
				}
			}
			// This cleanup runs for both success and error. A null cache_id leaves the fetcher
			// count and the in-flight marker untouched.
			if(cache_id != null) {
				releaseKeyFetcher(cache_id);
				currentFetch.remove(cache_id);
			}
		}
	
		public void onProvisioned() {
			// Cleanup the provisioner and refresh any sessions we were waiting on.
			if (mSessionProvisioner != null) {
				mSessionProvisioner.close();
				mSessionProvisioner = null;
			}
			// After provisioning, only sessions that are opened or still opening are asked to
			// restore or fetch keys again.
			Set<String> cacheIds = sessionMap.keySet();
			for (String cacheId : cacheIds) {
				Map<Integer, ExoplayerDrmSession> idSessionMap = sessionMap.get(cacheId);
				for (ExoplayerDrmSession sessn : idSessionMap.values()) {
					if (sessn.getState() == DrmSession.STATE_OPENED || sessn.getState() == DrmSession.STATE_OPENING) {
						sessn.restoreOrFetch();
					}
				}
			}
		}
	}
}
