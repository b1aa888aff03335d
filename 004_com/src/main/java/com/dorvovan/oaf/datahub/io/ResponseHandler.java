/*
 * Callback contract that takes a response string and returns a string.
 */
package com.dorvovan.oaf.datahub.io;

public interface ResponseHandler {
    String onReceive(String response);
}
