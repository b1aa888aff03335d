/*
 * Reads an electronic-cash balance straight from the card on the device, without building or
 * sending any ISO 8583 message. getPayloadType shows a two-line prompt and asks the device to
 * check for a card. Only for card type 4 does it start the QPBOC process, whose returned TLV
 * carries the balance under tag 9f79. The balance goes to MposTradeApi.setResult as a two-decimal
 * string, and the method returns 0; it returns 1 when no type 4 card is found or the tag cannot be
 * parsed.
 */
package com.dorvovan.oaf.iso8583.formbag.each;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.api.MposTradeApi;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.formbag.CardReader2;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;

/**
 *
 * 电子现金余额查询
 */
public class EcashBalanceQuery extends CardReader2 {

    public EcashBalanceQuery() {
        super("0200");
    }

    @Override
    public int getPayloadType() {

        MultiLineAttributes attributes = new MultiLineAttributes(60, new MultiLineAttributes.MultiLineAttribute[]{
                new MultiLineAttributes.MultiLineAttribute(1,
                        1, 2, "中国银联MPOS"),
                new MultiLineAttributes.MultiLineAttribute(2,
                        1, 2, "请挥卡："),
        });
        MposInstructApi.getDefaultAdapter().onShowMultiLine(attributes);

        CheckCardBean checkCardBean = MposInstructApi.getDefaultAdapter().checkCard(4,60,0,1);
        // A null result or any other card type ends the query with 1 at the else branch.
        if(checkCardBean != null && checkCardBean.getCardType()
                == 4){
            // 非接触访问后，要调用启动应用接口
            PbocQPBOCProcessAttribute pbocQPBOCProcessAttribute = new PbocQPBOCProcessAttribute();
            pbocQPBOCProcessAttribute.setTradeType(0x31);
            pbocQPBOCProcessAttribute.setCustomTradeType(0x25);
            byte[] tlvInfo = MposInstructApi.getDefaultAdapter().pbocStartQPBOCOption(pbocQPBOCProcessAttribute);
            String returnTlv = HexUtils.bytesToHex(tlvInfo,0,tlvInfo.length);
            LogUtil2.logDebug(logTag, "查询电子现金余额返回的数据是："+returnTlv);
            try{
                // The tag value is parsed as a count of cents: "1234" gives 12.34 and is stored as
                // "12.34". A missing tag or non-numeric text throws and is caught below.
                Double balance =  Double.parseDouble( HexUtils.tlvGet(returnTlv, "9f79")) * 0.01;

                // 交易结果
                MposTradeApi.setResult(String.format("%.2f", balance));

            }catch (Exception ex){
                LogUtil2.logDebug(logTag, "获取余额TAG 9F79错误");
                return 1;
            }
        }else {
            return 1;
        }

        return 0;
    }

    /**
     * Empty: no fields are filled, since getPayloadType never builds or sends a message.
     */
    @Override
    protected void fillMessage(Iso8583Message iso) {

    }
}
