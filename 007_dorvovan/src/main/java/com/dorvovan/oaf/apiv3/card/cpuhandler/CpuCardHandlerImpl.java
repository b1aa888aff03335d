/*
 * Drives one card slot for power control, UID reading, activation and APDU exchange, using native
 * Ddi calls or an ExternalReaderComm when the reader type is OUTER. The slot type fixed at
 * construction picks the path: the RF slot uses the contactless calls and the readerType set by
 * initCardReader, while other slots use the contact calls indexed by CardSlotUtils.getSlotIndex.
 * powerOn on a non-RF slot, active, powerOff and remove record the slot's state in the shared
 * CardSessionManager singleton. active skips the hardware when that manager already flags the
 * slot. Exceptions and native link errors are caught and reported as null, false or -1 instead of
 * being thrown.
 */
package com.dorvovan.oaf.apiv3.card.cpuhandler;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.impl.CardSessionManager;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReaderComm;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;

import java.util.Arrays;

class CpuCardHandlerImpl implements CPUCardHandler {
    private Context context;
    private CardSlotTypeEnum slotType;
    /**
     * Defaults to INNER, so until initCardReader runs, every reader-dependent branch uses the
     * built-in Ddi calls.
     */
    private ReaderTypeEnum readerType = ReaderTypeEnum.INNER;
    /**
     * Created eagerly with the handler but used only on branches where readerType is OUTER.
     */
    private ExternalReaderComm externalReader = new ExternalReaderComm();
    CpuCardHandlerImpl(Context context, CardSlotTypeEnum slotType) {
        this.context = context;
        this.slotType = slotType;
    }

    @Override
    public void initCardReader(ReaderTypeEnum readerType) {
        // Only stores the choice and makes no hardware call, so it must run before active, remove,
        // powerOff or an exchange for those calls to use the chosen reader.
        this.readerType = readerType;
    }

