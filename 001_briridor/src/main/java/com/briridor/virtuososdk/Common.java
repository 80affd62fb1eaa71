package com.briridor.virtuososdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.briridor.VirtuosoSDK;
import com.briridor.virtuososdk.interfaces.toolkit.InterfaceFactory;
import com.briridor.virtuososdk.internal.interfaces.IEngVEvent;
import com.briridor.virtuososdk.internal.interfaces.IVirtuosoEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.Serialization;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The Common class contains various support classes, structures and constants that simplify code and provide consistency across different platforms and
 * products.
 * <p>
 * Currently the Common class provides:
 * </p>
 * <ul>
 * <li>LogLevels structure - a set of constants representing the different level of logging provided by Virtuoso</li>
 * <li>LogLevelHelper class - a helper class managing the setting of log levels</li>
 * <li>AssetStatus structure - a set of constants representing the different states of assets</li>
 * <li>AssetStatus.AssetStatusToString - converts an AssetStatus Constant to a string</li>
 * <li>SettingFlag structure - a set of constants that can be AND or OR'd together to select particular settings</li>
 * <li>EngineStatus structure - a set of constants representing the different states of the engine</li>
 * <li>EngineBlockedReason structure - a set of constants representing the reasons the engine is blocked</li>
 * <li>Notifications structure - a set of constants associated with notifications sent by Virtuoso to the host app.</li>
 * <li>PushService structure - a set of constants associated with push services available to Virtuoso</li>
 * </ul>
 */

public final class Common {
    /**
     * The private constructor stops instantiation; Common only holds constants, nested types and
     * static helpers.
     */
    private Common() {}

    /**
     * Intent action used to start the Virtuoso service of this SDK version.
     */
    public static final String START_VIRTUOSO_SERVICE = "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_" + VirtuosoSDK.FULL_VERSION;
    /**
     * Sent by client to update logging. Use in combination with EXTRA_VIRTUOSO_SERVICE_LOGLEVEL and EXTRA_VIRTUOSO_SERVICE_LOGTOFILE
     */
    public static final String CONFIGURE_VIRTUOSO_SERVICE_LOGGING = "virtuoso.intent.action.CONFIGURE_VIRTUOSO_SERVICE_LOGGING";
    /**
     * An extra bundle property key used with @see CONFIGURE_VIRTUOSO_SERVICE_LOGGING. Set to true to enable logging to file
     */
    public static final String EXTRA_VIRTUOSO_SERVICE_LOGTOFILE = "filelog";
    /**
     * An extra bundle property key used with @see CONFIGURE_VIRTUOSO_SERVICE_LOGGING. Set to desired log level.
     */
    public static final String EXTRA_VIRTUOSO_SERVICE_LOGLEVEL = "loglevel";
    /**
     * The Remote Message received from Firebase for FCM type push messages to the SDK
     */
    public static final String EXTRA_FIREBASE_REMOTE_MESSAGE = "remoteMessage";

    /****************************************************************************************
     * PUBLIC GLOBALS
     ***************************************************************************************/
    /**
     * Client Package used for intent.
     */
    public final static String CLIENT_PACKAGE = "com.briridor.virtuososdk.client.pckg";


    /**
     * Default socket timeout of HTTP operations
     */
    final public static int DEFAULT_HTTP_SOCKET_TIMEOUT         = 30000;
    /**
     * Default connection timeout of HTTP operations
     */
    final public static int DEFAULT_HTTP_CONNECTION_TIMEOUT     = 60000;


    /**
     * This is a sentinel for a setting with no stored value. It is kept far from UNDEFINED (-1) so
     * the two are never confused.
     */
    public static final int SETTING_NOT_SET = -1000;

    /**
     * Value representing undefined or invalid.
     */
    final public static int UNDEFINED = -1;

    /**
     * Id for foreground service notification
     */
    public static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 101;

    /**
     * Default maximum asset retries for early download attempt before returning to normal playlist download pattern
     */
    final public static int ASSET_RETRY_LIMIT                   = 2;
    /**
     * Default consecutive error retries for early download attempt
     */
    final public static int ASSET_RETRY_ERROR_LIMIT             = 3;

    /**
     * Tag used by downloader regarding thread stats
     */
    public final static int DOWNLOADER_THREAD_STATS_TAG         = 0xee000000;
    /**
     * Tag used by proxy regarding thread stats
     */
    public final static int HTTP_PROXY_THREAD_STATS_TAG         = 0xee000002;


    /**
     * Container class for asset status information.
     */
    static public final class AssetStatus {
        /**
         * Negative values are the early download stages before normal downloading. They run in
         * order from -3 (parse pending) through -2 (parsing) to -1 (early downloading), and 0
         * means the asset is not being downloaded.
         */
        private AssetStatus() {}

        /**
         * The AssetStatus has been marked as early_download but the manifest for the asset has not yet
         * been downloaded prior to further processing (i.e. parsed and located against any base urls).
         */
        static final public int MANIFEST_PARSE_PENDING          = -3;
        /**
         * The AssetStatus has been marked as early_download, the manifest has been downloaded, but
         * it is currently being parsed.
         */
        static final public int MANIFEST_PARSING                = -2;
        /**
         * If this AssetStatus is early download the manifest has been parsed correctly and files
         * are currently being early downloaded, This is set if the asset has exceeded a certain
         * number of consecutive failures. If the asset is NOT early download then this state is wrong
         * and should be reported.
         */
        static final public int EARLY_DOWNLOADING               = -1;
        /**
         * The Asset is not being downloaded
         */
        static final public int DOWNLOAD_NOT_PENDING            = 0;
        /**
         * The AssetStatus has been queued for download.
         */
        static final public int DOWNLOAD_PENDING                = 1;
        /**
         * The AssetStatus is currently being downloaded.
         */
        static final public int DOWNLOADING                     = 2;
        /**
         * The AssetStatus has encountered a network error.
         */
        static final public int DOWNLOAD_NETWORK_ERROR          = 3;
        /**
         * The AssetStatus has encountered a reachability error.
         */
        static final public int DOWNLOAD_REACHABILITY_ERROR     = 4;
        /**
         *  The AssetStatus has encountered a file copy error - the file could not be permanently
         *  copied into the downloads folder.
         */
        static final public int DOWNLOAD_FILE_COPY_ERROR        = 5;
        /**
         *  The AssetStatus has encountered a mime-type error - the file downloaded didn't correctly match
         *  the mime-type manifest expectation.
         */
        static final public int DOWNLOAD_FILE_MIME_MISMATCH     = 6;
        /**
         *  The AssetStatus has encountered a file size error - the file downloaded didn't correctly match
         *  the expected file size specified in the manifest.
         */
        static final public int DOWNLOAD_FILE_SIZE_MISMATCH     = 7;

        /**
         * The AssetStatus represents a download that has been paused.
         */
        static final public int DOWNLOAD_PAUSED                 = 9;

        /**
         * The AssetStatus represents a download that has successfully completed
         */
        static final public int DOWNLOAD_COMPLETE               = 10;

        /**
         * The AssetStatus represents an asset that has expired.
         */
        static final public int EXPIRED                         = 11;

