/*
 * Runs a host balance query for a card read in the constructor. fillMessage fills the message with
 * processing code "310000". getPayloadType packs it to get a device MAC for field 64, adds the
 * header, sends it and reads the reply. When field 39 is "00", the amount after the first "C" in
 * field 54 is published through MposTradeApi.setResult and shown on the device. The result is 0
 * for an approved reply and 2 when no reply is read. A missing or type 4 card, a MAC failure or
 * any other response code gives 1.
 */
package com.dorvovan.oaf.iso8583.formbag.each;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.api.MposTradeApi;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.device.mpos.ResultCalculationMAC;
import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.config.CardInfo;
import com.dorvovan.oaf.iso8583.config.MerchantPara;
import com.dorvovan.oaf.iso8583.formbag.CardReader2;
import com.dorvovan.oaf.iso8583.formbag.ProcessHeaderBuilder;
import com.dorvovan.oaf.iso8583.formbag.SevenSegmentBag;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;
import com.dorvovan.oaf.network.NetResult;
import com.dorvovan.oaf.network.NetworkFacade;

import java.io.UnsupportedEncodingException;

/**
 *
 * 签到报文
 */
public class SignIn extends CardReader2 {

    /**
     * IC卡标志, 默认为true
     */
    private boolean icCardFlag = true;

    private CardInfo cardInfo;

    public SignIn() {
        super("0200");
        // The card read uses amount "000000000000" and 0x31 as its second argument. A null result
        // or card type 4 makes getPayloadType return 1 before any message is built.
        cardInfo = readCard("000000000000", 0x31);
    }

    @Override
    public int getPayloadType() {

        if (cardInfo == null || cardInfo.getCardType() == 4) {
            LogUtil2.logError("acmepos", "磁卡信息为空");
            return 1;
        }

        LogUtil2.logDebug("acmepay", "正在签到........");

        NetResult result = null; //网络响应

        Iso8583Message iso = buildMessage();

        /**
         * 计算MAC时需要的数据
         */
        byte[] field64Data = iso.pack(); //用于计算MAC
        LogUtil2.logInfo(logTag, "缺少报文头与64域的报文长度是：" + field64Data.length);
        byte[] macInput = new byte[field64Data.length - 2];//去除前2个字节的长度
        System.arraycopy(field64Data, 2, macInput, 0, macInput.length);

        /**
         * 计算设置MAC值
         */
        ResultCalculationMAC resultCalculationMAC =
                MposInstructApi.getDefaultAdapter().calculationMAC(0,
                        3, 0, macInput);
        // Without a MAC, meaning a null result or a non-zero state, the method returns 1 and
        // nothing is sent.
        if (resultCalculationMAC != null && resultCalculationMAC.getState() == 0) {

            byte[] mac = resultCalculationMAC.getMac();
            fieldParams.setField64(HexUtils.bytesToHex(mac, 0, mac.length));
            LogUtil2.logDebug(logTag, "Mac值为：" + fieldParams.getField64());

            iso.setFieldText(64, fieldParams.getField64()); //iso参数设置MAC
            // The header goes on after field 64 and before the second pack, so the sent bytes
            // carry both. writeField11 reads icCardFlag, which fillMessage set.
            writeField11(iso); //填充11域

            byte[] isoData = iso.pack();
            LogUtil2.logInfo(logTag, "发送的报文长度是：" + isoData.length);

            // The reply comes from NetworkFacade.disconnect only after a successful send;
            // otherwise result stays null and the method returns 2.
            if (NetworkFacade.sendPacket(isoData).getStatus() == NetResult.Status.SUCCESS_SEND) {
                result = NetworkFacade.disconnect();
            }

            if (result != null && result.getStatus() == NetResult.Status.SUCCESS_READ) { //说明接收到主机返回的报文了

                byte[] responseData = result.getData();
                LogUtil2.logDebug(logTag, "收到的8583包长度是：" + responseData.length + "内容是：" + HexUtils.toHexString(responseData));
                Iso8583Message retIso = new Iso8583Message(); //新建报文结构体
                // Unpacked with the same 11 that writeField11 passes to setHeader.
                retIso.unpack(result.getData(), 2, 11); //解包拿到ISO8583结构
                //根据响应码判断成功失败
                byte[] field39 = retIso.getField(39);
                LogUtil2.logDebug(logTag, "返回的39域值是：" + HexUtils.bytesToHex(field39, 0, field39.length));
                // Response code "00" arrives as two ASCII '0' bytes; any other code falls through
                // to the final return 1.
                if (field39[0] == 0x30 && field39[1] == 0x30) {

                    String balance = ""; //余额
                    byte[] useData = retIso.getField(54);
                    Double df = 0.0;
                    try {
                        // Field 54 is read as ASCII text, and only the part after the first "C" is
                        // taken as the balance.
                        balance = new String(useData, "ASCII");
                        if(balance.contains("C")){
                            // The digits after "C" are cents: "...C000000001234" yields
                            // "000000001234", then 12.34 and the string "12.34". Text without "C"
                            // leaves df at 0.0 and publishes and shows nothing, yet the method
                            // still returns 0.
                            df = Double.parseDouble(
                                    balance.substring(balance.indexOf("C")+1,balance.length()))*0.01;
                            String money = String.format("%.2f", df);
                            MposTradeApi.setResult(money); // 交易结果

                            /**
                             * 显示本次查询的余额
                             */
                            MultiLineAttributes attributes = new MultiLineAttributes(60, new MultiLineAttributes.MultiLineAttribute[]{
                                    new MultiLineAttributes.MultiLineAttribute(
                                            1, 1, 2,
                                            "余额查询成功"),
                                    new MultiLineAttributes.MultiLineAttribute(
                                            2, 1, 2,
                                            "余额："+money)
                            });
                            MposInstructApi.getDefaultAdapter().onShowMultiLine(attributes);
                        }

                    } catch (UnsupportedEncodingException e) {
                        // Only an encoding failure is caught here, and it ends with 1.
                        e.printStackTrace();
                        return 1;
                    }
                    LogUtil2.logDebug(logTag, "查询到的余额为："+ HexUtils.toHexSpaced(useData));
                    LogUtil2.logDebug(logTag, "查询到的余额为："+ balance);
                    LogUtil2.logDebug(logTag, "查询到的余额为："+ df);

                    return 0;
                }

            } else {
                return 2;
            }

        } else {
            return 1;
        }

        // Reached when a reply was read but field 39 was not "00".
        return 1;

    }

