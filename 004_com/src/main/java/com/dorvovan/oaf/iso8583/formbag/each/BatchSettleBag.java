/*
 * Builds a 0500 settlement request, sends it, reads the reply and turns the reply's field 48 into
 * a status code. fillMessage writes fixed values into the inherited fieldParams and copies them
 * into the message, and writeField11 installs the message header. getPayloadType then packs and
 * sends the message and reads the reply through NetworkFacade. It cuts the reply's field 48 into
 * expectedField48 and compares segments 5 and 10 with the field 48 held in fieldParams. That field
 * 48 must already be set in fieldParams when the reply is compared.
 */
package com.dorvovan.oaf.iso8583.formbag.each;

import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.oaf.iso8583.cn8583.Iso8583Message;
import com.dorvovan.oaf.iso8583.config.CardInfo;
import com.dorvovan.oaf.iso8583.config.MerchantPara;
import com.dorvovan.oaf.iso8583.formbag.CardReader2;
import com.dorvovan.oaf.iso8583.formbag.CodeField;
import com.dorvovan.oaf.iso8583.formbag.ProcessHeaderBuilder;
import com.dorvovan.oaf.iso8583.formbag.SevenSegmentBag;
import com.dorvovan.oaf.iso8583.formbag.TenSegmentBag;
import com.dorvovan.oaf.iso8583.utils.HexUtils;
import com.dorvovan.oaf.iso8583.utils.LogUtil2;
import com.dorvovan.oaf.network.NetResult;
import com.dorvovan.oaf.network.NetworkFacade;

/**
 * 结算包
 */

public class BatchSettleBag extends CardReader2 {
    /**
     * 报文头类型标记：true 为 0x61，false 为 0x60
     */
    private boolean useCode97 = true;

    /**
     * 预期的48域状态
     */
    private TenSegmentBag expectedField48 = new TenSegmentBag();
    private static final String TAG = "BatchSettleBag";

    // 批结算比对结果
    private static int RESULT_OK = 0;
    /**
     * MISMATCH_B means only segment 5 differs, MISMATCH_A means only segment 10 differs, and
     * MISMATCH_BOTH means both differ.
     */
    private static int RESULT_MISMATCH_B = 1;
    private static int RESULT_MISMATCH_A = 2;
    private static int RESULT_MISMATCH_BOTH = 3;


    /**
     * Sends the settlement request, reads the reply and compares segments 5 and 10 of the field 48
     * that was sent with the reply's. Returns -1 when no reply is read.
     */
    @Override
    public synchronized int getPayloadType() {
        LogUtil2.logDebug("dorvovan", "正在批结算........");
        NetResult netResult = null;
        Iso8583Message msg = this.buildMessage();
        // Installs the header on the built message before pack, so the packed bytes carry the type
        // code and process code.
        writeField11(msg);
        byte[] tests = msg.pack();
        LogUtil2.logInfo("xgd", "发送的报文是：" + HexUtils.toHexSpaced(tests));

        /**连接服务端*/
        NetResult result = NetworkFacade.sendPacket(tests);

        // NetworkFacade.disconnect performs the blocking read of the reply. It runs only after a
        // successful send, so on any send failure netResult stays null and the method returns -1.
        if (result.getStatus() == NetResult.Status.SUCCESS_SEND) {
            netResult = NetworkFacade.disconnect();
        }
        if (netResult != null && netResult.getStatus() == NetResult.Status.SUCCESS_READ) {
            byte[] recvMsg = netResult.getData();
            LogUtil2.logError(TAG, "收到的8583包长度是：" + recvMsg.length + "内容是：" + HexUtils.toHexDump(recvMsg));

            Iso8583Message iso8583Message = new Iso8583Message();
            // The received buffer still starts with the two length bytes that SocketClient.receive
            // framed on. The 11 is the same value writeField11 passes to setHeader.
            iso8583Message.unpack(netResult.getData(), 2, 11);
            byte[] field48 = iso8583Message.getField(48);
            if (field48 == null) {
                return -1;
            }
            // splitField48 reads characters 0 to 61, so field 48 must decode to at least 62
            // characters or substring throws.
            String field48hex = ByteUtils.asciiByteArray2String(field48);
            LogUtil2.logError("批结算返回的48域数据 asicc2hexString", field48hex);
            // After the split, the chain below compares the sent segment 5 and segment 10 with the
            // reply's. For example, a sent "0" and reply "1" in segment 5 with equal segment 10
            // gives RESULT_MISMATCH_B, 1.
            splitField48(field48hex);
            /**
             * 根据结算结果判断批状态
             */
            if (fieldParams.getField48().getSegment5().equals(expectedField48.getSegment5())
                    && fieldParams.getField48().getSegment10().equals(expectedField48.getSegment10())) {
                return RESULT_OK;
            } else if (!fieldParams.getField48().getSegment5().equals(expectedField48.getSegment5())
                    && !fieldParams.getField48().getSegment10().equals(expectedField48.getSegment10())) {
                return RESULT_MISMATCH_BOTH;
            } else if (!fieldParams.getField48().getSegment5().equals(expectedField48.getSegment5())) {
                return RESULT_MISMATCH_B;
            } else if (!fieldParams.getField48().getSegment10().equals(expectedField48.getSegment10())) {
                return RESULT_MISMATCH_A;
            }
        }
        // The four branches cover every outcome of the two comparisons, so -1 comes only from a
        // failed send or read, or from a reply without field 48.
        return -1;
    }

