package com.briridor.virtuososdk.database.impl.provider;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * This class provides access to the key-value data from the virtuoso registry.
 */
public class RegistryInstance implements IRegistryInstance {
	/** The token of the query that is used to load the key-value pairs from the registry */
    static private int queryToken = 0;
    /** A cache of the key-value pairs within the registry */
    private HashMap<String,String> cache = null;
    /** The Content resolver that gives access to the content provider */
    protected ContentResolver resolver;
    /** The authority for this instance of the sdk */
    protected String iAuthority;
    /** An observer for changes to the registry content */
    private RegistryChangeObserver contentObserver = null; 
    /** An asynch query handler for basic query operations on the SDK content provider */
    private RegistryAsyncQueryHandler queryHandler;
    /** Used to catch a change of data within the registry and reload the cache object */
    private static class RegistryChangeObserver extends ContentObserver
	{
		/**
		 * Registers itself for the registry URI and all URIs below it as soon as it is built;
		 * release() must be called before dropping it, or the resolver keeps it registered.
		 */
		RegistryChangeObserver(RegistryInstance owner, ContentResolver resolver, String authority) {
			// No Handler, so onChange is delivered on a binder thread rather than on a looper.
			super(null);
			releaseObserver = resolver;
			this.owner = owner;
			resolver.registerContentObserver(Registry.RegistryColumns.CONTENT_URI(authority), true, this);
		}
		
		public void release() {
			try {
				releaseObserver.unregisterContentObserver(this);
			} catch (Exception e) {
				CnCLogger.Log.e("Observer release failed", e);
			}
		}
		
		@Override
		public void onChange(boolean selfChange) {
			// Any registry change reloads the whole table; load() does nothing if a query is
			// already running.
			owner.load();
		}
		private ContentResolver releaseObserver;
		// The registry instance that is reloaded on a change
		private RegistryInstance owner;
	}   
		

