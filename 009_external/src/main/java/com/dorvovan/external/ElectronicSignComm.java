/*
 * Sends one framed command to an electronic-signature device over a CommInterface and waits for
 * its framed reply. Each dealFrameData overload builds a frame with STX 0x02 and ETX 0x03 around
 * the command id and data, then opens and writes through mComm. It then reads a 4-byte header
 * starting with STX, whose bytes 1 and 2 give the body length, reads that body, and checks STX,
 * ETX, command id and the final byte against the parsed frame. The first overload blocks and
 * copies the reply into a caller buffer. The second returns at once and reports the result from a
 * new thread through OnFrameListener, and cancel() can stop the polling loop of either.
 */
package com.dorvovan.external;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

/**
 *<pre>
 *     desc   : 电子签名处理
 *     other: 用于处理电子签名发送命令后的接收数据
 * </pre>
 */
public class ElectronicSignComm {

    /**
     * Transport for open, write and read; a commRead result of 0 is treated as no data yet and a
     * negative value as failure.
     */
    private CommInterface mComm;
    /**
     * Volatile so a cancel() from another thread is seen by the polling loops, including the
     * worker thread of the listener overload. It is reset to false at the start of every
     * dealFrameData call, so a cancel issued before a call has no effect on it.
     */
    private volatile boolean mIsCancel = false;

    public ElectronicSignComm(CommInterface mComm) {
        this.mComm = mComm;
    }

    public void cancel() {
        mIsCancel = true;
    }

