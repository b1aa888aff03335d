/*
 * Builds command frames for the card reader and posts them on the default EventBus as RequestData,
 * which pairs a command tag with payload bytes for a RequestData subscriber to send. Replies come
 * back as events handled by the shared CardCallbackDispatcher. The dispatcher is static, so all
 * instances share one callback: the constructor and setCallback register it with the bus, and
 * setCallback(null) unregisters it. The onSet... methods and onCardHolderInputPinResult post the
 * application's answers to card prompts back on the bus as result events. Variable-length payloads
 * put the two bytes from int2BCDByteArray ahead of the data.
 */
package com.dorvovan.oaf.ys_mpos;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.libpboc.Status;
import com.dorvovan.libpboc.callback.CerVerifyResult;
import com.dorvovan.libpboc.callback.ConfirmCardNoResult;
import com.dorvovan.libpboc.callback.InputPwdResult;
import com.dorvovan.libpboc.callback.SelAppResult;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.key.CalculationMAC;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocAttribute;
import com.dorvovan.oaf.ys_apiv2.YS_CallBackCardInterface;
import com.dorvovan.oaf.ys_apiv2.YS_RequestCardInterface;

import de.greenrobot.event.EventBus;

import oaf.datahub.DatahubInit;
import oaf.datahub.protocol.PackageUtils;
import oaf.datahub.protocol.RequestData;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;

public class YS_CardAPI implements YS_RequestCardInterface{
    /**
     * Static, so it is created once by the first constructor and shared by every instance; a later
     * setCallback on any instance replaces the callback that all of them deliver to.
     */
    private static CardCallbackDispatcher dispatcher;

    public YS_CardAPI(){
        if(dispatcher==null){
            dispatcher=new CardCallbackDispatcher();
        }
        // isRegistered is checked first because EventBus throws if the same subscriber is
        // registered twice.
        if(!EventBus.getDefault().isRegistered(dispatcher)){
            EventBus.getDefault().register(dispatcher);
        }
    }
    public static void unRegister(){
        EventBus.getDefault().unregister(dispatcher);
    }

    public void setCallback(YS_CallBackCardInterface yscbci) {
        if(yscbci==null){
            // A null callback unregisters the dispatcher but leaves its previous callback in
            // place; a later non-null setCallback, or a new instance, registers it again.
            unRegister();
        }else{
            dispatcher.setCallback(yscbci);
            if(!EventBus.getDefault().isRegistered(dispatcher)){
                EventBus.getDefault().register(dispatcher);
            }
        }
    }

    private void postRequest(byte[] cmdTag, byte[] send){
        EventBus.getDefault().post(new RequestData(cmdTag,send));
    }

    @Override
    public void requestIccState() {
        // The status request has an empty payload, so the tag alone identifies the command.
        byte[] cmdTag = PackageUtils.CMD_ICC_GET_STATE;
        byte[] send = new byte[]{};
        postRequest(cmdTag,send);
    }

    @Override
    public void requestPowerOnIcc(int slot, int voltage, int overtime) {
        byte[] cmdTag = PackageUtils.CMD_ICC_POWER_ON;
        // Builds a string of six zeros followed by the two-digit timeout, so overtime 30 gives
        // "00000030". Its first four converted bytes go after the slot and voltage to fill the
        // six-byte frame.
        byte[] time = ByteUtils.hexString2ByteArray(String.format("%06d%02d", 0, overtime));
        int index = 0;
        byte[] send = new byte[6];
        send[index++]=(byte)slot;
        send[index++]=(byte)voltage;
        System.arraycopy(time,0,send,index,4);
        postRequest(cmdTag,send);
    }

    public void requestPowerOffIcc(int slot) {
        byte[] cmdTag = PackageUtils.CMD_ICC_POWER_OFF;
        byte[] send = new byte[]{(byte) slot};
        postRequest(cmdTag,send);
    }

    @Override
    public void requestSendApdu(int slot, byte[] apduSend, int apduSendLength) {
        byte[] cmdTag = PackageUtils.CMD_ICC_SEND_APDU;
        int index = 0;
        byte[] apduLen = ByteUtils.int2BCDByteArray(apduSendLength);
        // The frame is the slot, two length bytes, then the APDU. apduSendLength must not exceed
        // apduSend.length or arraycopy throws; a smaller value sends only the leading bytes.
        byte[] send = new byte[3+apduSendLength];
        send[index++]=(byte)slot;
        send[index++]=apduLen[0];
        send[index++]=apduLen[1];
        System.arraycopy(apduSend,0,send,index,apduSendLength);
        postRequest(cmdTag,send);
    }

