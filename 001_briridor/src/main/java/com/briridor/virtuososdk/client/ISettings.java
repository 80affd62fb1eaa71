package com.briridor.virtuososdk.client;

import android.os.Bundle;

import java.util.Map;

/**
 * Settings used by the Virtuoso framework.</br>
 * Use {@link Virtuoso#getSettings()} to retrieve the settings service.</br>
 * An example of setting the quota of cellular data:
 * <pre><code>
 * Virtuoso virtuosoInstance = new Virtuoso(context);
 * 
 * final long twoGB = 2048L * 1024 * 1024; //2GB
 * //add quota
 * virtuosoInstance.getSettings().setCellularDataQuota(twoGB);
 * //reset quota
 * virtuosoInstance.getSettings().resetCellularDataQuota();
 * </code></pre>
 */
public interface ISettings
{
	/**
	 * Shared "not set" sentinel for the settings in this interface. It has the same value, -1,
	 * that getCellularDataQuota is documented to return when no quota is set, so compare against
	 * this constant rather than a literal. As an interface field it is implicitly public, static
	 * and final, so changing the value changes what every caller treats as "unset".
	 */
	public final static int NOT_SET = -1;
	/**
	 * no-op
	 */
	@Deprecated
	ISettings save();
	
    /**
     * Returns the maximum amount of storage the framework is
     * allowed to use for caching assets.
     * 
     * @return The size of the storage quota in bytes.
     */
    long getMaxStorageAllowed();

	/**
	 * Returns the battery level the SDK must be at above to
	 * download content.  
	 * 
	 * @return The battery level percentage as a float expressed as
	 * typically between 0-1.
	 */
	float getBatteryThreshold();

	
	/** Returns the maximum amount of cellular data the framework is
	 * allowed to use for downloading assets.
	 *<p> The byte count represents the size of content downloaded since
	 * the time that this setting was last reset.
	 * 
	 * @return The current cellular data quota or a value of -1 if no quota
	 * is set.
	 */
	long getCellularDataQuota();
	
	/**
	 * Returns the Virtuoso destination path on the device's storage.
	 * 
	 * @return The configured destination path for the assets.
	 */
	String getDestinationPath();
	
	/**
	 * Returns the amount of storage that the framework will
	 * always attempt to keep available on the device. If there
	 * is not enough storage available to cover the file size
	 * and the headroom, the SDK will remove some assets from
	 * the queue.
	 * <p> Note that you can <i>reset</i> the headroom value to the
	 * default value at any time.
	 * 
	 * @return Storage headroom in bytes.
	 */
	long getHeadroom();
	
	/**
	 * Returns the number of milliseconds after which the observer callback,
	 * {@link Observers.IQueueObserver#enginePerformedProgressUpdateDuringDownload}, may be
	 * updated.
	 * 
	 * @return The number of milliseconds before updating progress of a download.
	 */
	long getProgressUpdateByTime();
	
	/**
	 * Returns the percentage update frequency on the observer callback,
	 * {@link Observers.IQueueObserver#enginePerformedProgressUpdateDuringDownload}.
	 * 
	 * @return The percentage of progress for which the callback is called
	 */
	int getProgressUpdateByPercent();

	/**
	 * Returns the number of times the observers should be notified of
	 * progress during a segment download.
	 * <p> Note that the minimum number of times any progress is reported for
	 * a segment is 5: start, middle, end, success and failure.
	 * 
	 * @return The number of times per segment a progress update is reported.
	 */
	int getProgressUpdatesPerSegment();
	
	/**
	 * This bundle allows custom headers to be added to all the outgoing
	 * requests made to the ASV and the download requests.
     * @see #setGlobalRequestHeaders(Bundle)
	 * @return Bundle current set of headers contained in a bundle
	 */
	Bundle getGlobalRequestHeaders();
	
	/**
	 * Returns the number of seconds used as a socket timeout.
	 * @return Timeout value in seconds.
	 */
	int getHTTPSocketTimeout();
	
	/**
	 * Returns the number of seconds used as a connection timeout.
	 * @return Timeout value in seconds.
	 */
	int getHTTPConnectionTimeout();
	
	/**
	 * The maximum number of segment failures before an asset error is thrown.
	 * A download of that asset is stopped immediately when it encounters this
	 * many segment errors. 
	 * 
	 * @return The number of segment failures.
	 */
	public int getMaxPermittedSegmentErrors(); 

