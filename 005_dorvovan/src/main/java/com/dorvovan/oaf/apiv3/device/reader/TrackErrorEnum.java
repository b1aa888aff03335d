/*
 * Holds one constant, TRACK_ERROR, the only value this enum offers.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum TrackErrorEnum {
    TRACK_ERROR
}
