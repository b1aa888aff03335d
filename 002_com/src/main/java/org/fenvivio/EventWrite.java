package org.fenvivio;

/**
 * Write events: L0 from the DataWriter, L1 from WriteController (one chunk), L2 from
 * FlowController (one whole frame).
 */
public class EventWrite {

    public enum TYPE {
        Data, Ack
    }

    public static class Data2Write {
        private byte[] data;
        private TYPE type;

        public Data2Write(byte[] frame, TYPE type) {
            this.data = frame;
            this.type = type;
        }

        public byte[] getData() {
            return data;
        }

        public TYPE getType() {
            return type;
        }
    }

    public static class L0WriteDone {
    }

    public static class L0WriteFail {
    }

    public static class L1WriteDone {
    }

    public static class L1WriteFail {
    }

    public static class L2WriteDone {
        public TYPE type;

        public L2WriteDone(TYPE type) {
            this.type = type;
        }
    }

    public static class L2WriteFail {
    }

    /**
     * Posted when the device's ACK arrives: queued re-sends of the data frame are dropped.
     */
    public static class CancelWrite {
    }
}
