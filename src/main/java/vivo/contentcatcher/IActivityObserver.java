/*
 * Defines a Binder interface through which one side reports that an activity, identified by
 * process id, uid and component, was resumed or paused. Stub is the receiving end: it reads each
 * transaction's arguments from the Parcel and calls the matching abstract method. asInterface
 * gives callers either the local Stub or an ActivityObserverProxy, which writes the same arguments
 * in the same order and sends them over the IBinder. Both ends must agree on the transaction codes
 * and the field order. Default implements both calls as no-ops.
 */
package vivo.contentcatcher;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IActivityObserver extends IInterface {

    String DESCRIPTOR = "vivo.contentcatcher.IActivityObserver";

    /**
     * @param pid     the process id which the activity is running in.
     * @param uid     the uid which the activity is running with.
     * @param cn      the activity component.
     */
    public void activityPaused(int pid, int uid, ComponentName cn) throws RemoteException;

    /**
     * @param pid     the process id which the activity is running in.
     * @param uid     the uid which the activity is running with.
     * @param cn      the activity component.
     */
    public void activityResumed(int pid, int uid, ComponentName cn) throws RemoteException;

    public static abstract class Stub extends Binder implements IActivityObserver {
        /**
         * Resumed is the first call code and paused the next. The proxy sends and the stub
         * dispatches by these numbers, not by name, so swapping them would route each event to the
         * other method.
         */
        static final int TRANSACTION_activityResumed = FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_activityPaused = FIRST_CALL_TRANSACTION + 1;

        /**
         * Cast an IBinder object into a vivo.contentcatcher.IActivityObserver interface,
         * generating a proxy if needed.
         *
         * @param obj An IBinder of IActivityObserver.
         * @return vivo.contentcatcher.IActivityObserver represented by <var>obj</var>.
         */
        public static IActivityObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder whose Stub lives in this process returns that Stub, so calls go straight to
            // the object with no parcelling. Any other binder gets wrapped in a proxy.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iface != null) && (iface instanceof IActivityObserver)) {
                return (IActivityObserver) iface;
            }
            return new ActivityObserverProxy(obj);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface can find it for
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the standard interface query with the descriptor so the calling side
                    // can confirm which interface it reached.
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_activityResumed: {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR. The reads
                    // below follow the order the proxy writes: pid, uid, then a 0/1 flag, then the
                    // component only when the flag is non-zero.
                    data.enforceInterface(DESCRIPTOR);
                    int pid = data.readInt();
                    int uid = data.readInt();
                    ComponentName cn = null;
                    // A flag of 0 means the sender passed a null component, so cn stays null for
                    // the callee.
                    if (0 != data.readInt()) {
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    }
                    activityResumed(pid, uid, cn);
                    // Marks the reply as carrying no exception. The proxy's readException consumes
                    // this marker.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_activityPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    int pid = data.readInt();
                    int uid = data.readInt();
                    ComponentName cn = null;
                    if (0 != data.readInt()) {
                        cn = ComponentName.CREATOR.createFromParcel(data);
                    }
                    activityPaused(pid, uid, cn);
                    reply.writeNoException();
                    return true;
                }

                default:
                    break;
            }
            // Codes not handled above go to Binder's default handling, which reports them as not
            // handled.
            return super.onTransact(code, data, reply, flags);
        }

        private static class ActivityObserverProxy implements IActivityObserver {
            private IBinder remote;

            ActivityObserverProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void activityPaused(int pid, int uid, ComponentName cn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    data.writeInt(uid);
                    // The leading 1 or 0 lets the stub tell a present component from null. For
                    // example, a null cn writes only pid, uid and 0.
                    if (null != cn) {
                        data.writeInt(1);
                        cn.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean runSuper = remote.transact(Stub.TRANSACTION_activityPaused, data, reply, 0);
                    // If transact returns false and a default implementation is set, the call is
                    // made on that local object instead. Otherwise any exception the remote side
                    // wrote into the reply is rethrown here.
                    if (runSuper || (null == IActivityObserver.Stub.getDefaultImpl())) {
                        reply.readException();
                    } else {
                        IActivityObserver.Stub.getDefaultImpl().activityPaused(pid, uid, cn);
                    }
                } finally {
                    // Both parcels go back to the pool whether the call succeeds or throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void activityResumed(int pid, int uid, ComponentName cn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pid);
                    data.writeInt(uid);
                    if (null != cn) {
                        data.writeInt(1);
                        cn.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean runSuper = remote.transact(Stub.TRANSACTION_activityResumed, data, reply, 0);
                    if (runSuper || (null == IActivityObserver.Stub.getDefaultImpl())) {
                        reply.readException();
                    } else {
                        IActivityObserver.Stub.getDefaultImpl().activityResumed(pid, uid, cn);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by every proxy of this interface in the process, and set only through
             * setDefaultImpl.
             */
            public static IActivityObserver defaultImpl;
        }

        /**
         * Passing null returns false and leaves nothing set, so a later non-null call still
         * succeeds. Once an impl is stored, any further call throws.
         */
        public static boolean setDefaultImpl(IActivityObserver impl) {
            if (ActivityObserverProxy.defaultImpl != null) {
                // Only one default implementation may be set per process.
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                ActivityObserverProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IActivityObserver getDefaultImpl() {
            return ActivityObserverProxy.defaultImpl;
        }
    }

    /**
     * Every method does nothing and asBinder returns null, so no Binder object stands behind it.
     */
    class Default implements IActivityObserver {
        @Override
        public void activityResumed(int pid,
                                    int uid,
                                    ComponentName cn) {
        }

        @Override
        public void activityPaused(int pid,
                                   int uid,
                                   ComponentName cn) {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
