/*
 * Implements the PIN pad device over an IoChannel by turning each request into a command code plus
 * an encoded body and handing it to a new InstructionExecutor. The input methods build anonymous
 * Payload objects, whose getData gives the command code and getEncoded the body bytes, paired with
 * a result decoder. exec parses its JSON string parameter with Gson into a bean or value and
 * routes by INSTRUCTION. It passes either to an inner Instruction class that bundles payload and
 * decoder, or straight to executeCommand. All calls share the ioChannel set in the constructor and
 * return the executor's string result.
 */
package com.dorvovan.oaf.datahub.device.pin;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.device.mpos.EncryptionDecrypt;
import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.Instruction;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.message.DataPayload;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.Result0;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.datahub.io.message.Result1Var;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.TagPayload;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.io.UnsupportedEncodingException;

/**
 * MPOS 密码键盘/安全认证设备虚拟设备接口实现
 */
public class PINMposDorvovan extends PIN {

    private static final String DEVNAME = "PINPAD";

    /**
     * Sets the inherited ioChannel, type and devName; every command sent later goes through this
     * channel.
     */
    public PINMposDorvovan(IoChannel fIoChannel) {
        super();
        ioChannel = fIoChannel;
        type = VirtualDeviceType.PINPAD;
        devName = DEVNAME;
    }

    @Override
    public String exec(INSTRUCTION instruction, String parameter) {
        switch (instruction) {
            case PPDISPTEXT:
                return new InstructionExecutor(ioChannel).execute(new ShowTextCommand(parameter));
            case PPSCRCLR:
                return new InstructionExecutor(ioChannel).executeCommand(new DataPayload(DorvovanProtocol.CMD_SCAN_05), new StateResult());
            case SETSUPPORTPINLEN:
                return new InstructionExecutor(ioChannel).execute(new SupportPinLenCommand(parameter));
            case DESBYTMSKEY:
                return new InstructionExecutor(ioChannel).execute(new EncryptionCommand(parameter));
            case GETEXTERNALPINPADSTATE:
                return new InstructionExecutor(ioChannel).executeCommand(new DataPayload(DorvovanProtocol.CMD_SCAN_07), new Result1Var());
            case PPSETEXORIN:
                return new InstructionExecutor(ioChannel).execute(new PinExOrInCommand(parameter));
            case KEYBROADECHO:
                // parameter must be JSON text for a single number, such as 1; it is sent as the
                // tag value of CMD_WRITE_04.
                int echo = new Gson().fromJson(parameter, int.class);
                return new InstructionExecutor(ioChannel).executeCommand(new TagPayload (DorvovanProtocol.CMD_WRITE_04, echo), new StateResult());
        }
        return null;
    }

