/*
 * Loads keys into the PIN pad by opening the device through Ddi, packing a tag/length/value
 * command into a byte buffer, handing it to ddi_pinpad_deal_cmd and closing the device again. Each
 * call does its own open and close. Every element is one tag byte, two length bytes and the value,
 * and single-byte values carry the fixed length bytes 0 then 1. The two KEK loaders first send a
 * separate four-byte command on its own open/close cycle and go on only when it returns 0. The
 * seed-key, GKM-key and session-key writers first resolve the key indexes they reference through
 * MasterKeyDao, falling back to an inner-key presence check, and save KeyBeans for the written
 * keys once the device accepts the command.
 */
package com.dorvovan.oaf.apiv3.device.keyload;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CipherModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DecryptKeyAlgorithmEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * Every method is static and builds its own device handles and command buffer, so calls share no
 * fields.
 */
public class KeyInjector {

    /**
     * Returns -7010 when either device open fails and -7011 when the preliminary command fails.
     * Otherwise it returns the raw ddi_pinpad_deal_cmd result of the KEK command, so 0 means
     * success. Nothing is caught here, so a null kek, or a kekLength beyond kek's size or beyond
     * the 501 bytes left in the buffer, surfaces as a runtime exception.
     */
    public static int loadKek(int kekIndex, byte[] kek, int kekLength, int mkeyIndex, DecryptKeyAlgorithmEnum decryptKeyAlgorithmEnum) {

        {
            int[] devHandles = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] cmd;
            // The switch has only a default branch, so every algorithm value takes the same path;
            // a null enum throws NullPointerException here.
            switch (decryptKeyAlgorithmEnum) {
                default:
                    cmd = new byte[100];
                    cmd[0] = (byte) 0x01;
                    cmd[1] = (byte) 0x00;
                    cmd[2] = (byte) 0x01;
                    cmd[3] = (byte) 0x00;

                    // Only the four prepared bytes are sent, not the rest of the 100-byte buffer.
                    // The device is closed before ret is checked, so the handle is released on
                    // both outcomes.
                    ret = Ddi.ddi_pinpad_deal_cmd(devHandles[0], 3, 1, 4, cmd, new int[0], new byte[0]);
                    LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                    Ddi.ddi_pinpad_closedevice(0, devHandles);
                    if (ret != 0) {
                        return -7011;
                    }
                    break;
            }
        }

