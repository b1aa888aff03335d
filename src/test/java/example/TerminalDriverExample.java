/*
 * Gets the device engine through APIProxy after resetting the Terminal class and giving it a
 * serial number, then reads device info, turns on the green LED, and runs an SM3 hash and an SM2
 * key round trip on the HSM device, printing each result. The Terminal calls come before
 * getDeviceEngine, so the engine is created after that setup.
 */
package example;

import android.app.Application;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceInfo;
import com.dorvovan.oaf.apiv3.device.led.LightModeEnum;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.obmelio.ddiinterface.sim.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POS app on the smart POS SDK whose hardware is the terminal-driver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TerminalDriverExample {

    @Test
    public void run() {
        Terminal.reset();
        Terminal.setSerialNumber("N86000042");
        Application app = RuntimeEnvironment.getApplication();
        DeviceEngine engine = APIProxy.getDeviceEngine(app);

        DeviceInfo info = engine.getDeviceInfo();
        System.out.println("sn=" + info.getSn() + " secure processor=" + info.getSpCoreVersion() + " GM=" + info.isSupportGM());

        engine.getLEDDriver().setLed(LightModeEnum.GREEN, true);
        System.out.println("green LED state in the terminal: " + Terminal.ledState(3));

        HSMDevice hsm = engine.getHSMDevice();
        StringBuilder hex = new StringBuilder();
        // Each hash byte becomes two lowercase hex digits, and %02x keeps the leading zero: byte
        // 0x0a prints as "0a", and the negative byte -1 prints as "ff".
        for (byte b : hsm.sm3Hash("abc".getBytes())) {
            hex.append(String.format("%02x", b));
        }
        System.out.println("SM3(abc) from the security module: " + hex);
        // Java evaluates the concatenation from left to right, so the key pair for slot 0 is
        // generated before the encrypt call. The printed text is "PIN-PAD" only if decrypting with
        // slot 0 undoes encrypting with slot 0.
        System.out.println("SM2 key pair in slot 0: " + hsm.sm2GenKeypair(0)
                + ", encrypt+decrypt: " + new String(hsm.sm2Decrypt(0, hsm.sm2Encrypt(0, "PIN-PAD".getBytes()))));
    }
}
