package com.dorvovan.oaf.api.common;

import java.util.Arrays;

/**
 * Status is ERROR for an empty array and OK with the array's hash otherwise. data must not be
 * null.
 */
public class EchoInfo extends Status {
    int hash;

    public EchoInfo(byte[] data) {
        super(Status.ERROR);
        if (data.length > 0) {
            setStatus(Status.OK);
            // hash stays 0 when data is empty.
            hash = Arrays.hashCode(data);
        }
    }

    /**
     * get the hashCode of the data
     * @return hash
     */
    public int getHash() {
        return hash;
    }
}