        /**
         * Codes 12 to 21 cover denial, blocking and manifest failure states. Several of them are
         * labelled by AssetStatusToString with short codes exactly as written there.
         */
        static final public int DOWNLOAD_DENIED_MAX_DEVICE_DOWNLOADS   = 12;
        static final public int DOWNLOAD_DENIED_ACCOUNT         = 13;
        static final public int DOWNLOAD_DENIED_ASSET           = 14;
        static final public int DOWNLOAD_BLOCKED_AWAITING_PERMISSION   = 15;
        static final public int DOWNLOAD_DENIED_EXTERNAL_POLICY = 16;
        static final public int DOWNLOAD_DENIED_COPIES          = 17;
        static final public int DOWNLOAD_EXTERNAL_LOCK          = 18;
        static final public int DOWNLOAD_DENIED_DRM             = 19;
        static final public int MANIFEST_REACHABILITY_ERROR     = 20;
        static final public int MANIFEST_PARSING_ERROR          = 21;

        /**
         * Returns a user readable string given an AssetStatus
         * @param aStatus the status
         * @return a readable string for the status supplied
         */
        static public String AssetStatusToString(int aStatus) {
            // Some labels differ from the constant names. EARLY_DOWNLOADING gives "EARLY
            // DOWNLOADING" with a space, the MANIFEST_ prefix is dropped for the two parse states,
            // and the denial states use short codes. Use these strings only for display, never to
            // map back to a value.
            switch (aStatus) {
            case(EARLY_DOWNLOADING):
                return "EARLY DOWNLOADING";
            case (DOWNLOADING):
                return "DOWNLOADING";
            case (DOWNLOAD_NETWORK_ERROR):
                return "DOWNLOAD_NETWORK_ERROR";
            case (DOWNLOAD_REACHABILITY_ERROR):
                return "DOWNLOAD_REACHABILITY_ERROR";
            case (DOWNLOAD_PENDING):
                return "DOWNLOAD_PENDING";
            case (DOWNLOAD_NOT_PENDING):
                return "DOWNLOAD_NOT_PENDING";
            case (DOWNLOAD_COMPLETE):
                return "DOWNLOAD_COMPLETE";
            case (DOWNLOAD_PAUSED):
                return "DOWNLOAD_PAUSED";
            case (DOWNLOAD_FILE_COPY_ERROR):
                return "DOWNLOAD_FILE_COPY_ERROR";
            case (DOWNLOAD_FILE_MIME_MISMATCH):
                return "DOWNLOAD_FILE_MIME_MISMATCH";
            case (DOWNLOAD_FILE_SIZE_MISMATCH):
                return "DOWNLOAD_FILE_SIZE_MISMATCH";
            case EXPIRED:
                return "EXPIRED";
            case DOWNLOAD_BLOCKED_AWAITING_PERMISSION:
                return "DOWNLOAD_BLOCKED_AWAITING_PERMISSION";
            case (DOWNLOAD_DENIED_ACCOUNT):
                // This label uses the code MDA as it stands.
                return "DENIED : MDA";
            case (DOWNLOAD_DENIED_MAX_DEVICE_DOWNLOADS):
                // This label has no space after the colon, unlike the other DENIED labels.
                return "DENIED :MPD";
            case (DOWNLOAD_DENIED_ASSET):
                return "DENIED : MAD";
            case (DOWNLOAD_DENIED_COPIES):
                return "DENIED : COPIES";
            case MANIFEST_PARSE_PENDING:
                return "PARSE_PENDING";
            case MANIFEST_PARSING:
                return "PARSING";
            case (DOWNLOAD_DENIED_DRM):
                return "DENIED : DRM";
            case (MANIFEST_PARSING_ERROR):
                return "MANIFEST_PARSING_ERROR";
            case (MANIFEST_REACHABILITY_ERROR):
                return "MANIFEST_REACHABILITY_ERROR";
            }
            // Any value without a case, including 8, 16 and 18, returns "unknown" instead of
            // throwing.
            return "unknown";
        }
    }

    /**
     * This class contains the state that an asset is in with respect to any impending operations such as
     * expiry or deletion. The SDK uses these states to signal to the hosting application that no locking
     * operations are allowed. Applications should use these same states to make sure they also obey locking
     * rules when performing operations such as update, delete, remove and also when beginning download.
     */
    static public final class AssetActionState {
        /**
         * The states are exclusive values, and only ASSET_OK (0) allows further operations.
         */
        private AssetActionState() {}

        /**
         * The asset is ready for any operation.
         */
        static public final int ASSET_OK = 0;
        /**
         * The asset is currently being deleted. No further operations should be instigated on the asset and applications should not
         * call any additional commands on the asset interface.
         */
        static public final int ASSET_DELETING = 1;
        /**
         * The asset is currently being expired. No further operations should be instigated on the asset. Applications should not take
         * a command on the asset non-read only command in the asset expire callback.
         */
        static public final int ASSET_EXPIRING = 2;
        /**
         * The asset is not specified or in an unknown state.
         */
        static public final int ASSET_UNDEFINED = 3;
    }


    /**
     * Container class for user selectable setting flags.
     */
    static public final class SettingFlag {
        /**
         * Each flag is a single bit, so flags are combined with OR and tested with AND.
         * SETTING_ASSET_DENIED_ON_DRM_FAIL is 0x80000000, the int sign bit, so any mask holding it
         * is negative. Test it with (mask & flag) != 0, never with mask > 0. SETTING_ALL is
         * 0xFFFFFFFF, which as an int is -1 with every bit set.
         */
        private SettingFlag() {}
        /**
         * Refers to the maximum storage setting.
         */
        static public final int SETTING_MAX_STORAGE         = 0x0001;
        /**
         * Refers to the storage headroom setting.
         */
        static public final int SETTING_HEADROOM            = 0x0002;
        /**
         * Refers to the user specified quota period start date.
         */
        static public final int SETTING_QUOTA_START_DATE    = 0x0004;
        /**
         * Refers to the user specified quota size.
         */
        static public final int SETTING_QUOTA               = 0x0008;
        /**
         * Refers to the battery level threshold setting.
         */
        static public final int SETTING_BATTERY_THRESHOLD   = 0x0010;
        /**
         * Refers to the base path for downloaded files.
         */
        static public final int SETTING_DESTINATION_PATH    = 0x0020;
        /**
         * Refers to the setting for the rate at which file segments are downloaded.
         */
        static public final int SETTING_SEGMENT_RATE        = 0x0040;
        /**
         * Refers to the percent by which download progress must change, prior to an update event being triggered.
         */
        static public final int SETTING_PROGRESS_UPDATE_PERCENT    = 0x0100;
        /**
         * Refers to the time in milliseconds between download progress update events.
         */
        static public final int SETTING_PROGRESS_UPDATE_TIME    = 0x0200;
        /**
         * Refers to the list of global http headers to be applied to any/all HTTP requests made by the SDK
         */
        static public final int SETTING_GLOBAL_HTTP_HEADERS	=	0x0400;
        /**
         * Refers to the HTTP socket timeout value.
         */
        static public final int SETTING_HTTP_SOCKET_TIMEOUT	    =	0x0800;
        /**
         * Refers to the HTTP connection timeout value.
         */
        static public final int SETTING_HTTP_CONNECTION_TIMEOUT	    =	0x2000;
        /**
         * Refers to the setting of whether or not subscriptions can perform auto deletes.
         */
        static public final int SETTING_SUBSCRIPTIONS_CAN_AUTO_DELETE	=	0x4000;
        /**
         * Refers to the maximum number of consecutive segment errors to encounter during a download.
         */
        static public final int SETTING_MAX_SEG_ERRORS	    =	0x8000;
        /**
         * Refers to the maximum bitrate requested for subscriptions.
         */
        static public final int SETTING_SUBSCRIPTIONS_MAX_BITRATE	    =	0x10000;
        /**
         * Refers to the maximum number of episodes in any given subscriptions series.
         */
        static public final int SETTING_SUBSCRIPTIONS_MAX_EPISODES	    =	0x20000;
        /**
         * Refers to the http code returned by the internal proxy when a forbidden code (i.e. MaxAssets or Max Downloads)
         * is returned by the content delivery server.
         */
        static public final int SETTING_PROXY_HTTP_CODE	            =	0x40000;

