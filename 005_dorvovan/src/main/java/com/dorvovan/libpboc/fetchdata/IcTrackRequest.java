package com.dorvovan.libpboc.fetchdata;

/**
 * The kernel's request for the IC card's track data from the external reader.
 */
public class IcTrackRequest {
}
