package com.dorvovan.libpboc;

/**
 * RuPay legacy acquirer key handed to the kernel (setRupayServiceParam).
 */
public class InnerRupayPRMACQKEY_L {
    public byte[] PRMacqKey = new byte[16];
    public byte[] PRMacqKCVPermanent = new byte[3];
    public byte[] PRMacqKCVTemporary = new byte[3];
}
