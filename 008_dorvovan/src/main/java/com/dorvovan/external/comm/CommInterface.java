package com.dorvovan.external.comm;

/**
 * The byte channel to an external device (a serial port).
 */
public interface CommInterface {

    /** Returns 0 when the channel is open; it may be called on a channel that is open already. */
    int commOpen();

    /** Returns the number of bytes written. */
    int commWrite(byte[] data, int len);

    /** Reads at most len bytes into buf: the count, 0 when nothing is there yet, -1 on error. */
    int commRead(byte[] buf, int len);

    /** Drops unread input. */
    void commClearBuffer();

    void commClose();
}
