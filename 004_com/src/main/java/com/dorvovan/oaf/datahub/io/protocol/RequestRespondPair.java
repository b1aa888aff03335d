/*
 * Runs a request task and a respond task together on a new cached thread pool with invokeAll,
 * bounded by timeoutSeconds, and reports through onComplete whether the request ended REQUEST_OK
 * and the respond ended RESPOND_OK. Subclasses create both tasks. The two-party barrier made here
 * is exposed through getBarrier, so one side awaiting it is held until the other side arrives. The
 * respond task's transaction is returned when both futures exist, otherwise the original
 * transaction.
 */
package com.dorvovan.oaf.datahub.io.protocol;

import com.dorvovan.oaf.datahub.io.ExecutorFactory;
import com.dorvovan.oaf.datahub.io.message.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class RequestRespondPair implements Callable<Transaction> {
    public Transaction message;
    private CyclicBarrier barrier;
    private int timeoutSeconds;

    public RequestRespondPair(Transaction message, int socketTimeOutSeconds) {
        this.message = message;
        this.timeoutSeconds = socketTimeOutSeconds;
        this.barrier = new CyclicBarrier(2);
    }

    public CyclicBarrier getBarrier(){return this.barrier;}

    @Override
    public Transaction call() throws Exception {
        return execute();
    }

    public Transaction execute() throws Exception {
        Transaction requestResult = null, respondResult = null;
        Future<Transaction> requestFuture = null, respondFuture = null;

        ExecutorService executorService = Executors.newCachedThreadPool();

        List<Callable<Transaction>> taskList = new ArrayList<>();
        taskList.add(createRequestTask());
        taskList.add(createRespondTask());

        Boolean interrupt = false;
        List<Future<Transaction>> futures = null;
        try {
            // invokeAll returns after both tasks finish or the timeout passes; a task still
            // running then is cancelled, and its get later throws CancellationException.
            futures = executorService.invokeAll(taskList, timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logError(e);
            // On interruption futures stays null, so execution falls to the else branch and the
            // original message is returned without calling onComplete.
            interrupt = true;
        }

        executorService.shutdown();

        if (futures != null)
            requestFuture = futures.get(0) != null ? futures.get(0) : null;

        if (futures != null)
            respondFuture = futures.get(1) != null ? futures.get(1) : null;

        if (interrupt == false && requestFuture != null && respondFuture != null) {
            try {
                requestResult = requestFuture.get();
                respondResult = respondFuture.get();
            } catch (InterruptedException e) {
                // A cancelled or interrupted wait also calls cancelAll on ExecutorFactory before
                // logging.
                ExecutorFactory.getInstance().cancelAll();
                logError(e);
            } catch (CancellationException e) {
                ExecutorFactory.getInstance().cancelAll();
                logError(e);
            } catch (ExecutionException e) {
                logError(e);
            }

            // If either get throws, its result stays null, onComplete receives false, and
            // respondResult, which may then be null, is returned.
            onComplete(!interrupt && requestResult != null && requestResult.getStatus() == Transaction.Status.REQUEST_OK &&
                    respondResult != null && respondResult.getStatus() == Transaction.Status.RESPOND_OK);
            return respondResult;
        } else {
            if (requestFuture != null)
                requestFuture.cancel(true);
            if (respondFuture != null)
                respondFuture.cancel(true);

            return message;
        }
    }

    /**
     * Does nothing by default; subclasses may override it to react to the combined outcome.
     */
    protected void onComplete(boolean state){}

    protected void logError(Exception e) {
        e.printStackTrace();
    }

    protected abstract Callable<Transaction> createRequestTask();

    protected abstract Callable<Transaction> createRespondTask();

}
