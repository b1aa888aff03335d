/*
 * Searches for a card across the swipe reader, the contact IC/PSAM slots and the RF field through
 * Ddi native calls, and reports the outcome to an OnCardInfoListener. startSearch appends one
 * request per slot to a shared list and starts a single background SearchTask if none is running.
 * The task polls every 100 ms, walking all requests on each pass, until it finds a card, the
 * timeout passes or it is interrupted. It then calls stop to close devices according to the
 * outcome, clears the list and invokes the listener. The single shared instance keeps all search
 * state in plain fields that both the caller and the search thread read and write.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.OnCardInfoListener;
import com.dorvovan.oaf.apiv3.device.reader.RfCardTypeEnum;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The type Card searcher.
 */
class CardSearcher {
    /**
     * Time limit in seconds, compared against elapsed milliseconds; zero or a negative value means
     * no limit.
     */
    private int timeout;
    /**
     * Wall-clock milliseconds of the latest startSearch call, so a later call while a search runs
     * restarts the timeout from that moment.
     */
    private long startTime;

    /**
     * Outcome flags that closeDevices and the end of SearchTask read to choose how devices are
     * closed and which result code is reported.
     */
    private boolean isErr = false;
    private boolean timedOut = false;
    private boolean interrupted = false;

    /**
     * Set by SearchTask when it detects a card; any of them ends the loop and makes startSearch
     * wait for the ending thread.
     */
    private boolean foundMag = false;
    private boolean foundIc = false;
    private boolean foundRf = false;

    /**
     * These flags describe only the request being handled. They are reset for each request, so
     * closeDevices also checks the init flags below for the swipe reader and RF field.
     */
    private boolean rfOpened = false;
    private boolean iccOpened = false;
    private boolean magOpened = false;


    /**
     * These stay true across requests and passes, so the swipe reader and the RF field are opened
     * once per search; reset clears them.
     */
    private boolean magInited = false;
    private boolean rfInited = false;

    /**
     * Each entry maps "soltType" to a CardSlotTypeEnum and "listener" to its OnCardInfoListener.
     * Because the list is copy-on-write, startSearch can add entries while the search thread
     * iterates a snapshot; the thread sees new entries on its next pass.
     */
    private List<HashMap> requests;
    /**
     * Null until a search starts; reset clears it, so a new thread is created only once the
     * request list has emptied.
     */
    private Thread searchThread;

    /**
     * Slot, slot index and listener of the request being handled. The loop overwrites them for
     * each request, so the final callback goes to the listener of the last request processed.
     */
    private CardSlotTypeEnum currentSlot;
    private int slotNo;
    private OnCardInfoListener listener;

    private static CardSearcher instance;


    /**
     * Creates the single instance lazily under the class lock, so concurrent first callers share
     * one searcher.
     */
    public static CardSearcher getInstance() {
        synchronized (CardSearcher.class) {
            if (instance == null)
                instance = new CardSearcher();
        }
        return instance;
    }

    private CardSearcher() {
        requests = new CopyOnWriteArrayList<>();
    }


    /**
     * Returns every flag, the request list and the thread reference to a fresh state. startSearch
     * calls it only when the list is empty, and clearing the init flags makes the next search
     * reopen the swipe reader and RF field.
     */
    private void reset() {
        LogUtils.debug("init");
            slotNo = 0;
            listener = null;
            timeout = 0;
            currentSlot = null;
            isErr = false;
            interrupted = false;
            timedOut = false;
            magInited = false;
            rfInited = false;
            foundMag = false;
            foundIc = false;
            foundRf = false;
            requests.clear();
            searchThread = null;
            resetFlags();
    }

    /**
     * Clears only the per-request open flags; SearchTask calls it before each request so that at
     * most one of them is set, matching that request's slot.
     */
    private void resetFlags() {
        rfOpened = false;
        iccOpened = false;
        magOpened = false;
    }

    /**
     * Maps a slot to the index passed to the ddi_iccpsam calls: every ICC slot gives 0 and PSAM1–3
     * give 1–3 (PSAM2 gives 2); any other slot falls through to 0.
     */
    static int slotToIndex(CardSlotTypeEnum cste) {
        int index = 0;
        switch (cste) {
            case ICC1:
            case ICC2:
            case ICC3:
                index = 0;
                break;
            case PSAM1:
                index = 1;
                break;
            case PSAM2:
                index = 2;
                break;
            case PSAM3:
                index = 3;
                break;
        }
        return index;
    }


