/*
 * Implements the PinPad interface on top of the Ddi native key and PIN calls: it writes master
 * keys (plain, or decrypted under another master), work keys bound to a master, and plain keys,
 * and records each logical index with its hardware slot in KeyDao. Later encryption, MAC,
 * key-check and PIN-block calls read those records to find the slot. Two instance settings steer
 * almost every path: the algorithm (DES or SM4, set by setAlgorithmMode) and newInterface (fixed
 * at construction), which picks between two families of Ddi calls. Text and PIN entry run on a
 * java.util.Timer that polls for keys every 200 ms, sharing inputBuffer, timer, inputCallback and
 * layoutSet. A master key must be written before its work keys, because writeWKey and every
 * work-key operation look up the master record first.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.DeviceProperties;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.ImportMkey;
import com.dorvovan.oaf.apiv3.device.pinpad.InputModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardClearModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardPinMaskModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardViewModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.smartpos.apiv3.db.KeyDao;
import com.dorvovan.oaf.smartpos.apiv3.db.bean.MasterKeyBean;
import com.dorvovan.oaf.smartpos.apiv3.db.bean.WorkKeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrHkey;
import com.obmelio.pincontrol.PinControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 加密模块
 *
 */
class PinPadImpl implements PinPad {
    private final String tag = "PinPadService";

    /**
     * Set to true only when setPinpadLayout has both entered PIN mode and read the random bytes.
     * It is cleared by initPinPad and endPinInput. While it is true, startPinInput polls Ddi
     * instead of PinControl even on a G870, setupPinPad opens the key device, and endPinInput
     * exits PIN mode.
     */
    private boolean layoutSet;

    /**
     * Fixed once in the constructor from KeyUtils.isFirmwareSupported and never changed. When
     * false, the older Ddi calls are used, SM4 key writes return -1, and SM4 encryption and MAC
     * calls return null.
     */
    private boolean newInterface = false;
    /**
     * Starts as DES and is read at call time by each key operation. A key written under one mode
     * and used after setAlgorithmMode switches modes goes through the other algorithm's Ddi calls.
     */
    private AlgorithmModeEnum algorithm = AlgorithmModeEnum.DES;
    /**
     * Stays null until setPinKeyboardMode is called. While it is null, setupPinPad makes no
     * ddi_pin_set_random_mode call at all.
     */
    private PinKeyboardModeEnum keyboardMode;

