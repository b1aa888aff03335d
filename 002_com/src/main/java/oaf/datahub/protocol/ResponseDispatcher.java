/*
 * Receives each InstructionPacket through greenrobot EventBus, matches the first two bytes of its
 * instruction against the command codes in PackageUtils, and republishes the response bytes as a
 * typed result object on the default EventBus. Most commands wrap the raw bytes directly into a
 * result class inside the dispatch method. Card check, IC track, battery and serial-number
 * responses go through private handle methods that first look at the length or the first byte.
 * Those methods choose which result or error type to post. Code waiting for an answer subscribes
 * to the result type rather than to this class. The class has no fields, so it shares no state
 * between packets.
 */
package oaf.datahub.protocol;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.libpboc.callback.QPbocResult;
import com.dorvovan.oaf.card.ApduResult;
import com.dorvovan.oaf.card.CheckCardError;
import com.dorvovan.oaf.card.ICCardState;
import com.dorvovan.oaf.card.IcTrackInfo;
import com.dorvovan.oaf.card.MagCardInfo;
import com.dorvovan.oaf.card.PowerOnICCardBean;
import com.dorvovan.oaf.card.Result0LLVar;
import com.dorvovan.oaf.card.ResultCalculationMAC;
import com.dorvovan.oaf.card.ResultVar;
import com.dorvovan.oaf.device.AuthInfo;
import com.dorvovan.oaf.device.BatteryInfo;
import com.dorvovan.oaf.device.BtOp;
import com.dorvovan.oaf.datahub.device.mpos.DateTime;
import com.dorvovan.oaf.device.DeviceInfo;
import com.dorvovan.oaf.api.common.EchoInfo;
import com.dorvovan.oaf.device.HWVer;
import com.dorvovan.oaf.device.ResultUpdateAppFirmware;
import com.dorvovan.oaf.device.ResultVarL0;
import com.dorvovan.oaf.device.Ryx_ResultVar;
import com.dorvovan.oaf.device.SetSNResult;
import com.dorvovan.oaf.device.ShowMultiLineResult;
import com.dorvovan.oaf.jf_card.EncryptIcDataResult;
import com.dorvovan.oaf.jf_card.ReadCardResult;
import com.dorvovan.oaf.jf_card.ReadTerminalResult;
import com.dorvovan.oaf.key.CheckKeyResult;
import com.dorvovan.oaf.key.Result1LLVar;
import com.dorvovan.oaf.peripheral.ResultInputAmount;
import com.dorvovan.oaf.peripheral.ResultInputPIN;

import de.greenrobot.event.EventBus;

/**
 * Its handler is only called once an instance is registered with the bus that carries
 * InstructionPacket events.
 */
public class ResponseDispatcher {

