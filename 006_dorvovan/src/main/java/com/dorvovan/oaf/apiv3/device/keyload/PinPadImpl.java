/*
 * Implements the PinPad contract over the terminal's key store: loading master, work, KEK and
 * DUKPT keys, encrypting and computing MACs with them, and running text and PIN entry by polling
 * native key events on a java.util.Timer every 200 ms. Most operations check their arguments, then
 * either forward to a PinPadProtocol when pinPadType is EXTERNAL or call Ddi, choosing old or new
 * firmware calls by supportNewInterface. MasterKeyDao records map each logical master-key index to
 * real master and work-key slots, and on new firmware records are added when the hardware reports
 * a key. algorithmMode and cipherMode persist across calls, while most CBC operations clear
 * cipherIv after using it.
 */
package com.dorvovan.oaf.apiv3.device.keyload;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.DeviceProperties;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.ImportMkey;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CipherModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DecryptKeyAlgorithmEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.InputModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnEpsPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.OnSignatureListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardClearModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardPinMaskModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardViewModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrHkey;
import com.obmelio.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Package-private, so instances are created from within this package. Each instance holds its own
 * modes, IV, timer and external pad, so settings made on one instance do not reach another.
 */
class PinPadImpl implements PinPad {

    /**
     * Links startPinInput's timer task to the public PIN methods: each caller wraps its own
     * listener in one of these and turns the raw result code into a PIN block or other payload.
     * onResult runs after stopPinInput has already cleared the timer and this callback, so a new
     * entry may be started from inside it. It usually runs on the Timer thread; cancelInput and
     * startPinInput's error path call it on the calling thread.
     */
    interface PinInputCallback {

        /**
         * Receives 0 when the confirmed length matched an allowed length and was non-zero, -7003
         * when it matched with nothing entered, -7004 on cancel, and -7009 or -7999 for the device
         * errors mapped in startPinInput.
         */
        void onResult(int retCode);

        /**
         * Receives each key echo: '*' on the PinControl path or the device's key byte otherwise,
         * 0x08 after a backspace and 0xfe after a clear, depending on pinKeyboardClearMode.
         */
        void onSendKey2(byte key);

    }

    private Context context;

    /**
     * Read once from KeyUtils.isNewFirmware() in the constructor. When false, most key methods use
     * the older Ddi calls with KeyUtils.getRealIndex slot mapping, and most SM4, KEK and DUKPT
     * paths return -1 or null.
     */
    private boolean supportNewInterface = false;

    /**
     * Set by loadKeyByCom before the load runs, so cancelLoadKey can reach it; each load replaces
     * it.
     */
    private ImportMkey keyLoader;

    /**
     * Defaults to DES and is never null, because setAlgorithmMode ignores null; the switches in
     * getAlgorithmCode, calcByWKey, encryptByMKey and calcMac rely on that. DUKPT and AES reach
     * several of those switches only as a default case that returns null or 0x00.
     */
    private AlgorithmModeEnum algorithmMode = AlgorithmModeEnum.DES;

    /**
     * Holds the keys of the current text or PIN entry. openKeyAndClearBuffer and setupPinInput
     * recreate it, and its length is what the confirm handlers compare with the allowed PIN
     * lengths. On the PinControl path it holds '*' placeholders, so only its length carries
     * meaning there.
     */
    private AutoIncreaseBuffer pinBuffer;

    /**
     * Only created by setupPinInput when DeviceProperties.isG870Model() is true and no layout is
     * active; stopPinInput closes it but keeps the reference, and each entry on that path opens a
     * new one.
     */
    private PinControl pinControl = null;

    /**
     * ECB by default. Unlike cipherIv it stays in force until setCipherMode changes it, and
     * setCipherMode ignores null, so getCipherModeCode never sees null.
     */
    private CipherModeEnum cipherMode = CipherModeEnum.ECB;

    /**
     * A one-use IV: the CBC paths read it and most of them set it back to null, so a caller sets
     * it again before each operation that needs one. dukptCipherKeyInject may replace it with a
     * zero-filled array that is not cleared afterwards.
     */
    private byte[] cipherIv;

    /**
     * initPinPad resets this to RANDOM. It only takes effect when setupPinInput or setPinpadLayout
     * next runs, where FIXED becomes ddi_pin_set_random_mode(1) and anything else 0.
     */
    private PinKeyboardModeEnum pinKeyboardMode;

    /**
     * CLEAR, set by initPinPad, makes the clear key empty pinBuffer and echo 0xfe; BACKSPACE
     * removes one entry and echoes 0x08. setPinKeyboardClearMode also pushes the choice to the
     * device.
     */
    private PinKeyboardClearModeEnum pinKeyboardClearMode;

    /**
     * Reset to INVISIBLE by initPinPad. Only VISIBLE has an effect, and only on the PinControl
     * path, where it redraws the asterisk count after each change.
     */
    private PinKeyboardPinMaskModeEnum pinKeyboardPinMaskMode;

    /**
     * Not reset by initPinPad. setupPinInput uses its ordinal as the PinControl pad mode only when
     * the assets file gives 0 or is missing.
     */
    private PinKeyboardViewModeEnum pinKeyboardViewMode;

    /**
     * Non-null while a text or PIN entry is polling. inputText and startPinInput create it,
     * closeKeyAndCancelTimer and stopPinInput cancel and clear it, and inputText refuses to start
     * while it is set.
     */
    private Timer timer;

    /**
     * True only between a successful setPinpadLayout and the next stopPinInput or initPinPad.
     * While true, PIN entry polls ddi_pin_input_press instead of PinControl and stopPinInput
     * leaves pin mode. Because stopPinInput clears it, the layout must be set again before each
     * entry that needs it.
     */
    private boolean pinLayoutReady;

    /**
     * INTERNAL from the constructor until initPinPad changes it. EXTERNAL sends most key loads,
     * crypto calls and existence probes to externalPinPad, and several methods return -5 for it.
     */
    private PinPadTypeEnum pinPadType;

    /**
     * Remembered so initPinPad(EXTERNAL) can build a PinPadProtocol over the same interface when
     * none exists yet.
     */
    private CommInterface externalCommInterface = null;

    /**
     * Null until initPinPad(EXTERNAL) or an initExternalPinPadComm call. The EXTERNAL branches and
     * isExistExtPinPad, externalPinPadDisp, externalPinPadGetSn, elecSignature and
     * inputPinExternal use it without a null check, so one of those set-up calls must come first.
     */
    private PinPadProtocol externalPinPad;

    /**
     * Non-null from inputPinExternal until the external result arrives; while set, isInputting
     * reports true and cancelInput forwards -7004 to it.
     */
    private OnPinPadInputListener externalInputListener;

    /**
     * Set at the start of each PIN entry and cleared when it stops. cancelInput reports through it.
     */
    private PinInputCallback inputCallback;

    /**
     * Holds the SoundManager used by resetIdleTimeout. It is created on the first key event and
     * stays null where DeviceProperties.hasBeeper() is false.
     */
    private SoundManager keepAliveTimer;

    /**
     * Firmware support is probed here once, so the choice between old and new Ddi calls is fixed
     * for the life of the instance. The pad starts INTERNAL; an external pad needs
     * initPinPad(EXTERNAL).
     */
    PinPadImpl(Context context) {
        this.context = context;
        supportNewInterface = KeyUtils.isNewFirmware();
        LogUtils.debug("{}", supportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", KeyUtils.maxKeyIndex);
        pinPadType = PinPadTypeEnum.INTERNAL;
    }

    /**
     * Returns -2 for null and 0 otherwise. Every call forgets any pin layout and restores RANDOM,
     * CLEAR and INVISIBLE keyboard settings, so custom keyboard settings must be applied after it.
     * For EXTERNAL an existing PinPadProtocol is kept; otherwise one is built over
     * externalCommInterface when present, or with the default constructor.
     */
    @Override
    public int initPinPad(PinPadTypeEnum pinPadType) {
        int ret = 0;

        if (null == pinPadType) {
            return -2;
        }

        pinLayoutReady = false;

        pinKeyboardMode = PinKeyboardModeEnum.RANDOM;

        pinKeyboardClearMode = PinKeyboardClearModeEnum.CLEAR;

        pinKeyboardPinMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;

        this.pinPadType = pinPadType;

        if (pinPadType == PinPadTypeEnum.EXTERNAL) {
            if (externalPinPad == null) {
                if (externalCommInterface != null) {
                    externalPinPad = new PinPadProtocol(externalCommInterface);
                } else {
                    externalPinPad = new PinPadProtocol();
                }
            }
        }
        return ret;
    }

    /**
     * Always replaces externalPinPad and returns 0, but does not change pinPadType, so calls still
     * go to the internal pad until initPinPad(EXTERNAL). A null interface is stored as well and
     * gives a default-constructed protocol.
     */
    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            externalPinPad = new PinPadProtocol(commInterface);
        } else {
            externalPinPad = new PinPadProtocol();
        }
        externalCommInterface = commInterface;

