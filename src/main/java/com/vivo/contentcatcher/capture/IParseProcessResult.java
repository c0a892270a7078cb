/*
 * Defines the two-call binder contract that carries grab results back to the requester, with a
 * Binder stub for the receiving side and a Proxy for the sending side. A holder of a raw IBinder
 * goes through asInterface. Proxy methods write the arguments into a Parcel in a fixed order and
 * transact, and the stub's onTransact reads them back in that same order before calling the
 * implementation. Both sides must agree on DESCRIPTOR and the two transaction codes, because
 * enforceInterface rejects parcels written under another token.
 */
package com.vivo.contentcatcher.capture;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Result binder handed in by the caller under the request key "IParseProcessResult", laid out like
 * AIDL-generated code. Grabs answer through onProcessResult(kind, 0 success / -1 failure, bundle,
 * token).
 */
public interface IParseProcessResult extends IInterface {

    String DESCRIPTOR = "com.vivo.contentcatcher.remote.base.stub.IParseProcessResult";

    /**
     * Result kinds, the first argument of onProcessResult.
     */
    int KIND_NODE = 1;
    int KIND_JS = 2;
    int KIND_IMAGE = 3;
    int KIND_TEXT = 4;
    int KIND_EDITOR = 5;
    int KIND_CATCH_EVENT = 6;
    int KIND_ERROR = 7;

    void onProcessResult(int kind, int code, Bundle bundle, int token) throws RemoteException;

    void setCallback(DeathListener listener) throws RemoteException;

    public static abstract class ParseProcessResultStub extends Binder implements IParseProcessResult {
        /**
         * Transaction codes are positional: onProcessResult is the first call code and setCallback
         * the next. Proxy and stub must share these values, or a call lands on the wrong case.
         */
        static final int TRANSACTION_onProcessResult = FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_setCallback = FIRST_CALL_TRANSACTION + 1;

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in the
         * same process finds it and asInterface skips the proxy.
         */
        public ParseProcessResultStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A stub in this process is returned as is; a remote binder gets a proxy. Null gives null.
         */
        public static IParseProcessResult asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IParseProcessResult) {
                return (IParseProcessResult) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code other than the three handled here goes to Binder's default handling, which
            // covers the framework's own transactions.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Reads kind, status, the bundle flag with its bundle, then token, in exactly the
                // order Proxy.onProcessResult writes them. The token is read inside the call's
                // argument list, after the bundle.
                case TRANSACTION_onProcessResult: {
                    data.enforceInterface(DESCRIPTOR);
                    int kind = data.readInt();
                    int status = data.readInt();
                    // A 0 flag means a null bundle was sent.
                    Bundle bundle = 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null;
                    onProcessResult(kind, status, bundle, data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A listener that lives in this process is used directly. A remote binder is
                    // wrapped in an anonymous DeathListener whose asBinder returns that binder,
                    // and a null binder passes null to setCallback.
                    IBinder binder = data.readStrongBinder();
                    IInterface local = binder == null ? null : binder.queryLocalInterface(
                            "com.vivo.contentcatcher.remote.base.stub.IDeathListener");
                    setCallback(local instanceof DeathListener ? (DeathListener) local
                            : (binder == null ? null : new DeathListener() {
                                @Override
                                public IBinder asBinder() {
                                    return binder;
                                }
                            }));
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side: each call is a synchronous transact with flags 0, so the caller blocks
         * until the receiver's onTransact returns.
         */
        private static class Proxy implements IParseProcessResult {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onProcessResult(int kind, int code, Bundle bundle, int token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(kind);
                    data.writeInt(code);
                    // A leading 1 or 0 tells the receiver whether a Bundle follows, so a null
                    // bundle arrives as null.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(token);
                    remote.transact(TRANSACTION_onProcessResult, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    // Parcels come from a pool, so both are recycled even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCallback(DeathListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the listener's binder crosses the process boundary; a null listener
                    // sends a null binder.
                    data.writeStrongBinder(listener == null ? null : listener.asBinder());
                    remote.transact(TRANSACTION_setCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
