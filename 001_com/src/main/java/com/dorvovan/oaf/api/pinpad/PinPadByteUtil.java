/*
 * Builds the request byte frames for pin pad key loading and encryption commands from key and
 * encryption entities. Each static method sizes an array up front, fills it with an advancing
 * cursor, and returns it. Data lengths come from ByteUtils.int2BCDByteArray; some frames send both
 * of its bytes and the working-key frame sends only the second. No state is kept between calls.
 */
package com.dorvovan.oaf.api.pinpad;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.key.MasterKey;

import java.util.ArrayList;
import java.util.List;

/**
 * @see PinPad 实现类方法byte转换
 */
public class PinPadByteUtil {

    /**
     * 密钥类型(Owner) + 算法ID(AlgorithmID)  + DecMKeyDes(为100时省略) + 密钥长度（2字节，BCD格式）(KeyLen) + 密钥值(Text)
     *
     * @param masterKeyInner @see MasterKey
     * @return 发送字节流
     */
    public static byte[] masterKeyToBytes(MasterKey masterKeyInner) {
        // The 4 counts the owner byte, the algorithm byte and the two length bytes. For example, a
        // 16-byte key with DecMKeyDes 100 gives a 20-byte frame.
        int sendLen = 4 + masterKeyInner.getText().length;
        // The value 100 means the DecMKeyDes byte is left out; any other value adds one byte,
        // placed after the algorithm.
        if (masterKeyInner.getDecMKeyDes() != 100) {
            sendLen++;
        }
        byte[] sendData = new byte[sendLen];
        int count = 0;
        sendData[count++] = (byte) masterKeyInner.getOwner();
        sendData[count++] = (byte) masterKeyInner.getAlgorithmID();
        if (masterKeyInner.getDecMKeyDes() != 100) {
            sendData[count++] = (byte) masterKeyInner.getDecMKeyDes();
        }
        // Both bytes of the BCD length are sent, high byte first.
        byte[] lengthBytes = ByteUtils.int2BCDByteArray(masterKeyInner.getText().length);
        sendData[count++] = lengthBytes[0];
        sendData[count++] = lengthBytes[1];
        System.arraycopy(masterKeyInner.getText(), 0, sendData, count, masterKeyInner.getText().length);
        count += masterKeyInner.getText().length;
        return sendData;
    }

    public static byte[] encMasterKeyToBytes(MasterKey masterKeyInner, byte[] checkValue) {
        // This is the single byte that carries the check-value length after the key text.
        int datalenDec = 1;

        int sendLen = 4 + masterKeyInner.getText().length + datalenDec + checkValue.length;
        // The string form of the value is never empty, so this branch always runs: the frame
        // always has the extra byte, and it is filled from getDecMKeyIdx. A 16-byte key with a
        // 4-byte check value gives 4 + 16 + 1 + 4 + 1 = 26 bytes.
        if (!TextUtils.isEmpty(masterKeyInner.getDecMKeyDes() + "")) {
            sendLen++;
        }
        byte[] sendData = new byte[sendLen];
        int count = 0;
        sendData[count++] = (byte) masterKeyInner.getOwner();
        sendData[count++] = (byte) masterKeyInner.getOwnerDes();
        if (!TextUtils.isEmpty(masterKeyInner.getDecMKeyDes() + "")) {
            sendData[count++] = (byte) masterKeyInner.getDecMKeyIdx();
        }
        byte[] lengthBytes = ByteUtils.int2BCDByteArray(masterKeyInner.getText().length);
        sendData[count++] = lengthBytes[0];
        sendData[count++] = lengthBytes[1];
        System.arraycopy(masterKeyInner.getText(), 0, sendData, count, masterKeyInner.getText().length);
        count += masterKeyInner.getText().length;
        // The check-value length is written as a plain binary byte, not in BCD.
        sendData[count++] = (byte) checkValue.length;
        System.arraycopy(checkValue, 0, sendData, count, checkValue.length);
        return sendData;
    }