    /** True if a load operation is in progress */
	private boolean loadInProgress = false;
	/** True when the registry loaded data into the cache. This will remain true although a new load may be in progress */
	private boolean loaded = false;
	/** The lock that ensures that only one operation at a time can update / gain access to the registry. */
	protected final Lock mLock;
	@Inject
	public RegistryInstance(@Named("ApplicationContext") Context appContext, @Named("AppAuthority") String aAuthority) 
	{
		resolver = appContext.getContentResolver ();
		iAuthority = aAuthority;
		mLock = new ReentrantLock();
		loadCondition = mLock.newCondition();
		// Starts with zero permits; the worker releases one once the first query has been started,
		// not once it completes.
		final Semaphore sema= new Semaphore(0);
		observers = new ArrayList<IRegistryInstance.RegistryLoadedObserver>();
		mainHandler = new Handler(Looper.getMainLooper());
		startQueryThread(sema);
		// After the 100ms timeout the worker may not have created queryHandler yet; until it does,
		// set() buffers into pendingValues.
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
			// On the main thread, so can't wait for more than 100ms to avoid ANR.
			try {
				sema.tryAcquire(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		} else {
			// On a background thread - ensure registry instance is ready for use before returning from create.
			try {
				sema.acquire();
			} catch (InterruptedException e) {
				CnCLogger.Log.w("Wait on registryInstance create on background thread failed");
			}
		}
	}

	private void startQueryThread(final Semaphore semaphore) {
		workerThread = new HandlerThread("RegistryOpThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
		workerThread.start();
		// The runnable runs on RegistryOpThread, so queryHandler is created there and its
		// completion callbacks arrive on that looper.
		Handler handler = new Handler(workerThread.getLooper()); 
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				queryHandler = new RegistryAsyncQueryHandler(resolver);
				load();
				try {
					semaphore.release();
				} catch (Exception e) {
					
				}
			}});
	}
	
	/** An asynch query handler for basic query operations on the SDK content provider */
	private class RegistryAsyncQueryHandler extends AsyncQueryHandler {
		final RegistryInstance owner = RegistryInstance.this;
		RegistryAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}
		
	    @Override protected void onInsertComplete(int token, Object cookie, Uri uri) {}
	    @Override protected void onUpdateComplete(int token, Object cookie, int result) {}
	    @Override protected void onDeleteComplete(int token, Object cookie, int result) {}
	    @Override protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	        // A null or empty result still replaces the cache with an empty map, which get()
	        // treats as holding no values.
	        if (cursor == null || cursor.getCount() <= 0) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("Registry instance query empty");
				}
				cache = new HashMap<String, String>();
	        } else {
		        boolean hasResults = cursor.moveToFirst();
		        // Filled off to the side and assigned in one step, so readers see either the old
		        // map or the complete new one.
		        HashMap<String, String> localCache = new HashMap<String, String>();
		        while (hasResults) {
		        	// Column 0 is the key and column 1 the value; if a name repeats, the last row
		        	// wins.
		        	localCache.put(cursor.getString(0), cursor.getString(1));
		        	hasResults = cursor.moveToNext();
		        }
		        cache = localCache;
	        }
	        if (cursor != null) {
	        	cursor.close();
	        }
	        try {
				mLock.lock();
				// The new observer is registered before the old one is released, so changes are
				// never unobserved; one observer stays registered per instance.
				RegistryChangeObserver release = new RegistryChangeObserver(RegistryInstance.this, resolver, iAuthority);
				if (contentObserver != null) {
					contentObserver.release();
					contentObserver = null;
				}
				contentObserver = release;
	        	// Wakes any get() waiting on loadCondition for this load.
	        	loadInProgress = false;
	        	loadCondition.signalAll();
				// Observers are notified only after the first load; later reloads update the cache
				// silently.
				if (!loaded) {
					loaded = true;
					notifyObservers();
				}
			} catch (Exception e) {
				CnCLogger.Log.e("Lock Failed in onQueryComplete", e);
			} finally {
				try {
					mLock.unlock();
				} catch (Exception e) {
					CnCLogger.Log.e("Lock release Failed in onQueryComplete", e);
				}
			}
	    }
		
        /**
         * AsyncQueryHandler runs provider calls on its own worker looper; this handler logs
         * exceptions from those calls instead of letting them reach that looper.
         */
        protected Handler createHandler(Looper looper) {
            // Worker handler that logs exceptions instead of letting them escape
            return new RegistryWorkerHandler(looper);
        }	
        
        protected class RegistryWorkerHandler extends WorkerHandler {
            public RegistryWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override 
            public void handleMessage(Message msg) {
                try {
                	super.handleMessage(msg);
                } catch (Exception e) {
                	if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO)) {
						CnCLogger.Log.i("Exception in registry async handler: " + e.getMessage());
					}
                }
            }               
        }

	 };
	
	 private Condition loadCondition;
	 
	 /**
	  * Runs on the main thread. Observers are called even if the lock could not be obtained within
	  * 500ms; the list is then cleared so each observer is called once.
	  */
	 private void notifyObservers() {
		 mainHandler.post(new Runnable(){
			@Override
			public void run() {				
				try {
					mLock.tryLock(500l, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					CnCLogger.Log.w("Exception while locking to notify observers");
				}
				for (RegistryLoadedObserver observer: observers) {
					try {
						observer.registryLoaded();
					} catch (Exception e) {
						CnCLogger.Log.w("Exception in registryLoaded", e);
					}
				}
				observers.clear();
				try {
					mLock.unlock();
				} catch (Exception e) {
					CnCLogger.Log.w("Exception while unlocking to notify observers");
				}
			}});
		 
	 }
	 
	 private Handler mainHandler;
	 private List<RegistryLoadedObserver> observers;
	 private HandlerThread workerThread;

	@Override
	public boolean isLoaded() {
		return loaded;
	}
	 
	/**
	 * If the first load has completed, the observer is called at once on the caller's thread;
	 * otherwise it is queued and called later on the main thread. loaded is checked again under
	 * the lock so a load finishing in between is not missed.
	 */
	@Override
	public void addObserver (RegistryLoadedObserver updateObserver) {
		if (loaded == false) {
			try {
				mLock.tryLock(500l, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				CnCLogger.Log.w("Exception while locking to add observer");
			}
			if (loaded == false) {
				observers.add(updateObserver);
			}
			try {
				mLock.unlock();
			} catch (Exception e) {
				CnCLogger.Log.w("Exception while unlocking for add observer");
			}
		}
		if (loaded == true) {
			updateObserver.registryLoaded();
		}
	}

	/**
	 * Cancels a running load, unregisters the change observer and stops RegistryOpThread.
	 */
	@Override
	protected void finalize() throws Throwable {
		synchronized (mLock) {
			if (loadInProgress) {
				((AsyncQueryHandler)queryHandler).cancelOperation(queryToken);
				//we are tearing down the contentObserver associated with the queryHandler we killed, if it exists
			}
			if (contentObserver != null) {
				contentObserver.release();
				contentObserver = null;
			}
		}
		workerThread.quit();
		super.finalize();
	}
	
	public String authority() {
		return iAuthority;
	}
	
	/** Obtains the value from the cache for the given key. if this call occurs before the load has completed then any
	 * retrieved values will be missed. Therefore we have to wait for the load to complete before returning.
	 * @param key The key of the value to get.
	 * @return The String value retrieved from the cache.
	 */
	@Override
	public String get(String key)
	{
		// A missing key and an empty cache both leave value null, which leads to waiting for a
		// load or starting one.
		String value = null;
		
		if (cache != null) {
			if (cache.size() > 0) {
				value = cache.get(key);
			}
		}
		if (value == null) {
			if (loadInProgress) {
				// Only wait for the load when not on the main thread
				if (Looper.myLooper() != Looper.getMainLooper()) {
					try {
						mLock.lock();
						// Returns on signal, timeout or spurious wakeup; in each case the cache is
						// read again below.
						loadCondition.await(500l, TimeUnit.MILLISECONDS);
						
					} catch (Exception e) {
						CnCLogger.Log.w("Lock failed in registry get", e);
					} finally {
						try {
							mLock.unlock();
						} catch (Exception e) {
							CnCLogger.Log.w("Lock release failed in registry get", e);
						}
					}
					if (cache != null) {
						if (cache.size() > 0) {
							value = cache.get(key);
						}
					}

				}
			} else {
				// Starts a reload in the background; its result is not seen by this call, so a
				// missing key returns null here and each such lookup starts another load.
				load();
			}
			if (value == null && key.equals("downloader_init_state")){
				// downloader_init_state defaults to 1 when the registry has no value for it
				value = "1";
			}	
		}
		return value;
	}

	/** Stores a value in the cache against its key. If the query handler is available an asynch update
	 * operation will be started, otherwise the value is kept until the next set.
	 * @param key The key of the value to be stored
	 * @param value The value to be stored.
	 */
	@Override
	public synchronized void set(String key, String value)
	{
		ContentValues values = new ContentValues();
		
		values.put("name", key);
		values.put("value", value);
		// The cache changes at once, so get() sees the value before the asynchronous update
		// finishes.
		if (cache != null) {
			cache.put(key, value);
		}
		if (queryHandler != null) {
			// Values buffered while queryHandler was null are each written with their own update
			// and then dropped.
			if (pendingValues != null) {
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("Applying saved values");
				}
				for (String pendingKey : pendingValues.keySet()) {
					if (!pendingKey.equals(key)) {
						ContentValues pending = new ContentValues();
						pending.put("name", pendingKey);
						pending.put("value", pendingValues.getAsString(pendingKey));
						queryHandler.startUpdate(1, null, 
							    Registry.RegistryColumns.CONTENT_URI(iAuthority), 
							    pending, "name=?", 
							    new String[] {pendingKey});
					}
				}
				pendingValues = null;
			}
			// Updates the row whose name matches key; onUpdateComplete ignores the result.
			queryHandler.startUpdate(1, null, 
				    Registry.RegistryColumns.CONTENT_URI(iAuthority), 
				    values, "name=?", 
				    new String[] {key});
		} else {
			if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
				CnCLogger.Log.d("Storing values as queryHandler not yet available");
			}
			if (pendingValues == null) {
				pendingValues = new ContentValues();
			}
			pendingValues.put(key, value);
		}
	}
	
	/**
	 * Holds values from set() calls made before queryHandler existed; null when nothing is
	 * buffered.
	 */
	private ContentValues pendingValues = null;
		
	/** The base destination path last resolved */
	private final static AtomicReference<String> cachedBaseDestination = new AtomicReference<String>(""); 

	/**
	 * Resolves the media root, creating it when absent, and keeps it in the static
	 * cachedBaseDestination shared by all instances, where "" means unresolved.
	 * root_destination_path is written when the cache is first filled or when it differs from a
	 * non-empty stored value. Returns "" if the root cannot be created.
	 */
	@Override
	public String GetRegistryBaseDestinationPath(Context context, IInternalSettings settings)
	{
		// See if we can get the path via the postfix
		String retval = CommonUtil.Directory.getMediaRoot(context, settings.getDestinationPath(),settings.destinationPathIsAbsolute());
		// Fast path: the directory exists and matches the cached path, so neither the registry nor
		// the cache is touched.
		if(!TextUtils.isEmpty(retval) && retval.equals(RegistryInstance.cachedBaseDestination.get()))
		{
			return retval;
		}
		else
		{
			if(TextUtils.isEmpty(retval)){
				// must be the case that the postfix does not exist, must create
				boolean rootCreated = CommonUtil.Directory.createRoot(context, settings.getDestinationPath(),settings.destinationPathIsAbsolute());
				if(rootCreated){
					boolean mediaCreated = CommonUtil.Directory.createMediaRoot(context, settings.getDestinationPath(),settings.destinationPathIsAbsolute());
					if(mediaCreated == false){
						CnCLogger.Log.w("Failed to create media. may already exist. ");
					}
					retval = CommonUtil.Directory.getMediaRoot(context, settings.getDestinationPath(),settings.destinationPathIsAbsolute());
					if(TextUtils.isEmpty(retval)){
						CnCLogger.Log.e("Failed to create media root. will not be able to download.");
					} else if(!cachedBaseDestination.compareAndSet("", retval)){
						String value = cachedBaseDestination.get();
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.d("BaseDestination Path already set as %s which matches %s just retreived : %s", value, retval, value.equals(retval));
						}
					} else {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.d("BaseDest value set to : %s ", retval);
						}
						// The registry base destination path may not exist. if not then it needs to be set to the new value we have found. 
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.d("Updating Registry BaseDest value to : %s ", retval);
						}
						set("root_destination_path", retval);
					}
				} else {
					CnCLogger.Log.w("Failed to create root.");
					return "";  
				}
			}  else {
				// found. Compare against the register. 
				String value = get("root_destination_path");
				// An empty stored value is not written here; the cache is still updated below.
				if(!TextUtils.isEmpty(value)){
					if(retval.equals(value)){
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.d("Registry already has value : %s ", retval);
						}
					} else {
						if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
							CnCLogger.Log.d("Registry already has value : %s but differs from %s. Will update", value, retval);
						}
						set("root_destination_path", retval);
					}
				}
				cachedBaseDestination.set(retval);
			}
		}
		// Fills the cache and the registry if a path was found but the cache is still unresolved.
		if(TextUtils.isEmpty(RegistryInstance.cachedBaseDestination.get()) && !TextUtils.isEmpty(retval)){
			if(cachedBaseDestination.compareAndSet("", retval)){
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("Setting BaseDest value to : %s ", retval);
				}
				// The registry base destination path may not exist. if not then it needs to be set to the new value we have found. 
				if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
					CnCLogger.Log.d("Updating Registry BaseDest value to : %s ", retval);
				}
				set("root_destination_path", retval);
			}
		}
		// Returns the cached path, not retval: with "/a" cached and "/b" just created, "/a" is
		// returned.
		return RegistryInstance.cachedBaseDestination.get();
	}
	
	/**
	 * Unlike the base path, the advert path is neither cached nor stored in the registry; it may
	 * be empty if creation failed.
	 */
	@Override
	public String GetRegistryAdvertDestinationPath(Context context, IInternalSettings settings)
	{
		// See if we can get the path via the postfix
		String retval = CommonUtil.Directory.getAdMediaRoot(context, settings.getDestinationPath(),settings.destinationPathIsAbsolute());

		if(TextUtils.isEmpty(retval)){
			// must be the case that the postfix does not exist, must create
				boolean mediaCreated = CommonUtil.Directory.createAdMediaRoot(context, settings.getDestinationPath(),settings.destinationPathIsAbsolute());
				if(mediaCreated == false){
					CnCLogger.Log.w("Failed to create ad media. may already exist. ");
				}
				retval = CommonUtil.Directory.getAdMediaRoot(context, settings.getDestinationPath(),settings.destinationPathIsAbsolute());
				if(TextUtils.isEmpty(retval)){
					CnCLogger.Log.e("Failed to create ad media root. will not be able to download adverts.");
				} 
		}
		return retval;
	}
	
	/** Removes the key-value pair from the cache and registry
	 * @param key The key identifying the value to be removed
	 */
	@Override
	public void remove(String key) 
	{
		// A null key is ignored.
		if (key == null) {
			return;
		}
		if (cache != null) {
			cache.remove(key);
		}
		// The cache is updated first; the provider row is deleted asynchronously.
		final String deleteKey = key;
		runWithQueryHandler(new Runnable() {
			@Override
			public void run() {
				queryHandler.startDelete(1, null, 
						Registry.RegistryColumns.CONTENT_URI(iAuthority),
					    "name=?", 
					    new String[] {deleteKey});
			}
		});
	}
	
	/** Removes all objects from the registry.
	 */
	public void removeAll()
	{
		if (cache != null) {
			cache.clear();
		}
        // A null selection deletes every row in the registry table.
		runWithQueryHandler(new Runnable() {
			@Override
			public void run() {
		        queryHandler.startDelete(1, null, 
					Registry.RegistryColumns.CONTENT_URI(iAuthority),
					null, 
					null);
			}
		});
	}

	/** Runs the operation now if queryHandler exists, otherwise on RegistryOpThread after it is created. */
	private void runWithQueryHandler(Runnable operation) {
		if (queryHandler != null) {
			operation.run();
		} else {
			new Handler(workerThread.getLooper()).post(operation);
		}
	}

	/** Starts a load operation within the query handler if one is not already running.
	 * 
	 */
	protected void load() 
	{
		// Under the lock, loadInProgress keeps at most one registry query running at a time;
		// onQueryComplete clears it.
		try {
			mLock.lock();
			if (loadInProgress == false && queryHandler != null) {
				loadInProgress = true;
				// Always token 0, which finalize() passes to cancelOperation.
				queryHandler.startQuery(queryToken, null,
					Registry.RegistryColumns.CONTENT_URI(iAuthority),
					Registry.RegistryColumns.DEFAULT_PROJECTION, null,
					null, null);
			}
		} catch (Exception e) {
			CnCLogger.Log.w("Lock Failed in registry load", e);
		} finally {
			try {
				mLock.unlock();
			} catch (Exception e) {
				CnCLogger.Log.w("Lock release Failed in registry load", e);
			}
		}
		
	}
}