        /**
         * Refers to the asset always requesting permission setting.
         */
        static public final int SETTING_ALWAYS_REQUEST_PERMISSION    =	0x80000;

        /**
         * Refers to the maximum number of simultaneous HTTP connections during asset download.
         */
        static public final int SETTING_MAX_DOWNLOAD_CONNECTIONS    =	0x200000;

        /**
         * Refers to the set of audio codecs selected to download
         */
        static public final int SETTING_AUDIO_CODECS_TO_DOWNLOAD    =	0x400000;

        /**
         * Refers to the setting to show/hide a generic "paused" notification when the engine is paused
         */
        static public final int SETTING_NOTIFICATION_ON_PAUSE       =   0x800000;

        /**
         * Refers to the setting to enable or disable DRM License renewal
         */
        static public final int SETTING_DRM_LICENSE_RENEWAL_ENABLED =   0x2000000;

        /**
         * Refers to the set of languages selected to download
         */
        static public final int SETTING_LANGUAGES_TO_DOWNLOAD       =   0x4000000;

        /**
         * Refers to the set of MIME types selected to download
         */
        static public final int SETTING_MIME_TYPE_SETTINGS          =   0x8000000;

        /**
         * Refers to the setting of the fastplay count.  This is the number of Asset play calls that must occur
         * prior to using broadcast receivers to post fastplay notifications. Once the fastplay count is reached,
         * then playback progress is handled in a similar fashion to stream play.
         */
        static public final int SETTING_FASTPLAY_COUNT	            =	0x10000000;

        /**
         * Refers to the QA setting for a 10 minute DRM refresh
         */
        static public final int SETTING_QA_10MIN_DRM_REFRESH	    =	0x20000000;

		/**
		 * Refers to the setting for treating HTTP 401 responses as an external lock
		 */
		static public final int SETTING_HTTP_401_EXTERNAL_LOCK	    =	0x40000000;

		/**
		 * Refers to the setting to mark assets as denied when DRM fails
		 */
		static public final int SETTING_ASSET_DENIED_ON_DRM_FAIL	    =	0x80000000;

        /**
         * Reserved setting flag
         */
        static public final int RESERVED_FLAG                       =   0x00800000;
        /**
         * Refers to all of the above.
         */
        static public final int SETTING_ALL                 = 0xFFFFFFFF;
    }

    /**
     * Container class for backplane user selectable setting flags.
     */
    static public final class BackplaneSettingFlag {
    	
    	/**
    	 * These are single-bit flags combined and tested with OR and AND like SettingFlag.
    	 * SETTING_ALL is 0xFFFFFFFF, which is -1 as an int, so it matches every flag under AND.
    	 */
    	private BackplaneSettingFlag() {}
    			
    	/**
    	 * Refers to the "MOFF" setting of the backplane
    	 */
    	public static final int SETTING_MOFF = 0x0001;
    	
    	/**
    	 * Refers to the "MDD" setting of the backplane
    	 */
    	public static final int SETTING_MDD = 0x0002;
    	
    	/**
    	 * Refers to the "EAP" setting of the backplane
    	 */
    	public static final int SETTING_EAP = 0x0004;
    	
    	/**
    	 * Refers to the "EAD" setting of the backplane
    	 */
    	public static final int SETTING_EAD = 0x0008;
    	
    	/**
    	 * Refers to the "MPD" setting of the backplane
    	 */
    	public static final int SETTING_MPD = 0x0010;
    	
    	/**
    	 * Refers to the device download enabled setting of the backplane.
    	 */
        public static final int SETTING_DEVICE_DOWNLOAD_ENABLED = 0x0020;

        /**
         * Refers to the max downloads supported by an account
         */
        public static final int SETTING_MAX_DOWNLOADS_PER_ACCOUNT = 0x0040;

        /**
         * Refers to the max downloads supported by an asset
         */
        public static final int SETTING_MAX_DOWNLOADS_PER_ASSET = 0x0080;

        /**
         * Refers to whether the backplane will request permission on queue (if no trigger assets) or on play
         */
        public static final int SETTING_REQUIRE_PERMISSION_ON_QUEUED     = 0x0100;

        /**
         * Refers to the max copies supported by an asset
         */
        public static final int SETTING_MAX_COPIES_PER_ASSET      = 0x0200;


        /**
         * Reserved setting flag
         */
        
        public static final int RESERVED_FLAG                       =   0x00800000;
    	/**
         * Refers to all of the above.
         */
        static public final int SETTING_ALL                 = 0xFFFFFFFF;
    	
    }
    
    /**
     * Container class for backplane result codes.
     */
    static public final class BackplaneResult {
    	/**
    	 * These are exclusive result codes, not bits, and SUCCESS is the only zero value.
    	 */
    	private BackplaneResult() {}
    			
    	/**
    	 * Operation was successful
    	 */
    	public final static int SUCCESS = 0;
    	
    	/**
    	 * Operation failed (i.e. general error)
    	 */
    	public final static int FAILURE = 1;
    	
    	/**
    	 * Device not registered
    	 */
    	public final static int DEVICE_NOT_REGISTERED = 2;
    	
    	/**
    	 * The download limit has been reached
    	 */
    	public final static int DOWNLOAD_LIMIT_REACHED = 3;
    	
    	/**
    	 * The credentials provided are no longer valid
    	 */
    	public final static int INVALID_CREDENTIALS = 4;
    	
    	/**
    	 * The license provided for the backplane is no longer valid
    	 */
    	public final static int INVALID_LICENSE = 5;

		/**
		 * The maximum enablement has been reached.
		 */
		public final static int MAXIMUM_ENABLEMENT_REACHED = 6;

	}


    /**
     * Container class for callback type.
     * When a callback is called the type of callback will be provided on the callback delegate.
     */
    static public final class BackplaneCallbackType {
    	/**
    	 * Callback types are sequential values from 0 to 8 and are not combined.
    	 */
    	private BackplaneCallbackType() {}
    	
        /**
         * A "remote wipe" push notification message was received
         */
        public static final int REMOTE_WIPE = 0;
        /**
         * A "sync" push notification message was received
         */
        public static final int SYNC = 1;

        /**
         * This is used as the callback type on receipt of a request to register with the content delivery server
         */
        public static final int REGISTER           = 2;
        
        /**
         * This is used as the callback type on receipt of a request to validate settings with the content delivery server
         */
        public static final int VALIDATE           = 3;

        /**
         * This is used as the callback type on receipt of a request to unregister with the content delivery server
         */
        public static final int UNREGISTER           = 4;

        /**
         * * This is used as the callback type on receipt of a request to update a name change with the content delivery server
         */
        public static final int NAME_CHANGE         = 5;

