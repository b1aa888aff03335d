/*
 * Checks the engine from SmartPos.engine() against Terminal for device info, LED state and the
 * security module's SM3 and SM2 work. setUp builds a new engine, and with it a freshly reset
 * Terminal, before each test. Each check reads either the engine's result or what Terminal
 * recorded, and the SM3 results are compared with Bouncy Castle's own digest.
 */
package com.dorvovan.oaf.apiv3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvovan.oaf.apiv3.device.led.LightModeEnum;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.obmelio.ddiinterface.sim.Terminal;

import java.nio.charset.StandardCharsets;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the apiv3 engine that the terminal's driver answers: device info, LEDs, the security module. */
@RunWith(RobolectricTestRunner.class)
public class DriverDevicesTest {

    private DeviceEngine engine;

    @Before
    public void setUp() {
        // SmartPos.engine() also resets Terminal, so the call counts asserted below start from
        // this engine.
        engine = SmartPos.engine();
    }

    @Test
    public void deviceInfoCarriesTheSecureProcessorVersionsAndGmChip() {
        // the engine's class start initialises the driver once
        assertEquals(1, Terminal.calls("ddi_ddi_sys_init"));
        Terminal.setFirmwareVersion(2, "K21CORE_250101_0");
        // the first read finds the driver busy; the engine retries once
        Terminal.failFirmwareReads(1, -2);
        DeviceInfo info = engine.getDeviceInfo();
        assertEquals("K21CORE_250101_0", info.getSpCoreVersion());
        assertEquals("K21BOOT_250101_0", info.getSpBootVersion());
        assertTrue(info.isSupportGM());

        // The GM flag is expected to follow Terminal on each call, so clearing it must show on the
        // next getDeviceInfo.
        Terminal.setGmChip(false);
        assertEquals(false, engine.getDeviceInfo().isSupportGM());
    }

    @Test
    public void ledStateReachesTheDriver() {
        engine.getLEDDriver().setLed(LightModeEnum.GREEN, true);
        engine.getLEDDriver().setLed(LightModeEnum.RED, false);
        // GREEN is expected at Terminal LED 3 and RED at LED 4, with on as 1 and off as 0.
        assertEquals(1, Terminal.ledState(3));
        assertEquals(0, Terminal.ledState(4));
    }

    @Test
    public void securityModuleHashesAndEncryptsWithItsSm2Key() {
        HSMDevice hsm = engine.getHSMDevice();
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        byte[] expected = new byte[32];
        SM3Digest d = new SM3Digest();
        d.update(abc, 0, 3);
        // doFinal writes the 32-byte digest and resets the digest, so the update with big below
        // starts fresh.
        d.doFinal(expected, 0);
        assertArrayEquals(expected, hsm.sm3Hash(abc));

        // longer data goes through the first/middle/last steps
        byte[] big = new byte[200];
        d.update(big, 0, big.length);
        d.doFinal(expected, 0);
        assertArrayEquals(expected, hsm.sm3Hash(big));

        // Slot 3 holds no SM2 key until sm2GenKeypair runs, so encrypting first gives null.
        assertNull(hsm.sm2Encrypt(3, abc));
        assertEquals(0, hsm.sm2GenKeypair(3));
        byte[] cipher = hsm.sm2Encrypt(3, abc);
        // The ciphertext is the plain text plus a fixed 96 bytes: 3 + 96 = 99 for abc.
        assertEquals(3 + 96, cipher.length);
        assertArrayEquals(abc, hsm.sm2Decrypt(3, cipher));
    }
}
