/*
 * Drives an MPOS LCD over an IoChannel. exec picks a command object for the requested display
 * instruction, and a new InstructionExecutor sends it and returns the decoded reply as a string.
 * Each inner command parses its JSON argument with Gson when it is constructed. It supplies the
 * command bytes from DorvovanProtocol and builds the body byte by byte in getEncoded. It also
 * names the reply decoder: Result0, StateResult, or a converter from LCDAttribute to JSON. Text
 * and QR bodies are sized from fixed header lengths plus content length; the image body has a
 * fixed size.
 */
package com.dorvovan.oaf.datahub.device.display;

import com.google.gson.Gson;
import com.dorvovan.oaf.datahub.device.VirtualDeviceType;
import com.dorvovan.oaf.datahub.io.Instruction;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.IoChannel;
import com.dorvovan.oaf.datahub.io.message.DataPayload;
import com.dorvovan.oaf.datahub.io.message.JsonConvertible;
import com.dorvovan.oaf.datahub.io.message.Payload;
import com.dorvovan.oaf.datahub.io.message.Result0;
import com.dorvovan.oaf.datahub.io.message.StateResult;
import com.dorvovan.oaf.datahub.io.message.dorvovan.DorvovanProtocol;
import com.dorvovan.oaf.datahub.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LCDMposDorvovan extends Display {

    private static final String DEVNAME = "DISPLAY";

    /**
     * Sets the type to POS_LCD and the name to DISPLAY. The channel is the only state, so nothing
     * is kept between exec calls.
     */
    public LCDMposDorvovan(IoChannel ioChannel) {
        this.ioChannel = ioChannel;
        this.type = VirtualDeviceType.POS_LCD;
        this.devName = DEVNAME;
    }

    @Override
    public String exec(INSTRUCTION instruction, final String arg) {
        switch (instruction) {
            case CLEAN_SCREEN:
                // Sends only the DorvovanProtocol constant wrapped in a DataPayload and decodes
                // the reply with Result0(true).
                return new InstructionExecutor(ioChannel).executeCommand(
                        new DataPayload(DorvovanProtocol.CMD_LINK_START),
                        new Result0(true));
            case GET_ATTRIBUTE:
                return new InstructionExecutor(ioChannel).execute(new GetAttributeCommand());
            case SHOW_MULTI_LINE:
                return new InstructionExecutor(ioChannel).execute(new ShowMultiLineCommand(arg));
            case SHOW_SINGLE_LINE:
                return new InstructionExecutor(ioChannel).execute(new ShowSingleLineCommand(arg));
            case SHOW_QRCODE:
                return new InstructionExecutor(ioChannel).execute(new ShowQRCodeCommand(arg));
            case SHOW_IMAGE:
                return new InstructionExecutor(ioChannel).execute(new ShowImageCommand(arg));
            default:
                return null;
        }
    }


    /**
     * 获取当前LCD的宽，高，以及屏幕类型
     */
    class GetAttributeCommand implements Instruction {

        /**
         * Private, but exec can still call it because Java lets an outer class reach the private
         * members of its inner classes.
         */
        private GetAttributeCommand() {
        }

        @Override
        public Payload getCommand() {
            return new DataPayload(DorvovanProtocol.CMD_LINK_ACK);
        }

        @Override
        public JsonConvertible getResponseDecoder() {

            return new JsonConvertible() {
                @Override
                public String toJson(byte[] data) {
                    // The reply must hold at least five bytes, or the LCDAttribute constructor
                    // throws ArrayIndexOutOfBoundsException. Gson then writes the three fields
                    // under the keys width, height and type.
                    return new Gson().toJson((new LCDAttribute(data)));
                }
            };
        }
    }

    /**
     * 展示单行
     */
    class ShowSingleLineCommand implements Instruction {

        /**
         * Filled by Gson in the constructor, so malformed JSON fails inside exec before any bytes
         * are sent. The JSON keys must match the LineAttributes field names.
         */
        private LineAttributes lineAttributes;

        public ShowSingleLineCommand(String dataStr) {
            this.lineAttributes = new Gson().fromJson(dataStr, LineAttributes.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                //因为参数是属性对象数组，因此要动态计算长度

                private final int countLength = 1;
                // The body starts with a single timeout byte and, unlike the multi-line body, has
                // no count byte.
                private final int timeoutLength = 1;
                // Each attribute header has 2 bytes for x, 2 for y, one each for ASCII size,
                // Chinese size and font type, one mode/direction byte and one content-length byte:
                // 9 in all.
                private final int attributeHeaderLength = 9;

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_READ_03;
                }

                @Override
                public byte[] getEncoded() {
                    //转报文，此时长度赋值
                    int payloadLength = timeoutLength;

                    // Each attribute is encoded into its own array first, so the total length is
                    // known before the result array is allocated.
                    List<byte[]> attributesByteArray = new ArrayList<byte[]>();

                    //组装每个属性对象
                    for (LineAttributes.LineAttribute lineAttribute : lineAttributes.getAttributes()) {
                        byte[] contentGB2312 = null;
                        // GB2312 is not among the charsets every Java runtime must provide. If it
                        // is missing, the loop stops and only the attributes already encoded are
                        // sent. Characters that GB2312 cannot represent are replaced rather than
                        // rejected.
                        try {
                            contentGB2312 = lineAttribute.getContent().getBytes("GB2312");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            break;
                        }

                        // Only the second of the two bytes returned here is written, as the
                        // one-byte content length.
                        byte[] contentLength = ByteUtils.short2BcdByteArray((short) contentGB2312.length);
                        // Example: 5 content bytes give a 9 + 5 = 14-byte attribute, and a body
                        // with just that attribute is 1 + 14 = 15 bytes.
                        byte[] transedAttributeByteArray = new byte[attributeHeaderLength + contentGB2312.length];

                        int attributeIndex = 0;
                        // 2byte x
                        byte[] xByteArray = ByteUtils.short2ByteArrayHigh((short) lineAttribute.getX());
                        // x and y are cast to short and written as two bytes each, in the order
                        // short2ByteArrayHigh returns them.
                        transedAttributeByteArray[attributeIndex++] = xByteArray[0];
                        transedAttributeByteArray[attributeIndex++] = xByteArray[1];

                        // 2byte y
                        byte[] yByteArray = ByteUtils.short2ByteArrayHigh((short) lineAttribute.getY());
                        transedAttributeByteArray[attributeIndex++] = yByteArray[0];
                        transedAttributeByteArray[attributeIndex++] = yByteArray[1];

                        // 1byte char type
                        transedAttributeByteArray[attributeIndex++] = (byte) lineAttribute.getTextSizeASCII();
                        // 1byte chinese type
                        transedAttributeByteArray[attributeIndex++] = (byte) lineAttribute.getTextSizeChina();
                        // 1byte font type
                        transedAttributeByteArray[attributeIndex++] = (byte) lineAttribute.getTextType();

                        // 1byte show modle & show direct
                        int showModle = (lineAttribute.getShowDirect() << 4) | (lineAttribute.getShowMoudle() & 0x01);
                        // Direction goes in the upper bits and only the lowest bit of the mode is
                        // kept: direction 1 with mode 3 gives (1 << 4) | 1 = 0x11. The byte cast
                        // drops anything above eight bits, so directions above 15 lose their top
                        // bits.
                        transedAttributeByteArray[attributeIndex++] = (byte) showModle;

                        // 1byte the length of content
                        transedAttributeByteArray[attributeIndex] = contentLength[1];

                        // content
                        System.arraycopy(contentGB2312, 0, transedAttributeByteArray, attributeHeaderLength, contentGB2312.length);

                        //动态赋值总长度
                        payloadLength += attributeHeaderLength + contentGB2312.length;
                        attributesByteArray.add(transedAttributeByteArray);
                    }

                    //根据总长度准备存储空间
                    byte[] result = new byte[payloadLength];
                    // The timeout takes the first byte, and the cast keeps only its low eight
                    // bits, so a timeout of 300 is sent as 44.
                    int index = 0;

                    // 第一段：超时时间
                    result[index++] = (byte) lineAttributes.getTimeout();

                    //下面对每个属性对象赋值
                    for (byte[] attributeByteArray : attributesByteArray) {
                        // Attributes follow back to back in list order, each copied at the running
                        // index.
                        System.arraycopy(attributeByteArray, 0, result, index, attributeByteArray.length);
                        index += attributeByteArray.length;
                    }

                    return result;
                }

            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result0(true);
        }
    }

    /**
     * 展示多行
     */
    class ShowMultiLineCommand implements Instruction {

        private MultiLineAttributes multiLineAttributes;

        public ShowMultiLineCommand(String dataStr) {
            // Parsed from JSON in the constructor, as in the single-line command, so JSON keys
            // must match the MultiLineAttributes field names.
            this.multiLineAttributes = new Gson().fromJson(dataStr, MultiLineAttributes.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                //因为参数是属性对象数组，因此要动态计算长度

                private final int headerLength = 2;
                // The body starts with a count byte and a timeout byte. Each attribute then has a
                // 3-byte header (line number, mode/direction, content length) followed by its
                // GB2312 text.
                private final int countLength = 1;
                private final int attributeHeaderLength = 3;   //2+1

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_READ_02;
                }

                @Override
                public byte[] getEncoded() {
                    //转报文，此时长度赋值
                    int payloadLength = headerLength;

                    List<byte[]> attributesByteArray = new ArrayList<byte[]>();

                    //组装每个属性对象
                    for (final MultiLineAttributes.MultiLineAttribute multiLineAttribute : multiLineAttributes.getAttributes()) {
                        byte[] contentGB2312 = null;

                        // Same GB2312 handling as the single-line encoder: if the charset is
                        // missing, the loop stops early.
                        try {
                            contentGB2312 = multiLineAttribute.getContent().getBytes("GB2312");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            break;
                        }

                        byte[] contentLength = ByteUtils.short2BcdByteArray((short) contentGB2312.length);
                        // Example: two attributes with 4 and 6 content bytes give 2 + (3 + 4) + (3
                        // + 6) = 18 body bytes.
                        byte[] transedAttributeByteArray = new byte[attributeHeaderLength + contentGB2312.length];

                        int attributeIndex = 0;
                        // 1byte 行号
                        transedAttributeByteArray[attributeIndex++] = (byte) multiLineAttribute.getLineNumber();

                        // 1byte 展示模式 | 显示方向
                        int showModle = (multiLineAttribute.getShowDirect() << 4) | (multiLineAttribute.getShowModle() & 0x01);
                        // Same packing as the single-line mode byte: direction shifted left by
                        // four, mode reduced to its lowest bit.
                        transedAttributeByteArray[attributeIndex++] = (byte) showModle;

                        // 1byte content的长度
                        transedAttributeByteArray[attributeIndex++] = contentLength[1];

                        // content
                        System.arraycopy(contentGB2312, 0, transedAttributeByteArray, attributeHeaderLength, contentGB2312.length);

                        //动态赋值总长度
                        payloadLength += attributeHeaderLength + contentGB2312.length;
                        attributesByteArray.add(transedAttributeByteArray);
                    }

                    //根据总长度准备存储空间
                    byte[] result = new byte[payloadLength];
                    // The count byte is the parsed array's length cast to byte, so 256 or more
                    // attributes wrap around.
                    int index = 0;

                    // 第一段：数据总个数：多个属性对象
                    result[index++] = (byte) multiLineAttributes.getAttributes().length;
                    result[index++] = (byte) multiLineAttributes.getTimeout();

                    //下面对每个属性对象赋值
                    for (byte[] attributeByteArray : attributesByteArray) {
                        System.arraycopy(attributeByteArray, 0, result, index, attributeByteArray.length);
                        index += attributeByteArray.length;
                    }

                    return result;
                }

            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            return new Result0(true);
        }
    }

    /**
     * 展示二维码
     */
    class ShowQRCodeCommand implements Instruction {

        private QRCodeAttribute qrCodeAttribute;

        public ShowQRCodeCommand(String dataSt) {
            // Parsed from JSON in the constructor. getData must return the QR bytes, because the
            // encoder sizes the body from them and copies them directly.
            this.qrCodeAttribute = new Gson().fromJson(dataSt, QRCodeAttribute.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                private final int lengthFieldSize = 2;
                // The fixed part is 1 timeout byte, 4 bytes for x and y, and 2 length bytes, so 7;
                // 100 QR bytes make a 107-byte body.
                private final int baseLength = 1 + 4 + lengthFieldSize;

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_READ_04;
                }

                @Override
                public byte[] getEncoded() {
                    //转报文，此时长度赋值
                    int payloadLength = baseLength + qrCodeAttribute.getData().length;
                    int index = 0;

                    //对二维码字节数组字段进行bcd压缩
                    byte[] qrContentLength = ByteUtils.short2BcdByteArray((short) (qrCodeAttribute.getData()).length);


                    // 2byte x
                    byte[] xByteArray = ByteUtils.short2ByteArrayHigh((short) qrCodeAttribute.getX());

                    // 2byte y
                    byte[] yByteArray = ByteUtils.short2ByteArrayHigh((short) qrCodeAttribute.getY());

                    //根据总长度准备存储空间
                    byte[] result = new byte[payloadLength];

                    // 第一段：超时时间
                    result[index++] = (byte) qrCodeAttribute.getTimeout();
                    result[index++] = xByteArray[0];
                    result[index++] = xByteArray[1];
                    result[index++] = yByteArray[0];
                    result[index++] = yByteArray[1];
                    // Unlike the text encoders, this one sends both length bytes.
                    result[index++] = qrContentLength[0];
                    result[index++] = qrContentLength[1];
                    // The QR bytes are copied as given, starting at offset 7.
                    System.arraycopy(qrCodeAttribute.getData(), 0, result, index, qrCodeAttribute.getData().length);

                    return result;
                }

            };
        }

        @Override
        public JsonConvertible getResponseDecoder() {
            // Reply texts handed to StateResult, which decodes the device's status answer.
            final String[] messages = {
                    "正常", "坐标不存在", "其他错误", "未定义错误"
            };
            return new StateResult(messages);
        }
    }


    /**
     * 用来展示图片
     */
    class ShowImageCommand implements Instruction {

        private ImageAttribute imageAttribute;

        public ShowImageCommand(String dataSt) {
            // Parsed from JSON in the constructor. The body names the image by file name and
            // carries none of its pixels.
            this.imageAttribute = new Gson().fromJson(dataSt, ImageAttribute.class);
        }

        @Override
        public Payload getCommand() {
            return new Payload() {

                // Fixed 29-byte body: a timeout byte, then x, y, width and height at two bytes
                // each (9 bytes so far), then a 20-byte name field.
                private int dataLength = 29;
                private int maxNameLength = 20;

                @Override
                public byte[] getData() {
                    return DorvovanProtocol.CMD_READ_01;
                }

                @Override
                public byte[] getEncoded() {
                    // 2byte x
                    byte[] xByteArray = ByteUtils.short2ByteArrayHigh((short) imageAttribute.getX());
                    // 2byte y
                    byte[] yByteArray = ByteUtils.short2ByteArrayHigh((short) imageAttribute.getY());
                    // 2byte width
                    byte[] widthByteArray = ByteUtils.short2ByteArrayHigh((short) imageAttribute.getWidth());
                    // 2byte height
                    byte[] heightByteArray = ByteUtils.short2ByteArrayHigh((short) imageAttribute.getHeight());

                    // The file name is turned into bytes by ByteUtils.string2ASCIIByteArray before
                    // it is copied into the name field.
                    byte[] imageFileName = ByteUtils.string2ASCIIByteArray(imageAttribute.getFilename());

                    //根据总长度准备存储空间
                    byte[] result = new byte[dataLength];
                    int index = 0;

                    // 第一段：超时时间
                    result[index++] = (byte) imageAttribute.getTimeout();
                    result[index++] = xByteArray[0];
                    result[index++] = xByteArray[1];
                    result[index++] = yByteArray[0];
                    result[index++] = yByteArray[1];
                    result[index++] = widthByteArray[0];
                    result[index++] = widthByteArray[1];
                    result[index++] = heightByteArray[0];
                    result[index++] = heightByteArray[1];

                    // Names longer than 20 bytes are cut to 20, and shorter ones leave the rest of
                    // the field as zero bytes, since new Java arrays start zeroed. Example: a
                    // 12-byte name fills offsets 9 to 20 and leaves 21 to 28 at zero.
                    System.arraycopy(imageFileName, 0, result, index, Math.min(imageFileName.length, maxNameLength));

                    return result;
                }

            };
        }

        /**
         * Reply texts for StateResult; this table has six entries, where the QR command's has
         * four.
         */
        final String[] messages = {
                "正常", "坐标不存在", "高宽不到", "文件不存在", "其他错误", "未定义错误"
        };

        @Override
        public JsonConvertible getResponseDecoder() {
            return new StateResult(messages);
        }
    }


}
