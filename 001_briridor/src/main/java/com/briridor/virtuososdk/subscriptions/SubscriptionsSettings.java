/*
 * Reads and writes three subscription settings through the get, set and remove inherited from
 * RegistryInstance, keyed by name in a registry under the given authority. Setters return this so
 * calls can be chained, and getBundle reads all three values with a single content query.
 */
package com.briridor.virtuososdk.subscriptions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.Registry;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Registry backed subscription settings.
 */
public class SubscriptionsSettings extends RegistryInstance
{

    // keys for device settings
    public final static String MAX_ITEMS = "max_items"; //$NON-NLS-1$
    /**
     * getBundle's query and reset list these same three keys, so a new setting has to be added in
     * both places.
     */
    public final static String CAN_DELETE = "can_delete"; //$NON-NLS-1$
    public final static String BITRATE = "bitrate"; //$NON-NLS-1$

    public SubscriptionsSettings(Context context, String authority)
    {
        super(context, authority);
    }


    /**
     * Returns the max items setting.
     */
    public String maxItems()
    {
        // Returns the stored string as is; any conversion to a number is left to the caller.
        return get(MAX_ITEMS);
    }


    /**
     * Returns the can delete setting; the argument is not used.
     */
    public String canDelete(int items)
    {
        return get(CAN_DELETE);
    }


    /**
     * Returns the bitrate setting.
     */
    public String bitrate()
    {
        return get(BITRATE);
    }

    /**
     * Returns this so several setters can be chained.
     */
    public SubscriptionsSettings setMaxItems(final String arg)
    {
        set(MAX_ITEMS, arg);
        return this;
    }


    public SubscriptionsSettings setCanDelete(final String arg)
    {
        set(CAN_DELETE, arg);
        return this;
    }

    public SubscriptionsSettings setBitrate(final String arg)
    {
        set(BITRATE, arg);
        return this;
    }

    public void update(final Bundle bundle) {
    }


    /**
     * Reads the subscription settings from the registry into a bundle.
     */
    public Bundle getBundle()
    {
        // Column order matters: the loop reads index 0 as the name and index 1 as the value.
        final String[] cols = { "name", "value" }; //$NON-NLS-1$ //$NON-NLS-2$
        // Three placeholders, filled in order by whereArgs.
        final String whereClause = "name=? OR name=? OR name=?"; //$NON-NLS-1$
        final String[] whereArgs = { MAX_ITEMS, CAN_DELETE, BITRATE };
        final Uri settingsContentUri = Registry.RegistryColumns.CONTENT_URI(iAuthority);
        final Bundle results = new Bundle();
        Cursor c = null;
        try
        {
            c = resolver.query(settingsContentUri, cols, whereClause, whereArgs, null);
            if(c != null)
            {
                // On an empty cursor isAfterLast is already true, so the loop does not run and an
                // empty bundle is returned.
                c.moveToFirst();
                while(!c.isAfterLast())
                {
                    // Settings with no row are simply absent from the bundle.
                    results.putString(c.getString(0), c.getString(1));
                    c.moveToNext();
                }
            }
        }
        catch (final Exception e)
        {
            // Query errors are only logged, and the caller gets whatever was read before the
            // failure, possibly an empty bundle.
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            {
                CnCLogger.Log.d("backplane getBundle exception: ", e); //$NON-NLS-1$
            }
        }
        finally
        {
            // Closed in finally so the cursor is released even when reading fails.
            if (c != null)
                c.close();
        }
        return results;
    }


    /**
     * Builds a bundle of reset values; the bundle is not applied.
     */
    public void resetDevice()
    {
        Bundle b = new Bundle();
        b.putChar(MAX_ITEMS, 'r');
        b.putChar(CAN_DELETE, 'r');
        b.putChar(BITRATE, 'r');
    }

    /**
     * Removes the subscription settings.
     */
    public void reset()
    {
        // Each key is removed with its own call.
        remove(MAX_ITEMS);
        remove(CAN_DELETE);
        remove(BITRATE);
    }

}
