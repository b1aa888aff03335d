/*
 * Runs the external PIN pad API end to end under Robolectric, printing each result rather than
 * asserting it. Setup registers SystemInterfaceService for binding, builds the engine, and idles
 * the main looper so the bind completes. ExtPinPadDevice then attaches on port 0, the same port
 * initExtPinPad opens. The flow shows text, reads a typed amount, loads a master key, encrypts a
 * PIN key with it and loads that ciphertext as a work key, then reads a typed PIN through a
 * callback.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPad;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadCipherModeEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.ExtPinPadKeyAlgTypeEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.LcdAlignEnum;
import com.dorvovan.oaf.apiv3.device.extpinpad.LcdDisplayModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.obmelio.ddiinterface.ExtPinPadDevice;
import com.obmelio.ddiinterface.sim.Terminal;
import com.synerio.smartpos.systemservice.SystemInterfaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** A POS app with an external PIN pad on serial port 0 (the pad stand-in answers there). */
@RunWith(RobolectricTestRunner.class)
public class ExtPinPadExample {

    /**
     * Formats each byte as two uppercase hex digits; Formatter treats a negative byte as unsigned,
     * so -1 prints as FF.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Terminal.reset();
        // Robolectric hands this binder to any bindService call for that component instead of
        // starting a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT,
                new SystemInterfaceService(app));
        DeviceEngine engine = APIProxy.getDeviceEngine(app);
        SystemServiceBinder.getInstance().init(app);
        // Robolectric delivers service connections on the main looper, so running it here lets the
        // bind complete before the pad is used.
        shadowOf(Looper.getMainLooper()).idle();
        ExtPinPadDevice device = ExtPinPadDevice.attach(0);

        ExtPinPad pad = engine.getExtPinPad();
        pad.initExtPinPad(0, null);
        System.out.println("pad serial number: " + pad.extPinPadGetSn());
        System.out.println("show text -> " + pad.lcdShowText(1, 0, true, LcdDisplayModeEnum.POSITIVE,
                LcdAlignEnum.LEFT, "AMOUNT?".getBytes()));
        // The keys are queued on the device before inputAmount is called, so they are already
        // waiting when the call reads keys.
        device.type("2500");
        System.out.println("amount typed: " + pad.inputAmount(2, 2, LcdDisplayModeEnum.POSITIVE, LcdAlignEnum.RIGHT, 30));

        byte[] mk = new byte[16];
        // The same first argument, 1, is passed to calcByMasterKey, writeWorkKey and inputPin,
        // which ties those calls to this key.
        System.out.println("master key -> " + pad.writeMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, mk));
        // the PIN key 11..11 encrypted under the all-zero master key
        byte[] pinKeyCipher = pad.calcByMasterKey(1, ExtPinPadKeyAlgTypeEnum.DES, ExtPinPadCipherModeEnum.ECB, null,
                new byte[]{0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x11});
        System.out.println("PIN key -> " + pad.writeWorkKey(1, WorkKeyTypeEnum.PINKEY, ExtPinPadKeyAlgTypeEnum.DES,
                ExtPinPadCipherModeEnum.ECB, null, pinKeyCipher));

        // Capacity 1 fits the single callback result. poll waits up to five seconds and returns
        // null, which is then printed, if no result arrives.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        device.type("123456");
        pad.inputPin(1, ExtPinPadKeyAlgTypeEnum.DES, PinAlgorithmModeEnum.ISO9564FMT0, 4, 12, "6225880000000000", 30,
                (ret, block) -> result.add(ret + (block == null ? "" : " block " + hex(block))));
        System.out.println("PIN entered: " + result.poll(5, TimeUnit.SECONDS));
    }
}
