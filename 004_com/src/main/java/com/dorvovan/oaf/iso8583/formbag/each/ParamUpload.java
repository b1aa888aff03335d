/*
 * Sends a 0800 parameter upload to the host and loads the entry the host returns into the device
 * as either a public key or an AID. The constructor stores the caller's bytes for field 62 and
 * fills the field 60 segments. getPayloadType builds the message, attaches the header, sends it
 * and reads field 62 of the reply. A leading status of 1 in that reply passes the rest to
 * loadKeyRetry, which tries the device load up to twice. Segment 3 of messageFields chooses which
 * device call is made.
 */
package com.dorvovan.oaf.iso8583.formbag.each;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.config.MerchantPara;
import com.dorvovan.oaf.iso8583.formbag.CardReader2;
import com.dorvovan.oaf.iso8583.formbag.ProcessHeaderBuilder;
import com.dorvovan.oaf.iso8583.formbag.SevenSegmentBag;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;
import com.dorvovan.oaf.network.NetResult;
import com.dorvovan.oaf.network.NetworkFacade;

/**
 *
 * 参数上传报文
 */
public class ParamUpload extends CardReader2 {

    private boolean statusFlag = true; //报文头类型码标志

    private byte[] payload; //62域数据
    /**
     * Set to the length of the entry copied out of the reply's field 62.
     */
    private int responseLength = 0; //响应62域中待装载数据的长度
    /**
     * Public, so callers may change segment 3 between construction and getPayloadType.
     * loadKeyOrAid reads it to pick the key or AID load, and any value other than "370" or "380"
     * makes the load fail.
     */
    public SevenSegmentBag messageFields;

    public ParamUpload(byte[] data) {
        super("0800");
        payload = data;
        messageFields = new SevenSegmentBag();
        messageFields.setSegment1("00");
        messageFields.setSegment2(MerchantPara.getBatchNo()); //批次号
        messageFields.setSegment3("370");//370装载公钥，380装载AID
    }

    @Override
    public synchronized int getPayloadType() {

        LogUtil2.logDebug("acmepay", "正在上传参数.......");

        NetResult result = null; //网络响应
        Iso8583Message iso = buildMessage();

        writeField11(iso); //填充11域
        iso.pack(); //打包

        LogUtil2.logInfo("acmepos", "发送的报文是：" + HexUtils.toHexSpaced(iso.pack()));

        // The reply is read through NetworkFacade.disconnect only after a successful send; if the
        // send fails, result stays null and the method returns 1.
        if (NetworkFacade.sendPacket(iso.pack()).getStatus() == NetResult.Status.SUCCESS_SEND) { //发送上传公钥数据
            result = NetworkFacade.disconnect();
        }

        if (result != null && result.getStatus() == NetResult.Status.SUCCESS_READ) { //说明接收到主机返回的报文了

            Iso8583Message retIso = new Iso8583Message(); //新建报文结构体
            // The 11 given here matches the 11 passed to setHeader in writeField11.
            retIso.unpack(result.getData(), 2, 11); //解包拿到ISO8583结构
            byte[] field62 = retIso.getField(62);
            if (field62 == null || field62.length < 1)
                return 1;

            // The first byte is a status: 0 means there is nothing to load, and 1 means the rest
            // of field 62 is the entry. Any other value falls through to return 1. For a 6-byte
            // field 62 that starts with status 1, the 5 bytes after it go to the device.
            switch (HexUtils.toNibble(field62[0])) {
                case 0:
                    return 1;
                case 1:
                    byte[] entry = new byte[field62.length - 1];
                    responseLength = entry.length;
                    System.arraycopy(field62, 1, entry, 0, field62.length - 1);
                    /**
                     * 装载公钥或AID
                     */
                    return loadKeyRetry(entry);
            }

        }

        return 1;
    }

    @Override
    protected void fillMessage(Iso8583Message iso) {
        fieldParams.setField01("0800");
        fieldParams.setField60(messageFields);

        iso.setFieldText(60, fieldParams.getField60().toString());
        iso.setFieldBytes(62, payload);
    }

    /**
     * 装载密钥重试
     * @param data 要装载的密钥数据
     * @return 0成功，1失败
     */
    private int loadKeyRetry(byte[] data) {
        // A failed first load is retried once, and the second result is returned as is.
        int result = loadKeyOrAid(data);
        if (0 == result) {
            return result;
        } else {
            return loadKeyOrAid(data);
        }
    }

    /**
     * 根据60域的索引号，装载公钥或者AID
     * @param entryData 要装载的密钥数据
     * @return 0成功，1失败
     */
    private int loadKeyOrAid(byte[] entryData) {
        int result = 1;
        String TreCode = messageFields.getSegment3();
        if ("370".equals(TreCode)) {
            Result1LLVar set = MposInstructApi.getDefaultAdapter().pbocSetPublicKey(
                    2, entryData);
            result = set == null ? 1 : set.getState();
        } else if ("380".equals(TreCode)) {
            Result1LLVar set = MposInstructApi.getDefaultAdapter().pbocSetAID(
                    2, entryData);
            result = set == null ? 1 : set.getState();
        }

        // Only a device state of 0 counts as success; a null reply, any other state or an unknown
        // segment 3 code all give 1.
        return result == 0 ? 0 : 1;
    }


    @Override
    protected void writeField11(Iso8583Message iso) {
        ProcessHeaderBuilder hdr = new ProcessHeaderBuilder();
        hdr.setProcessCode("6000020000");
        if (statusFlag) {
            hdr.setTypeCode((byte) 'a');
        }else{
            hdr.setTypeCode((byte) '`');
        }
        hdr.setTypeCode((byte) 'a');
        iso.setHeader(hdr.toBytes(), 11);
    }

}
