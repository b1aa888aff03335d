package com.dorvovan.oaf.key;

/**
 * describe Result of 1 byte
 */

public class Result1 {
    
    public int state; // Response Code

    public Result1(byte[] data) {

        // Sign-extended, so response codes 0x80 and above read as negative.
        state = data[0];
    }
    public int getState() {
        return state;
    }
}
