/*
 * Adapts a packet-holding task to Callable<Boolean>: call delegates to execute, which delegates to
 * the subclass's perform, so either entry point yields the same result.
 */
package com.dorvovan.oaf.datahub.io.protocol;

import com.dorvovan.oaf.datahub.io.message.Packet;

import java.util.concurrent.Callable;

public abstract class MessageTask implements Callable<Boolean> {

    public Packet message;

    public MessageTask(Packet message) {
        this.message = message;
    }

    @Override
    public Boolean call() throws Exception {
        return execute();
    }

    public Boolean execute() throws Exception {
        return perform();
    }

    protected abstract Boolean perform();
}
