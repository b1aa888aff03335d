package com.dorvovan.oaf.apiv3.device.pinpad;

import android.text.TextUtils;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;
import com.dorvovan.oaf.apiv3.device.P2PECardEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ManualInputInfoEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PECustomizedEncryptionEntity;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;
import java.util.Arrays;

class PinPadImpl implements PinPad {

    private PinPadTypeEnum mPinPadTypeEnum;

    private boolean mIsSupportNewInterface = false;

    private boolean mIsHaveSetPinpadLayout;

    /**
     * mAlgMode sets the PIN block size: 8 bytes for DES, 16 for SM4 and AES.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;

    /**
     * Stays null until chosen. While it is null, DUKPT AES PIN blocks fail with -7999 and DUKPT
     * DES fills in 2TDEA.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;


    /**
     * Internal callback. retCode 0 means entry finished and the entered data can be read;
     * onSendKey forwards each key press.
     */
    interface OnInputPinListener{
        void onInputResult(int retCode);
        void onSendKey(byte keyCode);
    }

    @Override
    public int setManualEntryTypeMode(P2PEManualEntryTypeEnum manualEntryTypeEnum){
        // A null type is rejected with -1 and the previous choice stays in force, CARD_NUMBER at
        // start.
        if(manualEntryTypeEnum == null){
            return -1;
        }
        this.manualEntryTypeEnum = manualEntryTypeEnum;
        return 0;
    }

