/*
 * Stand-in for the binder interface of the NAUTIZ_X6P's device-control service, which the
 * device's system image provides. Only writeNode is called; a Stub is the service side, and
 * asInterface gives the Stub itself in the same process or a proxy that transacts with it.
 */
package com.techinfo.devicemanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceControlInterface extends IInterface {

    void writeNode(String path, String value) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceControlInterface {
        private static final String DESCRIPTOR = "com.techinfo.devicemanager.IDeviceControlInterface";
        private static final int TRANSACTION_writeNode = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceControlInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDeviceControlInterface) {
                return (IDeviceControlInterface) local;
            }
            return new IDeviceControlInterface() {
                @Override
                public void writeNode(String path, String value) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeString(path);
                        data.writeString(value);
                        binder.transact(TRANSACTION_writeNode, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public IBinder asBinder() {
                    return binder;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_writeNode) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            writeNode(data.readString(), data.readString());
            reply.writeNoException();
            return true;
        }
    }
}
