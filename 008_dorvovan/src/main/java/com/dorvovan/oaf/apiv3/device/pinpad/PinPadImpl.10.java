package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives PIN and secure key component entry, either through PinControl events or Ddi key polling,
 * and injects TR-31 and DUKPT keys. An EXTERNAL pad type makes the secure-entry methods return -2
 * or null.
 */
class PinPadImpl implements PinPad {

    private static final int BUFF_LENGTH = 1024;

    private static final int CANCEL_KEY = 24;
    private static final int ENTER_KEY = 13;

    private PinControl mPinControl = null;

    private AutoIncreaseBuffer mBuffer;

    private PinPadTypeEnum mPinPadTypeEnum;

    private Timer mTimer;

    private OnInputPinListener mOnInputPinListener;

    private boolean mIsHaveSetPinpadLayout;

    private PinKeyboardModeEnum mKeyboardMode; // 随机键盘方式
    private PinKeyboardPinMaskModeEnum mMaskMode; // 密码框掩码方式
    private PinKeyboardClearModeEnum mClearMode; // 清除键清除方式

    /**
     * onSendKey receives each key as it arrives. onInputResult is called once when the session
     * ends, with 0 meaning success.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
    }

    private int inputKeyComponentSecure(final int[] pinLen, int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorts the caller's array in place. A null pinLen throws here and ends in the catch,
            // with -7999 reported and -1 returned.
            Arrays.sort(pinLen);
            // With no listener to report to, input state is finished and -2 is returned.
            if (null == listener) {
                doOnFinishGetPinPress();
                return -2;
            }

            // Only one input session at a time. A second call returns -1 and leaves the current
            // listener in place.
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;
            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();
            TimerTask timerTask;
            /* 如果是虚拟密码键盘的情况就不能调ddi接口了，应该通过PINControl获取事件 */
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    // These fields live for the whole task, so the event buffers are reused on
                    // every poll.
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[BUFF_LENGTH];

