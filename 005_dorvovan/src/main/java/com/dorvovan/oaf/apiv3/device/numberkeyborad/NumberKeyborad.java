/*
 * Declares a number keyboard that opens over a CommInterface and is released with close. Single
 * keys are read with a timeout, and number entry reports through OnNumberInputListener. Other
 * calls drive display rows, alignment, backlight, keypad tone and icons.
 */
package com.dorvovan.oaf.apiv3.device.numberkeyborad;

import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;

public interface NumberKeyborad {
    int open(CommInterface comm);

    byte getInputKey(int timeout);

    int inputNumber(int timeout, OnNumberInputListener listener);

    void cancelInput();

    void clearScreen(int row);

    int setLineDisplay(int row, int baseColumn, AlignEnum align, String buffer);

    int setBackLightAndKeypadTone(byte lightvolume, boolean flagKeypadTone);

    int setIconDisplay(boolean iconSwitch, boolean iconTwinkle, int iconNum);

    byte[] getVersion();

    void close();
}
