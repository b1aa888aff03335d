/*
 * Downloads working keys by sending a 0800 request. When the reply's field 39 passes the "00"
 * check, it copies the keys and their 4-byte check values out of field 62 and hands them to the
 * default MposInstructApi adapter. The toNibble value of byte 10 of reply field 60 picks one of
 * three layouts for field 62: two 8-byte keys, two 16-byte keys, or three 16-byte keys, each key
 * followed by its check value. The adapter's return value becomes the result, and every other path
 * returns 1. Parsed keys sit in instance fields until the update call, and getPayloadType is
 * synchronized, so two calls on one instance cannot interleave writes to them.
 */
package com.dorvovan.oaf.iso8583.formbag.each;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.datahub.device.mpos.WorkingKeys;
import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.config.MerchantPara;
import com.dorvovan.oaf.iso8583.formbag.CardReader2;
import com.dorvovan.oaf.iso8583.formbag.CodeField;
import com.dorvovan.oaf.iso8583.formbag.SevenSegmentBag;
import com.dorvovan.oaf.iso8583.formbag.ProcessHeaderBuilder;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;
import com.dorvovan.oaf.network.NetResult;
import com.dorvovan.oaf.network.NetworkFacade;

/**
*密钥下载
 */
public class SignInKeyUpdateTask extends CardReader2 {

    private boolean modeFlag = true;
    private  byte[ ] key1;
    /**
     * The three check buffers are allocated once and overwritten in place on each parse. The key
     * arrays, by contrast, are allocated fresh each time, sized 8 or 16 bytes by the layout.
     */
    private  byte[ ] key1Check=new byte[4];
    private  byte[ ] key2;
    private  byte[ ] key2Check=new byte[4];
    private  byte[ ] key3;
    private  byte[ ] key3Check=new byte[4];


    public SignInKeyUpdateTask() {
        super("0800");
    }


    @Override
    public  synchronized int getPayloadType() {
        NetResult response = null;
        LogUtil2.logDebug("dorvovan", "正在签到........");
        Iso8583Message message = buildMessage();
        writeField11(message);
        byte[] context = message.pack();
        LogUtil2.logInfo("xgd","发送的报文是："+HexUtils.toHexSpaced(context));
        NetResult responseConnect = NetworkFacade.sendPacket(context);
        if (responseConnect.getStatus() == NetResult.Status.SUCCESS_SEND) {
            response = NetworkFacade.disconnect();
        }
        // A failed send leaves response null, and an unsuccessful read also skips parsing; both
        // end in return 1.
        if (response != null && response.getStatus() == NetResult.Status.SUCCESS_READ) {
                Iso8583Message checkMessage = new Iso8583Message();
                checkMessage.unpack(response.getData(), 2, 11);
                //获取39域，返回码 "00" 表示成功。
                byte[] bytes = checkMessage.getField(39);
                //获取62域，密钥数据
                byte[] resultBcd = checkMessage.getField(62);
                //获取60域
                if (bytes != null && bytes.length >= 2
                        && HexUtils.toNibble(bytes[0]) == 0 && HexUtils.toNibble(bytes[1]) == 0) {
                    byte[] field = checkMessage.getField(60);
                    // Field 60 needs at least 11 bytes so that index 10 exists, and a missing
                    // field 62 returns 1 before any copying.
                    if (field == null || field.length <= 10 || resultBcd == null)
                        return 1;
                    int byteAsInt = HexUtils.toNibble(field[10]);                                   // 获取字节的低4位作为整数
                    WorkingKeys.WorkingKey[] keyList = null;
                    switch (byteAsInt) {
                        case 1:
                            // Layout 1 needs 24 bytes: key1 at 0–7, its check at 8–11, key2 at
                            // 12–19 and its check at 20–23. If the field is shorter, keyList stays
                            // null.
                            if (resultBcd.length >= 24) {
                                keyList = new WorkingKeys.WorkingKey[2];

                                key1 = new byte[8];
                                key2 = new byte[8];
                                System.arraycopy(resultBcd, 0, key1, 0, 8);
                                System.arraycopy(resultBcd, 8, key1Check, 0, 4);
                                System.arraycopy(resultBcd, 12, key2, 0, 8);
                                System.arraycopy(resultBcd, 20, key2Check, 0, 4);
                            }
                            break;
                        case 2:
                            // Layout 2 needs 16+4+16+4 = 40 bytes: key1 at 0, check at 16, key2 at
                            // 20 and check at 36.
                            if (resultBcd.length >= 40) {
                                keyList = new WorkingKeys.WorkingKey[2];
                                key1 = new byte[16];
                                key2 = new byte[16];
                                System.arraycopy(resultBcd, 0, key1, 0, 16);
                                System.arraycopy(resultBcd, 16, key1Check, 0, 4);
                                System.arraycopy(resultBcd, 20, key2, 0, 16);
                                System.arraycopy(resultBcd, 36, key2Check, 0, 4);
                            }
                            break;
                        case 3:
                            // Layout 3 extends layout 2 with key3 at 40–55 and its check at 56–59,
                            // which gives 60 bytes in all.
                            if (resultBcd.length >= 60) {
                                keyList = new WorkingKeys.WorkingKey[3];
                                key1 = new byte[16];
                                key2 = new byte[16];
                                key3 = new byte[16];
                                System.arraycopy(resultBcd, 0, key1, 0, 16);
                                System.arraycopy(resultBcd, 16, key1Check, 0, 4);
                                System.arraycopy(resultBcd, 20, key2, 0, 16);
                                System.arraycopy(resultBcd, 36, key2Check, 0, 4);
                                System.arraycopy(resultBcd, 40, key3, 0, 16);
                                System.arraycopy(resultBcd, 56, key3Check, 0, 4);
                            }
                            break;
                        default:
                            break;
                    }

                    // Both key objects are built before the null check. An unknown layout value,
                    // or a field 62 too short for its layout, leaves keyList null and returns 1
                    // without calling the adapter.
                    WorkingKeys.WorkingKey pinApiKey1 = new WorkingKeys.WorkingKey(1, 1, key1, key1Check);
                    WorkingKeys.WorkingKey pinApiKey2 = new WorkingKeys.WorkingKey(2, 1, key2, key2Check);
                    if (keyList == null) {
                        return 1;
                    }
                    keyList[0] = pinApiKey1;
                    keyList[1] = pinApiKey2;

                    // The count passed to updateWorkingKey, 3 here and 2 below, matches the length
                    // of keyList.
                    if (3 == byteAsInt) {
                        WorkingKeys.WorkingKey pinApiKey3 = new WorkingKeys.WorkingKey(3, 1, key3, key3Check);
                        keyList[2] = pinApiKey3;
                       // The adapter's result is returned as is.
                       return MposInstructApi.getDefaultAdapter().updateWorkingKey(0, 3, keyList);
                    } else {
                        return MposInstructApi.getDefaultAdapter().updateWorkingKey(0, 2, keyList);
                    }
                }
        }
        return 1;
    }


