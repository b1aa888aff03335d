package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceInfo;
import com.dorvovan.oaf.apiv3.SystemServiceBinder;
import com.synerio.smartpos.systemservice.SystemInterfaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POS app on the smart POS SDK (apiv3), on the driver and system-service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SmartPosExample {

    @Test
    public void run() {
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
    }
}
