/*
 * Frames commands to an external PIN pad over a CommInterface, writes them, and reads back and
 * checks the replies. Outgoing bytes are built by formFrameData or the two extended builders. Each
 * is a run of SOH bytes, then frame id, cmd, an optional length and data, ETX for some ids, and a
 * checksum byte taken from ExternalFrameData. Replies are polled from the port into a ByteBuffer
 * and decoded one byte at a time by parseFrame; the one-argument version stores the first good
 * frame in mRecvCmdFrame and the next in mRecvTextFrame, which the public send and receive calls
 * reset to null before each exchange. Public calls map reply cmd bytes to return codes (0 success,
 * -1 failure, -2 bad argument, -3 timeout, -6 cancel) and copy reply data into the caller's array,
 * while cancel() lets another thread stop a polling loop.
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * external pin pad communication
 */
public class ExternalComm {

    /**
     * Named cmd-byte values of received frames; FRAME_DATA_ERR and FRAME_CMD_ERR make the
     * synchronous calls return -1, and the PIN values steer the result given to the listener in
     * the threaded sendFrameData.
     */
    private static final byte FRAME_ACK_OK = 0x20;
    private static final byte FRAME_DATA_ERR = 0x2F;
    private static final byte FRAME_CMD_OK = (byte) 0xF4;
    private static final byte FRAME_CMD_ERR = (byte) 0xF3;
    private static final byte FRAME_CMD_PIN_ENCRYPT_ERR = (byte) 0xE4;
    private static final byte FRAME_CMD_PIN_INPUT_OK = (byte) 0xE5;
    private static final byte FRAME_CMD_PIN_CANCEL = (byte) 0xBC;

    /**
     * Frame id compared against the first decoded frame; parseFrame treats frames with this id as
     * having no length, data or ETX.
     */
    private static final byte CMD_FRAME = 0x13;

    /**
     * Port every exchange goes through; several methods close and reopen it before writing, so its
     * open state depends on which call ran last.
     */
    private CommInterface mComm;
    /**
     * mAckFrame and mTextFrame are replaced on each call to receiveAckFrame and receiveTextFrame,
     * and sectionFrameData reads its answer from mTextFrame.
     */
    private ExternalFrameData mAckFrame;
    private ExternalFrameData mTextFrame;
    /**
     * Filled by the one-argument parseFrame, which picks the slot by whether mRecvCmdFrame is
     * still null, so callers must set both to null before a new exchange or the new reply lands in
     * the wrong slot.
     */
    private ExternalFrameData mRecvCmdFrame;
    private ExternalFrameData mRecvTextFrame;
    /**
     * Last outgoing frame built by a send method; it is only used while forming the bytes to
     * write.
     */
    private ExternalFrameData mSendFrameData;
    /**
     * Set by cancel() from another thread; volatile so polling loops see the change. Each receive
     * loop clears it on entry, so a cancel issued before a loop starts has no effect on it.
     */
    private volatile boolean mIsCancel;

    public ExternalComm(CommInterface odm) {
        mComm = odm;
    }

    /**
     * Stops whichever receive loop is running at its next poll and makes it return -6; the
     * three-argument extPinPadComm and its mac variant still clear and close the port on the way
     * out.
     */
    public void cancel() {
        LogUtils.debug("cancel read");
        mIsCancel = true;
    }

