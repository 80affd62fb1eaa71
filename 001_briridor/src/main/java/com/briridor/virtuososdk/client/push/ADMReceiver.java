package com.briridor.virtuososdk.client.push;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * ADM Receiver implementation for Amazon push messaging.
 * This class may need to be added to your manifest file if custom (via constructor) objects are passed
 * in. The ADMReceiver has default constructor which can be used as the receiver.
 * The second constructor also takes a job service class, which is registered when the ADM library
 * supports job services.
 */
public class ADMReceiver extends ADMMessageReceiver
{
    public ADMReceiver()
    {
        this(ADMService.class, ADMJobMessageHandler.class);
    }

    public ADMReceiver(Class<? extends ADMMessageHandlerBase> myHandler, Class<? extends ADMMessageHandlerJobBase> myJobService)
    {
        super(myHandler);
        // The job class is registered only when the ADM library on the device has the job base
        // class. Otherwise delivery goes through the handler service alone.
        if (isJobServiceAvailable()) registerJobServiceClass(myJobService, ADMJobMessageHandler.JOB_ID);
    }

    /**
     * Checks whether the ADM library on the device provides the job handler base class.
     */
    private static boolean isJobServiceAvailable()
    {
        boolean isAvailable = false;
        try
        {
            // A missing class ends in the swallowed ClassNotFoundException and a false result
            // instead of a crash.
            Class.forName("com.amazon.device.messaging.ADMMessageHandlerJobBase");
            isAvailable = true;
        }
        catch (final ClassNotFoundException e)
        {
        }
        return isAvailable;
    }
}
