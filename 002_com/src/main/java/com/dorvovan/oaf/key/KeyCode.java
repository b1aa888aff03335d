/*
 * Byte codes for keypad keys: star and hash use their ASCII characters, cancel, backspace and
 * confirm use the control codes 0x18, 0x08 and 0x0D, and clear uses 0xFE.
 */
package com.dorvovan.oaf.key;

/**
 * Description Keyboard Class
 */

public class KeyCode {

    public static final byte KEYCODE_STAR = '*'; // *
    public static final byte KEYCODE_OCTOTHORPE = '#'; // #
    public static final byte KEYCODE_CANCEL = 0x18; // Cancel
    public static final byte KEYCODE_BACKSPACE = 0x08; // Backspace
    public static final byte KEYCODE_CLEAR = (byte)0xFE;
    public static final byte KEYCODE_CONFIRM = 0x0D; // Confirm
    
 
}
