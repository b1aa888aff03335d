/*
 * Holds a PIN-entry result made of a result code, a codec value and a PIN block. The fields are
 * filled either by parsing a reply or through the no-argument constructor and the setters.
 */
package com.dorvovan.oaf.peripheral;

import android.util.Log;

import com.dorvovan.common.ByteUtils;

public class ResultInputPIN extends com.dorvovan.oaf.datahub.device.pin.ResultInputPIN
{
    private int result;
    private int codec;
    private byte[] data;

    public ResultInputPIN(final byte[] var)
    {

        parseData(var);

    }
    public  ResultInputPIN(){

    }
    private void parseData(final byte[] var)
    {
        // Input under two bytes leaves every field at its default; exactly two bytes sets result
        // and codec but leaves data null. Both values come from signed bytes, so 0x80 reads as
        // -128.
        if(var.length < 2)
            return;
        result = var[0];
        codec = var[1];
        if(var.length < 3)
            return;
        // The block is sized from the bytes present, not from the length byte. With 11 bytes and a
        // length of 4, data is 8 bytes and its last 4 stay zero.
        byte[] pinBlock = new byte[var.length - 3];
        int len = ByteUtils.bcdByteArray2Int((byte)0x00, var[2]);
        Log.e("len","len:"+len);
        System.arraycopy(var, 3, pinBlock, 0, Math.min(len, var.length - 3));
        data = pinBlock;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getResult()
    {
        return result;
    }

    public int getCodec() {
        return codec;
    }

    public byte[] getData()
    {
        return data;
    }
}
