/*
 * Stores and reads named string values through the settings repository and works out the media and
 * advert download directories. The repository is created lazily on first use, and creating it also
 * registers the callback that marks the registry loaded and notifies waiting observers on an IO
 * coroutine. Until that callback runs, reads on the main thread return null, while writes from the
 * main thread are always posted rather than run inline. The resolved base destination path is
 * cached in a companion-level AtomicReference, so every instance in the process shares it.
 */
package com.briridor.virtuososdk.internal.impl

import android.content.Context
import android.os.Looper
import android.text.TextUtils
import com.briridor.virtuososdk.internal.interfaces.concurrent.ConcurrentHashSet
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.virtuososdk.utility.CommonUtil.Directory as DiskUtils
import com.briridor.common.utility.Logger
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance
import com.briridor.virtuososdk.utility.CommonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * The main implementation of our registry mechanism. See [IRegistryInstance] for
 * details.
 * Values are stored through the settings repository. Reads happen on the caller thread and return null
 * on the main thread until the registry has been loaded; writes requested on the main thread are posted
 * so they happen off that thread.
 */
@Singleton
class RegistryInstanceImpl @Inject constructor(@param:Named("ApplicationContext") private val appContext: Context) : IRegistryInstance {


    /**
     * Set to true only by the repository's registry callback; while false, get returns null on the
     * main thread and addObserver stores observers instead of calling them.
     */
    private var registryLoaded = false

    /**
     * Loading is only detected once this property has been touched, for example by a get off the
     * main thread or by a set, because the callback is registered here.
     */
    private val settings: ISettingsRepository<*> by lazy {
        Logger.Forest.d("Entering lazy settings instantiation")
        ISettingsRepository.getInstance(appContext).apply {
            observeRegistryValues {
                registryLoaded = true
                notifyRegistryLoaded()
            }
        }
    }

    /**
     * Holds observers added before loading; notifyRegistryLoaded does not clear it, so only
     * removeObserver takes entries out.
     */
    private val observers = ConcurrentHashSet<IRegistryInstance.RegistryLoadedObserver>()

    /**
     * Each observer runs on an IO coroutine, so callbacks do not run on the repository's callback
     * thread; an exception from one observer is logged and the loop continues with the rest.
     */
    internal fun notifyRegistryLoaded() {
        CoroutineScope(Dispatchers.IO).launch {
            observers.forEach {
                try {
                    it.registryLoaded()
                } catch (e: Exception) {
                    Logger.Forest.w("Exception in registryLoaded", e)
                }
            }
        }
    }

    override fun get(name: String): String? {
        // This early return does not touch settings, so a main-thread read before loading never
        // starts the repository either.
        if ((!registryLoaded) && (Looper.myLooper() == Looper.getMainLooper())) {
            return null
        }
        var result: String? = settings.getRegistryValue(name)
        // Only "downloader_init_state" has a default: a missing value becomes "1" and is written
        // back through set, so later reads find it stored; any other missing name returns null.
        if (result == null) {
            if (name == "downloader_init_state") {
                result = "1"
                set("downloader_init_state", result)
            }
        }
        return result
    }

