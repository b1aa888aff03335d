/*
 * Declares the card operations: key authentication, block read and write, and raw command
 * exchange.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightCCardHandler {
    int authority(byte[] key);

    byte[] readBlock(byte block0);

    int writeBlock(byte block0, byte[] blockData);

    byte[] exchangeCmd(byte[] cmd);
}
