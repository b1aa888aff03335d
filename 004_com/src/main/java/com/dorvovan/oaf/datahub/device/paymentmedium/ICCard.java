/*
 * Sends IC card and M1 card operations over an IoChannel and returns the executor's string result.
 * exec switches on a CardReader.INSTRUCTION: most cases parse the JSON request with Gson, wrap TLV
 * bytes or an operation code in a payload keyed by a DorvovanProtocol command code and pick a
 * response decoder, while the M1 cases pass an inner Instruction carrying its own payload and
 * decoder. The other overrides build anonymous Payloads: getData gives the command code,
 * getEncoded lays out the operand bytes. Each call makes a new InstructionExecutor over the
 * constructor's ioChannel, so no state is kept between calls.
 */
package com.dorvovan.oaf.datahub.device.paymentmedium;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.io.Instruction;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.message.BcdLengthPayload;
import com.dorvovan.oaf.datahub.io.message.DataPayload;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.io.message.LengthPrefixedResult;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.RawResult;
import com.dorvovan.oaf.datahub.io.message.Result0;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.TagBcdLengthPayload;
import com.dorvovan.oaf.datahub.io.message.TagPayload;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;
import com.dorvovan.oaf.datahub.util.ByteUtils;

public class ICCard extends CardReader {

    private static final String TAG = "ICCard";
    /**
     * Stored into the inherited devName field by the constructor.
     */
    private static final String DEVNAME = "IC_CARD";

    /**
     * Fills the fields inherited from CardReader; ioChannel must be set here because every
     * operation in this class sends through it.
     */
    public ICCard(IoChannel ioChannel) {
        super();
        this.ioChannel = ioChannel;
        this.type = VirtualDeviceType.IC_CARD;
        this.devName = DEVNAME;
    }