    @Override
    public void requestCheckCard(int slot, int timeout, int cardType, int type) {
        byte[] cmdTag=PackageUtils.CMD_CARD_CHECK;
        // The timeout is cast to short before it is split into two bytes, so values above 32767
        // wrap. The five-byte frame is the slot, the two timeout bytes, the card type and the
        // type.
        byte[] time= ByteUtils.short2ByteArrayHigh((short) timeout);
        byte[] send=new byte[5];
        send[0]=(byte)slot;
        send[1] =time[0];
        send[2] =time[1];
        send[3]=(byte)cardType;
        send[4]=(byte) type;
        postRequest(cmdTag,send);
    }

    public void requestCheckCard(int slot, int timeout, int cardType, int type, byte[] keyIndex) {
        byte[] cmdTag=PackageUtils.CMD_CARD_CHECK;
        byte[] time= ByteUtils.short2ByteArrayHigh((short) timeout);
        // The frame starts with the same five bytes as the four-argument overload, then a count
        // byte and the key index bytes, so a 3-byte keyIndex gives a 9-byte frame. The count is
        // cast to a byte, so lengths above 255 wrap in that field.
        int length=6+keyIndex.length;
        byte[] send=new byte[length];
        send[0]=(byte)slot;
        send[1] =time[0];
        send[2] =time[1];
        send[3]=(byte)cardType;
        send[4]=(byte) type;
        send[5]=(byte) keyIndex.length;
        System.arraycopy(keyIndex,0,send,6,keyIndex.length);
        postRequest(cmdTag,send);
    }

    @Override
    public void requestCloseCheckCard(int slot) {
        byte[] cmdTag=PackageUtils.CMD_CARD_CLOSE;
        byte[] send=new byte[1];
        send[0]=(byte)slot;
        postRequest(cmdTag,send);
    }

    @Override
    public void requestPbocStartOption(StartPbocOptionAttribute pboc) {
        // The command is framed and posted only when the connected machine is K200 or K100P; for
        // any other machine the call returns without sending.
        if(ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K200 ||ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K100P){
            byte[] cmdTag= PackageUtils.CMD_PBOC_START_PBOC_OPTION;
            byte[] pbocTLV=pboc.getTlv();
            // The frame is two length bytes followed by the attribute's TLV, so a 40-byte TLV
            // gives a 42-byte frame.
            byte[] send=new byte[2+pbocTLV.length];
            int index=0;
            byte[] lengthByte=ByteUtils.int2BCDByteArray(pbocTLV.length);
            send[index++]=lengthByte[0];
            send[index++]=lengthByte[1];
            System.arraycopy(pbocTLV,0,send,index,pbocTLV.length);
            postRequest(cmdTag,send);
        }else if(ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K100){
            //TODO:K100的调用方式
        }
    }

    @Override
    public void requestPbocSecondAuthorize(byte[] pin) {
        byte[] send=null;
        if(ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K200 ||ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K100P){
            byte[] cmdTag= PackageUtils.CMD_PBOC_SECOND_AUTHORIZE;
            // The PIN bytes are wrapped in PbocAttribute and framed the same way as the start
            // option.
            PbocAttribute pboc=new PbocAttribute(pin);
            byte[] pbocTLV=pboc.getTlv();
            send=new byte[2+pbocTLV.length];
            int index=0;
            byte[] lengthByte=ByteUtils.int2BCDByteArray(pbocTLV.length);
            send[index++]=lengthByte[0];
            send[index++]=lengthByte[1];
            System.arraycopy(pbocTLV,0,send,index,pbocTLV.length);
            postRequest(cmdTag,send);
        }else if(ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K100){
            //TODO:K100的调用方式
        }
    }

    @Override
    public void requestPbocEndOption(int indication) {
        byte[] cmdTag=PackageUtils.CMD_PBOC_END_PBOC_OPTION;
        byte[] send=new byte[1];
        send[0]=(byte)indication;
        postRequest(cmdTag,send);
    }

    @Override
    public void requestPbocStartQPBOCOption(PbocQPBOCProcessAttribute qppboc) {
        // Unlike the other PBOC requests, this one posts whatever machine is connected.
        byte[] cmdTag= PackageUtils.CMD_PBOC_START_QPBOC_OPTION;
        byte[] qpbocTlv=qppboc.getTlv();
        byte[] send=new byte[2+qpbocTlv.length];
        int index=0;
        byte[] lengthByte=ByteUtils.int2BCDByteArray(qpbocTlv.length);
        send[index++]=lengthByte[0];
        send[index++]=lengthByte[1];
        System.arraycopy(qpbocTlv,0,send,index,qpbocTlv.length);
        postRequest(cmdTag,send);
    }

