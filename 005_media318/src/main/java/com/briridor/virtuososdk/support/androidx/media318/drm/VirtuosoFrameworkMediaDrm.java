/*
 * Wraps one platform MediaDrm for a single DRM scheme UUID and implements ExoMediaDrm by
 * forwarding each call to it, converting platform listeners, key requests and provision requests
 * into the ExoMediaDrm types. Instances come from newInstance or DEFAULT_PROVIDER, and the
 * provider falls back to a DummyExoMediaDrm when construction fails. getInitData and getKeyRequest
 * share one rule for choosing scheme data: the entry for this UUID that has data, else the first.
 * A reference count that starts at 1 governs lifetime: acquire adds a holder, release drops one,
 * and the platform MediaDrm is released when the count reaches zero, after which acquire throws.
 */
package com.briridor.virtuososdk.support.androidx.media318.drm;

import android.media.DeniedByServerException;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkCryptoConfig;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An {@link ExoMediaDrm} over the platform {@link MediaDrm}, which it exposes to the Virtuoso DRM session
 * manager and sessions ({@link #getMediaDrm()}), together with the init data that a key request is built
 * from ({@link #getInitData(List)}).
 */
public final class VirtuosoFrameworkMediaDrm implements ExoMediaDrm {

    /**
     * Makes a {@link VirtuosoFrameworkMediaDrm} for the scheme, or a {@link DummyExoMediaDrm} if the device
     * does not support it.
     */
    public static final ExoMediaDrm.Provider DEFAULT_PROVIDER = uuid -> {
        // The provider does not pass on an unsupported or failing scheme: any
        // UnsupportedDrmException from newInstance becomes a DummyExoMediaDrm, so callers receive
        // an object either way.
        try {
            return newInstance(uuid);
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    };

    /**
     * The scheme, used to match scheme data and to build the MediaCrypto and FrameworkCryptoConfig
     * for a session.
     */
    private final UUID uuid;
    private final MediaDrm mediaDrm;
    /**
     * Read and written only inside the synchronized acquire and release; the creator holds the
     * first reference.
     */
    private int referenceCount;

    /**
     * UnsupportedSchemeException from the MediaDrm constructor becomes REASON_UNSUPPORTED_SCHEME,
     * and any other exception becomes REASON_INSTANTIATION_ERROR; the narrower catch must come
     * first, since the second would also match it.
     */
    public static VirtuosoFrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        try {
            return new VirtuosoFrameworkMediaDrm(uuid);
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, e);
        } catch (Exception e) {
            throw new UnsupportedDrmException(UnsupportedDrmException.REASON_INSTANTIATION_ERROR, e);
        }
    }

    private VirtuosoFrameworkMediaDrm(UUID uuid) throws UnsupportedSchemeException {
        this.uuid = uuid;
        // Throws UnsupportedSchemeException when the device lacks the scheme, so no wrapper is
        // returned for it.
        this.mediaDrm = new MediaDrm(uuid);
        // One release with no acquire is enough to free the platform object.
        this.referenceCount = 1;
    }

    /** The platform MediaDrm this wraps. */
    public MediaDrm getMediaDrm() {
        // Every caller gets the same object, whose lifetime follows referenceCount rather than the
        // caller's use.
        return mediaDrm;
    }

    /**
     * The init data a key request for these scheme datas carries: the data of the one for this scheme (or
     * of the first, if none names it), or null if there is none.
     */
    @Nullable
    public byte[] getInitData(@Nullable List<DrmInitData.SchemeData> schemeDatas) {
        DrmInitData.SchemeData schemeData = selectSchemeData(schemeDatas);
        return schemeData == null ? null : schemeData.data;
    }

    @Nullable
    private DrmInitData.SchemeData selectSchemeData(@Nullable List<DrmInitData.SchemeData> schemeDatas) {
        // A null or empty list gives null, which getInitData returns as is and getKeyRequest
        // passes on as null init data and MIME type.
        if (schemeDatas == null || schemeDatas.isEmpty()) {
            return null;
        }
        // Example on a Widevine instance: given [PlayReady with data, Widevine with data], the
        // second is returned; if the Widevine entry has no data, the loop finds nothing and the
        // PlayReady entry at index 0 is returned.
        for (DrmInitData.SchemeData schemeData : schemeDatas) {
            if (schemeData.matches(uuid) && schemeData.hasData()) {
                return schemeData;
            }
        }
        // The first entry is taken whatever its scheme and whether or not it has data.
        return schemeDatas.get(0);
    }

    @Override
    public void setOnEventListener(@Nullable OnEventListener listener) {
        // The platform callback is wrapped so the listener sees this wrapper as the source; a null
        // listener clears the platform one.
        mediaDrm.setOnEventListener(listener == null ? null
                : (md, sessionId, event, extra, data) -> listener.onEvent(this, sessionId, event, extra, data));
    }

    @Override
    public void setOnKeyStatusChangeListener(@Nullable OnKeyStatusChangeListener listener) {
        // The platform key status listener needs API 23; below it the call fails loudly rather
        // than registering nothing.
        if (Build.VERSION.SDK_INT < 23) {
            throw new UnsupportedOperationException();
        }
        mediaDrm.setOnKeyStatusChangeListener(listener == null ? null
                : (md, sessionId, keyInfo, hasNewUsableKey) -> {
                    // Each platform KeyStatus is copied, in order, into an ExoMediaDrm KeyStatus
                    // with the same status code and key id.
                    List<KeyStatus> statuses = new ArrayList<>();
                    for (MediaDrm.KeyStatus status : keyInfo) {
                        statuses.add(new KeyStatus(status.getStatusCode(), status.getKeyId()));
                    }
                    listener.onKeyStatusChange(this, sessionId, statuses, hasNewUsableKey);
                }, null);
    }

    @Override
    public void setOnExpirationUpdateListener(@Nullable OnExpirationUpdateListener listener) {
        // The expiration listener also needs API 23.
        if (Build.VERSION.SDK_INT < 23) {
            throw new UnsupportedOperationException();
        }
        mediaDrm.setOnExpirationUpdateListener(listener == null ? null
                : (md, sessionId, expirationTimeMs) -> listener.onExpirationUpdate(this, sessionId, expirationTimeMs),
                null);
    }

    @Override
    public byte[] openSession() throws MediaDrmException {
        return mediaDrm.openSession();
    }

    @Override
    public void closeSession(byte[] sessionId) {
        mediaDrm.closeSession(sessionId);
    }

    @Override
    public KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas, int keyType,
                                    @Nullable HashMap<String, String> optionalParameters) throws NotProvisionedException {
        // For KEY_TYPE_RELEASE no scheme data is chosen, so init data and MIME type are both null
        // and only the scope goes to the platform.
        DrmInitData.SchemeData schemeData = keyType == KEY_TYPE_RELEASE ? null : selectSchemeData(schemeDatas);
        byte[] initData = schemeData == null ? null : schemeData.data;
        String mimeType = schemeData == null ? null : schemeData.mimeType;
        MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(scope, initData, mimeType, keyType, optionalParameters);
        // getRequestType exists only from API 23; older devices report REQUEST_TYPE_UNKNOWN.
        int requestType = Build.VERSION.SDK_INT >= 23 ? request.getRequestType() : KeyRequest.REQUEST_TYPE_UNKNOWN;
        return new KeyRequest(request.getData(), request.getDefaultUrl(), requestType);
    }

    @Override
    @Nullable
    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException {
        return mediaDrm.provideKeyResponse(scope, response);
    }

    @Override
    public ProvisionRequest getProvisionRequest() {
        MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
        return new ProvisionRequest(request.getData(), request.getDefaultUrl());
    }

    @Override
    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        mediaDrm.provideProvisionResponse(response);
    }

    @Override
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        return mediaDrm.queryKeyStatus(sessionId);
    }

    @Override
    public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
        // From API 31 the MediaDrm answers from the MIME type alone, and sessionId is not used on
        // this path.
        if (Build.VERSION.SDK_INT >= 31) {
            return mediaDrm.requiresSecureDecoder(mimeType);
        }
        // Below API 31 a temporary MediaCrypto for the session is asked, then released in finally
        // even if the query throws.
        MediaCrypto mediaCrypto = null;
        try {
            mediaCrypto = new MediaCrypto(uuid, sessionId);
            return mediaCrypto.requiresSecureDecoderComponent(mimeType);
        } catch (MediaCryptoException e) {
            // If no MediaCrypto can be made for the session, the answer is true, so a secure
            // decoder is chosen.
            return true;
        } finally {
            if (mediaCrypto != null) {
                mediaCrypto.release();
            }
        }
    }

    @Override
    public synchronized void acquire() {
        // Once the count has reached zero the platform object is already released, so no new
        // holder may be added.
        if (referenceCount <= 0) {
            throw new IllegalStateException("The MediaDrm was released");
        }
        referenceCount++;
    }

    @Override
    public synchronized void release() {
        // Decrements first and releases only on the step to exactly zero, so a further release
        // lowers the count below zero without releasing the platform object again.
        if (--referenceCount == 0) {
            mediaDrm.release();
        }
    }

    @Override
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        mediaDrm.restoreKeys(sessionId, keySetId);
    }

    @Override
    public void removeOfflineLicense(byte[] keySetId) {
        // Offline licence calls need API 29; both this and getOfflineLicenseKeySetIds throw below
        // it.
        if (Build.VERSION.SDK_INT < 29) {
            throw new UnsupportedOperationException();
        }
        mediaDrm.removeOfflineLicense(keySetId);
    }

    @Override
    public List<byte[]> getOfflineLicenseKeySetIds() {
        if (Build.VERSION.SDK_INT < 29) {
            throw new UnsupportedOperationException();
        }
        return mediaDrm.getOfflineLicenseKeySetIds();
    }

    @Override
    @Nullable
    public PersistableBundle getMetrics() {
        // Metrics need API 28; earlier devices get null instead of an exception, unlike the
        // listener and offline-licence methods.
        return Build.VERSION.SDK_INT >= 28 ? mediaDrm.getMetrics() : null;
    }

    @Override
    public String getPropertyString(String propertyName) {
        return mediaDrm.getPropertyString(propertyName);
    }

    @Override
    public byte[] getPropertyByteArray(String propertyName) {
        return mediaDrm.getPropertyByteArray(propertyName);
    }

    @Override
    public void setPropertyString(String propertyName, String value) {
        mediaDrm.setPropertyString(propertyName, value);
    }

    @Override
    public void setPropertyByteArray(String propertyName, byte[] value) {
        mediaDrm.setPropertyByteArray(propertyName, value);
    }

    @Override
    public FrameworkCryptoConfig createCryptoConfig(byte[] sessionId) throws MediaCryptoException {
        // A new config per call, tied to this scheme and the given session.
        return new FrameworkCryptoConfig(uuid, sessionId);
    }

    @Override
    public int getCryptoType() {
        // Tells the player that decryption goes through the framework MediaCrypto path.
        return C.CRYPTO_TYPE_FRAMEWORK;
    }
}
