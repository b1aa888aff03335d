package oaf.datahub.protocol;

/**
 * One request to the card reader, posted on EventBus and sent by the session: the two-byte
 * instruction and its parameters (null is sent as no parameters).
 */
public class RequestData {
    private byte[] instruction;
    private byte[] params;

    public RequestData(byte[] instruction, byte[] params) {
        this.instruction = instruction;
        this.params = params;
    }

    public byte[] getInstruction() {
        return instruction;
    }

    public byte[] getParams() {
        return params;
    }
}
