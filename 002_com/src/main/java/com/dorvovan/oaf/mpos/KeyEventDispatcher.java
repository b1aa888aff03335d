/*
 * Forwards key-management and PBOC parameter results to one CallBackKeyInterface. Key checks go
 * straight through, while each Result1LLVar is routed by its instruction to a matching callback,
 * and instructions outside the list are ignored. Nothing is called while no callback is set or
 * when the event is null.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.oaf.apiv2.CallBackKeyInterface;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;

public class KeyEventDispatcher {

    /**
     * Null until setCallback is called; each handler checks it before forwarding.
     */
    private CallBackKeyInterface callback;

    public void setCallback(CallBackKeyInterface callBack) {
        this.callback = callBack;
    }

    public void onEventMainThread(CheckKeyResult checkKeyResult) {

        if (null != callback) {
            if (null != checkKeyResult) {
                callback.onReceiveCheckKeyResult(checkKeyResult);
            }
        }
    }

    /**
     * The same event type also reaches CardEventDispatcher when both are registered; the
     * instructions handled here are the key and parameter ones.
     */
    public void onEventMainThread(Result1LLVar resultAID_PKResult) {

        if (null != callback) {
            if (null != resultAID_PKResult) {
                switch (resultAID_PKResult.getInstruction()) {
                    // Public-key, AID and certificate results pass the whole event, so the
                    // callback can read both instruction and state.
                    case SET_PUBLIC_KEY:
                        callback.onReceivePbocSetPublicKey(resultAID_PKResult);
                        break;
                    case SET_AID:
                        callback.onReceivePbocSetAID(resultAID_PKResult);
                        break;
                    // Key updates and the MAC check pass only the state value, while the TMS-key
                    // DES result passes its data bytes.
                    case UPDATE_MASTER_KEY:
                        callback.onReceiveUpdateMasterKey(resultAID_PKResult.getState());
                        break;
                    case UPDATE_ENC_MASTER_KEY:
                        callback.onReceiveLoadEncryptMKey(resultAID_PKResult.getState());
                        break;
                    case UPDATE_WORKING_KEY:
                        callback.onReceiveUpdateWorkingKey(resultAID_PKResult.getState());
                        break;
                    case DEVICE_CHECK_MAC:
                        callback.onReceiveCheckMAC(resultAID_PKResult.getState());
                        break;
                    case SET_PK_CERTIFICATE:
                        callback.onReceiveSetPKCertificate(resultAID_PKResult);
                        break;
                    case DEVICE_DESBYTMSKEY:
                        callback.onReceiveDesByTmsKey(resultAID_PKResult.getVar());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
