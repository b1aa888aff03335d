package com.dorvovan.oaf.device;

/**
 * Status of the return.
 */

public class Status {
    
    /** success. */
    public static int OK = 0x0000;
    
    /** error. */
    public static int ERROR = 0x0001;

    /** status. */
    private int status;

    public Status(int status) {
        this.status = status;
    }

    /** Creates a status set to OK. */
    public Status() {
        this.status = OK;
    }

    /**
     * get status.
     *
     * @return int
     */
    public int getStatus() {
        return status;
    }

    /**
     * 判断是否成功.
     *
     * @return boolean
     */
    public boolean hasSuccess() {
        // Only a status exactly equal to OK counts as success. OK is a non-final static field, so
        // reassigning it changes this test.
        return status == Status.OK;
    }

    /**
     * set status.
     *
     * @param status the status
     */
    public void setStatus(int status) {
        this.status = status;
    }

}
