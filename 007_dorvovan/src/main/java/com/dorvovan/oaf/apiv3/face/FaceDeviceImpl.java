/*
 * Implements FaceDevice by binding to a face-detection service in another package and forwarding
 * calls to it through IFaceService. initModel stores the bundle and listener and binds when no
 * service is held; onServiceConnected then calls the service's initModel, and in both paths the
 * outcome reaches the listener through initCallback. startFaceDetect and getVersion need a
 * connected service and return -1 or null without one. mapErrorCode translates service result
 * codes before any listener sees them. stopFaceDetect drops the service and listener and unbinds,
 * so initModel must run again before further detection.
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
import com.dorvovan.faceservice.IFaceDetectCallback;
import com.dorvovan.faceservice.IFaceInitCallback;
import com.dorvovan.faceservice.IFaceService;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.OnFaceDetectListener;

public class FaceDeviceImpl implements FaceDevice {

    private Context context;
    /**
     * True from a successful bindService until stopFaceDetect or a disconnect unbinds.
     * stopFaceDetect checks it to decide whether to call unbindService.
     */
    private boolean bound;

    private IFaceService faceService;
    private OnFaceDetectListener listener;
    /**
     * Held so onServiceConnected, which runs later, can pass on the bundle given to initModel.
     */
    private Bundle initBundle;

    public FaceDeviceImpl(Context context) {
        LogUtils.error("FaceDeviceImpl");
        this.context = context.getApplicationContext();
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //设置监听，服务意外断开时清空服务引用
            IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                // Only faceService is cleared on binder death. bound stays true, so stopFaceDetect
                // still unbinds.
                public void binderDied() {
                    LogUtils.error("set mCameraDecode = null");
                    faceService = null;
                }
            };
            try {

                service.linkToDeath(deathRecipient, 0);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            faceService = IFaceService.Stub.asInterface(service);
            LogUtils.info("------------ 人脸服务绑定成功 ------------");
            bound = true;

            try {
                LogUtils.info("开始初始化模型");
                // The returned number is only logged, and the listener's result comes from
                // initCallback. A RemoteException instead reports -1 directly, without mapping.
                int ret = faceService.initModel(initBundle, initCallback);
                LogUtils.error("初始化模型：{}", ret);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onInitResult(-1);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("------------ 人脸服务已断开 ------------");
            // Unbinds and clears listener, so an init result arriving after this is dropped.
            context.unbindService(connection);
            bound = false;

            faceService = null;
            listener = null;
        }
    };

    @Override
    public void initModel(Bundle bundle, OnFaceDetectListener listener) {
        if (bundle == null || listener == null) {
            LogUtils.error("参数错误");
            return;
        }

        initBundle = bundle;
        this.listener = listener;

        LogUtils.debug("绑定并初始化人脸服务");
        // When a service is already held, initModel is called on it directly instead of binding
        // again.
        if (faceService == null) {
            if (context == null) {
                this.listener.onInitResult(-1);
                return;
            }

            Intent intent = new Intent();
            intent.setClassName("com.dorvovan.face", "com.dorvovan.face.core.service.FaceDetectService");
            intent.setAction("com.dorvovan.face.core.service.face.recognition.service");
            // true only means the bind request was accepted. Initialization continues in
            // onServiceConnected.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            LogUtils.error("绑定人脸服务：{}", bound);
            if (!bound) {
                this.listener.onInitResult(-1);
            }
        } else {
            try {
                LogUtils.info("开始初始化模型");
                int ret = faceService.initModel(initBundle, initCallback);
                LogUtils.info("初始化模型：{}", ret);
            } catch (RemoteException e) {
                e.printStackTrace();
                this.listener.onInitResult(-1);
            }
        }
    }

    /**
     * Both init paths use this callback. It reads the listener field when the result arrives, so a
     * listener set by a later initModel receives the result.
     */
    private IFaceInitCallback.Stub initCallback = new IFaceInitCallback.Stub() {
        @Override
        public void onInitResult(int i) throws RemoteException {
            LogUtils.error("人脸服务初始化结果回调：{}", i);

            if (listener != null) {
                listener.onInitResult(mapErrorCode(i));
            }
        }
    };

    @Override
    public int startFaceDetect(OnFaceDetectListener detectListener) {
        int ret = -1;
        try {
            // detectListener is separate from the init listener. The stub captures it, so each
            // call's results go to that call's own listener.
            if (faceService == null || detectListener == null) {
                return ret;
            }

            LogUtils.info("--------------- 开始调用人脸识别 ----------------");
            ret = faceService.startFaceDetect(new IFaceDetectCallback.Stub() {
                @Override
                public void onDetectResult(int result, ResultInfo resultInfo) throws RemoteException {
                    LogUtils.error("人脸识别返回结果码：{}", result);
                    if (detectListener != null) {
                        detectListener.onDetectResult(mapErrorCode(result), resultInfo);
                    }
                }
            });
            LogUtils.error("开始启动人脸识别：{}", ret);
            // Both this immediate return and each callback code are mapped. A RemoteException
            // leaves ret at -1.
            return mapErrorCode(ret);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void stopFaceDetect() {
        try {
            if (faceService != null) {
                faceService.stopFaceDetect();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Service and listener are dropped even if the remote stop failed, so the next initModel
        // binds again.
        faceService = null;
        listener = null;

        if (bound) {
            context.unbindService(connection);
            bound = false;
        }

    }

    @Override
    public String getVersion() {
        if (faceService == null) {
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
     * 0 and -2 pass through unchanged; -3 becomes -3999, -4 becomes -3001, -5 becomes -3, -6
     * becomes -3002, -7 becomes -3003 and -8 becomes -3004. Any other code, for example 1 or -1,
     * becomes -1.
     */
    private int mapErrorCode(int code) {
        int ret = -1;
        switch (code) {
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
        }
        return ret;
    }
}
