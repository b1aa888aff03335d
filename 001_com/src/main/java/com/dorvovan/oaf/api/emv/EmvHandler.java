/*
 * Declares the card-kernel operations, each of which reports its result through a listener. They
 * cover loading public keys and AIDs, setting terminal config, reading tags, running a transaction
 * from an EmvAttributeEntity, and writing an EmvOnlineEntity back to the card.
 */
package com.dorvovan.oaf.api.emv;

public interface EmvHandler {
    void loadPublicKey(OperateCodeEnum operateCodeEnum, byte[] publicKeyBuf, OnLoadEmvAttributeListener listener);

    void loadAID(OperateCodeEnum operateCodeEnum, byte[] aidBuf, OnLoadEmvAttributeListener listener);

    @Deprecated
    void setTlv(byte[] aid, byte[] tagBuf, OnLoadEmvAttributeListener listener);

    // 设置终端配置
    void setTerminalConfig(byte[] tlv, OnSetTerminalConfigListener listener);

    void getTlv(byte[] tagBuf, OnLoadEmvAttributeListener listener);

    void startEmvProcess(EmvAttributeEntity emvAttributeEntity, OnEmvProcessListener listener);

    void onICCardWriteback(EmvOnlineEntity emvOnlineEntity, OnCardWritebackListener listener);
}
