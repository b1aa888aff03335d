/*
 * Offers left, center or right alignment; Printer and NumberKeyborad both take it.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum AlignEnum {
    LEFT,
    CENTER,
    RIGHT
}
