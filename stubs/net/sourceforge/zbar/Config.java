/* Stand-in for the closed ZBar library's Config constants (decoding is done by zxing, see ImageScanner). */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
