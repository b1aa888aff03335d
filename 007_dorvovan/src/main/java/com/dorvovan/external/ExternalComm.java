/*
 * Exchanges framed messages with an external device over a CommInterface port: it builds outgoing
 * frames, writes them, and parses replies with a byte-by-byte state machine. A frame is four SOH
 * bytes (0x01), a frame id and a command byte. Depending on id and command, a length field, an
 * extension command, data and an ETX byte (0x03) may follow, and a checksum from
 * ExternalFrameData.getSum() comes last. Each public method fills mSendFrameData, serialises it,
 * writes it, and polls the port in a sleep loop until a frame is parsed, the timeout passes, a
 * read fails or cancel() sets mIsCancel. Replies land in shared fields that the caller reads after
 * the loop: mAckFrame and mTextFrame for the ack/text pair, and mRecvCmdFrame and mRecvTextFrame
 * for the extPinPadComm paths.
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * @file ExternalComm
 * @brief 通信类
 */
public class ExternalComm {

    /**
     * Port used by every exchange. The methods that take a timeout in seconds, and
     * sendFrameData(frameId, cmd, sendData), close and reopen it themselves. receiveAckFrame,
     * receiveTextFrame and extPinPadComm(sendBuf, timeOut) use it in whatever state it was left.
     */
    private CommInterface mComm;
    private static final byte FRAME_ACK_OK = 0x20;
    /**
     * A reply whose command byte is 0x2F ends a receive loop with -1.
     */
    private static final byte FRAME_DATA_ERR = 0x2F;

    /**
     * Command-byte values checked in parsed replies. 0xF3 turns the result into -1, and so does
     * 0xE4 in the listener variant. 0xE5 returns 0 with the text data, and 0xBC returns -6, the
     * same code cancel() produces.
     */
    private static final byte FRAME_CMD_OK = (byte) 0xf4;
    private static final byte FRAME_CMD_ERR = (byte) 0xf3;
    private static final byte FRAME_CMD_PIN_ENCRYPT_ERR = (byte) 0xe4;
    private static final byte FRAME_CMD_PIN_INPUT_OK = (byte) 0xe5;
    private static final byte FRAME_CMD_PIN_CANCEL = (byte) 0xbc;


    /**
     * Frame id 0x13 (19): the parser reads only the command byte and then the checksum, with no
     * length, data or ETX. Callers check the command byte of such a frame for error codes.
     */
    private static final byte CMD_FRAME = 0x13;

    /**
     * Last frame built for sending. Every send method overwrites it, and it only feeds
     * formFrameData or formExtendFrameData.
     */
    private ExternalFrameData mSendFrameData;
    /**
     * First frame with a good checksum found by parseFrame(buf). Every method that calls
     * extPinPadComm resets it to null first, and a 0 result from extPinPadComm means it was set.
     */
    private ExternalFrameData mRecvCmdFrame;
    /**
     * Filled by receiveAckFrame and receiveTextFrame. Each call replaces its field with a new
     * object, and sectionFrameData copies out the data of mTextFrame.
     */
    private ExternalFrameData mAckFrame;
    private ExternalFrameData mTextFrame;
    /**
     * The next valid frame after mRecvCmdFrame in the same exchange. It stays null if only one
     * frame arrived before the loop ended.
     */
    private ExternalFrameData mRecvTextFrame;

    /**
     * Volatile so that a cancel() from another thread is seen by a polling loop. Every loop clears
     * it when it starts, so a cancel() made before a call begins is lost.
     */
    private volatile boolean mIsCancel;

    /**
     * @param comm 通信接口
     */
    public ExternalComm(CommInterface comm) {
        mComm = comm;
    }

    /**
     * Makes the running receive loop stop at its next poll and return -6.
     */
    public void cancel() {
        LogUtils.debug("cancel read");
        mIsCancel = true;
    }

