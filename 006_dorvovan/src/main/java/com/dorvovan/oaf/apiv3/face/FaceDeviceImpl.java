/*
 * Wraps a face-detection service in a separate app behind the FaceDevice interface. initModel
 * binds to that service by explicit component and, once connected, asks it to load the model with
 * the stored parameters. The load result comes back through initCallback and reaches the caller's
 * listener. startFaceDetect works only after the connection has set faceService, and it forwards
 * each detection result to its listener. Service codes are translated by mapResultCode before
 * callers see them, and stopFaceDetect releases the service and unbinds.
 */
package com.dorvovan.oaf.apiv3.face;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.face.entity.ResultInfo;
import com.dorvovan.face.ipc.DetectCallback;
import com.dorvovan.face.ipc.FaceController;
import com.dorvovan.face.ipc.OnDetectListener;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.OnFaceDetectListener;

public class FaceDeviceImpl implements FaceDevice {

    /**
     * Holds the application context, so binding and unbinding use the same context whatever the
     * caller passed.
     */
    private Context appContext;
    /**
     * Saved by initModel for the start call made once the service connects.
     */
    private Bundle modelParams;
    private OnFaceDetectListener detectListener;

    /**
     * Set from the return of bindService and again on connection. stopFaceDetect unbinds only
     * while it is true.
     */
    private boolean bound;
    private FaceController faceService;

    public FaceDeviceImpl(Context context) {
        LogUtils.error("FaceDeviceImpl");
        this.appContext = context.getApplicationContext();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder server) {

            // If the service process dies, faceService is set to null so later calls return -1 or
            // null instead of calling a dead binder.
            IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    LogUtils.error("set mCameraDecode = null");
                    faceService = null;
                }
            };
            try {
                server.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            faceService = FaceController.FaceControllerStub.asInterface(server);
            LogUtils.info("------------ 人脸服务绑定成功 ------------");
            /**标记服务绑定*/
            bound = true;
            try {
                LogUtils.info("开始初始化模型");
                // The bind is asynchronous, so the model load for a first initModel call starts
                // here. Its result comes back through initCallback.
                int ret = faceService.startDetect(modelParams, initCallback);
                LogUtils.error("初始化模型：{}", ret);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (null != detectListener) {
                    detectListener.onInitResult(-1);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection unbinds and drops the listener, so initModel has to be called again to
            // rebind.
            LogUtils.info("------------ 人脸服务已断开 ------------");
            appContext.unbindService(serviceConnection);
            bound = false;
            faceService = null;
            detectListener = null;
        }
    };

    @Override
    public void initModel(Bundle modelParams, OnFaceDetectListener listener) {
        if (modelParams == null || listener == null) {
            LogUtils.error("参数错误");
            return;
        }
        this.modelParams = modelParams;
        this.detectListener = listener;
        LogUtils.debug("绑定并初始化人脸服务");

        // With no live service, binding starts and the method returns, and the model start then
        // happens in onServiceConnected. When already connected, the model is started directly
        // below.
        if (faceService == null) {
            if (appContext == null) {
                detectListener.onInitResult(-1);
                return;
            }
            Intent intent = new Intent();
            intent.setClassName("com.dorvovan.face", "com.dorvovan.face.core.service.FaceDetectService");
            intent.setAction("com.dorvovan.face.core.service.face.recognition.service");
            bound = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            LogUtils.error("绑定人脸服务：{}", bound);
            // A refused bind is reported at once as -1, since no connection callback will follow.
            if (!bound) {
                detectListener.onInitResult(-1);
            }
            return;
        }

        try {
            LogUtils.info("开始初始化模型");
            int ret = faceService.startDetect(this.modelParams, initCallback);
            LogUtils.info("初始化模型：{}", ret);
        } catch (RemoteException e) {
            e.printStackTrace();
            detectListener.onInitResult(-1);
        }
    }

    /**
     * Receives the service's load result over IPC and passes it, translated, to whichever listener
     * initModel stored last.
     */
    private DetectCallback.DetectCallbackStub initCallback = new DetectCallback.DetectCallbackStub() {
        @Override
        public void onInitResult(int ret) throws RemoteException {
            LogUtils.error("人脸服务初始化结果回调：{}", ret);
            if (null != detectListener) {
                detectListener.onInitResult(mapResultCode(ret));
            }
        }
    };

    /**
     * Registers a listener with the connected service and returns the translated result of
     * setDetectListener. Returns -1 when not connected, for a null listener, or on a remote error.
     * Each onDetect call forwards the translated code and the ResultInfo.
     */
    @Override
    public int startFaceDetect(OnFaceDetectListener listener) {

        try {
            if (faceService == null || listener == null) return -1;
            LogUtils.info("--------------- 开始调用人脸识别 ----------------");
            int ret = faceService.setDetectListener(new OnDetectListener.OnDetectListenerStub() {
                @Override
                public void onDetect(int i, ResultInfo resultInfo) throws RemoteException {
                    LogUtils.error("人脸识别返回结果码：{}", i);
                    if (null != listener) {
                        listener.onDetectResult(mapResultCode(i), resultInfo);
                    }
                }
            });
            LogUtils.error("开始启动人脸识别：{}", ret);
            return mapResultCode(ret);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Release errors are only printed, and unbinding still runs whenever a bind is held.
     */
    @Override
    public void stopFaceDetect() {
        try {
            if (faceService != null) {
                faceService.release();
            }
            faceService = null;
            detectListener = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (bound) {
            appContext.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public String getVersion() {
        // Returns null when not connected or when the remote call fails.
        if (null == faceService) {
            return null;
        }
        try {
            return faceService.getVersion();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Translates service codes to this API's codes. 0 and -2 pass through, -3 to -8 map to fixed
     * values (-4 becomes -3001), and any other code, positive ones included, becomes -1.
     */
    private int mapResultCode(int c) {
        int ret;
        switch (c) {
            case 0:
                ret = 0;
                break;
            case -2:
                ret = -2;
                break;
            case -3:
                ret = -3999;
                break;
            case -4:
                ret = -3001;
                break;
            case -5:
                ret = -3;
                break;
            case -6:
                ret = -3002;
                break;
            case -7:
                ret = -3003;
                break;
            case -8:
                ret = -3004;
                break;
            default:
                ret = -1;
        }
        return ret;
    }
}
