/*
 * Builds byte-level card and EMV commands for a connected card terminal and posts them as
 * RequestData events on the default EventBus. For a K100 machine, several EMV steps instead run
 * locally through the EmvL2 library and hand their result straight to the caller's callback. Which
 * path a PBOC request takes depends on the machine type read from ConnSession at call time.
 * Bus-delivered responses reach the caller through a static CardEventDispatcher. The on...Response
 * methods post the cardholder's answers back onto the bus as result objects. Variable-length
 * payloads carry a two-byte length from ByteUtils.int2BCDByteArray ahead of their data.
 */
package com.dorvovan.oaf.mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.Status;
import com.dorvovan.libpboc.callback.CerVerifyResult;
import com.dorvovan.libpboc.callback.ConfirmCardNoResult;
import com.dorvovan.libpboc.callback.InputPwdResult;
import com.dorvovan.libpboc.callback.SelAppResult;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.RequestCardInterface;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CalculationMAC;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocAttribute;

import de.greenrobot.event.EventBus;

import oaf.datahub.DatahubInit;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

public class CardAPI implements RequestCardInterface {
    /**
     * Kept per instance for the K100 paths, which call it directly; bus-delivered results go
     * through the shared dispatcher instead.
     */
    private CallBackCardInterface callback;

    /**
     * Static, so all instances share one dispatcher and one bus registration, and unRegister
     * affects every instance.
     */
    private static CardEventDispatcher cardCallbackHolder;

    public CardAPI() {
         if (cardCallbackHolder == null) {
             cardCallbackHolder = new CardEventDispatcher();
         }

         LogUtils.debug("connect to machine type: {}", ConnSession.getInstance().getConnectMachine());

         // Checked first because EventBus rejects registering the same subscriber twice.
         if(!EventBus.getDefault().isRegistered(cardCallbackHolder)) {
             EventBus.getDefault().register(cardCallbackHolder);
         }
    }

    public static void unRegister() {
        EventBus.getDefault().unregister(cardCallbackHolder);
    }

    public void setCallback(CallBackCardInterface newCallback) {
        if (newCallback == null) {
            // Taking the shared dispatcher off the bus stops bus-delivered card responses for
            // every CardAPI instance, not only this one.
            unRegister();
            callback = null;
        } else {
            callback = newCallback;
            cardCallbackHolder.setCallback(newCallback);
            if (!EventBus.getDefault().isRegistered(cardCallbackHolder)) {
                EventBus.getDefault().register(cardCallbackHolder);
            }
        }
    }

    /**
     * Every bus-bound command goes through here: the command id and its payload are paired in a
     * RequestData and posted on the default bus.
     */
    private void sendCommand(byte[] cmdId, byte[] commandData) {
        RequestData requestData = new RequestData(cmdId, commandData);
        EventBus.getDefault().post(requestData);
    }

    @Override
    public void requestIccState() {
        byte[] cmd = PackageUtils.CMD_ICC_GET_STATE;
        byte[] cmdData = new byte[]{};
        sendCommand(cmd, cmdData);
    }

    @Override
    public void requestPowerOnIcc(int slotNo, int vcc, int dataLen) {
        byte[] cmd = PackageUtils.CMD_ICC_POWER_ON;
        // The decimal digits of dataLen are written into a hex string, so 12 yields the text
        // 00000012; only the first four resulting bytes are used.
        byte[] temp = ByteUtils.hexString2ByteArray(String.format("000000%02d", dataLen));
        // The payload is six bytes: slot, vcc, then the four length bytes.
        byte[] cmdData = new byte[]{(byte) slotNo, (byte)vcc, temp[0], temp[1], temp[2], temp[3]};
        sendCommand(cmd, cmdData);
    }

    public void requestPowerOffIcc(int slotNo) {
        byte[] cmd = PackageUtils.CMD_ICC_POWER_OFF;
        byte[] cmdData = new byte[]{(byte) slotNo};
        sendCommand(cmd, cmdData);
    }

