/*
 * Serializes at most the first three working keys into one frame: an owner byte, a key-count byte,
 * then one block per key. A block has an optional master-key index byte (skipped when the index is
 * -1), flag, type, one key-length byte, the key, one check-value-length byte and the check value.
 * The first loop builds and sizes each block, then all blocks are copied into a buffer of the
 * summed size.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;

import com.dorvovan.common.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * describe Class of Working Key Byte Array
 */

public class WorkingKeyTranBytes {
    /**
     *
     * @param workingKeys Working Key
     * @return byte array
     */
    public static byte[] toBytes(WorkingKeys workingKeys) {
        

        List<byte[]> keyByteList = new ArrayList<byte[]>();
        // The 2 covers the owner and count bytes.
        int allKeyLen = 2;

        // Keys past the third are dropped, so the count byte is at most 3.
        for (int i = 0; i < Math.min(workingKeys.getKeys().length, 3); i++) {


            WorkingKeys.WorkingKey key = workingKeys.getKeys()[i];

            // Example: a 16-byte key with a 4-byte check value and index -1 makes a 24-byte block;
            // with an index set it is 25.
            int len = key.getText().length + key.getCheckValue().length + 2 + 2;

            if (key.getmKeyIndex() != -1) {

                len += 1; // Encryption Key ID
            }

            allKeyLen += len;

            byte[] keybuff = new byte[len];
            int index = 0;

            if (key.getmKeyIndex() != -1) {
                keybuff[index++] = (byte) key.getmKeyIndex(); // Encryption Key ID
            }
            keybuff[index++] = (byte) key.getFlag(); // 1: PIK, 2:MAK
            keybuff[index++] = (byte) key.getType(); // 0: TDES, 1:DES
            
            byte[] lenbuff = ByteUtils.int2BCDByteArray(key.getText().length);
            byte[] lenbuff1 = ByteUtils.int2BCDByteArray(key.getCheckValue().length);
            
            // Only the second byte of each converted length is written.
            keybuff[index++] = lenbuff[1]; // Working Key Length
            System.arraycopy(key.getText(), 0, keybuff, index, key.getText().length);// Working Key Data
            
            index += key.getText().length;
            
            keybuff[index++] = lenbuff1[1]; // check key value length
            System.arraycopy(key.getCheckValue(), 0, keybuff, index, key.getCheckValue().length); // check key value
            keyByteList.add(keybuff);
        }

        byte[] buff = new byte[allKeyLen];
        int index  = 0;
        buff[index++] = (byte) workingKeys.getOwner();
        buff[index++] = (byte) keyByteList.size();

        for (byte[] key : keyByteList) {
            
            System.arraycopy(key, 0, buff, index, key.length);
            index += key.length;
        }
        return buff;
    }
}
