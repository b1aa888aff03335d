/*
 * Implements the PinPad API by turning each call into a command code plus a packed byte payload,
 * posted as a RequestData event on the default EventBus, and by turning the result events that
 * come back on that bus into listener callbacks. Each request method first stores its listener in
 * a field and then builds and posts the payload. The matching onEventMainThread handler later
 * reads that field, so a response reaches whichever listener was stored last for that kind of
 * operation. Some listener fields are shared by several operations, and only the two DUKPT
 * listeners are cleared after a response. Results can only be delivered once an instance exists,
 * because its constructor is what subscribes it to the bus.
 */
package com.dorvovan.oaf.api;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.Des;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.PublicMethod;
import com.dorvovan.oaf.api.common.APIResultEntity;
import com.dorvovan.oaf.api.display.DisplayModeEnum;
import com.dorvovan.oaf.api.pinpad.CaclMacFailEnum;
import com.dorvovan.oaf.api.pinpad.CalculationMacEntity;
import com.dorvovan.oaf.api.pinpad.DeviceTwentyOneEntity;
import com.dorvovan.oaf.api.pinpad.DukptAlgorithmModeEnum;
import com.dorvovan.oaf.api.pinpad.DukptKeyModeEnum;
import com.dorvovan.oaf.api.pinpad.EncryptionEntity;
import com.dorvovan.oaf.api.pinpad.EncryptionFailEnum;
import com.dorvovan.oaf.api.pinpad.InputAmountEntity;
import com.dorvovan.oaf.api.pinpad.InputAmountFailEnum;
import com.dorvovan.oaf.api.pinpad.InputPinEntity;
import com.dorvovan.oaf.api.pinpad.InputPinFailEnum;
import com.dorvovan.oaf.api.pinpad.InputTextEntity;
import com.dorvovan.oaf.api.pinpad.InputTextFailEnum;
import com.dorvovan.oaf.api.pinpad.MacTypeEnum;
import com.dorvovan.oaf.api.pinpad.MasterKeyEntity;
import com.dorvovan.oaf.key.MasterKey;
import com.dorvovan.oaf.api.pinpad.OnCalculatMACListener;
import com.dorvovan.oaf.api.pinpad.OnDukptCurrentKsnListener;
import com.dorvovan.oaf.api.pinpad.OnDukptEncryptListener;
import com.dorvovan.oaf.api.pinpad.OnEncryptionListener;
import com.dorvovan.oaf.api.pinpad.OnGetDeviceKSNListener;
import com.dorvovan.oaf.api.pinpad.OnInputAmountListener;
import com.dorvovan.oaf.api.pinpad.OnInputPinListener;
import com.dorvovan.oaf.api.pinpad.OnInputTextListener;
import com.dorvovan.oaf.api.pinpad.OnLoadKeyResultEnum;
import com.dorvovan.oaf.api.pinpad.OnPinPadListener;
import com.dorvovan.oaf.api.pinpad.PinPad;
import com.dorvovan.oaf.api.pinpad.PinPadByteUtil;
import com.dorvovan.oaf.api.pinpad.PinPadEntity;
import com.dorvovan.oaf.api.pinpad.WorkingKeyEntity;
import com.dorvovan.oaf.database.DataPersistence;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.ConnSession;

public class PinPadImpl implements PinPad {
    /**
     * Shared by loadMasterKey, loadEncMasterKey and loadWorkingKey, and replaced by each of them.
     * If a second load starts before the first one's result arrives, both results go to the newer
     * listener.
     */
    private OnPinPadListener pinPadListener;
    /**
     * Shared by encryptByMKey and desByWKey in the same way, so their results go to whichever
     * listener of the two calls was stored last.
     */
    private OnEncryptionListener encryptionListener;
    /**
     * Never cleared, so every CalculationMacEntity event goes to the listener from the latest
     * calculateMAC call, even if no request is pending.
     */
    private OnCalculatMACListener calculateMacListener;
    /**
     * This listener and the next two are kept until the next input call of the same kind replaces
     * them. They are never reset after a result.
     */
    private OnInputPinListener inputPinListener;
    private OnInputAmountListener inputAmountListener;
    private OnInputTextListener inputTextListener;
    /**
     * Set by getDeviceTwentyOneInfo and never cleared, so every DeviceTwentyOneEntity event goes
     * to the last listener given.
     */
    private OnGetDeviceKSNListener deviceKsnListener;
    /**
     * This field and the next are set to null once their result has been handled, which makes the
     * DUKPT KSN and encrypt callbacks one-shot.
     */
    private OnDukptCurrentKsnListener dukptCurrentKsnListener;
    private OnDukptEncryptListener dukptEncryptListener;

