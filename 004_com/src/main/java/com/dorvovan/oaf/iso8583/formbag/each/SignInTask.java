/*
 * Sends a 0820 sign-in request that carries the trade number in field 11 and, in field 60, segment
 * 1 "00", the batch number and segment 3 "002". getPayloadType builds the message, attaches the
 * process header through writeField11, packs and sends it, and reads the reply from
 * NetworkFacade.disconnect. It returns 0 when reply field 39 passes the "00" check and 1 for a
 * failed send, an unsuccessful read or any other code.
 */
package com.dorvovan.oaf.iso8583.formbag.each;

import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.config.MerchantPara;
import com.dorvovan.oaf.iso8583.formbag.CardReader2;
import com.dorvovan.oaf.iso8583.formbag.SevenSegmentBag;
import com.dorvovan.oaf.iso8583.formbag.ProcessHeaderBuilder;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;
import com.dorvovan.oaf.network.NetResult;
import com.dorvovan.oaf.network.NetworkFacade;

/**
*签到
 */
public class SignInTask extends CardReader2 {
    private boolean modeFlag = true;

    public SignInTask() {
        super("0820");
    }


    @Override
    public  synchronized int getPayloadType() {
        NetResult response = null;
        LogUtil2.logDebug("dorvovan","正在签到........");
        Iso8583Message message = buildMessage();
        writeField11(message);
        byte[] context=message.pack();
        LogUtil2.logInfo("xgd","发送的报文是："+HexUtils.toHexSpaced(context));

        NetResult responseConnect = NetworkFacade.sendPacket(context);
        // The reply is fetched only after a successful send; otherwise response stays null and the
        // method returns 1.
        if (responseConnect.getStatus() == NetResult.Status.SUCCESS_SEND) {
            response = NetworkFacade.disconnect();
        }

        if (response != null && response.getStatus() == NetResult.Status.SUCCESS_READ) {
            //创建用于解析响应报文的消息对象
            Iso8583Message checkMessage = new Iso8583Message();
            checkMessage.unpack(response.getData(), 2, 11);
            //获取39域，返回码 "00" 表示成功。
            byte[] bytes = checkMessage.getField(39);
            // Each of the first two bytes must give 0 from toNibble. DataUploadTask, by contrast,
            // compares these bytes directly with 0x30.
            if (bytes != null && bytes.length >= 2
                    && HexUtils.toNibble(bytes[0]) == 0 && HexUtils.toNibble(bytes[1]) == 0) {
                return 0;
            }

        }
        return 1;
    }


    //填充报文域
    @Override
    protected void fillMessage(Iso8583Message message) {
        SevenSegmentBag sevenData = new SevenSegmentBag();

        msgData.setField01("0820");//报文类型
        msgData.setField11(MerchantPara.getTradeNo()); //流水号
        sevenData.setSegment1("00");
        sevenData.setSegment2(MerchantPara.getBatchNo());//批次号
        sevenData.setSegment3("002");
        msgData.setField60(sevenData);//第60域

        // Only fields 11 and 60 are copied into the outgoing message.
        message.setFieldText(11, msgData.getField11());
        message.setFieldText(60, msgData.getField60().toString());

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
        // The header length 11 matches the second number passed to unpack for the reply.
        message.setHeader(processHeaderBuilder.toBytes(), 11);
    }

}
