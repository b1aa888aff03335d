/*
 * Builds a 0320 upload request from fixed field values, the batch number and a caller-chosen
 * sub-code, sends it, and returns 0 when the reply's field 39 is "00" and 1 otherwise.
 * getPayloadType drives the exchange: it takes the message from the inherited buildMessage,
 * attaches the process header through writeField11, packs and sends it with
 * NetworkFacade.sendPacket, and reads the reply from NetworkFacade.disconnect. The sub-code is the
 * only input that varies; it fills segment 3 of field 60 and decides whether field 55 is sent.
 */
package com.dorvovan.oaf.iso8583.formbag.each;

import android.util.Log;

import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.config.MerchantPara;
import com.dorvovan.oaf.iso8583.formbag.CardReader2;
import com.dorvovan.oaf.iso8583.formbag.Field62Bag;
import com.dorvovan.oaf.iso8583.formbag.SevenSegmentBag;
import com.dorvovan.oaf.iso8583.formbag.ProcessHeaderBuilder;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;
import com.dorvovan.oaf.network.NetResult;
import com.dorvovan.oaf.network.NetworkFacade;

public class DataUploadTask extends CardReader2 {
    private boolean modeFlag = true;
    /**
     * Goes into segment 3 of field 60, and the value "205" also adds field 55. It must be non-null
     * when fillMessage runs, because equals is called on it.
     */
    private String subCode;


    public DataUploadTask(String subCode) {
        super("0320");
        this.subCode = subCode;
    }

    @Override
    public int getPayloadType() {
        // Stays null when the send fails, so the check below falls through to return 1.
        NetResult response = null;
        LogUtil2.logDebug("dorvovan","正在上传数据........");
        Iso8583Message message = buildMessage();
        // The header is attached to the built message before pack, so the packed bytes include it.
        writeField11(message);
        byte[] context=message.pack();
        LogUtil2.logInfo("xgd","发送的报文是："+HexUtils.toHexSpaced(context));
        NetResult responseConnect = NetworkFacade.sendPacket(context);
        if (responseConnect.getStatus() == NetResult.Status.SUCCESS_SEND) {
            // The reply is read only after a successful send, and it comes from the disconnect
            // call.
            response = NetworkFacade.disconnect();
        }

        if (response != null && response.getStatus() == NetResult.Status.SUCCESS_READ) {
            byte[] data = response.getData();
            LogUtil2.logDebug(logTag, "收到的8583包长度是："+data.length+"内容是："+ HexUtils.toHexDump(data));
            Iso8583Message checkMessage = new Iso8583Message();
            checkMessage.unpack(response.getData(), 2, 11);
            if (checkMessage.getField(48) != null) {
                LogUtil2.logDebug("field48", ByteUtils.byteArray2HexStringWithSpace(checkMessage.getField(48)));
            }
            byte[] field39 = checkMessage.getField(39);
            // Success requires the first two bytes to be ASCII '0' (0x30). A missing field, a
            // field shorter than two bytes or any other code gives 1.
            if (field39 != null && field39.length >= 2 && field39[0] == 0x30 && field39[1] == 0x30) {
                return 0;
            }
             }
        return 1;
    }

     //填充报文域
    @Override
    protected void fillMessage(Iso8583Message message) {
        SevenSegmentBag sevenData = new SevenSegmentBag();
        Field62Bag field = new Field62Bag();
        // Fields 1 to 23 are fixed literals rather than values taken from MerchantPara, so every
        // upload carries the same trace number "000016" and amount "000000000005".
        msgData.setField01("0320");
        msgData.setField02("6217233602000605226");
        msgData.setField04("000000000005");
        msgData.setField11("000016");
        msgData.setField22("0510");
        msgData.setField23("0000");
        // This fixed hex string is logged every time, but it is put on the wire only for sub-code
        // "205".
        String imex = "9f2608568028b8121abbfc9f2701409f10130701010360b402010a010000000000b01e7ffd9f3704413628069f36020037950500880470009a031506269c01009f02060000000000015f2a02015682027c009f1a0201569f03060000000000009f3303e0e1c89f34034203009F3501229f1e0402b002038408a0000003330101019f090200209f410400000016";
        Log.e("55Field",imex);
        msgData.setField55(imex);
        sevenData.setSegment1("00");
        sevenData.setSegment2(MerchantPara.getBatchNo());//批次号
        sevenData.setSegment3(this.subCode);
        msgData.setField60(sevenData);
        field.setValue("36");
        msgData.setField62(field);

        message.setFieldText(2, msgData.getField02());
        message.setFieldText(4, msgData.getField04());
        message.setFieldText(11, msgData.getField11());
        message.setFieldText(22, msgData.getField22());
        message.setFieldText(23, msgData.getField23());
        // Field 55 is sent only for this sub-code. For any other sub-code the message carries
        // fields 2, 4, 11, 22, 23, 60 and 62.
        if(subCode.equals("205")) {
            message.setFieldText(55, msgData.getField55());
        }
        // Field 60 is the text form of the SevenSegmentBag: segment 1 "00", the current batch
        // number and the sub-code.
        message.setFieldText(60, msgData.getField60().toString());
        message.setFieldText(62, msgData.getField62().toString());
    }

    @Override
    protected void writeField11(Iso8583Message message) {

        ProcessHeaderBuilder processHeaderBuilder=new ProcessHeaderBuilder();

        processHeaderBuilder.setProcessCode("6000020000");

        if (modeFlag) {
            processHeaderBuilder.setTypeCode((byte) 0x61);
        }
        else {
            processHeaderBuilder.setTypeCode((byte) 0x60);
        }

        processHeaderBuilder.setTypeCode((byte) 0x61);
        // Attaches the header with length 11, the same number the reply is unpacked with.
        message.setHeader(processHeaderBuilder.toBytes(), 11);
    }

    @Override
    protected void fillTerminalFields() {
        super.fillTerminalFields();
    }

    /**
     * Takes effect on the next message build: it changes field 60 and whether field 55 is
     * included.
     */
    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

}