        // A second, independent open is needed because the preliminary block has already closed
        // its handle.
        int[] devHandles = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(0, devHandles);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }
        byte[] cmd = new byte[512];

        // TLVs
        int index = 0;
        // Tag 0x02 carries mkeyIndex; the byte cast keeps only the low 8 bits, so indexes above
        // 255 wrap.
        cmd[index++] = (byte) 0x02;
        cmd[index++] = (byte) 0;
        cmd[index++] = (byte) 1;
        cmd[index++] = (byte) mkeyIndex;

        cmd[index++] = (byte) 0x04;
        cmd[index++] = (byte) 0;
        cmd[index++] = (byte) 1;
        cmd[index++] = (byte) kekIndex;

        cmd[index++] = (byte) 0x05;
        // The length goes into two bytes as produced by short2ByteArrayHigh, followed by the key
        // itself. For a 16-byte KEK this element is 19 bytes and the whole command is 27.
        byte[] temp = ByteUtils.short2ByteArrayHigh((short) kekLength);
        cmd[index++] = temp[0];
        cmd[index++] = temp[1];
        System.arraycopy(kek, 0, cmd, index, kekLength);
        index += kekLength;

        LogUtils.debug("kekLen:{}", index);
        // index now equals the number of bytes filled, so only that prefix of the 512-byte buffer
        // is sent.
        ret = Ddi.ddi_pinpad_deal_cmd(devHandles[0], 3, 3, index, cmd, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        // The close result is only logged; the caller receives the command's result.
        int closeRet = Ddi.ddi_pinpad_closedevice(0, devHandles);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", closeRet);
        return ret;

    }

    /**
     * Follows the same flow and return codes as loadKek. Its main command carries oldKekIndex
     * under tag 0x06 where loadKek sends mkeyIndex, puts the KEK under tag 0x07 and passes 4 as
     * the command argument. Its preliminary step checks ret before closing, but both branches
     * still close the device.
     */
    public static int loadKekAlt(int kekIndex, byte[] kek, int kekLength, int oldKekIndex, DecryptKeyAlgorithmEnum decryptKeyAlgorithmEnum) {
        {
            int[] devHandles = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] cmd;
            switch (decryptKeyAlgorithmEnum) {
                default:
                    cmd = new byte[100];
                    cmd[0] = (byte) 0x01;
                    cmd[1] = (byte) 0x00;
                    cmd[2] = (byte) 0x01;
                    cmd[3] = (byte) 0x00;

                    ret = Ddi.ddi_pinpad_deal_cmd(devHandles[0], 3, 1, 4, cmd, new int[0], new byte[0]);
                    LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
                    if (ret != 0) {
                        Ddi.ddi_pinpad_closedevice(0, devHandles);
                        return -7011;
                    }
                    ret = Ddi.ddi_pinpad_closedevice(0, devHandles);
                    LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                    break;
            }
        }

        int[] devHandles = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(0, devHandles);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
        if (ret != 0) {
            return -7010;
        }
        byte[] cmd = new byte[512];

        // TLVs
        int index = 0;
        // Tag 0x04 kekIndex comes first, then tag 0x06 oldKekIndex, then the KEK element.
        cmd[index++] = (byte) 0x04;
        cmd[index++] = (byte) 0;
        cmd[index++] = (byte) 1;
        cmd[index++] = (byte) kekIndex;

        cmd[index++] = (byte) 0x06;
        cmd[index++] = (byte) 0;
        cmd[index++] = (byte) 1;
        cmd[index++] = (byte) oldKekIndex;

        cmd[index++] = (byte) 0x07;
        byte[] temp = ByteUtils.short2ByteArrayHigh((short) kekLength);
        cmd[index++] = temp[0];
        cmd[index++] = temp[1];
        System.arraycopy(kek, 0, cmd, index, kekLength);
        index += kekLength;

        LogUtils.debug("kekLen:{}", index);
        ret = Ddi.ddi_pinpad_deal_cmd(devHandles[0], 3, 4, index, cmd, new int[0], new byte[0]);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
        int closeRet = Ddi.ddi_pinpad_closedevice(0, devHandles);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", closeRet);
        return ret;
    }

    /**
     * Returns -7001 when the base key is known to neither the DAO nor the inner-key store, and
     * -7010 when the device cannot be opened. It returns -1 when the device rejects the command or
     * anything is thrown, including NoSuchMethodError and UnsatisfiedLinkError from the native
     * binding. It returns 0 after the seed key index is saved.
     */
    public static int writeBaseSeedKey(int baseKeyIndex, int bseedKeyIndex, byte[] bseedKeyData, byte[] iv) throws Exception {
        try {
            byte[] key = bseedKeyData;
            // A missing or short IV is replaced by eight zero bytes; a longer one contributes only
            // its first eight bytes.
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0);
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            // The DAO is checked first. The inner-key store is asked only when the DAO has no
            // entry, and a key found there is saved so later lookups hit the DAO.
            KeyBean realBaseKey = keyStore.findKey(baseKeyIndex);
            if (realBaseKey == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, baseKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", baseKeyIndex);
                realBaseKey = new KeyBean(baseKeyIndex, baseKeyIndex, 0);
                keyStore.saveKey(realBaseKey);
            }
            int[] devHandles = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            // The fixed elements take 22 bytes, so the key data must be at most 106 bytes to fit
            // this 128-byte buffer.
            byte[] cmd = new byte[128];

            // TLVs
            int index = 0;
            cmd[index++] = (byte) 0x08;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            // Sends the real index held by the KeyBean rather than baseKeyIndex itself.
            cmd[index++] = (byte) realBaseKey.getmKeyRealIndex();

            cmd[index++] = (byte) 0x09;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) bseedKeyIndex;

            // Tag 0x0A carries the 8-byte IV; tag 0x0B then carries the key with a two-byte
            // length.
            cmd[index++] = (byte) 0x0A;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 8;
            System.arraycopy(iv, 0, cmd, index, 8);
            index += 8;

            int keyLen = key.length;
            cmd[index++] = (byte) 0x0B;
            byte[] temp = ByteUtils.short2ByteArrayHigh((short) keyLen);
            cmd[index++] = temp[0];
            cmd[index++] = temp[1];
            System.arraycopy(key, 0, cmd, index, keyLen);
            index += keyLen;

            LogUtils.debug("writeBseedKey Len:{}", index);
            ret = Ddi.ddi_pinpad_deal_cmd(devHandles[0], 3, 5, index, cmd, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int closeRet = Ddi.ddi_pinpad_closedevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", closeRet);
            // The seed key is recorded in the DAO only after the device accepts it.
            if (ret != 0) {
                return -1;
            }
            keyStore.saveKey(new KeyBean(bseedKeyIndex, bseedKeyIndex, 0));
            keyStore.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds the same tags, buffer size and command as writeBaseSeedKey, with gkmKeyIndex under
     * tag 0x09, and returns the same codes; only the log text and the index saved on success
     * differ.
     */
    public static int writeGkmKey(int baseKeyIndex, int gkmKeyIndex, byte[] gkmKeyData, byte[] iv) throws Exception {
        try {
            byte[] key = gkmKeyData;
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0);
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean realBaseKey = keyStore.findKey(baseKeyIndex);
            if (realBaseKey == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, baseKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", baseKeyIndex);
                realBaseKey = new KeyBean(baseKeyIndex, baseKeyIndex, 0);
                keyStore.saveKey(realBaseKey);
            }
            int[] devHandles = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] cmd = new byte[128];

            // TLVs
            int index = 0;
            cmd[index++] = (byte) 0x08;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) realBaseKey.getmKeyRealIndex();

            cmd[index++] = (byte) 0x09;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) gkmKeyIndex;

            cmd[index++] = (byte) 0x0A;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 8;
            System.arraycopy(iv, 0, cmd, index, 8);
            index += 8;

            int keyLen = key.length;
            cmd[index++] = (byte) 0x0B;
            byte[] temp = ByteUtils.short2ByteArrayHigh((short) keyLen);
            cmd[index++] = temp[0];
            cmd[index++] = temp[1];
            System.arraycopy(key, 0, cmd, index, keyLen);
            index += keyLen;

            LogUtils.debug("writeGkmKey Len:{}", index);
            ret = Ddi.ddi_pinpad_deal_cmd(devHandles[0], 3, 5, index, cmd, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int closeRet = Ddi.ddi_pinpad_closedevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", closeRet);
            if (ret != 0) {
                return -1;
            }
            keyStore.saveKey(new KeyBean(gkmKeyIndex, gkmKeyIndex, 0));
            keyStore.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Derives a session key on the device from the key at keyIndex, the base key at baseKeyIndex
     * and the supplied halves, and stores it at a slot computed from offset and workKeyTypeEnum.
     * Returns -7001 when either referenced key is unknown, -7010 when the device cannot be opened,
     * 0 on success, and -1 on device rejection or any caught throwable.
     */
    public static int generateSessionKey(int keyIndex, int baseKeyIndex, byte[] halfPinKey, byte[] halfMacKey, byte[] halfTdKey, byte[] iv, WorkKeyTypeEnum workKeyTypeEnum, int offset, CipherModeEnum cipherModeEnum, CalcModeEnum calcModeEnum) {
        try {
            if (iv == null || iv.length < 8) {
                iv = new byte[8];
                Arrays.fill(iv, (byte) 0);
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            // keyIndex and baseKeyIndex are resolved as in the write methods: DAO first, inner-key
            // check as fallback, and a KeyBean is saved when the check passes.
            KeyBean realMkeyModel = keyStore.findKey(keyIndex);
            if (realMkeyModel == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIndex);
                realMkeyModel = new KeyBean(keyIndex, keyIndex, 0);
                keyStore.saveKey(realMkeyModel);
            }
            LogUtils.debug("generateSessionKey gkmKeyIndex {} realmKeyIdx {}", keyIndex, realMkeyModel.getmKeyRealIndex());

            KeyBean realBseedModel = keyStore.findKey(baseKeyIndex);
            if (realBseedModel == null) {
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, baseKeyIndex);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", baseKeyIndex);
                realBseedModel = new KeyBean(baseKeyIndex, baseKeyIndex, 0);
                keyStore.saveKey(realBseedModel);
            }
            LogUtils.debug("generateSessionKey bseedKeyIndex {} realmKeyIdx {}", baseKeyIndex, realBseedModel.getmKeyRealIndex());

            // The work-key entry needs no inner-key check; a missing one is created and saved at
            // once so the slot setters below have a bean to update.
            KeyBean realWkey = keyStore.findKey(offset);
            if (realWkey == null) {
                realWkey = new KeyBean(offset, offset, 0);
                keyStore.saveKey(realWkey);
            }
            LogUtils.debug("generateSessionKey sessionKeyIndex {} realmKeyIdx {}", offset, realWkey.getmKeyRealIndex());

            // Each offset owns four consecutive slots: MAC key +0, PIN key +1, TD key +2, any
            // other type +3. For offset 5 and PINKEY the slot is 21. The slot is sent as one byte,
            // so offset*4+3 must stay below 256 to arrive unchanged.
            int cmdSessionOffset = offset * 4;
            if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                cmdSessionOffset = cmdSessionOffset + 0;
                realWkey.setTakRealIndex(cmdSessionOffset);
                LogUtils.debug("wKey is tak,idx {}", cmdSessionOffset);
            } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                cmdSessionOffset = cmdSessionOffset + 1;
                realWkey.setTpkRealIndex(cmdSessionOffset);
                LogUtils.debug("wKey is tpk,idx {}", cmdSessionOffset);
            } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                cmdSessionOffset = cmdSessionOffset + 2;
                realWkey.setTdkRealIndex(cmdSessionOffset);
                LogUtils.debug("wKey is tdk,idx {}", cmdSessionOffset);
            } else {
                cmdSessionOffset = cmdSessionOffset + 3;
                realWkey.setTekRealIndex(cmdSessionOffset);
                LogUtils.debug("wKey is tek,idx {}", cmdSessionOffset);
            }

            // Both modes start at 0x00, so a value without its own case is sent the same as ECB or
            // DECRYPT. A null enum throws, and the outer catch returns -1.
            int cipherMode = 0x00;
            int calcMode = 0x00;
            switch (cipherModeEnum) {
                case ECB:
                    cipherMode = 0x00;
                    break;
                case CBC:
                    cipherMode = 0x01;
                    break;
                case OWF2:
                    cipherMode = 0x02;
                    break;
                default:
                    break;
            }
            switch (calcModeEnum) {
                case DECRYPT:
                    calcMode = 0x00;
                    break;
                case ENCRYPT:
                    calcMode = 0x01;
                    break;
                default:
                    break;
            }
            int[] devHandles = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] cmd = new byte[128];

            // TLVs
            int index = 0;
            // Tags 0x0C and 0x0D send the caller's indexes, not the real indexes read from the
            // DAO; tag 0x0E sends the slot computed above.
            cmd[index++] = (byte) 0x0C;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) keyIndex;

            cmd[index++] = (byte) 0x0D;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) baseKeyIndex;

            cmd[index++] = (byte) 0x0E;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) cmdSessionOffset;


            cmd[index++] = (byte) 0x0A;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 8;
            System.arraycopy(iv, 0, cmd, index, 8);
            index += 8;

            // halfPinKey and halfMacKey must each hold at least 8 bytes and halfTdKey at least 16.
            // A short or null array throws here; the device is closed and the rethrown exception
            // becomes -1 in the outer catch.
            try {
                // Tag 0x0F joins the first 8 bytes of the PIN half and of the MAC half into one
                // 16-byte value.
                cmd[index++] = (byte) 0x0F;
                cmd[index++] = (byte) 0;
                cmd[index++] = (byte) 16;
                System.arraycopy(halfPinKey, 0, cmd, index, 8);
                index += 8;
                System.arraycopy(halfMacKey, 0, cmd, index, 8);
                index += 8;

                cmd[index++] = (byte) 0x10;
                cmd[index++] = (byte) 0;
                cmd[index++] = (byte) 16;
                System.arraycopy(halfTdKey, 0, cmd, index, 16);
                index += 16;
            } catch (RuntimeException e) {
                Ddi.ddi_pinpad_closedevice(0, devHandles);
                throw e;
            }

            // Tags 0x11 and 0x12 carry the mode codes, bringing the whole command to 69 bytes.
            cmd[index++] = (byte) 0x11;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) cipherMode;

            cmd[index++] = (byte) 0x12;
            cmd[index++] = (byte) 0;
            cmd[index++] = (byte) 1;
            cmd[index++] = (byte) calcMode;

            LogUtils.debug("generateSessionKey Len:{}", index);
            ret = Ddi.ddi_pinpad_deal_cmd(devHandles[0], 3, 6, index, cmd, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            int closeRet = Ddi.ddi_pinpad_closedevice(0, devHandles);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", closeRet);
            // The work-key bean, now holding its slot index, is written back only when the device
            // reports success.
            if (ret == 0) {
                keyStore.saveKey(realWkey);
                keyStore.clearKeys();
                return 0;
            }
            keyStore.clearKeys();
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
