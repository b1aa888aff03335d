/*
 * Builds the outgoing frame for one command, then reassembles, checks and unpacks a reply that may
 * arrive split over several reads. A frame is three 0x04 bytes, then 0x00, the version pair 0x02
 * 0x00, a two-byte length with the high byte first, a type byte (0 for data, 1 for
 * acknowledgement), the trailer, two command bytes, the payload, 0x03 and a two-byte CRC, so its
 * size is the payload length plus 15. Sending runs from the constructor through getMessages to
 * buildFrame. On receive, setMessages relies on the dataLength that parseResponse stores from the
 * first data frame.
 */
package com.dorvovan.oaf.datahub.io.message.dorvovan;

import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.connect.BluetoothConnect;
import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.oaf.datahub.util.CRC16;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据包协议
 *
 */


public class DorvovanProtocol extends Transaction {

    /*-------------- 通讯指令 ----------------*/

    public static final byte[] CMD_LINK_START = new byte[]{(byte) 0xA1, (byte) 0x01};
    /**
     * Each command below is a two-byte code written at offsets 10 and 11 of an outgoing frame, and
     * verifyFrame expects the same two bytes at those offsets in a data reply.
     */
    public static final byte[] CMD_LINK_ACK = new byte[]{(byte) 0xA1, (byte) 0x06};

    public static final byte[] CMD_READ_01 = new byte[]{(byte) 0xA1, (byte) 0xD7};
    public static final byte[] CMD_READ_02 = new byte[]{(byte) 0xA1, (byte) 0xD8};
    public static final byte[] CMD_READ_03 = new byte[]{(byte) 0xA1, (byte) 0xD9};
    public static final byte[] CMD_READ_04 = new byte[]{(byte) 0xA1, (byte) 0xDA};
    public static final byte[] CMD_READ_05 = new byte[]{(byte) 0xA1, (byte) 0xDB};

    public static final byte[] CMD_WRITE_01 = new byte[]{(byte) 0xB1, (byte) 0xD1};
    public static final byte[] CMD_WRITE_02 = new byte[]{(byte) 0xB1, (byte) 0xD2};
    public static final byte[] CMD_WRITE_03 = new byte[]{(byte) 0xB1, (byte) 0xD3};
    public static final byte[] CMD_WRITE_04 = new byte[]{(byte) 0xB1, (byte) 0xD4};
    public static final byte[] CMD_WRITE_05 = new byte[]{(byte) 0xB1, (byte) 0xD0};

    public static final byte[] CMD_QUERY_01 = new byte[]{(byte) 0xC1, (byte) 0xD2};
    public static final byte[] CMD_QUERY_02 = new byte[]{(byte) 0xC1, (byte) 0xD3};
    public static final byte[] CMD_QUERY_03 = new byte[]{(byte) 0xC1, (byte) 0xD4};
    public static final byte[] CMD_QUERY_04 = new byte[]{(byte) 0xC1, (byte) 0xD5};

    public static final byte[] CMD_CONFIG_01 = new byte[]{(byte) 0xD1, (byte) 0xD1};
    public static final byte[] CMD_CONFIG_02 = new byte[]{(byte) 0xD1, (byte) 0xD2};

    public static final byte[] CMD_SETUP_01 = new byte[]{(byte) 0xE1, (byte) 0x01};
    public static final byte[] CMD_SETUP_02 = new byte[]{(byte) 0xE1, (byte) 0x03};
    public static final byte[] CMD_SETUP_03 = new byte[]{(byte) 0xE1, (byte) 0x04};
    public static final byte[] CMD_SETUP_04 = new byte[]{(byte) 0xE1, (byte) 0x05};
    public static final byte[] CMD_SETUP_05 = new byte[]{(byte) 0xE1, (byte) 0x06};
    public static final byte[] CMD_SETUP_06 = new byte[]{(byte) 0xE1, (byte) 0x07};
    public static final byte[] CMD_SETUP_07 = new byte[]{(byte) 0xE1, (byte) 0x08};
    public static final byte[] CMD_SETUP_08 = new byte[]{(byte) 0xE1, (byte) 0x09};
    public static final byte[] CMD_SETUP_09 = new byte[]{(byte) 0xE1, (byte) 0x0A};

