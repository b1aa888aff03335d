/*
 * Sends each packet of a transaction in order, each through a subclass-made callable on the
 * connection's SLOT_1 executor, and stops at the first failure. It then marks the transaction
 * REQUEST_OK or REQUEST_FAIL and waits on a shared CyclicBarrier, so the respond side starts
 * reading only after the request phase ends.
 */
package com.dorvovan.oaf.datahub.io.protocol;

import com.dorvovan.oaf.datahub.io.ExecutorFactory;
import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;

import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class BatchRequestTask implements Callable<Transaction> {

    public Transaction message;
    private CyclicBarrier barrier;

    public BatchRequestTask(Transaction message, CyclicBarrier barrier) {
        this.message = message;
        this.barrier = barrier;
    }

    @Override
    public Transaction call() throws Exception {
        return sendRequests();
    }

    public Transaction sendRequests() throws Exception {
        Boolean status = true;
        // A cancelled transaction sends nothing, but status stays true, so it is still marked
        // REQUEST_OK.
        if (!message.isCancelled()) {
            List<Packet> commands = message.getMessages();
            int size = commands.size();
            for (int i = 0; i < size; i++) {
                Packet command = commands.get(i);
                Future<Boolean> future = null;
                future = ExecutorFactory.getInstance().getExecutor(message.getConnection(), ExecutorFactory.SLOT_1).submit(createSendTask(command));

                try {
                    // Blocking on get keeps the packets strictly in order: packet two is not
                    // submitted until packet one has reported.
                    status = future.get();
                    setItemStatus(command.getCommand(), status);
                } catch (InterruptedException | ExecutionException e) {
                    status = false;
                    setItemStatus(command.getCommand(), false);
                }
                // With packets A, B and C where B returns false or throws, C is never sent and the
                // transaction ends REQUEST_FAIL.
                if (!status) break;
            }
        }
        setStatus(status);

        // wait for the respond side before returning
        try {
            // Reached on every path, including failure and cancellation, so the party waiting on
            // the other side of the barrier is released; barrier errors are only printed and the
            // transaction is still returned.
            barrier.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            e.printStackTrace();
        }

        return this.message;
    }

    protected void setStatus(Boolean status) {
        message.setStatus(status ? Transaction.Status.REQUEST_OK : Transaction.Status.REQUEST_FAIL);
    }

    protected void setItemStatus(int command, Boolean status) {
        message.setStatus(status ? Transaction.Status.REQUEST_OK : Transaction.Status.REQUEST_FAIL);
    }

    protected abstract Callable<Boolean> createSendTask(Packet message);
}
