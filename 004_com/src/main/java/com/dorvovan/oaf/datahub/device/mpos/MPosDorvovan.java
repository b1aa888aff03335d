/*
 * Exposes a card-reader point-of-sale terminal to the rest of the data hub as one virtual device:
 * it lists its sub-modules and turns high-level instructions into framed protocol commands. exec()
 * selects one of the inner command classes from the MPos.INSTRUCTION value and hands it to a fresh
 * InstructionExecutor over the shared ioChannel. Each command class parses its JSON argument with
 * Gson in the constructor and builds the request bytes in getCommand(). getResponseDecoder() names
 * how the reply bytes become the returned JSON string. Every sub-device and command talks through
 * the same ioChannel given to the constructor.
 */
package com.dorvovan.oaf.datahub.device.mpos;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.device.VirtualDevice;
import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.device.cashbox.CashboxDorvovan;
import com.dorvovan.oaf.datahub.device.display.LCDMposDorvovan;
import com.dorvovan.oaf.datahub.device.paymentmedium.ICCard;
import com.dorvovan.oaf.datahub.device.paymentmedium.MagCard;
import com.dorvovan.oaf.datahub.device.pin.PINMposDorvovan;
import com.dorvovan.oaf.datahub.device.printer.PrinterMposDorvovan;
import com.dorvovan.oaf.datahub.io.Instruction;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.message.DataPayload;
import com.dorvovan.oaf.datahub.io.message.FixedPayload;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.RawResult;
import com.dorvovan.oaf.datahub.io.message.Result0;
import com.dorvovan.oaf.datahub.io.message.Result1LLVar;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.TagDataPayload;
import com.dorvovan.oaf.datahub.io.message.TagPayload;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;
import com.dorvovan.oaf.datahub.util.AppLogger;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * MPOS设备指令集
 */

public class MPosDorvovan extends MPos {
    /**
     * Log tag; in this class only hwModuleQuery writes a log line with it.
     */
    private static final String TAG = "MPosDorvovan";
    /**
     * Device name stored in the inherited devName field by the constructor.
     */
    private static final String DEVNAME = "MPOS_XGD";

    /**
     * Stores the channel that hwModuleQuery and every executor created in exec reuse, and fills in
     * the inherited type and devName fields for this terminal model.
     */
    public MPosDorvovan(IoChannel ioChannel) {
        this.ioChannel = ioChannel;
        type = VirtualDeviceType.MPOS_XGD;
        devName = DEVNAME;
    }

    /**
     * Returns one virtual device per built-in module, each built on this terminal's own ioChannel,
     * so all module traffic shares one link. The module list is fixed in code and nothing is
     * queried from the hardware. The result order matches the name list: PIN, printer, display,
     * magnetic card, IC card, cash box.
     */
    @Override
    public List<VirtualDevice> hwModuleQuery() {
        List<VirtualDevice> devices = new ArrayList<>();
        // Names drive the if-chain below; a name added here with no matching branch is silently
        // skipped, and one with a branch but missing here never becomes a device.
        List<String> modules = new ArrayList<>();
        modules.add("PIN");
        modules.add("Printer");
        modules.add("Display");
        modules.add("MagCard");
        modules.add("ICCard");
        modules.add("Cashbox");
        // Each name matches at most one branch, and the continue statements stop the later string
        // comparisons once a device has been added.
        for (String module : modules) {
            if (module.equals("PIN")) {
                devices.add(new PINMposDorvovan(ioChannel));
                continue;
            }
            if (module.equals("Printer")) {
                devices.add(new PrinterMposDorvovan(ioChannel));
                continue;
            }
            if (module.equals("Display")) {
                devices.add(new LCDMposDorvovan(ioChannel));
                continue;
            }
            if (module.equals("MagCard")) {
                // MagCard is the only module whose creation is logged.
                AppLogger.i(TAG, "vdev_list add MagCard");
                devices.add(new MagCard(ioChannel));
                continue;
            }
            if (module.equals("ICCard")) {
                devices.add(new ICCard(ioChannel));
                continue;
            }
            // Last branch, so no continue is needed before the loop moves on.
            if (module.equals("Cashbox")) {
                devices.add(new CashboxDorvovan(ioChannel));
            }
        }
        return devices;
    }