        /**
         * * This is used as the callback type on receipt of a request to update download enablement
         */
        public static final int DOWNLOAD_ENABLEMENT_CHANGE         = 6;

        /**
         * Called when the device in question has been unregistered remotely.
         */
        public static final int DEVICE_UNREGISTERED = 7;

        /**
         * Called when the external device id associated with this device is changed.
         */
        public static final int EXTERNAL_ID_CHANGE = 8;

    }

    /**
     * Container class for DRM authentication status.
     * When a callback is called the type of status will be provided on the callback delegate.
     */
    static public final class AuthenticationStatus {
    	/**
    	 * Status values are exclusive, and 0 means not authenticated.
    	 */
    	private AuthenticationStatus()	{}
    	
        /**
         * Device not authenticated (device is yet to register or has been unregistered, or some other issue has prevented conversation with backplane)
         */
        public static final int NOT_AUTHENTICATED = 0;
        
        /**
         * Device was successfully authenticated
         */
        public static final int AUTHENTICATED = 1;
        
        /**
         * Device authentication has expired and needs to be renewed with the backplane (the backplane can ask for re-registration in this way)
         */
        public static final int AUTHENTICATION_EXPIRED = 2;
        
        /**
         * Virtuoso Library does not have a valid license
         */
        public static final int INVALID_LICENSE = 3;

        /**
         * SHUTDOWN takes the next value after INVALID_LICENSE.
         */
        public static final int SHUTDOWN = 4;
    }
    
    /**
     * Container class for engine status.
     */
    static public final class EngineStatus {
        /**
         * These are exclusive status values, not bits. DOWNLOADING is 0, so a zero status means
         * downloading, not unset.
         */
        private EngineStatus() {}
        /**
         * The download engine is currently downloading.
         */
        static public final int DOWNLOADING = 0;

        /**
         * The download engine is idle. (There are no assets in any states which require download)
         */
        static public final int IDLE = 1;

        /**
         * The engine was explicitly paused through external API
         */
        static public final int PAUSED = 2;

        /**
         * The engine was disabled. No download/parsing to continue
         */
        static public final int DISABLED = 3;

        /**
         * The engine was blocked from downloading. Blocking reasons given in EngineBlockedReason
         */
        static public final int BLOCKED = 4;

        /**
         * Engine stopped due to error. Engine will restart after error handled
         */
        static public final int ERROR = 5;

        /**
         * Engine blocked due to DRM authentication error
         */
        static public final int AUTH_FAILURE = 6;
    }

    /**
     * Container class for engine blocked reason.
     */
    static public final class EngineBlockedReason {
        /**
         * Each reason is a separate bit, so several can be held in one int. For example, POWER |
         * DISK_FULL is 0x0005, and each reason is tested with AND.
         */
        private EngineBlockedReason() {}

        /**
         * SDK engine is blocked because there's not enough power to continue engine operations
         */
        static public final int POWER = 0x0001;

        /**
         * SDK engine is blocked because of no active, permitted network
         */
        static public final int NETWORK = 0x0002;

        /**
         * SDK engine is blocked because the disk is full
         */
        static public final int DISK_FULL = 0x0004;

        /**
         * SDK engine is blocked because the disk is unavailable
         */
        static public final int DISK_UNAVAILABLE = 0x0008;

        /**
         * SDK engine is blocked because the disk permission is denied by user or OS
         */
        static public final int DISK_PERMISSION = 0x0010;

        /**
         * SDK engine is blocked because the permissions for the client app have been denied by user or OS
         */
        static public final int PERMISSIONS = 0x0020;

    }

    /**
     * Container class for notification event type.
     */
    static public final class Notifications {
        /**
         * The INTENT_ strings below are suffixes, each appended to a context-sensitive string to
         * form the full broadcast action.
         */
        private Notifications() {}
        static public final class DownloadStopReason {
        	/**
        	 * Codes are not declared in numeric order, since 25 to 27 sit among lower values and
        	 * no code here uses 11. Check the whole set before adding a new value so no number is
        	 * reused.
        	 */
        	private DownloadStopReason() {}
        	    	
        	/**
        	 * Zero means the download stopped without an error reason.
        	 */
        	public static final int NO_ERROR                = 0;
        	
        	/**
        	 * Download was stopped due to download over cellular being disabled (or enabled by time window where cellular downloads are prohibited).
        	 */
        	public static final int BLOCKED_CELL        = 1;
        	
        	/**
        	 * Download was stopped because the user pressed pause
        	 */
        	public static final int BLOCKED_PAUSED      = 2;
        	
        	/**
        	 * Download was stopped because the device battery was lower than set threshold
        	 */
        	public static final int BLOCKED_BATTERY     = 3;
        	
        	/**
        	 * Download was stopped because available storage is beneath set headroom
        	 */
        	public static final int BLOCKED_HEADROOM    = 4;
        	
        	/**
        	 * Download was stopped because the device has reached its set maximum storage allowance
        	 */
        	public static final int BLOCKED_STORAGE     = 5;
        	
        	/**
        	 * Download was stopped because there were too many errors parsing/downloading the online manifest for an asset
        	 */
        	public static final int BLOCKED_ERROR_HTTP  = 6;
        	
        	/**
        	 * Download was stopped because network connectivity "went down" (downloads will be resumed automatically once connectivity is restored)
        	 */
        	public static final int BLOCKED_NETWORK     = 7;
        	
        	/**
        	 * Download was stopped because there was an error with a file segment (such as file copy failure, mime-type mismatch, file size mismatch...)
        	 */
        	public static final int ERROR_FILE          = 8;

			/**
			 * The disk is not available
			 */
			public static final int ERROR_FILESYSTEM_UNAVAILABLE = 25;

			/**
			 * Insufficient permissions have been granted to the SDK. The engine will not restart until permissions are corrected.
			 */
			public static final int ERROR_FILE_PERMISSIONS = 26;

        	/**
        	 * Download was stopped because the MIME type download from the remote server did not match that expected for the asset
        	 */
        	public static final int ERROR_FILE_MIME_TYPE = 9;
        	
        	/**
        	 * Download was stopped because the file downloaded is not the expected (described in manifest) size in bytes
        	 */
        	public static final int ERROR_FILE_EXPECTED_SIZE = 10;

        	/**
        	 * Download was stopped because the maximum number of asset errors reached. SDK will begin retry process.
        	 */
        	public static final int ERRORS_MAXED 		= 12;

        	/**
        	 * DRM license has expired
        	 */
			public static final int ERROR_EXPIRED = 13;

        	/**
        	 * Default error status. Download has stopped, but reason for error is undetermined.
        	 */
        	public static final int ERROR_UNKNOWN 		= 14;


            /**
        	 * Download stopped to proceed with higher priority asset
        	 */
        	public static final int PRIORITY_CHANGE 	= 15;

            /**
        	 * Asset download process was stopped due to file removed from queue
        	 */
        	public static final int FILE_REMOVED 		= 16;

            /**
        	 * Asset download process was stopped due to asset expiring
        	 */
        	public static final int FILE_EXPIRED 		= 17;

            /**
             * If error is HTTP_FORBIDDEN and the AUTHENTICATION flag is set.
             */
            public static final int BLOCKED_AUTHENTICATION 		= 18;

