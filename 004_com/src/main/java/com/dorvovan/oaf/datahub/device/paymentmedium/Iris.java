/*
 * Empty subclass that takes all of its behaviour from CodeReader.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

public class Iris extends CodeReader {

}
