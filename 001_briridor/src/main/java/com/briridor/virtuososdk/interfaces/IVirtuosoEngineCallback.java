/*
 * Declares a Binder callback type with no methods of its own beyond the IInterface plumbing. A
 * Stub answers only the interface-descriptor query and passes any other code to Binder.
 * asInterface gives same-process callers that Stub directly and wraps a remote IBinder in
 * EngineCallbackProxy, which just hands the binder back from asBinder.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtuosoEngineCallback extends IInterface
{
	abstract public static class Stub extends Binder implements IVirtuosoEngineCallback
	{
		public Stub()
		{
			attachInterface(this, "com.briridor.virtuososdk.interfaces.IVirtuosoEngineCallback");
		}
		
		public static IVirtuosoEngineCallback asInterface(IBinder binder)
		{
			if(binder == null)
				return null;
			IInterface descriptor = binder.queryLocalInterface("com.briridor.virtuososdk.interfaces.IVirtuosoEngineCallback");
			// A match means the binder is a local Stub, so calls run directly without parceling.
			if((descriptor != null) && (descriptor instanceof IVirtuosoEngineCallback))
				return (IVirtuosoEngineCallback) descriptor;
			return new EngineCallbackProxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String descriptor = "com.briridor.virtuososdk.interfaces.IVirtuosoEngineCallback";
			boolean returnValue = true;
			
			switch(code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(descriptor);
					break;
				default:
					returnValue = super.onTransact(code, data, reply, flags);
			}
			
			return returnValue;
		}
		
		private static class EngineCallbackProxy implements IVirtuosoEngineCallback
		{
			private IBinder binder;
			
			EngineCallbackProxy(IBinder binder)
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
