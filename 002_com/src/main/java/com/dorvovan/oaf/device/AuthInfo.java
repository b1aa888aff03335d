/*
 * Turns a device reply into an OK or ERROR Status.
 */
package com.dorvovan.oaf.device;

public class AuthInfo extends Status {

    private byte[] macData;
    private byte[] authData;


    /**
     * result must hold at least one byte; result[0] equal to 0 means OK.
     */
    public AuthInfo(byte[] result) {
        super(Status.OK);
        if (result[0]==0){
            super.setStatus(Status.OK);
        }else {
            super.setStatus(Status.ERROR);
        }
    }

    public byte[] getMacdata() {
        return macData;
    }

    public byte[] getAuthdata() {
        return authData;
    }

}
