package com.dorvovan.oaf.apiv3.device.keyload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The secure processor's core version decides between the old and the new key interface. */
@RunWith(RobolectricTestRunner.class)
public class KeyUtilsFirmwareTest {

    @Before
    public void setUp() {
        Terminal.reset();
    }

    @Test
    public void coreVersionFrom170306OnIsNewFirmware() {
        Terminal.setFirmwareVersion(2, "K21CORE_170306_0");
        assertTrue(KeyUtils.isNewFirmware());
        Terminal.setFirmwareVersion(2, "K21CORE_170305_0");
        assertFalse(KeyUtils.isNewFirmware());
    }

    @Test
    public void failedVersionReadMeansOldFirmware() {
        Terminal.failFirmwareReads(1, -2);
        assertFalse(KeyUtils.isNewFirmware());
        assertTrue(KeyUtils.isNewFirmware());
    }
}