    /**
     * 主密钥索引(KeyType 无索引则-1) + 密钥类别(KType) + 算法(Alg) + 密钥数据长度(KeyLen: BCD格式) + 密钥密文(Data) + 校验值长度(KCVLen: BCD格式) + 校验值密文(KCV)
     *
     * @param mkIdx
     * @param workingKeyList
     * @return
     */
    public static byte[] workingKeyToBytes(int mkIdx, List<WorkingKeyEntity> workingKeyList) {


        List<byte[]> mybs = new ArrayList<>();

        int sendWKlen = 0;

        // Only the first three entries of the list are encoded; any further entries are ignored.
        for (int i = 0; i < Math.min(workingKeyList.size(), 3); i++) {

            int keyType = 0;

            int alg = 0;

            int flag = -1;
            WorkingKeyEntity wkeyEntity = workingKeyList.get(i);
            //工作密钥类别
            switch (wkeyEntity.getwKeyType()) {
                // Key-type codes are PIN 1, MAC 2 and TD 3; any other type stays 0.
                case PINKEY: {
                    keyType = 0x01;
                    break;
                }
                case MACKEY: {
                    keyType = 0x02;
                    break;
                }
                case TDKEY: {
                    keyType = 0x03;
                    break;
                }
                default:
                    break;
            }
            //算法
            switch (wkeyEntity.getDesAlgMode()) {
                case DES: {
                    alg = 1;
                    break;
                }
                // With no algorithm given, an 8-byte key is taken as DES (1) and any other length
                // as TDES (0).
                case NONE: {
                    if (wkeyEntity.getData().length == 8) {
                        alg = 1;
                    } else {
                        alg = 0;
                    }
                    break;
                }
                case TDES: {
                    alg = 0;
                    break;
                }
                default:
                    break;
            }

            int startCount = 0;


            // The 4 counts the type, algorithm, key-length and check-length bytes; one more byte
            // is added when the entry carries a master-key index (not -1).
            if (wkeyEntity.getmKeyIndex() != -1) {
                flag = 4 + wkeyEntity.getData().length + wkeyEntity.getCheckValue().length + 1;
            } else {
                flag = 4 + wkeyEntity.getData().length + wkeyEntity.getCheckValue().length;
            }
            sendWKlen += flag;

            // Entry layout: optional master-key index, type, algorithm, one length byte, key data,
            // one length byte, check value. Only the second byte of each BCD length is written, so
            // the high byte is dropped.
            byte[] temp = new byte[flag];
            //主密钥索引
            if (wkeyEntity.getmKeyIndex() != -1) {
                temp[startCount++] = (byte) wkeyEntity.getmKeyIndex();
            }
            //密钥类型
            temp[startCount++] = (byte) keyType;
            //算法
            temp[startCount++] = (byte) alg;
            //密钥数据长度
            byte[] keyLen = ByteUtils.int2BCDByteArray(wkeyEntity.getData().length);
            //校验值长度
            byte[] kcvLen = ByteUtils.int2BCDByteArray(wkeyEntity.getCheckValue().length);

            //密钥数据长度，仅取一字节
            temp[startCount++] = keyLen[1];
            //密钥密文
            System.arraycopy(wkeyEntity.getData(), 0, temp, startCount, wkeyEntity.getData().length);
            startCount += wkeyEntity.getData().length;
            //校验值长度，仅取一字节
            temp[startCount++] = kcvLen[1];
            //校验值密文
            System.arraycopy(wkeyEntity.getCheckValue(), 0, temp, startCount, wkeyEntity.getCheckValue().length);
            startCount += wkeyEntity.getCheckValue().length;
            mybs.add(temp);
        }
        // The 2 leading bytes are the master-key index and the entry count. For example, one entry
        // with no index, 16 key bytes and a 4-byte check value is 24 bytes, giving a 26-byte
        // frame.
        int sendLen = 2 + sendWKlen;
        byte[] sendData = new byte[sendLen];
        int sCount = 0;
        sendData[sCount++] = (byte) mkIdx;
        sendData[sCount++] = (byte) mybs.size();
        for (byte[] newbs : mybs) {
            System.arraycopy(newbs, 0, sendData, sCount, newbs.length);
            sCount += newbs.length;
        }
        return sendData;
    }