    public static final byte[] CMD_CARD_01 = new byte[]{(byte) 0xF1, (byte) 0xD1};
    public static final byte[] CMD_CARD_02 = new byte[]{(byte) 0xF1, (byte) 0xD2};
    public static final byte[] CMD_CARD_03 = new byte[]{(byte) 0xF1, (byte) 0xD2};
    public static final byte[] CMD_CARD_04 = new byte[]{(byte) 0xF1, (byte) 0xD4};
    public static final byte[] CMD_CARD_05 = new byte[]{(byte) 0xF1, (byte) 0xD5};
    public static final byte[] CMD_CARD_06 = new byte[]{(byte) 0xF1, (byte) 0xD6};
    public static final byte[] CMD_CARD_07 = new byte[]{(byte) 0xF1, (byte) 0xD7};
    public static final byte[] CMD_CARD_08 = new byte[]{(byte) 0xF1, (byte) 0xD8};
    public static final byte[] CMD_CARD_09 = new byte[]{(byte) 0xF1, (byte) 0xD9};
    public static final byte[] CMD_CARD_10 = new byte[]{(byte) 0xF1, (byte) 0xDA};
    public static final byte[] CMD_CARD_11 = new byte[]{(byte) 0xF1, (byte) 0xDB};
    public static final byte[] CMD_CARD_12 = new byte[]{(byte) 0xF1, (byte) 0xDC};
    public static final byte[] CMD_CARD_13 = new byte[]{(byte) 0xF1, (byte) 0xDD};

    public static final byte[] CMD_PIN_01 = new byte[]{(byte) 0x1D, (byte) 0x04};
    public static final byte[] CMD_PIN_02 = new byte[]{(byte) 0x1D, (byte) 0x05};
    public static final byte[] CMD_PIN_03 = new byte[]{(byte) 0x1D, (byte) 0x08};
    public static final byte[] CMD_PIN_04 = new byte[]{(byte) 0x1D, (byte) 0x09};
    public static final byte[] CMD_PIN_05 = new byte[]{(byte) 0x1D, (byte) 0x02};
    public static final byte[] CMD_PIN_06 = new byte[]{(byte) 0x1D, (byte) 0x01};
    public static final byte[] CMD_PIN_07 = new byte[]{(byte) 0xC1, (byte) 0xD6};
    public static final byte[] CMD_PIN_08 = new byte[]{(byte) 0xC1, (byte) 0xD7};

    /**
     * The data constructor checks the 0x1C codes 0x05 and 0x0B through 0x0F when it decides
     * ackFlag.
     */
    public static final byte[] CMD_PRINT_01 = new byte[]{0x1C, 0x01};
    public static final byte[] CMD_PRINT_02 = new byte[]{0x1C, 0x02};
    public static final byte[] CMD_PRINT_03 = new byte[]{0x1C, 0x03};
    public static final byte[] CMD_PRINT_04 = new byte[]{0x1C, 0x04};
    public static final byte[] CMD_PRINT_05 = new byte[]{0x1C, 0x05};
    public static final byte[] CMD_PRINT_06 = new byte[]{0x1C, 0x06};
    public static final byte[] CMD_PRINT_07 = new byte[]{0x1C, 0x07};
    public static final byte[] CMD_PRINT_08 = new byte[]{0x1C, 0x08};
    public static final byte[] CMD_PRINT_11 = new byte[]{0x1C, 0x0B};
    public static final byte[] CMD_PRINT_12 = new byte[]{0x1C, 0x0C};
    public static final byte[] CMD_PRINT_13 = new byte[]{0x1C, 0x0D};
    public static final byte[] CMD_PRINT_14 = new byte[]{0x1C, 0x0E};
    public static final byte[] CMD_PRINT_15 = new byte[]{0x1C, 0x0F};
    public static final byte[] CMD_PRINT_09 = new byte[]{0x1C, 0x09};
    public static final byte[] CMD_PRINT_10 = new byte[]{0x1C, 0X0A};
    public static final byte[] CMD_PRINT_16 = new byte[]{0x1C, 0x0D};
    public static final byte[] CMD_PRINT_17 = new byte[]{0x1C, 0x0B};
    public static final byte[] CMD_PRINT_18 = new byte[]{0x1C, 0x0F};
    public static final byte[] CMD_PRINT_19 = new byte[]{0x1C, 0x0E};

