package com.dorvovan.libpboc;

/**
 * ExpressPay dynamic reader limit block handed to the kernel (setExpresspayDrl). The kernel reads
 * the fields by name. Limits are n12 BCD.
 */
public class DynamicReaderLimitForExpressPay {
    public byte enable;
    public byte supportRCTLCheck;
    public byte supportCVMLimitCheck;
    public byte supportFloorLimitCheck;
    public byte[] appProgID = new byte[16];
    public byte transLimitlen;
    public byte[] transLimit = new byte[6];
    public byte CVMLimitlen;
    public byte[] CVMLimit = new byte[6];
    public byte FloorLimitlen;
    public byte[] FloorLimit = new byte[6];
}