    @Override
    public String inputString(final int timeout, final int targetLength, final int lineSpeed, final int timeOut) {
        return new InstructionExecutor(ioChannel).executeCommand(new Payload() {

            private byte[] timeoutBytes = new byte[2];
            {
                // Timeout is split into high and low bytes, so values above 65535 lose their upper
                // bits.
                timeoutBytes[0] = (byte) (timeout / 256);
                timeoutBytes[1] = (byte) (timeout & 0xff);
            }

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_WRITE_01;
            }

            @Override
            public byte[] getEncoded() {
                int offset = 0;
                byte[] buf = new byte[4];
                buf[offset++] = timeoutBytes[0];
                buf[offset++] = timeoutBytes[1];
                buf[offset++] = (byte) targetLength;
                // No mask is applied, so the nibbles overlap if lineSpeed exceeds 15.
                buf[offset++] = (byte) ((byte) lineSpeed | (byte) timeOut << 4);
                return buf;
            }
        }, new Result1LLVar(1));
    }

    @Override
    public String inputStringV2(final int timeout, final int targetLength, final int lineSpeed, final int timeOut) {
        // Builds the same bytes as inputString independently, so any change to the body layout
        // must be made in both.
        return new InstructionExecutor(ioChannel).executeCommandWithFlag(new Payload() {

            private byte[] timeoutBytes = new byte[2];
            {
                timeoutBytes[0] = (byte) (timeout / 256);
                timeoutBytes[1] = (byte) (timeout & 0xff);
            }

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_WRITE_01;
            }

            @Override
            public byte[] getEncoded() {
                int offset = 0;
                byte[] buf = new byte[4];
                buf[offset++] = timeoutBytes[0];
                buf[offset++] = timeoutBytes[1];
                buf[offset++] = (byte) targetLength;
                buf[offset++] = (byte) ((byte) lineSpeed | (byte) timeOut << 4);
                return buf;
            }
        }, null, true);
    }

    @Override
    public String inputAmount(final int timeout, final int minLength, final int maxLength, final int lineLen, final int lineSpeed) {
        return new InstructionExecutor(ioChannel).executeCommand(new Payload() {

            private byte[] timeoutBytes = new byte[2];

            {
                timeoutBytes[0] = (byte) (timeout / 256);
                timeoutBytes[1] = (byte) (timeout & 0xff);
            }

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_WRITE_03;
            }

            @Override
            public byte[] getEncoded() {
                int offset = 0;
                byte[] buf = new byte[5];
                buf[offset++] = timeoutBytes[0];
                buf[offset++] = timeoutBytes[1];
                buf[offset++] = (byte) minLength;
                buf[offset++] = (byte) maxLength;
                buf[offset++] = (byte) ((byte) lineLen | (byte) lineSpeed << 4);
                return buf;
            }
        }, new ResultInputAmount());
    }

    @Override
    public String inputPIN(final byte[] cardNum, final int timeout, final int minPinLen, final int maxPinLen, final int fillcdNum, final int switchValue) {
        return new InstructionExecutor(ioChannel).executeCommand(new Payload() {

            private byte[] timeoutBytes = new byte[2];
            private byte minLen;
            private byte maxLen;
            private byte flags;
            private byte[] cardData = new byte[20];
            // arr is the 5 header bytes plus the 20-byte cardData; changing either size requires
            // changing arr too.
            private int arr = 25;

            {
                // The instance initializer runs when the payload is created, so every value is
                // fixed before the executor asks for the encoding.
                timeoutBytes[0] = (byte) (timeout / 256);
                timeoutBytes[1] = (byte) (timeout & 0xff);
                minLen = (byte) minPinLen;
                maxLen = (byte) maxPinLen;
                flags = (byte) (fillcdNum | switchValue << 4);
                System.arraycopy(cardNum, 0, cardData, 0, Math.min(cardData.length, cardNum.length));
            }

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_WRITE_02;
            }

            @Override
            public byte[] getEncoded() {
                int offset = 0;
                byte[] buf = new byte[arr];
                buf[offset++] = timeoutBytes[0];
                buf[offset++] = timeoutBytes[1];
                buf[offset++] = minLen;
                buf[offset++] = maxLen;
                buf[offset++] = flags;
                System.arraycopy(cardData, 0, buf, offset, cardData.length);
                return buf;
            }
        }, new ResultInputPIN());
    }

    @Override
    public String inputPINV2(final byte[] cardNum, final int timeout, final int minPinLen, final int maxPinLen, final int fillcdNum, final int switchValue) {
        return new InstructionExecutor(ioChannel).executeCommandWithFlag(new Payload() {

            private byte[] timeoutBytes = new byte[2];
            private byte minLen;
            private byte maxLen;
            private byte flags;
            private byte[] cardData = new byte[20];
            private int arr = 25;

            {
                timeoutBytes[0] = (byte) (timeout / 256);
                timeoutBytes[1] = (byte) (timeout & 0xff);
                minLen = (byte) minPinLen;
                maxLen = (byte) maxPinLen;
                flags = (byte) (fillcdNum | switchValue << 4);
                System.arraycopy(cardNum, 0, cardData, 0, Math.min(cardData.length, cardNum.length));
            }

            @Override
            public byte[] getData() {
                return DorvovanProtocol.CMD_WRITE_02;
            }

            @Override
            public byte[] getEncoded() {
                int offset = 0;
                byte[] buf = new byte[arr];
                buf[offset++] = timeoutBytes[0];
                buf[offset++] = timeoutBytes[1];
                buf[offset++] = minLen;
                buf[offset++] = maxLen;
                buf[offset++] = flags;
                System.arraycopy(cardData, 0, buf, offset, cardData.length);
                return buf;
            }
        }, null, true);
    }

    /**
     * Decodes its JSON parameter into PinPadShowTextBean once, at construction. The body is line
     * number, offset and alignment as one byte each, then one length byte, then the content
     * encoded in GB2312.
     */
    class ShowTextCommand implements Instruction {
        private  PinPadShowTextBean  showText;

        public ShowTextCommand(String content) {
            showText = new Gson().fromJson(content, PinPadShowTextBean.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_SCAN_04;
                }

                @Override
                public byte[] getEncoded() {
                    int offset = 0;
                    byte[] temp = null;
                    try {
                        temp = showText.getContent().getBytes("GB2312");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Four fixed bytes precede the text, so 10 encoded text bytes give a 14-byte
                    // body.
                    byte[] out = new byte[3 + 1 + temp.length];
                    byte []bHex = ByteUtils.int2BCDByteArray(temp.length);
                    out[offset++] = (byte) showText.getLineNo();
                    out[offset++] = (byte) showText.getOffset();
                    out[offset++] = (byte) showText.getAlignment();
                    // Only the second element of the BCD length conversion is sent, so the length
                    // field takes one byte.
                    out[offset++] = (byte) bHex[1];
                    System.arraycopy(temp, 0, out, offset, temp.length);
                    return out;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult();
        }
    }

    /**
     * The parameter is a JSON array of numbers that Gson parses into byte[]. The body is two bytes
     * from the BCD conversion of the count, then the lengths themselves, so [4,6] gives a 4-byte
     * body.
     */
    class SupportPinLenCommand implements Instruction {
        private byte[] pinLengths;

        public SupportPinLenCommand(String getPan) {
            pinLengths = new Gson().fromJson(getPan, byte[].class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_SCAN_06;
                }

                @Override
                public byte[] getEncoded() {
                    byte []bHex = ByteUtils.int2BCDByteArray(pinLengths.length);
                    int offset = 0;
                    byte[] buf = new byte[2 + pinLengths.length];
                    buf[offset++] = bHex[0];
                    buf[offset++] = bHex[1];
                    System.arraycopy(pinLengths, 0, buf, offset, pinLengths.length);
                    return buf;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result0(true);
        }
    }

    /**
     * The parameter is JSON for EncryptionDecrypt. The body is key owner, operation and algorithm
     * type as one byte each, two BCD length bytes, then the text, so 8 text bytes give a 13-byte
     * body.
     */
    class EncryptionCommand implements Instruction {

        private EncryptionDecrypt encryptionDecrypt;

        public EncryptionCommand(String signText) {
            encryptionDecrypt = new Gson().fromJson(signText, EncryptionDecrypt.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_DES_BY_TMS_KEY;
                }

                @Override
                public byte[] getEncoded() {
                    int offset = 0;
                    byte[] buf = new byte[1 + 1 + 1 + 2 + encryptionDecrypt.getText().length];
                    byte []bHex = ByteUtils.int2BCDByteArray(encryptionDecrypt.getText().length);
                    buf[offset++] = (byte) encryptionDecrypt.getKeyOwner();
                    buf[offset++] = (byte) encryptionDecrypt.getOp();
                    buf[offset++] = (byte) encryptionDecrypt.getAlgorithmType();
                    buf[offset++] = bHex[0];
                    buf[offset++] = bHex[1];
                    System.arraycopy(encryptionDecrypt.getText(), 0, buf, offset, encryptionDecrypt.getText().length);
                    return buf;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result1LLVar();
        }
    }


    /**
     * The parameter is JSON for PinExOrInBean; ppType and contactType are each sent as one byte,
     * low 8 bits only.
     */
    class PinExOrInCommand implements Instruction {

        private PinExOrInBean bean;
        public PinExOrInCommand(String pinExOrInParam) {
            bean =  new Gson().fromJson(pinExOrInParam, PinExOrInBean.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_SCAN_08;
                }

                @Override
                public byte[] getEncoded() {
                    int offset = 0;
                    byte[] buf = new byte[2];
                    buf[offset++] = (byte) bean.getPpType();
                    buf[offset++] = (byte) bean.getContactType();
                    return buf;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult();
        }
    }
}
