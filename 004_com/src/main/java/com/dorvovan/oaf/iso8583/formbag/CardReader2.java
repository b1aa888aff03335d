/*
 * Builds an ISO 8583 message and runs the card-reading exchange with the MPOS device on behalf of
 * subclasses. A subclass supplies fillMessage and getPayloadType. buildMessage writes fields 41
 * and 42 from fieldParams into the one Iso8583Message created by the constructor, then hands that
 * message to fillMessage. readCard shows prompts and waits for a card through MposInstructApi. It
 * then fills a CardInfo according to the reported card type and returns null whenever a step
 * fails. Card data reaches the log only through mask.
 */
package com.dorvovan.oaf.iso8583.formbag;

import com.dorvovan.oaf.api.MposInstructApi;
import com.dorvovan.oaf.datahub.device.display.MultiLineAttributes;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.datahub.device.paymentmedium.PbocQPBOCProcessAttribute;
import com.dorvovan.oaf.datahub.device.paymentmedium.StartPbocOptionAttribute;
import com.dorvovan.oaf.datahub.device.pin.ResultInputPIN;
import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.config.CardInfo;
import com.dorvovan.oaf.iso8583.config.PublicFieldParam;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;
import com.dorvovan.oaf.network.NetworkManager;

/**
 * Base for building a message and reading card data (magnetic, contact IC and
 * contactless IC) through the MPOS device.
 *
 */
public abstract class CardReader2 {

    /**
     * The single message instance for this reader; every buildMessage call fills and returns this
     * same object.
     */
    private Iso8583Message reader;
    public String logTag = "xgd";
    private NetworkManager network = NetworkManager.getInstance();
    public PublicFieldParam fieldParams;
    /**
     * Points at the same PublicFieldParam object as fieldParams, so a change made through either
     * name is seen through the other.
     */
    public PublicFieldParam msgData;

    protected abstract void fillMessage(Iso8583Message reader);
   /*
    * Creates the message with the given MTI.
    */
    public CardReader2(String mti) {
        // The MTI is set once here; buildMessage never changes it.
        reader = new Iso8583Message();
        reader.setMti(mti);
        fieldParams = new PublicFieldParam();
        msgData = fieldParams;
    }

    /**
     * Get the building message instance. do the building. return the builded message instance.
     * @return message builded
     */
    public Iso8583Message buildMessage() {
        // Terminal fields are written first, and the subclass fills the rest afterwards on the
        // same message.
        fillTerminalFields();
        fillMessage(reader);
        return reader;
    }

    // Sets the process header (process code 6000020000, type code 0x61) on the message
    protected void writeField11(Iso8583Message reader) {
        // Only the process code and type code are overridden; the sub code, flag bits, channel
        // code and terminal code keep the ProcessHeaderBuilder defaults.
        ProcessHeaderBuilder headerBuilder = new ProcessHeaderBuilder();
        headerBuilder.setProcessCode("6000020000");
        headerBuilder.setTypeCode((byte) 0x61);
        // The 11 matches the length of the byte array that toBytes returns.
        reader.setHeader(headerBuilder.toBytes(), 11);
    }
    /**
     * Fill terminal id (field 41) and card acceptor id (field 42).
     *
     */
    protected void fillTerminalFields() {
        reader.setFieldText(41, fieldParams.getField41());
        reader.setFieldText(42, fieldParams.getField42());
    }



    /**
     * Subclasses define this value; execute returns it unchanged.
     */
    public abstract int getPayloadType();

    public int execute() {
        return getPayloadType();
    }

    /**
     * Reads a magnetic, contact IC or contactless IC card and collects account,
     * track, PIN and field 55 data. Returns null on failure.
     */

