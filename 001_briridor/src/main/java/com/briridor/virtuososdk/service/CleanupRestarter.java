/*
 * Observer called when a downloader's cleanup finishes: it detaches the shared monitor observer
 * from the connectivity, battery, wifi and external-storage monitors, builds a new downloader and
 * fast-play manager into the service's fields, attaches a new monitor observer and re-registers
 * receivers and the service action observer. All state lives in the VirtuosoService fields it
 * rewrites, so order matters. A NullPointerException in that sequence, such as during service
 * release, is swallowed and logged at debug level when enabled. If this instance took the
 * downloader lock, the lock is released in either case.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.virtuososdk.monitor.ExternalStorageInfo;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.ads.vast.AdVideoFetcher;
import com.briridor.virtuososdk.download.DownloaderImpl;
import com.briridor.virtuososdk.download.FastPlayDownloadManager;
import com.briridor.virtuososdk.internal.interfaces.downloader.IDownloaderCleanupObserver;

/**
 * Recreates the downloader once the previous one has been cleaned up.
 */
class CleanupRestarter implements IDownloaderCleanupObserver {

    final VirtuosoService service;

    // whether the downloader lock must be released when done
    final boolean lockAcquired;

    CleanupRestarter(final VirtuosoService service, boolean lockAcquired) {
        this.service = service;
        this.lockAcquired = lockAcquired;
    }

    @Override
    public void cleanupComplete() {
        Context appContext = service.getApplicationContext();
        try {
            // The old observer must be detached before monitorObserver is reassigned below, or the
            // monitors would keep notifying an observer bound to the old downloader.
            service.connectivityMonitor.removeObserver(service.monitorObserver);
            service.batteryMonitor.removeObserver(service.monitorObserver);
            service.wifiMonitor.removeObserver(service.monitorObserver);
            ExternalStorageInfo.INSTANCE.removeObserver(service.monitorObserver);
            if (null != service.adVideoFetcher) {
                service.adVideoFetcher.cleanup();
            }
            // Only the downloader and objects bound to it are recreated; the providers, monitors,
            // settings and repositories passed in are the service's existing instances.
            service.downloader = new DownloaderImpl(appContext,
                    service.authority,
                    service.downloadProgressManager,
                    service.itemBundleProvider,
                    service.batteryMonitor,
                    service.settings,
                    service.serverSettings,
                    service.registry,
                    service.eventRepository,
                    service.assetManager);
            service.fastPlayManager = new FastPlayDownloadManager(service.downloader);
            // The bundle provider is pointed at the new fast-play manager so it no longer uses the
            // one wrapping the old downloader.
            service.itemBundleProvider.setFastPlayDownloadManager(service.fastPlayManager);
            service.monitorObserver = service.new MonitorObserver(appContext, service.downloader);
            service.connectivityMonitor.addObserver(service.monitorObserver);
            service.batteryMonitor.addObserver(service.monitorObserver);
            service.wifiMonitor.addObserver(service.monitorObserver);
            ExternalStorageInfo.INSTANCE.addObserver(service.monitorObserver);
            service.downloader.InitializationComplete();
            // Receivers and the content observer are removed before a ServiceActionObserver bound
            // to the new downloader is created and registered.
            service.clearReceivers();
            service.unregisterContentObserver2();
            service.serviceActionObserver = new VirtuosoService.ServiceActionObserver(appContext, service.downloader, service.authority, service);
            service.registerReceivers();
            service.serviceActionObserver.registerObservers();
            // The old ad fetcher was cleaned up above; a replacement is made only when ads are
            // enabled.
            if (service.adsEnabled) {
                service.adVideoFetcher = new AdVideoFetcher(service.downloader);
            }
        } catch (NullPointerException e) {
            if (Logger.shouldLog(3)) {
                Logger.d("download restart occurred during service release, resulted in npe", new Object[0]);
            }
        }
        // Outside the try so the lock is still released when the restart ends in a
        // NullPointerException.
        if (lockAcquired) {
            service.downloaderLock.release();
        }
    }
}
