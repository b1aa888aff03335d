package com.dorvovan.oaf.key;

import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;

import com.dorvovan.common.ByteUtils;

/**
 *  describe Byte array conversion class of triple DES encryption or decryption
 */

public class DesTmsKeyTranBytes {
    /**
     *
     * @param encryptionDecrypt 3DES Encryption or Decryption Class
     * @return byte array
     */
    public static byte[] toBytes(EncryptionDecrypt encryptionDecrypt) {

        // Five header bytes (owner, op, algorithm, two BCD length bytes) precede the data, so 16
        // bytes of text give a 21-byte array. Key type and IV are not sent.
        byte[] data = new byte[5 + encryptionDecrypt.getText().length];
        int index = 0;
        byte[] lenbuff = ByteUtils.int2BCDByteArray(encryptionDecrypt.getText().length);

        data[index++] = (byte) encryptionDecrypt.getKeyOwner();
        data[index++] = (byte) encryptionDecrypt.getOp();
        data[index++] = (byte) encryptionDecrypt.getAlgorithmType();
        data[index++] = lenbuff[0];
        data[index++] = lenbuff[1];
        System.arraycopy(encryptionDecrypt.getText(), 0, data, index, encryptionDecrypt.getText().length);

        return data;
    }
}
