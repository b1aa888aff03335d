package com.dorvovan.common;

import java.io.ByteArrayOutputStream;

/**
 * Growable PIN-entry buffer: a ByteArrayOutputStream that can also drop its last byte.
 */
public class AutoIncreaseBuffer extends ByteArrayOutputStream {

    /** Drops the last byte; nothing when empty. */
    public synchronized void backspace() {
        if (count > 0) {
            count--;
        }
    }
}
