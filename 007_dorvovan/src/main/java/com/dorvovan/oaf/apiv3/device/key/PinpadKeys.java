/*
 * Sends key material to the pinpad by packing records into a byte buffer and passing it to the
 * device command call, between an open and a close of a pinpad handle. Each record is a tag byte,
 * two length bytes and the value. The load methods first send command 1 in its own session, which
 * carries the decryption algorithm record, and send the key only after that command returns 0. The
 * seed, model and session methods first resolve caller indices to device indices through
 * MasterKeyDao. When no mapping is stored, they ask inner key storage whether a key exists at that
 * index. They save new slot mappings only after the device accepts the command. The codes -7010,
 * -7011 and -7001 are produced here. The load methods otherwise return the device result
 * unchanged, while the other methods reduce any failure to -1.
 */
package com.dorvovan.oaf.apiv3.device.key;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CipherModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DecryptKeyAlgorithmEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * 密钥加密相关JNI方法
 */
 class PinpadKeys {

    /**
     * 加载主密钥
     *
     * @param decryptKeyIndex  用于解密主密钥密文的密钥索引
     * @param kek              主密钥数据
     * @param keyLength        主密钥数据长度
     * @param keyIndex         目标主密钥索引
     * @param decryptKeyAlgorithmEnum 密钥算法
     * @return 底层返回值，0为成功
     */
    static int loadKek(int decryptKeyIndex, byte[] kek, int keyLength, int keyIndex, DecryptKeyAlgorithmEnum decryptKeyAlgorithmEnum) {
        // Each step opens its own pinpad session. An open failure returns -7010 before any command
        // is sent.
        int[] ddi_handle = new int[10];

        int ret = Ddi.ddi_pinpad_opendevice(0, ddi_handle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        // The buffer ends up 4 bytes long: tag 1, length 0x0001, and the single algorithm byte
        // written by the switch.
        byte[] SendBuf = new byte[100];

        int SendLen = 0;

        SendBuf[SendLen++] = 0x01; // Decryption Algorithm type
        SendBuf[SendLen++] = 0x00; // length
        SendBuf[SendLen++] = 0x01; // length
        switch (decryptKeyAlgorithmEnum) {
            default:
                SendBuf[SendLen++] = 0x0;
                break;
        }

        ret = Ddi.ddi_pinpad_deal_cmd(ddi_handle[0], 3, 0x01, SendLen, SendBuf, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        // The handle is closed before the result is checked, so a failed algorithm command still
        // releases the device before -7011 is returned.
        Ddi.ddi_pinpad_closedevice(0, ddi_handle);

        //设置密钥解密算法
        if (ret != 0)
            return -7011;

        //装载主密钥
        int[] ddi_handle2 = new int[10];

        ret = Ddi.ddi_pinpad_opendevice(0, ddi_handle2);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        // Three records follow: tag 2 with the target keyIndex, tag 4 with decryptKeyIndex, and
        // tag 5 with the key bytes. The header takes 11 bytes, so keyLength 16 gives a command
        // length of 27, and the 512-byte buffer fits key data up to 501 bytes.
        byte[] data_buf = new byte[512];

        int data_len = 0;

        data_buf[data_len++] = 0x02;    //MFK Index
        data_buf[data_len++] = 0x00;    //key of key data length
        data_buf[data_len++] = 0x01;    //key of key data length
        data_buf[data_len++] = (byte) keyIndex; //key of key index

        data_buf[data_len++] = 0x04;
        data_buf[data_len++] = 0x00;    //key of key data length
        data_buf[data_len++] = 0x01;    //key of key data length
        data_buf[data_len++] = (byte) decryptKeyIndex;

        data_buf[data_len++] = 5; //Dest Key DATA
        // keyLength is cast to short and split into the two length bytes of tag 5. kek must hold
        // at least keyLength bytes, or the copy below throws, and nothing in this method catches
        // it.
        byte[] keyLenBuf = ByteUtils.short2ByteArrayHigh((short) keyLength);
        data_buf[data_len++] = keyLenBuf[0];
        data_buf[data_len++] = keyLenBuf[1]; //key of key data length

        System.arraycopy(kek, 0, data_buf, data_len, keyLength);

        data_len += keyLength;

        LogUtils.debug("kekLen:{}", data_len);

        // Command 3 carries the key load. Its result is returned as it is, and the close result is
        // only logged.
        ret = Ddi.ddi_pinpad_deal_cmd(ddi_handle2[0], 3, 3, data_len, data_buf, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        int ret2 = Ddi.ddi_pinpad_closedevice(0, ddi_handle2);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret2);
        return ret;
    }

    /**
     * 热加载主密钥
     *
     * @param decryptKeyIndex  用于解密主密钥密文的密钥索引
     * @param kek              主密钥数据
     * @param keyLength        主密钥数据长度
     * @param keyIndex         目标主密钥索引
     * @param decryptKeyAlgorithmEnum 密钥算法
     * @return 底层返回值，0为成功
     */
    static int loadKekReversed(int decryptKeyIndex, byte[] kek, int keyLength, int keyIndex, DecryptKeyAlgorithmEnum decryptKeyAlgorithmEnum) {
        //设置密钥解密算法
        int[] ddi_handle = new int[10];

        byte[] SendBuf = new byte[100];

        int SendLen = 0;


        // This is the same algorithm step as in loadKek, but the handle is closed explicitly on
        // both the failure path and the success path, and only the success close is logged.
        int ret = Ddi.ddi_pinpad_opendevice(0, ddi_handle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        SendBuf[SendLen++] = 0x01; // Decryption Algorithm type
        SendBuf[SendLen++] = 0x00; // length
        SendBuf[SendLen++] = 0x01; // length
        switch (decryptKeyAlgorithmEnum) {
            default:
                SendBuf[SendLen++] = 0x0;
                break;
        }

        ret = Ddi.ddi_pinpad_deal_cmd(ddi_handle[0], 3, 0x01, SendLen, SendBuf, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);

        if (ret != 0) {
            Ddi.ddi_pinpad_closedevice(0, ddi_handle);
            return -7011;
        }

        ret = Ddi.ddi_pinpad_closedevice(0, ddi_handle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

        //装载主密钥
        int[] ddi_handle2 = new int[10];

        ret = Ddi.ddi_pinpad_opendevice(0, ddi_handle2);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }

        byte[] data_buf = new byte[512];

        int data_len = 0;
        // Tags and record order differ from loadKek: tag 4 holds decryptKeyIndex first, tag 6
        // holds the target keyIndex, and tag 7 holds the key bytes. The 11-byte header is the
        // same, so keyLength 16 again gives 27.
        data_buf[data_len++] = 0x04;
        data_buf[data_len++] = 0x00;    //key of key data length
        data_buf[data_len++] = 0x01;    //key of key data length
        data_buf[data_len++] = (byte) decryptKeyIndex;

        data_buf[data_len++] = 0x06;
        data_buf[data_len++] = 0x00;    //key of key data length
        data_buf[data_len++] = 0x01;    //key of key data length
        data_buf[data_len++] = (byte) keyIndex;

        data_buf[data_len++] = 7; //Dest Key DATA
        byte[] keyLenBuf = ByteUtils.short2ByteArrayHigh((short) keyLength);
        data_buf[data_len++] = keyLenBuf[0];
        data_buf[data_len++] = keyLenBuf[1]; //key of key data length

        System.arraycopy(kek, 0, data_buf, data_len, keyLength);

        data_len += keyLength;

        LogUtils.debug("kekLen:{}", data_len);

        // Command 4 is sent here, where loadKek sends command 3. The raw device result is
        // returned.
        ret = Ddi.ddi_pinpad_deal_cmd(ddi_handle2[0], 3, 4, data_len, data_buf, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        int ret2 = Ddi.ddi_pinpad_closedevice(0, ddi_handle2);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret2);
        return ret;
    }


    //写入基础种子密钥
    static int writeBseedKey(int bkpkIndex, int bseedIndex, byte[] bkpkData, byte[] bkpkKsn) throws Exception {
        try {
            // A null ksn, or one shorter than 8 bytes, is replaced by 8 zero bytes. A longer ksn
            // is accepted, and only its first 8 bytes are copied into the record.
            if (bkpkKsn == null || bkpkKsn.length < 8) {
                bkpkKsn = new byte[8];
                Arrays.fill(bkpkKsn, (byte) 0);
            }
            //用户索引到底层索引与颠覆关系表
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            // With no stored mapping for bkpkIndex, inner key storage is asked whether a key is
            // present at that index. If one is, an identity mapping (user index equals real index)
            // is saved; if not, -7001 is returned and no command reaches the pinpad.
            KeyBean keyUserToRealMapper = masterKeyDao.findKey(bkpkIndex);
            if (keyUserToRealMapper == null) {
                Ddi.ddi_innerkey_open();
                int ddiRetVal = Ddi.ddi_innerkey_ioctl_key_check(0, bkpkIndex);
                Ddi.ddi_innerkey_close();
                //底层不存在该索引的主密钥
                if (ddiRetVal != 0) {
                    masterKeyDao.clearKeys();
                    return -7001;
                }
                LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", bkpkIndex);
                keyUserToRealMapper = new KeyBean(bkpkIndex, bkpkIndex, 0);
                masterKeyDao.saveKey(keyUserToRealMapper);
            }
            int[] ddi_handle2 = new int[10];

            byte[] keyByte = bkpkData;
            byte[] ksn = bkpkKsn;
            // The cast keeps only the low eight bits of the stored real index, so 130 is sent as
            // the byte 0x82.
            byte keyIndex = (byte) keyUserToRealMapper.getmKeyRealIndex();

            int SendLen = 0;
            // Records are tag 8 with the real master index, tag 9 with bseedIndex, tag 0x0a with
            // the 8-byte ksn, and tag 0x0b with the key. The fixed parts take 22 bytes, so a
            // 16-byte key gives SendLen 38, and the 128-byte buffer fits key data up to 106 bytes.
            byte[] data_buf = new byte[128];

            //mfk key of key tag
            data_buf[SendLen++] = 0x08;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            data_buf[SendLen++] = keyIndex;
            //base seed key index tag
            data_buf[SendLen++] = 0x09;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            data_buf[SendLen++] = (byte) bseedIndex;
            // tag -ksn
            data_buf[SendLen++] = 0xa;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 8; //ksn length
            System.arraycopy(ksn, 0, data_buf, SendLen, 8);
            SendLen += 8;

            // key data tag
            int keyLen = keyByte.length;
            data_buf[SendLen++] = 0x0b;
            // The whole keyByte array is sent, so its length sets the key length. A null keyByte
            // throws when its length is read above, and the catch turns that into -1.
            byte[] lenBytes = ByteUtils.short2ByteArrayHigh((short) keyLen);
            data_buf[SendLen++] = lenBytes[0];
            data_buf[SendLen++] = lenBytes[1];

            System.arraycopy(keyByte, 0, data_buf, SendLen, keyLen);
            SendLen += keyLen;

            LogUtils.debug("writeBseedKey Len:{}", SendLen);

            // The pinpad is opened only after the lookup and packing are done, so a failure in
            // either step never leaves a handle open.
            int ret = Ddi.ddi_pinpad_opendevice(0, ddi_handle2);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }

            ret = Ddi.ddi_pinpad_deal_cmd(ddi_handle2[0], 3, 0x05, SendLen, data_buf, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int ret2 = Ddi.ddi_pinpad_closedevice(0, ddi_handle2);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret2);
            // A device failure returns -1, so the bseedIndex mapping below is saved only when
            // command 5 returns 0.
            if (ret != 0) {
                return -1;
            }
            // The seed slot is recorded as an identity mapping, and then clearKeys runs, as it
            // also does on the -7001 path.
            masterKeyDao.saveKey(new KeyBean(bseedIndex, bseedIndex, 0));
            masterKeyDao.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    //写入机型主密钥
    static int writeGkmKey(int gkmIndex, int realIndex, byte[] keyByte, byte[] ksn) throws Exception {
        try {
            // This follows writeBseedKey step by step, with realIndex in place of bseedIndex: the
            // same ksn default, the same mapping check (here for gkmIndex), the same tags 8, 9,
            // 0x0a and 0x0b, the same command 5 and the same return codes.
            if (ksn == null || ksn.length < 8) {
                ksn = new byte[8];
                Arrays.fill(ksn, (byte) 0);
            }
            //用户索引到底层索引与颠覆关系表
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            KeyBean keyUserToRealMapper = masterKeyDao.findKey(gkmIndex);
            if (keyUserToRealMapper == null) {
                Ddi.ddi_innerkey_open();
                int ddiRetVal = Ddi.ddi_innerkey_ioctl_key_check(0, gkmIndex);
                Ddi.ddi_innerkey_close();
                //底层不存在该索引的主密钥
                if (ddiRetVal != 0) {
                    masterKeyDao.clearKeys();
                    return -7001;
                }
                LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", gkmIndex);
                keyUserToRealMapper = new KeyBean(gkmIndex, gkmIndex, 0);
                masterKeyDao.saveKey(keyUserToRealMapper);
            }
            int[] ddi_handle2 = new int[10];

            byte keyIndex = (byte) keyUserToRealMapper.getmKeyRealIndex();

            int SendLen = 0;
            byte[] data_buf = new byte[128];

            //mfk key of key tag
            data_buf[SendLen++] = 0x08;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            data_buf[SendLen++] = keyIndex;
            //target key index tag
            data_buf[SendLen++] = 0x09;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            // realIndex is written as given. Only gkmIndex goes through the mapping lookup, and no
            // lookup is done for the target.
            data_buf[SendLen++] = (byte) realIndex;
            // tag -ksn
            data_buf[SendLen++] = 0xa;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 8; //ksn length
            System.arraycopy(ksn, 0, data_buf, SendLen, 8);
            SendLen += 8;

            // key data tag
            int keyLen = keyByte.length;
            data_buf[SendLen++] = 0x0b;
            byte[] lenBytes = ByteUtils.short2ByteArrayHigh((short) keyLen);
            data_buf[SendLen++] = lenBytes[0];
            data_buf[SendLen++] = lenBytes[1];

            System.arraycopy(keyByte, 0, data_buf, SendLen, keyLen);
            SendLen += keyLen;

            LogUtils.debug("writeGkmKey Len:{}", SendLen);

            int ret = Ddi.ddi_pinpad_opendevice(0, ddi_handle2);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }

            ret = Ddi.ddi_pinpad_deal_cmd(ddi_handle2[0], 3, 0x05, SendLen, data_buf, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int ret2 = Ddi.ddi_pinpad_closedevice(0, ddi_handle2);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret2);
            if (ret != 0) {
                return -1;
            }
            // The mapping for realIndex is saved only after the device accepts the command.
            masterKeyDao.saveKey(new KeyBean(realIndex, realIndex, 0));
            masterKeyDao.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    //生成工作密钥
    static int generateSessionKey(int gkmIndex,
                                  int bkpkIndex,
                                  byte[] part1,
                                  byte[] part2,
                                  byte[] part3,
                                  byte[] bkpkKsn,
                                  WorkKeyTypeEnum updateKeyType,
                                  int sessionIndex,
                                  CipherModeEnum cipherModeEnum,
                                  CalcModeEnum calcModeEnum) {
        try {
            // The ksn gets the same 8-zero-byte default as in the write methods.
            if (bkpkKsn == null || bkpkKsn.length < 8) {
                bkpkKsn = new byte[8];
                Arrays.fill(bkpkKsn, (byte) 0);
            }
            //生成机型主密钥索引转换
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            // gkmIndex and bkpkIndex go through the same lookup. A missing mapping triggers an
            // inner key check, and a key absent from the device returns -7001 before any session
            // slot is touched.
            KeyBean keyUserToRealMapper = masterKeyDao.findKey(gkmIndex);
            if (keyUserToRealMapper == null) {
                Ddi.ddi_innerkey_open();
                int ddiRetVal = Ddi.ddi_innerkey_ioctl_key_check(0, gkmIndex);
                Ddi.ddi_innerkey_close();
                //底层不存在该索引的主密钥
                if (ddiRetVal != 0) {
                    masterKeyDao.clearKeys();
                    return -7001;
                }
                LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", gkmIndex);
                keyUserToRealMapper = new KeyBean(gkmIndex, gkmIndex, 0);
                masterKeyDao.saveKey(keyUserToRealMapper);
            }
            LogUtils.debug("generateSessionKey gkmKeyIndex {} realmKeyIdx {}", gkmIndex, keyUserToRealMapper.getmKeyRealIndex());

            //BKPK密钥索引转换
            KeyBean bKpkKeyUserToRealMapper = masterKeyDao.findKey(bkpkIndex);
            if (bKpkKeyUserToRealMapper == null) {
                Ddi.ddi_innerkey_open();
                int ddiRetVal = Ddi.ddi_innerkey_ioctl_key_check(0, bkpkIndex);
                Ddi.ddi_innerkey_close();
                //底层不存在该索引的主密钥
                if (ddiRetVal != 0) {
                    masterKeyDao.clearKeys();
                    return -7001;
                }
                LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", bkpkIndex);
                bKpkKeyUserToRealMapper = new KeyBean(bkpkIndex, bkpkIndex, 0);
                masterKeyDao.saveKey(bKpkKeyUserToRealMapper);
            }
            LogUtils.debug("generateSessionKey bseedKeyIndex {} realmKeyIdx {}", bkpkIndex, bKpkKeyUserToRealMapper.getmKeyRealIndex());

            //工作密钥索引转换
            KeyBean sessionKeyUserToRealMapper = masterKeyDao.findKey(sessionIndex);
            // The session index gets no device check. An absent mapping is created and saved at
            // once, before the command runs, while the slot set below is saved only on success.
            if (sessionKeyUserToRealMapper == null) {
                sessionKeyUserToRealMapper = new KeyBean(sessionIndex, sessionIndex, 0);
                masterKeyDao.saveKey(sessionKeyUserToRealMapper);
            }
            LogUtils.debug("generateSessionKey sessionKeyIndex {} realmKeyIdx {}", sessionIndex, sessionKeyUserToRealMapper.getmKeyRealIndex());
            // each session index owns four slots: tak, tpk, tdk, tek
            int keyIndex = sessionIndex * 4;
            // The slot is sessionIndex times 4, plus 0, 1, 2 or 3. For sessionIndex 3, a PINKEY
            // lands in 13 and a MACKEY in 12. Any type other than MACKEY, PINKEY or TDKEY takes
            // the fourth slot through the else branch.
            if (updateKeyType == WorkKeyTypeEnum.MACKEY) {
                keyIndex += 0;
                sessionKeyUserToRealMapper.setTakRealIndex(keyIndex);
                LogUtils.debug("wKey is tak,idx {}", keyIndex);
            } else if (updateKeyType == WorkKeyTypeEnum.PINKEY) {
                keyIndex += 1;
                sessionKeyUserToRealMapper.setTpkRealIndex(keyIndex);
                LogUtils.debug("wKey is tpk,idx {}", keyIndex);
            } else if (updateKeyType == WorkKeyTypeEnum.TDKEY) {
                keyIndex += 2;
                sessionKeyUserToRealMapper.setTdkRealIndex(keyIndex);
                LogUtils.debug("wKey is tdk,idx {}", keyIndex);
            } else {
                keyIndex += 3;
                sessionKeyUserToRealMapper.setTekRealIndex(keyIndex);
                LogUtils.debug("wKey is tek,idx {}", keyIndex);
            }

            // Enum values not listed in the switches keep the default 0, the same byte as ECB or
            // DECRYPT.
            byte cipherMode = 0;
            byte calcMode = 0;
            switch (cipherModeEnum) {
                case ECB:
                    cipherMode = 0;
                    break;
                case CBC:
                    cipherMode = 1;
                    break;
                case OWF2:
                    cipherMode = 2;
                    break;
                default:
                    break;
            }
            switch (calcModeEnum) {
                case DECRYPT:
                    calcMode = 0;
                    break;
                case ENCRYPT:
                    calcMode = 1;
                    break;
                default:
                    break;
            }
            int[] ddi_handle2 = new int[10];
            int SendLen = 0;

            // Tags 0x0c, 0x0d and 0x0e carry the real GKM index, the real BKPK index and the slot,
            // and tag 10 carries the 8-byte ksn. Tag 15 carries 16 bytes made from the first 8 of
            // part1 and the first 8 of part2, tag 16 the first 16 bytes of part3, and tags 17 and
            // 18 the mode bytes. Every call packs exactly 69 bytes into the 128-byte buffer.
            byte[] data_buf = new byte[128];

            //GKM tag
            data_buf[SendLen++] = 0x0c;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            data_buf[SendLen++] = (byte) keyUserToRealMapper.getmKeyRealIndex();
            //baseseed key idx
            data_buf[SendLen++] = 0x0d;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            data_buf[SendLen++] = (byte) bKpkKeyUserToRealMapper.getmKeyRealIndex();
            //store key idx
            data_buf[SendLen++] = 0x0e;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            // Only the low eight bits of keyIndex reach the device, so 64 * 4 = 256 is sent as 0.
            data_buf[SendLen++] = (byte) keyIndex;
            // - key part ksn
            data_buf[SendLen++] = 10;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 8;
            System.arraycopy(bkpkKsn, 0, data_buf, SendLen, 8);
            SendLen += 8;

            //key part tag
            data_buf[SendLen++] = 15;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 16;
            // part1 and part2 must each hold at least 8 bytes, and part3 at least 16. Shorter
            // arrays throw, and the catch returns -1.
            System.arraycopy(part1, 0, data_buf, SendLen, 8);
            SendLen += 8;
            System.arraycopy(part2, 0, data_buf, SendLen, 8);
            SendLen += 8;

            //MAC key part tag
            data_buf[SendLen++] = 16;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 16;
            System.arraycopy(part3, 0, data_buf, SendLen, 16);
            SendLen += 16;

            data_buf[SendLen++] = 17;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            data_buf[SendLen++] = cipherMode;

            data_buf[SendLen++] = 18;
            data_buf[SendLen++] = 0x00;
            data_buf[SendLen++] = 1;
            data_buf[SendLen++] = calcMode;

            LogUtils.debug("generateSessionKey Len:{}", SendLen);

            int ret = Ddi.ddi_pinpad_opendevice(0, ddi_handle2);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }

            // Command 6 carries the session key request. The handle is closed whether or not the
            // command succeeded.
            ret = Ddi.ddi_pinpad_deal_cmd(ddi_handle2[0], 3, 0x06, SendLen, data_buf, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int ret2 = Ddi.ddi_pinpad_closedevice(0, ddi_handle2);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret2);

            // On success the bean, now carrying the slot set above, is saved again. On either path
            // clearKeys runs before 0 or -1 is returned.
            if (ret == 0) {
                masterKeyDao.saveKey(sessionKeyUserToRealMapper);
                masterKeyDao.clearKeys();
                return 0;
            }
            masterKeyDao.clearKeys();
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
