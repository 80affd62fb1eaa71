/*
 * Carries segment-completion notices across processes to a Stub subclass that implements
 * segmentCompleteMin and segmentComplete. Each proxy method writes the interface token and its
 * arguments into a pooled Parcel, sends it synchronously under a fixed code, 1 or 2, and recycles
 * both Parcels. The Stub's onTransact checks the token, reads the arguments back in the same order
 * and calls the matching method. The argument order and the codes on both sides must stay in step,
 * since a Parcel holds no field names.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.briridor.virtuososdk.client.IIdentifier;

public interface IVirtuosoDownloadQueueCallback extends IInterface
{
	abstract public static class Stub extends Binder implements IVirtuosoDownloadQueueCallback
	{
		public Stub()
		{
			attachInterface(this, "com.briridor.virtuososdk.interfaces.IVirtuosoDownloadQueueCallback");
		}
		
		public static IVirtuosoDownloadQueueCallback asInterface(IBinder binder)
		{
			if(binder == null)
				return null;
			IInterface descriptor = binder.queryLocalInterface("com.briridor.virtuososdk.interfaces.IVirtuosoDownloadQueueCallback");
			if((descriptor != null) && (descriptor instanceof IVirtuosoDownloadQueueCallback))
				return (IVirtuosoDownloadQueueCallback) descriptor;
			return new DownloadQueueCallbackProxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String descriptor = "com.briridor.virtuososdk.interfaces.IVirtuosoDownloadQueueCallback";
			boolean returnValue = true;
			
			switch(code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(descriptor);
					break;
				case 1:
					data.enforceInterface(descriptor);
					// Reads must mirror segmentCompleteMin's writes: string, int, double, double,
					// int; swapping the two doubles on one side would silently exchange timeFrom
					// and timeTo.
					String deviceID = data.readString();
					int surrogateID = data.readInt();
					double timeFrom = data.readDouble();
					double timeTo = data.readDouble();
					int remainingQueueSize = data.readInt();
					this.segmentCompleteMin(deviceID, surrogateID, timeFrom, timeTo, remainingQueueSize);
					reply.writeNoException();
					break;
				case 2:
					data.enforceInterface(descriptor);
					IIdentifier identifier = null;
					// A zero flag means the caller passed null, so identifier stays null and no
					// object is read from the Parcel.
					if(data.readInt() != 0)
						identifier = (IIdentifier) IIdentifier.CREATOR.createFromParcel(data);
					this.segmentComplete(identifier);
					reply.writeNoException();
					break;
				default:
					returnValue = super.onTransact(code, data, reply, flags);
			}
			
			return returnValue;
		}
		
		private static class DownloadQueueCallbackProxy implements IVirtuosoDownloadQueueCallback
		{
			private IBinder binder;
			
			DownloadQueueCallbackProxy(IBinder binder)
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
			public void segmentCompleteMin(String deviceID, int surrogateID, double timeFrom, double timeTo, int remainingQueueSize) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoDownloadQueueCallback");
					data.writeString(deviceID);
					data.writeInt(surrogateID);
					data.writeDouble(timeFrom);
					data.writeDouble(timeTo);
					data.writeInt(remainingQueueSize);
					// Flags 0 makes the call two-way: transact blocks until the Stub has run and
					// written its reply.
					binder.transact(1, data, reply, 0);
					reply.readException();
				}
				finally
				{
					// Recycling in finally returns both Parcels to the pool even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void segmentComplete(IIdentifier segmentId) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoDownloadQueueCallback");
					// The leading int marks presence: 1 followed by the identifier's parcel form,
					// or 0 alone for null, matching the check in onTransact.
					if(segmentId != null)
					{
						data.writeInt(1);
						((Parcelable) segmentId).writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					binder.transact(2, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
	
	void segmentCompleteMin(String deviceID, int surrogateID, double timeFrom, double timeTo, int remainingQueueSize) throws RemoteException;
	void segmentComplete(IIdentifier segmentId) throws RemoteException;
}