                    @Override
                    public void run() {
                        // Only rc > 0 carries an event. Any other result does nothing, and the
                        // task runs again on the next 200 ms tick.
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc > 0) {
                            if ((evt_id[0] == 4) || (evt_id[0] == 5)) {
                                beep();
                                if (evt_id[0] == 4)
                                {
                                    // The buffer holds '*' rather than the digit, so here only its
                                    // length counts. The same length is what is matched against
                                    // pinLen on confirm.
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
                                        listener.onSendKey((byte) '\b');
                                    } else {
                                        mBuffer.reset();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        // -2 tells the listener the whole entry was cleared, while
                                        // '\b' stands for one removed entry.
                                        listener.onSendKey((byte) -2);
                                    }
                                }
                            } else if (evt_id[0] == 1)
                            {
                                // Event 1 reports -7004, the same code as the Ddi cancel key.
                                beep();
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else if ((evt_id[0] == 2) || (evt_id[0] == 3)) {
                                beep();
                                // Confirm is accepted only when the entered count equals one of
                                // the allowed lengths. Otherwise the press is ignored and polling
                                // goes on. With {8}, a confirm after 7 entries does nothing. An
                                // empty entry gives -7003, but only if 0 is an allowed length.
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
                        // -3 is skipped without action, so the next tick polls again.
                        if (ret != -3) {
                            if (ret == 0) {
                                beep();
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
                                    // Unlike the virtual branch, the real key code is written to
                                    // the buffer and passed to the listener.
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

            // Starts polling at once, then every 200 ms. This timer has no end of its own, and the
            // timeout argument is not applied to it.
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
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (null == pinpadLayout) {
                return null;
            }

            // Fifteen slots of four ints each (left, top, right, bottom) fill the 60 entries
            // exactly. Slot order is fixed: rows 1-2-3-Cancel, 4-5-6-Clear, 7-8-9-empty, then
            // key10, empty, Confirm. -1 marks an empty slot.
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
                // The random mode is applied only after the layout is accepted. A missing native
                // method is only logged, and the random bytes are still returned.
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
            // These 10 bytes are handed back to the caller as the layout random.
            byte[] random = new byte[10];
            result = SecureKeyEntryUtil.getPinpadLayoutRandom(random);
            if (result != 0) {
                return null;
            }
            // Set only after the layout, the random mode and the random bytes have all succeeded.
            // It switches later input to Ddi polling.
            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Number of hex digits expected per component, which is twice the key byte count. The default
     * of 32 (a 16-byte key) holds until initPinPadSecureKeyEntry sets it again.
     */
    private int mKeyComponentLen = 32;

    private int mKeyIndex = 0;

    /**
     * 初始化PinPad安全键盘
     */
    @Override
    public int initPinPadSecureKeyEntry(boolean isCheckPassword, int keyIndex, SecureEntryKeyTypeEnum keyTypeEnum,
                                        KeyComponentNumEnum keyComponentNumEnum, SecureKeyEntryLenEnum secureKeyEntryLenEnum) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        if (keyIndex < 0 || keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -2;
        }

        if (null == keyComponentNumEnum || null == secureKeyEntryLenEnum) {
            return -2;
        }

        // Every value other than COMPONENT_3 gives two components.
        int keyComponentNum = (keyComponentNumEnum == KeyComponentNumEnum.COMPONENT_3) ? 3 : 2;

        // 分量录入长度为密钥字节长度的两倍
        if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
            mKeyComponentLen = 16;
        } else if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24
                || secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
            mKeyComponentLen = 48;
        } else {
            mKeyComponentLen = 32;
        }
        // Stored before the native call, so it is kept even if init returns an error.
        // writeSecureEntryKey later reads it.
        mKeyIndex = keyIndex;

        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(isCheckPassword, keyIndex, keyTypeEnum, keyComponentNum);
    }

    /**
     * 设置PinPad安全键盘密钥录入模式
     */
    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode) {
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
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (null == managerPwdInputMode || null == listener || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            // The manager password must be exactly 8 entries long before confirm is accepted.
            final int[] supperLen = {8};
            return inputKeyComponentSecure(supperLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        // The password is processed before PIN input is cancelled. On a non-zero
                        // result, secure entry is exited as well, so a failed or cancelled entry
                        // leaves no session open.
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
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (null == keyComponentInputMode || null == listener || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            // Read at call time, so the length from the latest initPinPadSecureKeyEntry is used.
            final int[] supperLen = {mKeyComponentLen};
            return inputKeyComponentSecure(supperLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        // Component A maps to 1, B to 2, and any other mode to 3. Mode 0 is kept
                        // for the final write in writeSecureEntryKey.
                        int inputMode = 1;
                        if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A) {
                            inputMode = 1;
                        } else if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B) {
                            inputMode = 2;
                        } else {
                            inputMode = 3;
                        }
                        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(inputMode);
                        // A null KCV is reported as -1, with a null KCV passed along.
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
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }
        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(0);
        if (kcv != null) {
            // The key byte count is recovered from the digit count, for example 32 / 2 = 16 bytes.
            int mKeyRealIdx = PinPadUtils.getRealIndex(0, mKeyComponentLen / 2, mKeyIndex);
            DBUtils dbUtils = new DBUtils();
            // A record is added only when the final write returned a KCV. A failed write leaves
            // the database unchanged.
            dbUtils.addKey(new KeyBean(mKeyIndex, mKeyRealIdx, 0));
            dbUtils.close();
        }
        return kcv;
    }

    /**
     * 退出PinPad安全键盘模式
     */
    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    @Override
    public byte[] injectTR31WK(int mKeyIdx, byte[] tr31Data) {
        LogUtils.debug("injectTR31WK");
        LogUtils.debug("mKeyIdx:{} tr31Data len:{}", mKeyIdx, tr31Data == null ? 0 : tr31Data.length);
        byte[] data = new byte[16];
        int result = SecureKeyEntryUtil.injectTR31WK(mKeyIdx, tr31Data, data);
        LogUtils.debug("injectTR31WK result:{}", result);
        // Only a positive result returns data, trimmed to that many bytes. Zero or a negative
        // result gives null.
        if (result > 0) {
            return Arrays.copyOf(data, result);
        }
        return null;
    }

    @Override
    public int dukptKeyInjectWithTR31(int ttkIndex, int dukptKeyIndex, byte[] tr31Block) {
        if (null == tr31Block || tr31Block.length <= 0 || ttkIndex < 0 || dukptKeyIndex < 0) {
            return -2;
        }
        // The index must be below both limits, so 19 is the highest accepted.
        if (dukptKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || dukptKeyIndex >= 20) {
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
            // TLV records: a one-byte tag, a two-byte length (high byte first), then the value.
            // Tag 01 holds the TTK index, cut to its low 8 bits.
            data[count++] = 0x01;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte) ttkIndex; // TTKIndex
            data[count++] = 0x02;
            data[count++] = 0;
            data[count++] = 1;
            // Indexes 0-9 go to bank 0 and 10-19 to bank 1. Tag 03 carries the slot within the
            // bank, so index 13 is sent as bank 1, slot 3.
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
            // The 15 header and tag bytes leave 497 bytes for the block. A longer block throws
            // here and ends as -1.
            System.arraycopy(tr31Block, 0, data, count, keyDataLen);
            count += keyDataLen;

            LogUtils.debug("injectIpekWithTR31 Len:{}", count);
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x13, 0x01, count, data, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            // The device is closed whatever the command returned. The result is checked only
            // afterwards, so an open handle is never left behind on a command failure.
            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
            // Any non-zero command result becomes -1. An open failure was already reported as
            // -7010.
            if (result != 0) {
                return -1;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }
}
