/*
 * Defines a Binder IPC contract with one call that takes an identifier and returns one, either of
 * which may be null. The nested Stub is the service side. Its asInterface gives callers the local
 * object when the binder lives in the same process, and otherwise a Proxy that marshals each call
 * across the binder. Proxy writes the interface token, a presence flag and the parcelled argument,
 * then sends transaction code 1. It reads back an exception marker, a presence flag and the
 * result. Stub.onTransact reads and writes those same fields in the same order, so the two sides
 * must change together.
 */
package com.briridor.virtuososdk.subscriptions;

import com.briridor.virtuososdk.client.IIdentifier;

public interface ISubscriptionsService extends android.os.IInterface
{

    public static abstract class Stub extends android.os.Binder implements com.briridor.virtuososdk.subscriptions.ISubscriptionsService
    {
        /**
         * The proxy writes this token into every request and enforceInterface checks it, and
         * queryLocalInterface uses it as the lookup key, so all three must agree.
         */
        private static final java.lang.String DESCRIPTOR = "com.briridor.virtuososdk.subscriptions.ISubscriptionsService";
        /**
         * The proxy sends this code and onTransact switches on it, so both must keep the same
         * value.
         */
        static final int TRANSACTION_willQueueIdentifier = 1;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so asInterface in the same process gets it
            // back directly and calls skip parcelling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.briridor.virtuososdk.subscriptions.ISubscriptionsService asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a proxy wrapping nothing.
            if ((obj == null))
            {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process hit: calls go straight to the implementation with no parcel round trip.
            if (((iin != null) && (iin instanceof com.briridor.virtuososdk.subscriptions.ISubscriptionsService)))
            {
                return ((com.briridor.virtuososdk.subscriptions.ISubscriptionsService) iin);
            }
            // Remote binder: each asInterface call wraps it in a new Proxy.
            return new com.briridor.virtuososdk.subscriptions.ISubscriptionsService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch(code)
            {
                // The system's descriptor query is answered with the token so callers can check
                // which interface this binder serves.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_willQueueIdentifier:
                {
                    // Checks the token written by writeInterfaceToken and fails the call when it
                    // does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    com.briridor.virtuososdk.client.IIdentifier _arg0;
                    // The presence flag comes first: nonzero means a parcelled identifier follows,
                    // and 0 means the caller passed null.
                    if ((0 != data.readInt()))
                    {
                        _arg0 = (com.briridor.virtuososdk.client.IIdentifier) com.briridor.virtuososdk.client.IIdentifier.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg0 = null;
                    }
                    com.briridor.virtuososdk.client.IIdentifier _result = this.willQueueIdentifier(_arg0);
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException before it reads any payload.
                    reply.writeNoException();
                    if ((_result != null))
                    {
                        // Flag 1 followed by the object, or flag 0 alone for null, mirrors how the
                        // proxy encodes the argument.
                        reply.writeInt(1);
                        ((android.os.Parcelable) _result).writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.briridor.virtuososdk.subscriptions.ISubscriptionsService
        {
            /**
             * Every call on this proxy is sent through this remote binder.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            @Override
            public com.briridor.virtuososdk.client.IIdentifier willQueueIdentifier(com.briridor.virtuososdk.client.IIdentifier identifier) throws android.os.RemoteException
            {
                // Both parcels come from the pool and go back in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                com.briridor.virtuososdk.client.IIdentifier _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((identifier != null))
                    {
                        _data.writeInt(1);
                        ((android.os.Parcelable) identifier).writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that blocks until the remote side has
                    // written the reply.
                    mRemote.transact(Stub.TRANSACTION_willQueueIdentifier, _data, _reply, 0);
                    // Rethrows here any exception the remote side wrote, before the result flag is
                    // read.
                    _reply.readException();
                    // Decodes the result with the same flag-then-object layout that onTransact
                    // writes.
                    if ((0 != _reply.readInt()))
                    {
                        _result = (com.briridor.virtuososdk.client.IIdentifier) com.briridor.virtuososdk.client.IIdentifier.CREATOR.createFromParcel(_reply);
                    }
                    else
                    {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * May return null, and throws RemoteException when the call cannot be delivered across the
     * binder.
     */
    public  com.briridor.virtuososdk.client.IIdentifier willQueueIdentifier(IIdentifier identifier) throws android.os.RemoteException;
}
