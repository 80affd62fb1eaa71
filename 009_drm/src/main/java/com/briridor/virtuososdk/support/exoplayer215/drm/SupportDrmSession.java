/*
 * A VirtuosoDrmSession that routes MediaDrm events to a MediaDrmHandler of its
 * SupportDrmSessionManager. The handler exists only once setLooper has been given a non-null
 * looper; until then postMessage and onEvent drop the message. release clears pending handler
 * messages and drops the handler before the base release.
 */
package com.briridor.virtuososdk.support.exoplayer215.drm;

import android.media.MediaCrypto;
import android.media.MediaDrm;
import android.os.Looper;
import android.os.Message;

import com.briridor.virtuososdk.client.drm.SessionId;
import com.briridor.virtuososdk.client.drm.VirtuosoDrmSession;

/**
 * The core {@link VirtuosoDrmSession} for a {@link SupportDrmSessionManager}: the session's MediaDrm events go
 * to that manager's handler.
 */
class SupportDrmSession extends VirtuosoDrmSession {

    private final SupportDrmSessionManager manager;
    private SupportDrmSessionManager.MediaDrmHandler handler = null;

    SupportDrmSession(String cacheId, SessionId sessionId, MediaDrm mediaDrm, MediaCrypto mediaCrypto, SupportDrmSessionManager manager) {
        super(cacheId, sessionId, mediaDrm, mediaCrypto, null);
        this.manager = manager;
    }

    @Override
    public void release() {
        if (handler != null) {
            // A null token removes every pending callback and message, so none reaches the manager
            // after release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.release();
    }

    @Override
    public void setLooper(Looper looper) {
        // The first non-null looper creates the handler; later calls keep it.
        if (looper != null && this.handler == null) {
            this.handler = new SupportDrmSessionManager.MediaDrmHandler(looper, manager, this);
        }
    }

    @Override
    public void postMessage(Message m) {
        if (null != handler) {
            handler.sendMessage(m);
        }
    }

    @Override
    public void onEvent(MediaDrm md, byte[] sessionId, int event, int extra, byte[] data) {
        super.onEvent(md, sessionId, event, extra, data);
        if (handler != null) {
            // The event code is sent as the message's what, after the base class has handled the
            // event.
            handler.sendEmptyMessage(event);
        }
    }
}