            /**
             * If error is HTTP_FORBIDDEN and the BLOCKED_AWAITING_PERMISSION flag is set. If MARK_ERROR_ON_DRM_FAIL is also set and the result is not permitted, the asset will be in DOWNLOAD_DENIED_DRM, if the result is unknown, asset will be DOWNLOAD_PENDING until user allows/denies
             */
            public static final int BLOCKED_AWAITING_PERMISSION 		= 22;

            /**
             * If error is HTTP_FORBIDDEN and the DRM_FAIL flag is set and the MARK_ERROR_ON_DRM_FAIL is set.
             */
            public static final int ERROR_DOWNLOAD_DENIED_ACCOUNT         = 20;

            /**
             * If error is HTTP_FORBIDDEN and the DRM_FAIL flag is set and the MARK_ERROR_ON_DRM_FAIL is set.
             */
            public static final int ERROR_DOWNLOAD_DENIED_ASSETS         = 21;

            /**
             * If error is HTTP_FORBIDDEN and the DEVICE_DENIED flag is set.
             */
            public static final int DENIED_MAX_DEVICE_DOWNLOADS   = 19;

            /**
             * If error is HTTP_FORBIDDEN and the EXTERNAL_DENIED flag is set. This occurs if an external download manager rejects the download
             */
            public static final int DENIED_EXTERNAL_POLICY   = 23;

            /**
             * If error is HTTP_FORBIDDEN and the ERROR_DOWNLOAD_DENIED_COPIES flag is set.
             */
            public static final int BLOCKED_DOWNLOAD_DENIED_COPIES  = 24;

			/**
			 * If error is HTTP_FORBIDDEN and the ERROR_DOWNLOAD_EXTERNAL_LOCK flag is set.
			 */
			public static final int BLOCKED_EXTERNAL_SIMULTANEOUS_DOWNLOADS  = 27;
        }

        /**
         * Extra property key for notifications relating to assets.
         */
        static public final String EXTRA_NOTIFICATION_FILE 	= "notification_file";

        /**
         * Extra property key for notifications indicating the number of queued assets.
         */
        static public final String EXTRA_NOTIFICATION_NUM_QUEUED = "notification_num_queued_files";
        
        /**
         * Extra property key for notifications indicating the engine status.
         */
        static public final String EXTRA_NOTIFICATION_ENGINE_STATUS	= "notification_engine_status";

        /**
         * Extra property key for notifications indicating the engine blocked reason.
         */
        static public final String EXTRA_NOTIFICATION_ENGINE_BLOCKED_REASON	= "notification_engine_blocked_reason";
        
        /**
         * Extra property key for notifications indicating the reason for a download stop.
         * Use this notification to determine the reason for a download stop (such as network connectivity loss or download over cell disabled)
         */
        static public final String EXTRA_NOTIFICATION_DOWNLOAD_STOP_REASON = "notification_download_stop_reason";
        
        /**
         * Extra property key for notifications indicating an SDK generated event.
         */
        static public final String EXTRA_NOTIFICATION_EVENT = "notification_event";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on download start of an asset.
         */
        static public final String INTENT_NOTIFICATION_DOWNLOAD_START = ".NOTIFICATION_DOWNLOAD_START";
        
        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on download progress update for an asset.
         */
        static public final String INTENT_NOTIFICATION_DOWNLOAD_UPDATE = ".NOTIFICATION_DOWNLOAD_UPDATE";
        
        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on download complete for an asset.
         */
        static public final String INTENT_NOTIFICATION_DOWNLOAD_COMPLETE = ".NOTIFICATION_DOWNLOAD_COMPLETE";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on download stopped or paused for an asset.
         */
        public static final String INTENT_NOTIFICATION_DOWNLOAD_STOPPED = ".NOTIFICATION_DOWNLOAD_STOPPED";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when the download engine is disabled.
         */
        static public final String INTENT_NOTIFICATION_DOWNLOADS_PAUSED = ".NOTIFICATION_DOWNLOADS_PAUSED";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when parsing of an asset manifest failed.
         */
        public static final String INTENT_NOTIFICATION_MANIFEST_PARSE_FAILED = ".NOTIFICATION_MANIFEST_PARSE_FAILED";
        
        /**
         * String-append to a context-sensitive string to generate a notification 'fired' for any Virtuoso generated SDK event
         */
        static public final String NOTIFICATION_EVENT_TAG = ".EVENT";
        
        /**
         * String-append to a context-sensitive string to generate a notification 'fired' for a generic SDK evnt of type "app_launch".
         */
        static public final String INTENT_EVENT_APP_LAUNCH = ".EVENT_APP_LAUNCH";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on addition of an asset to the downloads queue.
         */
        static public final String INTENT_EVENT_QUEUE_FOR_DOWNLOAD = ".EVENT_QUEUE_FOR_DOWNLOAD";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on removal of an asset from the downloads queue.
         */
        static public final String INTENT_EVENT_ASSET_REMOVED_FROM_QUEUE = ".EVENT_ASSET_REMOVED_FROM_QUEUE";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on successful start of asset download
         */
        static public final String INTENT_EVENT_DOWNLOAD_START = ".EVENT_DOWNLOAD_START";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on successful completion of asset download
         */
        static public final String INTENT_EVENT_DOWNLOAD_COMPLETE = ".EVENT_DOWNLOAD_COMPLETE";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset download encounters a problem.
         */
        static public final String INTENT_EVENT_DOWNLOAD_ERROR = ".EVENT_DOWNLOAD_ERROR";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset's download system resets.
         */
        static public final String INTENT_EVENT_MAX_ERRORS_RESET = ".EVENT_MAX_ERRORS_RESET";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset is deleted from the device.
         */
        static public final String INTENT_EVENT_ASSET_DELETED = ".EVENT_ASSET_DELETED";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset has expired.
         */
        static public final String INTENT_EVENT_ASSET_EXPIRE = ".EVENT_ASSET_EXPIRE";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset has begun playing
         */
        static public final String INTENT_EVENT_PLAY_START = ".EVENT_PLAY_START";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset is playback initiated
         */
        static public final String INTENT_EVENT_PLAYBACK_INITIATED = ".EVENT_PLAYBACK_INITIATED";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an Asset is put into error state after reaching download limit
         */
        static public final String INTENT_EVENT_DOWNLOAD_LIMIT_REACHED = ".EVENT_DOWNLOAD_LIMIT_REACHED";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset stream play has begun.
         *
         */
        static public final String INTENT_EVENT_STREAM_PLAY_START = ".EVENT_STREAM_PLAY_START";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset has stopped playing
         */
        static public final String INTENT_EVENT_PLAY_STOP = ".EVENT_PLAY_STOP";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when an asset stream play has ended
         */
        static public final String INTENT_EVENT_STREAM_PLAY_STOP = ".EVENT_STREAM_PLAY_STOP";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when a subscription has been added.
         */
        static public final String INTENT_EVENT_SUBSCRIBE = ".EVENT_SUBSCRIBE";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when a subscription has been deleted.
         */
        static public final String INTENT_EVENT_UNSUBSCRIBE = ".EVENT_UNSUBSCRIBE";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' on a reset event
         */
        static public final String INTENT_EVENT_RESET = ".EVENT_RESET";

        /**
         * String-append to a context-sensitive string to generate a notification 'fired' when proxy port update happened
         */
        static public final String INTENT_PROXY_UPDATE = ".PROXY_PORT_UPDATE";
    }

