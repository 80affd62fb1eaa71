package com.briridor.virtuososdk.client.push;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/**
 * A standard service class for handling Amazon ADM messages. This is the default service of the
 * {@link ADMReceiver} class.
 */
public class ADMService extends ADMMessageHandlerBase
{
    private final PushMessageHandler messageHandler; 
    
    /**
     * No Context is available here, so the no-argument PushMessageHandler is used. It takes its
     * context from CommonUtil, which must already hold one.
     */
    public ADMService() 
    {
        super(ADMService.class.getName());
        messageHandler = new PushMessageHandler();
    }

    @Override
    protected void onMessage(Intent intent) 
    {
        messageHandler.handleADMMessage(intent);
    }

    @Override
    protected void onRegistrationError(String s) 
    {
        messageHandler.handleRegistrationError(s);
    }

    @Override
    protected void onRegistered(String s) 
    {
        messageHandler.handleADMRegistered(s);
    }

    @Override
    protected void onUnregistered(String s) 
    {
        messageHandler.handleUnregistered(s);
    }
    
}
