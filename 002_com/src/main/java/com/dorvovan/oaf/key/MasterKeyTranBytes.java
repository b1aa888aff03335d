package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

/**
 * describe byte array conversion class of Master Key
 */

public class MasterKeyTranBytes {
    /**
     *
     * @param key Class of Master Key
     * @return byte array
     */
    public static byte[] toBytes(MasterKey key) {
        
        // 4 counts owner, algorithm ID and two BCD length bytes. A 16-byte key with a decryption
        // key ID of 5 gives 21 bytes.
        int len = 4 + key.getText().length;

        // 100 means no decryption master key ID is sent
        if (key.getDecMKeyDes() != 100){
            len += 1;
        }

        byte[] buff = new byte[len];
        int index  = 0;

        buff[index++] = (byte) key.getOwner();
        buff[index++] = (byte) key.getAlgorithmID(); // algorithmID

        // Add the decryption master key ID when it is set
        if (key.getDecMKeyDes() != 100){
            buff[index++] = (byte) key.getDecMKeyDes(); // key ID
        }

        byte[] lenbuff = ByteUtils.int2BCDByteArray(key.getText().length);
        buff[index++] = lenbuff[0]; // length
        buff[index++] = lenbuff[1];

        System.arraycopy(key.getText(), 0, buff, index, key.getText().length); // data
        return buff;
    }
    /**
     *
     * @param key Class of Master Key
     * @param decryptKeyBuff Decryption Key
     * @return byte array
     */
    public static byte[] toBytes(MasterKey key, byte[] decryptKeyBuff) {

        // The extra 1 is the length byte written before decryptKeyBuff.
        int len = 4 + key.getText().length + 1 + decryptKeyBuff.length;

        if (key.getDecMKeyDes() != 100){
            len += 1;
        }
        byte[] buff = new byte[len];
        int index  = 0;

        // Layout: owner, algorithm ID, key ID when written, 2-byte BCD length, key data, one
        // length byte, decryption key data.
        buff[index++] = (byte) key.getOwner();
        buff[index++] = (byte) key.getAlgorithmID(); // algorithmID

        // Decryption master key ID
        if (key.getDecMKeyDes() != 100){
            buff[index++] = (byte) key.getDecMKeyDes(); // key ID
        }

        byte[] lenbuff = ByteUtils.int2BCDByteArray(key.getText().length);
        buff[index++] = lenbuff[0]; // length
        buff[index++] = lenbuff[1];

        System.arraycopy(key.getText(), 0, buff, index, key.getText().length); // data
        index += key.getText().length;

        // This length is a plain byte cast, not BCD, so lengths above 255 wrap.
        buff[index++] = (byte) decryptKeyBuff.length;
        System.arraycopy(decryptKeyBuff, 0, buff, index, decryptKeyBuff.length);

        return buff;
    }

}
