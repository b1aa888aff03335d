/*
 * Pairs a sending side and a receiving side for one Transaction. Both sessions get the same
 * Transaction and the same CyclicBarrier from getBarrier, which gives the two tasks one shared
 * meeting point.
 */
package com.dorvovan.oaf.datahub.io.protocol.dorvovan;

import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.protocol.RequestRespondPair;

import java.util.concurrent.Callable;

public class DorvovanProtocol extends RequestRespondPair {

    /**
     * Static and not final, so a changed value applies to every DorvovanProtocol built afterwards.
     */
    private static int timeoutSeconds2 = 60;


    public DorvovanProtocol(Transaction message) {
        super(message, timeoutSeconds2);
    }

    @Override
    protected Callable<Transaction> createRequestTask() {
        return new RequestSession(message, getBarrier());
    }

    @Override
    protected Callable<Transaction> createRespondTask() {
        return new RespondSession(message, getBarrier());
    }
}