    public static final byte[] CMD_DISPLAY_01 = new byte[]{0x1B, 0x49};
    public static final byte[] CMD_DISPLAY_02 = new byte[]{0x1B, 0x47};
    public static final byte[] CMD_DISPLAY_03 = new byte[]{0x1B, 0x46};

    public static final byte[] CMD_DISPLAY_04 = new byte[]{0x1B, (byte) 0xD4};
    public static final byte[] CMD_DISPLAY_05 = new byte[]{0x1B, 0x53};

    public static final byte[] CMD_DISPLAY_06 = new byte[]{0x1B, 0x53};
    public static final byte[] CMD_DISPLAY_07 = new byte[]{0x1B, (byte) 0xD1};
    public static final byte[] CMD_DISPLAY_08 = new byte[]{0x1B, (byte) 0xD2};

    public static final byte[] CMD_SCAN_01 = new byte[]{0x1F, (byte) 0xD1};
    public static final byte[] CMD_SCAN_02 = new byte[]{0x1F, (byte) 0xD2};
    public static final byte[] CMD_SCAN_03 = new byte[]{0x1F, (byte) 0xD3};
    public static final byte[] CMD_SCAN_04 = new byte[]{0x1F, (byte) 0xD9};
    public static final byte[] CMD_SCAN_05 = new byte[]{0x1F, (byte) 0xDA};
    public static final byte[] CMD_SCAN_06 = new byte[]{0x1F, (byte) 0xDB};
    public static final byte[] CMD_SCAN_07 = new byte[]{0x1F, (byte) 0xD8};
    public static final byte[] CMD_SCAN_08 = new byte[]{0x1F, (byte) 0xDC};

    public static final byte[] CMD_LED_01 = new byte[]{0x1A, 0x01};
    public static final byte[] CMD_LED_02 = new byte[]{0x1A, 0x02};
    public static final byte[] CMD_LED_03 = new byte[]{0x1A, 0x03};
    public static final byte[] CMD_LED_04 = new byte[]{0x1A, 0x04};
    public static final byte[] CMD_WRITE_SERIAL_PORT = {0x1A, 0x02};
    public static final byte[] CMD_CLEAR_SERIAL_PORT_BUFFER = {0x1A, 0x04};
    public static final byte[] CMD_LOAD_ENCRYPT_MASTER_KEY = {(byte) 0xF1, (byte) 0xDA};
    public static final byte[] CMD_DES_BY_TMS_KEY = {0x1F, (byte) 0xDD};

    /*-------------- 数据帧标签 ----------------*/
    protected static final byte[] FRAME_TAG_00 = new byte[]{(byte) 0x30, (byte) 0x30};//3030 应答数据
    /**
     * Each tag is 0x30 followed by 0x30 to 0x39. buildRequest and parseLength put the tag 0x30
     * 0x30 at offsets 10 and 11 of every acknowledgement they build.
     */
    protected static final byte[] FRAME_TAG_01 = new byte[]{(byte) 0x30, (byte) 0x31};
    protected static final byte[] FRAME_TAG_02 = new byte[]{(byte) 0x30, (byte) 0x32};
    protected static final byte[] FRAME_TAG_03 = new byte[]{(byte) 0x30, (byte) 0x33};
    protected static final byte[] FRAME_TAG_04 = new byte[]{(byte) 0x30, (byte) 0x34};
    protected static final byte[] FRAME_TAG_05 = new byte[]{(byte) 0x30, (byte) 0x35};
    protected static final byte[] FRAME_TAG_06 = new byte[]{(byte) 0x30, (byte) 0x36};
    protected static final byte[] FRAME_TAG_07 = new byte[]{(byte) 0x30, (byte) 0x37};
    protected static final byte[] FRAME_TAG_08 = new byte[]{(byte) 0x30, (byte) 0x38};
    protected static final byte[] FRAME_TAG_09 = new byte[]{(byte) 0x30, (byte) 0x39};
    //协议Data Tag 帧头
    private static final byte[] DEFAULT_TAG_MIN = {(byte) 0x30, (byte) 0x30};
    /**
     * verifyFrame uses these as the lower and upper bounds when it checks the tag of an
     * acknowledgement frame.
     */
    private static final byte[] DEFAULT_TAG_MAX = {(byte) 0x30, (byte) 0x39};


