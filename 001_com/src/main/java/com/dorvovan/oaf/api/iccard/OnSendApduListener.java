package com.dorvovan.oaf.api.iccard;

public interface OnSendApduListener {
    /**
     * sendApdu  执行成功.
     * @param result     指令执行结果
     */
     void onSendApduSuccess(ApduResultEntity result);
    /**
     * ic卡指令下发失败
     *
     * @param reason   执行失败原因{@link com.dorvovan.oaf.api.iccard.SendApduFailEnum}
     */
     void onSendApduFail(SendApduFailEnum reason);

}
