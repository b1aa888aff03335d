/*
 * Drives Ultralight C card operations through one generic native entry point,
 * Ddi.ddi_rf_ioctl_for_java, choosing the operation by command code: 62 in authority, 60 in
 * readBlock, 61 in writeBlock and 63 in exchangeCmd. Each call builds fresh buffers: a 100-byte
 * parameter array whose used length is passed as inLen, an int array whose first slot carries a
 * data length, and a 1024-byte data array. The data array receives output, and in writeBlock it
 * also carries the input. Byte-array results are sized from lResult[0] after a zero status and are
 * null on failure; int results map driver codes to 0, -4, -2 or -1.
 */
package com.dorvovan.oaf.apiv3.card.ultralightc;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.obmelio.ddiinterface.Ddi;

public class UltralightCCardHandlerImpl implements UltralightCCardHandler{

    private Context context;
    UltralightCCardHandlerImpl(Context context) {
        this.context = context;
    }

    @Override
    public int authority(byte[] key) {
        int iRet = -1;
        try {
            int inLen = 16;
            byte[] lParam = new byte[100];
            int[] lResult = new int[10];
            byte[] sResult = new byte[1024];

            // Only the first 16 bytes are sent, so longer keys are truncated and shorter ones get
            // -2; a null key throws inside the try and yields -1.
            if(key.length < 16) {
                LogUtils.error("write_data length error");
                return -2;
            }
            System.arraycopy(key, 0, lParam, 0, 16);

            iRet = Ddi.ddi_rf_ioctl_for_java(62, inLen, lParam, lResult, sResult);
            if(iRet != 0){
                LogUtils.error("ulc_auth_key error,ret = "+iRet);
            }

            // Driver -7 maps to -4, -6 to -2, and any other non-zero status to -1.
            if(iRet == 0) {
                iRet = 0;
            } else if(iRet == -7){
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else
                iRet = -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }

    @Override
    public byte[] readBlock(byte block0) {
        byte[] block;
        try {
            int inLen = 1;
            byte[] lParam = new byte[100];
            int[] lResult = new int[10];
            byte[] sResult = new byte[1024];

            // The single parameter byte is the block number, which is why inLen is 1.
            lParam[0] = block0;

            int iRet = Ddi.ddi_rf_ioctl_for_java(60, inLen, lParam, lResult, sResult);
            if (iRet != 0) {
                block = null;
                LogUtils.error("ulc_read_block error,ret = " + iRet);
            } else {
                LogUtils.debug("read data len:{}", lResult[0]);
                // The driver reports through lResult[0] how many bytes it placed in sResult, and
                // that count sizes the returned array.
                block = new byte[lResult[0]];
                System.arraycopy(sResult, 0, block, 0, lResult[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            block = null;
        }
        return block;
    }

    @Override
    public int writeBlock(byte block0, byte[] blockData) {
        int iRet = -1;
        try {
            int inLen = 1;
            byte[] lParam = new byte[100];
            int[] lResult = new int[10];
            byte[] sResult = new byte[1024];
            lParam[0] = block0;
            // Fewer than four bytes returns -2; a null array throws inside the try and returns -1.
            if(blockData.length < 4) {
                LogUtils.error("write_data length error");
                return -2;
            }
            // Here the length slot and data buffer carry input: lResult[0] says four bytes wait in
            // sResult, and any bytes of blockData past the fourth are ignored.
            lResult[0] = 4;
            System.arraycopy(blockData, 0, sResult, 0, 4);

            iRet = Ddi.ddi_rf_ioctl_for_java(61, inLen, lParam, lResult, sResult);
            if(iRet != 0){
                LogUtils.error("ulc_write_block error,ret = "+iRet);
            }

            if(iRet == 0) {
                iRet = 0;
            } else if(iRet == -7){
                iRet = -4;
            } else if(iRet == -6) {
                iRet = -2;
            } else
                iRet = -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            iRet = -1;
        }
        return iRet;
    }

    @Override
    public byte[] exchangeCmd(byte[] cmd) {
        byte[] recv;
        try {
            byte[] lParam = new byte[100];
            int[] lResult = new int[10];
            byte[] sResult = new byte[1024];
            int inLen;
            inLen = cmd.length;
            byte[] length = ByteUtils.int2ByteArray(inLen);

            // 4-byte length prefix followed by the command
            System.arraycopy(length, 0, lParam, 0, 4);
            // A command longer than 96 bytes does not fit after the prefix in the 100-byte buffer,
            // so arraycopy throws and null is returned.
            System.arraycopy(cmd, 0, lParam, 4, inLen);
            LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(lParam));

            // The sent length covers prefix plus command: a 5-byte command goes out with inLen 9.
            inLen = inLen + 4;

            int iRet = Ddi.ddi_rf_ioctl_for_java(63, inLen, lParam, lResult, sResult);
            if (iRet != 0) {
                recv = null;
                LogUtils.error("ulc_exchange_cmd error,ret = " + iRet);
            } else {
                LogUtils.debug("exchange cmd len:{}", lResult[0]);
                recv = new byte[lResult[0]];
                // As in readBlock, lResult[0] gives the response length copied out of sResult.
                System.arraycopy(sResult, 0, recv, 0, lResult[0]);
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            recv = null;
        }

        return recv;
    }
}