    /**
     * Dispatches one instruction and returns the executor's string result, or null for an
     * instruction with no case here. The value argument holds the instruction's parameters,
     * usually as JSON that the chosen command class parses in its constructor, so malformed JSON
     * fails before anything is sent.
     */
    @Override
    public String exec(MPos.INSTRUCTION instruction, String value) {
        switch (instruction) {
            case SET_DATETIME:
                // Every case builds a new InstructionExecutor on the shared ioChannel; no executor
                // state carries over between calls.
                return new InstructionExecutor(ioChannel).execute(new SetDateTimeCommand(value));
            case GET_DATETIME:
                return new InstructionExecutor(ioChannel).execute(new GetDateTimeCommand());
            case RESET_MPOS:
                return new InstructionExecutor(ioChannel).execute(new ResetMposCommand());
            case DEVICE_INFO:
                return new InstructionExecutor(ioChannel).execute(new GetDeviceInfoCommand());
            case UPDATE_MASTER_KEY:
                return new InstructionExecutor(ioChannel).execute(new UpdateMasterKeyCommand(value));
            case UPDATE_WORKING_KEY:
                return new InstructionExecutor(ioChannel).execute(new UpdateWorkingKeyCommand(value));
            case ENCRYPTION_DECRYPT:
                return new InstructionExecutor(ioChannel).execute(new EncryptDecryptCommand(value));
            case CALCULATION_MAC:
                return new InstructionExecutor(ioChannel).execute(new CalculateMacCommand(value));
            case CHECK_MAC:
                return new InstructionExecutor(ioChannel).execute(new CheckMacCommand(value));
            case DOWNLOAD_PK_SK:
                return new InstructionExecutor(ioChannel).execute(new DownloadPkSkCommand(value));
            case SET_PK_CERTIFICATE:
                return new InstructionExecutor(ioChannel).execute(new SetPkCertificateCommand(value));
            case GET_PK_CERTIFICATE:
                return new InstructionExecutor(ioChannel).execute(new GetPkCertificateCommand());
            case GET_RECORD_COUNT:
                return new InstructionExecutor(ioChannel).execute(new GetRecordCountCommand());
            case GET_RECORD_EXT:
                return new InstructionExecutor(ioChannel).execute(new GetRecordExtCommand(value));
            case GET_RECORD:
                return new InstructionExecutor(ioChannel).execute(new GetRecordCommand(value));
            case WRITE_RECORD:
                return new InstructionExecutor(ioChannel).execute(new WriteRecordCommand(value));
            case DELETE_RECORD:
                return new InstructionExecutor(ioChannel).execute(new DeleteRecordCommand(value));
            case BEEP:
                return new InstructionExecutor(ioChannel).execute(new BeepCommand(value));
            case UPDATE_APP_FIRMWARE:
                return new InstructionExecutor(ioChannel).execute(new UpdateAppFirmwareCommand(value));
            case SET_LED:
                return new InstructionExecutor(ioChannel).execute(new SetLedCommand(value));
            case DOWNLOAD_FILE:
                return new InstructionExecutor(ioChannel).execute(new DownloadFileCommand(value));
            case LOADENCRYPTMKEY:
                return new InstructionExecutor(ioChannel).execute(new LoadEncryptMasterKeyCommand(value));
            case CALCULATION_MAC_NEW:
                return new InstructionExecutor(ioChannel).execute(new CalculateMacNewCommand(value));
            case SET_TDK:
                return new InstructionExecutor(ioChannel).execute(new SetTdkCommand(value));
            case GET_TDK:
                return new InstructionExecutor(ioChannel).execute(new GetTdkCommand());
            case SETBAUDRATE:
                return new InstructionExecutor(ioChannel).execute(new SetBaudrateCommand(value));
            case WRITESERIALPORT:
                {
                    // Value must be a JSON array of numbers, for example [1,2,3], which Gson turns
                    // into the raw bytes sent after the write-serial-port command code.
                    byte[] data = new Gson().fromJson(value, byte[].class);
                    // Builds the payload and decoder inline through executeCommand instead of
                    // wrapping them in an Instruction class.
                    return new InstructionExecutor(ioChannel)
                            .executeCommand(new FixedPayload(DorvovanProtocol.CMD_WRITE_SERIAL_PORT, data),
                            new Result0(true));
                }
            case READSERIALPORT:
                return new InstructionExecutor(ioChannel).execute(new ReadSerialPortCommand(value));
            case CLEARSERIALPORTBUFFER:
                // Clear-buffer command carries no data beyond its command code.
                return new InstructionExecutor(ioChannel)
                        .executeCommand(new DataPayload(DorvovanProtocol.CMD_CLEAR_SERIAL_PORT_BUFFER),
                        new Result0(true));
            case SET_DEVICEPARAMETER:
                return new InstructionExecutor(ioChannel).execute(new SetDeviceParameterCommand(value));
            case GET_DEVICEPARAMETER:
                return new InstructionExecutor(ioChannel).execute(new GetDeviceParameterCommand());
            case DELETE_RECORD_EXT:
                return new InstructionExecutor(ioChannel).execute(new DeleteRecordExtCommand(value));
            case SET_DEFAULT_DISPLAY:
                return new InstructionExecutor(ioChannel).execute(new SetDefaultDisplayCommand(value));
            // Instructions with no matching case return null rather than throwing, so callers must
            // check for null.
            default:
                return null;
        }
    }

    /**
     * Sends serial line settings as one 7-byte payload: four bytes of baud rate followed by one
     * byte each for data bits, parity and stop bits.
     */
    class SetBaudrateCommand implements Instruction{
        private BaudrateBean baudrateSetting;
        public SetBaudrateCommand(String setting)
        {
            // Parsed once at construction; getEncoded reads this bean each time it is called.
            baudrateSetting = new Gson().fromJson(setting,BaudrateBean.class);
        }
        @Override
        public Payload getCommand() {

            // Local payload class; it captures baudrateSetting from the enclosing command.
            class SetBaudrate implements Payload{
                /**
                 * Total payload size: 4 baud-rate bytes plus 3 one-byte settings, so the last
                 * three indices are 4, 5 and 6.
                 */
                private final int baudrateSettingLength = 7;    //波特率设置传递字段长度
                @Override
                public byte[] getEncoded() {   //获取波特率设置数据
                    byte[] baudrateSettingPayload = new byte[7];
                    // Copies exactly four bytes from ByteUtils.intToBytes2, so that helper must
                    // return at least four bytes or arraycopy throws.
                    System.arraycopy(ByteUtils.intToBytes2(baudrateSetting.getBuadrate()),0,baudrateSettingPayload,0,4);
                    // Uses only the first byte of the string's default-charset encoding, so each
                    // of the three strings must be non-empty; for "8" that is the character code
                    // of '8', not the number 8.
                    baudrateSettingPayload[baudrateSettingLength-3] = (byte)(baudrateSetting.getDataBit().getBytes()[0]&0xFF);
                    baudrateSettingPayload[baudrateSettingLength-2] = (byte)(baudrateSetting.getOddEvenCheck().getBytes()[0]&0xFF);
                    baudrateSettingPayload[baudrateSettingLength-1] = (byte)(baudrateSetting.getStopBit().getBytes()[0]&0xFF);
                    return baudrateSettingPayload;
                }

                @Override
                public byte[] getData() {
                    // The command code sent for this request is DorvovanProtocol.CMD_LED_01.
                    return DorvovanProtocol.CMD_LED_01; //CMD
                }
            }

            return new SetBaudrate();
        }

        @Override
        public JsonConvertible getResponseDecoder() { //构建一个参数是true的JsonConvertible对象
            // Result0 is built with true for this command.
            return new Result0(true);
        }
    }

    /**
     * Reads from the terminal's serial port; the JSON argument is an int array whose first element
     * is the wait time and second the byte count to read.
     */
    class ReadSerialPortCommand implements Instruction {

        private int[] serialArgs;
        public ReadSerialPortCommand(String readParam)
        {
            // The array must hold at least two elements, or getEncoded throws
            // ArrayIndexOutOfBoundsException when it reads index 1.
            serialArgs = new Gson().fromJson(readParam,int[].class);
        }

