/*
 * Connects to an in-process card reader over SPP through the SDK's Communication object, then asks
 * for terminal info, battery state and terminal time all at once. Each phase waits on a
 * CountDownLatch that its callbacks count down while await pumps the main looper. One listener
 * serves all three terminal requests, so the second phase ends only after three callbacks of any
 * of its kinds.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.SdkProxy;
import com.dorvovan.oaf.api.communication.Communication;
import com.dorvovan.oaf.api.communication.OnDeviceConnectListener;
import com.dorvovan.oaf.api.terminal.DateTimeEntity;
import com.dorvovan.oaf.api.terminal.OnGetTerminalInfoListener;
import com.dorvovan.oaf.api.terminal.TerminalInfoEntity;
import com.dorvovan.stubs.mposreader.MposReader;

import java.util.concurrent.CountDownLatch;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POS app connecting to the mPOS card reader over Bluetooth SPP and asking it who it is. */
@RunWith(RobolectricTestRunner.class)
public class MposConnectExample {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Idles the main looper, where the SDK delivers its callbacks, in 10 ms steps for up to 15 s.
     * It fails if the latch has not reached zero by then.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (latch.getCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer from the card reader", latch.getCount() == 0);
    }

    @Test
    public void connectsAndReadsTheTerminalInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The reader is attached to the Bluetooth address before open and startConnect use that
        // address.
        MposReader reader = new MposReader().attachSpp(MAC);
        Communication communication = SdkProxy.getCommunication();
        try {
            communication.open(Event.ConnectType.SPP, app);
            // Only onDeviceConnected counts down, so a disconnect leaves the latch closed and the
            // wait fails after 15 s.
            final CountDownLatch connected = new CountDownLatch(1);
            communication.startConnect(MAC, new OnDeviceConnectListener() {
                @Override
                public void onDeviceConnected() {
                    System.out.println("connected to " + MAC);
                    connected.countDown();
                }

                @Override
                public void onDeviceDisConnected() {
                    System.out.println("disconnected");
                }
            });
            await(connected);
            // Prints the connection status together with the machine recorded in the shared
            // ConnSession once the link is up.
            System.out.println("connection status: " + communication.getConnectionStatus()
                    + ", machine: " + ConnSession.getInstance().getConnectMachine());

            // Three requests with one count each. For example, after two answers the count is
            // still 1, so await fails after 15 s.
            final CountDownLatch answers = new CountDownLatch(3);
            OnGetTerminalInfoListener listener = new OnGetTerminalInfoListener() {
                @Override
                public void onGetTerminalInfo(TerminalInfoEntity info) {
                    System.out.println("terminal SN " + info.getSn() + ", firmware " + info.getFirmwareVersion()
                            + ", app " + info.getAppVersion());
                    answers.countDown();
                }

                @Override
                public void onReceiveBatteryState(boolean state) {
                    System.out.println("battery ok: " + state);
                    answers.countDown();
                }

                @Override
                public void onGetTerminalTime(DateTimeEntity time) {
                    System.out.println("terminal time: " + time.getDate() + " " + time.getTime());
                    answers.countDown();
                }
            };
            communication.getTerminal().getTerminalInfo(listener);
            communication.getTerminal().getBatteryState(listener);
            communication.getTerminal().getTerminalTime(listener);
            // The answers may arrive in any order; only their number matters to the latch.
            await(answers);
        } finally {
            // Runs in finally, so the SDK link and the reader are closed even when a wait fails.
            communication.close();
            reader.close();
        }
    }
}