    @Override
    public String readUid() {
        try {
            byte[] resetBuffer = new byte[64];
            int ddiRet;
            ddiRet = Ddi.ddi_rf_ioctl_Uid(resetBuffer);
            if (ddiRet != 0) {
                return null;
            }

            // The first buffer byte is the UID length. For example, a buffer starting 04 A1 B2 C3
            // D4 gives copyOfRange(buf, 1, 5) and the hex string of those four bytes.
            return ByteUtils.byteArray2HexString(Arrays.copyOfRange(resetBuffer, 1, resetBuffer[0] + 1));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean powerOn(byte[] atr) {
        try {
            // The caller owns atr and must size it for the length byte plus the ATR bytes; a null
            // array is refused before any hardware call.
            if (atr == null) {
                return false;
            }
            // The RF slot has no contact power-on, so this returns true at once, leaves atr
            // untouched and does not change the session state.
            if (slotType == CardSlotTypeEnum.RF) {
                return true;
            }
            byte[] resetBuffer = new byte[64];
            int ddiRet;
            ddiRet = Ddi.ddi_iccpsam_poweron(CardSlotUtils.getSlotIndex(slotType), resetBuffer);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", ddiRet);
            if (ddiRet == 0) {
                CardSessionManager.getInstance().setState(slotType, true);
                LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(resetBuffer));
                // Copies the length-prefixed ATR. With resetBuffer[0] = 0x0B, 12 bytes (the length
                // byte plus 11 ATR bytes) go into atr from index 0.
                System.arraycopy(resetBuffer, 0, atr, 0, resetBuffer[0] + 1);
                return true;
            } else {
                LogUtils.debug("poweron fail") ;
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void powerOff() {
        try {
            // On the RF slot an OUTER reader powers off its own device. Otherwise the built-in RF
            // field is powered off first and closed second.
            if (slotType == CardSlotTypeEnum.RF) {
                LogUtils.debug("非接卡槽关闭");
                if (readerType == ReaderTypeEnum.OUTER) {
                    externalReader.powerOff();
                } else {
                    Ddi.ddi_rf_poweroff();
                    Ddi.ddi_rf_close();
                }
            } else {
                // Contact slots are powered off and then closed, both at the same slot index.
                Ddi.ddi_iccpsam_poweroff(CardSlotUtils.getSlotIndex(slotType));
                Ddi.ddi_iccpsam_close(CardSlotUtils.getSlotIndex(slotType));
            }
            // Runs after the calls whatever they returned, so only an exception leaves the session
            // marked active.
            CardSessionManager.getInstance().setState(slotType, false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public int exchangeAPDUCmd(APDUEntity apduEntity) {
        try {
            // A null entity returns -2, which callers can tell apart from the -1 used for driver
            // or response failures.
            if (apduEntity == null) return -2;
            LogUtils.debug("APDU数据\ngetCla:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getCla()})
                    + "\ngetIns:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getIns()})
                    + "\ngetLc:" + apduEntity.getLc()
                    + "\ngetLe:" + apduEntity.getLe()
                    + "\ngetP1:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP1()})
                    + "\ngetP2:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP2()})
                    + "\ngetDataIn:" + ByteUtils.byteArray2HexStringWithSpace(apduEntity.getDataIn())
            );
            // cApdu is sized at 6 + Lc: four header bytes, one Lc byte, Lc data bytes and one Le
            // byte, so the buffer is never too small for the fields written below.
            int ddiRet;
            //组包
            byte[] cApdu = new byte[6 + apduEntity.getLc()];
            byte[] rApdu = new byte[1024];
            int[] rApduSize = new int[1];
            int cApduLen = 0;
            cApdu[cApduLen++] = apduEntity.getCla();
            cApdu[cApduLen++] = apduEntity.getIns();
            cApdu[cApduLen++] = apduEntity.getP1();
            cApdu[cApduLen++] = apduEntity.getP2();
            // Lc and its data are written only when Lc's low byte is non-zero. For example, Lc = 3
            // with data 01 02 03 gives CLA INS P1 P2 03 01 02 03 and cApduLen 8.
            if ((apduEntity.getLc() & 0xFF) > 0) {
                cApdu[cApduLen++] = (byte) (apduEntity.getLc() & 0xFF);
                System.arraycopy(apduEntity.getDataIn(), 0, cApdu, cApduLen, apduEntity.getLc());
                cApduLen += apduEntity.getLc();
            }
            // An Le of -1 means no Le byte. Any other value appends only its low byte, so both Le
            // = 0 and Le = 256 append 00.
            if (apduEntity.getLe() != -1 && (apduEntity.getLe() & 0xFF) >=0) {
                cApdu[cApduLen++] = (byte) (apduEntity.getLe() & 0xFF);
            }
            LogUtils.debug("cApdu:{},length:{}", ByteUtils.byteArray2HexStringWithSpace(cApdu), cApduLen);
            // 通信
            if (slotType == CardSlotTypeEnum.RF) {
                if (readerType == ReaderTypeEnum.OUTER) {
                    // The external reader gets an exact-length copy with a 10000 timeout. The
                    // built-in calls take the whole buffer plus cApduLen, and rApdu.length - 1 as
                    // the receive limit.
                    ddiRet = externalReader.exchangeApdu(Arrays.copyOf(cApdu, cApduLen), rApdu, rApduSize, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", ddiRet);
                } else {
                    ddiRet = Ddi.ddi_rf_exchange_apdu(cApdu, cApduLen, rApdu, rApduSize, rApdu.length - 1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", ddiRet);
                }
            } else {
                ddiRet = Ddi.ddi_iccpsam_exchange_apdu(CardSlotUtils.getSlotIndex(slotType), cApdu, cApduLen, rApdu, rApduSize, rApdu.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ddiRet);
            }
            if (ddiRet == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduSize[0])));
                // A response must hold the two status bytes, which are taken from its end. For
                // example, 01 02 03 90 00 gives swa 0x90, swb 0x00, dataOut 01 02 03 and
                // dataOutLen 3.
                if (rApduSize[0] >= 2) {
                    byte swa = rApdu[rApduSize[0] - 2];
                    byte swb = rApdu[rApduSize[0] - 1];
                    apduEntity.setSwa(swa);
                    apduEntity.setSwb(swb);
                    apduEntity.setDataOut(Arrays.copyOfRange(rApdu, 0, rApduSize[0] - 2));
                    apduEntity.setDataOutLen(rApduSize[0] - 2);
                } else return -1;
            } else {
                LogUtils.debug("exchangeAPDUCmd fail") ;
                return -1;
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] exchangeAPDUCmd(byte[] cApdu) {
        try {
            // The raw variant takes a complete command APDU and returns the whole response
            // including status bytes, or null on empty input, driver failure or exception.
            if (cApdu == null || cApdu.length <= 0) return null;
            int ddiRet;
            byte[] rApdu = new byte[1024];
            int[] rApduSize = new int[1];
            if (slotType == CardSlotTypeEnum.RF) {
                if (readerType == ReaderTypeEnum.OUTER) {
                    ddiRet = externalReader.exchangeApdu(cApdu, rApdu, rApduSize, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", ddiRet);
                } else {
                    ddiRet = Ddi.ddi_rf_exchange_apdu(cApdu, cApdu.length, rApdu, rApduSize, rApdu.length - 1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", ddiRet);
                }
            } else {
                ddiRet = Ddi.ddi_iccpsam_exchange_apdu(CardSlotUtils.getSlotIndex(slotType), cApdu, cApdu.length, rApdu, rApduSize, rApdu.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ddiRet);
            }
            if (ddiRet == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduSize[0])));
                // Returns exactly rApduSize[0] bytes, with the status word left on the end.
                return Arrays.copyOfRange(rApdu, 0, rApduSize[0]);
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] cApdu) {
        try {
            // Ignores slotType and readerType. The command is wrapped in a StrRfIdcApdu with its
            // length, and a single Ddi call fills rfIdcApdu_out.
            if (cApdu == null) return null;
            int ddiRet;
            LogUtils.debug("in apdu:{}", ByteUtils.byteArray2HexString(cApdu));
            StrRfIdcApdu rfIdcApdu_in = new StrRfIdcApdu(); // 发送
            StrRfIdcApdu rfIdcApdu_out = new StrRfIdcApdu(); // 读取
            rfIdcApdu_in.setLen(cApdu.length);
            rfIdcApdu_in.setApdu(cApdu);
            ddiRet = Ddi.ddi_innerkey_ioctl_identity_card(rfIdcApdu_in, rfIdcApdu_out);
            LogUtils.debug("result:{}", ddiRet);
            if (ddiRet == 0) {
                LogUtils.debug("out len:{}", rfIdcApdu_out.getLen());
                LogUtils.debug("out apdu:{}", ByteUtils.byteArray2HexString(rfIdcApdu_out.getApdu()));
                // Returns the out structure's apdu array as it stands; its reported length is only
                // logged.
                return rfIdcApdu_out.getApdu();
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean active() {
        try {
            // If the slot is already flagged, this marks it active through the three-argument
            // setState and returns true without activating the reader again.
            if (CardSessionManager.getInstance().isFlagged(slotType)) {
                CardSessionManager.getInstance().setState(slotType, true, false);
                return true;
            }
            int ddiRet;
            // The reader is chosen by readerType alone, whatever the slot type.
            if (readerType == ReaderTypeEnum.OUTER) {
                ddiRet = externalReader.activate();
            } else {
                ddiRet = Ddi.ddi_rf_activate();
                LogUtils.debug("activate return:{}", ddiRet);
            }
            if (ddiRet == 0) {
                CardSessionManager.getInstance().setState(slotType, true);
            } else {
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("active fail") ;
            return false;
        }
        return true;
    }

    @Override
    public boolean remove() {
        try {
            int ddiRet;
            if (readerType == ReaderTypeEnum.OUTER) {
                // The external reader has no removal call here, so OUTER counts as removed at once
                // and only the session state is cleared.
                ddiRet = 0;
            } else {
                ddiRet = Ddi.ddi_rf_remove();
            }
            LogUtils.debug("remove return:{}", ddiRet);
            if (ddiRet == 0) {
                CardSessionManager.getInstance().setState(slotType, false);
            } else {
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("remove fail") ;
            return false;
        }
        return true;
    }
}
