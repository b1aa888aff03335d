/*
 * Drives a magnetic-stripe card reader over an IoChannel with two configuration commands: one
 * starts card detection and one stops the readers picked by a bit mask. Each command is an
 * anonymous Payload whose getData gives the command code and whose getEncoded gives the parameter
 * bytes. A fresh InstructionExecutor sends it, and a result object turns the reply into the
 * returned string. The generic exec entry point returns null for every instruction.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class MagCard extends CardReader {

    private static final String DEVNAME = "MAG_CARD";

    /**
     * Fills the inherited channel that both commands send through, plus the device type and name.
     */
    public MagCard(IoChannel ioChannel) {
        this.ioChannel = ioChannel;
        this.type = VirtualDeviceType.MAG_CARD;
        this.devName = DEVNAME;
    }

    @Override
    public String exec(INSTRUCTION instruction, String params) {
        return null;
    }

    /**
     * 打开磁头检卡
     *
     * @param mode       检卡方式,长度为1字节
     * @param address    外设输入方式,长度为2字节
     * @param option     长度为1字节
     * @param cardSelect 磁头选择,长度为1字节
     * @return 检卡结果
     */
    @Override
    public String checkCard(final int mode, final int address, final int option, final int cardSelect) {
        InstructionExecutor instructionExecutor = new InstructionExecutor(ioChannel);
        String builder = instructionExecutor.executeCommand(new Payload() {
            // The address is narrowed to a short, so only its low 16 bits are sent, as the two
            // bytes ByteUtils.short2ByteArrayHigh returns, in its order.
            byte[] addressBytes = ByteUtils.short2ByteArrayHigh((short) address);
            private int dataLength = 5;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_CONFIG_01;
            }

            @Override
            public byte[] getEncoded() {
                // Five bytes in a fixed order: mode, the two address bytes, option, then
                // cardSelect. Each int cast keeps only its low 8 bits, so a mode of 0x1FF is sent
                // as 0xFF.
                byte[] requestBytes = new byte[dataLength];
                requestBytes[0] = (byte) mode;
                requestBytes[1] = addressBytes[0];
                requestBytes[2] = addressBytes[1];
                requestBytes[3] = (byte) option;
                requestBytes[4] = (byte) cardSelect;
                return requestBytes;
            }
        }, new CheckCardBean());
        return builder;
    }


    /**
     * 关闭掉开启的外设
     *
     * @param flag 关闭外设选择,bit,置1有效.
     *             bit0:磁卡
     *             bit1:IC卡
     *             bit2:RF卡
     * @return 详见StateResult
     */
    @Override
    public String closeCheckCard(int flag) {
        // Ordered so that an index's bits follow the flag layout: index 5, binary 101, is the
        // message for the magnetic head and the RF reader both failing.
        String resultEinfo[] = {"正常关闭", "关闭磁头出错", "关闭IC卡读卡器出错", "关闭磁头和IC卡读卡器出错",
                "关闭RF卡读卡器出错", "关闭磁头和RF卡读卡器出错", "关闭IC卡和RF卡读卡器出错", "三种都关闭出错"};
        String builder = new InstructionExecutor(ioChannel).executeCommand(new Payload() {
            private int dataLength = 1;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_CONFIG_02;
            }

            @Override
            public byte[] getEncoded() {
                byte[] requestBytes = new byte[dataLength];
                requestBytes[0] = (byte) flag;
                return requestBytes;
            }
        }, new StateResult(resultEinfo));
        return builder;
    }

}
