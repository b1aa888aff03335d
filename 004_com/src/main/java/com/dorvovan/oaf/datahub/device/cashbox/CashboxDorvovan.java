/*
 * Talks to a cash box over an IoChannel. Each call builds a new InstructionExecutor, sends a
 * DorvovanProtocol command with an empty body, and returns the reply as decoded by a StateResult.
 */
package com.dorvovan.oaf.datahub.device.cashbox;

import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;

public class CashboxDorvovan extends Cashbox {

    private static final String DEVNAME = "CASHBOX";

    /**
     * Sets the type to CASHBOX and the name to CASHBOX; the channel is the only per-instance
     * input.
     */
    public CashboxDorvovan(IoChannel ioChannel) {
        this.ioChannel = ioChannel;
        this.type = VirtualDeviceType.CASHBOX;
        this.devName = DEVNAME;
    }


    /**
     * 查询钱箱状态
     */
    @Override
    public String getCashboxState() {
        // The anonymous Payload supplies the command bytes through getData and a zero-length body
        // through getEncoded, so no parameters follow the command.
        return new InstructionExecutor(ioChannel).executeCommand(new Payload() {
                    private int payloadLength = 0;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SCAN_01;
                    }

                    @Override
                    public byte[] getEncoded() {
                        // Returns a new empty array on each call, because payloadLength stays 0.
                        return new byte[payloadLength];
                    }
                }, new StateResult());
    }

    /**
     * 打开钱箱
     */
    @Override
    public String onOpenCasebox() {
        // Same exchange as the state query; only the command constant differs.
        return new InstructionExecutor(ioChannel).executeCommand(new Payload() {
                    private int payloadLength = 0;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SCAN_02;
                    }

                    @Override
                    public byte[] getEncoded() {
                        return new byte[payloadLength];
                    }
                }, new StateResult());
    }


}
