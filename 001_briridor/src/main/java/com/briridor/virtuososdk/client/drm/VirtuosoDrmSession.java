/*
 * Wraps one open MediaDrm session and its MediaCrypto for the player, keeping an integer state,
 * the key set id last restored into it, and a slot id the manager assigns. The constructor makes
 * this session the MediaDrm event listener. onEvent sends events for another session id to the
 * session the manager finds, and otherwise passes them to an optional listener before posting the
 * event code to the handler that setLooper creates. release drops queued handler messages before
 * it closes the MediaDrm session.
 */
package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.Looper;
import android.os.Message;

import java.util.Arrays;
import java.util.Map;

/**
 * A DRM session to expose the media crypto object to the player
 * along with other information.
 */
@TargetApi(18)
public class VirtuosoDrmSession implements IVirtuosoDrmSession<MediaCrypto>, MediaDrm.OnEventListener {

	private final MediaDrm mediaDrm;
	private final MediaCrypto mediaCrypto;
	private final String cacheId;
	private final SessionId sessionId;
	
	private VirtuosoDrmSessionManager.MediaDrmHandler handler = null;
	private MediaDrm.OnEventListener drmEventListener;
	private int internalId;		
	private final VirtuosoDrmSessionManager manager;	
	private int state;
	private KeySetId keySetId;
	
	/**
	 * Creates a new DRM session.
	 * 
	 * @param mediaDrm the {@link MediaDrm} used to create the session.
	 * @param sessionId the ID of the session created.
	 */
	public VirtuosoDrmSession(String cacheId, SessionId sessionId, MediaDrm mediaDrm, MediaCrypto mediaCrypto, VirtuosoDrmSessionManager manager) {
		this.cacheId = cacheId;
    	this.mediaDrm = mediaDrm;
    	this.mediaCrypto = mediaCrypto;
    	this.manager = manager;
		this.sessionId = sessionId;
		// Sessions start in state 2, and the manager retries restoring keys for sessions in state
		// 2 or 3 once provisioning completes.
		this.state = 2;
    	this.keySetId = null;
		// A MediaDrm holds one event listener, so the newest session receives the events of every
		// session on the shared MediaDrm, and onEvent routes them.
		mediaDrm.setOnEventListener(this);
		
    	drmEventListener = null;
	}

	public void release() {
		state = 1;
		if (handler != null) {
			// Passing null removes every queued event, so none is handled after the session
			// closes.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		mediaDrm.closeSession(getSessionId());
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public String getId() {
		return cacheId;
	}
	
	public void setInternalId(int id) {
		this.internalId = id;
	}
	public int getInternalId() {
		return this.internalId;
	}
	
	public void restoreKeys(KeySetId keySetId) {
		this.keySetId = keySetId;
		mediaDrm.restoreKeys(sessionId.asBytes(), keySetId.asBytes());
		// The state is set only after restoreKeys returns, and the manager's expiry handling
		// refetches keys only from state 4.
		this.state = 4;
	}
	
	@Override
	public int getState() {
		return state;
	}

	@Override
	public MediaCrypto getMediaCrypto() {
		return mediaCrypto;
	}

	@Override
	public boolean requiresSecureDecoderComponent(String mimeType) {
		return mediaCrypto.requiresSecureDecoderComponent(mimeType);
	}

	@Override
	public Map<String, String> queryKeyStatus() {
		return mediaDrm.queryKeyStatus(sessionId.asBytes());
	}
	
	@Override
	public byte[] getLicenseKeySetId() {
		return keySetId.asBytes();
	}
	
	@Override
	public byte[] getSessionId() {
		return sessionId.asBytes();
	}
	
	public SessionId getInternalSessionId() {
		return sessionId;
	}

	@Override
	public Exception getError() {
		return null;
	}
	
	@Override
	public void setDrmOnEventListener(MediaDrm.OnEventListener listener) {
		this.drmEventListener = listener;
	}
	
	@Override
	public void setLooper(Looper looper) {
		// Only the first non-null looper creates a handler, and later calls keep it.
		if(looper!=null && this.handler==null) {
			this.handler = new VirtuosoDrmSessionManager.MediaDrmHandler(looper, manager, this);
		}
	}
	
	public void postMessage(Message m) {
		if (null != handler) {
			handler.sendMessage(m);
		}
	}

	@Override
	public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
		// The shared MediaDrm reports every session's events here, so an event for another session
		// goes to that session, or nowhere once it is closed.
		if (sessionId != null && !Arrays.equals(sessionId, this.sessionId.asBytes())) {
			final VirtuosoDrmSession owner = manager.findSession(SessionId.from(sessionId));
			if (owner != null) {
				owner.onEvent(md, sessionId, event, extra, data);
			}
			return;
		}
		if (drmEventListener != null) {
			try {
				drmEventListener.onEvent(md, sessionId, event, extra, data);
			} catch (Exception handleInternally) {
				// do nothing
			}	
		}
		if (handler != null) {
			// The event code becomes msg.what for MediaDrmHandler.handleMessage.
			handler.sendEmptyMessage(event);
		}
	}
}
