/*
 * Drives one card slot through the native Ddi layer: powering up a contact or SAM slot and reading
 * its ATR, activating a contactless card, checking its removal, powering the slot off, and sending
 * APDUs to it. Contactless calls go either to the built-in Ddi radio or, once initCardReader has
 * selected OUTER, to an ExternalReader. Contact slots are addressed by the index that
 * CardSlotUtils derives from the slot type. Successful power-on, activation, removal and power-off
 * record the slot's state in the shared CardSessionManager, which active() also reads to skip
 * re-activating a flagged slot. Each method catches native-link errors and returns a failure value
 * instead of throwing.
 */
package com.dorvovan.oaf.apiv3.card.impl;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotUtils;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;

import java.util.Arrays;

/**
 * 各类卡的处理接口(实现)
 */
class CardHandlerImpl implements CPUCardHandler {

    private Context context;
    private CardSlotTypeEnum slotType;
    /**
     * Defaults to the built-in reader. Only the contactless branches of powerOff and of both
     * exchangeAPDUCmd methods, plus active and remove, look at it.
     */
    private ReaderTypeEnum readerType = ReaderTypeEnum.INNER;
    private ExternalReader externalReader = new ExternalReader();

    CardHandlerImpl(Context context, CardSlotTypeEnum slotType) {
        this.context = context;
        this.slotType = slotType;
    }

    /**
     * Only switches which backend later calls use and touches no hardware, so it has to run before
     * active or any exchange that should reach the external reader.
     */
    @Override
    public void initCardReader(ReaderTypeEnum readerTypeEnum) {
        this.readerType = readerTypeEnum;
    }

