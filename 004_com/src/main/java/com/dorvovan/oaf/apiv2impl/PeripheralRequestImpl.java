/*
 * Starts PIN entry and amount entry on the mPOS PIN pad from background threads and hands each
 * result to CallBackPeripheralInterface. Each request method makes one blocking adapter call on a
 * new thread and posts the result to the singleton's Handler, with code 901 for PIN results and
 * 902 for amount results. The Handler calls the matching callback on its own thread. The callback
 * is a static field, replaced on each createPeripheralRequest call.
 */
package com.dorvovan.oaf.apiv2impl;

import android.os.Handler;
import android.os.Message;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.apiv2.CallBackPeripheralInterface;
import com.dorvovan.oaf.apiv2.RequestPeripheralInterface;
import com.dorvovan.oaf.datahub.device.pin.ResultInputAmount;
import com.dorvovan.oaf.datahub.device.pin.ResultInputPIN;

/**
 * 该类实现是{@link RequestPeripheralInterface}定义的接口
 */
public class PeripheralRequestImpl implements RequestPeripheralInterface {

    private String tag = "PERIMETERAPI";

    /**
     * Static, so the callback set by the most recent createPeripheralRequest receives every later
     * result.
     */
    private static CallBackPeripheralInterface callback;

    /**
     * The first call initialises PeripheralImplName and so builds the Handler on the calling
     * thread, which must have a Looper and will run all callbacks.
     */
    public static RequestPeripheralInterface createPeripheralRequest(CallBackPeripheralInterface callBackPeripheralInterface) {
        callback = callBackPeripheralInterface;
        return PeripheralImplName.peripheralImpl;
    }

    static class PeripheralImplName {
        private static PeripheralRequestImpl peripheralImpl = new PeripheralRequestImpl();
    }

    /**
     * Uses the Looper of the thread that created the instance. Codes other than 901 and 902 are
     * ignored, and a missing result is passed on as null.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 901:
                    if (msg.obj == null) {
                        callback.onReceiveAppointInputPIN(null);
                    } else {
                        callback.onReceiveAppointInputPIN((ResultInputPIN) msg.obj);
                    }
                    break;
                case 902:
                    if (msg.obj == null) {
                        callback.onReceiveAppointInputAmount(null);
                    } else {
                        callback.onReceiveAppointInputAmount((ResultInputAmount) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * 启动PINPAD输入密码
     */
    @Override
    public void requestAppointInputPIN(final int encryptionMode, final int workKeyType, final int pinBlockFormat,
                                       final int pinLength, final int timeout, final String startDisp) {
        // Runs on its own thread because the adapter call waits for input on the PIN pad, up to
        // the given timeout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                ResultInputPIN result = MposInstructApi.getDefaultAdapter().onAppointInputPIN(encryptionMode, workKeyType,
                        pinBlockFormat, pinLength, timeout, startDisp);
                msg.what = 901;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 启动PINPAD输入密码
     */
    @Override
    public void requestAppointInputPIN(final int encryptionMode, final int workKeyType, final int pinBlockFormat,
                                       final int pinLength, final int timeout, final byte[] startDisp) {
        // The overload that takes the start display as bytes instead of a String also reports
        // through code 901, so both overloads end in onReceiveAppointInputPIN.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                ResultInputPIN result = MposInstructApi.getDefaultAdapter().onAppointInputPIN(encryptionMode, workKeyType,
                        pinBlockFormat, pinLength, timeout, startDisp);
                msg.what = 901;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }


    /**
     * 启动PINPAD输入金额
     */
    @Override
    public void requestAppointInputAmount(final int amountType, final int timeout, final int maxNum, final int type, final int rule) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The ResultInputAmount, or null, is delivered to onReceiveAppointInputAmount
                // through code 902.
                ResultInputAmount result = MposInstructApi.getDefaultAdapter().onAppointInputAmount(amountType, timeout, maxNum, type, rule);

                msg.what = 902;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

}
