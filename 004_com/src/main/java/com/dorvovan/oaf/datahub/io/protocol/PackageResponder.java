/*
 * Waits on the barrier shared with the request side, then, if the request ended REQUEST_OK and the
 * transaction is not already finished, keeps submitting subclass-made read tasks on the
 * connection's SLOT_3 executor. It collects each returned packet until one is invalid or null, or
 * until a read fails. The collected packets replace the transaction's messages, and the
 * transaction ends RESPOND_OK or RESPOND_FAIL. Each read future is also registered with
 * ExecutorFactory under SLOT_3.
 */
package com.dorvovan.oaf.datahub.io.protocol;

import android.util.Log;

import com.dorvovan.oaf.datahub.io.ExecutorFactory;
import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.util.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class PackageResponder implements Callable<Transaction> {
    public Transaction message;
    private CyclicBarrier barrier;

    public PackageResponder(Transaction message, CyclicBarrier barrier) {
        this.message = message;
        this.barrier = barrier;
    }

    @Override
    public Transaction call() throws Exception {
        return respond();
    }

    public Transaction respond() throws Exception {
        Boolean status = true;
        Boolean finalStatus;

        try {
            // Blocks until the request side also reaches the barrier, so reading starts only after
            // the requests are sent; a broken or interrupted wait marks RESPOND_FAIL at once.
            this.barrier.await();
        } catch (InterruptedException e) {
            status = false;
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            status = false;
            e.printStackTrace();
        }
        if(!status){
            setRespondStatus(false);
            return this.message;
        }
        // When the request did not end in REQUEST_OK, the status is left unchanged.
        if (!message.isRequestOk()) {
            return this.message;
        }

        // A transaction that reports itself finished counts as RESPOND_OK without reading
        // anything.
        if (message.isFinished()) {
            AppLogger.e("PackageRespond", "dontNeedRespond");
            finalStatus = true;
            setFinalRespondStatus(finalStatus);
            return this.message;
        }
        List<Packet> packets = new ArrayList<>();

        // collect packets while the last one read is valid
        Packet packet = null;
        do {
            Future<Packet> future = null;
            future = ExecutorFactory.getInstance().getExecutor(message.getConnection(), ExecutorFactory.SLOT_3).submit(createRespondTask());
            ExecutorFactory.getInstance().setFuture(ExecutorFactory.SLOT_3, future);
            try {
                packet = future.get();
                // The last packet read is kept in the list even when it is null or is the invalid
                // one that ends the loop.
                packets.add(packet);
                if (packet == null) {
                    status = false;
                }
            } catch (InterruptedException e) {
                status = false;
            } catch (CancellationException e){
                status = false;
            }catch (ExecutionException e) {
                status = false;
            }
        } while (status==true&&packet.isValid());
        message.setMessages(packets);

        // If the transaction's status is RESPOND_FAIL at this point, the result is RESPOND_FAIL
        // even when every read succeeded.
        finalStatus = status && message.getStatus() != Transaction.Status.RESPOND_FAIL;
        setFinalRespondStatus(finalStatus);

        Log.e("PackageRespond","exit");

        return this.message;
    }

    protected void setRespondStatus(Boolean status) {
        message.setStatus(status ? Transaction.Status.RESPOND_OK : Transaction.Status.RESPOND_FAIL);
    }

    protected void setFinalRespondStatus(Boolean status) {
        message.setStatus(status ? Transaction.Status.RESPOND_OK : Transaction.Status.RESPOND_FAIL);
    }

    protected abstract Callable<Packet> createRespondTask();
}
