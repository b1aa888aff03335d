/*
 * Turns each Packet of a batch into its own RequestFrame. In createSendTask, this.message is the
 * session's Transaction, while the parameter named message is the single Packet being sent.
 */
package com.dorvovan.oaf.datahub.io.protocol.dorvovan;

import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.protocol.BatchRequestTask;

import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;

public class RequestSession extends BatchRequestTask {

    public RequestSession(Transaction message, CyclicBarrier barrier) {
        super(message, barrier);
    }

    @Override
    protected Callable<Boolean> createSendTask(Packet message) {
        return new RequestFrame(this.message, message);
    }
}
