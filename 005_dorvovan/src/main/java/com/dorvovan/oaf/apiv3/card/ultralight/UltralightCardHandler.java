/*
 * Declares an empty interface that carries no methods to implement.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightCardHandler {
}
