/*
 * Gives static entry points that each build a new message task, call its execute method once and
 * return that int result unchanged. Every method is static synchronized, so they all share the
 * class lock and at most one runs at a time. No task object is kept between calls, so no state
 * carries over from one run to the next.
 */
package com.dorvovan.oaf.iso8583;

import com.dorvovan.oaf.iso8583.formbag.each.DataUploadTask;
import com.dorvovan.oaf.iso8583.formbag.each.EcashBalanceQuery;
import com.dorvovan.oaf.iso8583.formbag.each.BatchSettleBag;
import com.dorvovan.oaf.iso8583.formbag.each.Purchase;
import com.dorvovan.oaf.iso8583.formbag.each.SignIn;
import com.dorvovan.oaf.iso8583.formbag.each.SignInKeyUpdateTask;
import com.dorvovan.oaf.iso8583.formbag.each.SignInTask;
import com.dorvovan.oaf.iso8583.formbag.each.StatusUploadAltTask;
import com.dorvovan.oaf.iso8583.formbag.each.StatusUploadTask;

public class FormBagRunner {

    /**
     * Runs a new SignInKeyUpdateTask.
     */
    public static synchronized int runTransmissionDateCheck() {
        SignInKeyUpdateTask task = new SignInKeyUpdateTask();
        return task.execute();
    }

    public static synchronized int runSystemTraceCheck() {
        SignInTask task = new SignInTask();
        return task.execute();
    }

    /**
     * transAmount goes to the Purchase constructor as given, with no range or sign check here.
     */
    public static synchronized int runDoubleAmountCheck(double transAmount) {
        Purchase task = new Purchase(transAmount);
        return task.execute();
    }

    public static synchronized int runLocalTimeCheck() {
        SignIn task = new SignIn();
        return task.execute();
    }

    public static synchronized int runLocalDateCheck() {
        EcashBalanceQuery task = new EcashBalanceQuery();
        return task.execute();
    }

    public static synchronized int runProcessingCodeCheck() {
        StatusUploadTask task = new StatusUploadTask();
        return task.execute();
    }

    public static synchronized int runAmountCheck() {
        StatusUploadAltTask task = new StatusUploadAltTask();
        return task.execute();
    }

    public static synchronized int runNetworkMessageCheck() {
        // The task gets the code "0500" at construction and no further setup.
        BatchSettleBag task = new BatchSettleBag("0500");
        return task.execute();
    }

    public static synchronized int runLogonReplyCheck() {
        DataUploadTask task = new DataUploadTask("0320");
        // The sub code is set before execute so that this run uses 205. The logoff method differs
        // only in using 202.
        task.setSubCode("205");
        return task.execute();
    }

    public static synchronized int runLogoffReplyCheck() {
        DataUploadTask task = new DataUploadTask("0320");
        task.setSubCode("202");
        return task.execute();
    }

}
