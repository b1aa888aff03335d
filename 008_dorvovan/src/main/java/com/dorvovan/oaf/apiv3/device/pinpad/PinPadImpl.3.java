package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * Works either through an ExternalPinPad or against the device's inner key store via Ddi. In the
 * inner key case, a logical key index is first looked up in the key database to get the real
 * device index.
 */
class PinPadImpl implements PinPad {
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;

    private boolean mIsSupportNewInterface = false; // 底层全新接口，支持算法模式和CBC加解密

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    /**
     * mCipherMode and mIv only take effect on the new interface. mIv is read only in CBC mode.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB; // 加密模式
    private byte[] mIv;

    private byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, dataLen, DesKeyModeEnum.KEY_ALL, calcMode);
        } else {
            try {
                LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));
                if (data == null || data.length == 0) {
                    return null;
                }

                if (dataLen > data.length) {
                    return null;
                }

                // Zero-pads to the next multiple of the 8-byte DES block; for example, dataLen 13
                // gives 16 bytes with three trailing zeros. Only the first dataLen bytes of data
                // are used. A dataLen of 0 gives an empty buffer, the loop never runs, result
                // stays -1 and null is returned.
                byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
                System.arraycopy(data, 0, fixData, 0, dataLen);

                DBUtils dbUtils = new DBUtils();
                // The database is closed right after the lookup, since only the real indices in
                // keyBean are needed afterwards.
                KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                dbUtils.close();

                if (keyBean == null) {
                    return null;
                }

                byte[] desResult = new byte[fixData.length];

                int realIdx;
                // The logical key slot maps to a separate real index per work key type. Any type
                // other than MAC, TD or PIN key uses the TEK index.
                if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                    realIdx = keyBean.getTpkRealIndex();
                } else {
                    realIdx = keyBean.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", realIdx);
                int result = -1;
                // 默认是ECB模式
                if (!mIsSupportNewInterface) {
                    Ddi.ddi_innerkey_open();
                    // The inner key calls are fed at most 512 bytes at a time; for example, 1300
                    // padded bytes go out as 512, 512 and 276. Since fixData is block-aligned, the
                    // last chunk is also a whole number of blocks.
                    for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                        int byteLen;
                        if (i * 512 + 512 > fixData.length) {
                            byteLen = fixData.length - i * 512;
                        } else {
                            byteLen = 512;
                        }
                        byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                        byte[] tmpResult = new byte[byteLen];
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            result = Ddi.ddi_innerkey_encrypt(1, realIdx, byteLen, tmp, tmpResult);
                        } else {
                            result = Ddi.ddi_innerkey_decrypt(1, realIdx, byteLen, tmp, tmpResult);
                        }
                        // A failed chunk stops the loop with a nonzero result, so the partly
                        // filled output is discarded and null is returned.
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                    }
                    // The inner key session is closed before either return, on success and failure
                    // alike.
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        return desResult;
                    } else {
                        return null;
                    }
                } else {
                    Ddi.ddi_innerkey_open();
                    switch (mCipherMode) {
                        case ECB:
                            LogUtils.debug("ECB mode");
                            for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                                int byteLen;
                                if (i * 512 + 512 > fixData.length) {
                                    byteLen = fixData.length - i * 512;
                                } else {
                                    byteLen = 512;
                                }
                                byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                                byte[] tmpResult = new byte[byteLen];
                                LogUtils.debug("data {}, byteLen {}", ByteUtils.byteArray2HexString(tmp), byteLen);
                                if (calcMode == CalcModeEnum.ENCRYPT) {
                                    result = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 0, null, tmp, byteLen, tmpResult);
                                } else {
                                    result = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 0, null, tmp, byteLen, tmpResult);
                                }
                                if (result != 0) {
                                    break;
                                }
                                System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                            }
                            break;

                        case CBC:
                            LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(mIv));
                            // Chaining works on a local reference, so mIv itself is never
                            // reassigned and every call starts again from the configured IV.
                            byte[] iv = mIv;
                            for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                                int byteLen;
                                if (i * 512 + 512 > fixData.length) {
                                    byteLen = fixData.length - i * 512;
                                } else {
                                    byteLen = 512;
                                }
                                byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                                byte[] tmpResult = new byte[byteLen];
                                if (calcMode == CalcModeEnum.ENCRYPT) {
                                    result = Ddi.ddi_innerkey_des_encrypt(1, realIdx, 1, iv, tmp, byteLen, tmpResult);
                                } else {
                                    result = Ddi.ddi_innerkey_des_decrypt(1, realIdx, 0, 1, iv, tmp, byteLen, tmpResult);
                                }
                                if (result != 0) {
                                    break;
                                }
                                System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                                if (calcMode == CalcModeEnum.ENCRYPT) {
                                    // CBC state must carry across the 512-byte chunks. The next
                                    // chunk's IV is the last 8-byte ciphertext block, taken from
                                    // the output when encrypting and from the input when
                                    // decrypting, so the chunked result matches one CBC pass over
                                    // the whole buffer. Every chunk is a multiple of 8 bytes, so
                                    // byteLen - 8 is never negative.
                                    iv = Arrays.copyOfRange(tmpResult, byteLen - 8, byteLen);
                                } else {
                                    iv = Arrays.copyOfRange(tmp, byteLen - 8, byteLen);
                                }
                            }
                            break;

                        // Any other cipher mode leaves result at -1, so the call returns null.
                        default:
                            break;
                    }
                    Ddi.ddi_innerkey_close();
                    if (result != 0) {
                        return null;
                    } else {
                        LogUtils.debug("desResult {}", ByteUtils.byteArray2HexString(desResult));
                        return desResult;
                    }
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private byte[] sm4ByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        } else {
            // SM4 through the inner key store needs the new interface; without it, this always
            // returns null.
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            // Zero-pads to the 16-byte SM4 block; for example, dataLen 20 gives 32 bytes.
            byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, fixData, 0, dataLen);

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();

            if (keyBean == null) {
                return null;
            }

            byte[] desResult = new byte[fixData.length];

            int realIdx;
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
            int[] len = new int[1];
            int result = -1;
            Ddi.ddi_innerkey_open();
            switch (mCipherMode) {
                case CBC:
                    byte[] iv = mIv;
                    for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                        int byteLen;
                        if (i * 512 + 512 > fixData.length) {
                            byteLen = fixData.length - i * 512;
                        } else {
                            byteLen = 512;
                        }
                        byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                        byte[] tmpResult = new byte[byteLen];
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            result = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 1, iv, tmp, byteLen, tmpResult, len);
                        } else {
                            result = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 1, iv, tmp, byteLen, tmpResult, len);
                        }
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                        // The next chunk chains on the last ciphertext block
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            // Same chaining as the DES path, but with 16-byte SM4 blocks. The
                            // 512-byte chunks and the 16-byte padding keep every chunk a whole
                            // number of blocks.
                            iv = Arrays.copyOfRange(tmpResult, byteLen - 16, byteLen);
                        } else {
                            iv = Arrays.copyOfRange(tmp, byteLen - 16, byteLen);
                        }
                    }
                    break;

                // Every mode other than CBC runs as ECB with no IV.
                default:
                    for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                        int byteLen;
                        if (i * 512 + 512 > fixData.length) {
                            byteLen = fixData.length - i * 512;
                        } else {
                            byteLen = 512;
                        }
                        byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                        byte[] tmpResult = new byte[byteLen];
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            result = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 0, null, tmp, byteLen, tmpResult, len);
                        } else {
                            result = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 0, null, tmp, byteLen, tmpResult, len);
                        }
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                    }
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (result != 0) {
                return null;
            }
            return desResult;
        }
    }

    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, byte[] data) {
        // Routes by the current algorithm. DES and SM4 use the master/session key overload with
        // KEY_ALL, DUKPT uses the request key, and AES gets null.
        switch (mAlgMode) {
            case DES:
            case SM4:
                return calcMac(mKeyIdx, macAlgMode, DesKeyModeEnum.KEY_ALL, data);
            case AES:
                LogUtils.error("AES not support calc Mac");
                break;
            case DUKPT:
                return calcMac(mKeyIdx, macAlgMode, DukptKeyModeEnum.REQUEST, data);
            default:
                break;
        }

        return null;
    }

    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, DesKeyModeEnum keyMode, byte[] data) {
        try {
            // A negative key index, empty data or a null mode is rejected before any device call.
            if (data == null || data.length == 0 || mKeyIdx < 0 || keyMode == null || macAlgMode == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", mKeyIdx, data.length);
            switch (macAlgMode) {
                case ECB:
                    switch (mAlgMode) {
                        case DES:
                            return ecb(mKeyIdx, data, keyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return ecbSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgMode, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                case CBC:
                    switch (mAlgMode) {
                        case DES:
                            return cbc(mKeyIdx, data, keyMode);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return cbcSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgMode, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                case X919:
                    switch (mAlgMode) {
                        case DES:
                            return x919(mKeyIdx, data);
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgMode, DukptKeyModeEnum.REQUEST, data);
                        default:
                            return null;
                    }
                // MAC9606 has no DUKPT branch, so DUKPT returns null here.
                case MAC9606:
                    switch (mAlgMode) {
                        case DES:
                            return mac9606(mKeyIdx, data, keyMode);
                        case SM4:
                            return mac9606Sm4(mKeyIdx, data);
                        default:
                            return null;
                    }
                default:
                    return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, DukptKeyModeEnum keyMode, byte[] data) {
        // DUKPT MACs, including the AES variant, need the new interface.
        if (!mIsSupportNewInterface) {
            return null;
        }
        // Valid indices are 0 to 100. Below 10 they address group 0 directly; from 10 up they
        // address group 1 offset by 10, so index 25 becomes group 1, key 15.
        if (mKeyIdx > 100 || data == null || mKeyIdx < 0 || macAlgMode == null || keyMode == null) {
            return null;
        }

        int groupIdx;
        int keyIdx;
        if (mKeyIdx < 10) {
            groupIdx = 0;
            keyIdx = mKeyIdx;
        } else {
            groupIdx = 1;
            keyIdx = mKeyIdx - 10;
        }

        // The AES DUKPT path takes the unsplit index and needs the key type set beforehand;
        // without it, the call returns null.
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
	        if (dukptAESGenerateKeyTypeEnum != null) {
		        return DukptUtils.dukptCalculateMac(mKeyIdx, keyMode, data, macAlgMode, dukptAESGenerateKeyTypeEnum);
	        } else {
		        LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
		        return null;
	        }
        }

        int alg;
        // MAC9606 and any other mode fall back to the same code as ECB.
        switch (macAlgMode) {
            case ECB:
                alg = 3;
                break;
            case CBC:
                alg = 4;
                break;
            case X919:
                alg = 5;
                break;
            default:
                alg = 3;
                break;
        }

        int mode;
        switch (keyMode) {
            case REQUEST:
                mode = 0;
                break;
            case RESPONSE:
                mode = 1;
                break;
            default:
                mode = 0;
                break;
        }

        // The device writes an 8-byte MAC into this buffer, which is returned only when the call
        // reports 0.
        byte[] mac = new byte[8];
        Ddi.ddi_dukpt_open();
        LogUtils.debug("alg {},mode {}", alg, mode);
        int result = Ddi.ddi_dukpt_get_mac((byte) groupIdx, keyIdx, alg, mode, data, data.length, mac);
        Ddi.ddi_dukpt_close();

        if (result == 0) {
            return mac;
        } else {
            return null;
        }
    }

    // 主密钥对数据加密
    @Override
    public byte[] encryptByMKey(int mKeyIdx, byte[] data, int dataLen) {
        // An external pin pad gets the current algorithm mode and does its own dispatch.
        // Internally only DES and SM4 are handled, and everything else returns null.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(mKeyIdx, data, dataLen, mAlgMode, CalcModeEnum.ENCRYPT);
        }

        switch (mAlgMode) {
            case DES:
                return desByMKey(mKeyIdx, data, dataLen);
            case SM4:
                return sm4ByMKey(mKeyIdx, data, dataLen);
            default:
                break;
        }

        return null;
    }

    private byte[] desByMKey(int mKeyIdx, byte[] data, int dataLen) {
        try {
            if (data == null || data.length == 0) {
                return null;
            }

            if (dataLen > data.length) {
                return null;
            }

            byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, fixData, 0, dataLen);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            // With no database record, the new interface can still use a key already stored under
            // this index in the inner key store. If the check returns 0, the key is recorded in
            // the database and the encryption goes on with it.
            if (keyBean == null) {
                // 底层全新接口，支持下车前上车后，当底层存在预插入秘钥，可检测插入到库中重新用于加解密
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                } else {
                    return null;
                }
            }
            // TMS keys pass 1 as the first argument of the inner key calls and other keys pass 0;
            // the work key paths always pass 1.
            boolean isTmskey = keyBean.getIsTmsKey() == 1;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());
            byte[] desResult = new byte[fixData.length];
            int result = -1;
            // The old interface has no cipher mode argument, so it always runs ECB and ignores
            // mCipherMode and mIv.
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen;
                    if (i * 512 + 512 > fixData.length) {
                        byteLen = fixData.length - i * 512;
                    } else {
                        byteLen = 512;
                    }
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                    byte[] tmpResult = new byte[byteLen];
                    result = Ddi.ddi_innerkey_encrypt(isTmskey ? 1 : 0, keyBean.getmKeyRealIndex(), byteLen, tmp, tmpResult);
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                // ECB and any mode other than CBC go through the default branch with no IV.
                switch (mCipherMode) {
                    case CBC:
                        byte[] iv = mIv;
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            int byteLen;
                            if (i * 512 + 512 > fixData.length) {
                                byteLen = fixData.length - i * 512;
                            } else {
                                byteLen = 512;
                            }
                            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                            byte[] tmpResult = new byte[byteLen];
                            result = Ddi.ddi_innerkey_des_encrypt(isTmskey ? 1 : 0, keyBean.getmKeyRealIndex(), 1, iv, tmp, byteLen, tmpResult);
                            if (result != 0) {
                                break;
                            }
                            System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                            // This path only encrypts, so the next IV is always the last 8-byte
                            // ciphertext block of this chunk's output.
                            iv = Arrays.copyOfRange(tmpResult, byteLen - 8, byteLen);
                        }
                        break;
                    default:
                        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                            int byteLen;
                            if (i * 512 + 512 > fixData.length) {
                                byteLen = fixData.length - i * 512;
                            } else {
                                byteLen = 512;
                            }
                            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                            byte[] tmpResult = new byte[byteLen];
                            result = Ddi.ddi_innerkey_des_encrypt(isTmskey ? 1 : 0, keyBean.getmKeyRealIndex(), 0, null, tmp, byteLen, tmpResult);
                            if (result != 0) {
                                break;
                            }
                            System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                        }
                        break;
                }
                Ddi.ddi_innerkey_close();
            }

            if (result != 0) {
                return null;
            } else {
                return desResult;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }
}
