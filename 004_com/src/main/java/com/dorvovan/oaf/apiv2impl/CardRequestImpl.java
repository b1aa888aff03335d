/*
 * Runs mPOS card-reader commands (card-slot state, power-on, APDU exchange, card search, PBOC and
 * QPBOC steps, terminal setup, MAC calculation and reset) away from the caller's thread and
 * returns each result through a callback. Each request method except requestPbocEndOption starts a
 * new thread that makes one blocking call on MposInstructApi.getDefaultAdapter(), puts the result
 * in a Message tagged with a code from 501 to 511 and sends it to the singleton's Handler. The
 * Handler casts the object back and calls the matching CallBackCardInterface method. All callers
 * share one instance and one static callback, so createCardRequest must run before any request.
 */
package com.dorvovan.oaf.apiv2impl;

import android.os.Handler;
import android.os.Message;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.PowerOnICCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.datahub.util.AppLogger;

/**
 * 该类实现是{@link RequestCardInterface}定义的接口
 *
 * <p>
 * 接口描述：寻卡设备操作指令
 */
public class CardRequestImpl implements RequestCardInterface {
    /**
     * Static and shared by every caller, so each createCardRequest call replaces the target for
     * all results delivered afterwards, including results of requests still running on worker
     * threads.
     */
    private static CallBackCardInterface callback;

    /**
     * Sets the shared callback, then returns the singleton. The first call initialises CardHolder,
     * which builds the instance and its Handler on the calling thread, so that thread must have a
     * Looper and becomes the thread every callback runs on.
     */
    public static RequestCardInterface createCardRequest(CallBackCardInterface callbackCard) {
        callback = callbackCard;
        return CardRequestImpl.CardHolder.instance;
    }

    /**
     * Initialization-on-demand holder: the JVM builds the instance once, under
     * class-initialisation locking, the first time createCardRequest touches CardHolder.
     */
    static class CardHolder {
        private static CardRequestImpl instance = new CardRequestImpl();
    }

