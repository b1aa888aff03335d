package com.dorvovan.oaf.api.printer;

import com.dorvovan.oaf.api.common.ResultEntity;

/**
 * 打印机指令返回: the reply's state byte (getState(), -1 when empty) and the printer instruction
 * it answers.
 */
public class PrinterResultEntity extends ResultEntity {

    public enum INSTRUCTION {
        CMD_PRINT_INIT,
        CMD_PRINT_INFO,
        CMD_PRINT_GET_STATE,
        CMD_PRINT_WRITE_CONTENT,
        CMD_PRINT_SET_SPACE_LINE,
        CMD_PRINT_SET_CONCENTRATION
    }

    private INSTRUCTION instruction;

    public PrinterResultEntity(byte[] data, int format, INSTRUCTION instruction) {
        super(data);
        this.instruction = instruction;
    }

    public INSTRUCTION getInstruction() {
        return instruction;
    }
}
