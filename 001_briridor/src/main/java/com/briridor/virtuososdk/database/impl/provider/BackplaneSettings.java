package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.briridor.virtuososdk.client.IBackplaneSettings;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.IInternalBackplaneSettings;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoClock;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Maintains the current state information of the SDK settings, including device information and
 * backplane variables. You may access and modify the settings that are sync'd to/from the store
 * through this class.
 * @exclude
 */
@Singleton
public class BackplaneSettings extends ProviderBackedStore implements IInternalBackplaneSettings
{
    /**
     * Bits ORed into the "flags" extra of the update broadcast. Each is a distinct bit so
     * receivers can test them separately. An _INCREASED bit is only ever set together with its
     * base bit.
     */
    public final static class FLAGS {
        public static final int MDD = 0x0002;
        public static final int MOFF = 0x0001;
        public static final int EAP = 0x0004;
        public static final int EAD = 0x0008;
        public static final int MPD = 0x0010;
        public static final int DOWNLOAD_ENABLED = 0x0020;
        public static final int LICENSE_UPDATED = 0x00800000;
        public static final int MDA = 0x0040;
        public static final int MAD = 0x0080;
        public static final int MAC = 0x0200;
        public static final int REQUIRE_PERMISSION_ON_QUEUED = 0x0100;
        public static final int MDA_INCREASED = 0x01000000;
        public static final int MAD_INCREASED = 0x02000000;
        public static final int MAC_INCREASED = 0x04000000;

        //utility class private constructor
        private FLAGS() {}
    }

    public static final class Columns {
        public static final String _ID = BaseColumns._ID;
        public static final String MDD  =   "backplaneMdd";
        public static final String MOFF =   "backplaneMoff";
        public static final String EAP  =   "backplaneEap";
        public static final String EAD  =   "backplaneEad";
        public static final String DEVICE_IS_DOWNLOAD_ENABLED  =   "download_enabled";
        public static final String USED_DOWNLOAD_ENABLED_DEVICE_QUOTA  =   "backplaneUsedMdd";
        public static final String DEVICE_ID  =   "backplaneDevice";
        public static final String DEVICE_ID_EXTERNAL = "backplaneExternalDevice";
        public static final String DEVICE_USER_ID = "backplaneUser";
        public static final String DEVICE_NICKAME = "backplaneNickname";
        public static final String DEVICE_NOTIFICATION_TOKEN = "propertyRegId";
        public static final String AUTHENTICATION_STATUS = "registration_status";
        public static final String LAST_AUTHENTICATION = "last_authentication";
        public static final String PUBLIC_KEY = "publicKey";
        public static final String PRIVATE_KEY = "privateKey";
        public static final String BASE_URL = "backplaneUrl";
        public static final String BACKPLANE_DISABLED = "disabled";
        public static final String APPLICATION_VERSION = "propertyAppVersion";
        public static final String GCM_SENDER_ID = "propertySenderId";
        public static final String MAX_PERMITTED_DOWNLOADS = "backplaneMpd";
        public static final String MAX_ACCOUNT_DOWNLOADS = "backplaneMda";
        public static final String MAX_ASSET_DOWNLOADS = "backplaneMad";
        public static final String MAX_ASSET_COPIES = "backplaneMca";
        public static final String LICENSE_KEY = "licenseKey";
        public static final String LICENSE_SIGNATURE = "licenseSig";
        public static final String STARTUP_TIME = "startup_time";
        public static final String REQUIRE_PERMISSION_ON_QUEUED = "requirePermisionOnQueued";

        //utility class private constructor
        private Columns() {}

        /**
         * Every column read from mContentValues by the getters must be listed here.
         */
        private static final String [] getProjection() {
            List<String> list = new ArrayList<>();
            list.add(_ID);
            list.add(MDD);
            list.add(MOFF);
            list.add(EAP);
            list.add(EAD);
            list.add(DEVICE_IS_DOWNLOAD_ENABLED);
            list.add(USED_DOWNLOAD_ENABLED_DEVICE_QUOTA);
            list.add(DEVICE_ID);
            list.add(DEVICE_ID_EXTERNAL);
            list.add(DEVICE_USER_ID);
            list.add(DEVICE_NICKAME);
            list.add(DEVICE_NOTIFICATION_TOKEN);
            list.add(AUTHENTICATION_STATUS);
            list.add(LAST_AUTHENTICATION);
            list.add(PUBLIC_KEY);
            list.add(PRIVATE_KEY);
            list.add(BASE_URL);
            list.add(BACKPLANE_DISABLED);
            list.add(APPLICATION_VERSION);
            list.add(GCM_SENDER_ID);
            list.add(MAX_PERMITTED_DOWNLOADS);
            list.add(LICENSE_KEY);
            list.add(LICENSE_SIGNATURE);
            list.add(MAX_ACCOUNT_DOWNLOADS);
            list.add(MAX_ASSET_DOWNLOADS);
            list.add(MAX_ASSET_COPIES);
            list.add(STARTUP_TIME);
            list.add(REQUIRE_PERMISSION_ON_QUEUED);
            String [] arr = new String[list.size()];
            list.toArray(arr);
            return arr;
        }
    }

    /**
     * Builds the content URI of the backplane settings for the given authority.
     * @param aAuthority
     * @return the backplane content URI
     */
    @SuppressWarnings("WeakerAccess")
    static final Uri buildBackplaneUri(String aAuthority) {
        // The path segment "backplane" is appended to the given authority.
        Uri uri = Uri.parse("content://"+aAuthority+"/backplane");
        return uri;
    }

    private boolean featureDisabled;
    private final IVirtuosoClock clock;

