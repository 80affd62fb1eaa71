/*
 * Defines a two-method callback, onSuccess and onFailure, each carrying a count and a message,
 * that can be invoked across processes through Android Binder. Stub is the receiving side:
 * onTransact unmarshals each incoming call by transaction code and dispatches it to the
 * implementing subclass. Proxy is the sending side: it writes the interface token, the int and the
 * string into a Parcel, then sends a one-way transact. asInterface chooses between the local
 * object and a new Proxy. A process-wide default implementation can be installed once to receive
 * calls whenever transact reports failure, and Default is a do-nothing implementation.
 */
package com.briridor.virtuososdk.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceRequestCallback extends IInterface {
    /**
     * Proxy writes this string as the interface token and Stub checks it with enforceInterface, so
     * both sides must use the identical value.
     */
    String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IServiceRequestCallback";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IServiceRequestCallback {

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub()
        {
            // Registering under the descriptor lets queryLocalInterface find this object, so
            // asInterface in the same process returns it without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IServiceRequestCallback interface,
         * generating a proxy if needed.
         */
        public static IServiceRequestCallback asInterface(IBinder obj)
        {
            // A null binder yields null rather than a Proxy.
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the object is returned directly, so calls run without any Parcel
            // marshalling.
            if (((iin!=null)&&(iin instanceof IServiceRequestCallback))) {
                return ((IServiceRequestCallback)iin);
            }
            // A new Proxy is created on each call for a remote binder; none is cached.
            return new Proxy(obj);
        }

        /**
         * The default can be installed only once. Passing null returns false and leaves it unset,
         * so a later non-null call can still succeed. Once it is set, any further call throws,
         * even with null.
         */
        public static boolean setDefaultImpl(IServiceRequestCallback impl) {
            if (Proxy.defaultImpl == null) {
                if (impl != null) {
                    Proxy.defaultImpl = impl;
                    return true;
                }
            } else {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            return false;
        }


        public static IServiceRequestCallback getDefaultImpl() {
            return Stub.Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Code FIRST_CALL_TRANSACTION + 0 maps to onSuccess and + 1 to onFailure; Proxy sends
            // the same codes, so the two must stay in step.
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the Binder framework's descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case FIRST_CALL_TRANSACTION + 0:
                {
                    // Fields are read as int then string, mirroring the Proxy's write order;
                    // reading them in another order would misparse the Parcel.
                    data.enforceInterface(DESCRIPTOR);
                    int _countSuccessful = data.readInt();
                    String _errorMessage = data.readString();
                    this.onSuccess(_countSuccessful, _errorMessage);
                    // Nothing is written to reply because the sender transacts one-way and passes
                    // no reply Parcel.
                    return true;
                }
                case FIRST_CALL_TRANSACTION + 1:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _countFailed = data.readInt();
                    String _errorMessage = data.readString();
                    this.onFailure(_countFailed, _errorMessage);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceRequestCallback
        {
            /**
             * Static, so a single default set through setDefaultImpl is shared by every Proxy in
             * the process.
             */
            public static IServiceRequestCallback defaultImpl;
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return binder;
            }

            @Override
            public void onSuccess(int countSuccessful, String errorMessage) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(countSuccessful);
                    _data.writeString(errorMessage);
                    // FLAG_ONEWAY with a null reply means the caller does not wait for the
                    // receiver to run. If transact returns false, the call is repeated locally on
                    // the installed default, when one exists.
                    boolean _status = binder.transact(IBinder.FIRST_CALL_TRANSACTION + 0, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onSuccess(countSuccessful, errorMessage);
                        }
                    }
                }
                finally {
                    // Recycled in finally so the Parcel goes back to the pool even if transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onFailure(int countFailed, String errorMessage) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(countFailed);
                    _data.writeString(errorMessage);
                    // Same sequence as onSuccess, using transaction code + 1 so Stub routes it to
                    // onFailure.
                    boolean _status = binder.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status) {
                        if (Stub.getDefaultImpl() != null) {
                            Stub.getDefaultImpl().onFailure(countFailed, errorMessage);
                        }
                    }
                }
                finally {
                    _data.recycle();
                }
            }
        }
    }
    /**
     * Notifies the requester that the command requested was completed successfully.
     * @param countSuccessful The number of operations successful.
     * @param errorMessage Additional information in the case of failure.
     * @throws RemoteException
     */
    void onSuccess(int countSuccessful, String errorMessage) throws RemoteException;

    /**
     * Notifies the requester that the command requested was completed with errors.
     * @param countFailed The number of operations failed that were requested.
     * @param errorMessage Additional information about the error.
     */
    void onFailure(int countFailed, String errorMessage) throws RemoteException;

    /**
     * A do-nothing implementation: both callbacks ignore their arguments.
     */
    class Default implements IServiceRequestCallback {
        @Override
        public void onSuccess(int countSuccessful, String errorMessage) throws RemoteException {

        }

        @Override
        public void onFailure(int countFailed, String errorMessage) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            // Returns a null binder, so this object has no Binder to hand across processes.
            return null;
        }
    }
}
