/*
 * Implements the PinPad interface over three back ends: the Ddi native key store and keypad calls,
 * an external pad reached through a PinPadProtocol client, and a MasterKeyDao table whose KeyBean
 * rows map a logical master-key index to its driver slot and to the slots of its four work keys.
 * Key-writing and crypto methods branch first on the pad type, then on whether the firmware
 * supports the newer native calls, and read the algorithm, cipher mode and a one-shot IV from
 * fields held by the setters. PIN and text entry start a java.util.Timer task that polls the
 * driver every 200 ms and collects key bytes in m_pinBuffer. The task reports through an
 * InputCallback or listener on the timer thread, and stopPinInput ends the session. Integer
 * results use -2 for bad arguments, -7002 for an index out of range and -7008 for a bad key
 * length, while byte[] and boolean methods return null or false on failure.
 */
package com.dorvovan.oaf.apiv3.device.key;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.DeviceProperties;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.keyload.PinPadProtocol;
import com.dorvovan.oaf.apiv3.device.keydb.MasterKeyDao;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.pinpad.ImportMkey;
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

class PinPadImpl implements PinPad {
    /**
     * Created afresh by each loadKeyByCom call and dropped by cancelLoadKey, so a cancel reaches
     * only the most recent serial load.
     */
    private ImportMkey m_serKeyLoader;
    /**
     * Stored by initExternalPinPadComm(CommInterface) so that a later initPinPad(EXTERNAL) builds
     * its client on the same link; the serial-port overload leaves it unchanged.
     */
    private CommInterface m_commInterface = null;
    private boolean m_supportNewInterface = false;//是否支持新密码键盘接口
    /**
     * Only the two initExternalPinPadComm overloads and initPinPad(EXTERNAL) create this client.
     * The EXTERNAL-mode branches that use it, and the external-only methods such as
     * isExistExtPinPad, externalPinPadGetSn and elecSignature, call it without a null check, so
     * one of those initialisers must run first.
     */
    private PinPadProtocol m_externalPinPadClient;
    /**
     * FIXED makes setupPinInput and setPinpadLayout pass 1 to ddi_pin_set_random_mode, and any
     * other value passes 0; initPinPad resets it to RANDOM.
     */
    private PinKeyboardModeEnum m_pinKeyboardModeEnum;
    private PinPadTypeEnum m_pinPadTypeEnum;
    /**
     * BACKSPACE makes a delete key remove one buffered byte and report 0x08 to the callback; any
     * other value empties the buffer and reports 0xFE.
     */
    private PinKeyboardClearModeEnum m_pinKeyboardClearModeEnum;
    /**
     * Read only by the PinControl event task, where VISIBLE redraws the asterisk count after every
     * buffer change.
     */
    private PinKeyboardPinMaskModeEnum m_pinKeyboardPinMaskModeEnum;
    /**
     * Its ordinal becomes the PinControl pin mode when the properties file yields a mode of 0.
     */
    private PinKeyboardViewModeEnum m_pinKeyboardViewModeEnum;
    /**
     * Selects between the DES, SM4 and DUKPT branches; a method with no case for the current value
     * keeps its -1 or null default and does nothing.
     */
    private AlgorithmModeEnum m_algorithmModeEnum = AlgorithmModeEnum.DES;
    private CipherModeEnum m_cipherModeEnum = CipherModeEnum.ECB;
    /**
     * Bytes of the entry in progress. openKeyInput and setupPinInput replace it at each session
     * start, and its length is what the confirm checks compare with the allowed PIN lengths.
     */
    private AutoIncreaseBuffer m_pinBuffer;
    /**
     * One-shot IV: setCipherInitializationVector sets it, and most operations that pass it to the
     * driver reset it to null afterwards, success or not, so a CBC caller sets it again before
     * each call.
     */
    private byte[] mIv;
    /**
     * Non-null while a polling session runs. stopPinInput and closeKeyInput cancel and clear it,
     * and isInputting and cancelInput read it to tell whether internal entry is active.
     */
    private Timer m_timer;
    /**
     * Created by setupPinInput only on the model flagged by DeviceProperties when no layout has
     * been set; stopPinInput closes its surface but keeps the reference until the next setup
     * replaces it.
     */
    private PinControl pinControl = null;
    private Context mContext;
    /**
     * Set true by a successful setPinpadLayout. While true the driver key-press task runs even on
     * the flagged model, setupPinInput opens the key device, and stopPinInput leaves pin mode and
     * resets it to false, so a layout lasts one entry.
     */
    private boolean m_isReady = false;
    /**
     * Set by startPinInput and not cleared when a session ends normally; only cancelInput drops
     * it. Together with m_timer it tells isInputting and cancelInput whether an internal entry is
     * running.
     */
    private InputCallback callback;
    /**
     * Wrapper installed by inputPinExternal. It clears itself after delivering a result, so a
     * non-null value means an external entry is still pending.
     */
    private OnPinPadInputListener listener;
    /**
     * Shared by both polling tasks through resetIdleTimer, which is why its lazy creation is
     * guarded by the instance lock.
     */
    private SoundManager m_deviceIdleTimer;

    /**
     * Reads the firmware capability once; every later branch on m_supportNewInterface uses this
     * value. The pad type starts as INTERNAL, but the keyboard mode fields stay null until
     * initPinPad or their setters run.
     */
    PinPadImpl(Context context) {
        this.mContext = context;
        m_supportNewInterface = KeyUtils.isFirmwareSupported();
        LogUtils.debug("{}", m_supportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}",KeyUtils.keySlotCount);
        m_pinPadTypeEnum = PinPadTypeEnum.INTERNAL;
    }

    /**
     * Connects the polling tasks to the public entry methods: onKey reports each key or edit as it
     * happens, and onResult delivers 0, -7003, -7004, -7009 or -7999 after stopPinInput has
     * already ended the session.
     */
    interface InputCallback {
        void onResult(int code);

        void onKey(byte b);
    }

    /**
     * Resets the keyboard defaults (random layout, clear key empties the buffer, mask mode
     * INVISIBLE) and drops m_isReady, so a layout set earlier must be set again. For EXTERNAL the
     * client is created only when none exists, on the CommInterface saved by
     * initExternalPinPadComm if there is one. Null returns -2, anything else 0.
     */
    @Override
    public int initPinPad(PinPadTypeEnum padType) {
        if (padType == null) {
            return -2;
        }
        m_isReady = false;
        m_pinKeyboardModeEnum = PinKeyboardModeEnum.RANDOM;
        m_pinKeyboardClearModeEnum = PinKeyboardClearModeEnum.CLEAR;
        m_pinKeyboardPinMaskModeEnum = PinKeyboardPinMaskModeEnum.INVISIBLE;
        m_pinPadTypeEnum = padType;
        if (padType == PinPadTypeEnum.EXTERNAL) {
            if (m_externalPinPadClient == null) {
                if (m_commInterface != null) {
                    m_externalPinPadClient = new PinPadProtocol(m_commInterface);
                } else {
                    m_externalPinPadClient = new PinPadProtocol();
                }
            }
        }
        return 0;
    }

