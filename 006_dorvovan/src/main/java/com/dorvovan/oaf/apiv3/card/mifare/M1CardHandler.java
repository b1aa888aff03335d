/*
 * Mifare One operations: read the UID, authenticate a block with AuthEntity, then read, write or
 * operate on blocks through BlockEntity.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public interface M1CardHandler {
    String readUid();

    int authority(AuthEntity authEntity);

    int readBlock(BlockEntity blockEntity);

    int readBlockValue(BlockEntity blockEntity);

    int writeBlock(BlockEntity blockEntity);

    int writeBlockValue(BlockEntity blockEntity);

    int operateBlock(BlockEntity blockEntity);
}
