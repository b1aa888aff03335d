/*
 * Exercises the apiv3 DeviceEngine that SmartPos.engine() returns. It checks that this is the same
 * engine APIProxy builds from the application context, and that device info, clock, app install
 * and removal, USB CDC, reboot, home button, beep and PPS calls reach SmartPos.service or the
 * Terminal and Cards driver classes. Results reported later arrive through an OnAppOperatListener
 * that adds each code to a bounded queue, which the tests poll with a 10 s timeout.
 */
package com.dorvovan.oaf.apiv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.dorvovan.oaf.apiv3.platform.Platform;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceEngineTest {

    private DeviceEngine engine;
    /**
     * Capacity 4 is enough: add throws IllegalStateException on a full ArrayBlockingQueue, and no
     * test here expects more than two results.
     */
    private final BlockingQueue<Integer> results = new ArrayBlockingQueue<>(4);
    private final OnAppOperatListener listener = results::add;

    @Before
    public void setUp() {
        engine = SmartPos.engine();
    }

    @Test
    public void engineIsCreatedOnceFromTheApplicationContext() {
        // assertSame shows the application context yields this very engine, not a second one.
        assertSame(engine, APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()));
        assertTrue(engine.getPlatform() instanceof com.dorvovan.oaf.apiv3.platform.PlatformImpl);
        assertNull(engine.getQueuePrinter());
    }

    @Test
    public void deviceInfoComesFromTheDriverAndSystemProperties() {
        Terminal.setSerialNumber("N86000123");
        DeviceInfo info = engine.getDeviceInfo();
        assertEquals("N86000123", info.getSn());
        // The SDK version is fixed and the KSN is empty.
        assertEquals("3.08.006", info.getSdkVer());
        assertEquals(Build.MODEL, info.getModel());
        assertEquals("", info.getKsn());

        // Once ro.xgd.type is set, it replaces Build.MODEL as the model.
        ShadowSystemProperties.override("ro.xgd.type", "N86");
        info = engine.getDeviceInfo();
        assertEquals("N86", info.getModel());
        assertEquals("XGD-MCL V3.2", info.getEmvKernelVersionInfo().emvPayPassKernelVersion);
    }

    @Test
    public void systemClockReachesTheSystemServiceOnlyWhenComplete() {
        // The 4-digit value is not passed on. Only the full 14-digit value reaches the service.
        engine.setSystemClock("2024");
        assertNull(SmartPos.service.systemTime);
        engine.setSystemClock("20240102030405");
        assertEquals("20240102030405", SmartPos.service.systemTime);
    }

    @Test
    public void silentInstallAndUninstallReportThroughTheListener() throws Exception {
        // An empty path is refused at once with -2 and no listener result. A missing file is
        // accepted with 0 and then fails through the listener with -1.
        assertEquals(-2, engine.installApp("", listener));
        assertEquals(0, engine.installApp("/nonexistent.apk", listener));
        assertEquals(Integer.valueOf(-1), results.poll(10, TimeUnit.SECONDS));

        // The package must be in the service's list for the uninstall to report 0 and remove it.
        SmartPos.service.installedPackages.add("com.example.demo");
        assertEquals(0, engine.uninstallApp("com.example.demo", listener));
        assertEquals(Integer.valueOf(0), results.poll(10, TimeUnit.SECONDS));
        assertFalse(SmartPos.service.installedPackages.contains("com.example.demo"));
        // No further result arrived, so each call reported once.
        assertTrue(results.isEmpty());
    }

    @Test
    public void platformControlsReachTheServiceAndDriver() throws Exception {
        Platform platform = engine.getPlatform();
        assertEquals(0, platform.setSystemClock("20240102030405"));
        assertEquals("20240102030405", SmartPos.service.systemTime);
        // A 3-digit clock value gets -2.
        assertEquals(-2, platform.setSystemClock("123"));

        assertEquals(0, platform.installApp("/nonexistent.apk", listener));
        // Through Platform the same failures report -20103 and -20201, not the engine's -1.
        assertEquals(Integer.valueOf(-20103), results.poll(10, TimeUnit.SECONDS));
        assertEquals(0, platform.uninstallApp("com.unknown", listener));
        assertEquals(Integer.valueOf(-20201), results.poll(10, TimeUnit.SECONDS));

        assertEquals(0, platform.enableUsbCdc());
        assertTrue(platform.getUsbCdcStatus());
        assertEquals(0, platform.disableUsbCdc());
        assertFalse(platform.getUsbCdcStatus());

        assertEquals(0, platform.rebootDevice());
        assertTrue(SmartPos.service.rebooted);
        assertEquals(0, platform.disableHomeButton());
        assertTrue(SmartPos.service.homeDisabled);

        platform.setBeepMode(com.dorvovan.oaf.apiv3.platform.BeepVolumeModeEnum.BEEP_MODE_CUSTOM, 7);
        // The custom level lands at index 1 of the driver's beep volume array.
        assertEquals(7, Terminal.beepVolume()[1]);
    }

    @Test
    public void ppsControlSendsTheRequestedSwitch() {
        Platform platform = engine.getPlatform();
        // RF is refused with -2. For PSAM1 the driver's slot 1 switch follows each call.
        assertEquals(-2, platform.enableIccPsamPPSControl(true, com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.RF));
        assertEquals(0, platform.enableIccPsamPPSControl(true, com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.PSAM1));
        assertTrue(com.obmelio.ddiinterface.sim.Cards.pps(1));
        assertEquals(0, platform.enableIccPsamPPSControl(false, com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum.PSAM1));
        assertFalse(com.obmelio.ddiinterface.sim.Cards.pps(1));
    }
}