    public void startSearch(HashSet<CardSlotTypeEnum> slotTypes, int timeout, OnCardInfoListener listener) {
        LogUtils.debug("start to search card");
        // A search that has found a card, failed or timed out takes no more requests: its thread
        // clears the list as it ends, so wait for it first.
        Thread ending = searchThread;
        // The current thread is excluded because listener callbacks run on the search thread, and
        // a thread that joins itself never returns.
        if (ending != null && ending != Thread.currentThread() && (foundMag || foundIc || foundRf || isErr || timedOut)) {
            try {
                ending.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // An empty list means no search is active (the first call, or the previous thread cleared
        // it), so state starts fresh; otherwise the new slots join the running search.
        if (requests.size() == 0) {
            reset();
        }
        this.startTime = System.currentTimeMillis();
        // A later call replaces the timeout for all pending requests, not just for its own.
        this.timeout = timeout;

        // The set keeps slots unique within one call, but a slot requested again in a later call
        // gets a second entry.
        for (CardSlotTypeEnum cste : slotTypes) {
            final HashMap map = new HashMap();
            map.put("soltType", cste);
            map.put("listener", listener);
            requests.add(map);
        }

        // Only one search thread exists at a time; a thread that is already running picks up the
        // added entries on its next pass.
        if (searchThread == null) {
            LogUtils.debug("start thread");
            searchThread = new Thread(new SearchTask());
            searchThread.start();
        } else
            LogUtils.debug("search thread exist");
    }

    /**
     * This interrupts a running search thread, which then closes devices and clears the requests
     * itself; stop waits for it, so that a search started next begins afresh. Otherwise it closes
     * devices at once. It is also called by the search thread when it finishes.
     */
    void stop() {
        LogUtils.debug("end to search card");
        Thread running = searchThread;
        if (running != null) {
            LogUtils.debug("interrupt thread {},{}", running.isInterrupted(), running.isAlive());
            running.interrupt();
            // When the search thread calls this on itself, the interrupt only sets its own flag
            // and closeDevices runs directly, with no join. A thread that has already ended also
            // falls through to closeDevices.
            if (running != Thread.currentThread() && running.isAlive()) {
                try {
                    running.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The joined thread has already closed devices through its own call to stop, so
                // closing is skipped here.
                return;
            }
        }
        closeDevices();
    }

    /**
     * Decides from the per-request flags of the last request handled, together with the init flags
     * for the swipe reader and RF field.
     */
    private void closeDevices() {
        LogUtils.debug("close device");
        // On an error, timeout or interruption, every device marked as opened is powered off and
        // closed.
        if (isErr || timedOut || interrupted) {
            LogUtils.debug("close all");
            if (magOpened || magInited)
                Ddi.ddi_mag_close();
            if (iccOpened) {
                Ddi.ddi_iccpsam_poweroff(slotNo);
                Ddi.ddi_iccpsam_close(slotNo);
            }
            if (rfOpened || rfInited) {
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
        } else {
            // On success, or when no outcome flag is set, the swipe reader is always closed, but
            // an ICC slot or RF field that found a card stays open and powered for the caller.
            LogUtils.debug("close mag");
            if (magOpened || magInited)
                Ddi.ddi_mag_close();
            if (iccOpened && !foundIc) {
                LogUtils.debug("close iccpsam {}", slotNo);
                Ddi.ddi_iccpsam_close(slotNo);
            }
            if ((rfOpened || rfInited) && !foundRf) {
                LogUtils.debug("close rf");
                Ddi.ddi_rf_close();
            }
        }
    }

    /**
     * Runs on the search thread. Each pass walks every request, opens the reader it needs and
     * checks it for a card; the outer loop stops at the first card, timeout or interrupt.
     */
    private class SearchTask implements Runnable {

        @Override
        public void run() {
            // errCode is reported on the timeout/error path for requests other than swipe. The
            // 128-byte buffers tk1–tk3 are shared by every mag read in this search.
            int errCode = -6999;
            byte[] tk1 = new byte[128], tk2 = new byte[128], tk3 = new byte[128];
            int ret;

            CardInfoEntity cardInfoEntity = new CardInfoEntity();
            // Return codes of ddi_mag_read that flag the tracks in their names as bad while still
            // returning data; they are accepted like 0 below.
            int ddi_mag_err_track1 = 0xf1;
            int ddi_mag_err_track2 = 0xf2;
            int ddi_mag_err_track1_2 = 0xf3;
            int ddi_mag_err_track3 = 0xf4;
            int ddi_mag_err_track1_3 = 0xf5;
            int ddi_mag_err_track2_3 = 0xf6;
            int ddi_mag_err_track1_2_3 = 0xf7;

            while (true) {
                try {
                    // An interrupt that arrives while the thread is outside sleep leaves its
                    // interrupt flag set, so the next sleep throws at once and the loop still ends
                    // here.
                    Thread.sleep(100);
                } catch (InterruptedException e){
                    LogUtils.debug("InterruptedException");
                    e.printStackTrace();
                    interrupted = true;
                    break;
                }
                // With a timeout of 30, the search ends once 30000 ms have passed since the latest
                // startSearch call.
                if(timeout> 0 && System.currentTimeMillis() - startTime >= timeout * 1000){
                    LogUtils.debug("search timeout");
                    timedOut = true;
                    break;
                }

                for (Iterator<HashMap> iterator = requests.iterator(); iterator.hasNext(); ) {
                    final HashMap map = (HashMap) iterator.next();
                    currentSlot = (CardSlotTypeEnum) map.get("soltType");
                    listener = (OnCardInfoListener) map.get("listener");
                    // Only the flag for this request's slot is then set, so the checks below each
                    // act on one device per request.
                    resetFlags();
                    if (currentSlot != null) {
                        if (currentSlot == CardSlotTypeEnum.RF)
                            rfOpened = true;
                        else if (currentSlot == CardSlotTypeEnum.SWIPE)
                            magOpened = true;
                        else {
                            iccOpened = true;
                            slotNo = slotToIndex(currentSlot);
                        }

                    }
                    cardInfoEntity.setCardExistslot(currentSlot);
                    // mag init
                    if (magOpened && !magInited) {
                        ret = Ddi.ddi_mag_open();
                        LogUtils.debug("ddi_mag_open {}", ret);
                        Ddi.ddi_mag_clear();
                        magInited = true;
                    }
                    // iccpsam init
                    if (iccOpened) {
                        // ICC slots are opened on every pass for each ICC request, and closed
                        // again below when no card is present.
                        ret = Ddi.ddi_iccpsam_open(slotNo);
                        LogUtils.debug("ddi_iccpsam_open slotNo {} return {}", slotNo, ret);
                    }
                    // rf init
                    if (rfOpened && !rfInited) {
                        ret = Ddi.ddi_rf_open();
                        LogUtils.debug("ddi_rf_open {}", ret);
                        // Power-on with the poll flags is attempted only when open returns a
                        // non-negative value or -3.
                        if (ret >= 0 || ret == -3) {
                            ret = Ddi.ddi_rf_poweron(getPollType());
                            LogUtils.debug("ddi_rf_poweron {}", ret);
                        }
                        // On the one model checked here, rfInited stays false, so the field is
                        // reopened on each pass and closed again at the end of that pass below.
                        if(!android.os.Build.MODEL.equals("G870"))
                            rfInited = true;
                    }
                    if (magOpened) {
                        ret = Ddi.ddi_mag_read(tk1, tk2, tk3);
                        LogUtils.debug("ddi_mag_read return {}", ret);
                        if (ret == 0 || ret == ddi_mag_err_track1
                                || ret == ddi_mag_err_track2
                                || ret == ddi_mag_err_track1_2
                                || ret == ddi_mag_err_track3
                                || ret == ddi_mag_err_track1_3
                                || ret == ddi_mag_err_track2_3
                                || ret == ddi_mag_err_track1_2_3) {
                            //读取到无效刷卡的空数据时，忽略此次操作
                            if(Arrays.equals(tk1,tk2) && Arrays.equals(tk2,tk3) && Arrays.equals(tk1,tk3)){
                                //do nothing
                            }
                            else{
                                LogUtils.debug("found mag card");
                                int length;
                                // A track's length is the number of bytes before the first zero,
                                // or all 128 when none is zero; an empty track leaves its field
                                // unset.
                                for (length = 0; length < tk1.length; length++) {
                                    if (tk1[length] == 0) {
                                        break;
                                    }
                                }
                                if (length > 0) {
                                    tk1 = Arrays.copyOfRange(tk1, 0, length);
                                    cardInfoEntity.setTk1(ByteUtils.asciiByteArray2String(tk1));
                                }
                                for (length = 0; length < tk2.length; length++) {
                                    if (tk2[length] == 0) {
                                        break;
                                    }
                                }
                                if (length > 0) {
                                    tk2 = Arrays.copyOfRange(tk2, 0, length);
                                    cardInfoEntity.setTk2(ByteUtils.asciiByteArray2String(tk2));
                                }
                                for (length = 0; length < tk3.length; length++) {
                                    if (tk3[length] == 0) {
                                        break;
                                    }
                                }
                                if (length > 0) {
                                    tk3 = Arrays.copyOfRange(tk3, 0, length);
                                    cardInfoEntity.setTk3(ByteUtils.asciiByteArray2String(tk3));
                                }

                                // The card number is the text before '=' in track 2, taken only
                                // when track 2 is longer than 13 characters and '=' is not its
                                // first character.
                                if (cardInfoEntity.getTk2() != null && cardInfoEntity.getTk2().length() > 13) {
                                    int pos = cardInfoEntity.getTk2().indexOf("=");
                                    if (pos > 0) {
                                        String iisCardNo = cardInfoEntity.getTk2().substring(0, pos);
                                        cardInfoEntity.setCardNo(iisCardNo);
                                    }
                                }

                                // Cases 241–247 are the decimal values of the named codes
                                // 0xf1–0xf7 above, and each marks the tracks in its name as
                                // invalid; 243 (track1_2) leaves only track 3 valid. The other
                                // accepted code, 0, marks all three valid.
                                switch (ret) {
                                    case 241:
                                        cardInfoEntity.setTk1Valid(false);
                                        cardInfoEntity.setTk2Valid(true);
                                        cardInfoEntity.setTk3Valid(true);
                                        break;
                                    case 242:
                                        cardInfoEntity.setTk1Valid(true);
                                        cardInfoEntity.setTk2Valid(false);
                                        cardInfoEntity.setTk3Valid(true);
                                        break;
                                    case 243:
                                        cardInfoEntity.setTk1Valid(false);
                                        cardInfoEntity.setTk2Valid(false);
                                        cardInfoEntity.setTk3Valid(true);
                                        break;
                                    case 244:
                                        cardInfoEntity.setTk1Valid(true);
                                        cardInfoEntity.setTk2Valid(true);
                                        cardInfoEntity.setTk3Valid(false);
                                        break;
                                    case 245:
                                        cardInfoEntity.setTk1Valid(false);
                                        cardInfoEntity.setTk2Valid(true);
                                        cardInfoEntity.setTk3Valid(false);
                                        break;
                                    case 246:
                                        cardInfoEntity.setTk1Valid(true);
                                        cardInfoEntity.setTk2Valid(false);
                                        cardInfoEntity.setTk3Valid(false);
                                        break;
                                    case 247:
                                        cardInfoEntity.setTk1Valid(false);
                                        cardInfoEntity.setTk2Valid(false);
                                        cardInfoEntity.setTk3Valid(false);
                                        break;
                                    default:
                                        cardInfoEntity.setTk1Valid(true);
                                        cardInfoEntity.setTk2Valid(true);
                                        cardInfoEntity.setTk3Valid(true);
                                }
                                // Expiry date, service code and chip flag come from track 2;
                                // without track 2, only the chip flag is taken, from track 3.
                                if(!TextUtils.isEmpty(cardInfoEntity.getTk2())){
                                    cardInfoEntity.setExpiredDate(CardDataParser.getExpiryDate(cardInfoEntity.getTk2()));
                                    cardInfoEntity.setServiceCode(CardDataParser.getServiceCode(cardInfoEntity.getTk2()));
                                    cardInfoEntity.setICC(CardDataParser.isIccCard(cardInfoEntity.getTk2()));
                                }else if (!TextUtils.isEmpty(cardInfoEntity.getTk3())){
                                    cardInfoEntity.setICC(CardDataParser.isIccCard(cardInfoEntity.getTk3()));
                                }

                                // The break leaves the request loop, and the found flag then ends
                                // the outer loop.
                                foundMag = true;
                                Ddi.ddi_mag_close();
                                break;
                            }
                        } else if (ret == -8) {
                            // This return code is passed to the request's listener, and the search
                            // continues.
                            listener.onSwipeIncorrect();
                        }
                    }
                    if (iccOpened) {
                        ret = Ddi.ddi_iccpsam_get_status(slotNo);
                        LogUtils.debug("ddi_iccpsam_get_status slotNo {},return {}", slotNo, ret);
                        // A status above 1 counts as a card present; breaking here skips the
                        // power-off below, so the slot stays open.
                        if (ret > 1) {
                            foundIc = true;
                            break;
                        }
                    }
                    if (rfOpened) {
                        long start = System.currentTimeMillis();
                        final long delay = 100;
                        ret = 0;
                        // Status is polled repeatedly for about 100 ms per pass. A value of 1 or
                        // less keeps waiting; 2 calls onMultipleCards on every poll while it
                        // lasts; any higher value is a card whose type toRfCardType maps.
                        while (System.currentTimeMillis() - start <= delay) {
                            ret = Ddi.ddi_rf_get_status();
                            LogUtils.debug("ddi_rf_get_status = {}", ret);
                            if (ret <= 1)
                                continue;
                            else if (ret == 2) {
                                listener.onMultipleCards();
                                continue;
                            } else {
                                foundRf = true;
                                cardInfoEntity.setRfCardType(toRfCardType(ret));
                                break;
                            }
                        }
                        if (foundRf)
                            break;
                    }
                    // An ICC slot with no card is powered off and closed, so the next pass opens
                    // it afresh.
                    if (!foundIc && iccOpened) {
                        LogUtils.debug("close icc slot {}", slotNo);
                        Ddi.ddi_iccpsam_poweroff(slotNo);
                        Ddi.ddi_iccpsam_close(slotNo);
                    }

                    if (android.os.Build.MODEL.equals("G870")) {
                        if (!foundRf && rfOpened) {
                            LogUtils.debug("close rf");
                            Ddi.ddi_rf_poweroff();
                            Ddi.ddi_rf_close();
                        }
                    }
                }
                if (isErr || timedOut || interrupted)
                    break;
                if (foundMag || foundIc || foundRf)
                    break;
            }

            LogUtils.debug("isErr {},isTimeout {},isInterrupted {}",isErr,timedOut,interrupted);
            LogUtils.debug("isFoundMag {},isFoundIc {},isFoundRf {}",foundMag,foundIc,foundRf);
            // This closes devices according to the last request's flags and the init flags. Clearing the list makes
            // the next startSearch reset state.
            stop();
            requests.clear();
            // The listener is the one from the last request handled. A timeout reports -3;
            // otherwise a swipe request gets -5999 and other requests get errCode. An interrupted
            // search reports nothing.
            if (isErr || timedOut) {
                if (magOpened) {
                        listener.onCardInfo(timedOut ? -3 : -5999, cardInfoEntity);
                } else
                    listener.onCardInfo(timedOut?-3:errCode, cardInfoEntity);
            }
            // Success reports 0. The callback runs after the list is cleared, so a startSearch
            // made from inside it begins a fresh search.
            if (foundMag || foundIc || foundRf) {
                listener.onCardInfo(0, cardInfoEntity);
            }
        }
    }

    /**
     * Returns 7, the bit flags 1, 2 and 4 combined.
     */
    private int getPollType(){
        int result = 0;
        // poll flags passed to ddi_rf_poweron
        result |= 1;
        result |= 2;
        result |= 4;
        return result;
    }

    /**
     * Maps a ddi_rf_get_status card code to the API enum: 5 and 8 both give S50, 6 and 11 both
     * give MEMORY_OTHER, and codes outside 3–13 return null.
     */
    public static RfCardTypeEnum toRfCardType(int ddiRfCardType) {
        RfCardTypeEnum cardType = null;
        switch (ddiRfCardType) {
            case 3:
                cardType = RfCardTypeEnum.TYPE_A_CPU;
                break;
            case 4:
                cardType = RfCardTypeEnum.TYPE_B_CPU;
                break;
            case 5:
                cardType = RfCardTypeEnum.S50;
                break;
            case 6:
                cardType = RfCardTypeEnum.MEMORY_OTHER;
                break;
            case 7:
                cardType = RfCardTypeEnum.FELICA;
                break;
            case 8:
                cardType = RfCardTypeEnum.S50;
                break;
            case 9:
                cardType = RfCardTypeEnum.S70;
                break;
            case 10:
                cardType = RfCardTypeEnum.ULTRALIGHT;
                break;
            case 11:
                cardType = RfCardTypeEnum.MEMORY_OTHER;
                break;
            case 12:
                cardType = RfCardTypeEnum.S50_PRO;
                break;
            case 13:
                cardType = RfCardTypeEnum.S70_PRO;
                break;
        }

        return cardType;
    }

}