    /**
     * Scans the bytes written into buf for one frame and stores its fields in valueInfo. It
     * returns 0 when a checksum matches, and also when the bytes run out before a frame is
     * complete. It returns -1 on a checksum mismatch or a missing extension byte, and -2 for a
     * null buffer. The step restarts at 0 on each call, so the whole buffer is rescanned, and the
     * bytes it discards are removed from the buffer.
     */
    private int parseFrame(ByteBuffer buf, ExternalFrameData valueInfo) {
        int rxLen = 0;
        byte[] tmp = null;
        int step = 0;
        int i = 0;
        byte data;
        if (buf == null)
            return -2;
        // buf arrives in write mode after put(); flipping makes the stored bytes readable from
        // index 0.
        buf.flip();
        while (buf.hasRemaining()) {
            data = buf.get();
            switch (step) {
                case 0://STX_FIELD_AREA
                    if (data == 1) {
                        valueInfo.setSoh(data);

                        step++;
                    } else {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        // Drops this byte and everything read before it: compact moves the unread
                        // rest to index 0, and flip makes it readable again. With 0x55 0x01 0x12
                        // held, reading 0x55 leaves 0x01 0x12 to scan.
                        buf.compact();
                        buf.flip();// prepare for reading

                    }
                    break;
                case 1://ID_FIELD_AREA
                    // Senders put four SOH bytes in front, so extra 0x01 bytes are skipped while
                    // waiting for the id. Only ids 18, 19 and 21 are accepted; any other byte is
                    // dropped and the step stays here.
                    if (data == 1)
                        break;
                    if ((data == 18) || (data == 19) || (data == 21)) {
                        valueInfo.setFrameId(data);

                        step++;
                    } else {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        buf.compact();
                        buf.flip();// prepare for reading

                    }
                    break;

                case 2://CMD_DATA
                    valueInfo.setCmd(data);

                    // Frames with id 0x13 carry no length, data or ETX, so the next byte is taken
                    // as the checksum.
                    if (valueInfo.getFrameId() == CMD_FRAME) {
                        step = 6;
                    } else {
                        step++;
                        rxLen = 0;
                        i = 0;
                    }
                    break;
                case 3://LEN_FIELD_AREA
                    // Id 21 reads two length bytes, and the first one only waits for the second:
                    // 0x01 0x2C gives (1 << 8) | 44 = 300. Other ids use one unsigned byte, so
                    // 0xC8 gives 200.
                    if (valueInfo.getFrameId() == 21) {
                        // two-byte big-endian length
                        rxLen = (rxLen << 8) | (data & 0xFF);
                        i++;
                        if (i < 2)
                            break;
                    } else {
                        rxLen = (data & 0xFF);
                    }

                    // Command 0xDD (-35) marks an extended frame. Its length counts an extension
                    // command byte, which is read here straight from the buffer and then
                    // subtracted, so a length of 4 leaves 3 data bytes. If the length is 0 or that
                    // byte has not arrived yet, parsing stops with -1.
                    if (valueInfo.getCmd() == -35) {
                        if (rxLen < 1 || !buf.hasRemaining()) {
                            LogUtils.debug("命令解析失败");
                            buf.compact();
                            buf.flip();
                            return -1;
                        }
                        valueInfo.setExtCmd(buf.get());

                        rxLen--;
                    }

                    tmp = new byte[rxLen];
                    i = 0;
                    // An empty data field goes straight to the ETX step.
                    if (rxLen == 0) {
                        valueInfo.setData(tmp);
                        step = 5;
                    } else {
                        step++;
                    }
                    break;
                case 4://DATA_FIELD_AREA
                    tmp[i] = data;

                    i++;
                    // tmp was sized from rxLen, so the data ends exactly when i reaches it.
                    if (i >= rxLen) {
                        step++;
                        i = 0;

                        valueInfo.setData(tmp);
                    }
                    break;
                case 5://ETX_FIELD_AREA
                    if (data == 3) {
                        valueInfo.setEtx(data);

                        step++;
                    } else {
                        // A wrong ETX drops the bytes read so far, and the search for SOH restarts
                        // at the next byte. Fields already stored in valueInfo stay until they are
                        // overwritten.
                        step = 0;
                        buf.compact();
                        buf.flip();// prepare for reading

                    }

                    break;
                case 6://CSC_FIELD_AREA
                    // The checksum byte must equal getSum() of the frame as stored. On a match the
                    // method returns at once, leaving any later bytes unread in buf.
                    if (valueInfo.getSum() != data) {
                        LogUtils.debug("命令解析失败");
                        LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
                        buf.compact();
                        buf.flip();
                        return -1;
                    }
                    return 0;
                default:
                    break;
            }
        }
        // Reached when the buffer runs dry in the middle of a frame, so a 0 result alone does not
        // show that valueInfo holds a whole frame.
        return 0;
    }

