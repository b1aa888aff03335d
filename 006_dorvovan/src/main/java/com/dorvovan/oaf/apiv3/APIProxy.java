/*
 * Hands out one shared DeviceEngine, created lazily from the first context passed in.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public class APIProxy {
    private static DeviceEngine engine = null;

    public static DeviceEngine getDeviceEngine(Context context) {
        synchronized (APIProxy.class) {
            // The lock makes concurrent first calls create only one engine. Later calls ignore
            // their context.
            if (engine == null) {
                engine = new DeviceEngineImpl(context);
            }
        }
        return engine;
    }

}