    //填充报文域
    @Override
    protected void fillMessage(Iso8583Message message) {
        SevenSegmentBag sevenData = new SevenSegmentBag();
        CodeField codeData = new CodeField();

        msgData.setField01("0800");//报文类型
        // The trade number from MerchantPara becomes field 11.
        msgData.setField11(MerchantPara.getTradeNo()); //流水号
        sevenData.setSegment1("00");
        sevenData.setSegment2(MerchantPara.getBatchNo());//批次号
        sevenData.setSegment3("001");
        msgData.setField60(sevenData);//第60域

        int len=0;
        //62域内容
        StringBuilder sb62 = new StringBuilder();
        // Worked example: len = 11 ("K3900000001") + 4 ("3100") = 15. The field therefore reads
        // "Sequence No15K39000000013100", with the length written as two digits by %02d.
        sb62.append("Sequence No");
        String tpk = "K3900000001";
        len+=tpk.length();
        String paramVersion = "3100";
        len+=paramVersion.length();

        sb62.append(String.format("%02d",len));
        sb62.append(tpk);
        sb62.append(paramVersion);
        codeData.setCode(MerchantPara.operatorNo);
        msgData.setField63(codeData);

        // Fields 12, 13, 32, 37 and 39 are copied from msgData as it stands, because this method
        // does not assign them. Fields 60, 62 and 63 come from the values built above.
        message.setFieldText(11,msgData.getField11());
        message.setFieldText(12,msgData.getField12());
        message.setFieldText(13,msgData.getField13());
        message.setFieldText(32, msgData.getField32());
        message.setFieldText(37, msgData.getField37());
        message.setFieldText(39, msgData.getField39());
        message.setFieldText(60, msgData.getField60().toString());
        message.setFieldText(62, sb62.toString());
        message.setFieldText(63, msgData.getField63().toString());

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
        // The header goes in with length 11, the same number used when the reply is unpacked.
        message.setHeader(processHeaderBuilder.toBytes(), 11);
    }

}
