/*
 * Sounds the device beeper: when the device properties report a beeper, the request goes to a
 * local SoundManager, and otherwise to the native Ddi beep call. Both overloads ignore negative
 * durations. They print and swallow exceptions and native-linkage errors, so callers get no
 * failure signal.
 */
package com.dorvovan.oaf.apiv3.device.beeper;

import android.content.Context;

import com.dorvovan.oaf.apiv3.DeviceProperties;
import com.obmelio.ddiinterface.Ddi;

class BeeperImpl implements Beeper {

    private Context context;
    private final SoundManager driver;

    BeeperImpl(Context context) {
        this.context = context;
        driver = new SoundManager();
    }

    @Override
    public void beep(int second) {
        try {
            if (second < 0) {
                return;
            }
            if (DeviceProperties.hasBeeper()) {
                driver.beep(second);
            } else {
                Ddi.ddi_sys_set_beep(second);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beep(short msHz, short second) {
        try {
            // Past this check second is non-negative. On the native path, msHz 1000 (0x03E8) and
            // second 2 pack to 0x03E80002. The local driver receives only second, and msHz is
            // dropped there.
            if (second < 0) {
                return;
            }
            if (DeviceProperties.hasBeeper()) {
                driver.beep(second);
            } else {
                // high half from msHz, low half from second
                Ddi.ddi_sys_set_beep(((msHz & 0xFFFF) << 16) | (second & 0xFFFF));
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

}
