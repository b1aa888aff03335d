/*
 * Same status holder as Status, as a separate type with no shared base: the no-arg constructor
 * starts at OK, subclasses change it through setStatus, and hasSuccess reads the current static
 * OK.
 */
package com.dorvovan.oaf.api.common;

public class StatusEntity {

    public static int OK = 0;
    public static int ERROR = 1;

    private int status;

    public StatusEntity(int status) {
        this.status = status;
    }

    public StatusEntity() {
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
