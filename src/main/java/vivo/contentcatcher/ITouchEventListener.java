/*
 * Defines a Binder interface that carries a touch event, a MotionEvent plus a Bundle of extra
 * information, to a listener. Stub unpacks the Bundle and then the MotionEvent from each incoming
 * parcel and calls onTouchEvent. asInterface hands out TouchEventListenerProxy for binders that
 * are not local, and it writes the two values in that same order, each preceded by a 0/1 presence
 * flag. Default ignores the event.
 */
package vivo.contentcatcher;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

public interface ITouchEventListener extends IInterface {

    String DESCRIPTOR = "vivo.contentcatcher.ITouchEventListener";

    /**
     * @param info extra information about the event.
     * @param event the event info.
     */
    void onTouchEvent(Bundle info, MotionEvent event) throws RemoteException;

    public static abstract class Stub extends Binder implements ITouchEventListener {
        /**
         * The only call code this interface uses. Proxy and stub must use the same value for the
         * event to be dispatched.
         */
        static final int TRANSACTION_onTouchEvent = FIRST_CALL_TRANSACTION;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, returns this Stub directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into a vivo.contentcatcher.ITouchEventListener interface,
         * generating a proxy if needed.
         *
         * @param obj An IBinder of ITouchEventListener.
         * @return vivo.contentcatcher.ITouchEventListener represented by <var>obj</var>.
         */
        public static ITouchEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local Stub is returned as is. Any other binder is wrapped so calls on it are
            // parcelled and sent.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof ITouchEventListener)) {
                return (ITouchEventListener) iface;
            }
            return new ITouchEventListener.Stub.TouchEventListenerProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onTouchEvent: {
                    // Rejects a mismatched interface token. The reads then follow the order the
                    // proxy writes: a flag and the Bundle, then a flag and the MotionEvent. Either
                    // value is null when its flag is 0.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle info = null;
                    if (0 != data.readInt()) {
                        info = Bundle.CREATOR.createFromParcel(data);
                    }
                    MotionEvent event = null;
                    if (0 != data.readInt()) {
                        event = MotionEvent.CREATOR.createFromParcel(data);
                    }
                    this.onTouchEvent(info, event);
                    // Marks the reply as carrying no exception, which the proxy's readException
                    // consumes.
                    reply.writeNoException();
                    return true;
                }

                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                default:
                    break;
            }
            // Any code other than the two above goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class TouchEventListenerProxy implements ITouchEventListener {
            private IBinder remote;

            TouchEventListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onTouchEvent(Bundle info, MotionEvent event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // For example, a null info with a real event writes 0, then 1 followed by the
                    // event's own fields.
                    if (null != info) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (null != event) {
                        data.writeInt(1);
                        event.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean runSuper = remote.transact(Stub.TRANSACTION_onTouchEvent, data, reply, 0);
                    // A false result from transact with a default implementation set sends the
                    // event to that local object. Otherwise any exception written by the
                    // listener's side is rethrown here.
                    if (runSuper || (null == ITouchEventListener.Stub.getDefaultImpl())) {
                        reply.readException();
                    } else {
                        ITouchEventListener.Stub.getDefaultImpl().onTouchEvent(info, event);
                    }
                } finally {
                    // Both parcels are recycled whether the transaction succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by every proxy of this interface in the process, and set only through
             * setDefaultImpl.
             */
            public static ITouchEventListener defaultImpl;
        }

        /**
         * A null impl returns false and stores nothing. Once an impl is stored, any further call
         * throws.
         */
        public static boolean setDefaultImpl(ITouchEventListener impl) {
            if (TouchEventListenerProxy.defaultImpl != null) {
                // Only one default implementation may be set per process.
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                TouchEventListenerProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ITouchEventListener getDefaultImpl() {
            return TouchEventListenerProxy.defaultImpl;
        }
    }

    /**
     * Ignores every event and has no Binder behind it, since asBinder returns null.
     */
    class Default implements ITouchEventListener {
        @Override
        public void onTouchEvent(Bundle info, MotionEvent event) {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
