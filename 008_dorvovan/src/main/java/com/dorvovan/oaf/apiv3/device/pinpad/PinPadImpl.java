package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.DeviceProperties;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.keydb.KeyDbHelper;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.keyload.KeyInjector;
import com.dorvovan.oaf.apiv3.device.keyload.KeyUtils;
import com.dorvovan.oaf.apiv3.device.keyload.PinPadProtocol;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.dorvovan.oaf.smartpos.apiv3.db.KeyDao;
import com.dorvovan.oaf.smartpos.apiv3.db.bean.WorkKeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;
import com.obmelio.ddiinterface.struct.StrHkey;
import com.obmelio.pincontrol.PinControl;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every method reads the shared mode fields (algorithm, cipher mode, IV, pad type) when it runs,
 * so a setter call changes the behaviour of every later call on this instance. Only beep
 * synchronizes; the polling TimerTasks run on the Timer's own thread and touch mBuffer, mTimer and
 * the listeners, while callers may call cancelInput or isInputting from another thread.
 */
class PinPadImpl implements PinPad {
    /**
     * Within this class it is only passed to KeyDbHelper.init in the constructor.
     */
    private Context mContext;
    /**
     * Created and opened by doOnStartGetPinPress only on the model that DeviceProperties flags and
     * only when no layout was set; doOnFinishGetPinPress closes it under the same condition. The
     * PinControl polling tasks read its event queue while it is open.
     */
    private PinControl mPinControl = null;
    /**
     * Non-null only while a polling session runs; every finishing path cancels it and sets it back
     * to null, and that is what isInputting and cancelInput test.
     */
    private Timer mTimer;
    /**
     * Set to true by the layout setters once the native layout and random pad are in place;
     * initPinPad and doOnFinishGetPinPress reset it. It selects Ddi key polling over the
     * PinControl event path, makes doOnStartGetPinPress open the key device, and is required by
     * inputCardNumber and manualInput, so one layout call covers one entry session.
     */
    private boolean mIsHaveSetPinpadLayout;
    private static final int MAX_DUKPT_INDEX = 100;
    private static final int MAX_RSA_INDEX = 9;
    /**
     * Key usage codes as read back from a TR-31 block; injectTr31Key compares the queried usage
     * byte with the same numbers written as literals: 0 for a master key, 3, 14, and the range 5
     * to 13.
     */
    private static final byte TR31_KEY_USAGE_TYPE_TMK = 0;
    private static final byte TR31_KEY_USAGE_TYPE_IPEK = 1;
    private static final byte TR31_KEY_USAGE_TYPE_CVK = 2;
    private static final byte TR31_KEY_USAGE_TYPE_TDK = 3;
    private static final byte TR31_KEY_USAGE_TYPE_TR31_KBPK = 4;
    private static final byte TR31_KEY_USAGE_TYPE_MAC1_TDES = 5;
    private static final byte TR31_KEY_USAGE_TYPE_MAC1 = 6;
    private static final byte TR31_KEY_USAGE_TYPE_MAC2 = 7;
    private static final byte TR31_KEY_USAGE_TYPE_MAC3 = 8;
    private static final byte TR31_KEY_USAGE_TYPE_MAC4 = 9;
    private static final byte TR31_KEY_USAGE_TYPE_MAC5 = 10;
    private static final byte TR31_KEY_USAGE_TYPE_MAC6 = 11;
    private static final byte TR31_KEY_USAGE_TYPE_CMAC = 12;
    private static final byte TR31_KEY_USAGE_TYPE_HMAC = 13;
    private static final byte TR31_KEY_USAGE_TYPE_TPK = 14;
    /**
     * setManualInputCardNoLayout passes the same numbers as literals to ddi_enter_pinMode: 8 for
     * card number, 10 for expiry date, 9 for CVV.
     */
    public static final int Manual_Type_CardNumber = 8;
    public static final int Manual_Type_Expiredate = 10;
    public static final int Manual_Type_Cvv = 9;
    /**
     * Fixed at construction from KeyUtils.isNewFirmware. When false, keys live at slots computed
     * by KeyUtils.getRealIndex and the SM4 and DUKPT paths return -1 or null; when true the
     * logical index doubles as the real slot and missing database rows can be rebuilt from the
     * hardware key check.
     */
    private boolean mIsSupportNewInterface = false; // 底层全新接口，支持算法模式和CBC加解密
    //算法模式DES, SM4, AES, DUKPT
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * AES sends DUKPT calls to DukptUtils or its model-specific variant; any other value uses the
     * Ddi dukpt functions directly.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Null until setDukptAESGenerateKeyType is called, and AES DUKPT calls fail while it is null.
     * The DES DUKPT PIN paths write a 2TDEA default into it, which then stays for every later
     * DUKPT call.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * Pushed to ddi_pin_set_random_mode when a layout or entry session starts: FIXED gives 1,
     * ACCESSIBILITY 2, anything else 0. initPinPad resets it to RANDOM.
     */
    private PinKeyboardModeEnum mKeyboardMode; // 随机键盘方式
    /**
     * With BACKSPACE a clear key drops one buffered press and reports 0x08; with CLEAR it empties
     * the buffer and reports 0xfe. setPinKeyboardClearMode also pushes the choice to the firmware.
     */
    private PinKeyboardClearModeEnum mClearMode; // 清除键清除方式
    /**
     * One byte per accepted key press in the current session, recreated at every session start.
     * Its length is compared with the allowed lengths on confirm; on the PinControl path it holds
     * only '*' bytes.
     */
    private AutoIncreaseBuffer mBuffer;
    /**
     * Consulted only on the PinControl path, where VISIBLE redraws the asterisk count after each
     * change.
     */
    private PinKeyboardPinMaskModeEnum mMaskMode; // 密码框掩码方式
    /**
     * Its ordinal becomes the PinControl pin mode when the properties file gives 0 or is absent.
     */
    private PinKeyboardViewModeEnum mViewMode;
    /**
     * Selects ECB or CBC for work-key, master-key and DUKPT cipher-key calls; getCipherValue turns
     * it into the native 0 or 1.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB; // 加密模式
    /**
     * The setter stores the caller's array itself. dukptCipherKeyInject, writeAesWkey and
     * aesByWKey replace it with a new array of block size when it is missing or the wrong size,
     * and that replacement stays for later calls.
     */
    private byte[] mIv;
    /**
     * INTERNAL from construction; initPinPad changes it, and inputOnlinePinEps briefly sets it to
     * INTERNAL inside its external callback.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * Built by initPinPad(EXTERNAL) when still null, or replaced by either initExternalPinPadComm;
     * the external branches call it without a null check, so one of these must run first.
     */
    private PinPadProtocol mExternalPinPad;
    /**
     * Kept so that a later initPinPad(EXTERNAL) that finds no protocol object builds it over the
     * same interface.
     */
    private CommInterface mCommInterface = null;
    /**
     * Called from the Ddi polling task in inputPin when ddi_pin_input_press returns -100, with the
     * key code from that call.
     */
    private OnHoverListener onHoverListener = null;
    /**
     * Decides both the ddi_enter_pinMode type in setManualInputCardNoLayout and the accepted
     * lengths in inputCardNumber, so it must be set before both.
     */
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;
    /**
     * Kept so cancelLoadKey can stop a running serial load; each loadKeyByCom replaces it.
     */
    private ImportMkey mImportMkey;
    /**
     * Set when an internal entry session starts and left set after it ends; cancelInput reports
     * -7004 to it only while a timer runs, then clears it.
     */
    private OnInputPinListener mOnInputPinListener;
    /**
     * Wrapper installed by inputPinExternal; while non-null, isInputting reports true, until the
     * wrapper delivers a result and clears itself.
     */
    private OnPinPadInputListener mExOnInputPinListener;
    private OnSignatureListener mOnSignatureListener;
    /**
     * Created lazily inside beep, only on models with a beeper.
     */
    private SoundManager mSoundManager;
    /**
     * Size of the PinControl event buffer used by inputKeyComponentSecure.
     */
    private static final int BUFF_LENGTH = 1024;
    /**
     * Raw key codes from ddi_pin_input_press. Only inputKeyComponentSecure uses these names; the
     * other loops compare with the same values written as 0x18 and 0x0d.
     */
    private static final int CANCEL_KEY = 24;
    private static final int ENTER_KEY = 13;
    /**
     * Key presses one secure key component needs: twice the key length in bytes, so 32 presses for
     * a 16-byte key. initPinPadSecureKeyEntry sets it, inputSecureKeyComponent waits for exactly
     * this many presses, and writeSecureEntryKey halves it back into a byte length.
     */
    private int mKeyComponentLen = 32;
    /**
     * Target master index for secure key entry, stored by initPinPadSecureKeyEntry and used by
     * writeSecureEntryKey.
     */
    private int mKeyIndex = 0;

    /**
     * Runs KeyDbHelper.init before any DAO is touched and probes the firmware once. The pad starts
     * as INTERNAL with an 8-byte IV from a hex constant, so crypto calls work before any setter
     * runs; keyboard, clear and mask modes stay null until initPinPad or their setters run.
     */
    PinPadImpl(Context context) {
        mContext = context;
        KeyDbHelper.init(context);
        mIsSupportNewInterface = KeyUtils.isNewFirmware();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", KeyUtils.maxKeyIndex);
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
        mIv = ByteUtils.hexString2ByteArray("0000000000000000");
    }

    /**
     * Returns -2 only for null, otherwise 0. It clears the layout flag and resets keyboard, clear
     * and mask modes to RANDOM, CLEAR and INVISIBLE, so values set before this call are lost. For
     * EXTERNAL it builds the protocol object only if none exists, over mCommInterface when one was
     * given earlier; an existing object is kept, and INTERNAL leaves it as it is.
     */
    @Override
    public int initPinPad(PinPadTypeEnum ppType) {
        if (ppType == null) {
            return -2;
        }
        mIsHaveSetPinpadLayout = false;
        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;
        mPinPadTypeEnum = ppType;

        if (ppType == PinPadTypeEnum.EXTERNAL) {
            if (mExternalPinPad == null) {
                if (mCommInterface != null) {
                    mExternalPinPad = new PinPadProtocol(mCommInterface);
                } else {
                    mExternalPinPad = new PinPadProtocol();
                }
            }
        }

        return 0;
    }