    /**
     * EventBus 2 calls a method with this name for each posted InstructionPacket, on a background
     * thread rather than the main thread. The instruction must hold at least two bytes, since
     * bytes 0 and 1 are read for every check. Several branches read receiveData.length, so the
     * response array must not be null.
     */
    public void onEventBackgroundThread(InstructionPacket instructionPacket) {

        /*
        必须先要判断指令，才能知道返回数据所对应的类型
         */
        byte[] instruction=instructionPacket.getInstruction();
        byte[] receiveData=instructionPacket.getReceiveData();
        // Both arrays are logged as spaced hex before dispatch, so raw traffic can be traced even
        // for commands that no branch matches.
        LogUtils.debug("get instruction:{}", ByteUtils.byteArray2HexStringWithSpace(instruction));
        LogUtils.debug("get receiveData:{}", ByteUtils.byteArray2HexStringWithSpace(receiveData));

        // Each test is a separate if rather than else-if, so all tests run for every packet and
        // every matching one posts; a packet that matches none posts nothing. Only the first two
        // instruction bytes are compared, so any further bytes do not affect routing.
        if(instruction[0] == PackageUtils.CMD_CARD_CHECK[0] && instruction[1] == PackageUtils.CMD_CARD_CHECK[1]){
            handleMagCard(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_CARD_CLOSE[0] && instruction[1] == PackageUtils.CMD_CARD_CLOSE[1]){
            // Close-check-card and reset pass a fixed 2 as the second Result1LLVar argument, while
            // the key and terminal branches further down pass the full response length.
            EventBus.getDefault().post(new Result1LLVar(receiveData,2, Result1LLVar.INSTRUCTION.CLOSE_CHECK_CARD));
        }
        if(instruction[0] == PackageUtils.CMD_DEVICE_RESET_MPOS[0] && instruction[1] == PackageUtils.CMD_DEVICE_RESET_MPOS[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,2, Result1LLVar.INSTRUCTION.RESET));
        }
        if(instruction[0] == PackageUtils.CMD_ICC_GET_STATE[0] && instruction[1] == PackageUtils.CMD_ICC_GET_STATE[1]){
            handleIccState(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_ICC_POWER_ON[0] && instruction[1] == PackageUtils.CMD_ICC_POWER_ON[1]){
            handlePowerOn(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_ICC_POWER_OFF[0] && instruction[1] == PackageUtils.CMD_ICC_POWER_OFF[1]){
            handlePowerOff(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_ICC_SEND_APDU[0] && instruction[1] == PackageUtils.CMD_ICC_SEND_APDU[1]){
            handleApduResult(receiveData);
        }

        if(instruction[0] == PackageUtils.CMD_GET_HW_VER[0] && instruction[1] == PackageUtils.CMD_GET_HW_VER[1]){
            handleHwVer(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_GET_BAT[0] && instruction[1] == PackageUtils.CMD_GET_BAT[1]){
            handleBattery(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_DEVICE_GET_INFO[0] && instruction[1] == PackageUtils.CMD_DEVICE_GET_INFO[1]){
            handleDeviceInfo(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_SET_SN[0] && instruction[1] == PackageUtils.CMD_SET_SN[1]){
            handleSetSn(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_ECHO[0] && instruction[1] == PackageUtils.CMD_ECHO[1]){
            handleEcho(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_AUTH[0] && instruction[1] == PackageUtils.CMD_AUTH[1]){
            handleAuth(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_OP_BT[0] && instruction[1] == PackageUtils.CMD_OP_BT[1]){
            handleBtOp(receiveData);
        }
        if(instruction[0] == PackageUtils.CMD_GET_DEVICE_TIME[0] && instruction[1] == PackageUtils.CMD_GET_DEVICE_TIME[1]){
            handleDateTime(receiveData);
        }

        // Track data is not posted raw; handleIcTrack converts it to a hex string first and turns
        // parse failures into a card error.
        if(instruction[0] == PackageUtils.CMD_CARD_IC_TRACK[0] && instruction[1] == PackageUtils.CMD_CARD_IC_TRACK[1]){
            handleIcTrack(receiveData);
        }

        if(instruction[0] == PackageUtils.CMD_SHOW_MULTI_LINE[0] && instruction[1] == PackageUtils.CMD_SHOW_MULTI_LINE[1]){
            EventBus.getDefault().post(new ShowMultiLineResult(true));//该返回消息无数据返回
        }

        if(instruction[0] == PackageUtils.CMD_TERMINAL_UPDATE_APP_FIRMWARE[0] && instruction[1] == PackageUtils.CMD_TERMINAL_UPDATE_APP_FIRMWARE[1]){
            EventBus.getDefault().post(new ResultUpdateAppFirmware(receiveData));
        }

        if(instruction[0] == PackageUtils.CMD_DOWNLOAD_FILE[0] && instruction[1] == PackageUtils.CMD_DOWNLOAD_FILE[1]){
            EventBus.getDefault().post(new ResultVarL0(receiveData));
        }

        if(instruction[0] == PackageUtils.CMD_TERMINAL_SET_PUBLIC_KEY[0] && instruction[1] == PackageUtils.CMD_TERMINAL_SET_PUBLIC_KEY[1]){
            // From here on, several commands post the same Result1LLVar type, and only the
            // INSTRUCTION tag tells subscribers which command answered.
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.SET_PUBLIC_KEY));
        }
        if(instruction[0] == PackageUtils.CMD_TERMINAL_SET_AID[0] && instruction[1] == PackageUtils.CMD_TERMINAL_SET_AID[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.SET_AID));
        }

        if(instruction[0] == PackageUtils.CMD_DEVICE_UPDATE_MASTER_KEY[0] && instruction[1] == PackageUtils.CMD_DEVICE_UPDATE_MASTER_KEY[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.UPDATE_MASTER_KEY));
        }
        if(instruction[0] == PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY[0] && instruction[1] == PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.UPDATE_ENC_MASTER_KEY));
        }
        if(instruction[0] == PackageUtils.CMD_DEVICE_UPDATE_WORKING_KEY[0] && instruction[1] == PackageUtils.CMD_DEVICE_UPDATE_WORKING_KEY[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.UPDATE_WORKING_KEY));
        }

        if(instruction[0] == PackageUtils.CMD_DEVICE_CHECK_MAC[0] && instruction[1] == PackageUtils.CMD_DEVICE_CHECK_MAC[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.DEVICE_CHECK_MAC));
        }
        if(instruction[0] == PackageUtils.CMD_DEVICE_SET_PK_CERTIFICATE[0] && instruction[1] == PackageUtils.CMD_DEVICE_SET_PK_CERTIFICATE[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.SET_PK_CERTIFICATE));
        }
        if(instruction[0] == PackageUtils.CMD_DEVICE_DESBYTMSKEY[0] && instruction[1] == PackageUtils.CMD_DEVICE_DESBYTMSKEY[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.DEVICE_DESBYTMSKEY));
        }

