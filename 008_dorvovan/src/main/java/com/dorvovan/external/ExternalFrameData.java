package com.dorvovan.external;

/**
 * One frame exchanged with the external PIN pad: SOH run, frame id, CMD, [LEN, (extended CMD),
 * DATA, ETX], check byte.
 */
public class ExternalFrameData {

    private byte soh;
    private byte frameId;
    private byte cmd;
    private byte extCmd;
    private byte[] data;
    private byte etx;

    public ExternalFrameData() {
    }

    public byte getSoh() {
        return soh;
    }

    public void setSoh(byte soh) {
        this.soh = soh;
    }

    public byte getFrameId() {
        return frameId;
    }

    public void setFrameId(byte frameId) {
        this.frameId = frameId;
    }

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public byte getExtCmd() {
        return extCmd;
    }

    public void setExtCmd(byte extCmd) {
        this.extCmd = extCmd;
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

    /**
     * Check byte (LRC). Design choice, as the code does not fix it: XOR of frame id, CMD, extended
     * CMD, the data bytes and ETX (only for ids 0x10, 0x12, 0x15); SOH and LEN are left out, so a
     * frame built with its sub-command in data and one parsed with it as extended CMD agree.
     */
    public byte getSum() {
        byte sum = (byte) (frameId ^ cmd ^ extCmd);
        if (data != null) {
            for (byte b : data) {
                sum ^= b;
            }
        }
        if (frameId == 0x10 || frameId == 0x12 || frameId == 0x15) {
            sum ^= etx;
        }
        return sum;
    }

    /** Check byte of a parsed frame; the same rule as {@link #getSum()}. */
    public byte getSum2() {
        return getSum();
    }

    /** Check byte of an extended 0xDB frame; the same rule as {@link #getSum()}. */
    public byte getSumForDBCommand() {
        return getSum();
    }
}