    /*-------------- 通讯协议帧头 ----------------*/
    private static final byte[] MAGIC_HEADER = {(byte) 0x04, (byte) 0x04, (byte) 0x04};
    /**
     * Three 0x04 bytes open every frame and 0x03 closes the payload. The version pair sits at
     * offsets 4 and 5, after a 0x00 at offset 3.
     */
    private static final byte[] END_MARK = {(byte) 0x03};
    private static final byte[] VERSION_BYTES = {(byte) 0x02, (byte) 0x00};

    /** 记录传输一个完整的数据帧，数据接收长度 */
    private final AtomicInteger receivedCount = new AtomicInteger();
    /** 发送的数据帧 总长度 */
    private int frameLength;
    /** 发送的数据内容长度 */
    private int payloadLength;
    /** 接收的数据帧 数据内容长度 */
    private int dataLength;

    /** 是否为特定的打印命令 */
    private Boolean ackFlag = false;

    /** 为 true 时，命令从接收到的数据帧中读取 */
    private Boolean lastFlag = false;


    /**
     * Returns ackFlag. The data constructor derives it from the command and payload, and
     * setAckFlag can override it. The receive-only constructor leaves it false.
     */
    @Override
    public Boolean isFinished() {
        return ackFlag;
    }

    /**
     * Returns lastFlag, which is true only for an instance made with the receive-only constructor.
     * In that case verifyFrame takes the trailer and command from the incoming frame instead of
     * checking them.
     */
    @Override
    public Boolean isCancelled() {
        return lastFlag;
    }

    /**
     * Overrides the value the data constructor derived.
     */
    public void setAckFlag(Boolean ackFlag) {
        this.ackFlag = ackFlag;
    }


    /**
     * 用于接收数据帧，命令从收到的帧中读取
     */
    public DorvovanProtocol(IoChannel channel) {
        super(channel);
        // This puts verifyFrame into adopt mode, where it copies the trailer and command from each
        // frame rather than comparing them.
        lastFlag = true;
        // The two-byte command buffer must exist before the first verifyFrame call, because that
        // call writes the received command into it.
        requestData = new byte[2];
    }

    /**
     * @param requestData  命令
     * @param responseData 要传递给终端的数据
     */
    public DorvovanProtocol(IoChannel channel, byte trailer, byte[] requestData, byte[] responseData) {
        super(channel);

        this.trailer = trailer;
        this.requestData = requestData;
        this.responseData = responseData;

        // responseData must not be null, because its length is read here at once.
        payloadLength = responseData.length;
        // The inherited header array gets the payload length plus 4 (the bytes at offsets 8 to
        // 11), high byte first. Example: 5 payload bytes give 0x00 0x09 and a frameLength of 20,
        // which is 12 leading bytes, 5 payload bytes, the end mark and 2 CRC bytes.
        header[0] = (byte) ((payloadLength + 4 >> 8) & 0xFF);
        header[1] = (byte) ((payloadLength + 4) & 0xFF);
        frameLength = payloadLength + 15;

        // ackFlag is true for group 0x1C with a second byte of 0x05, 0x0B, 0x0C, 0x0D, 0x0E or
        // 0x0F. For example, 0x1C 0x0D sets it and 0x1C 0x01 does not.
        ackFlag = requestData[0] == CMD_PRINT_05[0]
                && (requestData[1] == CMD_PRINT_05[1]
                || requestData[1] == CMD_PRINT_11[1]
                || requestData[1] == CMD_PRINT_12[1]
                || requestData[1] == CMD_PRINT_13[1]
                || requestData[1] == CMD_PRINT_14[1]
                || requestData[1] == CMD_PRINT_15[1]
                || requestData[1] == CMD_PRINT_19[1]);

        // For 0x1C 0x05 alone the payload decides. ackFlag is true only when the payload has more
        // than 40 bytes and byte 38 equals 0x01, so a payload of exactly 40 bytes gives false.
        if (requestData[0] == CMD_PRINT_05[0] && requestData[1] == CMD_PRINT_05[1]) {
            if (responseData.length > 40) {
                //判断是否支持新的命令
                if (responseData[38] == 0x01) {
                    ackFlag = true;
                } else {
                    ackFlag = false;
                }
            } else {
                ackFlag = false;
            }
        }
    }