    /**
     * Subscribes this instance to the default EventBus so its onEventMainThread methods receive
     * result events. The isRegistered check keeps the same object from being registered twice.
     */
    public PinPadImpl() {
        LogUtils.debug("PinPadImpl().");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Every outgoing command goes through here. The command code and payload are wrapped in a
     * RequestData and posted on the default bus for its subscriber to handle. Nothing is returned,
     * and replies arrive only through the event handlers below.
     */
    private void sendRequest(byte[] nCmd, byte[] dataArray) {
        EventBus.getDefault().post(new RequestData(nCmd, dataArray));
    }

    @Override
    public void loadMasterKey(int keyIndex, int algorithm, byte[] data, OnPinPadListener listener) {
        // The listener is stored before the request is posted, so the UPDATE_MASTER_KEY result
        // handled in onEventMainThread can reach it.
        this.pinPadListener = listener;
        sendMasterKey(keyIndex, algorithm, data);
    }

    /**
     * Builds the payload with PinPadByteUtil.masterKeyToBytes from the index, the algorithm and
     * the key bytes. Only algorithm 0x01 changes the key bytes first; any other value sends them
     * as given.
     */
    private void sendMasterKey(int keyIndex, int algorithm, byte[] data) {
        byte[] instruction = PackageUtils.CMD_DEVICE_UPDATE_MASTER_KEY;
        // 算法标识为0x01时，先用内置密钥加密主密钥数据
        if (algorithm == 0x01) {
            // Data of 16 bytes or more is encrypted with triple DES under a 16-byte fixed key
            // constant, and shorter data with single DES under an 8-byte constant. The reassigned
            // data, not the caller's bytes, is what goes into the MasterKey.
            if (data.length >= 16) {
                data = Des.trides_crypt(ByteUtils.hexString2ByteArray("00000000000000000000000000000000"), data);
            } else {
                data = Des.des_crypt(ByteUtils.hexString2ByteArray("0000000000000000"), data);
            }
        }

        sendRequest(instruction, PinPadByteUtil.masterKeyToBytes(new MasterKey(keyIndex, algorithm, data)));
    }

    @Override
    public void loadEncMasterKey(MasterKeyEntity key, OnPinPadListener listener) {
        this.pinPadListener = listener;
        byte[] instruction = PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY;
        // A null key sends nothing, but the listener has already been stored, so no
        // onLoadEncryptMKey callback follows for this call.
        if (null != key) {
            int algorithmType = 0;
            int desType = 0;

            // Both switches map values the same way: TDES and NONE become 0x00 and DES becomes
            // 0x01. The first describes the key's encryption algorithm and the second the DES
            // type.
            switch (key.getEncAlgorithmModeEnum()) {
                case TDES:
                case NONE:
                    algorithmType = 0x00;
                    break;
                case DES:
                    algorithmType = 0x01;
                    break;
            }

            switch (key.getDesAlgorithmModeEnum()) {
                case TDES:
                case NONE:
                    desType = 0x00;
                    break;
                case DES:
                    desType = 0x01;
                    break;
            }

            // The MasterKey carries getmKeyIndex, the data, getKeyIndex and the two mapped values.
            // The check value is passed to the serializer separately.
            sendRequest(instruction, PinPadByteUtil.encMasterKeyToBytes(new MasterKey(key.getmKeyIndex(), key.getData(),
                    key.getKeyIndex(), algorithmType, desType), key.getCheckValue()));
        }
    }

    @Override
    public void loadWorkingKey(int keyIndex, List<WorkingKeyEntity> list, OnPinPadListener listener) {
        this.pinPadListener = listener;
        byte[] instruction = PackageUtils.CMD_DEVICE_UPDATE_WORKING_KEY;
        // As with a null key above, a null list stores the listener but sends no request, so no
        // callback ever comes.
        if (null != list) {
            sendRequest(instruction, PinPadByteUtil.workingKeyToBytes(keyIndex, list));
        }
    }

    @Override
    public void encryptByMKey(EncryptionEntity entity, OnEncryptionListener listener) {
        this.encryptionListener = listener;
        byte[] instruction = PackageUtils.CMD_DEVICE_DESBYTMSKEY;
        // The result arrives as DEVICE_DESBYTMSKEY, where state 0 passes the returned data and any
        // non-zero state is reported as PARAMETER_ERROR.
        if (null != entity) {
            sendRequest(instruction, PinPadByteUtil.encryptByMKeyToBytes(entity));
        }
    }

    @Override
    public void desByWKey(EncryptionEntity entity, OnEncryptionListener listener) {
        this.encryptionListener = listener;
        byte[] instruction = PackageUtils.CMD_DEVICE_DATA_ENCRYANDDECRYPT;
        // The result arrives as DATA_ENCRY_AND_DECRYPT, where states 1 to 3 map to specific
        // failures and any other non-zero state maps to OTHER_ERROR.
        if (null != entity) {
            sendRequest(instruction, PinPadByteUtil.desByWKeyToBytes(entity));
        }
    }

    @Override
    public void calculateMAC(int keyIndex, MacTypeEnum macTypeEnum, byte[] macData,
                             OnCalculatMACListener listener) {
        this.calculateMacListener = listener;
        byte[] instruction = PackageUtils.CMD_DEVICE_CALCULATION_MAC;
        byte[] data = macData;

        // The four plain modes send the caller's bytes unchanged. Every other mode, including both
        // DISPERSED values, sends an 8-byte XOR of the message taken in 8-byte blocks instead.
        if (macTypeEnum == MacTypeEnum.X919
                || macTypeEnum == MacTypeEnum.CBC
                || macTypeEnum == MacTypeEnum.MAC9606
                || macTypeEnum == MacTypeEnum.ECB) {
            data = macData;
        } else {
            // Starts as eight zero bytes, so a null or empty macData sends that zero block.
            byte[] result = new byte[8];
            //计算LRC:将消息流的每8个字节分成一组依次异或，最后一组不足补0
            if (null != macData && macData.length > 0) {
                // Pads the message to a multiple of 8. For 13 bytes, len is 8 - 5 = 3, which gives
                // a 16-byte buffer with three trailing zeros and two blocks to XOR. For 16 bytes,
                // len is 8, which len2 turns into 0, so no padding block is added.
                int len = 8 - (macData.length % 8);
                int len2 = (len == 8 ? 0 : len);
                byte[] macDataTemp = new byte[macData.length + len2];
                System.arraycopy(macData, 0, macDataTemp, 0, macData.length);
                for (int i = 0; i < macDataTemp.length / 8; i++) {
                    byte[] eightData = Arrays.copyOfRange(macDataTemp, i * 8, (i * 8) + 8);
                    result = ByteUtils.xor8(result, eightData);
                }
            }
            data = result;
        }
        // Maps the enum to the device's mode number. The starting value 3, the same as ECB, stays
        // if the enum matches none of the cases.
        int macType = 3;
        switch (macTypeEnum) {
            case X919:
                macType = 2;
                break;
            case CBC:
                macType = 1;
                break;
            case ECB:
                macType = 3;
                break;
            case MAC9606:
                macType = 4;
                break;
            case DISPERSED_BY_MASTERKEY:
                macType = 5;
                break;
            case DISPERSED_BY_MACKEY:
                macType = 6;
                break;
        }
        //发送数据：键索引（1byte）+算法模式（1byte）+保留位（1byte）+长度标识（2byte）+数据
        byte[] dataArray = new byte[3 + data.length + 2];
        // For the XOR modes data.length is always 8, so the buffer is 13 bytes. The length field
        // is the first two bytes of the BCD form of data.length.
        int index = 0;
        // The cast keeps only the low 8 bits of keyIndex.
        dataArray[index++] = (byte) keyIndex;
        dataArray[index++] = (byte) macType;
        dataArray[index++] = (byte) 0x00;
        byte[] lenByte = ByteUtils.int2BCDByteArray(data.length);
        dataArray[index++] = lenByte[0];
        dataArray[index++] = lenByte[1];
        System.arraycopy(data, 0, dataArray, index, data.length);
        sendRequest(instruction, dataArray);
    }

    @Override
    public void inputPin(PinPadEntity pinPadEntity, int numberType, String pinPanString,
                         OnInputPinListener listener) {
        LogUtils.debug("call inputPin()");
        this.inputPinListener = listener;
        byte[] instruction = PackageUtils.CMD_PERIPHERAL_INPUT_PIN;
        // The 26 bytes are: 2 timeout, 1 line number, 1 numberType, 1 display flag, 20 card-number
        // bytes and 1 TPK type byte at index 25.
        byte[] dataArray = new byte[26];
        // The timeout is cast to short before it is split into two bytes, so values above 32767
        // wrap.
        byte[] outTimeArray = ByteUtils.short2ByteArrayHigh((short) pinPadEntity.getTimeOut());
        int offset = 0;
        dataArray[offset++] = outTimeArray[0];
        dataArray[offset++] = outTimeArray[1];
        dataArray[offset++] = (byte) pinPadEntity.getLineNum();
        dataArray[offset++] = (byte) numberType;
        // REVERSED_DISPLAY sends 0. Every other display mode, null included, sends 1.
        dataArray[offset++] = (byte) (pinPadEntity.getDisplayModeEnum() ==
                DisplayModeEnum.REVERSED_DISPLAY ? 0 : 1);

        byte[] cardByte = new byte[20];
        String pinPanStringUse;
        // When the session marks the card number as encrypted, the number held in ConnSession
        // replaces pinPanString, and the argument is ignored.
        if (ConnSession.getInstance().isEncryCardNumber()) {
            pinPanStringUse = ConnSession.getInstance().getCardNumber();
        } else {
            pinPanStringUse = pinPanString;
        }

        byte[] cardByteTemp = ByteUtils.string2ASCIIByteArray(pinPanStringUse);
        // ASCII bytes beyond 20 are cut off. A shorter number leaves the rest of cardByte as
        // zeros, because a new Java array starts zeroed.
        System.arraycopy(cardByteTemp, 0, cardByte, 0, cardByteTemp.length < cardByte.length ? cardByteTemp.length : cardByte.length);
        System.arraycopy(cardByte, 0, dataArray, offset, cardByte.length);
        LogUtils.info("inputPin send --->" + ByteUtils.getHexString(dataArray, 0, offset - 1));
        offset += cardByte.length;
        // offset is 25 here (5 header bytes plus 20 card bytes), which is the last slot of the
        // 26-byte array.
        dataArray[offset] = (byte) (pinPadEntity.getTpkType());
        sendRequest(instruction, dataArray);
    }

    @Override
    public void inputAmount(PinPadEntity pinPadEntity, int decimal, OnInputAmountListener listener) {
        LogUtils.debug("call inputAmount()");
        this.inputAmountListener = listener;
        byte[] instruction = PackageUtils.CMD_PERIPHERAL_INPUT_MONEY;
        // The 5 bytes are: 2 timeout, decimal places, line number, display flag. Here the decimal
        // count comes before the line number, unlike in inputPin and inputText.
        byte[] dataArray = new byte[5];
        byte[] outTime = ByteUtils.short2ByteArrayHigh((short) pinPadEntity.getTimeOut());
        int offset = 0;
        dataArray[offset++] = outTime[0];
        dataArray[offset++] = outTime[1];
        dataArray[offset++] = (byte) decimal;
        dataArray[offset++] = (byte) pinPadEntity.getLineNum();
        // The decimal count is also stored in the ConnSession singleton, so it outlives this
        // request.
        ConnSession.getInstance().setDecimal(decimal);
        dataArray[offset] = (byte) (pinPadEntity.getDisplayModeEnum() ==
                DisplayModeEnum.REVERSED_DISPLAY ? 0 : 1);
        LogUtils.info("msg send--->" + ByteUtils.getHexString(dataArray, 0,
                dataArray.length - 1));
        sendRequest(instruction, dataArray);
    }

    @Override
    public void inputText(PinPadEntity pinPadEntity, OnInputTextListener listener) {
        LogUtils.debug("call inputText()");
        this.inputTextListener = listener;
        byte[] instruction = PackageUtils.CMD_PERIPHERAL_INPUT_TEXT;
        // The 4 bytes are: 2 timeout, line number, display flag.
        byte[] dataArray = new byte[4];
        byte[] outTime = ByteUtils.short2ByteArrayHigh((short) pinPadEntity.getTimeOut());
        int offset = 0;
        dataArray[offset++] = outTime[0];
        dataArray[offset++] = outTime[1];
        dataArray[offset++] = (byte) pinPadEntity.getLineNum();
        dataArray[offset] = (byte) (pinPadEntity.getDisplayModeEnum() ==
                DisplayModeEnum.REVERSED_DISPLAY ? 0 : 1);
        LogUtils.info("msg send--->" + ByteUtils.getHexString(dataArray, 0,
                dataArray.length - 1));
        sendRequest(instruction, dataArray);
    }

    @Override
    public void dukptKsnIncrease(int keyIndex) {
        LogUtils.debug("call dukptKsnIncrease");
        // No listener is taken. The DUKPT_KSN_INCREASE reply is only logged in onEventMainThread.
        byte[] data = new byte[]{(byte) keyIndex};
        byte[] instruction = PackageUtils.CMD_DUKPT_KSN_INCREASE;
        sendRequest(instruction, data);
    }

    @Override
    public void dukptCurrentKsn(int keyIndex, OnDukptCurrentKsnListener listener) {
        LogUtils.debug("call dukptCurrentKsn");

        // The one-byte key index is the whole payload. The listener is cleared once any
        // DUKPT_CURRENT_KSN result is handled, so each call gets at most one callback.
        byte[] data = new byte[]{(byte) keyIndex};
        this.dukptCurrentKsnListener = listener;
        byte[] instruction = PackageUtils.CMD_DUKPT_CURRENT_KSN;
        sendRequest(instruction, data);
    }


    @Override
    public void dukptEncrypt(int keyIndex, DukptKeyModeEnum dukptKeyModeEnum, byte[] dataInput,
                             DukptAlgorithmModeEnum dukptAlgorithmModeEnum,
                             byte[] IV, OnDukptEncryptListener listener) {
        LogUtils.debug("call dukptEncrypt");
        this.dukptEncryptListener = listener;
        // Rejects the call before anything is sent. A key index outside 0..19, or null or empty
        // data, reports PARAMETER_ERROR to the listener just stored.
        if (keyIndex < 0 || keyIndex > 19 || dataInput == null || dataInput.length == 0) {
            dukptEncryptListener.onFail(EncryptionFailEnum.PARAMETER_ERROR);
            return;
        }

        byte algorithm = 0;
        byte modeCbc = 0;
        byte[] iv = IV;
        byte[] instruction = PackageUtils.CMD_DUKPT_ENCRYPT;
        // CBC needs an IV of exactly 8 bytes, or the call fails with PARAMETER_ERROR before
        // sending. ECB discards any IV given and sends none.
        switch (dukptAlgorithmModeEnum) {
            case CBC:
                algorithm = 1;
                if (iv == null || iv.length != 8) {
                    listener.onFail(EncryptionFailEnum.PARAMETER_ERROR);
                    return;
                }
                break;

            case ECB:
                algorithm = 0;
                iv = new byte[]{};
                break;
        }

        // REQUEST sends key mode 0, and any other key mode sends 1.
        if (dukptKeyModeEnum == DukptKeyModeEnum.REQUEST) {
            modeCbc = 0;
        } else {
            modeCbc = 1;
        }

        int offset = 0;
        // The layout is: key index, key mode, algorithm, IV length byte, IV, 2-byte BCD data
        // length, data. The six fixed bytes cover both branches below: CBC puts the IV length in
        // one of them, and ECB writes 0 there. For CBC with 16 data bytes the payload is 6 + 8 +
        // 16 = 30 bytes; for ECB it is 22.
        byte[] data = new byte[1 + 1 + 1 + 1 + 2 + dataInput.length + iv.length];
        data[offset++] = (byte) keyIndex;
        data[offset++] = (byte) modeCbc;
        data[offset++] = (byte) algorithm;

        byte[] ivlen = ByteUtils.int2BCDByteArray(iv.length);
        if (iv.length > 0) {
            // Only the second byte of the BCD form of the IV length is sent.
            data[offset++] = ivlen[1];
            System.arraycopy(iv, 0, data, offset, iv.length);
            offset += iv.length;
        } else {
            data[offset++] = 0;
        }
        byte[] len = ByteUtils.int2BCDByteArray(dataInput.length);

        // Both BCD bytes of the data length are sent, in contrast to the single IV length byte.
        data[offset++] = len[0];
        data[offset++] = len[1];
        System.arraycopy(dataInput, 0, data, offset, dataInput.length);
        sendRequest(instruction, data);
    }


    @Override
    public void getDeviceTwentyOneInfo(String sn, OnGetDeviceKSNListener twentyOneInfoListener) {
        LogUtils.debug("call getDeviceTwentyOneInfo(). ksn:{}", sn);
        this.deviceKsnListener = twentyOneInfoListener;
        byte[] instruction = PackageUtils.CMD_GET_TWENTYONE_INFO;
        byte[] data;

        byte[] temp;
        // A null or empty sn is replaced by a fixed default string, so a request is always posted.
        if (TextUtils.isEmpty(sn)) {
            sn = "123456";
        }
        // getBytes uses the platform default charset. The payload is a leading byte 1 followed by
        // these bytes.
        temp = sn.getBytes();
        data = new byte[1 + temp.length];
        data[0] = 1;
        System.arraycopy(temp, 0, data, 1, temp.length);
        sendRequest(instruction, data);
    }

    @Override
    public void deviceAuth(String auth) {
        try {
            // Reads the stored device serial number and creates a fresh 16-character random
            // string. If auth, the random string or the serial is empty, the method returns
            // without sending.
            String deviceSN = DataPersistence.getInstance().getDeviceSn();
            final String rand = PublicMethod.generateString(16);
            byte[] instruction = PackageUtils.CMD_DEVICE_AUTH;
            byte[] dataArray = new byte[16];

            if (TextUtils.isEmpty(auth) || TextUtils.isEmpty(rand) || TextUtils.isEmpty(deviceSN)) {
                return;
            }
            // XORs three values with xor8: the auth bytes, the random string parsed as hex, and
            // the bytes of the serial number's last eight characters. The result is then
            // DES-encrypted under a fixed key constant. A serial shorter than eight characters
            // makes substring throw, and the catch below turns that into a printed stack trace and
            // no request.
            byte[] data = ByteUtils.xor8(ByteUtils.xor8(auth.getBytes(), ByteUtils.hexString2ByteArray(rand)), deviceSN.substring(deviceSN.length() - 8, deviceSN.length()).getBytes());
            byte[] encData = Des.des_crypt(ByteUtils.hexString2ByteArray("0000000000000000"),data);
            byte[] randData=ByteUtils.hexString2ByteArray(rand);
            // The payload holds the random bytes first, then the encrypted block directly after
            // them, both in the 16-byte array.
            System.arraycopy(randData, 0, dataArray, 0, randData.length);
            System.arraycopy(encData, 0, dataArray, randData.length, encData.length);
            sendRequest(instruction, dataArray);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * 密钥相关处理
     */

    public void onEventMainThread(APIResultEntity result) {
        // EventBus calls this on the main thread for every APIResultEntity. It switches on the
        // instruction, then on the state byte, and calls the matching stored listener, skipping
        // any that is null.
        LogUtils.debug("PinPadImpl Instruction:{}", result.getInstruction());
        if (null != result) {
            switch (result.getInstruction()) {
                // States 0 to 3 map to SUCCESS, ALGORITHM_NOTSUPPORT, KEY_NOT_EXIST and
                // OTHER_ERROR, and any other state gives no callback. UPDATE_WORKING_KEY below
                // uses the same mapping.
                case UPDATE_MASTER_KEY:
                    switch (result.getState()) {
                        case 0x00:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadMasterKey(OnLoadKeyResultEnum.SUCCESS);
                            }
                            break;
                        case 0x01:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadMasterKey(OnLoadKeyResultEnum.
                                        ALGORITHM_NOTSUPPORT);
                            }
                            break;
                        case 0x02:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadMasterKey(OnLoadKeyResultEnum.KEY_NOT_EXIST);
                            }
                            break;
                        case 0x03:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadMasterKey(OnLoadKeyResultEnum.OTHER_ERROR);
                            }
                            break;
                    }
                    break;

                // Only states 0 and 1 produce a callback here, with 1 reported as PARAMETER_ERROR.
                // Other states are dropped.
                case UPDATE_ENC_MASTER_KEY:
                    switch (result.getState()) {
                        case 0x00:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadEncryptMKey(OnLoadKeyResultEnum.SUCCESS);
                            }
                            break;
                        case 0x01:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadEncryptMKey(OnLoadKeyResultEnum.PARAMETER_ERROR);
                            }
                            break;
                    }
                    break;

