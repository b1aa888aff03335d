package com.dorvovan.libpboc;

/**
 * RuPay service parameters handed to the kernel (setRupayServiceParam). The kernel reads the
 * fields by name.
 */
public class InnerRupayServiceCommParam {
    public byte[] serviceId = new byte[2];
    public byte[] serviceQualifier = new byte[5];
    public byte[] serviceData = new byte[32];
    public byte serviceDataLen;
    public byte[] PRMissKey = new byte[16];
}
