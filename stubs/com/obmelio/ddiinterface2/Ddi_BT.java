package com.obmelio.ddiinterface2;

import android.graphics.Bitmap;

/** Stand-in for the terminal driver's dot-matrix text renderer. */
public class Ddi_BT {

    public int drawdottext(Bitmap bmp, byte[] asciiText, int fontHeight, int fontType, int x, int y, int zoomX, int zoomY) {
        return -6;
    }
}
