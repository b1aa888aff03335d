package com.dorvovan.external;

/**
 * One frame of the signature pad: STX | LEN_H | LEN_L | CMD | DATA... | ETX | LRC, with
 * LEN = data length + 2 (big-endian).
 */
public class ElectronicSignFrameData {

    private byte stx;
    private byte commandId;
    private byte[] data;
    private byte etx;

    public ElectronicSignFrameData() {
    }

    /** Takes a received frame apart: header of 4 bytes, then LEN - 2 data bytes, ETX, LRC. */
    public ElectronicSignFrameData(byte[] frame) {
        stx = frame[0];
        int len = ((frame[1] << 8) & 0xFF00) | (frame[2] & 0xFF);
        commandId = frame[3];
        int dataLen = Math.max(0, Math.min(len - 2, frame.length - 4));
        data = new byte[dataLen];
        System.arraycopy(frame, 4, data, 0, dataLen);
        if (4 + dataLen < frame.length) {
            etx = frame[4 + dataLen];
        }
    }

    public byte getStx() {
        return stx;
    }

    public void setStx(byte stx) {
        this.stx = stx;
    }

    public byte getCommandId() {
        return commandId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte getEtx() {
        return etx;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    private int dataLength() {
        return data == null ? 0 : data.length;
    }

    /**
     * LRC. Design choice, as the code does not fix it: XOR of LEN_H, LEN_L, CMD, the data bytes
     * and ETX.
     */
    public byte getLrc() {
        int len = dataLength() + 2;
        byte lrc = (byte) ((len >> 8) ^ len ^ commandId ^ etx);
        if (data != null) {
            for (byte b : data) {
                lrc ^= b;
            }
        }
        return lrc;
    }

    public byte[] toByteArray() {
        int n = dataLength();
        byte[] frame = new byte[n + 6];
        frame[0] = stx;
        frame[1] = (byte) ((n + 2) >> 8);
        frame[2] = (byte) (n + 2);
        frame[3] = commandId;
        if (n > 0) {
            System.arraycopy(data, 0, frame, 4, n);
        }
        frame[4 + n] = etx;
        frame[5 + n] = getLrc();
        return frame;
    }
}
