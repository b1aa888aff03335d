/*
 * Writes a packet's bytes to its connection, then runs a subclass-made check task on the
 * connection's SLOT_2 executor and waits up to timeout milliseconds for it. The write and check
 * repeat up to retryCount times until a check returns true. Each check future is registered with
 * ExecutorFactory under SLOT_2.
 */
package com.dorvovan.oaf.datahub.io.protocol;

import com.dorvovan.oaf.datahub.io.ExecutorFactory;
import com.dorvovan.oaf.datahub.io.message.Packet;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class RetryingRequestSender implements Callable<Boolean> {

    public Packet message;
    private int timeout;
    private int retryCount;

    public RetryingRequestSender(Packet message, int timeout, int retryCount) {
        this.message = message;
        this.timeout = timeout;
        this.retryCount = retryCount;
    }

    @Override
    public Boolean call() throws Exception {
        return sendWithRetry();
    }

    public Boolean sendWithRetry() throws Exception {
        Future<Boolean> future = null;
        for (int i = 0; i < retryCount; i++) {
            // The packet is written again on every attempt, so a retry resends the full data
            // before the next check.
            writeMessage(message);
            future = ExecutorFactory.getInstance().getExecutor(message.getConnection(), ExecutorFactory.SLOT_2).submit(createTask());
            ExecutorFactory.getInstance().setFuture(ExecutorFactory.SLOT_2, future);
            try {
                // A false result, a failed task or a timeout, which cancels the future, moves on
                // to the next attempt; interruption stops all attempts and returns false.
                if (!future.get(timeout, TimeUnit.MILLISECONDS)) continue;
                return true;
            } catch (InterruptedException e) {
                logError(e);
                break;
            } catch (ExecutionException e) {
                logError(e);
            } catch (TimeoutException e) {
                cancelFuture(future);
            }
        }
        return false;
    }

    protected void writeMessage(Packet message) {
        byte[] cmdBytes = message.getData();
        message.getConnection().write(cmdBytes);
    }

    protected void cancelFuture(Future<Boolean> future) {
        future.cancel(true);
    }

    protected void logError(Exception e) {
        e.printStackTrace();
    }

    protected abstract Callable<Boolean> createTask();

}