    /**
     * 组装要发送的完整数据帧
     */
    private byte[] buildFrame() {
        byte[] frame = new byte[frameLength];
        int pos = 0;
        frame[pos++] = MAGIC_HEADER[0];
        frame[pos++] = MAGIC_HEADER[1];
        frame[pos++] = MAGIC_HEADER[2];
        // Offset 3 is always 0x00, followed by the version pair at offsets 4 and 5.
        frame[pos++] = 0x00;
        frame[pos++] = VERSION_BYTES[0];
        frame[pos++] = VERSION_BYTES[1];
        frame[pos++] = header[0];
        frame[pos++] = header[1];
        // Offset 8 is set to 0x00, which verifyFrame and getFrameType treat as a data frame. The
        // trailer follows at offset 9.
        frame[pos++] = 0x00;
        frame[pos++] = trailer;
        frame[pos++] = requestData[0];
        frame[pos++] = requestData[1];
        // The payload starts at offset 12, the same offset extractPayload reads incoming payload
        // from.
        System.arraycopy(responseData, 0, frame, pos, payloadLength);
        pos += payloadLength;
        frame[pos++] = END_MARK[0];
        // The CRC starts at offset 3 and uses pos, the position just after the end mark, as its
        // bound. setMessages checks a received frame with the same bounds. The two result bytes
        // fill the last two slots.
        byte[] crc = CRC16.Crc16CCITT(frame, 3, pos);
        frame[pos++] = crc[0];
        frame[pos] = crc[1];
        return frame;
    }

    /**
     * Returns a fixed value, whatever the current frame holds.
     */
    @Override
    public int getPayloadLength() {
        return 1024;
    }

    @Override
    public List<Packet> getMessages() {
        // The whole frame goes out as one packet. The two-argument DorvovanFrame leaves its flags
        // null, so isValid and isComplete are false for it.
        List<Packet> packets = new ArrayList<Packet>();
        packets.add(new DorvovanFrame(getConnection(), buildFrame()));
        return packets;
    }

