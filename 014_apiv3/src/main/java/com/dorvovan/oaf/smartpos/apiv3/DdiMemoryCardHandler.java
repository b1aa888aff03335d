/*
 * Maps each memory-card operation (reset, read, write, erase, verify, read counter, update key)
 * onto the matching native Ddi call for the card type the caller names. Every operation switches
 * on the card type carried by its entity, fills a driver struct with address, length, zone, mode
 * or key plus a per-family type code, and calls one Ddi function. The driver status then collapses
 * to 0 on success or -1 otherwise, and -2 marks card types an operation rejects before touching
 * the driver. Reads, verify and counter reads get extra results back through one-element arrays
 * that the driver fills in.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import com.dorvovan.oaf.apiv3.card.memory.EraseEntity;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.ReadECEntity;
import com.dorvovan.oaf.apiv3.card.memory.ReadEntity;
import com.dorvovan.oaf.apiv3.card.memory.UpdateECEntity;
import com.dorvovan.oaf.apiv3.card.memory.VerifyEntity;
import com.dorvovan.oaf.apiv3.card.memory.WriteEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrAT24CXX;
import com.obmelio.ddiinterface.struct.StrAT88CXX;
import com.obmelio.ddiinterface.struct.StrAT88CXXReadEc;
import com.obmelio.ddiinterface.struct.StrAT88CXXVerify;
import com.obmelio.ddiinterface.struct.StrIs23sc1604;
import com.obmelio.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.obmelio.ddiinterface.struct.StrIs23sc1604Verify;
import com.obmelio.ddiinterface.struct.StrSle4428;
import com.obmelio.ddiinterface.struct.StrSle4442;

import java.util.Arrays;

/**
 * Each struct family uses the same type code for a given card in every method: StrAT24CXX takes 0
 * to 6 for AT24C01 to AT24C64 in order, the StrIs23sc1604 structs take 0, 1 and 2 for AT88SC101,
 * AT88SC102 and IS23SC1604, and the StrAT88CXX structs take 1 and 2 for AT88SC153 and AT88SC1608.
 * Changing a code in one branch but not the others would make operations on the same card
 * disagree.
 */
public class DdiMemoryCardHandler implements MemoryCardHandler {
    /**
     * Slot index worked out once at construction from the slot type; no method below reassigns it.
     */
    private int slotId;

    /**
     * Package-private, so only code in this package builds handlers; the slot type is turned into
     * an index by CardSearcher.slotToIndex.
     */
    DdiMemoryCardHandler(CardSlotTypeEnum slotType){
        slotId = CardSearcher.slotToIndex(slotType);
    }

