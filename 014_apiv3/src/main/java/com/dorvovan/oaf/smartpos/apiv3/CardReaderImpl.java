/*
 * Exposes the terminal's card slots through the CardReader interface by turning each slot enum
 * into Ddi driver calls. Contact and PSAM slots are addressed through CardSearcher.slotToIndex,
 * and the contactless slot goes through the rf functions. Searching is handed to the shared
 * CardSearcher singleton, so stopSearch cancels whatever searchCard started. isCardExist and
 * setETU call open themselves before reaching the driver, while getRfCardType polls without
 * opening and so relies on an earlier open(RF).
 */
package com.dorvovan.oaf.smartpos.apiv3;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.OnCardInfoListener;
import com.dorvovan.oaf.apiv3.device.reader.RfCardTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.TypeAInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.TypeBInfoEntity;
import com.obmelio.ddiinterface.Ddi;

import java.util.HashSet;

class CardReaderImpl implements CardReader {

    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> listOfSlotType, int nTimeout, OnCardInfoListener listener) {
        // -2 rejects a negative timeout or a missing listener; the slot set is passed on
        // unchecked. The 0 returned afterwards only means the search was started, and results
        // arrive through the listener.
        if (nTimeout < 0 || listener == null) {
            return -2;
        }

        CardSearcher.getInstance().startSearch(listOfSlotType, nTimeout, listener);
        return 0;
    }

    @Override
    public void stopSearch() {
        CardSearcher.getInstance().stop();
    }

    @Override
    public void open(CardSlotTypeEnum slot) {
        // A null slot throws NullPointerException from the switch; any other slot outside these
        // cases is ignored.
        switch (slot) {
            case ICC1:
            case ICC2:
            case ICC3:
            case PSAM1:
            case PSAM2:
            case PSAM3:
                Ddi.ddi_iccpsam_open(CardSearcher.slotToIndex(slot));
                break;
            case RF:
                Ddi.ddi_rf_open();
                // The RF field is powered right after opening, with the flag byte built as 1|2|4,
                // i.e. 0x07.
                Ddi.ddi_rf_poweron((byte) ((byte) ((byte) ((byte) 0x00 | 1) | 2) | 4));
                break;
            default:
                break;
        }
    }

    @Override
    public void close(CardSlotTypeEnum slot) {
        switch (slot) {
            case ICC1:
            case ICC2:
            case ICC3:
            case PSAM1:
            case PSAM2:
            case PSAM3:
                Ddi.ddi_iccpsam_close(CardSearcher.slotToIndex(slot));
                break;
            case RF:
                Ddi.ddi_rf_close();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isCardExist(CardSlotTypeEnum slot) {
        // Each branch opens the slot, then polls the status up to five times with no pause between
        // polls; a status above 1 counts as a card being present. On success the slot is left
        // open, and it is closed again only when all five polls fail.
        switch (slot) {
            case ICC1:
            case ICC2:
            case ICC3:
            case PSAM1:
            case PSAM2:
            case PSAM3:
                open(slot);
                for (int i = 0; i < 5; i++) {
                    int nValue = Ddi.ddi_iccpsam_get_status(CardSearcher.slotToIndex(slot));
                    LogUtils.debug("ddi_iccpsam_get_status {}", nValue);
                    if (nValue > 1) {
                        return true;
                    }
                }
                close(slot);
                break;
            case RF:
                open(slot);
                for (int i = 0; i < 5; i++) {
                    int nValue = Ddi.ddi_rf_get_status();
                    LogUtils.debug("ddi_rf_get_status {}", nValue);
                    if (nValue > 1) {
                        return true;
                    }
                }
                close(slot);
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum rf) {
        if (rf != CardSlotTypeEnum.RF) {
            return null;
        }
        // Polls the same status as isCardExist, and the status value itself is mapped to a card
        // type by CardSearcher.toRfCardType. Null means either a non-RF slot or no status above 1
        // within five polls.
        for (int i = 0; i < 5; i++) {
            int nValue = Ddi.ddi_rf_get_status();
            LogUtils.debug("ddi_rf_get_status {}", nValue);
            if (nValue > 1) {
                return CardSearcher.toRfCardType(nValue);
            }
        }

        return null;
    }

    @Override
    public void setETU(CardSlotTypeEnum cardSlotType, int i) {
        open(cardSlotType);
        // The ETU value is narrowed to a byte, so only its low 8 bits reach the driver; for
        // example, 372 arrives as 116.
        Ddi.ddi_iccpsam_ioctl_etud((byte) CardSearcher.slotToIndex(cardSlotType), (byte) i);
    }

    @Override
    public int getRfCardInfo(TypeAInfoEntity info) {
        // Both overloads return -1 for every input and leave the entity untouched.
        return -1;
    }

    @Override
    public int getRfCardInfo(TypeBInfoEntity info) {
        return -1;
    }
}
