package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.UUID;

/**
 * Manages DRM sessions for playback
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public interface IVirtuosoDrmSessionManager {

    /**
     * Returns true if the manager is capable of acquiring session data for the given {@link IDrmInitData}.
     * @param initData The {@link IDrmInitData}.
     * @return <code>true</code> if the instance is capable of acquiring session data for the given
     * {@link IDrmInitData}, otherwise <code>false</code>.
     */
    boolean canOpen(IDrmInitData initData);

    /**
     * Acquires session data for the given initialization data.
     * <p>
     * The manager is responsible for maintaining sessions and re-using them where appropriate.
     * For example, it might be appropriate to re-use a persistent offline session for a given {@link
     * IDrmInitData} if it is already loaded. Instances will be opened and closed on the same
     * thread.
     *
     * @param initData The {@link IDrmInitData}.
     * @return The associated session data.
     */
    IVirtuosoDrmSession open(IDrmInitData initData);

    /**
     * Indicates to the manager that the specified session data is no longer being used.
     * <p>
     * Whilst a session no longer being used may now be available for re-use by
     * {@link #open(IDrmInitData)}, calling this method does not guarantee this. The session
     * should be kept for re-use only if the manager is certain that re-use is safe. Instances will
     * be opened and closed on the same thread.
     *
     * @param sessionData The session data being released.
     */
    void close(IVirtuosoDrmSession sessionData);

    /**
     * The interface states no rules on null or stability for this UUID, so callers should not
     * assume either.
     */
    public UUID getSchemeUUID();
}