        if(instruction[0] == PackageUtils.CMD_PBOC_START_PBOC_OPTION[0] && instruction[1] == PackageUtils.CMD_PBOC_START_PBOC_OPTION[1]){
            // Start-PBOC and write-PIN both post a plain ResultVar with no tag, so a ResultVar
            // subscriber cannot tell from the object alone which of the two commands produced it.
            EventBus.getDefault().post(new ResultVar(receiveData));
        }
        if(instruction[0] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[0] && instruction[1] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[1]){
            EventBus.getDefault().post(new Result0LLVar(receiveData));
        }
        if(instruction[0] == PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE[0] && instruction[1] == PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE[1]){
            EventBus.getDefault().post(new Result1LLVar(receiveData,receiveData.length, Result1LLVar.INSTRUCTION.TERMINAL_SET_ATTRIBUTE));
        }

        if(instruction[0] == PackageUtils.CMD_DEVICE_CALCULATION_MAC[0] && instruction[1] == PackageUtils.CMD_DEVICE_CALCULATION_MAC[1]){
            EventBus.getDefault().post(new ResultCalculationMAC(receiveData));
        }

        if(instruction[0] == PackageUtils.CMD_PERIPHERAL_INPUT_PIN[0] && instruction[1] == PackageUtils.CMD_PERIPHERAL_INPUT_PIN[1]){
            EventBus.getDefault().post(new ResultInputPIN(receiveData));
        }
        if(instruction[0] == PackageUtils.CMD_PERIPHERAL_INPUT_MONEY[0] && instruction[1] == PackageUtils.CMD_PERIPHERAL_INPUT_MONEY[1]){
            EventBus.getDefault().post(new ResultInputAmount(receiveData));
        }
        if(instruction[0] == PackageUtils.CMD_CHECK_KEY[0] && instruction[1] == PackageUtils.CMD_CHECK_KEY[1]){
            EventBus.getDefault().post(new CheckKeyResult(receiveData));
        }

