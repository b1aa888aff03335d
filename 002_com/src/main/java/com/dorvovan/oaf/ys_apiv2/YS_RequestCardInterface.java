/*
 * Adds no members; YS_APIProxy.getYSCard returns the loaded card object as this type.
 */
package com.dorvovan.oaf.ys_apiv2;

import com.dorvovan.oaf.apiv2.RequestCardInterface;

public interface YS_RequestCardInterface extends RequestCardInterface {

}
