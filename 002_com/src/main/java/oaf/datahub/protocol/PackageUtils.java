/*
 * Builds and checks the byte frames exchanged with the card reader, and names the two-byte
 * instruction codes that go in them. genRequestData and newRespondFrameACK both go through
 * buildFrame, which writes the fixed prefix, LEN, type, packet id, code, payload and END, and then
 * appends the CRC. verifyFrame repeats that CRC call on a received frame and checks each fixed
 * field. extractRespondData cuts the payload out using the same LEN field but validates nothing,
 * so a received frame must pass verifyFrame first. Framing uses no instance state; an instance
 * only holds the chosen protocol version.
 */
package oaf.datahub.protocol;

import com.dorvovan.oaf.datahub.util.CRC16;

/**
 * Frame codec and command table of the card reader link.
 * <p>
 * Frame: {@code 04 04 04 | 00 | 02 00 | LEN(2) | TYPE | PID | C1 C2 | payload | 03 | CRC(2)}, where
 * LEN = payload length + 4, the whole frame is LEN + 11 bytes, TYPE is 00 for data and 01 for an
 * ACK, C1 C2 is the instruction (an ACK carries its status there), and the CRC covers the bytes
 * from offset 3 up to the CRC itself.
 */
public class PackageUtils {

    public enum ProtocolVersion {
        K100, K200
    }

    /**
     * Together with the zero byte, HEADER and VERSION fill offsets 0 to 5, and verifyFrame rejects
     * a frame whose first six bytes differ from them.
     */
    private static final byte[] HEADER = {0x04, 0x04, 0x04};
    private static final byte[] VERSION = {0x02, 0x00};
    /**
     * Written at offset 8. verifyFrame never looks at this byte, so a receiver must read frame[8]
     * itself to tell an ACK from data.
     */
    private static final byte TYPE_DATA = 0x00;
    private static final byte TYPE_ACK = 0x01;
    private static final byte END = 0x03;
    /**
     * header(3) + 00 + version(2) + LEN(2) + END + CRC(2)
     */
    private static final int FRAME_OVERHEAD = 11;

    /**
     * Status pairs placed in C1 C2 of an ACK. Only the success pair is public, so callers can
     * compare a received status against it.
     */
    public static final byte[] ERROR_SUCCESS = {0x30, 0x30};
    private static final byte[] ERROR_FAIL = {0x30, 0x31};

