/*
 * Walks a smart terminal through one session on the device engine: device info and clock, PIN pad
 * keys and an online PIN, a swiped card search, a printed receipt and a contact EMV transaction
 * that goes online. Card, key and receipt input is queued on Terminal before the call that
 * consumes it. Results come back through listeners into a latch or blocking queues, and the test
 * thread waits on those for at most 10 or 20 seconds. The system service is registered and bound
 * first so that the engine's system-level calls reach it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceInfo;
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.obmelio.ddiinterface.sim.Terminal;
import com.synerio.smartpos.systemservice.SystemInterfaceService;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.oaf.apiv3.emv.CandidateAppInfoEntity;
import com.dorvovan.oaf.apiv3.emv.EmvDataSourceEnum;
import com.dorvovan.oaf.apiv3.emv.EmvEntryModeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.emv.EmvOnlineResultEntity;
import com.dorvovan.oaf.apiv3.emv.EmvProcessFlowEnum;
import com.dorvovan.oaf.apiv3.emv.EmvProcessResultEntity;
import com.dorvovan.oaf.apiv3.emv.EmvTransConfigurationEntity;
import com.dorvovan.oaf.apiv3.emv.OnEmvProcessListener2;
import com.dorvovan.oaf.apiv3.emv.PromptEnum;
import com.obmelio.ddiinterface.sim.Cards;

import java.util.Collections;
import java.util.List;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A POS app on the smart POS SDK (apiv3), on the driver and system-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SmartPosExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemInterfaceService systemApp = new SystemInterfaceService(app);
        // Robolectric answers a bindService for this component with systemApp, so the binding made
        // by init reaches this in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT, systemApp);

        DeviceEngine engine = APIProxy.getDeviceEngine(app);
        SystemServiceBinder.getInstance().init(app);
        // Runs the main looper so the service connection callback is delivered before the engine
        // is used.
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo info = engine.getDeviceInfo();
        System.out.println("device: sn=" + info.getSn() + " model=" + info.getModel() + " sdk=" + info.getSdkVer());
        engine.setSystemClock("20240102030405");
        // systemTime is what the service object recorded, so this line shows whether the engine's
        // call reached it; the platform variant is then called with the same string.
        System.out.println("system clock set to " + systemApp.systemTime);
        System.out.println("platform setSystemClock -> " + engine.getPlatform().setSystemClock("20240102030405"));

        // PIN pad: a master key, a PIN key sent under it, its check value, then a PIN typed on the pad
        PinPad pinPad = engine.getPinPad();
        pinPad.initPinPad(PinPadTypeEnum.INTERNAL);
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        byte[] tmk = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] tpk = hex("FEDCBA98765432100123456789ABCDEF");
        // the host sends the PIN key encrypted under the master key (TDES ECB)
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        // DESede takes a 24-byte key. copyOf pads the 16-byte key with 8 zero bytes, and the
        // arraycopy overwrites them with the key's first 8 bytes. For bytes b0..b15 the result is
        // b0..b15 followed by b0..b7, that is K1 K2 K1.
        byte[] tmk24 = Arrays.copyOf(tmk, 24);
        System.arraycopy(tmk, 0, tmk24, 16, 8);
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tmk24, "DESede"));
        // The master key goes to index 1 in the clear with length 16. The PIN key then goes to the
        // same index encrypted under that master key.
        System.out.println("writeMKey -> " + pinPad.writeMKey(1, tmk, 16));
        System.out.println("writeWKey(PINKEY) -> " + pinPad.writeWKey(1, WorkKeyTypeEnum.PINKEY, tdes.doFinal(tpk), 16));
        // The check value is computed by the pad from the PIN key it now holds, so the printout
        // shows which key it recovered.
        System.out.println("PIN key check value: " + hexOf(pinPad.calcWKeyKCV(1, WorkKeyTypeEnum.PINKEY)));
        Terminal.queuePinKeys("1234E"); // the cardholder types 1234 and confirms
        CountDownLatch entered = new CountDownLatch(1);
        // Allows only 4-digit PINs and uses ISO 9564 format 0, where the PIN block is built from
        // the PIN and the account number passed here as bytes.
        int started = pinPad.inputOnlinePin(new int[]{4}, 30, "4761739001010119".getBytes(), 1,
                PinAlgorithmModeEnum.ISO9564FMT0, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        System.out.println("PIN entry -> " + retCode + ", PIN block " + hexOf(data));
                        entered.countDown();
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                        System.out.println("key " + (char) keyCode);
                    }
                });
        System.out.println("inputOnlinePin -> " + started);
        // The result of the wait is not checked, so after 10 s the flow moves on whether or not a
        // PIN result came.
        entered.await(10, TimeUnit.SECONDS);

        // card search: the customer swipes a card
        Terminal.queueSwipe(null, "6225880000000000=25122010000000000000", null, 0);
        BlockingQueue<CardInfoEntity> cards = new LinkedBlockingQueue<>();
        // The listener ignores the result code and only queues the card for the test thread.
        int ret = engine.getCardReader().searchCard(new HashSet<>(Arrays.asList(CardSlotTypeEnum.SWIPE,
                CardSlotTypeEnum.ICC1, CardSlotTypeEnum.RF)), 10, (code, card) -> cards.add(card));
        // poll returns null if no card arrives within 10 s.
        CardInfoEntity card = poll(cards);
        System.out.println("searchCard -> " + ret + ", slot " + card.getCardExistslot() + ", card " + card.getCardNo()
                + ", expiry " + card.getExpiredDate() + ", chip " + card.isICC());

        // receipt
        Printer printer = engine.getPrinter();
        printer.initPrinter();
        printer.appendPrnStr("SALE", 32, AlignEnum.CENTER, true);
        printer.appendPrnStr("CARD", card.getCardNo(), 24, false);
        printer.appendPrnStr("TOTAL", "12.34", 24, true);
        printer.appendQRcode("TXN000001", 200, AlignEnum.CENTER);
        BlockingQueue<Integer> printed = new LinkedBlockingQueue<>();
        // startPrint reports its result code through printed::add, and the poll below waits up to
        // 10 s for that code.
        printer.startPrint(true, printed::add);
        // Terminal.printed() lists what reached the printer, so its size shows how many items
        // arrived.
        System.out.println("print -> " + poll(printed) + ", the printer holds " + Terminal.printed().size() + " items");

        // EMV v2: an AID, a chip card in the slot, a sale of 100.00 that goes online and is approved
        EmvHandler2 emv = engine.getEmvHandler2("pos");
        System.out.println("setAidParaList -> " + emv.setAidParaList(Collections.singletonList("9F0607A00000000310109F1B0400001388")));
        // The card is inserted into slot 0 with its answers set up before emvProcess starts.
        Terminal.insertCard(0, Cards.hex("3B00"), Terminal.table(
                "00A4040007A0000000031010", "6F168407A0000000031010A50B50064352454449548701019000",
                "80A8", "80061C00080101009000",
                "00B2010C", "704357134761739001010119D25122011143804400000F5A0847617390010101195F2403251231"
                        + "5F3401018C089F02069A039F37048D028A028E0A000000000000000002009000",
                "80AE80", "800B8000011122334455667788" + "9000",
                "80AE40", "800B4000021122334455667788" + "9000",
                "0082", "9000"));
        EmvTransConfigurationEntity sale = new EmvTransConfigurationEntity();
        sale.setTransAmount("10000");
        sale.setTransDate("240102");
        sale.setTransTime("030405");
        sale.setEmvEntryModeEnum(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT);
        sale.setEmvProcessFlowEnum(EmvProcessFlowEnum.EMV_PROCESS_FLOW_STANDARD);
        BlockingQueue<Integer> emvDone = new LinkedBlockingQueue<>();
        // Each kernel callback answers straight away through its matching emv.onSet… call, so no
        // step waits for user input.
        emv.emvProcess(sale, new OnEmvProcessListener2() {
            public void onSelApp(List<String> names, List<CandidateAppInfoEntity> infos, boolean first) {
                // Picks the first candidate application, index 0.
                emv.onSetSelAppResponse(0);
            }

            public void onTransInitBeforeGPO() {
                emv.onSetTransInitBeforeGPOResponse(true);
            }

            public void onConfirmCardNo(CardInfoEntity cardInfo) {
                emv.onSetConfirmCardNoResponse(true);
            }

            public void onCardHolderInputPin(boolean isOnlinePin, int leftTimes) {
                System.out.println("EMV asks for " + (isOnlinePin ? "an online" : "an offline") + " PIN, tries left " + leftTimes);
                emv.onSetPinInputResponse(true, false);
            }

            public void onContactlessTapCardAgain() {
            }

            public void onOnlineProc() {
                // Reads the card data and tag 9F02 from the kernel to show what an online request
                // would carry.
                CardInfoEntity c = emv.getEmvCardDataInfo();
                System.out.println("EMV online request: card " + c.getCardNo() + ", amount (9F02) "
                        + ByteUtils.byteArray2HexString(emv.getTlv(new byte[]{(byte) 0x9F, 0x02}, EmvDataSourceEnum.FROM_KERNEL)));
                // The host reply is built locally with a response code and an authorisation code,
                // then handed back with 0 as the first argument.
                EmvOnlineResultEntity host = new EmvOnlineResultEntity();
                host.setRejCode("00");
                host.setAuthCode("123456");
                emv.onSetOnlineProcResponse(0, host);
            }

            public void onPrompt(PromptEnum prompt) {
                emv.onSetPromptResponse(true);
            }

            public void onRemoveCard() {
                emv.onSetRemoveCardResponse();
            }

            public void onFinish(int retCode, EmvProcessResultEntity result) {
                // Only the return code leaves the callback, and the queue hands it to the waiting
                // test thread.
                emvDone.add(retCode);
            }
        });
        try {
            // Waits up to 20 s; a timeout prints null.
            System.out.println("EMV transaction finished -> " + emvDone.poll(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads two characters per byte, so an odd-length string drops its last character and a
     * non-hex pair throws NumberFormatException. For example, "FF" parses to 255 and is cast to
     * byte -1.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Returns the text null for a null array, so printing a missing PIN block or check value does
     * not throw. Each byte is masked to 0..255 and written as two uppercase digits, so -1 becomes
     * FF.
     */
    static String hexOf(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            sb.append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Waits up to 10 s and returns null on timeout. An interrupt is turned into an unchecked
     * IllegalStateException.
     */
    private static <T> T poll(BlockingQueue<T> queue) {
        try {
            return queue.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