    /**
     * Constructor
     * @param aContext
     * @param aAuthority the authority to use
     */
    @Inject
    public BackplaneSettings(@Named("ApplicationContext") Context aContext, @Named("AppAuthority") String aAuthority, IVirtuosoClock clock) {
        super(aContext, aAuthority);
        // Read once at construction. getBackplaneFeatureDisabled returns this field, never the
        // stored BACKPLANE_DISABLED column.
        featureDisabled = CommonUtil.getBackplaneIsDisabledInManifest(mContext);
        this.clock = clock;
    }

    //Lets ensure that the device id is always set in one and only one place
    private synchronized IInternalBackplaneSettings setDeviceId(String aDeviceId) {
        // This only stages the id. getDeviceId is the one caller, and it saves straight after.
        mUpdateValues.put(BackplaneSettings.Columns.DEVICE_ID, aDeviceId);
        return this;
    }

    /**
     * An internal convenience method.  Computes the series of flags to send in a broadcast for the
     * store that has just been persisted.
     * @return
     */
    private synchronized int computeChangeFlags() {
        // Compares each pending value with the loaded one. An unchanged value is dropped from
        // mUpdateValues so it is not written again. A changed value sets its bit in the returned
        // flags. Numeric pending values are unboxed here, so they must not be null.
        int flags = 0;
        if (mUpdateValues.containsKey(Columns.MDD))
        {
            if(mUpdateValues.getAsLong(Columns.MDD) != getMaxDevicesAllowedForDownload())
                flags |= FLAGS.MDD;
            else
                mUpdateValues.remove(Columns.MDD);
        }
        if (mUpdateValues.containsKey(Columns.MOFF))
        {
            if(mUpdateValues.getAsLong(Columns.MOFF) != getMaxOffline())
                flags |= FLAGS.MOFF;
            else
                mUpdateValues.remove(Columns.MOFF);
        }
        if (mUpdateValues.containsKey(Columns.MAX_ACCOUNT_DOWNLOADS))
        {
            long old = getMDA();
            long newVal = mUpdateValues.getAsLong(Columns.MAX_ACCOUNT_DOWNLOADS);
            // The sign of the comparison gives the direction of the change. With a stored limit of
            // 5, a new value of 10 sets MDA and MDA_INCREASED (0x01000040), and a new value of 3
            // sets only MDA.
            int cmp = Long.valueOf(newVal).compareTo(old);
            if(cmp != 0) {
                if (cmp > 0)
                    flags |= FLAGS.MDA_INCREASED;
                flags |= FLAGS.MDA;
            }
            else
                mUpdateValues.remove(Columns.MAX_ACCOUNT_DOWNLOADS);
        }
        if (mUpdateValues.containsKey(Columns.MAX_ASSET_DOWNLOADS))
        {
            long old = getMAD();
            long newVal = mUpdateValues.getAsLong(Columns.MAX_ASSET_DOWNLOADS);
            int cmp = Long.valueOf(newVal).compareTo(old);
            if(cmp != 0) {
                if (cmp > 0)
                    flags |= FLAGS.MAD_INCREASED;
                flags |= FLAGS.MAD;
            }
            else
                mUpdateValues.remove(Columns.MAX_ASSET_DOWNLOADS);
        }
        if (mUpdateValues.containsKey(Columns.MAX_ASSET_COPIES))
        {
            long old = getMAC();
            long newVal = mUpdateValues.getAsLong(Columns.MAX_ASSET_COPIES);
            int cmp = Long.valueOf(newVal).compareTo(old);
            if(cmp != 0) {
                if (cmp > 0)
                    flags |= FLAGS.MAC_INCREASED;
                flags |= FLAGS.MAC;
            }
        }
        else
            mUpdateValues.remove(Columns.MAX_ASSET_COPIES);
        if (mUpdateValues.containsKey(Columns.EAD))
        {
            if(mUpdateValues.getAsLong(Columns.EAD) != getExpiryAfterDownload())
                flags |= FLAGS.EAD;
            else
                mUpdateValues.remove(Columns.EAD);
        }
        if (mUpdateValues.containsKey(Columns.EAP))
        {
            if(mUpdateValues.getAsLong(Columns.EAP) != getExpiryAfterPlay())
                flags |= FLAGS.EAP;
            else
                mUpdateValues.remove(Columns.EAP);
        }
        if (mUpdateValues.containsKey(Columns.MAX_PERMITTED_DOWNLOADS))
        {
            if(mUpdateValues.getAsLong(Columns.MAX_PERMITTED_DOWNLOADS) != getMaxPermittedDownloads())
                flags |= FLAGS.MPD;
            else
                mUpdateValues.remove(Columns.MAX_PERMITTED_DOWNLOADS);
        }
        // The startup time has no flag bit. A changed value is persisted without being reported in
        // the broadcast flags.
        if (mUpdateValues.containsKey(Columns.STARTUP_TIME))
        {
            if(mUpdateValues.getAsLong(Columns.STARTUP_TIME) == getStartupTime()) {
                mUpdateValues.remove(Columns.STARTUP_TIME);
            }
        }
        if (mUpdateValues.containsKey(Columns.DEVICE_IS_DOWNLOAD_ENABLED))
        {
            if(mUpdateValues.getAsInteger(Columns.DEVICE_IS_DOWNLOAD_ENABLED) != (getDownloadEnabled() ? 1 : 0))
                flags |= FLAGS.DOWNLOAD_ENABLED;
            else
                mUpdateValues.remove(Columns.DEVICE_IS_DOWNLOAD_ENABLED);
        }
        // This is a null-aware comparison: null against non-null counts as a change, and so does a
        // different string. The key, the signature and the authentication status all report
        // through the one LICENSE_UPDATED bit.
        if (mUpdateValues.containsKey(Columns.LICENSE_SIGNATURE))
        {
            String newSignature = mUpdateValues.getAsString(Columns.LICENSE_SIGNATURE);
            String signature = getLicenseSignature();
            if ((newSignature == null && signature != null)
                    || (newSignature != null && signature == null)
                    || (newSignature != null && signature != null && !newSignature.equals(signature))) {
                flags |= FLAGS.LICENSE_UPDATED;
            }
            else
            {
                mUpdateValues.remove(Columns.LICENSE_SIGNATURE);
            }
        }
        if (mUpdateValues.containsKey(Columns.LICENSE_KEY))
        {
            String newKey = mUpdateValues.getAsString(Columns.LICENSE_KEY);
            String key = getLicenseKey();
            if ((newKey == null && key != null)
                    || (newKey != null && key == null)
                    || (newKey != null && key != null && !newKey.equals(key))) {
                flags |= FLAGS.LICENSE_UPDATED;
            }
            else {
                mUpdateValues.remove(Columns.LICENSE_KEY);
            }
        }
        if (mUpdateValues.containsKey(Columns.AUTHENTICATION_STATUS))
        {
            // A change of authentication status is reported under LICENSE_UPDATED, because there
            // is no separate bit for it.
            if ( mUpdateValues.getAsInteger(Columns.AUTHENTICATION_STATUS) != getAuthenticationStatus() ) {
                flags |= FLAGS.LICENSE_UPDATED;
            }
            else
            {
                mUpdateValues.remove(Columns.AUTHENTICATION_STATUS);
            }
        }
        if (mUpdateValues.containsKey(Columns.BACKPLANE_DISABLED))
        {
            // This compares against featureDisabled, which was read from the manifest at
            // construction, and not against the stored column.
            if ( mUpdateValues.getAsInteger(Columns.BACKPLANE_DISABLED) == ( getBackplaneFeatureDisabled() ? 1 : 0 ))
            {
                mUpdateValues.remove(Columns.BACKPLANE_DISABLED);
            }
        }
        if (mUpdateValues.containsKey(Columns.BASE_URL))
        {
            if ( getURL() != null && (mUpdateValues.getAsString(Columns.BASE_URL) == getURL().toString() ) )
            {
                mUpdateValues.remove(Columns.BASE_URL);
            }
        }
        if (mUpdateValues.containsKey(Columns.DEVICE_ID))
        {
            if ( mUpdateValues.getAsString(Columns.DEVICE_ID) == ((isLoaded()) ? mContentValues.getAsString(Columns.DEVICE_ID) : null) )
            {
                mUpdateValues.remove(Columns.DEVICE_ID);
            }
        }
        if (mUpdateValues.containsKey(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA))
        {
            if ( mUpdateValues.getAsInteger(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA) == getUsedDownloadQuota() )
            {
                mUpdateValues.remove(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA);
            }
        }
        if (mUpdateValues.containsKey(Columns.DEVICE_ID_EXTERNAL))
        {
            if ( mUpdateValues.getAsString(Columns.DEVICE_ID_EXTERNAL) == getExternalDeviceId() )
            {
                mUpdateValues.remove(Columns.DEVICE_ID_EXTERNAL);
            }
        }
        if (mUpdateValues.containsKey(Columns.DEVICE_USER_ID))
        {
            if ( mUpdateValues.getAsString(Columns.DEVICE_USER_ID) == getUserId() )
            {
                mUpdateValues.remove(Columns.DEVICE_USER_ID);
            }
        }
        if (mUpdateValues.containsKey(Columns.DEVICE_USER_ID))
        {
            String newUserId = mUpdateValues.getAsString(Columns.DEVICE_USER_ID);
            String userId = getUserId();
            if ((newUserId == null && userId != null)
                    || (newUserId != null && userId == null)
                    || (newUserId != null && userId != null && !newUserId.equals(userId))) {
            }
            else
            {
                mUpdateValues.remove(Columns.DEVICE_USER_ID);
            }
        }
        if (mUpdateValues.containsKey(Columns.DEVICE_NICKAME))
        {
            if ( mUpdateValues.getAsString(Columns.DEVICE_NICKAME) == getDeviceNickname() )
            {
                mUpdateValues.remove(Columns.DEVICE_NICKAME);
            }
        }
        if (mUpdateValues.containsKey(Columns.DEVICE_NOTIFICATION_TOKEN))
        {
            if ( mUpdateValues.getAsString(Columns.DEVICE_NOTIFICATION_TOKEN) == getDevicePushToken() )
            {
                mUpdateValues.remove(Columns.DEVICE_NOTIFICATION_TOKEN);
            }
        }
        if (mUpdateValues.containsKey(Columns.LAST_AUTHENTICATION))
        {
            if ( mUpdateValues.getAsLong(Columns.LAST_AUTHENTICATION) == getLastAuthentication() )
            {
                mUpdateValues.remove(Columns.LAST_AUTHENTICATION);
            }
        }
        if (mUpdateValues.containsKey(Columns.PUBLIC_KEY))
        {
            if ( mUpdateValues.getAsString(Columns.PUBLIC_KEY) == getPublicKey() )
            {
                mUpdateValues.remove(Columns.PUBLIC_KEY);
            }
        }
        if (mUpdateValues.containsKey(Columns.PRIVATE_KEY))
        {
            if ( mUpdateValues.getAsString(Columns.PRIVATE_KEY) == getPrivateKey() )
            {
                mUpdateValues.remove(Columns.PRIVATE_KEY);
            }
        }
        if (mUpdateValues.containsKey(Columns.APPLICATION_VERSION))
        {
            if ( mUpdateValues.getAsInteger(Columns.APPLICATION_VERSION) == getApplicationVersion() )
            {
                mUpdateValues.remove(Columns.APPLICATION_VERSION);
            }
        }
        if (mUpdateValues.containsKey(Columns.REQUIRE_PERMISSION_ON_QUEUED))
        {
            if ( (mUpdateValues.getAsInteger(Columns.REQUIRE_PERMISSION_ON_QUEUED) == 1) != getRequirePermissionWhenQueued() )
            {
                flags |= FLAGS.REQUIRE_PERMISSION_ON_QUEUED;
            }
        }
        else
        {
            mUpdateValues.remove(Columns.REQUIRE_PERMISSION_ON_QUEUED);
        }
        // A result of 0 means no flagged column changed. Unflagged columns may still be pending.
        return flags;
    }

