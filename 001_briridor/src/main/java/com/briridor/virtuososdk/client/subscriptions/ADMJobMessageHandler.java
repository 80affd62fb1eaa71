package com.briridor.virtuososdk.client.subscriptions;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * Handles incoming ADM messages as a job based message handler.
 *
 * <p>Each callback makes sure the common utility class has an application context
 * and then passes the message, error or registration id on to a delegate.</p>
 */
public class ADMJobMessageHandler extends ADMMessageHandlerJobBase 
{

	/**
	 * The job ID for this scheduler job
	 */
	public static final int JOB_ID = 177177;
	
	
	
	// ensure that the common utility class has an applicationContext set
	private void ensureApplicationContext(Context context) {
		// A context already set is never replaced.
		if (CommonUtil.getApplicationContext() == null) {
			// Stores the process-wide application context rather than the callback's context, so
			// the static reference does not hold the shorter-lived job context.
			CommonUtil.setApplicationContext(context.getApplicationContext());
		}
	}
	
	
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
	    // Runs before delegating so the delegate finds the context already set.
	    ensureApplicationContext(context);
		delegate.handleMessage(intent);
	}

	@Override
	protected void onRegistrationError(Context context, String errorId) 
	{
		ensureApplicationContext(context);
		delegate.handleRegistrationError(errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		ensureApplicationContext(context);
		delegate.handleRegistrationId(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		ensureApplicationContext(context);
		delegate.handleUnregistered(registrationId);
	}

	
	/** 
	 * instance of the delegate
	 */
	final private ADMMessageDelegate delegate = new ADMMessageDelegate();
}
