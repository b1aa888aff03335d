/*
 * Declares no methods, so it serves only as a type to implement.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public interface CardEmulationHandler {
}