    private synchronized void persistAndBroadcast(int aFlags)
    {
        // Nothing is written or broadcast when every pending value matched the stored one. Columns
        // that have no flag bit, such as the startup time, can still cause a write and a broadcast
        // whose flags are 0.
        if(mUpdateValues.size() > 0)
        {
            try {
                persist(mContext);
                Bundle b = new Bundle();
                // The action name is prefixed with the authority, so only receivers for this app's
                // authority match it. The package extra carries the same authority.
                b.putString("com.briridor.virtuososdk.client.pckg", mAuthority);
                b.putInt("flags", aFlags);
                CommonUtil.Broadcasts.sendBroadcast(
                        mAuthority + "." + "virtuoso.intent.action.BACKPLANE_UPDATED", b,
                        VirtuosoContentBox.ClientMessageReceiver.class, VirtuosoService.ServiceMessageReceiver.class);
            }
            catch(Exception e)
            {
                // A failed persist or broadcast is only logged. The caller of save() still gets
                // this object back and is not told of the failure.
                CnCLogger.Log.e("persist exception: ", e);
            }
        }
    }

    /**
     * Sync changes to the store to the permanent record.
     *
     * @return
     * 			The now persisted IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings save() {
        // The flags must be computed before persisting, because the comparison needs the values
        // that were loaded before this write. It also prunes unchanged columns, so
        // persistAndBroadcast sees only real changes.
        int flags = computeChangeFlags();
        persistAndBroadcast(flags);
        return this;
    }

    /**
     * Refresh the settings using values from the store.
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public IBackplaneSettings refresh() {
        load();
        return this;
    }

    /**
     * Set the backplane base url.  Url must be a valid form that can be parsed by the
     * java.net.URL class.
     *
     * @param aBackplaneURL
     * 			the url of the <B>Backplane</B>.
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setURL(URL aBackplaneURL) {
        // A null or empty URL is stored as NULL, so getURL() reports null for both.
        String url = (aBackplaneURL != null) ? aBackplaneURL.toString() : null;
        if(url != null && TextUtils.isEmpty(url))
            url = null;
        if(url != null)
            mUpdateValues.put(Columns.BASE_URL, url);
        else
            mUpdateValues.putNull(Columns.BASE_URL);
        return this;
    }

    /**
     * Set the public key
     *
     * @param aKey
     * 			the public key
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setPublicKey(String aKey) {
        if(!TextUtils.isEmpty(aKey))
            mUpdateValues.put(Columns.PUBLIC_KEY, aKey);
        else
            mUpdateValues.putNull(Columns.PUBLIC_KEY);
        return this;
    }

    /**
     * Set the private key
     *
     * @param aKey
     * 			the private key
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setPrivateKey(String aKey) {
        if(!TextUtils.isEmpty(aKey))
            mUpdateValues.put(Columns.PRIVATE_KEY, aKey);
        else
            mUpdateValues.putNull(Columns.PRIVATE_KEY);
        return this;
    }

    /**
     * Set the user id used by the app's user.  Must use an id which the app has <i>securely</i> established
     * is unique and non-conflicting with other app users.
     *
     * @param aUserId
     * 			the id used by the app's user.
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setUserId(String aUserId) {
        if(!TextUtils.isEmpty(aUserId))
            mUpdateValues.put(Columns.DEVICE_USER_ID, aUserId);
        else
            mUpdateValues.putNull(Columns.DEVICE_USER_ID);
        return this;
    }

    /**
     * Set the device id with an id used by the app's user.  Must use an id which the app has <i>securely</i> established
     * is unique and non-conflicting with other device ids.
     *
     * @param aDeviceId
     * 			the external device id.
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setExternalDeviceId(String aDeviceId) {
        if(!TextUtils.isEmpty(aDeviceId))
            mUpdateValues.put(Columns.DEVICE_ID_EXTERNAL, aDeviceId);
        else
            mUpdateValues.putNull(Columns.DEVICE_ID_EXTERNAL);
        return this;
    }

    /**
     * Set the nickname to use for the app's device.  An empty nickname falls back to the device id.
     *
     * @param aNickname
     *          the desired nickname.
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setDeviceNickname(String aNickname) {
        // An empty nickname falls back to the device id. getDeviceId() may save, which flushes the
        // other pending values before this nickname is staged.
        if(!TextUtils.isEmpty(aNickname))
            mUpdateValues.put(Columns.DEVICE_NICKAME, aNickname);
        else
            mUpdateValues.put(Columns.DEVICE_NICKAME, getDeviceId());
        return this;
    }

    /**
     * Set the maximum downloads permitted for the user account.  Negative values are stored as
     * Long.MAX_VALUE (no limit).
     *
     * @param aMda
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setMaxDownloadsPerAccount(long aMda) {
        // A negative limit is stored as Long.MAX_VALUE, the internal marker for no limit. For
        // example, -1 is stored as 9223372036854775807, and getMaxDownloadsPerAccount reports it
        // back as -1.
        if(aMda < 0)
            aMda = Long.MAX_VALUE;
        mUpdateValues.put(BackplaneSettings.Columns.MAX_ACCOUNT_DOWNLOADS, aMda);
        return this;
    }

    /**
     * Set the maximum downloads permitted per asset.  Negative values are stored as
     * Long.MAX_VALUE (no limit).
     *
     * @param aMad
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setMaxDownloadsPerAsset(long aMad) {
        if(aMad < 0)
            aMad = Long.MAX_VALUE;
        mUpdateValues.put(BackplaneSettings.Columns.MAX_ASSET_DOWNLOADS, aMad);
        return this;
    }

    /**
     * Set the maximum copies permitted per asset.  Negative values are stored as
     * Long.MAX_VALUE (no limit).
     *
     * @param aMac
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setMaxCopiesPerAsset(long aMac) {
        if(aMac < 0)
            aMac = Long.MAX_VALUE;
        mUpdateValues.put(BackplaneSettings.Columns.MAX_ASSET_COPIES, aMac);
        return this;
    }

    /**
     * Turn downloads on or off.
     *
     * @param aValue
     * 			true/false to set download capability
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setDownloadEnabled(boolean aValue) {
        // Booleans are stored as 1 or 0. Readers treat exactly 1 as true.
        mUpdateValues.put(BackplaneSettings.Columns.DEVICE_IS_DOWNLOAD_ENABLED, (aValue?1:0));
        return this;
    }

    /**
     * Set the max devices allowed for download.
     *
     * @param aValue
     * 			the new MDD value
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setMDD(long aValue) {
        mUpdateValues.put(BackplaneSettings.Columns.MDD, aValue);
        return this;
    }

    /**
     * Set the max offline setting.
     *
     * @param aValue
     * 			the new MOFF value
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setMOFF(long aValue) {
        mUpdateValues.put(BackplaneSettings.Columns.MOFF, aValue);
        return this;
    }

    /**
     * Set the expiry after download setting.
     *
     * @param aValue
     * 			the new EAD value
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setEAD(long aValue) {
        mUpdateValues.put(BackplaneSettings.Columns.EAD, aValue);
        return this;
    }

    /**
     * Set the expiry after play setting.
     *
     * @param aValue
     * 			the new EAP value
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setEAP(long aValue) {
        mUpdateValues.put(BackplaneSettings.Columns.EAP, aValue);
        return this;
    }

    /**
     * Set the max permitted downloads setting.
     *
     * @param aValue
     * 			the new MPD value
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setMPD(long aValue) {
        mUpdateValues.put(BackplaneSettings.Columns.MAX_PERMITTED_DOWNLOADS, aValue);
        return this;
    }

    /**
     * Set the value as reported by the last authentication of the number of download quota this
     * device has used.
     *
     * @param aUsedQuota
     * 			(Used) Max devices for download quota
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setUsedDownloadQouta(long aUsedQuota) {
        mUpdateValues.put(BackplaneSettings.Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, aUsedQuota);
        return this;
    }

    /**
     * Set the last success authentication timestamp
     *
     * @param aAuthTimestamp
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setLastAuthentication(long aAuthTimestamp) {
        // The first authentication also stamps the startup time when none is recorded (0 or less).
        // Both values go into the same pending batch.
        if(getStartupTime() <= 0)
            setStartupTime();
        mUpdateValues.put(BackplaneSettings.Columns.LAST_AUTHENTICATION, aAuthTimestamp);
        return this;
    }

    /**
     * Sets the backplane authentication status
     * @param aAuthenticationStatus
     * 			the new backplane authentication status
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setAuthenticationStatus(int aAuthenticationStatus) {
        // a shutdown status is kept when plain authentication is reported
        if(aAuthenticationStatus == 1 && getAuthenticationStatus() == 4)
            aAuthenticationStatus = 4;
        mUpdateValues.put(Columns.AUTHENTICATION_STATUS, aAuthenticationStatus);
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings cancelShutdown() {
        // Writes status 1 directly, bypassing the rule in setAuthenticationStatus that keeps
        // status 4 when 1 is reported.
        mUpdateValues.put(Columns.AUTHENTICATION_STATUS, 1 );
        return this;
    }


    /**
     * Sets the device push token
     * @param aToken
     *        the device push token
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setDevicePushToken(String aToken) {
        if(TextUtils.isEmpty(aToken))
            mUpdateValues.putNull(Columns.DEVICE_NOTIFICATION_TOKEN);
        else
            mUpdateValues.put(Columns.DEVICE_NOTIFICATION_TOKEN, aToken);
        return this;
    }

    public synchronized void resetDevicePushToken() {
        // Saves at once, which also flushes any other values staged before this call.
        setDevicePushToken(null).save();
    }

    /**
     * Sets the application version
     * @param aValue
     *        the application version
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setApplicationVersion(int aValue) {
        mUpdateValues.put(Columns.APPLICATION_VERSION, aValue);
        return this;
    }

    /**
     * Sets the license key for the SDK.
     * @param aValue
     *        the license key
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setLicenseKey(String aValue) {
        if(TextUtils.isEmpty(aValue))
            mUpdateValues.putNull(Columns.LICENSE_KEY);
        else
            mUpdateValues.put(Columns.LICENSE_KEY, aValue);
        return this;
    }

    /**
     * Sets the backplane license signature.
     * @param aValue
     *        the license signature
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setLicenseSignature(String aValue)
    {
        if(TextUtils.isEmpty(aValue))
            mUpdateValues.putNull(Columns.LICENSE_SIGNATURE);
        else
            mUpdateValues.put(Columns.LICENSE_SIGNATURE, aValue);
        return this;
    }

    /**
     * Sets whether permission is required when the asset is queued for download
     *
     * @param require
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings setRequirePermissionWhenQueued(boolean require) {
        // Stored as 1 or 0. getRequirePermissionWhenQueued treats only 1 as required.
        mUpdateValues.put(BackplaneSettings.Columns.REQUIRE_PERMISSION_ON_QUEUED, (require?1:0));
        return this;
    }

    /**
     * Gets the license key
     *
     * @return
     * 			the license key
     */
    @Override
    public synchronized String getLicenseKey() {
        // The getters return null, or a fixed fallback value, while nothing is loaded.
        return (isLoaded()) ? mContentValues.getAsString(Columns.LICENSE_KEY) : null;
    }