        @Override
        public Payload getCommand() {
            class ReadSerialPort implements Payload{

                @Override
                public byte[] getEncoded() {
                    // Four bytes: two for wait time, then two for read count, each cast to short
                    // first, so values above 32767 wrap.
                    byte[] readPortData = new byte[4];   //读串口数据
                    byte[] waitTime = ByteUtils.short2ByteArrayHigh((short) serialArgs[0]);
                    byte[] readCnt =  ByteUtils.short2ByteArrayHigh((short) serialArgs[1]);
                    readPortData[0] = waitTime[0];
                    readPortData[1] = waitTime[1];
                    readPortData[2] = readCnt[0];
                    readPortData[3] = readCnt[1];
                    return readPortData;
                }

                @Override
                public byte[] getData() {  //CMD
                    // The command code sent for this request is DorvovanProtocol.CMD_LED_03.
                    return DorvovanProtocol.CMD_LED_03;
                }
            }

            return new ReadSerialPort();
        }


        @Override
        public JsonConvertible getResponseDecoder() {

            // Reply is decoded by Result1LLVar with no message table, unlike the certificate
            // commands that pass one.
            return new Result1LLVar();
        }
    }

    /**
     * Loads a master key that arrives encrypted under another key already in the terminal; the
     * payload names the owner, its des value, the decrypting key index and its des value, then the
     * key text.
     */
    class LoadEncryptMasterKeyCommand implements Instruction {

        private MasterKey masterKeyParam;

        public LoadEncryptMasterKeyCommand(String value) {
            masterKeyParam = new Gson().fromJson(value, MasterKey.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_LOAD_ENCRYPT_MASTER_KEY;
                }

                @Override
                public byte[] getEncoded() {
                    // getText() must not be null; its length sizes the buffer and the length byte.
                    int length = masterKeyParam.getText().length;
                    byte[] bcdLength = ByteUtils.int2BCDByteArray(length);
                    // Five header bytes (four one-byte fields plus the length byte) ahead of the
                    // key text; a 16-byte key gives a 21-byte payload.
                    byte[] data = new byte[5 + length];
                    int i = 0;
                    data[i++] = (byte) masterKeyParam.getOwner();
                    data[i++] = (byte) masterKeyParam.getOwnerDes();
                    data[i++] = (byte) masterKeyParam.getDecMKeyIdx();
                    data[i++] = (byte) masterKeyParam.getDecMKeyDes();
                    // Only index 1 of the two-byte length array is sent, so this field is a single
                    // byte while most other commands here send both bytes.
                    data[i++] = bcdLength[1];   //密钥长度（单字节）
                    System.arraycopy(masterKeyParam.getText(), 0, data, i, length);
                    return data;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // StateResult is used without a message table here.
            return new StateResult();
        }
    }

    /**
     * Uploads a public key certificate; the constructor prepends a two-byte length to the raw
     * bytes so getCommand can reuse the prepared buffer on every call.
     */
    class SetPkCertificateCommand  implements Instruction{
        /**
         * Sub-command 0 selects certificate setting under CMD_CARD_02.
         */
        final private int subCommand = 0;
        /**
         * Messages handed to the decoder, kept in this order.
         */
        final private String[] statusMessages = {
                "操作成功",
                "参数错误",
                "证书验证错误",
                "其他错误",
                "未定义错误"
        };
        private byte[] certificateData;

        public SetPkCertificateCommand(String value) {
            byte[] certificateTemp = new Gson().fromJson(value, byte[].class);
            // Buffer is two bytes longer than the certificate to hold the length prefix; a
            // 300-byte certificate yields 302 bytes.
            certificateData = new byte[certificateTemp.length + 2];  //data +2个字节的长度数据
            int i = 0;
            // Both bytes returned by ByteUtils.int2BCDByteArray are used as the length prefix.
            byte[] length = ByteUtils.int2BCDByteArray(certificateTemp.length);
            certificateData[i++] = length[0];
            certificateData[i++] = length[1];   //证书长度
            System.arraycopy(certificateTemp, 0, certificateData, i, certificateTemp.length);   //证书数据
        }

        @Override
        public Payload getCommand() {
            // TagDataPayload carries the command code, sub-command and prepared data together.
            return new TagDataPayload(DorvovanProtocol.CMD_CARD_02, subCommand, certificateData);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result1LLVar(statusMessages);
        }
    }

    /**
     * Reads the stored public key certificate with sub-command 1 and no data; the reply goes
     * through Result1LLVar with the same message table as the set command.
     */
    class GetPkCertificateCommand  implements Instruction{
        final private int subCommand = 1;
        final private String[] statusMessages = {
                "操作成功",
                "参数错误",
                "证书验证错误",
                "其他错误",
                "未定义错误"
        };

        /**
         * Private constructor is still reachable from exec because nested classes share access
         * with their enclosing class.
         */
        private GetPkCertificateCommand() {}

        @Override
        public Payload getCommand() {
            return new TagPayload(DorvovanProtocol.CMD_CARD_03, subCommand);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result1LLVar(statusMessages);
        }
    }

    /**
     * Asks how many records the terminal stores; the request is only the CMD_QUERY_01 code.
     */
    class GetRecordCountCommand implements Instruction{

        private GetRecordCountCommand() {}

        @Override
        public Payload getCommand() {
            return new DataPayload(DorvovanProtocol.CMD_QUERY_01);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // ResultRecordCount turns the reply into the returned JSON.
            return new ResultRecordCount();
        }
    }

    /**
     * Fetches a record by a number sent as the sub-command byte of CMD_QUERY_02, with no data
     * part.
     */
    class GetRecordExtCommand implements Instruction {
        private int cnt;
        public GetRecordExtCommand(String cnt) {
            // Value must be a plain JSON integer such as "3"; Gson returns an Integer that is
            // unboxed here.
            this.cnt = new Gson().fromJson(cnt, int.class).intValue();
        }

        @Override
        public Payload getCommand() {
            // The same CMD_QUERY_02 code serves GetRecordCommand, which sends sub-command 4 plus a
            // tag instead.
            return new TagPayload(DorvovanProtocol.CMD_QUERY_02, cnt);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new ResultRecord();
        }
    }

    /**
     * Fetches a record by text tag, sent as a 16-byte field after sub-command 4 on CMD_QUERY_02.
     */
    class GetRecordCommand implements Instruction {

