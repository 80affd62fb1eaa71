/*
 * Exposes a download service's throughput figures, its state, pause and resume, and test-settings
 * controls to other processes through Binder. The serving side subclasses Stub and implements the
 * eight methods; callers get an IVirtuosoService from asInterface, which returns that Stub
 * in-process or a VirtuosoServiceProxy otherwise. Every proxy method follows one pattern: obtain
 * two Parcels, write the interface token and any argument, transact under its own code from 1 to
 * 8, call readException, read any result, and recycle both Parcels in finally. onTransact undoes
 * that pattern per code, so a code, argument or result type changed on one side must be changed on
 * the other.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVirtuosoService extends IInterface
{
	abstract public static class Stub extends Binder implements IVirtuosoService
	{
		public Stub()
		{
			attachInterface(this, "com.briridor.virtuososdk.interfaces.IVirtuosoService");
		}
	
		public static IVirtuosoService asInterface(IBinder binder)
		{
			if(binder == null)
				return null;
			IInterface descriptor = binder.queryLocalInterface("com.briridor.virtuososdk.interfaces.IVirtuosoService");
			if((descriptor != null) && (descriptor instanceof IVirtuosoService))
				return (IVirtuosoService) descriptor;
			// Reached when no local object implements this interface, so each call goes through
			// transact on the given binder.
			return new VirtuosoServiceProxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			String descriptor = "com.briridor.virtuososdk.interfaces.IVirtuosoService";
			boolean returnValue = true;
			
			switch(code)
			{
				// Answers the descriptor query by writing the descriptor; unlike the numbered
				// codes it does not call enforceInterface.
				case INTERFACE_TRANSACTION:
					reply.writeString(descriptor);
					break;
				case 1:
					// enforceInterface checks the token written by writeInterfaceToken and throws
					// if another interface's token arrives, before any method runs.
					data.enforceInterface(descriptor);
					double currentThroughput = this.getCurrentThroughput();
					// The no-exception header goes before the payload because the proxy calls
					// readException and only then reads the value.
					reply.writeNoException();
					reply.writeDouble(currentThroughput);
					break;
				case 2:
					data.enforceInterface(descriptor);
					double overallThroughput = this.getOverallThroughput();
					reply.writeNoException();
					reply.writeDouble(overallThroughput);
					break;
				case 3:
					data.enforceInterface(descriptor);
					double windowedThroughput = this.getWindowedThroughput();
					reply.writeNoException();
					reply.writeDouble(windowedThroughput);
					break;
				case 4:
					data.enforceInterface(descriptor);
					int state = this.state();
					reply.writeNoException();
					reply.writeInt(state);
					break;
				case 5:
					data.enforceInterface(descriptor);
					// pauseDownloads and resumeDownloads send no payload; the reply holds only the
					// no-exception header, which the proxy still reads so that failures reach the
					// caller.
					this.pauseDownloads();
					reply.writeNoException();
					break;
				case 6:
					data.enforceInterface(descriptor);
					this.resumeDownloads();
					reply.writeNoException();
					break;
				case 7:
					data.enforceInterface(descriptor);
					Bundle values = null;
					// A zero flag means the proxy was given null, so setTestSettings receives null
					// rather than an empty Bundle.
					if(data.readInt() != 0)
						values = Bundle.CREATOR.createFromParcel(data);
					this.setTestSettings(values);
					reply.writeNoException();
					break;
				case 8:
					data.enforceInterface(descriptor);
					this.resetTestSettings();
					reply.writeNoException();
					break;
				default:
					// Unknown codes go to Binder.onTransact, whose result becomes the return
					// value.
					returnValue = super.onTransact(code, data, reply, flags);
			}
			
			return returnValue;
		}
		
		private static class VirtuosoServiceProxy implements IVirtuosoService
		{
			private IBinder binder;
			
			VirtuosoServiceProxy(IBinder binder)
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
			public double getCurrentThroughput() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					// Code 1 must stay paired with the getCurrentThroughput case in onTransact;
					// codes 2 and 3 pair the same way for the other throughput getters.
					binder.transact(1, data, reply, 0);
					// readException must run first: it consumes the header and rethrows a remote
					// failure instead of letting readDouble read it as data.
					reply.readException();
					double returnPayload = reply.readDouble();
					return returnPayload;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public double getOverallThroughput() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					binder.transact(2, data, reply, 0);
					reply.readException();
					double returnPayload = reply.readDouble();
					return returnPayload;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public double getWindowedThroughput() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					binder.transact(3, data, reply, 0);
					reply.readException();
					double returnPayload = reply.readDouble();
					return returnPayload;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public int state() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					binder.transact(4, data, reply, 0);
					reply.readException();
					int state = reply.readInt();
					return state;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void pauseDownloads() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					// Two-way transact (flags 0) makes pauseDownloads block until the service has
					// handled the request.
					binder.transact(5, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void resumeDownloads() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					binder.transact(6, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void setTestSettings(Bundle bundle) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					// Writes a presence flag ahead of the Bundle so the Stub can tell null from a
					// Bundle: null sends only int 0, a Bundle sends 1 and then its contents.
					if(bundle != null)
					{
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}
					binder.transact(7, data, reply, 0);
					reply.readException();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
			
			@Override
			public void resetTestSettings() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("com.briridor.virtuososdk.interfaces.IVirtuosoService");
					binder.transact(8, data, reply, 0);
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
	
	public double getCurrentThroughput() throws RemoteException;
	public double getOverallThroughput() throws RemoteException;
	public double getWindowedThroughput() throws RemoteException;
	public int state() throws RemoteException;
	public void pauseDownloads() throws RemoteException;
	public void resumeDownloads() throws RemoteException;
	/**
	 * The Bundle may be null; it crosses the Binder boundary in the flag-prefixed form the proxy
	 * writes.
	 */
	public void setTestSettings(Bundle settings) throws RemoteException;
	public void resetTestSettings() throws RemoteException;
}