    /**
     * buildFrame copies each code below into offsets 10 and 11, reading only elements 0 and 1 of
     * the array it is given.
     */
    public static final byte[] CMD_DEVICE_RESET_MPOS = {0x1D, 0x08};
    public static final byte[] CMD_SET_DEVICE_TIME = {0x1D, 0x04};
    public static final byte[] CMD_GET_DEVICE_TIME = {0x1D, 0x05};
    public static final byte[] CMD_TERMINAL_UPDATE_APP_FIRMWARE = {0x1D, 0x09};
    public static final byte[] CMD_DOWNLOAD_FILE = {0x1F, (byte) 0xD3};
    public static final byte[] CMD_DEVICE_DESBYTMSKEY = {0x1F, (byte) 0xDD};
    public static final byte[] CMD_DEVICE_GET_INFO = {(byte) 0xF1, (byte) 0xD1};
    public static final byte[] CMD_DEVICE_SET_PK_CERTIFICATE = {(byte) 0xF1, (byte) 0xD2};
    public static final byte[] CMD_DEVICE_DATA_ENCRYANDDECRYPT = {(byte) 0xF1, (byte) 0xD4};
    public static final byte[] CMD_DEVICE_CALCULATION_MAC = {(byte) 0xF1, (byte) 0xD5};
    public static final byte[] CMD_DEVICE_UPDATE_MASTER_KEY = {(byte) 0xF1, (byte) 0xD6};
    public static final byte[] CMD_DEVICE_UPDATE_WORKING_KEY = {(byte) 0xF1, (byte) 0xD7};
    public static final byte[] CMD_DEVICE_CHECK_MAC = {(byte) 0xF1, (byte) 0xD8};
    public static final byte[] CMD_TERMINAL_SET_PUBLIC_KEY = {0x1C, 0x01};
    public static final byte[] CMD_TERMINAL_SET_AID = {0x1C, 0x02};
    public static final byte[] CMD_TERMINAL_SET_ATTRIBUTE = {0x1C, 0x03};
    public static final byte[] CMD_TERMINAL_GET_ATTRIBUTE = {0x1C, 0x04};
    public static final byte[] CMD_PBOC_START_PBOC_OPTION = {0x1C, 0x05};
    public static final byte[] CMD_PBOC_SECOND_AUTHORIZE = {0x1C, 0x06};
    public static final byte[] CMD_PBOC_END_PBOC_OPTION = {0x1C, 0x07};
    public static final byte[] CMD_PBOC_START_QPBOC_OPTION = {0x1C, 0x08};
    public static final byte[] CMD_ICC_GET_STATE = {(byte) 0xE1, 0x01};
    public static final byte[] CMD_ICC_POWER_ON = {(byte) 0xE1, 0x03};
    public static final byte[] CMD_ICC_POWER_OFF = {(byte) 0xE1, 0x04};
    public static final byte[] CMD_ICC_SEND_APDU = {(byte) 0xE1, 0x05};
    public static final byte[] CMD_CARD_CHECK = {(byte) 0xD1, (byte) 0xD1};
    public static final byte[] CMD_CARD_CLOSE = {(byte) 0xD1, (byte) 0xD2};
    public static final byte[] CMD_PERIPHERAL_INPUT_TEXT = {(byte) 0xB1, (byte) 0xD1};
    public static final byte[] CMD_PERIPHERAL_INPUT_PIN = {(byte) 0xB1, (byte) 0xD2};
    public static final byte[] CMD_PERIPHERAL_INPUT_MONEY = {(byte) 0xB1, (byte) 0xD3};
    public static final byte[] CMD_RECORD_GET_RECORD = {(byte) 0xC1, (byte) 0xD3};
    public static final byte[] CMD_RECORD_WRITE_RECORD = {(byte) 0xC1, (byte) 0xD4};
    public static final byte[] CMD_RECORD_DELETE_RECRD = {(byte) 0xC1, (byte) 0xD5};
    public static final byte[] CMD_CLEAN_SCEEN = {(byte) 0xA1, 0x01};
    public static final byte[] CMD_SHOW_MULTI_LINE = {(byte) 0xA1, (byte) 0xD8};
    public static final byte[] CMD_DISPLAY_QRCODE = {(byte) 0xA1, (byte) 0xDA};
    public static final byte[] CMD_PRINT_INIT = {0x1B, 0x49};
    public static final byte[] CMD_PRINT_GET_STATE = {0x1B, 0x47};
    public static final byte[] CMD_PRINT_MOVING_PAPER = {0x1B, 0x46};
    public static final byte[] CMD_PRINT_WRITE_CONTENT = {0x1B, (byte) 0xD4};
    /**
     * The two printer settings share one code; the device tells them apart by payload byte 0.
     */
    public static final byte[] CMD_PRINT_SET_SPACE_LINE = {0x1B, 0x53};
    public static final byte[] CMD_PRINT_SET_CONCENTRATION = {0x1B, 0x53};
    public static final byte[] CMD_PRINT_INFO = {0x1B, (byte) 0xD1};
    public static final byte[] CMD_AUTH = {(byte) 0xEE, 0x01};
    public static final byte[] CMD_ECHO = {(byte) 0xEE, 0x02};
    public static final byte[] CMD_GET_BAT = {(byte) 0xEE, 0x03};
    public static final byte[] CMD_GET_HW_VER = {(byte) 0xEE, 0x04};
    public static final byte[] CMD_SET_SN = {(byte) 0xEE, 0x05};
    public static final byte[] CMD_SET_SN_1 = {(byte) 0xEE, 0x06};
    public static final byte[] CMD_GET_SN = {(byte) 0xEE, 0x07};
    public static final byte[] CMD_OP_BT = {(byte) 0xEE, 0x08};
    public static final byte[] CMD_CARD_IC_TRACK = {(byte) 0xEE, 0x09};
    public static final byte[] CMD_CHECK_KEY = {(byte) 0xEE, 0x0A};
    public static final byte[] CMD_DEVICE_AUTH = {(byte) 0xEE, 0x0B};
    public static final byte[] CMD_DEVICE_UPDATE_ENC_MASTER_KEY = {(byte) 0xEE, 0x0C};
    public static final byte[] CMD_DUKPT_KSN_INCREASE = {(byte) 0xEE, 0x0D};
    public static final byte[] CMD_DUKPT_CURRENT_KSN = {(byte) 0xEE, 0x0E};
    public static final byte[] CMD_DUKPT_ENCRYPT = {(byte) 0xEE, 0x0F};
    public static final byte[] CMD_GET_TWENTYONE_INFO = {(byte) 0xEE, 0x10};
    public static final byte[] CMD_SET_TERMINAL_INFO = {(byte) 0xEE, 0x11};
    public static final byte[] CMD_GET_TERMINAL_INFO = {(byte) 0xEE, 0x12};
    public static final byte[] CMD_SET_MAC = {(byte) 0xEE, 0x13};
    public static final byte[] CMD_WRITE_PIN = {(byte) 0xEE, 0x14};
    public static final byte[] CMD_ENCRYPT_IC_DATA = {(byte) 0xEE, 0x15};
    public static final byte[] CMD_ENCRYPT_IC_K200_DATA = {(byte) 0xEE, 0x16};
    public static final byte[] CMD_100P_READ_CARD = {(byte) 0xEE, 0x17};
    public static final byte[] CMD_TERMINAL_TYPE = {(byte) 0xEE, 0x18};