	/**
	 * Gets the maximum number of download connections allowed.
	 * @return The maximum number of download connections allowed
	 */
	public int getMaxDownloadConnections();
	
	/**
	 * Returns whether the reset on content size change flag is set for the SDK.
	 * See {@link #setResetOnContentSizeChange(boolean)} for more details.
	 * @return <code>true</code> if the reset on content size change flag is set
	 */
	public boolean getResetOnContentSizeChange();
	
	/**
	 * Returns the list of audio codec formats to download.
	 * @return Allowed audio formats.  A list of {@link Common#AUDIO_CODEC_AAC} and {@link Common#AUDIO_CODEC_EC3}.
	 * Will return an empty list to download all supported codecs if manifest does not contain audio codecs.
	 */
	public String [] getAudioCodecsToDownload();

	/**
	 * Returns the {@link LanguageSettings} object that contains 
	 * user specified settings for languages.
     * The settings are delivered via Backplane.
	 * @return {@link LanguageSettings} object containing settings for languages.
	 */
	public LanguageSettings getLanguageSettings();
	
	/**
	 * Returns the {@link MimeTypeSettings} object that contains 
	 * user specified settings MIME types.
     * The settings are delivered via Backplane.
	 * @return {@link MimeTypeSettings} object containing settings for MIME types.
	 */
	public MimeTypeSettings getMimeTypeSettings();
	
	/**
	 * Returns the amount of data downloaded from the player
	 * to allow it to report the asset as downloaded via the
	 * headroom mechanism. The default is 0-1 segments.
	 * @return The number of segments before fast play is considered
	 * satisfied.
	 */
	public int getFastPlaySegmentCount();
	
	/**
	 * Sets the maximum number of segment failures before an asset error is thrown.
	 * A download of that asset is stopped immediately when it encounters this
	 * many segment errors. 
	 * 
	 * @param count The number of segment failures before an asset fails.
	 * @return This object for chaining.
	 */
	ISettings setMaxPermittedSegmentErrors(int count); 
	
	/**
	 * Sets the http code to return when a segment fails because it has 
	 * exceeded the max permitted segment errors. An attempt to download it
	 * will never be made after it reaches that point as any failure will
	 * always return that http code. This should typically be an error
	 * such as a 500 or 403.
	 * 
	 * @param segmentErrorHttpCode The http code to return.
	 * @return This object for chaining.
	 */
	ISettings setSegmentErrorHttpCode(int segmentErrorHttpCode); 
	
	/**
	 * Gets the http code that will be returned when a segment fails because
	 * it has exceed the max permitted segment failures.
	 * 
	 * @return The http code that will be returned.
	 */
	int getSegmentErrorHttpCode(); 
	
	/**
	 * Gets the status of the notification settings to be removed on pause
	 * @return the boolean value of the notification settings.  The default setting is false.
	 */
	public boolean getRemoveNotificationOnPause();
	/**
	 * Get whether an authentication error will cause a pause on the engine.
	 * If true an authentication error will not allow subsequent downloads to continue
	 * until that asset is recovered or deleted followed by {@link IEngine#start}.
	 * <p>If false then the individual asset only will be paused and a specific call to
	 * IEngine#Resume with the asset's id is required.</p>
	 * <p>The default is true.</p>
	 * @return whether the setting is enabled or not.
	 */
	public boolean getAuthenticationErrorAsExternalLock();

	/**
	 * Get whether assets that fail during a DRM fetch will be removed
	 * from the queue.  If disabled then the asset will have its chunk
	 * pointer advanced to a non-zero value to ensure it does
	 * not fail again.
	 * 
	 * @return boolean value of the setting
	 */
	public boolean getErrorAssetOnDRMFail();
	
	/**
	 * Gets the platform specific DRM properties to be applied to the MediaDRM APIs.
	 * To remove properties when not required use {@link #setPlatformDRMProperties(Map)} 
	 * with a null value.
	 * @return Platform specific DRM properties to be applied to the MediaDRM APIs
	 */
	public Map<String, String> getPlatformDRMProperties();
	
	/**
	 * The current security level
	 * @return The current security level
	 */
	public int getDrmSecurityLevel();
    
    /**
     * Set the maximum amount of storage the framework is
     * allowed to use for caching assets.
     * 
     * @param maxStorageInBytes Max size allowed in bytes.
     * 
     * @return this object for chaining
     */
    ISettings setMaxStorageAllowed(long maxStorageInBytes);

