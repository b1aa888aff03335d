/*
 * Exchanges framed packets with an external device over a CommInterface port. Outgoing frames are
 * laid out byte by byte by formFrameData or formExtendFrameData and then written. Replies are
 * polled from the port into a ByteBuffer and decoded by a byte-wise state machine in parseFrame,
 * which reads SOH, frame id, cmd, length, data, ETX and checksum in turn. sectionFrameData sends,
 * then reads an ack frame and a text frame as separate steps. frameData, the sendFrameData
 * overloads, sendExtendFrameData and receiveFrameData instead collect a command frame, and
 * possibly a following text frame, into the shared mRecvCmdFrame and mRecvTextFrame, resetting
 * both before each exchange. Most methods return 0 on success, -1 on link or frame errors, -2 on
 * bad arguments, -3 on timeout and -6 on cancel; cancel() sets a flag that every receive loop
 * clears on entry and then polls.
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public class ExternalComm {

    /**
     * Transport for every read and write. sendFrameData and the three-argument exchange loops
     * close and reopen it around their exchange. The two-argument extPinPadComm and the ack and
     * text receivers use the port as they find it.
     */
    private CommInterface mComm;
    /**
     * Set by cancel(), usually from another thread, and read once per polling pass. Each receive
     * method sets it back to false on entry, so a cancel issued before a call starts has no effect
     * on that call.
     */
    private volatile boolean mIsCancel = false;
    /**
     * Filled by the one-argument parseFrame: the first complete frame lands here, and any later
     * one in mRecvTextFrame. A null value tells the receive loops that no command frame has
     * arrived yet, which is why callers null both fields before an exchange.
     */
    private ExternalFrameData mRecvCmdFrame;
    private ExternalFrameData mRecvTextFrame;

    /**
     * Outgoing frame built by the most recent send method; each call replaces it with a fresh
     * object.
     */
    private ExternalFrameData mSendFrameData;
    /**
     * mTextFrame and mAckFrame hold the results of receiveTextFrame and receiveAckFrame, and each
     * call replaces them with a fresh object. sectionFrameData reads the text frame's payload
     * after both have run.
     */
    private ExternalFrameData mTextFrame;
    private ExternalFrameData mAckFrame;

    /**
     * These are cmd-byte values that the receive paths compare received frames against to choose a
     * return code. The three PIN codes are checked only in the listener-based sendFrameData.
     */
    private static final byte FRAME_CMD_OK = (byte)0xf4;
    private static final byte FRAME_ACK_OK = (byte)0x20;
    private static final byte FRAME_DATA_ERR = (byte)0x2f;
    private static final byte FRAME_CMD_ERR = (byte)0xf3; //命令错误
    private static final byte FRAME_CMD_PIN_ENCRYPT_ERR = (byte)0xe4;
    private static final byte FRAME_CMD_PIN_INPUT_OK = (byte)0xe5; // 密码输入成功
    private static final byte FRAME_CMD_PIN_CANCEL = (byte)0xbc; // 密码输入取消
    /**
     * Frame id of command frames, which parseFrame reads with no length, data or ETX, only a
     * checksum after the cmd byte.
     */
    private static final byte CMD_FRAME = 0x13;

    public ExternalComm(CommInterface comm) {
        mComm = comm;
    }

    /**
     * Only raises the flag. The running loop sees it on its next pass, after its sleep and timeout
     * check, and returns -6.
     */
    public void cancel() {
        LogUtils.debug("cancel read");
        mIsCancel = true;
    }

    /**
     * Decodes at most one frame into valueInfo from the bytes already put into retBuf. Parsing
     * always starts at step 0 from the buffer's first kept byte, so bytes left from earlier calls
     * are parsed again together with new ones. It returns -2 for a null buffer, and -1 on a
     * checksum mismatch or on a 0xdd frame with no room for its extended command. Otherwise it
     * returns 0 once the bytes run out, whether or not a whole frame was seen.
     */
    private int parseFrame(ByteBuffer retBuf, ExternalFrameData valueInfo) {

        // rxStep is the state: 0 SOH, 1 frame id, 2 cmd, 3 length, 4 data, 5 ETX, 6 checksum.
        // rxByteCnt counts length bytes in step 3 and data bytes in step 4.
        int rxStep = 0;
        int rxByteCnt = 0;
        int rxLen = 0;
        byte[] tempBuf = null;


        if (retBuf == null) {
            return -2;
        }

        // Switches the buffer from the caller's writes to reading: the limit becomes the write
        // position and the position becomes 0, so the loop sees every byte stored so far.
        retBuf.flip();
        while(retBuf.hasRemaining()) {
            byte data = retBuf.get();
            switch (rxStep) {
                case 0:
                    if (data != 0x01) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, rxStep));
                        // compact then flip drops every byte read so far, the current one
                        // included, and leaves the unread rest at the start ready for reading.
                        // Step 0 thus throws away noise before an SOH.
                        retBuf.compact();
                        retBuf.flip();
                        break;
                    } else {
                        valueInfo.setSoh(data);
                        rxStep++;
                    }
                    // falls through: case 1 skips the SOH byte just taken
                case 1:
                    // Repeated SOH bytes are skipped, so the four-SOH preamble that formFrameData
                    // writes collapses to one. The fall-through from step 0 also lands here with
                    // 0x01.
                    if (data == 0x01) {
                        break;
                    }
                    // Only frame ids 0x12, 0x13 and 0x15 are accepted. Any other byte is dropped
                    // along with everything before it, and the step stays 1, so the next byte is
                    // tried as a frame id.
                    if(data != 0x12 && (data != 0x13) && (data != 0x15)) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, rxStep));
                        retBuf.compact();
                        retBuf.flip();
                        break;
                    } else {
                        valueInfo.setFrameId(data);
                    }
                    rxStep++;
                    break;
                case 2:
                    valueInfo.setCmd(data);
                    // Frames with id 0x13 go straight from the cmd byte to the checksum.
                    if(valueInfo.getFrameId() == 0x13) {
                        rxStep = 6;
                    } else {
                        rxByteCnt = 0;
                        rxLen = 0;
                        rxStep++;
                    }
                    break;

                case 3:
                    // Frame id 0x15 carries a two-byte big-endian length, gathered over two passes
                    // through this step; other ids carry one byte. Example: bytes 0x01 then 0x02
                    // give rxLen = (0x01 << 8) | 0x02 = 258.
                    if(valueInfo.getFrameId() == 0x15) {
                        rxLen = (rxLen << 8) | (0xff& (int)data);
                        rxByteCnt++;
                        if(rxByteCnt < 2) {
                            break;
                        }

                    } else {
                        rxLen = 0xff & data;
                    }
                    // For cmd 0xdd the length counts an extended-command byte, which is read
                    // straight from the buffer here rather than through the switch. A length of 5
                    // therefore leaves 4 data bytes. A length of 0, or an ext byte not yet
                    // received, returns -1.
                    if(valueInfo.getCmd() == (byte)0xdd) {
                        if (rxLen < 1 || !retBuf.hasRemaining()) {
                            return -1;
                        }
                        valueInfo.setExtCmd(retBuf.get());
                        rxLen--;
                    }
                    tempBuf = new byte[rxLen];
                    rxByteCnt = 0;
                    // An empty payload still stores a zero-length array and jumps straight to the
                    // ETX check.
                    if (rxLen == 0) {
                        valueInfo.setData(tempBuf);
                        rxStep = 5;
                        break;
                    }
                    rxStep++;
                    break;

                case 4:
                    // Bytes are gathered until rxLen have arrived. If the buffer ends first,
                    // nothing is stored in valueInfo and the call returns 0.
                    tempBuf[rxByteCnt] = data;
                    rxByteCnt++;
                    if(rxByteCnt < rxLen) {
                        break;

                    }
                    rxStep++;
                    rxByteCnt = 0;
                    valueInfo.setData(tempBuf);
                    break;

                case 5:
                    // A byte other than ETX resets the step to 0 and drops the consumed bytes, so
                    // scanning resumes for a new SOH after this byte.
                    if(data != 0x03) {
                        rxStep = 0;
                        retBuf.compact();
                        retBuf.flip();
                        break;
                    }
                    valueInfo.setEtx(data);
                    rxStep++;
                    break;

                case 6:
                    // The expected checksum comes from valueInfo.getSum(). On a mismatch the
                    // consumed bytes are dropped from the buffer before -1 is returned, so a later
                    // parse starts past them.
                    if (valueInfo.getSum() == data) {
                        break;
                    } else {
                        LogUtils.debug(String.format("命令解析失败"));
                        LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
                        retBuf.compact();
                        retBuf.flip();
                        return -1;
                    }

                default:
                    break;
            }
        }
        return 0;

    }

    /**
     * Polls every 50 ms for up to timeOut milliseconds (0 or less means no limit), reading at most
     * 8 bytes at a time, and parses into a fresh mAckFrame. The loop ends after the first
     * non-empty read, so the result reflects that read alone. It returns 0, or -1 on a read or
     * parse error or a FRAME_DATA_ERR cmd, -3 on timeout, and -6 on cancel or interrupt.
     */
    public int receiveAckFrame(int timeOut) {
        mIsCancel = false;
        int ulRet = 0;
        long ulStartTime = 0;

        ByteBuffer remdBuff = ByteBuffer.allocate(64);
        byte[] rbuffer = new byte[16];
        int size;

        mAckFrame = new ExternalFrameData();

        ulStartTime = System.currentTimeMillis();

        while (true) {

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                // Catching the exception clears the thread's interrupt flag; setting it again
                // keeps the interruption visible to the caller.
                Thread.currentThread().interrupt();
                ulRet = -6;
                break;
            }
            if (timeOut > 0 && System.currentTimeMillis() > (ulStartTime + timeOut)) {
                ulRet = -3;
                break;
            }

            if(mIsCancel) {
                ulRet = -6;
                break;
            }

            size = mComm.commRead(rbuffer, 8);
            if (size == 0) {
                continue;
            } else if (size == -1) {
                ulRet = -1;
                break;
            }
            // If the next read would not fit in the 64-byte buffer, everything held is discarded
            // first.
            if (remdBuff.capacity() < remdBuff.position() + size) {
                remdBuff.clear();
            }
            remdBuff.put(Arrays.copyOfRange(rbuffer, 0, size));
            LogUtils.error("ACK 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(rbuffer, 0, size)));
            ulRet = parseFrame(remdBuff, mAckFrame);
            if (ulRet != 0) {
                LogUtils.debug("receive failed");
            }
            // Checked even when parsing returned non-zero, because the cmd byte is stored as soon
            // as step 2 is reached.
            if (mAckFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("receive failed");
                ulRet = -1;
            }
            break;
        }
        return ulRet;
    }

    /**
     * Polls like receiveAckFrame, but every 100 ms and into mTextFrame. Each read takes up to
     * maxLen bytes, or 128 when maxLen is 0 or less, into a 1024-byte buffer. It also stops after
     * the first non-empty read and returns that read's parse code, or -1 when the frame's cmd is
     * FRAME_DATA_ERR. An interrupt during the sleep is only logged, and polling goes on.
     */
    public int receiveTextFrame(int timeOut, int maxLen) {
        mIsCancel = false;
        int ulRet = 0;

        long ulStartTime = 0;

        ByteBuffer remdBuff = ByteBuffer.allocate(1024);
        byte[] rbuffer = new byte[128];
        int size;

        if (maxLen > 0) {
            rbuffer = new byte[maxLen];
        }

        mTextFrame = new ExternalFrameData();

        ulStartTime = System.currentTimeMillis();
        while (true) {

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (timeOut > 0 && System.currentTimeMillis() > (ulStartTime + timeOut)) {
                ulRet = -3;
                break;
            }

            if(mIsCancel) {
                ulRet = -6;
                break;
            }

            size = mComm.commRead(rbuffer, rbuffer.length);
            if (size == 0) {
                continue;
            } else if (size == -1) {
                ulRet = -1;
                break;
            }
            if (remdBuff.capacity() < remdBuff.position() + size) {
                remdBuff.clear();
            }
            remdBuff.put(Arrays.copyOfRange(rbuffer, 0, size));
            ulRet = parseFrame(remdBuff, mTextFrame);

            if (mTextFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                ulRet = -1;
            }


            break;
        }
        return ulRet;
    }

    /**
     * Writes buf without opening or closing mComm, then polls every 50 ms for up to timeOut
     * milliseconds until the one-argument parseFrame has set mRecvCmdFrame. A null buf skips the
     * write, which lets receiveFrameData only listen. It returns 0 only with mRecvCmdFrame set. It
     * returns -1 on a write or read failure, on a parse error before the command frame, or on a
     * FRAME_DATA_ERR command frame, -3 on timeout and -6 on cancel.
     */
    private int extPinPadComm(byte[] buf, int timeOut) {
        mIsCancel = false;
        int ulRet = 0;
        long ulStartTime = 0;
        ByteBuffer remdBuff = ByteBuffer.allocate(1024);
        byte[] rbuffer = new byte[512];
        int size = -1;

        if (buf != null) {
            ulRet = mComm.commWrite(buf, buf.length);
            // Any positive count written is accepted here, whereas sendFrameData requires the full
            // frame length.
            if ((ulRet) <= 0) {
                LogUtils.debug("commWrite {}", ulRet);
                return -1;
            }
        }

        ulStartTime = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (timeOut > 0 && System.currentTimeMillis() > (ulStartTime + timeOut)) {
                ulRet = -3;
                break;
            }

            if(mIsCancel) {
                ulRet = -6;
                LogUtils.debug("cancel read");
                break;
            }

            size = mComm.commRead(rbuffer, rbuffer.length);
            if (size == 0) {
                continue;
            } else if (size == -1) {
                ulRet = -1;
                break;
            }
            if (remdBuff.capacity() < remdBuff.position() + size) {
                remdBuff.clear();
            }
            remdBuff.put(Arrays.copyOfRange(rbuffer, 0, size));
            // Reading goes on until the command frame is complete, and the loop ends right after
            // it. A text frame split over two reads gives a partial result.
            ulRet = parseFrame(remdBuff);
            if (mRecvCmdFrame == null) {
                if (ulRet != 0) {
                    break;
                }
                // With no command frame yet, the buffer goes back to write mode just past the
                // bytes it kept. The next read is appended, and the whole partial frame is parsed
                // again from its start.
                remdBuff.position(remdBuff.limit());
                remdBuff.limit(remdBuff.capacity());
                continue;
            }

            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                return -1;
            }
            break;

        }
        return ulRet;
    }

    /**
     * Works like the two-argument form, with three differences: it reopens mComm before writing,
     * it counts timeOut in seconds while polling every 100 ms, and with isWaitResp it also waits
     * for a second complete frame in mRecvTextFrame. With isWaitResp, a result of 0 therefore
     * means both frames arrived. Once the loop ends, the port's buffer is cleared and the port
     * closed. The throws clause names an unchecked exception, so callers are not forced to catch
     * it.
     */
    private int extPinPadComm(byte[] buf, int timeOut, boolean isWaitResp) throws NullPointerException {
        mIsCancel = false;
        int resultCode = 0;
        long ulstartTime = 0;
        ByteBuffer remdBuff = ByteBuffer.allocate(1024);
        byte[] rbuffer = new byte[128];
        int size = -1;
        int rev_total_length = 0;

        // Closing before opening gives each exchange a newly opened port.
        mComm.commClose();
        resultCode = mComm.commOpen();
        if (resultCode != 0) {
            LogUtils.debug("commOpen {}", resultCode);
            return -1;
        }

        if (buf != null) {
            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(buf));
            resultCode = mComm.commWrite(buf, buf.length);
            if ((resultCode) <= 0) {
                LogUtils.debug("commWrite {}", resultCode);
                return -1;
            }
        }

        ulstartTime = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // timeOut is in seconds here: a value of 5 allows 5000 ms.
            if (timeOut > 0 && System.currentTimeMillis() > (ulstartTime + timeOut * 1000)) {
                resultCode = -3;
                break;
            }
            if(mIsCancel) {
                resultCode = -6;
                break;
            }
            LogUtils.debug("data length:{}",rbuffer.length);
            size = mComm.commRead(rbuffer, rbuffer.length);
            LogUtils.debug("dataLen:{}",size);
            if (size == 0) {
                continue;
            } else if (size == -1) {
                resultCode = -1;
                break;
            }
            if (remdBuff.capacity() < remdBuff.position() + size) {
                remdBuff.clear();
            }
            remdBuff.put(Arrays.copyOfRange(rbuffer, 0, size));

            // rev_total_length only sets how many bytes of the backing array the log line dumps.
            rev_total_length += size;
            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(remdBuff.array(),0, rev_total_length)));
            resultCode = parseFrame(remdBuff);
            if (mRecvCmdFrame == null) {
                if (resultCode != 0) {
                    break;
                }
                remdBuff.position(remdBuff.limit());
                remdBuff.limit(remdBuff.capacity());
                continue;
            }
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                return -1;
            }

            // Once the command frame is in, the loop ends unless a text frame is still awaited. In
            // that case a new 128-byte buffer is started, and because mRecvCmdFrame is now set,
            // the next complete frame parsed goes to mRecvTextFrame.
            if (!isWaitResp || mRecvTextFrame != null) {
                break;
            } else {
                size = -1;
                remdBuff = ByteBuffer.allocate(128);
                Arrays.fill(rbuffer, (byte) 0);
            }
        }
        mComm.commClearBuffer();
        mComm.commClose();
        return resultCode;
    }

    /**
     * Same exchange as the three-argument extPinPadComm, except in how the first read is handled.
     * sendExtendFrameData uses it for frame id 0x15 with cmd 0xdd and extended command 0x22 or
     * 0x26.
     */
    private int extPinPadCommForMac(byte[] buf, int timeOut, boolean isWaitResp) throws NullPointerException {
        mIsCancel = false;
        int resultCode = 0;
        long ulstartTime = 0;
        ByteBuffer remdBuff = ByteBuffer.allocate(1024);
        byte[] rbuffer = new byte[128];
        int size = -1;
        int rev_total_length = 0;

        mComm.commClose();
        resultCode = mComm.commOpen();
        if (resultCode != 0) {
            LogUtils.debug("commOpen {}", resultCode);
            return -1;
        }

        if (buf != null) {
            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(buf));
            resultCode = mComm.commWrite(buf, buf.length);
            if ((resultCode) <= 0) {
                LogUtils.debug("commWrite {}", resultCode);
                return -1;
            }
        }

        ulstartTime = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            if (timeOut > 0 && System.currentTimeMillis() > (ulstartTime + timeOut * 1000)) {
                resultCode = -3;
                break;
            }
            if(mIsCancel) {
                resultCode = -6;
                break;
            }
            LogUtils.debug("data length:{}",rbuffer.length);
            size = mComm.commRead(rbuffer, rbuffer.length);
            LogUtils.debug("dataLen:{}",size);
            if (size == 0) {
                continue;
            } else if (size == -1) {
                resultCode = -1;
                break;
            }
            if (remdBuff.capacity() < remdBuff.position() + size) {
                remdBuff.clear();
            }
            // a first read of only 8 bytes is buffered and reading goes on for the rest
            if(size==8&&rev_total_length==0){
                // These 8 bytes are buffered but not parsed. rev_total_length becoming non-zero
                // means this happens at most once, so the next read is appended and both are
                // parsed together.
                rev_total_length += 8;
                LogUtils.error("receive again");
                remdBuff.put(Arrays.copyOfRange(rbuffer, 0, size));
                LogUtils.error("接收1: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(rbuffer,0, rev_total_length)));
                continue;
            }
            remdBuff.put(Arrays.copyOfRange(rbuffer, 0, size));

            rev_total_length += size;
            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(remdBuff.array(),0, rev_total_length)));
            resultCode = parseFrame(remdBuff);
            if (mRecvCmdFrame == null) {
                if (resultCode != 0) {
                    break;
                }
                remdBuff.position(remdBuff.limit());
                remdBuff.limit(remdBuff.capacity());
                continue;
            }
            if (mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                return -1;
            }

            if (!isWaitResp || mRecvTextFrame != null) {
                break;
            } else {
                size = -1;
                remdBuff = ByteBuffer.allocate(128);
                Arrays.fill(rbuffer, (byte) 0);
            }
        }
        mComm.commClearBuffer();
        mComm.commClose();
        return resultCode;
    }

    /**
     * Runs the same state machine as the two-argument form, but builds its own ExternalFrameData.
     * On each checksum match it stores the frame in the shared fields rather than returning it.
     * After the command frame it restarts at step 0 with a new object, so a text frame that
     * follows in the same bytes is parsed in the same call.
     */
    private int parseFrame(ByteBuffer retBuf) {

        int rxStep = 0;
        int rxByteCnt = 0;
        int rxLen = 0;
        byte[] tempBuf = null;

        ExternalFrameData valueInfo = new ExternalFrameData();

        if (retBuf == null) {
            return -2;
        }

        retBuf.flip();
        while(retBuf.hasRemaining()) {
            byte data = retBuf.get();
            switch (rxStep) {
                case 0:
                    if (data != 0x01) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, rxStep));
                        retBuf.compact();
                        retBuf.flip();
                        break;
                    } else {
                        valueInfo.setSoh(data);
                        rxStep++;
                    }
                    // falls through: case 1 skips the SOH byte just taken
                case 1:
                    if (data == 0x01) {
                        break;
                    }
                    if(data != 0x12 && (data != 0x13) && (data != 0x15)) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, rxStep));
                        retBuf.compact();
                        retBuf.flip();
                        break;
                    } else {
                        valueInfo.setFrameId(data);
                    }
                    rxStep++;
                    break;
                case 2:
                    valueInfo.setCmd(data);
                    if(valueInfo.getFrameId() == 0x13) {
                        rxStep = 6;
                    } else {
                        rxByteCnt = 0;
                        rxLen = 0;
                        rxStep++;
                    }
                    break;

                case 3:
                    if(valueInfo.getFrameId() == 0x15) {
                        rxLen = (rxLen << 8) | (0xff& (int)data);
                        rxByteCnt++;
                        if(rxByteCnt < 2) {
                            break;
                        }

                    } else {
                        rxLen = 0xff & data;
                    }
                    if(valueInfo.getCmd() == (byte)0xdd) {
                        if (rxLen < 1 || !retBuf.hasRemaining()) {
                            return -1;
                        }
                        valueInfo.setExtCmd(retBuf.get());
                        rxLen--;
                    }
                    LogUtils.debug("rxLen = {}", rxLen);
                    tempBuf = new byte[rxLen];
                    rxByteCnt = 0;
                    if (rxLen == 0) {
                        valueInfo.setData(tempBuf);
                        rxStep = 5;
                        break;
                    }
                    rxStep++;
                    break;

                case 4:
                    tempBuf[rxByteCnt] = data;
                    rxByteCnt++;
                    if(rxByteCnt < rxLen) {
                        break;

                    }
                    rxStep++;
                    rxByteCnt = 0;
                    valueInfo.setData(tempBuf);
                    break;

                case 5:
                    if(data != 0x03) {
                        rxStep = 0;
                        retBuf.compact();
                        retBuf.flip();
                        break;
                    }
                    valueInfo.setEtx(data);
                    rxStep++;
                    break;

                case 6:
                    if (valueInfo.getSum() == data) {

                        // the first complete frame is the command frame, the next one the text frame
                        if (mRecvCmdFrame == null) {
                            mRecvCmdFrame = valueInfo;
                            valueInfo = new ExternalFrameData();
                            // Resetting the step lets the next bytes begin a new frame; the case
                            // then falls through to the default break.
                            rxStep = 0;
                        } else {
                            mRecvTextFrame = valueInfo;

                        }
                    } else {
                        LogUtils.debug(String.format("命令解析失败"));
                        LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
                        retBuf.compact();
                        retBuf.flip();
                        return -1;
                    }

                default:
                    break;
            }
        }
        return 0;

    }

    /**
     * Copies as many bytes as both arrays hold: a shorter dest truncates the payload, and a longer
     * dest keeps its tail bytes unchanged.
     */
    private static void copyFrameData(byte[] src, byte[] dest) {
        System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));
    }

    /**
     * Lays out a frame in a 512-byte scratch array and returns only the used part. The order is
     * four SOH bytes, frame id, cmd, then a length and the data when data is non-null, then ETX
     * for frame ids 0x10, 0x15 and 0x12, and finally getSum(). The length is two big-endian bytes
     * for cmd 0xdc and one byte otherwise. Example: id 0x12, cmd 0x30 and data {0xAA, 0xBB} give
     * 01 01 01 01 12 30 02 AA BB 03 followed by the sum, 11 bytes. Data too long for the array
     * makes the copy throw.
     */
    private byte[] formFrameData(ExternalFrameData input) {
        int index = 0;

        byte[] sendBuf = new byte[512];

        if (input == null) {
            return null;
        }

        Arrays.fill(sendBuf, 0, 4, input.getSoh());
        index += 4;
        sendBuf[index++] = input.getFrameId();
        sendBuf[index++] = input.getCmd();
        if (input.getData() != null) {
            if (input.getCmd() == (byte)0xdc) {
                sendBuf[index++] = (byte)((input.getData().length >> 8) & 0x00FF);
                sendBuf[index++] = (byte)(input.getData().length & 0x00FF);
            } else {
                sendBuf[index++] = (byte)(input.getData().length);
            }
            System.arraycopy(input.getData(), 0,sendBuf, index, input.getData().length);
            index += input.getData().length;
        }

        if (input.getFrameId() == 0x10
                || input.getFrameId() == 0x15
                || input.getFrameId() == 0x12) {
            sendBuf[index++] = input.getEtx();
        }
        sendBuf[index++] = input.getSum();

        return Arrays.copyOf(sendBuf, index);
    }

    /**
     * Like formFrameData, but sized to the data plus 32 bytes, with an extended-command byte after
     * the length. The length counts that byte: n data bytes give n+1, and no data gives 1. Frame
     * id 0x15 uses two length bytes from ByteUtils.short2ByteArrayHigh (00 01 when empty); other
     * ids use one byte. Example: id 0x15, cmd 0xdd, ext 0x22 and 3 data bytes give 4 SOH, 15, DD,
     * two length bytes for 4, 22, the data, 03 and the sum, 14 bytes. This matches how parseFrame
     * reads 0xdd frames.
     */
    private byte[] formExtendFrameData(ExternalFrameData input) {
        int index = 0;

        byte[] sendBuf;

        if (input == null) {
            return null;
        }

        int realDataLen = 0;

        if (input.getData() != null) {
            realDataLen = (input.getData()).length;
            sendBuf = new byte[realDataLen + 32];
        } else {
            realDataLen = 0;
            sendBuf = new byte[32];
        }

        Arrays.fill(sendBuf, 0, 4, input.getSoh());
        index += 4;
        sendBuf[index++] = input.getFrameId();
        sendBuf[index++] = input.getCmd();
        if (realDataLen != 0) {

            LogUtils.debug("real data len:{}", realDataLen);
            if (input.getFrameId() == (byte)0x15) {
                byte[] lenBuff = ByteUtils.short2ByteArrayHigh((short)(realDataLen + 1));
                sendBuf[index++] = lenBuff[0];
                sendBuf[index++] = lenBuff[1];
            } else {
                sendBuf[index++] = (byte) (realDataLen + 1);
            }
        } else {
            if (input.getFrameId() == (byte)0x15) {
                sendBuf[index++] = 0x00;
            }
            sendBuf[index++] = 0x01;
        }
        sendBuf[index++] = input.getExtCmd();

        if (realDataLen != 0) {
            System.arraycopy(input.getData(), 0, sendBuf, index, realDataLen);
            index += input.getData().length;
        }

        if (input.getFrameId() == 0x10
                || input.getFrameId() == 0x15
                || input.getFrameId() == 0x12) {
            sendBuf[index++] = input.getEtx();
        }
        sendBuf[index++] = input.getSum();

        return Arrays.copyOf(sendBuf, index);
    }

    /**
     * Runs three separate steps on one port. sendFrameData reopens the port and writes, then
     * receiveAckFrame and receiveTextFrame each take one read, and any failure among them becomes
     * -1. timeOut is in milliseconds and applies to each receive separately. On success the text
     * payload, if any, is copied into outData.
     */
    public int sectionFrameData(byte frameId, byte cmd, byte[] data, byte[] outData, int timeOut) {

        int ulRet = 0;
        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        ulRet = sendFrameData(frameId, cmd, data);
        if (ulRet != 0) {
            LogUtils.debug("sendFrameData err {}", ulRet);
            return -1;
        }

        ulRet = receiveAckFrame(timeOut);
        if (ulRet != 0) {
            LogUtils.debug("Ack err {}", ulRet);
            return -1;
        }

        ulRet = receiveTextFrame(timeOut, 0);
        if (ulRet != 0) {
            LogUtils.debug("Text err {}", ulRet);
            return -1;
        }

        if (outData != null && mTextFrame.getData() != null) {
            copyFrameData(mTextFrame.getData(), outData);
        }

        return ulRet;
    }

    /**
     * Builds a standard frame (SOH 0x01, ETX 0x03) and exchanges it through the two-argument
     * extPinPadComm. The port is therefore neither opened nor closed here, and timeOut is in
     * milliseconds. A command frame of id 0x13 whose cmd is FRAME_DATA_ERR or FRAME_CMD_ERR, or a
     * text frame with FRAME_CMD_ERR, makes the result -1. On success any text payload is copied to
     * outData.
     */
    public int frameData(byte frameId, byte cmd, byte[] data, byte[] outData, int timeOut) {

        int ulRet = 0;
        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte)0x01);
        mSendFrameData.setEtx((byte)0x03);

        byte[] sendBuf = formFrameData(mSendFrameData);

        // Both must start null, because parseFrame sends the first complete frame to mRecvCmdFrame
        // only while that field is null.
        mRecvCmdFrame = null;
        mRecvTextFrame = null;
        ulRet = extPinPadComm(sendBuf, timeOut);
        // The exchange returns 0 only with mRecvCmdFrame set, so testing ulRet first guards the
        // dereference.
        if (ulRet == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if(mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ulRet = -1;
            }
        }

        if (mRecvTextFrame != null) {
            if(mRecvTextFrame.getCmd() == FRAME_CMD_ERR) { //命令错误
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ulRet = -1;
            }
        }

        if (ulRet != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ulRet);
            return ulRet;
        }

        if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
            copyFrameData(mRecvTextFrame.getData(), outData);
        }

        return ulRet;
    }

    /**
     * Send-only: builds the frame, clears both received frames, reopens the port and writes. It
     * returns 0 only when every byte was written, and leaves the port open for the receive calls
     * that sectionFrameData makes next.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data) {
        int ret;
        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 0x01);
        mSendFrameData.setEtx((byte) 0x03);
        byte[] sendBuf = formFrameData(mSendFrameData);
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
     * Applies the same checks and output copy as frameData, but through the three-argument
     * extPinPadComm without waiting for a text frame. The port is reopened and closed around the
     * exchange, and timeOut is in seconds.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data, byte[] outData, int timeOut) {

        int ulRet = 0;
        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte)0x01);
        mSendFrameData.setEtx((byte)0x03);

        byte[] sendBuf = formFrameData(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;
        ulRet = extPinPadComm(sendBuf, timeOut, false);
        if (ulRet == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if(mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ulRet = -1;
            }
        }

        if (mRecvTextFrame != null) {
            if(mRecvTextFrame.getCmd() == FRAME_CMD_ERR) { //命令错误
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ulRet = -1;
            }
        }

        if (ulRet != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ulRet);
            return ulRet;
        }

        if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
            copyFrameData(mRecvTextFrame.getData(), outData);
        }

        return ulRet;
    }

    /**
     * Builds an extended frame carrying extendCmd and exchanges it like the five-argument
     * sendFrameData, with timeOut in seconds and no wait for a text frame. Frame id 0x15 with cmd
     * 0xdd and extended command 0x22 or 0x26 goes through extPinPadCommForMac instead, which holds
     * back a first read of exactly 8 bytes until more arrive.
     */
    public int sendExtendFrameData(byte frameId, byte cmd, byte extendCmd, byte[] data, int timeOut, byte[] outData) {
        int ulRet = 0;

        if (timeOut < 0) {
            LogUtils.debug("Enter sendExtFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setExtCmd(extendCmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte)0x01);
        mSendFrameData.setEtx((byte)0x03);

        byte[] sendBuf = formExtendFrameData(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;
        if (frameId == (byte)0x15 && cmd == (byte)0xdd && (extendCmd == 0x22 ||  extendCmd == 0x26) ){
            ulRet = extPinPadCommForMac(sendBuf, timeOut, false);
        } else {
            ulRet = extPinPadComm(sendBuf, timeOut, false);
        }

        if (ulRet == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if(mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ulRet = -1;
            }
        }
        if (mRecvTextFrame != null) {
            if(mRecvTextFrame.getCmd() == FRAME_CMD_ERR) { //命令错误
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ulRet = -1;
            }
        }
        if (ulRet != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ulRet);
            return ulRet;
        }

        if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
            copyFrameData(mRecvTextFrame.getData(), outData);
        }
        return ulRet;
    }

    /**
     * Asynchronous: returns -2 for a null listener; otherwise it starts a thread and returns 0 at
     * once. The outcome arrives through listener.onCommResult on that thread. The thread runs the
     * three-argument extPinPadComm waiting for both frames, with timeout in seconds and 0 meaning
     * no limit.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data, int timeout, OnFrameListener listener) {
        int ulRet = 0;
        if (listener == null) {
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte)0x01);
        mSendFrameData.setEtx((byte)0x03);

        final byte[] sendBuf = formFrameData(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        // The thread uses the same mRecvCmdFrame, mRecvTextFrame and mIsCancel fields as every
        // other exchange on this object, so cancel() ends its wait with code -6.
        Thread frameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int ulRet = extPinPadComm(sendBuf,timeout,true);
                if (ulRet != 0) {
                    listener.onCommResult(ulRet,null);
                    return;
                }
                // A result of 0 here means both frames arrived, because the waiting loop ends with
                // 0 only once mRecvTextFrame is set. FRAME_CMD_PIN_ENCRYPT_ERR joins the usual
                // command-frame error codes.
                if (mRecvCmdFrame.getFrameId() == CMD_FRAME) {
                    if(mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR) {
                        LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                        ulRet = -1;
                        listener.onCommResult(ulRet,null);
                        return;
                    }
                }
                // The text frame's cmd picks the callback. An error or PIN encrypt error gives -1
                // with no data, and a PIN cancel gives -6. A PIN input OK, or any other cmd, gives
                // 0 with the payload.
                if (mRecvTextFrame != null) {
                    if(mRecvTextFrame.getCmd() == FRAME_CMD_ERR || mRecvTextFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR) { //命令错误
                        LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                        listener.onCommResult(-1,null);
                        return;
                    } else if(mRecvTextFrame.getCmd() == FRAME_CMD_PIN_CANCEL) {
                        LogUtils.debug("Recv FrameData FRAME_CMD_PIN_CANCEL ");
                        listener.onCommResult(-6,null);
                        return;
                    } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_INPUT_OK) {
                        listener.onCommResult(0,mRecvTextFrame.getData());
                        return;
                    }
                }
                listener.onCommResult(ulRet,mRecvTextFrame.getData());
            }
        });
        frameThread.start();
        return ulRet;

    }

    /**
     * Listens without sending, through the two-argument extPinPadComm, with timeOut in
     * milliseconds and the port left as found. Unlike the other methods, on success it returns the
     * command frame's payload length, which is 0 when there is no payload. The payload is copied
     * into outData as far as it fits, and negative results are the exchange's error codes.
     */
    public int receiveFrameData(byte[] outData, int timeOut) {

        int ulRet = 0;

        if (timeOut < 0) {
            LogUtils.debug("Enter receiveFrameData PARAM_ERROR");
            return -2;
        }
        mRecvCmdFrame = null;
        mRecvTextFrame = null;
        ulRet = extPinPadComm(null, timeOut);
        if (ulRet == 0 && mRecvCmdFrame.getFrameId() == CMD_FRAME) {
            if(mRecvCmdFrame.getCmd() == FRAME_DATA_ERR || mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ulRet = -1;
            }
        }
        if (ulRet != 0) {
            return ulRet;
        }

        if (outData != null && mRecvCmdFrame.getData() != null) {
            copyFrameData(mRecvCmdFrame.getData(), outData);
        }

        int retLen = 0;
        if (mRecvCmdFrame != null && mRecvCmdFrame.getData() != null) {
            retLen = mRecvCmdFrame.getData().length;
        }
        return retLen;
    }

}
