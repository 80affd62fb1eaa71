/*
 * Lets one process ask a service object in another for a server string over Binder. The serving
 * side subclasses Stub and implements getServer, and its onTransact answers transaction 1 by
 * calling that method and writing the string back. Callers use asInterface, which returns the
 * same-process Stub itself or a ClientHttpServiceProxy that packs the call into a Parcel and sends
 * it through the IBinder. The descriptor string must be identical in the constructor, asInterface,
 * onTransact and the proxy, because it is both the local lookup key and the interface token
 * checked on each call.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IClientHTTPService extends IInterface
{
	abstract public static class Stub extends Binder implements IClientHTTPService
	{
		public Stub()
		{
			attachInterface(this, "com.briridor.virtuososdk.interfaces.IClientHTTPService");
		}
		
		public static IClientHTTPService asInterface(IBinder binder)
		{
			if(binder == null)
				return null;
			IInterface descriptor = binder.queryLocalInterface("com.briridor.virtuososdk.interfaces.IClientHTTPService");
			if((descriptor != null) && (descriptor instanceof IClientHTTPService))
				return (IClientHTTPService) descriptor;
			// No local object implementing this interface was found, so calls go through the proxy
			// and are parceled across the binder.
			return new ClientHttpServiceProxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String descriptor = "com.briridor.virtuososdk.interfaces.IClientHTTPService";
			boolean returnValue = true;
			
			switch(code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(descriptor);
					break;
				case 1:
					data.enforceInterface(descriptor);
					String server = this.getServer();
					reply.writeNoException();
					reply.writeString(server);
					break;
				default:
					returnValue = super.onTransact(code, data, reply, flags);
			}
			
			return returnValue;
		}
		
		private static class ClientHttpServiceProxy implements IClientHTTPService
		{
			private IBinder binder;
			
			ClientHttpServiceProxy(IBinder binder)
			{
				super();
				this.binder = binder;
			}
			
			@Override
			public IBinder asBinder()
			{
				return this.binder;
			}
			
			@Override
			public String getServer() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IClientHTTPService");
					binder.transact(1, data, reply, 0);
					// readException must come before readString: it consumes the status written by
					// writeNoException and rethrows a remote exception instead of reading it as
					// the result.
					reply.readException();
					String result = reply.readString();
					return result;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
	
	public String getServer() throws RemoteException;
}
