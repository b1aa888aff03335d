/*
 * Operations on a memory card. Read, write, erase, verify and the error-counter calls each take an
 * entity that bundles the card type, zone and arguments.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

public interface MemoryCardHandler {
    int reset(CardTypeEnum memoryCardType);

    void powerOff();

    byte[] read(ReadEntity entity);

    int write(WriteEntity entity);

    int earse(EraseEntity entity);

    int verify(VerifyEntity entity);

    int readEC(ReadECEntity entity);

    int updateEC(UpdateECEntity entity);
}
