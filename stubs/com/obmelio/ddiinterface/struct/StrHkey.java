package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrHkey: half-key DES operation: area, slot, half (0 left, 1 right), input, length; the driver fills the output.
 */
public class StrHkey {
    private int area;
    private int index;
    private int half;
    private byte[] indata;
    private int len;
    private byte[] outdata;

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getHalf() {
        return half;
    }

    public void setHalf(int half) {
        this.half = half;
    }

    public byte[] getIndata() {
        return indata;
    }

    public void setIndata(byte[] indata) {
        this.indata = indata;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getOutdata() {
        return outdata;
    }

    public void setOutdata(byte[] outdata) {
        this.outdata = outdata;
    }
}
