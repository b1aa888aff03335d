/*
 * Obtains one packet by calling the subclass's createMessage up to retryCount times until it
 * returns non-null, and if that packet is complete, sends a response for it through a callable
 * submitted to the connection's SLOT_4 executor. Each send attempt waits at most timeoutSeconds; a
 * timed-out attempt is cancelled and retried, an execution failure is logged and retried, and
 * interruption stops retrying. The fetched packet is returned whether or not the response went
 * out.
 */
package com.dorvovan.oaf.datahub.io.protocol;

import android.util.Log;

import com.dorvovan.oaf.datahub.io.ExecutorFactory;
import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class FrameResponder implements Callable<Packet> {

    public Transaction message;
    private int timeout;
    private int retryCount;
    private int timeoutSeconds;

    public FrameResponder(Transaction message, int timeout, int socketTimeOutSeconds, int retryCount) {
        this.message = message;
        this.timeout = timeout;
        this.timeoutSeconds = socketTimeOutSeconds;
        this.retryCount = retryCount;
    }

    @Override
    public Packet call() throws Exception {
        return processRespond();
    }

    public Packet processRespond() throws Exception {
        Packet message = fetchMessage();
        if (message != null && message.isComplete()) {
            sendResponse(message);
        }
        Log.e("FrameRespond", "exit");
        return message;
    }

    private Packet fetchMessage() {
        Packet message = null;

        // With retryCount 0 this loop never runs, null is returned, and no response is sent.
        for (int i = 0; i < retryCount; i++) {
            message = createMessage();
            if (message != null) break;
        }

        return message;
    }

    private Boolean sendResponse(Packet message) {
        Boolean status = false;

        Future<Boolean> future = null;
        for (int i = 0; i < retryCount; i++) {
            future = ExecutorFactory.getInstance().getExecutor(this.message.getConnection(), ExecutorFactory.SLOT_4).submit(createSendTask(message));
            try {
                status = future.get(timeoutSeconds, TimeUnit.SECONDS);
                // A false result counts as a failure and triggers another attempt; status keeps
                // the value of the last attempt.
                if (status) break;
            } catch (InterruptedException e) {
                // Interruption ends the loop and keeps the thread's interrupt flag set.
                logError(e);
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException e) {
                logError(e);
            } catch (TimeoutException e) {
                // The timed-out task is cancelled with interruption before the next attempt is
                // submitted.
                cancelFuture(future);
            }
        }
        return status;
    }

    protected void cancelFuture(Future<Boolean> future) {
        future.cancel(true);
    }

    protected void logError(Exception e) {
        e.printStackTrace();
    }

    protected abstract Packet createMessage();

    protected abstract Callable<Boolean> createSendTask(Packet msg);
}
