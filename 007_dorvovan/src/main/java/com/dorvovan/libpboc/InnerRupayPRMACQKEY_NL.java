package com.dorvovan.libpboc;

/**
 * RuPay non-legacy acquirer key handed to the kernel (setRupayServiceParam).
 */
public class InnerRupayPRMACQKEY_NL {
    public int keyIndex;
    public byte[] PRMacqKey = new byte[16];
    public byte[] PRMacqKCV = new byte[3];
}
