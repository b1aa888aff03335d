/*
 * Drives APDU traffic and power for one card slot fixed at construction. Each call goes to the rf
 * driver functions when the slot is RF, and otherwise to the iccpsam functions with
 * CardSearcher.slotToIndex. powerOn for contact cards and active for RF cards mark the slot
 * enabled in the CardSlotRegistry singleton, while powerOff and remove clear it, so the registry
 * follows these calls rather than the hardware. The APDUEntity overload assembles a short command
 * from the entity's fields and splits the reply into data and status words, whereas the byte-array
 * overload passes commands and replies through unchanged.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class CpuCardHandlerImpl implements CPUCardHandler {
    /**
     * Set once by the constructor and never reassigned; every method branches on it.
     */
    private CardSlotTypeEnum slot;

    CpuCardHandlerImpl(CardSlotTypeEnum cardSlotType) {
        slot = cardSlotType;
    }

    @Override
    public boolean powerOn(byte[] bytes) {
        try {
            // The caller's buffer receives the ATR, so a null buffer fails before any driver call.
            if (bytes == null) {
                return false;
            }
            // RF slots report success without touching the driver or the buffer; their field is
            // powered by CardReaderImpl.open(RF) and activated through active().
            if (slot == CardSlotTypeEnum.RF) {
                return true;
            }
            int[] nRet = new int[1];
            int nLen = 64;
            byte[] resAtr = new byte[nLen];

            nRet[0] = Ddi.ddi_iccpsam_poweron(CardSearcher.slotToIndex(slot), resAtr);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", nRet[0]);
            // Only a zero return counts as powered on, and only then is the slot marked enabled.
            if (nRet[0] == 0) {
                CardSlotRegistry.getInstance().setSlotEnabled(slot, true);
            } else {
                LogUtils.debug("poweron fail");
                return false;
            }

            // The driver's first ATR byte is treated as a length prefix, and resAtr[0] + 1 bytes
            // are copied; a prefix of 0x0D, for example, copies 14 bytes. A prefix of 0x80 or
            // above is negative as a byte, and a caller buffer shorter than the count makes the
            // copy throw; either way the catch returns false.
            LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(resAtr));
            // atr
            System.arraycopy(resAtr, 0, bytes, 0, resAtr[0] + 1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void powerOff() {
        try {
            // Power-down comes before close on both paths, and the registry flag is cleared
            // afterwards. Any exception is printed and swallowed, so callers never see a failure.
            if (slot == CardSlotTypeEnum.RF) {
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            } else {
                Ddi.ddi_iccpsam_poweroff(CardSearcher.slotToIndex(slot));
                Ddi.ddi_iccpsam_close(CardSearcher.slotToIndex(slot));
            }
            CardSlotRegistry.getInstance().setSlotEnabled(slot, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int exchangeAPDUCmd(APDUEntity apduEntity) {
        try {
            // -2 marks a null entity; any exception later on, such as a null getDataIn() reaching
            // the log line, returns -1.
            if (apduEntity == null) {
                return -2;
            }

            LogUtils.debug("APDU数据\ngetCla:"
                    + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getCla()})
                    + "\ngetIns:"
                    + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getIns()})
                    + "\ngetLc:"
                    + apduEntity.getLc()
                    + "\ngetLe:"
                    + apduEntity.getLe()
                    + "\ngetDataInLen:"
                    + apduEntity.getDataIn().length
                    + "\ngetP1:"
                    + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP1()})
                    + "\ngetP2:"
                    + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP2()})
                    + "\ngetDataIn:"
                    + ByteUtils.byteArray2HexStringWithSpace(apduEntity.getDataIn()));

            // 6 + Lc covers the largest case: four header bytes, one Lc byte, Lc data bytes and
            // one Le byte, while nOff tracks how much is actually used. For Lc 5 and Le 0 the
            // buffer is 11 bytes and nOff ends at 10.
            byte[] cApdu = new byte[6 + apduEntity.getLc()];
            byte[] rApdu = new byte[256];
            int[] nRevLen = new int[1];
            int[] nRet = new int[1];

            int nOff = 0;
            cApdu[nOff++] = apduEntity.getCla();
            cApdu[nOff++] = apduEntity.getIns();
            cApdu[nOff++] = apduEntity.getP1();
            cApdu[nOff++] = apduEntity.getP2();

            // Lc and Le are compared as unsigned bytes, so a zero value leaves that field out of
            // the command entirely.
            if ((apduEntity.getLc() & 0xff) > 0) {
                cApdu[nOff++] = (byte) (apduEntity.getLc() & 0xff);
                System.arraycopy(apduEntity.getDataIn(), 0, cApdu, nOff, apduEntity.getLc());
                nOff += apduEntity.getLc();
            }

            if ((apduEntity.getLe() & 0xff) > 0) {
                cApdu[nOff++] = (byte) (apduEntity.getLe() & 0xff);
            }

            LogUtils.debug("cApdu:{},length:{}",
                    ByteUtils.byteArray2HexStringWithSpace(cApdu),
                    nOff);

            // Both drivers get nOff as the command length and 255 as the reply limit, one less
            // than rApdu's 256 bytes.
            if (slot == CardSlotTypeEnum.RF) {
                nRet[0] = Ddi.ddi_rf_exchange_apdu(cApdu, nOff, rApdu,
                        nRevLen, rApdu.length - 1);
                LogUtils.debug("ddi_rf_exchange_apdu return:{}", nRet[0]);
            } else {
                nRet[0] = Ddi.ddi_iccpsam_exchange_apdu(
                        CardSearcher.slotToIndex(slot), cApdu, nOff,
                        rApdu, nRevLen, rApdu.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", nRet[0]);
            }

            if (nRet[0] == 0) {
                LogUtils.debug("rApdu:{}",
                        ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, nRevLen[0])));
                // The last two reply bytes are the status words, stored as swa and swb, and
                // everything before them becomes the output data. A reply shorter than two bytes
                // returns -1 with the entity unchanged.
                if (nRevLen[0] >= 2) {
                    byte swa = rApdu[nRevLen[0] - 2];
                    byte swb = rApdu[nRevLen[0] - 1];
                    apduEntity.setSwa(swa);
                    apduEntity.setSwb(swb);
                    apduEntity.setDataOut(Arrays.copyOfRange(rApdu, 0, nRevLen[0] - 2));
                    apduEntity.setDataOutLen(nRevLen[0] - 2);
                } else {
                    return -1;
                }

                return 0;
            }

            LogUtils.debug("exchangeAPDUCmd fail");
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return -1;
    }

    @Override
    public byte[] exchangeAPDUCmd(byte[] bytes) {
        byte[] rApdu = new byte[256];
        int[] nRevLen = new int[1];
        int[] nRet = new int[1];

        // Fewer than four bytes cannot hold the CLA, INS, P1 and P2 header, so null is returned
        // without a driver call.
        if (bytes == null || bytes.length < 4) {
            return null;
        }

        if (slot == CardSlotTypeEnum.RF) {
            nRet[0] = Ddi.ddi_rf_exchange_apdu(bytes, bytes.length, rApdu,
                    nRevLen, rApdu.length - 1);
            LogUtils.debug("ddi_rf_exchange_apdu return:{}", nRet[0]);
        } else {
            nRet[0] = Ddi.ddi_iccpsam_exchange_apdu(
                    CardSearcher.slotToIndex(slot), bytes, bytes.length,
                    rApdu, nRevLen, rApdu.length - 1);
            LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", nRet[0]);
        }

        // The reply is returned whole, status words included, and null covers any nonzero driver
        // return. Unlike the other overload, this method does not catch driver exceptions.
        if (nRet[0] == 0) {
            LogUtils.debug("rApdu:{}",
                    ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, nRevLen[0])));
            return Arrays.copyOfRange(rApdu, 0, nRevLen[0]);
        } else {
            return null;
        }
    }

    @Override
    public boolean active() {
        // Calls the RF activation whatever the configured slot is, and marks that slot enabled
        // only on a zero return; exceptions are logged and give false.
        try {
            int[] nRet = new int[1];
            nRet[0] = Ddi.ddi_rf_activate();
            LogUtils.debug("activate return:{}", nRet[0]);
            if (nRet[0] == 0) {
                CardSlotRegistry.getInstance().setSlotEnabled(slot, true);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.debug("active fail");
        }

        return false;
    }

    @Override
    public boolean remove() {
        // Mirrors active: a zero return from the RF remove call clears the slot's registry flag,
        // and any other result or exception gives false.
        try {
            int[] nRet = new int[1];
            nRet[0] = Ddi.ddi_rf_remove();
            LogUtils.debug("remove return:{}", nRet[0]);
            if (nRet[0] == 0) {
                CardSlotRegistry.getInstance().setSlotEnabled(slot, false);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.debug("remove fail");
        }

        return false;
    }

    @Override
    public String readUid() {
        // Both of these methods return null for every input.
        return null;
    }

    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] apdu) {
        return null;
    }
}
