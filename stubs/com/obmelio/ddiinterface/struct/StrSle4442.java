package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrSle4442: SLE4442 memory-card access: address, length, area (0 main memory, 1 protection bits).
 */
public class StrSle4442 {
    private int addr;
    private int le;
    private int area;

    public int getAddr() {
        return addr;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public int getLe() {
        return le;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }
}
