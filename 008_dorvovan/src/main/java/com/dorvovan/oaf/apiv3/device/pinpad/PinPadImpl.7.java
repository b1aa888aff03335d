package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;

/**
 * PinPad implementation that routes each call either to the native Ddi layer or to
 * mExternalPinPad, depending on mPinPadTypeEnum. Return codes seen here: -2 for rejected
 * arguments, -1 for a caught exception or linkage error, -7004 for a cancelled entry.
 */
class PinPadImpl implements PinPad {


    /**
     * When true, key entry runs through Ddi pin mode and key open/close instead of the PinControl
     * on-screen pad. doOnFinishGetPinPress resets it after each session.
     */
    private boolean mIsHaveSetPinpadLayout = false;

    private Timer mTimer;

    private AutoIncreaseBuffer mBuffer;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private PinKeyboardModeEnum mKeyboardMode;

    private PinKeyboardViewModeEnum mViewMode;

    private OnPinPadInputListener mExOnInputPinListener;
    private OnInputPinListener mOnInputPinListener;

    private PinPadTypeEnum mPinPadTypeEnum;

    private ExternalPinPad mExternalPinPad;

    /**
     * Only created for a virtual pin pad without a layout set. A new instance is made at every
     * session start.
     */
    private PinControl mPinControl = null;

