/*
 * Declares a binder interface whose abstract stub registers a fixed descriptor and answers only
 * the interface-descriptor query itself, passing every other transaction code to Binder.
 */
package com.vivo.contentcatcher.capture;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeathListener extends IInterface {
    public static abstract class DeathListenerStub extends Binder implements DeathListener {

        public DeathListenerStub() {
            // Attaching the descriptor lets same-process callers get this object back from
            // queryLocalInterface.
            this.attachInterface(this, "com.vivo.contentcatcher.remote.base.stub.IDeathListener");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Replies with the descriptor so the caller can confirm which interface it
                // reached.
                reply.writeString("com.vivo.contentcatcher.remote.base.stub.IDeathListener");
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }


    }

}