    override fun set(name: String, value: String?) {
        // A main-thread write is posted and wrapped so exceptions are only logged; off the main
        // thread the write runs synchronously and exceptions reach the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CommonUtil.post { updateRegistryValueSafely(this, name, value) }
        } else {
            settings.updateRegistryValue(name, value)
        }
    }

    override fun isLoaded(): Boolean {
        return registryLoaded
    }

    override fun addObserver(observer: IRegistryInstance.RegistryLoadedObserver) {
        // An observer added after loading is called at once on the caller's thread and is never
        // stored.
        if (isLoaded()) observer.registryLoaded()
        else this.observers.add(observer)

    }

    override fun removeObserver(observer: IRegistryInstance.RegistryLoadedObserver) {
        this.observers.remove(observer)
    }

    /**
     * Example: with the cache at "" and no media root yet, the root and media root are created,
     * the re-query gives the new path, compareAndSet stores it, and that path is returned; if the
     * cache already held another path, the cached path is returned instead.
     */
    override fun GetRegistryBaseDestinationPath(context: Context, settings: IInternalSettings): String {
        var mediaPath = DiskUtils.getMediaRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())
        if (!TextUtils.isEmpty(mediaPath) && mediaPath == baseDestination.get()) {
            return mediaPath
        }
        if (TextUtils.isEmpty(mediaPath)) {
            if (!CommonUtil.Directory.createRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())) {
                Logger.Forest.w("Failed to create root.")
                // Returns before the no-media file is written and leaves the cache unchanged.
                return EMPTY_PATH
            }
            val created = CommonUtil.Directory.createMediaRoot(context, settings.destinationPath, settings.destinationPathIsAbsolute())
            if (!created) {
                Logger.Forest.w("Failed to create media. may already exist. ")
            }

            // re-query
            mediaPath = DiskUtils.getMediaRoot(context,
                    settings.destinationPath, settings.destinationPathIsAbsolute())

            // check in case something is still wrong
            if (TextUtils.isEmpty(mediaPath)) {
                Logger.Forest.e("Failed to create media root. will not be able to download.")
            } else if (baseDestination.compareAndSet(EMPTY_PATH, mediaPath)) {
                if (Logger.Forest.shouldLog(3)) {
                    Logger.Forest.d("BaseDest value set to : %s ", mediaPath)
                    Logger.Forest.d("Updating Registry BaseDest value to : %s ", mediaPath)
                }
            } else {
                val currentPathValue = baseDestination.get()
                if (Logger.Forest.shouldLog(3)) {
                    Logger.Forest.d("BaseDestination Path already set as %s which matches %s just retreived : %s", currentPathValue, mediaPath, currentPathValue == mediaPath)
                }
            }
        } else {
            Logger.Forest.d("Setting BaseDest value to : $mediaPath ")
            // An existing media root that differs from the cache overwrites it unconditionally,
            // unlike the compareAndSet branch above.
            baseDestination.set(mediaPath)
        }
        // Runs on every path except the early returns, including when the media root is still
        // empty after creation.
        DiskUtils.createNoMediaFile(context, settings.destinationPath, settings.destinationPathIsAbsolute())
        return baseDestination.get()
    }

    /**
     * Nothing is cached here, so the ad media root is queried on every call.
     */
    override fun GetRegistryAdvertDestinationPath(context: Context, settings: IInternalSettings): String {
        var mediaPath = DiskUtils.getAdMediaRoot(
                context, settings.destinationPath, settings.destinationPathIsAbsolute()
        )
        if (TextUtils.isEmpty(mediaPath)) {
            val created = CommonUtil.Directory.createAdMediaRoot(
                    context, settings.destinationPath, settings.destinationPathIsAbsolute()
            )
            if (created == false) {
                Logger.Forest.w("Failed to create ad media. may already exist. ")
            }

            // re-query
            mediaPath = DiskUtils.getAdMediaRoot(
                    context, settings.destinationPath, settings.destinationPathIsAbsolute()
            )

            // check in case something is still wrong
            if (TextUtils.isEmpty(mediaPath)) {
                Logger.Forest.e("Failed to create ad media root. will not be able to download adverts.")
            }
        }
        // An empty string after failed creation is returned as is, while a null result makes this
        // throw NullPointerException.
        return mediaPath!!
    }

    companion object {
        private val EMPTY_PATH = ""
        /**
         * Lives in the companion, so the cached path is shared by all instances and survives for
         * the life of the process.
         */
        private val baseDestination = AtomicReference(EMPTY_PATH)


        /* Writes a registry value posted from the main thread, logging any failure
         * instead of letting it propagate.
         */
        private fun updateRegistryValueSafely(instance: RegistryInstanceImpl, name: String, value: String?) {
            try {
                instance.settings.updateRegistryValue(name, value)
            } catch (e: Exception) {
                Logger.Forest.e("Exception in update registry value " + e.message)
            }

        }
    }

}
