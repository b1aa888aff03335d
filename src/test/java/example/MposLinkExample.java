/*
 * Brings up a BLE link to an in-process card reader through the SDK's Communication object, then
 * sends a small firmware file through updateTerminalFirmware. Afterwards it reports how many bytes
 * the reader holds. Each phase waits on its own latch, which one callback counts down while the
 * main looper is pumped. The reader's firmware version is set before the reader is attached, and
 * the temporary file exists only for the update.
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
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareListener;
import com.dorvovan.oaf.api.terminal.OnUpdateFirmwareResultEnum;
import com.dorvovan.oaf.api.terminal.UpdateProgressEntity;
import com.dorvovan.stubs.mposreader.MposReader;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.fenvivio.ConnSession;
import org.fenvivio.Event;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A POS app on the mPOS link: connects a K100 card reader over BLE with open(BLE) and startConnect,
 * then updates the reader's firmware over the link and prints the progress.
 */
@RunWith(RobolectricTestRunner.class)
public class MposLinkExample {
    private static final String MAC = "00:11:22:33:44:55";

    /**
     * Idles the main looper in 10 ms steps for up to 15 s, then fails if the latch has not reached
     * zero.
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
    public void bleLinkAndFirmwareUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both the connect and the scan permission for the BLE path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        MposReader reader = new MposReader();
        reader.firmwareVersion = "V60.1.0";
        reader.attachBle(MAC);
        Communication communication = SdkProxy.getCommunication();
        communication.open(Event.ConnectType.BLE, app);
        final CountDownLatch connected = new CountDownLatch(1);
        communication.startConnect(MAC, new OnDeviceConnectListener() {
            @Override
            public void onDeviceConnected() {
                connected.countDown();
            }

            @Override
            public void onDeviceDisConnected() {
                System.out.println("disconnected");
            }
        });
        // Only onDeviceConnected opens this latch; a disconnect is only printed.
        await(connected);
        System.out.println("BLE link up to " + MAC + ", machine " + ConnSession.getInstance().getConnectMachine());

        // The image is 100 zero bytes in a temporary file, and the reader's firmwareImage is
        // printed afterwards to show how many bytes it took in.
        File firmware = File.createTempFile("k100", ".bin");
        Files.write(firmware.toPath(), new byte[100]);
        final CountDownLatch done = new CountDownLatch(1);
        // Only onUpdatePosAppAndFirmware opens the latch, so a result reported only through
        // onUpdateCore would leave the wait to fail after 15 s.
        communication.getTerminal().updateTerminalFirmware(firmware.getPath(), new OnUpdateFirmwareListener() {
            @Override
            public void onUpdatePosAppAndFirmware(OnUpdateFirmwareResultEnum result) {
                System.out.println("firmware update: " + result);
                done.countDown();
            }

            @Override
            public void onUpdateCore(OnUpdateFirmwareResultEnum result) {
            }

            @Override
            public void onUpdateProcess(UpdateProgressEntity data) {
                // Progress reports only print and never count down.
                System.out.println("firmware update progress: " + data.getProgress() + "%");
            }
        });
        await(done);
        System.out.println("firmware bytes the reader holds: " + reader.firmwareImage.size());
        firmware.delete();
    }
}
