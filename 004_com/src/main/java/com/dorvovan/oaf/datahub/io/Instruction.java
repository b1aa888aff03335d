/*
 * Pairs a request payload with the decoder for its reply, so InstructionExecutor.execute can send
 * it in a single call.
 */
package com.dorvovan.oaf.datahub.io;

import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.io.message.Payload;

public interface Instruction {
    Payload getCommand();

    JsonConvertible getResponseDecoder();
}
