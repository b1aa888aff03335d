/*
 * Wraps a TLV parameter byte array, keeping the caller's array itself rather than a copy.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class DeviceParam {
    private byte[] tlv;

    public DeviceParam(byte[] tlv) {
        this.tlv = tlv;
    }

    public byte[] getTlv() {
        return tlv;
    }
}
