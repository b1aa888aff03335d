package com.dorvovan.libpboc;

/**
 * payWave dynamic reader limit block handed to the kernel (setPaywaveDrl / setDrl). The kernel
 * reads the fields by name. Limits are n12 BCD.
 */
public class DynamicReaderLimit {
    public byte appProgIDlen;
    public byte[] appProgID = new byte[16];
    public byte[] paywaveRCP = new byte[1];
    public byte[] paywaveTransLimit = new byte[6];
    public byte[] paywaveCVMLimit = new byte[6];
    public byte[] paywaveFloorLimit = new byte[6];
}