                case UPDATE_WORKING_KEY:
                    switch (result.getState()) {
                        case 0x00:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadWorkingKey(OnLoadKeyResultEnum.SUCCESS);
                            }
                            break;
                        case 0x01:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadWorkingKey(OnLoadKeyResultEnum.
                                        ALGORITHM_NOTSUPPORT);
                            }
                            break;
                        case 0x02:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadWorkingKey(OnLoadKeyResultEnum.KEY_NOT_EXIST);
                            }
                            break;
                        case 0x03:
                            if (null != pinPadListener) {
                                pinPadListener.onLoadWorkingKey(OnLoadKeyResultEnum.OTHER_ERROR);
                            }
                            break;
                    }
                    break;

                case DEVICE_DESBYTMSKEY:
                    // Any non-zero state, not only 1, becomes PARAMETER_ERROR for this command.
                    if (result.getState() == 0x00) {
                        if (null != encryptionListener) {
                            encryptionListener.onEncryptByMKey(result.getData());
                        }
                    } else {
                        if (null != encryptionListener) {
                            encryptionListener.
                                    onDescryByMkeyFail(EncryptionFailEnum.PARAMETER_ERROR);
                        }
                    }
                    break;

                case DATA_ENCRY_AND_DECRYPT:
                    // Unlike the key-load cases, a default branch here makes every unlisted state
                    // report OTHER_ERROR.
                    switch (result.getState()) {
                        case 0x00:
                            if (null != encryptionListener) {
                                encryptionListener.onDesByWKey(result.getData());
                            }
                            break;
                        case 0x01:
                            if (null != encryptionListener) {
                                encryptionListener.
                                        onDataEncryDescryFail(EncryptionFailEnum.
                                                ALGORITHM_NOTSUPPORT);
                            }
                            break;
                        case 0x02:
                            if (null != encryptionListener) {
                                encryptionListener.onDataEncryDescryFail(EncryptionFailEnum.
                                        KEY_NOT_EXIST);
                            }
                            break;
                        case 0x03:
                            if (null != encryptionListener) {
                                encryptionListener.onDataEncryDescryFail(EncryptionFailEnum.
                                        DATA_LENGTH_ERROR);
                            }
                            break;
                        default:
                            if (null != encryptionListener) {
                                encryptionListener.onDataEncryDescryFail(EncryptionFailEnum.
                                        OTHER_ERROR);
                            }
                            break;
                    }
                    break;
                case DUKPT_KSN_INCREASE:
                    // No listener exists for this command, so the state is only logged.
                    LogUtils.debug("dukpt ksn increase ret:{}", result.getState());
                    break;
                case DUKPT_CURRENT_KSN:
                    LogUtils.debug("DUKPT_CURRENT_KSN ret:{}", result.getState());
                    // Uses the same state mapping as DATA_ENCRY_AND_DECRYPT, but reports to the
                    // DUKPT KSN listener.
                    switch (result.getState()) {
                        case 0x00:
                            if (null != dukptCurrentKsnListener) {
                                dukptCurrentKsnListener.onSuccess(result.getData());
                            }
                            break;
                        case 0x01:
                            if (null != dukptCurrentKsnListener) {
                                dukptCurrentKsnListener.onFail(EncryptionFailEnum.
                                        ALGORITHM_NOTSUPPORT);
                            }
                            break;
                        case 0x02:
                            if (null != dukptCurrentKsnListener) {
                                dukptCurrentKsnListener.onFail(EncryptionFailEnum.
                                        KEY_NOT_EXIST);
                            }
                            break;
                        case 0x03:
                            if (null != dukptCurrentKsnListener) {
                                dukptCurrentKsnListener.onFail(EncryptionFailEnum.
                                        DATA_LENGTH_ERROR);
                            }
                            break;
                        default:
                            if (null != dukptCurrentKsnListener) {
                                dukptCurrentKsnListener.onFail(EncryptionFailEnum.
                                        OTHER_ERROR);
                            }
                            break;
                    }
                    // Cleared after every state, so a later duplicate reply finds null and is
                    // dropped until dukptCurrentKsn is called again.
                    dukptCurrentKsnListener = null;
                    break;
                case DUKPT_ENCRYPT:
                    LogUtils.debug("DUKPT_ENCRYPT ret:{}", result.getState());
                    switch (result.getState()) {
                        case 0x00:
                            if (null != dukptEncryptListener) {
                                dukptEncryptListener.onSuccess(result.getData());
                            }
                            break;
                        case 0x01:
                            if (null != dukptEncryptListener) {
                                dukptEncryptListener.onFail(EncryptionFailEnum.
                                        ALGORITHM_NOTSUPPORT);
                            }
                            break;
                        case 0x02:
                            if (null != dukptEncryptListener) {
                                dukptEncryptListener.onFail(EncryptionFailEnum.
                                        KEY_NOT_EXIST);
                            }
                            break;
                        case 0x03:
                            if (null != dukptEncryptListener) {
                                dukptEncryptListener.onFail(EncryptionFailEnum.
                                        DATA_LENGTH_ERROR);
                            }
                            break;
                        default:
                            if (null != dukptEncryptListener) {
                                dukptEncryptListener.onFail(EncryptionFailEnum.
                                        OTHER_ERROR);
                            }
                            break;
                    }
                    // Cleared the same way, so only the first DUKPT_ENCRYPT reply after each
                    // dukptEncrypt call reaches its listener.
                    dukptEncryptListener = null;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles MAC results, which arrive as their own event type. State 0 passes the whole entity
     * on, 1 and 2 map to specific failures, and any other state maps to OTHER_ERROR.
     */
    public void onEventMainThread(CalculationMacEntity calculatMac) {
        if (null != calculatMac) {
            switch (calculatMac.getState()) {
                case 0x00:
                    if (null != calculateMacListener) {
                        calculateMacListener.onCalculatMACSuccess(calculatMac);
                    }
                    break;

                case 0x01:
                    if (null != calculateMacListener) {
                        calculateMacListener.onCalculationMacFail(CaclMacFailEnum.
                                ALGORITHM_NOTSUPPORT);
                    }
                    break;

                case 0x02:
                    if (null != calculateMacListener) {
                        calculateMacListener.onCalculationMacFail(CaclMacFailEnum.KEY_NOT_EXIST);
                    }
                    break;
                default:
                    if (null != calculateMacListener) {
                        calculateMacListener.onCalculationMacFail(CaclMacFailEnum.
                                OTHER_ERROR);
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(InputTextEntity inputText) {
        LogUtils.info("msg receive-- onEvent input text callback ：{}", inputText.getResult());
        // State 0 passes the whole entity to the listener, 1 means the input was cancelled, 2 a
        // timeout, and any other value OTHER_ERROR.
        switch (inputText.getResult()) {
            case 0x00:
                if (null != inputTextListener) {
                    this.inputTextListener.onInputTextSuccess(inputText);
                }
                break;
            case 0x01:
                if (null != inputTextListener) {
                    this.inputTextListener.onInputTextFail(InputTextFailEnum.CANCEL_INPUT);
                }
                break;
            case 0x02:
                if (null != inputTextListener) {
                    this.inputTextListener.onInputTextFail(InputTextFailEnum.INPUT_TIMEOUT);
                }
                break;
            default:
                if (null != inputTextListener) {
                    this.inputTextListener.onInputTextFail(InputTextFailEnum.OTHER_ERROR);
                }
                break;
        }
    }

    public void onEventMainThread(InputAmountEntity money) {
        LogUtils.info("msg receive-- onEvent MoneyBack");
        // Only states 0 to 3 are handled. A value outside them gives no callback, since there is
        // no default branch.
        switch (money.getResult()) {
            case 0x00:
                if (null != inputAmountListener) {
                    this.inputAmountListener.onInputAmountSuccess(money);
                }
                break;
            case 0x01:
                if (null != inputAmountListener) {
                    this.inputAmountListener.onInputAmountFail(InputAmountFailEnum.CANCEL_INPUT);
                }
                break;
            case 0x02:
                if (null != inputAmountListener) {
                    this.inputAmountListener.onInputAmountFail(InputAmountFailEnum.INPUT_TIMEOUT);
                }
                break;
            case 0x03:
                if (null != inputAmountListener) {
                    this.inputAmountListener.onInputAmountFail(InputAmountFailEnum.OTHER_ERROR);
                }
                break;
        }
    }

    public void onEventMainThread(InputPinEntity pin) {
        LogUtils.info("msg receive-- onEvent PinBack:{}", pin.getResult());
        // -0x01 (that is, -1) reports ENTER_BYPASS. Any state other than -1 and 0 to 4 is ignored.
        switch (pin.getResult()) {
            case 0x00:
                if (null != inputPinListener) {
                    this.inputPinListener.onInputPinSuccess(pin);
                }
                break;
            case 0x01:
                if (null != inputPinListener) {
                    this.inputPinListener.onInputPinFail(InputPinFailEnum.CANCEL_INPUT);
                }
                break;
            case 0x02:
                if (null != inputPinListener) {
                    this.inputPinListener.onInputPinFail(InputPinFailEnum.INPUT_TIMEOUT);
                }
                break;
            case -0x01:
                if (null != inputPinListener) {
                    this.inputPinListener.onInputPinFail(InputPinFailEnum.ENTER_BYPASS);
                }
                break;
            case 0x03:
                if (null != inputPinListener) {
                    this.inputPinListener.onInputPinFail(InputPinFailEnum.OTHER_ERROR);
                }
                break;
            case 0x04:
                if (null != inputPinListener) {
                    this.inputPinListener.onInputPinFail(InputPinFailEnum.PINKEY_NOT_EXIST);
                }
                break;
        }
    }

    public void onEventMainThread(DeviceTwentyOneEntity entity) {
        // Forwards the entity whatever its content, with no state check.
        if (null != deviceKsnListener) {
            deviceKsnListener.onReceiveTwentyOneInfo(entity);
        }
    }
}