    protected synchronized CardInfo readCard(String amount, int type) {
        // The method is synchronized, so only one card read per instance runs at a time. The
        // returned bean is new for each call.
        CardInfo bean = new CardInfo();
        final MultiLineAttributes multiLineAttributes = new MultiLineAttributes(
                60,
                new MultiLineAttributes.MultiLineAttribute[]{new MultiLineAttributes.MultiLineAttribute(1, 1,
                        2, "中国银联MPOS")
                ,
                new MultiLineAttributes.MultiLineAttribute(2, 1,
                        2, "请刷卡：")
                });
        MposInstructApi.getDefaultAdapter().onShowMultiLine(multiLineAttributes);
        // A null result (no card read) ends the read with null before any field of the bean is
        // set.
        CheckCardBean carNoEntity = MposInstructApi.getDefaultAdapter().checkCard(7, 60, 0, 1);
        if (carNoEntity == null) {
            return null;
        }
        bean.setCardType(carNoEntity.getCardType());
        // For types 1 and 33, the account and tracks come straight from the check result, and the
        // PIN is then requested for that account.
        if(bean.getCardType() == 1 || bean.getCardType() == 33){
            bean.setMainAccount(carNoEntity.getCardNumber());
            bean.setCardTrack1(carNoEntity.getTrack1());
            bean.setCardTrack2(carNoEntity.getTrack2());
            bean.setCardTrack3(carNoEntity.getTrack3());
            LogUtil2.logDebug("xgd", "卡号为：" + mask(bean.getMainAccount()));
            LogUtil2.logDebug("xgd", "磁道二数据为：" + mask(bean.getCardTrack2()));
            LogUtil2.logDebug("xgd", "磁道三数据为：" + mask(bean.getCardTrack3()));
            MultiLineAttributes attributes = new MultiLineAttributes(60,
                    new MultiLineAttributes.MultiLineAttribute[]{new MultiLineAttributes.MultiLineAttribute(1, 1,
                            2, "中国银联MPOS")
                    ,
                    new MultiLineAttributes.MultiLineAttribute(2, 1,
                            2, "请输入密码：")
                    });
            MposInstructApi.getDefaultAdapter().onShowMultiLine(attributes);
            ResultInputPIN resultInputPIN = MposInstructApi.getDefaultAdapter().onAppointInputPIN(60, 2,
                    0, 1, 2, bean.getMainAccount());
            if (resultInputPIN == null) {
                return null;
            }
            // A result of 0 stores the returned PIN block as hex.
            if (resultInputPIN.getResult() == 0) {
                bean.setCardPin(HexUtils.bytesToHex(resultInputPIN.getData(), 0, resultInputPIN.getData().length));
            } else if ((byte) resultInputPIN.getResult() == -1) {
                bean.setCardPin("");
            } else {
                return null;
            }
            LogUtil2.logDebug("xgd", "输入密码密文为：" + mask(bean.getCardPin()));


        }else if(bean.getCardType() == 2){
            // For type 2, the device reply is laid out as a two-byte length and track-2 bytes,
            // followed by a two-byte length and field 55 bytes.
            StartPbocOptionAttribute attribute = new StartPbocOptionAttribute();
            attribute.setTradeType(type);
            attribute.setPbocProcess(6);
            attribute.setAuthAccount(amount);
            byte[] pbocResult = MposInstructApi.getDefaultAdapter().pbocStartOption(attribute);
            LogUtil2.logDebug(logTag, "IC卡返回的pboc数据为：" + mask(HexUtils.bytesToHex(pbocResult, 0, pbocResult.length)));
            // The reply needs at least the first length prefix; a reply shorter than two bytes is
            // rejected.
            if (pbocResult.length < 2) {
                return null;
            }

            int readpoint = 0;

            //二磁道数据（长度 + 数据）
            int DFTrlength = HexUtils.bcdToInt(pbocResult[0], pbocResult[1]);
            // The track length may not run past the reply. For example, with a 10-byte reply it
            // can be at most 8.
            if (DFTrlength < 0 || DFTrlength > pbocResult.length - 2) {
                return null;
            }
            if (DFTrlength > 0) {
                byte[] tag57bytes = new byte[DFTrlength];
                System.arraycopy(pbocResult, 2, tag57bytes, 0, DFTrlength);
                String bit57 = HexUtils.toHexString(tag57bytes);
                // The account number is the hex text before the first 'd'. Without a 'd' the
                // whole text is kept.
                if (bit57.indexOf("d") >= 0) {
                    // For example, the hex text "1234d5678" gives the account "1234".
                    bit57 = bit57.substring(0, bit57.indexOf("d"));
                }

                LogUtil2.logDebug("xgd", "IC卡二磁道数据为：" + mask(HexUtils.toHexString(tag57bytes)));
                LogUtil2.logDebug("xgd", "IC卡号为：" + mask(bit57));
                bean.setMainAccount(bit57);
                bean.setCardTrack2(HexUtils.toHexString(tag57bytes));
            }

            // For example, a track length of 4 puts the field 55 prefix at index 6. A 10-byte
            // reply then passes the check (6 ≤ 8) and allows a field 55 length of at most 2.
            readpoint = 2 + DFTrlength;
            if (readpoint > pbocResult.length - 2) {
                return null;
            }

            //55域数据（长度 + 数据）
            int length55 = HexUtils.bcdToInt(pbocResult[readpoint], pbocResult[readpoint + 1]);
            if (length55 < 0 || length55 > pbocResult.length - readpoint - 2) {
                return null;
            }
            if (length55 > 0) {
                byte[] tag55DFbytes = new byte[length55];
                System.arraycopy(pbocResult, readpoint + 2, tag55DFbytes, 0, length55);
                String bit55 = HexUtils.bytesToHex(tag55DFbytes, 0, tag55DFbytes.length);
                // The PIN block is taken from tag df36 inside field 55. If that tag is missing or
                // empty, the whole read fails.
                String pin = HexUtils.tlvGet(bit55, "df36");
                LogUtil2.logDebug("xgd", "55域数据为：" + mask(bit55));
                LogUtil2.logDebug("xgd", "密码密文为：" + mask(pin));
                if (pin == null || pin.equals("")){
                    return null;
                }
                bean.setCardPin(pin);
                bean.setField55(bit55);
            }
        }else if(bean.getCardType() == 4){
            // For type 4, the device reply is stored whole as field 55. No length parsing or PIN
            // step is done, and the reply is not checked for length.
            PbocQPBOCProcessAttribute attribute = new PbocQPBOCProcessAttribute();
            attribute.setTradeType(type);             //交易类型
            attribute.setCustomTradeType(0x0b);
            attribute.setPbocProcess(6);
            attribute.setAuthAccount(amount);
            byte[] data = MposInstructApi.getDefaultAdapter().pbocStartQPBOCOption(attribute);
            bean.setField55(HexUtils.bytesToHex(data, 0, data.length));
            LogUtil2.logDebug(logTag, "IC卡返回的pboc数据为：" + mask(HexUtils.bytesToHex(data, 0, data.length)));
        }else{
            return null;
        }

        // Reached for types 1, 2, 4 and 33. In the type 2 path, zero-length sections leave the
        // track, account, PIN or field 55 unset.
        return bean;
    }

    // Hides sensitive card data in log output, keeping only its length
    private static String mask(String value) {
        // For example, a 16-character value logs as "***(16)".
        return value == null ? "null" : "***(" + value.length() + ")";
    }
}
