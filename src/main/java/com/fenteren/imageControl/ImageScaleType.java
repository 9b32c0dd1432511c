/*
 * Two scaling modes, POWER_OF_2 and EXACT; no behaviour is attached here.
 */
package com.fenteren.imageControl;

public enum ImageScaleType {
    POWER_OF_2, EXACT
}
