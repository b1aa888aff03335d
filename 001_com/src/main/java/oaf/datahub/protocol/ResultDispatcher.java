/*
 * Turns device responses into typed result objects and posts them on the default greenrobot
 * EventBus. Each InstructionPacket arrives through onEventBackgroundThread, the first two bytes of
 * its instruction pick a branch, and the payload goes either straight into an entity constructor
 * or through one of the private helpers (echo, battery, card info, IC track). The static
 * is_api_library flag, set through setApiLibrary, gates a subset of branches. When it is false,
 * responses to those instructions are matched but dropped, so the flag must be set before those
 * responses arrive. For the callback to run at all, an instance has to be registered with the bus
 * that posts InstructionPacket.
 */
package oaf.datahub.protocol;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.api.cardReader.CardInfoEntity;
import com.dorvovan.oaf.api.common.APIResultEntity;
import com.dorvovan.oaf.api.common.EchoInfo;
import com.dorvovan.oaf.api.display.DisplayMultiLineResult;
import com.dorvovan.oaf.api.display.DisplayQRCodeResult;
import com.dorvovan.oaf.api.emv.ICCardWriteResultEntity;
import com.dorvovan.oaf.api.emv.SetTlvResultEntity;
import com.dorvovan.oaf.api.iccard.ApduResultEntity;
import com.dorvovan.oaf.api.iccard.ICCardStateEntity;
import com.dorvovan.oaf.api.iccard.IcTrackInfoEntity;
import com.dorvovan.oaf.api.iccard.PowerOnResultEntity;
import com.dorvovan.oaf.api.pinpad.AuthInfoEntity;
import com.dorvovan.oaf.api.pinpad.CalculationMacEntity;
import com.dorvovan.oaf.api.pinpad.DeviceTwentyOneEntity;
import com.dorvovan.oaf.api.pinpad.InputAmountEntity;
import com.dorvovan.oaf.api.pinpad.InputPinEntity;
import com.dorvovan.oaf.api.pinpad.InputTextEntity;
import com.dorvovan.oaf.api.printer.PrinterResultEntity;
import com.dorvovan.oaf.api.storage.DeleteRecordEntity;
import com.dorvovan.oaf.api.storage.ResultRecordEntity;
import com.dorvovan.oaf.api.storage.WriteRecordEntity;
import com.dorvovan.oaf.api.terminal.BatteryInfoEntity;
import com.dorvovan.oaf.api.terminal.DateTimeEntity;
import com.dorvovan.oaf.api.terminal.ResultUpdateAppFirmwareEntity;
import com.dorvovan.oaf.api.terminal.ResultVarL0Entity;
import com.dorvovan.oaf.api.terminal.SetTerminalInfoEntity;
import com.dorvovan.oaf.api.terminal.TerminalInfoEntity;
import com.dorvovan.oaf.api.terminal.TerminalTradeEntity;
import com.dorvovan.pboc.PbocResultEntity;

import de.greenrobot.event.EventBus;

public class ResultDispatcher {
    /**
     * Static, so one setting covers every instance of the dispatcher. It starts false, so the
     * gated branches (card check, IC state, power on, APDU, battery, device time, IC track,
     * set/get terminal info, QR code and the three DUKPT branches) post nothing until
     * setApiLibrary(true) is called.
     */
    private static boolean is_api_library = false;