        return 0;
    }

    /**
     * Builds a serial-port protocol from the baud rate and settings. externalCommInterface and
     * pinPadType are left as they were.
     */
    public int initExternalPinPadComm(int baudrate, SerialCfgEntity serialCfgEntity) {
        externalPinPad = new PinPadProtocol(baudrate,serialCfgEntity);
        return 0;
    }

    /**
     * Maps the algorithm and key length to the code the Ddi key calls take. DES picks by length: 8
     * bytes gives 0x00, 16 gives 0x01, and any other length, such as 24, gives 0x02. SM4 is 0x03
     * at any length, and other modes fall to 0x00. Callers first check that lengths are multiples
     * of 8, so the 0x02 case covers 24 bytes and longer.
     */
    private byte getAlgorithmCode(AlgorithmModeEnum algorithmMode, int keyLen) {
        byte mode = 0x00;
        switch (algorithmMode) {
            case DES:
                if (keyLen == 8) {
                    mode = 0x00;
                } else if (keyLen == 16) {
                    mode = 0x01;
                } else {
                    mode = 0x02;
                }
                break;
            case SM4:
                mode = 0x03;
                break;
            default:
                break;
        }
        return mode;
    }

    /**
     * CBC maps to 0x01, ECB and any other mode to 0x00. cipherMode cannot be null here because its
     * setter ignores null.
     */
    private byte getCipherModeCode(CipherModeEnum cipherModeEnum) {
        byte mode = 0x00;
        switch (cipherModeEnum) {
            case CBC:
                mode = 0x01;
                break;
            case ECB:
            default:
                mode = 0x00;
                break;
        }
        return mode;
    }

    /**
     * Loads a plaintext master key. Checks run in a fixed order: bad arguments give -2, an index
     * at or above KeyUtils.maxKeyIndex gives -7002, and a length under 8, not a multiple of 8 or
     * longer than keyData gives -7008; for example 20 bytes fails with -7008 while 24 passes.
     * Native and library errors, including a missing native method, end in -1.
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int mKeyDataLen) {
        if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || mKeyDataLen < 0) {
            return -2;
        }
        if (mKeyIdx >= KeyUtils.maxKeyIndex) {
            return -7002;
        }
        if (mKeyDataLen > keyData.length
                || mKeyDataLen < 8
                || mKeyDataLen % 8 > 0) {
            return -7008;
        }
        try {
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                // Only the first mKeyDataLen bytes reach the external pad, and its return code is
                // passed back unchanged.
                int ret = externalPinPad.updateMasterKey(mKeyIdx, Arrays.copyOf(keyData, mKeyDataLen));
                LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, ret);
                return ret;
            }
            if (!supportNewInterface) {
                if (algorithmMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                // Old firmware stores 8-byte keys in one kind of slot and longer keys in another.
                // The logical index is mapped to a real slot, and that mapping is kept in
                // MasterKeyDao.
                int keyType = mKeyDataLen == 8 ? 0 : 1;
                int ret = Ddi.ddi_innerkey_open();

                if (ret != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", ret);
                    return -1;
                }

                int realmKeyIdx = KeyUtils.getRealIndex(0, keyType, mKeyIdx);
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, realmKeyIdx);
                ret = Ddi.ddi_innerkey_inject(0, realmKeyIdx, keyData);
                // Closed before ret is examined, so a failed injection does not leave the key area
                // open.
                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    // The logical-to-real mapping is written only after a successful injection; on
                    // failure the store keeps any earlier mapping for this index.
                    MasterKeyDao keyStore = new MasterKeyDao();
                    keyStore.saveKey(new KeyBean(mKeyIdx, realmKeyIdx, 0));
                    keyStore.clearKeys();
                    return 0;
                }
                return -1;
            }
            // New firmware stores the key under its logical index, so the record written below
            // maps the index to itself.
            int ret = Ddi.ddi_innerkey_open();
            if (ret != 0) {
                LogUtils.debug("ddi_innerkey_open {}", ret);
                return -1;
            }
            // The algorithm code depends on both algorithmMode and the key length: DES with 16
            // bytes gives 0x01, SM4 with 16 bytes gives 0x03.
            ret = Ddi.ddi_innerkey_update_mk(getAlgorithmCode(algorithmMode, mKeyDataLen),
                    mKeyIdx, keyData, mKeyDataLen);
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                return -1;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            keyStore.saveKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
            keyStore.clearKeys();
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a master key that arrives encrypted under the master key at decMKeyIdx. Both indexes
     * must lie below KeyUtils.maxKeyIndex, and the length rules match the plaintext overload.
     * Returns 0 on success, -7001 when the decrypting key is missing, -1 on native failure, and
     * for an external pad whatever the protocol returns.
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx) {
        try {
            if (keyData == null
                    || keyData.length <= 0
                    || mKeyIdx < 0
                    || decMKeyIdx < 0) {
                return -2;
            }
            if (mKeyIdx >= KeyUtils.maxKeyIndex
                    || decMKeyIdx >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            if (keyDataLen < 8
                    || keyDataLen % 8 > 0
                    || keyDataLen > keyData.length) {
                return -7008;
            }

            LogUtils.debug("writeMKey cipher keyDataLen {}", keyDataLen);

            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                // The external pad receives the trimmed ciphertext, both indexes and
                // algorithmMode; cipherMode and cipherIv are not passed.
                return externalPinPad.importEncryptedMasterKey(mKeyIdx,
                        Arrays.copyOf(keyData, keyDataLen),
                        decMKeyIdx,
                        algorithmMode
                );
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(decMKeyIdx);
            // A missing record is not final on new firmware: a key check of 0 on area 0 means the
            // slot is filled, and a record mapping the index to itself is saved so later lookups
            // succeed without another hardware query. The same lookup-or-adopt step appears in the
            // other loaders.
            if (record == null) {
                if (!supportNewInterface) {
                    keyStore.clearKeys();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                record = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                keyStore.saveKey(record);
            }
            // Old firmware cannot use SM4 here and returns -1 before opening the key area.
            if (!supportNewInterface) {
                if (algorithmMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                byte[] saveData = new byte[keyDataLen];
                int realkeyLen;
                int realmKeyIdx;

                realkeyLen = keyDataLen == 8 ? 0 : 1;
                LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyIdx, record.getmKeyRealIndex());
                Ddi.ddi_innerkey_open();
                // The incoming key is decrypted with the decrypting key's real slot; group 1 is
                // chosen when getIsTmsKey() is 1, else 0.
                int ret = Ddi.ddi_innerkey_decrypt(record.getIsTmsKey() == 1 ? 1 : 0, record.getmKeyRealIndex(),
                        keyDataLen, keyData, saveData);
                if (ret == 0) {
                    realmKeyIdx = KeyUtils.getRealIndex(0, realkeyLen, mKeyIdx);
                    LogUtils.debug("writeMKey mKeyRealIdx {}", realmKeyIdx);
                    // The target slot is the real index mapped for mKeyIdx in the family chosen by
                    // key length, and the record is saved only when this call returns 0.
                    ret = Ddi.ddi_innerkey_ioctl_tkey_inject(0, realmKeyIdx);
                    if (ret == 0) {
                        keyStore.saveKey(new KeyBean(mKeyIdx, realmKeyIdx, 0));
                    }
                }
                // Both outcomes close the key area and call clearKeys before the result becomes 0
                // or -1.
                Ddi.ddi_innerkey_close();
                keyStore.clearKeys();
                if (ret == 0) {
                    return 0;
                }
                return -1;
            }
            byte[] saveData = new byte[keyDataLen];
            int[] outLen = new int[1];
            int ret = -1;
            Ddi.ddi_innerkey_open();
            // New firmware decrypts and stores in one native call that takes the decrypting real
            // slot, the target index, the cipher mode and the IV. Any algorithmMode other than DES
            // or SM4 leaves ret at -1, and the IV is cleared only on the DES and SM4 paths.
            switch (algorithmMode) {
                case DES:
                    ret = Ddi.ddi_innerkey_des_decrypt(0,
                            record.getmKeyRealIndex(),
                            mKeyIdx,
                            getCipherModeCode(cipherMode),
                            cipherIv,
                            keyData,
                            keyDataLen,
                            saveData
                    );
                    cipherIv = null;
                    break;
                case SM4:
                    ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0,
                            record.getmKeyRealIndex(),
                            mKeyIdx,
                            getCipherModeCode(cipherMode),
                            cipherIv,
                            keyData,
                            keyDataLen,
                            saveData,
                            outLen
                    );
                    cipherIv = null;
                    break;
                default:
                    break;
            }
            // The store is updated only on success and before the key area is closed.
            if (ret == 0) {
                keyStore.saveKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                keyStore.clearKeys();
            }
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                return -1;
            }
            return 0;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a key-encryption key that arrives encrypted under master key decMKeyIdx. kekIdx must
     * differ from decMKeyIdx and both must lie below KeyUtils.maxKeyIndex, else -7002. The
     * external pad returns -5, and old firmware returns -1 once the decrypting key is found.
     * KeyInjector.loadKek receives the decrypting key's real slot, and a record mapping kekIdx to
     * itself is saved on success.
     */
    public int writeKek(int kekIdx,
                        byte[] keyData,
                        int kekKeyDataLen,
                        int decMKeyIdx,
                        DecryptKeyAlgorithmEnum algorithmEnum) {

        try {
            if (keyData == null || keyData.length <= 0 || kekIdx < 0 || decMKeyIdx < 0) {
                return -2;
            }

            if (kekIdx >= KeyUtils.maxKeyIndex
                    || decMKeyIdx >= KeyUtils.maxKeyIndex
                    || kekIdx == decMKeyIdx) {
                return -7002;
            }
            if (kekKeyDataLen < 8
                    || kekKeyDataLen % 8 > 0
                    || kekKeyDataLen > keyData.length) {
                return -7008;
            }

            LogUtils.debug("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                    kekIdx,
                    kekKeyDataLen,
                    decMKeyIdx,
                    algorithmEnum);
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(decMKeyIdx);
            if (record == null) {
                if (!supportNewInterface) {
                    keyStore.clearKeys();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                record = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                keyStore.saveKey(record);
            }
            if (!supportNewInterface) {
                LogUtils.error("不支持新接口");
                return -1;
            }
            int ret = KeyInjector.loadKek(kekIdx,
                    keyData,
                    kekKeyDataLen,
                    record.getmKeyRealIndex(),
                    algorithmEnum);
            if (ret != 0) {
                return -1;
            }
            keyStore.saveKey(new KeyBean(kekIdx, kekIdx, 0));
            keyStore.clearKeys();
            return 0;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Writes a base seed key encrypted under the key at kekIndex through KeyInjector, passing the
     * current cipherIv and then clearing it. Neither firmware support nor MasterKeyDao is
     * consulted, and bseedkeyDataLen is only checked: the array goes to KeyInjector as given. The
     * injector's return code is passed straight back.
     */
    public int writeBseedKey(int bseedKeyIndex,
                             byte[] bseedkeyData,
                             int bseedkeyDataLen,
                             int kekIndex) {

        try {
            if (bseedkeyData == null || bseedkeyData.length <= 0 || bseedKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }
            if (bseedKeyIndex >= KeyUtils.maxKeyIndex
                    || kekIndex >= KeyUtils.maxKeyIndex
                    || bseedKeyIndex == kekIndex) {
                return -7002;
            }
            if (bseedkeyDataLen < 8
                    || bseedkeyDataLen % 8 > 0
                    || bseedkeyDataLen > bseedkeyData.length) {
                return -7008;
            }

            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}",
                    bseedKeyIndex,
                    bseedkeyDataLen,
                    kekIndex);
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            int ret = KeyInjector.writeBaseSeedKey(kekIndex,
                    bseedKeyIndex,
                    bseedkeyData,
                    cipherIv);
            cipherIv = null;
            return ret;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same flow as writeBseedKey for the key at gkmKeyIndex: bounds and length checks, -5 for the
     * external pad, then KeyInjector.writeGkmKey with the current IV, which is cleared afterwards
     * whatever the result.
     */
    public int writeGkmKey(int gkmKeyIndex,
                           byte[] gkmkeyData,
                           int gkmkeyDataLen,
                           int kekIndex) {

        try {
            if (gkmkeyData == null || gkmkeyData.length <= 0 || gkmKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }
            if (gkmKeyIndex >= KeyUtils.maxKeyIndex
                    || kekIndex >= KeyUtils.maxKeyIndex
                    || gkmKeyIndex == kekIndex) {
                return -7002;
            }
            if (gkmkeyDataLen < 8
                    || gkmkeyDataLen % 8 > 0
                    || gkmkeyDataLen > gkmkeyData.length) {
                return -7008;
            }
            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}",
                    gkmKeyIndex,
                    gkmkeyDataLen,
                    kekIndex);
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            int ret = KeyInjector.writeGkmKey(kekIndex,
                    gkmKeyIndex,
                    gkmkeyData,
                    cipherIv);
            cipherIv = null;
            return ret;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Asks KeyInjector.generateSessionKey to build a session key in slot wkeyIdx from the keys at
     * gkmIdx and bseedIdx and the supplied csn, can and trnCrn, using cipherMode, cipherIv and
     * calcModeEnum. csn and can must be 8 bytes and trnCrn 16, else -7008. Only wkeyIdx and gkmIdx
     * are compared with KeyUtils.maxKeyIndex. The IV is cleared after the call and KeyInjector's
     * code is returned.
     */
    public int generateSessionKey(int wkeyIdx,
                                  WorkKeyTypeEnum wKeyTypeEnum,
                                  byte[] csn,
                                  byte[] can,
                                  byte[] trnCrn,
                                  int gkmIdx,
                                  int bseedIdx,
                                  CalcModeEnum calcModeEnum) {

        try {
            if (csn == null
                    || can == null
                    || trnCrn == null
                    || wKeyTypeEnum == null
                    || wkeyIdx < 0
                    || gkmIdx < 0
                    || bseedIdx < 0) {
                return -2;
            }

            if (cipherMode == null || calcModeEnum == null) {
                return -2;
            }

            if (csn.length != 8 || can.length != 8 || trnCrn.length != 16) {
                return -7008;
            }
            if (wkeyIdx >= KeyUtils.maxKeyIndex
                    || gkmIdx >= KeyUtils.maxKeyIndex) {
                return -7002;
            }
            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}",
                    wkeyIdx,
                    wKeyTypeEnum,
                    gkmIdx,
                    bseedIdx);
            LogUtils.debug("CipherMode:{} CalcMode:{}",
                    cipherMode,
                    calcModeEnum);
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            int ret = KeyInjector.generateSessionKey(gkmIdx,
                    bseedIdx,
                    csn,
                    can,
                    trnCrn,
                    cipherIv,
                    wKeyTypeEnum,
                    wkeyIdx,
                    cipherMode,
                    calcModeEnum);
            cipherIv = null;
            return ret;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a master key encrypted under a transport key. tekIdx is limited to 0..9, while tmkIdx
     * is bounded by KeyUtils.maxKeyIndex. The external pad uses updateMasterKeyAlt with the
     * trimmed data. Internally one native call takes the algorithm code from algorithmMode and
     * tmkLen, the cipher mode and the IV; there is no firmware check, and on success a record
     * mapping tmkIdx to itself is saved.
     */
    @Override
    public int writeMkeyByTek(int tmkIdx, byte[] tmkData, int tmkLen, int tekIdx) {

        try {
            if (tmkData == null || tmkData.length <= 0 || tmkIdx < 0 || tekIdx < 0) {
                return -2;
            }
            if (tmkIdx >= KeyUtils.maxKeyIndex
                    || tekIdx > 9) {
                return -7002;
            }

            if (tmkLen < 8
                    || tmkLen % 8 > 0
                    || tmkLen > tmkData.length) {
                return -7008;
            }

            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return externalPinPad.updateMasterKeyAlt(tmkIdx, Arrays.copyOf(tmkData, tmkLen));
            }

            Ddi.ddi_innerkey_open();
            // Both indexes are narrowed to bytes. The IV is cleared right after the call whether
            // or not it succeeded.
            int ret = Ddi.ddi_innerkey_update_mk_cipher(getAlgorithmCode(algorithmMode, tmkLen),
                    (byte) tekIdx,
                    (byte) tmkIdx,
                    getCipherModeCode(cipherMode),
                    cipherIv,
                    tmkData,
                    tmkLen,
                    (byte) 0,
                    new byte[tmkLen]);
            cipherIv = null;
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                return -1;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            keyStore.saveKey(new KeyBean(tmkIdx, tmkIdx, 0));
            keyStore.clearKeys();
            return 0;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Bypasses MasterKeyDao and the pad type, talking to pin pad device 0 directly. A null algorithm
     * throws from the switch.
     */
    @Override
    public int writeMkeyBySecretData(int keyIdentifier,
                                     AlgorithmModeEnum algorithm,
                                     int keyLoadArea,
                                     int loadFlag,
                                     int keyAttr,
                                     byte[] keyData,
                                     int keyDataLen) {

        // There is no try block here, so a missing native library or method reaches the caller.
        // The handle filled by ddi_pinpad_opendevice is passed on to loadmkdata and closedevice.
        int[] devHandle = new int[1];
        int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
        if (ret != 0) {
            return -1;
        }

        // SM4 is sent as 0x03 and every other algorithm as 0x00.
        byte alg = 0x00;
        switch (algorithm) {
            case SM4:
                alg = 0x03;
                break;
            case DES:
            default:
                alg = 0x00;
                break;
        }

        // keyData and keyDataLen are passed without checks; the area, identifier, flag and
        // attribute go through as given.
        ret = Ddi.ddi_pinpad_loadmkdata(devHandle[0], keyLoadArea, alg, keyIdentifier, loadFlag,
                keyAttr, keyDataLen, keyData);
        // Closed whatever loadmkdata returned.
        Ddi.ddi_pinpad_closedevice(0, devHandle);
        // Negative results become -1, while zero and positive results are returned unchanged, so a
        // positive device code reaches the caller.
        if (ret < 0) {
            return -1;
        }
        return ret;
    }

    /**
     * Runs a master-key load over the serial link through ImportMkey, which is built for SM4 keys
     * when algorithmMode is SM4. Results are remapped: 0 stays 0, -2 becomes -3, -3 becomes -7004
     * and anything else -1. For example a byCom result of -3 passes the first two tests and, being
     * -3, returns -7004.
     */
    @Override
    public int loadKeyByCom(int keyIndex, int loadComKeyFlag) {

        try {
            if (keyIndex < 0
                    || loadComKeyFlag < 0) {
                return -2;
            }
            // The loader is stored in the field before byCom runs, so cancelLoadKey can reach it.
            keyLoader = new ImportMkey(algorithmMode == AlgorithmModeEnum.SM4);
            int ret = keyLoader.byCom(0, loadComKeyFlag);
            if (ret == 0) {
                return 0;
            }
            if (ret == -2) {
                return -3;
            }
            if (ret != -3) {
                return -1;
            }
            return -7004;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Does nothing when no loader was created or it was already cancelled; otherwise cancels and
     * drops it, so a second call is a no-op.
     */
    @Override
    public void cancelLoadKey() {
        if (keyLoader != null) {
            keyLoader.cancel();
            keyLoader = null;
        }
    }

    /**
     * Loads a work key encrypted under the master key at wKeyIndex, which is both the master key's
     * index and the base of its four work-key slots. Unlike writeMKey, the length check runs
     * before the index check, so index 200 with a 7-byte key gives -7008. wKeyTypeEnum is not
     * checked for null; null and ENCRYPTIONKEY both take the fourth slot. The record's real index
     * for the type is saved only when the load succeeds.
     */
    @Override
    public int writeWKey(int wKeyIndex,
                         WorkKeyTypeEnum wKeyTypeEnum,
                         byte[] keyData,
                         int keyDataLen) {

        try {
            if (keyData == null || keyData.length <= 0 || wKeyIndex < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (wKeyIndex >= KeyUtils.maxKeyIndex) {
                return -7002;
            }

            LogUtils.debug("writeWKey keyDataLen {},keyType {}", keyDataLen,
                    wKeyTypeEnum);

            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                // The external pad receives the trimmed key, the type and algorithmMode, and its
                // result is returned as is.
                int ret = externalPinPad.updateWorkKey(wKeyIndex, wKeyTypeEnum,
                        Arrays.copyOf(keyData, keyDataLen), algorithmMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", wKeyIndex, ret);
                return ret;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(wKeyIndex);
            // The master key must be known before a work key can be loaded under it; the step
            // matches the cipher writeMKey overload.
            if (record == null) {
                if (!supportNewInterface) {
                    keyStore.clearKeys();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(0, wKeyIndex);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", wKeyIndex);
                record = new KeyBean(wKeyIndex, wKeyIndex, 0);
                keyStore.saveKey(record);
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", wKeyIndex, record.getmKeyRealIndex());
            if (!supportNewInterface) {
                if (algorithmMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                // Old firmware decrypts the work key with the master key's real slot first; the
                // decrypted bytes are used only when getIsTmsKey() is 1.
                byte[] saveData = new byte[keyDataLen];
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_decrypt(record.getIsTmsKey() == 1 ? 1 : 0,
                        record.getmKeyRealIndex(),
                        keyDataLen,
                        keyData,
                        saveData);
                if (ret == 0) {
                    int keyType = keyDataLen == 8 ? 0 : 1;
                    // each master key owns four work key slots: MAC, PIN, TD, encryption
                    int readIdx = KeyUtils.getRealIndex(1, keyType, wKeyIndex * 4);
                    if (wKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                        readIdx += 0;
                        record.setTakRealIndex(readIdx);
                        LogUtils.debug("wKey is tak,idx {}", readIdx);
                    } else if (wKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                        readIdx += 1;
                        record.setTpkRealIndex(readIdx);
                        LogUtils.debug("wKey is tpk,idx {}", readIdx);
                    } else if (wKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                        readIdx += 2;
                        record.setTdkRealIndex(readIdx);
                        LogUtils.debug("wKey is tdk,idx {}", readIdx);
                    } else {
                        readIdx += 3;
                        record.setTekRealIndex(readIdx);
                        LogUtils.debug("wKey is tek,idx {}", readIdx);
                    }
                    LogUtils.debug("loadWKey realwKeyIdx {}", readIdx);
                    // A record with getIsTmsKey() equal to 1 injects the decrypted bytes directly;
                    // any other record uses ddi_innerkey_ioctl_tkey_inject.
                    if (record.getIsTmsKey() == 1) {
                        ret = Ddi.ddi_innerkey_inject(1, readIdx, saveData);
                    } else {
                        ret = Ddi.ddi_innerkey_ioctl_tkey_inject(1, readIdx);
                    }
                    if (ret == 0) {
                        keyStore.saveKey(record);
                    }
                }
                Ddi.ddi_innerkey_close();
                keyStore.clearKeys();
                if (ret == 0) {
                    return 0;
                }
                return -1;
            }
            Ddi.ddi_innerkey_open();
            // New firmware needs no mapping: the slot is wKeyIndex * 4 plus the type offset, so
            // wKeyIndex 3 gives 12 for MAC, 13 for PIN, 14 for TD and 15 for anything else.
            int readIdx = wKeyIndex * 4;
            if (wKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                readIdx += 0;
                record.setTakRealIndex(readIdx);
                LogUtils.debug("wKey is tak,idx {}", readIdx);
            } else if (wKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                readIdx += 1;
                record.setTpkRealIndex(readIdx);
                LogUtils.debug("wKey is tpk,idx {}", readIdx);
            } else if (wKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                readIdx += 2;
                record.setTdkRealIndex(readIdx);
                LogUtils.debug("wKey is tdk,idx {}", readIdx);
            } else {
                readIdx += 3;
                record.setTekRealIndex(readIdx);
                LogUtils.debug("wKey is tek,idx {}", readIdx);
            }
            byte[] keyPlaintext = new byte[16];
            // The master key's real slot and the work slot are both passed with the cipher mode
            // and IV; a 16-byte DES work key is sent with algorithm code 0x01.
            int ret = Ddi.ddi_innerkey_update_wk(getAlgorithmCode(algorithmMode, keyDataLen),
                    record.getmKeyRealIndex(),
                    readIdx,
                    getCipherModeCode(cipherMode),
                    cipherIv,
                    keyData,
                    keyDataLen, keyPlaintext, keyPlaintext.length);
            // The IV is cleared whether or not the load succeeded.
            cipherIv = null;
            Ddi.ddi_innerkey_close();
            if (ret == 0) {
                keyStore.saveKey(record);
                keyStore.clearKeys();
                return 0;
            }
            keyStore.clearKeys();
            return -1;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loads a work key for master key tmkIndex, decrypting it with the KEK at kekIdx through
     * KeyInjector.loadKekAlt. kekIdx must differ from tmkIndex, but only tmkIndex is bounded by
     * KeyUtils.maxKeyIndex. There is no external-pad branch, and old firmware returns -1 once the
     * master key is found. The work slot is tmkIndex * 4 plus the type offset, as in writeWKey,
     * and the record is saved only on success.
     */
    @Override
    public int writeWKeyByKek(int kekIdx,
                              byte[] keyData,
                              int keyDataLen,
                              int tmkIndex,
                              WorkKeyTypeEnum workKeyType,
                              DecryptKeyAlgorithmEnum algorithmEnum) {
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

            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}",
                    kekIdx,
                    keyDataLen,
                    tmkIndex,
                    workKeyType,
                    algorithmEnum);

            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(tmkIndex);
            if (record == null) {
                if (!supportNewInterface) {
                    keyStore.clearKeys();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(0, tmkIndex);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    keyStore.clearKeys();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", tmkIndex);
                record = new KeyBean(tmkIndex, tmkIndex, 0);
                keyStore.saveKey(record);
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tmkIndex, record.getmKeyRealIndex());
            if (!supportNewInterface) {
                LogUtils.error("不支持新接口");
                return -1;
            }
            int readIdx = tmkIndex * 4;
            if (workKeyType == WorkKeyTypeEnum.MACKEY) {
                readIdx += 0;
                record.setTakRealIndex(readIdx);
                LogUtils.debug("wKey is tak,idx {}", readIdx);
            } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
                readIdx += 1;
                record.setTpkRealIndex(readIdx);
                LogUtils.debug("wKey is tpk,idx {}", readIdx);
            } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
                readIdx += 2;
                record.setTdkRealIndex(readIdx);
                LogUtils.debug("wKey is tdk,idx {}", readIdx);
            } else {
                readIdx += 3;
                record.setTekRealIndex(readIdx);
                LogUtils.debug("wKey is tek,idx {}", readIdx);
            }
            // The KEK index and the computed work slot go to KeyInjector; the master key's own
            // slot is not passed, the key only has to exist.
            int ret = KeyInjector.loadKekAlt(kekIdx, keyData,
                    keyDataLen, readIdx, algorithmEnum);
            if (ret == 0) {
                keyStore.saveKey(record);
                keyStore.clearKeys();
                return 0;
            }
            keyStore.clearKeys();
            return -1;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Computes a check value by encrypting 16 zero bytes with the work key and keeping the first 4
     * result bytes. It goes through calcByWKey, so algorithmMode and cipherMode apply; in DUKPT or
     * AES mode calcByWKey returns null and so does this. With DES in ECB the 16 bytes are two
     * identical blocks and the 4 bytes come from the first.
     */
    @Override
    public byte[] calcWKeyKCV(int wKeyIndex, WorkKeyTypeEnum workKeyType) {

        try {
            if (wKeyIndex < 0 || workKeyType == null) {
                return null;
            }
            if (wKeyIndex >= KeyUtils.maxKeyIndex) {
                return null;
            }
            byte[] keyData = new byte[16];
            // In CBC mode the current IV is used and cleared here as well.
            byte[] result = calcByWKey(wKeyIndex, workKeyType, keyData, keyData.length, CalcModeEnum.ENCRYPT);
            if (result == null) {
                return null;
            }

            return Arrays.copyOfRange(result, 0, 4);

        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Routes by algorithmMode: DES and SM4 each have their own padding and chunking, and both
     * helpers forward to the external pad when pinPadType is EXTERNAL. DUKPT and AES give null.
     */
    @Override
    public byte[] calcByWKey(int wKeyIndex,
                             WorkKeyTypeEnum workKeyType,
                             byte[] data,
                             int dataLen,
                             CalcModeEnum calcModeEnum) {
        LogUtils.debug("algMode {}",algorithmMode);
        switch (algorithmMode) {
            case DES:
                return calcByWKeyDes(wKeyIndex, workKeyType, data, dataLen, calcModeEnum);
            case SM4:
                return calcByWKeySm4(wKeyIndex, workKeyType, data, dataLen, calcModeEnum);
            default:break;
        }
        return null;
    }

    /**
     * Encrypts or decrypts with the key at aukIdx, which must not exceed 9. Data is zero-padded to
     * a multiple of 8 even in SM4 mode, so 13 bytes become 16. Neither pinPadType nor firmware
     * support is checked, and without a try block native errors reach the caller. Returns the
     * whole padded result, or null if any call fails.
     */
    @Override
    public byte[] calcByAuk(int aukIdx,
                            byte[] data,
                            int dataLen,
                            DesKeyModeEnum desKeyMode,
                            CalcModeEnum calcMode) {

        if (aukIdx > 9
                || data == null
                || data.length < dataLen
                || dataLen <= 0
                || desKeyMode == null
                || calcMode == null) {
            return null;
        }
        byte[] finalData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, finalData, 0, dataLen);
        byte calcNum = 0x00;
        switch (calcMode) {
            case ENCRYPT:
                calcNum = 0x01;
                break;
            case DECRYPT:
                calcNum = 0x00;
                break;
            default:
                break;
        }
        // Only DES (0x00) and SM4 (0x03) are accepted; other modes return null before the key area
        // is opened.
        byte algorithm = 0x00;
        switch (algorithmMode) {
            case DES:
                algorithm = 0x00;
                break;
            case SM4:
                algorithm = 0x03;
                break;
            default:
                return null;
        }
        int flag;
        switch (desKeyMode) {
            case KEY_FIRST:
                flag = 0x00;
                break;
            case KEY_LAST:
                flag = 0x01;
                break;
            case KEY_ALL:
            default:
                flag = 0x02;
                break;
        }
        byte[] plaintext = new byte[finalData.length];
        int ret = -1;
        Ddi.ddi_innerkey_open();
        // CBC sends the whole padded buffer in one call with the IV and clears it afterwards;
        // every other mode is split into chunks with no IV and leaves cipherIv untouched.
        switch (cipherMode){
            case CBC:
                ret = Ddi.ddi_auk_data_process(calcNum,
                        algorithm,
                        (byte) aukIdx,
                        flag,
                        getCipherModeCode(cipherMode),
                        cipherIv,
                        finalData,
                        finalData.length,
                        plaintext);
                cipherIv = null;
                break;
            default:
                // ECB is processed in blocks of at most 512 bytes
                for (int i = 0; i < (finalData.length + 511) / 512; i++) {
                    int len = 512;
                    // The last chunk holds the remainder: 1200 bytes run as 512, 512 and 176.
                    if ((i * 512) + 512 > finalData.length) {
                        len = finalData.length - (i * 512);
                    }
                    byte[] block = Arrays.copyOfRange(finalData, (i * 512), (i * 512) + len);
                    byte[] out = new byte[len];
                    ret = Ddi.ddi_auk_data_process(calcNum,
                            algorithm,
                            (byte) aukIdx,
                            flag,
                            (byte) 0,
                            null,
                            block,
                            len,
                            out);
                    // A failed chunk stops the loop with ret non-zero, so partial output is
                    // dropped and null returned.
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, plaintext, (i * 512), len);
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return null;
        }
        return plaintext;
    }

    /**
     * Runs DES with one half of a work key or with the whole key. External pads get the call as
     * is, and KEY_ALL goes to calcByWKeyDes, which honours cipherMode and firmware support. The
     * half-key path below is ECB only, ignores cipherMode and firmware support, and uses StrHkey
     * with half 0 for KEY_FIRST and 1 otherwise.
     */
    @Override
    public byte[] desByWKey(int wKeyIndex,
                            WorkKeyTypeEnum wKeyTypeEnum,
                            byte[] data,
                            int dataLen,
                            DesKeyModeEnum desKeyMode,
                            CalcModeEnum calcMode) {

        if (pinPadType == PinPadTypeEnum.EXTERNAL) {
            return externalPinPad.desByWorkKey(wKeyIndex, wKeyTypeEnum,
                    data, dataLen, desKeyMode, calcMode);
        }
        // The null checks come after this test, so a null desKeyMode fails it and is rejected
        // below.
        if (desKeyMode == DesKeyModeEnum.KEY_ALL) {
            return calcByWKeyDes(wKeyIndex, wKeyTypeEnum, data, dataLen, calcMode);
        }
        byte[] finaldata;
        if (data == null || data.length == 0
                || wKeyIndex < 0
                || desKeyMode == null
                || calcMode == null) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        finaldata = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, finaldata, 0, dataLen);
        MasterKeyDao keyStore = new MasterKeyDao();
        // wKeyIndex is the owning master key's index; the record supplies the real slot of the
        // requested work-key type, as stored by writeWKey or writeWKeyByKek.
        KeyBean record = keyStore.findKey(wKeyIndex);
        keyStore.clearKeys();
        if (record == null) {
            return null;
        }
        byte[] plaintext = new byte[finaldata.length];
        int realIdx = 0;
        // Any type other than MAC, TD or PIN, including null, uses the TEK slot.
        if (wKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            realIdx = record.getTakRealIndex();
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            realIdx = record.getTdkRealIndex();
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            realIdx = record.getTpkRealIndex();
        } else {
            realIdx = record.getTekRealIndex();
        }
        LogUtils.debug("realIdx {}", realIdx);
        int ret = -1;
        Ddi.ddi_innerkey_open();
        // Each chunk of up to 512 bytes goes through a fresh StrHkey on area 1, the area the
        // work-key calls here use, and its output is copied to the same offset.
        for (int i = 0; i < (finaldata.length + 511) / 512; i++) {
            int len = 512;
            if ((i * 512) + 512 > finaldata.length) {
                len = finaldata.length - (i * 512);
            }
            byte[] block = Arrays.copyOfRange(finaldata, (i * 512), (i * 512) + len);
            StrHkey strHkey = new StrHkey();
            strHkey.setIndata(block);
            strHkey.setLen(len);
            strHkey.setHalf(desKeyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            strHkey.setArea(1);
            strHkey.setIndex(realIdx);
            if (calcMode == CalcModeEnum.ENCRYPT) {
                ret = Ddi.ddi_innerkey_ioctl_hkey_encrypt(strHkey);
            } else {
                ret = Ddi.ddi_innerkey_ioctl_hkey_decrypt(strHkey);
            }
            if (ret != 0) {
                break;
            }
            System.arraycopy(strHkey.getOutdata(), 0, plaintext, (i * 512), len);
        }
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return null;
        }
        return plaintext;
    }

    /**
     * DES with the whole work key. Data is zero-padded to a multiple of 8, such as 13 bytes to 16,
     * and sent in chunks of up to 512 bytes. Old firmware always runs ECB, while new firmware
     * follows cipherMode and carries the CBC chain across chunks. Returns the padded-length result
     * or null on any failure, including dataLen 0, where no chunk runs and ret stays -1; a
     * negative dataLen throws inside the try and also gives null.
     */
    private byte[] calcByWKeyDes(int wKeyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int dataLen,
                                 CalcModeEnum calcModeEnum) {
        if (pinPadType == PinPadTypeEnum.EXTERNAL) {
            return externalPinPad.desByWorkKey(wKeyIndex, workKeyType,
                    data, dataLen, DesKeyModeEnum.KEY_ALL, calcModeEnum);
        }
        try {
            byte[] finaldata;
            LogUtils.debug("dataLen {}", dataLen);
            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            finaldata = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, finaldata, 0, dataLen);
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(wKeyIndex);
            keyStore.clearKeys();
            if (record == null) {
                return null;
            }
            byte[] plaintext = new byte[finaldata.length];
            int realIdx = 0;
            if (workKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = record.getTakRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = record.getTdkRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = record.getTpkRealIndex();
            } else {
                realIdx = record.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}", realIdx);
            int ret = -1;
            // Old firmware has only ECB calls, so cipherMode and cipherIv are ignored and the IV
            // is left set.
            if (!supportNewInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (finaldata.length + 511) / 512; i++) {
                    int len = 512;
                    if ((i * 512) + 512 > finaldata.length) {
                        len = finaldata.length - (i * 512);
                    }
                    byte[] data1 = Arrays.copyOfRange(finaldata, (i * 512), (i * 512) + len);
                    byte[] out = new byte[len];
                    if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_encrypt(1, realIdx, len, data1, out);
                    } else {
                        ret = Ddi.ddi_innerkey_decrypt(1, realIdx, len, data1, out);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, plaintext, (i * 512), len);
                }
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    return null;
                }
                return plaintext;
            }
            Ddi.ddi_innerkey_open();
            switch (cipherMode) {
                case ECB:
                    LogUtils.debug("ECB mode");
                    for (int i = 0; i < (finaldata.length + 511) / 512; i++) {
                        int len = 512;
                        if ((i * 512) + 512 > finaldata.length) {
                            len = finaldata.length - (i * 512);
                        }
                        byte[] data1 = Arrays.copyOfRange(finaldata, (i * 512), (i * 512) + len);
                        byte[] out = new byte[len];
                        LogUtils.debug("byteLen {}", len);
                        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, realIdx, (byte) 0, null, data1, len, out);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, realIdx, (byte) 0, (byte) 0, null, data1, len, out);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(out, 0, plaintext, (i * 512), len);
                    }
                    break;
                case CBC:
                    LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(cipherIv));
                    // The first chunk uses the caller's IV; for 1024 bytes encrypted, chunk two's
                    // IV is bytes 504..511 of chunk one's output.
                    byte[] preBlockData = cipherIv;
                    for (int i = 0; i < (finaldata.length + 511) / 512; i++) {
                        int len = 512;
                        if ((i * 512) + 512 > finaldata.length) {
                            len = finaldata.length - (i * 512);
                        }
                        byte[] data1 = Arrays.copyOfRange(finaldata, (i * 512), (i * 512) + len);
                        byte[] out = new byte[len];
                        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, realIdx, (byte) 1, preBlockData, data1, len, out);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, realIdx, (byte) 0, (byte) 1, preBlockData, data1, len, out);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(out, 0, plaintext, (i * 512), len);
                        // the last cipher block chains into the next chunk
                        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                            preBlockData = Arrays.copyOfRange(out, len - 8, len);
                        } else {
                            preBlockData = Arrays.copyOfRange(data1, len - 8, len);
                        }
                    }
                    // The IV is cleared only in CBC; ECB leaves it for a later call.
                    cipherIv = null;
                    break;
                // Any other cipher mode leaves ret at -1, so null is returned.
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                return null;
            }
            LogUtils.debug("desResult len {}", plaintext.length);
            return plaintext;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SM4 with the whole work key, new firmware only. Data is zero-padded to a multiple of 16, so
     * 20 bytes become 32, and processed in chunks of up to 512 bytes. CBC is handled explicitly
     * and every other cipher mode runs as ECB. External pads get the unpadded data and length.
     */
    private byte[] calcByWKeySm4(int wKeyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int dataLen,
                                 CalcModeEnum calcModeEnum) {
        if (pinPadType == PinPadTypeEnum.EXTERNAL) {
            return externalPinPad.sm4ByWorkKey(wKeyIndex, workKeyType,
                    data, dataLen, calcModeEnum);
        }
        byte[] finaldata;

        if (!supportNewInterface) {
            return null;
        }
        if (data == null || data.length == 0) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        finaldata = new byte[(dataLen + 15) / 16 * 16];
        System.arraycopy(data, 0, finaldata, 0, dataLen);
        MasterKeyDao keyStore = new MasterKeyDao();
        KeyBean record = keyStore.findKey(wKeyIndex);
        keyStore.clearKeys();
        if (record == null) {
            return null;
        }
        byte[] plaintext = new byte[finaldata.length];
        int readIdx = 0;
        if (workKeyType == WorkKeyTypeEnum.MACKEY) {
            readIdx = record.getTakRealIndex();
        } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
            readIdx = record.getTdkRealIndex();
        } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
            readIdx = record.getTpkRealIndex();
        } else {
            readIdx = record.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", readIdx);
        int[] eLen = new int[1];
        int ret = -1;
        Ddi.ddi_innerkey_open();
        switch (cipherMode) {
            case CBC:
                // The IV is used once. Each later 512-byte chunk is chained with the last 16 bytes
                // of the previous chunk's ciphertext, and cipherIv is cleared afterwards.
                byte[] ivTemp = cipherIv;
                for (int i = 0; i < (finaldata.length + 511) / 512; i++) {
                    int len = 512;
                    if ((i * 512) + 512 > finaldata.length) {
                        len = finaldata.length - (i * 512);
                    }
                    byte[] data1 = Arrays.copyOfRange(finaldata, (i * 512), (i * 512) + len);
                    byte[] out = new byte[len];
                    if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, readIdx, (byte) 1, ivTemp, data1, len, out, eLen);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, readIdx, 0, (byte) 1, ivTemp, data1, len, out, eLen);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, plaintext, (i * 512), len);
                    ivTemp = Arrays.copyOfRange(calcModeEnum == CalcModeEnum.ENCRYPT ? out : data1, len - 16, len);
                }
                cipherIv = null;
                break;
            // Any mode other than CBC runs as ECB with no IV, and cipherIv is left untouched.
            default:
                for (int i = 0; i < (finaldata.length + 511) / 512; i++) {
                    int len = 512;
                    if ((i * 512) + 512 > finaldata.length) {
                        len = finaldata.length - (i * 512);
                    }
                    byte[] data1 = Arrays.copyOfRange(finaldata, (i * 512), (i * 512) + len);
                    byte[] out = new byte[len];
                    if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, readIdx,
                                (byte) 0, null, data1, len, out, eLen);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, readIdx,
                                0, (byte) 0, null, data1, len, out, eLen);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, plaintext, (i * 512), len);
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return null;
        }
        return plaintext;
    }

    /**
     * Picks the key form from algorithmMode: DES and SM4 use the whole MAC key, and DUKPT treats
     * wKeyIndex as a DUKPT slot with the request key. AES gives null.
     */
    @Override
    public byte[] calcMac(int wKeyIndex, MacAlgorithmModeEnum macMode, byte[] data) {
        switch (algorithmMode){
            case DES:
            case SM4:
                return calcMac(wKeyIndex, macMode, DesKeyModeEnum.KEY_ALL, data);
            case DUKPT:
                return calcMac(wKeyIndex, macMode, DukptKeyModeEnum.REQUEST, data);
            default:break;
        }
        return null;
    }

    /**
     * Dispatches on macMode and then on algorithmMode. desKeyMode reaches only the DES ECB, CBC
     * and MAC9606 routines, yet must be non-null in every case. SM4 ECB and CBC need new firmware,
     * SM4 has no X919, and DUKPT cases go to the DUKPT overload with the request key. Any
     * exception, including a missing native method, gives null.
     */
    @Override
    public byte[] calcMac(int wKeyIndex, MacAlgorithmModeEnum macMode, DesKeyModeEnum desKeyMode, byte[] data) {

        try {

            if (data == null
                    || data.length == 0
                    || wKeyIndex < 0
                    || desKeyMode == null
                    || macMode == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", wKeyIndex, data.length);
            switch (macMode) {
                case ECB:
                    switch (algorithmMode) {
                        case DES:
                            return calcEcbMacDes(wKeyIndex, data, desKeyMode);
                        case SM4:
                            if (!supportNewInterface) {
                                return null;
                            }
                            return calcEcbMacSm4(wKeyIndex, data);
                        case DUKPT:
                            // desKeyMode is dropped on the DUKPT route; the DUKPT overload chooses
                            // the key itself.
                            return calcMac(wKeyIndex, macMode, DukptKeyModeEnum.REQUEST, data);
                        default:return null;
                    }
                case CBC:
                    switch (algorithmMode) {
                        case DES:
                            return calcCbcMacDes(wKeyIndex, data, desKeyMode);
                        case SM4:
                            if (!supportNewInterface) {
                                return null;
                            }
                            return calcCbcMacSm4(wKeyIndex, data);
                        case DUKPT:
                            return calcMac(wKeyIndex, macMode, DukptKeyModeEnum.REQUEST, data);
                        default:return null;
                    }
                case X919:
                    switch (algorithmMode) {
                        case DES:
                            return calcX919MacDes(wKeyIndex, data);
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return calcMac(wKeyIndex, macMode, DukptKeyModeEnum.REQUEST, data);
                        default:return null;
                    }
                // MAC9606 has no DUKPT case, so DUKPT mode returns null here.
                case MAC9606:
                    switch (algorithmMode){
                        case DES:
                            return calcMac9606Des(wKeyIndex, data, desKeyMode);
                        case SM4:
                            byte[] result = calcMac9606Sm4(wKeyIndex, data);
                            return result;
                        default:return null;
                    }
                default:return null;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Computes a MAC with a DUKPT key on new firmware only. Indexes 0..19 split into two groups of
     * ten, so 13 becomes group 1, index 3. X919 is sent as 0x05, CBC as 0x04, and ECB or any other
     * mode, MAC9606 included, as 0x03; RESPONSE selects key mode 1, otherwise 0. The data goes
     * unpadded, an empty array is accepted, and the 8-byte MAC is returned only when the native
     * result is 0.
     */
    @Override
    public byte[] calcMac(int dukptKeyIndex,
                          MacAlgorithmModeEnum macAlgorithmModeEnum,
                          DukptKeyModeEnum dukptKeyModeEnum,
                          byte[] data) {

        if (!supportNewInterface) {
            return null;
        }
        if (dukptKeyIndex > 19 || data == null || dukptKeyIndex < 0 || macAlgorithmModeEnum == null || dukptKeyModeEnum == null) {
            return null;
        }
        int groupIndex = 0;
        int group = 0;
        if (dukptKeyIndex < 10) {
            groupIndex = dukptKeyIndex;
            group = 0;
        } else {
            groupIndex = dukptKeyIndex - 10;
            group = 1;
        }
        int algorithmModeEnum = 0x03;
        switch (macAlgorithmModeEnum) {
            case X919:
                algorithmModeEnum = 0x05;
                break;
            case CBC:
                algorithmModeEnum = 0x04;
                break;
            case ECB:
            default:
                break;
        }
        int keyModeEnum = 0;
        switch (dukptKeyModeEnum) {
            case RESPONSE:
                keyModeEnum = 1;
                break;
            case REQUEST:
            default:
                keyModeEnum = 0;
                break;
        }
        byte[] mac = new byte[8];
        Ddi.ddi_dukpt_open();

        LogUtils.debug("alg {},mode {}", algorithmModeEnum, keyModeEnum);
        int ret = Ddi.ddi_dukpt_get_mac((byte) group, groupIndex, algorithmModeEnum, keyModeEnum, data, data.length, mac);
        Ddi.ddi_dukpt_close();
        if (ret == 0) {
            return mac;
        }
        return null;
    }

    /**
     * Encrypts with a master key. External pads receive algorithmMode and the raw data; internally
     * DES and SM4 have separate helpers and other modes give null.
     */
    @Override
    public byte[] encryptByMKey(int mKeyIdx,
                                byte[] data,
                                int dataLen) {
        if(pinPadType == PinPadTypeEnum.EXTERNAL){
            return externalPinPad.cryptWithMasterKey(mKeyIdx, data, dataLen, algorithmMode, CalcModeEnum.ENCRYPT);
        }
        switch (algorithmMode){
            case DES:
                return encryptByMKeyDes(mKeyIdx,data,dataLen);
            case SM4:return encryptByMKeySm4(mKeyIdx,data,dataLen);
            default:break;
        }
        return null;
    }

    /**
     * DES with a master key. Data is zero-padded to a multiple of 8 and encrypted in chunks of up
     * to 512 bytes. The master key is looked up, or adopted on new firmware after a hardware
     * check. Old firmware runs ECB only; new firmware follows cipherMode, chaining CBC from the
     * last 8 ciphertext bytes of each chunk and clearing the IV afterwards.
     */
    private byte[] encryptByMKeyDes(int mKeyIdx, byte[] data, int dataLen) {
        try {
            byte[] finalData;

            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            finalData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, finalData, 0, dataLen);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(mKeyIdx);
            if (record == null) {
                if (!supportNewInterface) {
                    keyStore.clearKeys();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    return null;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                record = new KeyBean(mKeyIdx, mKeyIdx, 0);
                keyStore.saveKey(record);
                keyStore.clearKeys();
            }
            // The area is 1 when getIsTmsKey() is 1, else 0, and the same value goes to every
            // native call below.
            int group = record.getIsTmsKey() == 1 ? 1 : 0;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", record.getmKeyRealIndex());
            byte[] out = new byte[finalData.length];
            int ret = -1;
            if (!supportNewInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (finalData.length + 511) / 512; i++) {
                    int len = 512;
                    if ((i * 512) + 512 > finalData.length) {
                        len = finalData.length - (i * 512);
                    }
                    byte[] data1 = Arrays.copyOfRange(finalData, (i * 512), (i * 512) + len);
                    byte[] data2 = new byte[len];
                    ret = Ddi.ddi_innerkey_encrypt(group, record.getmKeyRealIndex(), len, data1, data2);
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(data2, 0, out, (i * 512), len);
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                switch (cipherMode){
                    case CBC:
                        byte[] preBlockData = cipherIv;
                        for (int i = 0; i < (finalData.length + 511) / 512; i++) {
                            int len = 512;
                            if ((i * 512) + 512 > finalData.length) {
                                len = finalData.length - (i * 512);
                            }
                            byte[] data1 = Arrays.copyOfRange(finalData, (i * 512), (i * 512) + len);
                            byte[] data2 = new byte[len];
                            ret = Ddi.ddi_innerkey_des_encrypt(group, record.getmKeyRealIndex(), (byte) 1, preBlockData, data1, len, data2);
                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(data2, 0, out, (i * 512), len);
                            preBlockData = Arrays.copyOfRange(data2, len - 8, len);
                        }
                        cipherIv = null;
                        break;
                    // ECB and any other non-CBC mode run without an IV, leaving cipherIv as it is.
                    default:
                        for (int i = 0; i < (finalData.length + 511) / 512; i++) {
                            int len = 512;
                            if ((i * 512) + 512 > finalData.length) {
                                len = finalData.length - (i * 512);
                            }
                            byte[] data1 = Arrays.copyOfRange(finalData, (i * 512), (i * 512) + len);
                            byte[] data2 = new byte[len];
                            ret = Ddi.ddi_innerkey_des_encrypt(group, record.getmKeyRealIndex(), (byte) 0, null, data1, len, data2);
                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(data2, 0, out, (i * 512), len);
                        }
                        break;
                }
                Ddi.ddi_innerkey_close();
            }
            if (ret != 0) {
                return null;
            }
            return out;
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SM4 with a master key, new firmware only: zero-pads to a multiple of 16 and encrypts in
     * chunks of up to 512 bytes. Unlike the DES helper it always uses area 0. CBC chains from the
     * last 16 ciphertext bytes of each chunk and clears the IV, ECB runs without one, and any
     * other cipher mode leaves ret at -1 and returns null.
     */
    private byte[] encryptByMKeySm4(int mKeyIdx, byte[] data, int dataLen) {
        try {
            byte[] finalData;
            if (!supportNewInterface) {
                return null;
            }
            if (data == null || data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }

            finalData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, finalData, 0, dataLen);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(mKeyIdx);
            if (record == null) {
                if (!supportNewInterface) {
                    keyStore.clearKeys();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                LogUtils.debug("ddi_innerkey_ioctl_key_check {}", keyCheck);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    return null;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                record = new KeyBean(mKeyIdx, mKeyIdx, 0);
                keyStore.saveKey(record);
                keyStore.clearKeys();
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", record.getmKeyRealIndex());
            int[] len = new int[1];
            byte[] out = new byte[finalData.length];
            int ret = -1;

            Ddi.ddi_innerkey_open();
            switch (cipherMode){
                case CBC:
                    byte[] ivTmp = cipherIv;
                    for (int i = 0; i < (finalData.length + 511) / 512; i++) {
                        int esLen = 512;
                        if ((i * 512) + 512 > finalData.length) {
                            esLen = finalData.length - (i * 512);
                        }
                        byte[] data1 = Arrays.copyOfRange(finalData, (i * 512), (i * 512) + esLen);
                        byte[] data2 = new byte[esLen];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, record.getmKeyRealIndex(), (byte) 1, ivTmp, data1, esLen, data2, len);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(data2, 0, out, (i * 512), esLen);
                        ivTmp = Arrays.copyOfRange(data2, esLen - 16, esLen);
                    }
                    cipherIv = null;
                    break;
                case ECB:
                    for (int i = 0; i < (finalData.length + 511) / 512; i++) {
                        int esLen = 512;
                        if ((i * 512) + 512 > finalData.length) {
                            esLen = finalData.length - (i * 512);
                        }
                        byte[] data1 = Arrays.copyOfRange(finalData, (i * 512), (i * 512) + esLen);
                        byte[] data2 = new byte[esLen];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, record.getmKeyRealIndex(), (byte) 0, null, data1, esLen, data2, len);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(data2, 0, out, (i * 512), esLen);
                    }
                    break;
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                return null;
            }
            return out;
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the master-key record, then on new firmware also deletes area 0 slot mKeyIdx and
     * returns whether that native call gave 0, whatever the store reported. Old firmware only
     * touches the store and returns true when it removed at least one record. Work keys under the
     * master key are not deleted here.
     */
    @Override
    public boolean deleteMKey(int mKeyIdx) {
        int count;
        try {

            if (mKeyIdx < 0) {
                return false;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            // The record goes first, so a failed hardware delete still leaves no record behind.
            count = keyStore.deleteKey(mKeyIdx);
            keyStore.clearKeys();

            if (supportNewInterface) {
                Ddi.ddi_innerkey_open();
                boolean ret;
                ret = Ddi.ddi_innerkey_delete_key(0, mKeyIdx) == 0;
                Ddi.ddi_innerkey_close();
                return ret;
            }
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
            return false;
        }
        return count > 0;
    }

    /**
     * Deletes one work key on new firmware: the record for wKeyIdx supplies the real slot for the
     * type, and that area 1 slot is deleted. A missing record, old firmware or a type outside the
     * four listed gives false. The record itself is not changed.
     */
    @Override
    public boolean deleteWKey(int wKeyIdx, WorkKeyTypeEnum wKeyTypeEnum) {

        boolean ret;
        try {
            if (wKeyIdx < 0) {
                return false;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            // A missing record returns false.
            KeyBean record = keyStore.findKey(wKeyIdx);
            if (record == null) {
                keyStore.clearKeys();
                return false;
            }

            if(!supportNewInterface){
                return false;
            }
            Ddi.ddi_innerkey_open();
            if (WorkKeyTypeEnum.MACKEY == wKeyTypeEnum) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getTakRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.TDKEY == wKeyTypeEnum) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getTdkRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == wKeyTypeEnum) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getTekRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.PINKEY == wKeyTypeEnum) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getTpkRealIndex()) == 0;
            }else {
                ret = false;
            }
            keyStore.clearKeys();
            Ddi.ddi_innerkey_close();
            return ret;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports whether a master key exists. An external pad is probed by DES-encrypting 16 zero
     * bytes with the key and checking for a non-null result. Internally a MasterKeyDao record
     * alone is enough; without one, new firmware asks the hardware and, when the key is there,
     * saves a record so later lookups skip the check.
     */
    @Override
    public boolean isKeyExist(int keyIdx) {

        try {
            if (keyIdx < 0) {
                return false;
            }
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return externalPinPad.cryptWithMasterKey(keyIdx, new byte[16], 16, AlgorithmModeEnum.DES,
                        CalcModeEnum.ENCRYPT) != null;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(keyIdx);
            if (record != null) {
                return true;
            }
            if (!supportNewInterface) {
                keyStore.clearKeys();
                return false;
            }
            Ddi.ddi_innerkey_open();
            int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
            Ddi.ddi_innerkey_close();
            if (keyCheck != 0) {
                return false;
            }
            keyStore.saveKey(new KeyBean(keyIdx, keyIdx, 0));
            keyStore.clearKeys();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports whether a work key of the type exists under master key keyIdx. The single |
     * evaluates both sides but gives the same result as ||. External pads are probed by encrypting
     * 16 zero bytes; internally the record must exist and the area 1 check at the type's recorded
     * slot must return 0. No firmware check is made.
     */
    @Override
    public boolean isKeyExist(int keyIdx, WorkKeyTypeEnum wKeyTypeEnum) {

        try {
            if (keyIdx < 0 | wKeyTypeEnum == null) {
                return false;
            }
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return externalPinPad.desByWorkKey(keyIdx, wKeyTypeEnum, new byte[16], 16,
                        DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT) != null;
            }
            MasterKeyDao keyStore = new MasterKeyDao();
            KeyBean record = keyStore.findKey(keyIdx);
            keyStore.clearKeys();
            if (record == null) {
                return false;
            }
            Ddi.ddi_innerkey_open();
            int nRet = -1;
            switch (wKeyTypeEnum) {
                case PINKEY:
                    nRet = Ddi.ddi_innerkey_ioctl_key_check(1, record.getTpkRealIndex());
                    break;
                case MACKEY:
                    nRet = Ddi.ddi_innerkey_ioctl_key_check(1, record.getTakRealIndex());
                    break;
                case TDKEY:
                    nRet = Ddi.ddi_innerkey_ioctl_key_check(1, record.getTdkRealIndex());
                    break;
                case ENCRYPTIONKEY:
                    nRet = Ddi.ddi_innerkey_ioctl_key_check(1, record.getTekRealIndex());
                    break;
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (nRet != 0) {
                return false;
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Erases every key the store knows. On new firmware each record's master slot, by both logical
     * and real index, and its four work slots are deleted; old firmware only clears the store. The
     * store is emptied afterwards, and true is returned unless an exception occurs. Keys present
     * in hardware but never recorded are not touched.
     */
    @Override
    public boolean format() {

        try {
            MasterKeyDao keyStore = new MasterKeyDao();
            if (supportNewInterface) {
                List<KeyBean> keyRecords = keyStore.listKeys();
                if (keyRecords != null) {
                    // Native results are ignored, so a slot that is already empty does not stop
                    // the loop.
                    Ddi.ddi_innerkey_open();
                    for (KeyBean keyRecord : keyRecords) {
                        LogUtils.debug("del mkey idx {},{}", keyRecord.getmKeyIndex(), keyRecord.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyRecord.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyRecord.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyRecord.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyRecord.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyRecord.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyRecord.getTpkRealIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            keyStore.deleteAll();
            keyStore.clearKeys();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the key device and calls ddi_key_clear before a new text entry, and gives it a fresh
     * pinBuffer; closeKeyAndCancelTimer is its counterpart.
     */
    private void openKeyAndClearBuffer() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        pinBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Runs from inside the text-entry timer task when the entry ends; java.util.Timer allows
     * cancel from its own task, and the current run still finishes. Clearing the field lets
     * inputText start again.
     */
    private void closeKeyAndCancelTimer() {

        Ddi.ddi_key_close();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Starts a text entry that polls ddi_key_read every 200 ms on a Timer thread and reports to
     * the listener from that thread. It returns -2 for bad arguments, -1 when an entry is running
     * or on an isG870Model device, -5 for an external pad, and 0 once polling starts.
     * inputCallback is not set, so isInputting stays false during text entry and the timer check
     * is what blocks a second start.
     */
    @Override
    public int inputText(int timeout, OnPinPadInputListener listener, InputModeEnum inputMode) {

        try {
            if (listener == null
                    || timeout < 0
                    || inputMode == null) {
                return -2;
            }
            if (isInputting() || timer != null) {
                return -1;
            }
            if (DeviceProperties.isG870Model()) {
                return -1;
            }
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            openKeyAndClearBuffer();

            timer = new Timer();
            TimerTask timerTask = new TimerTask() {

                int ret;
                int[] status = new int[2];
                byte key = 0;

                @Override
                public void run() {

                    ret = Ddi.ddi_key_read(status);
                    // A result of 0 means no key this tick, so nothing happens until the next
                    // poll.
                    if (ret != 0) {

                        if (ret == 1) {

                            // status[0] holds the raw key, converted to a key byte by
                            // KeyUtils.toKeyCode.
                            key = KeyUtils.toKeyCode(status[0]);

                            // 13 ends the entry and passes the buffer as collected; 24 ends it
                            // with -7004. Both close the key device and stop the timer.
                            if (key == 13) {
                                listener.onInputResult(0, pinBuffer.toByteArray());
                                closeKeyAndCancelTimer();
                            } else if (key == 24) {
                                listener.onInputResult(-7004, null);
                                closeKeyAndCancelTimer();
                            } else {
                                // -2 empties the buffer and is still echoed to the listener as -2.
                                if (key == -2){
                                    pinBuffer.reset();
                                } else {
                                    pinBuffer.write(key);
                                }
                                // PASSWORD mode masks only digits, and only in the echo; the
                                // buffer keeps the real digit, which is returned when 13 arrives.
                                if (inputMode == InputModeEnum.PASSWORD && key >= '0' && key <= '9') {
                                    key = '*';
                                }
                                listener.onSendKey(key);
                            }
                        } else {
                            // Read errors end the entry: -2 maps to -7009, -5 to -7004 and any
                            // other code to -7999.
                            if(ret == -2){
                                listener.onInputResult(-7009, null);
                                closeKeyAndCancelTimer();
                            } else if (ret == -5){
                                listener.onInputResult(-7004, null);
                                closeKeyAndCancelTimer();
                            } else {
                                listener.onInputResult(-7999, null);
                                closeKeyAndCancelTimer();
                            }
                        }
                    }
                }

            };
            // Starts at once and repeats every 200 ms until a terminal key or error cancels it.
            timer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends touch rectangles for the on-screen PIN keys and returns 10 bytes from
     * ddi_pin_getPinRandom, or null on failure or for an external pad. Every rectangle getter in
     * padLayoutEntity must return non-null: only UnsatisfiedLinkError is caught, so a missing
     * rectangle throws to the caller. Success sets pinLayoutReady, switching the next PIN entry to
     * the layout path.
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity padLayoutEntity) {

        try {
            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (padLayoutEntity == null) {
                return null;
            }

            // Fifteen rectangles of four ints fill all 60 entries. The array carries no key
            // labels, so block order alone identifies each key: 1, 2, 3, cancel, 4, 5, 6, clear,
            // 7, 8, 9, unused, 10, unused, confirm; key 5's left edge, for example, is pos[20].
            int[] pos = new int[60];
            int index = 0;

            pos[index++] = padLayoutEntity.getKey1().left;
            pos[index++] = padLayoutEntity.getKey1().top;
            pos[index++] = padLayoutEntity.getKey1().right;
            pos[index++] = padLayoutEntity.getKey1().bottom;

            pos[index++] = padLayoutEntity.getKey2().left;
            pos[index++] = padLayoutEntity.getKey2().top;
            pos[index++] = padLayoutEntity.getKey2().right;
            pos[index++] = padLayoutEntity.getKey2().bottom;

            pos[index++] = padLayoutEntity.getKey3().left;
            pos[index++] = padLayoutEntity.getKey3().top;
            pos[index++] = padLayoutEntity.getKey3().right;
            pos[index++] = padLayoutEntity.getKey3().bottom;

            pos[index++] = padLayoutEntity.getKeyCancel().left;
            pos[index++] = padLayoutEntity.getKeyCancel().top;
            pos[index++] = padLayoutEntity.getKeyCancel().right;
            pos[index++] = padLayoutEntity.getKeyCancel().bottom;

            pos[index++] = padLayoutEntity.getKey4().left;
            pos[index++] = padLayoutEntity.getKey4().top;
            pos[index++] = padLayoutEntity.getKey4().right;
            pos[index++] = padLayoutEntity.getKey4().bottom;

            pos[index++] = padLayoutEntity.getKey5().left;
            pos[index++] = padLayoutEntity.getKey5().top;
            pos[index++] = padLayoutEntity.getKey5().right;
            pos[index++] = padLayoutEntity.getKey5().bottom;

            pos[index++] = padLayoutEntity.getKey6().left;
            pos[index++] = padLayoutEntity.getKey6().top;
            pos[index++] = padLayoutEntity.getKey6().right;
            pos[index++] = padLayoutEntity.getKey6().bottom;

            pos[index++] = padLayoutEntity.getKeyClear().left;
            pos[index++] = padLayoutEntity.getKeyClear().top;
            pos[index++] = padLayoutEntity.getKeyClear().right;
            pos[index++] = padLayoutEntity.getKeyClear().bottom;

            pos[index++] = padLayoutEntity.getKey7().left;
            pos[index++] = padLayoutEntity.getKey7().top;
            pos[index++] = padLayoutEntity.getKey7().right;
            pos[index++] = padLayoutEntity.getKey7().bottom;

            pos[index++] = padLayoutEntity.getKey8().left;
            pos[index++] = padLayoutEntity.getKey8().top;
            pos[index++] = padLayoutEntity.getKey8().right;
            pos[index++] = padLayoutEntity.getKey8().bottom;

            pos[index++] = padLayoutEntity.getKey9().left;
            pos[index++] = padLayoutEntity.getKey9().top;
            pos[index++] = padLayoutEntity.getKey9().right;
            pos[index++] = padLayoutEntity.getKey9().bottom;

            // unused key position
            pos[index++] = -1;
            pos[index++] = -1;
            pos[index++] = -1;
            pos[index++] = -1;

            pos[index++] = padLayoutEntity.getKey10().left;
            pos[index++] = padLayoutEntity.getKey10().top;
            pos[index++] = padLayoutEntity.getKey10().right;
            pos[index++] = padLayoutEntity.getKey10().bottom;

            // unused key position
            pos[index++] = -1;
            pos[index++] = -1;
            pos[index++] = -1;
            pos[index++] = -1;

            pos[index++] = padLayoutEntity.getKeyConfirm().left;
            pos[index++] = padLayoutEntity.getKeyConfirm().top;
            pos[index++] = padLayoutEntity.getKeyConfirm().right;
            pos[index++] = padLayoutEntity.getKeyConfirm().bottom;

            // A non-zero result returns null before any flag changes.
            int ret = Ddi.ddi_enter_pinMode(2, pos);
            if (ret != 0) {
                return null;
            }

            // The keyboard order is set after entering pin mode and before the key bytes are read;
            // a missing native method is logged and ignored.
            try {
                if (pinKeyboardMode != null) {
                    switch (pinKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;

                        case RANDOM:
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            byte[] key = new byte[10];
            // A non-zero result returns null with pinLayoutReady still false, even though pin mode
            // was entered.
            ret = Ddi.ddi_pin_getPinRandom(key);
            if (ret != 0) {
                return null;
            }

            pinLayoutReady = true;

            return key;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called from the PIN timer tasks on key, confirm and cancel events.
     */
    private void resetIdleTimeout() {
        // Each key event beeps for 40 ms.
        int timeOutSec = 40;
        // The sound manager is created lazily under the lock, so key callbacks do not create two
        // of them. It is never created where the buzzer is unsupported.
        synchronized (this) {
            if(this.keepAliveTimer == null && DeviceProperties.hasBeeper()){
                this.keepAliveTimer = new SoundManager();
            }
        }
        if(this.keepAliveTimer != null){
            keepAliveTimer.beep(timeOutSec);
        }
    }

    /**
     * Common engine for the internal PIN methods. It checks the allowed lengths, refuses a second
     * entry with -1, stores the callback, prepares the device through setupPinInput and schedules
     * a 200 ms poller. The poller reads PinControl events on an isG870Model device without a
     * layout, and ddi_pin_input_press otherwise. A confirm is accepted only when the buffer length
     * equals an allowed length. Exceptions stop input, report -7999 and return -1.
     */
    private int startPinInput(int[] inputPinLenList, int timeout, PinInputCallback callback) {

        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);

            int tmpInputPinLenList[] = inputPinLenList;
            // This sorts the caller's array itself, not a copy, so the confirm loops below and the
            // caller see it ascending. An empty array makes the max lookup read index 0 and throw,
            // which the catch turns into -7999 and -1.
            Arrays.sort(tmpInputPinLenList);
            // Lengths above 12 or a null callback return -2; for example {4, 6, 14} fails on 14.
            // stopPinInput runs first, so an entry already in progress is ended by such a call.
            if(tmpInputPinLenList[Math.max(0,tmpInputPinLenList.length-1)] > 12
                    || callback == null){
                stopPinInput();
                return -2;
            }

            // An entry already running is left alone and -1 is returned; unlike the argument check
            // above, nothing is stopped.
            if (isInputting()) {
                return -1;
            }
            // Set before setupPinInput and the timer, so isInputting turns true only once the
            // timer below also exists.
            inputCallback = callback;
            setupPinInput(inputPinLenList, timeout);
            timer = new Timer();
            TimerTask timerTask;
            // The PinControl path is used only on an isG870Model device where setPinpadLayout has
            // not succeeded since the last stop.
            if (DeviceProperties.isG870Model() && !pinLayoutReady) {
                timerTask = new TimerTask() {
                    int ret;
                    int[] outEventType = new int[1];
                    int[] outputLength = new int[1];
                    byte[] szOutputData = new byte[1024];

                    @Override
                    public void run() {
                        // A positive ret means an event was delivered; zero or negative means none
                        // this tick.
                        ret = pinControl.get_next_event(outEventType, outputLength, szOutputData);
                        if (ret > 0) {
                            // Events 4 and 5 change the buffer: 4 adds one '*' placeholder, so
                            // only the count matters, and 5 deletes or clears according to
                            // pinKeyboardClearMode.
                            if (outEventType[0] == 4 || outEventType[0] == 5) {
                                resetIdleTimeout();
                                if (outEventType[0] == 4) {
                                    pinBuffer.write((byte) '*');
                                    // VISIBLE redraws the on-screen asterisk count from the new
                                    // buffer length.
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinKeyboardPinMaskMode)) {
                                        pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                    }
                                    callback.onSendKey2((byte) '*');
                                } else {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(pinKeyboardClearMode)) {
                                        pinBuffer.backspace();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinKeyboardPinMaskMode)) {
                                            pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                        }
                                        callback.onSendKey2((byte) 0x08);
                                    } else {
                                        pinBuffer.reset();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinKeyboardPinMaskMode)) {
                                            pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                        }
                                        callback.onSendKey2((byte) 0xfe);
                                    }
                                }
                            } else if (outEventType[0] == 1) {
                                // Event 1 cancels: the surface is hidden and -7004 reported.
                                resetIdleTimeout();
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onResult(-7004);
                            } else if (outEventType[0] == 2 || outEventType[0] == 3) {
                                // Events 2 and 3 confirm. With allowed lengths {4, 6}, a confirm
                                // after 5 keys is ignored and polling continues, while after 6 it
                                // reports 0. If 0 is allowed and nothing was typed, the match
                                // yields -7003.
                                resetIdleTimeout();
                                if(inputPinLenList != null){
                                    for(int inputPinLen:inputPinLenList){
                                        if(inputPinLen == pinBuffer.toByteArray().length){
                                            pinControl.exit_check();
                                            pinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            stopPinInput();
                                            callback.onResult(pinBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }
                                    }
                                } else {
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(pinBuffer.toByteArray().length > 0 ? 0 : -7003);
                                }
                            } else if (outEventType[0] == 6) {
                                // Event 6 maps to -7009 and any other positive event to -7999.
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onResult(-7009);
                            } else {
                                pinControl.exit_check();
                                pinControl.hide_surface();
                                stopPinInput();
                                callback.onResult(-7999);
                            }
                        }
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    int    ret;
                    byte[] key = new byte[2];
                    @Override
                    public void run() {
                        Arrays.fill(key, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(key);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        // -3 means no key yet; the task returns and polls again in 200 ms.
                        if (ret == -3) {
                            return;
                        }
                        if (ret == 0) {
                            resetIdleTimeout();
                            // Key 13 confirms under the same length rule as the PinControl path; a
                            // length that matches nothing leaves entry running.
                            if (key[0] == 13) {
                                for(int inputPinLen:inputPinLenList){
                                    if(inputPinLen == pinBuffer.toByteArray().length){
                                        stopPinInput();
                                        callback.onResult(pinBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        return;
                                    }
                                }
                            } else if (key[0] == 24) {
                                // Key 24 cancels with -7004.
                                stopPinInput();
                                callback.onResult(-7004);
                            } else if(key[0] == -2){
                                if (PinKeyboardClearModeEnum.BACKSPACE.equals(pinKeyboardClearMode)) {
                                    pinBuffer.backspace();
                                    callback.onSendKey2((byte)0x08);
                                } else {
                                    pinBuffer.reset();
                                    callback.onSendKey2((byte)0xfe);
                                }
                            } else {
                                // Other keys are stored and echoed as the device reported them.
                                pinBuffer.write(key[0]);
                                callback.onSendKey2(key[0]);
                            }
                        } else if(ret == -2 || ret == 1){
                            // Read result -2 or 1 ends with -7009, -5 with -7004, and any other
                            // code with -7999.
                            stopPinInput();
                            callback.onResult(-7009);
                        } else if(ret == -5){
                            resetIdleTimeout();
                            stopPinInput();
                            callback.onResult(-7004);
                        } else {
                            stopPinInput();
                            callback.onResult(-7999);
                        }
                    }
                };
            }
            timer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // On an exception the entry is torn down and the callback, when given, receives -7999
            // on this thread.
            stopPinInput();
            if (callback != null) {
                callback.onResult(-7999);
            }
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Runs an internal PIN entry and, on a successful confirm, builds an encrypted PIN block from
     * the PIN key under master key keyIndex and the PAN. panBlock must hold at least 13 ASCII
     * digits, and invalid arguments stop any running entry and return -2. The listener receives 0
     * with the block, or -7001 or -7999 with 8 zero bytes, and non-zero entry results are
     * forwarded with 8 zero bytes. pinPadType is not consulted.
     */
    @Override
    public int inputOnlinePin(int[] inputPinLenList, int timeout, byte[] panBlock, int keyIndex, PinAlgorithmModeEnum algorithmEnum, OnPinPadInputListener listener) {

        try {

            if (null == panBlock
                    || panBlock.length == 0
                    || panBlock.length < 13
                    || inputPinLenList == null
                    || inputPinLenList.length == 0
                    || timeout < 0
                    || keyIndex < 0
                    || algorithmEnum == null
                    || listener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }

            return startPinInput(inputPinLenList, timeout, new PinInputCallback() {
                @Override
                public void onResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinBlock = new byte[8];
                        MasterKeyDao keyStore = new MasterKeyDao();
                        KeyBean record = keyStore.findKey(keyIndex);
                        keyStore.clearKeys();
                        // A missing key record is only an error when not in DUKPT mode. DUKPT
                        // addresses its key by group and index, so it needs no KeyBean.
                        if (record == null && !AlgorithmModeEnum.DUKPT.equals(algorithmMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            // realPinIdx is the PIN work key's real slot as stored by the work-key
                            // loaders; in DUKPT mode without a record it stays 0, and the DUKPT
                            // branch does not use it.
                            int realPinIdx = 0;
                            if (record != null) {
                                realPinIdx = record.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", realPinIdx);
                            }
                            byte[] matchPan = new byte[8];
                            if (panBlock != null) {
                                // The 12 digits before the last are packed as 6 bytes into
                                // positions 2..7, leaving bytes 0..1 zero. For the PAN
                                // 1234567890123456 the digits are 456789012345, giving 00 00 45 67
                                // 89 01 23 45.
                                String pan = ByteUtils.asciiByteArray2String(panBlock);
                                // the 12 PAN digits preceding the check digit
                                System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 13, pan.length() - 1)), 0, matchPan, 2, 6);
                            }
                            // Old firmware supports only DES here; SM4 and DUKPT give -1, which
                            // the listener sees as -7999.
                            if (!supportNewInterface) {
                                switch (algorithmMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, realPinIdx, 8, matchPan, pinBlock);
                                        break;
                                    case SM4:
                                    case DUKPT:
                                        ret = -1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int[] outLen = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (algorithmMode) {
                                    case DES: {
                                        // DES sends the 8-byte PAN block with a CBC flag from
                                        // cipherMode and the IV, which is then cleared.
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0,
                                                realPinIdx,
                                                (byte)(cipherMode == CipherModeEnum.CBC ? 1 : 0) ,
                                                cipherIv,
                                                8,
                                                matchPan,
                                                outLen,
                                                pinBlock);
                                        cipherIv = null;
                                        break;
                                    }
                                    case SM4: {
                                        // SM4 places the same 8-byte PAN block in the right half
                                        // of a 16-byte block and returns a 16-byte PIN block.
                                        byte[] finalPan = new byte[16];
                                        pinBlock = new byte[16];
                                        System.arraycopy(matchPan, 0, finalPan, 8, 8);
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0x03,
                                                realPinIdx,
                                                (byte)(cipherMode == CipherModeEnum.CBC ? 1 : 0),
                                                cipherIv,
                                                16,
                                                finalPan,
                                                outLen,
                                                pinBlock);
                                        cipherIv = null;
                                        break;
                                    }
                                    case DUKPT: {
                                        // DUKPT splits keyIndex into group and index, so 12 is
                                        // group 1, index 2, and uses the 6 packed PAN bytes
                                        // without the zero prefix. It runs inside the innerkey
                                        // open and close pair as well.
                                        int group = 0;
                                        int index = 0;
                                        if (keyIndex < 10) {
                                            group = 0;
                                            index = keyIndex;
                                        } else {
                                            group = 1;
                                            index = keyIndex - 10;
                                        }
                                        byte[] panDukpt = new byte[6];
                                        if (panBlock != null) {
                                            String pan = ByteUtils.asciiByteArray2String(panBlock);
                                            System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 13, pan.length() - 1)), 0, panDukpt, 0, 6);
                                        }
                                        Ddi.ddi_dukpt_open();
                                        ret = Ddi.ddi_dukpt_get_pin((byte)group, index, 0, panDukpt, pinBlock);
                                        Ddi.ddi_dukpt_close();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                        }
                        // Device PIN input is cancelled in every outcome before the listener is
                        // told.
                        int cannelResult = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", cannelResult);
                        if (ret == 0) {
                            listener.onInputResult(0, pinBlock);
                        } else if (ret == -7001) {
                            // -7001 is kept for a missing PIN key; every other failure becomes
                            // -7999.
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        // A failed or cancelled entry still cancels device input and forwards the
                        // code unchanged.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey2(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Runs a PIN entry whose result code is reported with 8 zero bytes; no PIN block is produced
     * here. The external pad takes the first and last list entries as minimum and maximum, so the
     * list is expected ascending: {4, 6, 12} gives 4 and 12. Internal entry goes through
     * startPinInput and echoes keys, while the external path drops key echoes.
     */
    @Override
    public int inputOfflinePin(int[] inputPinLenList, int timeout, OnPinPadInputListener listener) {

        try {
            if (listener == null || inputPinLenList == null || inputPinLenList.length == 0 || timeout < 0) {
                stopPinInput();
                return -2;
            }

            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                return externalPinPad.inputOfflinePin(inputPinLenList[0], inputPinLenList[inputPinLenList.length-1], timeout, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        LogUtils.debug("retCode:{}", retCode);
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte key) {

                    }
                });
            }

            return startPinInput(inputPinLenList, timeout, new PinInputCallback() {
                @Override
                public void onResult(int retCode) {
                    listener.onInputResult(retCode, new byte[8]);
                }

                @Override
                public void onSendKey2(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Starts online PIN entry on the external pad. A minimum below 4, a maximum above 12, a PAN
     * string shorter than 13 characters or DUKPT mode give -2. The listener's -6 is translated to
     * -7004, and externalInputListener is cleared when the result arrives, which ends isInputting.
     * pinPadType is not checked, so externalPinPad must already exist.
     */
    @Override
    public int inputPinExternal(int keyIndex, int minInputLen, int maxInputLen, String panBlock,int timeout,
                                OnPinPadInputListener listener) {

        byte[] data = new byte[8];
        if (minInputLen < 4  || maxInputLen > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (panBlock == null || panBlock.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }

        if(algorithmMode == AlgorithmModeEnum.DUKPT){
            LogUtils.error("Not support dukpt");
            return -2;
        }
        externalInputListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] bytes) {
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, bytes);
                externalInputListener = null;
            }

            @Override
            public void onSendKey(byte b) {
            }
        };

        // The PAN block is built as in inputOnlinePin: bytes 2..7 hold the 12 digits before the
        // last, bytes 0..1 stay zero.
        System.arraycopy(ByteUtils.hexString2ByteArray(panBlock.substring(panBlock.length() - 13, panBlock.length() - 1)),
                0, data, 2, 6);
        int ret = externalPinPad.inputOnlinePin(keyIndex, algorithmMode, minInputLen, maxInputLen, data, timeout,
                externalInputListener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;
    }

    /**
     * Reads the integer property mode from /assets/pinpad.properties on the classpath. A missing
     * file, empty value or I/O error gives 0, which setupPinInput treats as no override. A
     * non-numeric value throws NumberFormatException, which is not caught here and ends the PIN
     * start through startPinInput's catch.
     */
    private int readPadModeFromAssets() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/assets/pinpad.properties");
            if (inputStream == null) {
                return 0;
            }
            Properties properties = new Properties();
            try {
                properties.load(inputStream);
            } finally {
                // Closed in finally, so a failed load still releases the stream.
                inputStream.close();
            }
            String mode = properties.getProperty("mode");
            if (TextUtils.isEmpty(mode)) {
                return 0;
            }
            return Integer.valueOf(mode);
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Ends an internal PIN entry: cancels the poller, forgets the callback, closes the PinControl
     * surface on the isG870Model non-layout path, and leaves pin mode when a layout was active.
     * Afterwards pinLayoutReady is false, so a layout must be set again for the next entry. A
     * second call finds timer, callback and flag already cleared; only the PinControl calls
     * repeat, because pinControl is not nulled.
     */
    private void stopPinInput() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        inputCallback = null;
        if (DeviceProperties.isG870Model() && !pinLayoutReady && pinControl != null) {
            pinControl.exit_check();
            pinControl.hide_surface();
            pinControl.close_pincontrol();
        }
        if (pinLayoutReady) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            pinLayoutReady = false;
        }
    }

    /**
     * Prepares the device for PIN entry. The lengths are sorted in a copy to find the bounds, so
     * {6, 4, 12} gives 4 and 12, which go to ddi_pin_input with the timeout; its result is only
     * logged. The keyboard order is applied, the key device opened when a layout is active, and a
     * fresh buffer created. On an isG870Model device without a layout, a new PinControl is opened
     * with the asterisk bounds and pad mode, then shown.
     */
    private void setupPinInput(int[] inputPinLenList, int timeout) {
        int[] tmpArray = Arrays.copyOf(inputPinLenList, inputPinLenList.length);
        Arrays.sort(tmpArray);
        int minInputPinLen = tmpArray[0];
        int maxInputPinLen = tmpArray[Math.max(0,tmpArray.length-1)];
        int ret = Ddi.ddi_pin_input(minInputPinLen, maxInputPinLen, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);
        try {
            if (pinKeyboardMode != null) {
                switch (pinKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;

                    case RANDOM:
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }
        if (pinLayoutReady) {
            Ddi.ddi_key_open();
        }
        pinBuffer = new AutoIncreaseBuffer();
        if (DeviceProperties.isG870Model() && !pinLayoutReady) {
            pinControl = new PinControl();
            pinControl.open_pincontrol();
            pinControl.set_asterisk_count(minInputPinLen, maxInputPinLen);
            int temp = readPadModeFromAssets();
            // An assets value of 0 cannot be told apart from a missing file, so either falls back
            // to pinKeyboardViewMode when it is set.
            if (temp == 0 && pinKeyboardViewMode != null) {
                temp = pinKeyboardViewMode.ordinal();
            }
            pinControl.set_pinmode(temp);
            pinControl.show_new_pad();
        }
    }

    /**
     * True while an internal PIN entry has both a callback and a timer, or while an external entry
     * awaits its result. inputText sets no callback, so text entry is not reported.
     */
    @Override
    public boolean isInputting() {

        try {
            if (inputCallback != null && timer != null) {
                return true;
            } else if (null != externalInputListener) {
                return true;
            }
            return false;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops any internal PIN entry and reports -7004 to its callback, which for the online
     * variants also cancels device input. The callback is captured first because stopPinInput
     * clears the field. For an external pad the protocol operation is cancelled and any pending
     * listener receives -7004 with null data. A running inputText has its timer cancelled here,
     * but its listener is not told. Returns true unless an exception occurs.
     */
    @Override
    public boolean cancelInput() {

        try {
            PinInputCallback pendingCallback = inputCallback;
            stopPinInput();

            if (pendingCallback != null) {
                pendingCallback.onResult(-7004);
            }

            if (pinPadType == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                externalPinPad.cancelOperation();
                if (null != externalInputListener) {
                    externalInputListener.onInputResult(-7004, null);
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fills the whole array with random bytes, using its length as the request size. Returns -2
     * for null or empty, -1 on native failure.
     */
    @Override
    public int getRandomNum(byte[] data) {

        try {
            if (data == null || data.length == 0) {
                return -2;
            }
            int ret = Ddi.ddi_security_rand(data.length, data);
            if (ret != 0) {
                return -1;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Encrypts part of the track data with the TD work key through calcByWKey, keeping the final
     * byte in clear. The input is trimmed to trackSrcLen in a copy, so the caller's array is not
     * changed. DES needs at least 9 bytes and encrypts the 8 bytes before the last; SM4 encrypts
     * the 16 bytes before the last, or pads short tracks. Other modes return null.
     */
    @Override
    public byte[] encryptTrackData(int tdkIdx,
                                   byte[] trackData,
                                   int trackSrcLen) {
        try {
            if (tdkIdx < 0
                    || trackData == null
                    || trackData.length == 0
                    || trackData.length < trackSrcLen
                    || trackSrcLen <= 0) {
                return null;
            }

            byte[] data;
            int len_pre = 0;
            boolean paddingFlag = false;
            switch (algorithmMode) {
                case DES:
                    if (trackData.length < 9
                            || trackSrcLen < 9
                            || trackData.length < trackSrcLen) {
                        return null;
                    }
                    trackData = Arrays.copyOfRange(trackData, 0, trackSrcLen);
                    // For 20 bytes len_pre is 11, so bytes 11..18 are encrypted and byte 19 stays
                    // clear.
                    len_pre = trackData.length - 9;
                    data = Arrays.copyOfRange(trackData, len_pre, len_pre + 8);
                    break;
                case SM4:
                    trackData = Arrays.copyOfRange(trackData, 0, trackSrcLen);
                    // For 10 bytes the first 9 are copied into a 0xFF-filled 16-byte block, and
                    // the result is 17 bytes: 16 encrypted plus the original last byte.
                    if (trackData.length < 17) {
                        // short track: pad the data before the last byte to one block
                        byte[] trackDatatemp = new byte[16];
                        Arrays.fill(trackDatatemp, (byte) 0xff);
                        System.arraycopy(trackData, 0, trackDatatemp, 0, trackData.length - 1);
                        data = trackDatatemp;
                        paddingFlag = true;
                    } else {
                        // For 30 bytes len_pre is 13, so bytes 13..28 are encrypted in place and
                        // byte 29 stays clear.
                        len_pre = trackData.length - 17;
                        data = Arrays.copyOfRange(trackData, len_pre, len_pre + 16);
                    }
                    break;
                default:
                    return null;
            }

            // calcByWKey follows algorithmMode and cipherMode, so a CBC setting uses and clears
            // the IV here too.
            byte[] Buffer_Encrypt_SM4 = calcByWKey(tdkIdx, WorkKeyTypeEnum.TDKEY, data, data.length, CalcModeEnum.ENCRYPT);
            if (Buffer_Encrypt_SM4 == null) {
                return null;
            }
            if(paddingFlag){
                byte[] trackData_temp = new byte[17];
                System.arraycopy(Buffer_Encrypt_SM4, 0,
                        trackData_temp, 0, Buffer_Encrypt_SM4.length);
                trackData_temp[16] = trackData[trackData.length-1];
                return trackData_temp;
            } else {
                // The encrypted bytes overwrite the trimmed copy at len_pre, and that copy is
                // returned.
                System.arraycopy(Buffer_Encrypt_SM4, 0,
                        trackData, len_pre,
                        Buffer_Encrypt_SM4.length);
                return trackData;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Produces an 8-character ASCII hex MAC. The zero-padded data is XORed block by block into 8
     * bytes, written as 16 uppercase hex characters, and the first 8 characters are encrypted with
     * the MAC key under desKeyMode. That result is XORed with the last 8 characters and encrypted
     * again, and the first 8 hex characters of the final block, that is its first 4 bytes in hex,
     * are returned. Any failed step gives null.
     */
    private byte[] calcEcbMacDes(int wKeyIndex, byte[] data, DesKeyModeEnum desKeyMode){
        if(data == null) {
            return null;
        }
        // 12 bytes of data are padded to 16, so two blocks are XORed.
        byte[] finalData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, finalData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(finalData));
        byte[] eightBytes = new byte[8];

        for (int i = 0; i < (finalData.length / 8); i++) {
            eightBytes = ByteUtils.xor8(eightBytes, Arrays.copyOfRange(finalData, (i * 8), (i * 8) + 8));
            if (eightBytes == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(eightBytes));
        String des8Hex = ByteUtils.byteArray2HexString(eightBytes);
        des8Hex = des8Hex.toUpperCase();
        eightBytes = ByteUtils.string2ASCIIByteArray(des8Hex);
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(eightBytes));
        // desByWKey sends KEY_ALL through calcByWKeyDes, so cipherMode applies to both
        // encryptions.
        byte[] retVal = desByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(eightBytes, 0, 8), 8,
                desKeyMode, CalcModeEnum.ENCRYPT);
        if (retVal != null) {
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(retVal));
            byte[] finalVal = ByteUtils.xor8(retVal, Arrays.copyOfRange(eightBytes, 8, 16));
            if (finalVal == null) {
                return null;
            }
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(finalVal));
            Arrays.fill(retVal, (byte) 0x00);
            retVal = desByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, finalVal, 8, desKeyMode, CalcModeEnum.ENCRYPT);
        }
        if (retVal != null) {
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(retVal));
            String resultHex = ByteUtils.byteArray2HexString(retVal);
            resultHex = resultHex.toUpperCase();
            retVal = ByteUtils.string2ASCIIByteArray(resultHex);
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(retVal));
            retVal = Arrays.copyOfRange(retVal, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(retVal));
            return retVal;
        }
        return null;
    }

    /**
     * SM4 form of the ECB MAC: a 16-byte XOR, 32 hex characters, two encryptions through
     * calcByWKey, and the first 8 hex characters of the final 16 bytes returned. Any failed step
     * gives null.
     */
    private byte[] calcEcbMacSm4(int wKeyIndex, byte[] data) {

        if (data == null) {
            return null;
        }
        byte[] finalData = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, finalData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(finalData));
        byte[] sixteenBytes = new byte[16];

        for (int i = 0; i < (finalData.length / 16); i++) {
            sixteenBytes = ByteUtils.xor16(sixteenBytes, Arrays.copyOfRange(finalData, (i * 16), (i * 16) + 16));
            if (sixteenBytes == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(sixteenBytes));
        String des16Hex = ByteUtils.byteArray2HexString(sixteenBytes);
        des16Hex = des16Hex.toUpperCase();
        sixteenBytes = ByteUtils.string2ASCIIByteArray(des16Hex);
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(sixteenBytes));
        byte[] retVal = calcByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(sixteenBytes, 0, 16), 16, CalcModeEnum.ENCRYPT);
        if (retVal != null) {
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(retVal));
            byte[] finalVal = ByteUtils.xor16(retVal, Arrays.copyOfRange(sixteenBytes, 16, 32));
            if (finalVal == null) {
                return null;
            }
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(finalVal));
            Arrays.fill(retVal, (byte) 0x00);
            retVal = calcByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, finalVal, 16, CalcModeEnum.ENCRYPT);

        }
        if (retVal != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(retVal));
            String resultHex = ByteUtils.byteArray2HexString(retVal);
            resultHex = resultHex.toUpperCase();
            retVal = ByteUtils.string2ASCIIByteArray(resultHex);
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(retVal));
            retVal = Arrays.copyOfRange(retVal, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(retVal));
            return retVal;
        }
        return null;
    }

    /**
     * CBC MAC with the DES MAC key. Internally the native MAC call is tried first; only when it
     * fails does the code chain in software, XORing each zero-padded block with the previous
     * result, starting from zeros, and encrypting through desByWKey with desKeyMode. The last 8
     * bytes are returned. External pads receive the padded data through calcMacE99.
     */
    private byte[] calcCbcMacDes(int wKeyIndex, byte[] data, DesKeyModeEnum desKeyMode){

        if(data == null) {
            return null;
        }

        if(pinPadType != PinPadTypeEnum.EXTERNAL) {
            byte[] mac = new byte[8];
            // A result of 0 returns the native MAC; any other result, including a missing record,
            // falls through to the software chain.
            int ret = callMacIoctl(MacAlgorithmModeEnum.CBC, wKeyIndex, WorkKeyTypeEnum.MACKEY, data, mac);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}",ret);
            if(ret == 0){
                return mac;
            }
            byte[] finalData = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, finalData, 0, data.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(finalData));
            byte[] eightBytes = new byte[8];
            byte[] finalBytes = null;
            for (int i = 0; i < (finalData.length / 8); i++) {
                finalBytes = ByteUtils.xor8(eightBytes, Arrays.copyOfRange(finalData, (i * 8), (i * 8) + 8));
                if (finalBytes == null) {
                    return null;
                }
                Arrays.fill(eightBytes, (byte) 0x00);
                eightBytes = desByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, finalBytes, 8, desKeyMode, CalcModeEnum.ENCRYPT);
            }
            if (eightBytes != null) {
                LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(eightBytes));
                return eightBytes;
            }
            return null;
        } else {
            byte[] finalData = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, finalData, 0, data.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(finalData));
            return externalPinPad.calcMacE99(wKeyIndex, WorkKeyTypeEnum.MACKEY, finalData, finalData.length);
        }
    }

    /**
     * Software CBC MAC with SM4: 16-byte blocks are chained from zeros through calcByWKey, and the
     * first 8 bytes of the last result are returned. There is no native shortcut here, though
     * calcByWKeySm4 itself forwards to an external pad.
     */
    private byte[] calcCbcMacSm4(int wKeyIndex, byte[] data) {

        if (data == null) {
            return null;
        }
        byte[] finalData = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, finalData, 0, data.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(finalData));
        byte[] sixteenBytes = new byte[16];
        byte[] finalBytes = null;
        for (int i = 0; i < (finalData.length / 16); i++) {
            finalBytes = ByteUtils.xor16(sixteenBytes, Arrays.copyOfRange(finalData, (i * 16), (i * 16) + 16));
            if (finalBytes == null) {
                return null;
            }
            Arrays.fill(sixteenBytes, (byte) 0);
            sixteenBytes = calcByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, finalBytes, 16, CalcModeEnum.ENCRYPT);

        }
        if (sixteenBytes != null) {
            sixteenBytes = Arrays.copyOfRange(sixteenBytes, 0, 8);
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(sixteenBytes));
            return sixteenBytes;
        }
        return null;
    }

    /**
     * XORs all zero-padded 8-byte blocks and encrypts the result once with the MAC key, returning
     * those 8 bytes raw; unlike the ECB variant there is no hex step or second encryption.
     */
    private byte[] calcMac9606Des(int wKeyIndex, byte[] data, DesKeyModeEnum desKeyMode){
        if(data == null) {
            return null;
        }
        byte[] finalData = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, finalData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(finalData));
        byte[] eightBytes = new byte[8];

        for (int i = 0; i < (finalData.length / 8); i++) {
            eightBytes = ByteUtils.xor8(eightBytes, Arrays.copyOfRange(finalData, (i * 8), (i * 8) + 8));
            if (eightBytes == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(eightBytes));
        byte[] retVal = desByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, eightBytes, 8, desKeyMode, CalcModeEnum.ENCRYPT);
        if (retVal != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(retVal));
            return retVal;
        }
        return null;
    }

    /**
     * Same as the DES version with 16-byte blocks and calcByWKey, returning the first 8 bytes of
     * the single encryption.
     */
    private byte[] calcMac9606Sm4(int wKeyIndex, byte[] data){

        if (data == null) {
            return null;
        }
        byte[] finalData = new byte[(data.length + 15) / 16 * 16];
        System.arraycopy(data, 0, finalData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(finalData));
        byte[] sixteenBytes = new byte[16];

        for (int i = 0; i < (finalData.length / 16); i++) {
            sixteenBytes = ByteUtils.xor16(sixteenBytes, Arrays.copyOfRange(finalData, (i * 16), (i * 16) + 16));
            if (sixteenBytes == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(sixteenBytes));
        byte[] retVal = calcByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, sixteenBytes, 16, CalcModeEnum.ENCRYPT);
        if (retVal != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(retVal));
            retVal = Arrays.copyOfRange(retVal, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(retVal));
            return retVal;
        }
        return null;
    }

    /**
     * Tries the native X919 MAC first. The software fallback chains every block with the left key
     * half only, then finishes the last result with the right and left halves. External pads use
     * calcMacE919 with the padded data. Returns null if any step fails.
     */
    private byte[] calcX919MacDes(int wKeyIndex, byte[] data){

        if(data == null){
            return null;
        }

        if (pinPadType != PinPadTypeEnum.EXTERNAL) {
            byte[] mac = new byte[8];
            int ret = callMacIoctl(MacAlgorithmModeEnum.X919, wKeyIndex, WorkKeyTypeEnum.MACKEY, data, mac);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}",ret);
            if(ret == 0){
                return mac;
            }
            byte[] finalData = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, finalData, 0, data.length);
            LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(finalData));
            byte[] eightBytes = new byte[8];
            byte[] finalBytes = null;
            for (int i = 0; i < (finalData.length / 8); i++) {
                finalBytes = ByteUtils.xor8(eightBytes, Arrays.copyOfRange(finalData, (i * 8), (i * 8) + 8));
                if (finalBytes == null) {
                    return null;
                }
                Arrays.fill(eightBytes, (byte) 0x00);
                // Each link is encrypted with KEY_FIRST; a null result stops the chain at once.
                eightBytes = desByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, finalBytes, finalBytes.length,
                        DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                if (eightBytes == null) {
                    return null;
                }
            }
            // final block: decrypt with the right half, encrypt with the left half
            byte[] tail = desByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, eightBytes, eightBytes.length,
                    DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
            if (tail != null) {
                tail = desByWKey(wKeyIndex, WorkKeyTypeEnum.MACKEY, tail, tail.length,
                        DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
            }
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tail));
            return tail;
        } else {
            byte[] finalData = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, finalData, 0, data.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(finalData));
            return externalPinPad.calcMacE919(wKeyIndex, WorkKeyTypeEnum.MACKEY, finalData, finalData.length);
        }
    }

    /**
     * Builds a request for native command 9: one mode byte, 0x04 for CBC or 0x05 for X919, four
     * zero bytes, the work key's real slot and the data length as 4 bytes each, then the unpadded
     * data. With 20 bytes of data, 33 bytes are sent. Other modes return -6 and a missing record
     * -1, and either makes the callers fall back. out receives the MAC; both callers pass 8 bytes.
     */
    private int callMacIoctl(MacAlgorithmModeEnum macModeEnum,
                             int wKeyIdx,
                             WorkKeyTypeEnum wKeyTypeEnum,
                             byte[] data,
                             byte[] out) {

        int index = 0;
        int[] outLen = new int[1];
        // The 64 spare bytes cover the 13-byte header.
        byte[] srcData = new byte[data.length + 64];
        byte calcNum;

        switch (macModeEnum) {
            case CBC:
                calcNum = (byte) 0x04;
                break;
            case X919:
                calcNum = (byte) 0x05;
                break;
            default:
                return -6;
        }
        srcData[index++] = calcNum;
        srcData[index++] = 0;
        srcData[index++] = 0;
        srcData[index++] = 0;
        srcData[index++] = 0;
        MasterKeyDao keyStore = new MasterKeyDao();
        KeyBean record = keyStore.findKey(wKeyIdx);
        keyStore.clearKeys();
        if (record == null) {
            return -1;
        }
        int readIdx;
        if (wKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            readIdx = record.getTakRealIndex();
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            readIdx = record.getTdkRealIndex();
        } else if (wKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            readIdx = record.getTpkRealIndex();
        } else {
            readIdx = record.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", readIdx);
        byte[] tIdx = ByteUtils.intToBytes(readIdx);
        byte[] iLength = ByteUtils.intToBytes(data.length);
        System.arraycopy(tIdx, 0, srcData, index, 4);
        index += 4;
        System.arraycopy(iLength, 0, srcData, index, 4);
        index += 4;

        System.arraycopy(data, 0, srcData, index, data.length);
        index += data.length;
        Ddi.ddi_innerkey_open();
        int ret = Ddi.ddi_innerkey_ioctl_for_java(9, index,
                srcData, outLen, out);
        Ddi.ddi_innerkey_close();
        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, outLen[0]);
        return ret;
    }

    /**
     * Null is ignored, which keeps algorithmMode non-null. The new mode applies from the next
     * call, including the padding size chosen by calcByWKey and encryptByMKey.
     */
    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmEnum) {

        if (null == algorithmEnum) {
            return;
        }
        this.algorithmMode = algorithmEnum;
    }

    /**
     * Null is ignored. The mode persists across calls, unlike the IV.
     */
    @Override
    public void setCipherMode(CipherModeEnum cipherModeEnum) {

        if(null == cipherModeEnum){
            return;
        }
        this.cipherMode = cipherModeEnum;
    }

    /**
     * Stores the caller's array itself, so changes to it before the next CBC call change the IV.
     * Null is ignored, so this cannot clear an IV; the consuming methods do that. Length is not
     * checked here.
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {

        if(null == iv){
            return;
        }
        this.cipherIv = iv;
    }
    /**
     * Stored only; takes effect at the next setupPinInput or setPinpadLayout, and initPinPad
     * resets it to RANDOM.
     */
    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum keyboardMode) {
        if (null == keyboardMode) {
            return;
        }
        this.pinKeyboardMode = keyboardMode;
    }

    /**
     * Unlike the other keyboard setters, this one reaches the device at once: CLEAR is sent as 0
     * and BACKSPACE as 1. The stored value also decides how the PIN pollers treat the clear key.
     * Native errors are printed and ignored.
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode) {

        if (null == clearMode) {
            return;
        }
        this.pinKeyboardClearMode = clearMode;
        try {
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(pinKeyboardClearMode) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Only read on the PinControl path; initPinPad resets it to INVISIBLE.
     */
    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskMode) {

        if (null == maskMode) {
            return;
        }
        this.pinKeyboardPinMaskMode = maskMode;
    }

    /**
     * Used by setupPinInput as the PinControl pad mode when the assets file gives 0; initPinPad
     * leaves it alone.
     */
    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewMode) {

        if (null == viewMode) {
            return;
        }
        this.pinKeyboardViewMode = viewMode;
    }


    /**
     * Injects a DUKPT initial key on new firmware. keyencryptidx is used as the key length: the
     * first keyencryptidx bytes of keydata are sent, and keydata must be at least that long.
     * Indexes 0..19 split into two groups of ten, and BDK is sent as type 2, other types as 1.
     * Returns 0, -1 on native failure or old firmware, -7002 above 19 and -2 for bad arguments.
     */
    @Override
    public int dukptKeyInject(int dukptKeyIndex,
                             DukptKeyTypeEnum keyType,
                             byte[] keydata,
                             int keyencryptidx,
                             byte[] ksn) {

        try{
            if (dukptKeyIndex < 0 || keyType == null || keydata == null || keydata.length == 0 || keydata.length < keyencryptidx || ksn == null) {
                return -2;
            }

            if (!supportNewInterface) {
                return -1;
            }

            if (dukptKeyIndex > 19) {
                return -7002;
            }
            int group = 0;
            int index = 0;
            if (dukptKeyIndex < 10) {
                group = 0;
                index = dukptKeyIndex;
            } else {
                group = 1;
                index = dukptKeyIndex - 10;
            }
            // KSN is right-aligned in a 10-byte buffer padded with 0xFF
            byte[] ksnTemp = new byte[10];
            // A KSN of 10 bytes or more is cut to its first 10; an 8-byte KSN fills positions 2..9
            // after two 0xFF bytes.
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, ksnTemp,
                        0, 10);
            } else {
                Arrays.fill(ksnTemp, (byte) 0xff);
                System.arraycopy(ksn, 0, ksnTemp,
                        10 - ksn.length, ksn.length);
            }

            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_inject((byte) group,
                    (byte) index,
                    DukptKeyTypeEnum.BDK.equals(keyType) ? 2 : 1,
                    Arrays.copyOfRange(keydata, 0, keyencryptidx),
                    (byte) keyencryptidx,
                    ksnTemp,
                    (byte) ksnTemp.length);
            Ddi.ddi_dukpt_close();
            LogUtils.debug("dukpt key inject return:{}", ret);
            if (ret == 0) {
                ret = 0;
            } else {
                ret = -1;
            }
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Injects a DUKPT key that arrives encrypted, through pinpad command 0x0f. The key must be 16
     * or 24 bytes. The decrypting key is decKeyIndex itself or, when workKeyType is given, that
     * work key's real slot under master key decKeyIndex. Returns 0, -1 when the command fails,
     * -7001 for a missing record, -7002 above 19, and -7999 if the device cannot be opened or the
     * cipher mode is neither ECB nor CBC.
     */
    @Override
    public int dukptCipherKeyInject(int wKeyIndex,
                                    int decKeyIndex,
                                    WorkKeyTypeEnum workKeyType,
                                    DukptKeyTypeEnum keyType,
                                    CalcModeEnum calcModeEnum,
                                    byte[] keyData,
                                    byte[] ksn) {

        try {
            if (wKeyIndex < 0
                    || keyType == null
                    || decKeyIndex < 0
                    || keyData == null
                    || ksn == null
                    || calcModeEnum == null) {
                return -2;
            }
            int keyLen = keyData.length;
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}",
                    wKeyIndex,
                    decKeyIndex,
                    keyType,
                    keyLen);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}",
                    workKeyType,
                    calcModeEnum,
                    ByteUtils.byteArray2HexString(ksn));
            if (keyLen != 16 && keyLen != 24) {
                LogUtils.debug("Key length error");
                return -2;
            }
            if (!supportNewInterface) {
                return -1;
            }
            if (wKeyIndex > 19) {
                return -7002;
            }

            byte[] attribute = new byte[4];
            Arrays.fill(attribute, (byte) 0x00);

            if(algorithmMode == AlgorithmModeEnum.AES){
                attribute[3] = 0x04;
            } else if (algorithmMode == AlgorithmModeEnum.SM4){
                attribute[3] = 0x03;
            } else {
                attribute[3] = 0x00;
            }

            // attribute[0] combines mode and direction: ECB encrypt stays 0x00, ECB decrypt 0x80,
            // CBC encrypt 0x40, CBC decrypt 0xC0.
            if(cipherMode == CipherModeEnum.ECB){
                if(calcModeEnum == CalcModeEnum.DECRYPT){
                    attribute[0] = (byte) 0x80;
                }
            } else {
                if (cipherMode != CipherModeEnum.CBC) {
                    LogUtils.debug("CipherModeEnum " + calcModeEnum + " is not support");
                    return -7999;
                }
                if(calcModeEnum == CalcModeEnum.ENCRYPT){
                    attribute[0] = 0x40;
                } else {
                    attribute[0] = (byte) 0xc0;
                }
            }

            // Without a work-key type, decKeyIndex is sent as is and no record is needed.
            int readIdx = decKeyIndex;
            if(workKeyType != null){
                attribute[2] = 0x01;
                MasterKeyDao keyStore = new MasterKeyDao();
                KeyBean record = keyStore.findKey(decKeyIndex);
                keyStore.clearKeys();
                if (record == null) {
                    return -7001;
                }
                if (workKeyType == WorkKeyTypeEnum.MACKEY) {
                    readIdx = record.getTakRealIndex();
                } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
                    readIdx = record.getTdkRealIndex();
                } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
                    readIdx = record.getTpkRealIndex();
                } else {
                    readIdx = record.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", readIdx);
            }
            byte[] keyIdx = ByteUtils.intToBytes2(readIdx);

            // A CBC IV must be 16 bytes for AES or SM4 and 8 for DES, else -2. In ECB, or with no
            // IV, the field itself is replaced with 8 or 16 zero bytes and not cleared afterwards,
            // so a later CBC call without a new IV uses those zeros.
            if(cipherIv != null && cipherMode != CipherModeEnum.ECB){
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(cipherIv),cipherIv.length);
                if((algorithmMode == AlgorithmModeEnum.AES || algorithmMode == AlgorithmModeEnum.SM4)
                        && cipherIv.length != 16) {
                    return -2;
                }
                if(algorithmMode == AlgorithmModeEnum.DES && cipherIv.length != 8) {
                    return -2;
                }
            } else if(algorithmMode != AlgorithmModeEnum.AES && algorithmMode != AlgorithmModeEnum.SM4){
                cipherIv = new byte[8];
            } else {
                cipherIv = new byte[16];
            }
            int group = 0;
            int index = 0;
            if (wKeyIndex < 10) {
                group = 0;
                index = wKeyIndex;
            } else {
                group = 1;
                index = wKeyIndex - 10;
            }

            byte[] ksnTemp = new byte[10];
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, ksnTemp,
                        0, 10);
            } else {
                Arrays.fill(ksnTemp, (byte) 0xff);
                System.arraycopy(ksn, 0, ksnTemp,
                        10 - ksn.length, ksn.length);
            }

            // Payload layout: type (BDK 0, else 1), group, index, key length, key, KSN length 10,
            // KSN; a 16-byte key makes 31 bytes.
            byte[] cipherData = new byte[keyLen + 10 + 5];
            int temp = 0;
            cipherData[temp++] = keyType == DukptKeyTypeEnum.BDK ? (byte) 0x00 : (byte) 0x01;
            cipherData[temp++] = (byte) group;
            cipherData[temp++] = (byte) index;
            cipherData[temp++] = (byte) keyLen;
            System.arraycopy(keyData,0,cipherData,temp,keyLen);
            temp += keyLen;
            cipherData[temp++] = (byte) ksnTemp.length;
            System.arraycopy(ksnTemp,0,cipherData,temp,ksnTemp.length);
            int indexTemp = 0;
            int[] devhandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(indexTemp, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}",devhandle[0]);
            if(ret != 0){
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }

            int cmdCode = 0x0f;
            // TLV fields: tag, two length bytes, value
            byte[] TransData = new byte[512];
            temp = 0;
            // Only the low length byte is filled in, so each value must stay under 256 bytes. With
            // DES, a 16-byte key and an 8-byte IV, the fields take 7, 3 plus the key-index length,
            // 11 and 34 bytes.
            TransData[temp++] = (byte) 0x01;
            TransData[temp++] = 0x00;
            TransData[temp++] = (byte) attribute.length;
            System.arraycopy(attribute, 0, TransData, temp, attribute.length);
            temp += attribute.length;
            TransData[temp++] = 0x02;
            TransData[temp++] = 0x00;
            TransData[temp++] = (byte) keyIdx.length;
            System.arraycopy(keyIdx, 0, TransData, temp, keyIdx.length);
            temp += keyIdx.length;
            TransData[temp++] = 0x03;
            TransData[temp++] = 0x00;
            TransData[temp++] = (byte) cipherIv.length;
            System.arraycopy(cipherIv, 0, TransData, temp, cipherIv.length);
            temp += cipherIv.length;
            TransData[temp++] = 0x04;
            TransData[temp++] = 0x00;
            TransData[temp++] = (byte)(cipherData.length);
            System.arraycopy(cipherData, 0, TransData, temp, cipherData.length);
            temp += cipherData.length;
            byte[] TransOutData = new byte[128];
            int[] TransOutDataLen = new int[1];

            LogUtils.debug("DataLen:{}",temp);
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], cmdCode, 1, temp, TransData, TransOutDataLen, TransOutData);
            LogUtils.debug("deal cmd ret:{}",ret);
            // The device is closed whether or not the command succeeded, before ret is mapped.
            Ddi.ddi_pinpad_closedevice(0, devhandle);

            if (ret != 0) {
                return -1;
            }
            return 0;
        } catch ( Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Advances the KSN counter of DUKPT slot 0..19 by one on new firmware. Bad input and native
     * errors pass silently, since nothing is returned.
     */
    @Override
    public void dukptKsnIncrease(int dukptKeyIndex) {
        try {
            if (dukptKeyIndex < 0) {
                return;
            }
            if (!supportNewInterface) {
                return;
            }
            if (dukptKeyIndex > 19) {
                return;
            }
            int group = 0;
            int index = 0;
            if (dukptKeyIndex < 10) {
                group = 0;
                index = dukptKeyIndex;
            } else {
                group = 1;
                index = dukptKeyIndex - 10;
            }
            Ddi.ddi_dukpt_open();
            Ddi.ddi_dukpt_add_ksncnt(group, index, (byte) 0x01);
            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the full 10-byte KSN buffer for a DUKPT slot on new firmware, or null on bad input
     * or failure.
     */
    @Override
    public byte[] dukptCurrentKsn(int dukptKeyIndex) {

        try {
            if (dukptKeyIndex < 0) {
                return null;
            }
            if (!supportNewInterface) {
                return null;
            }
            if (dukptKeyIndex > 19) {
                return null;
            }
            int group = 0;
            int index = 0;
            if (dukptKeyIndex < 10) {
                group = 0;
                index = dukptKeyIndex;
            } else {
                group = 1;
                index = dukptKeyIndex - 10;
            }
            byte[] outKsn = new byte[10];
            int[] ksnLen = new int[1];
            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_getksn(group, index, ksnLen, outKsn);
            Ddi.ddi_dukpt_close();
            if (ret != 0) {
                return null;
            }
            return outKsn;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * ECB with no IV, delegating to the full overload.
     */
    @Override
    public byte[] dukptEncrypt(int dukptKeyIndex,
                               DukptKeyModeEnum keyModeEnum,
                               byte[] data,
                               int eLen) {
        return dukptEncrypt(dukptKeyIndex,keyModeEnum,data,eLen, DesAlgorithmModeEnum.ECB,null);
    }

    /**
     * Encrypts with a DUKPT key on new firmware. eLen bytes are zero-padded to a multiple of 8 and
     * the whole padded result is returned, so eLen 10 gives 16 bytes. ECB is sent as 0x00 and any
     * other mode as 0x01 with iv; REQUEST selects key 0, otherwise 1.
     */
    public byte[] dukptEncrypt(int dukptKeyIndex,
                               DukptKeyModeEnum keyModeEnum,
                               byte[] data,
                               int eLen,
                               DesAlgorithmModeEnum desAlgorithmModeEnum,
                               byte[] iv) {

        try {
            if (dukptKeyIndex < 0
                    || dukptKeyIndex > 19
                    || data == null
                    || data.length == 0
                    || data.length < eLen
                    || keyModeEnum == null
                    || desAlgorithmModeEnum == null) {
                return null;
            }
            if (!supportNewInterface) {
                return null;
            }
            int group = 0;
            int index = 0;
            if (dukptKeyIndex < 10) {
                group = 0;
                index = dukptKeyIndex;
            } else {
                group = 1;
                index = dukptKeyIndex - 10;
            }
            byte[] retVal = new byte[(eLen + 7) / 8 * 8];
            byte[] finalData = new byte[(eLen + 7) / 8 * 8];
            System.arraycopy(data, 0, finalData, 0, eLen);
            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_encrypt(group, index,
                    DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum) ?  (byte) 0x00 : (byte) 0x01, iv,
                    DukptKeyModeEnum.REQUEST.equals(keyModeEnum) ? 0 : 1,
                    finalData, finalData.length, retVal);
            Ddi.ddi_dukpt_close();
            if (ret != 0) {
                return null;
            }
            return retVal;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Encrypts account data with a DUKPT slot on new firmware. encryptMode sets 0x10 for a
     * non-REQUEST key and 0x01 for a non-ECB mode, so RESPONSE with CBC gives 0x11. Input is
     * zero-padded to a multiple of 8, but the output buffer holds eLen bytes. The call runs
     * between ddi_dukpt_open and ddi_dukpt_close.
     */
    public byte[] accountEncrypt(int dukptKeyIndex,
                                 DukptKeyModeEnum keyModeEnum,
                                 byte[] data,
                                 int eLen,
                                 DesAlgorithmModeEnum desAlgorithmModeEnum,
                                 byte[] iv){

        try{
            if (dukptKeyIndex < 0
                    || dukptKeyIndex > 19
                    || data == null
                    || data.length == 0
                    || data.length < eLen
                    || keyModeEnum == null
                    || desAlgorithmModeEnum == null) {
                return null;
            }

            if (!supportNewInterface) {
                return null;
            }
            int encryptMode = 0;

            if(DukptKeyModeEnum.REQUEST.equals(keyModeEnum)){
                encryptMode |= 0;
            } else {
                encryptMode |= 0x00000010;
            }
            if(DesAlgorithmModeEnum.ECB.equals(desAlgorithmModeEnum)){
                encryptMode |= 0;
            } else {
                encryptMode |= 0x00000001;
            }
            int group = 0;
            int index = 0;
            if (dukptKeyIndex < 10) {
                group = 0;
                index = dukptKeyIndex;
            } else {
                group = 1;
                index = dukptKeyIndex - 10;
            }

            byte[] retVal = new byte[eLen];
            byte[] finalData = new byte[(eLen + 7) / 8 * 8];
            System.arraycopy(data, 0, finalData, 0, eLen);
            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_innerkey_account_encrypt(encryptMode, group, index,finalData,finalData.length,iv,retVal);
            Ddi.ddi_dukpt_close();
            if (ret != 0) {
                return null;
            }
            return retVal;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs an internal PIN entry and, on confirm, asks pinpad device 0 for a PIN block with
     * command 0x0b, sending the PIN key's real slot, cipher mode, an optional IV and a 6-byte PAN
     * block used as given. Every outcome cancels device input, and failures report -7999 with 8
     * zero bytes. The IV is read but not cleared.
     */
    @Override
    public int inputOnlinePinEps(int[] inputPinLenList,
                                 int timeout,
                                 byte[] panBlock,
                                 int keyIndex,
                                 OnPinPadInputListener listener) {

        try {
            if (null == panBlock
                    || panBlock.length == 0 || panBlock.length != 6
                    || inputPinLenList == null
                    || inputPinLenList.length == 0
                    || timeout < 0
                    || keyIndex < 0
                    || listener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }


            return startPinInput(inputPinLenList, timeout, new PinInputCallback() {
                @Override
                public void onResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        MasterKeyDao keyStore = new MasterKeyDao();
                        KeyBean record = keyStore.findKey(keyIndex);
                        keyStore.clearKeys();
                        if (record == null && !AlgorithmModeEnum.DUKPT.equals(algorithmMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int realPinIdx = 0;
                        if (record != null) {
                            realPinIdx = record.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", realPinIdx);
                        }

                        if (!supportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        int indexTemp = 0;
                        int[] devhandle = new int[10];
                        int ret = Ddi.ddi_pinpad_opendevice(indexTemp, devhandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}",ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}",devhandle[0]);
                        if(ret != 0){
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}",ret);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int cmdCode = 0x0b;
                        byte[] TransData = new byte[512];
                        int temp = 0;
                        // With ECB the request is 22 bytes: four for tag 1, five for the slot,
                        // four for the mode and nine for the PAN; a CBC IV of 8 bytes adds 11.
                        TransData[temp++] = 0x01;
                        TransData[temp++] = 0x00;
                        TransData[temp++] = (byte) 0x01;
                        TransData[temp++] = (byte) 0x01;

                        TransData[temp++] = 0x02;
                        TransData[temp++] = 0x00;
                        TransData[temp++] = 0x02;
                        TransData[temp++] = 0x00;
                        // Only the low byte of the real slot is sent, after a zero high byte.
                        TransData[temp++] = (byte) realPinIdx;

                        TransData[temp++] = 0x03;
                        TransData[temp++] = 0x00;
                        TransData[temp++] = 0x01;
                        TransData[temp++] = (byte) (cipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);

                        // The IV field is added only for CBC with a non-empty IV, with a two-byte
                        // length from short2ByteArrayHigh.
                        if (cipherMode == CipherModeEnum.CBC && cipherIv != null && cipherIv.length != 0) {
                            TransData[temp++] = 0x04;
                            byte [] ulenByte = ByteUtils.short2ByteArrayHigh((short) (cipherIv.length));
                            TransData[temp++] = ulenByte[0];
                            TransData[temp++] = ulenByte[1];
                            System.arraycopy(cipherIv, 0, TransData, temp, cipherIv.length);
                            temp += cipherIv.length;
                        }

                        TransData[temp++] = 0x05;
                        TransData[temp++] = 0x00;
                        TransData[temp++] = 0x06;
                        System.arraycopy(panBlock, 0, TransData, temp, 6);
                        temp += 6;
                        LogUtils.debug("kekLen:{}",temp);
                        byte[] TransOutData = new byte[128];

                        int[] TransOutDataLen = new int[1];
                        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], cmdCode, 0x01, temp, TransData, TransOutDataLen, TransOutData);
                        if (ret != 0) {
                            Ddi.ddi_pinpad_closedevice(indexTemp, devhandle);
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}",ret);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        // The device is closed here on success and in the failure branch above.
                        ret = Ddi.ddi_pinpad_closedevice(indexTemp, devhandle);
                        LogUtils.debug("ddi_pinpad_closedevice ret:{}",ret);

                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}",devhandle[0]);

                        ret = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}",ret);

                        byte[] pinBlock = new byte[8];
                        // The block is taken from bytes 3..10 of the response; TransOutDataLen is
                        // not checked.
                        System.arraycopy(TransOutData, 3, pinBlock, 0, 8);
                        listener.onInputResult(0,pinBlock);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey2(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * True when the external pad answers a device-info request with 0; externalPinPad must already
     * exist.
     */
    @Override
    public boolean isExistExtPinPad(){
        return 0 == externalPinPad.getDeviceInfo();
    }


    /**
     * Passes the text and position to the external pad's display and returns its result.
     */
    public int externalPinPadDisp(int x, int y, boolean cont, byte[] data){
        return externalPinPad.displayOnPinPad(x,y,cont,data);
    }

    /**
     * Returns the external pad's serial number as the protocol reports it.
     */
    public String externalPinPadGetSn(){
        return externalPinPad.getSerialNumber();
    }

    /**
     * Starts signature capture on the external pad; null text or listener gives -2, otherwise the
     * protocol's result.
     */
    public int elecSignature(String disp,int timeout,OnSignatureListener onSignatureListener){
        LogUtils.error("Enter elecSignature");
        if(disp == null || onSignatureListener == null){
            return -2;
        }
        return externalPinPad.startSignature(disp,timeout,onSignatureListener);
    }

    /**
     * First step of a split online PIN flow. After a confirmed entry it opens pinpad device 0 and
     * hands the handle array to the listener with code 0 instead of a PIN block; the device stays
     * open and input is not cancelled. The caller then calls EpsCalPinBlock with that array and
     * finally EpsClosePinpad. Failures cancel input and report with an int[10] of zeros.
     */
    public int EpsInputOnlinePin(int[] inputPinLenList,
                                 int timeout,
                                 int keyIndex,
                                 OnEpsPinPadInputListener listener) {

        try {
            if (inputPinLenList == null
                    || inputPinLenList.length == 0
                    || timeout < 0
                    || keyIndex < 0
                    || listener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }

            return startPinInput(inputPinLenList, timeout, new PinInputCallback() {
                @Override
                public void onResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        MasterKeyDao keyStore = new MasterKeyDao();
                        KeyBean record = keyStore.findKey(keyIndex);
                        keyStore.clearKeys();
                        if (record == null && !AlgorithmModeEnum.DUKPT.equals(algorithmMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }
                        if (record != null) {
                            int realPinIdx = record.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", realPinIdx);
                        }

                        if (!supportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }


                        int indexTemp = 0;
                        int[] devhandle = new int[10];
                        int ret1 = Ddi.ddi_pinpad_opendevice(indexTemp, devhandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}",ret1);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}",devhandle[0]);
                        if(ret1 != 0){
                            ret1 = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}",ret1);
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        listener.onInputResult(0,devhandle);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new int[10]);
                    }
                }

                @Override
                public void onSendKey2(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Second step: sends the same 0x0b request as inputOnlinePinEps over the handle from
     * EpsInputOnlinePin and returns the 8 bytes at response offset 3. Unlike the single-call
     * variant, a key record is required even in DUKPT mode. On failure PIN input is cancelled but
     * the device is left open for EpsClosePinpad. panBlock needs at least 6 bytes; there is no try
     * block, so a shorter or null array throws.
     */
    public byte[] EpsCalPinBlock(int keyIndex,int[] devhandle,byte[] panBlock){
        if(devhandle == null){
            return null;
        }
        MasterKeyDao keyStore = new MasterKeyDao();
        KeyBean record = keyStore.findKey(keyIndex);
        keyStore.clearKeys();
        if (record == null) {
            LogUtils.error("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();
            return null;
        }
        int realPinIdx = 0;
        if (record != null) {
            realPinIdx = record.getTpkRealIndex();
            LogUtils.debug("tpkIdx {}", realPinIdx);
        }

        int cmdCode = 0x0b;
        byte[] TransData = new byte[512];
        int temp = 0;
        TransData[temp++] = 0x01;
        TransData[temp++] = 0x00;
        TransData[temp++] = (byte) 0x01;
        TransData[temp++] = (byte) 0x01;

        TransData[temp++] = 0x02;
        TransData[temp++] = 0x00;
        TransData[temp++] = 0x02;
        TransData[temp++] = 0x00;
        TransData[temp++] = (byte) realPinIdx;

        TransData[temp++] = 0x03;
        TransData[temp++] = 0x00;
        TransData[temp++] = 0x01;
        TransData[temp++] = (byte) (cipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);

        if (cipherMode == CipherModeEnum.CBC && cipherIv != null && cipherIv.length != 0) {
            TransData[temp++] = 0x04;
            byte [] ulenByte = ByteUtils.short2ByteArrayHigh((short) (cipherIv.length));
            TransData[temp++] = ulenByte[0];
            TransData[temp++] = ulenByte[1];
            System.arraycopy(cipherIv, 0, TransData, temp, cipherIv.length);
            temp += cipherIv.length;
        }

        TransData[temp++] = 0x05;
        TransData[temp++] = 0x00;
        TransData[temp++] = 0x06;
        System.arraycopy(panBlock, 0, TransData, temp, 6);
        temp += 6;
        LogUtils.debug("kekLen:{}",temp);

        byte[] TransOutData = new byte[128];
        int[] TransOutDataLen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], cmdCode, 0x01, temp, TransData, TransOutDataLen, TransOutData);
        if (ret != 0) {
            ret = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}",ret);
            return null;
        }

        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}",devhandle[0]);

        byte[] pinBlock = new byte[8];
        System.arraycopy(TransOutData, 3, pinBlock, 0, 8);
        return pinBlock;
    }

    /**
     * Final step: closes device 0 with the handle and cancels PIN input, returning 0 whatever the
     * native calls return; only a null handle array gives -1.
     */
    public int EpsClosePinpad(int[] devhandle){
        int indexTemp = 0;
        if(devhandle == null){
            return -1;
        }
        int ret =  Ddi.ddi_pinpad_closedevice(indexTemp, devhandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}",ret);
        ret = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}",ret);
        return 0;
    }

    // Plain work keys are not supported by this copy (the engine builds 008's PinPadImpl).
    @Override public int writePlainKey(int keyIdx, byte[] preKey, int checkMode) { return -1; }
    /**
     * Returns null for every input without any lookup or native call.
     */
    @Override public byte[] desByPlainKey(int workKeyIdx, byte[] inData, int inLen, DesKeyModeEnum keyType, CalcModeEnum mode) { return null; }
}
