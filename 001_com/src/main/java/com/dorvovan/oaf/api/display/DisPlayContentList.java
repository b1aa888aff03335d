/*
 * Holds a timeout and the display entries; MultiLineTransBytes writes the timeout as frame byte 1
 * and each entry as its own block.
 */
package com.dorvovan.oaf.api.display;

import java.util.List;

public class DisPlayContentList {
    /**
     * The default 30 is always overwritten by the only constructor.
     */
    private int timeout = 30;
    private List<DisplayContentEntity> attributes;

    public DisPlayContentList(int timeout, List<DisplayContentEntity> attributes) {
        this.timeout = timeout;
        this.attributes = attributes;
    }

    public int getTimeout() {
        return timeout;
    }

    public List<DisplayContentEntity> getAttributes() {
        return attributes;
    }
}