    /**
     * Stored only; both versions use the same framing.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.K200;

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * @return a data frame carrying instruction and params (null params are sent as none)
     */
    public byte[] genRequestData(byte pid, byte[] instruction, byte[] params) {
        // Null params become an empty array because buildFrame reads params.length; the
        // instruction is not checked and needs at least two bytes. Example: three param bytes give
        // LEN 00 07 and an 18-byte frame with the params at offsets 12 to 14.
        return buildFrame(TYPE_DATA, pid, instruction, null == params ? new byte[0] : params);
    }

    /**
     * @return an ACK frame for pid with status "00" (success) or "01"
     */
    public byte[] newRespondFrameACK(byte pid, boolean success) {
        // The status pair goes where a data frame carries its instruction, and the payload is
        // empty, so every ACK is 15 bytes with LEN 00 04 and the caller's pid at offset 9.
        return buildFrame(TYPE_ACK, pid, success ? ERROR_SUCCESS : ERROR_FAIL, new byte[0]);
    }

    /**
     * Checks the header, version, length, end byte and CRC.
     */
    public boolean verifyFrame(byte[] frame) {
        // Fifteen bytes is the size of a frame with an empty payload. Rejecting shorter input here
        // keeps the reads below, up to frame[7] and the last three bytes, inside the array.
        if (null == frame || frame.length < FRAME_OVERHEAD + 4) {
            return false;
        }
        if (frame[0] != HEADER[0] || frame[1] != HEADER[1] || frame[2] != HEADER[2] || frame[3] != 0x00
                || frame[4] != VERSION[0] || frame[5] != VERSION[1]) {
            return false;
        }
        int n = frame.length;
        // The actual length must equal LEN + 11 exactly, so a frame with trailing bytes or one cut
        // short fails. For example, an 18-byte frame needs LEN 00 07 and END at index 15.
        if (n != bodyLength(frame) + FRAME_OVERHEAD || frame[n - 3] != END) {
            return false;
        }
        // Uses the same arguments as buildFrame, so the two CRC bytes must match in order: the
        // first at n - 2, the second at n - 1.
        byte[] crc = CRC16.Crc16CCITT(frame, 3, n - 2);
        return crc[0] == frame[n - 2] && crc[1] == frame[n - 1];
    }

    /**
     * @return the payload of a frame (the bytes between the instruction and the end byte)
     */
    public byte[] extractRespondData(byte[] frame) {
        // Nothing is checked here. A LEN below 4 gives a negative size and
        // NegativeArraySizeException, and a LEN larger than the frame makes the copy throw an
        // index exception. Offset 12 is the first byte after the code pair, so with LEN 00 07 the
        // payload is bytes 12 to 14.
        int payloadLength = bodyLength(frame) - 4;
        byte[] payload = new byte[payloadLength];
        System.arraycopy(frame, 12, payload, 0, payloadLength);
        return payload;
    }

    private static int bodyLength(byte[] frame) {
        // LEN is big-endian and read unsigned. Masking with 0xff stops sign extension, so bytes 00
        // 84 give 132 rather than a negative value.
        return ((frame[6] & 0xff) << 8) | (frame[7] & 0xff);
    }

    private static byte[] buildFrame(byte type, byte pid, byte[] code, byte[] payload) {
        // LEN counts the type, the pid and the two code bytes besides the payload, hence the 4; an
        // empty payload gives LEN 4 and a 15-byte frame.
        int bodyLength = payload.length + 4;
        int n = bodyLength + FRAME_OVERHEAD;
        byte[] frame = new byte[n];
        int i = 0;
        frame[i++] = HEADER[0];
        frame[i++] = HEADER[1];
        frame[i++] = HEADER[2];
        frame[i++] = 0x00;
        frame[i++] = VERSION[0];
        frame[i++] = VERSION[1];
        // High byte first. The casts keep only the low 8 bits of each shift, so LEN carries the
        // low 16 bits of bodyLength.
        frame[i++] = (byte) (bodyLength >> 8);
        frame[i++] = (byte) bodyLength;
        frame[i++] = type;
        frame[i++] = pid;
        frame[i++] = code[0];
        frame[i++] = code[1];
        System.arraycopy(payload, 0, frame, i, payload.length);
        i += payload.length;
        frame[i++] = END;
        // END must already be in place because the CRC range includes it. The CRC then fills the
        // last two slots, which stayed zero until now.
        byte[] crc = CRC16.Crc16CCITT(frame, 3, n - 2);
        frame[i++] = crc[0];
        frame[i] = crc[1];
        return frame;
    }
}
