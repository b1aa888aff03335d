package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one PIN entry at a time on a 200 ms polling timer, using either the virtual pin pad
 * (PinControl) or the Ddi keypad, and reports keys and results through OnInputPinListener.
 */
class PinPadImpl implements PinPad {

    private Timer mTimer;
    private OnHoverListener onHoverListener = null;
    /**
     * Set once a touch layout has been sent to Ddi. From then on, inputPin polls Ddi even on a
     * virtual-pin-pad model.
     */
    private boolean mIsHaveSetPinpadLayout;

    /**
     * Picks the Ddi pin mode in setManualInputCardNoLayout: 8 for card number, 10 for expiry date,
     * 9 for CVV.
     */
    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

    @Override
    public byte[] setBlindPinPadLayout(PinpadLayoutEntity layoutEntity) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (layoutEntity == null) {
                return null;
            }

            // Holds 12 keys of 4 ints each (left, top, right, bottom), so 12 * 4 = 48. The key
            // order 1-9, clear, 10, confirm is the order Ddi receives.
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
                // With no keyboard mode set, no random mode is sent at all.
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

            // Setting this makes later inputPin calls take the Ddi polling path.
            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setBlindPinPadOnHoverListener(OnHoverListener hoverListener) {
        this.onHoverListener = hoverListener;
    }

    @Override
    public byte[] setManualInputCardNoLayout(PinpadLayoutEntity layoutEntity) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }

            if (layoutEntity == null) {
                return null;
            }

            // Holds 15 slots of 4 ints each, so 15 * 4 = 60. Slots with no key are filled with -1
            // rectangles to keep every later key at its fixed index.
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
     * Returns 0 once polling has started, -1 if an entry is already running or setup threw, and -2
     * for a longest length over 12 or a null listener. The final outcome arrives later through
     * onInputResult.
     */
    private int inputPin(final int[] pinLen, int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorts the caller's array in place so the last element is the longest allowed length.
            // An empty or null pinLen throws here or on the next line, which ends in the catch:
            // the listener gets -7999 and the method returns -1.
            Arrays.sort(pinLen);
            int max = pinLen[Math.max(0, pinLen.length - 1)];

            if((max > 12) || (listener == null)) {
                doOnFinishGetPinPress();
                return -2;
            }

            // A second call while busy returns -1 and leaves the running entry and its listener
            // untouched.
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;
            doOnStartGetPinPress(pinLen, timeout);

            // A new Timer is created for each entry, and the polling task runs on its thread, not
            // the caller's.
            mTimer = new Timer();
            TimerTask timerTask;

            // The virtual-pad path is taken only if no layout was sent to Ddi first.
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                // Poll the virtual pin pad's event queue
                timerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1 * 1024];
                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);

                        if (rc>0) {
                            // Event 4 is a digit and event 5 is a clear. Digits are stored only as
                            // 0x2a, so mBuffer counts key presses but never holds the PIN digits.
                            if (evt_id[0]==4 || evt_id[0]==5) {
                                beep();
                                if (evt_id[0]==4) {
                                    mBuffer.write((byte)0x2a);
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        // The display shows the current count of asterisks, so it
                                        // must be refreshed after every write, backspace or reset.
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }

                                    final byte keyCode = (byte)0x2a;
                                    listener.onSendKey((byte)keyCode);
                                } else {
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
                                // Event ids map to results: 1 gives cancel (-7004), 6 gives -7009,
                                // 2 or 3 gives confirm, and any other id gives -7999.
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
                                beep();
                                if (pinLen==null) {
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    final int result = mBuffer.toByteArray().length > 0 ? 0 : -7003;
                                    listener.onInputResult(result);
                                } else {
                                    // Confirm is accepted only when the entered length matches one
                                    // of the allowed lengths. Otherwise it is ignored, after the
                                    // beep, and entry goes on.
                                    for (int len : pinLen) {
                                        if (len == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();

                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            // Result 0 needs at least one key. It is -7003 when an
                                            // allowed length of 0 matched an empty buffer.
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
                    // Ddi fills keyCode in place.
                    byte[] keyCode = new byte[2];
                    @Override
                    public void run() {
                        // Zeroed on each poll so a hover report never carries a key code left over
                        // from an earlier poll.
                        Arrays.fill(keyCode, (byte) 0x00);
                        ret = Ddi.ddi_pin_input_press(keyCode);

                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        // Return -3 means no key event yet, so this poll ends without any
                        // callback.
                        if(ret == -3)
                            return;

                        if (ret == 0) {
                            beep();
                            //输入确认键
                            if (keyCode[0] == 0x0d) {
                                // A confirm that matches no allowed length is ignored, as on the
                                // virtual pad.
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
                                // BACKSPACE removes one key and reports 0x08. Any other clear mode
                                // empties the buffer and reports 0xfe.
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
                                final byte onSendKey = keyCode[0];
                                listener.onSendKey(onSendKey);
                            }

                        } else if (ret==-100) {
                            LogUtils.debug("Current OnHoverListener:{} keyCode:{}", onHoverListener, keyCode[0]);
                            if (onHoverListener!=null)
                                onHoverListener.onHoverKey(keyCode[0]);

                        } else if (ret==-2 || ret==1) {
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

            // First poll runs at once, then every 200 ms until the entry ends.
            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if(listener!=null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * onInputResult receives 0 for an accepted PIN, -7003 for empty, -7004 for cancel, -7009 for
     * the -7009 events, and -7999 for any other failure.
     */
    interface OnInputPinListener {
        /**
         * 按键回调
         */
        void onSendKey(byte onSendNumber);

        /**
         * PIN输入结果通知
         */
        void onInputResult(int inputResult);
    }

    enum LocalEvent {
        NORMAL, CONFIRM, CANCEL, CLEAR, TIMEOUT, ERROR
    }
    private PinControl mPinControl =null;
    private AutoIncreaseBuffer mBuffer;
    private OnInputPinListener mOnInputPinListener;

    private SoundManager mSoundManager;
    private PinPadTypeEnum mPinPadTypeEnum;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardClearModeEnum mClearMode;

    /**
     * The timer thread calls this method. The lock keeps two concurrent first calls from creating
     * two SoundManagers.
     */
    private void beep() {
        final int BEEP_PERIOD = 40;
        synchronized (this) {
            // A SoundManager is created only on models where Model.isWithoutBeeper() is true.
            // Otherwise it stays null and key presses make no sound here.
            if (mSoundManager == null && Model.isWithoutBeeper()) {
                mSoundManager = new SoundManager();
            }
        }
        if (mSoundManager != null) {
            mSoundManager.beep(BEEP_PERIOD);
        }
    }
}
