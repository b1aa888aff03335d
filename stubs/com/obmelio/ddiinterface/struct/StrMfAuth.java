package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the terminal driver's data structure StrMfAuth: MIFARE Classic authentication: mode (0x60 key A, 0x61 key B), block, key, UID.
 */
public class StrMfAuth {
    private byte authmode;
    private byte block;
    private byte[] key;
    private byte[] uid;

    public byte getAuthmode() {
        return authmode;
    }

    public void setAuthmode(byte authmode) {
        this.authmode = authmode;
    }

    public byte getBlock() {
        return block;
    }

    public void setBlock(byte block) {
        this.block = block;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }


    public void setUid(byte[] uid) {
        this.uid = uid;
    }
}