	/**
	 * Sets the minimum percentage of battery power required by the SDK.
	 * The SDK only performs downloads when battery level is above this
	 * percentage or when the device is plugged in.
	 * 
	 * @param threshold The new battery threshold expressed as a percentage
	 * between 0 and 1.
	 * 
	 * @return this object for chaining
	 */
	ISettings setBatteryThreshold(float threshold);

	/**
	 * Configures the cellular data quota for the Virtuoso SDK.
	 * Note that this quota applies to the lifecycle of the quota setting and
	 * is not enforced across reboots.
	 * <p>
	 * This limit is based on the aggregate size of all assets downloaded,
	 * across all their respective qualities, over the cellular network. It
	 * also includes an allowance for other HTTP/S traffic in the Virtuoso SDK
	 * over the cellular network; for example, requests for ASV status or device 
	 * settings. 
	 * <p>
	 * Note that it does not include the size of any other download 
	 * stream traffic on the device. For example, if an application uses
	 * two concurrent libraries to implement download streams, a user may use
	 * considerably more data than the quota set in the Virtuoso SDK.
	 * 
	 * For developers validating quota the following tips may be helpful:
	 * <ul>
	 * <li>The quota will not be enforced if the device is connected via WiFi
	 * <li>The used quota may be reset with a call to {@link #resetCellularDataQuotaStart}
	 * <li>Developers who like to prototype with test automation are recommended to use a frequent update rate of <code>PULSE_BASED</code>
	 * <li>To recover the initial state the following may be required: reset the quota; change your network access to WIFI and then back to cellular. Restart the connectivity service.
	 * </ul>
	 * 
	 * @param bytes The quota size in bytes.
	 * @return this for chaining.
	 */
	ISettings setCellularDataQuota(long bytes);

	/**
	 * Clears the utilized cellular data quota to zero and resets the
	 * new start point for the cellular data quota. Clients may use
	 * this to periodically reset a developer defined quota interval. For
	 * example, a 10MB quota per day may be achieved by calling this
	 * method daily.
	 * @return this for chaining.
	 */
	ISettings resetCellularDataQuotaStart();
	
	/**
	 * Sets the Virtuoso destination path on the device's storage.
	 * 
	 * @param path The new destination path to use.
	 * 
	 * @return this object for chaining
	 */
	ISettings setDestinationPath(String path);
	
	/**
	 * Set the amount of storage that the framework should
	 * always attempt to keep available on the device. If there
	 * is not enough storage available to cover the file size
	 * and the headroom, the Virtuoso SDK will remove assets from
	 * the queue.
	 * 
	 * @param headroomInBytes The new headroom value in bytes.
	 * 
	 * @return this object for chaining
	 */
	ISettings setHeadroom(long headroomInBytes);
	
	/**
	 * Sets the number of milliseconds after which the observer callback,
	 * {@link Observers.IQueueObserver#enginePerformedProgressUpdateDuringDownload}, may be
	 * updated. Note that the time of 0 means that the callback will not be used.
	 * 
	 * @param milliseconds Set the number of milliseconds before an update
	 * to a download is received through the callback. The minimum value
	 * is 1 second.
	 * 
	 * @return this object for chaining
	 * 
	 */
	ISettings setProgressUpdateByTime(long milliseconds);
	
	/**
	 * Sets the percentage update frequency on the observer callback,
	 * {@link Observers.IQueueObserver#enginePerformedProgressUpdateDuringDownload}. Note that
	 * the percentage of 0 and 100 means that the callback will not be used.
	 * 
	 * @param percent percentage 1 to 99.
	 * 
	 * @return this object for chaining
	 * 
	 */
	ISettings setProgressUpdateByPercent(int percent);
	