    /**
     * Replaces the client even if one exists and remembers commInterface, null included, for later
     * initPinPad calls. The pad type is not changed here; only initPinPad switches to EXTERNAL.
     */
    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            m_externalPinPadClient = new PinPadProtocol(commInterface);
        } else {
            m_externalPinPadClient = new PinPadProtocol();
        }
        m_commInterface = commInterface;
        return 0;
    }

    /**
     * Builds a client on a serial port from the port number and its settings; m_commInterface
     * keeps whatever value it had.
     */
    @Override
    public int initExternalPinPadComm(int comm, SerialCfgEntity cfg) {
        m_externalPinPadClient = new PinPadProtocol(comm, cfg);
        return 0;
    }

    /**
     * Maps the algorithm and key length to the driver's algorithm byte. DES gives 0 for 8 bytes, 1
     * for 16 and 2 for any other length, so 24 bytes give 2; SM4 gives 3 whatever the length;
     * other algorithms fall through to 0.
     */
    private byte toAlgorithmByte(AlgorithmModeEnum algorithmMode, int keyLength) {
        byte algorithmByte=0;
        switch (algorithmMode){
            case DES:
                if(keyLength==8){
                    algorithmByte=0;
                }else if(keyLength==16){
                    algorithmByte=1;
                }else{
                    algorithmByte=2;
                }
                break;
            case SM4:
                algorithmByte=3;
                break;
        }
        return algorithmByte;
    }

    /**
     * ECB maps to 0 and CBC to 1; any other mode leaves 0.
     */
    private byte toCipherByte(CipherModeEnum cipherMode) {
        byte cipherByte=0;
        switch (cipherMode){
            case ECB:
                cipherByte=0;
                break;
            case CBC:
                cipherByte=1;
                break;
        }
        return cipherByte;
    }

    /**
     * 将主密钥明文写入到密码器
     *
     * @param mKeyIdx 密钥索引
     * @param mKey    密钥数据
     * @param length  密钥长度
     * @return 返回码
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] mKey, int length) {
        int ret = -1;
        // The checks run in a fixed order and the first failure wins: -2 for null or empty data or
        // a negative value, then -7002 for an index at or beyond KeyUtils.keySlotCount, then -7008
        // when length exceeds the array, is below 8 or is not a multiple of 8, as 12 would be.
        if (mKey == null || mKey.length <= 0 || mKeyIdx < 0 || length < 0) {
            return -2;
        }
        if (mKeyIdx >= KeyUtils.keySlotCount) {
            return -7002;
        }
        if ((length > mKey.length) || (length < 8) || (length % 8 > 0)) {
            return -7008;
        }
        // External pads receive only the first length bytes, and no MasterKeyDao row is written
        // for them, so the internal lookups elsewhere in this class do not see these keys.
        PinPadTypeEnum padType = m_pinPadTypeEnum;
        if (padType == PinPadTypeEnum.EXTERNAL) {
            ret = m_externalPinPadClient.updateMasterKey(mKeyIdx, Arrays.copyOf(mKey, length));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, ret);
            return ret;
        }
        try {
            // Older firmware accepts DES only; the driver slot is derived from the logical index
            // and a length flag through KeyUtils.getRealIndex instead of being equal to the index.
            if (!m_supportNewInterface) {
                AlgorithmModeEnum algorithmMode = m_algorithmModeEnum;
                if (algorithmMode == AlgorithmModeEnum.SM4) {
                    //设备仅支持DES算法
                    return -1;
                }

                // The flag is 0 for a single 8-byte key and 1 for 16 or 24 bytes; it is passed to
                // getRealIndex with the logical index, so the same index can map to different
                // slots for different key lengths.
                int flag = 0;//8字节为0，否则为1
                if (length == 8) {
                    flag = 0;
                } else {
                    flag = 1;
                }
                // The key store is opened per call and closed right after the inject, whatever its
                // result; a failed open returns -1 before anything is written.
                ret = Ddi.ddi_innerkey_open();
                if (ret != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", ret);
                    return -1;
                }
                int mKeyRealIdx=KeyUtils.getRealIndex(0,flag,mKeyIdx);
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}",mKeyIdx,mKeyRealIdx);
                ret = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, Arrays.copyOf(mKey, length));
                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    // On success the logical-to-real mapping is saved. The work-key and crypto
                    // methods find the slot through findKey, so without this row they fail with
                    // -7001 or null on older firmware.
                    MasterKeyDao masterKeyDao = new MasterKeyDao();
                    KeyBean mKeyNode = new KeyBean(mKeyIdx, mKeyRealIdx, 0);
                    masterKeyDao.saveKey(mKeyNode);
                    masterKeyDao.clearKeys();
                } else {
                    ret = -1;
                }
            } else {
                // Newer firmware uses the logical index as the driver slot and lets
                // toAlgorithmByte pick the algorithm from the current mode and the key length; DES
                // with 16 bytes passes 1, SM4 passes 3.
                ret = Ddi.ddi_innerkey_open();
                if (ret != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", ret);
                    return -1;
                }
                ret = Ddi.ddi_innerkey_update_mk(toAlgorithmByte(m_algorithmModeEnum, length), mKeyIdx, mKey, length);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    ret = -1;
                } else {
                    MasterKeyDao masterKeyDao = new MasterKeyDao();
                    // Real index equals logical index on this path, the same convention the
                    // newer-firmware branches use when they backfill a missing row.
                    KeyBean mKeyNode = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    masterKeyDao.saveKey(mKeyNode);
                    masterKeyDao.clearKeys();
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 将主密钥密文形式写入到密码器
     *
     * @param mKeyIdx   主密钥索引，存放于密码器
     * @param data      主密钥密文数据
     * @param length    主密钥密文数据长度
     * @param decMKeyId 解密主密钥索引，用于解密data数据
     * @return 返回码
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] data, int length, int decMKeyId) {
        int ret = -1;
        try {
            // The same ordered checks as the plain overload, with decMKeyId also checked for sign
            // and slot range.
            if (data == null || data.length <= 0 || mKeyIdx < 0 || decMKeyId < 0) {
                return -2;
            }
            if (mKeyIdx >= KeyUtils.keySlotCount || decMKeyId >= KeyUtils.keySlotCount) {
                return -7002;
            }
            if ((length < 8) || (length % 8 > 0) || (length > data.length)) {
                return -7008;
            }
            LogUtils.debug("writeMKey cipher keyLen {}", length);
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            // External pads decrypt and store on the device with the current algorithm; no local
            // row is written.
            if (padType == PinPadTypeEnum.EXTERNAL) {
                ret = m_externalPinPadClient.importEncryptedMasterKey(mKeyIdx, Arrays.copyOf(data, length), decMKeyId, m_algorithmModeEnum);
            } else {
                MasterKeyDao masterKeyDao = new MasterKeyDao();
                KeyBean mKeyNode = null;
                mKeyNode = masterKeyDao.findKey(decMKeyId);
                // The decrypting key must be known. Older firmware fails with -7001 when there is
                // no row; newer firmware asks the driver whether slot decMKeyId holds a key and,
                // if it does, backfills a row whose real index equals the logical one before going
                // on.
                if (mKeyNode == null) {
                    if (!m_supportNewInterface) {
                        masterKeyDao.clearKeys();
                        ret = -7001;
                        return ret;
                    } else {
                        //底层需要判断该主密钥是否存在并同步数据库，再更新
                        Ddi.ddi_innerkey_open();
                        int rtn = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyId);
                        Ddi.ddi_innerkey_close();
                        if (rtn != 0) {
                            masterKeyDao.clearKeys();
                            ret = -7001;
                            return ret;
                        } else {
                            LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyId);
                        }

                        mKeyNode = new KeyBean(decMKeyId, decMKeyId, 0);
                        masterKeyDao.saveKey(mKeyNode);
                    }
                }
                // Older firmware rejects SM4 with -1, then decrypts and re-injects inside a single
                // open session of the key store.
                if (!m_supportNewInterface) {
                    AlgorithmModeEnum algorithmMode = m_algorithmModeEnum;
                    if (algorithmMode == AlgorithmModeEnum.SM4) {
                        //设备不支持此算法
                        return -1;
                    }
                    byte[] outData = new byte[length];
                    int gMKFlag = 0;
                    int decMKeyRealIdx = mKeyNode.getmKeyRealIndex();
                    // The first driver argument is 1 when the decrypting key's row has getIsTmsKey
                    // equal to 1, else 0; elsewhere in this class the same argument is 0 for
                    // master slots and 1 for work slots.
                    int testIdx = mKeyNode.getIsTmsKey() == 1 ? 1 : 0;
                    if (length == 8) {
                        gMKFlag = 0;//des
                    } else {
                        gMKFlag = 1;//3des
                    }
                    LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyId, decMKeyRealIdx);
                    Ddi.ddi_innerkey_open();
                    // The decrypt result is not handed from Java to the inject call: tkey_inject
                    // receives only the target slot, so both calls must stay in one open session
                    // and in this order.
                    ret = Ddi.ddi_innerkey_decrypt(testIdx, decMKeyRealIdx, length, data, outData);
                    if (ret == 0) {
                        // The new master's slot is derived with the length flag of the incoming
                        // ciphertext, not of the decrypting key; a 16-byte ciphertext under an
                        // 8-byte key still uses flag 1.
                        int mKeyRealIdx = KeyUtils.getRealIndex(0,gMKFlag, mKeyIdx);
                        LogUtils.debug("writeMKey mKeyRealIdx {}", mKeyRealIdx);
                        ret = Ddi.ddi_innerkey_ioctl_tkey_inject(0, mKeyRealIdx);
                        if (ret == 0) {
                            KeyBean record = new KeyBean(mKeyIdx, mKeyRealIdx, 0);
                            masterKeyDao.saveKey(record);
                        }
                    }
                    Ddi.ddi_innerkey_close();
                    // Any non-zero status from decrypt or inject ends as -1, and the new row is
                    // saved only when both succeeded.
                    masterKeyDao.clearKeys();
                    if (ret != 0) {
                        ret = -1;
                    }
                } else {
                    // Newer firmware decrypts under the decrypting key's real slot and stores the
                    // result straight into slot mKeyIdx in one driver call; the pending IV is
                    // passed for CBC and cleared afterwards.
                    byte[] dataOut = new byte[length];
                    int[] outLen = new int[1];
                    Ddi.ddi_innerkey_open();
                    // Algorithms other than DES and SM4 have no case, so ret keeps its initial -1
                    // and nothing is written or saved.
                    switch (m_algorithmModeEnum) {
                        case DES:// des 用该指令解密
                            ret = Ddi.ddi_innerkey_des_decrypt(0, mKeyNode.getmKeyRealIndex(), mKeyIdx, toCipherByte(m_cipherModeEnum), mIv, data, length, dataOut);
                            mIv = null;
                            break;
                        case SM4://SM4 用该指令解密
                            ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0, mKeyNode.getmKeyRealIndex(), mKeyIdx, toCipherByte(m_cipherModeEnum), mIv, data, length, dataOut, outLen);
                            mIv = null;
                            break;
                    }
                    if (ret == 0) {
                        // The new master gets a row with real index equal to its logical index,
                        // matching the newer-firmware convention.
                        KeyBean mKeyNode2 = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        masterKeyDao.saveKey(mKeyNode2);
                        masterKeyDao.clearKeys();
                    }
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        ret = -1;
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 写入KEK密文，由指定的主密钥解密
     *
     * @param kekIdx        KEK索引
     * @param data          KEK密文数据
     * @param length        KEK密文数据长度
     * @param decMKeyId     解密主密钥索引
     * @param algorithmEnum 解密密钥算法
     * @return 返回码
     */
    @Override
    public int writeKek(int kekIdx, byte[] data, int length, int decMKeyId, DecryptKeyAlgorithmEnum algorithmEnum) {
        int ret = -1;
        try {
            if (data == null || data.length <= 0 || kekIdx < 0 || decMKeyId < 0) {
                return -2;
            }
            // Besides the range checks, the KEK may not share an index with the master key that
            // decrypts it; that case also returns -7002.
            if (kekIdx >= KeyUtils.keySlotCount || decMKeyId >= KeyUtils.keySlotCount||kekIdx==decMKeyId) {
                return -7002;
            }
            if ((length < 8) || (length % 8 > 0) || (length > data.length)) {
                return -7008;
            }
            LogUtils.debug("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}", kekIdx, length, decMKeyId, algorithmEnum);
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            // External pads cannot take a KEK and return -5, as the bseed, GKMK and session-key
            // methods below do.
            if (padType == PinPadTypeEnum.EXTERNAL) {
                ret = -5;
            } else {
                MasterKeyDao masterKeyDao = new MasterKeyDao();
                KeyBean mKeyNode = null;
                mKeyNode = masterKeyDao.findKey(decMKeyId);
                // Same lookup and backfill of the decrypting key as in the cipher overload of
                // writeMKey.
                if (mKeyNode == null) {
                    if (!m_supportNewInterface) {
                        masterKeyDao.clearKeys();
                        ret = -7001;
                        return ret;
                    } else {
                        //底层需要判断该主密钥是否存在并同步数据库，再更新
                        Ddi.ddi_innerkey_open();
                        int rtn = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyId);
                        Ddi.ddi_innerkey_close();
                        if (rtn != 0) {
                            masterKeyDao.clearKeys();
                            ret = -7001;
                            return ret;
                        } else {
                            LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyId);
                        }

                        mKeyNode = new KeyBean(decMKeyId, decMKeyId, 0);
                        masterKeyDao.saveKey(mKeyNode);
                    }
                }
                // Only newer firmware can load a KEK; older firmware returns -1 even when the
                // decrypting row exists.
                if (!m_supportNewInterface) {
                    LogUtils.error("不支持新接口");
                    ret = -1;
                } else {
                    // PinpadKeys.loadKek receives the decrypting key's real slot; on success a row
                    // mapping kekIdx to itself is saved so the KEK can be found like a master key.
                    ret = PinpadKeys.loadKek(kekIdx, data, length, mKeyNode.getmKeyRealIndex(), algorithmEnum);
                    if (ret != 0) {
                        ret = -1;
                    } else {
                        KeyBean mKeyNode2 = new KeyBean(kekIdx, kekIdx, 0);
                        masterKeyDao.saveKey(mKeyNode2);
                        masterKeyDao.clearKeys();
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 灌装bseed，由KEK解密
     *
     * @param bseedKeyIndex 灌装key索引位置
     * @param bseedKeyData  灌装key数据
     * @param bseedKeyDataLen  灌装key数据长度
     * @param kekIndex           kek索引值
     * @return 返回码
     */
    @Override
    public int writeBseedKey(int bseedKeyIndex, byte[] bseedKeyData, int bseedKeyDataLen, int kekIndex) {
        int ret = -1;
        try {
            // Same ordered -2, -7002 and -7008 checks, with the bseed slot required to differ from
            // the KEK slot.
            if (bseedKeyData == null || bseedKeyData.length <= 0 || bseedKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }
            if (bseedKeyIndex >= KeyUtils.keySlotCount || kekIndex >= KeyUtils.keySlotCount||bseedKeyIndex==kekIndex) {
                return -7002;
            }
            if ((bseedKeyDataLen < 8) || (bseedKeyDataLen % 8 > 0) || (bseedKeyDataLen > bseedKeyData.length)) {
                return -7008;
            }
            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}", bseedKeyIndex, bseedKeyDataLen, kekIndex);
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            if (padType == PinPadTypeEnum.EXTERNAL) {
                ret = -5;
            } else {
                // Delegated to PinpadKeys with the KEK index and the pending IV, which is cleared
                // afterwards; no row is written and no firmware check is made here.
                ret = PinpadKeys.writeBseedKey(kekIndex, bseedKeyIndex, bseedKeyData, mIv);
                mIv = null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 灌装GKMK，由KEK解密
     *
     * @param gkmkIndex 灌装gkmk密钥的索引
     * @param gkmkData  灌装key数据
     * @param gkmkDataLen  灌装key数据长度
     * @param kekIndex    kek索引值
     * @return 返回码
     */
    @Override
    public int writeGkmKey(int gkmkIndex, byte[] gkmkData, int gkmkDataLen,  int kekIndex) {
        int ret = -1;
        try {
            // Same ordered -2, -7002 and -7008 checks as writeBseedKey, with the GKMK slot
            // required to differ from the KEK slot.
            if (gkmkData == null || gkmkData.length <= 0 || gkmkIndex < 0 || kekIndex < 0) {
                return -2;
            }
            if (gkmkIndex >= KeyUtils.keySlotCount || kekIndex >= KeyUtils.keySlotCount||gkmkIndex==kekIndex) {
                return -7002;
            }
            if ((gkmkDataLen < 8) || (gkmkDataLen % 8 > 0) || (gkmkDataLen > gkmkData.length)) {
                return -7008;
            }
            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}", gkmkIndex,
                    gkmkDataLen, kekIndex);
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            if (padType == PinPadTypeEnum.EXTERNAL) {
                ret = -5;
            } else {
                // Delegated to PinpadKeys with the KEK index and the pending IV, which is cleared
                // whatever the result; no MasterKeyDao row is saved.
                ret = PinpadKeys.writeGkmKey(kekIndex,gkmkIndex, gkmkData, mIv);
                mIv = null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * 通过GKMK对bseed进行运算，生成会话密钥
     *
     * @param sessionKeyIndex  生成会话密钥的索引
     * @param sessionKeyLength 会话密钥的工作密钥类型
     * @param csn              8字节
     * @param can              8字节
     * @param trnCrn           16字节
     * @param gkmkIdx            gkmk密钥索引
     * @param bseedIdx         bseed密钥索引
     * @param VariationMode     运算模式
     * @return 返回码
     */
    @Override
    public int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum sessionKeyLength, byte[] csn, byte[] can, byte[] trnCrn, int gkmkIdx, int bseedIdx, CalcModeEnum VariationMode) {
        int ret = -1;
        try {
            // -2 for any null input or negative index, and also when VariationMode is null.
            if (csn == null || can == null || trnCrn == null || sessionKeyLength == null || sessionKeyIndex < 0 || gkmkIdx < 0 || bseedIdx < 0) {
                return -2;
            }
            if (m_cipherModeEnum == null || VariationMode == null) {
                return -2;
            }
            // -7008 unless csn and can are exactly 8 bytes and trnCrn exactly 16; the session and
            // GKMK indexes are then range-checked, while bseedIdx only gets the sign check.
            if ((csn.length != 8) || (can.length != 8) || (trnCrn.length != 16)) {
                return -7008;
            }
            if ( sessionKeyIndex>= KeyUtils.keySlotCount || gkmkIdx >= KeyUtils.keySlotCount) {
                return -7002;
            }
            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}", sessionKeyIndex, sessionKeyLength, gkmkIdx, bseedIdx);
            LogUtils.debug("CipherMode:{} CalcMode:{}", m_cipherModeEnum, VariationMode);
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            if (padType == PinPadTypeEnum.EXTERNAL) {
                ret = -5;
            } else {
                // PinpadKeys derives and stores the key from the GKMK and bseed slots with the
                // current cipher mode, VariationMode and the pending IV, which is cleared
                // afterwards.
                ret = PinpadKeys.generateSessionKey(gkmkIdx, bseedIdx, csn, can, trnCrn,  mIv,sessionKeyLength,sessionKeyIndex, m_cipherModeEnum, VariationMode);
                mIv = null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * 主密钥密文通过通信密钥写入到密码器
     *
     * @param mKeyIdx      密钥索引
     * @param futureKeyKey 密钥密文数据
     * @param length       密钥密文数据长度
     * @param tekIdx       通信密钥索引 0-9
     * @return 返回码
     */
    @Override
    public int writeMkeyByTek(int mKeyIdx, byte[] futureKeyKey, int length, int tekIdx) {
        int ret = -1;
        try {
            if (futureKeyKey == null || futureKeyKey.length <= 0 || mKeyIdx < 0 || tekIdx < 0) {
                return -2;
            }
            // The transport key index is limited to 0..9, independent of the master-key slot
            // count.
            if (mKeyIdx >= KeyUtils.keySlotCount || tekIdx > 9) {
                return -7002;
            }

            if ((length < 8) || (length % 8 > 0) || (length > futureKeyKey.length)) {
                return -7008;
            }

            PinPadTypeEnum padType = m_pinPadTypeEnum;
            if (padType == PinPadTypeEnum.EXTERNAL) {
                // External pads receive the first length bytes through their alternate master-key
                // update command.
                ret = m_externalPinPadClient.updateMasterKeyAlt(mKeyIdx, Arrays.copyOf(futureKeyKey, length));
            } else {
                byte[] outData = new byte[length];
                Ddi.ddi_innerkey_open();
                int gMKFlag = 0;
                // Driver arguments: the algorithm byte from the current algorithm and ciphertext
                // length, both indexes narrowed with a byte cast, the cipher byte, the pending IV
                // and a fixed flag of 0.
                byte algorithmByte = toAlgorithmByte(m_algorithmModeEnum, length);
                byte tIdx = (byte) tekIdx;
                byte keyId = (byte) mKeyIdx;
                byte cipherMdoe = toCipherByte(m_cipherModeEnum);

                ret = Ddi.ddi_innerkey_update_mk_cipher(algorithmByte, tIdx, keyId, cipherMdoe, mIv, futureKeyKey, length, (byte) gMKFlag, outData);
                mIv = null;
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    ret = -1;
                } else {
                    // Success records the new master with real index equal to logical index; any
                    // driver failure becomes -1 with no row written.
                    MasterKeyDao masterKeyDao = new MasterKeyDao();
                    KeyBean mKeyNode = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    masterKeyDao.saveKey(mKeyNode);
                    masterKeyDao.clearKeys();
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 通过ddi_pinpad_loadmkdata写入主密钥密文数据
     *
     * @param mKeyIdx  密钥索引
     * @param padType  算法模式
     * @param pinNum   键盘参数
     * @param padKeyId 主密钥在键盘区的索引号
     * @param cnt      写入密钥的组数
     * @param keyData  密钥密文
     * @param keyLen   密钥长度
     * @return 返回码
     */
    @Override
    public int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum padType, int pinNum, int padKeyId, int cnt, byte[] keyData, int keyLen) {
        // No argument checks are made; values go to the driver as given. The device is opened with
        // type 0 and closed again before the load result is examined.
        int CMD_INNERKEY_UPDATE_MK = 0;

        //开启服务
        int[] devhandle = new int[1];
        int rtn = Ddi.ddi_pinpad_opendevice(CMD_INNERKEY_UPDATE_MK, devhandle);
        if (rtn != 0) {
            return -1;
        }

        int secrityType = 0;
        // DES maps to security type 0 and SM4 to 3, other algorithms leave 0. A null padType
        // throws NullPointerException here, which this method does not catch.
        switch (padType) {
            case DES:
                secrityType = 0;
                break;

            case SM4:
                secrityType = 3;
                break;
        }


        //下载密钥
        rtn = Ddi.ddi_pinpad_loadmkdata(devhandle[0], pinNum, (byte) secrityType, mKeyIdx, padKeyId, cnt, keyLen, keyData);
        //关闭服务
        Ddi.ddi_pinpad_closedevice(CMD_INNERKEY_UPDATE_MK, devhandle);
        // Negative driver results collapse to -1, while zero and positive values are returned
        // unchanged to the caller.
        if (rtn < 0) {
            return -1;
        }
        return rtn;
    }

    /**
     * 从串口加载密钥
     *
     * @param comPort 串口
     * @param keyIdx  加载密钥索引
     * @return 返回码
     */
    @Override
    public int loadKeyByCom(int comPort, int keyIdx) {
        int ret = -1;
        try {
            if (comPort < 0 || keyIdx < 0) {
                return -2;
            }

            // Each call starts a new loader, in SM4 mode when the current algorithm is SM4 and DES
            // otherwise, replacing any earlier loader reference.
            m_serKeyLoader = new ImportMkey(this.m_algorithmModeEnum == AlgorithmModeEnum.SM4);

            // Loader codes are remapped: 0 stays 0, -2 becomes -3, -3 becomes -7004 and any other
            // failure becomes -1.
            ret = m_serKeyLoader.byCom(comPort, keyIdx);
            if (ret == 0) {
                ret = 0;
            } else if (ret == -2) {
                ret = -3;
            } else if (ret == -3) {
                ret = -7004;
            } else {
                ret = -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * cancel load key
     */
    @Override
    public void cancelLoadKey() {
        // Does nothing when no load was started or it was already cancelled; otherwise it cancels
        // and drops the loader, so a second cancel is a no-op.
        if (m_serKeyLoader != null) {
            m_serKeyLoader.cancel();
            m_serKeyLoader = null;
        }
    }

    /**
     * 将工作密钥密文写入，由主密钥解密
     *
     * @param mKeyIdx      主密钥索引
     * @param keyType      工作密钥类型
     * @param futureKeyKey 密钥密文数据
     * @param length       密钥密文数据长度
     * @return 返回码
     */
    @Override
    public int writeWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] futureKeyKey, int length) {
        int ret = -1;
        try {
            // Checks run as -2, then -7008 for the length, then -7002 for the range; the length is
            // checked before the range here, the reverse of writeMKey.
            if (futureKeyKey == null || futureKeyKey.length <= 0 || mKeyIdx < 0) {
                return -2;
            }
            if ((length < 8) || (length % 8 > 0) || (length > futureKeyKey.length)) {
                return -7008;
            }
            if (mKeyIdx >= KeyUtils.keySlotCount) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyLen {},keyType {}", length, keyType);
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            // External pads take the first length bytes with the key type and the current
            // algorithm; no local row changes.
            if (padType == PinPadTypeEnum.EXTERNAL) {
                ret = m_externalPinPadClient.updateWorkKey(mKeyIdx, keyType, Arrays.copyOf(futureKeyKey, length), m_algorithmModeEnum);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, ret);
            } else {
                MasterKeyDao masterKeyDao = new MasterKeyDao();
                KeyBean mKeyNode = null;
                mKeyNode = masterKeyDao.findKey(mKeyIdx);
                // Same lookup and backfill of the master row as writeMKey: -7001 without a row on
                // older firmware or when the driver finds no key.
                if (mKeyNode == null) {
                    if (!m_supportNewInterface) {
                        masterKeyDao.clearKeys();
                        ret = -7001;
                        return ret;
                    } else {
                        //底层需要判断该主密钥是否存在并同步数据库，再更新
                        Ddi.ddi_innerkey_open();
                        int rtn = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                        Ddi.ddi_innerkey_close();
                        if (rtn != 0) {
                            masterKeyDao.clearKeys();
                            ret = -7001;
                            return ret;
                        } else {
                            LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        }
                        mKeyNode = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        masterKeyDao.saveKey(mKeyNode);
                    }
                }
                LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, mKeyNode.getmKeyRealIndex());
                // Older firmware rejects SM4, decrypts the work key under its master and injects
                // it into a work slot derived from the master index.
                if (!m_supportNewInterface) {
                    AlgorithmModeEnum algorithmMode = m_algorithmModeEnum;
                    if (algorithmMode == AlgorithmModeEnum.SM4) {
                        return -1;
                    }
                    byte[] outData = new byte[length];
                    int gMKFlag = 0;
                    int mKeyRealIdx = mKeyNode.getmKeyRealIndex();
                    // The first decrypt argument follows the master row's getIsTmsKey flag, 1 when
                    // set and 0 otherwise, as in the cipher overload of writeMKey.
                    int testIdx = mKeyNode.getIsTmsKey() == 1 ? 1 : 0;
                    if (length == 8) {
                        gMKFlag = 0;//des
                    } else {
                        gMKFlag = 1;//3des
                    }
                    Ddi.ddi_innerkey_open();
                    ret = Ddi.ddi_innerkey_decrypt(testIdx, mKeyRealIdx, length, futureKeyKey, outData);
                    if (ret == 0) {
                        // The base comes from getRealIndex with area 1, the length flag and four
                        // times the master index; the key type then adds 0 for MACKEY, 1 for
                        // PINKEY, 2 for TDKEY and 3 for any other type, so each master owns four
                        // consecutive work slots.
                        int wKeyRealIdx = KeyUtils.getRealIndex(1,gMKFlag, mKeyIdx*4);
                        if (keyType == WorkKeyTypeEnum.MACKEY) {//mac key
                            wKeyRealIdx += 0;
                            mKeyNode.setTakRealIndex(wKeyRealIdx);
                            LogUtils.debug("wKey is tak,idx {}", wKeyRealIdx);
                        } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                            wKeyRealIdx += 1;
                            mKeyNode.setTpkRealIndex(wKeyRealIdx);
                            LogUtils.debug("wKey is tpk,idx {}", wKeyRealIdx);
                        } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                            wKeyRealIdx += 2;
                            mKeyNode.setTdkRealIndex(wKeyRealIdx);
                            LogUtils.debug("wKey is tdk,idx {}", wKeyRealIdx);
                        } else {
                            wKeyRealIdx += 3;
                            mKeyNode.setTekRealIndex(wKeyRealIdx);
                            LogUtils.debug("wKey is tek,idx {}", wKeyRealIdx);
                        }
                        LogUtils.debug("loadWKey realwKeyIdx {}", wKeyRealIdx);
                        // A master whose getIsTmsKey is 1 injects the decrypt output from outData
                        // directly; other masters use tkey_inject, which gets no data from Java
                        // and relies on the decrypt just made in the same session.
                        if (mKeyNode.getIsTmsKey() == 1) {
                            ret = Ddi.ddi_innerkey_inject(1, wKeyRealIdx, outData);
                        } else {
                            ret = Ddi.ddi_innerkey_ioctl_tkey_inject(1, wKeyRealIdx);
                        }
                        // The setter above only changed the in-memory bean; the row with the new
                        // slot number is saved only when the inject succeeded.
                        if (ret == 0) {
                            masterKeyDao.saveKey(mKeyNode);
                        }
                    }
                    Ddi.ddi_innerkey_close();
                    masterKeyDao.clearKeys();
                } else {
                    // Newer firmware uses mKeyIdx*4 plus the type offset directly; master 3 with
                    // TDKEY uses slot 14 and master 5 with PINKEY slot 21.
                    Ddi.ddi_innerkey_open();
                    int wKeyRealIdx = mKeyIdx*4;//tak偏移0，tpk偏移1，tdk偏移2，tek偏移3
                    if (keyType == WorkKeyTypeEnum.MACKEY) {//mac key
                        wKeyRealIdx += 0;
                        mKeyNode.setTakRealIndex(wKeyRealIdx);
                        LogUtils.debug("wKey is tak,idx {}", wKeyRealIdx);
                    } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                        wKeyRealIdx += 1;
                        mKeyNode.setTpkRealIndex(wKeyRealIdx);
                        LogUtils.debug("wKey is tpk,idx {}", wKeyRealIdx);
                    } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                        wKeyRealIdx += 2;
                        mKeyNode.setTdkRealIndex(wKeyRealIdx);
                        LogUtils.debug("wKey is tdk,idx {}", wKeyRealIdx);
                    } else {
                        wKeyRealIdx += 3;
                        mKeyNode.setTekRealIndex(wKeyRealIdx);
                        LogUtils.debug("wKey is tek,idx {}", wKeyRealIdx);
                    }
                    // update_wk gets the algorithm byte, the master's real slot, the work slot,
                    // the cipher byte, the pending IV and a 16-byte output buffer; the IV is
                    // cleared after the call.
                    byte[] outData = new byte[0x10];
                    int outLength = outData.length;

                    ret = Ddi.ddi_innerkey_update_wk(toAlgorithmByte(m_algorithmModeEnum, length), mKeyNode.getmKeyRealIndex(),
                            wKeyRealIdx, toCipherByte(m_cipherModeEnum), mIv, futureKeyKey, length, outData, outLength);
                    mIv = null;
                    Ddi.ddi_innerkey_close();
                    if (ret == 0) {
                        masterKeyDao.saveKey(mKeyNode);
                        masterKeyDao.clearKeys();
                    } else {
                        masterKeyDao.clearKeys();
                    }
                }
                // Any non-zero status left at this point becomes -1, so callers never see the raw
                // driver code from either firmware branch.
                if (ret != 0) {
                    ret = -1;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * 通过KEK解密工作密钥密文，写到指定主密钥对应的工作密钥索引下
     *
     * @param kekIdx    kek索引位置
     * @param kekData   工作密钥密文数据
     * @param kekLen    数据长度，不大于kekData的长度
     * @param tpkIdx    主密钥索引位置
     * @param keyType   灌装密钥类型
     * @param algEnum   解密密钥算法
     * @return 返回码
     */
    @Override
    public int writeWKeyByKek(int kekIdx, byte[] kekData, int kekLen, int tpkIdx,WorkKeyTypeEnum keyType, DecryptKeyAlgorithmEnum algEnum) {
        int ret = -1;
        try {
            // The KEK index gets only a sign check and a check that it differs from tpkIdx; the
            // slot-count range applies to tpkIdx alone.
            if (kekData == null || kekData.length <= 0 || tpkIdx < 0 || kekIdx < 0) {
                return -2;
            }
            if ((kekLen < 8) || (kekLen % 8 > 0) || (kekLen > kekData.length)) {
                return -7008;
            }
            if (tpkIdx >= KeyUtils.keySlotCount || kekIdx== tpkIdx) {
                return -7002;
            }
            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}", kekIdx, kekLen, tpkIdx, keyType, algEnum);
            // There is no EXTERNAL branch: this method works on the internal key store even when
            // the pad type is EXTERNAL.
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            KeyBean mKeyNode = null;
            mKeyNode = masterKeyDao.findKey(tpkIdx);
            // Same lookup and backfill of the target master row as writeWKey, failing with -7001
            // when neither the row nor the driver slot exists.
            if (mKeyNode == null) {
                if (!m_supportNewInterface) {
                    masterKeyDao.clearKeys();
                    ret = -7001;
                    return ret;
                } else {
                    //底层需要判断该主密钥是否存在并同步数据库，再更新
                    Ddi.ddi_innerkey_open();
                    int rtn = Ddi.ddi_innerkey_ioctl_key_check(0, tpkIdx);
                    Ddi.ddi_innerkey_close();
                    if (rtn != 0) {
                        masterKeyDao.clearKeys();
                        ret = -7001;
                        return ret;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", tpkIdx);
                    }
                    mKeyNode = new KeyBean(tpkIdx, tpkIdx, 0);
                    masterKeyDao.saveKey(mKeyNode);
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tpkIdx, mKeyNode.getmKeyRealIndex());
            if (!m_supportNewInterface) {
                LogUtils.error("不支持新接口");
                ret = -1;
            } else {
                // Same four-slot layout as writeWKey on newer firmware: tpkIdx*4 plus 0 for
                // MACKEY, 1 for PINKEY, 2 for TDKEY or 3 for any other type.
                int wKeyRealIdx = tpkIdx*4;
                if (keyType == WorkKeyTypeEnum.MACKEY) {//mac key
                    wKeyRealIdx += 0;
                    mKeyNode.setTakRealIndex(wKeyRealIdx);
                    LogUtils.debug("wKey is tak,idx {}", wKeyRealIdx);
                } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                    wKeyRealIdx += 1;
                    mKeyNode.setTpkRealIndex(wKeyRealIdx);
                    LogUtils.debug("wKey is tpk,idx {}", wKeyRealIdx);
                } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                    wKeyRealIdx += 2;
                    mKeyNode.setTdkRealIndex(wKeyRealIdx);
                    LogUtils.debug("wKey is tdk,idx {}", wKeyRealIdx);
                } else {
                    wKeyRealIdx += 3;
                    mKeyNode.setTekRealIndex(wKeyRealIdx);
                    LogUtils.debug("wKey is tek,idx {}", wKeyRealIdx);
                }
                // PinpadKeys.loadKekReversed receives the KEK index, the ciphertext and the
                // computed work slot; only on success is the row with the new slot saved,
                // otherwise -1 is returned.
                ret = PinpadKeys.loadKekReversed(kekIdx, kekData, kekLen, wKeyRealIdx, algEnum);
                if (ret == 0) {
                    masterKeyDao.saveKey(mKeyNode);
                    masterKeyDao.clearKeys();
                } else {
                    masterKeyDao.clearKeys();
                    ret = -1;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 求对应密钥索引和类型的KCV
     *
     * @param keyIdx  密钥索引
     * @param keyType 密钥类型
     * @return KCV前4字节
     */
    @Override
    public byte[] calcWKeyKCV(int keyIdx, WorkKeyTypeEnum keyType) {
        byte[] kcvData = null;
        try {
            if (keyIdx < 0 || keyType == null) {
                return kcvData;
            }
            if (keyIdx >= KeyUtils.keySlotCount) {
                return kcvData;
            }
            // Encrypts 16 zero bytes with the work key under the current algorithm and cipher mode
            // and keeps the first 4 result bytes; in CBC this also consumes the pending IV.
            byte[] srcData = new byte[16];
            byte[] enyData = calcByWKey(keyIdx, keyType, srcData, srcData.length, CalcModeEnum.ENCRYPT);
            if (enyData == null) {
                return null;
            }
            kcvData = Arrays.copyOfRange(enyData, 0, 4);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            kcvData = null;
        }
        return kcvData;
    }

    /**
     * 获取到加密的数据根据不同的算法模式
     *
     * @param kIdx       指定索引
     * @param keyType    指定密钥类型
     * @param srcData    数据源
     * @param length     数据长度  待加密的数据长度小于等于srcData的长度
     * @param calcModeEnum  算法运算模式
     * @return 返回得到加密的数据
     */
    @Override
    public byte[] calcByWKey(int kIdx, WorkKeyTypeEnum keyType, byte[] srcData, int length, CalcModeEnum calcModeEnum) {
        // Dispatches on the current algorithm only; DUKPT and AES leave the result null, and the
        // argument checks happen inside the DES or SM4 helper.
        byte[] enyData = null;
        LogUtils.debug("algMode {}", m_algorithmModeEnum);
        switch (m_algorithmModeEnum) {
            case DES:
                enyData = calcByDesWKey(kIdx, keyType, srcData, length, calcModeEnum);
                break;
            case SM4:
                enyData = calcBySm4WKey(kIdx, keyType, srcData, length, calcModeEnum);
                break;
        }
        return enyData;
    }


    /**
     * auk密钥运算
     *
     * @param kIdx    指定索引 不大于9
     * @param srcData 数据源
     * @param length  数据长度  待加密的数据长度小于等于srcData的长度
     * @param keyFlag 左密钥、右密钥或双密钥
     * @param calcModeEnum   算法运算模式
     * @return 返回得到运算后的数据
     */
    @Override
    public byte[] calcByAuk(int kIdx, byte[] srcData, int length, DesKeyModeEnum keyFlag, CalcModeEnum calcModeEnum) {
        // kIdx is only bounded above by 9, so negative indexes pass; length must be positive and
        // fit in srcData, and any failed check returns null.
        if (kIdx > 9 || srcData == null || srcData.length < length || length <= 0 || keyFlag == null || calcModeEnum == null) {
            return null;
        }

        // Zero-pads to a multiple of 8, so length 13 becomes 16 and 16 stays 16; the output always
        // has the padded size.
        int largeLen = (length + 7) / 8 * 8;
        byte[] lengthData = new byte[largeLen];
        System.arraycopy(srcData, 0, lengthData, 0, length);
        int ret = -1;
        int lr = 2;//双密钥
        int op = 0;
        byte[] outData = new byte[lengthData.length];
        // ENCRYPT maps to op 1, while DECRYPT and any other mode map to 0.
        switch (calcModeEnum) {
            case ENCRYPT:
                op = 1;//en
                break;
            default:
            case DECRYPT://dec
                op = 0;//dec
                break;
        }

        // DES sends algorithm 0 and SM4 sends 3; any other algorithm returns null before the key
        // store is opened.
        byte algByte = 0;
        switch (m_algorithmModeEnum) {
            case DES:
                algByte = 0;
                break;
            case SM4:
                algByte = 3;
                break;
            default:
                return null;
        }
        // KEY_FIRST selects 0, KEY_LAST 1, and KEY_ALL or anything else 2 for the driver's lr
        // argument.
        switch (keyFlag) {
            case KEY_FIRST:
                lr = 0;
                break;
            case KEY_LAST:
                lr = 1;
                break;
            case KEY_ALL:
            default:
                lr = 2;

        }
        Ddi.ddi_innerkey_open();
        switch (m_cipherModeEnum) {

            // CBC sends the whole padded buffer in a single call with the pending IV, which is
            // cleared afterwards.
            case CBC:
                ret = Ddi.ddi_auk_data_process((byte) op, algByte, (byte) kIdx, lr, toCipherByte(m_cipherModeEnum), mIv, lengthData, lengthData.length, outData);
                mIv = null;
                break;
            default:
            case ECB:
                // ECB processes at most 512 bytes per driver call, so 1104 padded bytes take three
                // calls of 512, 512 and 80; a failing segment stops the loop and makes the whole
                // result null.
                int dataSegNum = (lengthData.length + 512 - 1) / 512;

                for (int i = 0; i < dataSegNum; i++) {
                    int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                    byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                    byte[] curOutData = new byte[curDataLen];
                    ret = Ddi.ddi_auk_data_process((byte) op, algByte, (byte) kIdx, lr, (byte) 0, null, curData, curDataLen, curOutData);
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(curOutData, 0, outData, i * 512, curDataLen);
                }

        }

        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            outData = null;
        }
        return outData;
    }


    /**
     * 获取到des运算的数据
     *
     * @param kIdx    指定索引
     * @param keyType 指定密钥类型
     * @param srcData 数据源
     * @param length  数据长度  待加密的数据长度小于等于srcData的长度
     * @param keyFlag 左密钥、右密钥或双密钥
     * @param calcModeEnum   算法运算模式
     * @return 返回得到运算后的数据
     */
    @Override
    public byte[] desByWKey(int kIdx, WorkKeyTypeEnum keyType, byte[] srcData, int length, DesKeyModeEnum keyFlag, CalcModeEnum calcModeEnum) {
        byte[] desData = null;

        PinPadTypeEnum padType = m_pinPadTypeEnum;
        // External pads handle every key half on the device and return their own result.
        if (padType == PinPadTypeEnum.EXTERNAL) {
            desData = m_externalPinPadClient.desByWorkKey(kIdx, keyType, srcData, length, keyFlag, calcModeEnum);
        } else {
            // A full-key request goes to calcByDesWKey, which honours the cipher mode and firmware
            // generation; a single half uses the driver's half-key calls in 512-byte segments with
            // no IV.
            if (keyFlag == DesKeyModeEnum.KEY_ALL) {
                desData = calcByDesWKey(kIdx, keyType, srcData, length, calcModeEnum);
            } else {
                // These checks cover only the half-key path; the full-key path does its own
                // narrower checks inside calcByDesWKey.
                if (srcData == null || srcData.length == 0 || kIdx < 0 || keyFlag == null || calcModeEnum == null) {
                    return null;
                }
                if (length > srcData.length) {
                    return null;
                }
                int largeLen = (length + 7) / 8 * 8;
                byte[] lengthData = new byte[largeLen];
                System.arraycopy(srcData, 0, lengthData, 0, length);
                MasterKeyDao masterKeyDao = new MasterKeyDao();
                KeyBean mKeyNode = null;
                // The row gives the real slot of the requested work key; a master with no row
                // yields null, since this path does not backfill.
                mKeyNode = masterKeyDao.findKey(kIdx);
                masterKeyDao.clearKeys();
                if (mKeyNode == null) {
                    return null;
                }
                byte[] dataOut = new byte[lengthData.length];

                int testIdx = 0;
                // MACKEY, TDKEY and PINKEY pick their own slots; any other type, null included,
                // uses the slot stored as the TEK index.
                if (keyType == WorkKeyTypeEnum.MACKEY) {
                    testIdx = mKeyNode.getTakRealIndex();
                } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                    testIdx = mKeyNode.getTdkRealIndex();
                } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                    testIdx = mKeyNode.getTpkRealIndex();
                } else {
                    testIdx = mKeyNode.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", testIdx);
                Ddi.ddi_innerkey_open();
                int ret = -1;
                int dataSegNum = (lengthData.length + 512 - 1) / 512;

                for (int i = 0; i < dataSegNum; i++) {
                    int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                    byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                    StrHkey strHkey = new StrHkey();
                    strHkey.setIndata(curData);
                    strHkey.setLen(curDataLen);
                    // KEY_FIRST selects half 0 and KEY_LAST selects half 1; area is fixed at 1,
                    // the area the work-key inject calls use.
                    strHkey.setHalf(keyFlag == DesKeyModeEnum.KEY_FIRST ? 0 : 1);//左半 右半密钥
                    strHkey.setArea(1);
                    strHkey.setIndex(testIdx);
                    if(calcModeEnum==CalcModeEnum.ENCRYPT){
                        ret = Ddi.ddi_innerkey_ioctl_hkey_encrypt(strHkey);
                    }else{
                        ret = Ddi.ddi_innerkey_ioctl_hkey_decrypt(strHkey);
                    }
                    if (ret != 0) {
                        break;
                    }
                    // StrHkey carries the result back in its outdata field; only curDataLen bytes
                    // are copied to the segment's place in dataOut.
                    byte[] curOutData = strHkey.getOutdata();
                    System.arraycopy(curOutData, 0, dataOut, i * 512, curDataLen);
                }
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    dataOut = null;
                }
                desData = dataOut;
            }
        }
        return desData;
    }



    /**
     * Full-key DES with a work key: finds the row slot for keyType, zero-pads to a multiple of 8
     * and calls the driver in 512-byte segments, with ECB or chained CBC on newer firmware.
     * Returns null on any failure, including a missing row.
     */
    private byte[] calcByDesWKey(int kIdx, WorkKeyTypeEnum keyType, byte[] srcData, int length, CalcModeEnum calcModeEnum) {
        byte[] desData = null;

        PinPadTypeEnum padType = m_pinPadTypeEnum;
        // External pads are always asked for the full key here, whatever the caller's half
        // selection.
        if (padType == PinPadTypeEnum.EXTERNAL) {
            desData = m_externalPinPadClient.desByWorkKey(kIdx, keyType, srcData, length, DesKeyModeEnum.KEY_ALL, calcModeEnum);
        } else {
            try {
                if (srcData == null || srcData.length == 0) {
                    return null;
                }
                if (length > srcData.length) {
                    return null;
                }
                // Padding example: 20 input bytes become 24, and the result keeps all 24 bytes.
                int largeLen = (length + 7) / 8 * 8;
                byte[] lengthData = new byte[largeLen];
                System.arraycopy(srcData, 0, lengthData, 0, length);
                MasterKeyDao masterKeyDao = new MasterKeyDao();
                KeyBean mKeyNode = null;
                mKeyNode = masterKeyDao.findKey(kIdx);
                masterKeyDao.clearKeys();
                if (mKeyNode == null) {
                    return null;
                }
                byte[] dataOut = new byte[lengthData.length];

                int testIdx = 0;
                if (keyType == WorkKeyTypeEnum.MACKEY) {
                    testIdx = mKeyNode.getTakRealIndex();
                } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                    testIdx = mKeyNode.getTdkRealIndex();
                } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                    testIdx = mKeyNode.getTpkRealIndex();
                } else {
                    testIdx = mKeyNode.getTekRealIndex();
                }


                LogUtils.debug("realIdx {}", testIdx);
                int ret = -1;
                // Older firmware has no mode choice: each segment goes through
                // ddi_innerkey_encrypt or decrypt on area 1 and the pending IV is left untouched.
                if (!m_supportNewInterface) {
                    Ddi.ddi_innerkey_open();
                    int dataSegNum = (lengthData.length + 512 - 1) / 512;

                    for (int i = 0; i < dataSegNum; i++) {
                        int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                        byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                        byte[] curOutData = new byte[curDataLen];
                        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_encrypt(1, testIdx, curDataLen, curData, curOutData);
                        } else {
                            ret = Ddi.ddi_innerkey_decrypt(1, testIdx, curDataLen, curData, curOutData);
                        }

                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(curOutData, 0, dataOut, i * 512, curDataLen);
                    }
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dataOut = null;
                    }
                    desData = dataOut;
                } else {

                    // Newer firmware switches on the cipher mode; the setter never stores null, so
                    // one of the two cases runs.
                    Ddi.ddi_innerkey_open();
                    switch (m_cipherModeEnum) {
                        case ECB:
                            LogUtils.debug("ECB mode");
                            int dataSegNum = (lengthData.length + 512 - 1) / 512;

                            for (int i = 0; i < dataSegNum; i++) {
                                int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                                byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                                byte[] curOutData = new byte[curDataLen];
                                LogUtils.debug("byteLen {}", curDataLen);
                                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                                    // ECB passes mode 0 and no IV; the decrypt call takes one more
                                    // argument than the encrypt call, passed as 0.
                                    ret = Ddi.ddi_innerkey_des_encrypt(1, testIdx, 0, null, curData, curDataLen, curOutData);
                                } else {
                                    ret = Ddi.ddi_innerkey_des_decrypt(1, testIdx, 0, 0, null, curData, curDataLen, curOutData);
                                }
                                if (ret != 0) {
                                    break;
                                }
                                System.arraycopy(curOutData, 0, dataOut, i * 512, curDataLen);
                            }
                            break;
                        case CBC:
                            LogUtils.debug("CBC mode");
                            int CBCdataSegNum = (lengthData.length + 512 - 1) / 512;
                            // Each later segment takes as IV the last 8 bytes of the previous
                            // ciphertext, the output when encrypting and the input when
                            // decrypting, so splitting into 512-byte calls gives the same result
                            // as one CBC pass over the buffer.
                            byte[] useIv = mIv;
                            for (int i = 0; i < CBCdataSegNum; i++) {
                                int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                                byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                                byte[] curOutData = new byte[curDataLen];
                                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                                    ret = Ddi.ddi_innerkey_des_encrypt(1, testIdx, 1, useIv, curData, curDataLen, curOutData);
                                } else {
                                    ret = Ddi.ddi_innerkey_des_decrypt(1, testIdx, 0, 1, useIv, curData, curDataLen, curOutData);
                                }
                                if (ret != 0) {
                                    break;
                                }
                                System.arraycopy(curOutData, 0, dataOut, i * 512, curDataLen);
                                //下一段的IV取本段最后一个密文块
                                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                                    useIv = Arrays.copyOfRange(curOutData, curDataLen - 8, curDataLen);
                                } else {
                                    useIv = Arrays.copyOfRange(curData, curDataLen - 8, curDataLen);
                                }
                            }
                            // The pending IV is cleared after a CBC call, whether it succeeded or
                            // not.
                            mIv = null;
                            break;
                    }
                    Ddi.ddi_innerkey_close();
                    // On failure desData keeps its null; only a fully successful run publishes the
                    // buffer.
                    if (ret != 0) {
                        dataOut = null;
                    } else {
                        desData = dataOut;
                    }
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                desData = null;
            }
        }
        return desData;
    }

    /**
     * SM4 counterpart of calcByDesWKey, available on newer firmware only: 16-byte padding, the
     * same work-slot choice by key type, and ECB or chained CBC in 512-byte segments.
     */
    private byte[] calcBySm4WKey(int kIdx, WorkKeyTypeEnum keyType, byte[] srcData, int length, CalcModeEnum calcModeEnum) {
        byte[] sm4Data = null;
        PinPadTypeEnum padType = m_pinPadTypeEnum;
        if (padType == PinPadTypeEnum.EXTERNAL) {
            sm4Data = m_externalPinPadClient.sm4ByWorkKey(kIdx, keyType, srcData, length, calcModeEnum);
        } else {
            // SM4 with work keys needs newer firmware; older firmware returns null before any
            // check.
            if (!m_supportNewInterface) {
                return null;
            }
            if (srcData == null || srcData.length == 0) {
                return null;
            }
            if (length > srcData.length) {
                return null;
            }

            // For example, 7 bytes pad to 16 and 33 bytes pad to 48; the result has the padded
            // length.
            int largeLen = (length + 16 - 1) / 16 * 16;//补齐为16字节整数倍
            byte[] lengthData = new byte[largeLen];
            System.arraycopy(srcData, 0, lengthData, 0, length);
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            KeyBean mKeyNode = null;
            mKeyNode = masterKeyDao.findKey(kIdx);
            masterKeyDao.clearKeys();
            if (mKeyNode == null) {
                return null;
            }
            byte[] dataOut = new byte[lengthData.length];

            int testIdx = 0;
            if (keyType == WorkKeyTypeEnum.MACKEY) {
                testIdx = mKeyNode.getTakRealIndex();
            } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                testIdx = mKeyNode.getTdkRealIndex();
            } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                testIdx = mKeyNode.getTpkRealIndex();
            } else {
                testIdx = mKeyNode.getTekRealIndex();
            }
            LogUtils.debug("readIdx {}", testIdx);


            int[] outLen = new int[1];

            int ret = -1;

            Ddi.ddi_innerkey_open();
            switch (m_cipherModeEnum) {
                // Every mode other than CBC takes this default branch and processes its segments
                // with no IV.
                default:
                    int dataSegNum = (lengthData.length + 512 - 1) / 512;
                    for (int i = 0; i < dataSegNum; i++) {
                        int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                        byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                        byte[] curOutData = new byte[curDataLen];
                        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, testIdx, (byte) 0, null, curData, curData.length, curOutData, outLen);
                        } else {
                            ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, testIdx, 0, (byte) 0, null, curData, curData.length, curOutData, outLen);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(curOutData, 0, dataOut, i * 512, curDataLen);
                    }
                    break;
                case CBC:
                    // Segments are 512 bytes, a multiple of the 16-byte block. Each later segment
                    // starts from the previous segment's last 16-byte ciphertext block.
                    int CBCdataSegNum = (lengthData.length + 512 - 1) / 512;
                    byte[] useIv = mIv;
                    for (int i = 0; i < CBCdataSegNum; i++) {
                        int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                        byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                        byte[] curOutData = new byte[curDataLen];
                        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, testIdx, (byte) 1, useIv, curData, curData.length, curOutData, outLen);
                        } else {
                            ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, testIdx, 0, (byte) 1, useIv, curData, curData.length, curOutData, outLen);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(curOutData, 0, dataOut, i * 512, curDataLen);
                        if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                            useIv = Arrays.copyOfRange(curOutData, curDataLen - 16, curDataLen);
                        } else {
                            useIv = Arrays.copyOfRange(curData, curDataLen - 16, curDataLen);
                        }
                    }
                    // The pending IV is cleared after CBC processing, success or failure.
                    mIv = null;
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                dataOut = null;
            } else {
                sm4Data = dataOut;
            }
        }
        return sm4Data;
    }

    /**
     * 根据当前的算法模式计算mac
     *
     * @param mKeyIdx   指定索引
     * @param macAlg   算法模式
     * @param data     数据源
     * @return 返回得到的mac
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlg, byte[] data) {
        // DES and SM4 use the full key and DUKPT the request key; AES and other values return
        // null.
        byte[] mac = null;
        switch (m_algorithmModeEnum) {
            case DES:
                mac = calcMac(mKeyIdx, macAlg, DesKeyModeEnum.KEY_ALL, data);
                break;
            case SM4:
                mac = calcMac(mKeyIdx, macAlg, DesKeyModeEnum.KEY_ALL, data);
                break;
            case DUKPT:
                mac = calcMac(mKeyIdx, macAlg, DukptKeyModeEnum.REQUEST, data);
                break;
            default:
                break;
        }
        return mac;
    }

    /**
     * 对数据进行mac计算
     *
     * @param mKeyIdx   指定索引
     * @param macAlg   算法模式
     * @param Data     数据源
     * @param keyFlag  使用左密钥、右密钥或双密钥
     * @return 返回得到mac的数据
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlg, DesKeyModeEnum keyFlag, byte[] Data) {
        byte[] macData = null;
        try {
            // Any failed check returns null; the MAC key itself is looked up later by the helper.
            if (Data == null || Data.length == 0 || mKeyIdx < 0 || keyFlag == null || macAlg == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", mKeyIdx, Data.length);
            // The master index also selects the MAC key for X919 and MAC9606; each helper resolves
            // the MAC work slot from the master's row.
            int useTakNo = mKeyIdx;//获取mac的tak索引位置
            // Dispatch on the MAC algorithm, then on the current algorithm. SM4 ECB and CBC need
            // newer firmware, SM4 has no X919, DES and SM4 are the only algorithms with MAC9606,
            // and DUKPT goes to the DUKPT overload with the request key.
            switch (macAlg) {
                case ECB:
                    switch (m_algorithmModeEnum) {
                        case DES:
                            macData = calcMacEcbDes(mKeyIdx, Data, keyFlag);
                            break;
                        case SM4:
                            if (!m_supportNewInterface) {
                                break;
                            }
                            macData = calcMacEcbSm4(mKeyIdx, Data);
                            break;
                        case DUKPT:
                            macData = calcMac(mKeyIdx, macAlg, DukptKeyModeEnum.REQUEST, Data);
                        default:
                            break;
                    }
                    break;

                case CBC:
                    switch (m_algorithmModeEnum) {
                        case DES:
                            macData = calcMacCbcDes(mKeyIdx, Data, keyFlag);
                            break;
                        case SM4:
                            if (!m_supportNewInterface) {
                                break;
                            }
                            macData = calcMacCbcSm4(mKeyIdx, Data);
                            break;
                        case DUKPT:
                            macData = calcMac(mKeyIdx, macAlg, DukptKeyModeEnum.REQUEST, Data);
                            break;
                        default:
                            break;
                    }

                    break;

                case X919:
                    switch (m_algorithmModeEnum) {
                        case DES:
                            macData = calcMacX919(useTakNo, Data);
                            break;
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            break;
                        case DUKPT:
                            macData = calcMac(mKeyIdx, macAlg, DukptKeyModeEnum.REQUEST, Data);
                        default:
                            break;
                    }
                    break;
                case MAC9606:
                    switch (m_algorithmModeEnum) {
                        case DES:
                            macData = calcMac9606Des(useTakNo, Data, keyFlag);
                            break;
                        case SM4:
                            macData = calcMac9606Sm4(useTakNo, Data);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            macData = null;
        }
        return macData;
    }


    /**
     * 对数据按dukpt算法进行运算，获取到mac
     *
     * @param mKeyIdx   指定索引 0-19
     * @param macAlg   算法模式
     * @param keyMode     密钥类型 请求密钥，响应密钥
     * @param Data     数据源
     * @return 返回得到mac的数据
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlg, DukptKeyModeEnum keyMode,byte[] Data) {
        byte[] macData = null;
        if (!m_supportNewInterface) {
            return null;
        }
        // Accepts indexes 0..19 only and needs newer firmware; Data may be empty but not null.
        if (mKeyIdx > 19 || Data == null || mKeyIdx < 0 || macAlg == null || keyMode == null) {
            return null;
        }
        int kid = 0;
        int groupId = 0;
        // Indexes 0..9 form group 0 and 10..19 group 1, so index 13 becomes group 1, key 3.
        if (mKeyIdx < 10) {
            groupId = 0;
            kid = mKeyIdx;
        } else {
            groupId = 1;
            kid = mKeyIdx - 10;
        }
        // ECB maps to driver algorithm 3, CBC to 4 and X919 to 5; MAC9606 falls back to 3.
        int useAlg = 3;
        switch (macAlg) {
            case ECB:
                useAlg = 3;
                break;
            case CBC:
                useAlg = 4;
                break;
            case X919:
                useAlg = 5;
                break;
            default:
                useAlg = 3;
                break;
        }
        //1 response
        int rMode=0;
        // REQUEST sends 0 and RESPONSE sends 1 as the driver's key mode.
        switch (keyMode) {
            case REQUEST:
                rMode=0;
                break;
            case RESPONSE:
                rMode=1;
                break;
            default:
                rMode=0;
                break;
        }
        // The driver fills an 8-byte MAC; any non-zero status returns null.
        byte[] macDataOut = new byte[8];
        Ddi.ddi_dukpt_open();
        LogUtils.debug("alg {},mode {}",useAlg, rMode);
        int ret = Ddi.ddi_dukpt_get_mac((byte) groupId, kid, useAlg,rMode, Data, Data.length, macDataOut);
        Ddi.ddi_dukpt_close();
        if (ret == 0) {
            macData = macDataOut;
        }
        return macData;
    }
    /**
     * 通过主密钥加密数据
     *
     * @param keyIdx     主密钥索引
     * @param data        待加密数据
     * @param length      待加密数据长度
     * @return 返回得到加密的数据
     */
    @Override
    public byte[] encryptByMKey(int keyIdx, byte[] data, int length) {
        // External pads encrypt with the master key on the device; internally DES and SM4 have
        // their own helpers, and other algorithms return null.
        byte[] enyData = null;
        PinPadTypeEnum padType = m_pinPadTypeEnum;
        if (padType == PinPadTypeEnum.EXTERNAL) {
            enyData = m_externalPinPadClient.cryptWithMasterKey(keyIdx, data, length, m_algorithmModeEnum, CalcModeEnum.ENCRYPT);
        } else {
            switch (m_algorithmModeEnum) {
                case DES:
                    enyData = encryptByMKeyDes(keyIdx, data, length);
                    break;
                case SM4:
                    enyData = encryptByMKeySm4(keyIdx, data, length);
                    break;
            }
        }
        return enyData;
    }


    /**
     * 通过主密钥DES加密数据
     *
     * @param keyIdx     主密钥索引
     * @param data        待加密数据
     * @param length      待加密数据长度
     * @return 返回得到加密的数据
     */
    private byte[] encryptByMKeyDes(int keyIdx, byte[] data, int length) {
        byte[] enyData = null;
        try {
            if (data == null || data.length == 0) {
                return null;
            }
            if (length > data.length) {
                return null;
            }
            // Zero-pads to a multiple of 8; a length of 0 makes zero segments, so ret keeps -1 and
            // null is returned.
            int largeLen = (length + 7) / 8 * 8;
            byte[] lengthData = new byte[largeLen];
            System.arraycopy(data, 0, lengthData, 0, length);
            LogUtils.debug("encryptByMKey mKeyIdx {}", keyIdx);
            //查找密钥
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            KeyBean mKeyNode = null;
            mKeyNode = masterKeyDao.findKey(keyIdx);
            // Missing rows follow the usual rule: null on older firmware, and on newer firmware a
            // driver check that backfills the row when the slot holds a key.
            if (mKeyNode == null) {
                if (!m_supportNewInterface) {
                    masterKeyDao.clearKeys();
                    return null;
                } else {
                    //底层需要判断该主密钥是否存在并同步数据库，再更新
                    Ddi.ddi_innerkey_open();
                    int rtn = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                    Ddi.ddi_innerkey_close();
                    if (rtn != 0) {
                        return null;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                    }
                    mKeyNode = new KeyBean(keyIdx, keyIdx, 0);
                    masterKeyDao.saveKey(mKeyNode);
                    masterKeyDao.clearKeys();
                }

            }

            // Masters whose row has getIsTmsKey equal to 1 use area 1, others area 0, in every
            // driver call below.
            int testIdx = mKeyNode.getIsTmsKey() == 1 ? 1 : 0;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mKeyNode.getmKeyRealIndex());
            enyData = new byte[lengthData.length];

            int ret = -1;
            // Older firmware encrypts each 512-byte segment with ddi_innerkey_encrypt, ignoring
            // the cipher mode and the pending IV.
            if (!m_supportNewInterface) {
                Ddi.ddi_innerkey_open();
                int dataSegNum = (lengthData.length + 512 - 1) / 512;
                for (int i = 0; i < dataSegNum; i++) {
                    int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                    byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                    byte[] curOutData = new byte[curDataLen];
                    ret = Ddi.ddi_innerkey_encrypt(testIdx != 0 ? 1 : 0, mKeyNode.getmKeyRealIndex(), curDataLen, curData, curOutData);
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(curOutData, 0, enyData, i * 512, curDataLen);
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                switch (m_cipherModeEnum) {
                    case CBC:
                        int CBCdataSegNum = (lengthData.length + 512 - 1) / 512;
                        // CBC chains the IV across segments from the last 8 ciphertext bytes, then
                        // clears the pending IV.
                        byte[] useIv = mIv;

                        for (int i = 0; i < CBCdataSegNum; i++) {
                            int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                            byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                            byte[] curOutData = new byte[curDataLen];

                            ret = Ddi.ddi_innerkey_des_encrypt(testIdx != 0 ? 1 : 0, mKeyNode.getmKeyRealIndex(), 1, useIv, curData, curDataLen, curOutData);

                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(curOutData, 0, enyData, i * 512, curDataLen);
                            useIv = Arrays.copyOfRange(curOutData, curDataLen - 8, curDataLen);
                        }
                        mIv = null;
                        break;
                    default:
                    case ECB:
                        int dataSegNum = (lengthData.length + 512 - 1) / 512;

                        for (int i = 0; i < dataSegNum; i++) {
                            int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                            byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                            byte[] curOutData = new byte[curDataLen];

                            ret = Ddi.ddi_innerkey_des_encrypt(testIdx != 0 ? 1 : 0, mKeyNode.getmKeyRealIndex(), 0, null, curData, curDataLen, curOutData);

                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(curOutData, 0, enyData, i * 512, curDataLen);
                        }
                        break;
                }

                Ddi.ddi_innerkey_close();
            }
            if (ret != 0) {
                enyData = null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            enyData = null;
        }
        return enyData;
    }

    /**
     * SM4 counterpart of encryptByMKeyDes for newer firmware only: 16-byte padding, area 0
     * whatever the row's flag, and ECB or chained CBC in 512-byte segments.
     */
    private byte[] encryptByMKeySm4(int keyIdx, byte[] data, int length) {
        byte[] enyData=null;
        try{
            if(!m_supportNewInterface){
                return null;
            }
            if(data==null||data.length==0){
                return null;
            }
            if (length > data.length) {
                return null;
            }
            // 20 input bytes pad to 32, and the ciphertext keeps all 32 bytes.
            int largeLen = (length + 16 - 1) / 16 * 16;
            byte[] lengthData = new byte[largeLen];
            System.arraycopy(data, 0, lengthData, 0, length);
            LogUtils.debug("encryptByMKey mKeyIdx {}", keyIdx);
            //查找密钥
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            KeyBean mKeyNode = null;
            mKeyNode = masterKeyDao.findKey(keyIdx);
            // Missing row: the driver is asked whether slot keyIdx holds a key, and a row with
            // real index equal to logical index is backfilled when it does.
            if (mKeyNode == null) {
                if (!m_supportNewInterface) {
                    masterKeyDao.clearKeys();
                    return null;
                } else {
                    //底层需要判断该主密钥是否存在并同步数据库，再更新
                    Ddi.ddi_innerkey_open();
                    int rtn = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                    LogUtils.debug("ddi_innerkey_ioctl_key_check {}", rtn);
                    Ddi.ddi_innerkey_close();
                    if (rtn != 0) {
                        return null;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                    }


                    mKeyNode = new KeyBean(keyIdx, keyIdx, 0);
                    masterKeyDao.saveKey(mKeyNode);
                    masterKeyDao.clearKeys();
                }

            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", mKeyNode.getmKeyRealIndex());
            int[] outLen = new int[1];
            enyData = new byte[lengthData.length];
            int ret = -1;
            Ddi.ddi_innerkey_open();

            switch (m_cipherModeEnum) {
                case ECB:
                    int dataSegNum = (lengthData.length + 512 - 1) / 512;
                    for (int i = 0; i < dataSegNum; i++) {
                        int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                        byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                        byte[] curOutData = new byte[curDataLen];

                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, mKeyNode.getmKeyRealIndex(), (byte) 0, null, curData, curDataLen, curOutData, outLen);

                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(curOutData, 0, enyData, i * 512, curDataLen);
                    }

                    break;
                case CBC:
                    int CBCdataSegNum = (lengthData.length + 512 - 1) / 512;
                    byte[] useIv = mIv;
                    for (int i = 0; i < CBCdataSegNum; i++) {
                        int curDataLen = (i * 512 + 512) > lengthData.length ? (lengthData.length - i * 512) : 512;
                        byte[] curData = Arrays.copyOfRange(lengthData, i * 512, i * 512 + curDataLen);
                        byte[] curOutData = new byte[curDataLen];

                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, mKeyNode.getmKeyRealIndex(), (byte) 1, useIv, curData, curDataLen, curOutData, outLen);

                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(curOutData, 0, enyData, i * 512, curDataLen);
                        // Chaining uses the last 16 ciphertext bytes of each segment, the SM4
                        // block size.
                        useIv = Arrays.copyOfRange(curOutData, curDataLen - 16, curDataLen);
                    }

                    mIv = null;
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                enyData = null;
            }
        }catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            enyData=null;
        }
        return enyData;
    }



    /**
     * 删除密码器中指定的主密钥
     *
     * @param mKeyIdx 密钥索引
     * @return 返回码
     */
    @Override
    public boolean deleteMKey(int mKeyIdx) {
        boolean ret = false;
        int deleteCnt = 0;
        try {
            if (mKeyIdx < 0) {
                return false;
            }

            MasterKeyDao masterKeyDao = new MasterKeyDao();
            // The row is removed first on both firmware generations; the master's work-key slots
            // are not deleted by this method.
            deleteCnt = masterKeyDao.deleteKey(mKeyIdx);
            masterKeyDao.clearKeys();
            // Newer firmware reports the driver's delete status; older firmware reports whether
            // any row was removed.
            if (m_supportNewInterface) {
                Ddi.ddi_innerkey_open();
                ret = Ddi.ddi_innerkey_delete_key(0, mKeyIdx) == 0;
                Ddi.ddi_innerkey_close();
            } else {
                ret = deleteCnt > 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * 删除密码器中指定的工作密钥
     *
     * @param kIdx    主密钥索引
     * @param keyType 密钥类型
     * @return 返回码
     */
    @Override
    public boolean deleteWKey(int kIdx, WorkKeyTypeEnum keyType) {
        boolean ret = false;
        try {
            if (kIdx < 0) {
                return false;
            }
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            KeyBean m_mKeyNode = null;
            m_mKeyNode = masterKeyDao.findKey(kIdx);
            // Only newer firmware deletes work keys; older firmware returns false without touching
            // the driver.
            if (!m_supportNewInterface) {
                return false;
            } else {
                if (m_mKeyNode == null) {
                    masterKeyDao.clearKeys();
                    return false;
                }
                // The slot comes from the master's row; a key type outside the four handled ones
                // leaves ret false but still opens and closes the store. The row keeps the deleted
                // slot's number.
                Ddi.ddi_innerkey_open();
                if (WorkKeyTypeEnum.MACKEY == keyType) {
                    // A missing record returns false before the key store is opened.
                    ret = Ddi.ddi_innerkey_delete_key(1, m_mKeyNode.getTakRealIndex()) == 0;
                } else if (WorkKeyTypeEnum.TDKEY == keyType) {
                    ret = Ddi.ddi_innerkey_delete_key(1, m_mKeyNode.getTdkRealIndex()) == 0;
                } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == keyType) {
                    ret = Ddi.ddi_innerkey_delete_key(1, m_mKeyNode.getTekRealIndex()) == 0;
                } else if (WorkKeyTypeEnum.PINKEY == keyType) {
                    ret = Ddi.ddi_innerkey_delete_key(1, m_mKeyNode.getTpkRealIndex()) == 0;
                }
                masterKeyDao.clearKeys();
                Ddi.ddi_innerkey_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * 查找指定主密钥是否存在
     *
     * @param mKeyIdx 密钥索引
     * @return 返回true 该主密钥存在
     */
    @Override
    public boolean isKeyExist(int mKeyIdx) {
        boolean ret = false;
        try {
            if (mKeyIdx < 0) {
                return false;
            }

            PinPadTypeEnum padType = m_pinPadTypeEnum;
            // External pads are probed by encrypting 16 zero bytes with the master key under DES;
            // any non-null result counts as present.
            if (padType == PinPadTypeEnum.EXTERNAL) {
                byte[] srcData = new byte[16];
                byte[] enyData = m_externalPinPadClient.cryptWithMasterKey(mKeyIdx, srcData, srcData.length, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT);
                ret = enyData != null;
            } else {
                MasterKeyDao masterKeyDao = new MasterKeyDao();
                KeyBean mKeyNode = null;
                mKeyNode = masterKeyDao.findKey(mKeyIdx);
                // An existing row is trusted without asking the driver.
                if (mKeyNode != null) {
                    ret = true;
                } else {
                    if (!m_supportNewInterface) {
                        ret = false;
                        masterKeyDao.clearKeys();
                    } else {
                        //底层判断密钥是否存在，数据库中无密钥索引信息
                        Ddi.ddi_innerkey_open();
                        int rtn = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                        Ddi.ddi_innerkey_close();
                        if (rtn != 0) {
                            ret = false;
                        } else {
                            ret = true;
                            masterKeyDao.saveKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                            masterKeyDao.clearKeys();
                        }
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }


    /**
     * 查找指定工作密钥是否存在
     *
     * @param kIdx    主密钥索引
     * @param keyType 密钥类型
     * @return 返回true 该密钥存在
     */
    @Override
    public boolean isKeyExist(int kIdx, WorkKeyTypeEnum keyType) {
        boolean ret = false;
        try {
            if (kIdx < 0 | keyType == null) {
                return false;
            }

            PinPadTypeEnum padType = m_pinPadTypeEnum;
            // External pads are probed by a full-key encryption of 16 zero bytes with the work
            // key; a non-null result counts as present.
            if (padType == PinPadTypeEnum.EXTERNAL) {
                byte[] srcData = new byte[16];
                byte[] enyData = m_externalPinPadClient.desByWorkKey(kIdx, keyType, srcData, srcData.length, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT);
                ret = enyData != null;
            } else {
                MasterKeyDao masterKeyDao = new MasterKeyDao();
                KeyBean m_mKeyNode = null;
                m_mKeyNode = masterKeyDao.findKey(kIdx);
                masterKeyDao.clearKeys();
                // Unlike the master-key overload there is no backfill here: without a master row
                // the answer is false.
                if (m_mKeyNode == null) {
                    return false;
                } else {
                    Ddi.ddi_innerkey_open();
                    int rtn = 0;
                    // The check runs in area 1 on the slot recorded for the key type; a type
                    // outside the four known ones counts as absent.
                    switch (keyType) {
                        case PINKEY:
                            rtn = Ddi.ddi_innerkey_ioctl_key_check(1, m_mKeyNode.getTpkRealIndex());
                            break;
                        case MACKEY:
                            rtn = Ddi.ddi_innerkey_ioctl_key_check(1, m_mKeyNode.getTakRealIndex());
                            break;
                        case TDKEY:
                            rtn = Ddi.ddi_innerkey_ioctl_key_check(1, m_mKeyNode.getTdkRealIndex());
                            break;
                        case ENCRYPTIONKEY:
                            rtn = Ddi.ddi_innerkey_ioctl_key_check(1, m_mKeyNode.getTekRealIndex());
                            break;
                        default:
                            rtn = -1;
                            break;
                    }
                    Ddi.ddi_innerkey_close();
                    ret = rtn == 0;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * 删除所有密钥，包括数据库和底层
     *
     * @return 返回码
     */
    @Override
    public boolean format() {
        boolean ret;
        try {
            MasterKeyDao masterKeyDao = new MasterKeyDao();
            // On newer firmware the logical and real master slots and all four work slots of each
            // row are deleted, and individual delete results are ignored.
            if (m_supportNewInterface) {
                List<KeyBean> keyNodeList = masterKeyDao.listKeys();
                if (keyNodeList != null) {
                    Ddi.ddi_innerkey_open();
                    for (KeyBean keyNode : keyNodeList) {
                        LogUtils.debug("del mkey idx {},{}", keyNode.getmKeyIndex(), keyNode.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyNode.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyNode.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyNode.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyNode.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyNode.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyNode.getTpkRealIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }

            }

            // The table is emptied on both firmware generations; the result is true unless
            // something throws.
            masterKeyDao.deleteAll();
            masterKeyDao.clearKeys();
            ret = true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Opens and clears the key device and starts an empty buffer; closeKeyInput is its counterpart
     * and also stops the polling timer.
     */
    private void openKeyInput() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        m_pinBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Called from inside the polling task; Timer.cancel there lets the current run finish and
     * prevents further runs.
     */
    private void closeKeyInput() {
        Ddi.ddi_key_close();
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * 从按键读取输入的文本
     *
     * @param len       输入长度
     * @param listener  输入回调
     * @param inputMode 输入模式
     * @return 返回码
     */
    @Override
    public int inputText(int len, OnPinPadInputListener listener, InputModeEnum inputMode) {
        int ret = -1;
        try {
            // len is only sign-checked; the entry is not limited to that many keys.
            if (listener == null || len < 0 || inputMode == null) {
                return -2;
            }
            // Refuses to start while another entry counts as running.
            if (isInputting()) {
                return -1;
            }

            // Text entry is refused on the flagged model with -1.
            if (DeviceProperties.isG870Model()) {
                return -1;
            }
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            if (padType == PinPadTypeEnum.EXTERNAL) {
                ret = -5;
            } else {
                openKeyInput();
                // Polls ddi_key_read every 200 ms, starting at once; the listener is called on the
                // timer thread.
                m_timer = new Timer();
                TimerTask task = new TimerTask() {
                    int[] ch = new int[2];
                    int result;
                    byte ch2 = 0;

                    @Override
                    public void run() {
                        result = Ddi.ddi_key_read(ch);
                        // A result of 0 means no key yet, and the poll simply repeats.
                        if (result != 0) {
                            if (result == 1) {//get data
                                // Key tag 13 delivers the buffer with code 0 and tag 24 reports
                                // -7004; both close the session.
                                ch2 = KeyUtils.toKeyTag(ch[0]);
                                if (ch2 == 13) {
                                    listener.onInputResult(0, m_pinBuffer.toByteArray());
                                    closeKeyInput();
                                } else if (ch2 == 24) {
                                    listener.onInputResult(-7004, null);
                                    closeKeyInput();

                                } else {
                                    // Tag -2 empties the buffer, other tags are appended. In
                                    // PASSWORD mode digits are echoed to onSendKey as '*', while
                                    // the buffer keeps the real digit.
                                    if (ch2 == -2) {
                                        m_pinBuffer.reset();
                                    } else {
                                        m_pinBuffer.write(ch2);
                                    }
                                    if (inputMode == InputModeEnum.PASSWORD) {
                                        if (ch2 >= '0' && ch2 <= '9') {
                                            ch2 = '*';
                                        }
                                    }
                                    listener.onSendKey(ch2);
                                }
                            } else if (result == -2) {
                                listener.onInputResult(-7009, null);
                                closeKeyInput();

                            } else if (result == -5) {
                                listener.onInputResult(-7004, null);
                                closeKeyInput();

                            } else {
                                listener.onInputResult(-7999, null);
                                closeKeyInput();
                            }
                        }
                    }
                };
                m_timer.schedule(task, 0, 200);
                ret = 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * 设置键盘布局
     *
     * @param entity 键盘各按键位置
     * @return 随机键盘的按键顺序
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity entity) {
        try {
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            // Layouts apply only to the internal pad; EXTERNAL returns null.
            if (padType == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (entity == null) {
                return null;
            }
            // Packs 15 key rectangles as left, top, right, bottom into 60 ints in this order: 1,
            // 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, empty, 10, empty, confirm, with -1 in all
            // four fields of an empty cell. A null rectangle throws NullPointerException out of
            // this method, since only UnsatisfiedLinkError is caught.
            int[] array = new int[60];
            int z = 0;
            array[z++] = entity.getKey1().left;
            array[z++] = entity.getKey1().top;
            array[z++] = entity.getKey1().right;
            array[z++] = entity.getKey1().bottom;
            array[z++] = entity.getKey2().left;
            array[z++] = entity.getKey2().top;
            array[z++] = entity.getKey2().right;
            array[z++] = entity.getKey2().bottom;
            array[z++] = entity.getKey3().left;
            array[z++] = entity.getKey3().top;
            array[z++] = entity.getKey3().right;
            array[z++] = entity.getKey3().bottom;
            array[z++] = entity.getKeyCancel().left;
            array[z++] = entity.getKeyCancel().top;
            array[z++] = entity.getKeyCancel().right;
            array[z++] = entity.getKeyCancel().bottom;
            array[z++] = entity.getKey4().left;
            array[z++] = entity.getKey4().top;
            array[z++] = entity.getKey4().right;
            array[z++] = entity.getKey4().bottom;
            array[z++] = entity.getKey5().left;
            array[z++] = entity.getKey5().top;
            array[z++] = entity.getKey5().right;
            array[z++] = entity.getKey5().bottom;
            array[z++] = entity.getKey6().left;
            array[z++] = entity.getKey6().top;
            array[z++] = entity.getKey6().right;
            array[z++] = entity.getKey6().bottom;
            array[z++] = entity.getKeyClear().left;
            array[z++] = entity.getKeyClear().top;
            array[z++] = entity.getKeyClear().right;
            array[z++] = entity.getKeyClear().bottom;
            array[z++] = entity.getKey7().left;
            array[z++] = entity.getKey7().top;
            array[z++] = entity.getKey7().right;
            array[z++] = entity.getKey7().bottom;
            array[z++] = entity.getKey8().left;
            array[z++] = entity.getKey8().top;
            array[z++] = entity.getKey8().right;
            array[z++] = entity.getKey8().bottom;
            array[z++] = entity.getKey9().left;
            array[z++] = entity.getKey9().top;
            array[z++] = entity.getKey9().right;
            array[z++] = entity.getKey9().bottom;
            array[z++] = -1;
            array[z++] = -1;
            array[z++] = -1;
            array[z++] = -1;
            array[z++] = entity.getKey10().left;
            array[z++] = entity.getKey10().top;
            array[z++] = entity.getKey10().right;
            array[z++] = entity.getKey10().bottom;
            array[z++] = -1;
            array[z++] = -1;
            array[z++] = -1;
            array[z++] = -1;
            array[z++] = entity.getKeyConfirm().left;
            array[z++] = entity.getKeyConfirm().top;
            array[z++] = entity.getKeyConfirm().right;
            array[z++] = entity.getKeyConfirm().bottom;
            // Pin mode 2 is entered with the layout; a failure returns null before the random mode
            // is set.
            int ret = Ddi.ddi_enter_pinMode(2, array);
            if (ret != 0) {
                return null;
            }
            // A missing native random-mode call is only logged, so layout setup still goes on.
            try {
                if (m_pinKeyboardModeEnum != null) {
                    switch (m_pinKeyboardModeEnum) {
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

            // The 10 bytes filled by ddi_pin_getPinRandom are returned to the caller as the key
            // order of the laid-out pad.
            byte[] random = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(random);
            if (ret != 0) {
                return null;
            }

            // Marks the layout ready, so the next startPinInput uses the driver press path and
            // opens the key device; stopPinInput clears the flag again.
            m_isReady = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The sound manager is created lazily under the lock, only on devices with a beeper. Every call
     * beeps for 40 ms.
     */
    private void resetIdleTimer() {
        int timeout = 40;
        synchronized (this) {
            if (m_deviceIdleTimer == null && DeviceProperties.hasBeeper()) {
                m_deviceIdleTimer = new SoundManager();
            }
        }
        // The beep runs outside the lock; the lock only serialises the creation of the sound
        // manager.
        if (m_deviceIdleTimer != null) {
            m_deviceIdleTimer.beep(timeout);
        }
    }

    private int startPinInput(final int[] lens, final int timeout, final InputCallback callback) {
        int ret = -1;
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorts the caller's array in place, ascending; the confirm checks below compare the
            // buffer length with these values.
            Arrays.sort(lens);//递增输入
            // The last element is the largest allowed length; above 12, or with no callback, the
            // session is torn down and -2 returned. An empty array throws here and ends in the
            // catch below.
            final int pinMaxLen = lens[Math.max(0, lens.length - 1)];
            if (pinMaxLen > 12 || callback == null) {//最大密码长度超过12位
                stopPinInput();
                return -2;
            }
            if (isInputting()) {
                return -1;
            }

            // Stored before setup so that cancelInput can report to it while the session starts.
            this.callback = callback;
            setupPinInput(lens, timeout);
            m_timer = new Timer();
            TimerTask task;
            // The driver press task runs on every model except the flagged one, and on that one
            // too once a layout set m_isReady; otherwise the PinControl event task runs.
            if (!DeviceProperties.isG870Model() || m_isReady) {
                task = new TimerTask() {
                    int ret;
                    byte[] ch = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(ch, (byte) 0);
                        // ch is cleared before each read; -3 means nothing was pressed and the
                        // poll repeats.
                        ret = Ddi.ddi_pin_input_press(ch);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        if (ret != -3) {
                            if (ret == 0) {
                                resetIdleTimer();//发送按键成功的事件才重新计时，从而保证灭屏后不允许输入
                                // Tag 13 ends the session only when the buffer length equals an
                                // allowed length: with lengths {4, 6}, confirming after 5 digits
                                // is ignored. An empty buffer finishes only when 0 is allowed, and
                                // then reports -7003.
                                if (ch[0] == 13) {
                                    for (int len : lens) {
                                        if (len == m_pinBuffer.toByteArray().length) {
                                            stopPinInput();
                                            callback.onResult(m_pinBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            break;
                                        }
                                    }
                                } else if (ch[0] == 24) {
                                    // Tag 24 ends the session with -7004.
                                    stopPinInput();
                                    callback.onResult(-7004);
                                } else if (ch[0] == -2) {
                                    // Tag -2 edits the buffer as the clear mode says and the
                                    // session goes on.
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(m_pinKeyboardClearModeEnum)) {
                                        m_pinBuffer.backspace();
                                        callback.onKey((byte) 0x08);
                                    } else {
                                        m_pinBuffer.reset();
                                        callback.onKey((byte) 0xFE);
                                    }
                                } else {
                                    // Any other byte is appended and forwarded unchanged.
                                    m_pinBuffer.write(ch[0]);
                                    callback.onKey(ch[0]);
                                }
                            } else if (ret == -2 || ret == 1) {
                                // Driver results -2 and 1 end with -7009, -5 with -7004 after a
                                // beep, and anything else with -7999.
                                stopPinInput();
                                callback.onResult(-7009);
                            } else if (ret == -5) {
                                resetIdleTimer();
                                stopPinInput();
                                callback.onResult(-7004);
                            } else {
                                stopPinInput();
                                callback.onResult(-7999);
                            }
                        }
                    }
                };
            } else {
                task = new TimerTask() {
                    int res;
                    int[] evType = new int[1];
                    int[] evData = new int[1];
                    byte[] ch = new byte[1024];

                    @Override
                    public void run() {
                        // Only events with a positive result are handled; evType 4 and 5 edit the
                        // buffer, the other types end the session.
                        res = pinControl.get_next_event(evType, evData, ch);
                        if (res > 0) {
                            if (evType[0] != 4 && evType[0] != 5) {
                                // Type 1 ends with -7004; types 2 and 3 confirm under the same
                                // length rule as the press task; type 6 ends with -7009; any other
                                // type ends with -7999. Each ending first calls exit_check and
                                // hide_surface.
                                if (evType[0] == 1) {
                                    resetIdleTimer();//按键取消，要计时延迟进入休眠
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(-7004);
                                } else if (evType[0] == 2 || evType[0] == 3) {
                                    resetIdleTimer();//按键确认，要计时延迟进入休眠
                                    if (lens == null) {
                                        pinControl.exit_check();
                                        pinControl.hide_surface();
                                        stopPinInput();
                                        callback.onResult(m_pinBuffer.toByteArray().length > 0 ? 0 : -7003);
                                    } else {//指定输入长度
                                        for (int len : lens) {
                                            if (len == m_pinBuffer.toByteArray().length) {
                                                pinControl.exit_check();
                                                pinControl.hide_surface();
                                                LogUtils.debug("上报确认按键");
                                                stopPinInput();
                                                callback.onResult(m_pinBuffer.toByteArray().length > 0 ? 0 : -7003);
                                                break;
                                            }
                                        }
                                    }
                                } else if (evType[0] == 6) {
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
                            } else {
                                resetIdleTimer();
                                // The event's data is not read: each type-4 event appends 0x2A, so
                                // here the buffer counts digits rather than holding them; VISIBLE
                                // mask mode redraws that many asterisks.
                                if (evType[0] == 4) {
                                    m_pinBuffer.write((byte) 0x2A);
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(m_pinKeyboardPinMaskModeEnum)) {
                                        pinControl.display_asterisk(m_pinBuffer.toByteArray().length);
                                    }
                                    callback.onKey((byte) 0x2A);
                                } else {
                                    // Type 5 follows the clear mode like the press path, redrawing
                                    // the asterisks in VISIBLE mode.
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(m_pinKeyboardClearModeEnum)) {
                                        m_pinBuffer.backspace();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(m_pinKeyboardPinMaskModeEnum)) {
                                            pinControl.display_asterisk(m_pinBuffer.toByteArray().length);
                                        }
                                        callback.onKey((byte) 0x08);
                                    } else {
                                        m_pinBuffer.reset();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(m_pinKeyboardPinMaskModeEnum)) {
                                            pinControl.display_asterisk(m_pinBuffer.toByteArray().length);
                                        }
                                        callback.onKey((byte) 0xFE);
                                    }
                                }
                            }
                        }
                    }
                };
            }
            // Both tasks poll every 200 ms from the start, so callback methods run on the timer
            // thread.
            m_timer.schedule(task, 0, 200);
            ret = 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // A failure while starting tears the session down and reports -7999 to the callback
            // before -1 is returned.
            stopPinInput();
            if (callback != null) {
                callback.onResult(-7999);
            }
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * 输入pin获取联机pinblock
     *
     * @param len         密码长度
     * @param timeout     超时时间
     * @param panBlock    panblock 卡序列化的pan
     * @param pinPadKeyId 当前密钥索引
     * @param pinPadMode  密码运算方式
     * @param listener    密码按下的回调，和完成输入回调
     * @return 返回码
     */
    @Override
    public int inputOnlinePin(int[] len, int timeout, byte[] panBlock, int pinPadKeyId, PinAlgorithmModeEnum pinPadMode, final OnPinPadInputListener listener) {
        int ret = -1;
        try {
            // The PAN block is ASCII digits of at least 13 characters; a failed check also stops
            // any running session and returns -2.
            if (null == panBlock || 0 == panBlock.length ||
                    panBlock.length < 13 || len == null || len.length == 0 || timeout < 0 || pinPadKeyId < 0 || pinPadMode == null || listener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }
            // Returns startPinInput's code at once; the PIN block is built in onResult on the
            // timer thread, after the session has been stopped.
            return startPinInput(len, timeout, new InputCallback() {
                @Override
                public void onResult(int ret) {
                    LogUtils.debug("onInputResult retCode:{}", ret);
                    if (ret == 0) {
                        int retCode = -1;
                        byte[] pinBlock = new byte[8];
                        MasterKeyDao masterKeyDao = new MasterKeyDao();
                        KeyBean m_mKeyNode = null;
                        // Non-DUKPT algorithms need a row for pinPadKeyId, whose PIN-key slot
                        // encrypts the block; without it the listener gets -7001.
                        m_mKeyNode = masterKeyDao.findKey(pinPadKeyId);
                        masterKeyDao.clearKeys();
                        if (m_mKeyNode == null && !AlgorithmModeEnum.DUKPT.equals(m_algorithmModeEnum)) {
                            LogUtils.error("没有tpk密钥");
                            retCode = -7001;
                        } else {
                            int CBCNo = 0;
                            if (m_mKeyNode != null) {
                                CBCNo = m_mKeyNode.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", CBCNo);
                            }
                            byte[] pan = new byte[8];
                            if (panBlock != null){
                                // The 12 characters before the last one are parsed as hex into
                                // bytes 2..7 of the PAN field, bytes 0 and 1 staying 0;
                                // "1234567890123456" gives 00 00 45 67 89 01 23 45.
                                String panStr = ByteUtils.asciiByteArray2String(panBlock);
                                byte[] kByte = ByteUtils.hexString2ByteArray(panStr.substring(panStr.length()-13, panStr.length()-1));
                                System.arraycopy(kByte,0,pan,2,6);
                            }
                            // Older firmware supports DES only, through ddi_pin_getonlinepinblock
                            // with the PIN-key slot and the 8-byte PAN field; SM4 and DUKPT give
                            // -1.
                            if (!m_supportNewInterface) {
                                switch (m_algorithmModeEnum) {
                                    case DES:
                                        retCode = Ddi.ddi_pin_getonlinepinblock(0, CBCNo, 8, pan, pinBlock);
                                        break;
                                    case SM4:
                                        retCode = -1;
                                        break;
                                    case DUKPT:
                                        retCode = -1;
                                        break;
                                }
                            } else {
                                int[] outLen = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (m_algorithmModeEnum) {
                                    case DES:// des 用该指令加密
                                        // Newer-firmware DES passes algorithm 0, the cipher flag
                                        // and the pending IV, cleared afterwards, with the 8-byte
                                        // PAN field.
                                        retCode = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, CBCNo, (byte) (m_cipherModeEnum == CipherModeEnum.CBC ? 1 : 0), mIv, 8, pan, outLen, pinBlock);
                                        mIv = null;
                                        break;
                                    case SM4:// sm4 用该指令加密
                                        // SM4 works on 16-byte blocks: the PAN field goes into the
                                        // last 8 bytes of a 16-byte buffer, and the PIN block
                                        // grows to 16 bytes.
                                        byte[] pan3des = new byte[16];
                                        pinBlock = new byte[16];
                                        System.arraycopy(pan, 0, pan3des, 8, 8);
                                        retCode = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, CBCNo, (byte) (m_cipherModeEnum == CipherModeEnum.CBC ? 1 : 0), mIv, 16, pan3des, outLen, pinBlock);
                                        mIv = null;
                                        break;
                                    case DUKPT:
                                        // DUKPT maps pinPadKeyId to group and key like the other
                                        // DUKPT methods, 12 giving group 1, key 2, and passes the
                                        // 6 PAN bytes without the 2-byte zero prefix.
                                        int kid = pinPadKeyId;
                                        int offset = 0;
                                        if (kid < 10) {
                                            offset = 0;
                                        } else {
                                            offset = 1;
                                            kid = kid - 10;
                                        }
                                        byte[] panDataIn = new byte[6];
                                        if (panBlock != null){
                                            String panStr = ByteUtils.asciiByteArray2String(panBlock);
                                            byte[] kByte = ByteUtils.hexString2ByteArray(panStr.substring(panStr.length()-13, panStr.length()-1));
                                            System.arraycopy(kByte,0,panDataIn,0,6);
                                        }
                                        Ddi.ddi_dukpt_open();
                                        retCode = Ddi.ddi_dukpt_get_pin((byte) offset, kid, 0, panDataIn, pinBlock);
                                        Ddi.ddi_dukpt_close();
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }
                            LogUtils.debug("ddi_pin_getonlinepinblock return {}",retCode);
                        }
                        // The driver entry is cancelled before reporting on every outcome of a
                        // successful entry; -7001 and other failures are reported with 8 zero
                        // bytes.
                        ret = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                        if (retCode == 0) {
                            listener.onInputResult(0, pinBlock);
                        } else if (retCode == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        // A non-zero entry result such as -7003, -7004, -7009 or -7999 is passed
                        // on unchanged with 8 zero bytes.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(ret, new byte[8]);
                    }
                }

                @Override
                public void onKey(byte c) {
                    listener.onSendKey(c);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * 输入脱机pin
     *
     * @param len      可接受的密码长度
     * @param timeout  超时时间
     * @param listener 输入回调
     * @return 返回码
     */
    @Override
    public int inputOfflinePin(final int[] len, int timeout, final OnPinPadInputListener listener) {
        int ret = -1;
        try {
            if (listener == null || len == null || len.length == 0 || timeout < 0) {
                stopPinInput();
                return -2;
            }
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            if (padType == PinPadTypeEnum.EXTERNAL) {
                // External pads take the first and last entries of len as minimum and maximum
                // without sorting; the result comes back with 8 zero bytes and key events are not
                // forwarded.
                return m_externalPinPadClient.inputOfflinePin(len[0], len[len.length - 1], timeout, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int i, byte[] bytes) {
                        LogUtils.debug("retCode:{}", i);
                        listener.onInputResult(i, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte b) {

                    }
                });
            }
            // Internal entry passes only the result code on, with an 8-byte zero array as data;
            // key events are forwarded as they arrive.
            return startPinInput(len, timeout, new InputCallback() {
                @Override
                public void onResult(int retCode) {
                    listener.onInputResult(retCode, new byte[8]);
                }

                @Override
                public void onKey(byte c) {
                    listener.onSendKey(c);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * 在外接密码键盘上输入密码
     *
     * @param pinKeyId 键盘密钥索引
     * @param minLen   最小密码长度
     * @param maxLen   最大密码长度
     * @param PAN      卡号
     * @param time     超时时间
     * @param listener 监听密码键盘
     */
    @Override
    public int inputPinExternal(int pinKeyId, int minLen, int maxLen, String PAN, int time, OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        // Lengths must lie within 4..12, the PAN needs at least 13 characters and DUKPT is
        // refused; each failure returns -2.
        if (minLen < 4 || maxLen > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (PAN == null || PAN.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (m_algorithmModeEnum == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        // The wrapper maps the pad's -6 to -7004, forwards the result, then clears the listener
        // field so isInputting turns false; key events are dropped.
        this.listener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] data) {
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, data);
                PinPadImpl.this.listener = null;
            }

            @Override
            public void onSendKey(byte b) {
            }
        };
        // Same PAN extraction as inputOnlinePin: the 12 digits before the last one become 6 bytes
        // at offset 2 of an 8-byte block.
        System.arraycopy(ByteUtils.hexString2ByteArray(PAN.substring(PAN.length() - 13, PAN.length() - 1)), 0, panBlock, 2, 6);
        // This goes to m_externalPinPadClient whatever the current pad type.
        int ret = m_externalPinPadClient.inputOnlinePin(pinKeyId, m_algorithmModeEnum, minLen, maxLen, panBlock, time, this.listener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;
    }

    private int readPinpadMode() {
        try {
            // Reads the classpath resource /assets/pinpad.properties; a missing file, an empty or
            // missing mode, or an IOException all give 0.
            InputStream inputStream = this.getClass().getResourceAsStream("/assets/pinpad.properties");
            if (inputStream == null) {
                return 0;
            }
            Properties properties = new Properties();
            try {
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }
            String mode = properties.getProperty("mode");
            if (TextUtils.isEmpty(mode)) {
                return 0;
            }
            // A non-numeric mode throws NumberFormatException, which is not caught here and
            // reaches the caller's handler.
            return Integer.valueOf(mode);
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return 0;
        }
    }

    private void stopPinInput() {
        // Can be called from inside a polling task: Timer.cancel lets the current run finish and
        // prevents further runs.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        // On the flagged model without a layout the PinControl surface is closed; the object
        // itself stays until the next setup replaces it.
        if (DeviceProperties.isG870Model() && !m_isReady && pinControl != null) {
            pinControl.exit_check();
            pinControl.hide_surface();
            pinControl.close_pincontrol();
        }
        // After a layout session pin mode is left and the key device closed, and readiness is
        // dropped so the next entry needs a new setPinpadLayout.
        if (m_isReady) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            m_isReady = false;
        }
    }


    /**
     * 启动底层密码输入，并按需显示密码键盘
     *
     * @param len     可接受的密码长度
     * @param timeout 超时时间
     */
    private void setupPinInput(int[] len, int timeout) {
        // Sorts a copy to find the smallest and largest allowed lengths; {6, 4} passes 4 and 6 to
        // the driver.
        int[] len2 = Arrays.copyOf(len, len.length);
        Arrays.sort(len2);
        int pinMinLen = len2[0];
        int pinMaxLen = len2[Math.max(0, len2.length - 1)];
        // The driver result is only logged; a failure here does not stop the session from
        // starting.
        int ret = Ddi.ddi_pin_input(pinMinLen, pinMaxLen, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);
        try {
            if (m_pinKeyboardModeEnum != null) {
                switch (m_pinKeyboardModeEnum) {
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
        // A layout session reads keys through the key device, so it is opened here and closed by
        // stopPinInput.
        if (m_isReady) {
            Ddi.ddi_key_open();
        }
        m_pinBuffer = new AutoIncreaseBuffer();
        // On the flagged model without a layout, PinControl is opened with the asterisk range and
        // its pad mode taken from the properties file, or the view mode's ordinal when the file
        // gives 0.
        if (DeviceProperties.isG870Model() && !m_isReady) {
            pinControl = new PinControl();
            pinControl.open_pincontrol();
            pinControl.set_asterisk_count(pinMinLen, pinMaxLen);
            int supportNewMode = readPinpadMode();
            if (supportNewMode == 0 && m_pinKeyboardViewModeEnum != null) {
                supportNewMode = m_pinKeyboardViewModeEnum.ordinal();
            }
            pinControl.set_pinmode(supportNewMode);

            pinControl.show_new_pad();
        }
    }

    /**
     * 系统密码键盘当前是否正在获取密码
     *
     * @return true 正在获取密码 false 没有获取密码
     */
    @Override
    public boolean isInputting() {
        boolean ret = false;
        try {
            // Internal entry counts as running only while both callback and timer are set, and
            // stopPinInput clears the timer; external entry counts while the wrapper listener is
            // set.
            ret = (callback != null && m_timer != null) || listener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * 系统密码键盘停止获取密码
     *
     * @return true 成功
     */
    @Override
    public boolean cancelInput() {
        boolean ret = false;
        try {
            // Running state is sampled before stopPinInput clears the timer.
            boolean running = callback != null && m_timer != null;
            stopPinInput();
            // A running internal input's callback gets -7004 once; the callback is then dropped,
            // so a later cancel does not report again.
            if (callback != null) {
                if (running) {
                    callback.onResult(-7004);
                }
                callback = null;
            }
            PinPadTypeEnum padType = m_pinPadTypeEnum;
            // External pads get a cancel command and the pending listener gets -7004; the wrapper
            // then clears itself.
            if (padType == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                m_externalPinPadClient.cancelOperation();
                if (listener != null) {
                    listener.onInputResult(-7004, null);
                }
            }
            // Returns true unless something throws, even when nothing was running.
            ret = true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }


    /**
     * get random key
     *
     * @param random
     * @return 0 success;  -1 system error ;  -2 param error
     */
    @Override
    public int getRandomNum(byte[] random) {
        // The array's length is the number of random bytes requested from ddi_security_rand; any
        // driver failure gives -1.
        if (random == null || random.length == 0) {
            return -2;
        }
        try {
            int ret = Ddi.ddi_security_rand(random.length, random);
            if (ret == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Encrypts part of a track record in place with the TDKEY work key under the current
     * algorithm, keeping the final byte in clear.
     */
    @Override
    public byte[] encryptTrackData(int kIdx, byte[] srcData, int length) {
        int eLen;
        int authLen;
        try {
            if (kIdx < 0 || srcData == null || srcData.length == 0 || srcData.length < length || length <= 0) {
                return null;
            }
            byte[] availData;
            byte[] needData;
            int index = 0;
            boolean appendFlag = false;
            switch (m_algorithmModeEnum) {
                case DES:
                    // DES encrypts the 8 bytes ending one byte before the last: with length 20,
                    // bytes 11..18 are encrypted in place and byte 19 is kept; at least 9 bytes
                    // are required.
                    authLen = 9;
                    eLen = 8;
                    if (srcData.length < (authLen) || length < (authLen)) {
                        return null;
                    }

                    needData = Arrays.copyOfRange(srcData, 0, length);
                    index = needData.length - authLen;
                    availData = Arrays.copyOfRange(needData, index, index + eLen);
                    break;
                case SM4:
                    authLen = 17;
                    eLen = 16;
                    // SM4 with 17 or more bytes encrypts the 16 before the last in place. Shorter
                    // input puts all but its last byte into a 16-byte block filled with 0xFF, and
                    // the result is that block's ciphertext plus the original last byte, 17 bytes;
                    // 10 bytes give 9 data bytes and 7 of 0xFF.
                    needData = Arrays.copyOfRange(srcData, 0, length);
                    if (length < (authLen)) {
                        appendFlag = true;
                        availData = new byte[16];
                        Arrays.fill(availData, (byte) 0xff);
                        System.arraycopy(needData, 0, availData, 0, needData.length - 1);
                    } else {
                        index = needData.length - authLen;
                        availData = Arrays.copyOfRange(needData, index, index + eLen);
                    }
                    break;
                default:
                    return null;
            }
            // Work-key ciphering follows the current cipher mode, so CBC here consumes the pending
            // IV.
            byte[] encryData = calcByWKey(kIdx, WorkKeyTypeEnum.TDKEY, availData, availData.length, CalcModeEnum.ENCRYPT);
            if (encryData == null) {
                return null;
            }
            if (appendFlag) {
                byte[] presetDataOut = new byte[17];
                System.arraycopy(encryData, 0, presetDataOut, 0, encryData.length);
                presetDataOut[presetDataOut.length - 1] = needData[needData.length - 1];
                return presetDataOut;
            } else {
                //将密文替换回原数据中对应位置
                System.arraycopy(encryData, 0, needData, index, encryData.length);
            }
            return needData;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /*MACECB DES算法 calacmac */
    private byte[] calcMacEcbDes(int kIdx, byte[] Data, DesKeyModeEnum keyFlag) {
        byte[] macData = null;
        if (Data == null) {
            return null;
        }
        // Zero-pads to a multiple of 8 and XORs all 8-byte blocks into one; empty data yields a
        // zero block.
        int largeLen = (Data.length + 7) / 8 * 8;
        byte[] lengthData = new byte[largeLen];
        System.arraycopy(Data, 0, lengthData, 0, Data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(lengthData));

        byte[] xor8Data = new byte[8];
        for (int i = 0; i < lengthData.length / 8; i++) {
            byte[] indata = Arrays.copyOfRange(lengthData, i * 8, i * 8 + 8);
            xor8Data = ByteUtils.xor8(xor8Data, indata);
            if (xor8Data == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(xor8Data));

        // The XOR result becomes 16 uppercase hex characters in ASCII; the first 8 are encrypted
        // with the MAC key or the chosen half, XORed with the last 8, and encrypted again.
        String hexStr = ByteUtils.byteArray2HexString(xor8Data);
        byte[] encrypt = ByteUtils.string2ASCIIByteArray(hexStr.toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(encrypt));
        byte[] after8Byte = Arrays.copyOfRange(encrypt, 0, 8);

        byte[] eData = desByWKey(kIdx, WorkKeyTypeEnum.MACKEY, after8Byte, after8Byte.length, keyFlag, CalcModeEnum.ENCRYPT);//tak
        if (eData != null) {
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(eData));
            byte[] last8Byte = Arrays.copyOfRange(encrypt, 8, 16);
            byte[] xor8Data2 = ByteUtils.xor8(eData, last8Byte);
            if (xor8Data2 == null) {
                return null;
            }
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(xor8Data2));
            // The intermediate ciphertext is zeroed before its reference is replaced by the second
            // encryption.
            Arrays.fill(eData, (byte) 0x00);
            eData = desByWKey(kIdx, WorkKeyTypeEnum.MACKEY, xor8Data2, xor8Data2.length, keyFlag, CalcModeEnum.ENCRYPT);
        }
        if (eData != null) {
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(eData));
            // The final ciphertext is again written as 16 uppercase hex characters and the first 8
            // ASCII characters form the MAC, so the result is printable text.
            hexStr = ByteUtils.byteArray2HexString(eData);
            encrypt = ByteUtils.string2ASCIIByteArray(hexStr.toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(encrypt));
            after8Byte = Arrays.copyOfRange(encrypt, 0, 8);
            macData = after8Byte;
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(macData));
        }
        return macData;
    }


    /*MACECB SM4算法 calacmac */
    private byte[] calcMacEcbSm4(int keyIdx, byte[] srcData) {
        if (srcData == null) {
            return null;
        }

        byte[] macData = null;
        // Same scheme on 16-byte blocks: XOR to 16 bytes, 32 ASCII hex characters, encrypt the
        // first 16, XOR with the last 16, encrypt again, and keep the first 8 characters of the
        // final hex string.
        int largeLen = (srcData.length + 15) / 16 * 16;
        byte[] lengthData = new byte[largeLen];
        System.arraycopy(srcData, 0, lengthData, 0, srcData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(lengthData));
        byte[] xor8Data = new byte[16];
        for (int i = 0; i < lengthData.length / 16; i++) {
            byte[] indata = Arrays.copyOfRange(lengthData, i * 16, i * 16 + 16);
            xor8Data = ByteUtils.xor16(xor8Data, indata);
            if (xor8Data == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(xor8Data));

        String hexStr = ByteUtils.byteArray2HexString(xor8Data);
        byte[] encrypt = ByteUtils.string2ASCIIByteArray(hexStr.toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(encrypt));
        byte[] after8Byte = Arrays.copyOfRange(encrypt, 0, 16);

        byte[] eData = calcByWKey(keyIdx, WorkKeyTypeEnum.MACKEY, after8Byte, after8Byte.length, CalcModeEnum.ENCRYPT);
        if (eData != null) {
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(eData));
            byte[] last8Byte = Arrays.copyOfRange(encrypt, 16, 32);
            byte[] xor8Data2 = ByteUtils.xor16(eData, last8Byte);
            if (xor8Data2 == null) {
                return null;
            }
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(xor8Data2));
            Arrays.fill(eData, (byte) 0x00);
            eData = calcByWKey(keyIdx, WorkKeyTypeEnum.MACKEY, xor8Data2, xor8Data2.length, CalcModeEnum.ENCRYPT);
        }
        if (eData != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(eData));
            hexStr = ByteUtils.byteArray2HexString(eData);
            encrypt = ByteUtils.string2ASCIIByteArray(hexStr.toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(encrypt));
            after8Byte = Arrays.copyOfRange(encrypt, 0, 8);
            macData = after8Byte;
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(macData));
        }
        return macData;
    }

    /*MACCBC DES算法 calacmac */
    private byte[] calcMacCbcDes(int kIdx, byte[] mData, DesKeyModeEnum keyMode) {
        byte[] calcMacCbcData = null;
        if (mData == null) {
            return null;
        }
        PinPadTypeEnum padType = m_pinPadTypeEnum;
        // External pads receive the zero-padded data and compute the MAC on the device.
        if (padType == PinPadTypeEnum.EXTERNAL) {
            //请求外设数据
            int largeLen = (mData.length + 7) / 8 * 8;
            byte[] lengthData = new byte[largeLen];
            System.arraycopy(mData, 0, lengthData, 0, mData.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(lengthData));
            calcMacCbcData = m_externalPinPadClient.calcMacE99(kIdx, WorkKeyTypeEnum.MACKEY, lengthData, lengthData.length);
        } else {
            byte[] macOut = new byte[8];
            // Internally the driver's single MAC command is tried first; on any non-zero status
            // the MAC is computed here as CBC from a zero block, one desByWKey encryption per
            // 8-byte block with the chosen key half.
            int ret = ioctlCalcMac(MacAlgorithmModeEnum.CBC, kIdx, WorkKeyTypeEnum.MACKEY, mData, macOut);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", ret);
            if (ret == 0) {
                calcMacCbcData = macOut;
            } else {
                int largeLen = (mData.length + 7) / 8 * 8;
                byte[] lengthData = new byte[largeLen];
                System.arraycopy(mData, 0, lengthData, 0, mData.length);
                LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(lengthData));
                byte[] outData = new byte[8];//init
                for (int i = 0; i < lengthData.length / 8; i++) {
                    byte[] indata = Arrays.copyOfRange(lengthData, i * 8, (i * 8) + 8);
                    byte[] xorData = ByteUtils.xor8(outData, indata);
                    if (xorData == null) {
                        return null;
                    }
                    // The previous block's ciphertext is zeroed before the next encryption result
                    // replaces it.
                    Arrays.fill(outData, (byte) 0x00);
                    outData = desByWKey(kIdx, WorkKeyTypeEnum.MACKEY, xorData, 8, keyMode, CalcModeEnum.ENCRYPT);
                }
                if (outData != null) {
                    LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(outData));
                    calcMacCbcData = outData;
                }
            }
        }
        return calcMacCbcData;
    }


    /*MACCBC SM4算法 calacmac */
    private byte[] calcMacCbcSm4(int keyIdx, byte[] srcData) {
        if (srcData == null) {
            return null;
        }

        byte[] macData = null;
        // Software CBC on 16-byte blocks from a zero start; the MAC is the first 8 bytes of the
        // last block, and 20 bytes pad to 32, needing two encryptions.
        int largeLen = (srcData.length + 15) / 16 * 16;
        byte[] lengthData = new byte[largeLen];
        System.arraycopy(srcData, 0, lengthData, 0, srcData.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(lengthData));
        byte[] outData = new byte[16];//init
        for (int i = 0; i < lengthData.length / 16; i++) {
            byte[] indata = Arrays.copyOfRange(lengthData, i * 16, (i * 16) + 16);
            byte[] xorData = ByteUtils.xor16(outData, indata);
            if (xorData == null) {
                return null;
            }
            Arrays.fill(outData, (byte) 0x00);
            outData = calcByWKey(keyIdx, WorkKeyTypeEnum.MACKEY, xorData, 16, CalcModeEnum.ENCRYPT);
        }
        if (outData != null) {
            byte[] after8Byte = Arrays.copyOfRange(outData, 0, 8);
            macData = after8Byte;
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(macData));
        }
        return macData;
    }

    /*MAC9606 DES算法 calacmac */
    private byte[] calcMac9606Des(int kIdx, byte[] Data, DesKeyModeEnum keyFlag) {
        byte[] macData = null;
        if (Data == null) {
            return null;
        }
        // XORs all zero-padded 8-byte blocks together and encrypts the result once with the chosen
        // key half; the MAC is all 8 ciphertext bytes.
        int largeLen = (Data.length + 7) / 8 * 8;
        byte[] lengthData = new byte[largeLen];
        System.arraycopy(Data, 0, lengthData, 0, Data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(lengthData));

        byte[] xor8Data = new byte[8];
        for (int i = 0; i < lengthData.length / 8; i++) {
            byte[] indata = Arrays.copyOfRange(lengthData, i * 8, i * 8 + 8);
            xor8Data = ByteUtils.xor8(xor8Data, indata);
            if (xor8Data == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(xor8Data));
        byte[] encrypt = desByWKey(kIdx, WorkKeyTypeEnum.MACKEY, xor8Data, xor8Data.length, keyFlag, CalcModeEnum.ENCRYPT);//tak
        if (encrypt != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(encrypt));
            macData = encrypt;
        }
        return macData;
    }


    /*MAC9606 SM4算法 calacmac */
    private byte[] calcMac9606Sm4(int kIdx, byte[] Data) {
        byte[] macData = null;
        if (Data == null) {
            return null;
        }
        // Same as the DES variant with 16-byte blocks; only the first 8 of the 16 ciphertext bytes
        // are returned.
        int largeLen = (Data.length + 15) / 16 * 16;
        byte[] lengthData = new byte[largeLen];
        System.arraycopy(Data, 0, lengthData, 0, Data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(lengthData));

        byte[] xor8Data = new byte[16];
        for (int i = 0; i < lengthData.length / 16; i++) {
            byte[] indata = Arrays.copyOfRange(lengthData, i * 16, i * 16 + 16);
            xor8Data = ByteUtils.xor16(xor8Data, indata);
            if (xor8Data == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(xor8Data));

        byte[] encrypt = calcByWKey(kIdx, WorkKeyTypeEnum.MACKEY, xor8Data, xor8Data.length, CalcModeEnum.ENCRYPT);
        if (encrypt != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(encrypt));

            byte[] after8Byte = Arrays.copyOfRange(encrypt, 0, 8);
            macData = after8Byte;
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(macData));
        }
        return macData;
    }

    /*MACX919 DES算法 calacmac */
    private byte[] calcMacX919(int kIdx, byte[] mData) {
        byte[] calcMacX919Data = null;
        if (mData == null) {
            return null;
        }
        PinPadTypeEnum padType = m_pinPadTypeEnum;
        // External pads receive zero-padded data and compute the MAC on the device.
        if (padType == PinPadTypeEnum.EXTERNAL) {
            //请求外设数据
            int largeLen = (mData.length + 7) / 8 * 8;
            byte[] lengthData = new byte[largeLen];
            System.arraycopy(mData, 0, lengthData, 0, mData.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(lengthData));
            calcMacX919Data = m_externalPinPadClient.calcMacE919(kIdx, WorkKeyTypeEnum.MACKEY, lengthData, lengthData.length);
        } else {
            byte[] macOut = new byte[8];
            // The driver MAC command is tried first, falling back to the computation below on any
            // non-zero status.
            int ret = ioctlCalcMac(MacAlgorithmModeEnum.X919, kIdx, WorkKeyTypeEnum.MACKEY, mData, macOut);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", ret);
            if (ret == 0) {
                calcMacX919Data = macOut;
            } else {
                int largeLen = (mData.length + 7) / 8 * 8;
                byte[] lengthData = new byte[largeLen];
                System.arraycopy(mData, 0, lengthData, 0, mData.length);
                LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(lengthData));
                // Fallback: CBC over the zero-padded blocks with the left key half, then decrypt
                // with the right half and encrypt with the left, the X9.19 retail MAC finish; a
                // failed step returns null.
                byte[] outData = new byte[8];//init
                for (int i = 0; i < lengthData.length / 8; i++) {
                    byte[] indata = Arrays.copyOfRange(lengthData, i * 8, (i * 8) + 8);
                    byte[] xorData = ByteUtils.xor8(outData, indata);
                    if (xorData == null) {
                        return null;
                    }
                    Arrays.fill(outData, (byte) 0x00);
                    outData = desByWKey(kIdx, WorkKeyTypeEnum.MACKEY, xorData, xorData.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                    if (outData == null) {
                        return null;
                    }
                }
                byte[] decrypt = desByWKey(kIdx, WorkKeyTypeEnum.MACKEY, outData, outData.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
                if (decrypt != null) {
                    decrypt = desByWKey(kIdx, WorkKeyTypeEnum.MACKEY, decrypt, decrypt.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                }
                LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(decrypt));
                calcMacX919Data = decrypt;
            }
        }
        return calcMacX919Data;
    }

    private int ioctlCalcMac(MacAlgorithmModeEnum macAlgorithmModeEnum, int kIdx, WorkKeyTypeEnum takKeyTypeEnum, byte[] mData, byte[] macData) {
        int ret = -1;
        int lIndex = 0;
        int[] outLength = new int[1];
        // The request buffer has 64 spare bytes over the data, more than the 13-byte header needs.
        byte[] toDriveData = new byte[mData.length + 64];

        byte macId = 0x00;
        // Only CBC (4) and X919 (5) have a driver MAC id; ECB and MAC9606 return -6 without
        // touching the driver, and callers treat any non-zero result as a cue to compute in
        // software.
        switch (macAlgorithmModeEnum) {
            case CBC:
                macId = 4;
                break;
            case X919:
                macId = 5;
                break;
            case ECB:
            case MAC9606:
            default:
                return -6;
        }
        // Header: MAC id and four zero bytes, then the 4-byte work slot, the 4-byte data length
        // and the data, as ByteUtils.intToBytes lays them out; 20 data bytes make a 33-byte
        // request.
        toDriveData[lIndex++] = macId;
        toDriveData[lIndex++] = 0;
        toDriveData[lIndex++] = 0;
        toDriveData[lIndex++] = 0;
        toDriveData[lIndex++] = 0;

        MasterKeyDao masterKeyDao = new MasterKeyDao();
        KeyBean m_mKeyNode = null;
        m_mKeyNode = masterKeyDao.findKey(kIdx);
        masterKeyDao.clearKeys();
        // A master without a row returns -1, which also sends the caller to its software path.
        if (m_mKeyNode == null) {
            return -1;
        }

        int testIdx = 0;
        if (takKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
            testIdx = m_mKeyNode.getTakRealIndex();
        } else if (takKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
            testIdx = m_mKeyNode.getTdkRealIndex();
        } else if (takKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
            testIdx = m_mKeyNode.getTpkRealIndex();
        } else {
            testIdx = m_mKeyNode.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", testIdx);

        byte[] bytIndex = ByteUtils.intToBytes(testIdx);
        byte[] bytLen = ByteUtils.intToBytes(mData.length);

        System.arraycopy(bytIndex, 0, toDriveData, lIndex, 4);
        lIndex += 4;
        System.arraycopy(bytLen, 0, toDriveData, lIndex, 4);
        lIndex += 4;
        System.arraycopy(mData, 0, toDriveData, lIndex, mData.length);
        lIndex += mData.length;

        Ddi.ddi_innerkey_open();
        // Request code 9 with the filled length; the driver writes the MAC into macData, which the
        // callers size to 8 bytes.
        ret = Ddi.ddi_innerkey_ioctl_for_java(9, lIndex, toDriveData, outLength, macData);
        Ddi.ddi_innerkey_close();

        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", ret, outLength[0]);
        return ret;
    }

    /**
     * 设置当前使用算法模式
     *
     * @param algorithmModeEnum 算法模式
     */
    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmModeEnum) {
        // Null is ignored so the field always holds a value; other methods switch on it without
        // null checks.
        if (algorithmModeEnum == null) {
            return;
        }
        this.m_algorithmModeEnum = algorithmModeEnum;
    }

    /**
     * 设置当前使用的分组模式
     *
     * @param cipherMode ECB/CBC
     */
    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        // Null is ignored, so the mode stays ECB or CBC, the two values the cipher switches in
        // this class handle.
        if (cipherMode == null) {
            return;
        }
        this.m_cipherModeEnum = cipherMode;
    }

    /**
     * 设置当前使用cbc模式 的IV
     *
     * @param iv mIv
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {
        // Null is ignored, so it cannot cancel a pending IV; the next operation that passes the IV
        // to the driver consumes it.
        if (iv == null) {
            return;
        }
        this.mIv = iv;
    }

    /**
     * 设置随机键盘
     *
     * @param pinKeyboardModeEnum random、fixed
     */
    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum pinKeyboardModeEnum) {
        // Takes effect at the next setupPinInput or setPinpadLayout, which push it to the driver.
        if (pinKeyboardModeEnum == null) {
            return;
        }
        this.m_pinKeyboardModeEnum = pinKeyboardModeEnum;
    }

    /**
     * 设置清除键模式
     *
     * @param pinKeyboardClearModeEnum clear or backspace
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum pinKeyboardClearModeEnum) {
        // Stored and pushed to the driver at once, CLEAR as 0 and BACKSPACE as 1; a missing native
        // call is printed and ignored.
        if (pinKeyboardClearModeEnum == null) {
            return;
        }
        this.m_pinKeyboardClearModeEnum = pinKeyboardClearModeEnum;
        try {
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(m_pinKeyboardClearModeEnum) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置键盘输入数字时是否明文显示
     *
     * @param pinKeyboardPinMaskModeEnum visible or invisible
     */
    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum pinKeyboardPinMaskModeEnum) {
        // Read only by the PinControl event task when it decides whether to redraw asterisks.
        if (pinKeyboardPinMaskModeEnum == null) {
            return;
        }
        this.m_pinKeyboardPinMaskModeEnum = pinKeyboardPinMaskModeEnum;
    }

    /**
     * 设置键盘显示样式模式
     *
     * @param viewMode 显示样式
     */
    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewMode) {
        // Used by setupPinInput only when the properties file yields mode 0.
        if (viewMode == null) {
            return;
        }
        this.m_pinKeyboardViewModeEnum = viewMode;
    }

    /**
     * @param dukptKeyIdx   密钥索引 0-19
     * @param DukptKeyEnum  密钥类型，bdk/ipek key
     * @param srcData       ipek 或者bdk
     * @param keyLen        密钥长度
     * @param keyKsn        ksn
     * @return 返回码
     */
    @Override
    public int dukptKeyInject(int dukptKeyIdx, DukptKeyTypeEnum DukptKeyEnum, byte[] srcData, int keyLen, byte[] keyKsn) {
        int ret = -1;
        try {
            // keyLen must fit in srcData; a negative keyLen passes this check, fails in
            // copyOfRange and ends as -1.
            if (dukptKeyIdx < 0 || DukptKeyEnum == null || srcData == null || srcData.length == 0 || srcData.length < keyLen
                    || keyKsn == null) {
                return -2;
            }
            if (!m_supportNewInterface) {
                return -1;
            } else {
                if (dukptKeyIdx > 19) {
                    return -7002;
                }
                //0-9为第0组，10-19为第1组
                int offset = 0;
                int kid = 0;
                if (dukptKeyIdx < 10) {
                    offset = 0;
                    kid = dukptKeyIdx;
                } else {
                    offset = 1;
                    kid = dukptKeyIdx - 10;
                }

                //ksn取10字节，不足时前补0xFF
                byte[] ksnData = new byte[10];
                // An 8-byte KSN becomes FF FF followed by its 8 bytes; a 12-byte KSN keeps only
                // its first 10.
                if (keyKsn.length >= 10) {
                    System.arraycopy(keyKsn, 0, ksnData, 0, 10);
                } else {
                    Arrays.fill(ksnData, (byte) 0xff);
                    System.arraycopy(keyKsn, 0, ksnData, ksnData.length - keyKsn.length, keyKsn.length);
                }
                Ddi.ddi_dukpt_open();
                // BDK is injected as key type 2 and any other type as 1; key and KSN lengths are
                // sent as single bytes.
                int rtn = Ddi.ddi_dukpt_inject((byte) offset, (byte) kid, (DukptKeyTypeEnum.BDK.equals(DukptKeyEnum) ? 2 : 1),
                        Arrays.copyOfRange(srcData, 0, keyLen), (byte) keyLen, ksnData, (byte) ksnData.length);
                Ddi.ddi_dukpt_close();
                LogUtils.debug("dukpt key inject return:{}", rtn);
                ret = rtn == 0 ? 0 : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    @Override
    public int dukptCipherKeyInject(int dukptKeyIdx, int decryptKeyIdx, WorkKeyTypeEnum wkeyType, DukptKeyTypeEnum DukptKeyEnum, CalcModeEnum mode, byte[] keyData, byte[] ksn) {
        int ret = -1;
        try {
            //参数校验
            if (dukptKeyIdx < 0 || DukptKeyEnum == null || decryptKeyIdx < 0 || keyData == null || ksn == null || mode == null) {
                return -2;
            }
            // The key length is the whole keyData array and must be 16 or 24 bytes; any other
            // length returns -2.
            int keyLen = keyData.length;
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIdx, decryptKeyIdx, DukptKeyEnum, keyLen);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", wkeyType, mode, ByteUtils.byteArray2HexString(ksn));

            if (keyLen != 16 && keyLen != 24) {
                //密钥长度错误
                LogUtils.debug("Key length error");
                return -2;
            }

            if (!m_supportNewInterface) {
                return -1;
            } else {
                if (dukptKeyIdx > 19) {
                    return -7002;
                }

                //模式 des/aes/sm4
                byte[] bit32 = new byte[4];
                Arrays.fill(bit32, (byte) 0x00);

                // bit32[3] carries the algorithm: 4 for AES, 3 for SM4 and 0 otherwise.
                if (m_algorithmModeEnum == AlgorithmModeEnum.AES) {
                    bit32[3] = 4;//设置AES算法
                } else if (m_algorithmModeEnum == AlgorithmModeEnum.SM4) {
                    bit32[3] = 3;//设置SM4算法
                } else {
                    bit32[3] = 0;
                }

                // bit32[0] carries the operation: 0x00 ECB encrypt, 0x80 ECB decrypt, 0x40 CBC
                // encrypt, 0xC0 CBC decrypt.
                if (m_cipherModeEnum == CipherModeEnum.ECB) {
                    if (mode == CalcModeEnum.DECRYPT) {
                        bit32[0] = (byte) 0x80;//ECB decrypt
                    }
                } else if (m_cipherModeEnum == CipherModeEnum.CBC) {
                    if (mode == CalcModeEnum.ENCRYPT) {
                        bit32[0] = (byte) 0x40;//CBC enc
                    } else {
                        bit32[0] = (byte) 0xC0;//CBC dec
                    }
                } else {
                    LogUtils.debug("CipherModeEnum " + mode + " is not support");
                    return -7999;
                }

                //解密密钥索引，指定工作密钥类型时转换为底层索引
                int dTmkIdx = decryptKeyIdx;
                // With a work-key type, bit32[2] becomes 1 and the decrypting index becomes that
                // type's work slot from the master's row, -7001 without a row; with no type,
                // decryptKeyIdx is sent as is.
                if (wkeyType != null) {
                    bit32[2] = 0x01;
                    MasterKeyDao masterKeyDao = new MasterKeyDao();
                    KeyBean mKeyNode = null;
                    mKeyNode = masterKeyDao.findKey(decryptKeyIdx);
                    masterKeyDao.clearKeys();
                    if (mKeyNode == null) {
                        return -7001;
                    } else {
                        if (wkeyType == WorkKeyTypeEnum.MACKEY) {//mac key
                            dTmkIdx = mKeyNode.getTakRealIndex();
                        } else if (wkeyType == WorkKeyTypeEnum.TDKEY) {
                            dTmkIdx = mKeyNode.getTdkRealIndex();
                        } else if (wkeyType == WorkKeyTypeEnum.PINKEY) {
                            dTmkIdx = mKeyNode.getTpkRealIndex();
                        } else {//tek
                            dTmkIdx = mKeyNode.getTekRealIndex();
                        }
                        LogUtils.debug("realIdx {}", dTmkIdx);
                    }
                }

                byte[] decryptIdx = ByteUtils.intToBytes2(dTmkIdx);

                //IV
                if ((mIv != null) && (m_cipherModeEnum != CipherModeEnum.ECB)) {
                    LogUtils.debug("mIv.length:{}", mIv.length);
                    if ((m_algorithmModeEnum == AlgorithmModeEnum.AES) || (m_algorithmModeEnum == AlgorithmModeEnum.SM4)) {
                        if (mIv.length != 16) {
                            return -2;
                        }
                    } else if (m_algorithmModeEnum == AlgorithmModeEnum.DES) {
                        if (mIv.length != 8) {
                            return -2;
                        }
                    }
                } else {
                    if ((m_algorithmModeEnum == AlgorithmModeEnum.AES) || (m_algorithmModeEnum == AlgorithmModeEnum.SM4)) {
                        mIv = new byte[16];
                    } else {
                        mIv = new byte[8];
                    }
                }

                //密钥索引
                int kid = 0;
                int groupId = 0;
                // Indexes 0..9 map to group 0 and 10..19 to group 1, so 15 becomes group 1, key 5.
                if (dukptKeyIdx < 10) {
                    groupId = 0;
                    kid = dukptKeyIdx;
                } else {
                    groupId = 1;
                    kid = dukptKeyIdx - 10;
                }

                //ksn取10字节，不足时前补0xFF
                byte[] ksnData = new byte[10];
                if (ksn.length >= 10) {
                    System.arraycopy(ksn, 0, ksnData, 0, 10);
                } else {
                    Arrays.fill(ksnData, (byte) 0xff);
                    System.arraycopy(ksn, 0, ksnData, ksnData.length - ksn.length, ksn.length);
                }

                // Key record: type byte (0 for BDK, 1 otherwise), group, key number, key length,
                // key bytes, KSN length and KSN; a 16-byte key gives 31 bytes.
                byte[] data = new byte[keyLen + ksnData.length + 5];
                int index = 0;
                data[index++] = (byte) (DukptKeyTypeEnum.BDK.equals(DukptKeyEnum) ? 0x00 : 0x01);//密钥类型 bdk/ipek
                data[index++] = (byte) groupId;//组号
                data[index++] = (byte) kid;//kidx
                data[index++] = (byte) keyLen;//keylen
                System.arraycopy(keyData, 0, data, index, keyLen);
                index += keyLen;

                //ksn len
                data[index++] = (byte) ksnData.length;//ksn len
                System.arraycopy(ksnData, 0, data, index, ksnData.length);
                index += ksnData.length;


                //开启设备
                int ExtOptType = 0;
                int[] devhandle = new int[10];
                int rtn = Ddi.ddi_pinpad_opendevice(ExtOptType, devhandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", rtn);
                LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                if (rtn != 0) {
                    LogUtils.debug("pinpad open device fail");
                    return -7999;
                }

                // Command 0x0F carries four fields, each a tag, a zero byte, a one-byte length and
                // the value: 1 the bit32 flags, 2 the decrypting index, 3 the IV, 4 the key
                // record. A 16-byte key with an 8-byte IV makes fields 1, 3 and 4 take 7, 11 and
                // 34 bytes.
                byte type = 0x0F;
                byte[] buffer = new byte[512];
                int bufferLen = 0;

                //密钥类型
                buffer[bufferLen++] = 0x01;
                buffer[bufferLen++] = 0x00;
                buffer[bufferLen++] = (byte) bit32.length;
                System.arraycopy(bit32, 0, buffer, bufferLen, bit32.length);
                bufferLen += bit32.length;

                //解密密钥索引
                buffer[bufferLen++] = 0x02;
                buffer[bufferLen++] = 0x00;
                buffer[bufferLen++] = (byte) decryptIdx.length;
                System.arraycopy(decryptIdx, 0, buffer, bufferLen, decryptIdx.length);
                bufferLen += decryptIdx.length;

                //IV
                buffer[bufferLen++] = 0x03;
                buffer[bufferLen++] = 0x00;
                buffer[bufferLen++] = (byte) mIv.length;
                System.arraycopy(mIv, 0, buffer, bufferLen, mIv.length);
                bufferLen += mIv.length;

                //密钥数据
                buffer[bufferLen++] = 0x04;
                buffer[bufferLen++] = 0x00;
                buffer[bufferLen++] = (byte) data.length;
                System.arraycopy(data, 0, buffer, bufferLen, data.length);
                bufferLen += data.length;


                LogUtils.debug("DataLen:{}", bufferLen);

                //密钥插入
                int flag = 1;//set
                byte[] outData = new byte[128];
                int[] outLen = new int[1];
                // The command's output buffer is not examined; only its status decides between 0
                // and -1.
                rtn = Ddi.ddi_pinpad_deal_cmd(devhandle[0], type, flag, bufferLen, buffer, outLen, outData);
                LogUtils.debug("deal cmd ret:{}", rtn);

                //关闭服务
                Ddi.ddi_pinpad_closedevice(ExtOptType, devhandle);

                // The device was closed above on both outcomes of the command before this result
                // is mapped.
                ret = rtn == 0 ? 0 : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * @param dukptKeyIdx 密钥索引 0-19
     */
    @Override
    public void dukptKsnIncrease(int dukptKeyIdx) {
        try {
            // Negative or above-19 indexes and older firmware return silently; otherwise the
            // mapped group and key have their KSN counter advanced by 1, and the driver status is
            // ignored.
            if (dukptKeyIdx < 0) {
                return;
            }
            if (!m_supportNewInterface) {
                return;
            } else {
                if (dukptKeyIdx > 19) {
                    return;
                }
                //0-9为第0组，10-19为第1组
                int offset = 0;
                int dukptidx = 0;
                if (dukptKeyIdx < 10) {
                    offset = 0;
                    dukptidx = dukptKeyIdx;
                } else {
                    offset = 1;
                    dukptidx = dukptKeyIdx - 10;
                }
                Ddi.ddi_dukpt_open();
                Ddi.ddi_dukpt_add_ksncnt(offset, dukptidx, (byte) 1);
                Ddi.ddi_dukpt_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] dukptCurrentKsn(int dukptKeyIdx) {
        byte[] ksn = null;
        try {
            // Returns the 10-byte KSN, or null for a bad index, older firmware or a driver
            // failure; the counter value read alongside is discarded.
            if (dukptKeyIdx < 0) {
                return ksn;
            }
            if (!m_supportNewInterface) {
                return ksn;
            } else {
                if (dukptKeyIdx > 19) {
                    return ksn;
                }
                //0-9为第0组，10-19为第1组
                int offset = 0;
                int dukptidx = 0;
                if (dukptKeyIdx < 10) {
                    offset = 0;
                    dukptidx = dukptKeyIdx;
                } else {
                    offset = 1;
                    dukptidx = dukptKeyIdx - 10;
                }
                byte[] currentKsn = new byte[10];
                int[] ksncnt = new int[1];
                Ddi.ddi_dukpt_open();
                int rtn = Ddi.ddi_dukpt_getksn(offset, dukptidx, ksncnt, currentKsn);
                Ddi.ddi_dukpt_close();
                if (rtn != 0) {
                    ksn = null;
                } else {
                    ksn = currentKsn;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ksn = null;
        }
        return ksn;
    }

    /**
     * @param dukptKeyIdx 密钥索引  0-19
     * @param keyMode     密钥模式
     * @param srcData     待加密数据
     * @param dataLen     待加密数据长度
     * @return 加密结果
     */
    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx, DukptKeyModeEnum keyMode, byte[] srcData, int dataLen) {
        // Shorthand for ECB with no IV.
        return dukptEncrypt(dukptKeyIdx, keyMode, srcData, dataLen, DesAlgorithmModeEnum.ECB, null);
    }


    /**
     * @param dukptKeyIdx 密钥索引  0-19
     * @param keyMode     密钥模式
     * @param srcData     待加密数据
     * @param dataLen     待加密数据长度
     * @param algMode     模式
     * @param iv          初始向量
     * @return 加密结果
     */
    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx,DukptKeyModeEnum keyMode, byte[] srcData, int dataLen, DesAlgorithmModeEnum algMode, byte[] iv) {

        byte[] outData = null;
        try {
            if (dukptKeyIdx < 0 || dukptKeyIdx > 19) {
                return outData;
            }
            if (srcData == null || srcData.length == 0 || srcData.length < dataLen) {
                return outData;
            }
            if (keyMode == null || algMode == null) {
                return outData;
            }
            if (!m_supportNewInterface) {
                return outData;
            } else {
                //0-9为第0组，10-19为第1组
                int offset = 0;
                int kid = 0;
                if (dukptKeyIdx < 10) {
                    offset = 0;
                    kid = dukptKeyIdx;
                } else {
                    offset = 1;
                    kid = dukptKeyIdx - 10;
                }
                // Input is zero-padded to a multiple of 8 and the output has the padded length; 13
                // bytes are sent as 16.
                outData = new byte[(dataLen + 7) / 8 * 8];
                byte[] dataOut = new byte[(dataLen + 7) / 8 * 8];
                System.arraycopy(srcData, 0, dataOut, 0, dataLen);

                Ddi.ddi_dukpt_open();
                // ECB sends mode 0 and anything else 1, REQUEST sends 0 and RESPONSE 1; iv is
                // passed straight through and mIv is not involved.
                int rtn = Ddi.ddi_dukpt_encrypt(offset, kid, (byte) (DesAlgorithmModeEnum.ECB.equals(algMode) ? 0 : 1), iv,
                        (DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0 : 1), dataOut, dataOut.length, outData);
                Ddi.ddi_dukpt_close();
                if (rtn != 0) {
                    outData = null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            outData = null;
        }
        return outData;
    }

    /**
     * @param dukptKeyIdx 密钥索引 0-19
     * @param keyMode     密钥模式
     * @param srcData     待加密数据
     * @param dataLen     待加密数据长度
     * @param algMode     模式
     * @param iv          初始向量
     * @return 加密结果
     */
    @Override
    public byte[] accountEncrypt(int dukptKeyIdx, DukptKeyModeEnum keyMode, byte[] srcData, int dataLen, DesAlgorithmModeEnum algMode, byte[] iv) {
        byte[] outData = null;
        try {
            if (dukptKeyIdx < 0 || dukptKeyIdx > 19) {
                return outData;
            }
            if (srcData == null || srcData.length == 0 || srcData.length < dataLen) {
                return outData;
            }
            if (keyMode == null || algMode == null) {
                return outData;
            }
            if (!m_supportNewInterface) {
                return outData;
            } else {
                // Builds the flag byte: 0x10 for a response key plus 0x01 for any mode other than
                // ECB, so a request key in ECB gives 0 and a response key in CBC gives 0x11.
                int pinEncryptType = 0x00;
                int bEncrypt = 0x00;//ecb
                int bDukpt = 0x00;
                int bRequest = 0x10;//response
                int bRetry = 0x00;

                if (DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                    pinEncryptType = bDukpt | bEncrypt | bRetry;
                } else {
                    pinEncryptType = bDukpt | bRequest | bRetry;
                }

                if (DesAlgorithmModeEnum.ECB.equals(algMode)) {
                    pinEncryptType = pinEncryptType | bEncrypt;
                } else {
                    pinEncryptType = pinEncryptType | 0x01;
                }

                //0-9为第0组，10-19为第1组
                int offset = 0;
                int kid = 0;
                if (dukptKeyIdx < 10) {
                    offset = 0;
                    kid = dukptKeyIdx;
                } else {
                    offset = 1;
                    kid = dukptKeyIdx - 10;
                }
                // The input is padded to a multiple of 8 and the output has the padded size.
                // Example: dataLen 13 sends 16 bytes and receives 16.
                outData = new byte[(dataLen + 7) / 8 * 8];
                byte[] srcTmp = new byte[(dataLen + 7) / 8 * 8];
                System.arraycopy(srcData, 0, srcTmp, 0, dataLen);
                Ddi.ddi_dukpt_open();
                // The call is bracketed by the DUKPT open and close, not the key-store ones.
                int rtn = Ddi.ddi_innerkey_account_encrypt(pinEncryptType, offset, kid, srcTmp, srcTmp.length, iv, outData);
                Ddi.ddi_dukpt_close();
                if (rtn != 0) {
                    outData = null;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            outData = null;
            return outData;
        }
        return outData;
    }

    /**
     * 输入pin获取联机pinblock
     *
     * @param len             密码长度
     * @param timeout         超时时间
     * @param panBlock        panblock 6字节
     * @param pinPadKeyId     当前密钥索引
     * @param epsListener 密码按下的回调，和完成输入回调
     */
    @Override
    public int inputOnlinePinEps(final int[] len, int timeout, byte[] panBlock, int pinPadKeyId, final OnPinPadInputListener epsListener) {
        int ret = -1;
        try {
            // Here the PAN block must be exactly 6 bytes, already binary; bad arguments stop any
            // session and return -2.
            if (null == panBlock || 0 == panBlock.length ||
                    panBlock.length != 6 || len == null || len.length == 0 || timeout < 0 || pinPadKeyId < 0 || epsListener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }

            return startPinInput(len, timeout, new InputCallback() {
                @Override
                public void onResult(int ret) {
                    LogUtils.debug("onInputResult retCode:{}", ret);
                    if (ret == 0) {
                        MasterKeyDao masterKeyDao = new MasterKeyDao();
                        KeyBean m_mKeyNode = null;
                        m_mKeyNode = masterKeyDao.findKey(pinPadKeyId);
                        masterKeyDao.clearKeys();
                        // A missing row for a non-DUKPT algorithm and older firmware both cancel
                        // the driver entry and report -7999.
                        if (m_mKeyNode == null && !AlgorithmModeEnum.DUKPT.equals(m_algorithmModeEnum)) {
                            LogUtils.error("没有tpk密钥");
                            ret = Ddi.ddi_pin_input_cancel();
                            epsListener.onInputResult(-7999, new byte[8]);
                        } else {
                            int CBCNo = 0;
                            if (m_mKeyNode != null) {
                                CBCNo = m_mKeyNode.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", CBCNo);
                            }
                            if (!m_supportNewInterface) {
                                LogUtils.error("should support new API");
                                ret = Ddi.ddi_pin_input_cancel();
                                epsListener.onInputResult(-7999, new byte[8]);
                                return;
                            } else {
                                int ExtOptType = 0;
                                int[] devhandle = new int[10];
                                // Opens the pinpad device with type 0; a failure cancels the entry
                                // and reports -7999.
                                ret = Ddi.ddi_pinpad_opendevice(ExtOptType, devhandle);
                                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                                LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                                if (ret != 0) {
                                    ret = Ddi.ddi_pin_input_cancel();
                                    LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                                    epsListener.onInputResult(-7999, new byte[8]);
                                    return;
                                }

                                // Command 0x0B fields, tag first: 1 a fixed value 1; 2 two bytes,
                                // zero then the low byte of the PIN-key slot; 3 the cipher flag; 4
                                // the IV with a two-byte length, only in CBC with a non-empty IV;
                                // 5 the 6 PAN bytes. ECB makes 22 bytes, CBC with an 8-byte IV 33.
                                byte type = (byte) 0x0B;
                                byte[] buffer = new byte[512];
                                int bufferLen = 0;

                                //密钥类型
                                buffer[bufferLen++] = 0x01;
                                buffer[bufferLen++] = 0x00;
                                buffer[bufferLen++] = (byte) 0x01;
                                buffer[bufferLen++] = (byte) 0x01;

                                //密钥索引
                                buffer[bufferLen++] = 0x02;
                                buffer[bufferLen++] = 0x00;
                                buffer[bufferLen++] = 0x02;
                                buffer[bufferLen++] = 0x00;
                                buffer[bufferLen++] = (byte) CBCNo;

                                //运算模式
                                buffer[bufferLen++] = 0x03;
                                buffer[bufferLen++] = 0x00;
                                buffer[bufferLen++] = 0x01;
                                buffer[bufferLen++] = (byte) ((m_cipherModeEnum == CipherModeEnum.CBC) ? 1 : 0);

                                //IV
                                if ((m_cipherModeEnum == CipherModeEnum.CBC) && (mIv != null) && (mIv.length != 0)) {
                                    buffer[bufferLen++] = 0x04;
                                    byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                                    buffer[bufferLen++] = dataLen[0];
                                    buffer[bufferLen++] = dataLen[1];
                                    System.arraycopy(mIv, 0, buffer, bufferLen, mIv.length);
                                    bufferLen += mIv.length;
                                }

                                //加密数据
                                buffer[bufferLen++] = 0x05;
                                buffer[bufferLen++] = 0x00;
                                buffer[bufferLen++] = 0x06;
                                System.arraycopy(panBlock, 0, buffer, bufferLen, 6);
                                bufferLen += 6;

                                LogUtils.debug("kekLen:{}", bufferLen);

                                byte[] outData = new byte[128];
                                int[] outLen = new int[1];

                                int flag = 1;//set
                                // On command failure the device is closed and the entry cancelled
                                // before -7999 is reported.
                                ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], type, flag, bufferLen, buffer, outLen, outData);
                                if (ret != 0) {
                                    Ddi.ddi_pinpad_closedevice(ExtOptType, devhandle);
                                    ret = Ddi.ddi_pin_input_cancel();
                                    LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                                    epsListener.onInputResult(-7999, new byte[8]);
                                    return;
                                }

                                // The device is closed here on success; a failed command closes it
                                // above, and a failed open has nothing to close.
                                ret = Ddi.ddi_pinpad_closedevice(ExtOptType, devhandle);
                                LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);


                                LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

                                ret = Ddi.ddi_pin_input_cancel();
                                LogUtils.debug("ddi_pin_input_cancel result:{}", ret);

                                byte[] pinBlock = new byte[8];
                                // The PIN block is the 8 bytes at offset 3 of the command output.
                                System.arraycopy(outData, 3, pinBlock, 0, 8);
                                epsListener.onInputResult(0, pinBlock);
                                return;
                            }
                        }
                    } else {
                        // A non-zero entry result is passed on unchanged with 8 zero bytes after
                        // the driver entry is cancelled.
                        Ddi.ddi_pin_input_cancel();
                        epsListener.onInputResult(ret, new byte[8]);
                    }
                }

                @Override
                public void onKey(byte c) {
                    epsListener.onSendKey(c);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }


    /**
     * 外接密码键盘是否存在
     *
     * @return true 存在
     */
    @Override
    public boolean isExistExtPinPad() {
        // Requires the external client to exist; no null check is made.
        int iRet = m_externalPinPadClient.getDeviceInfo();//0有键盘，非0无键盘
        return iRet==0?true:false;
    }

    @Override
    public int externalPinPadDisp(int handle,int type,boolean clr,byte[] data) {
        // Passes every argument through to the external client and returns its status unchanged.
        int iRet = m_externalPinPadClient.displayOnPinPad(handle, type, clr, data);
        return iRet;
    }

    /**
     * 获取键盘sn号
     */
    @Override
    public String externalPinPadGetSn() {
        return m_externalPinPadClient.getSerialNumber();
    }

    /**
     * 电子签名
     *
     * @param mBusiness  请求电子签名字段
     * @param mTimeOut   超时时间
     * @param onSignature 回调接口
     * @return 返回码
     */
    @Override
    public int elecSignature(String mBusiness, int mTimeOut, OnSignatureListener onSignature) {
        LogUtils.error("Enter elecSignature");
        // Null business text or listener returns -2; the timeout is passed on without a check.
        if (mBusiness==null || onSignature==null)
        return -2;
        return m_externalPinPadClient.startSignature(mBusiness,mTimeOut,onSignature);
    }

    /**
     * 联机pin，输入完成后返回打开的密码键盘句柄
     *
     * @param len             密码长度
     * @param timeout         超时时间
     * @param pinPadKeyId     当前密钥索引
     * @param epsListener 密码按下的回调，和完成输入回调
     */
    @Override
    public int EpsInputOnlinePin(int[] len, int timeout, int pinPadKeyId, final OnEpsPinPadInputListener epsListener) {
        try {
            if (len == null || len.length == 0 || timeout < 0 || pinPadKeyId < 0 || epsListener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }

            // After a successful entry the pinpad device is opened and its handle array passed to
            // the listener with 0, leaving the device open and the entry uncancelled; the caller
            // then runs EpsCalPinBlock and finally EpsClosePinpad.
            return startPinInput(len, timeout, new InputCallback() {
                @Override
                public void onResult(int ret) {
                    LogUtils.debug("onInputResult retCode:{}", ret);
                    if (ret == 0) {
                        MasterKeyDao masterKeyDao = new MasterKeyDao();
                        KeyBean m_mKeyNode = null;
                        m_mKeyNode = masterKeyDao.findKey(pinPadKeyId);
                        masterKeyDao.clearKeys();
                        if (m_mKeyNode == null && !AlgorithmModeEnum.DUKPT.equals(m_algorithmModeEnum)) {
                            LogUtils.error("没有tpk密钥");
                            ret = Ddi.ddi_pin_input_cancel();
                            // Failures report -7999 with a fresh 10-int array in place of a
                            // handle.
                            epsListener.onInputResult(-7999, new int[10]);
                        } else {
                            int CBCNo = 0;
                            if (m_mKeyNode != null) {
                                CBCNo = m_mKeyNode.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", CBCNo);
                            }
                            if (!m_supportNewInterface) {
                                LogUtils.error("should support new API");
                                ret = Ddi.ddi_pin_input_cancel();
                                epsListener.onInputResult(-7999, new int[10]);
                                return;
                            } else {
                                int ExtOptType = 0;
                                int[] devhandle = new int[10];
                                ret = Ddi.ddi_pinpad_opendevice(ExtOptType, devhandle);
                                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                                LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                                if (ret != 0) {
                                    ret = Ddi.ddi_pin_input_cancel();
                                    LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                                    epsListener.onInputResult(-7999, new int[10]);
                                    return;
                                }
                                //返回句柄
                                epsListener.onInputResult(0, devhandle);

                                return;
                            }
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        epsListener.onInputResult(ret, new int[10]);
                    }
                }

                @Override
                public void onKey(byte c) {
                    epsListener.onSendKey(c);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Reached only when startPinInput or the checks threw; normal paths return earlier.
        return -1;
    }

    /**
     * 联机pin 计算pinblock
     *
     * @param pinPadKeyId     当前密钥索引
     * @param handle  密码键盘句柄
     * @param panBlock        panblock 6字节
     * @return pinblock
     */
    @Override
    public byte[] EpsCalPinBlock(int pinPadKeyId,int[] handle, byte[] panBlock) {
        if (handle==null) return null;
        // The PIN-key row must exist; without it the driver entry is cancelled and null returned,
        // DUKPT included.
        MasterKeyDao masterKeyDao = new MasterKeyDao();
        KeyBean m_mKeyNode = null;
        m_mKeyNode = masterKeyDao.findKey(pinPadKeyId);
        masterKeyDao.clearKeys();
        if (m_mKeyNode == null) {
            LogUtils.error("没有tpk密钥");
            int ret = Ddi.ddi_pin_input_cancel();
        } else {
            int CBCNo = 0;
            if (m_mKeyNode != null) {
                CBCNo = m_mKeyNode.getTpkRealIndex();
                LogUtils.debug("tpkIdx {}", CBCNo);
            }
            int[] devhandle = handle;

            // Builds the same 0x0B command as inputOnlinePinEps on the handle from
            // EpsInputOnlinePin; panBlock must hold at least 6 bytes, and its length is not
            // checked.
            byte type = (byte) 0x0B;
            byte[] buffer = new byte[512];
            int bufferLen = 0;

            //密钥类型
            buffer[bufferLen++] = 0x01;
            buffer[bufferLen++] = 0x00;
            buffer[bufferLen++] = (byte) 0x01;
            buffer[bufferLen++] = (byte) 0x01;

            //密钥索引
            buffer[bufferLen++] = 0x02;
            buffer[bufferLen++] = 0x00;
            buffer[bufferLen++] = 0x02;
            buffer[bufferLen++] = 0x00;
            buffer[bufferLen++] = (byte) CBCNo;

            //运算模式
            buffer[bufferLen++] = 0x03;
            buffer[bufferLen++] = 0x00;
            buffer[bufferLen++] = 0x01;
            buffer[bufferLen++] = (byte) ((m_cipherModeEnum == CipherModeEnum.CBC) ? 1 : 0);

            //IV
            if ((m_cipherModeEnum == CipherModeEnum.CBC) && (mIv != null) && (mIv.length != 0)) {
                buffer[bufferLen++] = 0x04;
                byte[] dataLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                buffer[bufferLen++] = dataLen[0];
                buffer[bufferLen++] = dataLen[1];
                System.arraycopy(mIv, 0, buffer, bufferLen, mIv.length);
                bufferLen += mIv.length;
            }

            //加密数据
            buffer[bufferLen++] = 0x05;
            buffer[bufferLen++] = 0x00;
            buffer[bufferLen++] = 0x06;
            System.arraycopy(panBlock, 0, buffer, bufferLen, 6);
            bufferLen += 6;

            LogUtils.debug("kekLen:{}", bufferLen);

            byte[] outData = new byte[128];
            int[] outLen = new int[1];

            int flag = 1;//set
            int ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], type, flag, bufferLen, buffer, outLen, outData);
            // A failed command cancels the entry but leaves the device open for EpsClosePinpad.
            if (ret != 0) {
                ret = Ddi.ddi_pin_input_cancel();
                LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                return null;
            }

            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

            // The PIN block is the 8 bytes at offset 3 of the command output.
            byte[] pinBlock = new byte[8];
            System.arraycopy(outData, 3, pinBlock, 0, 8);
             return pinBlock;
        }
        return null;
    }

    /**
     * 联机pin 关闭句柄
     * @param handle  密码键盘句柄
     * @return -1 句柄为空  0 成功
     */
    @Override
    public int EpsClosePinpad(int[] handle) {
        // Closes the handle's device and cancels the driver entry; returns -1 only for a null
        // handle and 0 otherwise, whatever the driver reports.
        int ExtOptType = 0;
        int[] devhandle = handle;
        int ret=-1;
        if (handle==null) return ret;
        ret = Ddi.ddi_pinpad_closedevice(ExtOptType, devhandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        ret = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
        return 0;
    }

    // Plain work keys are not supported by this copy (the engine builds 008's PinPadImpl).
    @Override public int writePlainKey(int keyIdx, byte[] preKey, int checkMode) { return -1; }
    @Override public byte[] desByPlainKey(int workKeyIdx, byte[] inData, int inLen, DesKeyModeEnum keyType, CalcModeEnum mode) { return null; }
}