    /**
     * These values come from CnCLogLevel.intValue(). LOG_LEVEL_CRITICAL maps to ASSERT and
     * LOG_LEVEL_ERRORS maps to WARN. They are not compile-time constants, so they cannot be used
     * as switch case labels. Compare against these fields rather than literal numbers.
     */
    static public final class LogLevels {
        /**
         * The private constructor stops instantiation.
         */
        private LogLevels() {}

        /**
         * Log Level Off - represents a state where no logging is performed.
         */
        static public final int LOG_LEVEL_OFF                   = CommonUtil.CnCLogLevel.OFF.intValue();
        /**
         * Log Level Critical - represents a state where only critical errors are logged.
         */
        static public final int LOG_LEVEL_CRITICAL            = CommonUtil.CnCLogLevel.ASSERT.intValue();
        /**
         * Log Level Errors - represents a state where all errors are logged.
         */
        static public final int LOG_LEVEL_ERRORS              = CommonUtil.CnCLogLevel.WARN.intValue();
        /**
         * Log Level Info - represents a state where all errors and informational messages are logged (i.e. support information).
         */
        static public final int LOG_LEVEL_INFO                  = CommonUtil.CnCLogLevel.INFO.intValue();
        /**
         * Log Level Debug - represents a state where all errors, informational, and debug messages are logged.
         */
        static public final int LOG_LEVEL_DEBUG                 = CommonUtil.CnCLogLevel.DEBUG.intValue();

        /**
         * Log Level Verbose - represents a state where all errors, informational, debug and verbose messages are logged.
         */
        static public final int LOG_LEVEL_VERBOSE                 = CommonUtil.CnCLogLevel.VERBOSE.intValue();
    }

    /**
     * Status of a playlist. Stored as its ordinal, so new values go at the end.
     */
    public enum PlaylistStatus {
        ACTIVE,
        NO_ASSETS_REMAINING,
        ASSET_CREATE_FAILED,
        AUTODOWNLOAD_CANCELLED
    }

    /**
     * Status of a playlist item. Stored as its ordinal (0 for a new item), so new values go at
     * the end.
     */
    public enum PlaylistItemStatus {
        UNINITIALIZED,
        NOT_CREATED,
        CREATE_IN_PROCESS,
        CREATED,
        CREATE_FAILED,
        NEXT_ITEM,
        NOT_FOUND,
        DELETED_BY_USER,
        CANCELLED,
        AUTODOWNLOAD_CANCELLED
    }

    /**
     * Container class for push service types.
     */
    static public final class PushService {
        /**
         * Push service values are exclusive, and 0 means no push service.
         */
        private PushService() {}
        /**
         * Value representing pushes unavailable.
         */
        static public final int NO_PUSH = 0;

        /**
         * Value representing Amazon Device Messaging is available.
         */
        static public final int ADM_PUSH = 1;
        
        /**
         * Value representing Google Firebase Cloud Messaging is available.
         */
        static public final int FCM_PUSH = 2;


    }

    /**
     * Container class for amazon push ADM for development and debugging.
     */
    static public final class AdmPushServiceAvailability {
        /**
         * Codes are OK (0) or NOT_SUPPORTED (-1), so a negative value means unavailable.
         */
        private AdmPushServiceAvailability() {}
        /**
         * Code: The default ADM service is configured and available.
         * Note: If this code is returned, it does not mean Push Notifications will be successfully sent to the device.
         */
        static public final int OK = 0;
        /**
         * Manifest for project does not contain key 'com.amazon.device.messaging.ADM_INTERNAL_ENDORSEMENT' with value 'com.amazon.device.messaging.NO_ADM_AVAILABLE'
         * Note: If this code is returned, it does not mean Push Notifications will be successfully sent to the device.
         */

        static public final int NOT_SUPPORTED = -1;
    }

    /**
     * Container class for identifying asset identifier types of integers within the database.
     */
    static public final class AssetIdentifierType {
        /**
         * These integers are stored in the database, so existing values must not change. Numbers 2
         * and 3 are not used here.
         */
        private AssetIdentifierType() {}
        
        /**
         * The identifier type is 0.
         */
        static public final int IDENTIFIER = 0;
        
        static public final int FILE_IDENTIFIER = 1;
        
        /**
         * The segmented asset type is 4, not 2, so it is not the next number after
         * FILE_IDENTIFIER.
         */
        static public final int SEGMENTED_ASSET_IDENTIFIER = 4;
    }

    /**
     * Container class for identifying the file segment type (in DB and outward facing)
     */
    static public final class FileSegmentType {

        /**
         * Video segment
         */
        public static final int FILE_SEGMENT_TYPE_VIDEO = 2;
        /**
         * Audio segment
         */
        public static final int FILE_SEGMENT_TYPE_AUDIO = 3;
        /**
         * Subtitles segment
         */
        public static final int FILE_SEGMENT_TYPE_SUBTITLES = 4;
        /**
         * Closed captions segment
         */
        public static final int FILE_SEGMENT_TYPE_CC = 5;
        /**
         * Init segment
         */
        public static final int FILE_SEGMENT_TYPE_INIT = 6;
        /**
         * License segment
         */
        public static final int FILE_SEGMENT_TYPE_LICENSE = 7;
        /**
         * I-frame segment
         */
        public static final int FILE_SEGMENT_TYPE_IFRAME = 8;
        /**
         * Ancillary segment
         */
        public static final int FILE_SEGMENT_TYPE_ANCILLARY = 9;
    }

    /**
     * Helper for changing the log level of the Virtuoso service.
     */
    static public final class LogLevelHelper {

        /*
         * Sets the current log verbosity level
         */
        static public final void updateLogLevel(int level, final Context context) {
            // The bundle carries only the log level, under EXTRA_VIRTUOSO_SERVICE_LOGLEVEL.
            final Bundle conf = new Bundle();
            conf.putInt(EXTRA_VIRTUOSO_SERVICE_LOGLEVEL, level);
            // The broadcast is addressed to the class that CommonUtil.appsServiceStarterClass
            // resolves from the application context. Only the level extra is set, so
            // EXTRA_VIRTUOSO_SERVICE_LOGTOFILE is absent. The level is passed on unchecked, so use
            // a LogLevels value.
            CommonUtil.Broadcasts.sendBroadcast(CONFIGURE_VIRTUOSO_SERVICE_LOGGING, conf, new Class[] { CommonUtil.appsServiceStarterClass(context.getApplicationContext()) });
        }
    }

    /**
     * Container class for providing ad support types
     */
    static public final class AdSupportType {
        /**
         * Ad support values are exclusive, and 0 means no adverts.
         */
        private AdSupportType() {}

        /**
         * No adverts on device
         */
        public final static int NO_ADVERTS = 0;

        /**
         * Server Ad Support
         */
        public final static int SERVER_ADS = 1;

        /**
         * Client Ad Support
         */
        public final static int CLIENT_ADS = 2;
    }

    /**
     * Container class for providing license errors
     */
    static public final class LicenseError {
        /**
         * A new instance reports LICENSE_OKAY until setError is called.
         */
        private int error = LicenseError.LICENSE_OKAY;