    /**
     * Waits up to timeOut milliseconds for an ack frame (0 means no limit), polling every 50 ms
     * and reading at most 8 bytes at a time. It returns -3 on timeout, -6 after cancel(), -1 on a
     * read error or a 0x2F command, and otherwise the parseFrame result. An InterruptedException
     * is printed and the loop goes on.
     */
    public int receiveAckFrame(int timeOut) {
        int ret = 0;
        int len = 0;
        long time;
        byte[] data = new byte[16];
        mIsCancel = false;

        ByteBuffer buf = ByteBuffer.allocate(64);

        mAckFrame = new ExternalFrameData();
        time = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The timeout runs from the start of the call; a timeOut of 0 or less waits until data
            // arrives, a read fails or cancel() is called.
            if ((timeOut > 0) && (System.currentTimeMillis() > (time + timeOut))) {
                ret = -3;
                break;
            }
            if (mIsCancel) {
                ret = -6;
                break;
            }

            // 0 means nothing has arrived yet and the loop polls again; -1 ends it as a port
            // error.
            len = mComm.commRead(data, 8);
            if (len == 0) {
                continue;
            } else if (len == -1) {
                ret = -1;
                break;
            }
            if (buf.capacity() < (buf.position() + len))
                buf.clear();

            buf.put(Arrays.copyOfRange(data, 0, len));

            LogUtils.error("ACK 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, len)));

            // A failed parse is only logged, and its code is still returned unless the command
            // byte is 0x2F.
            ret = parseFrame(buf, mAckFrame);

            if (ret != 0)
                LogUtils.debug("receive failed");

            if (mAckFrame.getCmd() == FRAME_DATA_ERR) {
                ret = -1;
                LogUtils.debug("receive failed");
                break;
            }

            // Any non-empty read ends the loop, whether or not a whole frame was parsed.
            break;
        }

        return ret;
    }

    /**
     * Polls like receiveAckFrame but every 100 ms, filling mTextFrame. It reads labelCount bytes
     * at a time, or 128 when labelCount is 0 or less. The timeout is in milliseconds, and the
     * result codes match receiveAckFrame, with a 0x2F command giving -1.
     */
    public int receiveTextFrame(int timeOut, int labelCount) {
        int ret = 0;
        long time;
        int len;
        byte[] data = new byte[128];
        if (labelCount > 0)
            data = new byte[labelCount];
        mIsCancel = false;

        ByteBuffer recvBuf = ByteBuffer.allocate(1024);
        mTextFrame = new ExternalFrameData();

        time = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if ((timeOut > 0) && (System.currentTimeMillis() > (time + timeOut))) {
                ret = -3;
                break;
            }
            if (mIsCancel) {
                ret = -6;
                break;
            }

            len = mComm.commRead(data, data.length);
            if (len == 0) {
                continue;
            } else if (len == -1) {
                ret = -1;
                break;
            }
            if (recvBuf.capacity() < (recvBuf.position() + len))
                recvBuf.clear();

            recvBuf.put(Arrays.copyOfRange(data, 0, len));

            ret = parseFrame(recvBuf, mTextFrame);

            if (mTextFrame.getCmd() == FRAME_DATA_ERR) {

                LogUtils.debug("received failed");
                ret = -1;
            }

            // One non-empty read ends the loop, so mTextFrame holds only the fields parsed from
            // that read.
            break;

        }

