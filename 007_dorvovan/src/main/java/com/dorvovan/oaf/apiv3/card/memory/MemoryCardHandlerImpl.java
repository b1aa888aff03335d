/*
 * Translates memory-card requests (reset, read, write, erase, PIN verify, error-counter read and
 * update) into calls on the native Ddi ioctl functions, choosing a function family and a numeric
 * type code from the request's card type. Each request entity is copied into a per-family struct,
 * the native call runs, and its status is collapsed: native 0 becomes success, and any other
 * status, an unsupported path or a thrown exception or linkage error becomes -1 or -2 (null for
 * read). Read, verify and readEC also return a value the native call writes into a one-element int
 * array used as an out parameter. The handler keeps only the context and slot fixed at
 * construction, so calls share no other state.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotMapper;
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

class MemoryCardHandlerImpl implements MemoryCardHandler {
    private Context context;
    /**
     * Fixed for the life of the handler; computed once in the constructor from the slot type and
     * never reassigned here.
     */
    private int slot;

    /**
     * Maps the slot enum to its int slot through CardSlotMapper before any operation can run, so a
     * mapping failure surfaces at construction rather than inside a card call.
     */
    MemoryCardHandlerImpl(Context context, CardSlotTypeEnum cste) {
        this.context = context;
        this.slot = CardSlotMapper.toSlot(cste);
    }

    /**
     * Returns 0 when the native reset reports 0, -2 for a null type or an AT24 type (these have no
     * reset call here), and -1 for every other outcome, including types that fall to the default
     * branch.
     */
    @Override
    public int reset(CardTypeEnum cte) {
        try {
            // Starting at -1 makes the default branch, which calls nothing, end as a failure at
            // the status check below.
            int resetResult = -1;
            // Checked before the switch because switching on a null enum throws a
            // NullPointerException; that exception would be caught and turned into -1 instead of
            // the intended -2.
            if (cte == null) {
                return -2;
            }
            switch (cte) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                // AT88SC101, AT88SC102 and IS23SC1604 all share the one IS23SC1604 reset, which
                // takes no type argument, so the three are reset the same way.
                case AT88SC101:
                case AT88SC102:
                case IS23SC1604:
                    resetResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                case AT88SC153:
                    // The AT88SCXX reset takes a byte selector: AT88SC153 passes 0 here and
                    // AT88SC1608 passes 1 on the next branch.
                    resetResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 0);
                    break;
                case AT88SC1608:
                    resetResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 1);
                    break;
                case SLE4442:
                    resetResult = Ddi.ddi_iccpsam_ioctl_sle4442_reset();
                    break;
                case SLE4428:
                    resetResult = Ddi.ddi_iccpsam_ioctl_sle4428_reset();
                    break;
                default:
                    break;
            }
            // Any nonzero native status is reported as -1, so the caller loses the specific native
            // code; only the -2 cases above stay distinguishable.
            if (resetResult == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Unlike the other operations this has no try/catch and returns nothing, so a native linkage
     * error propagates to the caller and the caller cannot learn whether power-off succeeded.
     */
    @Override
    public void powerOff() {
        Ddi.ddi_iccpsam_ioctl_memory_poweroff();
    }

    /**
     * Returns the bytes the native read actually delivered, trimmed to the reported count, or null
     * for a null request, an unsupported or null card type, a nonzero native status or any caught
     * exception.
     */
    @Override
    public byte[] read(ReadEntity re) {
        try {
            byte[] readData;
            if (re == null) {
                return null;
            }
            int readResult = -1;
            // One-element out parameter; every native read writes the number of bytes received
            // into index 0, and the final copy uses it as the result length.
            int[] recvLenAry = new int[1];
            // A null card type throws NullPointerException here; the catch below turns that into a
            // null return.
            switch (re.getCardType()) {
                case AT24C01:
                    // The buffer length is the requested read length; a negative length throws
                    // NegativeArraySizeException (caught, giving null) and zero gives an empty
                    // buffer.
                    readData = new byte[re.getReadLen()];

                    StrAT24CXX strReadAT24Cxx = new StrAT24CXX();
                    strReadAT24Cxx.setAddr(re.getAddress());
                    // The AT24 type code follows the capacity order: AT24C01 is 0, AT24C02 1,
                    // AT24C04 2, AT24C08 3, AT24C16 4, AT24C32 5 and AT24C64 6; write uses the
                    // same codes. AT24 reads carry no zone.
                    strReadAT24Cxx.setType(0);
                    strReadAT24Cxx.setLe(re.getReadLen());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strReadAT24Cxx, readData, recvLenAry);
                    break;
                case AT24C02:
                    readData = new byte[re.getReadLen()];

                    StrAT24CXX strReadAT24Cxx02 = new StrAT24CXX();
                    strReadAT24Cxx02.setAddr(re.getAddress());
                    strReadAT24Cxx02.setType(1);
                    strReadAT24Cxx02.setLe(re.getReadLen());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strReadAT24Cxx02, readData, recvLenAry);
                    break;
                case AT24C04:
                    readData = new byte[re.getReadLen()];

                    StrAT24CXX strReadAT24Cxx04 = new StrAT24CXX();
                    strReadAT24Cxx04.setAddr(re.getAddress());
                    strReadAT24Cxx04.setType(2);
                    strReadAT24Cxx04.setLe(re.getReadLen());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strReadAT24Cxx04, readData, recvLenAry);
                    break;
                case AT24C08:
                    readData = new byte[re.getReadLen()];

                    StrAT24CXX strReadAT24Cxx08 = new StrAT24CXX();
                    strReadAT24Cxx08.setAddr(re.getAddress());
                    strReadAT24Cxx08.setType(3);
                    strReadAT24Cxx08.setLe(re.getReadLen());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strReadAT24Cxx08, readData, recvLenAry);
                    break;
                case AT24C16:
                    readData = new byte[re.getReadLen()];

                    StrAT24CXX strReadAT24Cxx16 = new StrAT24CXX();
                    strReadAT24Cxx16.setAddr(re.getAddress());
                    strReadAT24Cxx16.setType(4);
                    strReadAT24Cxx16.setLe(re.getReadLen());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strReadAT24Cxx16, readData, recvLenAry);
                    break;
                case AT24C32:
                    readData = new byte[re.getReadLen()];

                    StrAT24CXX strReadAT24Cxx32 = new StrAT24CXX();
                    strReadAT24Cxx32.setAddr(re.getAddress());
                    strReadAT24Cxx32.setType(5);
                    strReadAT24Cxx32.setLe(re.getReadLen());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strReadAT24Cxx32, readData, recvLenAry);
                    break;
                case AT24C64:
                    readData = new byte[re.getReadLen()];

                    StrAT24CXX strReadAT24Cxx64 = new StrAT24CXX();
                    strReadAT24Cxx64.setAddr(re.getAddress());
                    strReadAT24Cxx64.setType(6);
                    strReadAT24Cxx64.setLe(re.getReadLen());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strReadAT24Cxx64, readData, recvLenAry);
                    break;

                // AT88SC101, AT88SC102 and IS23SC1604 all go through the IS23SC1604 read, told
                // apart only by type 0, 1 and 2, with the entity's zone passed as the zone id;
                // write, erase, verify, readEC and updateEC use the same three codes.
                case AT88SC101:
                    readData = new byte[re.getReadLen()];

                    StrIs23sc1604 strReadIS23SC1604 = new StrIs23sc1604();
                    strReadIS23SC1604.setAddr(re.getAddress());
                    strReadIS23SC1604.setLe(re.getReadLen());
                    strReadIS23SC1604.setZoneId(re.getZone());
                    strReadIS23SC1604.setType(0);
                    readResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strReadIS23SC1604, readData, recvLenAry);
                    break;
                case AT88SC102:
                    readData = new byte[re.getReadLen()];

                    StrIs23sc1604 strReadIS23SC1604In1 = new StrIs23sc1604();
                    strReadIS23SC1604In1.setAddr(re.getAddress());
                    strReadIS23SC1604In1.setLe(re.getReadLen());
                    strReadIS23SC1604In1.setZoneId(re.getZone());
                    strReadIS23SC1604In1.setType(1);
                    readResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strReadIS23SC1604In1, readData, recvLenAry);
                    break;
                case IS23SC1604:
                    readData = new byte[re.getReadLen()];

                    StrIs23sc1604 strReadIS23SC1604In2 = new StrIs23sc1604();
                    strReadIS23SC1604In2.setAddr(re.getAddress());
                    strReadIS23SC1604In2.setLe(re.getReadLen());
                    strReadIS23SC1604In2.setZoneId(re.getZone());
                    strReadIS23SC1604In2.setType(2);

                    readResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strReadIS23SC1604In2, readData, recvLenAry);
                    break;
                // The two AT88SCXX cards use type 1 (AT88SC153) and 2 (AT88SC1608) in read, write,
                // verify, readEC and updateEC, while reset passes 0 and 1 for the same cards.
                case AT88SC153:
                    readData = new byte[re.getReadLen()];

                    StrAT88CXX strReadAT88CXX = new StrAT88CXX();
                    strReadAT88CXX.setAddr(re.getAddress());
                    strReadAT88CXX.setLe(re.getReadLen());
                    strReadAT88CXX.setType(1);
                    strReadAT88CXX.setZone(re.getZone());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strReadAT88CXX, readData, recvLenAry);
                    break;
                case AT88SC1608:
                    readData = new byte[re.getReadLen()];

                    StrAT88CXX strReadAT88CXX1608 = new StrAT88CXX();
                    strReadAT88CXX1608.setAddr(re.getAddress());
                    strReadAT88CXX1608.setLe(re.getReadLen());
                    strReadAT88CXX1608.setType(2);
                    strReadAT88CXX1608.setZone(re.getZone());
                    readResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strReadAT88CXX1608, readData, recvLenAry);
                    break;
                case SLE4442:
                    readData = new byte[re.getReadLen()];

                    StrSle4442 strReadSle4442 = new StrSle4442();
                    strReadSle4442.setAddr(re.getAddress());
                    strReadSle4442.setLe(re.getReadLen());
                    // For SLE4442 the entity's zone value selects the area, which decides whether
                    // the override below replaces the caller's address and length.
                    strReadSle4442.setArea(re.getZone());
                    // area 1 is always read from address 0 with a fixed length of 8
                    if (strReadSle4442.getArea() == 1) {
                        strReadSle4442.setAddr(0);
                        strReadSle4442.setLe(8);
                        // The buffer is replaced so its length matches the fixed length of 8;
                        // whatever readLen the caller asked for, an area-1 read returns at most 8
                        // bytes.
                        readData = new byte[8];
                    }
                    readResult = Ddi.ddi_iccpsam_ioctl_sle4442_read(strReadSle4442, readData, recvLenAry);
                    break;
                case SLE4428:
                    readData = new byte[re.getReadLen()];

                    StrSle4428 strReadSle4428 = new StrSle4428();
                    strReadSle4428.setAddr(re.getAddress());
                    strReadSle4428.setLe(re.getReadLen());
                    // For SLE4428 the same zone field is passed as the protect value instead of a
                    // zone, so callers set it with that meaning for this card.
                    strReadSle4428.setProtect(re.getZone());
                    readResult = Ddi.ddi_iccpsam_ioctl_sle4428_read(strReadSle4428, readData, recvLenAry);
                    break;
                // Unlisted card types return null at once, skipping the debug log below.
                default:
                    return null;
            }
            // Logs the raw native status before it is collapsed into data or null.
            LogUtils.debug("read{}", readResult);
            if (readResult == 0) {
                // Trims the buffer to the reported count: with readLen 32 and a reported count of
                // 16, the result has 16 bytes. A reported count of 0 gives an empty array, not
                // null, so an empty result still means the read succeeded.
                return Arrays.copyOfRange(readData, 0, recvLenAry[0]);
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 on native success, -2 for a null request, and -1 for a nonzero native status, an
     * unlisted card type or any caught exception, including a null card type.
     */
    @Override
    public int write(WriteEntity we) {
        try {
            if (we == null) {
                return -2;
            }
            int writeResult = -1;
            switch (we.getCardType()) {
                case AT24C01:
                    StrAT24CXX strWriteAT24Cxx = new StrAT24CXX();
                    strWriteAT24Cxx.setAddr(we.getAddress());
                    strWriteAT24Cxx.setType(0);
                    strWriteAT24Cxx.setLe(we.getWriteLen());
                    // The length passed to the native call comes from getWriteLen, both in the
                    // struct and as a separate argument, not from the data array's length, so the
                    // two must agree.
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strWriteAT24Cxx, we.getWriteData(), we.getWriteLen());
                    break;
                case AT24C02:
                    StrAT24CXX strWriteAT24Cxx02 = new StrAT24CXX();
                    strWriteAT24Cxx02.setAddr(we.getAddress());
                    strWriteAT24Cxx02.setType(1);
                    strWriteAT24Cxx02.setLe(we.getWriteLen());
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strWriteAT24Cxx02, we.getWriteData(), we.getWriteLen());
                    break;
                case AT24C04:
                    StrAT24CXX strWriteAT24Cxx04 = new StrAT24CXX();
                    strWriteAT24Cxx04.setAddr(we.getAddress());
                    strWriteAT24Cxx04.setType(2);
                    strWriteAT24Cxx04.setLe(we.getWriteLen());
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strWriteAT24Cxx04, we.getWriteData(), we.getWriteLen());
                    break;
                case AT24C08:
                    StrAT24CXX strWriteAT24Cxx08 = new StrAT24CXX();
                    strWriteAT24Cxx08.setAddr(we.getAddress());
                    strWriteAT24Cxx08.setType(3);
                    strWriteAT24Cxx08.setLe(we.getWriteLen());
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strWriteAT24Cxx08, we.getWriteData(), we.getWriteLen());
                    break;
                case AT24C16:
                    StrAT24CXX strWriteAT24Cxx16 = new StrAT24CXX();
                    strWriteAT24Cxx16.setAddr(we.getAddress());
                    strWriteAT24Cxx16.setType(4);
                    strWriteAT24Cxx16.setLe(we.getWriteLen());
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strWriteAT24Cxx16, we.getWriteData(), we.getWriteLen());
                    break;
                case AT24C32:
                    StrAT24CXX strWriteAT24Cxx32 = new StrAT24CXX();
                    strWriteAT24Cxx32.setAddr(we.getAddress());
                    strWriteAT24Cxx32.setType(5);
                    strWriteAT24Cxx32.setLe(we.getWriteLen());
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strWriteAT24Cxx32, we.getWriteData(), we.getWriteLen());
                    break;
                case AT24C64:
                    StrAT24CXX strWriteAT24Cxx64 = new StrAT24CXX();
                    strWriteAT24Cxx64.setAddr(we.getAddress());
                    strWriteAT24Cxx64.setType(6);
                    strWriteAT24Cxx64.setLe(we.getWriteLen());
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strWriteAT24Cxx64, we.getWriteData(), we.getWriteLen());
                    break;

                // Routed like read: the three IS23SC1604-family cards share one native write and
                // differ only by type code 0, 1 and 2.
                case AT88SC101:
                    StrIs23sc1604 stWriteIS23SC1604 = new StrIs23sc1604();
                    stWriteIS23SC1604.setAddr(we.getAddress());
                    stWriteIS23SC1604.setLe(we.getWriteLen());
                    stWriteIS23SC1604.setZoneId(we.getZone());
                    stWriteIS23SC1604.setType(0);
                    writeResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(stWriteIS23SC1604, we.getWriteData(), we.getWriteLen());
                    break;
                case AT88SC102:
                    StrIs23sc1604 stWriteIS23SC1604In1 = new StrIs23sc1604();
                    stWriteIS23SC1604In1.setAddr(we.getAddress());
                    stWriteIS23SC1604In1.setLe(we.getWriteLen());
                    stWriteIS23SC1604In1.setZoneId(we.getZone());
                    stWriteIS23SC1604In1.setType(1);
                    writeResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(stWriteIS23SC1604In1, we.getWriteData(), we.getWriteLen());
                    break;
                case IS23SC1604:
                    StrIs23sc1604 stWriteIS23SC1604In2 = new StrIs23sc1604();
                    stWriteIS23SC1604In2.setAddr(we.getAddress());
                    stWriteIS23SC1604In2.setLe(we.getWriteLen());
                    stWriteIS23SC1604In2.setZoneId(we.getZone());
                    stWriteIS23SC1604In2.setType(2);
                    writeResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(stWriteIS23SC1604In2, we.getWriteData(), we.getWriteLen());
                    break;
                case AT88SC153:
                    StrAT88CXX strWriteAT88CXX = new StrAT88CXX();
                    strWriteAT88CXX.setAddr(we.getAddress());
                    strWriteAT88CXX.setLe(we.getWriteLen());
                    // AT88SCXX writes carry the zone through setZone, where the IS23SC1604 family
                    // uses setZoneId.
                    strWriteAT88CXX.setZone(we.getZone());
                    strWriteAT88CXX.setType(1);
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strWriteAT88CXX, we.getWriteData(), we.getWriteLen());
                    break;
                case AT88SC1608:
                    StrAT88CXX strWriteAT88CXX1608 = new StrAT88CXX();
                    strWriteAT88CXX1608.setAddr(we.getAddress());
                    strWriteAT88CXX1608.setLe(we.getWriteLen());
                    strWriteAT88CXX1608.setZone(we.getZone());
                    strWriteAT88CXX1608.setType(2);
                    writeResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strWriteAT88CXX1608, we.getWriteData(), we.getWriteLen());
                    break;
                case SLE4442:
                    StrSle4442 strWriteSle4442 = new StrSle4442();
                    strWriteSle4442.setAddr(we.getAddress());
                    strWriteSle4442.setLe(we.getWriteLen());
                    // The zone becomes the SLE4442 area; unlike read, write does not override the
                    // address or length for area 1, so the caller's values go to the native call
                    // as given.
                    strWriteSle4442.setArea(we.getZone());
                    writeResult = Ddi.ddi_iccpsam_ioctl_sle4442_write(strWriteSle4442, we.getWriteData(), we.getWriteLen());
                    break;
                case SLE4428:
                    StrSle4428 strWriteSle4428 = new StrSle4428();
                    strWriteSle4428.setAddr(we.getAddress());
                    strWriteSle4428.setLe(we.getWriteLen());
                    // As in read, the zone value is passed as the SLE4428 protect value.
                    strWriteSle4428.setProtect(we.getZone());
                    writeResult = Ddi.ddi_iccpsam_ioctl_sle4428_write(strWriteSle4428, we.getWriteData(), we.getWriteLen());
                    break;
                // An unlisted card type yields -1 here, whereas erase and the null-request check
                // yield -2 for comparable cases.
                default:
                    return -1;
            }
            // Logs the raw native write status before it is reduced to 0 or -1.
            LogUtils.debug("write{}", writeResult);
            if (writeResult == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Supports only the IS23SC1604 family (AT88SC101, AT88SC102, IS23SC1604); every other type,
     * including AT24, AT88SC153, AT88SC1608 and both SLE cards, returns -2. Success is 0 and any
     * native failure or caught exception is -1.
     */
    @Override
    public int earse(EraseEntity ee) {
        try {
            if (ee == null) {
                return -2;
            }
            int eraseResult = -1;
            switch (ee.getCardType()) {
                case AT88SC101:
                    StrIs23sc1604 strEraseIS23SC1604 = new StrIs23sc1604();
                    strEraseIS23SC1604.setAddr(ee.getAddress());
                    // The erase range is described by address, length and zone alone; no data
                    // buffer is involved.
                    strEraseIS23SC1604.setLe(ee.getEraseLen());
                    strEraseIS23SC1604.setZoneId(ee.getZone());
                    strEraseIS23SC1604.setType(0);
                    // The native erase takes only the struct, so the type code set just above is
                    // what tells the three cards apart.
                    eraseResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strEraseIS23SC1604);
                    break;
                case AT88SC102:
                    StrIs23sc1604 strEraseIS23SC1604In1 = new StrIs23sc1604();
                    strEraseIS23SC1604In1.setAddr(ee.getAddress());
                    strEraseIS23SC1604In1.setLe(ee.getEraseLen());
                    strEraseIS23SC1604In1.setZoneId(ee.getZone());
                    strEraseIS23SC1604In1.setType(1);
                    eraseResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strEraseIS23SC1604In1);
                    break;
                case IS23SC1604:
                    StrIs23sc1604 strEraseIS23SC1604In2 = new StrIs23sc1604();
                    strEraseIS23SC1604In2.setAddr(ee.getAddress());
                    strEraseIS23SC1604In2.setLe(ee.getEraseLen());
                    strEraseIS23SC1604In2.setZoneId(ee.getZone());
                    strEraseIS23SC1604In2.setType(2);
                    eraseResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strEraseIS23SC1604In2);
                    break;
                // A null card type does not reach here: the switch throws NullPointerException
                // first, and the catch returns -1 rather than -2.
                default:
                    return -2;
            }
            if (eraseResult == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * On native success returns the value written into retryLen, which can be 0, so callers must
     * treat only negative results as failure: -2 for a null request or an AT24 type and -1 for any
     * other failure.
     */
    @Override
    public int verify(VerifyEntity ve) {
        try {
            if (ve == null) {
                return -2;
            }
            // One-element out parameter the native verify fills; its index 0 becomes the return
            // value on success.
            int[] retryLen = new int[1];
            int verifyResult = -1;
            switch (ve.getCardType()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    // AT24 cards have no verify path here and are reported as unsupported with -2.
                    return -2;
                case AT88SC101:
                    StrIs23sc1604Verify stsIs23sc1604Verify = new StrIs23sc1604Verify();
                    // For the IS23SC1604 family the password, mode and zone from the entity are
                    // copied into the verify struct, followed by the family type code 0, 1 or 2.
                    stsIs23sc1604Verify.setKey(ve.getPwd());
                    stsIs23sc1604Verify.setMode(ve.getMode());
                    stsIs23sc1604Verify.setZone(ve.getZone());
                    stsIs23sc1604Verify.setType(0);
                    verifyResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(stsIs23sc1604Verify, retryLen);
                    break;
                case AT88SC102:
                    StrIs23sc1604Verify stsIs23sc1604Verify02 = new StrIs23sc1604Verify();
                    stsIs23sc1604Verify02.setKey(ve.getPwd());
                    stsIs23sc1604Verify02.setMode(ve.getMode());
                    stsIs23sc1604Verify02.setZone(ve.getZone());
                    stsIs23sc1604Verify02.setType(1);
                    verifyResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(stsIs23sc1604Verify02, retryLen);
                    break;
                case IS23SC1604:
                    StrIs23sc1604Verify stsIs23sc1604Verify03 = new StrIs23sc1604Verify();
                    stsIs23sc1604Verify03.setKey(ve.getPwd());
                    stsIs23sc1604Verify03.setMode(ve.getMode());
                    stsIs23sc1604Verify03.setZone(ve.getZone());
                    stsIs23sc1604Verify03.setType(2);
                    verifyResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(stsIs23sc1604Verify03, retryLen);
                    break;
                case AT88SC153:
                    StrAT88CXXVerify strVerifyAT88C = new StrAT88CXXVerify();
                    strVerifyAT88C.setType(1);
                    // The zone is cast to byte for the AT88SCXX index, so values above 127 wrap: a
                    // zone of 200 becomes -56.
                    strVerifyAT88C.setIndex((byte) ve.getZone());
                    strVerifyAT88C.setMode(ve.getMode());
                    strVerifyAT88C.setKey(ve.getPwd());
                    verifyResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strVerifyAT88C, retryLen);
                    break;
                case AT88SC1608:
                    StrAT88CXXVerify stsAT88C1608 = new StrAT88CXXVerify();
                    stsAT88C1608.setType(2);
                    stsAT88C1608.setIndex((byte) ve.getZone());
                    stsAT88C1608.setMode(ve.getMode());
                    stsAT88C1608.setKey(ve.getPwd());
                    verifyResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(stsAT88C1608, retryLen);
                    break;
                case SLE4442:
                    // The SLE verify calls take only the password; the entity's mode and zone are
                    // not passed for SLE4442 or SLE4428.
                    verifyResult = Ddi.ddi_iccpsam_ioctl_sle4442_verify(ve.getPwd(), retryLen);
                    break;
                case SLE4428:
                    verifyResult = Ddi.ddi_iccpsam_ioctl_sle4428_verify(ve.getPwd(), retryLen);
                    break;
                // Unlisted types leave verifyResult at -1 and return -1, not the -2 used for AT24
                // types.
                default:
                    break;
            }
            if (verifyResult == 0) {
                // The native status must be 0 before retryLen is read; on any other status the out
                // value is ignored and -1 is returned.
                return retryLen[0];
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the count the native call writes into errorCount when its status is 0, -2 for a null
     * request or an AT24 type, and -1 otherwise; a count of 0 is a valid success result.
     */
    @Override
    public int readEC(ReadECEntity re) {
        try {
            if (re == null) {
                return -2;
            }
            // One-element out parameter; index 0 is returned only when the native call reports 0.
            int[] errorCount = new int[1];
            int readECResult = -1;
            switch (re.getCardType()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                case AT88SC101:
                    StrIs23sc1604ReadRc strReadRcIs23sc1604 = new StrIs23sc1604ReadRc();
                    // Only type, mode and zone are sent for the IS23SC1604 family; no password is
                    // involved in reading the counter.
                    strReadRcIs23sc1604.setType(0);
                    strReadRcIs23sc1604.setMode(re.getMode());
                    strReadRcIs23sc1604.setZone(re.getZone());
                    readECResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strReadRcIs23sc1604, errorCount);
                    break;
                case AT88SC102:
                    StrIs23sc1604ReadRc strReadRcIs23sc1604Type1 = new StrIs23sc1604ReadRc();
                    strReadRcIs23sc1604Type1.setType(1);
                    strReadRcIs23sc1604Type1.setMode(re.getMode());
                    strReadRcIs23sc1604Type1.setZone(re.getZone());
                    readECResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strReadRcIs23sc1604Type1, errorCount);
                    break;
                case IS23SC1604:
                    StrIs23sc1604ReadRc strReadRcIs23sc1604Type2 = new StrIs23sc1604ReadRc();
                    strReadRcIs23sc1604Type2.setType(2);
                    strReadRcIs23sc1604Type2.setMode(re.getMode());
                    strReadRcIs23sc1604Type2.setZone(re.getZone());
                    readECResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strReadRcIs23sc1604Type2, errorCount);
                    break;
                case AT88SC153:
                    StrAT88CXXReadEc stsReadEcAT88C = new StrAT88CXXReadEc();
                    stsReadEcAT88C.setType(1);
                    // As in verify, the zone is truncated to a byte for the AT88SCXX index.
                    stsReadEcAT88C.setIndex((byte) re.getZone());
                    stsReadEcAT88C.setMode(re.getMode());
                    readECResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(stsReadEcAT88C, errorCount);
                    break;
                case AT88SC1608:
                    StrAT88CXXReadEc stsReadEcAT88C1608 = new StrAT88CXXReadEc();
                    stsReadEcAT88C1608.setType(2);
                    stsReadEcAT88C1608.setIndex((byte) re.getZone());
                    stsReadEcAT88C1608.setMode(re.getMode());
                    readECResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(stsReadEcAT88C1608, errorCount);
                    break;
                case SLE4442:
                    // The SLE counter reads take only the out parameter, so the entity's mode and
                    // zone are not used for these cards.
                    readECResult = Ddi.ddi_iccpsam_ioctl_sle4442_readec(errorCount);
                    break;
                case SLE4428:
                    readECResult = Ddi.ddi_iccpsam_ioctl_sle4428_readec(errorCount);
                    break;
                // Unlisted types leave readECResult at -1 and end as -1.
                default:
                    break;
            }
            if (readECResult == 0) {
                return errorCount[0];
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns 0 when the native update reports 0, -2 for a null request or an AT24 type, and -1
     * for any other status, an unlisted type or a caught exception.
     */
    @Override
    public int updateEC(UpdateECEntity ue) {
        try {
            if (ue == null) {
                return -2;
            }
            int updateECResult = -1;
            switch (ue.getCardType()) {
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                case AT88SC101:
                    // The IS23SC1604 update reuses the verify struct, filled with the same
                    // password, mode, zone and type code as verify, and passes it to the updatesc
                    // call.
                    StrIs23sc1604Verify stsVerifyUpdateEc = new StrIs23sc1604Verify();
                    stsVerifyUpdateEc.setKey(ue.getPwd());
                    stsVerifyUpdateEc.setMode(ue.getMode());
                    stsVerifyUpdateEc.setZone(ue.getZone());
                    stsVerifyUpdateEc.setType(0);
                    updateECResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(stsVerifyUpdateEc);
                    break;
                case AT88SC102:
                    StrIs23sc1604Verify stsVerifyUpdateEc1 = new StrIs23sc1604Verify();
                    stsVerifyUpdateEc1.setKey(ue.getPwd());
                    stsVerifyUpdateEc1.setMode(ue.getMode());
                    stsVerifyUpdateEc1.setZone(ue.getZone());
                    stsVerifyUpdateEc1.setType(1);
                    updateECResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(stsVerifyUpdateEc1);
                    break;
                case IS23SC1604:
                    StrIs23sc1604Verify stsVerifyUpdateEc2 = new StrIs23sc1604Verify();
                    stsVerifyUpdateEc2.setKey(ue.getPwd());
                    stsVerifyUpdateEc2.setMode(ue.getMode());
                    stsVerifyUpdateEc2.setZone(ue.getZone());
                    stsVerifyUpdateEc2.setType(2);
                    updateECResult = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(stsVerifyUpdateEc2);
                    break;
                case AT88SC153:
                    StrAT88CXXVerify stsUpdateScAtAt88C = new StrAT88CXXVerify();
                    stsUpdateScAtAt88C.setType(1);
                    // AT88SCXX updates also reuse the verify struct, with the zone truncated to a
                    // byte index as in verify.
                    stsUpdateScAtAt88C.setIndex((byte) ue.getZone());
                    stsUpdateScAtAt88C.setMode(ue.getMode());
                    stsUpdateScAtAt88C.setKey(ue.getPwd());
                    updateECResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(stsUpdateScAtAt88C);
                    break;
                case AT88SC1608:
                    StrAT88CXXVerify stsUpdateScAtAt88C1608 = new StrAT88CXXVerify();
                    stsUpdateScAtAt88C1608.setType(2);
                    stsUpdateScAtAt88C1608.setIndex((byte) ue.getZone());
                    stsUpdateScAtAt88C1608.setMode(ue.getMode());
                    stsUpdateScAtAt88C1608.setKey(ue.getPwd());
                    updateECResult = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(stsUpdateScAtAt88C1608);
                    break;
                case SLE4442:
                    // The SLE updates take only the password; the entity's mode and zone are not
                    // passed.
                    updateECResult = Ddi.ddi_iccpsam_ioctl_sle4442_updatesc(ue.getPwd());
                    break;
                case SLE4428:
                    updateECResult = Ddi.ddi_iccpsam_ioctl_sle4428_updatesc(ue.getPwd());
                    break;
                default:
                    break;
            }
            // Only 0 or -1 come out for listed types; unlike verify and readEC, no out value is
            // returned.
            if (updateECResult == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


}