    /**
     * Fixed-width cut using widths 12, 3, 12, 3, 1, then again 12, 3, 12, 3, 1, for 62 characters
     * in all. These match the widths of the values fillMessage puts in field 48. getPayloadType
     * reads only segments 5 and 10 of the result.
     */
    private void splitField48(String field48hex) {
        String segment1 = field48hex.substring(0, 12);
        String segment2 = field48hex.substring(12, 15);
        String segment3 = field48hex.substring(15, 27);
        String segment4 = field48hex.substring(27, 30);
        String segment5 = field48hex.substring(30, 31);
        String segment6 = field48hex.substring(31, 43);
        String segment7 = field48hex.substring(43, 46);
        String segment8 = field48hex.substring(46, 58);
        String segment9 = field48hex.substring(58, 61);
        String segment10 = field48hex.substring(61, 62);

        expectedField48.setSegment1(segment1);
        expectedField48.setSegment2(segment2);
        expectedField48.setSegment3(segment3);
        expectedField48.setSegment3(segment4);
        expectedField48.setSegment1(segment1);
        expectedField48.setSegment5(segment5);
        expectedField48.setSegment6(segment6);
        expectedField48.setSegment7(segment7);
        expectedField48.setSegment8(segment8);
        expectedField48.setSegment8(segment9);
        expectedField48.setSegment6(segment1);
        expectedField48.setSegment10(segment10);
    }

    /**
     * 填充批结算上送的各域
     */
    @Override
    protected void fillMessage(Iso8583Message msg) {
        // Field 48 is built with segment 5 and segment 10 both "0", and getPayloadType compares
        // the reply against that. Fields 41 and 42 are copied from fieldParams without being set
        // here, so they must already hold terminal values.
        TenSegmentBag field48 = new TenSegmentBag();
        SevenSegmentBag field60 = new SevenSegmentBag();
        CodeField field63 = new CodeField();

        fieldParams.setField11("000004");
        fieldParams.setField01("0500");
        field48.setSegment1("000000000005");
        field48.setSegment2("001");
        field48.setSegment3("000000000000");
        field48.setSegment4("000");
        field48.setSegment5("0");
        field48.setSegment6("000000000000");
        field48.setSegment7("000");
        field48.setSegment8("000000000000");
        field48.setSegment9("000");
        field48.setSegment10("0");
        fieldParams.setField48(field48);

        fieldParams.setField49("156");

        field60.setSegment1("00");
        // The batch number in field 60 comes from the merchant configuration at the time of the
        // call.
        field60.setSegment2(MerchantPara.getBatchNo());
        field60.setSegment3("201");
        fieldParams.setField60(field60);

        field63.setCode("001");
        fieldParams.setField63(field63);


        msg.setFieldText(11, fieldParams.getField11());
        msg.setFieldText(41, fieldParams.getField41());
        msg.setFieldText(42, fieldParams.getField42());
        msg.setFieldText(48, fieldParams.getField48().toString());
        msg.setFieldText(49, fieldParams.getField49());
        msg.setFieldText(60, fieldParams.getField60().toString());
        msg.setFieldText(63, fieldParams.getField63().toString());

    }

    public BatchSettleBag(String msgType) {
        // The parent gets message type 0500, the same value written to field01 in fillMessage.
        super("0500");
    }

    /**
     * 根据协商标记生成processCode
     */
    @Override
    protected void writeField11(Iso8583Message mes) {
        //根据flag 设置 processCode 末位及打包标记
        ProcessHeaderBuilder info = new ProcessHeaderBuilder();
        // The process code is fixed. The header bytes that toBytes produces hold both the process
        // code and the type code.
        info.setProcessCode("6000020000");
        if (useCode97) {
            info.setTypeCode((byte) 0x61);
        } else {
            info.setTypeCode((byte) 0x60);
        }
        info.setTypeCode((byte) 0x61);

        // The 11 given here is the same value getPayloadType uses when unpacking the reply.
        mes.setHeader(info.toBytes(), 11);
    }

    @Override
    protected void fillTerminalFields() {
        super.fillTerminalFields();
    }

    /**
     * Delegates unchanged. The synchronized modifier adds locking on this instance around the
     * parent's card read.
     */
    @Override
    protected synchronized CardInfo readCard(String amount, int len) {
        return super.readCard(amount, len);
    }
}
