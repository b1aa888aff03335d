package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

class PinPadImpl implements PinPad {
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;

    interface OnInputPinListener {
        void onInputResult(int retCode);
        void onSendKey(byte keyCode);
    }

    @Override
    public byte[] accountEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {
        try {
            if (mKeyIdx < 0 || mKeyIdx > 100
                    || null == data || data.length == 0 || data.length < dataLen
                    || keyMode == null || desMode == null) {
                return null;
            }

            // Without the newer native interface no encryption is attempted.
            if (!mIsSupportNewInterface) {
                return null;
            }

            final byte ECB_MODE = 0;
            final byte CBC_MODE = 1;
            final byte DUKPT_REQUESTMODE = 0;
            final byte DUKPT_RESPONSEMODE = 0x10;
            int mode = 0x00;

            // Bit 0x10 selects response mode and bit 0x01 selects CBC, so response with CBC gives
            // mode 0x11 and request with ECB gives 0.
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
            // Indexes 0 to 9 map to group 0 with the same slot, and 10 to 100 map to group 1 with
            // slot index minus 10, e.g. 23 becomes group 1, slot 13.
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }
            byte[] cipher = new byte[dataLen];
            // The input is zero-padded up to a multiple of 8, e.g. dataLen 13 gives a 16-byte
            // buffer, while the output array keeps dataLen bytes.
            byte[] srcData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, srcData, 0, dataLen);

            // The DUKPT session is opened only around the encrypt call and closed before the
            // result is checked.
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

    @Override
    public int inputOnlinePinEps(final int[] pinLen, int timeout, byte[] transactionISN, final int mKeyIdx, final OnPinPadInputListener listener) {
        try {
            // The ISN must be exactly 6 bytes because it is copied into the request as a fixed
            // 6-byte value; bad arguments return -2.
            if (null == transactionISN || transactionISN.length != 6 ||
                    pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));
                // The first and last entries of pinLen are handed to the external pad; the method
                // returns its result directly and never reaches inputPin.
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length-1], timeout, transactionISN, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        if (retCode == 0 && data != null && data.length == 8) {
                            // The type is set to INTERNAL only for the desByWKey call and restored
                            // right after, so the 8 bytes from the external pad are encrypted with
                            // the work key at mKeyIdx.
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
                    // On every path out of this callback PIN input is cancelled before the
                    // listener is told, and failures report -7999 with an all-zero block.
                    if (retCode == 0) {
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // Under DUKPT a missing key record is accepted and key slot 0 is sent;
                        // every other mode requires a stored key.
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

                        mode = 0x0B;
                        // The request is a run of records, each a one-byte tag, a two-byte length
                        // and the value: tag 01 carries 01, tag 02 carries 00 and the key slot,
                        // tag 03 the cipher mode, optional tag 04 the IV, tag 05 the 6-byte ISN.
                        // Without an IV that is 4+5+4+9 = 22 bytes; an 8-byte IV adds 11, giving
                        // 33.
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
                        // Only the low 8 bits of the stored key index go into the request, so
                        // slots above 255 wrap.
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
                        if (ret != 0) {
                            int result = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        // The device is closed and input cancelled only after a successful
                        // command; the failure path above only cancels.
                        mode = 0x00;
                        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
                        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);

                        byte[] pinblock = new byte[8];
                        // The pin block is read as 8 bytes starting at offset 3 of the reply
                        // buffer; the returned length in len is not consulted.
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

    @Override
    public boolean isExistExtPinPad() {
        // No external pad object means false without querying a device; otherwise a device-info
        // result of 0 means present.
        if (this.mExternalPinPad == null) {
            return false;
        }
        int result = mExternalPinPad.extPinPadGetDeviceInfo();
        return result == 0;
    }

    /**
     * This and the following external-pad calls assume an external pad object is set.
     */
    @Override
    public int externalPinPadDisp(int line, int starColumn, boolean isOpenLight, byte[] content) {
        int result = mExternalPinPad.pinPadDisp(line, starColumn, isOpenLight, content);
        return result;
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    @Override
    public int elecSignature(String signCode, int timeout, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if (signCode == null || listener == null) {
            return -2;
        }
        int result = mExternalPinPad.signature(signCode, timeout, listener);
        return result;
    }

    /**
     * This variant only collects the PIN and opens the device; the pin block is computed later by
     * EpsCalPinBlock with the returned handle.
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
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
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

                        // The device stays open and its handle is passed to the listener;
                        // EpsCalPinBlock uses it and EpsClosePinpad releases it.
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

    @Override
    public byte[] EpsCalPinBlock(int mKeyIdx, int[] handlerId, byte[] transactionISN) {
        if (handlerId == null) {
            return null;
        }
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        // Unlike the input callbacks, DUKPT mode gets no exception here, so a missing key record
        // always returns null.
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
        // On failure input is cancelled but the handle is left open for EpsClosePinpad.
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

    @Override
    public int EpsClosePinpad(int[] handlerId) {
        int mode = 0;
        int[] devhandle = handlerId;
        if (devhandle == null) {
            return -1;
        }
        // The close result is only logged; 0 is returned whenever a handle array was given.
        int ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        int result = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
        return 0;
    }
}
