/*
 * Parses a device reply: byte 0 is the response code, stored in the inherited state field,
 * followed by a length in one or two bytes and then that many data bytes. The constructors set the
 * format and an optional INSTRUCTION tag before calling parse. The declared length is clamped to
 * the bytes actually present, and varData stays null when the length is 0 or the reply is too
 * short.
 */
package com.dorvovan.oaf.key;

import com.dorvovan.common.ByteUtils;

/**
 * Description The Result to 1-byte Response Code plus 2-byte Variable Length
 */

public class Result1LLVar extends com.dorvovan.oaf.datahub.io.message.Result1LLVar {
    
    private int length; // Length Variable
    private byte[] varData; // Variable data
    private int format = 2; // Length Format, 1 byte, 2 bytes

    public Result1LLVar(byte[] data, int format, INSTRUCTION instruction) {

        // An empty array throws here, before parse checks any length.
        state = data[0];
        this.format  = format;
        this.instruction = instruction;
        parse(data);
    }

    private INSTRUCTION instruction;

    public Result1LLVar(byte[] data, int format) {

        state = data[0];
        this.format = format;
        parse(data);
    }

    /**
     * Parsing method of Result
     * @param data
     */
    protected void parse(byte[] data) {
        
        int index = 1;
        byte[] lenbuff = new byte[2];

        // Any format other than 1 takes the two-byte branch.
        if (format == 1) { // one-byte length format

            if (data.length < 2)
                return;
            lenbuff[0] = 0;
            lenbuff[1] = data[index++];
            length = ByteUtils.bcdByteArray2Int(lenbuff[0], lenbuff[1]);

            if (length > 0) {
                // Example: a 6-byte reply that declares 9 has only 4 data bytes after the code and
                // length, so only 4 are copied.
                length = Math.min(length, data.length-2); // returned length overflows
                varData = new byte[length]; // allocate memory
                System.arraycopy(data, index, varData, 0, length);
            }
        } else { // two-byte length format

            if (data.length < 3)
                return;

            lenbuff[0] = data[index++];
            lenbuff[1] = data[index++];
            length = ByteUtils.bcdByteArray2Int(lenbuff[0], lenbuff[1]);

            if (length > 0) {
                // Example: a 10-byte reply that declares 20 keeps a length of 7.
                length = Math.min(length, data.length-3); // returned length overflows
                varData = new byte[length]; // allocate memory
                System.arraycopy(data, index, varData, 0, length);
            }
        }
    }


    public int getLength() {
        return length;
    }

   
    public byte[] getVar() {
        return varData;
    }

    public INSTRUCTION getInstruction(){
        return instruction;
    }

    /**
     * Marks which request produced this result; this class only stores and returns it.
     */
    public enum INSTRUCTION {

        SET_PUBLIC_KEY,

        SET_AID,

        UPDATE_MASTER_KEY,

        UPDATE_ENC_MASTER_KEY,

        UPDATE_WORKING_KEY,

        DEVICE_CHECK_MAC,

        SET_PK_CERTIFICATE,

        DEVICE_DESBYTMSKEY,

        TERMINAL_SET_ATTRIBUTE,

        CLOSE_CHECK_CARD,

        RESET
    }

}
