/*
 * Declares a Binder callback type with no methods of its own, so the only remote traffic it
 * handles is the descriptor query. asInterface returns the same-process Stub when
 * queryLocalInterface finds one and otherwise wraps the IBinder in BackplaneCallbackProxy, whose
 * only behaviour is returning that binder from asBinder.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtuosoBackplaneCallback extends IInterface
{
	abstract public static class Stub extends Binder implements IVirtuosoBackplaneCallback
	{
		public Stub()
		{
			attachInterface(this, "com.briridor.virtuososdk.interfaces.IVirtuosoBackplaneCallback");
		}
		
		public static IVirtuosoBackplaneCallback asInterface(IBinder binder)
		{
			if(binder == null)
				return null;
			IInterface descriptor = binder.queryLocalInterface("com.briridor.virtuososdk.interfaces.IVirtuosoBackplaneCallback");
			if((descriptor != null) && (descriptor instanceof IVirtuosoBackplaneCallback))
				return (IVirtuosoBackplaneCallback) descriptor;
			return new BackplaneCallbackProxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String descriptor = "com.briridor.virtuososdk.interfaces.IVirtuosoBackplaneCallback";
			boolean returnValue = true;
			
			switch(code)
			{
				// This code replies with the descriptor string and skips enforceInterface; every
				// other code, including unknown ones, falls through to Binder.onTransact, which
				// decides the return value.
				case 1598968902:
					reply.writeString(descriptor);
					break;
				default:
					returnValue = super.onTransact(code, data, reply, flags);
			}
			
			return returnValue;
		}
		
		private static class BackplaneCallbackProxy implements IVirtuosoBackplaneCallback
		{
			private IBinder binder;
			
			BackplaneCallbackProxy(IBinder binder)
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