	/**
	 * Sets the number of times the observers should be notified of
	 * progress during a segment download. 
	 * <p>Note that the minimum number of times
	 * any progress is reported for a segment is 5: start, middle, end,
	 * success and failure. To receive progress updates, the minimum
	 * number of times configured must be 3.</p>
	 * 
	 * @param counts The new count of times the progress update should
	 * be triggered over the length of a segment. Setting the value to 0 disables
	 * callbacks for segment progress 
	 * 
	 * @return this object for chaining
	 */
	ISettings setProgressUpdatesPerSegment(int counts);
	
	
	/**
	 * Sets an optional {@link Bundle} instance containing
	 * headers that will be added to all outgoing HTTP requests.
	 * The key-value pairs are added as request headers.
	 * <p>
	 * Note that {@link Bundle} implementation only supports
	 * string values. Use {@link Bundle#putString(String, String)}
	 * to set the values.
	 * <p>
	 * Note that the global header entries are added to the
	 * url connection after the Virtuoso SDK common entries
	 * are added. Global header entries are allowed to override
	 * the SDK common entries.
	 * <p>
	 * Also, note that the content of the Bundle is defensively copied.
	 * Changes made to the Bundle after the call to set are not
	 * committed back to the service.
	 * 
	 * @param headers A {@link Bundle} instance containing a list of
	 * common headers.
	 * 
     * @return this object for chaining
	 */
	ISettings setGlobalRequestHeaders(Bundle headers);
	
	
	/**
	 * Sets the number of seconds used as a socket timeout.
	 * <p> Note that a timeout of 0 means that the timeout
	 * value is managed by the OS.
	 * 
	 * @param timeout Timeout value in seconds.
	 * 
	 * @return this object for chaining
	 */
	ISettings setHTTPSocketTimeout(int timeout);
	
	/**
	 * Sets the number of seconds used as a connection timeout.
	 * <p> Note that a timeout of 0 means that the timeout
	 * value is managed by the OS.
	 * 
	 * @param timeout Timeout value in seconds.
	 * 
	 * @return this object for chaining
	 */
	ISettings setHTTPConnectionTimeout(int timeout);	
	
	/**
	 * If configured, Virtuoso will pass DOWNLOAD_STREAM_REQUEST_PERMISSION within the Download request
	 * to prompt user during a download for storage permission. User will be prompted only once for the 
	 * download request session. 
	 * <p> Note this should be set before any downloads occur.
	 * 
	 * @param enable Should always enable requesting user permission
	 * 
	 * @return this object for chaining
	 */
	ISettings setAlwaysRequestPermission(boolean enable);
	
	/**
	 * Gets the allocated amount of cellular data allowed since the
	 * start date.
	 * 
	 * @return The current cellular data limit since the start time.
	 */
	long getCellularDataQuotaStart();
	/**
	 * Sets the maximum number of download connections allowed.
	 * 
	 * @param maxConnections The maximum number of download connections allowed
	 * @return this object for chaining
	 */
	
	ISettings setMaxDownloadConnections(int maxConnections);
	
	/**
	 * Set this SDK flag to true to trigger assets to have a download reset when the init doc content size
	 * has changed. This would normally occur automatically via message digest checking but the
	 * asset does not have a digest for the init doc.
	 * @param reset True to reset when the init doc is different. Default is false.
	 * @return this object for chaining
	 */
	ISettings setResetOnContentSizeChange(boolean reset);
	/**
	 * Get the status of the Always Request Permission flag
	 * 
	 * @return the status
	 */
	boolean alwaysRequestPermission();

	/**
	 * Gets the status of the Automatic Renewal of DRM licenses
	 * 
	 * @return the status
	 */
	boolean isAutomaticDrmLicenseRenewalEnabled(); 
	
	/** 
	 * This setting passes a list of audio formats to allow audio download. Other audio formats
	 * are blocked for download. More than 1 format can be passed in.  
	 * @param audioCodecs  A list of {@link Common#AUDIO_CODEC_AAC} and {@link Common#AUDIO_CODEC_EC3}.
	 * @return this object for chaining
	 */
	ISettings setAudioCodecsToDownload(String[] audioCodecs);
	
	/**
	 * The flag determines when playback begins.
	 * <p>
	 * When false, playback will start when confirms download start.  When true,
	 * the notification will be cancelled when download is paused and will display 
	 * during active download.  Enabling this option as true prevents audio from play
	 * on API 26 when the app is in the background mode.  
	 * </p>
	 * Defaults to false.  
	 *   
	 * @param val to remove notification on pause
	 * 
	 * @return this object for chaining
	 */
	ISettings setRemoveNotificationOnPause(boolean val);

	   
	/**
	 * Set's the property to enable or disable the automatic renewal
	 * of secure content licenses.
	 * @param enable  When true, move to unlicensed state when current date + buffer window is gt the asset
	 * expiry date
	 * @return this for chaining
	 */ 
	ISettings setAutomaticDrmLicenseRenewalEnabled(boolean enable);
	