    /**
     * Always replaces the protocol object, using the default constructor for a null interface, and
     * stores the interface (null included) for a later initPinPad.
     */
    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            mExternalPinPad = new PinPadProtocol(commInterface);
        } else {
            mExternalPinPad = new PinPadProtocol();
        }
        mCommInterface = commInterface;
        return 0;
    }

    /**
     * Builds the protocol over a serial port; mCommInterface is not changed and keeps whatever an
     * earlier call stored.
     */
    @Override
    public int initExternalPinPadComm(int comNo, SerialCfgEntity serialCfg) {
        mExternalPinPad = new PinPadProtocol(comNo, serialCfg);
        return 0;
    }

    /**
     * Maps algorithm and key length to the native algorithm byte. DES: 8 bytes give 0, 16 give 1,
     * any other length 2. SM4 always gives 3. AES: 16 bytes give 4, 24 give 5, any other length 6.
     * DUKPT matches no case and keeps 0xff. Example: DES with a 24-byte key gives 2.
     */
    private byte getAlgrithmValue(AlgorithmModeEnum alg, int keyDataLen) {
        LogUtils.debug("getAlgorithmValue AlgorithmModeEnum:{} keyDataLen:{}", alg, keyDataLen);
        byte value = (byte) 0xff;
        switch (alg) {
            case DES:
                if (keyDataLen == 8) {
                    value = 0;
                } else if (keyDataLen == 16) {
                    value = 1;
                } else {
                    value = 2;
                }
                break;

            case SM4:
                value = 3;
                break;

            case AES:
                if (keyDataLen == 16) {
                    value = 4;
                } else if (keyDataLen == 24) {
                    value = 5;
                } else {
                    value = 6;
                }
                break;
        }
        return value;
    }

    /**
     * ECB maps to 0 and CBC to 1; any other value falls back to 0 and is treated like ECB.
     */
    private byte getCipherValue(CipherModeEnum mode) {
        switch (mode) {
            case ECB:
                return 0;
            case CBC:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Loads a plaintext master key. Checks run in this order: -2 for null, empty or negative
     * arguments; -7002 when the index reaches KeyUtils.maxKeyIndex; -7008 unless keyDataLen is a
     * multiple of 8, at least 8 and no longer than the array. Example: keyDataLen 12 fails with
     * -7008, 16 passes.
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen) {
        if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || keyDataLen < 0) {
            return -2;
        }
        if (mKeyIdx >= KeyUtils.maxKeyIndex) {
            return -7002;
        }
        if (keyDataLen > keyData.length || keyDataLen < 8 || (keyDataLen % 8) > 0) {
            return -7008;
        }

        // The external pad receives only the first keyDataLen bytes, and its own result is
        // returned unchanged.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int result = mExternalPinPad.updateMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, result);
            return result;
        }

        try {
            // Older firmware cannot store SM4 keys and places keys at computed real slots rather
            // than at the logical index.
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }

                // 0 marks an 8-byte key and 1 any longer one; getRealIndex takes it, so one
                // logical index maps to different slots for different key lengths.
                int mKeyLength = keyDataLen == 8 ? 0 : 1;
                int result = Ddi.ddi_innerkey_open();
                if (result != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", result);
                    return -1;
                }
                int mKeyRealIdx = KeyUtils.getRealIndex(0, mKeyLength, mKeyIdx);
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, mKeyRealIdx);
                result = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, keyData);
                // The key store is closed before the result is checked, so it is closed on both
                // outcomes.
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    // The row maps the logical index to the real slot; work-key loads and crypto
                    // calls find this key only through that row, so a hardware write without it is
                    // unreachable on older firmware.
                    MasterKeyDao dbUtils = new MasterKeyDao();
                    dbUtils.saveKey(new KeyBean(mKeyIdx, mKeyRealIdx, 0));
                    dbUtils.clearKeys();
                    return 0;
                }

                return -1;
            }

            //support new interface
            int result = Ddi.ddi_innerkey_open();
            LogUtils.debug("open result:{}", result);
            if (result != 0) {
                LogUtils.debug("ddi_innerkey_open {}", result);
                return -1;
            }

            // Newer firmware stores at the logical index, with the algorithm byte taken from
            // mAlgMode and the key length; for example DES with 16 bytes sends 1.
            result = Ddi.ddi_innerkey_update_mk(getAlgrithmValue(mAlgMode, keyDataLen), mKeyIdx, keyData, keyDataLen);
            LogUtils.debug("inject mk result:{}", result);
            Ddi.ddi_innerkey_close();

            if (result != 0) {
                return -1;
            }
            //if not failed, then must write to db
            MasterKeyDao dbUtils = new MasterKeyDao();
            // Written only after the hardware write succeeded, with real index equal to the
            // logical one.
            dbUtils.saveKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
            dbUtils.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Native link errors are caught together with exceptions, so a missing native method
            // gives -1 instead of a crash.
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a master key that arrives encrypted under another master key, decMKeyIdx. Argument
     * checks match the plaintext variant, with both indexes range checked. The decrypting key must
     * be in the database or, on newer firmware, present in hardware.
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || decMKeyIdx < 0) {
                return -2;
            }

            if (mKeyIdx >= KeyUtils.maxKeyIndex || decMKeyIdx >= KeyUtils.maxKeyIndex) {
                return -7002;
            }

            if (keyDataLen < 8 || (keyDataLen % 8) > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(keyData));
            //is external pin pad
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // The external pad decrypts by itself and takes mAlgMode to choose the cipher.
                return mExternalPinPad.importEncryptedMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen), decMKeyIdx, mAlgMode);
            }

            //internal pin pad
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(decMKeyIdx);
            //解密主密钥不存在
            if (keyBean == null) {
                // With no row, older firmware returns -7001; newer firmware asks the hardware and,
                // if the key is there, rebuilds the row with index equal to real slot. The same
                // recovery appears in most methods that look up a master key.
                if (!mIsSupportNewInterface) {
                    dbUtils.clearKeys();
                    return -7001;
                }
                //查询底层是否存在
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if (result != 0) {
                    dbUtils.clearKeys();
                    return -7001;
                }

                //存在则插入数据库
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                keyBean = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                dbUtils.saveKey(keyBean);
            }

            //not support new interface
            if (!mIsSupportNewInterface) {
                // SM4 is refused on older firmware.
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                byte[] tmpKey = new byte[keyDataLen];
                int keyLength = keyDataLen == 8 ? 0 : 1;
                LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyIdx, keyBean.getmKeyRealIndex());
                Ddi.ddi_innerkey_open();
                // Area 1 is used when the decrypting key is marked as a TMS key, otherwise area 0;
                // the real slot comes from the row.
                int result = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0, keyBean.getmKeyRealIndex(),
                        keyDataLen, keyData, tmpKey);
                if (result == 0) {
                    //明文密钥注入
                    int realIdx = KeyUtils.getRealIndex(0, keyLength, mKeyIdx);
                    LogUtils.debug("writeMKey mKeyRealIdx {}", realIdx);
                    // Only the area and the target slot are passed to this call; tmpKey is not
                    // handed over.
                    result = Ddi.ddi_innerkey_ioctl_tkey_inject(0, realIdx);
                    if (result == 0) {
                        dbUtils.saveKey(new KeyBean(mKeyIdx, realIdx, 0));
                    }
                }
                // Close and clearKeys run whether the decryption or the injection failed.
                Ddi.ddi_innerkey_close();
                dbUtils.clearKeys();
                if (result == 0) {
                    return 0;
                }
                return -1;
            }

            //support new interface
            byte[] plain = new byte[keyDataLen];
            // Newer firmware decrypts and stores in one call per algorithm, given the decrypting
            // slot, the target index mKeyIdx, the cipher mode and mIv, so under CBC the result
            // depends on the IV set beforehand. plainLen is passed only to the SM4 call.
            int plainLen[] = new int[1];
            int result = -1;
            Ddi.ddi_innerkey_open();
            switch (mAlgMode) {
                case DES:
                    result = Ddi.ddi_innerkey_des_decrypt(0, keyBean.getmKeyRealIndex(),
                            mKeyIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, plain);
                    break;
                case SM4:
                    result = Ddi.ddi_innerkey_nes_sm4_decrypt(0, keyBean.getmKeyRealIndex(),
                            mKeyIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, plain, plainLen);
                    break;
                case AES:
                    result = Ddi.ddi_innerkey_aes_decrypt(0, keyBean.getmKeyRealIndex(),
                            mKeyIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, plain);
                    break;
            }
            LogUtils.debug(mAlgMode + " 注入密文密钥 result:{}", result);
            // The row is saved only on success; DUKPT mode matches no case in the switch, keeps
            // result -1 and returns -1.
            if (result == 0) {
                dbUtils.saveKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                dbUtils.clearKeys();
            }

            Ddi.ddi_innerkey_close();
            if (result != 0) {
                return -1;
            }

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a key-encryption key decrypted under master key decMKeyIdx through
     * KeyInjector.loadKek. The KEK index must differ from the decrypting index (else -7002);
     * external pads get -5, and older firmware gets -1 after the lookup. On success the KEK index
     * is recorded like a master key, with real slot equal to index.
     */
    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData == null || keyData.length <= 0 || kekIdx < 0 || decMKeyIdx < 0) {
                return -2;
            }

            if (kekIdx >= KeyUtils.maxKeyIndex
                    || decMKeyIdx >= KeyUtils.maxKeyIndex
                    || kekIdx == decMKeyIdx) {
                return -7002;
            }

            if (keyDataLen < 8 || (keyDataLen % 8) > 0 || keyDataLen > keyData.length) {
                return -7008;
            }

            LogUtils.debug("writeKek, kekIdx:{} keyData:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                    kekIdx, ByteUtils.byteArray2HexString(keyData), keyDataLen,decMKeyIdx,algorithmEnum);

            //is external pin pad
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            } else {  //internal pin pad
                MasterKeyDao dbUtils = new MasterKeyDao();
                KeyBean keyBean = dbUtils.findKey(decMKeyIdx);
                //解密主密钥不存在
                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        dbUtils.clearKeys();
                        return -7001;
                    }
                    //查询底层是否存在
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (result != 0) {
                        dbUtils.clearKeys();
                        return -7001;
                    }

                    //存在则插入数据库
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                    keyBean = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                    dbUtils.saveKey(keyBean);
                }

                if (!mIsSupportNewInterface) {
                    LogUtils.error("不支持新接口");
                    return -1;
                }

                //support new interface
                int result = KeyInjector.loadKek(kekIdx, keyData, keyDataLen, keyBean.getmKeyRealIndex(), algorithmEnum);
                // KeyInjector received the decrypting key's real slot from the row, not the
                // logical index; any nonzero result becomes -1 and nothing is recorded.
                if (result != 0) {
                    return -1;
                }

                //if not failed, then must write to db
                dbUtils.saveKey(new KeyBean(kekIdx, kekIdx, 0));
                dbUtils.clearKeys();
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a base seed key decrypted under KEK kekIndex, passing mIv along. Index rules match
     * writeKek: both below maxKeyIndex and different from each other. The internal result from
     * KeyInjector is returned unchanged, and nothing is written to the database here.
     */
    @Override
    public int writeBseedKey(int bseedKeyIndex, byte[] bseedKeyData, int bseedKeyDataLen, int kekIndex) {
        try {
            if (bseedKeyData == null || bseedKeyData.length <= 0 || bseedKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }

            if (bseedKeyIndex >= KeyUtils.maxKeyIndex
                    || kekIndex >= KeyUtils.maxKeyIndex
                    || bseedKeyIndex == kekIndex) {
                return -7002;
            }

            if (bseedKeyDataLen < 8 || (bseedKeyDataLen % 8) > 0 || bseedKeyDataLen > bseedKeyData.length) {
                return -7008;
            }

            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyData:{} bseedKeyDataLen:{} kekIndex:{}",
                    bseedKeyIndex, ByteUtils.byteArray2HexString(bseedKeyData), bseedKeyDataLen, kekIndex);
            //is external pin pad
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            } else {  //internal pin pad
                int result = KeyInjector.writeBaseSeedKey(kekIndex, bseedKeyIndex, bseedKeyData, mIv);

                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same checks and flow as writeBseedKey, for the GKM key, through KeyInjector.writeGkmKey with
     * mIv; nothing is recorded in the database.
     */
    @Override
    public int writeGkmKey(int gkmKeyIndex, byte[] gkmKeyData, int gkmKeyDataLen, int kekIndex) {
        try {
            if (gkmKeyData == null || gkmKeyData.length <= 0 || gkmKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }

            if (gkmKeyIndex >= KeyUtils.maxKeyIndex
                    || kekIndex >= KeyUtils.maxKeyIndex
                    || gkmKeyIndex == kekIndex) {
                return -7002;
            }

            if (gkmKeyDataLen < 8 || (gkmKeyDataLen % 8) > 0 || gkmKeyDataLen > gkmKeyData.length) {
                return -7008;
            }
            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyData:{} gkmKeyDataLen:{} kekIndex:{}",
                    gkmKeyIndex, ByteUtils.byteArray2HexString(gkmKeyData), gkmKeyDataLen, kekIndex);
            //is external pin pad
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            } else {  //internal pin pad

                int result = KeyInjector.writeGkmKey(kekIndex, gkmKeyIndex, gkmKeyData, mIv);

                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Derives a session key from the GKM and base seed keys. csn and can must be exactly 8 bytes
     * and trnCrn exactly 16, else -7008; only the session and GKM indexes are compared with
     * maxKeyIndex. mCipherMode and mIv are passed through to KeyInjector, whose result is returned
     * unchanged; external pads get -5.
     */
    @Override
    public int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum wKeyType, byte[] csn,
                                  byte[] can, byte[] trnCrn, int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum calcModeEnum) {
        try {
            if (csn == null || can == null || trnCrn == null || wKeyType == null
                    || sessionKeyIndex < 0 || gkmKeyIndex < 0 || bseedKeyIndex < 0) {
                return -2;
            }

            if (mCipherMode == null || calcModeEnum == null) {
                return -2;
            }

            if (csn.length != 8 || can.length != 8 || trnCrn.length != 16) {
                return -7008;
            }

            if (sessionKeyIndex >= KeyUtils.maxKeyIndex
                    || gkmKeyIndex >= KeyUtils.maxKeyIndex) {
                return -7002;
            }

            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}",
                    sessionKeyIndex, wKeyType, gkmKeyIndex, bseedKeyIndex);
            LogUtils.debug("csn:{} can:{} trnCrn:{}",
                    ByteUtils.byteArray2HexString(csn), ByteUtils.byteArray2HexString(can), ByteUtils.byteArray2HexString(trnCrn));
            LogUtils.debug("CipherMode:{} CalcMode:{}", mCipherMode, calcModeEnum);

            //is external pin pad
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            } else {  //internal pin pad

                int result = KeyInjector.generateSessionKey(gkmKeyIndex, bseedKeyIndex, csn, can, trnCrn,
                        mIv, wKeyType, sessionKeyIndex, mCipherMode, calcModeEnum);
                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }


    // ---- from PinPadImpl.2.java ----
    @Override
    public int writeMkeyByTek(int mKeyIdx, byte[] keyData, int keyDataLen, int tekIdx) {
        // Loads a master key encrypted under a TEK in slot 0 to 9 (tekIdx above 9 gives -7002).
        // The internal path calls the newer-firmware function without consulting
        // mIsSupportNewInterface; cipher mode and mIv come from the current settings, and the
        // check-value buffer passed to the call is not read afterwards.
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || tekIdx < 0) {
                return -2;
            }
            if (mKeyIdx >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            if (tekIdx > 9) {
                return -7002;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.importEncryptedMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen), tekIdx, mAlgMode);
            }
            Ddi.ddi_innerkey_open();
            int result = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode, keyDataLen),
                    (byte) tekIdx, (byte) mKeyIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, (byte) 0, new byte[keyDataLen]);
            Ddi.ddi_innerkey_close();
            if (result != 0) {
                return -1;
            }
            // Recorded with index equal to real slot, as in the newer-firmware writeMKey path.
            MasterKeyDao dbUtils = new MasterKeyDao();
            dbUtils.saveKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
            dbUtils.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a master key from secret data through a pinpad device handle. Only DES and SM4 have
     * codes (0 and 3); any other mode is sent as 0. There is no try block, so native link errors
     * reach the caller. A negative native result becomes -1 and any other result is returned as
     * is.
     */
    @Override
    public int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum alg, int mode, int regionId, int index, byte[] data, int dataLen) {
        int[] devHandle = new int[1];
        int result = Ddi.ddi_pinpad_opendevice(0, devHandle);
        if (result != 0) {
            return -1;
        }
        int algType = 0;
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
        // The device is closed before the result is checked.
        Ddi.ddi_pinpad_closedevice(0, devHandle);
        if (result < 0) {
            return -1;
        }
        return result;
    }

    /**
     * Starts a master-key download over serial port portNo, in SM4 form when mAlgMode is SM4.
     * ImportMkey results map as 0 to 0, -2 to -3 and -3 to -7004; any other value, or an
     * exception, gives -1.
     */
    @Override
    public int loadKeyByCom(int portNo, int timeout) {
        try {
            if (portNo < 0 || timeout < 0) {
                return -2;
            }
            mImportMkey = new ImportMkey(mAlgMode == AlgorithmModeEnum.SM4);
            int result = mImportMkey.byCom(portNo, timeout);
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

    /**
     * Stops and drops the loader; with nothing running it does nothing.
     */
    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }

    /**
     * Loads a work key encrypted under master key mKeyIdx. Each master index owns four work-key
     * slots, one per type, and the chosen slot is written into the master key's row so the crypto
     * methods can find it later. Checks return -2, -7008 or -7002 before anything is touched.
     */
    @Override
    public int writeWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] keyData, int keyDataLen) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (mKeyIdx >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyDataLen {},keyType {}", keyDataLen, wKeyType);
            // External pads receive the key cut to keyDataLen plus mAlgMode and return their own
            // code.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                int result = mExternalPinPad.updateWorkKey(mKeyIdx, wKeyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);
                return result;
            }
            // The master key must exist, with the same hardware recovery on newer firmware as
            // writeMKey.
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(mKeyIdx);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.clearKeys();
                    return -7001;
                } else {
                    Ddi.ddi_innerkey_open();
                    int newInterfacIret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (newInterfacIret != 0) {
                        dbUtils.clearKeys();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.saveKey(keyBean);
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, keyBean.getmKeyRealIndex());
            // Older firmware: decrypt under the master key into tmp, then store the work key in
            // area 1.
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                byte[] tmp = new byte[keyDataLen];
                Ddi.ddi_innerkey_open();
                int iRet = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0, keyBean.getmKeyRealIndex(), keyDataLen, keyData, tmp);
                if (iRet == 0) {
                    int keyLength = (keyDataLen == 8 ? 0 : 1);
                    // Real slot is getRealIndex(1, length flag, mKeyIdx * 4) plus the type offset:
                    // MAC 0, PIN 1, data 2, any other type 3.
                    int realIdx = KeyUtils.getRealIndex(1, keyLength, mKeyIdx * 4);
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
                    // TMS-marked master keys inject the decrypted bytes directly; the others use
                    // tkey_inject with only the slot.
                    if (keyBean.getIsTmsKey() == 1) {
                        iRet = Ddi.ddi_innerkey_inject(1, realIdx, tmp);
                    } else {
                        iRet = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realIdx);
                    }
                    if (iRet == 0) {
                        dbUtils.saveKey(keyBean);
                    }
                }

                // Close and clearKeys run on both outcomes; a failed decrypt or inject falls
                // through to -1.
                Ddi.ddi_innerkey_close();
                dbUtils.clearKeys();
                if (iRet == 0) {
                    return 0;
                }
            } else {
                Ddi.ddi_innerkey_open();
                // Newer firmware uses mKeyIdx * 4 plus the type offset directly. Example: master
                // index 3 with PINKEY gives slot 13, so index 3 owns slots 12 to 15 and no two
                // master indexes share a slot.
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
                // 16-byte buffer for the check value the native call fills; it is only logged.
                byte[] checkValue = new byte[0x10];
                LogUtils.debug("ddi_innerkey_update_wk getCipherValue(mCipherMode):{}", getCipherValue(mCipherMode));
                LogUtils.debug("ddi_innerkey_update_wk mCipherMode:{}", mCipherMode);
                LogUtils.debug("ddi_innerkey_update_wk IV:{}", ByteUtils.byteArray2HexString(mIv));
                LogUtils.debug("ddi_innerkey_update_wk checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                LogUtils.debug("ddi_innerkey_update_wk checkValue.length:{}", checkValue.length);
                LogUtils.debug("ddi_innerkey_update_wk mAlgMode:{}", mAlgMode);
                LogUtils.debug("ddi_innerkey_update_wk getAlgrithmValue:{}", getAlgrithmValue(mAlgMode, keyDataLen));
                // Decrypts and stores in one call, with the algorithm byte from mAlgMode and key
                // length, the master key's real slot, the work slot, cipher mode and mIv.
                int iRet = Ddi.ddi_innerkey_update_wk(getAlgrithmValue(mAlgMode, keyDataLen), keyBean.getmKeyRealIndex(), realIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, checkValue, checkValue.length);
                LogUtils.debug("ddi_innerkey_update_wk result:{}", iRet);
                LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                Ddi.ddi_innerkey_close();
                // The bean already carries the new slot from the branch above, so saving it
                // records where this work key lives.
                if (iRet == 0) {
                    dbUtils.saveKey(keyBean);
                    dbUtils.clearKeys();
                    return 0;
                }
                dbUtils.clearKeys();
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a work key encrypted under KEK kekIdx into a slot of master key tmkIndex through
     * KeyInjector.loadKekAlt. kekIdx only has to differ from tmkIndex. On older firmware the error
     * is logged and the method ends with -1.
     */
    @Override
    public int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int tmkIndex, WorkKeyTypeEnum wKeyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData == null || keyData.length <= 0 || tmkIndex < 0 || kekIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (tmkIndex >= KeyUtils.maxKeyIndex || kekIdx == tmkIndex) {
                return -7002;
            }
            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}", kekIdx, keyDataLen, tmkIndex, wKeyType, algorithmEnum);
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(tmkIndex);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.clearKeys();
                    return -7001;
                } else {
                    Ddi.ddi_innerkey_open();
                    int newInterfacIret = Ddi.ddi_innerkey_ioctl_key_check(0, tmkIndex);
                    Ddi.ddi_innerkey_close();
                    if (newInterfacIret != 0) {
                        dbUtils.clearKeys();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", tmkIndex);
                    keyBean = new KeyBean(tmkIndex, tmkIndex, 0);
                    dbUtils.saveKey(keyBean);
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tmkIndex, keyBean.getmKeyRealIndex());
            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
            } else {
                // Same slot rule as writeWKey: tmkIndex * 4 plus 0 for MAC, 1 PIN, 2 data, 3 any
                // other. Example: tmkIndex 5 with TDKEY gives slot 22.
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
                int iRet = KeyInjector.loadKekAlt(kekIdx, keyData, keyDataLen, realIdx, algorithmEnum);
                // The row is saved only when loadKekAlt succeeds, so a failed load leaves the
                // stored slot mapping as it was.
                if (iRet == 0) {
                    dbUtils.saveKey(keyBean);
                    dbUtils.clearKeys();
                    return 0;
                }
                dbUtils.clearKeys();
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Stores a plaintext work key in area 1 at getRealIndex(1, length flag, wKeyIdx) + 80 and
     * records it in the separate work-key table (KeyDao), which desByPlainKey reads back. Index
     * range is checked first (-7002), then data (-2, -7008).
     */
    @Override
    public int writePlainKey(int wKeyIdx, byte[] keyData, int keyDataLen) {
        try {
            if (wKeyIdx >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            if (keyData == null || keyData.length == 0) {
                return -2;
            }
            if (keyDataLen > keyData.length || keyDataLen < 8 || keyDataLen % 8 > 0) {
                return -7008;
            }
            int realIdx = KeyUtils.getRealIndex(1, keyDataLen == 8 ? 0 : 1, wKeyIdx) + 80;
            Ddi.ddi_innerkey_open();
            // The whole keyData array is handed to the inject call.
            int iRet = Ddi.ddi_innerkey_inject(1, realIdx, keyData);
            Ddi.ddi_innerkey_close();
            if (iRet != 0) {
                return -1;
            }
            // Recorded only after a successful inject.
            KeyDao dbUtils = new KeyDao();
            dbUtils.saveWorkKey(new WorkKeyBean(wKeyIdx, realIdx));
            dbUtils.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Key check value of a work key: a newly allocated 16-byte block is encrypted through
     * calcByWKey under the current algorithm and cipher settings, and the first 4 bytes are
     * returned. Null on bad arguments or a failed encryption.
     */
    @Override
    public byte[] calcWKeyKCV(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        try {
            if (mKeyIdx < 0 || wKeyType == null) {
                return null;
            }
            if (mKeyIdx >= KeyUtils.maxKeyIndex) {
                return null;
            }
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

    /**
     * Dispatches on mAlgMode; the DES path uses the whole key. DUKPT has no case and returns null.
     */
    @Override
    public byte[] calcByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum desMode) {
        LogUtils.debug("algMode {}",mAlgMode);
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

    /**
     * Encrypts or decrypts with an AUK key in slot 0 to 9. Data is zero-padded to a multiple of 8
     * (dataLen 13 gives 16 bytes), and the result has the padded length. Only DES (0) and SM4 (3)
     * are accepted; keyMode selects first half 0, last half 1 or the whole key 2; ENCRYPT sends 1
     * and DECRYPT 0.
     */
    @Override
    public byte[] calcByAuk(int aukIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        if (aukIdx > 9 ||
                data == null || data.length < dataLen || dataLen <= 0 ||
                keyMode == null || calcMode == null) {
            return null;
        }
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);
        int mode;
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
        // CBC goes in one call with mIv; ECB and any other mode are split into 512-byte chunks
        // sent without an IV.
        switch (mCipherMode) {
            case CBC:
                result = Ddi.ddi_auk_data_process((byte) mode, (byte) alg, (byte) aukIdx, part,
                        getCipherValue(mCipherMode), mIv, fixData, fixData.length, desResult);
                break;
            case ECB:
            default:
                // ECB data is processed in blocks of 512 bytes
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    // Example: 1040 bytes give chunks of 512, 512 and 16. The first failing chunk
                    // stops the loop and leaves result nonzero, so null is returned.
                    int byteLen = ((i * 512) + 512 > fixData.length) ? (fixData.length - (i * 512)) : 512;
                    byte[] tmp = Arrays.copyOfRange(fixData, i * 512, (i * 512) + byteLen);
                    byte[] tmpResult = new byte[byteLen];
                    result = Ddi.ddi_auk_data_process((byte) mode, (byte) alg, (byte) aukIdx, part,
                            (byte) 0, null, tmp, byteLen, tmpResult);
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

    /**
     * Work-key DES with a choice of key half. External pads handle every key mode themselves;
     * KEY_ALL goes to the private full-key method. KEY_FIRST uses half 0 and KEY_LAST half 1, in
     * 512-byte chunks, with no cipher mode and no IV.
     */
    @Override
    public byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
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
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);
        // No hardware recovery here: a master index with no row gives null.
        MasterKeyDao dbUtils = new MasterKeyDao();
        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
        dbUtils.clearKeys();
        if (keyBean == null) {
            return null;
        }
        byte[] desResult = new byte[fixData.length];
        int result = -1;
        int realIdx;
        // Slot chosen by type: MAC, data or PIN; any other type falls to the encryption-key slot.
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
        // The key store is opened once around all chunks and closed after the loop, also when a
        // chunk failed.
        Ddi.ddi_innerkey_open();
        // data is processed in blocks of 512 bytes using one half of the key
        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
            int byteLen = ((i * 512) + 512 > fixData.length) ? (fixData.length - (i * 512)) : 512;
            byte[] tmp = Arrays.copyOfRange(fixData, i * 512, (i * 512) + byteLen);
            StrHkey hkey = new StrHkey();
            hkey.setIndata(tmp);
            hkey.setLen(byteLen);
            hkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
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
            // Each chunk's output goes to its own offset, so the result has the padded length.
            System.arraycopy(hkey.getOutdata(), 0, desResult, i * 512, byteLen);
        }
        Ddi.ddi_innerkey_close();
        if (result == 0) {
            return desResult;
        }
        return null;
    }

    /**
     * DES with a plaintext work key stored by writePlainKey. Data is zero-padded to a multiple of
     * 8. A null keyMode makes the first chunk fail and returns null; an unknown index has no row
     * and gives null.
     */
    @Override
    public byte[] desByPlainKey(int wKeyIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        try {
            if (data == null || data.length == 0 || dataLen > data.length) {
                return null;
            }
            byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, fixData, 0, dataLen);
            KeyDao dbUtils = new KeyDao();
            WorkKeyBean wKey = dbUtils.getWorkKey(wKeyIdx);
            dbUtils.clearKeys();
            if (wKey == null) {
                return null;
            }
            byte[] desResult = new byte[fixData.length];
            int result = -1;
            Ddi.ddi_innerkey_open();
            for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                int byteLen = ((i * 512) + 512 > fixData.length) ? (fixData.length - (i * 512)) : 512;
                byte[] tmp = Arrays.copyOfRange(fixData, i * 512, (i * 512) + byteLen);
                byte[] tmpResult = new byte[byteLen];
                // KEY_FIRST and KEY_LAST use one half of the stored key, KEY_ALL the whole key.
                if (keyMode == DesKeyModeEnum.KEY_FIRST || keyMode == DesKeyModeEnum.KEY_LAST) {
                    StrHkey hkey = new StrHkey();
                    hkey.setIndata(tmp);
                    hkey.setLen(byteLen);
                    hkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
                    hkey.setArea(1);
                    hkey.setIndex(wKey.getRealIndex());
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
                    } else {
                        result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);
                    }
                    tmpResult = hkey.getOutdata();
                } else if (keyMode == DesKeyModeEnum.KEY_ALL) {
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        // Whole-key mode uses the plain encrypt and decrypt calls in area 1.
                        result = Ddi.ddi_innerkey_encrypt(1, wKey.getRealIndex(), byteLen, tmp, tmpResult);
                    } else {
                        result = Ddi.ddi_innerkey_decrypt(1, wKey.getRealIndex(), byteLen, tmp, tmpResult);
                    }
                } else {
                    result = -1;
                }
                if (result != 0) {
                    break;
                }
                System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
            }
            Ddi.ddi_innerkey_close();
            if (result == 0) {
                return desResult;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    // ---- from PinPadImpl.3.java ----
    private byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        // Whole-key DES with a work key, used for KEY_ALL and by calcByWKey under DES. External
        // pads are asked with KEY_ALL. Data is zero-padded to a multiple of 8 and processed in
        // 512-byte chunks; the result has the padded length.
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

                byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
                System.arraycopy(data, 0, fixData, 0, dataLen);

                MasterKeyDao dbUtils = new MasterKeyDao();
                KeyBean keyBean = dbUtils.findKey(mKeyIdx);
                dbUtils.clearKeys();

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
                LogUtils.debug("realIdx {}", realIdx);
                int result = -1;
                // 默认是ECB模式
                if (!mIsSupportNewInterface) {
                    // The older-firmware calls take no cipher mode, so mCipherMode is not read on
                    // this branch.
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
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            result = Ddi.ddi_innerkey_encrypt(1, realIdx, byteLen, tmp, tmpResult);
                        } else {
                            result = Ddi.ddi_innerkey_decrypt(1, realIdx, byteLen, tmp, tmpResult);
                        }
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                    }
                    Ddi.ddi_innerkey_close();
                    if (result == 0) {
                        return desResult;
                    } else {
                        return null;
                    }
                } else {
                    Ddi.ddi_innerkey_open();
                    // Newer firmware follows mCipherMode; a mode other than ECB or CBC leaves
                    // result -1 and returns null.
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
                            // A local reference is advanced per chunk, so mIv itself is never
                            // changed here.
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
                                // Chaining across chunks: after encryption the next IV is the last
                                // 8 bytes of this chunk's output, after decryption the last 8
                                // bytes of this chunk's input, both ciphertext. Example: 600 bytes
                                // split into 512 and 88, and the second chunk starts from
                                // ciphertext bytes 504 to 511, giving the same output as one CBC
                                // pass over all 600.
                                if (calcMode == CalcModeEnum.ENCRYPT) {
                                    iv = Arrays.copyOfRange(tmpResult, byteLen - 8, byteLen);
                                } else {
                                    iv = Arrays.copyOfRange(tmp, byteLen - 8, byteLen);
                                }
                            }
                            break;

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
        // Whole-key SM4 with a work key. Older internal firmware gives null. Data is zero-padded
        // to a multiple of 16 (dataLen 20 gives 32) and processed in 512-byte chunks, which stay
        // multiples of 16.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        } else {
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, fixData, 0, dataLen);

            // No hardware recovery; a missing row gives null.
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(mKeyIdx);
            dbUtils.clearKeys();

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
                    // CBC chains 16-byte blocks across chunks in the same way as the DES method,
                    // from ciphertext on both sides; mIv itself is not changed.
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
                            iv = Arrays.copyOfRange(tmpResult, byteLen - 16, byteLen);
                        } else {
                            iv = Arrays.copyOfRange(tmp, byteLen - 16, byteLen);
                        }
                    }
                    break;

                // ECB and any other mode land here, with no IV.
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

    /**
     * MAC with the whole key: DES and SM4 go to the key-mode overload with KEY_ALL, DUKPT to the
     * DUKPT overload in REQUEST mode, and AES returns null.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, byte[] data) {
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

    /**
     * Chooses the MAC scheme by macAlgMode, then the cipher by mAlgMode. keyMode reaches only the
     * DES ecb, cbc and mac9606 helpers; x919 picks key halves itself. SM4 is refused on older
     * firmware for ECB and CBC, and X919 has no SM4 form. Exceptions give null.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgMode, DesKeyModeEnum keyMode, byte[] data) {
        try {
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
                // MAC9606 has no DUKPT case; DUKPT and AES fall to null.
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
        // DUKPT MAC, newer firmware only. Indexes 0 to 100 are split: below 10 into group 0 with
        // the same key index, otherwise group 1 with index - 10, so index 13 becomes group 1, key
        // 3. On success the 8-byte MAC is returned.
        if (!mIsSupportNewInterface) {
            return null;
        }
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

        // AES DUKPT goes to DukptUtils with the undivided index and needs the key type to be set
        // first.
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
	        if (dukptAESGenerateKeyTypeEnum != null) {
		        return DukptUtils.dukptCalculateMac(mKeyIdx, keyMode, data, macAlgMode, dukptAESGenerateKeyTypeEnum);
	        } else {
		        LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
		        return null;
	        }
        }

        int alg;
        // Native MAC codes: ECB 3, CBC 4, X919 5; MAC9606 and any other scheme fall back to 3.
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
        // REQUEST gives 0 and RESPONSE 1.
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
        // Encrypts with a master key directly. External pads take mAlgMode; internally only DES
        // and SM4 are handled, and AES or DUKPT give null.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.cryptWithMasterKey(mKeyIdx, data, dataLen, mAlgMode, CalcModeEnum.ENCRYPT);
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

    /**
     * DES with a master key: data zero-padded to 8-byte multiples and processed in 512-byte
     * chunks. TMS-marked keys use area 1, others area 0. The row may be rebuilt from the hardware
     * check as in writeMKey.
     */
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
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(mKeyIdx);
            if (keyBean == null) {
                // 底层全新接口，支持下车前上车后，当底层存在预插入秘钥，可检测插入到库中重新用于加解密
                if (!mIsSupportNewInterface) {
                    dbUtils.clearKeys();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.saveKey(keyBean);
                    dbUtils.clearKeys();
                } else {
                    return null;
                }
            }
            // Read once so both firmware branches pick the same area.
            boolean isTmskey = keyBean.getIsTmsKey() == 1;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());
            byte[] desResult = new byte[fixData.length];
            int result = -1;
            // The older-firmware call takes no cipher mode, so mCipherMode is not read on this
            // branch.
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
                switch (mCipherMode) {
                    case CBC:
                        // CBC encryption chains each chunk from the last 8 bytes of the previous
                        // chunk's output; because a local reference is advanced, mIv is not
                        // changed.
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
                            iv = Arrays.copyOfRange(tmpResult, byteLen - 8, byteLen);
                        }
                        break;
                    // ECB and any other mode: no IV.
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

    // ---- from PinPadImpl.4.java ----
    private byte[] sm4ByMKey(int mKeyIdx, byte[] data, int dataLen) {
        // SM4 with a master key, newer firmware only. Data padded to 16-byte multiples, 512-byte
        // chunks, area 0 whatever the TMS mark. Modes other than ECB and CBC leave result -1 and
        // return null.
        try {
            if (!mIsSupportNewInterface) {
                return null;
            }
            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            // 数据补齐到16字节的整数倍
            byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, fixData, 0, dataLen);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            MasterKeyDao dBUtils = new MasterKeyDao();
            KeyBean keyBean = dBUtils.findKey(mKeyIdx);

            if (keyBean == null) {

                if (!mIsSupportNewInterface) {
                    dBUtils.clearKeys();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                LogUtils.debug("ddi_innerkey_ioctl_key_check {}", result);
                Ddi.ddi_innerkey_close();
                if (result != 0) {
                    return null;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                dBUtils.saveKey(keyBean);
                dBUtils.clearKeys();
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());
            int[] len = new int[1];
            byte[] desResult = new byte[fixData.length];
            int result = -1;
            Ddi.ddi_innerkey_open();
            // 按512字节分块加密
            switch (mCipherMode) {
                case ECB:
                    for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                        int byteLen = i * 512 + 512 > fixData.length ? fixData.length - i * 512 : 512;
                        byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                        byte[] tmpResult = new byte[byteLen];
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0x00, null, tmp, byteLen, tmpResult, len);
                        if (result != 0) {
                            break;
                        }
                        System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                    }
                    break;
                case CBC:
                    byte[] iv = mIv;
                    for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                        int byteLen = i * 512 + 512 > fixData.length ? fixData.length - i * 512 : 512;
                        byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                        byte[] tmpResult = new byte[byteLen];
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0x01, iv, tmp, byteLen, tmpResult, len);
                        if (result != 0) {
                            break;
                        }

                        System.arraycopy(tmpResult, 0, desResult, i * 512, byteLen);
                        // 下一块以本块最后16字节密文作为IV
                        iv = Arrays.copyOfRange(tmpResult, byteLen - 16, byteLen);
                    }
                    break;
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (result != 0) {
                return null;
            }
            return desResult;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the database row first. With newer firmware the return value is the hardware delete
     * of the master slot in area 0, so the row is gone even when that delete fails; with older
     * firmware it is whether any row was deleted.
     */
    @Override
    public boolean deleteMKey(int mKeyIdx) {
        try {
            if (mKeyIdx < 0) {
                return false;
            }
            MasterKeyDao dbUtils = new MasterKeyDao();
            int result = dbUtils.deleteKey(mKeyIdx);
            dbUtils.clearKeys();
            if (mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                boolean ret = Ddi.ddi_innerkey_delete_key(0, mKeyIdx) == 0;
                Ddi.ddi_innerkey_close();
                return ret;
            }
            return result > 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除工作密钥
     *
     * @param mKeyIdx           主密钥索引
     * @param wKeyType          需要删除的工作密钥类型
     * @return 是否删除成功
     */
    @Override
    public boolean deleteWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        // Deletes one work key in area 1, using the slot stored in the master key's row. Older
        // firmware always gives false; an unmatched type leaves ret false and deletes nothing. The
        // row keeps its slot numbers.
        try {
            if (mKeyIdx < 0) {
                return false;
            }
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(mKeyIdx);
            if (!mIsSupportNewInterface) {
                return false;
            }
            if (keyBean == null) {
                dbUtils.clearKeys();
                return false;
            }
            Ddi.ddi_innerkey_open();
            boolean ret = false;
            if (WorkKeyTypeEnum.MACKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.TDKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.PINKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex()) == 0;
            }
            dbUtils.clearKeys();
            Ddi.ddi_innerkey_close();
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断主密钥是否存在
     *
     * @param mKeyIdx            主密钥索引
     * @return 是否存在
     */
    @Override
    public boolean isKeyExist(int mKeyIdx) {
        // Master key presence. External pads are probed by a DES encryption of a 16-byte block
        // under the key, and any non-null answer counts as present. Internally the database
        // answers first; on newer firmware a hardware hit rebuilds the missing row as a side
        // effect.
        try {
            if (mKeyIdx < 0) {
                return false;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // 外接密码键盘时，通过验证是否有主密钥，来判断是否存在该密钥
                byte[] pData =
                        mExternalPinPad.cryptWithMasterKey(mKeyIdx, new byte[16], 16, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT);
                return pData != null;
            }
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean mainKeyBean = dbUtils.findKey(mKeyIdx);
            if (mainKeyBean != null) {
                return true;
            }
            if (!mIsSupportNewInterface) {
                dbUtils.clearKeys();
                return false;
            }
            Ddi.ddi_innerkey_open();
            int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
            Ddi.ddi_innerkey_close();
            if (result != 0) {
                return false;
            }
            mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);

            dbUtils.saveKey(mainKeyBean);
            dbUtils.clearKeys();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 判断工作密钥是否存在
     * @param mKeyIdx            主密钥索引
     * @param wKeyType           工作密钥类型
     * @return 是否存在
     */
    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        // Work-key presence. External pads are probed with a 16-byte whole-key DES encryption.
        // Internally the master row must exist, with no recovery, and the type's slot in area 1 is
        // checked in hardware.
        try {
            // The single | evaluates both sides; the outcome is the same as with ||.
            if (mKeyIdx < 0 | wKeyType == null) {
                return false;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // 外接密码键盘时，通过验证是否有主密钥及工作密钥，来判断是否存在该密钥
                byte[] pData = mExternalPinPad.desByWorkKey(mKeyIdx,
                        wKeyType, new byte[16], 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT);
                return pData != null;
            }
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean mainKeyBean = dbUtils.findKey(mKeyIdx);
            dbUtils.clearKeys();
            if (mainKeyBean == null) {
                return false;
            }
            Ddi.ddi_innerkey_open();

            int result;
            switch (wKeyType) {
                case PINKEY:
                    result = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTpkRealIndex());
                    break;
                case MACKEY:
                    result = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTakRealIndex());
                    break;
                case TDKEY:
                    result = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTdkRealIndex());
                    break;
                case ENCRYPTIONKEY:
                    result = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTekRealIndex());
                    break;
                default:
                    result = -1;
                    break;
            }
            Ddi.ddi_innerkey_close();
            return result == 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 格式化:清空密码键盘管理的密钥
     *
     * @return 是否格式化成功
     */
    @Override
    public boolean format() {
        // Clears every key this class recorded. With newer firmware each row's master key is
        // deleted in area 0 by both logical and real index, along with its four work slots in area
        // 1, ignoring each result; then the whole table is deleted. Older firmware only clears the
        // table. Returns true unless an exception occurs.
        try {
            MasterKeyDao dbUtils = new MasterKeyDao();
            if (mIsSupportNewInterface) {
                List<KeyBean> keyBeanList = dbUtils.listKeys();
                if(keyBeanList != null){
                    Ddi.ddi_innerkey_open();
                    for (KeyBean keyBean : keyBeanList) {
                        LogUtils.debug("del mkey idx {},{}", keyBean.getmKeyIndex(), keyBean.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            dbUtils.deleteAll();
            dbUtils.clearKeys();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Begins a text-entry session: opens the key device, drops pending presses and starts a new
     * buffer. doOnFinishGetKey is its counterpart.
     */
    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Closes the key device and stops the timer; each terminal branch of the inputText task calls
     * it, which also stops further ticks.
     */
    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Reads typed text, polled every 200 ms on a Timer. Returns -2 for bad arguments, -1 while a
     * session runs, on the model DeviceProperties flags, or on an exception, -5 for external pads,
     * and 0 once polling is scheduled; the text itself arrives later through the listener.
     */
    @Override
    public int inputText(int timeout, final OnPinPadInputListener listener, final InputModeEnum mode) {
        try {
            if (listener == null || timeout < 0 || mode == null) {
                return -2;
            }
            if (isInputting()) {
                return -1;
            }
            if (DeviceProperties.isG870Model()) {
                return -1;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            doOnStartGetKey();
            mTimer = new Timer();
            // 每200ms轮询一次按键
            TimerTask timerTask = new TimerTask() {
                int ret;
                int[] key = new int[2];
                byte keyCode = 0;

                @Override
                public void run() {
                    // 0 means no key yet and the tick ends; 1 means a key was read into key[0].
                    ret = Ddi.ddi_key_read(key);
                    if (ret == 0) {
                        return;
                    }
                    // 有按键按下
                    if (ret == 1) {
                        // KeyUtils.toKeyCode turns the raw key into the codes compared below.
                        keyCode = KeyUtils.toKeyCode(key[0]);
                        // 确认键
                        if (keyCode == 13) {
                            // Enter (13) hands all buffered bytes to the listener and ends the
                            // session.
                            listener.onInputResult(0, mBuffer.toByteArray());
                            doOnFinishGetKey();
                            return;
                        }
                        // 取消键
                        if (keyCode == 24) {
                            // Cancel (24) reports -7004 with no data.
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                            return;
                        }

                        // 清除键
                        if (keyCode == -2) {
                            // The clear key (-2 after conversion) empties the whole buffer; any
                            // other key is appended.
                            mBuffer.reset();
                        } else {
                            mBuffer.write(keyCode);
                        }
                        // In PASSWORD mode only the echo is masked: digits go to onSendKey as '*',
                        // while the buffer keeps the real digits that enter returns.
                        if (mode == InputModeEnum.PASSWORD) {
                            if (keyCode >= '0' && keyCode <= '9') {
                                keyCode = '*';
                            }
                        }
                        listener.onSendKey(keyCode);
                        return;
                    }
                    // ddi_key_read results -2 and -5 map to -7009 and -7004; any other value to
                    // -7999. Each ends the session.
                    if (ret == -2) {
                        listener.onInputResult(-7009, null);
                        doOnFinishGetKey();
                        return;
                    }
                    if (ret == -5) {
                        listener.onInputResult(-7004, null);
                        doOnFinishGetKey();
                        return;
                    }
                    listener.onInputResult(-7999, null);
                    doOnFinishGetKey();
                }
            };
            // The first tick runs at once, then every 200 ms until doOnFinishGetKey cancels the
            // timer.
            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Sends the on-screen PIN pad geometry to the firmware and returns 10 bytes from it. The 60
     * ints are 15 rectangles of left, top, right, bottom in a fixed order: 1, 2, 3, cancel, 4, 5,
     * 6, clear, 7, 8, 9, unused, 10, unused, confirm. Null for external pads, a null entity, or
     * any failing native step.
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayout) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (pinpadLayout == null) {
                return null;
            }
            // Only UnsatisfiedLinkError is caught below, so a null key rectangle in the entity
            // reaches the caller as a NullPointerException.
            int[] layout = new int[60];
            int i = 0;
            LogUtils.debug("setPinpadLayout===A");
            layout[i++] = pinpadLayout.getKey1().left;
            layout[i++] = pinpadLayout.getKey1().top;
            layout[i++] = pinpadLayout.getKey1().right;
            layout[i++] = pinpadLayout.getKey1().bottom;

            layout[i++] = pinpadLayout.getKey2().left;
            layout[i++] = pinpadLayout.getKey2().top;
            layout[i++] = pinpadLayout.getKey2().right;
            layout[i++] = pinpadLayout.getKey2().bottom;

            layout[i++] = pinpadLayout.getKey3().left;
            layout[i++] = pinpadLayout.getKey3().top;
            layout[i++] = pinpadLayout.getKey3().right;
            layout[i++] = pinpadLayout.getKey3().bottom;

            layout[i++] = pinpadLayout.getKeyCancel().left;
            layout[i++] = pinpadLayout.getKeyCancel().top;
            layout[i++] = pinpadLayout.getKeyCancel().right;
            layout[i++] = pinpadLayout.getKeyCancel().bottom;

            layout[i++] = pinpadLayout.getKey4().left;
            layout[i++] = pinpadLayout.getKey4().top;
            layout[i++] = pinpadLayout.getKey4().right;
            layout[i++] = pinpadLayout.getKey4().bottom;

            layout[i++] = pinpadLayout.getKey5().left;
            layout[i++] = pinpadLayout.getKey5().top;
            layout[i++] = pinpadLayout.getKey5().right;
            layout[i++] = pinpadLayout.getKey5().bottom;

            layout[i++] = pinpadLayout.getKey6().left;
            layout[i++] = pinpadLayout.getKey6().top;
            layout[i++] = pinpadLayout.getKey6().right;
            layout[i++] = pinpadLayout.getKey6().bottom;

            layout[i++] = pinpadLayout.getKeyClear().left;
            layout[i++] = pinpadLayout.getKeyClear().top;
            layout[i++] = pinpadLayout.getKeyClear().right;
            layout[i++] = pinpadLayout.getKeyClear().bottom;

            layout[i++] = pinpadLayout.getKey7().left;
            layout[i++] = pinpadLayout.getKey7().top;
            layout[i++] = pinpadLayout.getKey7().right;
            layout[i++] = pinpadLayout.getKey7().bottom;

            layout[i++] = pinpadLayout.getKey8().left;
            layout[i++] = pinpadLayout.getKey8().top;
            layout[i++] = pinpadLayout.getKey8().right;
            layout[i++] = pinpadLayout.getKey8().bottom;

            layout[i++] = pinpadLayout.getKey9().left;
            layout[i++] = pinpadLayout.getKey9().top;
            layout[i++] = pinpadLayout.getKey9().right;
            layout[i++] = pinpadLayout.getKey9().bottom;

            // Unused positions are filled with -1 so the later rectangles keep their fixed
            // offsets.
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;

            layout[i++] = pinpadLayout.getKey10().left;
            layout[i++] = pinpadLayout.getKey10().top;
            layout[i++] = pinpadLayout.getKey10().right;
            layout[i++] = pinpadLayout.getKey10().bottom;

            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;

            layout[i++] = pinpadLayout.getKeyConfirm().left;
            layout[i++] = pinpadLayout.getKeyConfirm().top;
            layout[i++] = pinpadLayout.getKeyConfirm().right;
            layout[i++] = pinpadLayout.getKeyConfirm().bottom;
            LogUtils.debug("setPinpadLayout===B");

            // Type 2 is the PIN layout; setBlindPinPadLayout uses 5 and manual card entry 8, 9 or
            // 10.
            int result = Ddi.ddi_enter_pinMode(2, layout);
            if (result != 0) {
                return null;
            }
            LogUtils.debug("setPinpadLayout===C");

            // A failing random-mode call is only logged, so firmware without that function still
            // gets a layout.
            try {
                if (mKeyboardMode != null) {
                    switch(mKeyboardMode) {
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            LogUtils.debug("setPinpadLayout===D");

            byte[] random = new byte[10];
            // The 10 bytes come from the firmware and are returned as is; this class does not read
            // them.
            result = Ddi.ddi_pin_getPinRandom(random);
            if (result != 0) {
                return null;
            }
            LogUtils.debug("setPinpadLayout===E");
            // The flag is set only after every native step succeeded; it selects the Ddi polling
            // path and is cleared again by doOnFinishGetPinPress.
            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- from PinPadImpl.5.java ----
    @Override
    public byte[] setBlindPinPadLayout(PinpadLayoutEntity layoutEntity) {
        // Blind-mode layout: 48 ints, twelve rectangles in order 1 to 9, clear, 10, confirm, with
        // no cancel key and no unused slots, sent as type 5. Random mode, returned bytes and the
        // layout flag work as in setPinpadLayout.
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (layoutEntity == null) {
                return null;
            }

            int[] layout = new int[48];
            int i = 0;
            LogUtils.debug("setBlindPinPadLayout===A");
            layout[i++] = layoutEntity.getKey1().left;
            layout[i++] = layoutEntity.getKey1().top;
            layout[i++] = layoutEntity.getKey1().right;
            layout[i++] = layoutEntity.getKey1().bottom;
            layout[i++] = layoutEntity.getKey2().left;
            layout[i++] = layoutEntity.getKey2().top;
            layout[i++] = layoutEntity.getKey2().right;
            layout[i++] = layoutEntity.getKey2().bottom;
            layout[i++] = layoutEntity.getKey3().left;
            layout[i++] = layoutEntity.getKey3().top;
            layout[i++] = layoutEntity.getKey3().right;
            layout[i++] = layoutEntity.getKey3().bottom;
            layout[i++] = layoutEntity.getKey4().left;
            layout[i++] = layoutEntity.getKey4().top;
            layout[i++] = layoutEntity.getKey4().right;
            layout[i++] = layoutEntity.getKey4().bottom;
            layout[i++] = layoutEntity.getKey5().left;
            layout[i++] = layoutEntity.getKey5().top;
            layout[i++] = layoutEntity.getKey5().right;
            layout[i++] = layoutEntity.getKey5().bottom;
            layout[i++] = layoutEntity.getKey6().left;
            layout[i++] = layoutEntity.getKey6().top;
            layout[i++] = layoutEntity.getKey6().right;
            layout[i++] = layoutEntity.getKey6().bottom;
            layout[i++] = layoutEntity.getKey7().left;
            layout[i++] = layoutEntity.getKey7().top;
            layout[i++] = layoutEntity.getKey7().right;
            layout[i++] = layoutEntity.getKey7().bottom;
            layout[i++] = layoutEntity.getKey8().left;
            layout[i++] = layoutEntity.getKey8().top;
            layout[i++] = layoutEntity.getKey8().right;
            layout[i++] = layoutEntity.getKey8().bottom;
            layout[i++] = layoutEntity.getKey9().left;
            layout[i++] = layoutEntity.getKey9().top;
            layout[i++] = layoutEntity.getKey9().right;
            layout[i++] = layoutEntity.getKey9().bottom;
            layout[i++] = layoutEntity.getKeyClear().left;
            layout[i++] = layoutEntity.getKeyClear().top;
            layout[i++] = layoutEntity.getKeyClear().right;
            layout[i++] = layoutEntity.getKeyClear().bottom;
            layout[i++] = layoutEntity.getKey10().left;
            layout[i++] = layoutEntity.getKey10().top;
            layout[i++] = layoutEntity.getKey10().right;
            layout[i++] = layoutEntity.getKey10().bottom;
            layout[i++] = layoutEntity.getKeyConfirm().left;
            layout[i++] = layoutEntity.getKeyConfirm().top;
            layout[i++] = layoutEntity.getKeyConfirm().right;
            layout[i++] = layoutEntity.getKeyConfirm().bottom;

            LogUtils.debug("setBlindPinPadLayout===B");
            //返回0代表成功
            int result = Ddi.ddi_enter_pinMode(5, layout);
            if (result != 0) {
                return null;
            }

            LogUtils.debug("setBlindPinPadLayout===C");

            try {
                if (mKeyboardMode!=null) {
                    switch (mKeyboardMode) {
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            LogUtils.debug("setBlindPinPadLayout===D");

            byte[] random = new byte[10];
            result = Ddi.ddi_pin_getPinRandom(random);
            if (result != 0) {
                return null;
            }

            LogUtils.debug("setBlindPinPadLayout===E");

            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setBlindPinPadOnHoverListener(OnHoverListener hoverListener) {
        // Only stored; the Ddi polling task of inputPin reads it on each -100 result, and null is
        // allowed.
        this.onHoverListener = hoverListener;
    }

    /**
     * Manual card-data layout with the same 60-int rectangle order as setPinpadLayout. Call
     * setManualEntryTypeMode first, and follow with inputCardNumber or manualInput, which require
     * the layout flag set here.
     */
    @Override
    public byte[] setManualInputCardNoLayout(PinpadLayoutEntity layoutEntity) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (layoutEntity == null) {
                return null;
            }

            int[] layout = new int[60];
            int i = 0;
            LogUtils.debug("setManualInputCardNoLayout===A");
            layout[i++] = layoutEntity.getKey1().left;
            layout[i++] = layoutEntity.getKey1().top;
            layout[i++] = layoutEntity.getKey1().right;
            layout[i++] = layoutEntity.getKey1().bottom;

            layout[i++] = layoutEntity.getKey2().left;
            layout[i++] = layoutEntity.getKey2().top;
            layout[i++] = layoutEntity.getKey2().right;
            layout[i++] = layoutEntity.getKey2().bottom;

            layout[i++] = layoutEntity.getKey3().left;
            layout[i++] = layoutEntity.getKey3().top;
            layout[i++] = layoutEntity.getKey3().right;
            layout[i++] = layoutEntity.getKey3().bottom;

            layout[i++] = layoutEntity.getKeyCancel().left;
            layout[i++] = layoutEntity.getKeyCancel().top;
            layout[i++] = layoutEntity.getKeyCancel().right;
            layout[i++] = layoutEntity.getKeyCancel().bottom;

            layout[i++] = layoutEntity.getKey4().left;
            layout[i++] = layoutEntity.getKey4().top;
            layout[i++] = layoutEntity.getKey4().right;
            layout[i++] = layoutEntity.getKey4().bottom;

            layout[i++] = layoutEntity.getKey5().left;
            layout[i++] = layoutEntity.getKey5().top;
            layout[i++] = layoutEntity.getKey5().right;
            layout[i++] = layoutEntity.getKey5().bottom;

            layout[i++] = layoutEntity.getKey6().left;
            layout[i++] = layoutEntity.getKey6().top;
            layout[i++] = layoutEntity.getKey6().right;
            layout[i++] = layoutEntity.getKey6().bottom;

            layout[i++] = layoutEntity.getKeyClear().left;
            layout[i++] = layoutEntity.getKeyClear().top;
            layout[i++] = layoutEntity.getKeyClear().right;
            layout[i++] = layoutEntity.getKeyClear().bottom;

            layout[i++] = layoutEntity.getKey7().left;
            layout[i++] = layoutEntity.getKey7().top;
            layout[i++] = layoutEntity.getKey7().right;
            layout[i++] = layoutEntity.getKey7().bottom;

            layout[i++] = layoutEntity.getKey8().left;
            layout[i++] = layoutEntity.getKey8().top;
            layout[i++] = layoutEntity.getKey8().right;
            layout[i++] = layoutEntity.getKey8().bottom;

            layout[i++] = layoutEntity.getKey9().left;
            layout[i++] = layoutEntity.getKey9().top;
            layout[i++] = layoutEntity.getKey9().right;
            layout[i++] = layoutEntity.getKey9().bottom;

            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;

            layout[i++] = layoutEntity.getKey10().left;
            layout[i++] = layoutEntity.getKey10().top;
            layout[i++] = layoutEntity.getKey10().right;
            layout[i++] = layoutEntity.getKey10().bottom;

            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;

            layout[i++] = layoutEntity.getKeyConfirm().left;
            layout[i++] = layoutEntity.getKeyConfirm().top;
            layout[i++] = layoutEntity.getKeyConfirm().right;
            layout[i++] = layoutEntity.getKeyConfirm().bottom;

            LogUtils.debug("setManualInputCardNoLayout===B");
            // Type follows manualEntryTypeEnum: 10 for expiry date, 9 for CVV, 8 for card number
            // and anything else.
            int type = 8;
            if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE)
                type = 10;
            else if (manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV)
                type = 9;

            LogUtils.debug("setManualInputCardNoLayout===B type:{}", type);

            //返回0代表成功
            int result = Ddi.ddi_enter_pinMode(type, layout);
            if (result != 0) {
                return null;
            }

            LogUtils.debug("setManualInputCardNoLayout===C");

            try {
                if (mKeyboardMode!=null) {
                    switch (mKeyboardMode) {
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            LogUtils.debug("setManualInputCardNoLayout===D");

            byte[] random = new byte[10];
            result = Ddi.ddi_pin_getPinRandom(random);
            if (result != 0) {
                return null;
            }

            LogUtils.debug("setManualInputCardNoLayout===E");

            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Core PIN session shared by the online, offline and EPS methods: validates, starts native PIN
     * input, schedules a 200 ms polling task and returns 0 at once. The outcome arrives later
     * through listener.onInputResult, and the wrapping methods turn a 0 into a PIN block.
     */
    private int inputPin(final int[] pinLen, int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorts the caller's array in place; the confirm check needs only membership, and max
            // is then the last element. Example: {6, 4, 12} becomes {4, 6, 12} with max 12.
            Arrays.sort(pinLen);
            int max = pinLen[Math.max(0, pinLen.length - 1)];

            // More than 12 digits or no listener gives -2, after tearing down any session state.
            if((max > 12) || (listener == null)) {
                doOnFinishGetPinPress();
                return -2;
            }

            // A running session is left untouched and the new request fails with -1.
            if (isInputting()) {
                return -1;
            }

            // The listener is stored before the timer exists, so cancelInput can reach it from now
            // on.
            mOnInputPinListener = listener;
            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();
            TimerTask timerTask;

            // The PinControl event path is used only on the model DeviceProperties flags and only
            // when no layout was set; otherwise keys come from ddi_pin_input_press.
            if (DeviceProperties.isG870Model() && !mIsHaveSetPinpadLayout) {
                // Poll the virtual pin pad's event queue
                timerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1 * 1024];
                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);

                        // Event 4 is a digit and 5 a clear, both beeped; 1 reports -7004, 6
                        // reports -7009, 2 and 3 confirm, anything else -7999.
                        if (rc>0) {
                            if (evt_id[0]==4 || evt_id[0]==5) {
                                beep();
                                if (evt_id[0]==4) {
                                    // Digits are stored as '*' (0x2a), so the buffer only counts
                                    // presses, and the listener also receives '*'.
                                    mBuffer.write((byte)0x2a);
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }

                                    final byte keyCode = (byte)0x2a;
                                    listener.onSendKey((byte)keyCode);
                                } else {
                                    // With BACKSPACE one press is removed and 0x08 reported;
                                    // otherwise the buffer empties and 0xfe is reported.
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }

                                        final byte keyCode = (byte)0x08;
                                        listener.onSendKey((byte)keyCode);
                                    } else {
                                        mBuffer.reset();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }

                                        final byte keyCode = (byte)0xfe;
                                        listener.onSendKey((byte)keyCode);
                                    }
                                }
                            } else if (evt_id[0]==1) {
                                // Cancel beeps, hides the virtual pad and ends the session before
                                // reporting -7004.
                                beep();
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else if (evt_id[0]==6) {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                            } else if (evt_id[0]==2 || evt_id[0]==3) {
                                // Confirm ends the session only when the press count equals one of
                                // the allowed lengths; otherwise it is ignored and polling goes
                                // on. If 0 is an allowed length, confirming with nothing typed
                                // ends with -7003.
                                beep();
                                if (pinLen==null) {
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    final int result = mBuffer.toByteArray().length > 0 ? 0 : -7003;
                                    listener.onInputResult(result);
                                } else {
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();

                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            final int result = mBuffer.toByteArray().length > 0 ? 0 : -7003;
                                            listener.onInputResult(result);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                            }
                        }
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];
                    @Override
                    public void run() {
                        // Cleared every tick so a code from an earlier press is not read again.
                        Arrays.fill(keyCode, (byte) 0x00);
                        ret = Ddi.ddi_pin_input_press(keyCode);

                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        // -3 means no key this tick.
                        if(ret == -3)
                            return;

                        if (ret == 0) {
                            beep();
                            //输入确认键
                            if (keyCode[0] == 0x0d) {
                                // Enter (0x0d) finishes only at an allowed length, like the
                                // confirm event above; at any other length the press is ignored.
                                for (int len: pinLen) {
                                    if (len == mBuffer.toByteArray().length) {
                                        doOnFinishGetPinPress();
                                        final int result = mBuffer.toByteArray().length > 0 ? 0 : -7003;
                                        listener.onInputResult(result);
                                        return;
                                    }
                                }
                            } else if(keyCode[0] == 0x18) {
                                //取消输入
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);

                            } else if (keyCode[0] == (byte)0xfe) {
                                // 0xfe is the clear key; the clear mode decides between one press
                                // and the whole buffer.
                                if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                    //退格
                                    mBuffer.backspace();
                                    final byte onSendKey = (byte)0x08;
                                    listener.onSendKey(onSendKey);
                                } else {
                                    //清空
                                    mBuffer.reset();
                                    final byte onSendKey = (byte)0xfe;
                                    listener.onSendKey(onSendKey);
                                }
                            } else {
                                //分别PIN按键的键值
                                mBuffer.write(keyCode[0]);
                                // Any other code is stored and echoed exactly as the firmware
                                // returned it.
                                final byte onSendKey = keyCode[0];
                                listener.onSendKey(onSendKey);
                            }

                        } else if (ret==-100) {
                            // -100 reports a hovered key to the optional hover listener without
                            // changing the buffer.
                            LogUtils.debug("Current OnHoverListener:{} keyCode:{}", onHoverListener, keyCode[0]);
                            if (onHoverListener!=null)
                                onHoverListener.onHoverKey(keyCode[0]);

                        } else if (ret==-2 || ret==1) {
                            // -2 and 1 report -7009; -5 beeps and reports -7004; any other code
                            // reports -7999. Each ends the session.
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7009);

                        } else if (ret == -5) {
                            beep();
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);

                        } else {
                            //其他失败
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7999);
                        }
                    }
                };
            }

            // The first poll runs immediately, then every 200 ms until doOnFinishGetPinPress
            // cancels the timer.
            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Any exception during setup tears the session down and reports -7999 to the listener
            // before -1 is returned.
            doOnFinishGetPinPress();
            if(listener!=null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Passes a period of 40 to SoundManager.beep for each handled press; the manager is built at
     * most once under the lock.
     */
    private void beep() {
        final int BEEP_PERIOD = 40;
        synchronized (this) {
            // A SoundManager is created only on models where DeviceProperties.hasBeeper() is true.
            // Otherwise it stays null and key presses make no sound here.
            if (mSoundManager == null && DeviceProperties.hasBeeper()) {
                mSoundManager = new SoundManager();
            }
        }
        if (mSoundManager != null) {
            mSoundManager.beep(BEEP_PERIOD);
        }
    }

    // ---- from PinPadImpl.6.java ----
    @Override
    public int inputOnlinePin(final int[] pinLen, int timeout, final byte[] panBlock,
                              final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode,
                              final OnPinPadInputListener listener) {
        // Online PIN with the PAN given as ASCII bytes, at least 13 of them. After inputPin
        // reports 0, the PIN block is built under the PIN work key of mKeyIdx (or the DUKPT key of
        // that index), native PIN input is cancelled and the block reported; failures report -7001
        // or -7999 with a new 8-byte array, and non-zero entry codes are passed on.
        try {
            if (null == panBlock || panBlock.length < 13) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        //查找密钥索引
                        MasterKeyDao dbUtils = new MasterKeyDao();
                        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
                        dbUtils.clearKeys();
                        // Without a row only DUKPT can continue, since it does not use the stored
                        // PIN-key slot.
                        if (null == keyBean && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            // PAN field: the 12 characters before the last one, read as hex into
                            // bytes 2 to 7 of an 8-byte array. Example: "1234567890123456" gives
                            // "456789012345", stored as 45 67 89 01 23 45 after two leading bytes.
                            byte[] pan = new byte[8];
                            if (panBlock != null) {
                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo), 0, pan, 2, 6);
                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            }
                            //计算pinblock
                            if (!mIsSupportNewInterface) {
                                // Older firmware computes only DES blocks; SM4 and DUKPT give -1,
                                // and AES matches no case so ret stays -1.
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;
                                    case SM4:
                                    case DUKPT:
                                        //旧版本 不支持此方式计算pinblock
                                        ret = -1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int[] len = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (mAlgMode) {
                                    // DES: 8-byte block from the 8-byte PAN field, with mIv.
                                    case DES:
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkIdx, (byte) 0, mIv, 8, pan, len, pinblockdata);
                                        break;
                                    case SM4:
                                        // SM4 works on 16 bytes: the PAN field goes into the
                                        // second half of a 16-byte array and the block is 16 bytes
                                        // long.
                                        byte[] tmp = new byte[16];
                                        pinblockdata = new byte[16];
                                        System.arraycopy(pan, 0, tmp, 8, 8);
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, tpkIdx, (byte) 0, mIv, 16, tmp, len, pinblockdata);
                                        break;
                                    // Same group split as the other DUKPT methods: index 12 means
                                    // group 1, key 2.
                                    case DUKPT:
                                        int groupIdx, keyIdx;
                                        if (mKeyIdx < 10) {
                                            //KEY 组0
                                            groupIdx = 0;
                                            keyIdx = mKeyIdx;
                                        } else {
                                            //KEY 组1
                                            groupIdx = 1;
                                            keyIdx = mKeyIdx - 10;
                                        }

                                        // AES DUKPT receives the raw ASCII panBlock; DES DUKPT
                                        // builds its own 6-byte PAN as the comment below says.
                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                                            if(dukptAESGenerateKeyTypeEnum != null){
                                                pinblockdata = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, panBlock, pinblockdata);
                                            }else{
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        }else{
                                            // DES DUKPT takes the 12 PAN digits as a bare 6-byte
                                            // array, without the two leading zero bytes of the
                                            // 8-byte field.
                                            pan = new byte[6];
                                            if (panBlock != null) {
                                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                                cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo), 0, pan, 0, 6);
                                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                                            }
                                            Ddi.ddi_dukpt_open();
                                            ret = Ddi.ddi_dukpt_get_pin((byte) (groupIdx), keyIdx, 0, pan, pinblockdata);//解出来的参数pinblockdata
                                            Ddi.ddi_dukpt_close();
                                        }
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblockdata));
                        }
                        // Native PIN input is cancelled on every outcome before the listener is
                        // told.
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        // AES on newer firmware matches no case in this overload, so ret stays -1
                        // and -7999 is reported.
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Online PIN with the card number as a string. ISO formats 0, 3 and 4 need a non-empty number,
     * else -2. On newer firmware DES, SM4 and AES all go through calculatePinBlock with the card
     * number itself; the 8-byte PAN field is still built for the older DES path and DES DUKPT.
     */
    @Override
    public int inputOnlinePin(int[] pinLen, int timeout, final String cardNumber,
                              final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode,
                              final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            if((pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 ||
                pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 ||
                pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4 ) && TextUtils.isEmpty(cardNumber)){
                LogUtils.error("CardNumber need non-null");
                return -2;
            }
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        //查找密钥索引
                        MasterKeyDao dbUtils = new MasterKeyDao();
                        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
                        dbUtils.clearKeys();
                        if (null == keyBean && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            byte[] pan = new byte[8];
                            byte[] panBlock = cardNumber == null ? new byte[0] : cardNumber.getBytes();
                            LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                            String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                            // Numbers shorter than 13 characters leave the PAN field as the eight
                            // zero bytes Java allocates.
                            if (cardNo.length() >= 13) {
                                cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo), 0, pan, 2, 6);
                            }
                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            //计算pinblock
                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;
                                    case SM4:
                                    case DUKPT:
                                        //旧版本 不支持此方式计算pinblock
                                        ret = -1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int[] len = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (mAlgMode) {
                                    case DES:
                                    case SM4:
                                    case AES :
                                        // SM4, AES and ISO format 4 use a 16-byte block; every
                                        // other case keeps 8 bytes.
                                        if(mAlgMode == AlgorithmModeEnum.SM4 || mAlgMode == AlgorithmModeEnum.AES){
                                            pinblockdata = new byte[16];
                                        }
                                        if(pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4){
                                            pinblockdata = new byte[16];
                                        }
                                        // A null card number is sent as an empty string.
                                        ret = calculatePinBlock(mAlgMode, pinAlgMode, 0,tpkIdx,cardNumber == null ? "" : cardNumber,pinblockdata);
                                        break;
                                    case DUKPT:
                                        int groupIdx, keyIdx;
                                        if (mKeyIdx < 10) {
                                            //KEY 组0
                                            groupIdx = 0;
                                            keyIdx = mKeyIdx;
                                        } else {
                                            //KEY 组1
                                            groupIdx = 1;
                                            keyIdx = mKeyIdx - 10;
                                        }

                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                                            if(dukptAESGenerateKeyTypeEnum != null){
                                                pinblockdata = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx,
                                                        pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES,
                                                        panBlock, pinblockdata);
                                            }else{
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        }else{
                                            // The 2TDEA default is written into the shared field,
                                            // so it persists for later DUKPT calls.
                                            if(dukptAESGenerateKeyTypeEnum == null){
                                                dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                            }
                                            ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx,
                                                    pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES,
                                                    pan, pinblockdata);
                                        }
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblockdata));
                        }
                        // Same reporting as the byte-array variant: native input is cancelled
                        // first, then 0 with the block, or -7001 or -7999 with a new 8-byte array.
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 利用pin密钥计算P2PE的pinblock
     */
    private int calculatePinBlock(AlgorithmModeEnum algorithmModeEnum,
                                  PinAlgorithmModeEnum pinModeEnum,
                                  int groupId,
                                  int keyIndex,
                                  String cardNumber,
                                  byte[] pinBlock){

        // Opens the pinpad device, asks GeneralDdi for a PIN block over the ASCII card number,
        // closes the device and returns the native result; -7010 if the open fails.
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}",
                algorithmModeEnum, pinModeEnum, keyIndex);

        LogUtils.debug("calculatePinBlock cardNumber:{}",
                cardNumber);

        int mode = 0;
        int ret = 0;
        int[] devhandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) {
            return -7010;
        }
        // 算法模式选择
        int algorithmMode = 0;
        // Algorithm codes: DES 0, SM4 3, AES 4; DUKPT and any other mode return -2.
        switch (algorithmModeEnum)
        {
            case DES:
                algorithmMode = 0;
                break;
            case SM4:
                algorithmMode = 3;
                break;
            case AES:
                algorithmMode = 4;
                break;
            default:
                return -2;
        }

        // pin块格式选择
        int pinFormat = 0;
        // Format codes occupy the second byte: format 1 is 0x100, 2 is 0x200, 3 is 0x300, 4 is
        // 0x400; format 0 and null give 0.
        if(pinModeEnum != null){
            switch (pinModeEnum){
                case ISO9564FMT1:
                    pinFormat = 256;
                    break;
                case ISO9564FMT2:
                    pinFormat = 512;
                    break;
                case ISO9564FMT3:
                    pinFormat = 768;
                    break;
                case ISO9564FMT4:
                    pinFormat = 1024;
                    break;
                default:
                    pinFormat = 0;
            }
        }
        //必须加上P2PE模式 0x8000 0000 +保留 +算法 +格式 + 填充方式 + 长度;
        mode = 0x80000000 | algorithmMode | pinFormat | 0;

        // With the mode built above, AES with format 4 gives 0x80000404. The card number goes as
        // ASCII bytes, and pinBlockLen starts at the buffer size chosen by the caller (8 or 16).
        byte[] cardNo = cardNumber.getBytes();
        int[] pinBlockLen = new int[1];
        pinBlockLen[0] = pinBlock.length;
        ret = GeneralDdi.ddi_pinpad_getpinblock(devhandle[0], mode, groupId, keyIndex, cardNo.length, cardNo, pinBlockLen, pinBlock);
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        mode = 0;
        Ddi.ddi_pinpad_closedevice(mode, devhandle);
        return ret;
    }

    /**
     * P2PE variant of calculatePinBlock: the same device handling, algorithm and format codes and
     * mode word, but no card number is sent.
     */
    private int calculatePinBlockP2PE(AlgorithmModeEnum algorithmModeEnum,
                                  PinAlgorithmModeEnum pinModeEnum,
                                  int groupId,
                                  int keyIndex,
                                  byte[] pinBlock){

        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}",
                algorithmModeEnum, pinModeEnum, keyIndex);

        int mode = 0;
        int ret = 0;
        int[] devhandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) {
            return -7010;
        }
        // 算法模式选择
        int algorithmMode = 0;
        switch (algorithmModeEnum)
        {
            case DES:
                algorithmMode = 0;
                break;
            case SM4:
                algorithmMode = 3;
                break;
            case AES:
                algorithmMode = 4;
                break;
            default:
                return -2;
        }

        // pin块格式选择
        int pinFormat = 0;
        if(pinModeEnum != null){
            switch (pinModeEnum){
                case ISO9564FMT1:
                    pinFormat = 256;
                    break;
                case ISO9564FMT2:
                    pinFormat = 512;
                    break;
                case ISO9564FMT3:
                    pinFormat = 768;
                    break;
                case ISO9564FMT4:
                    pinFormat = 1024;
                    break;
                default:
                    pinFormat = 0;
            }
        }
        //必须加上P2PE模式 0x8000 0000 +保留 +算法 +格式 + 填充方式 + 长度;
        mode = 0x80000000 | algorithmMode | pinFormat | 0;

        int[] pinBlockLen = new int[1];
        pinBlockLen[0] = pinBlock.length;
        try {
            // No card number is sent: length 0 and null data. The Ddi call is used only when the
            // GeneralDdi method is missing.
            try {
                ret = GeneralDdi.ddi_pinpad_getpinblock(devhandle[0], mode, groupId, keyIndex, 0,
                        null, pinBlockLen, pinBlock);
            } catch (NoSuchMethodError e) {
                ret = Ddi.ddi_pinpad_getpinblock(devhandle[0], mode, groupId, keyIndex, 0,
                        null, pinBlockLen, pinBlock);
            }
        } catch (Exception  | NoSuchMethodError  e) {
            e.printStackTrace();
        }
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        mode = 0;
        Ddi.ddi_pinpad_closedevice(mode, devhandle);
        return ret;
    }

    /**
     * Online PIN without a PAN. After a 0 result the block comes from calculatePinBlockP2PE for
     * DES, SM4 and AES, or from DukptUtils.dukptCalculatePinP2PE for DUKPT with the usual group
     * split; buffer sizes and reporting match the string-PAN variant. mIsSupportNewInterface is
     * not checked here.
     */
    @Override
    public int inputOnlinePinP2PE(int[] pinLen, int timeout, final int mKeyIdx, 
                                  final PinAlgorithmModeEnum pinAlgMode,
                                  final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        //查找密钥索引
                        MasterKeyDao dbUtils = new MasterKeyDao();
                        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
                        dbUtils.clearKeys();
                        if (null == keyBean && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            int[] len = new int[1];
                            Ddi.ddi_innerkey_open();
                            switch (mAlgMode) {
                                case DES:
                                case SM4:
                                case AES :
                                    if(mAlgMode == AlgorithmModeEnum.SM4 || mAlgMode == AlgorithmModeEnum.AES){
                                        pinblockdata = new byte[16];
                                    }
                                    if(pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4){
                                        pinblockdata = new byte[16];
                                    }
                                    ret = calculatePinBlockP2PE(mAlgMode, pinAlgMode, 0,tpkIdx,pinblockdata);
                                    break;
                                case DUKPT:
                                    int groupIdx, keyIdx;
                                    if (mKeyIdx < 10) {
                                        //KEY 组0
                                        groupIdx = 0;
                                        keyIdx = mKeyIdx;
                                    } else {
                                        //KEY 组1
                                        groupIdx = 1;
                                        keyIdx = mKeyIdx - 10;
                                    }
                                    if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                                        if(dukptAESGenerateKeyTypeEnum != null){
                                            pinblockdata = new byte[16];
                                            ret = DukptUtils.dukptCalculatePinP2PE(groupIdx, keyIdx,
                                                    pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES,
                                                    pinblockdata);
                                        }else{
                                            LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            ret = -1;
                                        }
                                    }else{
                                        if(dukptAESGenerateKeyTypeEnum == null){
                                            dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                        }
                                        ret = DukptUtils.dukptCalculatePinP2PE(groupIdx, keyIdx,
                                                pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES,
                                                pinblockdata);
                                    }
                                    break;
                            }
                            Ddi.ddi_innerkey_close();

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblockdata));
                        }
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    // ---- from PinPadImpl.7.java ----
    @Override
    public int inputOfflinePin(final int[] pinLen, int timeout, final OnPinPadInputListener listener) {
        // Offline PIN entry. External pads take pinLen[0] as minimum and the last element as
        // maximum without sorting, so the array should be ascending; their data is replaced by a
        // new 8-byte array and key echoes are dropped. Internally inputPin runs and its code is
        // passed on with a new 8-byte array; no block is computed here.
        try {
            if (listener == null
                    || pinLen == null || pinLen.length == 0
                    || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.inputOfflinePin(pinLen[0], pinLen[pinLen.length - 1], timeout, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte key) {

                    }
                });
            } else {
                int retCode = inputPin(pinLen, timeout, new OnInputPinListener() {
                    @Override
                    public void onInputResult(int retCode) {
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });
                return retCode;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * PIN entry on the external pad, which builds the PIN block itself. Needs minLen of at least
     * 4, maxLen of at most 12, a PAN of 13 or more characters and a non-DUKPT mode, else -2. The
     * protocol's own return value is returned; the result arrives through the wrapper.
     */
    @Override
    public int inputPinExternal(int mKeyIdx, int minLen, int maxLen, String pan, int timeout, OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        if (minLen < 4 || maxLen > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (pan == null || pan.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (mAlgMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        // Wrapping the listener lets isInputting see the external entry and lets cancelInput
        // report through it.
        mExOnInputPinListener = new OnPinPadInputListener() {
            // Once cancelInput has reported -7004, the pad's own answer to the cancel is not
            // reported again.
            private boolean reported;

            @Override
            public synchronized void onInputResult(int retCode, byte[] data) {
                if (reported) {
                    return;
                }
                reported = true;
                // The pad's -6 is reported as -7004, the code the rest of this class reports for a
                // cancel.
                if (retCode == -6) {
                    retCode = -7004;
                }
                // Clearing the wrapper makes isInputting report false once a result has been
                // delivered. It is cleared first, so that an entry the app starts from the
                // callback keeps its own wrapper.
                mExOnInputPinListener = null;
                listener.onInputResult(retCode, data);
            }

            @Override
            public void onSendKey(byte key) {

            }
        };
        // Same PAN field as the internal methods: the 12 characters before the last one, as 6
        // bytes at offset 2.
        System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 13, pan.length() - 1)), 0, panBlock, 2, 6);

        // mExternalPinPad is used whatever the current pad type is.
        int ret = mExternalPinPad.inputOnlinePin(mKeyIdx, mAlgMode, minLen, maxLen, panBlock, timeout, mExOnInputPinListener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;
    }

    /**
     * Reads the integer "mode" from /assets/pinpad.properties on the class path. A missing file or
     * empty value gives 0, and read errors are printed and give 0; a non-numeric value throws
     * NumberFormatException, which this catch does not cover.
     */
    private int getPinPadInterfaceMode() {
        try (InputStream is = this.getClass().getResourceAsStream("/assets/pinpad.properties")) {
            if (is == null) {
                //no properties file, default view mode
                return 0;
            }
            Properties pros = new Properties();
            pros.load(is);
            String str = pros.getProperty("mode");
            if (TextUtils.isEmpty(str)) {
                return 0;
            }
            return Integer.valueOf(str);
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Ends any PIN, component or card-entry session and can be called when none runs. It stops the
     * timer, closes PinControl on the flagged model when no layout was in use, and, when a layout
     * was in use, leaves pin mode, closes the key device and clears the flag, so the next session
     * needs a new layout call.
     */
    private void doOnFinishGetPinPress() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (DeviceProperties.isG870Model()) {
            if (!mIsHaveSetPinpadLayout) {
                if (mPinControl != null) {
                    mPinControl.exit_check();
                    mPinControl.hide_surface();
                    mPinControl.close_pincontrol();
                }
            }
        }
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            mIsHaveSetPinpadLayout = false;
        }
    }

    /**
     * Starts native PIN input with the smallest and largest allowed lengths, sorting a copy so the
     * caller's array is untouched; pushes the random mode; opens the key device when a layout is
     * in use (doOnFinishGetPinPress closes it); and starts a new buffer. On the flagged model
     * without a layout it also opens PinControl and shows the pad.
     */
    private void doOnStartGetPinPress(int[] pinLen, int timeout) {
        int[] supportPinLen = Arrays.copyOf(pinLen, pinLen.length);
        Arrays.sort(supportPinLen);
        // Example: {4, 6, 12} gives min 4 and max 12.
        int min = supportPinLen[0];
        int max = supportPinLen[Math.max(0, supportPinLen.length - 1)];

        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);

        // The last argument here is 1; the card-number session passes 0.
        int ret = Ddi.ddi_pin_input(min, max, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();

        if (DeviceProperties.isG870Model()) {
            if (!mIsHaveSetPinpadLayout) {
                mPinControl = new PinControl();
                mPinControl.open_pincontrol();
                mPinControl.set_asterisk_count(min, max);

                // A nonzero mode from the properties file wins; mViewMode's ordinal is used only
                // when the file gives 0.
                int viewMode = getPinPadInterfaceMode();
                if (viewMode == 0 && mViewMode != null) {
                    viewMode = mViewMode.ordinal();
                }
                mPinControl.set_pinmode(viewMode);
                mPinControl.show_new_pad();
            }

        }
    }

    /**
     * && binds tighter than ||: true while an internal session has both its listener and a running
     * timer, or while the external wrapper waits. After an internal session ends the timer is
     * null, so this becomes false although the listener field stays set.
     */
    @Override
    public boolean isInputting() {
        try {
            return mOnInputPinListener != null && mTimer != null || mExOnInputPinListener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean cancelInput() {

        try {
            // The session is torn down before the listener hears -7004. The listener hears it only
            // while an entry is running, and is then cleared so it is notified only once.
            boolean isPinInputting = mTimer != null;
            doOnFinishGetPinPress();
            if (mOnInputPinListener != null) {
                if (isPinInputting) {
                    mOnInputPinListener.onInputResult(-7004);
                }
                mOnInputPinListener = null;
            }

            // External pads are told to stop and the wrapper reports -7004 once; its own flag
            // swallows the pad's later answer.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                mExternalPinPad.cancelOperation();
                if (mExOnInputPinListener != null) {
                    mExOnInputPinListener.onInputResult(-7004, null);
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the whole array from the security module; -2 for null or empty, -1 for any native
     * failure.
     */
    @Override
    public int getRandomNum(byte[] random) {
        if (random == null || random.length == 0) {
            return -2;
        }
        try {
            int ret = Ddi.ddi_security_rand(random.length, random);
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Encrypts part of a track with the data work key (TDKEY) through calcByWKey, so mCipherMode
     * and mIv apply. DES encrypts the 8 bytes that end one byte before the last: len 20 encrypts
     * bytes 11 to 18 and returns all 20 bytes with those replaced. SM4 with len 17 or more
     * encrypts the 16 bytes ending before the last byte.
     */
    @Override
    public byte[] encryptTrackData(int mKeyIdx, byte[] data, int len) {
        byte[] operatData;
        byte[] dstData = null;
        boolean sm4ff = false;
        int idx = 0;
        try {
            if (mKeyIdx < 0 || data == null || data.length == 0 || data.length < len || len<=0) {
                return null;
            }
            byte[] srcData;
            switch (this.mAlgMode) {
                case DES:
                    if (data.length < 9 || len < 9 || data.length < len) {
                        return null;
                    }
                    srcData = Arrays.copyOfRange(data, 0, len);
                    idx = srcData.length - 9;
                    operatData = Arrays.copyOfRange(srcData, idx, idx + 8);
                    break;
                case SM4:
                    srcData = Arrays.copyOfRange(data, 0, len);
                    // When len is below 17, everything except the last byte is
                    // padded with 0xFF to 16 bytes. The result is 17 bytes: 16 of ciphertext
                    // followed by the original last byte. Example: len 10 gives 9 data bytes plus
                    // 7 bytes of FF.
                    if (srcData.length < 17) {
                        operatData = new byte[16];
                        Arrays.fill(operatData, (byte) 0xFF);
                        System.arraycopy(srcData, 0, operatData, 0, srcData.length - 1);
                        sm4ff = true;
                    } else {
                        idx = srcData.length - 17;
                        operatData = Arrays.copyOfRange(srcData, idx, idx + 16);
                    }
                    break;
                default:
                    return null;
            }
            dstData = this.calcByWKey(mKeyIdx, WorkKeyTypeEnum.TDKEY, operatData, operatData.length, CalcModeEnum.ENCRYPT);
            if (dstData == null)
                return null;
            // The short SM4 case returns a 17-byte array whatever the input length was.
            if (sm4ff) {
                byte[] mData = new byte[17];
                System.arraycopy(dstData, 0, mData, 0, dstData.length);
                mData[16] = srcData[srcData.length - 1];
                return mData;
            }
            // Otherwise the ciphertext replaces the plaintext in the copy at the same offset.
            System.arraycopy(dstData, 0, srcData, idx, dstData.length);
            return srcData;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * ECB-style MAC with the DES MAC key. All 8-byte blocks are XORed, the result is written as 16
     * uppercase hex characters, the first 8 are encrypted with the chosen key half, XORed with the
     * last 8 and encrypted again, and the first 8 hex characters of that are returned. The result
     * is ASCII hex text, not binary.
     */
    private byte[] ecb(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null)
            return null;
        byte[] tmp;
        //pad zero to 8*n
        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
        // Example: 20 bytes are padded to 24 and XORed as three blocks.
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        //left and right xor
        tmp = new byte[8];
        for (int i = 0; i < srcData.length / 8; i++) {
            tmp = ByteUtils.xor8(tmp, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
            if (tmp == null)
                return null;
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmp));
        //to asc
        byte[] asc = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asc));
        //encrypt left 64 bit
        tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(asc, 0, 8), 8, keyMode, CalcModeEnum.ENCRYPT);
        if (tmp == null)
            return null;
        LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
        //xor right 64bit
        byte[] xTmp = ByteUtils.xor8(tmp, Arrays.copyOfRange(asc, 8, 16));
        if (xTmp == null)
            return null;
        LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(xTmp));
        //do des encrypt
        Arrays.fill(tmp, (byte) 0);
        tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xTmp, 8, keyMode, CalcModeEnum.ENCRYPT);
        if (tmp == null)
            return null;
        LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
        //to asc
        asc = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asc));
        //get first 64bit
        tmp = Arrays.copyOfRange(asc, 0, 8);
        LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
        return tmp;
    }

    /**
     * SM4 form of ecb: 16-byte blocks and 32 hex characters split into two 16-byte halves, with
     * encryption through calcByWKey, which under SM4 uses the whole MAC key. It also returns 8
     * ASCII hex characters.
     */
    private byte[] ecbSm4(int mKeyIdx, byte[] data) {
        if (data == null)
            return null;

        //pad zero to 16*n
        byte[] srcData = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        //left and right xor
        byte[] tmp = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            tmp = ByteUtils.xor16(tmp, Arrays.copyOfRange(srcData, i * 16, i * 16 + 16));
            if (tmp == null)
                return null;
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tmp));
        //to asc
        byte[] asc = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asc));
        //encrypt left 128 bit
        tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(asc, 0, 16), 16, CalcModeEnum.ENCRYPT);
        if (tmp == null)
            return null;
        LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
        //xor right 128bit
        byte[] xTmp = ByteUtils.xor16(tmp, Arrays.copyOfRange(asc, 16, 32));
        if (xTmp == null)
            return null;
        LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(xTmp));
        //do sm4 encrypt
        Arrays.fill(tmp, (byte) 0);
        tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xTmp, 16, CalcModeEnum.ENCRYPT);
        if (tmp == null)
            return null;
        LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
        //to asc
        asc = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(asc));
        //get first 64bit
        tmp = Arrays.copyOfRange(asc, 0, 8);
        LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
        return tmp;
    }


    /**
     * CBC MAC with the DES MAC key. Internal pads first try the firmware MAC ioctl; only if that
     * does not return 0 is the chain computed here, starting from a new 8-byte array, with each
     * block XORed into the running value and encrypted with the chosen key half. External pads run
     * calcMacE99 on the padded data.
     */
    private byte[] cbc(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null)
            return null;
        byte[] tmp;
        // not external pinpad
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            byte[] res = new byte[8];
            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.CBC, mKeyIdx, WorkKeyTypeEnum.MACKEY, data, res);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", ret);
            if (ret == 0)
                return res;

            //pad zero to 8*n
            byte[] srcData = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));
            tmp = new byte[8];
            for (int i = 0; i < srcData.length / 8; i++) {
                byte[] xTmp = ByteUtils.xor8(tmp, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
                if (xTmp == null)
                    return null;
                Arrays.fill(tmp, (byte) 0);
                tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xTmp, 8, keyMode, CalcModeEnum.ENCRYPT);
            }
            if (tmp == null)
                return null;
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;
        }

        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));
        return mExternalPinPad.calcMacE99(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
    }

    /**
     * SM4 CBC chain computed here over 16-byte blocks with the whole MAC key and cut to the first
     * 8 bytes. There is no firmware attempt and no external branch.
     */
    private byte[] cbcSm4(int mKeyIdx, byte[] data) {
        if (data == null)
            return null;
        byte[] tmp;
        byte[] srcData = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        tmp = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            byte[] xTmp = ByteUtils.xor16(tmp, Arrays.copyOfRange(srcData, i * 16, i * 16 + 16));
            if (xTmp == null)
                return null;
            Arrays.fill(tmp, (byte) 0);
            tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xTmp, 16, CalcModeEnum.ENCRYPT);
        }
        if (tmp == null)
            return null;
        tmp = Arrays.copyOfRange(tmp, 0, 8);
        LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp));
        return tmp;
    }

    /**
     * XORs all 8-byte blocks and encrypts the result once with the chosen key half, returning 8
     * binary bytes.
     */
    private byte[] mac9606(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null)
            return null;
        //pad zero to 8*n
        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        //left and right xor
        byte[] tmp = new byte[8];
        for (int i = 0; i < srcData.length / 8; i++) {
            tmp = ByteUtils.xor8(tmp, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
            if (tmp == null)
                return null;
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmp));

        //64bit by des
        tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp, 8, keyMode, CalcModeEnum.ENCRYPT);
        if (tmp == null)
            return null;
        LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
        return tmp;
    }

    /**
     * SM4 form: XOR of 16-byte blocks, one encryption through calcByWKey, first 8 bytes returned.
     */
    private byte[] mac9606Sm4(int mKeyIdx, byte[] data) {
        if (data == null)
            return null;
        //pad zero to 16*n
        byte[] srcData = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
        //left and right xor
        byte[] tmp = new byte[16];
        for (int i = 0; i < srcData.length / 16; i++) {
            tmp = ByteUtils.xor16(tmp, Arrays.copyOfRange(srcData, i * 16, i * 16 + 16));
            if (tmp == null)
                return null;
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tmp));
        //128bit by sm4
        tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp, 16, CalcModeEnum.ENCRYPT);
        if (tmp == null)
            return null;
        LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
        tmp = Arrays.copyOfRange(tmp, 0, 8);
        LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));
        return tmp;
    }

    /**
     * X9.19 retail MAC. Internal pads try the firmware ioctl first. The fallback runs a CBC chain
     * with the left key half, then decrypts with the right half and encrypts with the left half
     * again. External pads use calcMacE919 on the padded data.
     */
    private byte[] x919(int mKeyIdx, byte[] data) {
        if (data == null)
            return null;
        // not external pinpad
        byte[] tmp;
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {

            byte[] res = new byte[8];
            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.X919, mKeyIdx, WorkKeyTypeEnum.MACKEY, data, res);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", ret);
            if (ret == 0) {
                return res;
            }

            //pad zero to 8*n
            byte[] srcData = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));
            tmp = new byte[8];
            for (int i = 0; i < srcData.length / 8; i++) {

                byte[] xTmp = ByteUtils.xor8(tmp, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));

                if (xTmp == null)
                    return null;
                Arrays.fill(tmp, (byte) 0);
                tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xTmp, xTmp.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                if (tmp == null)
                    return null;
            }
            // If the right-half decryption fails tmp is null, the last step is skipped and null is
            // returned.
            tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp, tmp.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
            if (tmp != null)
                tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp, tmp.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);

            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp));
            return tmp;

        }

        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(srcData));
        return mExternalPinPad.calcMacE919(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
    }

    // ---- from PinPadImpl.8.java ----
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum modeEnum, int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] inData, byte[] outData) {
        // Asks the firmware for a MAC through ioctl 9. Buffer: algorithm byte (4 CBC, 5 X919),
        // four zero bytes, 4-byte real slot of the work key, 4-byte data length, then the data, so
        // 13 plus the data length bytes are sent; 20 bytes of data send 33. Other schemes return
        // -6 before any lookup, and a missing row returns -1; callers then fall back to their own
        // chain.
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

        MasterKeyDao dbUtils = new MasterKeyDao();
        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
        dbUtils.clearKeys();
        if (keyBean == null) {
            return -1;
        }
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
        // intToBytes decides the byte order of both 4-byte fields.
        byte[] keyIdx = ByteUtils.intToBytes(realIdx);
        byte[] dataLen = ByteUtils.intToBytes(inData.length);

        System.arraycopy(keyIdx, 0, buf, i, 4);
        i += 4;
        System.arraycopy(dataLen, 0, buf, i, 4);
        i += 4;
        System.arraycopy(inData, 0, buf, i, inData.length);
        i += inData.length;
        Ddi.ddi_innerkey_open();
        // The caller's 8-byte outData receives the MAC; wlen is only logged.
        int ret = Ddi.ddi_innerkey_ioctl_for_java(9, i, buf, wlen, outData);
        Ddi.ddi_innerkey_close();
        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, wlen[0]);
        return ret;
    }

    /**
     * Null is ignored and the previous mode kept; the new mode affects every later key and crypto
     * call.
     */
    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algMode) {
        if (algMode == null) {
            return;
        }

        mAlgMode = algMode;
    }

    /**
     * Null is ignored; CBC then makes the crypto methods use mIv.
     */
    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        if (cipherMode == null) {
            return;
        }

        mCipherMode = cipherMode;
    }

    /**
     * Stores the array by reference, so later changes by the caller are seen; null is ignored.
     * Length is not checked here; some methods check or replace it themselves.
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }

        mIv = iv;
    }

    /**
     * Takes effect at the next layout or entry start, where it is pushed to the firmware.
     */
    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum keyboardMode) {
        if (keyboardMode == null) {
            return;
        }
        mKeyboardMode = keyboardMode;
    }

    /**
     * Stored and pushed to the firmware at once (CLEAR sends 0, any other mode 1); a native
     * failure is only printed.
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode) {
        if (clearMode == null) {
            return;
        }
        mClearMode = clearMode;
        try {
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(mClearMode) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Only read on the PinControl path.
     */
    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskMode) {
        if (maskMode == null) {
            return;
        }
        mMaskMode = maskMode;
    }

    /**
     * Used only when the properties file gives no view mode.
     */
    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewMode) {
        if (viewMode == null) {
            return;
        }
        mViewMode = viewMode;
    }

    /**
     * Null is ignored, keeping DES or the last value.
     */
    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum algMode) {
        if (algMode != null) {
            dukptAlgorithmModeEnum = algMode;
        }
    }

    /**
     * Null is accepted and clears the key type, which makes later AES DUKPT calls fail until it is
     * set again.
     */
    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType) {
        dukptAESGenerateKeyTypeEnum = generateKeyType;
    }

    /**
     * Loads a plaintext DUKPT key and its KSN, newer firmware only, for indexes 0 to 100 with the
     * usual group split. The checks run in order, so older firmware returns -1 before an
     * out-of-range index would get -7002.
     */
    @Override
    public int dukptKeyInject(int mKeyIdx, DukptKeyTypeEnum keyType, byte[] keyData, int keyDataLen, byte[] ksn) {
        try {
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
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            // DES DUKPT KSNs are 10 bytes, AES ones 12.
            int ksnLen = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksnLen = 12;
            }
            // short KSNs are right-aligned and left-padded with 0xFF
            byte[] formatKsn = new byte[ksnLen];
            // Longer KSNs are cut to their first ksnLen bytes; shorter ones are right-aligned
            // after 0xFF padding. Example: an 8-byte KSN in DES mode becomes FF FF followed by the
            // 8 bytes. Only the Ddi branch uses this formatted copy; the AES helpers get the raw
            // ksn.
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
                // AES DUKPT on the model that isN5SModel detects uses its own helper and returns
                // from here.
                if (isN5SModel()) {
                    LogUtils.debug("====N5S dukpt key inject====");

                    result = N5SDukptUtils.dukptKeyInject(groupIdx, keyIdx, keyType, keyData, keyDataLen, ksn, dukptAESGenerateKeyTypeEnum);
                    LogUtils.debug("dukpt key inject return:{}", result);
                    return result == 0 ? 0 : -1;
                }
                result = DukptUtils.dukptKeyInject(groupIdx, keyIdx, keyType, keyData, keyDataLen, ksn, dukptAESGenerateKeyTypeEnum);
            } else {
                Ddi.ddi_dukpt_open();
                // BDK is sent as key type 2 and every other type as 1; only keyDataLen bytes of
                // the key are passed.
                result = Ddi.ddi_dukpt_inject((byte) groupIdx, (byte) keyIdx, DukptKeyTypeEnum.BDK.equals(keyType) ? 2 : 1, Arrays.copyOfRange(keyData, 0, keyDataLen), (byte) keyDataLen, formatKsn, (byte) formatKsn.length);
                Ddi.ddi_dukpt_close();
            }

            LogUtils.debug("dukpt key inject return:{}", result);
            return result == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Loads an encrypted DUKPT key, decrypted under master key decKeyIdx or, when workKeyTypeEnum
     * is given, under that work key of the master key. The key cipher must be 16 or 24 bytes. A
     * four-tag command is built and sent through the pinpad device; the native result decides 0 or
     * -1.
     */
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

            // tag01 byte 3 holds the algorithm (AES 4, SM4 3, otherwise 0), byte 0 the mode flags
            // and byte 2 a work-key marker.
            byte[] tag01 = new byte[4];
            Arrays.fill(tag01, (byte) 0x00);
            if (mAlgMode == AlgorithmModeEnum.AES) {
                tag01[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                tag01[3] = 0x03;
            } else {
                tag01[3] = 0x00;
            }

            // Mode flags: ECB encrypt 0x00, ECB decrypt 0x80, CBC encrypt 0x40, CBC decrypt 0xC0.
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

            // Without a work key type the index goes in as given and no database lookup happens.
            int realIdx = decKeyIdx;
            if (workKeyTypeEnum != null) {
                tag01[2] = 0x01;
                MasterKeyDao dbUtils = new MasterKeyDao();
                KeyBean keyBean = dbUtils.findKey(decKeyIdx);
                dbUtils.clearKeys();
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

            // intToBytes2 decides the width and byte order of tag02.
            byte[] tag02 = ByteUtils.intToBytes2(realIdx);

            // Under CBC the IV must match the block size, 16 bytes for AES and SM4 and 8 for DES,
            // else -2. Under ECB, or with no IV, mIv is replaced by a new array of block size, and
            // that replacement remains for later calls.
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

            // The KSN is formatted to 10 bytes as in dukptKeyInject, even in AES mode.
            byte[] formatKsn = new byte[10];
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, formatKsn, 0, 10);
            } else {
                Arrays.fill(formatKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, formatKsn, 10 - ksn.length, ksn.length);
            }

            // tag 04: key type, group, index, key length, key cipher, KSN length, KSN
            byte[] tag04 = new byte[keyLen + formatKsn.length + 5];

            // Example: a 16-byte key gives tag04 of 16 + 10 + 5 = 31 bytes.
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

            // Mode 0x0F: bits 0 to 3 set.
            mode = (1 | (1 << 1) | (1 << 2) | (1 << 3));

            // TLV command: tag (1 byte), 0x00, length (1 byte), value
            byte[] data = new byte[512];
            // Each tag is written as tag byte, 0x00 and a one-byte length, which holds because the
            // longest value, tag04, is at most 24 + 10 + 5 = 39 bytes.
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
            // Step 1 of the command; the 128-byte response is not read, only the return code.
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

    /**
     * Advances the KSN counter by one. Negative or above-100 indexes and older firmware return
     * silently. AES mode goes to a helper with the undivided index and the current key type.
     */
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

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (isN5SModel()) {
                    N5SDukptUtils.dukptKsnIncrease(mKeyIdx);
                    return;
                }

                DukptUtils.dukptKsnIncrease(mKeyIdx, dukptAESGenerateKeyTypeEnum);
                return;
            }

            // DES mode: group split, then the counter of that key is raised by 1.
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            Ddi.ddi_dukpt_open();
            Ddi.ddi_dukpt_add_ksncnt(groupIdx, keyIdx, (byte) 1);
            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current KSN. AES mode goes to the helpers with the undivided index; DES mode reads
     * up to 24 bytes and returns exactly the length the firmware reported.
     */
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

    /**
     * Shortcut for ECB with no IV.
     */
    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        return dukptEncrypt(mKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    /**
     * DUKPT data encryption. AES mode goes to a helper and needs the key type; DES mode zero-pads
     * to 8-byte multiples, so dataLen 10 returns 16 bytes. desMode ECB sends 0 and anything else
     * 1; REQUEST key mode sends 0, RESPONSE 1.
     */
    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {
        try {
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
            byte[] srcData = new byte[((dataLen + 7) / 8) * 8];
            System.arraycopy(data, 0, srcData, 0, dataLen);

            int result;
            Ddi.ddi_dukpt_open();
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

    /**
     * Always delegates to DukptUtils, whatever the DUKPT algorithm mode; any nonzero result gives
     * -1.
     */
    @Override
    public int dukptDeleteKey(boolean isDeleteAllKey, int mKeyIdx) {
        try {
            LogUtils.debug("dukptDeleteKey isDeleteAllKey:{} mKeyIdx:{}", isDeleteAllKey, mKeyIdx);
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

    // ---- from PinPadImpl.9.java ----
    @Override
    public byte[] accountEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {
        // Account-data encryption with a DUKPT key, newer firmware only. Mode bits: RESPONSE adds
        // 0x10 and CBC adds 1, while REQUEST and ECB add nothing, so RESPONSE with CBC gives 0x11.
        // Data is zero-padded to 8-byte multiples before the native call, and iv is passed through
        // as given.
        try {
            if (mKeyIdx < 0 || mKeyIdx > 100
                    || null == data || data.length == 0 || data.length < dataLen
                    || keyMode == null || desMode == null) {
                return null;
            }

            if (!mIsSupportNewInterface) {
                return null;
            }

            final byte ECB_MODE = 0;
            final byte CBC_MODE = 1;
            final byte DUKPT_REQUESTMODE = 0;
            final byte DUKPT_RESPONSEMODE = 0x10;
            int mode = 0x00;

            if (DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                mode |= DUKPT_REQUESTMODE;
            } else {
                mode |= DUKPT_RESPONSEMODE;
            }

            if (DesAlgorithmModeEnum.ECB.equals(desMode)) {
                mode |= ECB_MODE;
            } else {
                mode |= CBC_MODE;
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
            byte[] cipher = new byte[dataLen];
            byte[] srcData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, srcData, 0, dataLen);

            Ddi.ddi_dukpt_open();
            int result = Ddi.ddi_innerkey_account_encrypt(mode, groupIdx, keyIdx, srcData, srcData.length, iv, cipher);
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

    /**
     * Online PIN with a 6-byte transaction ISN. External pads return an 8-byte value that is
     * encrypted here with the internal PIN work key; internally the block comes from one pinpad
     * device command after confirmation.
     */
    @Override
    public int inputOnlinePinEps(final int[] pinLen, int timeout, byte[] transactionISN, final int mKeyIdx, final OnPinPadInputListener listener) {
        try {
            if (null == transactionISN || transactionISN.length != 6 ||
                    pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length-1], timeout, transactionISN, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        if (retCode == 0 && data != null && data.length == 8) {
                            // The type is set to INTERNAL only around this call so desByWKey takes
                            // the internal path, then set back.
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                            byte[] pinBlock = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, data, data.length, CalcModeEnum.ENCRYPT);
                            mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;
                            if (pinBlock != null) {
                                listener.onInputResult(0, pinBlock);
                            } else {
                                listener.onInputResult(-1, new byte[8]);
                            }
                        } else {
                            listener.onInputResult(retCode, new byte[8]);
                        }
                    }

                    @Override
                    public void onSendKey(byte keyCode) {

                    }
                });
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        // A missing row ends with -7999 unless DUKPT mode is active.
                        MasterKeyDao dbUtils = new MasterKeyDao();
                        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
                        dbUtils.clearKeys();
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        int	tpkIdx = 0;
                        if (keyBean != null) {
                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", tpkIdx);
                        }

                        // This path needs newer firmware; otherwise -7999 after cancelling input.
                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        int mode = 0;
                        int[] devhandle = new int[10];

                        int ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                        if (ret != 0) {
                            int result = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        // Command 0x0B, step 1. Tags use one tag byte and a two-byte length: 01
                        // with value 1, 02 with 00 and the low byte of the PIN-key slot, 03 with
                        // the cipher flag, 04 with mIv only under CBC, 05 with the ISN.
                        mode = 0x0B;
                        byte[] data = new byte[1024/2];
                        int count = 0;
                        data[count++] = (byte) 0x01;
                        data[count++] = (byte) 0x00;
                        data[count++] = (byte) 0x01;
                        data[count++] = (byte) (0x01);
                        data[count++] = (byte) (0x02);
                        data[count++] = (byte) 0x00;
                        data[count++] = (byte) (0x02);
                        data[count++] = (byte) 0x00;
                        data[count++] = (byte) (tpkIdx);
                        data[count++] = (byte) 0x03;
                        data[count++] = (byte) 0x00;
                        data[count++] = (byte) 0x01;
                        data[count++] = (byte)(mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
                        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
                            data[count++] = (byte) 0x04;
                            byte kekLen[] = ByteUtils.short2ByteArrayHigh((short)mIv.length);
                            data[count++] = kekLen[0];
                            data[count++] = kekLen[1];
                            System.arraycopy(mIv, 0, data, count, mIv.length);
                            count += mIv.length;
                        }
                        data[count++] = (byte) 0x05;
                        data[count++] = (byte) 0x00;
                        data[count++] = (byte) 0x06;
                        System.arraycopy(transactionISN, 0, data, count, 6);
                        count += 6;
                        LogUtils.debug("kekLen:{}", count);

                        int step = 0x01;
                        byte[] tmpResult = new byte[128];
                        int[] len = new int[1];
                        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, step, count, data, len, tmpResult);
                        // On failure the device is closed and input cancelled before -7999 is
                        // reported.
                        if (ret != 0) {
                            Ddi.ddi_pinpad_closedevice(0x00, devhandle);
                            int result = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        // The device is closed and input cancelled after a successful command;
                        // the failure path above does both as well.
                        mode = 0x00;
                        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
                        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);

                        byte[] pinblock = new byte[8];
                        // The 8-byte PIN block is read from response bytes 3 to 10.
                        System.arraycopy(tmpResult, 3, pinblock, 0, 8);
                        listener.onInputResult(0, pinblock);
                        return;
                    }

                    Ddi.ddi_pin_input_cancel();
                    listener.onInputResult(retCode, new byte[8]);
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * False when no protocol object exists; otherwise true only if getDeviceInfo returns 0.
     */
    @Override
    public boolean isExistExtPinPad() {
        if (this.mExternalPinPad == null) {
            return false;
        }
        int result = mExternalPinPad.getDeviceInfo();
        return result == 0;
    }

    /**
     * Forwards to the external pad and returns its code.
     */
    @Override
    public int externalPinPadDisp(int line, int starColumn, boolean isOpenLight, byte[] content) {
        int result = mExternalPinPad.displayOnPinPad(line, starColumn, isOpenLight, content);
        return result;
    }

    /**
     * Forwards to the external pad.
     */
    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.getSerialNumber();
    }

    /**
     * Signature capture runs on the external pad; only null arguments are checked here.
     */
    @Override
    public int elecSignature(String signCode, int timeout, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if (signCode == null || listener == null) {
            return -2;
        }
        int result = mExternalPinPad.startSignature(signCode, timeout, listener);
        return result;
    }

    /**
     * First step of a three-call EPS sequence: after a 0 result it opens the pinpad device and
     * hands the handle array to the listener instead of a PIN block. The device stays open and
     * native PIN input stays active until EpsClosePinpad, with EpsCalPinBlock in between.
     */
    @Override
    public int EpsInputOnlinePin(final int[] pinLen, int timeout, final int mKeyIdx, final OnEpsPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        MasterKeyDao dbUtils = new MasterKeyDao();
                        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
                        dbUtils.clearKeys();
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        int	tpkIdx = 0;
                        if (keyBean != null) {
                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", tpkIdx);
                        }

                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        int mode = 0;
                        int[] devhandle = new int[10];

                        int ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                        if (ret != 0) {
                            int result = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        // The open handle goes to the listener; nothing closes it here.
                        listener.onInputResult(0, devhandle);
                        return;
                    }

                    Ddi.ddi_pin_input_cancel();
                    listener.onInputResult(retCode, new int[10]);
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Second EPS step: sends the same command as inputOnlinePinEps over the handle from
     * EpsInputOnlinePin and returns the 8 bytes at response offset 3. A missing master row or a
     * failed command cancels PIN input and returns null but leaves the device open. transactionISN
     * must hold at least 6 bytes.
     */
    @Override
    public byte[] EpsCalPinBlock(int mKeyIdx, int[] handlerId, byte[] transactionISN) {
        if (handlerId == null) {
            return null;
        }
        MasterKeyDao dbUtils = new MasterKeyDao();
        KeyBean keyBean = dbUtils.findKey(mKeyIdx);
        dbUtils.clearKeys();
        if (keyBean == null ) {
            LogUtils.error("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();
            return null;
        }

        int	tpkIdx = 0;
        if (keyBean != null) {
            tpkIdx = keyBean.getTpkRealIndex();
            LogUtils.debug("tpkIdx {}", tpkIdx);
        }

        int mode = 0;
        int step = 0;
        int[] devhandle = handlerId;

        mode = 0x0B;
        byte[] data = new byte[1024/2];
        int count = 0;
        data[count++] = (byte) 0x01;
        data[count++] = (byte) 0x00;
        data[count++] = (byte) 0x01;
        data[count++] = (byte) (0x01);
        data[count++] = (byte) (0x02);
        data[count++] = (byte) 0x00;
        data[count++] = (byte) (0x02);
        data[count++] = (byte) 0x00;
        data[count++] = (byte) (tpkIdx);
        data[count++] = (byte) 0x03;
        data[count++] = (byte) 0x00;
        data[count++] = (byte) 0x01;
        data[count++] = (byte)(mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
            data[count++] = (byte) 0x04;
            byte kekLen[] = ByteUtils.short2ByteArrayHigh((short)mIv.length);
            data[count++] = kekLen[0];
            data[count++] = kekLen[1];
            System.arraycopy(mIv, 0, data, count, mIv.length);
            count += mIv.length;
        }
        data[count++] = (byte) 0x05;
        data[count++] = (byte) 0x00;
        data[count++] = (byte) 0x06;
        System.arraycopy(transactionISN, 0, data, count, 6);
        count += 6;
        LogUtils.debug("kekLen:{}", count);

        step = 0x01;
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, step, count, data, len, tmpResult);
        if (ret != 0) {
            int result = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
            return null;
        }

        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

        byte[] pinblock = new byte[8];
        System.arraycopy(tmpResult, 3, pinblock, 0, 8);
        return pinblock;
    }

    /**
     * Last EPS step: closes the device and cancels PIN input, ignoring both results; -1 only for a
     * null handle.
     */
    @Override
    public int EpsClosePinpad(int[] handlerId) {
        int mode = 0;
        int[] devhandle = handlerId;
        if (devhandle == null) {
            return -1;
        }
        int ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        int result = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
        return 0;
    }

    // ---- from PinPadImpl.10.java ----
    private int inputKeyComponentSecure(final int[] pinLen, int timeout, final OnInputPinListener listener) {
        // PIN-style session used for the manager password and key components. It works like
        // inputPin but has no 12-press limit and no hover handling; it sorts the caller's array,
        // stores the listener and polls every 200 ms.
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            Arrays.sort(pinLen);
            if (null == listener) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;
            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();
            TimerTask timerTask;
            /* 如果是虚拟密码键盘的情况就不能调ddi接口了，应该通过PINControl获取事件 */
            if (DeviceProperties.isG870Model() && !mIsHaveSetPinpadLayout) {
                // PinControl path on the flagged model without a layout; digits are stored as '*',
                // so only the count is kept.
                timerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[BUFF_LENGTH];

                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc > 0) {
                            if ((evt_id[0] == 4) || (evt_id[0] == 5)) {
                                beep();
                                if (evt_id[0] == 4)
                                {
                                    mBuffer.write((byte) '*');
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }
                                    listener.onSendKey((byte) '*');
                                } else // 清空PIN或者退格
                                {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        // '\b' and (byte) -2 are the same bytes the Ddi path
                                        // reports: 0x08 and 0xfe.
                                        listener.onSendKey((byte) '\b');
                                    } else {
                                        mBuffer.reset();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        listener.onSendKey((byte) -2);
                                    }
                                }
                            } else if (evt_id[0] == 1)
                            {
                                beep();
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else if ((evt_id[0] == 2) || (evt_id[0] == 3)) {
                                beep();
                                if (pinLen != null) {
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0
                                                    ? 0 : -7003);
                                            return;
                                        }
                                    }

                                } else {
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(mBuffer.toByteArray().length > 0
                                            ? 0 : -7003);
                                }
                            } else if (evt_id[0] == 6) {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                            } else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                            }
                        }
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        // -3 means no key; every other code is handled below.
                        if (ret != -3) {
                            if (ret == 0) {
                                beep();
                                // ENTER_KEY and CANCEL_KEY hold 13 and 24, the same codes inputPin
                                // compares as 0x0d and 0x18.
                                if (keyCode[0] == ENTER_KEY) {
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }
                                    }

                                } else if (keyCode[0] == CANCEL_KEY) {
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                } else if (keyCode[0] == (byte) -2) {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        listener.onSendKey((byte) 0x08);
                                    } else {
                                        mBuffer.reset();
                                        listener.onSendKey((byte) -2);
                                    }
                                } else {
                                    mBuffer.write(keyCode[0]);
                                    listener.onSendKey(keyCode[0]);
                                }
                            } else if (ret == -2 || ret == 1) {
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                            } else if (ret == -5) {
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else {
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                            }
                        }
                    }
                };
            }

            // Polling starts at once and repeats every 200 ms until doOnFinishGetPinPress cancels
            // it.
            mTimer.schedule(timerTask, 0, 200);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 设置PinPad安全键盘布局和随机数
     */
    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadLayout) {
        // Secure key-entry layout: the same 60-int rectangle order as setPinpadLayout, sent
        // through SecureKeyEntryUtil with type 2. ACCESSIBILITY sets the random mode through Ddi
        // directly, other modes through SecureKeyEntryUtil. Returns 10 bytes from the utility and
        // sets the layout flag.
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (null == pinpadLayout) {
                return null;
            }

            int[] layout = new int[60];
            int i = 0;
            layout[i++] = pinpadLayout.getKey1().left;
            layout[i++] = pinpadLayout.getKey1().top;
            layout[i++] = pinpadLayout.getKey1().right;
            layout[i++] = pinpadLayout.getKey1().bottom;
            layout[i++] = pinpadLayout.getKey2().left;
            layout[i++] = pinpadLayout.getKey2().top;
            layout[i++] = pinpadLayout.getKey2().right;
            layout[i++] = pinpadLayout.getKey2().bottom;
            layout[i++] = pinpadLayout.getKey3().left;
            layout[i++] = pinpadLayout.getKey3().top;
            layout[i++] = pinpadLayout.getKey3().right;
            layout[i++] = pinpadLayout.getKey3().bottom;
            layout[i++] = pinpadLayout.getKeyCancel().left;
            layout[i++] = pinpadLayout.getKeyCancel().top;
            layout[i++] = pinpadLayout.getKeyCancel().right;
            layout[i++] = pinpadLayout.getKeyCancel().bottom;
            layout[i++] = pinpadLayout.getKey4().left;
            layout[i++] = pinpadLayout.getKey4().top;
            layout[i++] = pinpadLayout.getKey4().right;
            layout[i++] = pinpadLayout.getKey4().bottom;
            layout[i++] = pinpadLayout.getKey5().left;
            layout[i++] = pinpadLayout.getKey5().top;
            layout[i++] = pinpadLayout.getKey5().right;
            layout[i++] = pinpadLayout.getKey5().bottom;
            layout[i++] = pinpadLayout.getKey6().left;
            layout[i++] = pinpadLayout.getKey6().top;
            layout[i++] = pinpadLayout.getKey6().right;
            layout[i++] = pinpadLayout.getKey6().bottom;
            layout[i++] = pinpadLayout.getKeyClear().left;
            layout[i++] = pinpadLayout.getKeyClear().top;
            layout[i++] = pinpadLayout.getKeyClear().right;
            layout[i++] = pinpadLayout.getKeyClear().bottom;
            layout[i++] = pinpadLayout.getKey7().left;
            layout[i++] = pinpadLayout.getKey7().top;
            layout[i++] = pinpadLayout.getKey7().right;
            layout[i++] = pinpadLayout.getKey7().bottom;
            layout[i++] = pinpadLayout.getKey8().left;
            layout[i++] = pinpadLayout.getKey8().top;
            layout[i++] = pinpadLayout.getKey8().right;
            layout[i++] = pinpadLayout.getKey8().bottom;
            layout[i++] = pinpadLayout.getKey9().left;
            layout[i++] = pinpadLayout.getKey9().top;
            layout[i++] = pinpadLayout.getKey9().right;
            layout[i++] = pinpadLayout.getKey9().bottom;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = pinpadLayout.getKey10().left;
            layout[i++] = pinpadLayout.getKey10().top;
            layout[i++] = pinpadLayout.getKey10().right;
            layout[i++] = pinpadLayout.getKey10().bottom;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = -1;
            layout[i++] = pinpadLayout.getKeyConfirm().left;
            layout[i++] = pinpadLayout.getKeyConfirm().top;
            layout[i++] = pinpadLayout.getKeyConfirm().right;
            layout[i++] = pinpadLayout.getKeyConfirm().bottom;
            int result = SecureKeyEntryUtil.setPinpadLayout(2,
                    layout);
            if (result != 0) {
                return null;
            }
            try {
                if (null != mKeyboardMode) {
                    switch (mKeyboardMode) {
                        case ACCESSIBILITY:
                            Ddi.ddi_pin_set_random_mode(2);
                            break;
                        case FIXED: // 是否固定
                            SecureKeyEntryUtil.setRandomMode(1);
                            break;
                        default: // 表示随机处理
                            SecureKeyEntryUtil.setRandomMode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            byte[] random = new byte[10];
            result = SecureKeyEntryUtil.getPinpadLayoutRandom(random);
            if (result != 0) {
                return null;
            }
            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 初始化PinPad安全键盘
     */
    @Override
    public int initPinPadSecureKeyEntry(boolean isCheckPassword, int keyIndex, SecureEntryKeyTypeEnum keyTypeEnum,
                                        KeyComponentNumEnum keyComponentNumEnum, SecureKeyEntryLenEnum secureKeyEntryLenEnum) {
        // Prepares secure key entry for master index keyIndex. The component count is 3 for
        // COMPONENT_3 and 2 otherwise. The press count and index are stored for
        // inputSecureKeyComponent and writeSecureEntryKey, so this must run first.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        if (keyIndex < 0 || keyIndex >= KeyUtils.maxKeyIndex) {
            return -2;
        }

        if (null == keyComponentNumEnum || null == secureKeyEntryLenEnum) {
            return -2;
        }

        int keyComponentNum = (keyComponentNumEnum == KeyComponentNumEnum.COMPONENT_3) ? 3 : 2;

        // 分量录入长度为密钥字节长度的两倍
        if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
            // Press counts: DES 16 (8-byte key), 24-byte DES or AES 48, every other length 32
            // (16-byte key).
            mKeyComponentLen = 16;
        } else if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24
                || secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
            mKeyComponentLen = 48;
        } else {
            mKeyComponentLen = 32;
        }
        mKeyIndex = keyIndex;

        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(isCheckPassword, keyIndex, keyTypeEnum, keyComponentNum);
    }

    /**
     * 设置PinPad安全键盘密钥录入模式
     */
    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode) {
        // Rejects external pads and null; otherwise returns SecureKeyEntryUtil's result.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        if (null == secureKeyEntryMode) {
            return -2;
        }
        return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(secureKeyEntryMode);
    }

    /**
     * 录入PinPad安全键盘管理密码
     */
    @Override
    public int inputSecureManagerPwd(int timeout, final ManagerPwdInputMode managerPwdInputMode,
                                     final OnPinpadSecureManagerPwdListener listener) {
        // Manager password entry of exactly 8 key presses. On 0 the password is processed, native
        // input cancelled and the result reported; on any other code secure entry is exited as
        // well.
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (null == managerPwdInputMode || null == listener || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            final int[] supperLen = {8};
            return inputKeyComponentSecure(supperLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputPasswordResult(ret);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputPasswordResult(retCode);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 录入PinPad安全键盘一节密钥
     */
    @Override
    public int inputSecureKeyComponent(int timeout, final KeyComponentInputMode keyComponentInputMode,
                                       final OnPinpadSecureKeyComponentEntryListener listener) {
        // Enters one key component of mKeyComponentLen presses. Mode A sends 1, B sends 2,
        // anything else 3; success means a non-null KCV. A failed session exits secure entry.
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (null == keyComponentInputMode || null == listener || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            final int[] supperLen = {mKeyComponentLen};
            return inputKeyComponentSecure(supperLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        int inputMode = 1;
                        if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A) {
                            inputMode = 1;
                        } else if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B) {
                            inputMode = 2;
                        } else {
                            inputMode = 3;
                        }
                        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(inputMode);
                        if (kcv != null) {
                            ret = 0;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputKeyComponentResult(ret, kcv);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputKeyComponentResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 写入PinPad安全键盘密钥到系统
     */
    @Override
    public byte[] writeSecureEntryKey() {
        // Completes the secure entry (processKeyComponent with 0) and, when a KCV comes back,
        // records mKeyIndex with the real slot from getRealIndex(0, key byte length, mKeyIndex);
        // 32 presses give length 16. Returns the KCV, or null.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }
        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(0);
        if (kcv != null) {
            int mKeyRealIdx = KeyUtils.getRealIndex(0, mKeyComponentLen / 2, mKeyIndex);
            MasterKeyDao dbUtils = new MasterKeyDao();
            dbUtils.saveKey(new KeyBean(mKeyIndex, mKeyRealIdx, 0));
            dbUtils.clearKeys();
        }
        return kcv;
    }

    /**
     * 退出PinPad安全键盘模式
     */
    @Override
    public int exitPinPadSecureKeyEntryMode() {
        // Returns SecureKeyEntryUtil's result unchanged.
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    /**
     * Injects a TR-31 work key under master mKeyIdx; a positive result is the number of response
     * bytes (up to 16) to return, anything else gives null.
     */
    @Override
    public byte[] injectTR31WK(int mKeyIdx, byte[] tr31Data) {
        LogUtils.debug("injectTR31WK");
        LogUtils.debug("mKeyIdx:{} tr31Data len:{}", mKeyIdx, tr31Data == null ? 0 : tr31Data.length);
        byte[] data = new byte[16];
        int result = SecureKeyEntryUtil.injectTR31WK(mKeyIdx, tr31Data, data);
        LogUtils.debug("injectTR31WK result:{}", result);
        if (result > 0) {
            return Arrays.copyOf(data, result);
        }
        return null;
    }

    /**
     * Loads a DUKPT key from a TR-31 block under the TTK index. dukptKeyIndex must stay below 20
     * and below maxKeyIndex. Tags: 01 TTK index, 02 group (0 below 10, else 1), 03 index within
     * the group, 04 block with a two-byte length; sent as command 0x13 step 1 with no response
     * buffer.
     */
    @Override
    public int dukptKeyInjectWithTR31(int ttkIndex, int dukptKeyIndex, byte[] tr31Block) {
        if (null == tr31Block || tr31Block.length <= 0 || ttkIndex < 0 || dukptKeyIndex < 0) {
            return -2;
        }
        if (dukptKeyIndex >= KeyUtils.maxKeyIndex || dukptKeyIndex >= 20) {
            return -7002;
        }
        try {
            final int MODE = 0;
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            // ddi_pinpad_deal_cmd 入参，格式 tag long v
            byte[] data = new byte[512];
            int count = 0;
            data[count++] = 0x01;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) ttkIndex; // TTKIndex
            data[count++] = 0x02;
            data[count++] = 0;
            data[count++] = 1;
            if (dukptKeyIndex < 10) { // Bank number
                data[count++] = (byte) 0x00;
            } else {
                data[count++] = (byte) 0x01;
            }
            data[count++] = 0x03;
            data[count++] = 0;
            data[count++] = 1;
            // 获取dukpt索引(0 ~ 9)
            if (dukptKeyIndex < 10) {
                data[count++] = (byte) dukptKeyIndex;
            } else {
                data[count++] = (byte) (dukptKeyIndex - 10);
            }
            /** TR31数据 */
            int keyDataLen = tr31Block.length;
            data[count++] = 0x04;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            System.arraycopy(tr31Block, 0, data, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("injectIpekWithTR31 Len:{}", count);
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x13, 0x01, count, data, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            // The device is closed before the command result is checked.
            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            if (result != 0) {
                return -1;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    // ---- from PinPadImpl.11.java ----
    /*
     * pinPad implement
     *
     */
    @Override
    public byte[] calHmac(int index, byte[] data){
        // HMAC with the key at index. A missing row is rebuilt from the hardware check without
        // looking at the firmware flag. Tags: 1 key index, 2 fixed 0, 3 data with a two-byte
        // length, sent as command 0x15 step 1. The result is the response after its first 3 bytes,
        // so outLen 35 returns 32 bytes.
        if(data == null || data.length<=0 || index < 0 || index > KeyUtils.maxKeyIndex)
        {
            return null;
        }
        try {
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean = dbUtils.findKey(index);
            if(keyBean == null){
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check((byte) 0, index);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    dbUtils.clearKeys();
                    return null;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", index);
                    keyBean = new KeyBean(index, index, 0);
                    dbUtils.saveKey(keyBean);
                }
            }
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }
            //calHmac
            byte[] tmpData = new byte[512];
            // The 512-byte buffer leaves 501 bytes for data after the 11 header bytes; longer data
            // throws and the catch returns null.
            int len = 0;
            tmpData[len++] = 1;
            tmpData[len++] = 0;
            tmpData[len++] = 1;
            tmpData[len++] = (byte)index;

            tmpData[len++] = 2;
            tmpData[len++] = 0;
            tmpData[len++] = 1;
            tmpData[len++] = 0;

            //input data
            int dataLen = data.length;
            tmpData[len++] = 3;
            byte[] dataLenTmp = ByteUtils.short2ByteArrayHigh((short) dataLen);
            tmpData[len++] = dataLenTmp[0];
            tmpData[len++] = dataLenTmp[1];
            System.arraycopy(data, 0, tmpData, len, dataLen);
            len += dataLen;
            LogUtils.debug("HMAC Len:{} data:{}", len, ByteUtils.byteArray2HexString(Arrays.copyOf(tmpData, len)));

            byte[] tmpResult = new byte[256];
            int[] outLen = new int[1];
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x15, 1,
                    len, tmpData, outLen, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            if (ret != 0) {
                LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                Ddi.ddi_pinpad_closedevice(0, devHandle);
                return null;
            }
            LogUtils.debug("HAMC tmpResult {}",ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("HAMC len {}",outLen[0]);
            // A response of 3 bytes or fewer carries no HMAC and gives null.
            if(outLen[0] <= 3) {
                Ddi.ddi_pinpad_closedevice(0, devHandle);
                return null;
            }
            byte[] resultData = new byte[outLen[0] - 3];
            System.arraycopy(tmpResult,3,resultData,0,outLen[0]-3);
            ret = Ddi.ddi_pinpad_closedevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            return resultData;

        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads a work key through a pinpad command instead of the innerkey calls. Checks and row
     * recovery match writeWKey; the slot is mKeyIdx * 4 plus the type offset, saved in the row
     * only on success.
     */
    @Override
    public int writeAesWkey(int mKeyIdx, WorkKeyTypeEnum workKeyType, byte[] pWonxKey, int len) {
        int result = -1;

        try {
            //check params
            if (pWonxKey == null || pWonxKey.length <= 0 || mKeyIdx < 0) {
                result = -2;
                return result;
            }
            //check length
            if (len < 8 || len % 8 > 0 || len > pWonxKey.length) {
                result = -7008;
                return result;
            }

            if(mKeyIdx >= KeyUtils.maxKeyIndex){
                result = -7002;
                return result;
            }
            LogUtils.debug("writeWKey keyData {},keyType {}",ByteUtils.byteArray2HexStringWithSpace(pWonxKey),workKeyType);
            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean =dbUtils.findKey(mKeyIdx);
            if(keyBean == null){
                if (!mIsSupportNewInterface) {
                    result = -7001; //key none or unsupported
                    dbUtils.clearKeys();
                    return result;
                }
                else {
                    Ddi.ddi_innerkey_open();
                    int ddiret = Ddi.ddi_innerkey_ioctl_key_check((byte) 0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (ddiret != 0) {
                        dbUtils.clearKeys();
                        result = -7001; //key none or unsupported
                        return result;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        dbUtils.saveKey(keyBean);
                    }
                }
            }

            //获取实际密钥索引
            Ddi.ddi_innerkey_open();
            int realIndex = mKeyIdx * 4;
            if(workKeyType == WorkKeyTypeEnum.MACKEY){
                realIndex += 0;
                keyBean.setTakRealIndex(realIndex);
                LogUtils.debug("wKey is tak,idx {}",realIndex);

            }else if(workKeyType == WorkKeyTypeEnum.PINKEY){
                realIndex += 1;
                keyBean.setTpkRealIndex(realIndex);
                LogUtils.debug("wKey is tpk,idx {}",realIndex);

            }else if(workKeyType == WorkKeyTypeEnum.TDKEY){
                realIndex += 2;
                keyBean.setTdkRealIndex(realIndex);
                LogUtils.debug("wKey is tdk,idx {}",realIndex);
            }else{
                realIndex += 3;
                keyBean.setTekRealIndex(realIndex);
                LogUtils.debug("wKey is tek,idx {}",realIndex);
            }
            Ddi.ddi_innerkey_close();


            // Tags: 1 master real slot, 2 fixed 0, 5 cipher flag, 6 work slot, 7 fixed 0, 8 key
            // with a two-byte length, 9 IV (CBC only, 8 bytes), 10 a 16-byte check-value field;
            // sent as command 0x15 step 2.
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.clearKeys();
                result = -1;
                return result;
            }
            byte[] tmpData = new byte[512];

            //master key index
            int len2 = 0;
            tmpData[len2++] = 1;
            tmpData[len2++] = 0;
            tmpData[len2++] = 1;
            tmpData[len2++] = (byte) keyBean.getmKeyRealIndex();

            tmpData[len2++] = 2;
            tmpData[len2++] = 0;
            tmpData[len2++] = 1;
            tmpData[len2++] = 0;

            //cipher mode: 1 = CBC, 0 = ECB
            tmpData[len2++] = 5;
            tmpData[len2++] = 0;
            tmpData[len2++] = 1;
            if(mCipherMode == CipherModeEnum.CBC){
                tmpData[len2++] = 1;
            }else{
                tmpData[len2++] = 0;
            }

            //work key index
            tmpData[len2++] = 6;
            tmpData[len2++] = 0;
            tmpData[len2++] = 1;
            tmpData[len2++] = (byte) realIndex;

            tmpData[len2++] = 7;
            tmpData[len2++] = 0;
            tmpData[len2++] = 1;
            tmpData[len2++] = 0;

            //wKey
            tmpData[len2++] = 8;
            byte[] wKeyLen = ByteUtils.short2ByteArrayHigh((short) len);
            tmpData[len2++] = wKeyLen[0];
            tmpData[len2++] = wKeyLen[1];
            System.arraycopy(pWonxKey, 0, tmpData, len2, len);
            len2 += len;

            //iv
            if(mCipherMode == CipherModeEnum.CBC){
                // A missing or short IV is replaced by a new 8-byte array that stays in mIv; of a
                // longer IV only the first 8 bytes are sent.
                if(mIv ==null || mIv.length < 8) {
                    mIv = new byte[8];
                    Arrays.fill(mIv,(byte)0);
                }
                tmpData[len2++] = 9;
                tmpData[len2++] = 0;
                tmpData[len2++] = 8;
                System.arraycopy(mIv, 0, tmpData, len2, 8);
                len2 += 8;
            }

            //kcv
            byte[] pedkcv = new byte[16];
            Arrays.fill(pedkcv,(byte)0);
            tmpData[len2++] = 10;
            tmpData[len2++] = 0;
            tmpData[len2++] = (byte) pedkcv.length;
            System.arraycopy(pedkcv, 0, tmpData, len2, pedkcv.length);
            len2 += pedkcv.length;

            LogUtils.debug("wk Len:{} data:{}", len2, ByteUtils.byteArray2HexString(Arrays.copyOf(tmpData, len2)));

            byte[] pTmpResult = new byte[256];
            int[] ptmpResultLen = new int[1];

            //注入wk
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x15, 2,
                    len2, tmpData, ptmpResultLen, pTmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}",ByteUtils.byteArray2HexString(pTmpResult));


            if (ret == 0) {
                dbUtils.saveKey(keyBean);
                dbUtils.clearKeys();
                ret = Ddi.ddi_pinpad_closedevice(0, devHandle);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                return 0;
            } else {
                dbUtils.clearKeys();
                Ddi.ddi_pinpad_closedevice(0, devHandle);
                return -1;
            }



        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    // 存储RSA公钥
    @Override
    public String usInjectRsaPK(byte[] modulePkIn) {
        // Stores an RSA public key through pinpad command 0x1e step 1: type byte 1, two-byte
        // length, key bytes. The response is parsed as TLV and the values of tags 0x02 and 0x03
        // are joined with character 28, the ASCII file separator. Null on empty input or failure.
        if (modulePkIn == null || modulePkIn.length == 0) {
            LogUtils.error("pk data is null");
            return  null;
        }

        LogUtils.debug("usInjectRsaPK pk.length:{}", modulePkIn.length);

        int[] devhandle = new int[10];
        int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, devhandle[0]);

        if (ret != 0) {
            LogUtils.debug("pinpad open device fail");
            return  null;
        }

        int cmd_inject_rsakey = 0x1e;
        int cmd_pk_type_general = 1;
        byte[] data = new byte[modulePkIn.length + 3];
        int len = 0;
        byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) modulePkIn.length);
        data[len++] = (byte) cmd_pk_type_general;
        data[len++] = dataLen[0];
        data[len++] = dataLen[1];
        System.arraycopy(modulePkIn,0,data,len,modulePkIn.length);
        len += modulePkIn.length;
        LogUtils.debug("DataLen:{} data:{}",len,ByteUtils.byteArray2HexString(data));

        byte[] resp = new byte[512];
        int[] respLen = new int[1];
        int step = 1;//inject
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0],cmd_inject_rsakey,step,len,data,respLen,resp);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{} outLen:{}", ret, respLen[0]);

        Ddi.ddi_pinpad_closedevice(0, devhandle);

        if (ret == 0) {
            byte[] outData = Arrays.copyOfRange(resp, 0, respLen[0]);
            LogUtils.debug("outData:{}",  ByteUtils.byteArray2HexString(outData));
            Map<Byte, String> map = KeyUtils.parseDealCmdTlvData(outData);
            return map.get((byte) 0x02) + (char) 28 + map.get((byte) 0x03);
        }
        return null;
    }

    //存储dukpt密钥
    @Override
    public int usInjectCipherKey(int mKeyIdx, DukptKeyTypeEnum dukptKeyType, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyType, byte[] ksn, byte[] key){
        // Loads a DUKPT key through command 0x1e step 2. Index at most 19 with the usual group
        // split. Tags: 0x10 group, 0x11 index, 0x12 key type value, 0x13 IPEK 1 or else 2, 0x14
        // KSN with a one-byte length, 0x15 key with a two-byte length. Returns 0, -1, -2, or -7999
        // if the device does not open.
        int result = -1;
        int[] devhandle = new int[10];
        byte[] resp = null;
        if (mKeyIdx > 19 || dukptKeyType == null || dukptAESGenerateKeyType == null || ksn == null || key == null ){
            LogUtils.error("Parameters error");
            return -2;
        }

        int groupIdx = 0;
        int keyIdx = 0;
        if(mKeyIdx < 10){
            groupIdx = 0;
            keyIdx = mKeyIdx;
        }else{
            groupIdx = 1;
            keyIdx = mKeyIdx - 10;
        }

        int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{} devhandle:{}", ret, devhandle[0]);

        if (ret != 0) {
            LogUtils.debug("pinpad open device fail");
            return -7999;
        }

        int cmd_inject_aes_key = 0x1e;
        // 22 header bytes plus key and KSN must fit in key length + 64, so the KSN may be up to 42
        // bytes.
        byte[] data = new byte[key.length + 64];
        int len = 0;
        data[len++] = 0x10;
        data[len++] = 0x00;
        data[len++] = 0x01;
        data[len++] = (byte)groupIdx;
        data[len++] = 0x11;
        data[len++] = 0x00;
        data[len++] = 0x01;
        data[len++] = (byte)keyIdx;
        data[len++] = 0x12;
        data[len++] = 0x00;
        data[len++] = 0x01;
        data[len++] = (byte)dukptAESGenerateKeyType.getValue();
        data[len++] = 0x13;
        data[len++] = 0x00;
        data[len++] = 0x01;
        data[len++] = (byte)(dukptKeyType==DukptKeyTypeEnum.IPEK ? 0x01 : 0x02);
        data[len++] = 0x14;
        data[len++] = 0x00;
        data[len++] = (byte)ksn.length;
        System.arraycopy(ksn,0,data,len,ksn.length);
        len += ksn.length;
        data[len++] = 0x15;
        byte[] lens = ByteUtils.short2ByteArrayHigh((short) key.length);
        data[len++] = lens[0];
        data[len++] = lens[1];
        System.arraycopy(key,0,data,len,key.length);
        len += key.length;

        LogUtils.debug("DataLen:{} data:{}",len,ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, len)));

        resp = new byte[128];
        int[] outlen = new int[1];
        int step = 2; //write
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0],cmd_inject_aes_key,step,len,data,outlen,resp);
        LogUtils.debug("deal cmd ret:{} outLen:{}", ret, outlen[0]);

        Ddi.ddi_pinpad_closedevice(0, devhandle);
        if (ret != 0) {
            result = -1;
        }else{
            result = 0;
        }
        return result;
    }

    /**
     * Whole-key AES with a work key in one native call, without chunking. Data is zero-padded to
     * 16-byte multiples; a missing row gives null; a missing or short IV is replaced by a new
     * 16-byte array kept in mIv. The cipher mode reaches the firmware as mCipherMode.ordinal(), so
     * the enum's declaration order matters. External pads get null.
     */
    private byte[] aesByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data,int dataLen, CalcModeEnum calcMode){

        if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
            return null;
        }

        byte[] aesResult = null;
        try{
            LogUtils.debug("data {}",ByteUtils.byteArray2HexString(data));
            if(data == null || data.length == 0)
                return null;
            if(dataLen > data.length)
                return null;
            byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, fixData, 0, dataLen);

            MasterKeyDao dbUtils = new MasterKeyDao();
            KeyBean keyBean =dbUtils.findKey(mKeyIdx);
            dbUtils.clearKeys();
            if(keyBean == null)
                return null;
            int realIndex = 0;
            if(wKeyType == WorkKeyTypeEnum.MACKEY){
                realIndex = keyBean.getTakRealIndex();
            }else if(wKeyType == WorkKeyTypeEnum.TDKEY){
                realIndex = keyBean.getTdkRealIndex();
            }else if(wKeyType == WorkKeyTypeEnum.PINKEY){
                realIndex = keyBean.getTpkRealIndex();
            }else{
                realIndex = keyBean.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}",realIndex);
            int ret = -1;
            aesResult = new byte[fixData.length];
            if(mIv ==null || mIv.length < 16) {
                mIv = new byte[16];
                Arrays.fill(mIv,(byte)0);
            }
            Ddi.ddi_innerkey_open();
            LogUtils.debug("fixData {}",ByteUtils.byteArray2HexString(fixData));
            if(calcMode == CalcModeEnum.ENCRYPT){
                ret = Ddi.ddi_innerkey_aes_encrypt(1, realIndex, (byte)mCipherMode.ordinal(),
                         mIv, fixData, fixData.length, aesResult);
            }else{
                ret = Ddi.ddi_innerkey_aes_decrypt(1, realIndex, 0, (byte)mCipherMode.ordinal(),
                        mIv, fixData, fixData.length, aesResult);
            }
            Ddi.ddi_innerkey_close();
            if(ret != 0)
                return null;
            LogUtils.debug("aesResult {}",ByteUtils.byteArray2HexString(aesResult));
            return aesResult;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like doOnStartGetPinPress without PinControl, passing 0 instead of 1 as the last
     * ddi_pin_input argument.
     */
    private void doOnStartGetInputCardNoPress(int[] pinLen, int timeout) {
        int lenCount = pinLen.length;
        int[] sortPinlens = java.util.Arrays.copyOf(pinLen, lenCount);
        Arrays.sort(sortPinlens);
        int min = sortPinlens[0];
        int max = sortPinlens[Math.max(0, sortPinlens.length - 1)];
        LogUtils.debug("doOnStartGetInputCardNoPress min {}", min);
        LogUtils.debug("doOnStartGetInputCardNoPress max {}", max);

        int ret = Ddi.ddi_pin_input(min, max, timeout, 0);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    case ACCESSIBILITY:
                        Ddi.ddi_pin_set_random_mode(2);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
            }
        }catch (NoSuchMethodError | UnsatisfiedLinkError e){
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }

        if(mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Card-data entry polled every 100 ms. Allowed lengths: 13 to 19 for a card number, exactly 4
     * for an expiry date, 3 or 4 for a CVV. Returns -2 without a listener, -1 while a session runs
     * or on an exception, else 0.
     */
    private int inputCardNumber(final int timeout, final OnInputPinListener listener) {
        // -1 already inputting or exception
        // -2 parameter error
        try {
            LogUtils.debug("call inputCardNumber, timeout:{}", timeout);

            int[] pinLen = new int[] { 13, 14, 15, 16, 17, 18, 19 };
            if (this.manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
                pinLen = new int[] { 4 };
            } else if (this.manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV) {
                pinLen = new int[] { 3, 4 };
            }

            final int[] fpinLen = pinLen;
            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // A running session is left untouched.
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;
            doOnStartGetInputCardNoPress(fpinLen, timeout);

            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                int ret;
                byte[] keyCode = new byte[2];

                @Override
                public void run() {
                    Arrays.fill(keyCode, (byte) 0);

                    ret = Ddi.ddi_pin_input_press(keyCode);
                    LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                    if (ret == -3) {
                        // no key pressed
                    } else if (ret == 0) {
                        beep();

                        if (keyCode[0] == 0x0D) { //enter return
                            boolean isValidLen = false;
                            for (int supportLen : fpinLen) {
                                if (supportLen == mBuffer.toByteArray().length) {
                                    isValidLen = true;
                                    break;
                                }
                            }

                            // enter is ignored until the input has a supported length
                            if (isValidLen) {
                                // This branch does not end the session; the public wrappers call
                                // doOnFinishGetPinPress from their callback.
                                listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                            }


                        } else if (keyCode[0] == 0x18) { // cancel
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                        } else if (keyCode[0] == (byte) 0xfe) { //clear
                            if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                mBuffer.backspace();
                                listener.onSendKey((byte) 0x08);
                            } else {
                                mBuffer.reset();
                                listener.onSendKey((byte) 0xfe);
                            }
                        } else { // normal input
                            mBuffer.write(keyCode[0]);
                            listener.onSendKey(keyCode[0]);
                        }
                    } else if (ret == -2 || ret == 1) {
                        doOnFinishGetPinPress();
                        listener.onInputResult(-7009);
                    } else if (ret == -5) {
                        beep();
                        doOnFinishGetPinPress();
                        listener.onInputResult(-7004);
                    } else {
                        doOnFinishGetPinPress();
                        listener.onInputResult(-7999);
                    }
                }
            };
            // Polls every 100 ms, twice as often as the PIN sessions.
            mTimer.schedule(task, 0, 100);

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    // ---- from PinPadImpl.12.java ----
    @Override
    public int setManualEntryTypeMode(P2PEManualEntryTypeEnum manualEntryTypeEnum){
        // Must be set before setManualInputCardNoLayout and the card-entry calls, which read it;
        // null gives -1.
        if(manualEntryTypeEnum == null){
            return -1;
        }
        this.manualEntryTypeEnum = manualEntryTypeEnum;
        return 0;
    }

    /**
     * Manual card-number entry in P2PE mode. Needs an internal pad, P2PE mode with a
     * configuration, and a layout set for this session, else -2. After confirmation it reads the
     * result from the firmware, cancels input and ends the session, then reports a CardInfoEntity
     * or -1.
     */
    @Override
    public int inputCardNumber(int timeout, final OnPinPadCardNumberInputListener listener) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL || !P2PEUtils.isP2PEMode()
                    || P2PEUtils.getP2peConfiguration() == null || listener == null || timeout < 0 || !mIsHaveSetPinpadLayout) {
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputCardNumber(timeout, new OnInputPinListener(){

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("inputCardNumber onInputResult retCode:{}", retCode);
                    if(retCode == 0){
                         CardInfoEntity cardInfoEntity = new CardInfoEntity();

                            byte[] len = new byte[128];
                            byte[] data = new byte[128];
                            // The session ends right after this read, whatever it returned.
                            int ret = Ddi.ddi_sys_input_card_read(len, data);
                            LogUtils.debug("inputCardNumber ddi_sys_input_card_read retCode:{}", ret);
                            Ddi.ddi_pin_input_cancel();
                            doOnFinishGetPinPress();
                            // -40: card data has to go through P2PE processing
                            if (ret == -40) {
                                LogUtils.debug("inputCardNumber return P2PE");
                                if (P2PEUtils.isP2PEMode()) {
                                    LogUtils.debug("inputCardNumber P2PE Process");
                                    P2PECardEntryModeEnum entryModeEnum = P2PECardEntryModeEnum.MODE_MANUAL;
                                    cardInfoEntity = P2PEUtils.processP2PEGetCardData(entryModeEnum, null);
                                    if (cardInfoEntity != null) {
                                        cardInfoEntity.setInCardBin(false);
                                        cardInfoEntity.setICC(false);
                                        cardInfoEntity.setCardExistslot(null);
                                        listener.onInputResult(0, cardInfoEntity);
                                        return;
                                    } else
                                    {
                                        LogUtils.debug("================P2PE process failed=================");
                                    }
                                } else {
                                    LogUtils.debug("================Do not support P2PE=================");
                                }

                                listener.onInputResult(-1, null);
                                    return;

                            } else if (ret == -41 ||
                                    ret == -16) {
                                // -41: card in card bin, -16: app in SRED white list

                                LogUtils.debug("inputCardNumber in CARDBIN or APP_WHITELIST");
                                // len[0] is the card-number length in data.
                                byte[] cardno = new byte[len[0]];
                                System.arraycopy(data, 0, cardno, 0, len[0]);
                                LogUtils.debug("inputCardNumber cardno len:{}", cardno.length);
                                cardInfoEntity.setCardNo(ByteUtils.asciiByteArray2String(cardno));
                                if (ret == -41) {
                                    cardInfoEntity.setInCardBin(true);
                                } else if (ret == -16) {
                                    cardInfoEntity.setAppInSredWhiteList(true);
                                }
                                listener.onInputResult(0, cardInfoEntity);
                                return;
                            }
                            listener.onInputResult(-1, null);
                    }else{
                        listener.onInputResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Same flow as inputCardNumber, but reports a ManualInputInfoEntity, takes expiry date and CVV
     * through manualEntryTypeEnum, and reads into a 256-byte buffer.
     */
    @Override
    public int manualInput(int timeout, final OnPinPadManualInputListener listener) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL || !P2PEUtils.isP2PEMode()
                    || P2PEUtils.getP2peConfiguration() == null || listener == null || timeout < 0 || !mIsHaveSetPinpadLayout) {
                LogUtils.debug("inputCardNumber Param_In_Invalid");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputCardNumber(timeout, new OnInputPinListener(){

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("manualInput onInputResult retCode:{}", retCode);
                    if(retCode == 0){
                        ManualInputInfoEntity inputInfoEntity = new ManualInputInfoEntity();

                        byte[] len = new byte[128];
                        byte[] data = new byte[256];
                        int ret = Ddi.ddi_sys_input_card_read(len, data);
                        LogUtils.debug("manualInput ddi_sys_input_card_read retCode:{}", ret);
                        Ddi.ddi_pin_input_cancel();
                        doOnFinishGetPinPress();
                        if (ret == -40) {
                            LogUtils.debug("manualInput return P2PE");
                            if (P2PEUtils.isP2PEMode()) {
                                LogUtils.debug("manualInput P2PE Process");
                                // The P2PE helper receives the entry type so it can return the
                                // matching field.
                                inputInfoEntity =  P2PEUtils.processP2PEGetCardData(manualEntryTypeEnum);
                                if (inputInfoEntity != null) {
                                    listener.onInputResult(0, inputInfoEntity);
                                    return;
                                } else {
                                    LogUtils.debug("================P2PE process failed=================");
                                }
                            } else {
                                LogUtils.debug("================Do not support P2PE=================");
                            }

                            listener.onInputResult(-1, null);
                            return;

                        } else if (ret == -41 ||
                                ret == -16) {

                            LogUtils.debug("inputCardNumber in CARDBIN or APP_WHITELIST");
                            byte[] cardno = new byte[len[0]];
                            System.arraycopy(data, 0, cardno, 0, len[0]);
                            LogUtils.debug("inputCardNumber cardno len:{}", cardno.length);
                            inputInfoEntity.setCardNo(ByteUtils.asciiByteArray2String(cardno));
                            if (ret == -41) {
                                inputInfoEntity.setInCardBin(true);
                            } else if (ret == -16) {
                                inputInfoEntity.setAppInSredWhiteList(true);
                            }
                            listener.onInputResult(0, inputInfoEntity);
                            return;
                        }
                        listener.onInputResult(-1, null);
                    }else{
                        listener.onInputResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Null unless P2PE mode is on and the entity has encryption rules; otherwise whatever
     * P2PEUtils returns.
     */
    @Override
    public byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity encryptionEntity) {
        byte[] cipher = null;
        if (encryptionEntity == null ||encryptionEntity.getDataEncryptionRules() == null) {
            return null;
        }
        if (!P2PEUtils.isP2PEMode()) {
            LogUtils.debug("================Do not support P2PE=================");
            return null;
        }
        cipher = P2PEUtils.sredGetCustomizedCipherText(encryptionEntity);
        return cipher;
   }

    /**
     * DUKPT decryption, newer firmware only, always through DukptUtils with the undivided index
     * and the given key type; dukptAlgorithmModeEnum is not consulted.
     */
    @Override
    public byte[] dukptDecrypt(int mKeyIdx,DesAlgorithmModeEnum desMode, DukptKeyModeEnum keyMode , DukptAESGenerateKeyTypeEnum keyTypeEnum, byte[] data, int dataLen, byte[] iv) {
        byte[] decryptdata = null;
        try {
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, keyMode, keyTypeEnum);
            if(mKeyIdx < 0 || mKeyIdx > 100 || data == null || data.length == 0  || data.length < dataLen || keyMode == null || keyTypeEnum == null){
                return decryptdata;
            }
            if (!mIsSupportNewInterface) {
                return decryptdata;
            }


            decryptdata = DukptUtils.dukptDecrypt(mKeyIdx, desMode, keyMode, data, dataLen, iv, keyTypeEnum);
            return decryptdata;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Loads the given RSA key data into slot keyIdx.
     */
    @Override
    public int rsaLoadKey(int keyIdx, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        LogUtils.debug("rsaLoadKey---keyIdx:{} keyTypeEnum:{} keyLenEnum:{}", keyIdx, keyTypeEnum, keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_LOAD_BY_DATA, keyTypeEnum, keyLenEnum, keyData);
    }

    /**
     * Asks the device to generate a key pair in slot keyIdx; no key data or key type is sent.
     */
    @Override
    public int rsaGenerateKeyPair(int keyIdx, RSAKeyLenEnum keyLenEnum) {
        LogUtils.debug("rsaGenerateKeyPair---keyIdx:{} keyLenEnum:{}", keyIdx, keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_AUTO_GENERATE, null, keyLenEnum, null);
    }

    /**
     * Builds the RSA mode word: key type value, length bits (1024 gives 4, 2048 gives 0, 4096
     * gives 8), and 0x80000000 when generating. Example: generating a 4096-bit pair gives
     * 0x80000008. Slot 0 to 9; loading needs both type and data; -4 if the device does not open.
     */
    private int rsaLoadKey(int keyIdx, RSAKeyLoadModeEnum loadModeEnum, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        try {
            LogUtils.debug("rsaLoadKey---keyIdx:{} loadModeEnum:{} keyTypeEnum:{} keyLenEnum:{}", keyIdx, loadModeEnum, keyTypeEnum, keyLenEnum);
            if (keyIdx < 0 || keyIdx > 9 || loadModeEnum == null || keyLenEnum == null) {
                LogUtils.error("rsaLoadKey keyIdx/loadMode/keyLenEnum invalid");
                return -2;
            }

            int mode = 0;

            // 密钥类型
            if (keyTypeEnum != null) {
                mode |= keyTypeEnum.getValue();
            }

            // 密钥长度
            if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_1024) {
                mode |= 4;
            } else  if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_2048) {
                mode |= 0;
            } else if (keyLenEnum == RSAKeyLenEnum.RSA_LEN_4096) {
                mode |= 8;
            }

            // 灌密钥还是生成密钥对
            if (loadModeEnum == RSAKeyLoadModeEnum.RSA_LOAD_BY_DATA) {  // 灌密钥
                if (keyTypeEnum == null || keyData == null) {
                    LogUtils.error("rsaLoadKey keyTypeEnum/keyData invalid");
                    return -2;
                }
                mode |= 0;
            } else {    // 生成密钥对
                mode |= 0x80000000;
            }

            LogUtils.debug("rsaLoadKey mode:{}", mode);

            int[] devHandle = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            if (ret != 0) {
                return -4;
            }

            // Data length is 0 when generating, so only the mode word tells the two cases apart.
            ret = GeneralDdi.ddi_pinpad_create_loadrsadata(devHandle[0], mode, 0,
                    keyIdx, keyData == null ? 0 : keyData.length, keyData);
            LogUtils.debug("ddi_pinpad_loadrsadata ret:{}", ret);
            Ddi.ddi_pinpad_closedevice(0, devHandle);

            if (ret != 0) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaLoadKey error", e);
        }

        return -1;
    }

    /**
     * Reads the public key of slot 0 to 9 into a 4096-byte buffer and returns the reported length;
     * null on failure or zero length.
     */
    @Override
    public byte[] rsaGetPublicKey(int keyIdx) {
        try {
            LogUtils.debug("rsaGetPublicKey---keyIdx:{} ", keyIdx);
            if (keyIdx < 0 || keyIdx > 9) {
                LogUtils.error("rsaGetPublicKey keyIdx invalid");
                return null;
            }
            int mode = 0;
            int[] devHandle = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            if (ret != 0) {
                return null;
            }

            byte[] outData = new byte[4096];
            int[] outLen = new int[1];
            ret = Ddi.ddi_pinpad_getrsadata(devHandle[0], mode, 0,
                    keyIdx, outLen, outData);
            LogUtils.debug("ddi_pinpad_getrsadata ret:{} outLen:{}", ret, outLen[0]);
            Ddi.ddi_pinpad_closedevice(0, devHandle);

            if (ret != 0 || outLen[0] <= 0) {
                return null;
            } else {
                return Arrays.copyOfRange(outData, 0, outLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaGetPublicKey error", e);
        }

        return null;
    }

    /**
     * RSA with slot 0 to 9. The mode starts at the key type value, adds 4 for public-key
     * encryption or private-key decryption, and 8 for no padding. Output is cut to the reported
     * length.
     */
    @Override
    public byte[] rsaCalcData(int keyIdx, RSAKeyTypeEnum keyTypeEnum, CalcModeEnum calcModeEnum, boolean isNoPadding, byte[] data) {
        try {
            LogUtils.debug("rsaCalcData---keyIdx:{} keyTypeEnum:{} calcModeEnum:{} isNoPadding:{}",
                    keyIdx, keyTypeEnum, calcModeEnum, isNoPadding);

            if (keyIdx < 0 || keyIdx > 9 || keyTypeEnum == null || calcModeEnum == null || data == null) {
                LogUtils.error("rsaCalcData keyIdx/data/keyTypeEnum invalid");
                return null;
            }

            int mode = keyTypeEnum.getValue();
            if (keyTypeEnum == RSAKeyTypeEnum.RSA_PUBLIC) {
                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                    mode |= 4;
                }
            } else {
                if (calcModeEnum == CalcModeEnum.DECRYPT) {
                    mode |= 4;
                }
            }
            if (isNoPadding) {
                mode |= 8;
            }

            LogUtils.debug("rsaCalcData mode:{}", mode);

            int[] devHandle = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            if (ret != 0) {
                return null;
            }

            byte[] outData = new byte[4096];
            int[] outLen = new int[1];
            ret = Ddi.ddi_pinpad_rsacaldata(devHandle[0], mode, 0, keyIdx, data.length, data, outLen, outData);
            LogUtils.debug("ddi_pinpad_rsacaldata ret:{} outLen:{}", ret, outLen[0]);
            Ddi.ddi_pinpad_closedevice(0, devHandle);

            if (ret != 0 || outLen[0] <= 0) {
                return null;
            } else {
                return Arrays.copyOfRange(outData, 0, outLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("rsaCalcData error", e);
        }

        return null;
    }

    /**
     * Online PIN where the caller names the key group and index directly, with no database lookup.
     * After a 0 result the block is computed under mAlgMode and reported as in inputOnlinePin.
     */
    public int PccInputOnlinePin(final int[] pinLen, int timeout, final String cardNumber, final int groupId, final int keyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || keyIdx <0 || pinAlgMode == null || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                if (TextUtils.isEmpty(cardNumber)) {
                    LogUtils.error("CardNumber need non-null");
                    return -2;
                }
            }
            return inputPin(pinLen, timeout, new OnInputPinListener(){

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if(retCode == 0){
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        byte[] panBlock = cardNumber.getBytes();
                        LogUtils.debug("panBlock len {}", panBlock.length);
                        int[] len = new int[1];
                        Ddi.ddi_innerkey_open();
                        switch (mAlgMode){
                            // SM4 and AES fall through into the DES case after switching to a
                            // 16-byte buffer; ISO format 4 also uses 16.
                            case SM4:
                            case AES:
                                pinblockdata = new byte[16];
                            case DES:
                                if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                    pinblockdata = new byte[16];
                                }
                                ret = calculatePinBlock(mAlgMode, pinAlgMode, groupId, keyIdx, cardNumber, pinblockdata);
                                break;
                            case DUKPT:
                                if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                    pinblockdata = new byte[16];
                                    if (dukptAESGenerateKeyTypeEnum != null) {
                                        ret = DukptUtils.dukptCalculatePin(groupId, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, panBlock, pinblockdata);
                                    } else {
                                        LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                        ret = -1;
                                    }
                                } else {
                                    pinblockdata = new byte[8];
                                    if (dukptAESGenerateKeyTypeEnum == null) {
                                        dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                    }
                                    ret = DukptUtils.dukptCalculatePin(groupId, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES, panBlock, pinblockdata);
                                }
                                break;
                            default:
                                break;
                        }
                        Ddi.ddi_innerkey_close();
                        LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                        LogUtils.debug("pinblock len {}", pinblockdata.length);
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        if (ret == 0){
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads the system type property, falling back to the product model, and compares it with the
     * model string below ignoring case.
     */
    private boolean isN5SModel() {
        String model = Utils.getProperty("ro.product.model", "");
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);
        if("N5s".equalsIgnoreCase(xgdmodel)){
            LogUtils.debug("======N5S======");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads a KBPK into slot 0 to 9 through command 31 step 1. keyData.length and keyDataLen must
     * both be 8 to 32. Tags: 01 algorithm (AES 3, otherwise 1), 02 fixed 4, 03 slot, 04 key with a
     * one-byte length. -7010 if the device does not open.
     */
    @Override
    public int injectKBPK(int kbpkIndex, byte[] keyData, int keyDataLen) {
        if (keyData!= null && keyData.length >= 8 && keyData.length <= 32 && keyDataLen <= 32 && keyDataLen >= 8) {
            if (kbpkIndex < 0 || kbpkIndex > 9 ) {
                return -2;
            }
            try {
                final int MODE = 0;
                int[] devHandle = new int[10];
                int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

                if (ret != 0) {
                    return -7010;
                }
                byte[] data = new byte[512];
                int count = 0;
                data[count++] = 0x01;
                data[count++] = 0x00;
                data[count++] = 0x01;
                if (mAlgMode == AlgorithmModeEnum.AES) {
                    data[count++] = 0x03;
                } else {
                    data[count++] = 0x01;
                }
                data[count++] = 0x02;
                data[count++] = 0x00;
                data[count++] = 0x01;
                data[count++] = 0x04;
                data[count++] = 0x03;
                data[count++] = 0x00;
                data[count++] = 0x01;
                data[count++] = (byte)kbpkIndex;
                data[count++] = 0x04;
                data[count++] = 0x00;
                data[count++] = (byte) (keyDataLen & 0xff);
                System.arraycopy(keyData, 0, data, count, keyDataLen);
                count += keyDataLen;
                LogUtils.debug("injectKBPK Len:{}", count);
                int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 1,
                        count, data, new int[0], new byte[0]);
                    LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
                ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

                // The device is closed whatever the command returned; any nonzero result gives -1.
                return result != 0 ? -1 : 0;
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return  -2;
        }
    }

    // ---- from PinPadImpl.13.java ----
    /**
     * 下载TR-31密钥块，先查询密钥用途，再按用途计算实际索引
     * @param kbpkIndex kbpk主密钥索引
     * @param keyIndex 下载密钥索引
     * <p>
     * @param tr31KeyBlock 要下载的TR-31格式密钥块[必填]
     * @param kcv 下载密钥校验值[必填]
     * @return  0 下载正确
     *         -1 失败
     *         -2 参数非法
     *         -7010 打开设备失败
     */
    @Override
    public int injectTr31Key(int kbpkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv) {
        // kcv must be 3 bytes or at least 4. Under DES and AES the block's key usage is queried
        // first (command 31 step 3, tag 0x20) and read from response tag 0x21; under SM4 and DUKPT
        // the query is skipped and keyUsage stays 0, as it does for a response shorter than 4
        // bytes.
        if (tr31KeyBlock == null || tr31KeyBlock.length <= 0 || kbpkIndex < 0 || keyIndex < 0) {
            return -2;
        }

        if (kcv==null || (kcv.length<4 && kcv.length !=3)) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        int result;
        byte keyUsage = 0;
        boolean keyStoreDb = false;
        try {
            int MODE = 0;
            int[] devHandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] len = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] data = new byte[512];
            int count=0;
            int keyDataLen=tr31KeyBlock.length;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)keyDataLen);
            //查询秘钥用途
            if(mAlgMode==AlgorithmModeEnum.DES || mAlgMode==AlgorithmModeEnum.AES) {
                //1、TR-31密钥块 TAG 0x20 LEN
                data[count++] = (byte) 0x20;
                data[count++] = blockLen[0];
                data[count++] = blockLen[1];
                System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
                count += keyDataLen;

                LogUtils.debug("Query key usage Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

                result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 3, count, data, len, tmpResult);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage ret:{}", result);
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
                LogUtils.debug("ddi_pinpad_deal_cmd Query key usage len[0]:{}", len[0]);
                if(result != 0) {
                    LogUtils.debug("Query key usage failed");
                    Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                    return -1;
                }
                else if(len[0] >= 4) {

                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = KeyUtils.parseDealCmdTlvData(outData);
                    String tmpKeyUsage = tlvData.get((byte) 0x21);
                    if (tmpKeyUsage != null && tmpKeyUsage.length() > 0) {
                        LogUtils.debug("ddi_pinpad_deal_cmd tmpKeyUsage:{}", tmpKeyUsage);
                        byte[] bKeyUsage = ByteUtils.hexString2ByteArray(tmpKeyUsage);
                        keyUsage = bKeyUsage[0];
                        LogUtils.debug("ddi_pinpad_deal_cmd keyUsage:{}", keyUsage);
                    }else{
                        LogUtils.debug("Query key usage failed");
                        Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                        return -1;
                    }
                }

            }
            // Inject command 31 step 2: tags 0x10 KBPK slot, 0x11 key type (DUKPT group under
            // DUKPT, else 0), 0x12 target slot, 0x13 block.
            data = new byte[512];
            count = 0;
            //1、KBPK主密钥索引 TAG 0x10 TLEN=1
            data[count++] = 0x10;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) kbpkIndex;
            //2、密钥类型 TAG 0x11 TLEN=1
            data[count++] = 0x11;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex< 10) {
                    data[count++] = 0x00;
                }
                else {
                    data[count++] = 0x01;
                }
            }
            else {
                data[count++] = 0x00;
            }
            MasterKeyDao dbUtils=new MasterKeyDao();
            KeyBean keyBean=dbUtils.findKey(keyIndex);
            if(keyBean==null)
                keyBean=new KeyBean(keyIndex, keyIndex, 0);
            //3、密钥索引 TAG 0x12 TLEN=1
            data[count++] = 0x12;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex<10) {
                    data[count++] = (byte)keyIndex;
                }
                else {
                    data[count++] = (byte)(keyIndex-10);
                }
            }
            else {
                //按密钥用途计算实际索引，并记录到数据库
                int realIdx=keyIndex*4;
                // Slot by usage: 0 uses keyIndex as master index and slot; 3 gives keyIndex * 4 +
                // 2, 14 gives + 1, 5 to 13 give + 0, matching the work-key slots of writeWKey.
                // Example: keyIndex 2 with usage 14 goes to slot 9. Other usages use keyIndex and
                // are not recorded.
                if(keyUsage==0)//tmk
                {
                    keyStoreDb=true;
                    realIdx=keyIndex;
                    keyBean.setmKeyIndex(realIdx);
                    keyBean.setmKeyRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tmk,idx {}", realIdx);
                }
                else if(keyUsage==3)//tdk
                {
                    keyStoreDb=true;
                    realIdx+=2;
                    keyBean.setTdkRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tdk,idx {}", realIdx);
                }
                else if(keyUsage==14)//tpk
                {
                    keyStoreDb=true;
                    realIdx+=1;
                    keyBean.setTpkRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tpk,idx {}", realIdx);
                }
                else if(keyUsage>=5 && keyUsage<=13) //tak
                {
                    keyStoreDb=true;
                    realIdx+=0;
                    keyBean.setTakRealIndex(realIdx);
                    LogUtils.debug("KeyUsage is tak,idx {}", realIdx);
                }
                else
                {
                    realIdx=keyIndex;
                }
                data[count++] = (byte)realIdx;
            }
            //4、密钥数据 TAG 0x13 LEN
            data[count++] = (byte) 0x13;
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("injectTr31Key Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 2, count, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            if(result == 0) {
                // The KCV from response tag 0x14 is copied into the caller's array, as many bytes
                // as both arrays hold.
                if (len[0] >= 6) {
                    byte[] outData = Arrays.copyOfRange(tmpResult, 0, len[0]);
                    LogUtils.debug("outData:{}", ByteUtils.byteArray2HexString(outData));
                    Map<Byte, String> tlvData = KeyUtils.parseDealCmdTlvData(outData);
                    String sKcv = tlvData.get((byte) 0x14);
                    if (sKcv != null) {
                        byte[] bKcv = ByteUtils.hexString2ByteArray(sKcv);
                        int kcvLen = kcv.length > bKcv.length ? bKcv.length : kcv.length;
                        System.arraycopy(bKcv, 0, kcv, 0, kcvLen);
                        LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
                    }
                }
                if(keyStoreDb)
                    dbUtils.saveKey(keyBean);
                dbUtils.clearKeys();

                return 0;
            }
            else {
                dbUtils.clearKeys();
                return -1;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 下载TR-31密钥块
     * @param kbpkIndex kbpk主密钥索引
     * @param keyIndex 下载密钥索引
     * <p>
     * @param tr31KeyBlock 要下载的TR-31格式密钥块[必填]
     * @param kcv 下载密钥校验值[必填]
     * @param ksn 下载密钥对应的ksn值[长度不小于10时发送]
     * @return  0 下载正确
     *         -1 失败
     *         -2 参数非法
     *         -7010 打开设备失败
     */
    @Override
    public int injectTr31Key(int kbpkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv, byte[] ksn) {

        // Loads a TR-31 block straight into slot keyIndex (under DUKPT: group and index within it)
        // without a usage query. kcv must be exactly 3 or 4 bytes. A KSN of 10 or more bytes is
        // sent as tag 0x15.
        if (tr31KeyBlock == null || tr31KeyBlock.length <= 0 || kbpkIndex < 0 || keyIndex < 0)
        {
            return -2;
        }

        if (kcv==null || (kcv.length !=4 && kcv.length !=3 )) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        try {
            int MODE = 0;
            int[] devHandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] len = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] data = new byte[512];
            int count=0;
            //1、KBPK主密钥索引 TAG 0x10 TLEN=1
            data[count++] = 0x10;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) kbpkIndex;

            // 2、密钥类型 TAG 0x11 TLEN=1
            data[count++] = 0x11;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex< 10)
                {
                    data[count++] = 0x00;
                }
                else {
                    data[count++] = 0x01;
                }
            }
            else {
                data[count++] = 0x00;
            }

            // 3、密钥索引 TAG 0x12 TLEN=1
            data[count++] = 0x12;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT)
            {
                if(keyIndex<10) {
                    data[count++] = (byte)keyIndex;
                }
                else {
                    data[count++] = (byte)(keyIndex-10);
                }
            }
            else
            {
                data[count++] = (byte)keyIndex;
            }
            //4、密钥数据 TAG 0x13 LEN
            int keyDataLen=tr31KeyBlock.length;
            data[count++] = (byte) 0x13;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)keyDataLen);
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
            count += keyDataLen;

            //5、KSN TAG 0x15 LEN
            if (ksn != null && ksn.length >= 10) {
                data[count++] = (byte) 0x15;
                byte[] ksnLen = ByteUtils.short2ByteArrayHigh((short)ksn.length);
                data[count++] = ksnLen[0];
                data[count++] = ksnLen[1];
                System.arraycopy(ksn, 0, data, count, ksn.length);
                count += ksn.length;
            }
            LogUtils.debug("injectTr31Key Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 2, count, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            if(result != 0) return -1;

            // With 11 or more response bytes the KCV is read from offset 3 into the caller's
            // array.
            if(len[0] >= 11) {
                System.arraycopy(tmpResult, 3, kcv, 0, kcv.length);
                LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
            }

            // Under DES and AES the index is recorded as its own master slot; DUKPT and SM4 record
            // nothing.
            if(mAlgMode==AlgorithmModeEnum.DES || mAlgMode==AlgorithmModeEnum.AES) {
                //Save key index to dbase
                MasterKeyDao dbUtils=new MasterKeyDao();
                KeyBean keyBean=new KeyBean(keyIndex, keyIndex, 0);
                dbUtils.saveKey(keyBean);
                dbUtils.clearKeys();
            }

            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 使用TMK下载TR-31密钥块
     * @param tmkIndex 主密钥索引
     * @param keyIndex 下载密钥索引
     * <p>
     * @param tr31KeyBlock 要下载的TR-31格式密钥块[必填]
     * @param kcv 下载密钥校验值[必填]
     * @return  0 下载正确
     *         -1 失败
     *         -2 参数非法
     *         -7010 打开设备失败
     */
    @Override
    public int injectTr31KeyWithTMK(int tmkIndex, int keyIndex, byte[] tr31KeyBlock, byte[] kcv) {
        // TR-31 load under a TMK: command 21 step 3 with tags 0x10 and 0x11 fixed 0, 0x12 TMK
        // slot, 0x13 key type, 0x14 target slot, 0x15 block. KCV copying and the database record
        // match the five-argument injectTr31Key.
        if (tr31KeyBlock == null || tr31KeyBlock.length <= 0 || tmkIndex < 0 || keyIndex < 0)
        {
            return -2;
        }
        if (kcv == null || (kcv.length !=4 && kcv.length !=3) ) {
            LogUtils.debug("injectTr31Key kcv.length incorrect");
            return -2;
        }

        try {
            int MODE = 0;
            int[] devHandle = new int[10];
            byte[] tmpResult = new byte[128];
            int[] len = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }

            byte[] data = new byte[512];
            int count = 0;

            //1、TAG 0x10 TLEN=1，固定为0
            data[count++] = 0x10;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = 0x0;

            //2、TAG 0x11 TLEN=1，固定为0
            data[count++] = 0x11;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = 0x0;

            //3、TMK主密钥索引 TAG 0x12 TLEN=1
            data[count++] = 0x12;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) tmkIndex;

            //4、密钥类型 TAG 0x13 TLEN=1
            data[count++] = 0x13;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode==AlgorithmModeEnum.DUKPT) {
                if(keyIndex<10) {
                    data[count++] = 0x00;
                }else {
                    data[count++] = 0x01;
                }
            }else {
                data[count++] = 0x00;
            }

            //5、密钥索引 TAG 0x14 TLEN=1
            data[count++] = 0x14;
            data[count++] = 0;
            data[count++] = 1;
            if(mAlgMode == AlgorithmModeEnum.DUKPT)
            {
                if(keyIndex<10) {
                    data[count++] = (byte) keyIndex;
                } else {
                    data[count++] = (byte) (keyIndex - 10);
                }
            }
            else {
                data[count++] = (byte) keyIndex;
            }

            //6、密钥数据 TAG 0x15 LEN
            int keyDataLen=tr31KeyBlock.length;
            data[count++] = (byte) 0x15;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short)keyDataLen);
            data[count++] = blockLen[0];
            data[count++] = blockLen[1];
            System.arraycopy(tr31KeyBlock, 0, data, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("injectTr31Key Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 21, 3, count, data, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("ddi_pinpad_deal_cmd len[0]:{}", len[0]);

            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            if(result != 0) return -1;

            if(len[0] >= 11) {
                System.arraycopy(tmpResult, 3, kcv, 0, kcv.length);
                LogUtils.debug("ddi_pinpad_deal_cmd kcv:{}", ByteUtils.byteArray2HexString(kcv));
            }

            if(mAlgMode == AlgorithmModeEnum.DES || mAlgMode == AlgorithmModeEnum.AES){
                //Save key index to dbase
                MasterKeyDao dbUtils=new MasterKeyDao();
                KeyBean keyBean=new KeyBean(keyIndex, keyIndex, 0);
                dbUtils.saveKey(keyBean);
                dbUtils.clearKeys();
            }

            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Internal callback of the session methods: onInputResult carries only a code, so after 0 each
     * wrapper fetches its PIN block or card data from the device itself.
     */
    interface OnInputPinListener {
        /**
         * PIN输入结果通知
         */
        /**
         * @param retCode 0 输入完成 其他 失败
         */
        void onInputResult(int ret);
        /**
         * 按键回调
         */
        /**
         * @param keyCode 键码
         */
        void onSendKey(byte keyValue);
    }

    enum LocalEvent {
        NORMAL, CONFIRM, CANCEL, CLEAR, TIMEOUT, ERROR
    }
}