    /**
     * The Ddi call fills a length-prefixed buffer: byte 0 holds the UID length and the UID
     * follows. A buffer starting 04 A1 B2 C3 D4 yields the four bytes A1 B2 C3 D4 as a hex string.
     * Returns null on a non-zero result or a native error.
     */
    @Override
    public String readUid() {
        try {
            byte[] uid = new byte[64];
            int result = Ddi.ddi_rf_ioctl_Uid(uid);
            if (result != 0) {
                return null;
            }

            byte[] uidData = Arrays.copyOfRange(uid, 1, uid[0] + 1);
            return ByteUtils.byteArray2HexString(uidData);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills pResetData with the length-prefixed ATR of a contact or SAM slot and marks the slot
     * active. Returns false for a null buffer, a non-zero Ddi result or a native error.
     */
    @Override
    public boolean powerOn(byte[] pResetData) {
        try {
            if (null == pResetData) {
                return false;
            }
            // Contactless slots need no power-on step here. True is returned without a Ddi call
            // and without touching the session state, which active() sets instead.
            if (slotType == CardSlotTypeEnum.RF) {
                // 非接默认上电
                return true;
            }

            byte[] atr = new byte[64];
            int result = Ddi.ddi_iccpsam_poweron(CardSlotUtils.getSlotIndex(slotType), atr);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", result);
            if (0 == result) {
                CardSessionManager.getInstance().setState(slotType, true);
                LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(atr));
                // atr[0] is the ATR length, so length+1 bytes are copied with the prefix kept. A
                // 19-byte ATR copies 20 bytes, and pResetData must be at least that long.
                System.arraycopy(atr, 0, pResetData, 0, (atr[0] + 1));
                return true;
            }
            LogUtils.debug("poweron fail");
            return false;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Powers down and closes whichever backend serves the slot, then clears its session entry. The
     * state is cleared whatever the Ddi calls return; it stays set only if one of them throws.
     */
    @Override
    public void powerOff() {
        try {
            if (slotType == CardSlotTypeEnum.RF) {
                LogUtils.debug("非接卡槽关闭");
                if (readerType == ReaderTypeEnum.OUTER) {
                    externalReader.powerOff();
                } else {
                    // Power-off comes before close, for the radio here and for the contact slot
                    // below.
                    Ddi.ddi_rf_poweroff();
                    Ddi.ddi_rf_close();
                }
            } else {
                Ddi.ddi_iccpsam_poweroff(CardSlotUtils.getSlotIndex(slotType));
                Ddi.ddi_iccpsam_close(CardSlotUtils.getSlotIndex(slotType));
            }
            CardSessionManager.getInstance().setState(slotType, false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a short command APDU from the entity's fields and sends it to the slot's backend. On
     * success it splits the response into data and the two status bytes and stores them back into
     * the entity. Returns 0 on success, -2 for a null entity, and -1 for a failed exchange, a
     * response under two bytes or a native error.
     */
    @Override
    public int exchangeAPDUCmd(APDUEntity apduEntity) {
        int result;
        try {
            if (null == apduEntity) {
                return -2;
            }
            LogUtils.debug("APDU数据\n"
                    + "getCla:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getCla()}) + "\n"
                    + "getIns:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getIns()}) + "\n"
                    + "getLc:" + apduEntity.getLc() + "\n"
                    + "getLe:" + apduEntity.getLe() + "\n"
                    + "getP1:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP1()}) + "\n"
                    + "getP2:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP2()}) + "\n"
                    + "getDataIn:" + ByteUtils.byteArray2HexStringWithSpace(apduEntity.getDataIn()));
            // Sized for the 4 header bytes plus an Lc byte, Lc data bytes and an Le byte, so Lc 3
            // gives 9 bytes. Only the first index bytes are sent, so a command without Le leaves
            // the last slot unused.
            byte[] cApdu = new byte[(6 + apduEntity.getLc())];
            byte[] rApdu = new byte[1024];
            int[] rApduLen = new int[1];
            // 组装APDU数据
            int index = 0;
            cApdu[index++] = apduEntity.getCla();
            cApdu[index++] = apduEntity.getIns();
            cApdu[index++] = apduEntity.getP1();
            cApdu[index++] = apduEntity.getP2();
            // The Lc byte and the data are added only when the low byte of Lc is non-zero.
            // getDataIn must then hold at least Lc bytes.
            if ((apduEntity.getLc() & 0xFF) > 0) {
                cApdu[index++] = (byte) (apduEntity.getLc() & 0xFF);
                System.arraycopy(apduEntity.getDataIn(), 0, cApdu, index, apduEntity.getLc());
                index += apduEntity.getLc();
            }
            // Le is appended unless it is -1 and is masked to one byte, so an Le of 256 is sent as
            // 00. Example: CLA 00, INS A4, P1 04, P2 00, Lc 2 and Le 0 give 00 A4 04 00 02 d1 d2
            // 00, with index 8.
            if (apduEntity.getLe() != -1 && (apduEntity.getLe() & 0xFF) >= 0) {
                cApdu[index++] = (byte) (apduEntity.getLe() & 0xFF);
            }
            LogUtils.debug("cApdu:{},length:{}", ByteUtils.byteArray2HexStringWithSpace(cApdu), index);

            if (slotType == CardSlotTypeEnum.RF) {
                if (readerType == ReaderTypeEnum.OUTER) {
                    // The external reader gets a copy trimmed to index and a 10000 timeout. The
                    // Ddi calls below take the full buffer and use index as the length.
                    result = externalReader.exchangeApdu(Arrays.copyOf(cApdu, index), rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", result);
                } else {
                    // The last argument caps the response at 1023 bytes, one less than the buffer.
                    result = Ddi.ddi_rf_exchange_apdu(cApdu, index, rApdu, rApduLen, rApdu.length - 1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", result);
                }
            } else {
                result = Ddi.ddi_iccpsam_exchange_apdu(CardSlotUtils.getSlotIndex(slotType), cApdu, index, rApdu, rApduLen, rApdu.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", result);
            }
            if (0 == result) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
                // The last two response bytes are SW1 and SW2. A 4-byte reply 6F 00 90 00 gives
                // dataOut 6F 00, dataOutLen 2, swa 0x90 and swb 0x00.
                if (rApduLen[0] >= 2) {
                    byte sw1 = rApdu[rApduLen[0] - 2];
                    byte sw2 = rApdu[rApduLen[0] - 1];
                    apduEntity.setSwa(sw1 & 0xFF);
                    apduEntity.setSwb(sw2 & 0xFF);
                    apduEntity.setDataOut(Arrays.copyOfRange(rApdu, 0, rApduLen[0] - 2));
                    apduEntity.setDataOutLen(rApduLen[0] - 2);
                    result = 0;
                } else {
                    result = -1;
                }
            } else {
                LogUtils.debug("exchangeAPDUCmd fail");
                result = -1;
            }
            return result;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends a caller-built APDU unchanged and returns the raw response with its status bytes
     * included. Returns null for a null or empty command, a non-zero result or a native error.
     */
    @Override
    public byte[] exchangeAPDUCmd(byte[] apdu) {
        try {
            int result = 0;
            if (null == apdu || apdu.length <= 0) {
                return null;
            }
            byte[] rApdu = new byte[1024];
            int[] rApduLen = new int[1];
            if (slotType == CardSlotTypeEnum.RF) {
                if (readerType == ReaderTypeEnum.OUTER) {
                    result = externalReader.exchangeApdu(apdu, rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", result);
                } else {
                    result = Ddi.ddi_rf_exchange_apdu(apdu, apdu.length, rApdu, rApduLen, rApdu.length - 1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", result);
                }
            } else {
                result = Ddi.ddi_iccpsam_exchange_apdu(CardSlotUtils.getSlotIndex(slotType), apdu, apdu.length, rApdu, rApduLen, rApdu.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", result);
            }
            if (0 == result) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
                return Arrays.copyOfRange(rApdu, 0, rApduLen[0]);
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the APDU to the Ddi identity-card call inside a length-plus-bytes struct. It returns
     * whatever array the output struct holds; the output length is only logged. Returns null on a
     * non-zero result or an error.
     */
    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] apdu) {
        try {
            if (null == apdu) {
                return null;
            }
            LogUtils.debug("in apdu:{}", ByteUtils.byteArray2HexString(apdu));
            StrRfIdcApdu strApduIn = new StrRfIdcApdu();
            StrRfIdcApdu strApduOut = new StrRfIdcApdu();

            strApduIn.setLen(apdu.length);
            strApduIn.setApdu(apdu);
            int result = Ddi.ddi_innerkey_ioctl_identity_card(strApduIn, strApduOut);
            LogUtils.debug("result:{}", result);
            if (0 != result) {
                return null;
            }

            LogUtils.debug("out len:{}", strApduOut.getLen());
            LogUtils.debug("out apdu:{}", ByteUtils.byteArray2HexString(strApduOut.getApdu()));
            return strApduOut.getApdu();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Activates a contactless card on the chosen reader and marks the slot active. A flagged slot
     * counts as already active: its entry is rewritten with the flag cleared and no activation
     * runs, so only the first call after flagging is skipped.
     */
    @Override
    public boolean active() {
        try {
            if (CardSessionManager.getInstance().isFlagged(slotType)) {
                CardSessionManager.getInstance().setState(slotType, true, false);
                return true;
            }
            int result;
            if (readerType == ReaderTypeEnum.OUTER) {
                result = externalReader.activate();
            } else {
                result = Ddi.ddi_rf_activate();
                LogUtils.debug("activate return:{}", result);
            }
            if (0 != result) {
                return false;
            }
            CardSessionManager.getInstance().setState(slotType, true);
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        LogUtils.debug("active fail");
        return false;
    }

    /**
     * Checks that a contactless card has been removed and, on a zero result, clears the slot's
     * session entry. With the external reader no check runs and removal counts as successful.
     */
    @Override
    public boolean remove() {
        try {
            int result = 0;
            if (readerType == ReaderTypeEnum.OUTER) {
                result = 0;
            } else {
                result = Ddi.ddi_rf_remove();
            }
            LogUtils.debug("remove return:{}", result);
            if (0 != result) {
                return false;
            }
            CardSessionManager.getInstance().setState(slotType, false);
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        LogUtils.debug("remove fail");
        return false;
    }
}
