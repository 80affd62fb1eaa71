/*
 * Samples system-wide and own-process CPU load on a background HandlerThread and pushes level and
 * load changes to registered observers. instance() shares one monitor through a SoftReference, so
 * a new monitor is built once the old one is collected. Adding an observer starts the sampling
 * loop. Each pass reads two stat snapshots a second apart, turns them into usage values, updates
 * the system and process CpuData, and notifies observers with the bit flags CpuData.update
 * returns. After more than three failed passes in a row, the monitor marks itself unsupported,
 * stops, and tells every observer.
 */
package com.briridor.virtuososdk.monitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CpuMonitor {

    /**
     * Most calls come from the monitoring thread. notSupported also runs on the caller's thread
     * when addObserver finds the monitor unsupported. Threshold callbacks carry a Threshold level
     * with the usage; load callbacks carry only the usage.
     */
    public interface ICpUObserver {
        void systemThresholdChange(int threshold, float load);
        void processThresholdChange(int threshold, float load);
        void processLoadChange(float load);
        void systemLoadChange(float load);
        void notSupported();
    }

    // single instance
    private static SoftReference<CpuMonitor> instanceRef;
    /**
     * Every method that reads or changes this list is synchronized on the monitor.
     */
    private List<ICpUObserver> observers = null;
    /**
     * Checked at every pass of the sampling loop and cleared by stopMonitoring.
     */
    private boolean monitoring = false;
    private int pid;
    /**
     * The loop also exits once this no longer refers to the thread it runs on, so nulling or
     * replacing it ends an old loop.
     */
    private volatile HandlerThread monitorThread;
    /**
     * Starts true and only changes to false through compareAndSet, so the not-supported notice
     * goes out once.
     */
    private final AtomicBoolean supported = new AtomicBoolean(true);



    /**
     * CpuData.update assigns LOW below 20, NORMAL below 60, HIGH below 90, and CRITICAL from 90
     * up.
     */
    public static final class Threshold {
        public static final int LOW = 0;
        public static final int NORMAL = 1;
        public static final int HIGH = 2;
        public static final int CRITICAL = 3;

        private Threshold() {}
    }

    /**
     * When the soft reference has been cleared, callers get a fresh monitor with no observers and
     * zeroed readings.
     */
    public static synchronized CpuMonitor instance() {
        CpuMonitor monitor = null;
        if(instanceRef != null) {
            monitor = instanceRef.get();
        }
        if(monitor == null) {
            monitor = new CpuMonitor();
            instanceRef = new SoftReference<>(monitor);
        }
        return monitor;
    }

    // private constructor
    private CpuMonitor() {
        observers = new ArrayList<>();
        cpuInfo = new CpuInfo();
        pid = android.os.Process.myPid();
    }

    /**
     * Bit 0x01 means the threshold changed and bit 0x02 means the usage changed. The threshold
     * callback wins, so pChanges 3 yields only processThresholdChange. Each observer gets at most
     * one process callback and one system callback per sample.
     */
    private synchronized void notifyObservers(int pChanges, int sChanges) {
        // notify each observer with appropriated values
        for(ICpUObserver observer: observers) {
            if((pChanges & 0x01) == 0x01) {
                observer.processThresholdChange(cpuInfo.processInfo.threshold, cpuInfo.processInfo.usage);
            }
            else if(((pChanges & 0x02) == 0x02)) {
                observer.processLoadChange(cpuInfo.processInfo.usage);
            }

            if((sChanges & 0x01) == 0x01) {
                observer.systemThresholdChange(cpuInfo.systemInfo.threshold, cpuInfo.systemInfo.usage);
            }
            else if(((sChanges & 0x02) == 0x02)) {
                observer.systemLoadChange(cpuInfo.systemInfo.usage);
            }
        }
    }

    private synchronized void notifyNotSupported() {
        // Stopping first clears monitoring and the thread reference, so the loop that called this
        // exits at its next check.
        stopMonitoring();
        // notify each observer of not supported
        for(ICpUObserver observer : observers) {
            observer.notSupported();
        }
    }

    /**
     * A duplicate observer is not added again, and a null one still starts monitoring. When
     * unsupported, the observer is told at once and never stored.
     */
    public synchronized void addObserver(ICpUObserver theObserver) {
        if(theObserver != null) {
            if (!supported.get()) {
                theObserver.notSupported();
                return;
            }
            if (!observers.contains(theObserver)) {
                observers.add(theObserver);
            }
        }
        startMonitoring();
    }

    public synchronized void removeObserver(ICpUObserver theObserver) {
        if(theObserver != null) {
            observers.remove(theObserver);
        }
    }

    public boolean supported() {
        return supported.get();
    }

    /**
     * Returns false when unsupported and true otherwise. A call while the loop is running starts
     * nothing new.
     */
    public boolean startMonitoring() {
        if(!supported.get()) {
            return false;
        } else  if(monitoring) {
            return monitoring;
        }
        monitoring = true;
        monitorThread = new HandlerThread("CPU monitoring");
        monitorThread.start();
        Handler handler = new Handler(monitorThread.getLooper());

        handler.post(new Runnable() {
            // Kept on the runnable so the count survives from one pass to the next.
            int failureCount = 0;

            @Override
            public void run() {
                String sstats = null;
                String pstats = null;

                int pchange;
                int schange;

                while (monitoring && Thread.currentThread() == monitorThread) {
                    pchange = schange = 0;
                    // new stat utility for each sample
                    MonitorUtil.StatUtil util = new MonitorUtil.StatUtil();

                    // get first set of samples
                    sstats = util.readSystem();
                    pstats = util.readProcess(pid);

                    try {
                        // The one-second gap between the two snapshots is the interval the usage
                        // deltas cover.
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        CnCLogger.Log.d(
                            "This exception has been caught and ignored.  It is logged for tracking purposes.",
                            ex);
                    }

                    // get second set of samples
                    String sstats2 = util.readSystem();
                    String pstats2 = util.readProcess(pid);

                    // ensure that current system stats are available
                    if (TextUtils
                        .isEmpty(sstats2) || TextUtils
                        .isEmpty(sstats)) {
                        failureCount++;
                        // we don't support this!
                        if(failureCount > 3 && supported.compareAndSet(true,false)) {
                            notifyNotSupported();
                        }
                    } else {
                        try {
                            CnCLogger.Log.d("CPU Stat 1(" + sstats + ") CPU Stat 2(" + sstats2 + ")");
                            // Resetting on a readable sample makes only consecutive failures count
                            // toward the limit.
                            failureCount = 0;
                            // calculate usages
                            float sUsage = util.calcSystemCpuUsage(sstats, sstats2);
                            // A negative result leaves the stored system reading and its flags
                            // untouched.
                            if(sUsage >= 0) {
                                schange = cpuInfo.systemInfo.update(sUsage);
                            }

                            // The process usage is scaled by the uptime difference between the two
                            // system snapshots, each taken from its space-split stat line.
                            long ttime1 = util.getSystemUptime(sstats.split(" "));
                            float pUsage = util.calcProcessCpuUsage(pstats,
                                pstats2, util.getSystemUptime(sstats2.split(" ")) - ttime1);
                            if (pUsage >= 0) {
                                pchange = cpuInfo.processInfo.update(pUsage);
                            }

                            // notification
                            if (pchange > 0 || schange > 0) {
                                notifyObservers(pchange, schange);
                            }
                        } catch(Exception ex) {
                            failureCount++;
                            // we don't support this!
                            if (failureCount > 3) {
                                if (supported.compareAndSet(true, false)) {
                                    notifyNotSupported();
                                }
                            }
                        }
                    }

                    try {
                        // Waits on the runnable itself, so each pass takes about three seconds
                        // plus read time.
                        synchronized (this) {
                            wait(2000);
                        }
                    } catch (InterruptedException ex) {
                        CnCLogger.Log.d("This exception was caught and gracefully handled.  It is logged for reporting purposes.", ex);
                        // An interrupt ends the loop for good.
                        break;
                    }
                }
            }
        });

        return monitoring;
    }

    public void stopMonitoring() {
        if(monitorThread != null) {
            // quit does not stop a runnable that is already running; that loop ends at its next
            // check because monitorThread no longer points to it.
            monitorThread.quit();
            monitorThread = null;
        }
        monitoring = false;
    }

    /**
     * The instance survives disposal, and a later addObserver starts monitoring again.
     */
    public synchronized void dispose() {
        if (monitoring) {
            stopMonitoring();
        }
        observers.clear();
    }

    public float processUsage() {
        // Read without locking; it is 0 until the first successful sample.
        return cpuInfo.processInfo.usage;
    }

    public float systemUsage() {
        return cpuInfo.systemInfo.usage;
    }

    public int processThreshold() {
        return cpuInfo.processInfo.threshold;
    }

    public int systemThreshold() {
        return cpuInfo.systemInfo.threshold;
    }

    /**
     * Holds the system and process readings that the sampling loop updates and the accessors
     * expose.
     */
    public class CpuInfo {
        private CpuData systemInfo;
        private CpuData processInfo;

        public CpuInfo() {
            systemInfo = new CpuData();
            processInfo = new CpuData();
        }

        public CpuData getSystemInfo() {
            return systemInfo;
        }

        public CpuData getProcessInfo() {
            return processInfo;
        }

        /**
         * clearPeakData sets the peaks to the current readings, while resetPeakData sets them back
         * to zero and LOW.
         */
        public synchronized void clearPeakData() {
            systemInfo.clearPeak();
            processInfo.clearPeak();
        }

        public synchronized void resetPeakData() {
            systemInfo.resetPeak();
            processInfo.resetPeak();
        }
    }

    public class CpuData {

        private float usage;
        private float peakUsage;
        private int peakThreshold;
        private int threshold;

        public CpuData() {
            usage = 0.0f;
            peakUsage = 0.0f;
            peakThreshold = Threshold.LOW;
            threshold = Threshold.LOW;
        }

        public float getUsage() {
            return usage;
        }

        public int getThreshold() {
            return threshold;
        }

        /**
         * Returns the change flags. For example, going from usage 55 to 65 moves the threshold
         * from 1 to 2 and returns 0x01 | 0x02 = 3; an identical usage returns 0.
         */
        public synchronized int update(float usage) {
            int rc = 0;
            float oldUsage = this.usage;
            this.usage = usage;

            int oldThresh = threshold;
            // The bounds are exclusive, so exactly 20 gives NORMAL and exactly 90 gives CRITICAL.
            if(usage < 20.0f) {
                threshold = 0;
            } else if(usage < 60.0f) {
                threshold = 1;
            } else if(usage < 90.0f) {
                threshold = 2;
            } else {
                threshold = 3;
            }

            if(oldThresh != threshold) {
                rc |= 0x01;
            }

            // An exact float comparison, so any difference at all sets the load flag.
            if(oldUsage != this.usage) {
                rc |= 0x02;
            }

            if(this.usage > peakUsage) {
                peakUsage = this.usage;
            }

            // The peak threshold only ever rises. LOW takes any level, NORMAL takes any non-LOW
            // level, HIGH moves only to CRITICAL, and CRITICAL is never replaced.
            switch(peakThreshold) {
                case Threshold.LOW:
                    peakThreshold = threshold;
                    break;
                case Threshold.NORMAL:
                    if(threshold != Threshold.LOW) {
                        peakThreshold = threshold;
                    }
                    break;
                case Threshold.HIGH:
                    if(threshold == Threshold.CRITICAL) {
                        peakThreshold = threshold;
                    }
                    break;
            }

            return rc;
        }

        public synchronized float getPeakUsage() {
            return peakUsage;
        }

        public synchronized int getPeakThreshold() {
            return peakThreshold;
        }

        public synchronized void clearPeak() {
            peakUsage = usage;
            peakThreshold = threshold;
        }

        public synchronized void resetPeak() {
            peakUsage = 0.0f;
            peakThreshold = 0;
        }
    }

    /**
     * Assigned in the constructor and shared by the sampling loop and the accessors.
     */
    private CpuInfo cpuInfo;

}
