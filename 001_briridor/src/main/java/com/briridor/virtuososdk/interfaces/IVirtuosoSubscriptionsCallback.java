/*
 * Declares a Binder callback type with no methods of its own, giving other processes a typed
 * handle whose only remote behaviour is reporting its descriptor. asInterface returns null for a
 * null binder, the in-process Stub when queryLocalInterface finds one that implements this
 * interface, and otherwise a SubscriptionsCallbackProxy that keeps the IBinder for asBinder.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtuosoSubscriptionsCallback extends IInterface
{
	abstract public static class Stub extends Binder implements IVirtuosoSubscriptionsCallback
	{
		public Stub()
		{
			attachInterface(this, "com.briridor.virtuososdk.interfaces.IVirtuosoSubscriptionsCallback");
		}
		
		public static IVirtuosoSubscriptionsCallback asInterface(IBinder binder)
		{
			if(binder == null)
				return null;
			IInterface descriptor = binder.queryLocalInterface("com.briridor.virtuososdk.interfaces.IVirtuosoSubscriptionsCallback");
			if((descriptor != null) && (descriptor instanceof IVirtuosoSubscriptionsCallback))
				return (IVirtuosoSubscriptionsCallback) descriptor;
			return new SubscriptionsCallbackProxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String descriptor = "com.briridor.virtuososdk.interfaces.IVirtuosoSubscriptionsCallback";
			boolean returnValue = true;
			
			switch(code)
			{
				case INTERFACE_TRANSACTION:
					// Only the descriptor query is handled here; any other code goes to
					// Binder.onTransact, so an added callback method needs both a case here and a
					// matching proxy method.
					reply.writeString(descriptor);
					break;
				default:
					returnValue = super.onTransact(code, data, reply, flags);
			}
			
			return returnValue;
		}
	
		private static class SubscriptionsCallbackProxy implements IVirtuosoSubscriptionsCallback
		{
			private IBinder binder;
			
			SubscriptionsCallbackProxy(IBinder binder)
			{
				super();
				this.binder = binder;
			}
			
			@Override
			public IBinder asBinder()
			{
				return this.binder;
			}
		}
	}
}
