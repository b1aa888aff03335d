/*
 * Connects a memory-card API to the static native calls in Ddi for AT24Cxx, AT88SC1xx, IS23SC1604,
 * SLE4442 and SLE4428 cards. Each operation takes an entity (or, for reset, a card type) and
 * switches on the card type. It fills a struct for that card family from the entity's address,
 * length, zone, mode or password, adds a type code for the model, and makes one native call.
 * Native results become 0 on success and -1 on failure. The code -2 marks a null argument or a
 * card family the operation refuses. verify and readEC instead return a value written by the
 * native layer. Every struct, buffer and out parameter is built new inside the method that uses
 * it.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotUtils;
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
 * Package-private, so only code in com.dorvovan.oaf.apiv3.card.memory can construct it. Callers
 * reach the card through the MemoryCardHandler methods implemented below.
 */
class MemoryCardHandlerImpl implements MemoryCardHandler {

    /**
     * Android context passed in at construction and held for the handler's lifetime.
     */
    private Context context;

    /**
     * Slot index computed once from the slot type when the handler is built.
     */
    private int slotCode;


    /**
     * Stores the context and turns the slot type into an index through CardSlotUtils.getSlotIndex.
     * The mapping from enum to number lives in that class, not here.
     */
    MemoryCardHandlerImpl(Context context, CardSlotTypeEnum slotType) {
        this.context = context;
        this.slotCode = CardSlotUtils.getSlotIndex(slotType);
    }

    /**
     * Resets the card with the reset call of its family. Returns 0 on success and -1 on native
     * failure or an unmatched type. Returns -2 for a null type or for any AT24Cxx card, which this
     * method refuses without touching the hardware.
     */
    @Override
    public int reset(CardTypeEnum memoryCardType) {
        // The catch below also traps NoSuchMethodError and UnsatisfiedLinkError. A missing native
        // library or symbol therefore becomes a -1 result instead of an error thrown to the
        // caller. Every method here except powerOff uses the same guard.
        try {
            // Checked here because switching on a null enum throws NullPointerException. The catch
            // would trap that too, but the result would then be -1 rather than -2.
            if (memoryCardType == null) {
                return -2;
            }
            // Starts at -1 so that a card type matched by no case falls to the default and is
            // reported as failure.
            int ret = -1;
            switch (memoryCardType) {
                // All seven AT24Cxx sizes return -2 before any native call.
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;

                // AT88SC101, AT88SC102 and IS23SC1604 share one parameterless IS23SC1604 reset, so
                // the model is not passed on. In the other operations a type code of 0, 1 or 2
                // picks the model.
                case AT88SC101:
                case AT88SC102:
                case IS23SC1604:
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;

                // The AT88SCXX reset takes a byte selector: 0 for AT88SC153 and 1 for AT88SC1608.
                // read, write, verify, readEC and updateEC use 1 and 2 for the same two cards, so
                // these codes must not be copied between methods.
                case AT88SC153:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 0);
                    break;
                case AT88SC1608:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 1);
                    break;
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_reset();
                    break;
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_reset();
                    break;
                default:
                    break;
            }
            // Any non-zero native code becomes -1 and the exact code is dropped, so callers cannot
            // tell native errors apart.
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Calls the memory power-off, which takes no card type or entity. There is no try/catch here,
     * so a missing native method or library throws straight to the caller instead of becoming a
     * return code.
     */
    @Override
    public void powerOff() {
        Ddi.ddi_iccpsam_ioctl_memory_poweroff();
    }