	/**
	 * Sets the {@link LanguageSettings} object for this device.
     * Any use of this interface will be overwritten by subsequent Backplane updates.
     * The Backplane should be used instead of this interface.
	 * @param mSettings the language settings
	 * @return this for chaining.
	 */
	@Deprecated
	public ISettings setLanguagesSettings(LanguageSettings mSettings);
	
	/**
	 * Sets the {@link MimeTypeSettings} object for this device.
     * Any use of this interface will be overwritten by subsequent Backplane updates.
     * The Backplane should be used instead of this interface.
	 * @param mSettings the MIME type settings
	 * @return this for chaining.
	 */
	@Deprecated
	public ISettings setMimeTypeSettings(MimeTypeSettings mSettings);
	
	/**
	 * Sets the amount of data fetched from the player
	 * headroom record such that the player believes it 
	 * has completed downloading.
	 * @param count The number of segments required to return
	 * fast play as true.
	 * @return this object for chaining.
	 */
	ISettings setFastPlaySegmentCount(int count);
    
    /**
     * Set whether an authentication error will cause a pause on the engine.
     * If true an authentication error will not allow subsequent downloads to continue
     * until that asset is recovered or deleted followed by {@link IEngine#start}.
     * <p>If false then the individual asset only will be paused and a specific call to
     * IEngine#Resume with the asset's id is required.</p>
     * <p>The default is true.</p>
     * 
     * @param value true if you want an engine pause or false if not.
     * 
     * @return this object for chaining.
     */
    ISettings setAuthenticationErrorAsExternalLock(boolean value);

	/**
	 * Set whether assets that fail during a DRM fetch will be removed
	 * from the queue.  If disabled then an asset will have its chunk
	 * pointer advanced to a non-zero value to ensure it does
	 * not fail again.
	 * <p>The default is true.</p>
	 * <p><b>Please note: setting this to <code>false</code> violates the DRM licence, do this at you own risk</b></p>
	 * @param errorAssetOnDRMFail false to prevent the removal of failed assets
	 * 
	 * @return this object for chaining.
	 */
	ISettings setErrorAssetOnDRMFail(boolean errorAssetOnDRMFail);
	
	/**
	 * Sets the platform specific DRM properties to be applied to the MediaDRM APIs.
	 * To remove properties when not required use {@link #setPlatformDRMProperties(Map)} 
	 * with a null value.
	 * @param properties New platform specific DRM properties to be applied to the MediaDRM APIs
	 * <p><b>Please note: Applying DRM properties to the MediaDrm APIs is OS and manufacturer specific, please refer to the relevant documentation.</b></p>
	 * @return this object for chaining.
	 */
	ISettings setPlatformDRMProperties(Map<String, String> properties);
	
	/**
	 * Sets the desired resolution security level in the drm framework, may or may not be honored by the device
	 * 
	 * @param level The desired level of security
	 * @return this object for chaining.
	 */
	ISettings setDrmSecurityLevel(int level);
	
	/**
	 * Returns the boolean state of automatic deletion of expired assets
	 * @return enabled
	 */
	public boolean getAutomaticDeleteEnabled();
	
	/**
	 * Set the state for automatic deletion of expired assets.  Default is disabled.
	 * @param enabled setting
	 * @return this
	 */
	public ISettings setAutomaticDeleteEnabled(boolean enabled);
	
	/**
	 * Returns the interval in seconds for automatic deletion of expired assets.
	 * @return interval
	 */
	public int getAutomaticDeleteInterval();
	
	/**
	 * Set the interval for automatic deletion of expired assets.  Default is 60 minutes.
	 * @param seconds value
	 * @return this
	 */
	public ISettings setAutomaticDeleteInterval(int seconds);
	
    /**
     * Resets the maximum storage allowed for the device to the original value.
     * 
     * @return this object for chaining
     */
    ISettings resetMaxStorageAllowed();

	/**
	 * Resets the battery threshold for the device to the original value.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetBatteryThreshold();

	/** 
	 * Resets the maximum amount of cellular data that Virtuoso
	 * will use to download assets to the default value.
	 * 
	 * @return this object for chaining.
	 */
	ISettings resetCellularDataQuota();
	
	/**
	 * Resets the destination path on the device's storage to the original value.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetDestinationPath();
	
	/**
	 * Resets the headroom required by the Virtuoso SDK to the original value.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetHeadroom();
	
	/**
	 * Resets the the number of milliseconds used for download progress updates
	 * to the original value.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetProgressUpdateByTime();
	
	/**
	 * Resets the the percentage frequency of download progress updates
	 * to the original value.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetProgressUpdateByPercent();
	
	
	/** 
	 * Resets the number of times the observers progress update is called
	 * during the download of each segment.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetProgressUpdatesPerSegment();

	/**
	 * Clears existing entries (if any) from the
	 * global bundle of settings. 
	 * 
	 * @return this object for chaining
	 */
	ISettings resetGlobalRequestHeaders();

