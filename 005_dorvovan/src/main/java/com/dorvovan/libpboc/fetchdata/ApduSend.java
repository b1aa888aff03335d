package com.dorvovan.libpboc.fetchdata;

/**
 * An APDU (hex) the kernel asks to be sent to the IC card in the external reader.
 */
public class ApduSend {
    private final String apduData;

    public ApduSend(String apduData) {
        this.apduData = apduData;
    }

    public String getApduData() {
        return apduData;
    }
}
