package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrHkey;
import java.util.Arrays;

class PinPadImpl implements PinPad {
    /**
     * This flag chooses between the older decrypt-and-inject path and the update calls with slot
     * index*4.
     */
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * The IV is passed along only with the cipher mode; the ECB branch of calcByAuk sends null
     * instead.
     */
    private byte[] mIv;
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;
    private ImportMkey mImportMkey;

    @Override
    public int writeMkeyByTek(int mKeyIdx, byte[] keyData, int keyDataLen, int tekIdx) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || tekIdx < 0) {
                return -2;
            }
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            // Transport key indexes are limited to 0 through 9.
            if (tekIdx > 9) {
                return -7002;
            }
            // The key length must be a non-zero multiple of 8 and fit in keyData. Only the first
            // keyDataLen bytes are used.
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.writeEncMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen));
            }
            Ddi.ddi_innerkey_open();
            int result = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode, keyDataLen),
                    (byte) tekIdx, (byte) mKeyIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, (byte) 0, new byte[keyDataLen]);
            Ddi.ddi_innerkey_close();
            if (result != 0) {
                return -1;
            }
            // The master key is recorded only after the hardware write succeeds. Work-key writes
            // look it up here by its own index.
            DBUtils dbUtils = new DBUtils();
            dbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
            dbUtils.close();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum alg, int mode, int regionId, int index, byte[] data, int dataLen) {
        int[] devHandle = new int[1];
        int result = Ddi.ddi_pinpad_opendevice(0, devHandle);
        if (result != 0) {
            return -1;
        }
        int algType = 0;
        // Only SM4 has its own code. AES and any other algorithm fall back to the DES code 0.
        switch (alg) {
            case DES:
                algType = 0;
                break;
            case SM4:
                algType = 3;
                break;
            default:
                algType = 0;
                break;
        }
        result = Ddi.ddi_pinpad_loadmkdata(devHandle[0], mode, (byte) algType, mKeyIdx, regionId, index, dataLen, data);
        // The device is closed before the result is checked, so it is released on failure as well.
        Ddi.ddi_pinpad_closedevice(0, devHandle);
        if (result < 0) {
            return -1;
        }
        // Any non-negative result from the pinpad is passed straight to the caller, not just 0.
        return result;
    }

    @Override
    public int loadKeyByCom(int portNo, int timeout) {
        try {
            if (portNo < 0 || timeout < 0) {
                return -2;
            }
            // The importer is kept in the field so cancelLoadKey can stop an import that is still
            // running.
            mImportMkey = new ImportMkey(mAlgMode == AlgorithmModeEnum.SM4);
            int result = mImportMkey.byCom(0, timeout);
            // The import status is remapped: -2 becomes -3, -3 becomes -7004, and any other
            // failure becomes -1.
            if (result == 0) {
                return 0;
            } else if (result == -2) {
                return -3;
            } else if (result == -3) {
                return -7004;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            // Clearing the field makes a second cancel do nothing.
            mImportMkey = null;
        }
    }

    @Override
    public int writeWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] keyData, int keyDataLen) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyDataLen {},keyType {}", keyDataLen, wKeyType);
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                int result = mExternalPinPad.writeWorkKey(mKeyIdx, wKeyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);
                return result;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            // With the new interface, a master key that exists in hardware but not in the database
            // is adopted. It is recorded with its own index as the real index, so later calls find
            // it.
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                } else {
                    Ddi.ddi_innerkey_open();
                    int newInterfacIret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (newInterfacIret != 0) {
                        dbUtils.close();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, keyBean.getmKeyRealIndex());
            if (!mIsSupportNewInterface) {
                // The old interface has no SM4 path, so SM4 work keys are rejected.
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                byte[] tmp = new byte[keyDataLen];
                Ddi.ddi_innerkey_open();
                int iRet = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0, keyBean.getmKeyRealIndex(), keyDataLen, keyData, tmp);
                if (iRet == 0) {
                    // This flag is 0 for an 8-byte work key and 1 for any longer key. It is passed
                    // to getRealIndex together with the slot base.
                    int keyLength = (keyDataLen == 8 ? 0 : 1);
                    int realIdx = PinPadUtils.getRealIndex(1, keyLength, mKeyIdx * 4);
                    if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                        realIdx += 0;
                        keyBean.setTakRealIndex(realIdx);
                        LogUtils.debug("wKey is tak,idx {}", realIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                        realIdx += 1;
                        keyBean.setTpkRealIndex(realIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realIdx);
                    } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                        realIdx += 2;
                        keyBean.setTdkRealIndex(realIdx);
                        LogUtils.debug("wKey is tdk,idx {}", realIdx);
                    } else {
                        realIdx += 3;
                        keyBean.setTekRealIndex(realIdx);
                        LogUtils.debug("wKey is tek,idx {}", realIdx);
                    }
                    LogUtils.debug("loadWKey realwKeyIdx {}", realIdx);
                    // A TMS master key gets the plaintext decrypted above injected. Any other key
                    // is injected by slot alone, so tmp is not used on that path.
                    if (keyBean.getIsTmsKey() == 1) {
                        iRet = Ddi.ddi_innerkey_inject(1, realIdx, tmp);
                    } else {
                        iRet = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realIdx);
                    }
                    if (iRet == 0) {
                        // The slot index is saved only when injection succeeds. On failure the
                        // database keeps the previous mapping.
                        dbUtils.addKey(keyBean);
                    }
                }

                Ddi.ddi_innerkey_close();
                dbUtils.close();
                if (iRet == 0) {
                    return 0;
                }
            } else {
                Ddi.ddi_innerkey_open();
                // Each master key owns four consecutive work-key slots: index*4 plus 0 for MAC, 1
                // for PIN, 2 for TD and 3 for any other type. For example, master key 5 with
                // PINKEY gives slot 21.
                int realIdx = mKeyIdx * 4;
                if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                    realIdx += 0;
                    keyBean.setTakRealIndex(realIdx);
                    LogUtils.debug("wKey is tak,idx {}", realIdx);
                } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                    realIdx += 1;
                    keyBean.setTpkRealIndex(realIdx);
                    LogUtils.debug("wKey is tpk,idx {}", realIdx);
                } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                    realIdx += 2;
                    keyBean.setTdkRealIndex(realIdx);
                    LogUtils.debug("wKey is tdk,idx {}", realIdx);
                } else {
                    realIdx += 3;
                    keyBean.setTekRealIndex(realIdx);
                    LogUtils.debug("wKey is tek,idx {}", realIdx);
                }
                // This is a 16-byte buffer for the check value that the hardware fills in.
                byte[] checkValue = new byte[0x10];
                LogUtils.debug("ddi_innerkey_update_wk getCipherValue(mCipherMode):{}", getCipherValue(mCipherMode));
                LogUtils.debug("ddi_innerkey_update_wk mCipherMode:{}", mCipherMode);
                LogUtils.debug("ddi_innerkey_update_wk IV:{}", ByteUtils.byteArray2HexString(mIv));
                LogUtils.debug("ddi_innerkey_update_wk checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                LogUtils.debug("ddi_innerkey_update_wk checkValue.length:{}", checkValue.length);
                LogUtils.debug("ddi_innerkey_update_wk mAlgMode:{}", mAlgMode);
                LogUtils.debug("ddi_innerkey_update_wk getAlgrithmValue:{}", getAlgrithmValue(mAlgMode, keyDataLen));
                // The work key arrives encrypted under the master key's real index. The algorithm
                // code depends on both mAlgMode and the key length.
                int iRet = Ddi.ddi_innerkey_update_wk(getAlgrithmValue(mAlgMode, keyDataLen), keyBean.getmKeyRealIndex(), realIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, checkValue, checkValue.length);
                LogUtils.debug("ddi_innerkey_update_wk result:{}", iRet);
                LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                Ddi.ddi_innerkey_close();
                if (iRet == 0) {
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                    return 0;
                }
                dbUtils.close();
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int tmkIndex, WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData == null || keyData.length <= 0 || tmkIndex < 0 || kekIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            // The KEK cannot share an index with the target master key.
            if (tmkIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == tmkIndex) {
                return -7002;
            }
            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}", kekIdx, keyDataLen, tmkIndex, wKeyType, algorithmEnum);
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(tmkIndex);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                } else {
                    Ddi.ddi_innerkey_open();
                    int newInterfacIret = Ddi.ddi_innerkey_ioctl_key_check(0, tmkIndex);
                    Ddi.ddi_innerkey_close();
                    if (newInterfacIret != 0) {
                        dbUtils.close();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", tmkIndex);
                    keyBean = new KeyBean(tmkIndex, tmkIndex, 0);
                    dbUtils.addKey(keyBean);
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tmkIndex, keyBean.getmKeyRealIndex());
            // Without the new interface nothing is written, and the method falls through to -1.
            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
            } else {
                int realIdx = tmkIndex * 4;
                if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                    realIdx += 0;
                    keyBean.setTakRealIndex(realIdx);
                    LogUtils.debug("wKey is tak,idx {}", realIdx);
                } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                    realIdx += 1;
                    keyBean.setTpkRealIndex(realIdx);
                    LogUtils.debug("wKey is tpk,idx {}", realIdx);
                } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                    realIdx += 2;
                    keyBean.setTdkRealIndex(realIdx);
                    LogUtils.debug("wKey is tdk,idx {}", realIdx);
                } else {
                    realIdx += 3;
                    keyBean.setTekRealIndex(realIdx);
                    LogUtils.debug("wKey is tek,idx {}", realIdx);
                }
                // The work key is decrypted under the KEK and stored in the slot computed above.
                int iRet = NetsKeyUtil.writeWKeyByKek(kekIdx, keyData, keyDataLen, realIdx, algorithmEnum);
                if (iRet == 0) {
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                    return 0;
                }
                dbUtils.close();
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public byte[] calcWKeyKCV(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        try {
            if (mKeyIdx < 0 || wKeyType == null) {
                return null;
            }
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }
            // The key check value is the first 4 bytes of 16 zero bytes encrypted with the work
            // key. A new Java array is already all zero.
            byte[] tmp = new byte[0x10];
            tmp = calcByWKey(mKeyIdx, wKeyType, tmp, tmp.length, CalcModeEnum.ENCRYPT);
            if (tmp == null) {
                return null;
            }
            return Arrays.copyOfRange(tmp, 0, 4);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] calcByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum desMode) {
        LogUtils.debug("algMode {}",mAlgMode);
        // The algorithm is taken from mAlgMode, not from the caller. Any other mode returns null.
        switch (mAlgMode) {
            case DES:
                return desByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            case SM4:
                return sm4ByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
            case AES:
                return aesByWKey(mKeyIdx, wKeyType, data, dataLen, desMode);
        }
        return null;
    }

    @Override
    public byte[] calcByAuk(int aukIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        if (aukIdx > 9 ||
                data == null || data.length < dataLen || dataLen <= 0 ||
                keyMode == null || calcMode == null) {
            return null;
        }
        // Input is zero-padded up to a multiple of 8. For example, dataLen 13 becomes 16, and the
        // result covers the padded length.
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);
        int mode;
        // Mode 1 encrypts and mode 0 decrypts. Any value other than ENCRYPT decrypts.
        switch (calcMode) {
            case ENCRYPT:
                mode = 1;
                break;
            case DECRYPT:
                mode = 0;
                break;
            default:
                mode = 0;
                break;
        }
        int alg;
        // Only DES and SM4 are handled; AES returns null.
        switch (mAlgMode) {
            case DES:
                alg = 0;
                break;
            case SM4:
                alg = 3;
                break;
            default:
                return null;
        }
        int part;
        // KEY_FIRST and KEY_LAST select part 0 and part 1. KEY_ALL and any other value use the
        // whole key, part 2.
        switch (keyMode) {
            case KEY_FIRST:
                part = 0;
                break;
            case KEY_LAST:
                part = 1;
                break;
            case KEY_ALL:
            default:
                part = 2;
                break;
        }

        int result = -1;
        byte[] desResult = new byte[fixData.length];
        Ddi.ddi_innerkey_open();
        switch (mCipherMode) {
            case CBC:
                result = Ddi.ddi_auk_data_process((byte) mode, (byte) alg, (byte) aukIdx, part,
                        getCipherValue(mCipherMode), mIv, fixData, fixData.length, desResult);
                break;
            case ECB:
            default:
                // ECB data is processed in blocks of 512 bytes
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    // The last chunk takes what remains. For example, 1200 bytes run as 512, 512
                    // and 176.
                    int byteLen = ((i * 512) + 512 > fixData.length) ? (fixData.length - (i * 512)) : 512;
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, (i * 512) + byteLen);
                    byte[] tmpResult = new byte[byteLen];
                    result = Ddi.ddi_auk_data_process((byte) mode, (byte) alg, (byte) aukIdx, part,
                            (byte) 0, null, tmp, byteLen, tmpResult);
                    // After a failed chunk, result stays non-zero and the method returns null, so
                    // partial output is never returned.
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return desResult;
        }
        return null;
    }

    @Override
    public byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        // The external pinpad gets the raw arguments before any checks here. KEY_ALL is likewise
        // handed to the full-key overload before the null checks.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, dataLen, keyMode, calcMode);
        }
        if (keyMode == DesKeyModeEnum.KEY_ALL) {
            return desByWKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        }
        if (data == null || data.length == 0 || mKeyIdx < 0 || keyMode == null || calcMode == null) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        // The data is zero-padded to a multiple of 8, as in calcByAuk.
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }
        byte[] desResult = new byte[fixData.length];
        int result = -1;
        int realIdx;
        // The slot comes from the index stored by writeWKey, so this works only for a work key
        // that was written on this device.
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
        Ddi.ddi_innerkey_open();
        // data is processed in blocks of 512 bytes using one half of the key
        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
            int byteLen = ((i * 512) + 512 > fixData.length) ? (fixData.length - (i * 512)) : 512;
            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, (i * 512) + byteLen);
            StrHkey hkey = new StrHkey();
            hkey.setIndata(tmp);
            hkey.setLen(byteLen);
            // KEY_FIRST selects half 0; KEY_LAST selects half 1.
            hkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            // Area 1 is the same area value that writeWKey passes when it injects work keys.
            hkey.setArea(1);
            hkey.setIndex(realIdx);
            if (calcMode == CalcModeEnum.ENCRYPT) {
                result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
            } else {
                result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
            }
            if (result != 0) {
                break;
            }
            System.arraycopy(hkey.getOutdata(), 0, desResult, i * 512, byteLen);
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return desResult;
        }
        return null;
    }

}
