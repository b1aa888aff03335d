package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

/**
 * describe CheckKey Result Class
 */

public class CheckKeyResult {

    private byte[] enc_tek1_;
    private byte[] enc_tek2_;
    private byte[] enc_tdk_;
    private byte[] enc_tek0_;

    /**
     * Construct a CheckKeyResult by byte array
     * @param result a byte array encapsulates the information， for details. see  CheckKeyResult.parseResult
     */
     public CheckKeyResult(byte[] result){
        // Preallocated so the getters never return null, even when parsing fills nothing.
        enc_tek1_ = new byte[8];
        enc_tek2_ = new byte[8];
        enc_tdk_ = new byte[8];
        enc_tek0_ = new byte[8];
        parseResult(result);
    }

    /**
     * parse Check Key Result from byte array
     * result(|enc_tek1 8 bytes|enc_tek2 8 bytes|enc_tdk 8 bytes|enc_tek0 8 bytes|)
     * @param result
     */
    private void parseResult(byte[] result){
        // A null result throws NullPointerException here.
        LogUtils.debug("checkkey length, result: {},{}", result.length, ByteUtils.byteArray2HexStringWithSpace(result));

        // Only an exact 32-byte result is split, at offsets 0, 8, 16 and 24. Any other length
        // leaves all four buffers as zero-filled 8-byte arrays without signalling an error.
        if (result.length == 32){ // four keys, each for 8 bytes long

            System.arraycopy(result, 0, enc_tek1_, 0, 8);
            LogUtils.debug("enc_tek1: {}", ByteUtils.byteArray2HexStringWithSpace(enc_tek1_));

            System.arraycopy(result, 8, enc_tek2_, 0, 8);
            LogUtils.debug("enc_tek2: {}", ByteUtils.byteArray2HexStringWithSpace(enc_tek2_));

            System.arraycopy(result, 16, enc_tdk_, 0, 8);
            LogUtils.debug("enc_tdk: {}", ByteUtils.byteArray2HexStringWithSpace(enc_tdk_));

            System.arraycopy(result, 24, enc_tek0_, 0, 8);
            LogUtils.debug("enc_tek0: {}", ByteUtils.byteArray2HexStringWithSpace(enc_tek0_));
        }
    }
    /**
     * get tek 1
     * @return
     */
    public byte[] getEnc_tek1(){
         return enc_tek1_;
    }
    /**
     * get tek 2
     * @return
     */
    public byte[] getEnc_tek2(){
        return enc_tek2_;
    }
    /**
     * get tdk
     * @return
     */
    public byte[] getEnc_tdk(){
        return enc_tdk_;
    }
    /**
     * get tek 0
     * @return
     */
    public byte[] getEnc_tek0(){
        return enc_tek0_;
    }
}