        public final static int UNDEFINED = -1;
        public final static int LICENSE_OKAY = 0;
        public final static int LICENSE_VERIFY_SIG = 1;
        public final static int LICENSE_VERIFY_SIG_EX = 2;
        public final static int LICENSE_VERIFY_SIG_NO_KEYS = 3;
        public final static int LICENSE_NO_LICENSE = 4;
        public final static int LICENSE_INVALID_OBJ = 5;
        public final static int LICENSE_FAIL_SDK = 6;
        public final static int LICENSE_FAIL_DATE = 7;
        public final static int LICENSE_FAIL_DAY = 8;
        public final static int LICENSE_FAIL_DAY_TAMPER = 9;
        public final static int LICENSE_FAIL_NON_TRUSTED_TIME = 10;

        private String getErrorName(){
            // The cases use literal numbers that must stay in step with the constants above. Any
            // other value, including UNDEFINED (-1), is named "UNDEFINED".
            switch (error){
                case 0: return "LICENSE_OKAY";
                case 1: return "LICENSE_VERIFY_SIG";
                case 2: return "LICENSE_VERIFY_SIG_EX";
                case 3: return "LICENSE_VERIFY_SIG_NO_KEYS";
                case 4: return "LICENSE_NO_LICENSE";
                case 5: return "LICENSE_INVALID_OBJ";
                case 6: return "LICENSE_FAIL_SDK";
                case 7: return "LICENSE_FAIL_DATE";
                case 8: return "LICENSE_FAIL_DAY";
                case 9: return "LICENSE_FAIL_DAY_TAMPER";
                case 10: return "LICENSE_FAIL_NON_TRUSTED_TIME";
                default: return "UNDEFINED";
            }
        }
        /**
         * This returns this so calls can be chained. A null argument throws NullPointerException
         * because getError is called on it.
         */
        public LicenseError setError(CommonUtil.LicenseValues error){
            this.error = error.getError();
            return this;
        }
        public int getError() {
            return error;
        }

        @Override
        public String toString(){
            // There is no separator before the number, so error 7 prints as "LicenseError7 :
            // [LICENSE_FAIL_DATE]".
            return "LicenseError" + error + " : [" + getErrorName() + "]";
        }
        /**
         * This returns only the bare name, for example "LICENSE_FAIL_DATE", without the number.
         */
        public String toErrorString(){
            return getErrorName();
        }
    }

    /**
     * Verify the license
     * @return the license state
     */
    static public LicenseError verifyLicense(){
        // This delegates to checkLicenseError, so each call runs a fresh verification.
        return checkLicenseError();
    }

    static private LicenseError checkLicenseError(){
        // A new verifier is created on every call, and nothing is kept in this class between
        // calls.
        return new CommonUtil.LicenseVerifier().verify().getLicenseState();
    }

    static public final class Base64Serialization {
        /**
         * The private constructor stops instantiation; use the static methods.
         */
        private Base64Serialization() {}

        /**
         * Static utility to convert a serializable object into a base 64 string. Returns null if object is null.
         */
        static public String serialize(Serializable obj) {
            // Null maps to null in both directions, so a null field survives serialize followed by
            // deserialize.
            if (obj == null)
                return null;

            // NO_WRAP produces one line with no line breaks. deserialize decodes with the same
            // flag, so strings from serialize round-trip through it.
            return Base64.encodeToString(Serialization.serializeObject(obj), Base64.NO_WRAP);
        }

        /**
         * Static utility to convert a base 64 string of a serialized object into its object form
         */
        static public <T> T deserialize(String obj) {
            // A non-null string that is not valid Base64 makes Base64.decode throw
            // IllegalArgumentException before any deserialization starts.
            if (obj == null) {
                return null;
            }

            // The cast to T is unchecked because of type erasure. A mismatched target type fails
            // with ClassCastException where the caller assigns the result, not inside this method.
            return (T) Serialization.deserializeObject(Base64.decode(obj, Base64.NO_WRAP));
        }
    }

    /**
     * Container class for support events in the app
     */
    static public final class Events {

        /**
         * Event type for indicating app launch
         */
        public static final String EVENT_APP_LAUNCH = "app_launch";
        /**
         * Event type for indicating addition of assets to the download queue.
         */
        public static final String EVENT_QUEUE_FOR_DOWNLOAD = "queue_for_download";
        /**
         * Event type for indicating removal of assets from the download queue.
         */
        public static final String EVENT_ASSET_REMOVED_FROM_QUEUE = "asset_removed_from_queue";
        /**
         * Event type for indicating start of asset download
         */
        public static final String EVENT_DOWNLOAD_START = "download_start";
        /**
         * Event type for indicating completion of asset download
         */
        public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
        /**
         * Event type for indicating a problem in downloading the asset
         */
        public static final String EVENT_DOWNLOAD_ERROR = "download_error";
        /**
         * Event type for indicating a non-critical problem in download such as CDNResponse error 403
         */
        public static final String EVENT_DOWNLOAD_WARNING = "download_warning";
        /**
         * Event type for indicating maximum downloads reached in MOFF (Max Offline Assets)
         */
        public static final String EVENT_DOWNLOAD_LIMIT_REACHED = "download_limit_reached";
        /**
         * Event type for indicating if an asset's maximum errors have been reached
         */
        public static final String EVENT_MAX_ERRORS_RESET = "max_error_reset";
        /**
         * Event type for indicating manual or programmatic deletion of asset
         */
        public static final String EVENT_ASSET_DELETED = "asset_delete";
        /**
         * Event type for indicating automatic expiry of asset
         */
        public static final String EVENT_ASSET_EXPIRE = "asset_expire";
        /**
         * Event type for indicating start of stream playback
         */
        public static final String EVENT_PLAY_START = "play_start";
        /**
         * Event type for indicating Playback Initiated
         */
        public static final String EVENT_PLAYBACK_INITIATED = "playback_initiated";
        /**
         * Event type for stop or pause of playback
         */
        public static final String EVENT_PLAY_STOP = "play_stop";
        /**
         * Event type for subscribing to new subscriptions
         */
        public static final String EVENT_SUBSCRIBE = "subscribe";
        /**
         * Event type for unsubscribing to deleting or removing subscriptions
         */
        public static final String EVENT_UNSUBSCRIBE = "unsubscribe";
        /**
         * Event type for resetting device and removing registrations and all data
         */
        public static final String EVENT_RESET = "reset";
        /**
         * Event type for fastplay initiated event.  This is posted when a client asset has fast_play set to true
         * and playbackInitiated or bookmark is called and the fastplay threshold is met
         */
        public static final String EVENT_FAST_PLAY_INITIATED = "fastplay_initiated";
        /**
         * Event type for fastplay triggered event.  This is posted when a client asset has fast_play set to true
         * and playbackTriggered is called
         */
        public static final String EVENT_FAST_PLAY_TRIGGERED = "fastplay_triggered";
        /**
         * Event type for fastplay enabled event.  This is posted when a client asset has fast_play enabled by the server
         */
        public static final String EVENT_FAST_PLAY_ENABLED = "fastplay_enabled";
        /**
         * Event type when a download is requested
         */
        public static final String EVENT_DOWNLOAD_REQUESTED = "download_requested";

        /**
         * Event for engine being blocked. DO NOT use as a recurring poll event. Only log on change of block state
         */
        public static final String EVENT_ENGINE_BLOCKED = "download_blocked";

        /**
         * Set once an app launch event has been recorded or found.
         */
        protected static boolean launchEventCreated = false;