    /**
     * Gets the license signature
     *
     * @return
     * 			the license signature
     */
    @Override
    public synchronized String getLicenseSignature()
    {
        return (isLoaded()) ? mContentValues.getAsString(Columns.LICENSE_SIGNATURE) : null;
    }

    /**
     * Gets the application version
     *
     * @return
     * 			the application version
     */
    @Override
    public synchronized int getApplicationVersion() {
        return (isLoaded()) ? mContentValues.getAsInteger(Columns.APPLICATION_VERSION) : 0;
    }

    /**
     * Gets the device registration token
     *
     * @return
     * 			the device push token
     */
    @Override
    public synchronized String getDevicePushToken() {
        return (isLoaded()) ? mContentValues.getAsString(Columns.DEVICE_NOTIFICATION_TOKEN) : null;
    }

    /**
     * Gets the backplane disabled state
     *
     * @return
     * 			whether backplane is disabled
     */
    @Override
    public synchronized boolean getBackplaneFeatureDisabled() {
        return featureDisabled;
    }

    /**
     * Gets whether permission is required when asset is queued for download
     *
     * @return
     */
    @Override
    public boolean getRequirePermissionWhenQueued() {
        return isLoaded() && 1 == mContentValues.getAsInteger(Columns.REQUIRE_PERMISSION_ON_QUEUED);
    }