        private GetRecord getRecordParam;

        public GetRecordCommand(String value) {
            getRecordParam = new Gson().fromJson(value, GetRecord.class);
        }

        @Override
        public Payload getCommand() {

            // Tag bytes use the platform default charset; shorter tags are padded with zero bytes
            // and longer ones are cut to 16.
            byte[] tempTag = new byte[16];  //16字节标签
            byte[] param = getRecordParam.getTag().getBytes();
            System.arraycopy(param, 0, tempTag, 0, Math.min(tempTag.length, param.length)); //赋值到新的数组中
            byte subCommand = 4; //固定值 按16字节tag处理
            return new TagDataPayload(DorvovanProtocol.CMD_QUERY_02, subCommand,tempTag);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // Uses the same ResultRecord decoder as GetRecordExtCommand, since both use
            // CMD_QUERY_02.
            return new ResultRecord();
        }
    }

    /**
     * Stores a record: a type byte, a 16-byte tag, a two-byte length and the record bytes.
     */
    class WriteRecordCommand implements Instruction {

        final private String[] statusMessages = {
                "写入成功",
                "存储空间不足",
                "日志过长(超过512字节)",
                "其他错误",
                "未定义错误"
        };
        private WriteRecord writeRecordParam;

        public WriteRecordCommand(String value) {
            writeRecordParam = new Gson().fromJson(value, WriteRecord.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                // Header is 1 type byte, 16 tag bytes and 2 length bytes, 19 in all.
                private final int headerLength = 1 + 16 + 2;

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_QUERY_03;
                }

                @Override
                public byte[] getEncoded() {
                    // A 100-byte record gives a 119-byte payload.
                    final byte[] writeRecord = new byte[headerLength + writeRecordParam.getRecord().length];
                    int i = 0;
                    writeRecord[i++] = (byte) writeRecordParam.getType();
                    byte[] tag = writeRecordParam.getTag().getBytes();
                    // Tags shorter than 16 bytes leave the rest zero; longer tags are cut, and the
                    // index still moves by a full 16 so the length field always starts at offset
                    // 17.
                    System.arraycopy(tag, 0, writeRecord, i, Math.min(16, tag.length));
                    i += 16;
                    // Both bytes from ByteUtils.int2BCDByteArray form the length field.
                    byte[] length = ByteUtils.int2BCDByteArray(writeRecordParam.getRecord().length);
                    writeRecord[i++] = length[0];
                    writeRecord[i++] = length[1];
                    System.arraycopy(writeRecordParam.getRecord(), 0, writeRecord, i,writeRecordParam.getRecord().length);
                    return writeRecord;
                }
            };

        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // StateResult receives this command's own message table.
            return new StateResult(statusMessages);
        }
    }

    /**
     * Deletes a record by tag with the same 16-byte, sub-command 4 layout as GetRecordCommand, but
     * under CMD_QUERY_04.
     */
    class DeleteRecordExtCommand implements Instruction{
        final private String[] statusMessages = {
                "删除成功",
                "操作码不支持",
                "其他错误",
                "未定义错误"
        };
        private GetRecord getRecordParam;
        public DeleteRecordExtCommand(String value) {
            getRecordParam = new Gson().fromJson(value, GetRecord.class);
        }

