/*
 * Holds an integer status, OK unless a constructor or subclass sets another value, and hasSuccess
 * compares it to OK. OK and ERROR are non-final statics, so reassigning them changes every
 * comparison.
 */
package com.dorvovan.oaf.api.common;

public class Status {
    public static int OK = 0;
    public static int ERROR = 1;

    private int status;

    public Status(int status) {
        this.status = status;
    }

    public Status() {
        this.status = OK;
    }

    /**
     * get the status id
     *
     * @return status id
     */
    public int getStatus() {
        return status;
    }

    /**
     * has success
     *
     * @return boolean
     */
    public boolean hasSuccess() {
        return status == OK;
    }

    protected void setStatus(int status) {
        this.status = status;
    }

}
