package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceInfo;
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.obmelio.ddiinterface.sim.Terminal;
import com.synerio.smartpos.systemservice.SystemInterfaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A POS app on the smart POS SDK (apiv3), on the driver and system-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartPosExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        SystemInterfaceService systemApp = new SystemInterfaceService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT, systemApp);

        DeviceEngine engine = APIProxy.getDeviceEngine(app);
        SystemServiceBinder.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo info = engine.getDeviceInfo();
        System.out.println("device: sn=" + info.getSn() + " model=" + info.getModel() + " sdk=" + info.getSdkVer());
        engine.setSystemClock("20240102030405");
        System.out.println("system clock set to " + systemApp.systemTime);
        System.out.println("platform setSystemClock -> " + engine.getPlatform().setSystemClock("20240102030405"));

        // card search: the customer swipes a card
        Terminal.queueSwipe(null, "6225880000000000=25122010000000000000", null, 0);
        BlockingQueue<CardInfoEntity> cards = new LinkedBlockingQueue<>();
        int ret = engine.getCardReader().searchCard(new HashSet<>(Arrays.asList(CardSlotTypeEnum.SWIPE,
                CardSlotTypeEnum.ICC1, CardSlotTypeEnum.RF)), 10, (code, card) -> cards.add(card));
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
        printer.startPrint(true, printed::add);
        System.out.println("print -> " + poll(printed) + ", the printer holds " + Terminal.printed().size() + " items");
    }

    private static <T> T poll(BlockingQueue<T> queue) {
        try {
            return queue.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
