package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keys are tracked in a database that maps a logical master key index to real hardware indices for
 * the master key and each work key. The Ddi key area argument is 0 for master keys and 1 for work
 * keys throughout. Most internal operations do nothing unless mIsSupportNewInterface is set.
 */
class PinPadImpl implements PinPad {
    private boolean mIsSupportNewInterface = false;

    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;

    private Timer mTimer;
    private boolean mIsHaveSetPinpadLayout;

    private PinKeyboardModeEnum mKeyboardMode;

    private AutoIncreaseBuffer mBuffer;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;

    /**
     * Encrypts dataLen bytes with SM4 under a master key, in the ECB or CBC mode set in
     * mCipherMode. Returns null when the new interface is off, data is empty, dataLen exceeds
     * data.length, the key is found neither in the database nor in hardware, or any chunk fails.
     */
    private byte[] sm4ByMKey(int mKeyIdx, byte[] data, int dataLen) {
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
            DBUtils dBUtils = new DBUtils();
            KeyBean keyBean = dBUtils.queryBymKeyIndex(mKeyIdx);

            if (keyBean == null) {

                if (!mIsSupportNewInterface) {
                    dBUtils.close();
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
                // Backfills the database with an identity mapping, real index equal to logical
                // index, so later lookups find the key without a hardware check.
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                dBUtils.addKey(keyBean);
                dBUtils.close();
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());
            int[] len = new int[1];
            byte[] desResult = new byte[fixData.length];
            int result = -1;
            Ddi.ddi_innerkey_open();
            // 按512字节分块加密
            switch (mCipherMode) {
                case ECB:
                    // Chunk count rounds up. For 1040 padded bytes this gives (1040 + 511) / 512 =
                    // 3 chunks of 512, 512 and 16 bytes. The last chunk takes the remaining
                    // length.
                    for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                        int byteLen = i * 512 + 512 > fixData.length ? fixData.length - i * 512 : 512;
                        byte[] tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);
                        byte[] tmpResult = new byte[byteLen];
                        result = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0x00, null, tmp, byteLen, tmpResult, len);
                        // This break leaves only the for loop. The nonzero result then makes the
                        // method return null after the key area is closed.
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
     * The database row is removed first. With the new interface, the result comes only from the
     * hardware delete. Otherwise it is true when at least one row was deleted.
     */
    @Override
    public boolean deleteMKey(int mKeyIdx) {
        try {
            if (mKeyIdx < 0) {
                return false;
            }
            DBUtils dbUtils = new DBUtils();
            int result = dbUtils.deleteBymKeyIndex(mKeyIdx);
            dbUtils.close();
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
        try {
            if (mKeyIdx < 0) {
                return false;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if (!mIsSupportNewInterface) {
                return false;
            }
            Ddi.ddi_innerkey_open();
            boolean ret = false;
            // A key type matching none of these branches leaves ret false, so nothing is deleted.
            if (WorkKeyTypeEnum.MACKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.TDKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex()) == 0;
            } else if (WorkKeyTypeEnum.PINKEY == wKeyType) {
                ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex()) == 0;
            }
            dbUtils.close();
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
        try {
            if (mKeyIdx < 0) {
                return false;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // 外接密码键盘时，通过验证是否有主密钥，来判断是否存在该密钥
                byte[] pData =
                        mExternalPinPad.calcByMasterKey(mKeyIdx, new byte[16], 16, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT);
                return pData != null;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean mainKeyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if (mainKeyBean != null) {
                return true;
            }
            if (!mIsSupportNewInterface) {
                dbUtils.close();
                return false;
            }
            Ddi.ddi_innerkey_open();
            int result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
            Ddi.ddi_innerkey_close();
            if (result != 0) {
                return false;
            }
            // Same identity backfill as in sm4ByMKey. After a hardware hit, this call has the side
            // effect of adding a database record.
            mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);

            dbUtils.addKey(mainKeyBean);
            dbUtils.close();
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
        try {
            if (mKeyIdx < 0 | wKeyType == null) {
                return false;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // 外接密码键盘时，通过验证是否有主密钥及工作密钥，来判断是否存在该密钥
                byte[] pData = mExternalPinPad.desByWorkKey(mKeyIdx,
                        wKeyType, new byte[16], 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT);
                return pData != null;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean mainKeyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();
            // The work key is checked only when the master key already has a database record.
            // Unlike the master key check, nothing is backfilled here.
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
        try {
            DBUtils dbUtils = new DBUtils();
            if (mIsSupportNewInterface) {
                List<KeyBean> keyBeanList = dbUtils.queryAllMkey();
                if(keyBeanList != null){
                    Ddi.ddi_innerkey_open();
                    for (KeyBean keyBean : keyBeanList) {
                        LogUtils.debug("del mkey idx {},{}", keyBean.getmKeyIndex(), keyBean.getmKeyRealIndex());
                        // The logical index and the real index can differ, so both are deleted.
                        // Hardware return codes are ignored, so the method reports true even if a
                        // hardware delete fails.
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
            // The database is cleared even when the new interface is off, in which case hardware
            // keys are left untouched.
            dbUtils.deleteKey();
            dbUtils.close();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        // Clearing pending key events keeps earlier key presses from being read into the new
        // input.
        Ddi.ddi_key_clear();
        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * This runs from inside the timer task. Cancelling the Timer there lets the current run finish
     * and stops further runs.
     */
    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Returns -2 for invalid arguments, -1 when input is already running, on a virtual pin pad, or
     * on exception, -5 for an external pad, and 0 once polling has started. Results are delivered
     * through the listener.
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
            if (Model.isVirtualPinPad()) {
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
                    // A return of 0 means no key was pressed, so polling continues on the next
                    // 200ms tick.
                    ret = Ddi.ddi_key_read(key);
                    if (ret == 0) {
                        return;
                    }
                    // 有按键按下
                    if (ret == 1) {
                        keyCode = PinPadUtils.keyCodeConvert(key[0]);
                        // 确认键
                        if (keyCode == 13) {
                            listener.onInputResult(0, mBuffer.toByteArray());
                            doOnFinishGetKey();
                            return;
                        }
                        // 取消键
                        if (keyCode == 24) {
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                            return;
                        }

                        // 清除键
                        if (keyCode == -2) {
                            // Clear empties the whole buffer, not just the last character. The
                            // clear code is still forwarded to onSendKey.
                            mBuffer.reset();
                        } else {
                            mBuffer.write(keyCode);
                        }
                        if (mode == InputModeEnum.PASSWORD) {
                            // Only the echoed key is masked. The buffer keeps the real digit,
                            // which is returned on confirm.
                            if (keyCode >= '0' && keyCode <= '9') {
                                keyCode = '*';
                            }
                        }
                        listener.onSendKey(keyCode);
                        return;
                    }
                    if (ret == -2) {
                        listener.onInputResult(-7009, null);
                        doOnFinishGetKey();
                        return;
                    }
                    if (ret == -5) {
                        // Error -5 from the key read is reported with the same -7004 code as the
                        // cancel key.
                        listener.onInputResult(-7004, null);
                        doOnFinishGetKey();
                        return;
                    }
                    // Any other read result ends the session with -7999.
                    listener.onInputResult(-7999, null);
                    doOnFinishGetKey();
                }
            };
            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayout) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (pinpadLayout == null) {
                return null;
            }
            // Holds 15 key rectangles of 4 ints each (left, top, right, bottom), giving 60 ints.
            // The slot order is positional and must stay as written. Slots filled with -1 have no
            // key. Every key getter must return non-null, or the resulting exception is not caught
            // here.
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

            int result = Ddi.ddi_enter_pinMode(2, layout);
            if (result != 0) {
                return null;
            }
            LogUtils.debug("setPinpadLayout===C");

            // A missing native method for random mode is only logged, so layout setup still
            // succeeds without it. The mode is left unchanged when mKeyboardMode is null.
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

            // On success, returns the 10 random bytes from the driver and marks the layout as set.
            byte[] random = new byte[10];
            result = Ddi.ddi_pin_getPinRandom(random);
            if (result != 0) {
                return null;
            }
            LogUtils.debug("setPinpadLayout===E");
            mIsHaveSetPinpadLayout = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }
}