    @Override
    public void setMessages(List<Packet> messages) {
        // The reassembly buffer is sized to exactly one reply frame, dataLength plus 15. Chunks
        // are copied in arrival order and any bytes past that size are dropped. If the chunks fall
        // short, trailing zeros stay in place and are later compared as the CRC bytes.
        byte[] tempResponseData = new byte[15 + dataLength];
        int pos = 0;
        int remaining = 15 + dataLength;

        for (Packet in : messages) {
            int count = in.getData().length;
            if (count > remaining) {
                count = remaining;
            }
            System.arraycopy(in.getData(), 0, tempResponseData, pos, count);
            pos += count;
            remaining -= count;
        }
        // The bound 15 + dataLength - 2 is the index of the first CRC byte, so the CRC covers
        // offset 3 through the end mark. Example: dataLength 5 gives a 20-byte buffer, with the
        // CRC computed over indices 3 to 17 and compared with bytes 18 and 19.
        byte[] crc = CRC16.Crc16CCITT(tempResponseData, 3, 15 + dataLength - 2);
        AppLogger.e("PackageDorvovan", "crc[0]:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{crc[0]}));
        AppLogger.e("PackageDorvovan", "crc[1]:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{crc[1]}));
        AppLogger.e("PackageDorvovan", "buffer:" + ByteUtils.byteArray2HexStringWithSpace(tempResponseData));
        if (tempResponseData[tempResponseData.length - 2] == crc[0] && tempResponseData[tempResponseData.length - 1] == crc[1]) {
            AppLogger.e("PackageDorvovan", "crc pass");
            // On a match the payload lands in the inherited extraData. On a mismatch extraData
            // keeps its previous value and the status becomes RESPOND_FAIL.
            extraData = extractPayload(tempResponseData);
        } else {
            setStatus(Status.RESPOND_FAIL);
        }
    }

    @Override
    public Packet parseResponse(byte[] raw, int length) {
        Packet packet = null;
        AppLogger.e("PackageDorvovan", "收到数据状态为==========--------<" + getStatus());
        // This is a state machine over the inherited status. REQUEST_OK expects the first chunk of
        // a reply and RESPOND_RECEIVING expects continuation chunks. Any other status ignores the
        // read and returns null.
        switch (getStatus()) {

            case REQUEST_OK:
                int type = getFrameType(raw, length);
                switch (type) {
                    case 0:
                        AppLogger.e("PackageDorvovan", "收到数据==========<1");
                        // A declared length below 4 gives a negative payload length. The read is
                        // then dropped with a null packet, and the status stays REQUEST_OK.
                        if (getPayloadLength(raw, length) < 0) {
                            break;
                        }
                        setStatus(Status.RESPOND_RECEIVING);
                        dataLength = getPayloadLength(raw, length);
                        // The whole frame is in this read; for example, with dataLength 5 a
                        // 20-byte read completes it. The packet is marked complete, so isComplete
                        // is true, and the status moves to RESPOND_RECEIVED.
                        if (dataLength + 15 <= length) {
                            AppLogger.e("PackageDorvovan", "收到数据==========<2");
                            packet = new DorvovanFrame(getConnection(), raw, false, true);
                            setStatus(Status.RESPOND_RECEIVED);
                        } else {
                            AppLogger.e("PackageDorvovan", "收到数据==========<3");
                            // The frame continues in later reads. receivedCount restarts at this
                            // read's length, and the packet is marked as having more, so isValid
                            // is true.
                            receivedCount.set(length);
                            packet = new DorvovanFrame(getConnection(), raw, true, false);
                        }
                        break;
                    case 1:
                        // An acknowledgement frame yields an empty packet flagged as having more.
                        // The status stays REQUEST_OK, so the next read is again treated as a
                        // first chunk.
                        packet = new DorvovanFrame(getConnection(), new byte[0], true, false);
                        AppLogger.e("PackageDorvovan", "数据错误接收到ACK-----<接收数据");
                        break;
                    default:
                        break;
                }
                break;

            case RESPOND_RECEIVING:
                AppLogger.e("PackageDorvovan", "收到数据==========<4");
                // The frame is complete once the bytes counted so far plus this read reach
                // dataLength + 15. Example: dataLength 100 needs 115. Reads of 60, 40 and 20 bytes
                // count 60, then 100, then finish on the third read because 120 is at least 115.
                if (dataLength + 15 <= receivedCount.get() + length) {
                    AppLogger.e("PackageDorvovan", "收到数据==========<5");
                    packet = new DorvovanFrame(getConnection(), raw, false, true);
                    setStatus(Status.RESPOND_RECEIVED);
                } else {
                    AppLogger.e("PackageDorvovan", "收到数据==========<6");
                    receivedCount.getAndAdd(length);
                    packet = new DorvovanFrame(getConnection(), raw, true, false);
                }
                break;

            default:
                AppLogger.e("PackageDorvovan", "收到数据==========<7");
                break;
        }
        return packet;
    }

    @Override
    public byte[] buildRequest(Packet packet) {
        // The result is a fixed 15-byte acknowledgement frame. It has the declared length 0x00
        // 0x04 because there is no payload, type 0x01, the current trailer, the tag 0x30 0x30 and
        // the end mark.
        byte[] packets = new byte[15];
        int pos = 0;
        packets[pos++] = MAGIC_HEADER[0];
        packets[pos++] = MAGIC_HEADER[1];
        packets[pos++] = MAGIC_HEADER[2];
        packets[pos++] = 0x00;
        packets[pos++] = VERSION_BYTES[0];
        packets[pos++] = VERSION_BYTES[1];


        packets[pos++] = 0x00;
        packets[pos++] = 0x04;
        packets[pos++] = 0x01;
        packets[pos++] = trailer;
        packets[pos++] = FRAME_TAG_00[0];
        packets[pos++] = FRAME_TAG_00[1];
        packets[pos++] = END_MARK[0];
        // The bound pos is 13 here, the index of the first CRC byte, matching the bounds
        // parseLength uses for the identical acknowledgement it builds.
        byte[] crc = CRC16.Crc16CCITT(packets, 3, pos);
        packets[pos++] = crc[0];
        packets[pos] = crc[1];
        return packets;
    }

    @Override
    public int parseLength(byte[] raw, int length) {
        // A buffer of at least 15 bytes with data type 0x00 at offset 8 is acknowledged at once,
        // before any other check. The acknowledgement is written to the connection and echoes the
        // trailer from offset 9, and the method then returns 6 without calling verifyFrame.
        if (length >= 15 && raw[8] == 0X00) {
            // Bytes 13 and 14 start with fixed values that are overwritten just below by the CRC
            // of offsets 3 to 12.
            byte[] ackResponse = {0x04, 0x04, 0x04, 0x00, 0x02, 0x00, 0x00, 0x04, 0x01, (byte) (raw[9] & 0xff), 0x30, 0x30, 0x03, (byte) (0xE7 & 0xFF), 0x77};
            byte[] crc = CRC16.Crc16CCITT(ackResponse, 3, 13);
            ackResponse[13] = crc[0];
            ackResponse[14] = crc[1];
            getConnection().write(ackResponse);

            AppLogger.d("BluetoothConnect", "\n数据错乱后--发送的ACK长度是：" + ackResponse.length + "\n--发送的ACK数据是：" + ByteUtils.byteArray2HexStringWithSpace(ackResponse));
            return 6;
        } else {
            // Otherwise the value returned is verifyFrame's code: 0 for a well-formed frame and 1
            // to 9 otherwise. The tag test at offsets 10 and 11 only returns early in the 0 case.
            if (verifyFrame(raw, length) == 0) {
                if ((raw[10] == FRAME_TAG_00[0]) && ((raw[11] == FRAME_TAG_00[1]))) {
                    return 0;
                }
            }
            int verifyFrameResult = verifyFrame(raw, length);
            AppLogger.e("verifyFrameResult", verifyFrameResult + "");
            return verifyFrameResult;
        }
    }

    /**
     * 校验缓冲区中的数据帧
     *
     * @return 0 数据帧正确，其他值为错误码
     */
    private int verifyFrame(byte[] raw, int length) {

        // Checks run in wire order and stop at the first failure. The codes are 1 for fewer than
        // 15 bytes, 2 for the magic bytes, 3 for offset 3 not being 0x00, 4 for the version, and 5
        // for a type other than 0 or 1. Then come 6 for the trailer, 7 for the command (data
        // frames only), and 8 for the tag and 9 for the CRC (acknowledgement frames only).
        if (length < 15) {
            return 1;
        }
        int offset = 0;
        // HEADER 4 bytes
        if (!(raw[offset++] == MAGIC_HEADER[0] && raw[offset++] == MAGIC_HEADER[1] && raw[offset++] == MAGIC_HEADER[2])) {
            return 2;
        }

        if (raw[offset++] != 0x00) {
            return 3;
        }
        if (!(raw[offset++] == VERSION_BYTES[0] && raw[offset++] == VERSION_BYTES[1])) {
            return 4;
        }

        //LENGTH 两个字节数
        offset = offset + 2;

        //数据类型  0 或 1
        int type = raw[offset++];
        // The offset is now 8. The length bytes at offsets 6 and 7 are skipped and are not
        // compared with the buffer size here.
        if (type != 1 && type != 0) {
            return 5;
        }

        // In receive-only mode, each call copies the trailer and command at offsets 9 to 11 into
        // the fields without any check, so every frame verified overwrites them.
        if (isCancelled()) {
            trailer = raw[offset++];
            requestData[0] = raw[offset++];
            requestData[1] = raw[offset++];
        } else {
            // Otherwise the trailer must equal this instance's trailer. The command is compared
            // only for data frames, so for an acknowledgement frame the tag check reads from
            // offset 10.
            if (raw[offset++] != trailer) {
                return 6;
            }
            if (type == 0) {
                if (!(raw[offset++] == requestData[0] && raw[offset++] == requestData[1])) {
                    return 7;
                }
            }
        }


        // For acknowledgement frames, the 10 bytes from offset 3 are checked against the last two
        // bytes of the raw array. In a 15-byte acknowledgement, those are offsets 3 to 12, with
        // the CRC at offsets 13 and 14.
        if (type == 1) {
            byte[] tag = {raw[offset], raw[offset + 1]};
            byte[] header = new byte[10];
            System.arraycopy(raw, 3, header, 0, 10);
            byte[] crc = {raw[raw.length - 2], raw[raw.length - 1]};
            if (!(tag[0] == DEFAULT_TAG_MIN[0] && tag[1] >= DEFAULT_TAG_MIN[1]) || (raw[1] > DEFAULT_TAG_MAX[1])) {
                return 8;
            }
            if (!checkCrc(header, crc)) {
                return 9;
            }
        }
        return 0;
    }

    /**
     * Recomputes the CRC over the whole given array and requires both bytes to match.
     */
    private boolean checkCrc(byte[] header, byte[] crc) {
        byte[] crcSum = CRC16.Crc16CCITT(header, 0, header.length);
        if (crcSum[0] == crc[0] && crcSum[1] == crc[1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives 1 for a verified acknowledgement frame, 0 for a verified data frame, and -1 for a
     * short or failing buffer. verifyFrame also runs once more for logging, which in receive-only
     * mode rewrites the trailer and command with the same bytes.
     */
    private byte getFrameType(byte[] raw, int length) {
        if (length < 15) return -1;
        AppLogger.e("PackageDorvovan", "收到数据getFrameType==========<" + raw[8]);
        AppLogger.e("PackageDorvovan", "收到数据verifyFrame==========<" + verifyFrame(raw, length));
        if (verifyFrame(raw, length) == 0) {
            if (raw[8] == 0x01) {
                AppLogger.e("PackageDorvovan", "收到数据getFrameType==========<TYPE_ACK1");
                return 1;
            } else if (raw[8] == 0x00) {
                AppLogger.e("PackageDorvovan", "收到数据getFrameType==========<TYPE_MESSAGE0");
                return 0;
            }
        }
        AppLogger.e("PackageDorvovan", "收到数据getFrameType==========<TYPE_ERROR-1");
        return -1;
    }

    /**
     * Combines the length bytes at offsets 6 and 7 through ByteUtils.byte2int and subtracts the 4
     * bytes at offsets 8 to 11. For example, a declared 0x00 0x09 gives 5.
     */
    private int getPayloadLength(byte[] raw, int length) {
        return ByteUtils.byte2int(raw[6], raw[7]) - 4;
    }

    /**
     * 从缓冲区中提取数据
     *
     * @return 数据内容
     */
    private byte[] extractPayload(byte[] raw) {
        // The payload starts at offset 12 (15 - 3) and is exactly dataLength bytes long. The
        // buffer must therefore hold at least dataLength + 12 bytes, which the dataLength + 15
        // buffer built in setMessages does.
        byte[] extraData = new byte[dataLength];
        System.arraycopy(raw, 15 - 3, extraData, 0, dataLength);
        return extraData;
    }

}