    /**
     * Reads bytes from the card and returns exactly as many as the native layer reports. Returns
     * null when the entity is null, the type is unmatched, the native call fails or anything
     * throws.
     */
    @Override
    public byte[] read(ReadEntity entity) {
        try {
            // A null card type inside a non-null entity is not checked here. The switch throws
            // NullPointerException, and the catch turns it into null.
            if (entity == null) {
                return null;
            }
            int ret = -1;
            byte[] read = null;
            // One-element array used as an out parameter. The native read writes the number of
            // bytes it produced into outLen[0], and that count later trims the result.
            int[] outLen = new int[1];
            switch (entity.getCardType()) {
                // Each AT24Cxx size gets its own type code in declaration order, from 0 for
                // AT24C01 to 6 for AT24C64. The buffer is sized to the requested length; a
                // negative length throws NegativeArraySizeException, which the catch turns into
                // null.
                case AT24C01:
                    read = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24C01 = new StrAT24CXX();
                    strAT24C01.setAddr(entity.getAddress());
                    strAT24C01.setType(0);
                    strAT24C01.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24C01, read, outLen);
                    break;
                case AT24C02:
                    read = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24C02 = new StrAT24CXX();
                    strAT24C02.setAddr(entity.getAddress());
                    strAT24C02.setType(1);
                    strAT24C02.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24C02, read, outLen);
                    break;
                case AT24C04:
                    read = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24C04 = new StrAT24CXX();
                    strAT24C04.setAddr(entity.getAddress());
                    strAT24C04.setType(2);
                    strAT24C04.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24C04, read, outLen);
                    break;
                case AT24C08:
                    read = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24C08 = new StrAT24CXX();
                    strAT24C08.setAddr(entity.getAddress());
                    strAT24C08.setType(3);
                    strAT24C08.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24C08, read, outLen);
                    break;
                case AT24C16:
                    read = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24C16 = new StrAT24CXX();
                    strAT24C16.setAddr(entity.getAddress());
                    strAT24C16.setType(4);
                    strAT24C16.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24C16, read, outLen);
                    break;
                case AT24C32:
                    read = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24C32 = new StrAT24CXX();
                    strAT24C32.setAddr(entity.getAddress());
                    strAT24C32.setType(5);
                    strAT24C32.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24C32, read, outLen);
                    break;
                case AT24C64:
                    read = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24C64 = new StrAT24CXX();
                    strAT24C64.setAddr(entity.getAddress());
                    strAT24C64.setType(6);
                    strAT24C64.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24C64, read, outLen);
                    break;

                // AT88SC101, AT88SC102 and IS23SC1604 all go through the IS23SC1604 read with type
                // 0, 1 and 2. The entity's zone is passed as the zone id.
                case AT88SC101:
                    read = new byte[entity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604AT88SC101 = new StrIs23sc1604();
                    strIs23sc1604AT88SC101.setAddr(entity.getAddress());
                    strIs23sc1604AT88SC101.setLe(entity.getReadLen());
                    strIs23sc1604AT88SC101.setZoneId(entity.getZone());
                    strIs23sc1604AT88SC101.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604AT88SC101, read, outLen);
                    break;
                case AT88SC102:
                    read = new byte[entity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604AT88SC102 = new StrIs23sc1604();
                    strIs23sc1604AT88SC102.setAddr(entity.getAddress());
                    strIs23sc1604AT88SC102.setLe(entity.getReadLen());
                    strIs23sc1604AT88SC102.setZoneId(entity.getZone());
                    strIs23sc1604AT88SC102.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604AT88SC102, read, outLen);
                    break;
                case IS23SC1604:
                    read = new byte[entity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(entity.getAddress());
                    strIs23sc1604.setLe(entity.getReadLen());
                    strIs23sc1604.setZoneId(entity.getZone());
                    strIs23sc1604.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604, read, outLen);
                    break;

                // AT88SC153 and AT88SC1608 use the AT88SCXX read with type 1 and 2, and the zone
                // is copied across unchanged.
                case AT88SC153:
                    read = new byte[entity.getReadLen()];
                    StrAT88CXX strAT88SC153 = new StrAT88CXX();
                    strAT88SC153.setAddr(entity.getAddress());
                    strAT88SC153.setLe(entity.getReadLen());
                    strAT88SC153.setType(1);
                    strAT88SC153.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88SC153, read, outLen);
                    break;
                case AT88SC1608:
                    read = new byte[entity.getReadLen()];
                    StrAT88CXX strAT88SC1608 = new StrAT88CXX();
                    strAT88SC1608.setAddr(entity.getAddress());
                    strAT88SC1608.setLe(entity.getReadLen());
                    strAT88SC1608.setType(2);
                    strAT88SC1608.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88SC1608, read, outLen);
                    break;
                // For SLE4442 the entity's zone becomes the area selector of the struct.
                case SLE4442:
                    read = new byte[entity.getReadLen()];
                    StrSle4442 strSle4442 = new StrSle4442();
                    strSle4442.setAddr(entity.getAddress());
                    strSle4442.setLe(entity.getReadLen());
                    strSle4442.setArea(entity.getZone());
                    // Area 1 overrides the caller's request: the buffer, address and length are
                    // replaced with an 8-byte read from address 0. For example, a request for 32
                    // bytes at address 16 in area 1 reads into an 8-byte buffer from address 0,
                    // and the requested address and length are discarded.
                    if (strSle4442.getArea() == 1) {
                        read = new byte[8];
                        strSle4442.setAddr(0);
                        strSle4442.setLe(8);
                    }
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_read(strSle4442, read, outLen);
                    break;
                // For SLE4428 the zone value is passed as the protect flag instead of an area.
                case SLE4428:
                    read = new byte[entity.getReadLen()];
                    StrSle4428 strSle4428 = new StrSle4428();
                    strSle4428.setAddr(entity.getAddress());
                    strSle4428.setLe(entity.getReadLen());
                    strSle4428.setProtect(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_read(strSle4428, read, outLen);
                    break;
                default:
                    return null;
            }
            // Logs the raw native code before it is reduced to a result.
            LogUtils.debug("read{}", new Object[]{ret});
            // On success the copy keeps the first outLen[0] bytes, so a 16-byte buffer with
            // outLen[0] = 10 yields ten bytes. If outLen[0] exceeds the buffer, copyOfRange pads
            // the tail with zeros. If it is negative, copyOfRange throws IllegalArgumentException
            // and the catch returns null.
            return ret == 0 ? Arrays.copyOfRange(read, 0, outLen[0]) : null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the entity's data to the card. Returns 0 on success and -1 on native failure, an
     * unmatched type or an exception. Returns -2 only for a null entity; AT24Cxx cards are
     * accepted here, unlike in reset.
     */
    @Override
    public int write(WriteEntity entity) {
        try {
            if (entity == null) {
                return -2;
            }
            int ret = -1;
            switch (entity.getCardType()) {
                // The write length goes both into the struct's Le field and as a separate
                // argument, and the data array is passed as is. The caller must keep
                // getWriteData() and getWriteLen() consistent. The AT24Cxx type codes 0 to 6 match
                // those in read.
                case AT24C01:
                    StrAT24CXX strAT24C01 = new StrAT24CXX();
                    strAT24C01.setAddr(entity.getAddress());
                    strAT24C01.setType(0);
                    strAT24C01.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24C01, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C02:
                    StrAT24CXX strAT24C02 = new StrAT24CXX();
                    strAT24C02.setAddr(entity.getAddress());
                    strAT24C02.setType(1);
                    strAT24C02.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24C02, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C04:
                    StrAT24CXX strAT24C04 = new StrAT24CXX();
                    strAT24C04.setAddr(entity.getAddress());
                    strAT24C04.setType(2);
                    strAT24C04.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24C04, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C08:
                    StrAT24CXX strAT24C08 = new StrAT24CXX();
                    strAT24C08.setAddr(entity.getAddress());
                    strAT24C08.setType(3);
                    strAT24C08.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24C08, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C16:
                    StrAT24CXX strAT24C16 = new StrAT24CXX();
                    strAT24C16.setAddr(entity.getAddress());
                    strAT24C16.setType(4);
                    strAT24C16.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24C16, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C32:
                    StrAT24CXX strAT24C32 = new StrAT24CXX();
                    strAT24C32.setAddr(entity.getAddress());
                    strAT24C32.setType(5);
                    strAT24C32.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24C32, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C64:
                    StrAT24CXX strAT24C64 = new StrAT24CXX();
                    strAT24C64.setAddr(entity.getAddress());
                    strAT24C64.setType(6);
                    strAT24C64.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24C64, entity.getWriteData(), entity.getWriteLen());
                    break;

                // Same mapping as read: type 0, 1 and 2 for AT88SC101, AT88SC102 and IS23SC1604,
                // all through the IS23SC1604 write.
                case AT88SC101:
                    StrIs23sc1604 strIs23sc1604AT88SC101 = new StrIs23sc1604();
                    strIs23sc1604AT88SC101.setAddr(entity.getAddress());
                    strIs23sc1604AT88SC101.setLe(entity.getWriteLen());
                    strIs23sc1604AT88SC101.setZoneId(entity.getZone());
                    strIs23sc1604AT88SC101.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604AT88SC101, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT88SC102:
                    StrIs23sc1604 strIs23sc1604AT88SC102 = new StrIs23sc1604();
                    strIs23sc1604AT88SC102.setAddr(entity.getAddress());
                    strIs23sc1604AT88SC102.setLe(entity.getWriteLen());
                    strIs23sc1604AT88SC102.setZoneId(entity.getZone());
                    strIs23sc1604AT88SC102.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604AT88SC102, entity.getWriteData(), entity.getWriteLen());
                    break;
                case IS23SC1604:
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(entity.getAddress());
                    strIs23sc1604.setLe(entity.getWriteLen());
                    strIs23sc1604.setZoneId(entity.getZone());
                    strIs23sc1604.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604, entity.getWriteData(), entity.getWriteLen());
                    break;

                // AT88SC153 and AT88SC1608 keep type 1 and 2 as in read.
                case AT88SC153:
                    StrAT88CXX strAT88SC153 = new StrAT88CXX();
                    strAT88SC153.setAddr(entity.getAddress());
                    strAT88SC153.setLe(entity.getWriteLen());
                    strAT88SC153.setZone(entity.getZone());
                    strAT88SC153.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88SC153, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT88SC1608:
                    StrAT88CXX strAT88SC1608 = new StrAT88CXX();
                    strAT88SC1608.setAddr(entity.getAddress());
                    strAT88SC1608.setLe(entity.getWriteLen());
                    strAT88SC1608.setZone(entity.getZone());
                    strAT88SC1608.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88SC1608, entity.getWriteData(), entity.getWriteLen());
                    break;
                // SLE4442 writes carry the zone as area, but area 1 gets none of the 8-byte
                // override that read applies. SLE4428 maps the zone to the protect flag.
                case SLE4442:
                    StrSle4442 strSle4442 = new StrSle4442();
                    strSle4442.setAddr(entity.getAddress());
                    strSle4442.setLe(entity.getWriteLen());
                    strSle4442.setArea(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_write(strSle4442, entity.getWriteData(), entity.getWriteLen());
                    break;
                case SLE4428:
                    StrSle4428 strSle4428 = new StrSle4428();
                    strSle4428.setAddr(entity.getAddress());
                    strSle4428.setLe(entity.getWriteLen());
                    strSle4428.setProtect(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_write(strSle4428, entity.getWriteData(), entity.getWriteLen());
                    break;
                // Unmatched types return -1 here, whereas erase returns -2 in the same case.
                default:
                    return -1;
            }
            // Logs the raw native code, as read does.
            LogUtils.debug("write{}", new Object[]{ret});
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Erases a range on AT88SC101, AT88SC102 or IS23SC1604 cards only. The range is given by
     * address, erase length and zone, and no data buffer is passed.
     */
    @Override
    public int earse(EraseEntity entity) {
        try {
            if (entity == null) {
                return -2;
            }
            int ret = -1;
            // A null card type throws NullPointerException in this switch and ends as -1 through
            // the catch, not -2.
            switch (entity.getCardType()) {
                // Uses the same IS23SC1604 struct and type codes 0, 1 and 2 as read and write,
                // with the erase length in the Le field.
                case AT88SC101:
                    StrIs23sc1604 strIs23sc1604AT88SC101 = new StrIs23sc1604();
                    strIs23sc1604AT88SC101.setAddr(entity.getAddress());
                    strIs23sc1604AT88SC101.setLe(entity.getEraseLen());
                    strIs23sc1604AT88SC101.setZoneId(entity.getZone());
                    strIs23sc1604AT88SC101.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604AT88SC101);
                    break;
                case AT88SC102:
                    StrIs23sc1604 strIs23sc1604AT88SC102 = new StrIs23sc1604();
                    strIs23sc1604AT88SC102.setAddr(entity.getAddress());
                    strIs23sc1604AT88SC102.setLe(entity.getEraseLen());
                    strIs23sc1604AT88SC102.setZoneId(entity.getZone());
                    strIs23sc1604AT88SC102.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604AT88SC102);
                    break;
                case IS23SC1604:
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(entity.getAddress());
                    strIs23sc1604.setLe(entity.getEraseLen());
                    strIs23sc1604.setZoneId(entity.getZone());
                    strIs23sc1604.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604);
                    break;
                // Every other family, including AT24Cxx, AT88SC153, AT88SC1608 and both SLE cards,
                // is refused with -2 before any native call.
                default:
                    return -2;
            }
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Presents a password to the card. On native success it returns whatever the native call wrote
     * into outLen[0], not 0. Otherwise -1 means failure or an unmatched type, and -2 means a null
     * entity or an AT24Cxx card.
     */
    @Override
    public int verify(VerifyEntity entity) {
        try {
            if (entity == null) {
                return -2;
            }
            int ret = -1;
            // Out parameter filled by the native verify; its value becomes the method's result on
            // success.
            int[] outLen = new int[1];
            switch (entity.getCardType()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;

                // For the IS23SC1604 family the password goes in as key together with mode and
                // zone, with type 0, 1 or 2 for the model.
                case AT88SC101:
                    StrIs23sc1604Verify strIs23sc1604verifyAT88SC101 = new StrIs23sc1604Verify();
                    strIs23sc1604verifyAT88SC101.setKey(entity.getPwd());
                    strIs23sc1604verifyAT88SC101.setMode(entity.getMode());
                    strIs23sc1604verifyAT88SC101.setZone(entity.getZone());
                    strIs23sc1604verifyAT88SC101.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604verifyAT88SC101, outLen);
                    break;
                case AT88SC102:
                    StrIs23sc1604Verify strIs23sc1604verifyAT88SC102 = new StrIs23sc1604Verify();
                    strIs23sc1604verifyAT88SC102.setKey(entity.getPwd());
                    strIs23sc1604verifyAT88SC102.setMode(entity.getMode());
                    strIs23sc1604verifyAT88SC102.setZone(entity.getZone());
                    strIs23sc1604verifyAT88SC102.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604verifyAT88SC102, outLen);
                    break;
                case IS23SC1604:
                    StrIs23sc1604Verify strIs23sc1604verify = new StrIs23sc1604Verify();
                    strIs23sc1604verify.setKey(entity.getPwd());
                    strIs23sc1604verify.setMode(entity.getMode());
                    strIs23sc1604verify.setZone(entity.getZone());
                    strIs23sc1604verify.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604verify, outLen);
                    break;

                // For AT88SC153 and AT88SC1608 the zone is cast to a byte index, so values above
                // 127 wrap. A zone of 200 reaches the native layer as -56.
                case AT88SC153:
                    StrAT88CXXVerify strAT88CXXverifyAT88SC153 = new StrAT88CXXVerify();
                    strAT88CXXverifyAT88SC153.setType(1);
                    strAT88CXXverifyAT88SC153.setIndex((byte) entity.getZone());
                    strAT88CXXverifyAT88SC153.setMode(entity.getMode());
                    strAT88CXXverifyAT88SC153.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXverifyAT88SC153, outLen);
                    break;
                case AT88SC1608:
                    StrAT88CXXVerify strAT88CXXverifyAT88SC1608 = new StrAT88CXXVerify();
                    strAT88CXXverifyAT88SC1608.setType(2);
                    strAT88CXXverifyAT88SC1608.setIndex((byte) entity.getZone());
                    strAT88CXXverifyAT88SC1608.setMode(entity.getMode());
                    strAT88CXXverifyAT88SC1608.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXverifyAT88SC1608, outLen);
                    break;
                // SLE cards take only the password; the entity's mode and zone are not used for
                // them.
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_verify(entity.getPwd(), outLen);
                    break;
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_verify(entity.getPwd(), outLen);
                    break;
                // Unmatched types leave ret at -1 and so return -1.
                default:
                    break;
            }
            // The success value comes from the native layer, so a caller can tell it apart from
            // the failure codes only if that value is never -1 or -2.
            return ret == 0 ? outLen[0] : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads a value for the given zone and mode and returns it from outLen[0] on success. Failure,
     * an unmatched type or an exception gives -1. A null entity or an AT24Cxx card gives -2.
     */
    @Override
    public int readEC(ReadECEntity entity) {
        try {
            if (entity == null) {
                return -2;
            }
            int ret = -1;
            int[] outLen = new int[1];
            switch (entity.getCardType()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;

                // Uses the same type codes 0, 1 and 2 as the other IS23SC1604-family calls. Only
                // mode and zone are sent, with no password.
                case AT88SC101:
                    StrIs23sc1604ReadRc strIs23sc1604ReadRcAT88SC101 = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRcAT88SC101.setType(0);
                    strIs23sc1604ReadRcAT88SC101.setMode(entity.getMode());
                    strIs23sc1604ReadRcAT88SC101.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRcAT88SC101, outLen);
                    break;
                case AT88SC102:
                    StrIs23sc1604ReadRc strIs23sc1604ReadRcAT88SC102 = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRcAT88SC102.setType(1);
                    strIs23sc1604ReadRcAT88SC102.setMode(entity.getMode());
                    strIs23sc1604ReadRcAT88SC102.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRcAT88SC102, outLen);
                    break;
                case IS23SC1604:
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc.setType(2);
                    strIs23sc1604ReadRc.setMode(entity.getMode());
                    strIs23sc1604ReadRc.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, outLen);
                    break;

                // The zone is cast to a byte index here too, with the same wrap above 127 as in
                // verify.
                case AT88SC153:
                    StrAT88CXXReadEc strAT88CXXReadEcAT88SC153 = new StrAT88CXXReadEc();
                    strAT88CXXReadEcAT88SC153.setType(1);
                    strAT88CXXReadEcAT88SC153.setIndex((byte) entity.getZone());
                    strAT88CXXReadEcAT88SC153.setMode(entity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEcAT88SC153, outLen);
                    break;
                case AT88SC1608:
                    StrAT88CXXReadEc strAT88CXXReadEcAT88SC1608 = new StrAT88CXXReadEc();
                    strAT88CXXReadEcAT88SC1608.setType(2);
                    strAT88CXXReadEcAT88SC1608.setIndex((byte) entity.getZone());
                    strAT88CXXReadEcAT88SC1608.setMode(entity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEcAT88SC1608, outLen);
                    break;
                // SLE cards take only the out parameter; every entity field except the card type
                // is ignored.
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_readec(outLen);
                    break;
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_readec(outLen);
                    break;
                default:
                    break;
            }
            // Same result rule as verify: the native value in outLen[0] on success, otherwise -1.
            return ret == 0 ? outLen[0] : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends a password with mode and zone to the update call of the card's family. Returns 0 on
     * success and -1 on failure, an unmatched type or an exception. Returns -2 for a null entity
     * or an AT24Cxx card.
     */
    @Override
    public int updateEC(UpdateECEntity entity) {
        try {
            if (entity == null) {
                return -2;
            }
            int ret = -1;
            switch (entity.getCardType()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                // The verify structs also serve as the argument type of the update calls. They are
                // filled as in verify, with the entity's password as key and the same type codes
                // 0, 1 and 2.
                case AT88SC101:
                    StrIs23sc1604Verify strIs23sc1604verifyAT88SC101 = new StrIs23sc1604Verify();
                    strIs23sc1604verifyAT88SC101.setKey(entity.getPwd());
                    strIs23sc1604verifyAT88SC101.setMode(entity.getMode());
                    strIs23sc1604verifyAT88SC101.setZone(entity.getZone());
                    strIs23sc1604verifyAT88SC101.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604verifyAT88SC101);
                    break;
                case AT88SC102:
                    StrIs23sc1604Verify strIs23sc1604verifyAT88SC102 = new StrIs23sc1604Verify();
                    strIs23sc1604verifyAT88SC102.setKey(entity.getPwd());
                    strIs23sc1604verifyAT88SC102.setMode(entity.getMode());
                    strIs23sc1604verifyAT88SC102.setZone(entity.getZone());
                    strIs23sc1604verifyAT88SC102.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604verifyAT88SC102);
                    break;
                case IS23SC1604:
                    StrIs23sc1604Verify strIs23sc1604verify = new StrIs23sc1604Verify();
                    strIs23sc1604verify.setKey(entity.getPwd());
                    strIs23sc1604verify.setMode(entity.getMode());
                    strIs23sc1604verify.setZone(entity.getZone());
                    strIs23sc1604verify.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604verify);
                    break;
                // The zone is cast to a byte index, so the same wrap at 128 applies as in verify
                // and readEC. The type codes stay 1 and 2.
                case AT88SC153:
                    StrAT88CXXVerify strAT88CXXverifyAT88SC153 = new StrAT88CXXVerify();
                    strAT88CXXverifyAT88SC153.setType(1);
                    strAT88CXXverifyAT88SC153.setIndex((byte) entity.getZone());
                    strAT88CXXverifyAT88SC153.setMode(entity.getMode());
                    strAT88CXXverifyAT88SC153.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXverifyAT88SC153);
                    break;
                case AT88SC1608:
                    StrAT88CXXVerify strAT88CXXverifyAT88SC1608 = new StrAT88CXXVerify();
                    strAT88CXXverifyAT88SC1608.setType(2);
                    strAT88CXXverifyAT88SC1608.setIndex((byte) entity.getZone());
                    strAT88CXXverifyAT88SC1608.setMode(entity.getMode());
                    strAT88CXXverifyAT88SC1608.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXverifyAT88SC1608);
                    break;
                // SLE4442 and SLE4428 pass only the password to their update calls.
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_updatesc(entity.getPwd());
                    break;
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_updatesc(entity.getPwd());
                    break;
                default:
                    break;
            }
            // As in reset and write, the native code becomes 0 or -1, and unmatched types keep the
            // initial -1.
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
