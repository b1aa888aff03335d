package com.dorvovan.oaf.datahub.io.protocol.dorvovan;

import com.dorvovan.oaf.datahub.io.message.Packet;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.protocol.PackageResponder;

import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;

public class RespondSession extends PackageResponder {

    RespondSession(Transaction message, CyclicBarrier barrier) {
        super(message, barrier);
    }

    @Override
    protected Callable<Packet> createRespondTask() {
        return new RespondFrame(message);
    }
}
