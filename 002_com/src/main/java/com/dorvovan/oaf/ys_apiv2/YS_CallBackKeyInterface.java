/*
 * Listener the loaded key implementation calls with outcomes of key requests, as int return codes,
 * Result1LLVar payloads, raw byte arrays or a CheckKeyResult. YS_APIProxy.getYSKey passes an
 * instance to that implementation's setCallback.
 */
package com.dorvovan.oaf.ys_apiv2;

import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;

public interface YS_CallBackKeyInterface {
    void onReceivePbocSetPublicKey(Result1LLVar data);

    void onReceivePbocSetAID(Result1LLVar data);

    void onReceiveDataEncryptionAndDecrypt(Result1LLVar data);

    void onReceiveUpdateMasterKey(int retCode);

    /**
     * 把加密的主密钥灌到设备的主密钥
     * @param retCode 返回码
     */
    void onReceiveUpdateEncryMasterKey(int retCode);

    void onReceiveUpdateWorkingKey(int retCode);

    void onReceiveCheckMAC(int result);

    void onReceiveSetPKCertificate(Result1LLVar data);

    void onReceiveUpdatePrivateKey(int retCode);

    void onReceiveLoadEncryptMKey(int iRet);

    void onReceiveDesByTmsKey(byte[] result);

    void onReceiveCheckKeyResult(CheckKeyResult checkKeyResult);

    void onReceiveSetMac(byte[] resultCMAC);

}