    @Override
    public int inputCardNumber(int timeout, final OnPinPadCardNumberInputListener listener) {
        try {
            // Needs an internal pin pad in P2PE mode with a configuration and a layout already
            // set. Any failed check runs the finish hook and returns -2.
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
                            int ret = Ddi.ddi_sys_input_card_read(len, data);
                            LogUtils.debug("inputCardNumber ddi_sys_input_card_read retCode:{}", ret);
                            // Input is cancelled and the finish hook runs before the read result
                            // is examined, so every branch below, failures included, has already
                            // released the pin pad.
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
                                        // A card number that went through P2PE is reported as not
                                        // in the card bin, not ICC and with no slot.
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
                                // len[0] holds the card number length and data holds the ASCII
                                // digits. Only that many bytes are copied; a 16-digit number gives
                                // len[0] = 16 and a 16-byte cardno.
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
                            // Any other read result is reported as -1 with no card info.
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
                                // Unlike inputCardNumber, P2PE processing here follows
                                // manualEntryTypeEnum, which setManualEntryTypeMode controls.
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

    @Override
    public byte[] P2PEGetCustomizedCipherText(P2PECustomizedEncryptionEntity encryptionEntity) {
        byte[] cipher = null;
        // Returns null for a missing entity or missing rules and outside P2PE mode. No cipher call
        // is made in those cases.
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

    @Override
    public byte[] dukptDecrypt(int mKeyIdx,DesAlgorithmModeEnum desMode, DukptKeyModeEnum keyMode , DukptAESGenerateKeyTypeEnum keyTypeEnum, byte[] data, int dataLen, byte[] iv) {
        byte[] decryptdata = null;
        try {
            LogUtils.debug("dukptDecrypt---mKeyIdx:{} keyMode:{} keyTypeEnum:{}", mKeyIdx, keyMode, keyTypeEnum);
            // The key index must be 0 to 100 and dataLen may not exceed data.length. desMode and
            // iv are passed on unchecked.
            if(mKeyIdx < 0 || mKeyIdx > 100 || data == null || data.length == 0  || data.length < dataLen || keyMode == null || keyTypeEnum == null){
                return decryptdata;
            }
            // Returns null whenever mIsSupportNewInterface is false, which is its initial value.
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


    @Override
    public int rsaLoadKey(int keyIdx, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        LogUtils.debug("rsaLoadKey---keyIdx:{} keyTypeEnum:{} keyLenEnum:{}", keyIdx, keyTypeEnum, keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_LOAD_BY_DATA, keyTypeEnum, keyLenEnum, keyData);
    }

    @Override
    public int rsaGenerateKeyPair(int keyIdx, RSAKeyLenEnum keyLenEnum) {
        LogUtils.debug("rsaGenerateKeyPair---keyIdx:{} keyLenEnum:{}", keyIdx, keyLenEnum);
        return rsaLoadKey(keyIdx, RSAKeyLoadModeEnum.RSA_AUTO_GENERATE, null, keyLenEnum, null);
    }

    private int rsaLoadKey(int keyIdx, RSAKeyLoadModeEnum loadModeEnum, RSAKeyTypeEnum keyTypeEnum, RSAKeyLenEnum keyLenEnum, byte[] keyData) {
        try {
            LogUtils.debug("rsaLoadKey---keyIdx:{} loadModeEnum:{} keyTypeEnum:{} keyLenEnum:{}", keyIdx, loadModeEnum, keyTypeEnum, keyLenEnum);
            // RSA keys live in slots 0 to 9. Invalid arguments give -2, a device that fails to
            // open gives -4, and a native failure or exception gives -1.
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
                // Loading by data needs both a key type and key bytes. Generation passes neither,
                // so its mode carries no key-type bits.
                if (keyTypeEnum == null || keyData == null) {
                    LogUtils.error("rsaLoadKey keyTypeEnum/keyData invalid");
                    return -2;
                }
                mode |= 0;
            } else {    // 生成密钥对
                // Setting the top bit selects key-pair generation. For example, generating a
                // 1024-bit pair gives mode 0x80000004, which the next log line prints as
                // -2147483644.
                mode |= 0x80000000;
            }

            LogUtils.debug("rsaLoadKey mode:{}", mode);

            int[] devHandle = new int[1];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

            if (ret != 0) {
                return -4;
            }

            // With no key bytes a length of 0 is sent.
            ret = GeneralDdi.ddi_pinpad_create_loadrsadata(devHandle[0], mode, 0,
                    keyIdx, keyData == null ? 0 : keyData.length, keyData);
            LogUtils.debug("ddi_pinpad_loadrsadata ret:{}", ret);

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

            // Output is read into a 4096-byte buffer and trimmed to outLen. A zero or negative
            // length counts as failure and returns null.
            byte[] outData = new byte[4096];
            int[] outLen = new int[1];
            ret = Ddi.ddi_pinpad_getrsadata(devHandle[0], mode, 0,
                    keyIdx, outLen, outData);
            LogUtils.debug("ddi_pinpad_getrsadata ret:{} outLen:{}", ret, outLen[0]);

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
                    // Bit 4 is set for a public-key encrypt or a private-key decrypt. A public-key
                    // decrypt and a private-key encrypt leave it clear.
                    mode |= 4;
                }
            } else {
                if (calcModeEnum == CalcModeEnum.DECRYPT) {
                    mode |= 4;
                }
            }
            // Bit 8 asks the device to skip padding.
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

    public int PccInputOnlinePin(final int[] pinLen, int timeout, final String cardNumber, final int groupId, final int keyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || keyIdx <0 || pinAlgMode == null || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            // These ISO 9564 formats build the PIN block from the card number, so an empty one
            // returns -2 before input starts.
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
                        // The inner key module is opened only around the block calculation and is
                        // closed before the result is reported.
                        Ddi.ddi_innerkey_open();
                        switch (mAlgMode){
                            // SM4 and AES fall through into the DES case with a 16-byte buffer.
                            // The DES case widens its own 8-byte buffer only for ISO9564 format 4,
                            // so every non-DUKPT mode goes through calculatePinBlock.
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
                                    // A DUKPT DES PIN with no key type chosen uses 2TDEA. The
                                    // default is stored in the field, so a later DUKPT AES PIN
                                    // finds the key type already set.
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
                        // When PIN entry itself fails, input is cancelled and the entry's code is
                        // reported with an 8-byte zero block.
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

    private boolean isN5SModel() {
        String model = Utils.getProperty("ro.product.model", "");
        // ro.xgd.type takes precedence; ro.product.model is used only when it is unset. The match
        // against N5s ignores case.
        String xgdmodel = Utils.getProperty("ro.xgd.type", model);
        LogUtils.debug("current model:{}", xgdmodel);
        if("N5s".equalsIgnoreCase(xgdmodel)){
            LogUtils.debug("======N5S======");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int injectKBPK(int kbpkIndex, byte[] keyData, int keyDataLen) {
        // The key must be 8 to 32 bytes and the KBPK slot 0 to 9. Anything else returns -2 without
        // opening the device.
        if (keyData!= null && keyData.length >= 8 && keyData.length <= 32 && keyDataLen <= 32 && keyDataLen >= 8) {
            if (kbpkIndex < 0 || kbpkIndex > 9 ) {
                return -2;
            }
            try {
                final int MODE = 0;
                int[] devHandle = new int[10];
                int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
                LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

                // Device open failure is reported as -7010. After the command returns, the device
                // is closed whatever the result.
                if (ret != 0) {
                    return -7010;
                }
                // Fields are written as a one-byte tag, a two-byte length and the value. The key
                // field puts keyDataLen in its low length byte, which fits because keyDataLen is
                // at most 32. For a 16-byte key, count ends at 15 + 16 = 31.
                byte[] data = new byte[512];
                int count = 0;
                data[count++] = 0x01;
                data[count++] = 0x00;
                data[count++] = 0x01;
                // The value of the first field follows mAlgMode: AES gives 0x03, every other mode
                // gives 0x01.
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
                // keyData.length and keyDataLen are range-checked separately. If keyDataLen
                // exceeds keyData.length, the copy throws and the catch returns -1.
                System.arraycopy(keyData, 0, data, count, keyDataLen);
                count += keyDataLen;
                LogUtils.debug("injectKBPK Len:{}", count);
                int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 31, 1,
                        count, data, new int[0], new byte[0]);
                    LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
                ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

                return result != 0 ? -1 : 0;
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return  -2;
        }
    }

}
