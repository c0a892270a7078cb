/*
 * Pulls the "IParseProcessResult" binder out of a Bundle and hands the remote side a new
 * DeathListenerStub as its callback; a failed remote call is only logged.
 */
package com.vivo.contentcatcher.capture;

import android.os.Bundle;
import android.os.RemoteException;

public class DeathRegister {
    public static void registerDeathListener(Bundle bundle) {
        IParseProcessResult result = IParseProcessResult.ParseProcessResultStub.asInterface(bundle.getBinder("IParseProcessResult"));
        // When the wrapped binder comes back null, registration is skipped without any log line.
        if (result != null) {
            try {
                result.setCallback(new DeathListener.DeathListenerStub() {
                });
            } catch (RemoteException remoteException) {
                LogUtils.debug("DeathRegister", "[registerToCaller] RemoteException=" + remoteException);
            }
        }
    }
}
