package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEManualEntryTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * pinPad implement
 *
 */

class PinPadImpl implements PinPad {

    /**
     * onInputResult reports the final code of an input session, and onSendKey echoes each accepted
     * key to the caller.
     */
    interface OnInputPinListener {
        void onInputResult(int value);

        void onSendKey(byte key);
    }

    private Timer mTimer;

    /**
     * This IV is shared by CBC key injection and AES calculation, and each path pads it to the
     * length it needs.
     */
    private byte[] mIv;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    private P2PEManualEntryTypeEnum manualEntryTypeEnum = P2PEManualEntryTypeEnum.CARD_NUMBER;

    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinPadTypeEnum mPinPadTypeEnum;
    private OnInputPinListener mOnInputPinListener;

    private AutoIncreaseBuffer mBuffer;

    private boolean mIsSupportNewInterface = false;
    private boolean mIsHaveSetPinpadLayout;


    @Override
    public byte[] calHmac(int index, byte[] data){
        // Index 0 up to MKEY_EXTERNAL_MAX_INDEX inclusive is accepted here, while writeAesWkey
        // rejects MKEY_EXTERNAL_MAX_INDEX itself.
        if(data == null || data.length<=0 || index < 0 || index > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX)
        {
            return null;
        }
        try {
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(index);
            // If the database has no record but the device reports a master key at this index, a
            // record mapping the index to itself is added so later calls find it.
            if(keyBean == null){
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check((byte) 0, index);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    dbUtils.close();
                    return null;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", index);
                    keyBean = new KeyBean(index, index, 0);
                    dbUtils.addKey(keyBean);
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
                return null;
            }
            LogUtils.debug("HAMC tmpResult {}",ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("HAMC len {}",outLen[0]);
            // The first three reply bytes are dropped as a header. A reply of three bytes or fewer
            // carries no MAC and yields null.
            if(outLen[0] <= 3)
                return null;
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

            if(mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX){
                result = -7002;
                return result;
            }
            LogUtils.debug("writeWKey keyData {},keyType {}",ByteUtils.byteArray2HexStringWithSpace(pWonxKey),workKeyType);
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean =dbUtils.queryBymKeyIndex(mKeyIdx);
            if(keyBean == null){
                // Without the new interface, only master keys already in the database can be used.
                // Otherwise the device is asked and the record is created on demand.
                if (!mIsSupportNewInterface) {
                    result = -7001; //key none or unsupported
                    dbUtils.close();
                    return result;
                }
                else {
                    Ddi.ddi_innerkey_open();
                    int ddiret = Ddi.ddi_innerkey_ioctl_key_check((byte) 0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (ddiret != 0) {
                        dbUtils.close();
                        result = -7001; //key none or unsupported
                        return result;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        dbUtils.addKey(keyBean);
                    }
                }
            }

            //获取实际密钥索引
            Ddi.ddi_innerkey_open();
            // Each master key index owns four consecutive work key slots: MAC +0, PIN +1, TD +2,
            // anything else +3. For example, mKeyIdx 5 with PINKEY gives slot 21, so different
            // master indexes never share a slot.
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


            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                dbUtils.close();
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


            // The slot set on keyBean above is saved only after the device accepts the key, so a
            // failed write leaves the stored record as it was.
            if (ret == 0) {
                dbUtils.addKey(keyBean);
                dbUtils.close();
                ret = Ddi.ddi_pinpad_closedevice(0, devHandle);
                LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                return 0;
            } else {
                dbUtils.close();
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
            Map<Byte, String> map = PinPadUtils.parseDealCmdTlvData(outData);
            // The result joins the values of reply tags 0x02 and 0x03 with char 28. If a tag is
            // absent, Java string concatenation inserts the text "null".
            return map.get((byte) 0x02) + (char) 28 + map.get((byte) 0x03);
        }
        return null;
    }

    //存储dukpt密钥
    @Override
    public int usInjectCipherKey(int mKeyIdx, DukptKeyTypeEnum dukptKeyType, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyType, byte[] ksn, byte[] key){
        int result = -1;
        int[] devhandle = new int[10];
        byte[] resp = null;
        if (mKeyIdx > 19 || dukptKeyType == null || dukptAESGenerateKeyType == null || ksn == null || key == null ){
            LogUtils.error("Parameters error");
            return -2;
        }

        int groupIdx = 0;
        int keyIdx = 0;
        // Indexes 0–19 map to two groups of ten, e.g. 13 becomes group 1, key 3.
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
        // IPEK is sent as 1 and every other key type as 2.
        data[len++] = (byte)(dukptKeyType==DukptKeyTypeEnum.IPEK ? 0x01 : 0x02);
        data[len++] = 0x14;
        data[len++] = 0x00;
        // The KSN length is written as a single byte. The buffer leaves 42 bytes beyond the key
        // for the fixed fields, which bounds the KSN size.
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

    private byte[] aesByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data,int dataLen, CalcModeEnum calcMode){

        // AES with a work key is handled only on the built-in pinpad; an external one always
        // yields null.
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
            // The data is zero-padded up to a whole number of 16-byte blocks, e.g. dataLen 20
            // becomes 32 bytes. The result has the padded length, not dataLen.
            byte[] fixData = new byte[(dataLen + 15) / 16 * 16];
            System.arraycopy(data, 0, fixData, 0, dataLen);

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean =dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();
            if(keyBean == null)
                return null;
            // The slot comes from the stored record written by writeAesWkey, not from mKeyIdx * 4,
            // so the key must have been registered through this class.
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
            // mIv is shared with writeAesWkey, which only guarantees 8 bytes. Here an IV shorter
            // than 16 bytes is replaced by 16 zero bytes before any AES call.
            if(mIv ==null || mIv.length < 16) {
                mIv = new byte[16];
                Arrays.fill(mIv,(byte)0);
            }
            Ddi.ddi_innerkey_open();
            LogUtils.debug("fixData {}",ByteUtils.byteArray2HexString(fixData));
            if(calcMode == CalcModeEnum.ENCRYPT){
                // The cipher mode is passed as the enum ordinal, so reordering the CipherModeEnum
                // constants changes what the device receives.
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

    private void doOnStartGetInputCardNoPress(int[] pinLen, int timeout) {
        int lenCount = pinLen.length;
        int[] sortPinlens = java.util.Arrays.copyOf(pinLen, lenCount);
        Arrays.sort(sortPinlens);
        // Minimum and maximum come from a sorted copy, so the caller's array keeps its order. An
        // empty array throws here.
        int min = sortPinlens[0];
        int max = sortPinlens[Math.max(0, sortPinlens.length - 1)];
        LogUtils.debug("doOnStartGetInputCardNoPress min {}", min);
        LogUtils.debug("doOnStartGetInputCardNoPress max {}", max);

        int ret = Ddi.ddi_pin_input(min, max, timeout, 0);
        LogUtils.debug("ddi_pin_input return {}", ret);

        try {
            LogUtils.debug("current KeyboardMode:{}", mKeyboardMode);
            // With no keyboard mode set, the device's current layout mode is left unchanged. FIXED
            // sends 1, ACCESSIBILITY sends 2, and every other mode sends 0.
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
        // Each input session starts with an empty buffer.
        mBuffer = new AutoIncreaseBuffer();
    }

    private int inputCardNumber(final int timeout, final OnInputPinListener listener) {
        // -1 already inputting or exception
        // -2 parameter error
        try {
            LogUtils.debug("call inputCardNumber, timeout:{}", timeout);

            // Accepted lengths are 13 to 19 digits for a card number, exactly 4 for an expiry
            // date, and 3 or 4 for a CVV.
            int[] pinLen = new int[] { 13, 14, 15, 16, 17, 18, 19 };
            if (this.manualEntryTypeEnum == P2PEManualEntryTypeEnum.EXPIRE_DATE) {
                pinLen = new int[] { 4 };
            } else if (this.manualEntryTypeEnum == P2PEManualEntryTypeEnum.CVV) {
                pinLen = new int[] { 3, 4 };
            }

            final int[] fpinLen = pinLen;
            // A missing listener is rejected before the busy check, and any session in progress is
            // finished.
            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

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

                    // -3 means nothing was pressed since the last poll, so the poll just repeats.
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
                                listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                            }


                        } else if (keyCode[0] == 0x18) { // cancel
                            doOnFinishGetPinPress();
                            listener.onInputResult(-7004);
                        } else if (keyCode[0] == (byte) 0xfe) { //clear
                            // In BACKSPACE mode one digit is removed and 0x08 is echoed. In any
                            // other mode the whole entry is cleared and 0xfe is echoed.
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
            // Key presses are polled every 100 ms starting at once. Listener callbacks therefore
            // run on the timer thread, not the caller's thread.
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

}
