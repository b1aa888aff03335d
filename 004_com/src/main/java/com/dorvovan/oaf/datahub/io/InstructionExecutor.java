/*
 * Sends commands to a device and turns replies into JSON strings. Each call wraps the payload in a
 * message-level DorvovanProtocol, then wraps that in the protocol-level DorvovanProtocol task.
 * sendTask runs the task on the channel's slot-0 executor and blocks for the resulting
 * Transaction. The outcome then picks one of three replies: failure if there is no transaction, a
 * bare status for an empty reply, or the caller's decoder for reply bytes.
 */
package com.dorvovan.oaf.datahub.io;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.io.message.KeyValuePair;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.Result0;
import com.dorvovan.oaf.datahub.io.message.Transaction;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;
import com.dorvovan.oaf.datahub.io.protocol.RequestRespondPair;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;
import com.dorvovan.oaf.datahub.util.PidFactory;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class InstructionExecutor {
    private final IoChannel channel;

    public InstructionExecutor(IoChannel channel) {
        this.channel = channel;
    }

    /**
     * Commands and receive share slot 0, so on one channel they run strictly one after another,
     * and a pending receive delays every later command.
     */
    private Transaction sendTask(RequestRespondPair task) {
        Future future = ExecutorFactory.getInstance().getExecutor(channel, ExecutorFactory.SLOT_0).submit(task);
        Transaction transaction = null;
        try {
            transaction = (Transaction) future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag after cancelling so callers higher up can still see the
            // interruption. The method then returns null.
            future.cancel(true);
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } catch (ExecutionException | CancellationException e) {
            e.printStackTrace();
        }
        // Java assertions run only when enabled, so with them off a failed task returns null,
        // which every caller here checks.
        assert transaction != null;

        return transaction;
    }

    /**
     *  Send the CMD to Device.
     *
     * @param cmd  a reqst payload.
     * @param resultDecoder  a respond paylod.
     * @return  the CMD resulte.
     */
    public String executeCommand(Payload cmd, JsonConvertible resultDecoder) {
        // A fresh PID from PidFactory is taken for each command, and the encoded parameters are
        // captured once, here.
        DorvovanProtocol dorvovanProtocol = new DorvovanProtocol(channel, PidFactory.getPid(), cmd.getData(), cmd.getEncoded());
        RequestRespondPair task = new com.dorvovan.oaf.datahub.io.protocol.dorvovan.DorvovanProtocol(dorvovanProtocol);
        Transaction transaction = sendTask(task);
        if (null == transaction) {
            return new Result0(false).toJson();
        } else if (transaction.getExtraData().length == 0) {
            // An empty reply carries no data to decode, so only the response status is reported,
            // for example as Result0(true).
            return new Result0(transaction.isRespondOk()).toJson();
        } else {
            return resultDecoder.toJson(transaction.getExtraData());
        }
    }


    /**
     * Send CMD to Device.
     *
     * @param cmd  a reqst payload.
     * @param resultDecoder  a respond paylod.
     * @param ackFlag true need set dorvovanProtocol ackFlag.
     * @return  the Transaction extra data Result string.
     */
    public String executeCommandWithFlag(Payload cmd, JsonConvertible resultDecoder, boolean ackFlag) {
        DorvovanProtocol dorvovanProtocol = new DorvovanProtocol(channel, PidFactory.getPid(), cmd.getData(), cmd.getEncoded());
        // This matches executeCommand except that the acknowledgement flag is set on the message
        // before it is sent.
        dorvovanProtocol.setAckFlag(Boolean.valueOf(ackFlag));
        RequestRespondPair task = new com.dorvovan.oaf.datahub.io.protocol.dorvovan.DorvovanProtocol(dorvovanProtocol);
        Transaction transaction = sendTask(task);
        if (null == transaction) {
            return new Result0(false).toJson();
        } else if (transaction.getExtraData().length == 0) {
            return new Result0(transaction.isRespondOk()).toJson();
        } else {
            return resultDecoder.toJson(transaction.getExtraData());
        }
    }

    public String execute(Instruction instruction) {
        // Shorthand for executeCommand using the command and decoder the instruction supplies.
        return executeCommand(instruction.getCommand(), instruction.getResponseDecoder());
    }

    /**
     * Receive data task initiative sent by Device.
     *
     * @return  a Respond  string.
     */
    public String receive() {
        // Built from the channel alone, with no command, so the task waits for a message the
        // device starts itself.
        DorvovanProtocol dorvovanProtocol = new DorvovanProtocol(channel);
        RequestRespondPair task = new com.dorvovan.oaf.datahub.io.protocol.dorvovan.DorvovanProtocol(dorvovanProtocol);
        Transaction transaction = sendTask(task);
        if (transaction == null) return new Result0(false).toJson();
        byte[] requestData = transaction.getRequestData();
        AppLogger.d("InstructionExecutor", "主动接收的指令是：" + ByteUtils.byteArray2HexString(requestData));
        byte[] extraData = transaction.getExtraData();
        // Both the request bytes the device sent and any extra data are serialized together, with
        // no decoder applied.
        KeyValuePair data = new KeyValuePair(requestData, extraData);
        Gson gson = new Gson();
        return gson.toJson(data);
    }
}
