/*
 * Switches one LED on or off through the native Ddi LED calls, mapping each color constant to a
 * numeric selector. Each call reopens the LED device before setting its state. The result is only
 * logged, and failures, including a missing native library, are printed and swallowed.
 */
package com.dorvovan.oaf.apiv3.device.led;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

class LedDriverImpl implements LEDDriver {

    private Context context;
    private final String serviceName = "LEDService";

    /**
     * Static, so the one-time close runs once per loaded class, not once per instance.
     */
    private static boolean isFirstRunning = true;

    LedDriverImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setLed(LightModeEnum mode, boolean state) {
        try {
            if (mode == null) {
                return;
            }
            if (isFirstRunning){
                Ddi.ddi_led_close();
                isFirstRunning = false;
            }
            Ddi.ddi_led_open();
            // Stays 1 for any mode not in the switch. RED, GREEN, YELLOW and BLUE send 4, 3, 2 and
            // 1, and state true sends 1, false 0.
            int param1 = 1;
            int param2 = state ? 1 : 0;
            switch (mode) {
                case RED:
                    param1 = 4;
                    break;
                case GREEN:
                    param1 = 3;
                    break;
                case YELLOW:
                    param1 = 2;
                    break;
                case BLUE:
                    param1 = 1;
                    break;
            }
            int result = Ddi.ddi_led_sta_set(param1, param2);
            LogUtils.debug("灯灭返回值为：" + result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

}
