package com.dorvovan.oaf.apiv3.device.pinpad;

import android.text.TextUtils;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;

/**
 * Collects a PIN through inputPin and then turns it into a PIN block using the key mode held in
 * mAlgMode.
 */
class PinPadImpl implements PinPad {
    /**
     * Links keypad entry to the PIN block step. onInputResult reports the end of entry, and
     * onSendKey relays each key press.
     */
    interface OnInputPinListener {
        /**
         * @param retCode 0 输入完成 其他 失败
         */
        void onInputResult(int retCode);

        /**
         * @param keyCode 键码
         */
        void onSendKey(byte keyCode);
    }

    /**
     * When false, only DES can produce a PIN block. SM4 and DUKPT report -1, which ends as -7999.
     */
    private boolean mIsSupportNewInterface = false;
    //算法模式DES, SM4, AES, DUKPT
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * When null, AES DUKPT fails with -1. The DES DUKPT branches replace null with 2TDEA before
     * use.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * Passed as the IV to the inner-key PIN block call.
     */
    private byte[] mIv;



    @Override
    public int inputOnlinePin(final int[] pinLen, int timeout, final byte[] panBlock,
                              final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode,
                              final OnPinPadInputListener listener) {
        try {
            // 13 bytes is the minimum the 12-digit extraction in the callback needs.
            if (null == panBlock || panBlock.length < 13) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            // The PIN block is computed inside this callback, after the keypad reports a result.
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        // 8 bytes fits a DES block. The SM4 and AES DUKPT branches replace it with
                        // 16 bytes.
                        byte[] pinblockdata = new byte[8];
                        //查找密钥索引
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        // The database is closed right after the lookup, before any device call.
                        dbUtils.close();
                        // DUKPT keys are not taken from the database, so a missing record is an
                        // error only for the other modes. For DUKPT tpkIdx then stays 0.
                        if (null == keyBean && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            byte[] pan = new byte[8];
                            if (panBlock != null) {
                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                // Keeps the 12 digits before the last one, which is dropped as the
                                // check digit. For "0000111122223333" (length 16) this is
                                // substring(3, 15) = "011112222333", packed as 6 bytes into
                                // pan[2..7] with pan[0..1] left zero. The check at the top
                                // guarantees at least 13 characters here.
                                cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo), 0, pan, 2, 6);
                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            }
                            //计算pinblock
                            if (!mIsSupportNewInterface) {
                                // AES falls to default and keeps ret at -1.
                                switch (mAlgMode) {
                                    case DES:
                                        // The old interface handles DES only, using the 8-byte PAN
                                        // field with the TPK slot.
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;
                                    case SM4:
                                    case DUKPT:
                                        //旧版本 不支持此方式计算pinblock
                                        ret = -1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int[] len = new int[1];
                                // Inner-key access stays open for the whole switch and is closed
                                // after it for every mode.
                                Ddi.ddi_innerkey_open();
                                // This switch has no AES case, so AES leaves ret at -1 and is
                                // reported as -7999.
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkIdx, (byte) 0, mIv, 8, pan, len, pinblockdata);
                                        break;
                                    case SM4:
                                        byte[] tmp = new byte[16];
                                        pinblockdata = new byte[16];
                                        // SM4 works on 16-byte blocks. The 8-byte PAN field goes
                                        // into the last 8 bytes of tmp, and the first 8 stay zero.
                                        System.arraycopy(pan, 0, tmp, 8, 8);
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, tpkIdx, (byte) 0, mIv, 16, tmp, len, pinblockdata);
                                        break;
                                    case DUKPT:
                                        int groupIdx, keyIdx;
                                        // Indices 0 to 9 map to group 0 unchanged. Index 10 and
                                        // above map to group 1 with 10 subtracted, so 12 becomes
                                        // group 1, key 2.
                                        if (mKeyIdx < 10) {
                                            //KEY 组0
                                            groupIdx = 0;
                                            keyIdx = mKeyIdx;
                                        } else {
                                            //KEY 组1
                                            groupIdx = 1;
                                            keyIdx = mKeyIdx - 10;
                                        }

                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                                            if(dukptAESGenerateKeyTypeEnum != null){
                                                pinblockdata = new byte[16];
                                                ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES, pan, pinblockdata);
                                            }else{
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        }else{
                                            // DES DUKPT takes the same 12 PAN digits as a bare
                                            // 6-byte array, without the two leading zero bytes of
                                            // the 8-byte field.
                                            pan = new byte[6];
                                            if (panBlock != null) {
                                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                                cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo), 0, pan, 0, 6);
                                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                                            }
                                            // DUKPT access is opened and closed around this single
                                            // call, inside the inner-key session.
                                            Ddi.ddi_dukpt_open();
                                            ret = Ddi.ddi_dukpt_get_pin((byte) (groupIdx), keyIdx, 0, pan, pinblockdata);//解出来的参数pinblockdata
                                            Ddi.ddi_dukpt_close();
                                        }
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblockdata));
                        }
                        // Input is cancelled after the PIN block step and before the listener is
                        // told. This happens on the success path and on the -7001 path.
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        // Only 0 and -7001 are passed through, and every other failure becomes
                        // -7999. Failed results always carry 8 zero bytes, even where the block
                        // would have been 16.
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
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
        }

        // Reached only when the try block threw. Otherwise the result of inputPin is returned.
        return -1;
    }

    @Override
    public int inputOnlinePin(int[] pinLen, int timeout, final String cardNumber,
                              final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode,
                              final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            // Formats 0, 3 and 4 combine the PIN with the card number, so a card number is
            // required for them.
            if((pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 ||
                pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 ||
                pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4 ) && TextUtils.isEmpty(cardNumber)){
                LogUtils.error("CardNumber need non-null");
                return -2;
            }
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        //查找密钥索引
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        if (null == keyBean && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            byte[] pan = new byte[8];
                            // The PAN field is taken from cardNumber's bytes, with the same
                            // 12-digit extraction as the byte-array overload.
                            byte[] panBlock = cardNumber.getBytes();
                            LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                            String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                            cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                            System.arraycopy(ByteUtils.hexString2ByteArray(cardNo), 0, pan, 2, 6);
                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            //计算pinblock
                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;
                                    case SM4:
                                    case DUKPT:
                                        //旧版本 不支持此方式计算pinblock
                                        ret = -1;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                int[] len = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (mAlgMode) {
                                    case DES:
                                    case SM4:
                                    case AES :
                                        if(mAlgMode == AlgorithmModeEnum.SM4 || mAlgMode == AlgorithmModeEnum.AES){
                                            pinblockdata = new byte[16];
                                        }
                                        // Format 4 always gets a 16-byte buffer, whatever the key
                                        // algorithm.
                                        if(pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4){
                                            pinblockdata = new byte[16];
                                        }
                                        // Always group 0. tpkIdx selects the key within that
                                        // group.
                                        ret = calculatePinBlock(mAlgMode, pinAlgMode, 0,tpkIdx,cardNumber,pinblockdata);
                                        break;
                                    case DUKPT:
                                        int groupIdx, keyIdx;
                                        if (mKeyIdx < 10) {
                                            //KEY 组0
                                            groupIdx = 0;
                                            keyIdx = mKeyIdx;
                                        } else {
                                            //KEY 组1
                                            groupIdx = 1;
                                            keyIdx = mKeyIdx - 10;
                                        }

                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                                            if(dukptAESGenerateKeyTypeEnum != null){
                                                pinblockdata = new byte[16];
                                                // AES DUKPT receives the whole ASCII card number,
                                                // while DES DUKPT below receives the 8-byte PAN
                                                // field.
                                                ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx,
                                                        pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES,
                                                        panBlock, pinblockdata);
                                            }else{
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        }else{
                                            // The default is stored in the field, so it stays in
                                            // effect for every later call. That includes AES DUKPT
                                            // calls, which then no longer reach their null branch.
                                            if(dukptAESGenerateKeyTypeEnum == null){
                                                dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                            }
                                            ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx,
                                                    pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES,
                                                    pan, pinblockdata);
                                        }
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblockdata));
                        }
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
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
        }
        return -1;
    }

    /**
     * 利用pin密钥计算P2PE的pinblock
     */
    private int calculatePinBlock(AlgorithmModeEnum algorithmModeEnum,
                                  PinAlgorithmModeEnum pinModeEnum,
                                  int groupId,
                                  int keyIndex,
                                  String cardNumber,
                                  byte[] pinBlock){

        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}",
                algorithmModeEnum, pinModeEnum, keyIndex);

        LogUtils.debug("calculatePinBlock cardNumber:{}",
                cardNumber);

        int mode = 0;
        int ret = 0;
        int[] devhandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) {
            // A device open failure is reported as -7010, before any PIN block work.
            return -7010;
        }
        // 算法模式选择
        int algorithmMode = 0;
        switch (algorithmModeEnum)
        {
            case DES:
                algorithmMode = 0;
                break;
            case SM4:
                algorithmMode = 3;
                break;
            case AES:
                algorithmMode = 4;
                break;
            default:
                // Only DES, SM4 and AES have a code in the mode word. Any other algorithm,
                // including DUKPT, returns -2.
                return -2;
        }

        // pin块格式选择
        int pinFormat = 0;
        if(pinModeEnum != null){
            switch (pinModeEnum){
                case ISO9564FMT1:
                    pinFormat = 256;
                    break;
                case ISO9564FMT2:
                    pinFormat = 512;
                    break;
                case ISO9564FMT3:
                    pinFormat = 768;
                    break;
                case ISO9564FMT4:
                    pinFormat = 1024;
                    break;
                default:
                    // Format 0 and any unlisted format use 0.
                    pinFormat = 0;
            }
        }
        //必须加上P2PE模式 0x8000 0000 +保留 +算法 +格式 + 填充方式 + 长度;
        mode = 0x80000000 | algorithmMode | pinFormat | 0;

        byte[] cardNo = cardNumber.getBytes();
        int[] pinBlockLen = new int[1];
        // Carries the buffer's size, so pinBlock must already be sized to 8 or 16 bytes.
        pinBlockLen[0] = pinBlock.length;
        ret = GeneralDdi.ddi_pinpad_getpinblock(devhandle[0], mode, groupId, keyIndex, cardNo.length, cardNo, pinBlockLen, pinBlock);
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        // Close takes mode 0, independent of the mode word used for the block.
        mode = 0;
        Ddi.ddi_pinpad_closedevice(mode, devhandle);
        return ret;
    }

    /**
     * Builds the same mode word as calculatePinBlock, but sends no card number to the device.
     */
    private int calculatePinBlockP2PE(AlgorithmModeEnum algorithmModeEnum,
                                  PinAlgorithmModeEnum pinModeEnum,
                                  int groupId,
                                  int keyIndex,
                                  byte[] pinBlock){

        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}",
                algorithmModeEnum, pinModeEnum, keyIndex);

        int mode = 0;
        int ret = 0;
        int[] devhandle = new int[10];
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);

        if (ret != 0) {
            return -7010;
        }
        // 算法模式选择
        int algorithmMode = 0;
        switch (algorithmModeEnum)
        {
            case DES:
                algorithmMode = 0;
                break;
            case SM4:
                algorithmMode = 3;
                break;
            case AES:
                algorithmMode = 4;
                break;
            default:
                return -2;
        }

        // pin块格式选择
        int pinFormat = 0;
        if(pinModeEnum != null){
            switch (pinModeEnum){
                case ISO9564FMT1:
                    pinFormat = 256;
                    break;
                case ISO9564FMT2:
                    pinFormat = 512;
                    break;
                case ISO9564FMT3:
                    pinFormat = 768;
                    break;
                case ISO9564FMT4:
                    pinFormat = 1024;
                    break;
                default:
                    pinFormat = 0;
            }
        }
        //必须加上P2PE模式 0x8000 0000 +保留 +算法 +格式 + 填充方式 + 长度;
        mode = 0x80000000 | algorithmMode | pinFormat | 0;

        int[] pinBlockLen = new int[1];
        pinBlockLen[0] = pinBlock.length;
        try {
            // No card number is sent: length 0 and null data. ret holds the result of the last
            // call that completed.
            ret = GeneralDdi.ddi_pinpad_getpinblock(devhandle[0], mode, groupId, keyIndex, 0,
                    null, pinBlockLen, pinBlock);
            ret = Ddi.ddi_pinpad_getpinblock(devhandle[0], mode, groupId, keyIndex, 0,
                    null, pinBlockLen, pinBlock);
        } catch (Exception  | NoSuchMethodError  e) {
            e.printStackTrace();
        }
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", ret);
        mode = 0;
        // Close runs even if a block call threw, since those exceptions are caught above.
        Ddi.ddi_pinpad_closedevice(mode, devhandle);
        return ret;
    }

    /**
     * Like inputOnlinePin, but takes no card data and always uses the inner-key path, whatever
     * mIsSupportNewInterface holds.
     */
    @Override
    public int inputOnlinePinP2PE(int[] pinLen, int timeout, final int mKeyIdx, 
                                  final PinAlgorithmModeEnum pinAlgMode,
                                  final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0 || timeout < 0 || mKeyIdx < 0 || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }
            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinblockdata = new byte[8];
                        //查找密钥索引
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        if (null == keyBean && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }
                            int[] len = new int[1];
                            Ddi.ddi_innerkey_open();
                            switch (mAlgMode) {
                                case DES:
                                case SM4:
                                case AES :
                                    // SM4, AES and format 4 use a 16-byte buffer; DES with other
                                    // formats keeps 8.
                                    if(mAlgMode == AlgorithmModeEnum.SM4 || mAlgMode == AlgorithmModeEnum.AES){
                                        pinblockdata = new byte[16];
                                    }
                                    if(pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4){
                                        pinblockdata = new byte[16];
                                    }
                                    ret = calculatePinBlockP2PE(mAlgMode, pinAlgMode, 0,tpkIdx,pinblockdata);
                                    break;
                                case DUKPT:
                                    int groupIdx, keyIdx;
                                    if (mKeyIdx < 10) {
                                        //KEY 组0
                                        groupIdx = 0;
                                        keyIdx = mKeyIdx;
                                    } else {
                                        //KEY 组1
                                        groupIdx = 1;
                                        keyIdx = mKeyIdx - 10;
                                    }
                                    if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
                                        if(dukptAESGenerateKeyTypeEnum != null){
                                            pinblockdata = new byte[16];
                                            // The P2PE DUKPT calls receive no PAN data, only key
                                            // location, format and key type.
                                            ret = DukptUtils.dukptCalculatePinP2PE(groupIdx, keyIdx,
                                                    pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.AES,
                                                    pinblockdata);
                                        }else{
                                            LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            ret = -1;
                                        }
                                    }else{
                                        if(dukptAESGenerateKeyTypeEnum == null){
                                            dukptAESGenerateKeyTypeEnum = DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA;
                                        }
                                        ret = DukptUtils.dukptCalculatePinP2PE(groupIdx, keyIdx,
                                                pinAlgMode, dukptAESGenerateKeyTypeEnum, DukptAlgorithmModeEnum.DES,
                                                pinblockdata);
                                    }
                                    break;
                            }
                            Ddi.ddi_innerkey_close();

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinblockdata));
                        }
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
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
        }

        return -1;
    }
}