        if(instruction[0] == PackageUtils.CMD_PBOC_START_QPBOC_OPTION[0] && instruction[1] == PackageUtils.CMD_PBOC_START_QPBOC_OPTION[1]){
            EventBus.getDefault().post(new QPbocResult(receiveData));
        }
        if(instruction[0] == PackageUtils.CMD_GET_SN[0] && instruction[1] == PackageUtils.CMD_GET_SN[1]){
            // GET_SN and SET_MAC share Ryx_ResultVar and are told apart only by its INSTRUCTION
            // tag.
            EventBus.getDefault().post(new Ryx_ResultVar(receiveData,Ryx_ResultVar.INSTRUCTION.GET_PSAMNO));
        }

        if(instruction[0] == PackageUtils.CMD_SET_MAC[0] && instruction[1] == PackageUtils.CMD_SET_MAC[1]){
            EventBus.getDefault().post(new Ryx_ResultVar(receiveData,Ryx_ResultVar.INSTRUCTION.GETMAC));
        }
        if(instruction[0] == PackageUtils.CMD_WRITE_PIN[0] && instruction[1] == PackageUtils.CMD_WRITE_PIN[1]){
            EventBus.getDefault().post(new ResultVar(receiveData));
        }

        if(instruction[0] == PackageUtils.CMD_ENCRYPT_IC_DATA[0] && instruction[1] == PackageUtils.CMD_ENCRYPT_IC_DATA[1]){
            // Both IC-data encryption commands post the same EncryptIcDataResult type, so
            // subscribers see no difference between them.
            EventBus.getDefault().post(new EncryptIcDataResult(receiveData));
        }
        if(instruction[0] == PackageUtils.CMD_ENCRYPT_IC_K200_DATA[0] && instruction[1] == PackageUtils.CMD_ENCRYPT_IC_K200_DATA[1]){
            EventBus.getDefault().post(new EncryptIcDataResult(receiveData));
        }