    /**
     * 密钥索引(KeyIdx) + 类型(Type) + 算法(Alg) + 数据长度(DataLen-2字节 ,BCD格式) + 待加密数据(Data)
     *
     * @param encryptionEntity
     * @return
     */
    public static byte[] encryptByMKeyToBytes(EncryptionEntity encryptionEntity) {

        // The 5 counts key index, type, algorithm and two length bytes; 8 data bytes give 13.
        int sendLen = 5 + encryptionEntity.getData().length;

        byte[] sendData = new byte[sendLen];


        //数据长度
        byte[] keyLen = ByteUtils.int2BCDByteArray(encryptionEntity.getData().length);

        // The type byte is always sent as 0x00.
        int type = 0x00;

        int alg = 0;

        switch (encryptionEntity.getDesAlgorithmModeEnum()) {
            case DES: {
                alg = 0x01;
                break;
            }
            // NONE maps to the TDES code here with no check of the data length, unlike the
            // working-key methods.
            case NONE:
            case TDES: {
                alg = 0x00;
                break;
            }
            default:
                break;
        }

        int startCount = 0;

        sendData[startCount++] = (byte) encryptionEntity.getKeyIndex();

        sendData[startCount++] = (byte) type;

        sendData[startCount++] = (byte) alg;
        //数据长度
        sendData[startCount++] = keyLen[0];

        sendData[startCount++] = keyLen[1];
        //待加密数据
        System.arraycopy(encryptionEntity.getData(), 0, sendData, startCount, encryptionEntity.getData().length);


        return sendData;
    }

    /**
     * des工作密钥
     * 加解密方式(Mode) + 功能码(Alg)  + 工作密钥类别(KType) + 密钥索引(KeyIdx) + 初始向量(IV) + 数据长度(DataLen-2字节 ,BCD格式) + 待处理数据(Data)
     *
     * @param encryptionEntity
     * @return
     */
    public static byte[] desByWKeyToBytes(EncryptionEntity encryptionEntity) {
        // The 4 counts mode, algorithm, key type and key index. An 8-byte IV and 16 data bytes
        // give 4 + 8 + 2 + 16 = 30.
        int sendLen = 4 + encryptionEntity.getInitVector().length + 2 + encryptionEntity.getData().length;
        byte[] sendData = new byte[sendLen];
        //数据长度
        byte[] keyLen = ByteUtils.int2BCDByteArray(encryptionEntity.getData().length);
        // 加密类型
        int mode = 0;
        // This needs an entity built with the six-argument constructor: the three-argument one
        // leaves mode, key type and IV null, and a switch on a null enum throws
        // NullPointerException.
        switch (encryptionEntity.getDesModeEnum()) {
            case ENCRYPT: {
                mode = 0x00;
                break;
            }
            case DECRYPT: {
                mode = 0x01;
                break;
            }
            default:
                break;
        }
        int alg = 0;
        //算法
        switch (encryptionEntity.getDesAlgorithmModeEnum()) {
            case DES: {
                alg = 0x01;
                break;
            }
            case NONE:
                // As with working keys, 8-byte data selects DES (1) and any other length selects
                // TDES (0).
                if (encryptionEntity.getData().length == 8) {
                    alg = 1;
                } else {
                    alg = 0;
                }
                break;
            case TDES: {
                alg = 0x00;
                break;
            }
            default:
                break;
        }
        int keyType = 0;
        //工作密钥类别
        switch (encryptionEntity.getwKeyType()) {
            case PINKEY: {
                keyType = 0x01;
                break;
            }
            case MACKEY: {
                keyType = 0x02;
                break;
            }
            case TDKEY: {
                keyType = 0x03;
                break;
            }
            default:
                break;
        }
        int startCount = 0;
        sendData[startCount++] = (byte) mode;
        sendData[startCount++] = (byte) alg;
        sendData[startCount++] = (byte) keyType;
        sendData[startCount++] = (byte) encryptionEntity.getKeyIndex();
        System.arraycopy(encryptionEntity.getInitVector(), 0, sendData, startCount, encryptionEntity.getInitVector().length);
        startCount += encryptionEntity.getInitVector().length;
        //数据长度
        sendData[startCount++] = (byte) keyLen[0];
        sendData[startCount++] = (byte) keyLen[1];
        //待处理数据
        System.arraycopy(encryptionEntity.getData(), 0, sendData, startCount, encryptionEntity.getData().length);
        return sendData;
    }

}