    @Override
    public void requestSendApdu(int slotNo, byte[] apduData, int apduLen) {
        byte[] cmd = PackageUtils.CMD_ICC_SEND_APDU;
        // Layout is a slot byte, two length bytes, then apduLen bytes of APDU. For apduLen 5 the
        // payload is 8 bytes, with the APDU at offsets 3 to 7. apduData must hold at least apduLen
        // bytes or arraycopy throws.
        byte[] temp = new byte[3 + apduLen];

        byte[] bcdLen = ByteUtils.int2BCDByteArray(apduLen);

        temp[0] = (byte) slotNo;
        temp[1] = bcdLen[0];
        temp[2] = bcdLen[1];
        System.arraycopy(apduData, 0, temp, 3, apduLen);

        sendCommand(cmd, temp);
    }

    @Override
    public void requestCheckCard(int cardTypeSupported, int timeout, int alertFlag, int openReaderType) {
        byte[] cmd = PackageUtils.CMD_CARD_CHECK;
        // timeout is narrowed to a short, so values above 32767 wrap before being split into two
        // bytes.
        byte[] shortData = ByteUtils.short2ByteArrayHigh((short) timeout);
        byte[] cmdData = new byte[]{(byte) cardTypeSupported, shortData[0], shortData[1], (byte) alertFlag, (byte) openReaderType};
        sendCommand(cmd, cmdData);
    }

    public void requestCheckCard(int cardTypeSupported, int timeout, int alertFlag, int openReaderType, byte[] extData) {
        byte[] cmd = PackageUtils.CMD_CARD_CHECK;
        byte[] shortData = ByteUtils.short2ByteArrayHigh((short) timeout);
        // Keeps the same five leading bytes as the four-argument overload and adds a length byte
        // at index 5. extData must not be null. Lengths above 255 wrap in that byte, while the
        // copy still keeps every byte.
        byte[] cmdData = new byte[6 + extData.length];

        cmdData[0] = (byte)cardTypeSupported;
        cmdData[1] = shortData[0];
        cmdData[2] = shortData[1];
        cmdData[3] = (byte) alertFlag;
        cmdData[4] = (byte) openReaderType;
        cmdData[5] = (byte) extData.length;

        System.arraycopy(extData, 0, cmdData, 6, extData.length);

        sendCommand(cmd, cmdData);
    }

    @Override
    public void requestCloseCheckCard(int cardTypeSupported) {
        byte[] cmd = PackageUtils.CMD_CARD_CLOSE;
        byte[] cmdData = new byte[]{(byte) cardTypeSupported};
        sendCommand(cmd, cmdData);
    }