        return ret;
    }

    /**
     * Writes sendBuf, if given, on the port as it is and polls every 50 ms. timeOut is in
     * milliseconds and 0 means no limit. The port is neither opened nor closed here, and reading
     * ends once a command frame has been parsed.
     */
    private int extPinPadComm(byte[] sendBuf, int timeOut) {
        int dataLen, ret = 0;
        ByteBuffer recvBuf;
        byte[] data;
        long time;

        mIsCancel = false;

        recvBuf = ByteBuffer.allocate(1024);
        data = new byte[512];
        if (sendBuf != null) {
            ret = mComm.commWrite(sendBuf, sendBuf.length);
            // Any positive count from commWrite is accepted here; a short write is not retried.
            if (ret <= 0) {
                LogUtils.debug("commWrite {}", ret);
                return -1;
            }
        }

        time = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if ((timeOut > 0) && (System.currentTimeMillis() > (time + timeOut))) {
                ret = -3;
                break;
            }

            if (mIsCancel) {
                ret = -6;
                LogUtils.debug("cancel read");
                break;
            }

            dataLen = mComm.commRead(data, data.length);

            if (dataLen == 0) {
                continue;
            } else if (dataLen == -1) {
                ret = -1;
                break;
            }

            if (recvBuf.capacity() < (recvBuf.position() + dataLen))
                recvBuf.clear();

            recvBuf.put(Arrays.copyOfRange(data, 0, dataLen));
            // parseFrame(buf) stores the first good frame in mRecvCmdFrame and the next one in
            // mRecvTextFrame.
            ret = parseFrame(recvBuf);

            // With no frame yet, a parse error ends the loop with -1. Otherwise position and limit
            // are set back to write mode, so the next read is appended after the held bytes and
            // the whole buffer is parsed again.
            if (mRecvCmdFrame == null) {
                if (ret != 0)
                    break;
                recvBuf.position(recvBuf.limit());
                recvBuf.limit(recvBuf.capacity());
                continue;
            }

            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                ret = -1;
                break;
            }

            // The loop ends as soon as a command frame is held, so mRecvTextFrame is set only if
            // its bytes came in the same reads.
            break;

        }

        return ret;
    }

    /**
     * Closes and reopens the port, writes sendBuf, then polls every 100 ms until parseFrame has
     * stored a frame; with isPinPasswdCheck it also waits for a second frame. timeOut is in
     * seconds, and 0 means no limit. It returns -1 for an open, write, read or parse failure or a
     * 0x2F command, -3 on timeout, -6 after cancel(), and otherwise 0. The port is cleared and
     * closed only once the loop has run.
     */
    private int extPinPadComm(byte[] sendBuf, int timeOut, boolean isPinPasswdCheck) throws NullPointerException {
        int dataLen, totalLen = 0, ret = 0;
        ByteBuffer recvBuf;
        byte[] data;
        long time;

        mIsCancel = false;

        recvBuf = ByteBuffer.allocate(1024);
        data = new byte[128];
        mComm.commClose();

        ret = mComm.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }

        if (sendBuf != null) {
            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(sendBuf));
            ret = mComm.commWrite(sendBuf, sendBuf.length);
            if (ret <= 0) {
                LogUtils.debug("commWrite {}", ret);
                return -1;
            }
        }

        time = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // timeOut counts seconds here: a value of 30 waits 30000 ms.
            if ((timeOut > 0) && (System.currentTimeMillis() > (time + (timeOut * 1000)))) {
                ret = -3;
                break;
            }

            if (mIsCancel) {
                ret = -6;
                break;
            }
            LogUtils.debug("data length:{}", data.length);
            dataLen = mComm.commRead(data, data.length);

            LogUtils.debug("dataLen:{}", dataLen);
            if (dataLen == 0) {
                continue;
            } else if (dataLen == -1) {
                ret = -1;
                break;
            }

            if (recvBuf.capacity() < (recvBuf.position() + dataLen))
                recvBuf.clear();

            recvBuf.put(Arrays.copyOfRange(data, 0, dataLen));
            // totalLen is used only for the log line below.
            totalLen += dataLen;
            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvBuf.array(), 0, totalLen)));
            ret = parseFrame(recvBuf);

            if (mRecvCmdFrame == null) {
                if (ret != 0)
                    break;
                recvBuf.position(recvBuf.limit());
                recvBuf.limit(recvBuf.capacity());
                continue;
            }

            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                // Leaving the loop here still runs commClearBuffer() and commClose() below.
                ret = -1;
                break;
            }

            // While PIN entry is awaited, the command frame alone is not enough. The buffer keeps
            // the unparsed bytes and collects later ones, and because mRecvCmdFrame is already
            // set, the next valid frame lands in mRecvTextFrame.
            if (isPinPasswdCheck && mRecvTextFrame == null) {
                dataLen = -1;
                recvBuf.position(recvBuf.limit());
                recvBuf.limit(recvBuf.capacity());
                Arrays.fill(data, (byte) 0);
                continue;
            }

            break;

        }
        // Every exit from the loop passes here, so the port is left cleared and closed.
        mComm.commClearBuffer();
        mComm.commClose();
        return ret;
    }

    /**
     * Works like the three-argument extPinPadComm, with two differences. A first read of exactly 8
     * bytes is held without parsing. The PIN wait starts from a new, empty 128-byte buffer instead
     * of keeping the unparsed bytes. sendExtendFrameData uses it for id 21 with command 0xDD and
     * extension 34 or 38.
     */
    private int extPinPadCommForMac(byte[] sendBuf, int timeOut, boolean isPinPasswdCheck) throws NullPointerException {
        int dataLen, totalLen = 0, ret = 0;
        ByteBuffer recvBuf;
        byte[] data;
        long time;

        mIsCancel = false;

        recvBuf = ByteBuffer.allocate(1024);
        data = new byte[128];
        mComm.commClose();

        ret = mComm.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }

        if (sendBuf != null) {
            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(sendBuf));
            ret = mComm.commWrite(sendBuf, sendBuf.length);
            if (ret <= 0) {
                LogUtils.debug("commWrite {}", ret);
                return -1;
            }
        }

        time = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if ((timeOut > 0) && (System.currentTimeMillis() > (time + (timeOut * 1000)))) {
                ret = -3;
                break;
            }

            if (mIsCancel) {
                ret = -6;
                break;
            }
            LogUtils.debug("data length:{}", data.length);
            dataLen = mComm.commRead(data, data.length);

            LogUtils.debug("dataLen:{}", dataLen);
            if (dataLen == 0) {
                continue;
            } else if (dataLen == -1) {
                ret = -1;
                break;
            }

            if (recvBuf.capacity() < (recvBuf.position() + dataLen))
                recvBuf.clear();

            // a first chunk of exactly 8 bytes is buffered and the rest is read before parsing
            if (dataLen == 8 && totalLen == 0) {
                LogUtils.error("receive again");
                recvBuf.put(Arrays.copyOfRange(data, 0, dataLen));
                // Once totalLen is 8 this branch cannot run again in the call; if nothing more
                // arrives, the loop waits until timeout or cancel().
                totalLen += 8;
                LogUtils.error("接收1: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, totalLen)));
                continue;
            }

            recvBuf.put(Arrays.copyOfRange(data, 0, dataLen));
            totalLen += dataLen;
            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recvBuf.array(), 0, totalLen)));
            ret = parseFrame(recvBuf);

            if (mRecvCmdFrame == null) {
                if (ret != 0)
                    break;
                recvBuf.position(recvBuf.limit());
                recvBuf.limit(recvBuf.capacity());
                continue;
            }

            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                ret = -1;
                break;
            }

            if (isPinPasswdCheck && mRecvTextFrame == null) {
                dataLen = -1;
                // Bytes held after the command frame are dropped, so mRecvTextFrame can only come
                // from later reads.
                recvBuf = ByteBuffer.allocate(128);
                Arrays.fill(data, (byte) 0);
                continue;
            }

            break;

        }
        mComm.commClearBuffer();
        mComm.commClose();
        return ret;
    }

    /**
     * Follows the two-argument parseFrame but fills the shared fields. The first frame whose
     * checksum matches goes to mRecvCmdFrame and is cut from the buffer, and a later match goes to
     * mRecvTextFrame. Each call starts with a new ExternalFrameData at step 0. It returns -1 on a
     * checksum mismatch or a missing extension byte, -2 on null, and otherwise 0.
     */
    private int parseFrame(ByteBuffer buf) {
        int rxLen = 0;
        byte[] tmp = null;
        int step = 0;
        int i = 0;
        byte data;
        ExternalFrameData valueInfo = new ExternalFrameData();
        if (buf == null)
            return -2;
        buf.flip();
        while (buf.hasRemaining()) {
            data = buf.get();
            switch (step) {
                case 0://STX_FIELD_AREA
                    if (data == 1) {
                        valueInfo.setSoh(data);

                        step++;
                    } else {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        buf.compact();
                        buf.flip();// prepare for reading

                    }
                    break;
                case 1://ID_FIELD_AREA
                    if (data == 1)
                        break;
                    if ((data == 18) || (data == 19) || (data == 21)) {
                        valueInfo.setFrameId(data);

                        step++;
                    } else {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        buf.compact();
                        buf.flip();// prepare for reading

                    }
                    break;

                case 2://CMD_DATA
                    valueInfo.setCmd(data);

                    if (valueInfo.getFrameId() == CMD_FRAME) {
                        step = 6;
                    } else {
                        step++;
                        rxLen = 0;
                        i = 0;
                    }
                    break;
                case 3://LEN_FIELD_AREA
                    if (valueInfo.getFrameId() == 21) {
                        // two-byte big-endian length
                        rxLen = (rxLen << 8) | (data & 0xFF);
                        i++;
                        if (i < 2)
                            break;
                    } else {
                        rxLen = (data & 0xFF);
                    }

                    // Same extension-byte rule as the other parser: a length of 4 under command
                    // 0xDD leaves 3 data bytes.
                    if (valueInfo.getCmd() == -35) {
                        if (rxLen < 1 || !buf.hasRemaining()) {
                            LogUtils.debug("命令解析失败");
                            buf.compact();
                            buf.flip();
                            return -1;
                        }

                        valueInfo.setExtCmd(buf.get());
                        rxLen--;
                    }
                    LogUtils.debug("rxLen = {}", rxLen);

                    tmp = new byte[rxLen];
                    i = 0;
                    if (rxLen == 0) {
                        valueInfo.setData(tmp);
                        step = 5;
                    } else {
                        step++;
                    }
                    break;
                case 4://DATA_FIELD_AREA
                    tmp[i] = data;

                    i++;
                    if (i >= rxLen) {
                        step++;
                        i = 0;

                        valueInfo.setData(tmp);
                    }
                    break;
                case 5://ETX_FIELD_AREA
                    if (data == 3) {

                        valueInfo.setEtx(data);

                        step++;
                    } else {
                        // ETX mismatch: the partial frame is dropped and scanning restarts at the
                        // SOH step.
                        step = 0;
                        buf.compact();
                        buf.flip();// prepare for reading

                    }
                    break;
                case 6://CSC_FIELD_AREA
                    if (valueInfo.getSum() == data) {
                        // the first valid frame is the command frame, the next one the text frame
                        if (mRecvCmdFrame == null) {
                            mRecvCmdFrame = valueInfo;

                            valueInfo = new ExternalFrameData();
                            step = 0;
                            // drop the bytes of the stored command frame
                            buf.compact();
                            buf.flip();
                        } else {
                            mRecvTextFrame = valueInfo;

                        }
                    } else {
                        LogUtils.debug("命令解析失败");

                        LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
                        buf.compact();
                        buf.flip();
                        // A bad checksum stops the scan; before a command frame is held, the
                        // extPinPadComm loops end with this -1.
                        return -1;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Copies as much as both arrays allow. A 10-byte source into a 4-byte dest copies 4 bytes, and
     * a shorter source leaves the tail of dest unchanged.
     */
    private static void copyFrameData(byte[] src, byte[] dest) {
        System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));
    }

    /**
     * Serialises a frame into a 512-byte scratch array and returns it trimmed to the bytes
     * written, or null for a null frame. With id 0x12, command 0x30 and data AA BB, the result is
     * 01 01 01 01 12 30 02 AA BB 03 followed by the checksum, 11 bytes in all. With null data, no
     * length or data is written. The data must leave room in 512 bytes for up to ten header and
     * trailer bytes.
     */
    private byte[] formFrameData(ExternalFrameData valueInfo) {
        byte data[];
        int i = 0;

        data = new byte[512];
        if (valueInfo == null)
            return null;
        Arrays.fill(data, 0, 4, valueInfo.getSoh()); //4 x SOH
        i += 4;
        data[i++] = valueInfo.getFrameId();       //ID
        data[i++] = valueInfo.getCmd();           //CMD

        if (valueInfo.getData() != null) {
            // Command 0xDC (-36) gets a two-byte length, high byte first: 300 bytes give 0x01
            // 0x2C.
            if (valueInfo.getCmd() == -36) {
                data[i++] = (byte) ((valueInfo.getData().length >> 8) & 0xFF);
                data[i++] = (byte) (valueInfo.getData().length & 0xFF);
            } else {
                // Other commands get one byte; the cast keeps the low 8 bits, so a 300-byte length
                // would be written as 44.
                data[i++] = (byte) valueInfo.getData().length;
            }
            System.arraycopy(valueInfo.getData(), 0, data, i, valueInfo.getData().length);

            i += valueInfo.getData().length;
        }

        // Only ids 16, 18 and 21 take an ETX. A 0x13 frame ends with the checksum, which is what
        // the parser expects for that id.
        if ((valueInfo.getFrameId() == 16) || (valueInfo.getFrameId() == 21) || (valueInfo.getFrameId() == 18)) {
            data[i++] = valueInfo.getEtx();
        }

        data[i++] = valueInfo.getSum();

        return Arrays.copyOf(data, i);
    }

    /**
     * Serialises a frame that carries an extension command byte in front of its data, with the
     * length field counting that byte. With id 21, command 0xDD, extension 0x22 and 3 data bytes,
     * the length value is 4, followed by 0x22, the data, ETX and the checksum. The array is sized
     * to the data length plus 32, which covers the header and trailer.
     */
    private byte[] formExtendFrameData(ExternalFrameData valueInfo) {
        byte[] data;
        int dataLen;
        int i = 0;

        if (valueInfo == null)
            return null;

        if (valueInfo.getData() == null) {
            dataLen = 0;
            data = new byte[32];
        } else {
            dataLen = valueInfo.getData().length;
            data = new byte[dataLen + 32];
        }

        Arrays.fill(data, 0, 4, valueInfo.getSoh()); //4 x SOH
        i += 4;
        data[i++] = valueInfo.getFrameId();       //ID
        data[i++] = valueInfo.getCmd();           //CMD
        if (dataLen != 0) {
            LogUtils.debug("real data len:{}", dataLen);
            if (valueInfo.getFrameId() == 21) {
                // For id 21 the length is the two bytes from short2ByteArrayHigh, matching the
                // two-byte length the parser reads for this id.
                byte[] b = ByteUtils.short2ByteArrayHigh((short) (dataLen + 1));
                data[i++] = b[0];
                data[i++] = b[1];
            } else {
                // Otherwise one byte, so 255 or more data bytes wrap: 255 + 1 = 256 is written as
                // 0.
                data[i++] = (byte) (0x01 + dataLen);
            }
        } else {
            // No data still gives a length of 1, counting the extension byte.
            data[i++] = 0x01;
        }
        data[i++] = valueInfo.getExtCmd();

        if (dataLen != 0) {
            System.arraycopy(valueInfo.getData(), 0, data, i, dataLen);

            i += valueInfo.getData().length;
        }

        if ((valueInfo.getFrameId() == 16) || (valueInfo.getFrameId() == 21) || (valueInfo.getFrameId() == 18)) {
            data[i++] = valueInfo.getEtx();
        }

        data[i++] = valueInfo.getSum();

        return Arrays.copyOf(data, i);
    }

    /**
     * Runs a send, ack and text exchange. sendFrameData reopens the port and writes the frame,
     * then receiveAckFrame and receiveTextFrame each wait up to timeOut milliseconds. Any failure
     * after the parameter check returns -1, which hides the timeout and cancel codes. On success
     * the text data is copied into recvData, cut to fit, and the port is left open.
     */
    public int sectionFrameData(byte frameId, byte cmd, byte[] sendData, byte[] recvData, int timeOut) {
        int ret;

        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        ret = sendFrameData(frameId, cmd, sendData);
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }

        ret = receiveAckFrame(timeOut);
        if (ret != 0) {
            LogUtils.debug("Ack err {}", ret);
            return -1;
        }

        ret = receiveTextFrame(timeOut, 0);
        if (ret != 0) {
            LogUtils.debug("Text err {}", ret);
            return -1;
        }

        if (recvData != null && mTextFrame.getData() != null)
            copyFrameData(mTextFrame.getData(), recvData);
        return ret;
    }

    /**
     * Sends a frame and waits through extPinPadComm(sendBuf, timeOut), so the timeout is in
     * milliseconds and the port is used as it stands. It returns -2 for a negative timeout and the
     * extPinPadComm code on failure. It returns -1 when a 0x13 frame or the text frame carries an
     * error command, and otherwise 0, with the text data copied into recvData.
     */
    public int frameData(byte frameId, byte cmd, byte[] sendData, byte[] recvData, int timeOut) {
        int ret = 0;
        byte[] sendBuf;
        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId((byte) frameId);
        mSendFrameData.setCmd((byte) cmd);
        mSendFrameData.setData(sendData);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        sendBuf = formFrameData(mSendFrameData);
        // Cleared before reading, because parseFrame(buf) fills mRecvCmdFrame only while it is
        // null.
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(sendBuf, timeOut);

        // A 0 from extPinPadComm means mRecvCmdFrame was set, so it is not null here.
        if (ret == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }
        if (mRecvTextFrame != null) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }
        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        // Data comes from the text frame only, so a reply with a command frame alone leaves
        // recvData untouched.
        if (recvData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null)
            copyFrameData(mRecvTextFrame.getData(), recvData);
        return ret;
    }

    /**
     * Builds a frame and writes it after closing and reopening the port. It returns 0 only when
     * commWrite reports the whole frame written, and otherwise -1. The port stays open for
     * receiveAckFrame and receiveTextFrame, which sectionFrameData calls next.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] sendData) {
        int ret;
        byte[] sendBuf;

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId((byte) frameId);
        mSendFrameData.setCmd((byte) cmd);
        mSendFrameData.setData(sendData);
        mSendFrameData.setSoh((byte) 1);//外接键盘的SOH
        mSendFrameData.setEtx((byte) 3);

        sendBuf = formFrameData(mSendFrameData);
        if (sendBuf == null) {
            LogUtils.debug("send data null");
            return -1;
        }

        LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(sendBuf));

        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        mComm.commClose();

        ret = mComm.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }

        ret = mComm.commWrite(sendBuf, sendBuf.length);
        if (ret != sendBuf.length) {
            LogUtils.debug("commWrite {}", ret);
            return -1;
        }

        return 0;
    }

    /**
     * Same checks and results as frameData, but it goes through the port-reopening extPinPadComm,
     * so timeOut is in seconds and the port is closed afterwards.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] sendData, byte[] recvData, int timeOut) {
        int ret;
        byte[] sendBuf;

        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(sendData);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        sendBuf = formFrameData(mSendFrameData);
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(sendBuf, timeOut, false);

        if (ret == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }
        if (mRecvTextFrame != null) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }
        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        if (recvData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null)
            copyFrameData(mRecvTextFrame.getData(), recvData);
        return ret;
    }

    /**
     * Sends a frame built by formExtendFrameData and waits up to timeOut seconds. The result rules
     * match frameData, and the text data is copied into recvData.
     */
    public int sendExtendFrameData(byte frameId, byte cmd, byte extendCmd, byte[] sendData, int timeOut, byte[] recvData) {
        int ret = 0;
        byte[] sendBuf;
        if (timeOut < 0) {
            LogUtils.debug("Enter sendExtFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setExtCmd(extendCmd);
        mSendFrameData.setData(sendData);
        mSendFrameData.setSoh((byte) 1);//外接PINPAD的SOH
        mSendFrameData.setEtx((byte) 3);

        sendBuf = formExtendFrameData(mSendFrameData);
        mRecvCmdFrame = null;
        mRecvTextFrame = null;


        // Id 21 with command 0xDD and extension 34 or 38 takes the variant that holds back a first
        // 8-byte read before parsing.
        if (frameId == 21 && cmd == -35 && (extendCmd == 34 || extendCmd == 38)) {
            ret = extPinPadCommForMac(sendBuf, timeOut, false);
        } else {
            ret = extPinPadComm(sendBuf, timeOut, false);
        }

        if (ret == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }
        if (mRecvTextFrame != null) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }
        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        if (recvData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null)
            copyFrameData(mRecvTextFrame.getData(), recvData);
        return ret;
    }

    /**
     * Starts the exchange on a new thread and returns 0 at once, or -2 if listener is null; the
     * result comes through listener.onCommResult on that thread. extPinPadComm runs with the PIN
     * flag, so timeOut is in seconds, and a negative timeOut, like 0, sets no limit. A 0x13 frame
     * with 0x2F, 0xF3 or 0xE4, or a text frame with 0xF3 or 0xE4, gives -1. 0xBC gives -6, and any
     * other command gives 0 with the text frame's data.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] sendData, int timeOut, final OnFrameListener listener) {
        final byte[] sendBuf;
        final int timeOutNew = timeOut;
        if (listener == null)
            return -2;

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(sendData);
        mSendFrameData.setSoh((byte) 1);
        mSendFrameData.setEtx((byte) 3);

        sendBuf = formFrameData(mSendFrameData);
        // The thread reads these fields after it starts, so another call on this object while it
        // runs would reset them.
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int ret;
                ret = extPinPadComm(sendBuf, timeOutNew, true);
                if (ret != 0) {
                    listener.onCommResult(ret, null);
                    return;
                }
                if (mRecvCmdFrame.getFrameId() == CMD_FRAME) {
                    if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR) {
                        LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                        listener.onCommResult(-1, null);
                        return;

                    }
                }
                if (mRecvTextFrame != null) {
                    if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR || mRecvTextFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR) {
                        LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                        listener.onCommResult(-1, null);
                        return;
                    } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_CANCEL) {
                        LogUtils.debug("Recv FrameData FRAME_CMD_PIN_CANCEL ");

                        listener.onCommResult(-6, null);
                        return;
                    } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_INPUT_OK) {
                        listener.onCommResult(0, mRecvTextFrame.getData());
                        return;
                    }
                }

                // Reached only with a 0 result, so mRecvTextFrame is set: with the PIN flag, the
                // loop ends without error only once a text frame is held.
                listener.onCommResult(ret, mRecvTextFrame.getData());

            }
        });
        mThread.start();

        return 0;
    }

    /**
     * Waits without sending, through extPinPadComm(null, timeOut), so timeOut is in milliseconds
     * and the port is used as it stands. The first good frame with id 18, 19 or 21 becomes
     * mRecvCmdFrame, and its data is copied into recvData. A 0x13 frame with command 0x2F or 0xF3
     * gives -1.
     */
    public int receiveFrameData(byte[] recvData, int timeOut) {
        int ret = 0;
        if (timeOut < 0) {
            LogUtils.debug("Enter receiveFrameData PARAM_ERROR");
            return -2;
        }

        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(null, timeOut);

        if (ret == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            return ret;
        }

        if (recvData != null && mRecvCmdFrame.getData() != null)
            copyFrameData(mRecvCmdFrame.getData(), recvData);

        // Returns the full data length, which can exceed what was copied when recvData is shorter,
        // or 0 when the frame has no data.
        if (mRecvCmdFrame == null || mRecvCmdFrame.getData() == null) {
            return 0;
        } else {
            return mRecvCmdFrame.getData().length;
        }
    }


}