    /**
     * Decodes one frame from the bytes written into buffer, filling valueInfo. The buffer is
     * flipped first, so it must be passed in write mode. Steps are SOH, frame id, cmd, length,
     * data, ETX, LRC. Returns 0 when the checksum matches, -1 on a negative length or a checksum
     * mismatch, and -2 for a null buffer. It also returns 0 when the bytes run out before the LRC
     * step, with only the fields seen so far set.
     */
    private int parseFrame(ByteBuffer buffer, ExternalFrameData valueInfo) {
        int rxLen = 0;
        int step = 0;
        int i = 0;
        byte[] tmp = null;

        if (null == buffer) {
            return -2;
        }
        buffer.flip();
        while (buffer.hasRemaining()) {
            byte data = buffer.get();
            switch (step) {
                case 0: // SOH
                    // A byte other than SOH is dropped: compact moves the unread bytes to the
                    // front and flip makes them readable from position 0 again, so reading resumes
                    // at the next byte.
                    if (data != 0x01) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        buffer.compact();
                        buffer.flip();
                        continue;
                    }
                    valueInfo.setSoh(data);
                    step++;
                    break;
                case 1: // frame id
                    // Repeated SOH bytes are skipped here; formFrameData writes four of them in a
                    // row.
                    if (data == 0x01) {
                        continue;
                    }
                    // Only ids 0x12, 0x13 and 0x15 are accepted; any other byte is dropped the
                    // same way while the parser stays at this step.
                    if (data == 0x12 || data == 0x13 || data == 0x15) {
                        valueInfo.setFrameId(data);
                        step++;
                        break;
                    }
                    LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                    buffer.compact();
                    buffer.flip();
                    break;
                case 2: // CMD or Retrun_Code
                    valueInfo.setCmd(data);
                    // Frames with id 0x13 (CMD_FRAME) carry no length, data or ETX, so the byte
                    // after cmd is taken as the checksum.
                    if (valueInfo.getFrameId() == 0x13) {
                        step = 6;
                        break;
                    }

                    rxLen = 0;
                    i = 0;
                    step++;
                    break;
                case 3: // LEN
                    // Id 0x15 has a two-byte big-endian length: bytes 0x01 then 0x05 give 261, and
                    // the first byte only shifts in and waits for the second. Other ids use one
                    // unsigned byte, 0 to 255.
                    if (valueInfo.getFrameId() == 0x15) {
                        rxLen = (rxLen << 8) | (0xFF & data);
                        if (++i < 2) {
                            break;
                        }
                    } else {
                        rxLen = (0xFF & data);
                    }
                    // For cmd 0xDD the byte after the length is the extended command and counts
                    // inside the length. It is taken if a byte remains, and rxLen drops by one, so
                    // a length of 1 leaves no data and a length of 0 becomes -1 and fails below.
                    if (valueInfo.getCmd() == (byte) 0xDD) {
                        LogUtils.debug("buffer.remaining:{}", buffer.remaining());
                        if (buffer.remaining() > 0) {
                            valueInfo.setExtCmd(buffer.get());
                        }
                        rxLen--;
                    }
                    if (rxLen < 0) {
                        LogUtils.debug("命令解析失败");
                        return -1;
                    }
                    // A zero length skips the data step and goes straight to ETX with an empty
                    // array.
                    tmp = new byte[rxLen];
                    i = 0;
                    ++step;
                    if (rxLen == 0) {
                        valueInfo.setData(tmp);
                        ++step;
                    }
                    break;

                case 4: // DATA
                    // The array is handed to valueInfo only once all rxLen bytes are in.
                    tmp[i] = data;
                    if (++i < rxLen) {
                        break;
                    }
                    step++;
                    i = 0;
                    valueInfo.setData(tmp);
                    break;
                case 5: // ETX
                    // A missing ETX discards the bytes read so far and restarts the search for
                    // SOH.
                    if (data == 0x03) {
                        valueInfo.setEtx(data);
                        step++;
                    } else {
                        step = 0;
                        buffer.compact();
                        buffer.flip();
                    }
                    break;

                case 6: // LRC
                    // The received byte is compared with valueInfo.getSum(); on a mismatch the
                    // consumed bytes are dropped and the call fails.
                    if (valueInfo.getSum() != data) {
                        LogUtils.debug("命令解析失败");
                        LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
                        buffer.compact();
                        buffer.flip();
                        return -1;
                    }
                    return 0;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Polls the port every 50 ms until at least 8 bytes have arrived, then decodes them once into
     * a fresh mAckFrame. timeout is in milliseconds and 0 means no limit. Returns -3 on timeout,
     * -6 on cancel, and -1 on a read error or a FRAME_DATA_ERR reply. Otherwise it returns the
     * parseFrame result, and a parse failure is only logged before being returned.
     */
    public int receiveAckFrame(int timeout) {
        mIsCancel = false;

        // If a read would overflow these 64 bytes, the buffer is cleared and the bytes gathered so
        // far are lost.
        ByteBuffer buffer = ByteBuffer.allocate(64);
        byte[] data = new byte[16];
        int ret;
        int dataLen;
        // Reads ask only for the bytes still missing toward 8: after 5 bytes arrive, rcvLen
        // becomes 8 - 5 = 3.
        int rcvLen = 8;

        long timeId;

        mAckFrame = new ExternalFrameData();
        timeId = System.currentTimeMillis();

        while (true) {
            try {
                // Catching the exception clears the thread's interrupt status, so an interrupt
                // only shortens this sleep and the loop carries on.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (timeout > 0 && System.currentTimeMillis() > timeId + timeout) {
                return -3;
            }

            if (mIsCancel) {
                return -6;
            }

            // A result of 0 means nothing has arrived yet and polling continues; -1 ends the call.
            dataLen = mComm.commRead(data, rcvLen);
            if (0 == dataLen) {
                continue;
            } else if (-1 == dataLen) {
                return -1;
            }

            if (buffer.capacity() < buffer.position() + dataLen) {
                buffer.clear();
            }
            buffer.put(Arrays.copyOfRange(data, 0, dataLen));
            LogUtils.error("ACK 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, dataLen)));
            if (buffer.position() < 8) {
                LogUtils.debug("当前数据长度：{}", buffer.position());
                rcvLen = 8 - buffer.position();
                continue;
            }
            ret = parseFrame(buffer, mAckFrame);

            if (0 != ret) {
                LogUtils.debug("receive failed");
            }

            // A FRAME_DATA_ERR cmd gives -1 even when the parse itself returned 0.
            if (mAckFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("receive failed");
                return -1;
            }
            return ret;
        }
    }

    /**
     * Polls every 100 ms and decodes the bytes of the first non-empty read into a fresh
     * mTextFrame, returning after that one attempt. receiveLen above 0 sets the read size,
     * otherwise 128 bytes are read. timeout is in milliseconds with 0 meaning no limit. Because
     * parseFrame also returns 0 when the bytes stop mid-frame, a reply split across reads is
     * returned as far as it was parsed.
     */
    public int receiveTextFrame(int timeout, int receiveLen) {
        mIsCancel = false;

        ByteBuffer buffer = ByteBuffer.allocate(1024);
        byte[] data = new byte[128];
        int ret;
        if (receiveLen > 0) {
            data = new byte[receiveLen];
        }
        int dataLen;
        mTextFrame = new ExternalFrameData();
        long timeId = System.currentTimeMillis();

        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (timeout > 0 && System.currentTimeMillis() > timeId + timeout) {
                return -3;
            }

            if (mIsCancel) {
                return -6;
            }

            dataLen = mComm.commRead(data, data.length);
            if (0 == dataLen) {
                continue;
            } else if (-1 == dataLen) {
                // A read error leaves the loop and the method returns -1.
                ret = -1;
                break;
            }
            if (buffer.capacity() < buffer.position() + dataLen) {
                buffer.clear();
            }
            buffer.put(Arrays.copyOfRange(data, 0, dataLen));
            LogUtils.error("TEXT 接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, dataLen)));
            ret = parseFrame(buffer, mTextFrame);

            // A FRAME_DATA_ERR cmd overrides the parse result with -1.
            if (mTextFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                ret = -1;
            }
            return ret;
        }
        return ret;
    }

    /**
     * Sends frameData, if given, on a freshly reopened port, then polls every 30 ms and gathers
     * bytes until the one-argument parseFrame returns something other than -99. timeout is in
     * milliseconds and 0 means no limit. A null frameData skips the close, open and write, so it
     * reads from the port as earlier calls left it; receiveFrameData relies on this. The port
     * stays open on return, and synchronizing on this keeps it from overlapping the other
     * synchronized exchanges.
     */
    public synchronized int extPinPadComm(byte[] frameData, int timeout) {

        mIsCancel = false;

        ByteBuffer buffer = ByteBuffer.allocate(1024);
        int ret = 0;

        buffer.clear();
        byte[] data = new byte[512];
        if (frameData != null) {
            // Closing before opening means each command starts on a newly opened port.
            mComm.commClose();
            ret = mComm.commOpen();
            if (ret != 0) {
                LogUtils.debug("commOpen {}", ret);
                return -1;
            }
            LogUtils.error("send: {}", ByteUtils.byteArray2HexString(frameData));
            ret = mComm.commWrite(frameData, frameData.length);
            // Any write count above zero counts as sent here, whereas sendFrameData requires the
            // whole frame to be written.
            if (ret <= 0) {
                LogUtils.debug("commWrite {}", ret);
                return -1;
            }
        }

        long timeId = System.currentTimeMillis();
        LogUtils.debug("timeId:{}", timeId);

        while (true) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                LogUtils.error("InterruptedException--");
            }

            if (timeout > 0 && System.currentTimeMillis() > (timeId + timeout)) {
                LogUtils.error("timeout");
                return -3;
            }

            if (mIsCancel) {
                LogUtils.debug("cancel read");
                return -6;
            }

            int dataLen = mComm.commRead(data, data.length);
            if (0 == dataLen) {
                continue;
            } else if (-1 == dataLen) {
                return -1;
            }

            if (buffer.capacity() < buffer.position() + dataLen) {
                buffer.clear();
            }
            buffer.put(Arrays.copyOfRange(data, 0, dataLen));

            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, dataLen)));