    @Override
    protected void fillMessage(Iso8583Message iso) {

        SevenSegmentBag field60Bag = new SevenSegmentBag();
        field60Bag.setSegment1("01");
        field60Bag.setSegment2(MerchantPara.getBatchNo());

        fieldParams.setField02(cardInfo.getMainAccount());
        // There is no setField04 call here, so field 4 below is sent with whatever fieldParams
        // already holds.
        fieldParams.setField03("310000");
        fieldParams.setField11(MerchantPara.getTradeNo());
        fieldParams.setField25("00");
        fieldParams.setField26("12");
        fieldParams.setField35(cardInfo.getCardTrack2());
        fieldParams.setField49("156");
        fieldParams.setField52(cardInfo.getCardPin());
        fieldParams.setField53("2000000000000000");

        /**
         * 根据不同卡类型 走不通参数上送流程
         * 设置22域、36域、55域
         */
        switch (cardInfo.getCardType()){
            // Types 1 and 33 take the magnetic path, with entry mode "021" and track 3 in field
            // 36. Type 2 takes the IC path. Any other type leaves these fields and icCardFlag
            // unchanged.
            case 1: //磁卡
            case 33:
                icCardFlag = false;
                fieldParams.setField22("021"); //DE22
                fieldParams.setField36(cardInfo.getCardTrack3()); //DE36
                fieldParams.setField60(field60Bag); //DE60
                break;

            case 2: //IC卡
                icCardFlag = true;
                fieldParams.setField22("051"); //DE22
                fieldParams.setField55(cardInfo.getField55()); //DE55
                // The IC path adds three field 60 segments, with "5" in segment 4 where Purchase
                // uses "6", and no segment 6.
                field60Bag.setSegment3("000");
                field60Bag.setSegment4("5");
                field60Bag.setSegment5("0");
                fieldParams.setField60(field60Bag); //DE60
                break;
        }

        iso.setFieldText(2, fieldParams.getField02());
        iso.setFieldText(3, fieldParams.getField03());
        iso.setFieldText(4, fieldParams.getField04());
        iso.setFieldText(11, fieldParams.getField11());
        iso.setFieldText(22, fieldParams.getField22());
        iso.setFieldText(25, fieldParams.getField25());
        iso.setFieldText(26, fieldParams.getField26());
        iso.setFieldText(35, fieldParams.getField35());
        // Fields 36 and 55 are added only when their text is not the empty string.
        if (!"".equals(fieldParams.getField36()))
            iso.setFieldText(36, fieldParams.getField36());

        iso.setFieldText(49, fieldParams.getField49());
        iso.setFieldText(52, fieldParams.getField52());
        iso.setFieldText(53, fieldParams.getField53());
        if (!"".equals(fieldParams.getField55())) {
            iso.setFieldText(55, fieldParams.getField55());
        }

        iso.setFieldText(60, fieldParams.getField60().toString());
    }

    @Override
    protected void writeField11(Iso8583Message iso) {

        ProcessHeaderBuilder hdr = new ProcessHeaderBuilder();
        hdr.setProcessCode("6000020000");
        // 'a' marks IC cards and '`' magnetic ones, and the channel code is set to the zero byte.
        if (icCardFlag) {
            hdr.setTypeCode((byte) 'a');
        }else{
            hdr.setTypeCode((byte) '`');
        }
        hdr.setChannelCode((byte) '\0');
        iso.setHeader(hdr.toBytes(), 11);
    }
}