    /**
     * Returns a URL with the <B>Backplane</B> server base.
     *
     * @return
     * 			the base url of the <B>Backplane</B>.
     */
    @Override
    public synchronized URL getURL()
    {
        // A malformed stored URL is logged at debug level and reported as null, the same as a
        // missing one.
        String url = (isLoaded()) ? mContentValues.getAsString(Columns.BASE_URL) : null;
        if(!TextUtils.isEmpty(url))
        {
            try {
                return new URL(url);
            } catch (MalformedURLException e) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                    CnCLogger.Log.d("This exception has been gracefully handled.  Logging here for tracking purposes.", e);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Get the user id used by the app's user.
     *
     * @return
     * 			the id used by the app's user
     */
    @Override
    public synchronized String getUserId()
    {
        return (isLoaded()) ? mContentValues.getAsString(Columns.DEVICE_USER_ID) : null;
    }

    /**
     * Get the external device id set by the app
     *
     * @return
     * 			the user-defined id set by the caller
     */
    @Override
    public synchronized String getExternalDeviceId() {
        return (isLoaded()) ? mContentValues.getAsString(Columns.DEVICE_ID_EXTERNAL) : null;
    }

    /**
     * Get the device nickname
     *
     * @return
     * 			the device nickname
     */
    @Override
    public synchronized String getDeviceNickname() {
        return (isLoaded()) ? mContentValues.getAsString(Columns.DEVICE_NICKAME) : null;
    }

    /**
     * Get the public key
     *
     * @return
     *          the public key
     */
    @Override
    public synchronized String getPublicKey() {
        return (isLoaded()) ? mContentValues.getAsString(Columns.PUBLIC_KEY) : null;
    }

    /**
     * Get the private key
     *
     * @return
     * 			the private key
     */
    @Override
    public synchronized String getPrivateKey() {
        return (isLoaded()) ? mContentValues.getAsString(Columns.PRIVATE_KEY) : null;
    }

    /**
     * Get current settings for download eligibility
     *
     * @return
     * 			true if device status is "download"
     */
    @Override
    public synchronized boolean getDownloadEnabled()
    {
        // When nothing is loaded, this mirrors the default in applyDefaults: downloads are enabled
        // exactly when the backplane is disabled in the manifest.
        return (isLoaded()) ? mContentValues.getAsInteger(Columns.DEVICE_IS_DOWNLOAD_ENABLED) == 1 :
                CommonUtil.getBackplaneIsDisabledInManifest(mContext);
    }

    /**
     * Get the unique device ID, creating and saving one if none is stored
     *
     * @return
     * 			the unique device id
     */
    @Override
    public synchronized String getDeviceId()
    {
        // The device id is created on first read when none is stored, including when nothing is
        // loaded. save() then writes this id together with every other value pending at that
        // moment.
        String value = (isLoaded()) ? mContentValues.getAsString(Columns.DEVICE_ID) : null;
        if(value == null)
        {
            value = CommonUtil.DeviceUidUtils.getOrSetUid(mContext);
            setDeviceId(value).save();
        }
        return value;
    }

    /**
     * Get the currently used "max downloadable device quota" for this user account
     *
     * @return
     * 			the currently used Max downloadable devices
     */
    @Override
    public synchronized int getUsedDownloadQuota()
    {
        return (isLoaded()) ? mContentValues.getAsInteger(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA) : -1;
    }

    /**
     * Get the last success authentication timestamp
     *
     * @return
     * 			last success authentication
     */
    @Override
    public synchronized long getLastAuthentication()
    {
        // -1 means never authenticated. The status-3 rule in getBackplaneAuthenticationStatus
        // relies on this.
        return (isLoaded()) ? mContentValues.getAsLong(Columns.LAST_AUTHENTICATION) : -1;
    }

    /**
     * Get the maximum number of devices that can have download permission for this user account
     *
     * @return
     * 			maximum number of devices that can have download permissions
     */
    @Override
    public synchronized long getMaxDevicesAllowedForDownload()
    {
        return (isLoaded()) ? mContentValues.getAsLong(Columns.MDD) : -1;
    }

    /**
     * Max allowed time (seconds) that the media content can played when offline
     *
     * @return
     * 			Max allowed time (seconds) that the media content can played when offline
     */
    @Override
    public synchronized long getMaxOffline()
    {
        return (isLoaded()) ? mContentValues.getAsLong(Columns.MOFF) : -1;
    }

    /**
     * Max allowed time after content is downloaded, that the assets is accessible
     *
     * @return
     * 			Max allowed time after content is downloaded, that the assets is accessible
     */
    @Override
    public synchronized long getExpiryAfterDownload()
    {
        // Long.MAX_VALUE means no expiry. It is also the value applyDefaults stages.
        return (isLoaded()) ? mContentValues.getAsLong(Columns.EAD) : Long.MAX_VALUE;
    }

    /**
     * Max allowed time after content is played for the first time, that the content is accessible
     *
     * @return
     * 			Max allowed time after content is played for the first time, that the content is accessible
     */
    @Override
    public synchronized long getExpiryAfterPlay()
    {
        return (isLoaded()) ? mContentValues.getAsLong(Columns.EAP) : Long.MAX_VALUE;
    }

    /**
     * Max allowed number of download requests this device can make
     *
     * @return
     * 			Max allowed number of download requests this device can make
     */
    @Override
    public synchronized long getMaxPermittedDownloads()
    {
        return (isLoaded()) ? mContentValues.getAsLong(Columns.MAX_PERMITTED_DOWNLOADS) : 100;
    }

    /**
     * Max downloads per account
     *
     * @return
     * 			 Max downloads per account, -1 if unlimited
     */
    @Override
    public synchronized long getMaxDownloadsPerAccount() {
        // Maps the internal Long.MAX_VALUE marker back to -1 for callers.
        long mda = getMDA();
        return (mda==Long.MAX_VALUE) ? -1 : mda;
    };

    /**
     * Max downloads per asset
     *
     * @return
     * 			 Max downloads per asset, -1 if unlimited
     */
    @Override
    public synchronized long getMaxDownloadsPerAsset() {
        long mad = getMAD();
        return (mad==Long.MAX_VALUE) ? -1 : mad;
    };

    /**
     * Max copies per asset
     *
     * @return
     * 			 Max copies per asset, -1 if unlimited
     */
    @Override
    synchronized public long getMaxCopiesPerAsset() {
        long mca = getMAC();
        return (mca==Long.MAX_VALUE) ? -1 : mca;
    };

    /**
     * Gets the backplane authentication status, never below 0
     *
     * @return
     *          the authentication status
     */
    @Override
    public synchronized int getAuthenticationStatus()
    {
        int status = getBackplaneAuthenticationStatus();
        // Negative stored statuses are reported as 0, so callers only see values of 0 or more.
        if(status < 0)
            status = 0;
        return status;
    }

    /**
     * Gets the current Context
     * @return context the Context associated with this SDK
     */
    @Override
    public Context context() {
        return mContext;
    }

    /**
     * Gets the current Authority
     * @return The Authority of the SDK ContentProvider
     */
    @Override
    public String authority() {
        return mAuthority;
    }

    @Override
    public synchronized long getMDA() {
        return (isLoaded()) ? mContentValues.getAsLong(BackplaneSettings.Columns.MAX_ACCOUNT_DOWNLOADS) : Long.MAX_VALUE;
    }

    @Override
    public synchronized long getMAD() {
        return (isLoaded()) ? mContentValues.getAsLong(BackplaneSettings.Columns.MAX_ASSET_DOWNLOADS) : Long.MAX_VALUE;
    }

    @Override
    public synchronized long getMAC() {
        return (isLoaded()) ? mContentValues.getAsLong(BackplaneSettings.Columns.MAX_ASSET_COPIES) : Long.MAX_VALUE;
    }

    @Override
    public synchronized boolean checkDownloadPermission() {
        // Permission checks are needed as soon as any one of the three limits is finite. With all
        // three at Long.MAX_VALUE, none are needed.
        return getMDA()<Long.MAX_VALUE||getMAD()<Long.MAX_VALUE||getMAC()<Long.MAX_VALUE;
    }

    @Override
    public synchronized IInternalBackplaneSettings setStartupTime() {
        // The time is in seconds from the injected clock, the same unit used for the last
        // authentication.
        mUpdateValues.put(BackplaneSettings.Columns.STARTUP_TIME, Long.valueOf(clock.reloadIfNeeded().timeInSeconds()));
        return this;
    }

    @Override
    public synchronized IInternalBackplaneSettings resetStartupTime() {
        // 0 marks the startup time as not recorded, which makes the next setLastAuthentication
        // stamp it again.
        mUpdateValues.put(BackplaneSettings.Columns.STARTUP_TIME, 0);
        return this;
    }

    @Override
    public long getStartupTime() {
        // 0 means no startup time is recorded, both when nothing is loaded and after
        // resetStartupTime.
        return (isLoaded()) ? mContentValues.getAsLong(BackplaneSettings.Columns.STARTUP_TIME) : 0;
    }

    /**
     * Gets the backplane authentication status.  Status 3 without a previous authentication
     * is reported as 0.
     *
     * @return
     *          the stored authentication status
     */
    @Override
    public synchronized int getBackplaneAuthenticationStatus()
    {
        int status;
        try {
            // A stored null is unboxed here and throws. The catch below turns that into status 0.
            status = (isLoaded()) ? mContentValues.getAsInteger(Columns.AUTHENTICATION_STATUS) : 0;
            // Status 3 with no recorded authentication (lastAuth <= 0, whose default is -1) reads
            // as 0.
            if(status == 3) {
                long lastAuth = getLastAuthentication();
                if(lastAuth <= 0)
                    status = 0;
            }
        }
        catch(NullPointerException e)
        {
            status = 0;
        }
        return status;
    }

    @Override
    public synchronized boolean hasValidSession() {
        final int authStatus = getAuthenticationStatus();
        // Statuses below 1, and status 4, never give a valid session. These are rejected before
        // the license is checked and without changing the stored status.
        if(authStatus < 1 || authStatus==4)
            return false;
        long lastAuth = getLastAuthentication();
        long moff = getMaxOffline();
        // The time is in seconds, the same unit as lastAuth and moff. With lastAuth 1000 and moff
        // 3600, the session lapses once the time passes 4600.
        long timeNow = System.currentTimeMillis() / 1000;
        //now check the license
        CommonUtil.LicenseVerifier verifier = new CommonUtil.LicenseVerifier();
        int error = verifier.verify().getLicenseState().getError();
        if(error != 0)
        {
            // The status is saved only when it differs, so repeated calls do not save and
            // broadcast each time.
            if(3 !=  getAuthenticationStatus())
                setAuthenticationStatus(3).save();
            return false;
        }
        // An moff of 0 or less, such as the default of -1, means there is no offline window.
        if(moff > 0 && timeNow > (moff+lastAuth)) {
            if(2 != getAuthenticationStatus())
                setAuthenticationStatus(2).save();
            return false;
        }
        if(1 != getAuthenticationStatus())
            setAuthenticationStatus(1).save();
        return true;
    }

    @Override
    public synchronized boolean hasValidDownloadSession() {
        // Same checks as hasValidSession, except that the offline window is not applied. An
        // expired offline period still allows a download session.
        final int authStatus = getAuthenticationStatus();
        if(authStatus < 1 || authStatus==4)
            return false;
        long lastAuth = getLastAuthentication();
        long moff = getMaxOffline();
        long timeNow = System.currentTimeMillis() / 1000;
        //now check the license
        CommonUtil.LicenseVerifier verifier = new CommonUtil.LicenseVerifier();
        int error = verifier.verify().getLicenseState().getError();
        if(error != 0)
        {
            if(3 !=  getAuthenticationStatus())
                setAuthenticationStatus(3).save();
            return false;
        }
        return true;
    }

    @Override
    public void persist() {
        // Goes through save(), so flags are computed and the update is broadcast as well.
        save();
    }

    /**
     * Reset the settings with default values.
     *
     * @return
     * 			an IBackplaneSettings object
     */
    @Override
    public synchronized IInternalBackplaneSettings reset() {
        // Only stages the defaults. A following save() is needed to write and broadcast them.
        applyDefaults();
        return this;
    }

    @Override
    Uri buildUri(String authority) {
        return buildBackplaneUri(authority);
    }

    @Override
    String[] getProjection() {
        return Columns.getProjection();
    }

    @Override
    void fetchValues() {
        // Loading is done by refresh(), which reloads every projected column from the store.
        refresh();
    }

    @Override
    synchronized void applyDefaults() {
        // Defaults are only staged in mUpdateValues and are not written until save(). The
        // save-time pruning still skips any default that equals the loaded value.
        mUpdateValues.put(Columns.MDD, -1);
        mUpdateValues.put(Columns.MOFF, -1L);
        mUpdateValues.put(Columns.EAP, Long.MAX_VALUE);
        mUpdateValues.put(Columns.EAD, Long.MAX_VALUE);
        // The download-enabled default follows the manifest flag, the same as the unloaded
        // fallback in getDownloadEnabled.
        mUpdateValues.put(Columns.DEVICE_IS_DOWNLOAD_ENABLED, CommonUtil.getBackplaneIsDisabledInManifest(mContext)?1:0);
        mUpdateValues.put(Columns.USED_DOWNLOAD_ENABLED_DEVICE_QUOTA, -1);
        String uid = CommonUtil.DeviceUidUtils.getOrSetUid(mContext);
        mUpdateValues.put(Columns.DEVICE_ID, uid);
        mUpdateValues.putNull(Columns.DEVICE_USER_ID);
        // The nickname defaults to the same uid as the device id.
        mUpdateValues.put(Columns.DEVICE_NICKAME, uid);
        mUpdateValues.putNull(Columns.DEVICE_ID_EXTERNAL);
        mUpdateValues.putNull(Columns.DEVICE_NOTIFICATION_TOKEN);
        mUpdateValues.put(Columns.AUTHENTICATION_STATUS, 0);
        mUpdateValues.put(Columns.LAST_AUTHENTICATION, -1L);
        mUpdateValues.putNull(Columns.PUBLIC_KEY);
        mUpdateValues.putNull(Columns.PRIVATE_KEY);
        mUpdateValues.putNull(Columns.BASE_URL);
        mUpdateValues.put(Columns.BACKPLANE_DISABLED, 0);
        mUpdateValues.put(Columns.APPLICATION_VERSION, -1);
        mUpdateValues.putNull(Columns.GCM_SENDER_ID);
        // 100 matches the fallback that getMaxPermittedDownloads returns when nothing is loaded.
        mUpdateValues.put(Columns.MAX_PERMITTED_DOWNLOADS, 100);
        mUpdateValues.put(Columns.MAX_ACCOUNT_DOWNLOADS, Long.MAX_VALUE);
        mUpdateValues.put(Columns.MAX_ASSET_DOWNLOADS, Long.MAX_VALUE);
        mUpdateValues.put(Columns.MAX_ASSET_COPIES, Long.MAX_VALUE);
        mUpdateValues.put(Columns.STARTUP_TIME, 0);
        mUpdateValues.putNull(Columns.LICENSE_KEY);
        mUpdateValues.putNull(Columns.LICENSE_SIGNATURE);
        mUpdateValues.put(Columns.REQUIRE_PERMISSION_ON_QUEUED, 0);
    }

    @Override
    public synchronized void setAuthenticated() {
        // The last authentication is staged first, so that any startup time it sets is saved in
        // the same batch. Status 1 is kept as 4 when the stored status is 4.
        setLastAuthentication(clock.reloadIfNeeded().timeInSeconds()).setAuthenticationStatus(1).save();
    }

    @Override
    public synchronized void setAuthenticatedWithInvalidLicense() {
        // The same batch as setAuthenticated, but it records status 3 and a successful
        // authentication time together.
        setLastAuthentication(clock.reloadIfNeeded().timeInSeconds()).setAuthenticationStatus(3).save();
    }

    @Override
    public synchronized IInternalBackplaneSettings setInvalidLicense() {
        // Status 3 is staged and saved in one call. The previous last-authentication time is left
        // unchanged.
        return setAuthenticationStatus(3).save();
    }
}
