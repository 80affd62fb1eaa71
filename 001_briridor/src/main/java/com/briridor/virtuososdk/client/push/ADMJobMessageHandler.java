/*
 * Bridges the job-based ADM callbacks to the shared push logic. Each callback forwards its payload
 * to one handler object. That handler is built lazily from the first callback's context and reused
 * for every later callback.
 */
package com.briridor.virtuososdk.client.push;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;

/**
 * A job based class for handling Amazon ADM messages.
 * The default {@link ADMReceiver} registers this class as its job service.
 */
public class ADMJobMessageHandler extends ADMMessageHandlerJobBase
{
    private VirtuosoADMMessageHandler handler;
    private final Object lock = new Object();

    /**
     * Job id under which ADMReceiver registers this class when the ADM library offers job
     * services.
     */
    public static final int JOB_ID = 177177;


    /**
     * Creates the handler on first use under the lock, so concurrent first callbacks build only
     * one instance; later contexts are ignored.
     */
    private PushMessageHandler getHandler(Context context)
    {
        if (handler == null)
        {
            synchronized(lock)
            {
                if (handler == null)
                {
                    handler = new VirtuosoADMMessageHandler(context);
                }
            }
        }

        return handler;
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        getHandler(context).handleADMMessage(intent);
    }

    @Override
    protected void onRegistrationError(Context context, String s)
    {
        getHandler(context).handleRegistrationError(s);
    }

    @Override
    protected void onRegistered(Context context, String s)
    {
        getHandler(context).handleADMRegistered(s);
    }

    @Override
    protected void onUnregistered(Context context, String s)
    {
        getHandler(context).handleUnregistered(s);
    }
}