        /**
         * Records an app launch event unless one was already recorded within the last minute.
         */
        public static void appInternalAppLaunchEvent(Context context) {
            // This is a static flag, so once it is set every later call in the same process
            // returns at once, without reading stored events.
            if (!launchEventCreated) {
                long now;
                // With no authority the wall clock is used. Otherwise the SDK clock from the asset
                // helper is reloaded first, so the one-minute window is measured against that
                // clock.
                if (TextUtils.isEmpty(CommonUtil.getAuthority(context))) {
                    now = System.currentTimeMillis();
                } else {
                    now = CommonUtil.getDIAssetHelper().getClock().reloadIfNeeded().time();
                }
                for (IVirtuosoEvent event : CommonUtil.getDIAssetHelper().getEventInstance().getEvents()) {
                    // An app launch counts as recent if its timestamp is at or after now minus
                    // 60000 ms. For example, with now = 1,000,000, any event stamped 940,000 or
                    // later stops a new one. Timestamps later than now also count.
                    if (EVENT_APP_LAUNCH.equals(event.name()) && event.timestamp() >= now - 60000L) {
                        // The flag is set on finding an existing launch event too, so the event
                        // list is scanned at most until a launch is known.
                        launchEventCreated = true;
                        return;
                    }
                }
                // addAppLaunchEvent sets launchEventCreated itself, so this path needs no separate
                // assignment.
                addAppLaunchEvent(context);
            }
        }

        /**
         * Records an app launch event with device memory, storage and app version details (sizes in MB).
         */
        public static boolean addAppLaunchEvent(Context context) {
            IEngVEvent event = InterfaceFactory.virtuosoEvent(EVENT_APP_LAUNCH);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
            // Dividing by 1048576 (1024 * 1024) converts bytes to MB, and integer division
            // truncates. For example, 3,221,225,472 bytes gives 3072 and 1,048,575 bytes gives 0.
            long memoryAvailable = memoryInfo.availMem / 1048576L;
            long memoryTotal;
            // totalMem is read only from API 16. Below that the total is reported as -1, the same
            // marker used for unavailable storage figures.
            if (Build.VERSION.SDK_INT >= 16) {
                memoryTotal = memoryInfo.totalMem / 1048576L;
            } else {
                memoryTotal = -1L;
            }
            // These stay at -1 whenever the block below throws and the Throwable is swallowed.
            // That includes getExternalFilesDir returning null when shared storage is unavailable.
            // A storage failure therefore never stops the launch event from being recorded.
            long storageTotal = -1L;
            long storageAvailable = -1L;
            try {
                StatFs stat = new StatFs(context.getExternalFilesDir(null).getPath());
                // Both branches produce the same total and free space in MB. The API 18 branch
                // uses the long getters that exist from that level. The older branch casts to long
                // before multiplying because int block counts can overflow: 1,000,000 blocks of
                // 4096 bytes is 4,096,000,000, which is above Integer.MAX_VALUE.
                if (Build.VERSION.SDK_INT >= 18) {
                    storageTotal = stat.getBlockCountLong() * stat.getBlockSizeLong() / 1048576L;
                    storageAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1048576L;
                } else {
                    storageTotal = (long) stat.getBlockCount() * stat.getBlockSize() / 1048576L;
                    storageAvailable = (long) stat.getAvailableBlocks() * stat.getBlockSize() / 1048576L;
                }
            } catch (Throwable ignored) {}
            String packageName = context.getPackageName();
            String versionName;
            try {
                versionName = context.getApplicationContext().getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package entry does not abort the event; the version is recorded as
                // "unavailable".
                versionName = "unavailable";
            }
            HashMap<String, String> data = new HashMap<>();
            // All figures are stored as decimal strings, and -1 in any of them means the value
            // could not be read.
            data.put("device_memory_available", "" + memoryAvailable);
            data.put("device_memory_total", "" + memoryTotal);
            data.put("device_storage_available", "" + storageAvailable);
            data.put("device_storage_total", "" + storageTotal);
            // The app id and version go into the flat data, kept apart from the device figures in
            // the data map.
            HashMap<String, String> flatData = new HashMap<>();
            flatData.put("app_launch_app_id", packageName);
            flatData.put("app_launch_app_version", versionName);
            event.setData(data);
            event.setFlatData(flatData);
            // The flag is set before save runs. Even if save returns false,
            // appInternalAppLaunchEvent will not try again in this process.
            launchEventCreated = true;
            // The event is built as IEngVEvent to set its data and saved through IVirtuosoEvent.
            // Both refer to the same object, and the result of save is returned unchanged.
            return ((IVirtuosoEvent) event).save(context);
        }

        /**
         * The overload without a time to first frame is used when none was measured.
         */
        public static boolean addPlayStartEvent(Context context, String assetId, @Nullable String assetUuid) {
            // This passes 0.0, so the play start event is saved with no ttff data.
            return addPlayStartEvent(context, assetId, assetUuid, 0.0);
        }

        public static boolean addPlayStartEvent(Context context, String assetId, @Nullable String assetUuid,
                double timeToFirstFrame) {
            // The factory result is used as IEngVEvent to attach data and as IVirtuosoEvent to
            // save it.
            IEngVEvent event = (IEngVEvent) createPlayStartEvent(assetId, assetUuid);
            // Only a positive time to first frame is attached. Zero, negative values and NaN (NaN
            // > 0.0 is false) leave the event with no data.
            if (timeToFirstFrame > 0.0) {
                HashMap<String, String> data = new HashMap<>();
                // The value is stored as text, so 1.25 becomes "1.25".
                data.put("ttff", Double.toString(timeToFirstFrame));
                event.setData(data);
            }
            return ((IVirtuosoEvent) event).save(context);
        }

        /**
         * This builds and saves a play stop event in one step and returns the save result.
         */
        public static boolean addPlayStopEvent(Context context, String assetId, @Nullable String assetUuid,
                long secondsPlayed) {
            return createPlayStopEvent(assetId, assetUuid, secondsPlayed).save(context);
        }

        /**
         * This overload stores numeric data; the overload below stores text.
         */
        public static boolean addCustomEvent(Context context, String aName, String assetId, long data) {
            return createCustomEvent(aName, assetId, data).save(context);
        }

        public static boolean addCustomEvent(Context context, String aName, String assetId, String data) {
            return createCustomEvent(aName, assetId, data).save(context);
        }

        private static IVirtuosoEvent createPlayStartEvent(String assetId, String assetUuid) {
            return InterfaceFactory.virtuosoEvent(EVENT_PLAY_START, assetId, assetUuid, null);
        }

        /**
         * The UUID may be null, and the factory receives a trailing null.
         */
        private static IVirtuosoEvent createPlayStopEvent(String assetId, String assetUuid, long secondsPlayed) {
            IEngVEvent event = InterfaceFactory.virtuosoEvent(EVENT_PLAY_STOP, assetId, assetUuid, null);
            // The seconds played are stored as the event's data.
            event.setData(secondsPlayed);
            return event;
        }

        private static IVirtuosoEvent createCustomEvent(String name, String assetId, String data) {
            // Custom events use the caller's name and the factory overload without a UUID, then
            // are marked with setCustom.
            IEngVEvent event = InterfaceFactory.virtuosoEvent(name, assetId, null);
            event.setData(data);
            event.setCustom();
            return event;
        }

        private static IVirtuosoEvent createCustomEvent(String name, String assetId, long data) {
            // This is the same as the String overload except that the data is a long.
            IEngVEvent event = InterfaceFactory.virtuosoEvent(name, assetId, null);
            event.setData(data);
            event.setCustom();
            return event;
        }
    }
}
