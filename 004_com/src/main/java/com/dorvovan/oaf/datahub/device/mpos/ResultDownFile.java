/*
 * Decodes a file-download reply into a state, a two-byte content id, a response code and 20
 * content bytes. It then serializes the object with Gson, whose JSON keys are the field names, so
 * renaming a field changes the output.
 */
package com.dorvovan.oaf.datahub.device.mpos;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;

public class ResultDownFile implements JsonConvertible {
    private int respondState;
    private byte[] content_id = new byte[2];
    private byte respondCode;
    private byte[] content;

    @Override
    public String toJson(byte[] data) {
        init(data);
        return new Gson().toJson(this);
    }

    private void init(byte[] data) {
        int i = 0;
        // A byte above 0x7F becomes a negative int here.
        respondState=data[i++];

        content_id[0]=data[i++];
        content_id[1]=data[i++];

        respondCode = data[i++];

        // The reply needs at least 4 + 20 = 24 bytes.
        byte[] temp =new byte[20];
        System.arraycopy(data,i,temp,0,20);
        content=temp;
    }

    public int getRespondState() {
        return respondState;
    }

    public byte[] getContent_id() {
        return content_id;
    }

    public byte getRespondCode() {
        return respondCode;
    }

    public byte[] getContent() {
        return content;
    }
}
