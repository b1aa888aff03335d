package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceInfo;
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.obmelio.ddiinterface.sim.Terminal;
import com.synerio.smartpos.systemservice.SystemInterfaceService;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POS app on the smart POS SDK (apiv3), on the driver and system-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SmartPosExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemInterfaceService systemApp = new SystemInterfaceService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT, systemApp);

        DeviceEngine engine = APIProxy.getDeviceEngine(app);
        SystemServiceBinder.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo info = engine.getDeviceInfo();
        System.out.println("device: sn=" + info.getSn() + " model=" + info.getModel() + " sdk=" + info.getSdkVer());
        engine.setSystemClock("20240102030405");
        System.out.println("system clock set to " + systemApp.systemTime);
        System.out.println("platform setSystemClock -> " + engine.getPlatform().setSystemClock("20240102030405"));

        // PIN pad: a master key, a PIN key sent under it, its check value, then a PIN typed on the pad
        PinPad pinPad = engine.getPinPad();
        pinPad.initPinPad(PinPadTypeEnum.INTERNAL);
        pinPad.setAlgorithmMode(AlgorithmModeEnum.DES);
        byte[] tmk = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] tpk = hex("FEDCBA98765432100123456789ABCDEF");
        // the host sends the PIN key encrypted under the master key (TDES ECB)
        Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] tmk24 = Arrays.copyOf(tmk, 24);
        System.arraycopy(tmk, 0, tmk24, 16, 8);
        tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tmk24, "DESede"));
        System.out.println("writeMKey -> " + pinPad.writeMKey(1, tmk, 16));
        System.out.println("writeWKey(PINKEY) -> " + pinPad.writeWKey(1, WorkKeyTypeEnum.PINKEY, tdes.doFinal(tpk), 16));
        System.out.println("PIN key check value: " + hexOf(pinPad.calcWKeyKCV(1, WorkKeyTypeEnum.PINKEY)));
        Terminal.queuePinKeys("1234E"); // the cardholder types 1234 and confirms
        CountDownLatch entered = new CountDownLatch(1);
        int started = pinPad.inputOnlinePin(new int[]{4}, 30, "4761739001010119".getBytes(), 1,
                PinAlgorithmModeEnum.ISO9564FMT0, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        System.out.println("PIN entry -> " + retCode + ", PIN block " + hexOf(data));
                        entered.countDown();
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                        System.out.println("key " + (char) keyCode);
                    }
                });
        System.out.println("inputOnlinePin -> " + started);
        entered.await(10, TimeUnit.SECONDS);
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hexOf(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            sb.append(String.format("%02X", v & 0xFF));
        }
        return sb.toString();
    }
}
