/*
 * Byte transport contract: write sends a buffer, and read fills the caller's buffer and returns an
 * int.
 */
package com.dorvovan.oaf.datahub.io;

/**
 * IO channel.
 */
public interface IoChannel {
    void write(byte[] data);

    int read(byte[] data);
}
