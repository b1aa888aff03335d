/*
 * Immutable firmware-update request that pairs a request state code with a block of content bytes,
 * stored as given without copying.
 */
package com.dorvovan.oaf.datahub.device.mpos;

public class UpdateAppFirmwareBean {
    private int requestState;
    private byte[] content;

    public UpdateAppFirmwareBean(int requestState, byte[] content) {
        this.requestState = requestState;
        this.content = content;
    }

    public int getRequestState() {
        return requestState;
    }

    public byte[] getContent() {
        return content;
    }
}
