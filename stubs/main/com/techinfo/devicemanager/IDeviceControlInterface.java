/*
 * Stand-in for the binder interface of the NAUTIZ_X6P's device-control service, which the
 * device's system image provides. Only writeNode is called; a Stub is the service side, and
 * asInterface gives the Stub that a binder carries in this process.
 */
package com.techinfo.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceControlInterface extends IInterface {

    void writeNode(String path, String value) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceControlInterface {
        private static final String DESCRIPTOR = "com.techinfo.devicemanager.IDeviceControlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceControlInterface asInterface(IBinder binder) {
            return binder == null ? null : (IDeviceControlInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
