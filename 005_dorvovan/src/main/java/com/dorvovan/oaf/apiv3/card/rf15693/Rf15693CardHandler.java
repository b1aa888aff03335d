/*
 * Declares the operations on an ISO 15693 card: opening and closing access, detecting the card,
 * reading its information, reading and writing single or multiple blocks, tag state commands, and
 * writing and locking blocks, AFI and DSFID.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

public interface Rf15693CardHandler {
    boolean open();

    void close();

    boolean isCardExist();

    Rf15693CardEntity getCardInfo();

    byte[] getCardSecInfo(byte blockNo, byte blockCount);

    int writeSingleBlock(byte tID, byte blockNo, byte[] rwData);

    byte[] readSingleBlock(byte tID, byte blockNo);

    int writeMultiBlock(byte tID, byte blockNo, byte blockCount, byte[] rwData);

    byte[] readMultiBlock(byte tID, byte blockNo, byte blockCount);

    int selectTag();

    int keepCalm();

    int resetReady();

    int lockBlock(byte blockNo);

    int writeAfi(byte afi);

    int lockAfi();

    int writeDsfid(byte dsfid);

    int lockDsfid();
}
