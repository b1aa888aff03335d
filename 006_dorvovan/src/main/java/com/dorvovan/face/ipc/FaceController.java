/*
 * Defines a Binder interface for a face detection service, together with both ends of its
 * marshalling. A client gets an implementation from asInterface, which returns either a local
 * object or a proxy around a remote binder. Each proxy call writes the descriptor token and its
 * arguments into a parcel and transacts with a numeric code. The stub's onTransact reads them back
 * in the same order, calls the abstract method and writes the result. Codes 1 to 4 map to
 * startDetect, setDetectListener, release and getVersion, and must agree on both sides.
 */
package com.dorvovan.face.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface FaceController extends IInterface {

    /**
     * Returns an int chosen by the implementation. Both the bundle and the callback may be null,
     * because the proxy encodes an absent value explicitly instead of failing.
     */
    int startDetect(Bundle bundle, DetectCallback detectCallback) throws RemoteException;

    int setDetectListener(OnDetectListener onDetectListener) throws RemoteException;

    void release() throws RemoteException;

    String getVersion() throws RemoteException;



    /**
     * Receiving side of the interface. Concrete services extend it and implement the four methods
     * plus asBinder, which this abstract class leaves undefined.
     */
    abstract class FaceControllerStub extends Binder implements FaceController {

        /**
         * A null binder yields null. If queryLocalInterface finds an object registered under the
         * descriptor that implements FaceController, calls go to it directly without parceling.
         * Otherwise every call is marshalled through a new FaceControllerProxy.
         */
        public static FaceController asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface("com.dorvovan.face.FaceController");
            if (iInterface != null && iInterface instanceof FaceController) {
                FaceController faceController = (FaceController) iInterface;
                return faceController;
            } else {
                FaceControllerStub.FaceControllerProxy faceControllerProxy = new FaceControllerStub.FaceControllerProxy(binder);
                return faceControllerProxy;
            }
        }

        @Override
        public boolean onTransact(int i, android.os.Parcel parcel, android.os.Parcel parcel1, int i1)  throws RemoteException{
            Bundle bundle;
            DetectCallback detectCallback;
            OnDetectListener onDetectListener;
            int j;
            switch (i) {
                case 1 : {
                    parcel.enforceInterface("com.dorvovan.face.FaceController");
                    // A leading int says whether a Bundle follows. A 0 means the caller passed
                    // null, and nothing more was written for it.
                    if (0 != parcel.readInt()) {
                        bundle = (Bundle) android.os.Bundle.CREATOR.createFromParcel(parcel);
                    } else {
                        bundle = null;
                    }
                    // The callback arrives as a raw binder and is wrapped by
                    // DetectCallbackStub.asInterface, so a null binder becomes a null callback.
                    detectCallback = DetectCallback.DetectCallbackStub.asInterface(parcel.readStrongBinder());
                    j = startDetect(bundle, detectCallback);
                    // writeNoException must come before the result, because the proxy calls
                    // readException before readInt. Swapping them would misread the reply.
                    parcel1.writeNoException();
                    parcel1.writeInt(j);
                    return true;
                }
                case 2 : {
                    parcel.enforceInterface("com.dorvovan.face.FaceController");
                    onDetectListener = OnDetectListener.OnDetectListenerStub.asInterface(parcel.readStrongBinder());
                    j = setDetectListener(onDetectListener);
                    parcel1.writeNoException();
                    parcel1.writeInt(j);
                    return true;
                }
                case 3: {
                    parcel.enforceInterface("com.dorvovan.face.FaceController");
                    // release returns nothing, so the reply carries only the no-exception marker.
                    release();
                    parcel1.writeNoException();
                    return true;
                }
                case 4: {
                    parcel.enforceInterface("com.dorvovan.face.FaceController");
                    String s = getVersion();
                    parcel1.writeNoException();
                    parcel1.writeString(s);
                    return true;
                }
                // Answers the framework's descriptor query with the same string the proxies write
                // as their token.
                case IBinder.INTERFACE_TRANSACTION: {
                    parcel1.writeString("com.dorvovan.face.FaceController");
                    return true;
                }
                default : {
                    // Codes not handled here go to Binder.onTransact, which handles the
                    // framework's own codes and reports false for the rest.
                    return super.onTransact(i, parcel, parcel1, i1);
                }
            }
        }

        /**
         * Client-side implementation that holds only the remote binder, so each call is
         * independent of the others.
         */
        private static class FaceControllerProxy implements FaceController {

            private IBinder remote;
            FaceControllerProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int startDetect(Bundle bundle, DetectCallback detectCallback) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they go back
                // even when transact or readException throws.
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                int i;
                try {
                    parcel.writeInterfaceToken("com.dorvovan.face.FaceController");
                    // Mirrors the stub's read: writes 1 and then the bundle, or a lone 0 for null.
                    if (bundle != null) {
                        parcel.writeInt(1);
                        bundle.writeToParcel(parcel, 0);
                    } else {
                        parcel.writeInt(0);
                    }
                    IBinder iBinder;
                    if (detectCallback != null) {
                        iBinder = detectCallback.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel.writeStrongBinder(iBinder);
                    // Flags 0 make this a blocking two-way call, so the reply parcel is filled by
                    // the time transact returns.
                    remote.transact(1, parcel, parcel1, 0);
                    // Rethrows any exception the service side recorded in the reply, before the
                    // result int is read.
                    parcel1.readException();
                    i = parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return i;
            }

            @Override
            public int setDetectListener(OnDetectListener onDetectListener) throws RemoteException {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                int i;
                try {
                    parcel.writeInterfaceToken("com.dorvovan.face.FaceController");
                    IBinder iBinder;
                    if (onDetectListener != null) {
                        iBinder = onDetectListener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    parcel.writeStrongBinder(iBinder);
                    // Code 2 must match the setDetectListener branch of onTransact.
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                    i = parcel1.readInt();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return i;
            }

            @Override
            public void release() throws RemoteException {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dorvovan.face.FaceController");
                    remote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public String getVersion() throws RemoteException {
                String s;
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.dorvovan.face.FaceController");
                    // The string read back is null when the service returned null.
                    remote.transact(4, parcel, parcel1, 0);
                    parcel1.readException();
                    s = parcel1.readString();
                } finally {
                    parcel1.recycle();
                    parcel.recycle();
                }
                return s;
            }
        }

    }

}
