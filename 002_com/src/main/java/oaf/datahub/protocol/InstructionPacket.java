/*
 * Pairs a device command code with the raw bytes returned for it, storing and returning both array
 * references without copying them.
 */
package oaf.datahub.protocol;

public class InstructionPacket {
    private byte[] instruction;
    private byte[] receiveData;

    public InstructionPacket(byte[] instruction, byte[] receiveData) {
        this.instruction = instruction;
        this.receiveData = receiveData;
    }

    public byte[] getInstruction() {
        return instruction;
    }

    public byte[] getReceiveData() {
        return receiveData;
    }
}
