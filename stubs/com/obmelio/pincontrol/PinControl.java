package com.obmelio.pincontrol;

/** Stand-in for the terminal's secure on-screen PIN pad. */
public class PinControl {

    public int open_pincontrol() { return 0; }
    public int close_pincontrol() { return 0; }
    public int set_asterisk_count(int minLen, int maxLen) { return 0; }
    public int set_pinmode(int mode) { return 0; }
    public int show_new_pad() { return 0; }
    public int display_asterisk(int count) { return 0; }
    public int exit_check() { return 0; }
    public int hide_surface() { return 0; }
    public int get_next_event(int[] eventType, int[] param, byte[] data) { return 0; }
}
