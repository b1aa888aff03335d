/*
 * Reads the reader's reply to a PBOC second authorization: the raw bytes, whether the card
 * accepted the issuer data, taken from tag DF75, and the script result from tag DF31. Fields are
 * set only in a constructor and read through getters.
 */
package com.dorvovan.oaf.ys_card;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

public class SecondAuthResult {
    private boolean writeIcDataSuccess = false;
    private byte[] secondAuthData;
    private byte[] resultScript;

    /**
     * A null reply leaves writeIcDataSuccess false and both arrays null.
     */
    public SecondAuthResult(byte[] response) {
        if (null == response) {
            return;
        }

        LogUtils.info("PbocSecondAuthorize result: {}", ByteUtils.byteArray2HexStringWithSpace(response));
        try{
            // The caller's array itself is kept, so later changes to it show through
            // getSecondAuthData.
            secondAuthData = response;

            String writeIcDataResult = ByteUtils.decodingTLV(ByteUtils.byteArray2HexString(response),"DF75");

            if(!TextUtils.isEmpty(writeIcDataResult)){
                // Only "01" or "04" count as success; any other value, e.g. "02", gives false.
                writeIcDataSuccess = ("01".equals(writeIcDataResult) || "04".equals(writeIcDataResult)) ? true:false;
            }else{
                writeIcDataSuccess = false;
            }

            resultScript = ByteUtils.hexString2ByteArray(ByteUtils.decodingTLV(ByteUtils.byteArray2HexString(response),"DF31"));

        }catch(Exception e){
            writeIcDataSuccess = false;
            secondAuthData = null;
            resultScript = null;
        }
    }

    /**
     * Shares the other instance's arrays rather than copying them; null leaves the defaults.
     */
    public SecondAuthResult(SecondAuthResult authResult) {
        if (authResult == null) {
            return;
        }
        writeIcDataSuccess = authResult.isWriteIcDataSuccess();
        secondAuthData = authResult.getSecondAuthData();
        resultScript = authResult.getResultScript();
    }

    public boolean isWriteIcDataSuccess() {
        return writeIcDataSuccess;
    }

    public byte[] getResultScript() {
        return resultScript;
    }

    public byte[] getSecondAuthData() {
        return secondAuthData;
    }
}
