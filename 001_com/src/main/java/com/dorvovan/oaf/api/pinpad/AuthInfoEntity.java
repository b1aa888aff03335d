/*
 * Wraps a device authentication reply as a status: the status becomes OK only when the reply is
 * non-empty and its first byte is 0x00, and ERROR in every other case.
 */
package com.dorvovan.oaf.api.pinpad;

import com.dorvovan.oaf.api.common.StatusEntity;

/**
 * Description: 设备认证结果
 */
public class AuthInfoEntity extends StatusEntity {
    private byte[] macData;
    private byte[] authData;

    public AuthInfoEntity(byte[] authinfo) {
        super(StatusEntity.OK);
        if (null == authinfo || authinfo.length == 0) {
            setStatus(ERROR);
        } else {
            if (authinfo[0] == 0x00) {
                setStatus(OK);
            }else{
                setStatus(ERROR);
            }
        }


    }

    public byte[] getMacdata() {
        return macData;
    }

    public byte[] getAuthdata() {
        return authData;
    }
}