            // Fewer than 8 bytes are never parsed; the loop waits for more.
            if (buffer.position() < 8) {
                LogUtils.debug("当前数据长度：{}", buffer.position());
                continue;
            }
            ret = parseFrame(buffer);
            LogUtils.debug("parseFrame ret:{}", ret);
            // -99 means a length field announced more bytes than have arrived; any other result,
            // including -1, ends the exchange.
            if (ret != -99) { // 说明当前已经全部接收完毕
                if (mRecvCmdFrame != null && mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                    LogUtils.debug("received failed");
                    return -1;
                }
                return ret;
            }


            // parseFrame left the buffer in read mode; rewind plus compact copies everything up to
            // the limit back to the front and puts position after it, so the next read appends.
            // With 8 bytes received, flip sets limit 8, the parse stops early, rewind sets
            // position 0, and compact keeps all 8 bytes with position 8.
            buffer.rewind();
            buffer.compact(); // 保存还未解析的数据
        }
    }

    /**
     * Same exchange as the two-argument form, except that it always clears, closes and reopens the
     * port and polls every 200 ms. Its timeout is in seconds: 5 waits 5000 ms. With isWaitResp
     * false it stops after the first non-empty read, so its result is whatever parseFrame
     * returned: 0, -1 or -99. With isWaitResp true it loops until mRecvTextFrame is set. Loop
     * exits clear and close the port, but the early -1 returns do not.
     */
    private synchronized int extPinPadComm(byte[] frameData, int timeout, boolean isWaitResp) throws NullPointerException {
        mIsCancel = false;

        ByteBuffer buffer = ByteBuffer.allocate(1024);
        int ret = 0;

        byte[] data = new byte[128];
        // Pending input is discarded before sending, so earlier bytes are not read as part of this
        // reply.
        mComm.commClearBuffer();
        mComm.commClose();
        ret = mComm.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }
        int count = 0;
        if (frameData != null) {
            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(frameData));
            ret = mComm.commWrite(frameData, frameData.length);
            if (ret <= 0) {
                LogUtils.debug("commWrite {}", ret);
                return -1;
            }
        }

        long timeId = System.currentTimeMillis();

        while (true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (timeout > 0 && System.currentTimeMillis() > (timeId + timeout * 1000)) {
                ret = -3;
                break;
            }

            if (mIsCancel) {
                ret = -6;
                break;
            }

            LogUtils.debug("data length:{}", data.length);
            int dataLen = mComm.commRead(data, data.length);
            LogUtils.debug("dataLen:{}", dataLen);
            if (0 == dataLen) {
                continue;
            } else if (-1 == dataLen) {
                ret = -1;
                break;
            }

            if (buffer.capacity() < buffer.position() + dataLen) {
                buffer.clear();
            }

            buffer.put(Arrays.copyOfRange(data, 0, dataLen));
            // count tracks the total bytes received and sets how much of the buffer array is
            // logged.
            count += dataLen;
            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(buffer.array(), 0, count)));

            ret = parseFrame(buffer);
            // A FRAME_DATA_ERR in the first frame ends the exchange at once, without clearing or
            // closing the port.
            if (mRecvCmdFrame != null && mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                return -1;
            }

            // While waiting for the second frame, the buffer is replaced by a fresh 128-byte one,
            // so the next read is decoded on its own and leftover bytes from this read are
            // dropped. mRecvCmdFrame stays set, so the next good frame goes to mRecvTextFrame.
            if (isWaitResp) {
                if (mRecvTextFrame != null) {
                    break;
                }
                dataLen = -1;
                buffer = ByteBuffer.allocate(128);
                Arrays.fill(data, (byte) 0);
            } else {
                break;
            }
        }
        mComm.commClearBuffer();
        mComm.commClose();
        return ret;
    }

    /**
     * 专门为mac增加个方法，需要处理粘包问题
     */
    private synchronized int extPinPadCommForMac(byte[] frameData, int timeout, boolean isWaitResp) throws NullPointerException {
        mIsCancel = false;

        ByteBuffer buffer = ByteBuffer.allocate(1024);
        int ret = 0;

        byte[] data = new byte[128];
        mComm.commClearBuffer();
        mComm.commClose();
        ret = mComm.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen {}", ret);
            return -1;
        }
        int count = 0;
        if (frameData != null) {
            LogUtils.error("发送: {}", ByteUtils.byteArray2HexString(frameData));
            ret = mComm.commWrite(frameData, frameData.length);
            if (ret <= 0) {
                LogUtils.debug("commWrite {}", ret);
                return -1;
            }
        }

        long timeId = System.currentTimeMillis();

        while (true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (timeout > 0 && System.currentTimeMillis() > (timeId + timeout * 1000)) {
                ret = -3;
                break;
            }

            if (mIsCancel) {
                ret = -6;
                break;
            }

            LogUtils.debug("data length:{}", data.length);
            int dataLen = mComm.commRead(data, data.length);
            LogUtils.debug("dataLen:{}", dataLen);
            if (0 == dataLen) {
                continue;
            } else if (-1 == dataLen) {
                ret = -1;
                break;
            }

            if (buffer.capacity() < buffer.position() + dataLen) {
                buffer.clear();
            }

            // If the very first read returns exactly 8 bytes, they are stored without parsing and
            // the loop reads again, so they are decoded together with the next chunk: 8 bytes then
            // 20 bytes give one 28-byte parse. A first read of any other size is parsed straight
            // away.
            if(dataLen == 8 && count == 0){   //PBOC 分段处理的把接口返回接到一起的问题
                LogUtils.error("receive again");
                buffer.put(Arrays.copyOfRange(data, 0, dataLen));
                count += 8;
                LogUtils.error("接收1: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 0, count)));
                continue;
            }
            buffer.put(Arrays.copyOfRange(data, 0, dataLen));
            count += dataLen;
            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(buffer.array(), 0, count)));

            ret = parseFrame(buffer);
            if (mRecvCmdFrame != null && mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) {
                LogUtils.debug("received failed");
                return -1;
            }

            if (isWaitResp) {
                if (mRecvTextFrame != null) {
                    break;
                }
                dataLen = -1;
                buffer = ByteBuffer.allocate(128);
                Arrays.fill(data, (byte) 0);
            } else {
                break;
            }
        }
        mComm.commClearBuffer();
        mComm.commClose();
        return ret;
    }

    /**
     * Decodes as many complete frames as the buffer holds, storing the first good one in
     * mRecvCmdFrame and later ones in mRecvTextFrame. Unlike the two-argument version, it checks
     * that the bytes promised by the length field are present, returning -99 if not, and compares
     * the checksum with getSum2(). Returns 0 when the bytes are used up, -1 on a bad length or
     * checksum, and -2 for null.
     */
    private int parseFrame(ByteBuffer buffer) {
        int rxLen = 0;
        int step = 0;
        int i = 0;
        byte[] tmp = null;
        ExternalFrameData valueInfo = new ExternalFrameData();
        if (null == buffer) {
            return -2;
        }

        buffer.flip(); // limit = position; position = 0
        while (buffer.hasRemaining()) {

            byte data = buffer.get();
            switch (step) {
                case 0: // SOH
                    if (data != 0x01) {
                        LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                        buffer.compact(); // compact 没有正确设置position和limit的值
                        buffer.flip(); // 重新设定position和limit的位置才能正确使用get方法
                        continue;
                    }
                    valueInfo.setSoh(data);
                    step++;
                    break;
                case 1: // frame id
                    if (data == 0x01) {
                        continue;
                    }
                    if (data == 0x12 || data == 0x13 || data == 0x15) {
                        valueInfo.setFrameId(data);
                        step++;
                        break;
                    }
                    LogUtils.debug(String.format(Locale.US, "丢弃数据 data = 0x%02x, step = %d", data, step));
                    buffer.compact(); // compact 没有正确设置position和limit的值
                    buffer.flip(); // 重新设定position和limit的位置才能正确使用get方法
                    break;
                case 2: // CMD or Retrun_Code
                    valueInfo.setCmd(data);
                    if (valueInfo.getFrameId() == 0x13) {
                        step = 6;
                        break;
                    }

                    rxLen = 0;
                    i = 0;
                    step++;
                    break;
                case 3: // LEN
                    if (valueInfo.getFrameId() == 0x15) {
                        rxLen = (rxLen << 8) | (0xFF & data);
                        if (++i < 2) {
                            break;
                        }
                    } else {
                        rxLen = (0xFF & data);
                    }
                    LogUtils.debug("rxLen = {}", rxLen);
                    LogUtils.debug("buffer length:{}", buffer.remaining());
                    LogUtils.debug("limit:{} position:{} capacity:{} mark:{}", buffer.limit(), buffer.position(),
                            buffer.capacity(), buffer.mark());
                    // A one-byte length of 10 needs at least 12 bytes left after it, for 10 data
                    // bytes plus ETX and checksum; with 11 left the method returns -99 and the
                    // caller waits for more. Id 0x13 frames never reach this check.
                    if (rxLen + 2 > buffer.remaining()) { // rxLen + 2表示还有 DATA + ETX + SUM 未读取
                        LogUtils.error("The current data has not been received completely, Continue receive!");
                        return -99;
                    }
                    // The extended command byte is taken without a remaining-bytes test because
                    // the check above already guaranteed bytes are left.
                    if (valueInfo.getCmd() == (byte) 0xDD) { // 判断是否为扩展指令
                        valueInfo.setExtCmd(buffer.get()); // 把扩展命令取出
                        rxLen--; // 数据长度要减去一个扩展字节
                    }
                    if (rxLen < 0) {
                        LogUtils.debug("命令解析失败");
                        return -1;
                    }
                    tmp = new byte[rxLen];
                    i = 0;
                    ++step;
                    if (rxLen == 0) {
                        valueInfo.setData(tmp);
                        ++step;
                    }
                    break;

                case 4: // DATA
                    tmp[i] = data;
                    if (++i < rxLen) {
                        break;
                    }
                    step++;
                    i = 0;
                    valueInfo.setData(tmp);
                    break;
                case 5: // ETX
                    if (data == 0x03) {
                        valueInfo.setEtx(data);
                        step++;
                    } else {
                        step = 0;
                        buffer.compact(); // compact 没有正确设置position和limit的值
                        buffer.flip(); // 重新设定position和limit的位置才能正确使用get方法
                    }
                    break;

                case 6: // LRC
                    // On a match the frame is stored and step resets to 0, so a second frame
                    // joined to the first in the same buffer is decoded in this call; a fresh
                    // ExternalFrameData is created only after the first frame.
                    if (valueInfo.getSum2() == data) {
                        // 判断所接收到的的命令是哪一个类型
                        if (mRecvCmdFrame == null) { // 是第一个命令
                            mRecvCmdFrame = valueInfo;
                            valueInfo = new ExternalFrameData();
                        } else { // 是第二个命令
                            mRecvTextFrame = valueInfo;
                        }
                        step = 0;
                        continue;
                    }
                    LogUtils.debug("命令解析失败");
                    LogUtils.debug(String.format(Locale.US, "收到 0x%02x；计算 0x%02x", data, valueInfo.getSum()));
                    buffer.compact(); // compact 没有正确设置position和limit的值
                    buffer.flip(); // 重新设定position和limit的位置才能正确使用get方法
                    return -1;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Lays out four SOH bytes, frame id and cmd. When data is present it adds a length and the
     * data. It then adds ETX for ids 0x10, 0x15 and 0x12, and the checksum from getSum(). Cmd 0xDC
     * gets a two-byte big-endian length, and other cmds one byte holding only the low 8 bits. Id
     * 0x12 with 3 data bytes gives 4+1+1+1+3+1+1 = 12 bytes. The 2048-byte scratch array bounds
     * the frame, and the result is trimmed to offset.
     */
    private byte[] formFrameData(ExternalFrameData frameData) {
        byte[] data = new byte[2048];
        int offset = 0;

        if (frameData == null) {
            return null;
        }

        Arrays.fill(data, 0, 4, frameData.getSoh());
        offset += 4;
        data[offset++] = frameData.getFrameId();
        data[offset++] = frameData.getCmd();
        if (frameData.getData() != null) {
            if (frameData.getCmd() == (byte) 0xDC) {
                data[offset++] = (byte) ((frameData.getData().length >> 8) & 0xff);
                data[offset++] = (byte) (frameData.getData().length & 0xff);
            } else {
                data[offset++] = (byte) frameData.getData().length;
            }

            System.arraycopy(frameData.getData(), 0,
                    data, offset, frameData.getData().length);

            offset += frameData.getData().length;
        }

        // Id 0x13 gets no ETX, matching parseFrame, which jumps from cmd straight to the checksum
        // for that id.
        if (frameData.getFrameId() == 0x10 || frameData.getFrameId() == 0x15
                || frameData.getFrameId() == 0x12) {
            data[offset++] = frameData.getEtx();
        }

        data[offset++] = frameData.getSum();

        return Arrays.copyOf(data, offset);
    }

    /**
     * Builds an extended-command frame: the layout follows formFrameData, but the extended command
     * byte sits right after the length, and the length counts it, so it is data length + 1. Id
     * 0x15 writes the length as the two bytes from ByteUtils.short2ByteArrayHigh, other ids one
     * byte; with no data the length is 0x00 0x01 or just 0x01. Id 0x15 with 4 data bytes gives
     * length 5 and a frame of 4+1+1+2+1+4+1+1 = 15 bytes, within the 32 + data scratch array.
     */
    private byte[] formExtendFrameData(ExternalFrameData frameData) {
        byte[] data;
        int dataLen;
        int offset = 0;

        if (frameData == null) {
            return null;
        }

        if (frameData.getData() == null) {
            dataLen = 0;
            data = new byte[32];
        } else {
            dataLen = frameData.getData().length;
            data = new byte[32 + dataLen];
        }

        Arrays.fill(data, 0, 4, frameData.getSoh());
        offset += 4;
        data[offset++] = frameData.getFrameId();
        data[offset++] = frameData.getCmd();

        // 需要重新计算扩展命令中的数据长度
        if (dataLen != 0) {
            LogUtils.debug("real data len:{}", dataLen);
            if (frameData.getFrameId() == 0x15) {
                byte[] b = ByteUtils.short2ByteArrayHigh((short) (dataLen + 1)); // 数据长度+1(扩展指令)
                data[offset++] = b[0];
                data[offset++] = b[1];
            } else {
                data[offset++] = (byte) (dataLen + 1); // 数据长度+1(扩展指令)
            }
        } else {
            if (frameData.getFrameId() == 0x15) {
                data[offset++] = 0x00;
            }
            data[offset++] = 0x01; // 1 (扩展指令)
        }

        data[offset++] = frameData.getExtCmd();

        if (dataLen != 0) {
            System.arraycopy(frameData.getData(), 0,
                    data, offset, dataLen);

            offset += frameData.getData().length;
        }

        if (frameData.getFrameId() == 0x10 || frameData.getFrameId() == 0x15
                || frameData.getFrameId() == 0x12) {
            data[offset++] = frameData.getEtx();
        }

        data[offset++] = frameData.getSum();

        return Arrays.copyOf(data, offset);
    }

    /**
     * Same layout as formExtendFrameData; only the final checksum comes from getSumForDBCommand()
     * instead of getSum(). Used by the four-argument sendExtendFrameData.
     */
    private byte[] formExtendFrameData2(ExternalFrameData frameData) {
        byte[] data;
        int dataLen;
        int offset = 0;

        if (frameData == null) {
            return null;
        }

        if (frameData.getData() == null) {
            dataLen = 0;
            data = new byte[32];
        } else {
            dataLen = frameData.getData().length;
            data = new byte[32 + dataLen];
        }

        Arrays.fill(data, 0, 4, frameData.getSoh());
        offset += 4;
        data[offset++] = frameData.getFrameId();
        data[offset++] = frameData.getCmd();

        // 需要重新计算扩展命令中的数据长度
        if (dataLen != 0) {
            LogUtils.debug("real data len:{}", dataLen);
            if (frameData.getFrameId() == 0x15) {
                byte[] b = ByteUtils.short2ByteArrayHigh((short) (dataLen + 1)); // 数据长度+1(扩展指令)
                data[offset++] = b[0];
                data[offset++] = b[1];
            } else {
                data[offset++] = (byte) (dataLen + 1); // 数据长度+1(扩展指令)
            }
        } else {
            if (frameData.getFrameId() == 0x15) {
                data[offset++] = 0x00;
            }
            data[offset++] = 0x01; // 1 (扩展指令)
        }

        data[offset++] = frameData.getExtCmd();

        if (dataLen != 0) {
            System.arraycopy(frameData.getData(), 0,
                    data, offset, dataLen);

            offset += frameData.getData().length;
        }

        if (frameData.getFrameId() == 0x10 || frameData.getFrameId() == 0x15
                || frameData.getFrameId() == 0x12) {
            data[offset++] = frameData.getEtx();
        }

        data[offset++] = frameData.getSumForDBCommand();

        return Arrays.copyOf(data, offset);
    }

    /**
     * Runs one command as three separate steps. sendFrameData writes the frame, receiveAckFrame
     * waits for at least 8 bytes, and receiveTextFrame reads the answer into mTextFrame, whose
     * data is copied into outData up to outData's length. timeOut is in milliseconds and applies
     * to each receive separately, so the whole call can wait about twice timeOut; 0 means no
     * limit. A failing step gives -1, and a negative timeOut gives -2.
     */
    public int sectionFrameData(byte frameId, byte cmd, byte[] data,
                                byte[] outData, int timeOut) {
        int ret = 0;

        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        ret = sendFrameData(frameId, cmd, data);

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

        if (outData != null && mTextFrame.getData() != null) {
            System.arraycopy(mTextFrame.getData(), 0, outData, 0,
                    Math.min(mTextFrame.getData().length, outData.length));
        }

        return ret;
    }

    /**
     * Sends the frame through the two-argument extPinPadComm, with timeOut in milliseconds, and
     * checks both decoded frames. It returns -1 when there is no first frame, when the first frame
     * has id CMD_FRAME and cmd FRAME_DATA_ERR or FRAME_CMD_ERR, or when the second frame has
     * FRAME_CMD_ERR. On success it copies the second frame's data into outData, truncated to
     * outData's length, and returns 0.
     */
    public int frameData(byte frameId, byte cmd, byte[] data,
                         byte[] outData, int timeOut) {
        int ret = 0;

        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 0x01);
        mSendFrameData.setEtx((byte) 0x03);

        byte sendBuf[] = formFrameData(mSendFrameData);
        // Both slots are reset so that parseFrame, which picks a slot by whether mRecvCmdFrame is
        // null, fills them from this reply.
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(sendBuf, timeOut);
        // A 0 with no decoded frame, as when the parsed bytes were all dropped, becomes -1, so the
        // check below never reads a null frame.
        if (ret == 0 && mRecvCmdFrame == null) {
            ret = -1;
        }
        if ((ret == 0) && // ACK 接收没有问题，确保接收命令测试没有问题
                (mRecvCmdFrame.getFrameId() == CMD_FRAME)) { // 验证数据
            if ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) ||
                    (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR)) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }

        if (null != mRecvTextFrame) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
            System.arraycopy(mRecvTextFrame.getData(), 0, outData, 0,
                    Math.min(mRecvTextFrame.getData().length, outData.length));
        }

        return ret;
    }

    /**
     * Writes one frame and returns without reading, leaving the reply for receiveAckFrame and
     * receiveTextFrame or receiveFrameData. Unlike the other senders, it clears the port buffer
     * and opens without closing first. It returns -1 unless commWrite reports the full frame
     * length.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data) {
        int ret = 0;

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 0x01);
        mSendFrameData.setEtx((byte) 0x03);

        byte sendBuf[] = formFrameData(mSendFrameData);
        if (sendBuf == null) {
            LogUtils.debug("send data null");
            return -1;
        }
        LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(sendBuf));
        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        mComm.commClearBuffer();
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
     * Applies the same checks and outData copy as frameData, but goes through the three-argument
     * extPinPadComm with isWaitResp false. So timeOut is in seconds, the port is reopened and
     * closed around the exchange, and the result comes from the first non-empty read; a -99 from
     * an incomplete reply is returned as is.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data,
                             byte[] outData, int timeOut) {
        int ret = 0;

        if (timeOut < 0) {
            LogUtils.debug("Enter sendFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 0x01);
        mSendFrameData.setEtx((byte) 0x03);

        byte sendBuf[] = formFrameData(mSendFrameData);
        LogUtils.error("SEND BUF {}", ByteUtils.byteArray2HexString(sendBuf));

        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        ret = extPinPadComm(sendBuf, timeOut, false);
        if (ret == 0 && mRecvCmdFrame == null) {
            ret = -1;
        }
        if ((ret == 0) && // ACK 接收没有问题，确保接收命令测试没有问题
                (mRecvCmdFrame.getFrameId() == CMD_FRAME)) { // 验证数据
            if ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) ||
                    (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR)) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }

        if (null != mRecvTextFrame) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        if (null != mRecvCmdFrame && mRecvCmdFrame.getData() != null) {
            LogUtils.debug("data:{}", ByteUtils.byteArray2HexString(mRecvCmdFrame.getData()));
        }

        if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
            System.arraycopy(mRecvTextFrame.getData(), 0, outData, 0,
                    Math.min(mRecvTextFrame.getData().length, outData.length));
        }

        return ret;
    }

    /**
     * Writes a frame built by formExtendFrameData2 and returns without reading. The port is closed
     * and reopened first, and the write must cover the whole frame, else -1.
     */
    public int sendExtendFrameData(byte frameId, byte cmd, byte extendCmd, byte[] data) {
        int ret = 0;

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setExtCmd(extendCmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 0x01);
        mSendFrameData.setEtx((byte) 0x03);

        byte sendBuf[] = formExtendFrameData2(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;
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
     * Builds the frame with formExtendFrameData and exchanges it with isWaitResp false and timeOut
     * in seconds, then applies the same frame checks and outData copy as frameData.
     */
    public int sendExtendFrameData(byte frameId, byte cmd, byte extendCmd, byte[] data, int timeOut, byte[] outData) {
        int ret = 0;

        if (timeOut < 0) {
            LogUtils.debug("Enter sendExtFrameData PARAM_ERROR");
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setExtCmd(extendCmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 0x01);
        mSendFrameData.setEtx((byte) 0x03);

        byte sendBuf[] = formExtendFrameData(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;
        // This combination takes extPinPadCommForMac, which holds back a first read of exactly 8
        // bytes so it is parsed together with the next one.
        if (frameId == 0x15 && cmd == (byte) 0xDD && (extendCmd == 0x22 || extendCmd == 0x26)) {
            ret = extPinPadCommForMac(sendBuf, timeOut, false);
        }else{
            ret = extPinPadComm(sendBuf, timeOut, false);
        }
        if (ret == 0 && mRecvCmdFrame == null) {
            ret = -1;
        }

        if ((ret == 0) && // ACK 接收没有问题，确保接收命令测试没有问题
                (mRecvCmdFrame.getFrameId() == CMD_FRAME)) { // 验证数据
            if ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) ||
                    (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR)) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }

        if (null != mRecvTextFrame) {
            if (mRecvTextFrame.getCmd() == FRAME_CMD_ERR) {
                LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        if (outData != null && mRecvTextFrame != null && mRecvTextFrame.getData() != null) {
            System.arraycopy(mRecvTextFrame.getData(), 0, outData, 0,
                    Math.min(mRecvTextFrame.getData().length, outData.length));
        }

        return ret;
    }

    /**
     * Starts the exchange on a new thread and returns 0 at once, or -2 without a listener; the
     * outcome arrives later through listener.onCommResult. The worker uses the three-argument
     * extPinPadComm with isWaitResp true and timeOut in seconds, so it waits for a second frame.
     * It reads mRecvCmdFrame and mRecvTextFrame after that call returns and outside its lock, so
     * another call on this object in the meantime can replace them.
     */
    public int sendFrameData(byte frameId, byte cmd, byte[] data, int timeOut,
                             OnFrameListener listener) {
        if (listener == null) {
            return -2;
        }

        mSendFrameData = new ExternalFrameData();
        mSendFrameData.setFrameId(frameId);
        mSendFrameData.setCmd(cmd);
        mSendFrameData.setData(data);
        mSendFrameData.setSoh((byte) 0x01);
        mSendFrameData.setEtx((byte) 0x03);
        final byte sendBuf[] = formFrameData(mSendFrameData);

        mRecvCmdFrame = null;
        mRecvTextFrame = null;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                int ret;

                ret = extPinPadComm(sendBuf, timeOut, true);

                // Open, write and read errors, a FRAME_DATA_ERR first frame, a timeout or a cancel
                // reach the listener as their code with no data.
                if (ret != 0) {
                    listener.onCommResult(ret, null);
                } else {
                    // ret is 0 only after the loop saw mRecvTextFrame set, which in turn needs
                    // mRecvCmdFrame set, so both frames were present when the exchange ended.
                    if (mRecvCmdFrame.getFrameId() == CMD_FRAME) { // 验证数据
                        if ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) ||
                                (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR) ||
                                (mRecvCmdFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR)) {
                            LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                            ret = -1;
                            listener.onCommResult(ret, null);
                            return;
                        }
                    }

                    if (null != mRecvTextFrame) {
                        // Mapping for the second frame's cmd: an error or PIN encrypt error gives
                        // -1, FRAME_CMD_PIN_CANCEL gives -6 like a local cancel, and
                        // FRAME_CMD_PIN_INPUT_OK or any other cmd gives 0 with the frame data.
                        if ((mRecvTextFrame.getCmd() == FRAME_CMD_ERR) ||
                                (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_ENCRYPT_ERR)) {
                            LogUtils.debug("Recv FrameData FRAME_CMD_ERR ");
                            ret = -1;
                            listener.onCommResult(ret, null);
                        } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_CANCEL) {
                            LogUtils.debug("Recv FrameData FRAME_CMD_PIN_CANCEL ");
                            ret = -6;
                            listener.onCommResult(ret, null);
                        } else if (mRecvTextFrame.getCmd() == FRAME_CMD_PIN_INPUT_OK) {
                            listener.onCommResult(0, mRecvTextFrame.getData());
                        } else {
                            listener.onCommResult(ret, mRecvTextFrame.getData());
                        }
                    } else {
                        listener.onCommResult(-1, null);
                    }
                }
            }
        });
        thread.start();

        return 0;
    }

    /**
     * Reads without sending: extPinPadComm with null frameData skips open and write, so it reads
     * from the port as earlier calls left it, such as opened by sendFrameData. timeOut is in
     * milliseconds. On success it copies the first frame's data into outData, truncated, and
     * returns that data's full length rather than 0. Java monitors are reentrant, so the nested
     * synchronized extPinPadComm call does not block.
     */
    public synchronized int receiveFrameData(byte[] outData, int timeOut) {
        if (timeOut < 0) {
            LogUtils.debug("Enter receiveFrameData PARAM_ERROR");
            return -2;
        }

        mRecvCmdFrame = null;
        mRecvTextFrame = null;

        int ret = extPinPadComm(null, timeOut);
        LogUtils.debug("extPinPadComm ret:{}", ret);
        if ((ret == 0) && // ACK 接收没有问题，确保接收命令测试没有问题
                (mRecvCmdFrame != null) &&
                (mRecvCmdFrame.getFrameId() == CMD_FRAME)) { // 验证数据
            if ((mRecvCmdFrame.getCmd() == FRAME_DATA_ERR) ||
                    (mRecvCmdFrame.getCmd() == FRAME_CMD_ERR)) {
                LogUtils.debug("Recv FrameData FRAME_DATA_ERR ");
                ret = -1;
            }
        }

        if (ret != 0) {
            LogUtils.debug("extPinPadComm ret = {}", ret);
            return ret;
        }

        LogUtils.debug("receiveFrameData mRecvCmdFrame:{}", mRecvCmdFrame);

        if (outData != null && mRecvCmdFrame != null && mRecvCmdFrame.getData() != null) {
            LogUtils.debug("receiveFrameData mRecvCmdFrame.getData():{}",
                    ByteUtils.byteArray2HexString(mRecvCmdFrame.getData()));
            System.arraycopy(mRecvCmdFrame.getData(), 0, outData, 0,
                    Math.min(mRecvCmdFrame.getData().length, outData.length));
        }

        // A 20-byte payload with a 16-byte outData copies 16 bytes and returns 20; no frame or no
        // data returns 0.
        return mRecvCmdFrame!=null && mRecvCmdFrame.getData()!=null ? mRecvCmdFrame.getData().length : 0;
    }
}
