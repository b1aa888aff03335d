package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

class PinPadImpl implements PinPad {
    /**
     * While false, DUKPT inject, KSN and encrypt calls return -1 or null; dukptDeleteKey does not
     * check it.
     */
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;

    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Null by default; AES-mode inject and encrypt refuse to run until a type is set.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    /**
     * Request layout: 1 byte MAC algorithm (4 for CBC, 5 for X919), 4 zero bytes, 4-byte real key
     * index, 4-byte data length, then the data. The 13 header bytes fit in the 64 spare bytes of
     * buf. Other modes return -6, and a missing key record returns -1.
     */
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum modeEnum, int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] inData, byte[] outData) {
        int i = 0;
        int[] wlen = new int[1];
        byte[] buf = new byte[inData.length + 64];
        byte macAlgorithm;
        switch (modeEnum) {
            case CBC:
                macAlgorithm = 4;
                break;
            case X919:
                macAlgorithm = 5;
                break;
            default:
                return -6;
        }
        buf[i++] = macAlgorithm;
        buf[i++] = 0x00;
        buf[i++] = 0x00;
        buf[i++] = 0x00;
        buf[i++] = 0x00;

        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return -1;
        }
        int realIdx;
        // Any type other than MAC, TD and PIN key resolves to the TEK slot.
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            realIdx = keyBean.getTakRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            realIdx = keyBean.getTdkRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            realIdx = keyBean.getTpkRealIndex();
        } else {
            realIdx = keyBean.getTekRealIndex();
        }

        LogUtils.debug("readIdx {}", realIdx);
        byte[] keyIdx = ByteUtils.intToBytes(realIdx);
        byte[] dataLen = ByteUtils.intToBytes(inData.length);

        System.arraycopy(keyIdx, 0, buf, i, 4);
        i += 4;
        System.arraycopy(dataLen, 0, buf, i, 4);
        i += 4;
        System.arraycopy(inData, 0, buf, i, inData.length);
        i += inData.length;
        Ddi.ddi_innerkey_open();
        // wlen receives the output length but is only logged, so outData must already be large
        // enough for the result.
        int ret = Ddi.ddi_innerkey_ioctl_for_java(9, i, buf, wlen, outData);
        Ddi.ddi_innerkey_close();
        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, wlen[0]);
        return ret;
    }

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algMode) {
        if (algMode == null) {
            return;
        }

        mAlgMode = algMode;
    }

    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        if (cipherMode == null) {
            return;
        }

        mCipherMode = cipherMode;
    }

    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }

        // Keeps the caller's array itself; dukptCipherKeyInject may replace it.
        mIv = iv;
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum keyboardMode) {
        if (keyboardMode == null) {
            return;
        }
        mKeyboardMode = keyboardMode;
    }

    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode) {
        if (clearMode == null) {
            return;
        }
        mClearMode = clearMode;
        try {
            // CLEAR maps to 0 and every other mode to 1. Native failures, including a missing
            // method or library, are only printed, and the mode stays stored.
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(mClearMode) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskMode) {
        if (maskMode == null) {
            return;
        }
        mMaskMode = maskMode;
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewMode) {
        if (viewMode == null) {
            return;
        }
        mViewMode = viewMode;
    }

    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum algMode) {
        if (algMode != null) {
            dukptAlgorithmModeEnum = algMode;
        }
    }

    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType) {
        // Unlike the other setters, null is accepted here and clears the type.
        dukptAESGenerateKeyTypeEnum = generateKeyType;
    }

    @Override
    public int dukptKeyInject(int mKeyIdx, DukptKeyTypeEnum keyType, byte[] keyData, int keyDataLen, byte[] ksn) {
        try {
            // Checks run in this order: bad arguments give -2, no new-interface support gives -1,
            // an index above 100 gives -7002. Valid indexes are 0 to 100.
            if ((mKeyIdx < 0) || (keyType == null) || (keyData == null) || (keyData.length == 0) || (keyData.length < keyDataLen) || (ksn == null)) {
                return -2;
            }
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (mKeyIdx > 100) {
                return -7002;//key index out of range
            }
            int groupIdx, keyIdx;

            // indexes below 10 belong to group 0, the rest to group 1
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                // For example, index 12 becomes group 1, key 2, and index 100 becomes group 1, key
                // 90.
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            // DES KSNs are 10 bytes and AES KSNs 12. Longer input keeps its leading bytes. For
            // DES, an 8-byte KSN becomes FF FF followed by those 8 bytes.
            int ksnLen = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksnLen = 12;
            }
            // short KSNs are right-aligned and left-padded with 0xFF
            byte[] formatKsn = new byte[ksnLen];
            if (ksn.length >= ksnLen) {
                System.arraycopy(ksn, 0, formatKsn, 0, ksnLen);
            } else {
                Arrays.fill(formatKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, formatKsn, ksnLen - ksn.length, ksn.length);
            }

            int result;
            LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }
                if (isN5SModel()) {
                    LogUtils.debug("====N5S dukpt key inject====");

                    // The AES routines take the caller's ksn as given, not formatKsn.
                    result = N5SDukptUtils.dukptKeyInject(groupIdx, keyIdx, keyType, keyData, keyDataLen, ksn, dukptAESGenerateKeyTypeEnum);
                    LogUtils.debug("dukpt key inject return:{}", result);
                    return result == 0 ? 0 : -1;
                }
                result = DukptUtils.dukptKeyInject(groupIdx, keyIdx, keyType, keyData, keyDataLen, ksn, dukptAESGenerateKeyTypeEnum);
            } else {
                Ddi.ddi_dukpt_open();
                // Only the first keyDataLen bytes are sent, with the length as a single byte. BDK
                // maps to 2 and other key types to 1.
                result = Ddi.ddi_dukpt_inject((byte) groupIdx, (byte) keyIdx, DukptKeyTypeEnum.BDK.equals(keyType) ? 2 : 1, Arrays.copyOfRange(keyData, 0, keyDataLen), (byte) keyDataLen, formatKsn, (byte) formatKsn.length);
                Ddi.ddi_dukpt_close();
            }

            LogUtils.debug("dukpt key inject return:{}", result);
            // Any non-zero native result is reported as -1.
            return result == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int dukptCipherKeyInject(int dukptKeyIdx, int decKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum keyType, CalcModeEnum calcModeEnum, byte[] keyCipherData, byte[] ksn) {
        try {
            if ((dukptKeyIdx < 0) || (keyType == null) || (decKeyIdx < 0) || (keyCipherData == null) || (ksn == null) || (calcModeEnum == null)) {
                return -2;
            }

            int keyLen = keyCipherData.length;
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIdx, decKeyIdx, keyType, keyLen);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", workKeyTypeEnum, calcModeEnum, ByteUtils.byteArray2HexString(ksn));

            if ((keyLen != 16) && (keyLen != 24)) {
                LogUtils.debug("Key length error");
                return -2;
            }

            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (dukptKeyIdx > 100) {
                return -7002;//key index out of range
            }

            // Byte 3 of tag01 selects the algorithm: AES 0x04, SM4 0x03, anything else 0x00. Byte
            // 0 combines mode and direction: ECB encrypt 0x00, ECB decrypt 0x80, CBC encrypt 0x40,
            // CBC decrypt 0xC0. Any other cipher mode returns -7999 before the device is opened.
            byte[] tag01 = new byte[4];
            Arrays.fill(tag01, (byte) 0x00);
            if (mAlgMode == AlgorithmModeEnum.AES) {
                tag01[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                tag01[3] = 0x03;
            } else {
                tag01[3] = 0x00;
            }

            if (mCipherMode == CipherModeEnum.ECB) {
                if (calcModeEnum == CalcModeEnum.DECRYPT) {
                    tag01[0] = (byte) 0x80;
                }
            } else if (mCipherMode == CipherModeEnum.CBC) {
                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                    tag01[0] = 0x40;
                } else {
                    tag01[0] = (byte) 0xC0;
                }
            } else {
                LogUtils.debug("CipherModeEnum " + mCipherMode + " is not support");
                return -7999;
            }

            // With no work key type, decKeyIdx goes to the device unchanged. With one, tag01 byte
            // 2 is set and the index is replaced by the real slot stored for that key type. A
            // missing record returns -7001.
            int realIdx = decKeyIdx;
            if (workKeyTypeEnum != null) {
                tag01[2] = 0x01;
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(decKeyIdx);
                dbUtils.close();
                if (keyBean == null) {
                    return -7001;
                }
                if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                    realIdx = keyBean.getTpkRealIndex();
                } else {
                    realIdx = keyBean.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", realIdx);
            }

            byte[] tag02 = ByteUtils.intToBytes2(realIdx);

            // When an IV is set and the mode is not ECB, its length must match the block size: 16
            // bytes for AES and SM4, 8 for DES, otherwise -2. In every other case a zero IV of
            // that size replaces mIv. So after an ECB call, any IV set earlier is gone and must be
            // set again before CBC use.
            if ((mIv != null) && (mCipherMode != CipherModeEnum.ECB)) {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                if (((mAlgMode == AlgorithmModeEnum.AES) || (mAlgMode == AlgorithmModeEnum.SM4)) && (mIv.length != 16)) {
                    return -2;
                }
                if ((mAlgMode == AlgorithmModeEnum.DES) && (mIv.length != 8)) {
                    return -2;
                }
            } else {
                if ((mAlgMode == AlgorithmModeEnum.AES) || (mAlgMode == AlgorithmModeEnum.SM4)) {
                    mIv = new byte[16];
                } else {
                    mIv = new byte[8];
                }
            }

            int groupIdx, keyIdx;

            if (dukptKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = dukptKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = dukptKeyIdx - 10;
            }

            // This KSN is always 10 bytes, even when the DUKPT algorithm mode is AES.
            byte[] formatKsn = new byte[10];
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, formatKsn, 0, 10);
            } else {
                Arrays.fill(formatKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, formatKsn, 10 - ksn.length, ksn.length);
            }

            // tag 04: key type, group, index, key length, key cipher, KSN length, KSN
            byte[] tag04 = new byte[keyLen + formatKsn.length + 5];

            // Fifteen bytes of fields plus the key: a 16-byte key gives 31 bytes, a 24-byte key
            // gives 39.
            int count = 0;
            tag04[count++] = (byte) ((keyType == DukptKeyTypeEnum.BDK) ? 0x00 : 0x01);
            tag04[count++] = (byte) groupIdx;
            tag04[count++] = (byte) keyIdx;
            tag04[count++] = (byte) keyLen;
            System.arraycopy(keyCipherData, 0, tag04, count, keyLen);
            count += keyLen;
            tag04[count++] = (byte) formatKsn.length;
            System.arraycopy(formatKsn, 0, tag04, count, formatKsn.length);

            int mode = 0;
            int[] devhandle = new int[10];
            int ret;
            ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }

            mode = (1 | (1 << 1) | (1 << 2) | (1 << 3));

            // TLV command: tag (1 byte), 0x00, length (1 byte), value
            byte[] data = new byte[512];
            // The largest command is 7 + 19 + 42 bytes plus tag02, so 512 is ample and every value
            // length fits its single length byte.
            count = 0;
            data[count++] = 0x01;
            data[count++] = 0x00;
            data[count++] = (byte) tag01.length;
            System.arraycopy(tag01, 0, data, count, tag01.length);
            count += tag01.length;

            data[count++] = 0x02;
            data[count++] = 0x00;
            data[count++] = (byte) tag02.length;
            System.arraycopy(tag02, 0, data, count, tag02.length);
            count += tag02.length;

            data[count++] = 0x03;
            data[count++] = 0x00;
            data[count++] = (byte) mIv.length;
            System.arraycopy(mIv, 0, data, count, mIv.length);
            count += mIv.length;

            data[count++] = 0x04;
            data[count++] = 0x00;
            data[count++] = (byte) tag04.length;
            System.arraycopy(tag04, 0, data, count, tag04.length);
            count += tag04.length;

            LogUtils.debug("DataLen:{} data:{}", count, ByteUtils.byteArray2HexString(data));

            int step = 1;
            byte[] tmpResult = new byte[128];
            int[] len = new int[1];
            // The reply written to tmpResult and len is not read; only the return code matters,
            // and only 0 counts as success.
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, step, count, data, len, tmpResult);
            LogUtils.debug("deal cmd ret:{}", ret);
            mode = 0;
            Ddi.ddi_pinpad_closedevice(mode, devhandle);
            return ret == 0 ? 0 : -1;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void dukptKsnIncrease(int mKeyIdx) {
        try {
            if (mKeyIdx < 0) {
                return;
            }

            if (!mIsSupportNewInterface) {
                return;
            }

            if (mKeyIdx > 100) {
                return;//key index out of range
            }
            int groupIdx, keyIdx;

            // In AES mode the whole index goes to the helper; only the DES path splits it into
            // group and key.
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    N5SDukptUtils.dukptKsnIncrease(mKeyIdx);
                    return;
                }

                DukptUtils.dukptKsnIncrease(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                return;
            }

            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            Ddi.ddi_dukpt_open();
            // Advances the KSN counter by one step.
            Ddi.ddi_dukpt_add_ksncnt(groupIdx, keyIdx, (byte) 1);
            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] dukptCurrentKsn(int mKeyIdx) {
        try {
            LogUtils.debug("dukptCurrentKsn mKeyIdx:{}", mKeyIdx);
            if (mKeyIdx < 0) {
                return null;
            }

            if (!mIsSupportNewInterface) {
                return null;
            }

            if (mKeyIdx > 100) {
                return null;//key index out of range
            }
            int groupIdx, keyIdx;

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    return N5SDukptUtils.dukptCurrentKsn(mKeyIdx);
                }

                return DukptUtils.dukptCurrentKsn(mKeyIdx, dukptAESGenerateKeyTypeEnum);
            }

            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            // The device reports the KSN length, and only that many bytes of the 24-byte buffer
            // are returned.
            byte[] ksn = new byte[24];
            int[] ksnLen = new int[1];
            int result;
            Ddi.ddi_dukpt_open();
            LogUtils.debug("dukptCurrentKsn groupIdx:{} keyIdx:{}", groupIdx, keyIdx);
            result = Ddi.ddi_dukpt_getksn(groupIdx, keyIdx, ksnLen, ksn);
            LogUtils.debug("dukptCurrentKsn result:{} ksnLen:{}", result, ksnLen[0]);
            Ddi.ddi_dukpt_close();

            if (result != 0) {
                return null;
            }

            byte[] data = new byte[ksnLen[0]];
            System.arraycopy(ksn, 0, data, 0, ksnLen[0]);
            LogUtils.debug("dukptCurrentKsn ksn:{}", ByteUtils.byteArray2HexString(data));

            return data;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        // Defaults to ECB with no IV.
        return dukptEncrypt(mKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {
        try {
            // The index must be 0 to 100 and data at least dataLen bytes long. Every failure,
            // including a native error, returns null.
            if ((mKeyIdx < 0) || (mKeyIdx > 100) || (data == null) || (data.length == 0) || (data.length < dataLen) || (keyMode == null) || (desMode == null)) {
                return null;
            }
            if (!mIsSupportNewInterface) {
                return null;
            }

            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum);

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
                if (isN5SModel()) {

                    return N5SDukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desMode, iv, dukptAESGenerateKeyTypeEnum);
                }

                return DukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desMode, iv, dukptAESGenerateKeyTypeEnum);
            }

            int groupIdx, keyIdx;

            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            // data is zero-padded to a multiple of 8 bytes
            byte[] cipher = new byte[((dataLen + 7) / 8) * 8];
            // For example, dataLen 13 gives 16-byte buffers, and the returned cipher has the
            // padded length, not dataLen.
            byte[] srcData = new byte[((dataLen + 7) / 8) * 8];
            System.arraycopy(data, 0, srcData, 0, dataLen);

            int result;
            Ddi.ddi_dukpt_open();
            // ECB maps to 0 and other modes to 1; REQUEST key mode maps to 0 and others to 1. iv
            // is passed through unchecked.
            result = Ddi.ddi_dukpt_encrypt(groupIdx, keyIdx, (byte) (DesAlgorithmModeEnum.ECB.equals(desMode) ? 0 : 1), iv, (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1), srcData, srcData.length, cipher);
            LogUtils.debug("ddi_dukpt_encrypt result:{}", result);
            Ddi.ddi_dukpt_close();

            if (result != 0) {
                return null;
            }

            return cipher;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int dukptDeleteKey(boolean isDeleteAllKey, int mKeyIdx) {
        try {
            LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{}", isDeleteAllKey, mKeyIdx);
            // The index range is checked even when all keys are deleted. This path ignores both
            // the new-interface flag and the DUKPT algorithm mode.
            if (mKeyIdx < 0 || mKeyIdx > 100) {
                return -2;
            }
            int result = DukptUtils.dukptDeleteKey(isDeleteAllKey, mKeyIdx);
            LogUtils.debug("dukptDeleteKey result:{}", result);
            if (result != 0) {
                return -1;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("dukptDeleteKey error", e);
            return -1;
        }
    }
}
