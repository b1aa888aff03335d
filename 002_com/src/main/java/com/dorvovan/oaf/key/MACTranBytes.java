/*
 * Serializes a CheckMAC request into one frame: key owner, certificate format and MAC type bytes,
 * one MAC-length byte, the MAC, two signature-length bytes, the signature, two data-length bytes
 * and the data. The buffer is sized once up front and filled with a running index.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.oaf.datahub.device.mpos.CheckMAC;

import com.dorvovan.common.ByteUtils;

/**
 *  Description byte array conversion class of MAC
 */

public class MACTranBytes {
    /**
     *
     * @param checkMAC CheckMAC
     * @return byte array
     */
    public static byte[] toBytes(CheckMAC checkMAC) {



        // The 8 covers the three type bytes plus 1 + 2 + 2 length bytes; e.g. an 8-byte MAC, an
        // empty signature and 16 data bytes give a 32-byte frame.
        byte[] buff = new byte[8 + checkMAC.getMac().length + checkMAC.getSign().length + checkMAC.getText().length];

        int index  = 0;

        buff[index++] = (byte) checkMAC.getKeyOwner(); // keyowner
        buff[index++] = (byte) checkMAC.getCertificateFormat(); // Certificate Format
        buff[index++] = (byte) checkMAC.getMacType(); // MAC Algorithm Type

        byte[] lenbuff = ByteUtils.int2BCDByteArray(checkMAC.getMac().length); // MAC Length
        // Only the second byte of the converted length is written, so the MAC length must fit in
        // that single byte.
        buff[index++] = lenbuff[1];

        System.arraycopy(checkMAC.getMac(), 0, buff, index, checkMAC.getMac().length); // MAC
        index += checkMAC.getMac().length;

        lenbuff = ByteUtils.int2BCDByteArray(checkMAC.getSign().length); // Signature Length
        buff[index++] = lenbuff[0];
        buff[index++] = lenbuff[1];

        System.arraycopy(checkMAC.getSign(), 0, buff, index, checkMAC.getSign().length); // Signature
        index += checkMAC.getSign().length;

        lenbuff = ByteUtils.int2BCDByteArray(checkMAC.getText().length); // datalen
        buff[index++] = lenbuff[0];
        buff[index++] = lenbuff[1];

        System.arraycopy(checkMAC.getText(), 0, buff, index, checkMAC.getText().length); // Data

        return buff;
    }
}
