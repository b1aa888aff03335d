/*
 * Plain data holder with public fields only and no logic; a caller fills it and passes it on.
 * Track 2, track 1 and the PAN each get the same six settings: left and right append data, each
 * with its own length byte, then a padding mode and a padding byte.
 */
package com.dorvovan.libpboc;

/**
 * P2PE (SRED) configuration block handed to the kernel (setSredCfg). The kernel reads the fields
 * by name.
 */
public class EmvP2PEConfiguration {
    public byte aesDukptMode;
    public byte keyType;
    public byte keyArea;
    public byte keyIndex;
    public byte algType;
    public byte reqMode;
    public byte cipherMode;
    /**
     * Only piv is preallocated; every append-data array below starts null until the caller assigns
     * one.
     */
    public byte[] piv = new byte[16];

    /**
     * Nothing here ties a length byte to the size of its array, so both are set by the caller.
     */
    public byte track2LeftAppendDataLen;
    public byte[] track2LeftAppendData;
    public byte track2RightAppendDataLen;
    public byte[] track2RightAppendData;
    public byte track2PaddingMode;
    public byte track2PaddingData;

    public byte track1LeftAppendDataLen;
    public byte[] track1LeftAppendData;
    public byte track1RightAppendDataLen;
    public byte[] track1RightAppendData;
    public byte track1PaddingMode;
    public byte track1PaddingData;

    public byte panLeftAppendDataLen;
    public byte[] panLeftAppendData;
    public byte panRightAppendDataLen;
    public byte[] panRightAppendData;
    public byte panPaddingMode;
    public byte panPaddingData;

    public byte bExpirationEnc;
    public byte cardNoTopLen;
    public byte cardNoLastLen;
    public byte sredMode;
}
