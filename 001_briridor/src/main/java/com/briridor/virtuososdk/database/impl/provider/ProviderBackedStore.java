package com.briridor.virtuososdk.database.impl.provider;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.internal.interfaces.IPersistable;
import com.briridor.virtuososdk.internal.interfaces.IResettable;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * The ProviderBackedStore is a object wrapper for a single row of a provider table.
 * Whenever this row's data is changed in the backing provider, the object will be
 * notified of the change and will reload itself with the new values.
 */
abstract class ProviderBackedStore implements IResettable, IPersistable
{
    protected final Context mContext;
    protected final String mAuthority;
    /**
     * Holds the last loaded row. On persist the pending values are merged into it first, so it can
     * be ahead of the provider until the write succeeds.
     */
    protected ContentValues mContentValues = new ContentValues();
    /**
     * Only the changes not yet written. This is cleared only after a successful persist, so values
     * from a failed write are sent again on the next one.
     */
    protected ContentValues mUpdateValues = new ContentValues();
    protected TableObserver mObserver = null;
    protected boolean loaded = false;
    /**
     * Set when a persist fails. Nothing here ever clears it.
     */
    protected boolean outstandingUpdate = false;

    public ProviderBackedStore(Context context, String authority) {
        this.mAuthority = authority;
        if (context == null) {
            // Callers may pass null. The application context from CommonUtil is used instead.
            context = CommonUtil.getApplicationContext();
        }
        this.mContext = context;
    }

    abstract Uri buildUri(String authority);

    abstract String[] getProjection();

    abstract void fetchValues();

    abstract void applyDefaults();

    @Override
    protected void finalize() throws Throwable {
        if (mObserver != null)
        {
            mObserver.unregister();
            mObserver = null;
        }
        super.finalize();
    }

    /*
     * @see com.briridor.virtuososdk.internal.interfaces.IResettable#reset()
     */
    @Override
    public synchronized IPersistable reset()
    {
        // Restores the defaults and writes them back, returning this record for chaining.
        applyDefaults();
        persist();
        return this;
    }

    /**
     * Check if table loaded
     */
    protected synchronized boolean isLoaded()
    {
        // A first check triggers a load. Load errors are logged, not thrown, so a failed load only
        // shows up as a false result.
        if (!loaded)
        {
            // not loaded, attempt pre-emptive load
            try
            {
                fetchValues();
            }
            catch (Exception e)
            {
                Logger.w(ProviderBackedStore.class.getName(),"isLoaded: Error loading content");
            }
        }
        // True only when a load has completed and the row has at least one column.
        return loaded && mContentValues != null && mContentValues.size() > 0;
    }

    /**
     * Synchronized database load
     */
     protected synchronized void load()
     {
         ContentResolver contentResolver = mContext.getContentResolver();
         Uri uri = buildUri(mAuthority);
         ContentProviderClient cpc = null;
         Cursor c = null;
         try
         {
             cpc = contentResolver.acquireContentProviderClient(uri);
             // No provider for the URI. Return with loaded unchanged and no observer, so a later
             // isLoaded() tries again.
             if (cpc == null)
             {
                 return;
             }
             c = cpc.query(uri, getProjection(), null, null, null);

             // Only the first row is read. With no cursor or no rows, defaults are written so that
             // a row exists; values staged before this first load stay pending for the next save.
             if (c != null && c.getCount() > 0)
             {
                 c.moveToFirst();
                 mContentValues.clear();
                 DatabaseUtils.cursorRowToContentValues(c, mContentValues);
             }
             else
             {
                 ContentValues pending = new ContentValues(mUpdateValues);
                 mUpdateValues.clear();
                 applyDefaults();
                 persist(mContext);
                 mUpdateValues.putAll(pending);
             }
             // The new observer registers in its constructor, before the old one is dropped, so
             // the row is never left unwatched.
             TableObserver observer = new TableObserver(this.mContext, this, contentResolver, uri);
             if (null != mObserver)
             {
                 mObserver.unregister();
                 mObserver = null;
             }
             mObserver = observer;
             loaded = true;
         }
         catch (Exception e)
         {
             if (Logger.shouldLog(Log.DEBUG)) {
                 Logger.d((Settings.class.getName()),"load exception: ", e);
             }
         }
         finally
         {
             if (c != null)
                 c.close();
             if (cpc != null) {
                 // ContentProviderClient.close() exists only from API 24. Older releases must use
                 // release().
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                     cpc.close();
                 } else {
                     cpc.release();
                 }
             }
         }
    }

     /**
      * Persist the pending updates to the table. If the current row has no id yet it is
      * inserted, otherwise the pending values are applied as an update to the row.
      * If persisting fails, the record is flagged as having an outstanding update.
      *
      * @param ctx the context used for the provider access
      * @return true if successfully persisted
      */
     protected synchronized boolean persist(Context ctx) {
         boolean result = true;
         if (mUpdateValues.size() > 0) {
             ContentResolver contentResolver = ctx.getContentResolver();
             Uri uri = buildUri(mAuthority);
             // Merged first so that an insert writes the whole row, not just the changed columns.
             mContentValues.putAll(mUpdateValues);

             ContentProviderClient cpc = null;
             try {
                 cpc = contentResolver.acquireContentProviderClient(uri);
                 if (cpc != null) {
                     // A missing _ID means the row was never inserted. The id is parsed from the
                     // returned URI's last segment, e.g. ".../7" stores 7.
                     if (!mContentValues.containsKey(BaseColumns._ID)) {
                         Uri accountUri = cpc.insert(uri, mContentValues);
                         if (null == accountUri) {
                             Logger.w(Settings.class.getName(), "Failed to insert settings, null id");
                         }
                         String accountId = accountUri.getLastPathSegment();
                         mContentValues.put(BaseColumns._ID, Integer.parseInt(accountId));
                     } else {
                         String where = BaseColumns._ID + "=" + mContentValues.getAsInteger(BaseColumns._ID);
                         // Only the changed columns are sent, matched on the stored _ID.
                         int updateCount = cpc.update(uri, mUpdateValues, where, null);

                         // An update that matched no row counts as a failure.
                         result = updateCount > 0;
                     }
                 }
                 else {
                     result = false;
                 }
             } catch (Exception e) {
                 result = false;
                 Logger.w(ProviderBackedStore.class.getSimpleName(),"Failed to persist values: ", e);
             } finally {
                 if (cpc != null) {
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                         cpc.close();
                     } else {
                         cpc.release();
                     }
                 }
             }
             if (result) {
                 mUpdateValues.clear();
             } else {
                 outstandingUpdate = true;
             }
         }
         return result;
     }


     /**
      * Internal class for watching for any changes to the database row which is being modified.
      * On detecting a change, this will post a reload of the current table values.
      */
     private static class TableObserver extends ContentObserver {
         private Context context;
         private ProviderBackedStore table;

         public TableObserver(Context context, ProviderBackedStore table, ContentResolver cr, Uri uri) {
             // There is no handler, so onChange runs on whichever thread delivers the
             // notification. The reload is posted from there.
             super(null);
             this.context = context;
             this.table = table;
             cr.registerContentObserver(uri, true, this);
         }

         public void unregister() {
             try
             {
                 // Best effort. Errors while unregistering are ignored.
                 this.context.getContentResolver().unregisterContentObserver(this);
             }
             catch (Exception e)
             {
                 // nothing to do here
             }
         }

         @Override
         public void onChange(boolean selfChange) {
             CommonUtil.post(new Runnable() {
                 @Override
                 public void run() {
                     table.load();
                 }
             });
         }
     }

}
