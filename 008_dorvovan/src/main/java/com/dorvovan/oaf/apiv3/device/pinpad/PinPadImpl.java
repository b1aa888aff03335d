package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;

class PinPadImpl implements PinPad {
    private Context mContext;
    private PinControl mPinControl = null;
    private Timer mTimer;
    private boolean mIsHaveSetPinpadLayout;
    private static final int MAX_DUKPT_INDEX = 100;
    private static final int MAX_RSA_INDEX = 9;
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
    public static final int Manual_Type_CardNumber = 8;
    public static final int Manual_Type_Expiredate = 10;
    public static final int Manual_Type_Cvv = 9;
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private AutoIncreaseBuffer mBuffer;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;
    private CommInterface mCommInterface = null;
    private OnHoverListener onHoverListener = null;
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;
    private ImportMkey mImportMkey;
    private OnInputPinListener mOnInputPinListener;
    private OnPinPadInputListener mExOnInputPinListener;
    private OnSignatureListener mOnSignatureListener;
    private SoundManager mSoundManager;

    PinPadImpl(Context context) {
        mContext = context;
        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", PinPadUtils.MKEY_EXTERNAL_MAX_INDEX);
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
        mIv = ByteUtils.hexString2ByteArray("0000000000000000");
    }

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
                    mExternalPinPad = new ExternalPinPad(mCommInterface);
                } else {
                    mExternalPinPad = new ExternalPinPad();
                }
            }
        }

        return 0;
    }

    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            mExternalPinPad = new ExternalPinPad(commInterface);
        } else {
            mExternalPinPad = new ExternalPinPad();
        }
        mCommInterface = commInterface;
        return 0;
    }

    @Override
    public int initExternalPinPadComm(int comNo, SerialCfgEntity serialCfg) {
        mExternalPinPad = new ExternalPinPad(comNo, serialCfg);
        return 0;
    }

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

    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen) {
        if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || keyDataLen < 0) {
            return -2;
        }
        if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }
        if (keyDataLen > keyData.length || keyDataLen < 8 || (keyDataLen % 8) > 0) {
            return -7008;
        }

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int result = mExternalPinPad.writeMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, result);
            return result;
        }

        try {
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }

                int mKeyLength = keyDataLen == 8 ? 0 : 1;
                int result = Ddi.ddi_innerkey_open();
                if (result != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", result);
                    return -1;
                }
                int mKeyRealIdx = PinPadUtils.getRealIndex(0, mKeyLength, mKeyIdx);
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, mKeyRealIdx);
                result = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, keyData);
                Ddi.ddi_innerkey_close();
                if (result == 0) {
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(mKeyIdx, mKeyRealIdx, 0));
                    dbUtils.close();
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

            result = Ddi.ddi_innerkey_update_mk(getAlgrithmValue(mAlgMode, keyDataLen), mKeyIdx, keyData, keyDataLen);
            LogUtils.debug("inject mk result:{}", result);
            Ddi.ddi_innerkey_close();

            if (result != 0) {
                return -1;
            }
            //if not failed, then must write to db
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
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0 || decMKeyIdx < 0) {
                return -2;
            }

            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            if (keyDataLen < 8 || (keyDataLen % 8) > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(keyData));
            //is external pin pad
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.writeMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen), decMKeyIdx, mAlgMode);
            }

            //internal pin pad
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(decMKeyIdx);
            //解密主密钥不存在
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                }
                //查询底层是否存在
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if (result != 0) {
                    dbUtils.close();
                    return -7001;
                }

                //存在则插入数据库
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                keyBean = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                dbUtils.addKey(keyBean);
            }

            //not support new interface
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                byte[] tmpKey = new byte[keyDataLen];
                int keyLength = keyDataLen == 8 ? 0 : 1;
                LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyIdx, keyBean.getmKeyRealIndex());
                Ddi.ddi_innerkey_open();
                int result = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? 1 : 0, keyBean.getmKeyRealIndex(),
                        keyDataLen, keyData, tmpKey);
                if (result == 0) {
                    //明文密钥注入
                    int realIdx = PinPadUtils.getRealIndex(0, keyLength, mKeyIdx);
                    LogUtils.debug("writeMKey mKeyRealIdx {}", realIdx);
                    result = Ddi.ddi_innerkey_ioctl_tkey_inject(0, realIdx);
                    if (result == 0) {
                        dbUtils.addKey(new KeyBean(mKeyIdx, realIdx, 0));
                    }
                }
                Ddi.ddi_innerkey_close();
                dbUtils.close();
                if (result == 0) {
                    return 0;
                }
                return -1;
            }

            //support new interface
            byte[] plain = new byte[keyDataLen];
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
            if (result == 0) {
                dbUtils.addKey(new KeyBean(mKeyIdx, mKeyIdx, 0));
                dbUtils.close();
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

    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData == null || keyData.length <= 0 || kekIdx < 0 || decMKeyIdx < 0) {
                return -2;
            }

            if (kekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
                    || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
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
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(decMKeyIdx);
                //解密主密钥不存在
                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        dbUtils.close();
                        return -7001;
                    }
                    //查询底层是否存在
                    Ddi.ddi_innerkey_open();
                    int result = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (result != 0) {
                        dbUtils.close();
                        return -7001;
                    }

                    //存在则插入数据库
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                    keyBean = new KeyBean(decMKeyIdx, decMKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                }

                if (!mIsSupportNewInterface) {
                    LogUtils.error("不支持新接口");
                    return -1;
                }

                //support new interface
                int result = NetsKeyUtil.writeKek(kekIdx, keyData, keyDataLen, keyBean.getmKeyRealIndex(), algorithmEnum);
                if (result != 0) {
                    return -1;
                }

                //if not failed, then must write to db
                dbUtils.addKey(new KeyBean(kekIdx, kekIdx, 0));
                dbUtils.close();
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeBseedKey(int bseedKeyIndex, byte[] bseedKeyData, int bseedKeyDataLen, int kekIndex) {
        try {
            if (bseedKeyData == null || bseedKeyData.length <= 0 || bseedKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }

            if (bseedKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
                    || kekIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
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
                int result = NetsKeyUtil.writeBseedKey(kekIndex, bseedKeyIndex, bseedKeyData, mIv);

                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int writeGkmKey(int gkmKeyIndex, byte[] gkmKeyData, int gkmKeyDataLen, int kekIndex) {
        try {
            if (gkmKeyData == null || gkmKeyData.length <= 0 || gkmKeyIndex < 0 || kekIndex < 0) {
                return -2;
            }

            if (gkmKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
                    || kekIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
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

                int result = NetsKeyUtil.writeGkmKey(kekIndex, gkmKeyIndex, gkmKeyData, mIv);

                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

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

            if (sessionKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
                    || gkmKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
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

                int result = NetsKeyUtil.generateSessionKey(gkmKeyIndex, bseedKeyIndex, csn, can, trnCrn,
                        mIv, wKeyType, sessionKeyIndex, mCipherMode, calcModeEnum);
                return result;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    interface OnInputPinListener {
        void onInputResult(int ret);
        void onSendKey(byte keyValue);
    }
}
