/*
 * Runs each device request on a new background thread. The thread calls the MposInstructApi
 * default adapter, waits for it to return, and posts the result as a Message to a Handler. The
 * Handler sends each message to the shared CallBackDeviceInterface according to its what code.
 * Update progress from the adapter arrives through UpdateProgressListener and takes the same
 * Handler path with code 609, so any steps reported before the update call returns are queued
 * ahead of its final result. The callback is static and is replaced on every getInstance call.
 * Results therefore go to the callback registered last, even for requests made earlier.
 */
package com.dorvovan.oaf.apiv2impl;

import android.os.Handler;
import android.os.Message;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.apiv2.RequestDeviceInterface;
import com.dorvovan.oaf.apiv2impl.entity.UpdateProgress;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.device.mpos.DateTime;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;

public class DeviceRequestImpl implements RequestDeviceInterface, UpdateProgressListener {

    /**
     * Must be set through getInstance before any message reaches the Handler, because
     * handleMessage calls it directly.
     */
    private static CallBackDeviceInterface callback;

    /**
     * Stores the given callback in place of any earlier one and returns the single lazily built
     * instance. The first call builds it, which also fixes which thread the Handler uses.
     */
    public static RequestDeviceInterface getInstance(CallBackDeviceInterface callBackDeviceInterface) {
        callback = callBackDeviceInterface;
        return InstanceHolder.instance;
    }

    /**
     * The JVM initializes this holder class, and so builds the instance, exactly once on first
     * access, even when several threads make their first call at the same time.
     */
    static class InstanceHolder {
        private static DeviceRequestImpl instance = new DeviceRequestImpl();
    }

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs it. The
     * first getInstance call must therefore come from a thread with a Looper, and every callback
     * then runs on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Codes 601 and 602 pass their result, or null, straight through. Codes 606 to 608
            // turn a null result into 0. Codes 603 and 604 report nothing to the callback.
            switch (msg.what) {
                case 602:
                    if (msg.obj == null) {
                        callback.onReceivePosDataAndTime(null);
                    } else {
                        callback.onReceivePosDataAndTime((DateTime) msg.obj);
                    }
                    break;
                case 601:
                    if (msg.obj == null) {
                        callback.onReceiveDeviceInfo(null);
                    } else {
                        callback.onReceiveDeviceInfo((DeviceInfo) msg.obj);
                    }
                    break;
                case 603:
                    break;
                case 604:
                    break;
                case 605:
                    // The Boolean is unboxed directly, so a null result from the adapter would
                    // throw NullPointerException here.
                    callback.onReceiveShowMultiLine((boolean) msg.obj);
                    break;
                case 606:
                    if (msg.obj == null) {
                        callback.onReceiveUpdatePosAppAndFirmware(0);
                    } else {
                        callback.onReceiveUpdatePosAppAndFirmware((int) msg.obj);
                    }
                    break;
                case 607:
                    if (msg.obj == null) {
                        callback.onReceiveUpdateCore(0);
                    } else {
                        callback.onReceiveUpdateCore((int) msg.obj);
                    }
                    break;
                case 608:
                    if (msg.obj == null) {
                        callback.onReceiveSetDefaultDisplay(0);
                    } else {
                        callback.onReceiveSetDefaultDisplay((int) msg.obj);
                    }
                    break;
                case 609:
                    // The only sender of code 609 is onUpdateProgress, so obj is the copy made
                    // there.
                    callback.onReceiveProcess((UpdateProgress) msg.obj);
                    break;
            }
        }
    };


    @Override
    public void requestPosDataAndTime() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is obtained before the adapter call but sent only after that call
                // returns, so the callback fires once the device has answered.
                Message msg = handler.obtainMessage();
                DateTime dateTime = MposInstructApi.getDefaultAdapter().getPosDataAndTime();
                msg.what = 602;
                //给返回值设置一个whatKey
                msg.obj = dateTime;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void requestDeviceInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                DeviceInfo info = MposInstructApi.getDefaultAdapter().getDeviceInfo();
                msg.what = 601;
                msg.obj = info;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void requestResetMPos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The 603 message carries no obj and the Handler does nothing with it, so the
                // caller gets no notice when the reset completes.
                MposInstructApi.getDefaultAdapter().resetMPos();
                msg.what = 603;
                msg.sendToTarget();
            }
        }).start();

    }

    @Override
    public void requestCleanScreen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                MposInstructApi.getDefaultAdapter().onCleanScreen();
                msg.what = 604;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void onShowMultiLine(MultiLineAttributes multiLineAttributes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.obj = MposInstructApi.getDefaultAdapter().onShowMultiLine(multiLineAttributes);
                msg.what = 605;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void onUpdatePosAppAndFirmware(final String absFileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // Passes this instance as the progress listener, so the adapter can report steps
                // through onUpdateProgress while this worker thread is blocked.
                int result = MposInstructApi.getDefaultAdapter().updatePosAppAndFirmware(absFileName, DeviceRequestImpl.this);
                msg.what = 606;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }


    @Override
    public void onUpdateCore(final String absFileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // Same flow as the firmware update, but through onDownloadFile with the fixed
                // value 208. The int result becomes code 607.
                int result = MposInstructApi.getDefaultAdapter().onDownloadFile(208, absFileName, DeviceRequestImpl.this);
                msg.what = 607;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void onRequestSetDefaultDisplay(final String content) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                int result = MposInstructApi.getDefaultAdapter().setDefaultDisplay(content);
                msg.what = 608;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    @Override
    public void onUpdateProgress(final UpdateProgress updateProgress) {
        // The caller keeps changing its UpdateProgress, so a copy of this step is posted.
        UpdateProgress copy = new UpdateProgress();
        copy.setProgress(updateProgress.getProgress());
        copy.setState(updateProgress.getState());
        // Runs on whichever thread the adapter reports from. obtainMessage(what, obj) plus
        // sendToTarget hands the step to the Handler's thread.
        handler.obtainMessage(609, copy).sendToTarget();
    }
}