        if(instruction[0] == PackageUtils.CMD_100P_READ_CARD[0] && instruction[1] == PackageUtils.CMD_100P_READ_CARD[1]){
            EventBus.getDefault().post(new ReadCardResult(receiveData));
        }
        if(instruction[0] == PackageUtils.CMD_TERMINAL_TYPE[0] && instruction[1] == PackageUtils.CMD_TERMINAL_TYPE[1]){
            EventBus.getDefault().post(new ReadTerminalResult(receiveData));
        }
    }

    /**
     * Only the first response byte reaches BtOp and any later bytes are dropped; an empty response
     * throws ArrayIndexOutOfBoundsException here.
     */
    private void handleBtOp(byte[] receiveData) {
        EventBus.getDefault().post(new BtOp(receiveData[0]));
    }

    private void handleAuth(byte[] receiveData) {
        EventBus.getDefault().post(new AuthInfo(receiveData));
    }

    private void handleEcho(byte[] receiveData) {
        EventBus.getDefault().post(new EchoInfo(receiveData));
    }

    private void handleSetSn(byte[] receiveData) {
        SetSNResult setSNResult;
        // Success needs exactly one byte equal to 0x00. For example, {0x00} gives true, while
        // {0x00, 0x00}, {0x01} and an empty array all give false.
        if(receiveData.length==1&&receiveData[0]==0x00){
            setSNResult=new SetSNResult(true);
        }else{
            setSNResult=new SetSNResult(false);
        }
        EventBus.getDefault().post(setSNResult);
    }

    private void handleDeviceInfo(byte[] receiveData) {
        EventBus.getDefault().post(new DeviceInfo(receiveData));
    }

    private void handleDateTime(byte[] receiveData) {
        EventBus.getDefault().post(new DateTime(receiveData));
    }

    private void handleBattery(byte[] receiveData) {
        BatteryInfo batteryInfo=new BatteryInfo();
        // Only a three-byte response is parsed: bytes 0 and 1 are combined by ByteUtils.byte2int
        // into the millivolt value, and byte 2 becomes the state.
        if(receiveData.length==3){
            batteryInfo.setmV(ByteUtils.byte2int(receiveData[0],receiveData[1]));
            batteryInfo.setState(receiveData[2]);
        }else{
            // Any other length, including empty, still posts a result so subscribers are not left
            // waiting, with 0 mV and state 1.
            batteryInfo.setmV(0);
            batteryInfo.setState(1);
        }
        EventBus.getDefault().post(batteryInfo);
    }

    private void handleHwVer(byte[] receiveData) {
        EventBus.getDefault().post(new HWVer(receiveData));
    }

    private void handleApduResult(byte[] receiveData) {
        ApduResult apduResult = new ApduResult(receiveData);
        EventBus.getDefault().post(apduResult);
    }

    private void handlePowerOff(byte[] receiveData) {

    }

    private void handlePowerOn(byte[] receiveData) {
        PowerOnICCardBean powerOnICCardBean = new PowerOnICCardBean(receiveData);
        EventBus.getDefault().post(powerOnICCardBean);
    }

    private void handleIccState(byte[] receiveData) {
        ICCardState iccCardState = new ICCardState(receiveData);
        EventBus.getDefault().post(iccCardState);
    }

    /**
     * The first response byte selects between posting a CheckCardError and posting a MagCardInfo.
     * This MagCardInfo is built before the length check, but it is posted only for the 0x02 and
     * 0x04 cases.
     */
    private void handleMagCard(byte[] receiveData) {
        MagCardInfo magCardInfo = new MagCardInfo(receiveData);
        // An empty response is reported as the same 0x31 error as an explicit 0x31 byte. The early
        // return keeps receiveData[0] from being read on an empty array.
        if(receiveData.length==0){
            EventBus.getDefault().post(new CheckCardError((byte)0x31));
            return;
        }
        // Bytes 0x31, 0x10, 0x11 and 0x00 post a CheckCardError carrying that byte. Bytes 0x41,
        // 0x01 and 0x21 post a fresh MagCardInfo built from the whole response.
        switch (receiveData[0]) {
            case (byte)0x31:
                EventBus.getDefault().post(new CheckCardError(receiveData[0]));
                break;
            case (byte)0x41:
                EventBus.getDefault().post(new MagCardInfo(receiveData));
                break;
            case (byte)0x10:
            case (byte)0x11:
            case (byte)0x0:
                EventBus.getDefault().post(new CheckCardError(receiveData[0]));
                break;
            case (byte)0x1:
                EventBus.getDefault().post(new MagCardInfo(receiveData));
                break;
            case (byte)0x2:
                // Unlike the other MagCardInfo cases, 0x02 and 0x04 reuse the instance made above
                // and overwrite its card type with 2 or 4 before posting.
                magCardInfo.setCardType(2);
                EventBus.getDefault().post(magCardInfo);
                break;
            case (byte)0x4:
                magCardInfo.setCardType(4);
                EventBus.getDefault().post(magCardInfo);
                break;
            case (byte)0x21:
                EventBus.getDefault().post(new MagCardInfo(receiveData));
                break;
            // Any other first byte posts nothing, so a subscriber waiting on this card check gets
            // no event for it.
            default:
                break;
        }
    }

    private void handleIcTrack(byte[] receiveData) {
        // icTrackInfo stays null when conversion fails, which the check below uses to avoid
        // posting a second event after the error.
        IcTrackInfo icTrackInfo=null;
        try{
            String track = ByteUtils.byteArray2HexString(receiveData);
            icTrackInfo=new IcTrackInfo(track);
        }catch (Exception ex){
            // Any exception from the hex conversion or from the IcTrackInfo constructor is
            // reported as CheckCardError 0x11 instead of escaping the background thread.
            EventBus.getDefault().post(new CheckCardError((byte)0x11));
        }
        // Exactly one event is posted per track response: the parsed track info on success, or the
        // error posted above on failure.
        if(icTrackInfo!=null){
            EventBus.getDefault().post(icTrackInfo);
        }
    }
}
