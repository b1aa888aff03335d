package com.dorvovan.oaf.api.terminal;

/**
 * One packet of a firmware update: its request state (1 first, 2 middle, 3 last) and content.
 */
public class UpdateAppFirmwareEntity {
    private int requestState;
    private byte[] content;

    public UpdateAppFirmwareEntity(int requestState, byte[] content) {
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
