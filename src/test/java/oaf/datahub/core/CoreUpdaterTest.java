/*
 * Calls CmdMgr.onUpdateCore with a Robolectric BluetoothGatt handed to the OtaManager singleton,
 * and sees the outcome only through OtaResult events on the default EventBus. In the transfer test
 * a 200-byte image sits in a temporary file and the GATT offers a service with UUID b.a. The test
 * expects RESULT_UPDATING events with strictly rising percent, a final RESULT_SUCCESS at 100, and
 * characteristic writes that join back into the image. The refusal test checks a missing file, a
 * null GATT and a GATT without that service, in that order.
 */
package oaf.datahub.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.quintic.libota.b;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oaf.datahub.aio.OtaManager;
import oaf.datahub.protocol.CmdMgr;
import oaf.datahub.protocol.OtaEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * K100 firmware update over BLE: the checks before it starts, then the file written to the OTA
 * service with rising progress and a final success.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Collector collector = new Collector();
    /**
     * Bytes of each characteristic write reported by the GATT callback, appended in callback
     * order.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public static class Collector {
        final BlockingQueue<OtaEvent.OtaResult> results = new LinkedBlockingQueue<>();

        /**
         * Called by EventBus by reflection on the onEvent name. Each result is queued so the test
         * can wait for it.
         */
        public void onEvent(OtaEvent.OtaResult result) {
            results.add(result);
        }
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(collector);
        // OtaManager is a singleton, so without this a GATT set in one test would still be there
        // for the next.
        OtaManager.getInstance().setGatt(null);
    }

    private OtaEvent.OtaResult nextResult() throws InterruptedException {
        // A missing event fails at once instead of returning null, so the progress loop cannot
        // spin on null or wait forever; each event gets up to 5 seconds.
        OtaEvent.OtaResult result = collector.results.poll(5, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no OtaResult");
        }
        return result;
    }

    /**
     * A GATT whose writes are collected, holding the given service.
     */
    private BluetoothGatt gattWith(UUID serviceUuid) {
        Application app = RuntimeEnvironment.getApplication();
        // connectGatt needs BLUETOOTH_CONNECT on recent Android levels, so the permission is
        // granted to the app first.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .connectGatt(app, false, new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        // Each reported write is appended to written, so the test can compare the
                        // joined bytes with the image.
                        written.write(c.getValue(), 0, c.getValue().length);
                    }
                });
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Only the service UUID comes from the caller; the characteristic gets a random UUID and
        // write-only properties.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Discovery makes the service added to the shadow visible through the GATT's service list.
        gatt.discoverServices();
        return gatt;
    }

    @Test
    public void firmwareIsWrittenToTheOtaService() throws Exception {
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) {
            // The cast keeps the low 8 bits, so i = 37 gives 259 and stores 3. The bytes vary, so
            // writes that arrive out of order or are repeated show up in the final comparison.
            image[i] = (byte) (i * 7);
        }
        File file = folder.newFile("k100.bin");
        Files.write(file.toPath(), image);
        OtaManager.getInstance().setGatt(gattWith(b.a));

        CmdMgr.getInstance().onUpdateCore(file.getPath());
        int last = -1;
        OtaEvent.OtaResult result;
        // last starts at -1 so that a first report of 0 percent passes. The loop ends at the first
        // result that is not RESULT_UPDATING, and that result is checked below.
        while ((result = nextResult()).getResultcode() == OtaEvent.ResultCode.RESULT_UPDATING) {
            assertTrue(result.getInfo().getPersent() > last);
            last = result.getInfo().getPersent();
        }
        assertEquals(OtaEvent.ResultCode.RESULT_SUCCESS, result.getResultcode());
        assertEquals(100, result.getInfo().getPersent());
        // Passes only if every image byte was written once and in order, with nothing extra.
        assertArrayEquals(image, written.toByteArray());
    }

    @Test
    public void updateIsRefusedWithoutFileConnectionOrOtaService() throws Exception {
        File file = folder.newFile("k100.bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});

        // The GATT is still null here, yet the result is ERR_FILE_NOT_EXIST, so the file is
        // checked before the connection.
        CmdMgr.getInstance().onUpdateCore(new File(folder.getRoot(), "missing.bin").getPath());
        assertEquals(OtaEvent.ResultCode.ERR_FILE_NOT_EXIST, nextResult().getResultcode());

        OtaManager.getInstance().setGatt(null);
        CmdMgr.getInstance().onUpdateCore(file.getPath());
        assertEquals(OtaEvent.ResultCode.ERR_NOT_CONNECT, nextResult().getResultcode());

        // A GATT whose only service is not b.a gets ERR_NOT_SUPPORT_OTA even though the file
        // exists.
        OtaManager.getInstance().setGatt(gattWith(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")));
        CmdMgr.getInstance().onUpdateCore(file.getPath());
        assertEquals(OtaEvent.ResultCode.ERR_NOT_SUPPORT_OTA, nextResult().getResultcode());
    }
}
