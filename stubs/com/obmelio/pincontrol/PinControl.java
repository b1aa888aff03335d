package com.obmelio.pincontrol;

import com.obmelio.ddiinterface.sim.PinInput;

/**
 * Stand-in for the terminal's secure on-screen PIN pad. Its key events come from the key script of
 * the terminal model (com.obmelio.ddiinterface.sim.Terminal.queuePinKeys); digits stay in the
 * driver as the held PIN.
 */
public class PinControl {

    private boolean open;
    private boolean shown;
    private int minLen;
    private int maxLen = 12;
    private int mode;
    private int asterisks;

    public int open_pincontrol() {
        open = true;
        asterisks = 0;
        return PinInput.open(maxLen);
    }

    public int close_pincontrol() {
        open = false;
        return 0;
    }

    public int set_asterisk_count(int minLen, int maxLen) {
        this.minLen = minLen;
        this.maxLen = maxLen;
        return 0;
    }

    public int set_pinmode(int mode) {
        this.mode = mode;
        return 0;
    }

    public int show_new_pad() {
        shown = true;
        return 0;
    }

    public int display_asterisk(int count) {
        asterisks = count;
        return 0;
    }

    public int exit_check() {
        return 0;
    }

    public int hide_surface() {
        shown = false;
        return 0;
    }

    /** > 0 with an event in eventType[0] (1 cancel, 2 confirm, 4 digit, 5 clear, 6 timeout); 0 none. */
    public int get_next_event(int[] eventType, int[] param, byte[] data) {
        if (eventType == null || eventType.length < 1) {
            return -11;
        }
        return PinInput.nextEvent(eventType, param);
    }
}
