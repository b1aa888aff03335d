/*
 * Extends StateResult parsing: after the state byte, reads a BCD length of one byte (lenFlag 1) or
 * two bytes (any other lenFlag, default 2) and copies up to that many following bytes into var.
 * The first byte is also stored in result.
 */
package com.dorvovan.oaf.datahub.io.message;

import android.util.Log;

import com.dorvovan.oaf.datahub.util.ByteUtils;

public class Result1LLVar extends StateResult {
    private int length;
    private byte[] var;
    /**
     * 1 reads the length from index 1 and data from index 2; any other value reads the length from
     * indexes 1 and 2 and data from index 3.
     */
    private int lenFlag = 2;

    public Result1LLVar() {
    }

    public Result1LLVar(int lenFlag) {
        this.lenFlag = lenFlag;
    }


    public Result1LLVar(String[] ss) {
        super(ss);
    }

    public Result1LLVar(String[] ss, int lenFlag) {
        super(ss);
        this.lenFlag = lenFlag;
    }


    private int result;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }


    @Override
    public void check(byte[] bytes) {
        super.check(bytes);
        Log.e("test", lenFlag + "");
        setResult(bytes[0]);
        if (lenFlag == 1) {
            if (bytes.length >= 2) {
                length = ByteUtils.bcdByteArray2Int((byte) 0, bytes[1]);
                Log.i("test", "length:" + length);
                if (length > 0) {
                    // Clamps to the bytes present, e.g. length 5 in a 4-byte array copies bytes 2
                    // and 3 and stores length 2; a short array or zero length leaves var and
                    // length unchanged.
                    length = Math.min(length, bytes.length - 2);
                    var = new byte[length];
                    System.arraycopy(bytes, 2, var, 0, length);
                }
            }
        } else {
            if (bytes.length >= 3) {
                length = ByteUtils.bcdByteArray2Int(bytes[1], bytes[2]);
                Log.i("test", "length:" + length);
                if (length > 0) {
                    length = Math.min(length, bytes.length - 3);
                    var = new byte[length];
                    System.arraycopy(bytes, 3, var, 0, length);
                }
            }
        }
    }

    public int getLength() {
        return length;
    }

    public byte[] getVar() {
        return var;
    }

}