    @Override
    public void requestPbocStartOption(StartPbocOptionAttribute option) {
        // K200 and K100P get the TLV as a bus command, while K100 runs the step locally through
        // EmvL2; any other machine type does nothing.
        if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K200 || ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100P) {
            byte[] cmd = PackageUtils.CMD_PBOC_START_PBOC_OPTION;
            byte[] tlvData = option.getTlv();
            byte[] temp = new byte[tlvData.length + 2];

            byte[] bcdLen = ByteUtils.int2BCDByteArray(tlvData.length);
            temp[0] = bcdLen[0];
            temp[1] = bcdLen[1];

            System.arraycopy(tlvData, 0, temp, 2 , tlvData.length);
            sendCommand(cmd, temp);
        } else if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100) {
            // The application id is set before startPBOC on every call. The returned TLV is
            // delivered before this method returns and is dropped if no callback is set.
            EmvL2.getInstance().setAppId("k100");
            byte[] retTlv = EmvL2.getInstance().startPBOC(option.getTlv(), option.getTlv().length, option.isRf() ? true : false, option.getTEK2_TEXT() );
            if(null != callback) {
                callback.onReceivePbocStartOption(retTlv);
            }
        }
    }

    @Override
    public void requestPbocSecondAuthorize(byte[] data) {
        if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K200 || ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100P) {
            byte[] cmd = PackageUtils.CMD_PBOC_SECOND_AUTHORIZE;
            byte[] authData = new PbocAttribute(data).getTlv();
            byte[] temp = new byte[authData.length + 2];

            byte[] bcdLen = ByteUtils.int2BCDByteArray(authData.length);
            temp[0] = bcdLen[0];
            temp[1] = bcdLen[1];
            System.arraycopy(authData, 0, temp, 2 , authData.length);

            sendCommand(cmd, temp);
        } else if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100) {
            // Builds the same length-prefixed frame as the command path but passes it to
            // EmvL2.secondAuthorize, so the callback fires synchronously.
            byte[] authData = new PbocAttribute(data).getTlv();
            byte[] temp = new byte[authData.length + 2];

            byte[] bcdLen = ByteUtils.int2BCDByteArray(authData.length);
            temp[0] = bcdLen[0];
            temp[1] = bcdLen[1];
            System.arraycopy(authData, 0, temp, 2, authData.length);

            byte[] retData = EmvL2.getInstance().secondAuthorize(temp, temp.length );
            LogUtils.debug("secondAuthData: {}", ByteUtils.byteArray2HexString(retData));
            if(null != callback) {
                LogUtils.debug("send secondAuthData to Caller by CallBack!");
                callback.onReceivePbocSecondAuthorize(retData);
            }
        }
    }

    @Override
    public void requestPbocEndOption(int endFlag) {
        // Only K200 gets the end command; on K100P and K100 this call has no effect.
        if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K200) {
            byte[] cmdData = new byte[]{(byte) endFlag};
            sendCommand(PackageUtils.CMD_PBOC_END_PBOC_OPTION, cmdData);
        }
    }

    @Override
    public void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute option) {
        // Sent only to K200; other machine types ignore the request.
        if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K200) {
            byte[] cmd = PackageUtils.CMD_PBOC_START_QPBOC_OPTION;
            byte[] tlvData = option.getTlv();
            byte[] temp = new byte[tlvData.length + 2];

            byte[] bcdLen = ByteUtils.int2BCDByteArray(tlvData.length);
            temp[0] = bcdLen[0];
            temp[1] = bcdLen[1];

            System.arraycopy(tlvData, 0, temp, 2, tlvData.length);
            sendCommand(cmd, temp);
        }
    }

    @Override
    public void requestPbocSetPosTerminal(byte[] data) {
        byte[] cmd = PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE;
        byte[] tlvData = new PbocAttribute(data).getTlv();
        // The frame is built before the machine check, so the bus command and the local EmvL2 call
        // share it.
        byte[] temp = new byte[tlvData.length + 2];

        byte[] bcdLen = ByteUtils.int2BCDByteArray(tlvData.length);
        temp[0] = bcdLen[0];
        temp[1] = bcdLen[1];

        System.arraycopy(tlvData, 0, temp, 2, tlvData.length);

        if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K200|| ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100P) {
            sendCommand(cmd, temp);
        } else if(ConnSession.getInstance().getConnectMachine() == Event.ConnectMachine.K100) {
           // The int result from EmvL2 goes to onReceiveSetPosTerminal unchanged.
           int ret = EmvL2.getInstance().setTerminalAttribute(temp, temp.length);
            LogUtils.debug("K100 requestPbocSetPosTerminal() result：{}", ret);
            if (null != callback) {
                callback.onReceiveSetPosTerminal(ret);
            }
        }
    }

    @Override
    public void requestCalculationMAC(int keyOwner, int encryType, int verifyType, byte[] data) {
        byte[] cmd = PackageUtils.CMD_DEVICE_CALCULATION_MAC;
        CalculationMAC mac = new CalculationMAC(keyOwner, encryType, verifyType, data);

        // Three header bytes, two length bytes, then the text: a 16-byte text gives a 21-byte
        // payload.
        int dataSize = 3 + mac.getText().length + 2;
        byte[] cmdData = new byte[dataSize];

        int offset = 0;
        cmdData[offset++] = (byte) mac.getKeyOwner();
        cmdData[offset++] = (byte) mac.getMacType();
        cmdData[offset++] = (byte) mac.getCertificateFormat();

        byte[] bcdLen = ByteUtils.int2BCDByteArray(mac.getText().length);
        cmdData[offset++] = bcdLen[0];
        cmdData[offset++] = bcdLen[1];

        System.arraycopy(mac.getText(), 0, cmdData, offset, mac.getText().length);

        sendCommand(cmd, cmdData);
    }

    @Override
    public void requestReset() {
        byte[] cmd = PackageUtils.CMD_DEVICE_RESET_MPOS;
        // Reset skips sendCommand and the bus, going through DatahubInit instead.
        DatahubInit.getInstance().requestResetMpos(cmd);
    }

    public void onSetConfirmCardNoResponse(boolean isCorrect) {
        // Posts the cardholder's answer on the bus; true maps to Status.OK and false to
        // Status.ERROR.
        ConfirmCardNoResult confirmCardNoResult = new ConfirmCardNoResult(isCorrect ? Status.OK : Status.ERROR);
        EventBus.getDefault().post(confirmCardNoResult);
    }

    public void onSetSelAppResponse(int selectedIndex){
        // The zero-based index is sent one-based, so selecting index 0 posts 1. The status here is
        // always OK.
        SelAppResult selAppResult = new SelAppResult(Status.OK,(selectedIndex + 1));
        EventBus.getDefault().post(selAppResult);
    }

    public void onCardHolderInputPinResult(boolean success,boolean numOrPwd){
        // numOrPwd is passed through unchanged next to the mapped status.
        InputPwdResult inputPwdResult = new InputPwdResult(success ? Status.OK : Status.ERROR,numOrPwd);
        EventBus.getDefault().post(inputPwdResult);
    }

    public void onSetCertVerifyResponse(boolean flag){
        CerVerifyResult cerVerifyResult = new CerVerifyResult(flag ? Status.OK : Status.ERROR);
        EventBus.getDefault().post(cerVerifyResult);
    }

    public void requestIcTrack() {
        byte[] cmd = PackageUtils.CMD_CARD_IC_TRACK;
        // Empty payload: the command id alone is sent, as in requestIccState.
        byte[] cmdData = new byte[]{};
        sendCommand(cmd, cmdData);
    }

    public void requestSendApduEx(int slotNo, byte[] apdu_1, int apduLen_1, byte[] apdu_2, int apduLen_2) {
        byte[] cmd = PackageUtils.CMD_ICC_SEND_APDU;

        // Each APDU gets its own two-byte length: with lengths 5 and 7 the payload is 1 + 2 + 5 +
        // 2 + 7 = 17 bytes.
        int totalLength =  1 + 2 + apduLen_1 + 2 + apduLen_2;
        byte[] temp = new byte[totalLength];

        int offset = 0;
        temp[offset++] = (byte) slotNo;

        byte[] bcdLen_1 = ByteUtils.int2BCDByteArray(apduLen_1);
        temp[offset++] = bcdLen_1[0];
        temp[offset++] = bcdLen_1[1];
        System.arraycopy(apdu_1, 0, temp, offset, apduLen_1);
        offset += apduLen_1;

        byte[] bcdLen_2 = ByteUtils.int2BCDByteArray(apduLen_2);
        temp[offset++] = bcdLen_2[0];
        temp[offset++] = bcdLen_2[1];
        // offset now points just past the second length bytes, so the second APDU fills the rest
        // of the buffer exactly.
        System.arraycopy(apdu_2, 0, temp, offset, apduLen_2);

        sendCommand(cmd, temp);
    }
}