    /**
     * Blocking exchange that returns 0 on success and the nonzero commOpen result if opening
     * fails. It returns -1 on a short write, a read error or a bad frame, -3 when timeOut seconds
     * pass (only if timeOut > 0), and -6 after cancel(). The timeout runs from the start of the
     * call across both header and body reads.
     */
    public int dealFrameData(final byte sendCommandId, byte[] sendData, final byte receiveCmd, byte[] receiveData, int timeOut) {
        int ret;
        Boolean xflag = true;
        byte[] buf = new byte[4];
        int headLen = 0;
        final long timeId = System.currentTimeMillis();
        mIsCancel = false;

        ret = mComm.commOpen();

        if (ret != 0) {
            return ret;
        }

        final ElectronicSignFrameData elecSignFrame = new ElectronicSignFrameData();
        elecSignFrame.setStx((byte) 0x02);
        elecSignFrame.setCommandId(sendCommandId);
        elecSignFrame.setData(sendData);
        elecSignFrame.setEtx((byte) 0x03);
        final byte[] cmd = elecSignFrame.toByteArray();

        LogUtils.debug("发送：{}", ByteUtils.byteArray2HexString(cmd));

        ret = mComm.commWrite(cmd, cmd.length);

        // A partial write counts as failure and is not retried.
        if (ret != cmd.length) {
            return -1;
        }

        while (xflag) {
            //超时退出接收
            if (timeOut > 0) {
                // timeOut is in seconds and multiplied into milliseconds, e.g. timeOut 5 sets the
                // deadline 5000 ms after timeId.
                if (System.currentTimeMillis() > timeId + timeOut * 1000) {
                    return -3;
                }
            }

            if (mIsCancel) {
                return -6;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Asks only for the header bytes still missing, e.g. a 1-byte read after 3 bytes have
            // arrived, so no body bytes are pulled into buf.
            byte[] part = new byte[buf.length - headLen];
            ret = mComm.commRead(part, part.length);

            if (ret == 0) {
                continue;
            } else if (ret < 0 || ret > part.length) {
                return -1;
            }
            // A header that arrives in pieces is collected until its 4 bytes are in.
            System.arraycopy(part, 0, buf, headLen, ret);
            headLen += ret;
            if (headLen < buf.length) {
                continue;
            }
            // Reset so that a rejected header is refilled from buf[0].
            headLen = 0;

            // A 4-byte header that does not start with STX (0x02) is dropped and the header is
            // read again.
            if (buf[0] == 0x02) {
                break;
            }
        }

        // Bytes 1 and 2 hold the big-endian body length, and the masks stop sign extension. For
        // example, buf[1]=0x01 and buf[2]=0x80 give 0x0100|0x0080=384 rather than a value broken
        // by the -128 byte.
        final int len = ((buf[1] << 8) & 0xFF00) | (buf[2] & 0x00FF);

        byte[] bodyData = new byte[len];
        LogUtils.debug("length = {}", bodyData.length);
        int readLen = 0;
        // Reads until exactly len bytes have arrived, asking only for the remainder so the next
        // frame is not consumed. A 0-byte read sleeps 50 ms and retries under the same timeout and
        // cancel checks.
        while (readLen < bodyData.length) {
            if (timeOut > 0 && System.currentTimeMillis() > timeId + timeOut * 1000) {
                return -3;
            }
            if (mIsCancel) {
                return -6;
            }
            byte[] tmp = new byte[bodyData.length - readLen];
            ret = mComm.commRead(tmp, tmp.length);
            if (ret < 0 || ret > tmp.length) {
                return -1;
            }
            System.arraycopy(tmp, 0, bodyData, readLen, ret);
            readLen += ret;
            if (ret == 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        ret = readLen;

        if (ret < 2) {
            return -1;
        }

        // Rejoins header and body so ElectronicSignFrameData can parse the whole frame; the
        // array's last byte is then compared with the parsed LRC.
        byte[] recvBuf = new byte[buf.length + bodyData.length];
        int offset = 0;

        System.arraycopy(buf, 0, recvBuf, offset, buf.length);

        System.arraycopy(bodyData, 0, recvBuf, buf.length, bodyData.length);

        LogUtils.debug("接收：{}", ByteUtils.byteArray2HexString(recvBuf));

        ElectronicSignFrameData recvrfd = new ElectronicSignFrameData(recvBuf);
        //检查命令Id，LRC
        if (recvrfd.getStx() == 0x02 && recvrfd.getEtx() == 0x03) {
            // Both the command id and the LRC must match, so a reply to a different command fails
            // with -1.
            if (recvrfd.getCommandId() != receiveCmd || recvrfd.getLrc() != recvBuf[recvBuf.length - 1]) {
                LogUtils.error(String.format("CMD %02x, %02x", recvrfd.getCommandId(), receiveCmd));
                LogUtils.error(String.format("LRC %02x, %02x", recvrfd.getLrc(), recvBuf[recvBuf.length - 1]));
                return -1;
            }
        } else {
            LogUtils.error("STX、ETX 不符合");
            LogUtils.error(String.format("接收数据 STX = 0x%02x, ETX = 0x%02x", recvrfd.getStx(), recvrfd.getEtx()));
            return -1;
        }

        // Copies at most receiveData.length bytes, so a longer payload is cut. A shorter payload
        // leaves the rest of receiveData unchanged, and a null receiveData still returns 0.
        if (receiveData != null && recvrfd.getData() != null)
            if (recvrfd.getData().length > receiveData.length) {
                System.arraycopy(recvrfd.getData(), 0, receiveData, 0, receiveData.length);
            } else {
                System.arraycopy(recvrfd.getData(), 0, receiveData, 0, recvrfd.getData().length);
            }

        return 0;
    }

    /**
     * The return value covers only open and write: 0, the commOpen code, or -1. After that the
     * worker thread reports the outcome through listener.onCommResult: 0 with the payload, or -1,
     * -3 or -6 with null.
     */
    public int dealFrameData(final byte sendCommandId, byte[] sendData, final byte receiveCmd, final OnFrameListener listener, final int timeOut) {
        int ret;
        final long timeId = System.currentTimeMillis();
        mIsCancel = false;

        ret = mComm.commOpen();

        if (ret != 0) {
            return ret;
        }

        final ElectronicSignFrameData elecSignFrame = new ElectronicSignFrameData();
        elecSignFrame.setStx((byte) 0x02);
        elecSignFrame.setCommandId(sendCommandId);
        elecSignFrame.setData(sendData);
        elecSignFrame.setEtx((byte) 0x03);
        final byte[] cmd = elecSignFrame.toByteArray();

        LogUtils.debug("发送：{}", ByteUtils.byteArray2HexString(cmd));

        ret = mComm.commWrite(cmd, cmd.length);

        if (ret != cmd.length) {
            return -1;
        }

        // Receiving runs on a new thread so the caller is not held while the device answers.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bodyData = null;
                byte[] recvBuf = null;
                byte[] headerData = new byte[4];
                while (true) {
                    //超时退出接收
                    if (timeOut > 0) {
                        if (System.currentTimeMillis() > timeId + timeOut * 1000) {
                            listener.onCommResult(-3, null);
                            //超时退出线程
                            break;

                        }
                    }

                    if (mIsCancel) {
                        listener.onCommResult(-6, null);
                        break;
                    }


                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Requests all 4 header bytes in one read; a result of 0 keeps polling and -1
                    // is passed to the listener.
                    int result = mComm.commRead(headerData, 4);

                    if (result == 0) {
                        continue;
                    } else if (result == -1) {
                        listener.onCommResult(result, null);
                        break;
                    }

                    // A header that does not start with STX is ignored and the next header is
                    // read.
                    if (headerData[0] == 0x02) {
                        final int len = ((headerData[1] << 8) & 0xFF00) | (headerData[2] & 0x00FF);

                        LogUtils.error(String.format("len = 0x%02x%02x", headerData[1], headerData[2]));
                        LogUtils.debug("length = {}", len);
                        bodyData = new byte[len];

                        int offset = 0;
                        // Body reading is bounded to 10 attempts of at most 512 bytes each, with
                        // 50 ms pauses, regardless of timeOut. For example, a 1200-byte body takes
                        // reads of 512, 512 and 176 when each read returns in full.
                        for (int i = 0; i < 10 && offset < bodyData.length; i++) {
                            byte[] tmr = new byte[Math.min(512, bodyData.length - offset)];
                            int recvLen = mComm.commRead(tmr, tmr.length);
                            if (recvLen < 0 || recvLen > tmr.length) {
                                break;
                            }
                            System.arraycopy(tmr, 0, bodyData, offset, recvLen);
                            offset += recvLen;
                            if (offset == bodyData.length) break;
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        LogUtils.debug("receive {}", offset);
                        // A body still incomplete after those attempts is reported as -1.
                        if (offset != bodyData.length) {
                            listener.onCommResult(-1, null);
                            return;
                        }

                        recvBuf = new byte[headerData.length + bodyData.length];

                        System.arraycopy(headerData, 0, recvBuf, 0, headerData.length);

                        System.arraycopy(bodyData, 0, recvBuf, headerData.length, bodyData.length);

                        LogUtils.debug("接收：{}", ByteUtils.byteArray2HexString(recvBuf));

                        ElectronicSignFrameData recvrfd = new ElectronicSignFrameData(recvBuf);

                        //检查命令Id，LRC
                        if (recvrfd.getStx() == 0x02 && recvrfd.getEtx() == 0x03) {
                            if (recvrfd.getCommandId() != receiveCmd || recvrfd.getLrc() != recvBuf[recvBuf.length - 1]) {
                                LogUtils.error(String.format("CMD %02x, %02x", recvrfd.getCommandId(), receiveCmd));
                                // A reply carrying command id 0xc2 instead of the expected one is
                                // reported as -6, the same code as cancel().
                                if(recvrfd.getCommandId() == (byte)0xc2){//用户取消
                                    listener.onCommResult(-6,null);
                                    break;
                                }
                                LogUtils.error(String.format("LRC %02x, %02x", recvrfd.getLrc(), recvBuf[recvBuf.length - 1]));
                                listener.onCommResult(-1,null);
                                break;
                            }
                        } else {
                            LogUtils.error("STX、ETX 不符合");
                            LogUtils.error(String.format("接收数据 STX = 0x%02x, ETX = 0x%02x", recvrfd.getStx(), recvrfd.getEtx()));
                            listener.onCommResult(-1,null);
                            break;
                        }

                        listener.onCommResult(0, recvrfd.getData());
                        break;
                    }

                }

            }
        });

        // Returns without waiting for the thread, so callers learn the reply only through the
        // listener.
        thread.start();

        return 0;
    }

}
