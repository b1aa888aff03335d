/*
 * Stand-in for the face app's detection service (com.dorvovan.face /
 * com.dorvovan.face.core.service.FaceDetectService) that the SDK's FaceDeviceImpl binds. It keeps
 * the model parameters, whether the model is initialised, the detect listener, and the detection
 * results a run queues (queueResult), which it delivers to the listener once one is set.
 */
package com.dorvovan.face.core.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.face.entity.ResultInfo;
import com.dorvovan.face.ipc.DetectCallback;
import com.dorvovan.face.ipc.FaceController;
import com.dorvovan.face.ipc.OnDetectListener;

import java.util.ArrayDeque;

public class FaceDetectService extends FaceController.FaceControllerStub {

    private final ArrayDeque<Object[]> results = new ArrayDeque<>();
    private final String version;
    private Bundle model;
    private boolean initialised;
    private OnDetectListener listener;

    public FaceDetectService(String version) {
        this.version = version;
        attachInterface(this, "com.dorvovan.face.FaceController");
    }

    /** A detection result the service reports to the next (or current) listener. */
    public synchronized void queueResult(int status, ResultInfo info) {
        results.add(new Object[]{status, info});
    }

    public synchronized Bundle model() {
        return model;
    }

    public synchronized boolean initialised() {
        return initialised;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized int startDetect(Bundle bundle, DetectCallback callback) throws RemoteException {
        if (bundle == null || bundle.isEmpty()) {
            if (callback != null) {
                callback.onInitResult(-2);
            }
            return -2;
        }
        model = bundle;
        initialised = true;
        if (callback != null) {
            callback.onInitResult(0);
        }
        return 0;
    }

    @Override
    public synchronized int setDetectListener(OnDetectListener l) throws RemoteException {
        if (!initialised) {
            return -4;
        }
        listener = l;
        while (!results.isEmpty() && listener != null) {
            Object[] r = results.poll();
            listener.onDetect((Integer) r[0], (ResultInfo) r[1]);
        }
        return 0;
    }

    @Override
    public synchronized void release() {
        initialised = false;
        listener = null;
        results.clear();
    }

    @Override
    public String getVersion() {
        return version;
    }
}
