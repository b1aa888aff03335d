package org.fenvivio;

/**
 * Read events: L0 is one raw chunk from a transport, L1 one whole frame joined by FrameReader.
 */
public class EventRead {

    public static class L0ReadDone {
        private byte[] data;

        public L0ReadDone(byte[] data) {
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class L1ReadDone {
        private byte[] data;

        public L1ReadDone(byte[] frame) {
            this.data = frame;
        }

        public byte[] getData() {
            return data;
        }
    }
}
