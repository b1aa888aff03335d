package com.dorvovan.oaf.datahub.io.message;

import com.google.gson.Gson;

/**
 * The class RawResult can get payload byte array of the response frame.
 */
public class RawResult implements JsonConvertible {
    private byte[] data;

    protected void setData(byte[] bytes) {
        // Null or empty input stores an empty array, so the JSON shows data as [] instead of Gson
        // dropping a null field.
        if (bytes == null || bytes.length == 0) {
            this.data = new byte[0];
        } else {
            this.data = bytes;
        }
    }

    @Override
    public String toJson(byte[] bytes) {
        setData(bytes);
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public byte[] getData() {
        return data;
    }
}
