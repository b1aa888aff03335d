/*
 * Defines the Binder callback through which a face detection service reports each detection
 * status, with an optional ResultInfo. The stub receives calls and invokes the abstract onDetect.
 * The proxy, built by asInterface around a remote binder, parcels the status, a presence flag and
 * the result, then transacts with code 1. The stub must read these in exactly the order the proxy
 * writes them.
 */
package com.dorvovan.face.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorvovan.face.entity.ResultInfo;

public interface OnDetectListener extends IInterface {
    void onDetect(int detectStatus, ResultInfo resultInfo) throws RemoteException;

    abstract class OnDetectListenerStub extends Binder implements OnDetectListener {
        /**
         * Registering this object under the descriptor lets queryLocalInterface find it. As a
         * result, asInterface on a binder in the same process returns this stub itself, and
         * onDetect runs without parceling.
         */
        public OnDetectListenerStub() {
            attachInterface(this, "com.dorvovan.face.OnDetectListener");
        }

        public static OnDetectListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.dorvovan.face.OnDetectListener");
            if (iInterface != null && iInterface instanceof OnDetectListener) {
                OnDetectListener onDetectListener = (OnDetectListener) iInterface;
                return onDetectListener;
            } else {
                OnDetectListenerStub.OnDetectListenerProxy onDetectListenerProxy = new OnDetectListenerStub.OnDetectListenerProxy(binder);
                return onDetectListenerProxy;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel parcel, android.os.Parcel reply, int flags) throws RemoteException  {
            ResultInfo resultInfo;
            int detectStatue;
            switch (code) {
                case 1:
                    parcel.enforceInterface("com.dorvovan.face.OnDetectListener");
                    // Reads the status int first, then the flag saying whether a ResultInfo
                    // follows, matching the proxy's write order.
                    detectStatue = parcel.readInt();
                    if (0 != parcel.readInt()) {
                        // The ResultInfo is rebuilt through its CREATOR from the bytes that follow
                        // the flag.
                        resultInfo = (ResultInfo) ResultInfo.CREATOR.createFromParcel(parcel);
                    } else {
                        resultInfo = null;
                    }
                    onDetect(detectStatue, resultInfo);
                    // Only the no-exception marker is written, since onDetect returns nothing.
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.dorvovan.face.OnDetectListener");
                    return true;
                }
                default : {
                    return super.onTransact(code, parcel, reply, flags);
                }
            }
        }

        private static class OnDetectListenerProxy implements OnDetectListener {
            private IBinder remote;

            OnDetectListenerProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDetect(int detectStatue, ResultInfo resultInfo) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dorvovan.face.OnDetectListener");
                    // For example, status 2 with a null result writes the token, then 2, then 0,
                    // and nothing more.
                    parcel.writeInt(detectStatue);
                    if (resultInfo != null) {
                        parcel.writeInt(1);
                        resultInfo.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    // Blocking call with flags 0. The following readException rethrows anything
                    // the listener side reported.
                    remote.transact(1, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
