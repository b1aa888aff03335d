/*
 * Reads a response from the packet's connection into a buffer of the packet's size and lets the
 * subclass parse it into a code: 0 means success, 6 asks for another read, and any other code
 * means failure.
 */
package com.dorvovan.oaf.datahub.io.protocol;

import com.dorvovan.oaf.datahub.io.message.Packet;

import java.util.concurrent.Callable;

public abstract class ResponseReader implements Callable<Boolean> {

    private Packet message;

    public ResponseReader(Packet message) {
        this.message = message;
    }

    @Override
    public Boolean call() throws Exception {
        return execute();
    }

    public Boolean execute() throws Exception {
        return readResponse();
    }

    private Boolean readResponse() {
        Boolean status = false;
        // At most three reads are made; if all three parse as 6, the result is false.
        int retryCount = 3;
        for (int i = 0; i < retryCount; i++) {
            byte[] buf = new byte[message.getSize()];
            int len = message.getConnection().read(buf);
            byte[] data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            int respCode = parseResponse(data, len);
            // code 6 means: read again
            if (respCode == 6) continue;
            status = (respCode == 0);
            break;
        }
        return status;
    }

    protected abstract int parseResponse(byte[] data, int len);

}