    @Override
    public int inputOfflinePin(final int[] pinLen, int timeout, final OnPinPadInputListener listener) {
        try {
            // Bad arguments still run the finish step, so a timer or pad left over from an earlier
            // entry is torn down before -2 is returned.
            if (listener == null
                    || pinLen == null || pinLen.length == 0
                    || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // The first and last entries of pinLen are passed as the length bounds as given.
                // The internal path sorts a copy instead.
                return mExternalPinPad.inputOfflinePin(pinLen[0], pinLen[pinLen.length - 1], timeout, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                        // The device data is only logged. The caller always receives an 8-byte
                        // zero array, the same as on the internal path.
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

    @Override
    public int inputPinExternal(int mKeyIdx, int minLen, int maxLen, String pan, int timeout, OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        // PIN length bounds are limited to 4..12 digits.
        if (minLen < 4 || maxLen > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (pan == null || pan.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        // DUKPT is rejected here; only the current fixed-key algorithm mode is forwarded to the
        // external pad.
        if (mAlgMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        mExOnInputPinListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] data) {
                // The external pad's -6 is reported as -7004, the same code cancelInput uses.
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, data);
                // Clearing the wrapper makes isInputting report false once a result has been
                // delivered.
                mExOnInputPinListener = null;
            }

            @Override
            public void onSendKey(byte key) {

            }
        };
        // Takes the 12 PAN digits before the final digit and packs them into bytes 2..7 of the
        // block, leaving bytes 0..1 zero. Example: "4111111111111111" gives substring
        // "111111111111", so the block is 00 00 11 11 11 11 11 11. The 13-character minimum
        // checked above guarantees this substring exists.
        System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 13, pan.length() - 1)), 0, panBlock, 2, 6);

        int ret = mExternalPinPad.inputPinExt(mKeyIdx, mAlgMode, minLen, maxLen, panBlock, timeout, mExOnInputPinListener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;
    }

    /**
     * Reads the "mode" value from /assets/pinpad.properties on the classpath. A missing file, an
     * empty value or a read failure all give 0, which lets the caller fall back to mViewMode.
     */
    private int getPinPadInterfaceMode() {
        try {
            InputStream is = this.getClass().getResourceAsStream("/assets/pinpad.properties");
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
     * Ends a PIN session. The timer is cancelled first so it cannot fire during teardown. After
     * that the virtual on-screen pad is closed, or the Ddi pin/key mode is left, depending on the
     * layout flag.
     */
    private void doOnFinishGetPinPress() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (Model.isVirtualPinPad()) {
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
     * Starts a PIN session. Sorting a copy leaves the caller's array untouched and yields the
     * bounds. Example: {12, 4, 6} gives min 4 and max 12. A one-element array gives the same value
     * for both. An empty array is rejected by inputOfflinePin before this point.
     */
    private void doOnStartGetPinPress(int[] pinLen, int timeout) {
        int[] supportPinLen = Arrays.copyOf(pinLen, pinLen.length);
        Arrays.sort(supportPinLen);
        int min = supportPinLen[0];
        int max = supportPinLen[Math.max(0, supportPinLen.length - 1)];

        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);

        int ret = Ddi.ddi_pin_input(min, max, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            // A null keyboard mode leaves the native random setting as it was. FIXED maps to 1,
            // ACCESSIBILITY to 2 and anything else to 0.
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
        // A fresh buffer for each session, so digits from an earlier entry are not carried over.
        mBuffer = new AutoIncreaseBuffer();

        if (Model.isVirtualPinPad()) {
            if (!mIsHaveSetPinpadLayout) {
                mPinControl = new PinControl();
                mPinControl.open_pincontrol();
                mPinControl.set_asterisk_count(min, max);

                int viewMode = getPinPadInterfaceMode();
                // A non-zero mode in the properties file takes precedence. Otherwise the enum
                // ordinal is sent, so reordering PinKeyboardViewModeEnum changes the value passed
                // to set_pinmode.
                if (viewMode == 0 && mViewMode != null) {
                    viewMode = mViewMode.ordinal();
                }
                mPinControl.set_pinmode(viewMode);
                mPinControl.show_new_pad();
            }

        }
    }

    @Override
    public boolean isInputting() {
        try {
            // Because && binds tighter than ||, this reads (internal listener and timer) or
            // external listener.
            return mOnInputPinListener != null && mTimer != null || mExOnInputPinListener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean cancelInput() {

        try {
            // The session is torn down before the listener hears -7004. The listener is then
            // cleared so it is notified only once.
            doOnFinishGetPinPress();
            if (mOnInputPinListener != null) {
                mOnInputPinListener.onInputResult(-7004);
                mOnInputPinListener = null;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                // The device is cancelled before the callback. The wrapper set in inputPinExternal
                // clears mExOnInputPinListener itself.
                mExternalPinPad.extPinPadCancel();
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

    @Override
    public int getRandomNum(byte[] random) {
        if (random == null || random.length == 0) {
            return -2;
        }
        try {
            // Fills the whole array. Any non-zero native result is reported as -1.
            int ret = Ddi.ddi_security_rand(random.length, random);
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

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
                    // DES encrypts the 8 bytes that end one byte before the last of the first len
                    // bytes. Example: len 20 gives idx 11, so bytes 11..18 are encrypted and byte
                    // 19 is kept.
                    if (data.length < 9 || len < 9 || data.length < len) {
                        return null;
                    }
                    srcData = Arrays.copyOfRange(data, 0, len);
                    idx = srcData.length - 9;
                    operatData = Arrays.copyOfRange(srcData, idx, idx + 8);
                    break;
                case SM4:
                    srcData = Arrays.copyOfRange(data, 0, len);
                    // When data holds fewer than 17 bytes, everything except the last byte is
                    // padded with 0xFF to 16 bytes. The result is 17 bytes: 16 of ciphertext
                    // followed by the original last byte. Example: len 10 gives 9 data bytes plus
                    // 7 bytes of FF.
                    if (data.length < 17) {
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
            if (sm4ff) {
                byte[] mData = new byte[17];
                System.arraycopy(dstData, 0, mData, 0, dstData.length);
                mData[16] = srcData[srcData.length - 1];
                return mData;
            }
            // Ciphertext replaces the plaintext in place. Bytes outside the encrypted window are
            // returned unchanged.
            System.arraycopy(dstData, 0, srcData, idx, dstData.length);
            return srcData;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * XORs all zero-padded 8-byte blocks together. The 8-byte result becomes 16 ASCII hex bytes.
     * The first half is encrypted, XORed with the second half and encrypted again. The output is
     * the first 8 ASCII hex characters of that result. Example: 13 input bytes are padded to 16,
     * which is 2 blocks.
     */
    private byte[] ecb(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null)
            return null;
        byte[] tmp;
        //pad zero to 8*n
        byte[] srcData = new byte[(data.length + 7) / 8 * 8];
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
     * The same scheme as ecb with 16-byte blocks. The hex text is 32 bytes, split 16/16, and the
     * output is still 8 ASCII characters.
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
     * On the internal pad the native MAC is tried first. Only a non-zero return falls back to the
     * software CBC chain: each block is XORed with the previous ciphertext and then encrypted. The
     * external pad receives zero-padded data.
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
     * SM4 CBC chain over zero-padded 16-byte blocks. Only the first 8 bytes of the final block are
     * returned.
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
     * XORs all blocks together and encrypts the result once. Unlike ecb, no ASCII conversion is
     * done, and the raw 8 bytes are returned.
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
     * The same as mac9606 with 16-byte SM4 blocks, truncated to 8 bytes.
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
     * The internal pad tries the native MAC first. The fallback chains every block with KEY_FIRST,
     * then applies a KEY_LAST decrypt and a KEY_FIRST encrypt to the final block only. A failed
     * decrypt returns null.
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

    /**
     * Internal result callback. It carries only a code, and inputOfflinePin adds the data array
     * itself.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte key);
    }
}
