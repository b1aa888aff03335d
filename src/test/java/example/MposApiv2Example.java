/*
 * Uses the older callback API against an in-process card reader. After setting up the SPP layer
 * and the event bus, it connects through BlueToothAPI, then requests device info through DeviceAPI
 * and a card check through CardAPI. Each step owns a one-count latch that its callback opens, and
 * await pumps the main looper until that happens. The device and card callbacks are dynamic
 * proxies made by printing, so any callback method counts as the answer. The finally block
 * unregisters the APIs and the SPP layer and closes the reader, whether or not a step fails.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dorvovan.libbluetooth.SppConnectMain;
import com.dorvovan.oaf.apiv2.BlueToothOperateListener;
import com.dorvovan.oaf.apiv2.CallBackCardInterface;
import com.dorvovan.oaf.apiv2.CallBackDeviceInterface;
import com.dorvovan.oaf.datahub.device.mpos.DeviceInfo;
import com.dorvovan.oaf.datahub.device.paymentmedium.CheckCardBean;
import com.dorvovan.oaf.mpos.BlueToothAPI;
import com.dorvovan.oaf.mpos.CardAPI;
import com.dorvovan.oaf.mpos.DeviceAPI;
import com.dorvovan.stubs.mposreader.MposReader;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import oaf.datahub.DatahubInit;

import org.fenvivio.Event;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POS app on 002's mPOS apiv2: connects the card reader over SPP, reads its info, checks a swiped card. */
@RunWith(RobolectricTestRunner.class)
public class MposApiv2Example {
    private static final String MAC = "00:11:22:33:44:77";

    /**
     * Pumps the main looper every 10 ms until the latch is open or 15 s have passed, then fails
     * with a message if the latch is still closed.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the card reader", latch.getCount() == 0);
    }

    /** A callback that prints every call and counts the latch down. */
    @SuppressWarnings("unchecked")
    private static <T> T printing(Class<T> type, CountDownLatch latch) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // Calls to the Object methods on the proxy are answered without touching the latch:
            // equals compares by identity, and everything else gets 0.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == args[0] : 0;
            // Only the first argument is printed; a callback with no arguments prints null.
            Object a = args == null ? null : args[0];
            // DeviceInfo and CheckCardBean arguments are shortened to a few fields so the printed
            // line stays readable.
            if (a instanceof DeviceInfo) a = "sn " + ((DeviceInfo) a).getSn() + ", firmware " + ((DeviceInfo) a).getFirmwareVersion();
            if (a instanceof CheckCardBean) a = "card type " + ((CheckCardBean) a).getCardType() + ", PAN " + ((CheckCardBean) a).getCardNumber();
            System.out.println(m.getName() + ": " + a);
            // Every interface call counts down, so a latch of 1 opens on the first callback of any
            // kind, whichever method it is.
            latch.countDown();
            return null;
        });
    }

    @Test
    public void connectsReadsTheDeviceAndChecksACard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MposReader reader = new MposReader().attachSpp(MAC);
        reader.card = MposReader.Card.MAG;
        SppConnectMain.getInstance().init(app);
        // EventBus throws if the same subscriber registers twice, so registration is skipped when
        // the subscriber is already registered.
        if (!EventBus.getDefault().isRegistered(DatahubInit.getInstance())) EventBus.getDefault().register(DatahubInit.getInstance());
        final CountDownLatch connected = new CountDownLatch(1);
        BlueToothAPI bt = new BlueToothAPI();
        bt.setCallback(new BlueToothOperateListener() {
            public void onReceiveDiscoveredDevice(BluetoothDevice device) {
            }

            public void onReceiveDeviceConnected() {
                System.out.println("connected to " + MAC);
                connected.countDown();
            }

            public void onReceiveDeviceDisConnected() {
                System.out.println("disconnected");
            }
        });
        try {
            // The outcome arrives through the listener set above, and only
            // onReceiveDeviceConnected opens the connected latch.
            bt.requestConnectBlueTooth(Event.ConnectType.SPP, MAC, Event.ConnectMachine.K200);
            await(connected);

            CountDownLatch info = new CountDownLatch(1);
            DeviceAPI device = new DeviceAPI();
            device.setCallback(printing(CallBackDeviceInterface.class, info));
            device.requestDeviceInfo();
            await(info);

            CountDownLatch card = new CountDownLatch(1);
            CardAPI cardApi = new CardAPI();
            cardApi.setCallback(printing(CallBackCardInterface.class, card));
            cardApi.requestCheckCard(3, 60, 0, 0);
            await(card);
        } finally {
            CardAPI.unRegister();
            DeviceAPI.unRegister();
            bt.requestDisConnectBlueTooth(Event.ConnectType.SPP);
            // Runs the queued main-looper work, such as callbacks posted by the disconnect, before
            // the SPP layer is unregistered.
            shadowOf(Looper.getMainLooper()).idle();
            SppConnectMain.getInstance().unRegister();
            BlueToothAPI.unRegister();
            reader.close();
        }
    }
}