    /**
     * The no-arg Handler constructor binds to the Looper of the creating thread. handleMessage
     * maps each code back to one callback method, and it does nothing for codes it does not list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 501:
                    // A null result from the adapter is passed on as null, so callback
                    // implementations must treat null as a failed or empty reply.
                    if (msg.obj == null) {
                        callback.onReceiveIccState(null);
                    } else {
                        callback.onReceiveIccState((byte[]) msg.obj);
                    }
                    break;
                case 502:
                    if (msg.obj == null) {
                        callback.onReceiveSendApdu(null);
                    } else {
                        callback.onReceiveSendApdu((Result1LLVar) msg.obj);
                    }
                    break;
                case 503:
                    if (msg.obj == null) {
                        AppLogger.d("CardAPI", "handler get CheckCardBean null");
                        callback.onReceiveCheckCard(null);
                    } else {
                        AppLogger.d("CardAPI", "handler get CheckCardBean");
                        AppLogger.d("CardAPI", "handler get CheckCardBean num:" + callback.toString());
                        callback.onReceiveCheckCard((CheckCardBean) msg.obj);
                        // The card type is logged after the callback returns, read from the same
                        // CheckCardBean the callback received.
                        AppLogger.d("CardAPI", "handler get CheckCardBean cardType:" + ((CheckCardBean) msg.obj).getCardType());
                    }
                    break;
                case 504:
                    if (msg.obj == null) {
                        // Integer results are sent boxed in msg.obj and unboxed by the (int) cast;
                        // an absent object becomes -1.
                        callback.onReceiveCloseCheckCard(-1);
                    } else {
                        callback.onReceiveCloseCheckCard((int) msg.obj);
                    }
                    break;
                case 505:
                    if (msg.obj == null) {
                        callback.onReceivePbocStartOption(null);
                    } else {
                        callback.onReceivePbocStartOption((byte[]) msg.obj);
                    }
                    break;
                case 506:
                    if (msg.obj == null) {
                        callback.onReceivePbocSecondAuthorize(null);
                    } else {
                        callback.onReceivePbocSecondAuthorize((byte[]) msg.obj);
                    }
                    break;
                case 507:
                    if (msg.obj == null) {
                        callback.onReceivePbocStartQPBOCOption(null);
                    } else {
                        callback.onReceivePbocStartQPBOCOption((byte[]) msg.obj);
                    }
                    break;
                case 508:
                    if (msg.obj == null) {
                        callback.onReceiveSetPosTerminal(-1);
                    } else {
                        callback.onReceiveSetPosTerminal((int) msg.obj);
                    }
                    break;
                case 509:
                    if (msg.obj == null) {
                        callback.onReceivePower(null);
                    } else {
                        callback.onReceivePower((PowerOnICCardBean) msg.obj);
                    }
                    break;
                case 510:
                    if (msg.obj == null) {
                        callback.onReceiveCalculationMAC(null);
                    } else {
                        callback.onReceiveCalculationMAC((ResultCalculationMAC) msg.obj);
                    }
                    break;
                case 511:
                    // Code 511 carries no object: the callback only signals that resetMPos has
                    // returned.
                    AppLogger.e("reset", "-------reset-------------");
                    callback.onReceiveReset();
                    break;
            }
        }
    };

    /**
     * 获取卡槽卡状态
     */
    @Override
    public void requestIccState() {
        // A thread is started per request because the adapter call blocks until the device
        // answers. Nothing here serialises concurrent requests, so their callbacks can arrive in
        // any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The Message is taken from the Handler's pool before the blocking call.
                // sendToTarget then queues it on the Handler's thread, and the callback runs there
                // instead of on this worker.
                Message msg = handler.obtainMessage();
                byte[] iccState = MposInstructApi.getDefaultAdapter().getIccState();
                msg.what = 501;
                msg.obj = iccState;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 上电
     */
    @Override
    public void requestPowerOnIcc(final int iccSlot, final int volConfig, final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // Slot, voltage configuration and delay go to the adapter unchanged; the
                // PowerOnICCardBean it returns, or null, is what onReceivePower gets.
                PowerOnICCardBean result = MposInstructApi.getDefaultAdapter().powerOnIcc(iccSlot, volConfig, delay);
                msg.what = 509;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 与卡片之间的通讯
     */
    @Override
    public void requestSendApdu(final int iccSlot, final byte[] sendApduIn, final int sendApduInLen) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // sendApduInLen is forwarded as given and is not checked against sendApduIn.length
                // here.
                Result1LLVar sendApduOut = MposInstructApi.getDefaultAdapter().sendApdu(iccSlot, sendApduIn, sendApduInLen);
                msg.what = 502;
                msg.obj = sendApduOut;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 打开寻卡
     */
    @Override
    public void requestCheckCard(final int timeout, final int option, final int pinMaxLen, final int pinBypassEnbale) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // Blocks until the adapter's checkCard returns. The result reaches
                // onReceiveCheckCard through code 503 even when it is null.
                CheckCardBean result = MposInstructApi.getDefaultAdapter().checkCard(timeout, option, pinMaxLen, pinBypassEnbale);
                AppLogger.d("CardAPI", "request get CheckCardBean");
                msg.what = 503;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 关闭寻卡
     */
    @Override
    public void requestCloseCheckCard(final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The int status is autoboxed into msg.obj and delivered through code 504.
                int ret = MposInstructApi.getDefaultAdapter().closeCheckCard(timeout);
                msg.what = 504;
                msg.obj = ret;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 设置PBOC参数
     */
    @Override
    public void requestPbocStartOption(final StartPbocOptionAttribute startPbocOptionData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                byte[] result = MposInstructApi.getDefaultAdapter().pbocStartOption(startPbocOptionData);
                msg.what = 505;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 授权处理
     */
    @Override
    public void requestPbocSecondAuthorize(final byte[] secondAuthorizationData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                byte[] result = MposInstructApi.getDefaultAdapter().pbocSecondAuthorize(secondAuthorizationData);
                msg.what = 506;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 结束PBOC流程，无回调
     */
    @Override
    public void requestPbocEndOption(final int end) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // No Message is built, so ending the PBOC flow never reaches the callback.
                MposInstructApi.getDefaultAdapter().pbocEndOption(end);
            }
        }).start();
    }

    /**
     * 启动QPOC流程
     */
    @Override
    public void requestPbocStartQPBOCOption(final PbocQPBOCProcessAttribute pbocQPBOCProcessData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The byte[] reply goes to onReceivePbocStartQPBOCOption through code 507; null is
                // passed through as null.
                byte[] result = MposInstructApi.getDefaultAdapter().pbocStartQPBOCOption(pbocQPBOCProcessData);
                msg.what = 507;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 添加终端流程
     */
    @Override
    public void requestPbocSetPosTerminal(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // The int status from setting the terminal data is boxed and delivered through
                // code 508.
                int ret1 = MposInstructApi.getDefaultAdapter().pbocSetPosTerminal(data);
                msg.what = 508;
                msg.obj = ret1;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 计算MAC
     */
    @Override
    public void requestCalculationMAC(final int keyIndex, final int keyType, final int macMode, final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                // Key index, key type, MAC mode and data are forwarded without checks; the
                // ResultCalculationMAC or null is delivered through code 510.
                ResultCalculationMAC result = MposInstructApi.getDefaultAdapter().
                        calculationMAC(keyIndex, keyType, macMode, data);
                msg.what = 510;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * 复位mpos
     */
    @Override
    public void requestReset() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                MposInstructApi.getDefaultAdapter().resetMPos();
                // The code is set only after resetMPos returns, so onReceiveReset means the reset
                // call has completed.
                msg.what = 511;
                msg.sendToTarget();
            }
        }).start();
    }
}
