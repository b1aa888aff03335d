/*
 * Its onEventMainThread methods receive key results and forward each one to the single YS callback
 * held in a field.
 */
package com.dorvovan.oaf.ys_mpos;

import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.ys_apiv2.YS_CallBackKeyInterface;

/**
 * Routes key results from the bus to the YS key callback on the main thread; with no callback set,
 * they are dropped.
 */
public class KeyCallbackDispatcher {

    /**
     * Checked on every event. setCallback(null) stops all delivery, and results that arrive
     * meanwhile are lost.
     */
    private YS_CallBackKeyInterface callback;

    public void setCallback(YS_CallBackKeyInterface callback) {
        this.callback = callback;
    }

    public void onEventMainThread(CheckKeyResult checkKeyResult) {
        if (null != callback) {
            callback.onReceiveCheckKeyResult(checkKeyResult);
        }
    }

    public void onEventMainThread(Result1LLVar result) {
        if (null == callback) {
            return;
        }
        // Dispatch goes by instruction. Public key, AID and certificate results pass whole; the
        // master, encrypted master and working key updates and the MAC check pass only the state;
        // DES-by-TMS-key passes only the var.
        switch (result.getInstruction()) {
            case SET_PUBLIC_KEY:
                callback.onReceivePbocSetPublicKey(result);
                break;
            case SET_AID:
                callback.onReceivePbocSetAID(result);
                break;
            case UPDATE_MASTER_KEY:
                callback.onReceiveUpdateMasterKey(result.getState());
                break;
            case UPDATE_ENC_MASTER_KEY:
                callback.onReceiveUpdateEncryMasterKey(result.getState());
                break;
            case UPDATE_WORKING_KEY:
                callback.onReceiveUpdateWorkingKey(result.getState());
                break;
            case DEVICE_CHECK_MAC:
                callback.onReceiveCheckMAC(result.getState());
                break;
            case SET_PK_CERTIFICATE:
                callback.onReceiveSetPKCertificate(result);
                break;
            case DEVICE_DESBYTMSKEY:
                callback.onReceiveDesByTmsKey(result.getVar());
                break;
            // Any other instruction is dropped silently, so a new instruction needs its own case
            // to reach the callback.
            default:
                break;
        }
    }
}
