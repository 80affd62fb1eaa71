package com.briridor.virtuososdk.monitor;

import android.os.FileObserver;
import android.text.TextUtils;

import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.CommonUtil.CnCLogLevel;

import java.io.File;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import static com.briridor.virtuososdk.utility.logger.CnCLogger.Log;

/***
 * Helper class that can be used to protect directories against deletion.
 * At creation the main monitored directory is checked and created if necessary, the dependant paths are
 * then also created and added to the monitors collection. The monitored directory is (potentially watched).
 * Dependant directories are monitored only if/when the the main monitored directory is being watched.
 */
public class DirectoryMaintainer
{
    /**
     * Incremented only by the constructor, which runs once through InstanceHolder, so the log
     * always reports 1.
     */
    private static int instanceCount = 0;
    private ConcurrentHashMap<String, PathObserver> monitors;
    //local lock to protect parent access to nodes
    ReentrantLock lock = new ReentrantLock();
    private ReentrantLock dirLock = new ReentrantLock();

    private DirectoryMaintainer()
    {
        instanceCount++;
        if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("Instantiated %s times", instanceCount);
        monitors = new ConcurrentHashMap<>();
    }

    /**
     * Holder idiom: the instance is built on first call, and class initialisation makes that
     * thread-safe without locking here.
     */
    public static DirectoryMaintainer getInstance()
    {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Returns true if the path already exists, mkdirs succeeds, or another thread created it in
     * the meantime.
     */
    private boolean ensureDirectory(File f)
    {
        // if it exists, then no further attempt.
        boolean createdPath  = f.exists();
        if(!createdPath)
        {
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("The path '%s' does not yet exist - creating", f.getAbsolutePath());
            // Make it if it does not exist. If not created, check that any other monitor thread hasn't created it while I was creating.
            createdPath = CommonUtil.Directory.mkdirs(f);
            if(!createdPath)
            {
                // Maybe another monitor has created the directory whilst we were doing the mkdirs call...
                createdPath = f.exists();
            }
            if(!createdPath)
            {
                if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("The path '%s' does not exist after creation - create failed", f.getAbsolutePath());
            }
        }
        return createdPath;
    }

    private void startMonitoring(String directory, String... dependantDirectories)
    {
        // put replaces any observer already held for this key. Callers check isMonitored under the
        // lock first so an existing one is not overwritten. The PathObserver constructor activates
        // itself, so watching has started before the entry is stored.
        monitors.put(directory,new PathObserver(directory,dependantDirectories));
    }

    /***
     * Cancels Monitoring of the main path (also cancels all dependant paths)
     * @param directory path to the directory to be monitored
     */
    private void stopMonitoring(String directory)
    {
        PathObserver monitor = monitors.get(directory);
        // Only called with keys taken from the map while the lock is held, so get finds an entry.
        monitor.stopWatching();
    }

    /***
     * Adds the directory, creating it and its dependants if necessary
     * @param directory path to the directory to be monitored
     * @param dependantDirectories paths to all dependants
     * @return true if the directory and its dependants already exist or tests succeed and directory creation was successful
     */
    public boolean addandCreateDirectoryWithDependants(String directory, String... dependantDirectories)
    {
        try {
            lock.lock();
            // if the directory is already being monitored, nothing to do. Return true.
            if (isMonitored(directory)) {
                if (Log.shouldLog(CnCLogLevel.DEBUG))
                    Log.d("The path '%s' already monitored. return true", directory);
                return true;
            }
            //if the main directory is not a directory, return false
            File mainPath = new File(directory);
            if (mainPath.exists() && !mainPath.isDirectory()) {
                if (Log.shouldLog(CnCLogLevel.DEBUG))
                    Log.d("The path '%s' is not for a directory. return false", directory);
                return false;
            }

            //if the main directory does not exist create it and the dependant directories
            boolean createdAllPaths = true;

            if (!ensureDirectory(mainPath)) {
                if (Log.shouldLog(CnCLogLevel.DEBUG))
                    Log.d("Could not create main file path. return false");
            }

            // Stops at the first dependant that cannot be created, leaving any later dependants
            // uncreated.
            for (int i = 0; i < dependantDirectories.length; i++) {
                File dirPath = new File(dependantDirectories[i]);
                if (!ensureDirectory(dirPath)) {
                    if (Log.shouldLog(CnCLogLevel.DEBUG))
                        Log.d("Could not create dependant path '%s'. returning false", dependantDirectories[i]);
                    createdAllPaths = false;
                    break;
                }
            }
            //if we cannot create the dependant directories, return false.
            if (!createdAllPaths) {
                return false;
            } else {
                // paths are there and have a pathobserver - monitor - start watching (which
                // in turn also starts all dependant watchers)
                startMonitoring(directory, dependantDirectories);
                return true;
            }
        }
        finally
        {
            lock.unlock();
        }
    }


    /***
     * Checks if a directory is already being monitored
     * @param folder fully qualified path to a directory
     * @return true if it is already being monitored (or watching maybe turned off), false if not
     */
    public boolean isMonitored(String folder)
    {
        try
        {
            lock.lock();
            // ReentrantLock lets addandCreateDirectoryWithDependants call this while it already
            // holds the lock, keeping check-then-put atomic.
            return monitors.keySet().contains(folder);
        }
        finally
        {
           lock.unlock();
        }

    }

    public void cancelAllMonitors()
    {
        try
        {
            lock.lock();
            for(String monitor : monitors.keySet())
            {
                stopMonitoring(monitor);
            }
            // Cleared after stopping so isMonitored returns false and the same paths can be added
            // again.
            monitors.clear();

        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * One node per path. The root watches DELETE and DELETE_SELF. Each dependant is a leaf that
     * watches DELETE_SELF only and has no dependants of its own.
     */
    private class PathObserver extends FileObserver
    {
        String path;
        ConcurrentHashMap<String, PathObserver> dependants = new ConcurrentHashMap<>();
        AtomicBoolean watching = new AtomicBoolean(false);
        AtomicBoolean verified = new AtomicBoolean(false);
        AtomicInteger watchcount = new AtomicInteger(0);
        //local lock to protect access to nodes
        ReentrantLock lock = new ReentrantLock();
        String label = "0";

        public PathObserver(String path, String... dependantDirectories)
        {
            // Set up the hierarchical tree of paths to monitor
            super(path, FileObserver.DELETE | FileObserver.DELETE_SELF);
            this.path = path;
            //construct the dependant monitors
            for(int i = 0;i<dependantDirectories.length;i++)
            {
                // Dependants use the private constructor, so they are not activated here. They
                // start when the root's startWatching activates them.
                dependants.put(dependantDirectories[i],new PathObserver(i,dependantDirectories[i],new String[]{}));
            }
            // Blocks until this path and all dependants are verified and watched.
            activate();
        }

        private PathObserver(int number, String path, String... dependantDirectories)
        {
            // Set up the hierarchical tree of paths to monitor
            super(path, FileObserver.DELETE_SELF);
            this.path = path;
            // The label encodes the dependant's index, so the second dependant of the root is
            // "0_1".
            label += "_" + number;
            //construct the dependant monitors
            for(int i = 0;i<dependantDirectories.length;i++)
            {
                dependants.put(dependantDirectories[i],new PathObserver(i,dependantDirectories[i],new String[]{}));
            }
        }

        /***
         * Verfies dependents and directory creation for this path only
         * @param requestorLabel the activator
         * @return true if the path + dependants create ok, false if not
         */
        private boolean verify(String requestorLabel)
        {
            // Dependants are verified before this path, and a failed dependant does not stop
            // creation of this path.
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("Verification request from %s for %s with path: %s", TextUtils.isEmpty(requestorLabel)?"null" : requestorLabel, label, path);
            boolean ok = true;
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("Verifying dependants for: %s", label );
            Enumeration<PathObserver> dependantList = dependants.elements();
            while (dependantList.hasMoreElements())
            {
                PathObserver po = dependantList.nextElement();
                if(!po.verify(this.label))
                {
                    ok = false;
                    Log.e("Verification of dependant %s with path:  %s  FAILED",po.label,po.path);
                }
            }

            File f = new File(path);

            // regardless of success, try to make paths
            if(!f.exists()) {
                if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("path for %s does not exist creating", label);
                boolean ok2 = CommonUtil.Directory.mkdirs(path);
                if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("main path creation returned: %s", ok2);
                if(!ok2)
                {
                    ok = false;
                }
            }

            // startWatching refuses to start while this flag is false.
            verified.set(ok);
            return ok;
        }

        void activate()
        {
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("+ %s with path: %s", label, path);
            try
            {
                lock.lock();
                // Returns once both verified and watching are true, or once verification fails and
                // watching could not start. If a path is deleted between verification and start,
                // restart runs again.
                do {
                    restart();
                }   //covers off the rare case that one of the
                    // requested actions is undone before it occurs before synchronizing is completed
                    // (paths and then watchers have been verified as created/started)
                while(watching.get() && !verified.get());
            }
            finally
            {
                lock.unlock();
            }

        }

        void restart()
        {
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("+ %s with path: %s", label, path);
            // this should allow any watchers to be "woken up"
            stopWatching();
            verify(this.label);
            // start the observer again - this will also start any deps which may have been deleted in the meantime)
            startWatching();
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("- %s with path: %s", label, path);
        }

        @Override
        public void startWatching()
        {
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d(" %s with path: %s", label, path);
            // Repeated calls are no-ops while already watching.
            if(watching.get())
            {
                if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("Already watching %s with path: %s will return NOOP.", label, path);
                return;
            }
            // An unverified path is never watched, so callers must run verify first.
            if(!verified.get())
            {
                if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("Cannot watch - not verified %s with path: %s will return NOOP.", label, path);
                return;
            }
            super.startWatching();
            watching.set(true);
            // restart all children if they are not verified or not being watched
            Enumeration<PathObserver> dependantList = dependants.elements();
            while (dependantList.hasMoreElements())
            {
                PathObserver po = dependantList.nextElement();
                // After stopWatching cascades to the children, their watching flag is false, so
                // every child is re-activated here.
                if( !(po.watching.get() && po.verified.get()) )
                {
                    po.activate();
                }
            }
            // Re-checked after the children start. A deletion during that window clears verified
            // and makes activate loop again.
            verified.set(new File(path).exists());
        }

        @Override
        public void stopWatching()
        {
            if(!watching.get())
            {
                if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("Already not watching %s with path: %s will return NOOP.", label, path);
                return;
            }
            if(Log.shouldLog(CnCLogLevel.DEBUG)) Log.d("stopwatching %s with path: %s", label, path);
            super.stopWatching();
            watching.set(false);
            Enumeration<PathObserver> dependantList = dependants.elements();
            while (dependantList.hasMoreElements())
            {
                PathObserver po = dependantList.nextElement();
                po.stopWatching();
            }
        }

        @Override
        public void onEvent(int event, String path)
        {

                if (Log.shouldLog(CnCLogLevel.DEBUG))
                {
                    Log.d("%s Received event %s for %s", label, event, path);
                }
                // Only deletion of the watched directory itself triggers recreation. DELETE events
                // for entries inside the root are only logged.
                if (event == DELETE_SELF )
                {
                    if (Log.shouldLog(CnCLogLevel.DEBUG))
                    {
                        Log.d("%s Received a Self Deletion event for %s", label, path);
                    }
                    // Runs on the FileObserver event thread and takes this observer's lock, so it
                    // is serialised with any other activate on the same node.
                    activate();
                }

        }
    }
    private static class InstanceHolder
    {
        public static final DirectoryMaintainer INSTANCE = new DirectoryMaintainer();
    }
}
