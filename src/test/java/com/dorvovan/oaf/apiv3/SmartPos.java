package com.dorvovan.oaf.apiv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obmelio.ddiinterface.sim.Terminal;
import com.synerio.smartpos.systemservice.SystemInterfaceService;

import org.robolectric.RuntimeEnvironment;

/**
 * Test start of the smart POS SDK as an app reaches it: a fresh driver stand-in, the system
 * service stand-in bound in place of the system app, then APIProxy.getDeviceEngine(context).
 */
public final class SmartPos {

    public static SystemInterfaceService service;

    private SmartPos() {
    }

    public static DeviceEngine engine() {
        Application app = RuntimeEnvironment.getApplication();
        Terminal.reset();
        service = new SystemInterfaceService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(SystemInterfaceService.COMPONENT, service);
        DeviceEngine engine = APIProxy.getDeviceEngine(app);
        // APIProxy keeps the first engine for the process; each test's application binds anew.
        SystemServiceBinder.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }
}
