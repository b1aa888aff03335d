/*
 * Declares no methods, so it serves only as a marker for a handler type.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public interface M1PlusCardHandler {
}