    /**
     * Called for each posted InstructionPacket; by greenrobot EventBus naming, this method runs off
     * the posting thread. Only the first two instruction bytes are compared, so the instruction
     * must hold at least two bytes. The first matching branch wins, and an unmatched pair posts
     * nothing.
     */
    public void onEventBackgroundThread(InstructionPacket event) {
        // Only indexes 0 and 1 are read below. A null instruction or one shorter than two bytes
        // throws before any branch runs.
        byte[] instruction = event.getInstruction();
        // The log line and the TWENTYONE branch tolerate a null payload. Every branch that reads
        // receiveData.length, and each helper that reads its length, needs a non-null array.
        byte[] receiveData = event.getReceiveData();

        LogUtils.debug("get instruction:{}", ByteUtils.byteArray2HexStringWithSpace(instruction));
        // only the length is logged, the payload may carry card or key data
        LogUtils.debug("get receiveData length:{}", null != receiveData ? receiveData.length : 0);

        LogUtils.debug("is_api_library:{}", is_api_library);
        // Each test compares both bytes against a single PackageUtils constant. If two constants
        // shared their first two bytes, only the earlier branch in this chain would ever run.
        if (instruction[0] == PackageUtils.CMD_CARD_CHECK[0] &&
                instruction[1] == PackageUtils.CMD_CARD_CHECK[1]) {
            if(is_api_library){
                // The type check in handleCardInfo decides whether anything is posted for this
                // instruction.
                handleCardInfo(receiveData);
            }
        }else if (instruction[0] == PackageUtils.CMD_ICC_GET_STATE[0] &&
                instruction[1] == PackageUtils.CMD_ICC_GET_STATE[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new ICCardStateEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_ICC_POWER_ON[0] &&
                instruction[1] == PackageUtils.CMD_ICC_POWER_ON[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new PowerOnResultEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_ICC_SEND_APDU[0] &&
                instruction[1] == PackageUtils.CMD_ICC_SEND_APDU[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new ApduResultEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_GET_BAT[0] &&
                instruction[1] == PackageUtils.CMD_GET_BAT[1]) {
            if(is_api_library){
                // An event is always posted here, even for a malformed payload, because
                // handleBatteryInfo falls back to default values.
                handleBatteryInfo(receiveData);
            }
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_GET_INFO[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_GET_INFO[1]){
            // This branch is not gated by is_api_library, so the terminal info result is posted in
            // either mode. The same holds for every branch below that has no flag check.
            EventBus.getDefault().post(new TerminalInfoEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_ECHO[0] &&
                instruction[1] == PackageUtils.CMD_ECHO[1]) {
            // The echo result is posted regardless of is_api_library.
            handleEcho(receiveData);
        }else if (instruction[0] == PackageUtils.CMD_AUTH[0] &&
                instruction[1] == PackageUtils.CMD_AUTH[1]) {
            EventBus.getDefault().post(new AuthInfoEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_OP_BT[0] &&
                instruction[1] == PackageUtils.CMD_OP_BT[1]) {
            if(is_api_library){}
        }else if (instruction[0] == PackageUtils.CMD_GET_DEVICE_TIME[0]
                && instruction[1] == PackageUtils.CMD_GET_DEVICE_TIME[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new DateTimeEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_CARD_IC_TRACK[0] &&
                instruction[1] == PackageUtils.CMD_CARD_IC_TRACK[1]) {
            if(is_api_library){
                handleIcTrackInfo(receiveData);
            }
        }else if (instruction[0] == PackageUtils.CMD_SHOW_MULTI_LINE[0] &&
                instruction[1] == PackageUtils.CMD_SHOW_MULTI_LINE[1]) {
            // The payload is not read here. Subscribers always receive a result built with true,
            // whatever the device returned.
            EventBus.getDefault().post(new DisplayMultiLineResult(true));
        }else if (instruction[0] == PackageUtils.CMD_TERMINAL_UPDATE_APP_FIRMWARE[0] &&
                instruction[1] == PackageUtils.CMD_TERMINAL_UPDATE_APP_FIRMWARE[1]) {
            EventBus.getDefault().post(new ResultUpdateAppFirmwareEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_DOWNLOAD_FILE[0] &&
                instruction[1] == PackageUtils.CMD_DOWNLOAD_FILE[1]) {
            EventBus.getDefault().post(new ResultVarL0Entity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_TERMINAL_SET_PUBLIC_KEY[0] &&
                instruction[1] == PackageUtils.CMD_TERMINAL_SET_PUBLIC_KEY[1]) {
            // APIResultEntity carries results for many instructions. The enum tag is what lets a
            // subscriber tell which request this payload answers, and the length passed is the
            // whole payload.
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.SET_PUBLIC_KEY));
        }else if (instruction[0] == PackageUtils.CMD_TERMINAL_SET_AID[0] &&
                instruction[1] == PackageUtils.CMD_TERMINAL_SET_AID[1]) {
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.SET_AID));
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_UPDATE_MASTER_KEY[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_UPDATE_MASTER_KEY[1]) {
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.UPDATE_MASTER_KEY));
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_UPDATE_ENC_MASTER_KEY[1]) {
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.UPDATE_ENC_MASTER_KEY));
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_UPDATE_WORKING_KEY[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_UPDATE_WORKING_KEY[1]) {
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.UPDATE_WORKING_KEY));
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_CHECK_MAC[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_CHECK_MAC[1]
                || instruction[0] == PackageUtils.CMD_DEVICE_SET_PK_CERTIFICATE[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_SET_PK_CERTIFICATE[1]) {
            // no result event is posted for these instructions
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_DESBYTMSKEY[0] &&
                instruction [1] == PackageUtils.CMD_DEVICE_DESBYTMSKEY[1]) {
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.DEVICE_DESBYTMSKEY));
        }else if (instruction[0] == PackageUtils.CMD_PBOC_START_PBOC_OPTION[0] &&
                instruction[1] == PackageUtils.CMD_PBOC_START_PBOC_OPTION[1]) {
            // PBOC and QPBOC responses share PbocResultEntity. The qpboc flag, set false here and
            // true in the QPBOC branch, is the only thing that tells them apart.
            PbocResultEntity pbocResult = new PbocResultEntity(receiveData);
            pbocResult.setQpboc(false);
            EventBus.getDefault().post(pbocResult);
        }else if (instruction[0] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[0] &&
                instruction[1] == PackageUtils.CMD_PBOC_SECOND_AUTHORIZE[1]) {
            // The second-authorize response is reported as an IC card write result.
            EventBus.getDefault().post(new ICCardWriteResultEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE[0] &&
                instruction[1] == PackageUtils.CMD_TERMINAL_SET_ATTRIBUTE[1]) {
            EventBus.getDefault().post(new SetTlvResultEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_TERMINAL_GET_ATTRIBUTE[0] &&
                instruction[1] == PackageUtils.CMD_TERMINAL_GET_ATTRIBUTE[1]) {
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.GET_TERMINAL_ATTRIBUTE));
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_CALCULATION_MAC[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_CALCULATION_MAC[1]) {
            // The MAC calculation result is posted whole. The CHECK_MAC branch above posts
            // nothing.
            EventBus.getDefault().post(new CalculationMacEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_PERIPHERAL_INPUT_PIN[0] &&
                instruction[1] == PackageUtils.CMD_PERIPHERAL_INPUT_PIN[1]) {
            EventBus.getDefault().post(new InputPinEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_PERIPHERAL_INPUT_MONEY[0] &&
                instruction[1] == PackageUtils.CMD_PERIPHERAL_INPUT_MONEY[1]) {
            EventBus.getDefault().post(new InputAmountEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_PERIPHERAL_INPUT_TEXT[0] &&
                instruction[1] == PackageUtils.CMD_PERIPHERAL_INPUT_TEXT[1]) {
            EventBus.getDefault().post(new InputTextEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_CHECK_KEY[0] &&
                instruction[1] == PackageUtils.CMD_CHECK_KEY[1]) {
            // no result event is posted for this instruction
        }else if (instruction[0] == PackageUtils.CMD_PBOC_START_QPBOC_OPTION[0] &&
                instruction[1] == PackageUtils.CMD_PBOC_START_QPBOC_OPTION[1]) {
            PbocResultEntity pbocResult = new PbocResultEntity(receiveData);
            // The same construction as the PBOC branch, but marked true so subscribers treat it as
            // the QPBOC path.
            pbocResult.setQpboc(true);
            EventBus.getDefault().post(pbocResult);
        }else if (instruction[0] == PackageUtils.CMD_DEVICE_DATA_ENCRYANDDECRYPT[0] &&
                instruction[1] == PackageUtils.CMD_DEVICE_DATA_ENCRYANDDECRYPT[1]) {
            EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.DATA_ENCRY_AND_DECRYPT));
        }else if (instruction[0] == PackageUtils.CMD_RECORD_GET_RECORD[0] &&
                instruction[1] == PackageUtils.CMD_RECORD_GET_RECORD[1]) {
            // The record get, write and delete results each have their own entity class, so no tag
            // is needed.
            EventBus.getDefault().post(new ResultRecordEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_RECORD_WRITE_RECORD[0] &&
                instruction[1] == PackageUtils.CMD_RECORD_WRITE_RECORD[1]) {
            EventBus.getDefault().post(new WriteRecordEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_RECORD_DELETE_RECRD[0] &&
                instruction[1] == PackageUtils.CMD_RECORD_DELETE_RECRD[1]) {
            EventBus.getDefault().post(new DeleteRecordEntity(receiveData));
        }else if (instruction[0] == PackageUtils.CMD_PRINT_INIT[0] &&
                instruction[1] == PackageUtils.CMD_PRINT_INIT[1]) {
            // All six printer instructions share PrinterResultEntity. The INSTRUCTION tag tells
            // them apart, and the length passed is the full payload.
            EventBus.getDefault().post(new PrinterResultEntity(receiveData, receiveData.length, PrinterResultEntity.INSTRUCTION.CMD_PRINT_INIT));
        }else if (instruction[0] == PackageUtils.CMD_PRINT_INFO[0] &&
                instruction[1] == PackageUtils.CMD_PRINT_INFO[1]) {
            EventBus.getDefault().post(new PrinterResultEntity(receiveData, receiveData.length, PrinterResultEntity.INSTRUCTION.CMD_PRINT_INFO));
        }else if (instruction[0] == PackageUtils.CMD_PRINT_GET_STATE[0] &&
                instruction[1] == PackageUtils.CMD_PRINT_GET_STATE[1]) {
            EventBus.getDefault().post(new PrinterResultEntity(receiveData, receiveData.length, PrinterResultEntity.INSTRUCTION.CMD_PRINT_GET_STATE));
        }else if (instruction[0] == PackageUtils.CMD_PRINT_WRITE_CONTENT[0] &&
                instruction[1] == PackageUtils.CMD_PRINT_WRITE_CONTENT[1]) {
            EventBus.getDefault().post(new PrinterResultEntity(receiveData, receiveData.length, PrinterResultEntity.INSTRUCTION.CMD_PRINT_WRITE_CONTENT));
        }else if (instruction[0] == PackageUtils.CMD_PRINT_SET_SPACE_LINE[0] &&
                instruction[1] == PackageUtils.CMD_PRINT_SET_SPACE_LINE[1]) {
            EventBus.getDefault().post(new PrinterResultEntity(receiveData, receiveData.length, PrinterResultEntity.INSTRUCTION.CMD_PRINT_SET_SPACE_LINE));
        }else if (instruction[0] == PackageUtils.CMD_PRINT_SET_CONCENTRATION[0] &&
                instruction[1] == PackageUtils.CMD_PRINT_SET_CONCENTRATION[1]) {
            EventBus.getDefault().post(new PrinterResultEntity(receiveData, receiveData.length, PrinterResultEntity.INSTRUCTION.CMD_PRINT_SET_CONCENTRATION));
        }else if (instruction[0] == PackageUtils.CMD_GET_TWENTYONE_INFO[0] &&
                instruction[1] == PackageUtils.CMD_GET_TWENTYONE_INFO[1]){
            // The only branch that guards against a null payload. A null array is passed on with a
            // length of 0 instead of throwing.
            EventBus.getDefault().post(new DeviceTwentyOneEntity(receiveData, null != receiveData ? receiveData.length : 0));
        }else if (instruction[0] == PackageUtils.CMD_SET_TERMINAL_INFO[0] &&
                instruction[1] == PackageUtils.CMD_SET_TERMINAL_INFO[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new SetTerminalInfoEntity(receiveData));
        } else if (instruction[0] == PackageUtils.CMD_GET_TERMINAL_INFO[0] &&
                instruction[1] == PackageUtils.CMD_GET_TERMINAL_INFO[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new TerminalTradeEntity(receiveData));
        } else if (instruction[0] == PackageUtils.CMD_DISPLAY_QRCODE[0] &&
                instruction[1] == PackageUtils.CMD_DISPLAY_QRCODE[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new DisplayQRCodeResult(receiveData));
        } else if (instruction[0] == PackageUtils.CMD_DUKPT_KSN_INCREASE[0] &&
                instruction[1] == PackageUtils.CMD_DUKPT_KSN_INCREASE[1]) {
            if(is_api_library) {
                // The length argument is fixed at 1 instead of the payload length. A 10-byte
                // payload is still handed over with length 1, as in the CURRENT_KSN branch.
                EventBus.getDefault().post(new APIResultEntity(receiveData, 1, APIResultEntity.InstructionEmum.DUKPT_KSN_INCREASE));
            }
        }else if (instruction[0] == PackageUtils.CMD_DUKPT_CURRENT_KSN[0] &&
                instruction[1] == PackageUtils.CMD_DUKPT_CURRENT_KSN[1]) {
            if(is_api_library)
                EventBus.getDefault().post(new APIResultEntity(receiveData, 1, APIResultEntity.InstructionEmum.DUKPT_CURRENT_KSN));
        }else if (instruction[0] == PackageUtils.CMD_DUKPT_ENCRYPT[0] &&
                instruction[1] == PackageUtils.CMD_DUKPT_ENCRYPT[1]) {
            // Unlike the two KSN branches, the encrypt result passes the full payload length.
            if(is_api_library)
                EventBus.getDefault().post(new APIResultEntity(receiveData, receiveData.length, APIResultEntity.InstructionEmum.DUKPT_ENCRYPT));
        }
    }

    /**
     * The whole payload is wrapped without checks, and the event is posted even when
     * is_api_library is false.
     */
    private void handleEcho(byte[] receiveData) {
        EchoInfo echoInfo = new EchoInfo(receiveData);
        EventBus.getDefault().post(echoInfo);
    }

    /**
     * Only a payload of exactly 3 bytes is decoded: bytes 0 and 1 are combined by
     * ByteUtils.byte2int into the millivolt value, and byte 2 becomes the state. Any other length,
     * including 0, posts mV 0 with state 1. A 4-byte payload, for example, yields mV 0 and state
     * 1.
     */
    private void handleBatteryInfo(byte[] receiveData) {
        BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
        if (receiveData.length == 3) {
            batteryInfoEntity.setmV(ByteUtils.byte2int(receiveData[0], receiveData[1]));
            batteryInfoEntity.setState(receiveData[2]);
        } else {
            batteryInfoEntity.setmV(0);
            batteryInfoEntity.setState(1);
        }
        EventBus.getDefault().post(batteryInfoEntity);
    }

    private void handleCardInfo(byte[] receiveData) {
        // The entity is built from the whole payload before the type check, so it is discarded
        // unposted when the first byte is not a listed type.
        CardInfoEntity cardInfoEntity = new CardInfoEntity(receiveData);

        // an empty response is treated as card type 0x31
        byte cardType = receiveData.length == 0 ? (byte) 0x31 : receiveData[0];

        // Only the nine listed type bytes produce an event, and every other value falls through
        // silently. A payload starting with 0x21 posts type 0x21. One starting with 0x05 posts
        // nothing. An empty payload becomes 0x31 and is posted.
        switch (cardType) {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x04:
            case 0x11:
            case 0x21:
            case 0x41:
            case 0x10:
            case 0x31:
                // The type set here is the first payload byte, or 0x31 for an empty payload.
                cardInfoEntity.setCardType(cardType);
                EventBus.getDefault().post(cardInfoEntity);
                break;
        }
    }

    /**
     * The payload is hex-encoded and parsed into an IcTrackInfoEntity. Exactly one event results:
     * the track info on success, or a card-info event of type 0x11 if the conversion or the
     * constructor throws.
     */
    private void handleIcTrackInfo(byte[] receiveData) {
        // Starting at null is what lets the check after the try tell success from failure, since
        // the catch never assigns it.
        IcTrackInfoEntity icTrackInfoEntity = null;
        try {
            icTrackInfoEntity = new IcTrackInfoEntity(ByteUtils.byteArray2HexString(receiveData));
        } catch (Exception ce) {
            // The fallback uses the no-argument constructor, so this event carries only the type
            // 0x11 and none of the payload.
            CardInfoEntity cardInfoEntity = new CardInfoEntity();
            cardInfoEntity.setCardType((byte) 0X11);
            EventBus.getDefault().post(cardInfoEntity);
        }
        // Posting after the try keeps exceptions thrown by subscribers out of the catch above, so
        // they cannot trigger the 0x11 fallback.
        if (null != icTrackInfoEntity) {
            EventBus.getDefault().post(icTrackInfoEntity);
        }
    }

    /**
     * A static setter, so it changes the behaviour of every dispatcher instance for all packets
     * handled afterwards. Packets already dispatched are not revisited.
     */
    public static void setApiLibrary(boolean apiLibrary) {
        is_api_library = apiLibrary;
    }
}
