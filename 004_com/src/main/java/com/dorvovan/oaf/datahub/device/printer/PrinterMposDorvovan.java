/*
 * Printer for the Dorvovan MPOS protocol. Each command builds an anonymous Payload whose getData
 * gives the protocol command code and whose getEncoded gives the parameter bytes. It then hands
 * that payload to a new InstructionExecutor on the shared IoChannel together with a decoder for
 * the reply. Every method blocks until the executor returns a JSON string. A call never depends on
 * an earlier one, but all calls on the same channel are queued through the same single-thread
 * executor slot.
 */
package com.dorvovan.oaf.datahub.device.printer;

import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.Result0;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;
import com.dorvovan.oaf.datahub.util.ByteUtils;

/**
 * Create the Printer Device For Mpos Dorvovan.
 */
public class PrinterMposDorvovan extends Printer {
    /**
     * Reported as devName so callers can identify this device.
     */
    private static final String DEVNAME = "PRINTER";

    /**
     * The channel is stored in the inherited ioChannel field, which every command method passes to
     * its InstructionExecutor.
     */
    public PrinterMposDorvovan(IoChannel ioChannel) {
        super();
        this.ioChannel = ioChannel;
        type = VirtualDeviceType.POS_PRINTER;
        devName = DEVNAME;
    }

    @Override
    public String printInit() {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        // getEncoded allocates a new array on every call, so the fixed byte set below is rebuilt
        // each time the payload is encoded.
        Payload request = new Payload() {
            private int length = 1;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_DISPLAY_01;
            }

            @Override
            public byte[] getEncoded() {
                byte[] encoded = new byte[length];
                encoded[0] = (byte) 0x30;
                return encoded;
            }
        };
        // Result0 only decodes the reply when the device sends extra bytes. An empty reply is
        // turned into a Result0 built from the response status by the executor.
        return executor.executeCommand(request, new Result0(Boolean.valueOf(true)));
    }

    @Override
    public String printGetState() {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        Payload request = new Payload() {
            private int length = 1;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_DISPLAY_02;
            }

            @Override
            public byte[] getEncoded() {
                byte[] encoded = new byte[length];
                encoded[0] = (byte) 0x53;
                return encoded;
            }
        };
        // StateResult decodes any status bytes the printer returns for this query.
        return executor.executeCommand(request, new StateResult());
    }

    @Override
    public String printMovingPaper(final int maxStep,final int step) {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        Payload request = new Payload() {
            private int length = 2;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_DISPLAY_03;
            }

            @Override
            public byte[] getEncoded() {
                // Both step values are narrowed to their low 8 bits, so 300 is sent as 44 and
                // negative values wrap around.
                byte[] encoded = new byte[length];
                encoded[0] = (byte) maxStep;
                encoded[1] = (byte) step;
                return encoded;
            }
        };
        return executor.executeCommand(request, new Result0(Boolean.valueOf(true)));
    }

    @Override
    public String printMovingPaperV2(final int journeyLine) {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        Payload request = new Payload() {
            private int length = 2;

            @Override
            public byte[] getData() {
                // Shares the command code with printMovingPaper. The device only sees a difference
                // in how the two parameter bytes are built.
                return DorvovanProtocol.CMD_DISPLAY_03;
            }

            @Override
            public byte[] getEncoded() {
                byte[] encoded = new byte[length];
                // The int is cut to its low 16 bits, and the two bytes ByteUtils returns are
                // copied in the same order. For example, 70000 is sent as the bytes for 4464.
                byte[] tmp = ByteUtils.short2ByteArrayHigh((short) journeyLine);
                encoded[0] = tmp[0];
                encoded[1] = tmp[1];
                return encoded;
            }
        };
        return executor.executeCommand(request, new Result0(Boolean.valueOf(true)));
    }

    @Override
    public String printWriteContent(final byte[] content, final int len) {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        Payload request = new Payload() {
            // The frame is a two-byte BCD length prefix followed by len bytes of content. Content
            // of 25 bytes gives a 27-byte payload.
            private int size = 2 + len;
            // Computed once, when the payload is created. getEncoded reads only its first two
            // entries, so len must produce at least two BCD bytes.
            private byte[] bcd = ByteUtils.int2BCDByteArray(len);

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_DISPLAY_04;
            }

            @Override
            public byte[] getEncoded() {
                byte[] encoded = new byte[size];
                encoded[0] = bcd[0];
                encoded[1] = bcd[1];
                // Throws IndexOutOfBoundsException if content holds fewer than len bytes, and the
                // exception propagates out of printWriteContent.
                System.arraycopy(content, 0, encoded, 2, len);
                return encoded;
            }
        };
        return executor.executeCommand(request, new StateResult());
    }

    @Override
    public String printSetSpacingOfLine(final int lineSpace) {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        Payload request = new Payload() {
            private int length = 2;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_DISPLAY_05;
            }

            @Override
            public byte[] getEncoded() {
                byte[] encoded = new byte[length];
                // The fixed 0x45 prefix is followed by the line spacing truncated to one byte.
                encoded[0] = (byte) 0x45;
                encoded[1] = (byte) lineSpace;
                return encoded;
            }
        };
        return executor.executeCommand(request, new StateResult());
    }
    @Override
    public String printSetConcentration(final int printDarkness) {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        Payload request = new Payload() {
            private int length = 2;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_DISPLAY_06;
            }

            @Override
            public byte[] getEncoded() {
                byte[] encoded = new byte[length];
                // The fixed 0x42 prefix is followed by the darkness value truncated to one byte.
                encoded[0] = (byte) 0x42;
                encoded[1] = (byte) printDarkness;
                return encoded;
            }
        };
        return executor.executeCommand(request, new StateResult());
    }

    @Override
    public String printInfo() {
        InstructionExecutor executor = new InstructionExecutor(ioChannel);
        Payload request = new Payload() {
            // The info query sends the command code with no parameter bytes, so getEncoded returns
            // an empty array.
            private int length = 0;

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_DISPLAY_07;
            }

            @Override
            public byte[] getEncoded() {
                byte[] encoded = new byte[length];
                return encoded;
            }
        };
        return executor.executeCommand(request, new StateResult());
    }
}