    /**
     * Resets the card of the given family and returns 0 on success, -1 on driver failure or an
     * unlisted type, and -2 for the AT24 family. A null card type makes the switch throw
     * NullPointerException.
     */
    @Override
    public int reset(CardTypeEnum cardTypeEnum) {
        int result = -1;
        switch (cardTypeEnum) {
            case IS23SC1604:
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                break;
            case AT24C01:
            case AT24C02:
            case AT24C04:
            case AT24C08:
            case AT24C16:
            case AT24C32:
            case AT24C64:
                // AT24C cards have no reset branch here, so the method returns -2 at once and
                // makes no driver call.
                return -2;
            case AT88SC101:
            case AT88SC102:
                // AT88SC101 and AT88SC102 go through the same IS23SC1604 reset call, which matches
                // read, write and erase, where these two cards also use the StrIs23sc1604 struct.
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                break;
            case AT88SC153:
                // The byte passed to the shared AT88SCXX reset is 0 for AT88SC153 and 1 for
                // AT88SC1608. These are not the 1 and 2 type codes that the StrAT88CXX structs use
                // for the same cards in the other methods.
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 0);
                break;
            case AT88SC1608:
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 1);
                break;
            case SLE4428:
                result = Ddi.ddi_iccpsam_ioctl_sle4428_reset();
                break;
            case SLE4442:
                result = Ddi.ddi_iccpsam_ioctl_sle4442_reset();
                break;
        }
        // Any nonzero driver status becomes -1, so callers never see the driver's own error code;
        // a card type with no case keeps the initial -1.
        return result == 0 ? 0 : -1;
    }

    /**
     * Powers off the memory card through one driver call whose status is not checked, so this
     * method cannot report a failure.
     */
    @Override
    public void powerOff() {
        Ddi.ddi_iccpsam_ioctl_memory_poweroff();
    }

    /**
     * Returns only the bytes the driver reports as read, or null when the card type has no branch
     * or the driver call fails. The buffer is sized from the caller's requested length, except in
     * SLE4442 area 1.
     */
    @Override
    public byte[] read(ReadEntity readEntity) {
        int result = -1;
        byte[] readData;
        // One-element out-parameter that the driver fills with the number of bytes it actually
        // placed in readData; the final copy is trimmed to this count.
        int[] readLen = new int[1];
        switch (readEntity.getCardType()) {
            case AT24C01:
                StrAT24CXX ce01 = new StrAT24CXX();
                // The buffer length comes straight from getReadLen(), so a negative length throws
                // NegativeArraySizeException here before any driver call.
                readData = new byte[readEntity.getReadLen()];
                ce01.setAddr(readEntity.getAddress());
                // Type 0 picks the smallest AT24C part; the following branches differ only in this
                // code, rising by one per size up to 6 for AT24C64.
                ce01.setType(0);
                ce01.setLe(readEntity.getReadLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(ce01, readData, readLen);
                break;
            case AT24C02:
                StrAT24CXX ce02 = new StrAT24CXX();
                readData = new byte[readEntity.getReadLen()];
                ce02.setAddr(readEntity.getAddress());
                ce02.setType(1);
                ce02.setLe(readEntity.getReadLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(ce02, readData, readLen);
                break;
            case AT24C04:
                StrAT24CXX ce04 = new StrAT24CXX();
                readData = new byte[readEntity.getReadLen()];
                ce04.setAddr(readEntity.getAddress());
                ce04.setType(2);
                ce04.setLe(readEntity.getReadLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(ce04, readData, readLen);
                break;
            case AT24C08:
                StrAT24CXX ce08 = new StrAT24CXX();
                readData = new byte[readEntity.getReadLen()];
                ce08.setAddr(readEntity.getAddress());
                ce08.setType(3);
                ce08.setLe(readEntity.getReadLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(ce08, readData, readLen);
                break;
            case AT24C16:
                StrAT24CXX ce16 = new StrAT24CXX();
                readData = new byte[readEntity.getReadLen()];
                ce16.setAddr(readEntity.getAddress());
                ce16.setType(4);
                ce16.setLe(readEntity.getReadLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(ce16, readData, readLen);
                break;
            case AT24C32:
                StrAT24CXX ce32 = new StrAT24CXX();
                readData = new byte[readEntity.getReadLen()];
                ce32.setAddr(readEntity.getAddress());
                ce32.setType(5);
                ce32.setLe(readEntity.getReadLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(ce32, readData, readLen);
                break;
            case AT24C64:
                StrAT24CXX ce64 = new StrAT24CXX();
                readData = new byte[readEntity.getReadLen()];
                ce64.setAddr(readEntity.getAddress());
                ce64.setType(6);
                ce64.setLe(readEntity.getReadLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(ce64, readData, readLen);
                break;
            case AT88SC101:
                // The AT88SC101, AT88SC102 and IS23SC1604 branches share the StrIs23sc1604 struct
                // and the IS23SC1604 read call, and only the type code tells them apart. The zone
                // from the entity goes into the zone-id field.
                StrIs23sc1604 sc101 = new StrIs23sc1604();
                readData = new byte[readEntity.getReadLen()];
                sc101.setAddr(readEntity.getAddress());
                sc101.setLe(readEntity.getReadLen());
                sc101.setZoneId(readEntity.getZone());
                sc101.setType(0);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(sc101, readData, readLen);
                break;
            case AT88SC102:
                StrIs23sc1604 sc102 = new StrIs23sc1604();
                readData = new byte[readEntity.getReadLen()];
                sc102.setAddr(readEntity.getAddress());
                sc102.setLe(readEntity.getReadLen());
                sc102.setZoneId(readEntity.getZone());
                sc102.setType(1);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(sc102, readData, readLen);
                break;
            case IS23SC1604:
                StrIs23sc1604 sc1604 = new StrIs23sc1604();
                readData = new byte[readEntity.getReadLen()];
                sc1604.setAddr(readEntity.getAddress());
                sc1604.setLe(readEntity.getReadLen());
                sc1604.setZoneId(readEntity.getZone());
                sc1604.setType(2);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(sc1604, readData, readLen);
                break;
            case AT88SC153:
                // AT88SC153 and AT88SC1608 use the StrAT88CXX struct with type 1 and 2, and here
                // the zone goes into setZone rather than a zone-id field.
                StrAT88CXX sc153 = new StrAT88CXX();
                readData = new byte[readEntity.getReadLen()];
                sc153.setAddr(readEntity.getAddress());
                sc153.setLe(readEntity.getReadLen());
                sc153.setType(1);
                sc153.setZone(readEntity.getZone());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(sc153, readData, readLen);
                break;
            case AT88SC1608:
                StrAT88CXX sc1608 = new StrAT88CXX();
                readData = new byte[readEntity.getReadLen()];
                sc1608.setAddr(readEntity.getAddress());
                sc1608.setLe(readEntity.getReadLen());
                sc1608.setType(2);
                sc1608.setZone(readEntity.getZone());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(sc1608, readData, readLen);
                break;
            case SLE4442:
                StrSle4442 strSle4442 = new StrSle4442();
                readData = new byte[readEntity.getReadLen()];
                strSle4442.setAddr(readEntity.getAddress());
                strSle4442.setLe(readEntity.getReadLen());
                // For SLE4442 the entity's zone value is used as the area, and that area decides
                // whether the caller's address and length are overridden below.
                strSle4442.setArea(readEntity.getZone());
                // area 1 is always read from address 0 with length 8
                if (strSle4442.getArea() == 1) {
                    strSle4442.setAddr(0);
                    strSle4442.setLe(8);
                    readData = new byte[8];
                }
                // In area 1 the buffer is sized to 8, not the caller's length. The bytes returned
                // follow readLen[0] as set by the driver.
                result = Ddi.ddi_iccpsam_ioctl_sle4442_read(strSle4442, readData, readLen);
                break;
            case SLE4428:
                StrSle4428 strSle4428 = new StrSle4428();
                readData = new byte[readEntity.getReadLen()];
                strSle4428.setAddr(readEntity.getAddress());
                strSle4428.setLe(readEntity.getReadLen());
                // For SLE4428 the entity's zone value goes into the protect field instead of a
                // zone or area field.
                strSle4428.setProtect(readEntity.getZone());
                result = Ddi.ddi_iccpsam_ioctl_sle4428_read(strSle4428, readData, readLen);
                break;
            default:
                // Card types with no read branch return null without calling the driver, the same
                // value a failed read returns, so callers cannot tell the two apart.
                return null;
        }
        // On success the buffer is trimmed to the driver's count: a request for 16 bytes where the
        // driver reports 10 yields a 10-byte array. If the reported count were larger than the
        // buffer, Arrays.copyOfRange would pad the extra bytes with zeros.
        return result == 0 ? Arrays.copyOfRange(readData, 0, readLen[0]) : null;
    }

    /**
     * Writes the entity's data at its address for the named card type and returns 0 on success or
     * -1 otherwise. Unlike reset, verify and the counter calls, the AT24 family is supported here.
     */
    @Override
    public int write(WriteEntity writeEntity) {
        int result = -1;
        switch (writeEntity.getCardType()) {
            case AT24C01:
                StrAT24CXX ce01 = new StrAT24CXX();
                ce01.setAddr(writeEntity.getAddress());
                ce01.setType(0);
                // The write length goes both into the struct's Le field and into the separate
                // length argument of the driver call, so both come from the same getWriteLen()
                // value.
                ce01.setLe(writeEntity.getWriteLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(ce01, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT24C02:
                StrAT24CXX ce02 = new StrAT24CXX();
                ce02.setAddr(writeEntity.getAddress());
                ce02.setType(1);
                ce02.setLe(writeEntity.getWriteLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(ce02, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT24C04:
                StrAT24CXX ce04 = new StrAT24CXX();
                ce04.setAddr(writeEntity.getAddress());
                ce04.setType(2);
                ce04.setLe(writeEntity.getWriteLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(ce04, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT24C08:
                StrAT24CXX ce08 = new StrAT24CXX();
                ce08.setAddr(writeEntity.getAddress());
                ce08.setType(3);
                ce08.setLe(writeEntity.getWriteLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(ce08, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT24C16:
                StrAT24CXX ce16 = new StrAT24CXX();
                ce16.setAddr(writeEntity.getAddress());
                ce16.setType(4);
                ce16.setLe(writeEntity.getWriteLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(ce16, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT24C32:
                StrAT24CXX ce32 = new StrAT24CXX();
                ce32.setAddr(writeEntity.getAddress());
                ce32.setType(5);
                ce32.setLe(writeEntity.getWriteLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(ce32, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT24C64:
                StrAT24CXX ce64 = new StrAT24CXX();
                ce64.setAddr(writeEntity.getAddress());
                ce64.setType(6);
                ce64.setLe(writeEntity.getWriteLen());
                result = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(ce64, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT88SC101:
                StrIs23sc1604 sc101 = new StrIs23sc1604();
                sc101.setAddr(writeEntity.getAddress());
                sc101.setLe(writeEntity.getWriteLen());
                sc101.setZoneId(writeEntity.getZone());
                sc101.setType(0);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(sc101, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT88SC102:
                StrIs23sc1604 sc102 = new StrIs23sc1604();
                sc102.setAddr(writeEntity.getAddress());
                sc102.setLe(writeEntity.getWriteLen());
                sc102.setZoneId(writeEntity.getZone());
                sc102.setType(1);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(sc102, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case IS23SC1604:
                StrIs23sc1604 sc1604 = new StrIs23sc1604();
                sc1604.setAddr(writeEntity.getAddress());
                sc1604.setLe(writeEntity.getWriteLen());
                sc1604.setZoneId(writeEntity.getZone());
                sc1604.setType(2);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(sc1604, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT88SC153:
                StrAT88CXX sc153 = new StrAT88CXX();
                sc153.setAddr(writeEntity.getAddress());
                sc153.setLe(writeEntity.getWriteLen());
                sc153.setZone(writeEntity.getZone());
                sc153.setType(1);
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(sc153, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case AT88SC1608:
                StrAT88CXX sc1608 = new StrAT88CXX();
                sc1608.setAddr(writeEntity.getAddress());
                sc1608.setLe(writeEntity.getWriteLen());
                sc1608.setZone(writeEntity.getZone());
                sc1608.setType(2);
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(sc1608, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case SLE4442:
                StrSle4442 strSle4442 = new StrSle4442();
                strSle4442.setAddr(writeEntity.getAddress());
                strSle4442.setLe(writeEntity.getWriteLen());
                strSle4442.setArea(writeEntity.getZone());
                // No area-1 override applies to SLE4442 writes; the caller's address, length and
                // area reach the driver as given.
                result = Ddi.ddi_iccpsam_ioctl_sle4442_write(strSle4442, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
            case SLE4428:
                StrSle4428 strSle4428 = new StrSle4428();
                strSle4428.setAddr(writeEntity.getAddress());
                strSle4428.setLe(writeEntity.getWriteLen());
                strSle4428.setProtect(writeEntity.getZone());
                result = Ddi.ddi_iccpsam_ioctl_sle4428_write(strSle4428, writeEntity.getWriteData(), writeEntity.getWriteLen());
                break;
        }
        // There is no default branch, so a card type with no case leaves result at -1 and returns
        // -1 without any driver call, not the -2 other methods use.
        return result == 0 ? 0 : -1;
    }

    /**
     * Erases a range on the three cards that use the StrIs23sc1604 struct, passing address,
     * length, zone and type code. No data buffer is involved, and the outcome is 0 on success or
     * -1 on driver failure.
     */
    @Override
    public int earse(EraseEntity eraseEntity) {
        int result = -1;
        switch (eraseEntity.getCardType()) {
            case AT88SC102:
                StrIs23sc1604 sc102 = new StrIs23sc1604();
                sc102.setAddr(eraseEntity.getAddress());
                sc102.setLe(eraseEntity.getEraseLen());
                sc102.setZoneId(eraseEntity.getZone());
                sc102.setType(1);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(sc102);
                break;
            case AT88SC101:
                StrIs23sc1604 sc101 = new StrIs23sc1604();
                sc101.setAddr(eraseEntity.getAddress());
                sc101.setLe(eraseEntity.getEraseLen());
                sc101.setZoneId(eraseEntity.getZone());
                sc101.setType(0);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(sc101);
                break;
            case IS23SC1604:
                StrIs23sc1604 sc1604 = new StrIs23sc1604();
                sc1604.setAddr(eraseEntity.getAddress());
                sc1604.setLe(eraseEntity.getEraseLen());
                sc1604.setZoneId(eraseEntity.getZone());
                sc1604.setType(2);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(sc1604);
                break;
            default:
                // Every other card type, the AT24 and SLE families included, gets -2 at once.
                return -2;
        }
        return result == 0 ? 0 : -1;
    }

    /**
     * Presents the entity's password for the named card and zone. On success it returns the count
     * the driver writes into retries[0]; it returns -1 on driver failure or an unlisted type and
     * -2 for the AT24 family.
     */
    @Override
    public int verify(VerifyEntity verifyEntity) {
        int result = -1;
        // One-element out-parameter filled by the driver and returned only when the status is 0.
        int[] retries = new int[1];
        switch (verifyEntity.getCardType()) {
            case AT24C01:
            case AT24C02:
            case AT24C04:
            case AT24C08:
            case AT24C16:
            case AT24C32:
            case AT24C64:
                return -2;
            case AT88SC101:
                StrIs23sc1604Verify strIs23sc1604Verify101 = new StrIs23sc1604Verify();
                strIs23sc1604Verify101.setKey(verifyEntity.getPwd());
                strIs23sc1604Verify101.setMode(verifyEntity.getMode());
                strIs23sc1604Verify101.setZone(verifyEntity.getZone());
                strIs23sc1604Verify101.setType(0);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify101, retries);
                break;
            case AT88SC102:
                StrIs23sc1604Verify strIs23sc1604Verify102 = new StrIs23sc1604Verify();
                strIs23sc1604Verify102.setKey(verifyEntity.getPwd());
                strIs23sc1604Verify102.setMode(verifyEntity.getMode());
                strIs23sc1604Verify102.setZone(verifyEntity.getZone());
                strIs23sc1604Verify102.setType(1);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify102, retries);
                break;
            case IS23SC1604:
                StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                strIs23sc1604Verify.setKey(verifyEntity.getPwd());
                strIs23sc1604Verify.setMode(verifyEntity.getMode());
                strIs23sc1604Verify.setZone(verifyEntity.getZone());
                strIs23sc1604Verify.setType(2);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify, retries);
                break;
            case AT88SC153:
                StrAT88CXXVerify strAT88CXXVerify153 = new StrAT88CXXVerify();
                strAT88CXXVerify153.setType(1);
                // The zone is narrowed to a byte for the AT88SCXX index, so values outside -128 to
                // 127 wrap. A zone of 300, for example, becomes 44.
                strAT88CXXVerify153.setIndex((byte) verifyEntity.getZone());
                strAT88CXXVerify153.setMode(verifyEntity.getMode());
                strAT88CXXVerify153.setKey(verifyEntity.getPwd());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXVerify153, retries);
                break;
            case AT88SC1608:
                StrAT88CXXVerify strAT88CXXVerify1608 = new StrAT88CXXVerify();
                strAT88CXXVerify1608.setType(2);
                strAT88CXXVerify1608.setIndex((byte) verifyEntity.getZone());
                strAT88CXXVerify1608.setMode(verifyEntity.getMode());
                strAT88CXXVerify1608.setKey(verifyEntity.getPwd());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXVerify1608, retries);
                break;
            case SLE4442:
                // SLE4442 and SLE4428 verify with the password alone; the entity's zone and mode
                // are not passed on.
                result = Ddi.ddi_iccpsam_ioctl_sle4442_verify(verifyEntity.getPwd(), retries);
                break;
            case SLE4428:
                result = Ddi.ddi_iccpsam_ioctl_sle4428_verify(verifyEntity.getPwd(), retries);
                break;
        }
        // A successful verify can return 0 when the driver reports a count of 0, so a 0 result is
        // not the same as a failed call, which gives -1.
        return result == 0 ? retries[0] : -1;
    }

    /**
     * Reads the driver's counter for the named card without presenting a key, using the same
     * struct families and type codes as verify. It returns retries[0] on success, -1 on failure or
     * an unlisted type and -2 for the AT24 family.
     */
    @Override
    public int readEC(ReadECEntity readECEntity) {
        int result = -1;
        int[] retries = new int[1];
        switch (readECEntity.getCardType()) {
            case AT24C02:
            case AT24C04:
            case AT24C08:
            case AT24C16:
            case AT24C32:
            case AT24C64:
            case AT24C01:
                return -2;
            case AT88SC102:
                StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                strIs23sc1604ReadRc.setType(1);
                strIs23sc1604ReadRc.setMode(readECEntity.getMode());
                strIs23sc1604ReadRc.setZone(readECEntity.getZone());
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, retries);
                break;
            case AT88SC101:
                StrIs23sc1604ReadRc strIs23sc1604ReadRc101 = new StrIs23sc1604ReadRc();
                strIs23sc1604ReadRc101.setType(0);
                strIs23sc1604ReadRc101.setMode(readECEntity.getMode());
                strIs23sc1604ReadRc101.setZone(readECEntity.getZone());
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc101, retries);
                break;
            case IS23SC1604:
                StrIs23sc1604ReadRc strIs23sc1604ReadRc1604 = new StrIs23sc1604ReadRc();
                strIs23sc1604ReadRc1604.setType(2);
                strIs23sc1604ReadRc1604.setMode(readECEntity.getMode());
                strIs23sc1604ReadRc1604.setZone(readECEntity.getZone());
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc1604, retries);
                break;
            case AT88SC153:
                StrAT88CXXReadEc strAT88CXXReadEc153 = new StrAT88CXXReadEc();
                strAT88CXXReadEc153.setType(1);
                // The same byte narrowing as in verify applies to the zone passed as the AT88SCXX
                // index.
                strAT88CXXReadEc153.setIndex((byte) readECEntity.getZone());
                strAT88CXXReadEc153.setMode(readECEntity.getMode());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEc153, retries);
                break;
            case AT88SC1608:
                StrAT88CXXReadEc strAT88CXXReadEc1608 = new StrAT88CXXReadEc();
                strAT88CXXReadEc1608.setType(2);
                strAT88CXXReadEc1608.setIndex((byte) readECEntity.getZone());
                strAT88CXXReadEc1608.setMode(readECEntity.getMode());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEc1608, retries);
                break;
            case SLE4442:
                // The SLE cards take only the out-parameter, so the entity's zone and mode play no
                // part for them.
                result = Ddi.ddi_iccpsam_ioctl_sle4442_readec(retries);
                break;
            case SLE4428:
                result = Ddi.ddi_iccpsam_ioctl_sle4428_readec(retries);
                break;
        }
        // The counter reaches the caller only when the driver status is 0; otherwise the value
        // left in retries is discarded.
        return result == 0 ? retries[0] : -1;
    }

    /**
     * Updates the key on the card by passing the entity's password, mode and zone to the driver's
     * update call. It returns 0 on success, -1 on failure or an unlisted type and -2 for the AT24
     * family.
     */
    @Override
    public int updateEC(UpdateECEntity updateECEntity) {
        int result = -1;
        switch (updateECEntity.getCardType()) {
            case AT24C01:
            case AT24C02:
            case AT24C04:
            case AT24C08:
            case AT24C16:
            case AT24C32:
            case AT24C64:
                return -2;
            case AT88SC101:
                // The update reuses the verify structs and fills them the same way as verify, but
                // the driver call takes no retries array, so no counter comes back.
                StrIs23sc1604Verify strIs23sc1604Verify101 = new StrIs23sc1604Verify();
                strIs23sc1604Verify101.setKey(updateECEntity.getPwd());
                strIs23sc1604Verify101.setMode(updateECEntity.getMode());
                strIs23sc1604Verify101.setZone(updateECEntity.getZone());
                strIs23sc1604Verify101.setType(0);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify101);
                break;
            case AT88SC102:
                StrIs23sc1604Verify strIs23sc1604Verify102 = new StrIs23sc1604Verify();
                strIs23sc1604Verify102.setKey(updateECEntity.getPwd());
                strIs23sc1604Verify102.setMode(updateECEntity.getMode());
                strIs23sc1604Verify102.setZone(updateECEntity.getZone());
                strIs23sc1604Verify102.setType(1);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify102);
                break;
            case IS23SC1604:
                StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                strIs23sc1604Verify.setKey(updateECEntity.getPwd());
                strIs23sc1604Verify.setMode(updateECEntity.getMode());
                strIs23sc1604Verify.setZone(updateECEntity.getZone());
                strIs23sc1604Verify.setType(2);
                result = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify);
                break;
            case AT88SC153:
                StrAT88CXXVerify strAT88CXXVerify153 = new StrAT88CXXVerify();
                strAT88CXXVerify153.setType(1);
                // The zone is narrowed to a byte here too, so out-of-range zones wrap exactly as
                // in verify.
                strAT88CXXVerify153.setIndex((byte) updateECEntity.getZone());
                strAT88CXXVerify153.setMode(updateECEntity.getMode());
                strAT88CXXVerify153.setKey(updateECEntity.getPwd());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXVerify153);
                break;
            case AT88SC1608:
                StrAT88CXXVerify strAT88CXXVerify1608 = new StrAT88CXXVerify();
                strAT88CXXVerify1608.setType(2);
                strAT88CXXVerify1608.setIndex((byte) updateECEntity.getZone());
                strAT88CXXVerify1608.setMode(updateECEntity.getMode());
                strAT88CXXVerify1608.setKey(updateECEntity.getPwd());
                result = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXVerify1608);
                break;
            case SLE4442:
                // For SLE cards only the password is passed to the update call; zone and mode from
                // the entity are ignored.
                result = Ddi.ddi_iccpsam_ioctl_sle4442_updatesc(updateECEntity.getPwd());
                break;
            case SLE4428:
                result = Ddi.ddi_iccpsam_ioctl_sle4428_updatesc(updateECEntity.getPwd());
                break;
        }
        // As in write, a card type with no case returns -1 without a driver call.
        return result == 0 ? 0 : -1;
    }
}