        @Override
        public Payload getCommand() {
            // Default-charset tag bytes are zero-padded or cut to exactly 16 bytes.
            byte[] tempTag = new byte[16];  //16字节标签
            byte[] param = getRecordParam.getTag().getBytes();
            System.arraycopy(param, 0, tempTag, 0, Math.min(tempTag.length, param.length)); //赋值到新的数组中
            byte subCommand = 4; //固定值 按16字节tag处理
            return new TagDataPayload(DorvovanProtocol.CMD_QUERY_04, subCommand,tempTag);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Deletes by a number sent as the sub-command of CMD_QUERY_04, with no data; it pairs with
     * DeleteRecordExtCommand the way GetRecordExtCommand pairs with GetRecordCommand.
     */
    class DeleteRecordCommand implements Instruction {
        final private String[] statusMessages = {
                "删除成功",
                "操作码不支持",
                "其他错误",
                "未定义错误"
        };
        private int cnt;
        public DeleteRecordCommand(String cnt) {
            // Value must be a plain JSON integer.
            this.cnt = new Gson().fromJson(cnt, int.class).intValue();
        }

        @Override
        public Payload getCommand() {
            return new TagPayload(DorvovanProtocol.CMD_QUERY_04, cnt); //删除日志
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Drives the buzzer from a JSON object with count, time and gap; the count is split across the
     * sub-command byte and the first data byte.
     */
    class BeepCommand implements Instruction{
        private BeepParam beepParam;
        public BeepCommand(String value){
            beepParam = new Gson().fromJson(value,BeepParam.class);
        }

        @Override
        public Payload getCommand() {
            byte[] beepData = new byte[7];
            int cnt = 0; //起始位置
            // Count is cast to short; the first returned byte becomes the sub-command and the
            // second goes into data[0].
            byte[] buzzerCount =  ByteUtils.short2ByteArrayHigh((short) beepParam.getBuzzerCount());
            byte subCommand = buzzerCount[0]; //次数高字节作为子命令
            beepData[cnt++] = buzzerCount[1];
            // Skips indices 1 and 2, which stay zero, so time occupies bytes 3 and 4 and gap bytes
            // 5 and 6 of the 7-byte array.
            cnt += 2;
            // Time and gap are cast to short, so values above 32767 wrap.
            byte[] buzzerTime =  ByteUtils.short2ByteArrayHigh((short)beepParam.getBuzzerTime());
            beepData[cnt++] = buzzerTime[0];
            beepData[cnt++] = buzzerTime[1];
            byte[] buzzerGap =  ByteUtils.short2ByteArrayHigh((short)beepParam.getBuzzerGap());
            beepData[cnt++] = buzzerGap[0];
            beepData[cnt] = buzzerGap[1];
            return new TagDataPayload(DorvovanProtocol.CMD_PIN_06, subCommand, beepData);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result0(true);
        }
    }

    /**
     * Sends a file as raw bytes after CMD_SCAN_03 and returns the reply undecoded through
     * RawResult.
     */
    class DownloadFileCommand implements Instruction {

        private byte[] file;

        public DownloadFileCommand(String value) {
             // Value is a JSON number array that Gson converts to bytes; the whole file sits in
             // memory as one payload.
             file = new Gson().fromJson(value, byte[].class);
        }


        @Override
        public Payload getCommand() {
            return new FixedPayload(DorvovanProtocol.CMD_SCAN_03, file);
        }

    @Override
    public JsonConvertible getResponseDecoder() {
            return new RawResult();
        }
    }

    /**
     * Resets the terminal with the bare CMD_PIN_03 code.
     */
    class ResetMposCommand implements Instruction {

        /**
         * Two messages handed to StateResult.
         */
        final String[] statusMessages = {
                "成功",
                "未定义错误"
        };

        private ResetMposCommand() {}

        @Override
        public Payload getCommand() {
            return new DataPayload(DorvovanProtocol.CMD_PIN_03);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Sets the terminal clock from a JSON object with separate date and time strings, sent as 14
     * characters: 8 for the date then 6 for the time.
     */
    class SetDateTimeCommand implements Instruction {
        private DateTime dateTime;

        public SetDateTimeCommand(String value) {
            dateTime = new Gson().fromJson(value, DateTime.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                // 14 = dateLength + timeLength; the time starts at offset 8.
                private final int totalLength = 14;
                private final int dateLength = 8;
                private final int timeLength = 6;

                @Override
                public byte[] getEncoded() {
                    byte[] date = new byte[totalLength];
                    // Date must encode to at least 8 bytes in the default charset and time to at
                    // least 6, or arraycopy throws; extra characters are dropped.
                    System.arraycopy(dateTime.getDate().getBytes(), 0, date, 0, dateLength);
                    System.arraycopy(dateTime.getTime().getBytes(), 0, date, dateLength, timeLength);
                    return date;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_PIN_01;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // The reply is passed back through RawResult with no status message table.
            return new RawResult();
        }
    }

    /**
     * Reads the clock with the bare CMD_PIN_02 code.
     */
    class GetDateTimeCommand implements Instruction {

        private GetDateTimeCommand() {}

        @Override
        public Payload getCommand() {
            return new DataPayload(DorvovanProtocol.CMD_PIN_02);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // Decoder builds a DateTime from the reply bytes and serialises it with Gson, so the
            // JSON fields are those of DateTime.
            return new JsonConvertible() {
                @Override
                public String toJson(byte[] data) {
                    return new Gson().toJson(new DateTime(data));
                }
            };
        }
    }

    /**
     * Reads device details with the bare CMD_CARD_01 code; the reply is parsed by the DeviceInfo
     * constructor and then turned into JSON.
     */
    class GetDeviceInfoCommand implements  Instruction{

        private GetDeviceInfoCommand() {}

        @Override
        public Payload getCommand() {
            return new DataPayload(DorvovanProtocol.CMD_CARD_01);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new JsonConvertible() {
                @Override
                public String toJson(byte[] data) {
                    return new Gson().toJson(new DeviceInfo(data));
                }
            };
        }
    }

    /**
     * Replaces a master key: owner byte, algorithm ID byte, two-byte text length and the key text,
     * sent as CMD_CARD_06.
     */
    class UpdateMasterKeyCommand implements Instruction {

        final private String[] statusMessages = {"成功更新", "算法不支持", "密钥不存在", "其他错误", "未定义错误"};
        private MasterKey masterKeyParam;
        public UpdateMasterKeyCommand(String value) {
            masterKeyParam = new Gson().fromJson(value, MasterKey.class);
        }
        @Override
        public Payload getCommand() {
            return new Payload() {
                // Header is owner, algorithm ID and two length bytes; a 16-byte key gives 20
                // bytes.
                private final int headerLength = 1 + 1 + 2;
                @Override
                public byte[] getEncoded() {
                    final int count = headerLength + masterKeyParam.getText().length;
                    final byte[] temp = new byte[count];
                    int i=0;
                    temp[i++] = (byte)masterKeyParam.getOwner();
                    temp[i++] = (byte)masterKeyParam.getAlgorithmID();
                    // Both bytes of the length array are used here, while
                    // LoadEncryptMasterKeyCommand sends only the second.
                    final byte[] int2 = ByteUtils.int2BCDByteArray(masterKeyParam.getText().length);
                    temp[i++] = int2[0];
                    temp[i++] = int2[1];
                    System.arraycopy(masterKeyParam.getText(), 0, temp, i, masterKeyParam.getText().length);
                    return temp;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_CARD_06;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Loads up to three working keys in one CMD_CARD_07 request: an owner byte, a key count byte,
     * then one record per key.
     */
    class UpdateWorkingKeyCommand implements Instruction {

        final private String[] statusMessages = {"成功更新", "算法不支持", "密钥不存在", "其他错误", "未定义错误"};
        private WorkingKeys workingKeysParam;

        public UpdateWorkingKeyCommand(String value) {
            workingKeysParam = new Gson().fromJson(value, WorkingKeys.class);
        }

        @Override
        public Payload getCommand() {
            // Keys past the third are ignored; the count byte reports how many were actually
            // encoded.
            final int maxKey = 3;
            final int headerLength = 1 + 1;  //所有者和密钥个数
            final int masterKeyIndexLength = 1;
            final int flagAndTypeLength = 1 + 1; //密钥标志 密钥类型
            final int textLengthLength = 1;  //密钥数据长度
            final int checkValueLengthLength = 1;  //校验值长度

            return new Payload() {
                @Override
                public byte[] getEncoded() {
                    byte[] temp;
                    byte[] param;
                    byte[] text;
                    int i, start;
                    i = 0;
                    List<byte[]> bytes = new ArrayList<>();
                    int count = headerLength ;   //密钥总长度
                    // Each pass builds one key record in a fresh array and adds its size to count,
                    // so the final buffer is the two header bytes plus every record.
                    for (start = 0; start < Math.min(workingKeysParam.getKeys().length, maxKey); start++) { //依次处理密钥数据
                        WorkingKeys.WorkingKey key = workingKeysParam.getKeys()[start]; //取密钥
                        int len = 0;
                        // An mKeyIndex of -1 means no master key index byte; any other value adds
                        // one leading byte. A key with index 2, 16 text bytes and a 4-byte check
                        // value needs 1+16+4+2+1+1 = 25 bytes.
                        if(key.getmKeyIndex() != -1) {
                            len = masterKeyIndexLength +  key.getText().length + key.getCheckValue().length + flagAndTypeLength + textLengthLength + checkValueLengthLength;
                        }
                        else {
                            len = key.getText().length + key.getCheckValue().length + flagAndTypeLength + textLengthLength + checkValueLengthLength;
                        }
                        count += len; //密钥总长度增加
                        temp = new byte[len]; //单个密钥数据
                        // The index byte is written under the same condition used to size the
                        // record, so the offsets line up.
                        if(key.getmKeyIndex() != -1) {
                            temp[i++] = (byte) key.getmKeyIndex();  //密钥索引
                        }
                        temp[i++] = (byte) key.getFlag();
                        temp[i++] = (byte) key.getType();
                        param = ByteUtils.int2BCDByteArray(key.getText().length);
                        text = ByteUtils.int2BCDByteArray(key.getCheckValue().length);
                        // Text and check value lengths each take a single byte, index 1 of the
                        // length array.
                        temp[i++] = param[1];
                        System.arraycopy(key.getText(), 0, temp, i, key.getText().length); //密钥内容
                        i += key.getText().length;
                        temp[i++] = text[1];
                        System.arraycopy(key.getCheckValue(), 0, temp, i, key.getCheckValue().length); //密钥校验值
                        bytes.add(temp);    //添加密钥到list
                        // Resets the write index because each record has its own array that starts
                        // at offset 0.
                        i = 0;
                    }

                    i = 0;
                    // With one 25-byte key record, count is 2 + 25 = 27.
                    byte[] headerData = new byte[count]; //命令总长度
                    headerData[i++] = (byte)workingKeysParam.getOwner();
                    // The key count comes from the encoded list, so at most 3 even when more keys
                    // were supplied.
                    headerData[i++] = (byte)bytes.size();
                    for (byte[] tt : bytes) {
                        System.arraycopy(tt, 0, headerData, i, tt.length);
                        i += tt.length;
                    }
                    return headerData;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_CARD_07;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Encrypts or decrypts data on the terminal: op, algorithm, key use and key owner bytes, a
     * 16-byte init vector, a two-byte length and the data.
     */
    class EncryptDecryptCommand implements Instruction {

        final private String[] statusMessages = {"成功加密", "算法不支持", "密钥不存在", "数据长度不符合", "其他错误", "未定义错误", };
        private EncryptionDecrypt encryptParam;

        public EncryptDecryptCommand(String value) {
            encryptParam = new Gson().fromJson(value, EncryptionDecrypt.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                private final int headerLength = 1 + 1 + 1 + 1;
                private final int initVectorLength = 16;
                private final int lengthLength = 2;

                @Override
                public byte[] getEncoded() {
                    // Fixed part is 4 + 16 + 2 = 22 bytes; 8 bytes of data make a 30-byte payload.
                    int count = headerLength + initVectorLength + lengthLength + encryptParam.getText().length;
                    byte[] data = new byte[count];
                    int i = 0;
                    data[i] = (byte) encryptParam.getOp();  //加密/解密
                    data[++i] = (byte) encryptParam.getAlgorithmType();  //算法类型
                    data[++i] = (byte) encryptParam.getKeyType();  //加解密用途类型
                    data[++i] = (byte) encryptParam.getKeyOwner();   //密钥索引
                    // Pre-increment moves i from 3 to 4 so the vector lands right after the four
                    // header bytes; the init vector must hold at least 16 bytes or arraycopy
                    // throws.
                    System.arraycopy(encryptParam.getInitVector(), 0, data, ++i, initVectorLength);
                    i += initVectorLength;
                    // Length field sits at offsets 20 and 21 and the data starts at 22.
                    byte[] text = ByteUtils.int2BCDByteArray(encryptParam.getText().length);
                    data[i++] = text[0];
                    data[i++] = text[1];
                    System.arraycopy(encryptParam.getText(), 0, data, i,
                            encryptParam.getText().length);
                    return data;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_CARD_04;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // Result1LLVar receives the message table; the entries stay in this order.
            return new Result1LLVar(statusMessages);
        }
    }

    /**
     * Computes a MAC over text with a key owner byte, MAC type byte, certificate format byte,
     * two-byte text length and the text under CMD_CARD_05.
     */
    class CalculateMacCommand implements Instruction {

        final private String[] statusMessages = {"成功生成", "算法不支持", "密钥不存在", "其他错误", "未定义错误"};
        private CalculationMAC macParam;

        public CalculateMacCommand(String value) {
            macParam =  new Gson().fromJson(value, CalculationMAC.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                private final int headerLength = 1 + 1 + 1;
                private final int lengthLength = 2;
                @Override
                public byte[] getEncoded() {
                    // Total is 3 header bytes, 2 length bytes and the text; the text starts at
                    // offset 5.
                    final byte[] data = new byte[headerLength + macParam.getText().length + lengthLength];
                    int i = 0;
                    data[i] = (byte) macParam.getKeyOwner();
                    data[++i] = (byte) macParam.getMacType();
                    data[++i] = (byte) macParam.getCertificateFormat();
                    final byte[] temp = ByteUtils.int2BCDByteArray(macParam.getText().length);
                    data[++i] = temp[0];
                    data[++i] = temp[1];
                    // Pre-increment moves i from 4 to 5 so the copy begins right after the second
                    // length byte.
                    System.arraycopy(macParam.getText(), 0, data, ++i, macParam.getText().length);
                    return data;
                }

                @Override
                public byte[] getData() {   //计算MAC
                    return DorvovanProtocol.CMD_CARD_05;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // ResultCalculationMAC turns the reply into JSON using the message table.
            return new ResultCalculationMAC(statusMessages);
        }
    }

    /**
     * Same CMD_CARD_05 request as CalculateMacCommand, with one more byte holding getDesMode()
     * after the text.
     */
    class CalculateMacNewCommand implements Instruction {

        final private String[] statusMessages = {"成功生成", "算法不支持", "密钥不存在", "其他错误", "未定义错误"};
        private CalculationMAC macParam;

        public CalculateMacNewCommand(String value) {
            macParam =  new Gson().fromJson(value, CalculationMAC.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {
                private final int headerLength = 1 + 1 + 1 + 1;
                private final int lengthLength = 2;
                @Override
                public byte[] getEncoded() {
                    // headerLength counts the des mode byte as a fourth one-byte field even though
                    // it is written last; 8 text bytes give 4 + 8 + 2 = 14 bytes.
                    final byte[] data = new byte[headerLength + macParam.getText().length + lengthLength];
                    int i = 0;
                    data[i] = (byte) macParam.getKeyOwner();
                    data[++i] = (byte) macParam.getMacType();
                    data[++i] = (byte) macParam.getCertificateFormat();
                    final byte[] temp = ByteUtils.int2BCDByteArray(macParam.getText().length);
                    data[++i] = temp[0];
                    data[++i] = temp[1];
                    System.arraycopy(macParam.getText(), 0, data, ++i, macParam.getText().length);
                    // i is 5 here, so the des mode byte lands at 5 + text length, the last index
                    // of the array.
                    data[i+macParam.getText().length] = (byte)macParam.getDesMode();
                    return data;
                }

                @Override
                public byte[] getData() {   //计算MAC
                    return DorvovanProtocol.CMD_CARD_05;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new ResultCalculationMAC(statusMessages);
        }
    }

    /**
     * Checks a MAC on the terminal: owner, certificate format and MAC type bytes, a one-byte MAC
     * length and the MAC, then sign and text each with a two-byte length.
     */
    class CheckMacCommand implements Instruction{
        final private String[] statusMessages = {
                "验证正确",
                "算法不支持",
                "密钥不存在",
                "其他错误",
                "MAC不匹配",
                "验证不正确",
                "未定义错误"
        };

        private CheckMAC checkMacParam;
        public CheckMacCommand(String value) {
            checkMacParam = new Gson().fromJson(value, CheckMAC.class);
        }
        @Override
        public Payload getCommand() {
            return new Payload() {
                // 8 header bytes: three one-byte fields, a one-byte MAC length and two two-byte
                // lengths; the three data arrays are added on top.
                private final int headerLength = 1 + 1 + 1 + 1 + 2 + 2;  //所有者、格式、MAC类型及三个长度字段
                @Override
                public byte[] getEncoded() {
                    int macLength = checkMacParam.getMac().length;
                    int signLength = checkMacParam.getSign().length;
                    int textLength = checkMacParam.getText().length;
                    int dataLength = headerLength + macLength +  signLength + textLength;
                    final byte[] data = new byte[dataLength];
                    int i = 0;
                    data[i] = (byte) checkMacParam.getKeyOwner();
                    data[++i] = (byte) checkMacParam.getCertificateFormat();
                    data[++i] = (byte) checkMacParam.getMacType();
                    final byte[] mac = ByteUtils.int2BCDByteArray(macLength);
                    // The MAC length takes a single byte, while sign and text below take two bytes
                    // each.
                    data[++i] = mac[1];
                    // Pre-increment puts the MAC at offset 4, right after its length byte.
                    System.arraycopy(checkMacParam.getMac(), 0, data, ++i, macLength);
                    i = i + macLength;
                    final byte[] sign = ByteUtils.int2BCDByteArray(signLength);
                    // Sign length follows the MAC at offset 4 + MAC length.
                    data[i++] = sign[0];
                    data[i++] = sign[1];
                    System.arraycopy(checkMacParam.getSign(), 0, data, i, signLength);
                    i = i + signLength;
                    final byte[] text = ByteUtils.int2BCDByteArray(textLength);
                    data[i++] = text[0];
                    data[i++] = text[1];
                    System.arraycopy(checkMacParam.getText(), 0, data, i, textLength);
                    return data;
                }

                @Override
                public byte[] getData() {   //校验MAC
                    return DorvovanProtocol.CMD_CARD_08;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Downloads a public or secret key: algorithm type byte, key type byte, two-byte length and
     * the key text under CMD_CARD_09.
     */
    class DownloadPkSkCommand implements Instruction{
        private final String[] statusMessages = {"成功更新", "算法不支持", "密钥过长", "其他错误", "未定义错误"};

        private DownloadPKSK downloadKeyParam;

        public DownloadPkSkCommand(String value) {
            downloadKeyParam =  new Gson().fromJson(value, DownloadPKSK.class);
        }
        @Override
        public Payload getCommand() {
            return new Payload() {
                private final int headerLength = 1 + 1 + 2;
                @Override
                public byte[] getEncoded() {
                    // 4 header bytes plus the key; a 256-byte key gives 260 bytes, and the text is
                    // copied from offset 4.
                    final byte[] data = new byte[headerLength + downloadKeyParam.getText().length];
                    int i = 0;
                    data[i] = (byte) downloadKeyParam.getAlgorithmType();
                    data[++i] = (byte) downloadKeyParam.getKeyType();
                    final byte[] temp = ByteUtils.int2BCDByteArray(downloadKeyParam.getText().length);
                    data[++i] = temp[0];
                    data[++i] = temp[1];
                    System.arraycopy(downloadKeyParam.getText(), 0,data, ++i, downloadKeyParam.getText().length);
                    return data;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_CARD_09;
                }

            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Sets the TDK from a hex string that is stored raw and decoded only when getEncoded runs.
     */
    class SetTdkCommand implements Instruction{
        private final String[] statusMessages = {"成功更新", "算法不支持", "密钥过长", "其他错误", "未定义错误"};

        String hexData;
        public SetTdkCommand(String value)
        {
            this.hexData = value;
        }
        @Override
        public Payload getCommand() {
            return new Payload() {
                @Override
                public byte[] getEncoded() {
                    // The length field is encoded from the constant 8; the decoded key bytes are
                    // copied after it whatever their count.
                    byte[] encryption = ByteUtils.int2BCDByteArray(8);    //TDK长度
                    // hexString2ByteArray decides how invalid or odd-length hex input is handled.
                    byte[] temp = ByteUtils.hexString2ByteArray(hexData);
                    // Size is one leading byte plus the length array's own size plus the key, so
                    // it follows whatever size int2BCDByteArray returns.
                    byte[] data = new byte[1+encryption.length+temp.length];    //算法标识码+TDK长度+TDK
                    data[0] = 0;                                                //算法标识码
                    System.arraycopy(encryption,0,data,1,encryption.length); //TDK长度
                    System.arraycopy(temp, 0, data,1+encryption.length,temp.length);//TDK
                    return data;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_CONFIG_01; //设置TDK
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Reads the TDK with CMD_CONFIG_02 and a single data byte; the reply goes through
     * Result1LLVar.
     */
    class GetTdkCommand implements Instruction{
        private final String[] statusMessages = {"成功更新", "算法不支持", "密钥过长", "其他错误", "未定义错误"};

        private GetTdkCommand() {
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                @Override
                public byte[] getEncoded() {
                    // One-byte payload holding 0x01.
                    byte[] endecrypt = new byte[1];
                    endecrypt[0] = 0x01;
                    return endecrypt;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_CONFIG_02;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result1LLVar(statusMessages);
        }
    }

    /**
     * Sends one block of application firmware; getRequestState() becomes the sub-command byte and
     * the data is a two-byte length followed by the content.
     */
    class UpdateAppFirmwareCommand implements Instruction {
        private UpdateAppFirmwareBean firmwareParam;

        public UpdateAppFirmwareCommand(String value) {
            firmwareParam = new Gson().fromJson(value, UpdateAppFirmwareBean.class);
        }

        @Override
        public Payload getCommand() {
            int i = 0;
            final byte[] content = firmwareParam.getContent();  //固件内容
            // Two extra bytes for the length prefix; a 1024-byte block gives 1026 bytes.
            final byte[] data = new byte[content.length + 2];
            byte[] length = ByteUtils.int2BCDByteArray(content.length);
            data[i++] = length[0];
            data[i++] = length[1];
            System.arraycopy(content, 0, data, i, content.length);
            // getRequestState() is cast to byte, so only its low 8 bits are sent.
            return new TagDataPayload(DorvovanProtocol.CMD_PIN_04, (byte) firmwareParam.getRequestState(), data);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // ResultUpdateAppFirmware turns the reply into the returned JSON.
            return new ResultUpdateAppFirmware();
        }
    }

    /**
     * Sets the four indicator LEDs with one byte each under CMD_PIN_05.
     */
    class SetLedCommand implements Instruction {

        final private String[] statusMessages = {"成功", "参数错误", "失败"};
        private SetLEDBean ledParam;

        public SetLedCommand(String value) {
            ledParam = new Gson().fromJson(value, SetLEDBean.class);
        }

        @Override
        public Payload getCommand() {
            int cnt = 0;
            // The four values come from static getters on SetLEDBean, not from the ledParam
            // instance parsed in the constructor.
            byte red = (byte) SetLEDBean.getRed();
            byte yellow = (byte) SetLEDBean.getYellow();
            byte blue = (byte) SetLEDBean.getBlue();
            byte green = (byte) SetLEDBean.getGreen();
            // Byte order is red, yellow, blue, green.
            byte data[] = new byte[4];
            data[cnt++] = red;
            data[cnt++] = yellow;
            data[cnt++] = blue;
            data[cnt++]= green;
            return new FixedPayload(DorvovanProtocol.CMD_PIN_05, data);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }

    /**
     * Sends device parameters as a TLV byte array taken unchanged from the parsed DeviceParam.
     */
    class SetDeviceParameterCommand implements Instruction{

        final private String[] statusMessages = {"正常", "参数错误", "失败"};
        private DeviceParam deviceParam;

        public SetDeviceParameterCommand(String value) {
            deviceParam = new Gson().fromJson(value, DeviceParam.class);
        }

        @Override
        public Payload getCommand() {
            // No length prefix or framing is added here; FixedPayload carries the bytes as given.
            byte [] transparentData = deviceParam.getTlv();
            return new FixedPayload(DorvovanProtocol.CMD_SETUP_02, transparentData);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // Result1LLVar receives this command's message table.
            return new Result1LLVar(statusMessages);
        }
    }

    /**
     * Reads device parameters with the bare CMD_SETUP_01 code; the reply bytes are parsed by the
     * DeviceParam(byte[]) constructor, the counterpart of the TLV sent by
     * SetDeviceParameterCommand.
     */
    class GetDeviceParameterCommand implements Instruction {
        private GetDeviceParameterCommand() {}
        @Override
        public Payload getCommand() {
            return new DataPayload(DorvovanProtocol.CMD_SETUP_01);
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new JsonConvertible() {
                @Override
                public String toJson(byte[] data) {
                    return new Gson().toJson(new DeviceParam(data));
                }
            };
        }
    }

    /**
     * Sets the default display text: the string is encoded as GB2312 and placed after a fixed
     * 10-byte header under CMD_PRINT_02.
     */
    class SetDefaultDisplayCommand implements Instruction {
        final private String[] statusMessages = {"正常", "坐标不存在", "其他错误"};
        private String string;
        public SetDefaultDisplayCommand(String value) {
            string = value;
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                @Override
                public byte[] getEncoded() {
                    int cnt = 0;
                    byte[] content = null;
                    try {
                        // GB2312 is chosen by name; if the runtime lacks it, the exception is only
                        // printed and content stays null.
                        content =  string.getBytes("GB2312");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Nine fixed header bytes and one length byte precede the text, so 4 GB2312
                    // bytes give a 14-byte payload.
                    byte[] data = new byte[10+content.length]; //固定10字节头 + 显示内容
                    // These nine header bytes are constants and do not depend on the input string.
                    data[cnt++] = (byte)0x02;
                    data[cnt++] = (byte)0x00;
                    data[cnt++] = (byte)0x96;
                    data[cnt++] = (byte)0x00;
                    data[cnt++] = (byte)110;
                    data[cnt++] = (byte)0x01;
                    data[cnt++] = (byte)0x01;
                    data[cnt++] = (byte)0x00;
                    data[cnt++] = (byte)0x21;
                    // Length is a single byte cast from content.length, so it holds the real
                    // length only for text up to 255 bytes.
                    data[cnt++] =(byte)content.length;
                    System.arraycopy(content, 0, data, cnt, content.length);
                    return data;
                }

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_PRINT_02;
                }
            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(statusMessages);
        }
    }
}
