/*
 * Drives a PlatformImpl built on the Robolectric application after SmartPos.engine() has bound
 * SystemInterfaceService. It checks the return codes and the home-button and mobile-data flags
 * that SmartPos.service records.
 */
package com.dorvovan.oaf.apiv3.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.SmartPos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The 011 platform twin: its calls, once obfuscated, reach the same system-service members. */
@RunWith(RobolectricTestRunner.class)
public class PlatformImplTest {

    @Test
    public void callsReachTheSystemService() throws Exception {
        // Must run first: it binds the service and sets SmartPos.service to the instance the
        // assertions read.
        SmartPos.engine();
        PlatformImpl platform = new PlatformImpl(RuntimeEnvironment.getApplication());
        BlockingQueue<Integer> results = new ArrayBlockingQueue<>(2);
        // Install and uninstall return 0 at once and report their outcome later through the
        // callback. poll waits up to 10 seconds for each outcome, and the queue holds two.
        assertEquals(0, platform.installApp("/nonexistent.apk", results::add));
        assertEquals(Integer.valueOf(-20103), results.poll(10, TimeUnit.SECONDS));
        assertEquals(0, platform.uninstallApp("com.unknown", results::add));
        assertEquals(Integer.valueOf(-20201), results.poll(10, TimeUnit.SECONDS));

        assertEquals(0, platform.enableUsbCdc());
        // The USB CDC status is read back through the same platform and must be true after
        // enabling.
        assertTrue(platform.getUsbCdcStatus());
        assertEquals(0, platform.disableHomeButton());
        assertTrue(SmartPos.service.homeDisabled);
        assertEquals(0, platform.enableHomeButton());
        assertFalse(SmartPos.service.homeDisabled);
        assertEquals(0, platform.enableMobileData());
        assertTrue(SmartPos.service.dataEnabled);
        assertEquals(0, platform.setNtpServer("pool.ntp.org"));
        // A server name containing a semicolon is refused with -2, while a plain host name gives
        // 0.
        assertEquals(-2, platform.setNtpServer("a;reboot"));
        assertEquals(-1, platform.forceStopApp("x"));
    }
}