    @Override
    public String exec(CardReader.INSTRUCTION instruction, String request) {
        PbocAttribute pbocAttribute;
        StartPbocOptionAttribute startPbocOptionAttribute;
        switch (instruction) {
            case SET_PUBLIC_KEY:
                // Gson returns null for a null or empty request, so the getter call on the next
                // statement then throws NullPointerException; the same holds for every case that
                // parses a bean.
                pbocAttribute = new Gson().fromJson(request, PbocAttribute.class);
                // Message table handed to the reply decoder; SET_AID and SET_ATTRIBUTE pass tables
                // with the same entries.
                String[] result1 = new String[]{"操作成功", "参数错误", "其他错误", "其他错误"};
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new TagBcdLengthPayload(DorvovanProtocol.CMD_PRINT_01, pbocAttribute.getOperationCode(), pbocAttribute.getTlv())
                                , new Result1LLVar(result1));
            case SET_AID:
                pbocAttribute = new Gson().fromJson(request, PbocAttribute.class);
                String[] result2 = new String[]{"操作成功", "参数错误", "其他错误", "其他错误"};
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new TagBcdLengthPayload(DorvovanProtocol.CMD_PRINT_02, pbocAttribute.getOperationCode(), pbocAttribute.getTlv())
                                , new Result1LLVar(result2));
            case SET_ATTRIBUTE:
                // Unlike SET_PUBLIC_KEY and SET_AID, this sends only the TLV bytes with a length
                // prefix and no operation code.
                pbocAttribute = new Gson().fromJson(request, PbocAttribute.class);
                String[] result3 = new String[]{"操作成功", "参数错误", "其他错误", "其他错误"};
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_03, pbocAttribute.getTlv())
                                , new Result1LLVar(result3));
            case START_PBOC_OPTION:
                // The reply is decoded raw, without a message table.
                startPbocOptionAttribute = new Gson().fromJson(request, StartPbocOptionAttribute.class);
                String[] result5 = new String[]{"操作成功", "参数错误", "无卡", "其他错误"};
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_05, startPbocOptionAttribute.getTlv())
                                , new RawResult());
            // Same command code as START_PBOC_OPTION. It differs only in taking getTlvV2() and
            // decoding the reply (sent only when callBackMode is not 1) as raw data.
            case START_PBOC_OPTION_V2:
                startPbocOptionAttribute = new Gson().fromJson(request, StartPbocOptionAttribute.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_05, startPbocOptionAttribute.getTlvV2())
                                , new RawResult());
            case SECOND_AUTHORIZE:
                // The reply is decoded as a length-prefixed result rather than raw bytes.
                pbocAttribute = new Gson().fromJson(request, PbocAttribute.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_06, pbocAttribute.getTlv())
                                , new LengthPrefixedResult());
            case END_PBOC_OPTION:
                // Only the operation code is sent; the bean's TLV is not used.
                pbocAttribute = new Gson().fromJson(request, PbocAttribute.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new TagPayload(DorvovanProtocol.CMD_PRINT_07, pbocAttribute.getOperationCode())
                                , new RawResult());
            case START_QPBOC_OPTION:
                // Same command code as START_QPBOC_OPTION_V2 below; this case uses a different
                // attribute class and calls executeCommand instead of executeCommandWithFlag.
                PbocQPBOCProcessAttribute pbocQPBOCProcessAttribute = new Gson().fromJson(request, PbocQPBOCProcessAttribute.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_08, pbocQPBOCProcessAttribute.getTlv())
                                , new LengthPrefixedResult());
            case START_QPBOC_OPTIONV2:
                // Differs from START_QPBOC_OPTION only in the attribute class and in calling
                // executeCommandWithFlag with true.
                PbocQPBOCProcessAttributeV2 v2 = new Gson().fromJson(request, PbocQPBOCProcessAttributeV2.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommandWithFlag(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_08, v2.getTlv())
                                , new LengthPrefixedResult(), true);
            // The four M1 cases pass the raw request to an inner Instruction, which parses it in
            // its constructor, so a bad request fails before anything is sent.
            case M1_AUTHORITY:
                return new InstructionExecutor(ioChannel)
                        .execute(new M1AuthorityCommand(request));
            case M1_READBLOCK:
                return new InstructionExecutor(ioChannel)
                        .execute(new M1ReadBlockCommand(request));
            case M1_WRITEBLOCK:
                return new InstructionExecutor(ioChannel)
                        .execute(new M1WriteBlockCommand(request));
            case M1_OPERATION:
                return new InstructionExecutor(ioChannel)
                        .execute(new M1OperationCommand(request));
            case SETTLV:
                // The request here is a JSON array of numbers, such as [1,2,3], parsed straight
                // into the bytes that are sent.
                byte[] data = new Gson().fromJson(request, byte[].class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_09, data)
                                , new StateResult());
            case CLEARLOG:
                // Sends the command code with no operand bytes.
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new DataPayload(DorvovanProtocol.CMD_PRINT_10)
                                , new Result0(true));
            case GETPBOCDATA:
                // Same request form as SETTLV, but sent with CMD_PRINT_04 and decoded by
                // Result1LLVar without a message table.
                byte[] data1 = new Gson().fromJson(request, byte[].class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new BcdLengthPayload(DorvovanProtocol.CMD_PRINT_04, data1)
                                , new Result1LLVar());
            case ON_CONFIRM_CARDNO_RESPONSE:
                // The request is a bare JSON number; a null or empty request makes Gson return
                // null, and unboxing it to int throws NullPointerException.
                int option = new Gson().fromJson(request, int.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new TagPayload(DorvovanProtocol.CMD_PRINT_16, option)
                                , null);
            case ON_SEL_APP_RESPONSE:
                option = new Gson().fromJson(request, int.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new TagPayload(DorvovanProtocol.CMD_PRINT_17, option)
                                , null);
            case ON_SET_CERTVERIFY_RESPONSE:
                option = new Gson().fromJson(request, int.class);
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new TagPayload(DorvovanProtocol.CMD_PRINT_18, option)
                                , null);
            case ON_CONFIRM_INPUT_PIN:
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new DataPayload(DorvovanProtocol.CMD_PRINT_19)
                                , null);
            default:
        }
        // Reached only by instructions without a case above.
        return null;
    }

    /**
     * 获取IC卡状态
     */
    @Override
    public String getIccState() {
        // Sends CMD_SETUP_01 with an empty operand, since getEncoded returns a zero-length array,
        // and returns the reply decoded raw.
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    private int length = 0;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_01;
                    }

                    @Override
                    public byte[] getEncoded() {
                        return new byte[length];
                    }
                }, new RawResult());
    }

    /**
     * 芯片复位
     *
     * @param slotcard   ICC 插卡座号
     * @param voltage    ICC 供电电压级别
     * @param protocolet 协议参数
     */
    @Override
    public String powerOnIcc(int slotcard, int voltage, byte[] protocolet) {
        String[] reuslt =  new String[]{"复位成功", "参数错误", "复位失败或者卡片类型错误", "其他错误"};
        // Operand is six bytes: slot, voltage, then the first four bytes of protocolet. The reply
        // is decoded by PowerOnICCardBean.
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    private int length = 6;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_02;
                    }

                    @Override
                    public byte[] getEncoded() {
                        byte[] data = new byte[length];
                        // The int casts keep only the low 8 bits, so a slot of 256 is sent as 0.
                        data[0] = (byte) slotcard;
                        data[1] = (byte) voltage;
                        // protocolet must hold at least four bytes or this throws
                        // ArrayIndexOutOfBoundsException; any bytes beyond the fourth are ignored.
                        data[2] = protocolet[0];
                        data[3] = protocolet[1];
                        data[4] = protocolet[2];
                        data[5] = protocolet[3];
                        return data;
                    }
                }, new PowerOnICCardBean());
    }


    /**
     * 芯片复位
     *
     * @param slotcard   ICC 插卡座号
     * @param voltage    ICC 供电电压级别
     * @param protocolet 协议参数
     */
    @Override
    public String powerOnIccV2(int slotcard, int voltage, byte[] protocolet) {
        // Same six-byte operand as powerOnIcc, but the reply bytes are wrapped in a PowerOnResult
        // and serialised with Gson.
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    private int length = 6;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_02;
                    }

                    @Override
                    public byte[] getEncoded() {
                        int i = 0;
                        byte[] data = new byte[length];
                        data[i++] = (byte) slotcard;
                        data[i++] = (byte) voltage;
                        // Copies exactly four bytes to offsets 2 to 5; a shorter protocolet makes
                        // arraycopy throw IndexOutOfBoundsException.
                        System.arraycopy(protocolet, 0, data, 2, 4);
                        return data;
                    }
                }, new JsonConvertible() {
                    @Override
                    public String toJson(byte[] data) {
                        return new Gson().toJson(new PowerOnResult(data));
                    }
                });
    }

    /**
     * 卡片授权：三个参数字节，后接两段各带BCD长度前缀的数据
     */
    @Override
    public String impowerCard(int cardType, int mode, int keyNo, byte[] authData, byte[] checkData) {
        String[] result = new String[]{"成功", "其他错误", "参数错误", "超时", "复位失败", "取消操作"};
        // Sends CMD_SETUP_05, the same command code that M1AuthorityCommand uses.
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    // Field initialisers run when the payload is created, so a null authData or
                    // checkData throws before anything is sent. The two length fields each add two
                    // bytes, so the total is 7 plus both data lengths.
                    private int length = 5 + authData.length + 2 + checkData.length;
                    private byte[] authDataLen = ByteUtils.int2BCDByteArray(authData.length);
                    private byte[] checkDataLen = ByteUtils.int2BCDByteArray(checkData.length);

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_05;
                    }

                    @Override
                    public byte[] getEncoded() {
                        // Example with 6 auth bytes and 4 check bytes: 17 bytes in all, with the
                        // type, mode and key at 0 to 2, the auth length at 3 and 4, auth data at 5
                        // to 10, the check length at 11 and 12 and check data at 13 to 16. Only
                        // the first two bytes of each int2BCDByteArray result are used.
                        byte[] data = new byte[length];
                        data[0] = (byte) cardType;
                        data[1] = (byte) mode;
                        data[2] = (byte) keyNo;
                        data[3] = authDataLen[0];
                        data[4] = authDataLen[1];
                        System.arraycopy(authData, 0, data, 5, authData.length);
                        data[5 + authData.length] = checkDataLen[0];
                        data[6 + authData.length] = checkDataLen[1];
                        System.arraycopy(checkData, 0, data, 7 + authData.length, checkData.length);
                        return data;
                    }
                }, new StateResult(result));
    }

    /**
     * 读取卡片数据
     *
     * @param cardType 卡类型
     * @param index    起始位置
     * @param length   读取长度
     */
    @Override
    public String readCardData(int cardType, int index, int length) {
        String[] result = new String[]{"成功", "其他错误", "参数错误", "超时", "复位失败", "取消操作"};
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    // Only the first two bytes of each converted value are sent.
                    private byte[] indexData = ByteUtils.int2BCDByteArray(index);
                    private byte[] lengthData = ByteUtils.int2BCDByteArray(length);
                    // Named size rather than length, so that length inside this class still refers
                    // to the method parameter.
                    private int size = 5;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_06;
                    }

                    @Override
                    public byte[] getEncoded() {
                        // Five bytes: card type, then two bytes each for the start index and the
                        // read length.
                        byte[] data = new byte[size];
                        data[0] = (byte) cardType;
                        data[1] = indexData[0];
                        data[2] = indexData[1];
                        data[3] = lengthData[0];
                        data[4] = lengthData[1];
                        return data;
                    }
                }, new Result1LLVar(result, 2));
    }

    /**
     * 写入卡片数据
     *
     * @param cardType  卡类型
     * @param index     起始位置
     * @param writeData 写入的数据
     */
    @Override
    public String writeCardData(int cardType, int index, byte[] writeData) {
        String[] result = new String[]{"成功", "失败", "相应取消键", "其他错误"};
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    // One type byte, two index bytes and two length bytes, then the data, so 16
                    // bytes of writeData give a 21-byte operand.
                    private int length = 5 + writeData.length;
                    private byte[] indexData = ByteUtils.int2BCDByteArray(index);
                    private byte[] writeDataLen = ByteUtils.int2BCDByteArray(writeData.length);

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_07;
                    }

                    @Override
                    public byte[] getEncoded() {
                        byte[] data = new byte[length];
                        data[0] = (byte) cardType;
                        data[1] = indexData[0];
                        data[2] = indexData[1];
                        data[3] = writeDataLen[0];
                        data[4] = writeDataLen[1];
                        // The length field is taken from writeData.length, so it always matches
                        // the bytes copied here.
                        System.arraycopy(writeData, 0, data, 5, writeData.length);
                        return data;
                    }
                }, new StateResult(result));
    }

    /**
     * 修改卡片密码
     *
     * @param keyType 密钥类型
     * @param oldKey  旧密码，6字节
     * @param newKey  新密码，6字节
     */
    @Override
    public String updateCardPassword(int keyType, byte[] oldKey, byte[] newKey) {
        // The message table has the same entries as writeCardData, but the reply goes to
        // Result1LLVar instead of StateResult.
        String[] result = new String[]{"成功", "失败", "相应取消键", "其他错误"};
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    private int length = 13;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_09;
                    }

                    @Override
                    public byte[] getEncoded() {
                        // Thirteen bytes: key type, then six bytes of oldKey and six of newKey. A
                        // key shorter than six bytes throws ArrayIndexOutOfBoundsException, and
                        // bytes past the sixth are dropped.
                        byte[] data = new byte[length];
                        data[0] = (byte) keyType;
                        data[1] = oldKey[0];
                        data[2] = oldKey[1];
                        data[3] = oldKey[2];
                        data[4] = oldKey[3];
                        data[5] = oldKey[4];
                        data[6] = oldKey[5];
                        data[7] = newKey[0];
                        data[8] = newKey[1];
                        data[9] = newKey[2];
                        data[10] = newKey[3];
                        data[11] = newKey[4];
                        data[12] = newKey[5];
                        return data;
                    }
                }, new Result1LLVar(result));
    }

    /**
     * IC卡下电
     *
     * @param slotcard 插卡座号
     */
    @Override
    public String powerOffIcc(int slotcard) {
        // Sends only the slot number as a single byte; the reply is decoded by Result0(true).
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    private int length = 1;

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_03;
                    }

                    @Override
                    public byte[] getEncoded() {
                        byte[] data = new byte[length];
                        data[0] = (byte) slotcard;
                        return data;
                    }
                }, new Result0(true));
    }

    /**
     * 发送 APDU 指令
     *
     * @param slotcard 插卡座号
     * @param sendSend 发送缓冲区
     * @param lenIn    发送数据长度
     */
    @Override
    public String sendApdu(int slotcard, byte[] sendSend, int lenIn) {
        String[] result = new String[]{"通讯正常", "参数错误", "响应取消键", "其他错误"};
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    // lenIn, not sendSend.length, sets both the size and the length field, so
                    // lenIn 5 gives an 8-byte operand: slot, two length bytes, five APDU bytes.
                    private int length = 3 + lenIn;
                    private byte[] lenInData = ByteUtils.int2BCDByteArray(lenIn);

                    @Override
                    public byte[] getData() {
                        return DorvovanProtocol.CMD_SETUP_04;
                    }

                    @Override
                    public byte[] getEncoded() {
                        byte[] data = new byte[length];
                        data[0] = (byte) slotcard;
                        data[1] = lenInData[0];
                        data[2] = lenInData[1];
                        // sendSend must hold at least lenIn bytes or arraycopy throws
                        // IndexOutOfBoundsException; bytes after the first lenIn are not sent.
                        System.arraycopy(sendSend, 0, data, 3, lenIn);
                        return data;
                    }
                }, new Result1LLVar(result));
    }

    /**
     * M1卡认证
     */
    class M1AuthorityCommand implements Instruction {

        private M1CardBean cardBean;

        /**
         * Parses the request here, so Instruction callers get a ready bean; a null or empty
         * request leaves cardBean null and getEncoded then throws NullPointerException.
         */
        public M1AuthorityCommand(String request) {
            cardBean = new Gson().fromJson(request, M1CardBean.class);
        }


        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_SETUP_05;
                }

                @Override
                public byte[] getEncoded() {
                    int i = 0;
                    // The size is 7 plus the password and serial lengths: 2 for type and key type,
                    // 1 for the block, 2 for each length field. With a 6-byte password and a
                    // 4-byte serial number it is 17.
                    byte[] data = new byte[7 + cardBean.getPwd().length + cardBean.getSerialNo().length];
                    data[i++] = (byte) cardBean.getCardType();
                    data[i++] = (byte) cardBean.getKeyType();
                    byte[] blkNo = ByteUtils.short2ByteArrayHigh((short) cardBean.getBlkNo());
                    // Only one byte of the block number is sent, the second element of
                    // short2ByteArrayHigh's result, whereas the read and write commands send both
                    // bytes.
                    data[i++] = blkNo[1];
                    byte[] pwdLen = ByteUtils.int2BCDByteArray(cardBean.getPwd().length);
                    data[i++] = pwdLen[0];
                    data[i++] = pwdLen[1];
                    System.arraycopy(cardBean.getPwd(), 0, data, i, cardBean.getPwd().length);
                    i += cardBean.getPwd().length;
                    byte[] serialNoLen = ByteUtils.int2BCDByteArray(cardBean.getSerialNo().length);
                    data[i++] = serialNoLen[0];
                    data[i++] = serialNoLen[1];
                    System.arraycopy(cardBean.getSerialNo(), 0, data, i, cardBean.getSerialNo().length);
                    return data;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult();
        }
    }

    /**
     * Reads an M1 block with CMD_SETUP_06, the command code readCardData also uses.
     */
    class M1ReadBlockCommand implements Instruction {

        private M1CardBean cardBean;

        public M1ReadBlockCommand(String reqeust) {
            cardBean = new Gson().fromJson(reqeust, M1CardBean.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_SETUP_06;
                }

                @Override
                public byte[] getEncoded() {
                    int i = 0;
                    byte[] data = new byte[5];
                    data[i++] = (byte) cardBean.getCardType();
                    // Block number and read length go through short2ByteArrayHigh, not the BCD
                    // conversion used by readCardData; the short cast keeps only the low 16 bits.
                    byte[] blk = ByteUtils.short2ByteArrayHigh((short) cardBean.getBlkNo());
                    data[i++] = blk[0];
                    data[i++] = blk[1];
                    byte[] len = ByteUtils.short2ByteArrayHigh((short) cardBean.getLenToRead());
                    data[i++] = len[0];
                    data[i++] = len[1];
                    return data;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // Decoded by Result1LLVar without a message table.
            return new Result1LLVar();
        }
    }

    /**
     * Writes an M1 block with CMD_SETUP_07, the command code writeCardData also uses.
     */
    class M1WriteBlockCommand implements Instruction {

        private M1CardBean cardBean;

        public M1WriteBlockCommand(String request) {
            cardBean = new Gson().fromJson(request, M1CardBean.class);
        }


        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_SETUP_07;
                }

                @Override
                public byte[] getEncoded() {
                    int i = 0;
                    // One type byte, two block bytes and a two-byte BCD length, then the block
                    // value, so a 16-byte value gives 21 bytes.
                    byte[] data = new byte[5 + cardBean.getBlkValue().length];
                    data[i++] = (byte) cardBean.getCardType();
                    byte[] blk = ByteUtils.short2ByteArrayHigh((short) cardBean.getBlkNo());
                    data[i++] = blk[0];
                    data[i++] = blk[1];
                    byte[] len = ByteUtils.int2BCDByteArray(cardBean.getBlkValue().length);
                    data[i++] = len[0];
                    data[i++] = len[1];
                    System.arraycopy(cardBean.getBlkValue(), 0, data, i, cardBean.getBlkValue().length);
                    return data;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult();
        }
    }


    /**
     * Runs an M1 operation named by operType on a block and an update block, sending a fixed
     * seven-byte operand.
     */
    class M1OperationCommand implements Instruction{

        private M1CardBean cardBean;

        public M1OperationCommand(String request) {
            cardBean = new Gson().fromJson(request, M1CardBean.class);
        }


        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_SETUP_08;
                }

                @Override
                public byte[] getEncoded() {
                    int i = 0;
                    // Three header bytes leave four for blkValue: a shorter value leaves zero
                    // bytes at the end, and a longer one makes arraycopy throw
                    // IndexOutOfBoundsException.
                    byte[] data = new byte[7];
                    data[i++] = (byte) cardBean.getOperType();
                    byte[] blk = ByteUtils.short2ByteArrayHigh((short) cardBean.getBlkNo());
                    // Like M1AuthorityCommand, each block number is sent as a single byte.
                    data[i++] = blk[1];
                    byte[] blkUpdate = ByteUtils.short2ByteArrayHigh((short) cardBean.getUpdBlkNo());
                    data[i++] = blkUpdate[1];
                    System.arraycopy(cardBean.getBlkValue(), 0, data, i, cardBean.getBlkValue().length);
                    return data;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult();
        }
    }

    @Override
    public String test(byte[] loadByte, byte[] sendByte) {
        return new InstructionExecutor(ioChannel)
                .executeCommand(new Payload() {
                    @Override
                    public byte[] getData() {
                        return loadByte;
                    }

                    @Override
                    public byte[] getEncoded() {
                        return sendByte;
                    }
                }, new RawResult());
    }
}