	/** 
	 * Resets the socket timeout value to the default. The value
	 * applied becomes the system default.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetHTTPSocketTimeout();
	
	/** 
	 * Resets the connection timeout value to the default. The value
	 * applied becomes the system default.
	 * 
	 * @return this object for chaining
	 */
	ISettings resetHTTPConnectionTimeout();
	
	/**
	 * Resets the maximum amount of data connections used for download
	 * to the original value.
	 * 
	 * @return this object for chaining.
	 */
	ISettings resetMaxDownloadConnections();
	
	/**
	 * Resets the audio downloading codecs filter
	 * @return this object for chaining.
	 */
	ISettings resetAudioCodecsToDownload();
	/**
	 * Resets the integrator notification setting
	 * @return this object for chaining.
	 */
	ISettings resetRemoveNotificationOnPause();

	/**
	 * Resets the automatic DRM license renewal setting to the default
	 * @return this object for chaining.
	 */
	public ISettings resetAutomaticDRMLicenseRenewalEnabled();
	
	/**
	 * Resets the reset on content size change setting to the default
	 * @return this object for chaining.
	 */
	public ISettings resetResetOnContentSizeChange();
	
	/**
	 * Counterpart to the deprecated setLanguagesSettings. Per the setter's documentation,
	 * Backplane updates overwrite any language settings made locally, so a reset only matters
	 * until the next Backplane update. Returns this object for chaining, like the other reset
	 * methods.
	 */
	ISettings resetLanguagesSettings();
	/**
	 * Counterpart to the deprecated setMimeTypeSettings. As with languages, Backplane updates
	 * overwrite MIME type settings, so the reset value lasts only until the next Backplane update.
	 * Returns this object for chaining.
	 */
	ISettings resetMimeTypeSettings();
	/**
	 * Undoes setFastPlaySegmentCount. getFastPlaySegmentCount documents a default of 0-1 segments.
	 * That count decides when the player headroom record reports fast play as satisfied, so
	 * resetting it changes when an asset is reported as playable. Returns this object for
	 * chaining.
	 */
	ISettings resetFastPlaySegmentCount();
	/**
	 * Undoes setMaxPermittedSegmentErrors. This limit decides how many segment failures stop an
	 * asset's download with an asset error. It works together with the HTTP code restored by
	 * resetSegmentErrorHttpCode. Returns this object for chaining.
	 */
	ISettings resetMaxPermittedSegmentErrors();
	/**
	 * Undoes setSegmentErrorHttpCode. This is the HTTP code reported for a segment once it has
	 * exceeded the permitted segment errors, after which no further download attempt is made for
	 * it. Returns this object for chaining.
	 */
	ISettings resetSegmentErrorHttpCode();
	/**
	 * Undoes setErrorAssetOnDRMFail. The setter documents a default of true, meaning assets that
	 * fail a DRM fetch are removed from the queue rather than having their chunk pointer advanced.
	 * Returns this object for chaining.
	 */
	ISettings resetErrorAssetOnDRMFail();
	/**
	 * Undoes setPlatformDRMProperties. The setter's documentation also allows removing the
	 * properties by passing null, so either route clears what is applied to the MediaDRM APIs.
	 * Returns this object for chaining.
	 */
	ISettings resetPlatformDRMProperties();
	/**
	 * Undoes setDrmSecurityLevel. The setter documents that the device may or may not honour the
	 * requested level, so after a reset getDrmSecurityLevel reports the setting, not a guaranteed
	 * device level. Returns this object for chaining.
	 */
	ISettings resetDrmSecurityLevel();
	/**
	 * Undoes setAutomaticDeleteEnabled. The setter documents that automatic deletion of expired
	 * assets is disabled by default. Returns this object for chaining.
	 */
	ISettings resetAutomaticDeleteEnabled();
	/**
	 * Undoes setAutomaticDeleteInterval. The interval is in seconds, and the setter documents a
	 * default of 60 minutes, which is 3600 seconds. Returns this object for chaining.
	 */
	public ISettings resetAutomaticDeleteInterval();
}