    @Override
    public void requestPbocSetPosTerminal(byte[] terminal) {
        byte[] cmdTag=PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE;
        // The frame is built before the machine check, but it is posted only for K200 and K100P.
        PbocAttribute  pboc=new PbocAttribute(terminal);
        byte[] pbocTlv=pboc.getTlv();
        byte[] send=new byte[2+pbocTlv.length];
        int index=0;
        byte[] lengthByte=ByteUtils.int2BCDByteArray(pbocTlv.length);
        send[index++]=lengthByte[0];
        send[index++]=lengthByte[1];
        System.arraycopy(pbocTlv,0,send,index,pbocTlv.length);
        if(ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K200 ||ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K100P){
            postRequest(cmdTag,send);
        }else if(ConnSession.getInstance().getConnectMachine()== Event.ConnectMachine.K100){
            //TODO:K100的调用方式
        }
    }

    @Override
    public void requestCalculationMAC(int keyOwner, int macType, int keyIndex, byte[] contentText) {
        byte[] cmdTag=PackageUtils.CMD_DEVICE_CALCULATION_MAC;
        CalculationMAC calculationMAC=new CalculationMAC(keyOwner,macType,keyIndex,contentText);
        int index=0;
        // The frame has three header bytes (key owner, MAC type, certificate format), two length
        // bytes, then the text, so it is the text length plus five.
        byte[] send=new byte[3+calculationMAC.getText().length+2];
        send[index++]=(byte)calculationMAC.getKeyOwner();
        send[index++]=(byte)calculationMAC.getMacType();
        send[index++]=(byte)calculationMAC.getCertificateFormat();
        byte[] lengthByte=ByteUtils.int2BCDByteArray(calculationMAC.getText().length);
        send[index++]=lengthByte[0];
        send[index++] =lengthByte[1];
        System.arraycopy(calculationMAC.getText(),0,send,index,calculationMAC.getText().length);
        postRequest(cmdTag,send);
    }

    @Override
    public void requestReset() {
        byte[] cmdTag = PackageUtils.CMD_DEVICE_RESET_MPOS;
        // Reset bypasses the EventBus; the tag is passed straight to DatahubInit.
        DatahubInit.getInstance().requestResetMpos(cmdTag);
    }

    public void onSetConfirmCardNoResponse(boolean isTrue) {
        // Posts the card-number confirmation answer as a ConfirmCardNoResult on the bus; true maps
        // to Status.OK and false to Status.ERROR.
        ConfirmCardNoResult confirmCardNoResult=new ConfirmCardNoResult(isTrue? Status.OK:Status.ERROR);
        EventBus.getDefault().post(confirmCardNoResult);
    }

    public void onSetSelAppResponse(int position) {
        // Adds one before posting, so list position 0 is sent as application 1; the status is
        // always OK.
        int realPosition =position+1;
        SelAppResult appResult=new SelAppResult(Status.OK,realPosition);
        EventBus.getDefault().post(appResult);
    }

    public void onCardHolderInputPinResult(boolean isLegal, boolean isByPass) {
        // isLegal selects OK or ERROR, and isByPass is carried unchanged in the result.
        InputPwdResult inputPwdResult=new InputPwdResult(isLegal?Status.OK:Status.ERROR,isByPass);
        EventBus.getDefault().post(inputPwdResult);
    }

    public void onSetCertVerifyResponse(boolean isTrue) {
        CerVerifyResult cerVerifyResult=new CerVerifyResult(isTrue?Status.OK:Status.ERROR);
        EventBus.getDefault().post(cerVerifyResult);
    }

    public void requestIcTrack() {
        byte[] cmdTag=PackageUtils.CMD_CARD_IC_TRACK;
        byte[] send=new byte[]{};
        postRequest(cmdTag,send);
    }

    public void requestSendApduEx(int slot, byte[] apduSend, int apduSendLength, byte[] apduSendEx, int apduSendExLength) {
        byte[] cmdTag=PackageUtils.CMD_ICC_SEND_APDU;
        int index=0;
        // The frame is the slot, two length bytes, the first APDU, then two more length bytes and
        // the extra data, so lengths 5 and 4 give 3+5+2+4 = 14 bytes. It uses the same command tag
        // as requestSendApdu.
        byte[] send=new byte[3+apduSendLength+2+apduSendExLength];
        send[index++]=(byte)slot;
        byte[] lengthByte=ByteUtils.int2BCDByteArray(apduSendLength);
        send[index++]=lengthByte[0];
        send[index++]=lengthByte[1];
        System.arraycopy(apduSend,0,send,index,apduSendLength);
        // The index must move past the first APDU before the second length is written, or those
        // bytes would overwrite it.
        index+=apduSendLength;
        byte[] lengthExByte=ByteUtils.int2BCDByteArray(apduSendExLength);
        send[index++]=lengthExByte[0];
        send[index++]=lengthExByte[1];
        System.arraycopy(apduSendEx,0,send,index,apduSendExLength);
        postRequest(cmdTag, send);
    }
}