    PinPadImpl() {

        // Decided once here, so firmware support is not re-checked for the life of this instance.
        newInterface = KeyUtils.isFirmwareSupported();
        LogUtils.debug("{}", newInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mkey idex {}", KeyUtils.maxKeyIndex);
    }

    @Override
    public int initPinPad(PinPadTypeEnum type) {
        // The type argument is ignored and 0 is always returned. The only effect is to drop any
        // layout flag left from an earlier setPinpadLayout.
        layoutSet = false;
        return 0;
    }

    /**
     * Builds the algorithm code passed to the new-interface ddi_innerkey_update_mk and update_wk
     * calls. For DES the code comes from the key length: 8 gives 0, 16 gives 1, and any other
     * length (24, for example) gives 2. SM4 gives 3 whatever the length, and any other enum value
     * leaves 0. For example, a 16-byte DES key maps to 1.
     */
    private byte getAlgorithmCode(AlgorithmModeEnum algorithm, int len) {
        byte algoCode = 0;
        switch (algorithm) {
            case DES:
                if (len == 8) {
                    algoCode = 0;
                } else if (len == 16) {
                    algoCode = 1;
                } else {
                    algoCode = 2;
                }
                break;
            case SM4:
                algoCode = 3;
                break;
            default:
                break;
        }
        return algoCode;
    }

    /**
     * Stores a plain master key at logical index mKeyIdex. The checks run in this order: a null or
     * empty key returns -2, an index at or above KeyUtils.maxKeyIndex returns -7002, and a bad
     * length returns -7008. Any exception is caught and turned into -1.
     */
    @Override
    public int writeMKey(int mKeyIdex, byte[] keyValue, int keyLength) {
        try {

            if (keyValue == null || keyValue.length == 0) {
                return -2;
            }
            if (mKeyIdex >= KeyUtils.maxKeyIndex) {
                return -7002;
            }

            // keyLength must be a positive multiple of 8 that fits in the array. For example, 16
            // with a 16-byte array passes, 20 fails because 20 % 8 is 4, and 24 with a 16-byte
            // array fails because it exceeds the array length.
            if (keyLength > keyValue.length || keyLength < 8 || keyLength % 8 > 0) {
                return -7008;
            }

            LogUtils.debug("loadPlainMKey keyLength {}", keyLength);
            // Old interface: SM4 is refused here. The hardware slot comes from
            // KeyUtils.getRealIndex with area 0 and a length class of 0 for an 8-byte key or 1 for
            // anything longer.
            if (!newInterface) {
                if (algorithm == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                int realMkeyIdx;
                int area = 0;
                int keyType = keyLength == 8 ? 0 : 1;
                realMkeyIdx = KeyUtils.getRealIndex(area, keyType, mKeyIdex);

                Ddi.ddi_innerkey_open();
                LogUtils.debug("loadPlainMKey mKeyIdex {} mKeyRealIdx {}", mKeyIdex, realMkeyIdx);
                int ret;
                // The return code is checked only after ddi_innerkey_close, so the handle is
                // closed whatever the inject call returns.
                ret = Ddi.ddi_innerkey_inject(0, realMkeyIdx, keyValue);
                Ddi.ddi_innerkey_close();

                if (ret != 0)
                    return -1;

                // The record is written only after the hardware write succeeds. Every later lookup
                // of this master index goes through this record, so without it those methods
                // return -7001, null or false even though the key is in the device.
                KeyDao keyDao = new KeyDao();
                keyDao.saveMasterKey(new MasterKeyBean(mKeyIdex, realMkeyIdx, 0));
                keyDao.close();

                return 0;
            } else {
                // New interface: the logical index itself is passed as the slot and saved as both
                // the logical and the real index, so KeyUtils.getRealIndex plays no part on this
                // path.
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_update_mk(getAlgorithmCode(algorithm, keyLength), mKeyIdex, keyValue, keyLength);
                Ddi.ddi_innerkey_close();
                if (ret != 0)
                    return -1;

                KeyDao keyDao = new KeyDao();
                keyDao.saveMasterKey(new MasterKeyBean(mKeyIdex, mKeyIdex, 0));
                keyDao.close();
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Loads a master key into mkeyNo by decrypting srcKey under the master key already recorded at
     * mkeySrcNo. The checks run in this order: either index out of range returns -7002, an empty
     * key or a length that is not a positive multiple of 8 returns -2 (the plain overload returns
     * -7008 for that case), a length beyond the array returns -7008, and a missing source record
     * returns -7001.
     */
    @Override
    public int writeMKey(int mkeyNo, byte[] srcKey, int keyLen, int mkeySrcNo) {
        try {

            int mKeyIdex = mkeyNo;
            int mKeyIdex1 = mkeySrcNo;
            if (mKeyIdex >= KeyUtils.maxKeyIndex || mKeyIdex1 >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            if (srcKey == null || srcKey.length == 0 || keyLen < 8 || keyLen % 8 > 0) {
                return -2;
            }
            if (keyLen > srcKey.length) {
                return -7008;
            }

            LogUtils.debug("loadEncryptMKey keyLen {}", keyLen);
            KeyDao keyDao = new KeyDao();
            MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdex1);

            if (mkey == null) {
                keyDao.close();
                return -7001;
            }
            if (!newInterface) {
                if (algorithm == AlgorithmModeEnum.SM4) {
                    keyDao.close();
                    return -1;
                }
                int decRet;
                int area = 0;
                int keyType = keyLen == 8 ? 0 : 1;
                int realMkeyIdx;
                byte[] dest = new byte[keyLen];


                LogUtils.debug("loadEncryptMKey decMKeyIdx {} decMKeyRealIdx {}", mKeyIdex1, mkey.getRealIndex());
                Ddi.ddi_innerkey_open();
                // The first argument is 1 when the source record's getTmsKey() is 1 and 0
                // otherwise. The decrypt writes into dest, and the following
                // ddi_innerkey_ioctl_tkey_inject call receives only 0 and the new slot, not dest.
                decRet = Ddi.ddi_innerkey_decrypt(mkey.getTmsKey() == 1 ? 1 : 0, mkey.getRealIndex(), keyLen,
                        srcKey, dest);
                // The inject runs only if the decrypt returned 0, and the record is saved only if
                // both calls returned 0. decRet carries whichever call failed, which is what
                // decides the -1 below.
                if (decRet == 0) {
                    realMkeyIdx = KeyUtils.getRealIndex(area, keyType, mKeyIdex);
                    LogUtils.debug("loadEncryptMKey mKeyRealIdx {}", realMkeyIdx);
                    decRet = Ddi.ddi_innerkey_ioctl_tkey_inject(0, realMkeyIdx);
                    if (decRet == 0) {
                        keyDao.saveMasterKey(new MasterKeyBean(mKeyIdex, realMkeyIdx, 0));
                    }
                }
                // Both the Ddi handle and the DAO are closed before decRet is tested, so they are
                // released on the success and failure paths alike.
                Ddi.ddi_innerkey_close();
                keyDao.close();
                if (decRet != 0) {
                    return -1;
                }
                return 0;
            } else {
                // New interface: a single Ddi call carries the source slot (mkey.getRealIndex())
                // and the target index mKeyIdex together. ret stays -1 for any algorithm other
                // than SM4 and DES, so the method returns -1 for it.
                int ret = -1;
                byte[] dest = new byte[16];
                int[] destLen = new int[1];

                Ddi.ddi_innerkey_open();
                switch (algorithm) {
                    case SM4:
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0, mkey.getRealIndex(), mKeyIdex, (byte) 0, null,
                                srcKey, keyLen, dest, destLen);
                        break;
                    case DES:
                        ret = Ddi.ddi_innerkey_des_decrypt(0, mkey.getRealIndex(), mKeyIdex,
                                0, null, srcKey, keyLen, dest);
                        break;
                    default:
                        break;
                }
                if (ret == 0) {
                    // As with the plain overload, the new-interface record stores mKeyIdex as its
                    // own real index.
                    keyDao.saveMasterKey(new MasterKeyBean(mKeyIdex, mKeyIdex, 0));
                }
                keyDao.close();
                Ddi.ddi_innerkey_close();
                return ret == 0 ? 0 : -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Holds the ImportMkey of the most recent loadKeyByCom, so that a new load or cancelLoadKey
     * can cancel it.
     */
    private ImportMkey keyLoader;

    /**
     * Any earlier loader is cancelled before a new one is made, with a flag that is true only in
     * SM4 mode. The loader's result is mapped as follows: 0 returns 0, -2 returns -3, -3 returns
     * -7004, and every other code (or an exception) returns -1.
     */
    @Override
    public int loadKeyByCom(int mKeyIdx, int workKeyLevel) {
        try {

            if (keyLoader != null) {
                keyLoader.cancel();
            }
            keyLoader = new ImportMkey(algorithm == AlgorithmModeEnum.SM4);
            int loadCode;
            loadCode = keyLoader.byCom(0, workKeyLevel);
            if (loadCode == 0) {
                return 0;
            }
            if (loadCode == -2) {
                return -3;
            }
            if (loadCode == -3) {
                return -7004;
            }

            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The reference is cleared after cancelling, so a second call, or a call when no load was
     * started, does nothing.
     */
    @Override
    public void cancelLoadKey() {
        if (keyLoader != null) {
            keyLoader.cancel();
            keyLoader = null;
        }
    }

    /**
     * Writes a work key that is sent encrypted under master mKeyIdex. The checks run in this
     * order: an empty key or a length that is not a positive multiple of 8 returns -2, too long
     * returns -7008, an index out of range returns -7002, and a missing master record returns
     * -7001. Each master owns four work slots starting at base mKeyIdex*4: the MAC key at +0, the
     * PIN key at +1, the TD key at +2, and any other type at +3. The chosen slot is written back
     * into the master record.
     */
    @Override
    public int writeWKey(int mKeyIdex, WorkKeyTypeEnum keyType, byte[] keyData, int keyLength) {
        try {

            if (keyData == null || keyData.length == 0 || keyLength < 8 || keyLength % 8 > 0) {
                return -2;
            }
            if (keyLength > keyData.length) {
                return -7008;
            }

            if (mKeyIdex >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            LogUtils.debug("loadWKey keyLength {},keyType {}", keyLength, keyType);

            KeyDao keyDao = new KeyDao();
            MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdex);
            if (mkey == null) {
                keyDao.close();
                return -7001;
            }
            LogUtils.debug("loadWKey mKeyIdx {} realmKeyIdx {}", mKeyIdex, mkey.getRealIndex());
            if (!newInterface) {
                if (algorithm == AlgorithmModeEnum.SM4) {
                    keyDao.close();
                    return -1;
                }
                int decRet;
                byte[] dest = new byte[keyLength];
                int realwKeyIdx;
                int area = 1;
                int keyLenType = keyLength == 8 ? 0 : 1;
                Ddi.ddi_innerkey_open();
                decRet = Ddi.ddi_innerkey_decrypt(mkey.getTmsKey() == 1 ? 1 : 0, mkey.getRealIndex(),
                        keyLength, keyData, dest);
                if (decRet == 0) {
                    // Old interface: the base slot comes from KeyUtils.getRealIndex with area 1,
                    // the key-length class, and mKeyIdex*4, and the per-type offset is added to
                    // that. For example, master 2 with PINKEY passes 8 and then adds 1.
                    realwKeyIdx = KeyUtils.getRealIndex(area, keyLenType, mKeyIdex * 4);
                    if (keyType == WorkKeyTypeEnum.MACKEY) {
                        realwKeyIdx += 0;
                        mkey.setTakRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                    } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                        realwKeyIdx += 1;
                        mkey.setTpkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                    } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                        realwKeyIdx += 2;
                        mkey.setTdkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
                    } else {
                        realwKeyIdx += 3;
                        mkey.setTekRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
                    }
                    LogUtils.debug("loadWKey realwKeyIdx {}", realwKeyIdx);
                    // The branch depends on the master's tms value. When it is 1, the decrypted
                    // bytes in dest are injected at area 1. Otherwise only the flag 1 and the slot
                    // are passed to ddi_innerkey_ioctl_tkey_inject.
                    if (mkey.getTmsKey() == 1) {
                        decRet = Ddi.ddi_innerkey_inject(1, realwKeyIdx, dest);

                    } else {
                        decRet = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realwKeyIdx);
                    }
                    // The setter above has already changed the in-memory bean, but it is saved
                    // only when the hardware write returned 0. A failed write therefore leaves the
                    // stored record with its previous slot.
                    if (decRet == 0) {
                        keyDao.saveMasterKey(mkey);
                    }
                }
                Ddi.ddi_innerkey_close();
                keyDao.close();
                if (decRet != 0) {
                    return -1;
                }
                return 0;
            } else {
                int ret = -1;
                Ddi.ddi_innerkey_open();
                // New interface: the slot is plain arithmetic with no KeyUtils call. For example,
                // master 3 with TDKEY gives 3*4+2 = 14. Because each master has four slots,
                // masters 0, 1 and 2 use slots 0-3, 4-7 and 8-11 and never overlap.
                int realWkeyIdx = mKeyIdex * 4;
                if (keyType == WorkKeyTypeEnum.MACKEY) {
                    realWkeyIdx += 0;
                    mkey.setTakRealIndex(realWkeyIdx);
                    LogUtils.debug("wKey is tak,idx {}", realWkeyIdx);
                } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                    realWkeyIdx += 1;
                    mkey.setTpkRealIndex(realWkeyIdx);
                    LogUtils.debug("wKey is tpk,idx {}", realWkeyIdx);
                } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                    realWkeyIdx += 2;
                    mkey.setTdkRealIndex(realWkeyIdx);
                    LogUtils.debug("wKey is tdk,idx {}", realWkeyIdx);
                } else {
                    realWkeyIdx += 3;
                    mkey.setTekRealIndex(realWkeyIdx);
                    LogUtils.debug("wKey is tek,idx {}", realWkeyIdx);
                }
                byte[] dest = new byte[16];
                // The call receives the algorithm code for this key length, the master's slot, the
                // work slot, the encrypted key, and a 16-byte output buffer with its length 16.
                ret = Ddi.ddi_innerkey_update_wk(getAlgorithmCode(algorithm, keyLength), mkey.getRealIndex(), realWkeyIdx,
                        0, null, keyData, keyLength, dest, 16);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    keyDao.close();
                    return -1;
                }
                keyDao.saveMasterKey(mkey);
                keyDao.close();
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stores a plain key that belongs to no master, recorded as a WorkKeyBean and read back by
     * desByPlainKey. Neither newInterface nor the algorithm affects this path. The checks run in
     * this order: an index out of range returns -7002, an empty key returns -2, and a bad or
     * oversized length returns -7008.
     */
    @Override
    public int writePlainKey(int wKeyIdx, byte[] keyData, int keyLength) {
        try {
            if (wKeyIdx >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            if (keyData == null || keyData.length == 0) {
                return -2;
            }

            if (keyLength > keyData.length) {
                return -7008;
            }
            if (keyLength > keyData.length || keyLength < 8 || keyLength % 8 > 0) {
                return -7008;
            }

            int realwKeyIdx;
            int area = 1;
            int keyType = keyLength == 8 ? 0 : 1;

            realwKeyIdx = KeyUtils.getRealIndex(area, keyType, wKeyIdx);
            // The saved real index already includes the +80, so desByPlainKey uses the stored
            // value as it is, without recomputing it.
            realwKeyIdx = realwKeyIdx + 80;

            Ddi.ddi_innerkey_open();
            LogUtils.debug("loadPlainDesKey realwKeyIdx {}", realwKeyIdx);
            int ret;

            ret = Ddi.ddi_innerkey_inject(1, realwKeyIdx, keyData);
            Ddi.ddi_innerkey_close();
            if (ret != 0)
                return -1;

            KeyDao keyDao = new KeyDao();
            keyDao.saveWorkKey(new WorkKeyBean(wKeyIdx, realwKeyIdx));
            keyDao.close();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Encrypts 16 zero bytes with the work key of the given type under master mKeyIdex and returns
     * the first 4 bytes. Because the work goes through calcByWKey, the current algorithm decides
     * whether DES or SM4 is used. An out-of-range index, a missing key, a Ddi failure or an
     * exception gives null.
     */
    @Override
    public byte[] calcWKeyKCV(int mKeyIdex, WorkKeyTypeEnum keyType) {
        try {
            if (mKeyIdex >= KeyUtils.maxKeyIndex) {
                return null;
            }

            byte[] srcData = new byte[16];
            byte[] realSrc = calcByWKey(mKeyIdex, keyType, srcData, srcData.length, CalcModeEnum.ENCRYPT);
            if (realSrc == null) {
                return null;
            }
            return Arrays.copyOfRange(realSrc, 0, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Chooses by the current algorithm: SM4 pads input to 16-byte blocks and DES pads to 8-byte
     * blocks. Any other value returns null.
     */
    @Override
    public byte[] calcByWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] srcData, int srcDataLen, CalcModeEnum calcMode) {
        switch (algorithm) {
            case SM4:
                return calcSm4ByWKey(mKeyIdx, keyType, srcData, srcDataLen, calcMode);
            case DES:
                return calcDesByWKey(mKeyIdx, keyType, srcData, srcDataLen, calcMode);
            default:
                break;
        }
        return null;
    }

    /**
     * With KEY_ALL the full work key is used through calcDesByWKey. KEY_FIRST or KEY_LAST instead
     * runs the StrHkey ioctl with only the first or last half of the key. The half-key path never
     * checks newInterface. wKeyIdx is looked up as a master index, and the work slot is taken from
     * that master's record by keyType.
     */
    @Override
    public byte[] desByWKey(int wKeyIdx, WorkKeyTypeEnum keyType, byte[] srcData, int srcDataLen, DesKeyModeEnum desKeyMode, CalcModeEnum calcMode) {
        if (desKeyMode == DesKeyModeEnum.KEY_ALL) {
            return calcDesByWKey(wKeyIdx, keyType, srcData, srcDataLen, calcMode);
        }

        if (srcData == null || srcData.length == 0) {
            return null;
        }

        if (srcDataLen > srcData.length) {
            return null;
        }
        if (srcDataLen > srcData.length) {
            return null;
        }

        int retcode = -1;
        // The input is rounded up to a whole number of 8-byte blocks with trailing zeros. For
        // example, srcDataLen 13 gives (13+7)/8*8 = 16, so 3 zero bytes follow the data.
        int align8Len = (srcDataLen + 7) / 8 * 8;
        byte[] realSrc = new byte[align8Len];
        System.arraycopy(srcData, 0, realSrc, 0, srcDataLen);
        KeyDao keyDao = new KeyDao();
        MasterKeyBean masterKeyBean = keyDao.getMasterKey(wKeyIdx);
        keyDao.close();
        if (masterKeyBean == null) {
            return null;
        }
        byte[] dest = new byte[realSrc.length];
        int realWkeyIdx;
        if (keyType == WorkKeyTypeEnum.MACKEY) {
            realWkeyIdx = masterKeyBean.getTakRealIndex();
        } else if (keyType == WorkKeyTypeEnum.TDKEY) {
            realWkeyIdx = masterKeyBean.getTdkRealIndex();
        } else if (keyType == WorkKeyTypeEnum.PINKEY) {
            realWkeyIdx = masterKeyBean.getTpkRealIndex();
        } else {
            realWkeyIdx = masterKeyBean.getTekRealIndex();
        }
        LogUtils.debug("realIdx {}", realWkeyIdx);
        int index = 0;
        Ddi.ddi_innerkey_open();
        // Processes the buffer in chunks of at most 512 bytes, and each output is copied to the
        // same offset in dest. For example, 1040 bytes gives (1040+511)/512 = 3 chunks of 512, 512
        // and 16. Since 512 is a multiple of 8, every chunk stays block-aligned. The loop stops at
        // the first non-zero return, and the method then returns null.
        for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
            int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
            byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
            StrHkey hKey = new StrHkey();
            hKey.setIndata(indata);
            hKey.setLen(readLen);
            // half is 0 for KEY_FIRST and 1 for any other mode reaching here, which can only be
            // KEY_LAST. The area is always 1, the work-key area.
            hKey.setHalf(desKeyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            hKey.setArea(1);
            hKey.setIndex(realWkeyIdx);
            if (calcMode == CalcModeEnum.ENCRYPT) {
                retcode = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hKey);
            } else {
                retcode = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hKey);
            }
            if (retcode != 0) {
                break;
            }
            System.arraycopy(hKey.getOutdata(), 0, dest, i * 512, readLen);
        }
        Ddi.ddi_innerkey_close();
        if (retcode != 0) {
            return null;
        }

        return dest;
    }

    /**
     * Full-key DES with the work key of keyType under master mKeyIdx. The input is zero-padded to
     * 8-byte blocks and handled in 512-byte chunks, as in desByWKey. It returns null on empty
     * input, a length beyond the array, a missing master, any chunk failure, or an exception.
     */
    private byte[] calcDesByWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] srcData, int srcDataLen, CalcModeEnum calcMode) {

        try {
            if (srcData == null || srcData.length == 0) {
                return null;
            }
            if (srcDataLen > srcData.length) {
                return null;
            }
            if (srcDataLen > srcData.length) {
                return null;
            }
            int align8Len = (srcDataLen + 7) / 8 * 8;
            byte[] realSrc = new byte[align8Len];
            System.arraycopy(srcData, 0, realSrc, 0, srcDataLen);
            KeyDao keyDao = new KeyDao();
            MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdx);
            keyDao.close();
            if (mkey == null) {
                return null;
            }
            byte[] dest = new byte[realSrc.length];
            int realWkeyIdx;
            int retcode = -1;
            // Uses the same type-to-slot mapping that writeWKey stored. Any type other than MAC,
            // TD or PIN reads the TEK slot.
            if (keyType == WorkKeyTypeEnum.MACKEY) {
                realWkeyIdx = mkey.getTakRealIndex();
            } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                realWkeyIdx = mkey.getTdkRealIndex();
            } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                realWkeyIdx = mkey.getTpkRealIndex();
            } else {
                realWkeyIdx = mkey.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}", realWkeyIdx);
            int index = 0;

            // The new interface uses ddi_innerkey_des_encrypt and ddi_innerkey_des_decrypt, and
            // the old one uses ddi_innerkey_encrypt and ddi_innerkey_decrypt. Both are called with
            // flag 1 and the work slot.
            if (newInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
                    int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
                    byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
                    byte[] tmp = new byte[readLen];

                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        retcode = Ddi.ddi_innerkey_des_encrypt(1, realWkeyIdx, index, null, indata, readLen, tmp);
                    } else {
                        retcode = Ddi.ddi_innerkey_des_decrypt(1, realWkeyIdx, index, 0, null, indata, readLen, tmp);
                    }
                    if (retcode != 0) {
                        break;
                    }
                    System.arraycopy(tmp, 0, dest, i * 512, readLen);
                }
                Ddi.ddi_innerkey_close();
                if (retcode != 0) {
                    return null;
                }
                return dest;
            } else {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
                    int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
                    byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
                    byte[] tmp = new byte[readLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        retcode = Ddi.ddi_innerkey_encrypt(1, realWkeyIdx, readLen, indata, tmp);
                    } else {
                        retcode = Ddi.ddi_innerkey_decrypt(1, realWkeyIdx, readLen, indata, tmp);
                    }
                    if (retcode != 0) {
                        break;
                    }
                    System.arraycopy(tmp, 0, dest, i * 512, readLen);
                }
                Ddi.ddi_innerkey_close();
                if (retcode != 0) {
                    return null;
                }
                return dest;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * SM4 with a work key, available only on the new interface. The input is zero-padded to
     * 16-byte blocks, so 20 bytes becomes (20+15)/16*16 = 32. The 512-byte chunks stay aligned
     * because 512 = 32 * 16.
     */
    private byte[] calcSm4ByWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] srcData, int srcDataLen, CalcModeEnum encMode) {
        if (!newInterface) {
            return null;
        }
        if (srcData == null || srcData.length == 0) {
            return null;
        }
        if (srcDataLen > srcData.length) {
            return null;
        }
        if (srcDataLen > srcData.length) {
            return null;
        }

        int align16Len = (srcDataLen + 15) / 16 * 16;
        byte[] realSrc = new byte[align16Len];
        System.arraycopy(srcData, 0, realSrc, 0, srcDataLen);

        KeyDao keyDao = new KeyDao();
        MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdx);

        keyDao.close();
        if (mkey == null) {
            return null;
        }


        int index = 0;
        byte[] dest = new byte[realSrc.length];
        int realWkeyIdx;
        int ret = -1;
        // The type-to-slot selection matches calcDesByWKey, so both algorithms read the same four
        // slots of the master record.
        if (keyType == WorkKeyTypeEnum.MACKEY) {
            realWkeyIdx = mkey.getTakRealIndex();
        } else if (keyType == WorkKeyTypeEnum.TDKEY) {
            realWkeyIdx = mkey.getTdkRealIndex();
        } else if (keyType == WorkKeyTypeEnum.PINKEY) {
            realWkeyIdx = mkey.getTpkRealIndex();
        } else {
            realWkeyIdx = mkey.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", realWkeyIdx);
        int[] outLen = new int[1];
        Ddi.ddi_innerkey_open();
        for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
            int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
            byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
            byte[] outdata = new byte[readLen];


            if (encMode == CalcModeEnum.ENCRYPT) {
                ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realWkeyIdx, (byte) 0, null, indata, readLen, outdata, outLen);
            } else {
                ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realWkeyIdx, index, (byte) 0, null, indata, readLen, outdata, outLen);
            }
            if (ret != 0) {
                break;
            }
            System.arraycopy(outdata, 0, dest, i * 512, readLen);
        }
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }
        return dest;
    }

    /**
     * Uses the whole key (KEY_ALL), which matters only for the DES ECB and CBC modes.
     */
    @Override
    public byte[] calcMac(int wKeyIdx, MacAlgorithmModeEnum macAlgorithm, byte[] data) {
        return calcMac(wKeyIdx, macAlgorithm, DesKeyModeEnum.KEY_ALL, data);
    }

    /**
     * Chooses by MAC mode and then by algorithm. ECB and CBC go to the SM4 helper (new interface
     * only) or the DES helper, and only the DES helper receives keyMode. X919 exists only for DES
     * and ignores keyMode, while SM4 with X919 is logged and gives null. Null or empty data
     * returns null before any key lookup.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum algorithmMode, DesKeyModeEnum keyMode, byte[] data) {
        try {
            if (data == null || data.length == 0) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", mKeyIdx, data.length);
            switch (algorithmMode) {
                case ECB:
                    switch (algorithm) {
                        case SM4:
                            if (!newInterface) {
                                return null;
                            }
                            return ecbMacSm4(mKeyIdx, data);
                        case DES:
                            return ecbMacDes(mKeyIdx, data, keyMode);
                        default:
                            break;
                    }
                    break;
                case CBC:
                    switch (algorithm) {
                        case SM4:
                            if (!newInterface) {
                                return null;
                            }
                            return cbcMacSm4(mKeyIdx, data);
                        case DES:
                            return cbcMacDes(mKeyIdx, data, keyMode);
                        default:
                            break;
                    }
                    break;


                case X919:
                    switch (algorithm) {
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            break;
                        case DES:
                            return x919Mac(mKeyIdx, data);
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encrypts or decrypts with the plain key stored by writePlainKey, found through its
     * WorkKeyBean record. KEY_FIRST and KEY_LAST use the StrHkey half-key ioctl on area 1. KEY_ALL
     * uses ddi_innerkey_encrypt or ddi_innerkey_decrypt with flag 1. Neither the algorithm nor
     * newInterface is consulted.
     */
    @Override
    public byte[] desByPlainKey(int wKeyIdx, byte[] srcData, int srcDataLen, DesKeyModeEnum keyMode, CalcModeEnum encMode) {
        try {
            if (srcData == null || srcData.length == 0) {
                return null;
            }
            if (srcDataLen > srcData.length) {
                return null;
            }
            int retcode = -1;

            int align8Len = (srcDataLen + 7) / 8 * 8;
            byte[] realSrc = new byte[align8Len];
            System.arraycopy(srcData, 0, realSrc, 0, srcDataLen);

            KeyDao keyDao = new KeyDao();
            WorkKeyBean mkey = keyDao.getWorkKey(wKeyIdx);
            keyDao.close();
            if (mkey == null) {
                return null;
            }

            byte[] dest = new byte[realSrc.length];

            int index = 0;
            Ddi.ddi_innerkey_open();
            for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
                int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
                byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
                byte[] tmp = new byte[readLen];

                switch (keyMode) {
                    case KEY_FIRST:
                    case KEY_LAST:
                        StrHkey hKey = new StrHkey();
                        hKey.setIndata(indata);
                        hKey.setLen(readLen);
                        hKey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
                        hKey.setArea(1);
                        hKey.setIndex(mkey.getRealIndex());
                        if (encMode == CalcModeEnum.ENCRYPT) {
                            retcode = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hKey);
                        } else {
                            retcode = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hKey);
                        }
                        // tmp is replaced by the ioctl's output buffer, and the copy below then
                        // takes readLen bytes from it.
                        tmp = hKey.getOutdata();
                        break;
                    case KEY_ALL:

                        if (encMode == CalcModeEnum.ENCRYPT) {
                            retcode = Ddi.ddi_innerkey_encrypt(1, mkey.getRealIndex(), readLen, indata, tmp);
                        } else {
                            retcode = Ddi.ddi_innerkey_decrypt(1, mkey.getRealIndex(), readLen, indata, tmp);
                        }
                        break;
                    default:
                        // Unreachable for the three known modes, but it makes any other mode end
                        // the loop with a failure and return null.
                        retcode = -1;
                        break;
                }

                if (retcode != 0) {
                    break;
                }
                System.arraycopy(tmp, 0, dest, i * 512, readLen);
            }
            Ddi.ddi_innerkey_close();
            if (retcode != 0) {
                return null;
            }
            return dest;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Encrypts directly with the master key, with no work key involved. Only encryption is
     * offered, and the padding follows the algorithm: 8 bytes for DES, 16 bytes for SM4.
     */
    @Override
    public byte[] encryptByMKey(int mKeyIdx, byte[] data, int len) {
        switch (algorithm) {
            case SM4:
                return encryptSm4ByMKey(mKeyIdx, data, len);
            case DES:
                return encryptDesByMKey(mKeyIdx, data, len);
            default:
                break;
        }
        return null;
    }

    /**
     * DES under the master key itself. The data is zero-padded to 8-byte blocks and encrypted in
     * 512-byte chunks, and the first Ddi argument comes from the master's tms value. Null or empty
     * data, a length beyond the array, a missing record, any chunk failure or an exception gives
     * null.
     */
    private byte[] encryptDesByMKey(int mKeyIdx, byte[] srcData, int srcDataLen) {
        try {
            if (srcData == null || srcData.length == 0) {
                return null;
            }

            if (srcDataLen > srcData.length) {
                return null;
            }

            int align8Len = (srcDataLen + 7) / 8 * 8;
            byte[] realSrc = new byte[align8Len];
            System.arraycopy(srcData, 0, realSrc, 0, srcDataLen);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            KeyDao keyDao = new KeyDao();
            MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdx);
            keyDao.close();
            if (mkey == null) {
                return null;
            }

            // tmsFlag is 1 only when the record's tms value is exactly 1, and 0 for any other
            // value. It is passed unchanged to both Ddi branches.
            int tmsFlag = mkey.getTmsKey() == 1 ? 1 : 0;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mkey.getRealIndex());
            byte[] dest = new byte[realSrc.length];
            int index = 0;
            int retcode = -1;
            if (newInterface) {
                Ddi.ddi_innerkey_open();

                for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
                    int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
                    byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
                    byte[] tmp = new byte[readLen];
                    retcode = Ddi.ddi_innerkey_des_encrypt(tmsFlag == 0 ? 0 : 1, mkey.getRealIndex(), index, null, indata, readLen, tmp);

                    if (retcode != 0) {
                        break;
                    }
                    System.arraycopy(tmp, 0, dest, i * 512, readLen);
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
                    int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
                    byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
                    byte[] tmp = new byte[readLen];
                    retcode = Ddi.ddi_innerkey_encrypt(tmsFlag == 0 ? 0 : 1, mkey.getRealIndex(), readLen, indata, tmp);

                    if (retcode != 0) {
                        break;
                    }
                    System.arraycopy(tmp, 0, dest, i * 512, readLen);
                }
                Ddi.ddi_innerkey_close();
            }
            if (retcode != 0) {
                return null;
            }
            return dest;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * SM4 under the master key, new interface only. Unlike the DES variant, the first Ddi argument
     * is always 0 whatever the record's tms value is. Padding is to 16-byte blocks, with the same
     * 512-byte chunking.
     */
    private byte[] encryptSm4ByMKey(int mKeyIdx, byte[] srcData, int srcDataLen) {
        try {
            if (!newInterface) {
                return null;
            }

            if (srcData == null || srcData.length == 0) {
                return null;
            }

            if (srcDataLen > srcData.length) {
                return null;
            }

            int align16Len = (srcDataLen + 15) / 16 * 16;
            byte[] realSrc = new byte[align16Len];
            System.arraycopy(srcData, 0, realSrc, 0, srcDataLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            KeyDao keyDao = new KeyDao();
            MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdx);

            keyDao.close();
            if (mkey == null) {
                return null;
            }

            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mkey.getRealIndex());

            int index = 0;
            int[] outDataLen = new int[1];
            byte[] dest = new byte[realSrc.length];
            int retcode = -1;

            Ddi.ddi_innerkey_open();

            for (int i = 0; i < (realSrc.length + 511) / 512; i++) {
                int readLen = i * 512 + 512 > realSrc.length ? realSrc.length - i * 512 : 512;
                byte[] indata = Arrays.copyOfRange(realSrc, i * 512, i * 512 + readLen);
                byte[] tmp = new byte[readLen];

                retcode = Ddi.ddi_innerkey_nes_sm4_encrypt(0, mkey.getRealIndex(), (byte) 0, null, indata, readLen, tmp, outDataLen);

                if (retcode != 0) {
                    break;
                }
                System.arraycopy(tmp, 0, dest, i * 512, readLen);
            }
            Ddi.ddi_innerkey_close();

            if (retcode != 0) {
                return null;
            }

            return dest;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Removes only the database record and makes no Ddi call. After a successful delete, every
     * method that looks up this master returns -7001, null or false. Returns true only when at
     * least one row was deleted, and false on an exception.
     */
    @Override
    public boolean deleteMKey(int mKeyIdex) {
        try {

            KeyDao mKeyDao = new KeyDao();
            int ret = mKeyDao.deleteMasterKey(mKeyIdex);
            mKeyDao.close();
            return ret > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A key counts as present only when both a record exists and ddi_innerkey_ioctl_key_check with
     * area 0 on the recorded slot returns 0. With no record, the Ddi device is not opened at all.
     */
    @Override
    public boolean isKeyExist(int mKeyIdex) {

        KeyDao keyDao = new KeyDao();
        MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdex);
        keyDao.close();
        if (mkey == null) {
            return false;
        }

        int retCode;
        Ddi.ddi_innerkey_open();
        retCode = Ddi.ddi_innerkey_ioctl_key_check(0, mkey.getRealIndex());
        Ddi.ddi_innerkey_close();
        return retCode == 0;
    }

    /**
     * Checks the stored slot for the given work-key type in area 1, under master mKeyIdex. An
     * unknown type gives -1 and therefore false.
     */
    @Override
    public boolean isKeyExist(int mKeyIdex, WorkKeyTypeEnum keyType) {
        KeyDao keyDao = new KeyDao();
        MasterKeyBean mkey = keyDao.getMasterKey(mKeyIdex);
        keyDao.close();
        if (mkey == null) {
            return false;
        }

        Ddi.ddi_innerkey_open();
        int retCode;
        switch (keyType) {
            case PINKEY:
                retCode = Ddi.ddi_innerkey_ioctl_key_check(1, mkey.getTpkRealIndex());
                break;
            case MACKEY:
                retCode = Ddi.ddi_innerkey_ioctl_key_check(1, mkey.getTakRealIndex());
                break;
            case TDKEY:
                retCode = Ddi.ddi_innerkey_ioctl_key_check(1, mkey.getTdkRealIndex());
                break;
            case ENCRYPTIONKEY:
                retCode = Ddi.ddi_innerkey_ioctl_key_check(1, mkey.getTekRealIndex());
                break;
            default:
                retCode = -1;
                break;
        }
        Ddi.ddi_innerkey_close();
        return retCode == 0;
    }


    /**
     * Clears every KeyDao record but makes no Ddi call. Returns false only if the DAO throws.
     */
    @Override
    public boolean format() {
        try {
            KeyDao keyDao = new KeyDao();
            keyDao.clearAll();
            keyDao.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Receives the result and the key presses of a PIN entry.
     */
    interface PinInputCallback {
        /**
         * Receives 0 on a confirmed PIN, -7003 when a confirm is accepted with an empty buffer,
         * -7004 on cancel, -7009 when the pad reports -2, and -7999 for any other failure.
         */
        void onResult(int result);

        /**
         * Receives each key as the listener should show it. On the PinControl path every digit
         * press arrives as 42, and a clear arrives as -2.
         */
        void onKey(byte data);
    }


    /**
     * Clears pending keys and starts a fresh buffer. Each call must be matched by closeKeyInput,
     * which closes the key device and stops the timer.
     */
    private void startKeyInput() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        inputBuffer = new ByteArrayOutputStream();
    }

    /**
     * Called from the timer thread when text entry ends. Timer.cancel may be called from inside a
     * running task, and the current run then finishes as the last one. Setting inputBuffer to null
     * afterwards means the buffer must not be read again after this call.
     */
    private void closeKeyInput() {
        try {
            inputBuffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            inputBuffer = null;
        }
        Ddi.ddi_key_close();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Static, so a single buffer is shared by all instances. startKeyInput and setupPinPad create
     * it, and closeKeyInput and endPinInput set it to null. The polling tasks read it on each key.
     */
    private static ByteArrayOutputStream inputBuffer;
    /**
     * A non-null timer means text or PIN entry is in progress. inputText and startPinInput both
     * refuse to start, returning -1, while it is set.
     */
    private Timer timer;


    /**
     * Free-text entry through the Ddi key device. A null listener returns -2, entry already in
     * progress returns -1, and a G870 model returns -1. Polling starts at once and repeats every
     * 200 ms on the timer thread, which is also where all listener callbacks run.
     */
    @Override
    public int inputText(int keylimit, final OnPinPadInputListener listener, InputModeEnum inputMode) {
        try {

            if (listener == null) {
                return -2;
            }
            if (isInputting() || this.timer != null) {
                return -1;
            }
            if (DeviceProperties.isG870Model()) {
                return -1;
            }

            this.startKeyInput();
            this.timer = new Timer();
            final OnPinPadInputListener callback = listener;
            TimerTask timerTask = new TimerTask() {
                int result;
                int[] keys = new int[2];
                byte key = (byte) 0;

                @Override
                public void run() {
                    // A read result of 0 means no key, and the task simply waits for the next
                    // tick. A result of 1 means a key was read and converted by
                    // KeyUtils.toKeyCode. -5 reports -7004, -2 reports -7009, and any other value
                    // reports -7999, each of which ends entry.
                    this.result = Ddi.ddi_key_read(this.keys);
                    if (this.result != 0) {
                        switch (this.result) {
                            case 1:
                                key = KeyUtils.toKeyCode(this.keys[0]);
                                // Key 13 hands the collected bytes to the listener with 0, key 24
                                // reports -7004, and both end entry. Key -2 empties the buffer,
                                // and any other key is appended to it.
                                if (key == 13) {
                                    callback.onInputResult(0, inputBuffer.toByteArray());
                                    closeKeyInput();
                                    break;
                                } else if (key == (byte) 24) {
                                    callback.onInputResult(-7004, null);
                                    closeKeyInput();
                                    break;
                                } else {
                                    if (key == (byte) -2) {
                                        inputBuffer.reset();
                                    } else {
                                        inputBuffer.write((int) key);
                                    }
                                    // In PASSWORD mode, codes 48 to 57 are reported to the
                                    // listener as 42, while the buffer keeps the real code. For
                                    // example, key 53 is stored as 53 but shown as 42.
                                    if (inputMode == InputModeEnum.PASSWORD && key >= (byte) 48 && key <= (byte) 57) {
                                        key = (byte) 42;
                                    }

                                    callback.onSendKey(key);
                                    break;
                                }
                            case -5:
                                callback.onInputResult(-7004, null);
                                closeKeyInput();
                                break;
                            case -2:
                                callback.onInputResult(-7009, null);
                                closeKeyInput();
                                break;
                            default:
                                callback.onInputResult(-7999, null);
                                closeKeyInput();
                                break;
                        }
                    }
                }
            };
            this.timer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Packs 15 key rectangles of four ints (left, top, right, bottom) into a 60-entry array. The
     * order is keys 1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, an unused cell, key 10, another
     * unused cell, and confirm. It then enters PIN mode 2 with this array and reads 10 random
     * bytes, which it returns. layoutSet becomes true only when both calls return 0.
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity entity) {
        try {
            int[] layoutCfg = new int[60];
            int index = 0;
            layoutCfg[index++] = entity.getKey1().left;
            layoutCfg[index++] = entity.getKey1().top;
            layoutCfg[index++] = entity.getKey1().right;
            layoutCfg[index++] = entity.getKey1().bottom;
            layoutCfg[index++] = entity.getKey2().left;
            layoutCfg[index++] = entity.getKey2().top;
            layoutCfg[index++] = entity.getKey2().right;
            layoutCfg[index++] = entity.getKey2().bottom;
            layoutCfg[index++] = entity.getKey3().left;
            layoutCfg[index++] = entity.getKey3().top;
            layoutCfg[index++] = entity.getKey3().right;
            layoutCfg[index++] = entity.getKey3().bottom;
            layoutCfg[index++] = entity.getKeyCancel().left;
            layoutCfg[index++] = entity.getKeyCancel().top;
            layoutCfg[index++] = entity.getKeyCancel().right;
            layoutCfg[index++] = entity.getKeyCancel().bottom;
            layoutCfg[index++] = entity.getKey4().left;
            layoutCfg[index++] = entity.getKey4().top;
            layoutCfg[index++] = entity.getKey4().right;
            layoutCfg[index++] = entity.getKey4().bottom;
            layoutCfg[index++] = entity.getKey5().left;
            layoutCfg[index++] = entity.getKey5().top;
            layoutCfg[index++] = entity.getKey5().right;
            layoutCfg[index++] = entity.getKey5().bottom;
            layoutCfg[index++] = entity.getKey6().left;
            layoutCfg[index++] = entity.getKey6().top;
            layoutCfg[index++] = entity.getKey6().right;
            layoutCfg[index++] = entity.getKey6().bottom;
            layoutCfg[index++] = entity.getKeyClear().left;
            layoutCfg[index++] = entity.getKeyClear().top;
            layoutCfg[index++] = entity.getKeyClear().right;
            layoutCfg[index++] = entity.getKeyClear().bottom;
            layoutCfg[index++] = entity.getKey7().left;
            layoutCfg[index++] = entity.getKey7().top;
            layoutCfg[index++] = entity.getKey7().right;
            layoutCfg[index++] = entity.getKey7().bottom;
            layoutCfg[index++] = entity.getKey8().left;
            layoutCfg[index++] = entity.getKey8().top;
            layoutCfg[index++] = entity.getKey8().right;
            layoutCfg[index++] = entity.getKey8().bottom;
            layoutCfg[index++] = entity.getKey9().left;
            layoutCfg[index++] = entity.getKey9().top;
            layoutCfg[index++] = entity.getKey9().right;
            layoutCfg[index++] = entity.getKey9().bottom;
            // The two groups of four -1 values mark the cells with no key, so each later rectangle
            // keeps its position in the array.
            layoutCfg[index++] = -1;
            layoutCfg[index++] = -1;
            layoutCfg[index++] = -1;
            layoutCfg[index++] = -1;
            layoutCfg[index++] = entity.getKey10().left;
            layoutCfg[index++] = entity.getKey10().top;
            layoutCfg[index++] = entity.getKey10().right;
            layoutCfg[index++] = entity.getKey10().bottom;
            layoutCfg[index++] = -1;
            layoutCfg[index++] = -1;
            layoutCfg[index++] = -1;
            layoutCfg[index++] = -1;
            layoutCfg[index++] = entity.getKeyConfirm().left;
            layoutCfg[index++] = entity.getKeyConfirm().top;
            layoutCfg[index++] = entity.getKeyConfirm().right;
            // No post-increment on the last entry, so index ends at 59, the final cell of the
            // 60-entry array.
            layoutCfg[index] = entity.getKeyConfirm().bottom;

            int ret = Ddi.ddi_enter_pinMode(2, layoutCfg);
            if (ret != 0) {
                return null;
            }
            byte[] pinlock = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(pinlock);
            if (ret != 0) {
                return null;
            }
            layoutSet = true;
            return pinlock;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shared by online and offline PIN entry. The caller's pinLen array is sorted in place. A null
     * array or an empty array throws (the empty one at pinLen[0]), and the catch turns that into
     * -1. After the checks, the callback is stored, the pad is set up, and one of two polling
     * tasks is scheduled.
     */
    private int startPinInput(final int[] pinLen, final int Timeout, final PinInputCallback callback) {
        try {

            Arrays.sort(pinLen);
            // After the sort, the last element is the largest allowed length. For example,
            // {6,4,12} becomes {4,6,12} and passes because 12 is not above 12, while {4,13}
            // returns -2.
            if(pinLen[Math.max(0, pinLen.length - 1)] > MAX_PIN_LEN) {
                return -2;
            }
            if (callback == null) {
                return -2;
            }

            if (isInputting() || this.timer != null) {
                return -1;
            }
            inputCallback = callback;

            setupPinPad(pinLen, Timeout);

            this.timer = new Timer();
            TimerTask timerTask;
            // A G870 without a custom layout is driven through PinControl events. Every other case
            // polls ddi_pin_input_press.
            if (DeviceProperties.isG870Model() && !layoutSet) {

                timerTask = new TimerTask() {
                    int result;
                    int[] iEventType = new int[1];
                    int[] iParam = new int[1];
                    byte[] outData = new byte[1024];

                    @Override
                    public void run() {
                        // A positive result means an event. Type 1 cancels with -7004. Types 2 and
                        // 3 confirm, types 4 and 5 are a digit and a clear, and any other type
                        // reports -7999. Each ending path exits the check and hides the surface
                        // before endPinInput.
                        result = pinControl.get_next_event(iEventType, iParam, outData);
                        if (result > 0) {
                            int keyType = iEventType[0];
                            switch (keyType) {
                                case 1:
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    callback.onResult(-7004);
                                    endPinInput();
                                    break;
                                case 2:
                                case 3:
                                    if(pinLen != null) {
                                        boolean contains = false;
                                        for(int len : pinLen) {
                                            // A confirm is accepted only when the buffer length
                                            // equals one of the allowed lengths; otherwise the
                                            // event is ignored and entry goes on. For example,
                                            // with {4,6}, confirming after 5 presses does nothing.
                                            if(len == inputBuffer.toByteArray().length) {
                                                contains = true;
                                                break;
                                            }
                                        }
                                        if(!contains) {
                                            return;
                                        }
                                    }
                                    pinControl.exit_check();
                                    pinControl.hide_surface();

                                    LogUtils.debug("上报确认按键");
                                    // -7003 can only be reached when 0 is among the allowed
                                    // lengths, because otherwise an empty buffer fails the length
                                    // match above.
                                    callback.onResult(inputBuffer.toByteArray().length > 0 ? 0 : -7003);

                                    endPinInput();
                                    break;
                                case 4:
                                case 5:
                                    if (keyType == 4) {
                                        // The buffer receives 42 for each press, not the digit
                                        // itself, so on this path its length only counts presses.
                                        inputBuffer.write(42);
                                        callback.onKey((byte) 42);
                                        return;
                                    } else {
                                        inputBuffer.reset();
                                        callback.onKey((byte) -2);
                                        return;
                                    }
                                default:
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    callback.onResult(-7999);
                                    endPinInput();
                                    break;
                            }
                        }
                    }
                };
            } else {

                timerTask = new TimerTask() {
                    int result;
                    byte[] keyBuf = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(keyBuf, (byte) 0x00);
                        // keyBuf is zeroed before each poll. -3 means no key was pressed and
                        // polling continues. -5 reports -7004, -2 reports -7009, 0 delivers a key
                        // in keyBuf[0], and any other result reports -7999.
                        result = Ddi.ddi_pin_input_press(keyBuf);

                        switch (result) {
                            case -5:
                                callback.onResult(-7004);
                                endPinInput();
                                break;
                            case -3:
                                // 无按键按下
                                break;
                            case -2:
                                callback.onResult(-7009);
                                endPinInput();
                                break;
                            case 0:
                                byte key = keyBuf[0];
                                // Key 13 confirms, subject to the same allowed-length match as the
                                // PinControl path. Key 24 cancels with -7004. Key -2 empties the
                                // buffer, and any other key is appended and passed to onKey
                                // unchanged.
                                if (key == (byte) 13) {
                                    boolean contains = false;
                                    for(int len : pinLen) {
                                        if(len == inputBuffer.toByteArray().length) {
                                            contains = true;
                                            break;
                                        }
                                    }
                                    if(!contains) {
                                        return;
                                    }
                                    callback.onResult(inputBuffer.toByteArray().length > 0 ? 0 : -7003);
                                    endPinInput();
                                    break;
                                } else if (key == (byte) 24) {
                                    callback.onResult(-7004);
                                    endPinInput();
                                    break;
                                } else {
                                    if (key == (byte) -2) {
                                        inputBuffer.reset();
                                    } else {
                                        inputBuffer.write(key);
                                    }
                                    callback.onKey(key);
                                    break;
                                }
                            default:
                                callback.onResult(-7999);
                                endPinInput();
                                break;
                        }

                    }
                };
            }
            // Starts at once and repeats every 200 ms. All callbacks, including the PIN-block work
            // in inputOnlinePin, run on this timer thread.
            this.timer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Non-null from startPinInput until endPinInput. isInputting needs it together with the timer,
     * and cancelInput uses it to deliver -7004.
     */
    private PinInputCallback inputCallback;

    /**
     * A panBlock of null is allowed and leaves the PAN part of the block all zero. A non-null
     * panBlock shorter than 13 returns -2. On a confirmed PIN, the block is built with the PIN-key
     * slot of master mKeyIdex; a missing master makes the result -7999.
     */
    @Override
    public int inputOnlinePin(final int[] pinLenAry, final int Timeout, final byte[] panBlock, final int mKeyIdex,
                                 PinAlgorithmModeEnum pinAlgorithmModeEnum, final OnPinPadInputListener listener) {
        try {

            if (panBlock != null && (panBlock.length == 0 || panBlock.length < 13)) {
                LogUtils.error("panBlock error");
                return -2;
            }

            return startPinInput(pinLenAry, Timeout, new PinInputCallback() {

                @Override
                public void onResult(int result) {
                    if (result == 0) {
                        int ret = -1;
                        byte[] pinBlock = new byte[8];
                        KeyDao keyDao = new KeyDao();
                        MasterKeyBean masterKeyBean = keyDao.getMasterKey(mKeyIdex);
                        keyDao.close();
                        if (masterKeyBean == null) {
                            LogUtils.error("没有tpk密钥");
                            ret = -1;
                        } else {
                            int tpkIdx = masterKeyBean.getTpkRealIndex();
                            byte[] panForAlgo = new byte[8];
                            if (panBlock != null) {
                                LogUtils.debug("panBlock length {}", panBlock.length);
                                String panBlockStr = ByteUtils.asciiByteArray2String(panBlock);
                                // Takes the 12 characters that end one before the last. For
                                // example, "1234567890123456" (length 16) gives substring(3, 15) =
                                // "456789012345". ByteUtils.hexString2ByteArray then decodes this,
                                // and 6 bytes of the result fill panForAlgo[2..7], leaving the
                                // first two bytes zero.
                                String subStr = panBlockStr.substring(panBlockStr.length() - 13, panBlockStr.length() - 1);
                                byte[] panArr = ByteUtils.hexString2ByteArray(subStr);
                                System.arraycopy(panArr, 0, panForAlgo, 2, 6);
                            }
                            LogUtils.debug("tpkIdx {}", tpkIdx);

                            // Old interface: only DES builds a block, through
                            // ddi_pin_getonlinepinblock with 0, the PIN-key slot and 8. SM4 gives
                            // -1.
                            if (!newInterface) {
                                switch (algorithm) {
                                    case SM4:
                                        ret = -1;
                                        break;
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, panForAlgo, pinBlock);
                                        break;

                                    default:
                                        break;
                                }

                            } else {
                                int[] retDataLen = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (algorithm) {
                                    case SM4:
                                        // SM4 needs a 16-byte PAN input: the 8-byte panForAlgo
                                        // goes in the second half after 8 zero bytes, and the
                                        // output block grows to 16 bytes. DES uses the 8-byte form
                                        // directly.
                                        byte[] sm4Pan = new byte[16];
                                        pinBlock = new byte[16];
                                        System.arraycopy(panForAlgo, 0, sm4Pan, 8, 8);
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, tpkIdx, (byte) 0, null,
                                                16, sm4Pan, retDataLen, pinBlock);
                                        break;
                                    case DES:
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkIdx, (byte) 0, null,
                                                8, panForAlgo, retDataLen, pinBlock);
                                        break;
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock length {}", pinBlock.length);
                        }
                        // ddi_pin_input_cancel runs before the listener on every path. A block
                        // failure is reported as -7999 with 8 zero bytes, and any non-zero entry
                        // result is forwarded unchanged with 8 zero bytes.
                        Ddi.ddi_pin_input_cancel();
                        if (ret == 0) {
                            listener.onInputResult(0, pinBlock);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(result, new byte[8]);
                    }
                }

                @Override
                public void onKey(byte data) {
                    listener.onSendKey(data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, because otherwise the result of startPinInput is
        // returned directly.
        return -1;
    }

    /**
     * No PIN block is built here. The listener receives the entry result with 8 zero bytes,
     * whatever that result is.
     */
    @Override
    public int inputOfflinePin(int[] pinLenAry, final int timeout, final OnPinPadInputListener listener) {
        try {
            if (listener == null) {
                return -2;
            }

            return startPinInput(pinLenAry, timeout, new PinInputCallback() {
                @Override
                public void onResult(int result) {
                    listener.onInputResult(result, new byte[8]);
                }

                @Override
                public void onKey(byte data) {
                    listener.onSendKey(data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * Reads the "mode" property from /assets/pinpad.properties on the class path. A missing file,
     * an empty value or an IOException gives 0. A non-numeric value throws NumberFormatException,
     * which passes through setupPinPad into startPinInput's catch and becomes -1.
     */
    private int readPinModeProperty() {
        InputStream inputStream = getClass().getResourceAsStream("/assets/pinpad.properties");
        if (inputStream == null) {
            return 0;
        }
        Properties p = new Properties();
        try {
            p.load(inputStream);
            String configProperties = p.getProperty("mode");
            if (TextUtils.isEmpty(configProperties)) {
                return 0;
            }
            return Integer.valueOf(configProperties);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Teardown runs from the timer thread or from cancelInput. layoutSet is read before it is
     * cleared, because the PinControl branch also depends on it. inputCallback is cleared last, so
     * isInputting stays true until teardown has finished.
     */
    private void endPinInput() {

        try {
            inputBuffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            inputBuffer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (DeviceProperties.isG870Model() && !layoutSet) {
            pinControl.exit_check();
            pinControl.hide_surface();
            pinControl.close_pincontrol();
        }
        if (layoutSet) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            layoutSet = false;
        }

        inputCallback = null;
    }

    /**
     * Static, and replaced by setupPinPad on each G870 entry without a layout. The event task and
     * endPinInput both use it.
     */
    private static PinControl pinControl = null;
    /**
     * The upper bound on the largest allowed PIN length, checked in startPinInput.
     */
    private static final int MAX_PIN_LEN = 12;

    /**
     * Works on a sorted copy to find the bounds. For example, {4,6,12} gives min 4 and max 12,
     * which go to ddi_pin_input together with Timeout and 1. That call's return value is only
     * logged, so a failure there does not stop entry from starting.
     */
    private void setupPinPad(final int[] pinLen, final int Timeout) {

        int[] sortedLens = Arrays.copyOf(pinLen, pinLen.length);
        Arrays.sort(sortedLens);
        int minLen = sortedLens[0];
        int maxLen = sortedLens[Math.max(0, sortedLens.length - 1)];
        int ret = Ddi.ddi_pin_input(minLen, maxLen, Timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);

        if (keyboardMode != null) {
            switch (keyboardMode) {
                // FIXED selects random mode 1. Every other keyboard mode selects 0.
                case FIXED:
                    Ddi.ddi_pin_set_random_mode(1);
                    break;
                default:
                    Ddi.ddi_pin_set_random_mode(0);
                    break;
            }
        }
        // The key device is opened only when a layout is set, matching endPinInput, which closes
        // it only in that same case.
        if (layoutSet) {
            Ddi.ddi_key_open();
        }
        inputBuffer = new ByteArrayOutputStream();
        if (DeviceProperties.isG870Model() && !layoutSet) {
            pinControl = new PinControl();
            pinControl.open_pincontrol();
            pinControl.set_asterisk_count(minLen, maxLen);
            pinControl.set_pinmode(readPinModeProperty());
            pinControl.show_new_pad();
        }
    }

    /**
     * Text entry from inputText sets only the timer, so it does not count here. inputText and
     * startPinInput still refuse to start while that timer exists.
     */
    @Override
    public boolean isInputting() {
        try {
            return inputCallback != null && this.timer != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delivers -7004 through the stored callback on the caller's thread, then tears down. Returns
     * true also when no PIN entry is running. Text entry from inputText has no inputCallback, so
     * it is not ended here.
     */
    @Override
    public boolean cancelInput() {
        try {
            if (this.inputCallback != null) {
                this.inputCallback.onResult(-7004);
                this.endPinInput();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Encrypts one block near the end of the track with the TD key of master trackIdx, leaving the
     * final byte as it was. DES covers 8 bytes starting 9 from the end; for len 40 that is bytes
     * 31 to 38, with byte 39 kept. SM4 covers 16 bytes starting 17 from the end. The result is a
     * copy of the first len bytes, and trackData is not modified.
     */
    @Override
    public byte[] encryptTrackData(int trackIdx, byte[] trackData, int len) {
        byte[] trankKsnSrc = new byte[16];
        byte[] realData = null;
        byte[] trackZeroEncData = null;
        int encOffset;
        switch (algorithm) {
            case SM4:
                if (trackData == null || trackData.length < 17 || len < 17
                        || trackData.length < len) {
                    return null;
                }
                realData = Arrays.copyOfRange(trackData, 0, len);
                encOffset = realData.length - 17;
                trankKsnSrc = Arrays.copyOfRange(realData, encOffset, encOffset + 16);
                break;
            case DES:
                if (trackData == null || trackData.length < 9 || len < 9
                        || trackData.length < len) {
                    return null;
                }
                realData = Arrays.copyOfRange(trackData, 0, len);
                encOffset = realData.length - 9;
                trankKsnSrc = Arrays.copyOfRange(realData, encOffset, encOffset + 8);
                break;
            default:
                return null;
        }
        trackZeroEncData = calcByWKey(trackIdx, WorkKeyTypeEnum.TDKEY, trankKsnSrc, trankKsnSrc.length,
                CalcModeEnum.ENCRYPT);

        if (trackZeroEncData != null) {
            // The encrypted block is as long as the input block (8 or 16), since that input is
            // already aligned, so it fits exactly at encOffset.
            System.arraycopy(trackZeroEncData, 0, realData, encOffset,
                    trackZeroEncData.length);
        } else {
            return null;
        }

        return realData;

    }

    /**
     * All 8-byte blocks, zero-padded, are XORed into one block, which is then turned into
     * upper-case hex text as bytes. The first 8 of those bytes are encrypted, the result is XORed
     * with the next 8, and that is encrypted again. The final ciphertext goes through the same hex
     * step, and its first 8 bytes are returned. keyMode passes to desByWKey, so KEY_FIRST or
     * KEY_LAST uses half of the key.
     */
    private byte[] ecbMacDes(int mKeyIdex, byte[] srcData, DesKeyModeEnum keyMode) {
        if (srcData == null) {
            return null;
        }
        int padLen = (srcData.length + 7) / 8 * 8;
        byte[] realData = new byte[padLen];
        // Zero padding: for example, 10 bytes becomes 16, so two blocks are XORed and the last 6
        // bytes of the second block are zero.
        System.arraycopy(srcData, 0, realData, 0, srcData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(realData));
        byte[] result = new byte[8];

        for (int i = 0; i < realData.length / 8; i++) {
            result = ByteUtils.xor8(result, Arrays.copyOfRange(realData, i * 8, i * 8 + 8));
            if (result == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(result));
        result = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(result).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(result));
        byte[] dest = desByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(result, 0, 8), 8, keyMode, CalcModeEnum.ENCRYPT);
        if (dest != null) {
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(dest));
            byte[] xorData = ByteUtils.xor8(dest, Arrays.copyOfRange(result, 8, 16));
            if (xorData == null) {
                return null;
            }
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(xorData));
            // The intermediate ciphertext is zeroed before dest is pointed at the second
            // encryption's output.
            Arrays.fill(dest, (byte) 0);
            dest = desByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, xorData, 8, keyMode, CalcModeEnum.ENCRYPT);
        }
        if (dest != null) {
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(dest));
            result = dest;
            result = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(result).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(result));
            dest = Arrays.copyOfRange(result, 0, 8);
        }
        if (dest != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(dest));
            return dest;
        }

        return null;
    }

    /**
     * The same steps as ecbMacDes but with 16-byte blocks and calcByWKey, so the hex form is split
     * into two 16-byte halves. The final result is still cut to 8 bytes.
     */
    private byte[] ecbMacSm4(int mKeyIdex, byte[] srcData) {
        if (srcData == null) {
            return null;
        }
        int padLen = (srcData.length + 15) / 16 * 16;
        byte[] realData = new byte[padLen];
        System.arraycopy(srcData, 0, realData, 0, srcData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(realData));
        byte[] result = new byte[16];

        for (int i = 0; i < realData.length / 16; i++) {
            result = ByteUtils.xor16(result, Arrays.copyOfRange(realData, i * 16, i * 16 + 16));
            if (result == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(result));
        result = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(result).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(result));
        byte[] dest = calcByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(result, 0, 16), 16, CalcModeEnum.ENCRYPT);
        if (dest != null) {
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(dest));
            byte[] xorData = ByteUtils.xor16(dest, Arrays.copyOfRange(result, 16, 32));
            if (xorData == null) {
                return null;
            }
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(xorData));
            Arrays.fill(dest, (byte) 0);
            dest = calcByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, xorData, 16, CalcModeEnum.ENCRYPT);
        }
        if (dest != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(dest));
            result = dest;
            result = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(result).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(result));
            dest = Arrays.copyOfRange(result, 0, 8);
        }
        if (dest != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(dest));
            return dest;
        }

        return null;
    }

    /**
     * CBC chaining that starts from an all-zero block. Each padded block is XORed with the
     * previous ciphertext and encrypted with the MAC key, and the last 8-byte ciphertext is the
     * MAC. For example, 20 bytes are padded to 24, giving three rounds.
     */
    private byte[] cbcMacDes(int mKeyIdex, byte[] srcData, DesKeyModeEnum keyMode) {
        if (srcData == null) {
            return null;
        }

        int padLen = (srcData.length + 7) / 8 * 8;
        byte[] realData = new byte[padLen];
        System.arraycopy(srcData, 0, realData, 0, srcData.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(realData));
        byte[] result = new byte[8];
        byte[] dest;
        for (int i = 0; i < realData.length / 8; i++) {
            dest = ByteUtils.xor8(result, Arrays.copyOfRange(realData, i * 8, i * 8 + 8));
            if (dest == null) {
                return null;
            }
            // The previous ciphertext is zeroed before result is replaced by the next encryption.
            Arrays.fill(result, (byte) 0);
            result = desByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, dest, 8, keyMode, CalcModeEnum.ENCRYPT);
        }

        if (result != null) {
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(result));
            return result;
        }

        return null;
    }

    /**
     * SM4 CBC chaining over 16-byte blocks through calcByWKey. Only the first 8 bytes of the final
     * ciphertext are returned.
     */
    private byte[] cbcMacSm4(int mKeyIdex, byte[] srcData) {
        if (srcData == null) {
            return null;
        }
        int padLen = (srcData.length + 15) / 16 * 16;
        byte[] realData = new byte[padLen];
        System.arraycopy(srcData, 0, realData, 0, srcData.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(realData));
        byte[] result = new byte[16];
        byte[] dest;
        for (int i = 0; i < realData.length / 16; i++) {
            dest = ByteUtils.xor16(result, Arrays.copyOfRange(realData, i * 16, i * 16 + 16));
            if (dest == null) {
                return null;
            }
            Arrays.fill(result, (byte) 0);
            result = calcByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, dest, 16, CalcModeEnum.ENCRYPT);
        }

        if (result != null) {
            result = Arrays.copyOfRange(result, 0, 8);
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(result));
            return result;
        }

        return null;
    }

    /**
     * Chains every block with the first half of the MAC key, then decrypts the last output with
     * the last half and encrypts it again with the first half. The result is 8 bytes. A failure
     * inside the loop returns null at once, and a failure in either final step gives null as well.
     */
    private byte[] x919Mac(int mKeyIdex, byte[] srcData) {
        if (srcData == null) {
            return null;
        }

        int padLen = (srcData.length + 7) / 8 * 8;
        byte[] realData = new byte[padLen];
        System.arraycopy(srcData, 0, realData, 0, srcData.length);
        LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(realData));
        byte[] data = new byte[8];
        byte[] result = new byte[8];
        byte[] dest;
        for (int i = 0; i < realData.length / 8; i++) {
            dest = ByteUtils.xor8(result, Arrays.copyOfRange(realData, i * 8, i * 8 + 8));
            if (dest == null) {
                return null;
            }
            Arrays.fill(result, (byte) 0);
            result = desByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, dest, dest.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
            if (result == null) {
                return null;
            }
        }
        result = desByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, result, result.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
        if (result != null) {

            result = desByWKey(mKeyIdex, WorkKeyTypeEnum.MACKEY, result, result.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
        }

        LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(result));
        return result;
    }

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithm) {
        // The new mode applies to all later key, encryption, MAC and PIN-block calls.
        this.algorithm = algorithm;
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum mode) {
        // Read by setupPinPad each time a PIN entry starts, so a change does not affect an entry
        // already running.
        this.keyboardMode = mode;
    }

    /**
     * Returns -1 for every input, with no Ddi call.
     */
    @Override
    public int writeMkeyByTek(int mKeyIdx, byte[] keyData, int keyLen, int tekIdx) {
        return -1;
    }

    @Override
    public byte[] calcByAuk(int aukIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        return null;
    }

    @Override
    public byte[] calcMac(int keyIdx, MacAlgorithmModeEnum macMode, DukptKeyModeEnum keyMode, byte[] data) {
        return null;
    }

    @Override
    public int getRandomNum(byte[] random) {
        return -1;
    }

    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum mode) {
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode) {
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode) {
    }

    /**
     * The DUKPT methods below make no Ddi call: injection returns -1, KSN increase does nothing,
     * and the KSN and encryption methods return null.
     */
    @Override
    public int dukptKeyInject(int keyIdx, DukptKeyTypeEnum keyType, byte[] key, int keyLen, byte[] ksn) {
        return -1;
    }

    @Override
    public void dukptKsnIncrease(int keyIdx) {
    }

    @Override
    public byte[] dukptCurrentKsn(int keyIdx) {
        return null;
    }

    @Override
    public byte[] dukptEncrypt(int keyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        return null;
    }

    @Override
    public byte[] dukptEncrypt(int keyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {
        return null;
    }

    @Override
    public byte[] accountEncrypt(int keyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {
        return null;
    }
}
