package com.dorvovan.oaf.api.emv;

/**
 * 加载EMV属性回调接口.
 */
public interface OnLoadEmvAttributeListener {

    /**
     * 更新公钥是否成功.
     * @param result 公钥是否更新成功，{@link LoadEmvAttributeEnum#PUBLICKEY_SUCCESS}(更新成功) or {@link LoadEmvAttributeEnum#PUBLICKEY_FAILED}(更新失败)
     * @param index  公钥更新的索引号
     */
    void onUpdatePublicKey(LoadEmvAttributeEnum result,byte[] index);
    /**
     * 更新AID是否成功.
     * @param result AID是否更新成功，{@link LoadEmvAttributeEnum#AID_SUCCESS}(更新成功) or {@link LoadEmvAttributeEnum#AID_FAILED}(更新失败)
     * @param index  更新的AID的索引号
     */
    void onUpdateAID(LoadEmvAttributeEnum result,byte[] index);
    /**
     * 设置TLV是否成功.
     * @param result 是否设置成功，{@link LoadEmvAttributeEnum#TLV_SUCCESS}(设置成功) or {@link LoadEmvAttributeEnum#TLV_FAILED}(设置失败) or {@link LoadEmvAttributeEnum#TLV_ERROR}(所设置TLV的Tag不存在)
     */
    void onSetTlv(LoadEmvAttributeEnum result);
    /**
     * 获取TLV的值.
     * @param result 获取是否成功，{@link LoadEmvAttributeEnum#TLV_SUCCESS}(获取成功) or {@link LoadEmvAttributeEnum#TLV_ERROR}(获取失败)
     * @param data TLV的值，（不包含tag）
     */
    void onGetTlv(LoadEmvAttributeEnum result,byte[] data);

}
