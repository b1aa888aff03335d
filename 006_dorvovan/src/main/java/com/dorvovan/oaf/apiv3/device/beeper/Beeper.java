/*
 * Declares two beep calls, one taking an int and one taking two shorts.
 */
package com.dorvovan.oaf.apiv3.device.beeper;

public interface Beeper {
    void beep(int second);

    void beep(short msHz, short second);
}
