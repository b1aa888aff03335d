/*
 * Runs a status upload as a chain of 0820 requests. The toNibble value of the first byte of each
 * reply's field 62 says the data is finished (0), arrived whole (1), or arrived in pieces (2 means
 * more follow, 3 marks the last). Pieces collect in aids, and their lengths add up in aidLength
 * across recursive getPayloadType calls until a type-3 reply joins them. checkAids splits the
 * joined bytes into entries at each "9f06" in their hex form and cuts each entry before its first
 * "df". It sends each entry through its own ParamUpload with field 60 segment 3 "370" and stops at
 * the first failure.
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
import com.dorvovan.oaf.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

/**
*状态上传
 */
public class StatusUploadAltTask extends CardReader2 {
    private boolean modeFlag = true;

    /**
     * A running byte total of the pieces received so far. It is reset to 0 once a type-3 reply has
     * joined them.
     */
    private int aidLength= 0;//total aid length
    /**
     * Holds the piece bytes from type-2 and type-3 replies in arrival order, for the join in case
     * 3.
     */
    private List<byte[]> aids=new ArrayList<>();


    public StatusUploadAltTask() {
        super("0820");
    }

    @Override
    public  synchronized int getPayloadType()  {
        NetResult response = null;
        LogUtil2.logDebug("dorvovan","正在系在状态上传........");
        Iso8583Message message = buildMessage();
        writeField11(message);
        byte[] context=message.pack();
        LogUtil2.logInfo("xgd","发送的报文是："+ HexUtils.toHexSpaced(context));
        NetResult responseConnect = NetworkFacade.sendPacket(context);
        if (responseConnect.getStatus() == NetResult.Status.SUCCESS_SEND) {
            response = NetworkFacade.disconnect();
        }
        if (response != null && response.getStatus() == NetResult.Status.SUCCESS_READ) {
            //创建用于解析响应报文的消息对象
            Iso8583Message checkMessage = new Iso8583Message();
            checkMessage.unpack(response.getData(), 2, 11);

            //截取field62 第一位：如果为 0，则表示通信结束。
            byte[] bytes= checkMessage.getField(62);
            if (bytes != null && bytes.length>=1) {
                // A type of 0, or any value other than 1 to 3, ends with 1 and uploads nothing.
                byte type= HexUtils.toNibble(bytes[0]);
                switch (type){
                    case 0:
                        return 1;

                    case 1:
                        // A single-reply payload goes straight to checkAids, with the type byte
                        // dropped and aids left untouched.
                        aidLength= bytes.length-1;
                        byte[] fieldData=new byte[aidLength];
                        System.arraycopy(bytes,1,fieldData,0,bytes.length-1);
                        return checkAids(fieldData);

                    case 2:
                        aidLength= aidLength+(bytes.length-1);
                        fieldData=new byte[bytes.length-1];
                        System.arraycopy(bytes,1,fieldData,0,bytes.length-1);
                        aids.add(fieldData);
                        // Recursion sends a fresh request, and the type of the next reply decides
                        // what happens; each further type-2 piece adds one level of depth.
                        return getPayloadType();

                    case 3:
                        aidLength= aidLength+(bytes.length-1);
                        fieldData=new byte[bytes.length-1];
                        // Worked example: pieces of 5 and 3 bytes give aidLength 8, and the loop
                        // below copies them to offsets 0 and 5.
                        byte[] payload = new byte[aidLength];
                        System.arraycopy(bytes,1,fieldData,0,bytes.length-1);
                        aids.add(fieldData);

                        int currentPos=0;
                        for (int i = 0; i < aids.size(); i++) {
                            System.arraycopy(aids.get(i),0,payload,currentPos,aids.get(i).length);
                            currentPos+= aids.get(i).length;
                        }
                        aidLength=0;
                        return checkAids(payload);
                }
            }

        }
        return 1;
    }

    //填充报文域
    @Override
    protected void fillMessage(Iso8583Message message) {
        SevenSegmentBag sevenData = new SevenSegmentBag();

        msgData.setField01("0820");//报文类型
        sevenData.setSegment1("00");
        sevenData.setSegment2(MerchantPara.getBatchNo());//批次号
        sevenData.setSegment3("372");
        msgData.setField60(sevenData);//第60域

        message.setFieldText(12,msgData.getField12());
        message.setFieldText(13,msgData.getField13());
        message.setFieldText(39,msgData.getField39());
        message.setFieldText(60, msgData.getField60().toString());

        // Every request, including those repeated from case 2, sends "100" in field 62.
        message.setFieldText(62,"100");

    }

    //按 9f06 拆分数据，截取到 df 之前逐条上传，失败即停止

    private int checkAids(byte[] bytes1){
        int result=0;
        String strAid= HexUtils.toHexString(bytes1);
        // Worked example: the hex "019f0611df229f0633df" splits into ["01", "11df22", "33df"].
        // Starting from index 1 skips the text before the first tag, and the entries become
        // "9f0611df22" and "9f0633df", which are then cut to "9f0611" and "9f0633".
        String[]  split = strAid.split("9f06");
        for (int i = 1; i < split.length; i++) {
            // The connection is dropped before the 3rd, 6th and every later multiple-of-3 entry,
            // since i counts from 1.
            if (i%3 == 0) {
                NetworkManager.getInstance().disconnect();
            }

            StringBuffer buffer = new StringBuffer("9f06").append(split[i]);
            String aid = buffer.toString();
            int index=aid.indexOf("df");
            String inputHex=aid.substring(0,index);
            int ret=   sendCheckPacket(HexUtils.hexToBytes(inputHex));

            // The first entry that returns 1 stops the loop, so the entries after it are not sent.
            if ( ret== 1){
                result=1;
                break;
            }
        }
        return  result;
    }

    //send one status packet
    private int sendCheckPacket(byte[] data) {
        // A new ParamUpload is created per entry. After segment 3 becomes "370", field 60 of its
        // built message is rewritten from messageFields, and its getPayloadType result is
        // returned.
        ParamUpload payloadHander = new ParamUpload(data);
        payloadHander.messageFields.setSegment3("370");
        payloadHander.buildMessage().setFieldText(60,payloadHander.messageFields.toString());
        return payloadHander.getPayloadType();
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
        // The header length of 11 matches the one used to unpack replies.
        message.setHeader(processHeaderBuilder.toBytes(), 11);
    }
}
