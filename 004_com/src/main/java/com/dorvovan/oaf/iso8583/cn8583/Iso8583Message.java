/*
 * Builds and parses ISO 8583 messages in one fixed 2048-byte buffer. The layout is the MTI as
 * field 0, then a 64- or 128-bit bitmap as field 1, then the present fields in ascending order,
 * each found through an offset/length slot. putField encodes a value with encodeField according to
 * its FieldSpec (length prefix, BCD or raw content, padding). It then either appends the value and
 * sets its bitmap bit, or hands it to replaceField, which splices it between existing fields and
 * shifts the later slots. unpack copies a received body in and walks it with locateField,
 * readField decodes a slot back to bytes, and pack emits a 2-byte length, the header and the body.
 */
package com.dorvovan.oaf.iso8583.cn8583;

import android.annotation.SuppressLint;

import com.dorvovan.oaf.network.utils.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * 8583电文处理：创建电文、设置域值后用pack()打包；解析电文用unpack()。电文头用setHeader()设置。
 */
@SuppressLint("NewApi")
public class Iso8583Message {

   /**
    * Records where a field's encoded bytes, including any length prefix, sit inside
    * MessageBuffer.data; a length of 0 is treated as "field absent" by readField, putField and
    * hasField.
    */
   class FieldSlot {
        int offset; // 8583电文中字段的偏移量
        int length; // 8583电文中字段的长度

        private FieldSlot() {
        }
    }

    /**
     * Working state shared by every method: data holds MTI, bitmap and fields from index 0 up to
     * used, and slots is indexed directly by field number.
     */
    class MessageBuffer {
        byte[] data;
        int used;
        FieldSlot slots[];// type FieldSlot
        int highestField; // 电文中最高域

        private MessageBuffer() {
            // Every write and bounds check in the class uses the literal 2048, so this size and
            // those checks must change together.
            data = new byte[2048];
            used = 0;
            // Index 0 is the MTI and index 1 the bitmap; other slots are created lazily by
            // putField or locateField.
            slots = new FieldSlot[129];// 0~128
        }
    };

    /**
     * maxLength counts digits when packed is 2 (BCD) and bytes otherwise; prefixLength counts
     * digits for encodings 1 and 2 and bytes for 3 and 4.
     */
    public static class FieldSpec {
        public int prefixLength; // 前导长度位数，0表示定长
        public byte encoding; // 前导长度编码 1 ascii 2 BCD 3/4 二进制
        public int maxLength; // m不能大于2048
        public byte packed; // 1 ascii 2 bcd 3 HEX
        public byte padRight; // 2 右对齐(左补)，其他左对齐(右补)
        public byte padByte; // 填充字节

        public FieldSpec(int plen, byte enc, int maxlen, byte p, byte pr, byte pb) {
            this.prefixLength = plen;
            this.encoding = enc;
            this.maxLength = maxlen;
            this.packed = p;
            this.padRight = pr;
            this.padByte = pb;
        }
    };

    /**
     * Holds only the message body; the header is kept separately and joined in by pack.
     */
    private MessageBuffer buffer;
    /**
     * Null means no header; length() then counts the body alone.
     */
    private byte[] header;

    /**
     * Spec table keyed by field number; putField overwrites an entry with the spec it is given, so
     * that spec then governs getField and unpack too.
     */
    private Map<Integer, FieldSpec> fieldSpecs = new HashMap<Integer, FieldSpec>();

    /**
     * Slots 0 and 1 are created here because hasField, putField, locateField and unpack read them
     * without null checks.
     */
    public Iso8583Message() {
        buffer = new MessageBuffer();

        buffer.slots[0] = new FieldSlot();
        buffer.slots[1] = new FieldSlot();

        // Fills the default spec table, which setField, setFieldText, getField and unpack all
        // read.
        initFieldSpecs();
    }

    private void initFieldSpecs() {
        // Arguments are prefixLength, encoding, maxLength, packed, padRight, padByte; the MTI is a
        // fixed 4-digit BCD value, so it takes 2 bytes.
        fieldSpecs.put(0, new FieldSpec(0, (byte) 2, 4, (byte) 2, (byte) 1, (byte) 0x30));// mti
        fieldSpecs.put(1, new FieldSpec(0, (byte) 2, 8, (byte) 3, (byte) 1, (byte) 0x30));// bitmap
        // Example: field 2 has a 2-digit BCD length prefix, up to 19 BCD digits, left-aligned and
        // padded with 'F' when the digit count is odd.
        fieldSpecs.put(2, new FieldSpec(2, (byte) 2, 19, (byte) 2, (byte) 1, (byte) 'F'));
        fieldSpecs.put(3, new FieldSpec(0, (byte) 2, 6, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(4, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(5, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(6, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(7, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(8, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(9, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(10, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(11, new FieldSpec(0, (byte) 2, 6, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(12, new FieldSpec(0, (byte) 2, 6, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(13, new FieldSpec(0, (byte) 2, 4, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(14, new FieldSpec(0, (byte) 2, 4, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(15, new FieldSpec(0, (byte) 2, 4, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(16, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(17, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(18, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(19, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(20, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(21, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(22, new FieldSpec(0, (byte) 2, 3, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(23, new FieldSpec(0, (byte) 2, 3, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(24, new FieldSpec(0, (byte) 2, 3, (byte) 1, (byte) 2, (byte) 0x30));
        fieldSpecs.put(25, new FieldSpec(0, (byte) 2, 2, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(26, new FieldSpec(0, (byte) 2, 2, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(27, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(28, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(29, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(30, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(31, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(32, new FieldSpec(2, (byte) 2, 11, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(33, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(34, new FieldSpec(0, (byte) 2, 40, (byte) 2, (byte) 1, (byte) 0x20));
        fieldSpecs.put(35, new FieldSpec(2, (byte) 2, 37, (byte) 2, (byte) 1, (byte) 'F'));
        fieldSpecs.put(36, new FieldSpec(3, (byte) 2, 104, (byte) 2, (byte) 1, (byte) 'F'));
        fieldSpecs.put(37, new FieldSpec(0, (byte) 2, 12, (byte) 1, (byte) 2, (byte) 0x30));
        fieldSpecs.put(38, new FieldSpec(0, (byte) 2, 6, (byte) 1, (byte) 2, (byte) 0x30));
        fieldSpecs.put(39, new FieldSpec(0, (byte) 2, 2, (byte) 1, (byte) 2, (byte) 0x30));
        fieldSpecs.put(40, new FieldSpec(0, (byte) 2, 40, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(41, new FieldSpec(0, (byte) 2, 8, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(42, new FieldSpec(0, (byte) 2, 15, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(43, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(44, new FieldSpec(2, (byte) 2, 25, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(45, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(46, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(47, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(48, new FieldSpec(3, (byte) 2, 322, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(49, new FieldSpec(0, (byte) 2, 3, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(50, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(51, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(52, new FieldSpec(0, (byte) 2, 8, (byte) 3, (byte) 1, (byte) 0x00));
        fieldSpecs.put(53, new FieldSpec(0, (byte) 2, 16, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(54, new FieldSpec(3, (byte) 2, 40, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(55, new FieldSpec(3, (byte) 2, 255, (byte) 3, (byte) 1, (byte) 0x00));
        fieldSpecs.put(56, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(57, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(58, new FieldSpec(3, (byte) 2, 100, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(59, new FieldSpec(0, (byte) 2, 12, (byte) 2, (byte) 2, (byte) 0x30));
        fieldSpecs.put(60, new FieldSpec(3, (byte) 2, 17, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(61, new FieldSpec(3, (byte) 2, 29, (byte) 2, (byte) 1, (byte) 0x30));
        fieldSpecs.put(62, new FieldSpec(3, (byte) 2, 512, (byte) 1, (byte) 1, (byte) 0x20));
        fieldSpecs.put(63, new FieldSpec(3, (byte) 2, 163, (byte) 1, (byte) 2, (byte) 0x20));
        fieldSpecs.put(64, new FieldSpec(0, (byte) 2, 8, (byte) 3, (byte) 1, (byte) 0x00));
    }

    /**
     * Answers from the bitmap bits, except for fields 0 and 1, which are present when their slot
     * has a nonzero length.
     */
    public boolean hasField(int field) {
        boolean retval = false;

        // Field numbers above 128 have no bitmap bit and are reported absent.
        if (buffer == null || field > 128) {
            return false;
        }

        if (field <= 128) {
            if (field > 64) {// 判断是否有扩展位图
                // A bitmap slot of 16 bytes means the secondary bitmap exists; with only 8, fields
                // 65 to 128 cannot be present.
                if (buffer.slots[1].length != 16) {// 没有扩展位图
                    return false;
                }
            }

            // The MTI and the bitmap have no bits of their own, so their slots decide.
            if (field == 0 || field == 1) {
                if (buffer.slots[field].length > 0) {
                    retval = true;
                }
            } else {
            	// Bit for field n is bit (n-1)%8, counted from the most significant, in bitmap
            	// byte (n-1)/8; for field 11 that is byte 1, mask 128>>2 = 0x20.
            	int offset = buffer.slots[1].offset + (field - 1) / 8;
            	int i = field - 1;
            	i %= 8;
            	int j = 128 >> i;
            	int k = buffer.data[offset] & j;
                if (k != 0) {
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * Marks a field in the bitmap, inserting an 8-byte secondary bitmap the first time a field
     * above 64 is added; returns false if that does not fit.
     */
    private boolean setFieldBit(int field) {
        int roffset = 0;
        int i = 0;
        int offset = 0;

        if (buffer == null || field > 128) {
            return false;
        }

        if (field > 128) {
            return false;
        }

        if (field > 1) {
            // A data field cannot be flagged without a bitmap; putField reserves one before it
            // calls here.
            if (buffer.slots[1].length == 0) {
                return false; // 有域,但是没有bitmap,表示出错
            }

            // offset stays at the primary bitmap's start; roffset becomes the start of the
            // secondary bitmap.
            roffset = offset = buffer.slots[1].offset;

            // Expansion happens only once, when the first field above 64 arrives; highestField is
            // updated only at the end of this method.
            if (field > 64 && buffer.highestField <= 64) {// 扩展位图
            	// Example: with 300 bytes used the body would grow to 308, which must stay within
            	// 2048.
            	int length = buffer.used + 8;
                if (length > 2048) {// 扩展位图后的电文长度是否超出缓冲区总大小
                    return false;
                }

                roffset += 8;

                buffer.used += 8;
                // Copies from the top down so overlapping bytes are read before being overwritten;
                // the primary bitmap bytes at offset..offset+7 are left in place.
                for (i = buffer.used - 1; i >= roffset; i--) {
                    buffer.data[i] = buffer.data[i - 8];
                }

                // Clears the 8 opened bytes to form an empty secondary bitmap.
                for (i = 0; i < 8; i++) {
                    buffer.data[roffset + i] = 0;
                }

                // Sets the 0x80 bit of the first bitmap byte, the flag unpack reads to decide
                // between 64 and 128 bits.
                buffer.slots[1].length = 16;
                buffer.data[offset] |= 0x80;

                // Includes field itself, because putField has already recorded its offset at the
                // old end of the body before calling here.
                for (i = 2; i <= field; i++) {
                    if (buffer.slots[i] != null && buffer.slots[i].length > 0) {
                        buffer.slots[i].offset += 8;
                    }
                }
            }

            // Sets the field's own bit using the same byte/mask rule as hasField.
            offset += (field - 1) / 8;
            i = (field - 1) % 8;
            i = 128 >> i;
            buffer.data[offset] = (byte) (buffer.data[offset] | i);
        }

        // Only raises highestField; setting a lower field leaves it unchanged.
        if (field > buffer.highestField) {
            buffer.highestField = field;
        }

        return true;
    }

    /**
     * Writes prefix plus content for one field into output at offset, using at most olen bytes;
     * returns the bytes written, or -3 when the encoding does not fit or would be empty.
     */
    private int encodeField(FieldSpec pspec, byte[] output, int offset, int olen, byte[] input, int ilen) {
        int retlen = 0;

        // Scratch space for a BCD or binary prefix; the ASCII case replaces it with the formatted
        // string.
        byte[] buf = new byte[5];
        byte[] tmp; // temp buf for strings

        int plen, len; // prefix_length, total_length

        if (output == null || input == null) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        // Longer input is silently truncated to maxLength.
        if (ilen > pspec.maxLength) {
            ilen = pspec.maxLength;
        }

        plen = pspec.prefixLength;
        // Fixed-length fields always occupy maxLength units, with the input padded to fill them.
        if (plen == 0) {
            retlen = pspec.maxLength;
        } else {
            switch (pspec.encoding) {
                // ASCII
                case 1: {/* 1A or 2N or 3N or 4N or 5N or 6N or 7N or 8N or ... */
                	// Builds a zero-padded decimal string of plen digits: plen 3 and ilen 25 give
                	// "025".
                	String str = String.format("%%0%dd", plen);
                	str = String.format(str, ilen);
                    // The prefix holds only ASCII digits, so GBK yields the same bytes as ASCII.
                    buf = str.getBytes(Charset.forName("gbk"));
                    break;
                }
                case 2: {/* 1B or 1B1N or 2B or 3B or ??B */
                	String str = String.format("%%0%dd", plen);
                	str = String.format(str, ilen);
                    byte[] arr = str.getBytes(Charset.forName("gbk"));
                    // The decimal length is packed into buf through HexUtils; with plen 2 and ilen
                    // 19 the digits "19" go into one byte.
                    HexUtils.decodeHexInto(buf, 0, arr, 0, plen, true);

                    // plen becomes a byte count from here on: 2 digits take 1 byte, 3 digits take
                    // 2.
                    plen = (plen + 1) / 2;
                    break;
                }
                case 3: {/* 1X */
                    // Little-endian binary length: ilen 300 with plen 2 gives 0x2C 0x01.
                    int len2 = ilen;
                    int i;
                    for (i = 0; i < plen; ++i) {
                        int j = len2 % 256;
                        buf[i] = (byte) j;
                        len2 /= 256;
                    }
                    break;
                }
                case 4: {/* 1X reserve used */
                    // Big-endian binary length: ilen 300 with plen 2 gives 0x01 0x2C.
                    int len2 = ilen;
                    int i;
                    for (i = plen; i > 0; i--) {
                        int j = len2 % 256;
                        buf[i - 1] = (byte) j;
                        len2 /= 256;
                    }
                    break;
                }
                default:
                    // An unknown encoding writes no prefix, yet the content length still follows
                    // ilen.
                    plen = 0;
            }

            retlen = ilen;
        }

        if (pspec.packed == 2 /* BCD */) {
            // BCD content counts digits and is rounded up to an even count: 19 digits become 20,
            // and the extra position is filled with padByte.
            retlen = retlen + retlen % 2;
        }

        len = plen + retlen;
        // olen is the free space left in output; a zero total happens only when nothing, not even
        // a prefix, would be written.
        if (len > olen || len == 0) {
            return -3;
        }

        // plen is zero for fixed fields, so no prefix bytes are written for them.
        if (plen > 0) {
            System.arraycopy(buf, 0, output, offset + 0, plen);
        }

        if (retlen > 0) {
            // tmp starts filled with padByte so every position the input does not cover becomes
            // padding.
            tmp = new byte[retlen];
            for (int i = 0; i < retlen; ++i) {
                tmp[i] = pspec.padByte;
            }

            // Right alignment pads on the left: field 4 given "100" becomes "000000000100".
            if (pspec.padRight == 2) {
                System.arraycopy(input, 0, tmp, retlen - ilen, ilen);
            } else {
                System.arraycopy(input, 0, tmp, 0, ilen);
            }

            if (pspec.packed == 2 /* BCD */) {
                // Packs the padded character string two characters per byte via HexUtils; retlen
                // is then halved to the byte count actually written.
                HexUtils.decodeHexInto(output, offset + plen, tmp, 0, retlen, false);
                retlen /= 2;
            } else {
                System.arraycopy(tmp, 0, output, offset + plen, retlen);
            }
        }

        return (plen + retlen);
    }

    /**
     * Parses the field that starts right after the highest located field, so callers must locate
     * fields in ascending order, as unpack does; returns prefix plus content bytes, or 0 on
     * failure.
     */
    private int locateField(FieldSpec pspec, int field) {
        int retlen = 0;
        int xlen; // 域内容长度
        int plen; // 前导长度
        int stfield, start; // position

        if (buffer == null) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        if (pspec == null || field > 128) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        // unpack resets only existing slots, so slots for fields not seen before are created here.
        if (buffer.slots[field] == null) {
            buffer.slots[field] = new FieldSlot();
        }

        stfield = buffer.highestField; // 域最高域
        xlen = 0/* locate_len */;
        // With highestField 0 and slot 0 reset, the MTI starts at 0 and the bitmap starts right
        // after it.
        start = buffer.slots[stfield].offset + buffer.slots[stfield].length;// 高位域的末尾字节索引
        if(field == 1){//对于bitmap域，只需要看offset 'start'处的首位是否为1来判断是64位还是128位
            plen = 0;
        	// The bitmap length is not stored in the message; the most significant bit of its
        	// first byte says whether a secondary bitmap follows.
        	int k = buffer.data[start] & 0x80;
            if (k != 0x80) {
                xlen = 8;/* 64bits */
            } else {
                xlen = 16;/*128bits */
            }
        }else{
    		int stype = pspec.encoding;
            plen = pspec.prefixLength;
            /*
             * 真实域的电文前的长度 plen = 0:该域没有前导长度，长度由 pspec->maxLength 确定
             * encoding stype = 1:ascii 1A or 2N or 3N ,2:bcd 1B or 1B1N or 2B or 3B or
             * 4B,3:HEX 1X,4:HEX 逆序
             */
            if (plen == 0) {
                xlen = pspec.maxLength;
            } else {
                // A BCD prefix of n digits takes (n+1)/2 bytes; this check keeps the prefix read
                // inside data.
                int prefixBytes = (stype == 2) ? (plen + 1) / 2 : plen;
                if (start < 0 || start + prefixBytes > buffer.data.length) {
                    return 0;
                }
                try {
                    switch (stype) {
                        // ASCII
                        case 1: {
                            byte[] cbuf = new byte[plen];
                            System.arraycopy(buffer.data, start, cbuf, 0, plen);
                            // ASCII prefixes are decimal digit strings; non-digits raise
                            // NumberFormatException and the field reports 0.
                            xlen = Integer.parseInt(new String(cbuf));
                            break;
                        }
                        // BCD
                        case 2: {
                            plen = (plen + 1) / 2;
                            // BCD prefix bytes are turned into hex text and read as decimal: byte
                            // 0x19 gives "19", so 19.
                            xlen = Integer.parseInt(HexUtils.bytesToHex(buffer.data, start, plen));
                            break;
                        }
                        case 3: {
                            // 继续执行 case 4 的逆序累加
                        }
                        case 4: {/* 1X reserve used */
                            int i;
                            // Accumulates from the last prefix byte down, so the last byte is the
                            // most significant: 0x2C 0x01 gives 0x012C = 300.
                            for (i = plen; i > 0; i--) {
                                xlen = xlen * 256 + (buffer.data[start + i - 1] & 0xFF);
                            }
                            break;
                        }
                        // unknow,can not parse prefix value
                        default:
                            // An unknown encoding falls back to maxLength as the content length.
                            xlen = pspec.maxLength;
                    }
                } catch (NumberFormatException e) {
                    return 0;
                }
            }

            /* 判断电文中域内容的长度是否超出最大长度 pspec.maxLength */
            if (xlen > pspec.maxLength) {
                // A prefix claiming more than maxLength is clamped, so content beyond maxLength is
                // treated as belonging to the next field.
                xlen = pspec.maxLength;
            }
            if (xlen < 0) {
                return 0;
            }

            if (pspec.packed == 2 /* BCD */) {
            	// Converts a BCD digit count into bytes: 19 digits occupy (19+1)/2 = 10 bytes.
            	int i = xlen + 1;
                xlen = (i) / 2;
            }
        }
        
        /* 判断电文长度是否超出设定的缓冲区大小 */
        if (start + plen + xlen > 2048) {
            retlen = 0;
        } else {
            retlen = plen + xlen;

            /* located field:{start,length} */
            buffer.slots[field].offset = start;
            buffer.slots[field].length = retlen;

            // Advancing highestField makes the next call start right after this field.
            buffer.highestField = field;
        }

        return retlen;
    }

    /**
     * Replaces any previous header; pack writes it between the length bytes and the body, and
     * length() counts it. hlen must not exceed hdr.length.
     */
    public void setHeader(byte[] hdr, int hlen) {
        if (hdr == null) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        header = new byte[hlen];
        System.arraycopy(hdr, 0, header, 0, hlen);
    }

    /**
     * Encodes 4 bytes of the GBK form of mti, so mti needs at least 4 characters; "0200" packs to
     * the two BCD bytes of field 0.
     */
    public int setMti(String mti) {
        if (fieldSpecs.get(0) == null) {
            return putField(new FieldSpec(0, (byte) 2, 4, (byte) 2, (byte) 1, (byte) 0x30), 0,
            		mti.getBytes(Charset.forName("gbk")), 4);
        }

        return putField(fieldSpecs.get(0), 0, mti.getBytes(Charset.forName("gbk")), 4);
    }

    /**
     * A field with no spec reaches putField with null and raises IllegalArgumentException.
     */
    public int setField(int field, byte[] input, int ilen) {
        return putField(fieldSpecs.get(field), field, input, ilen);
    }

    /**
     * Converts text to the byte form encodeField expects for the field's packed type, then stores
     * it; null stores an empty value, which for a fixed field becomes all padding.
     */
    public int setFieldText(int field, String input) {
        byte[] arrayInput;

        if (input == null) {
            arrayInput = new byte[0];
            return setField(field, arrayInput, 0);
        }

        FieldSpec spec = fieldSpecs.get(field);
        /* asc码设置 */
        if (spec.packed == 1/* ascii */) {
            // ASCII fields keep the characters as bytes.
            arrayInput = input.getBytes(Charset.forName("ASCII"));
        }
        /* hex码设置 */
        else if (spec.packed == 3/* hex */) {
            // Hex fields are converted from hex text to raw bytes by HexUtils.hexToBytes.
            arrayInput = HexUtils.hexToBytes(input);
        }
        /* 默认为gbk码设置 */
        else {
            // BCD and other fields pass the digit characters themselves; encodeField packs BCD
            // pairs.
            arrayInput = input.getBytes(Charset.forName("gbk"));
        }

        return setField(field, arrayInput, arrayInput.length);
    }

    /**
     * Stores raw bytes with their full length as ilen.
     */
    public int setFieldBytes(int field, byte[] input) {
        return setField(field, input, input.length);
    }

    /**
     * put field in pack
     *
     * @param pspec 域属性
     * @param field 字段序号
     * @param input 字段值
     * @param ilen  字段长度
     */
    public int putField(FieldSpec pspec, int field, byte[] input, int ilen) {
        // This returns the bytes written for the field, -1 when the buffer is already full, or -3
        // when the field does not fit or would be empty.
        int retlen;

        // Returns bytes written, -1 when the body is already full, or -3 when the value does not
        // fit or the bitmap cannot be updated.
        if (pspec == null || buffer == null) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        if (input == null || field > 128) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }
        // The bitmap is maintained only through setFieldBit and the reservation below, never
        // written directly.
        if (field == 1) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        // The given spec is remembered, so later getField and unpack calls decode this field with
        // it.
        fieldSpecs.put(field, pspec);

        // A full body accepts nothing, not even a replacement.
        if (buffer.used >= 2048) {// 缓冲区已满
            return -1;
        }

        if (buffer.slots[field] == null) {
            buffer.slots[field] = new FieldSlot();
        }

        if (field > 1) {
            // The first data field reserves an empty 8-byte bitmap at the current end: right after
            // the MTI if it was set first, otherwise at offset 0, with a later MTI inserted ahead
            // by replaceField.
            if (buffer.slots[1].length == 0) {
                for (int i = 0; i < 8; ++i) {
                    buffer.data[buffer.used + i] = 0;
                }

                /* locate bitmap bit */
                buffer.slots[1].offset = buffer.used;
                buffer.slots[1].length = 8;

                buffer.used += 8;
            }
        }

        /* replace a field in the database */
        if (field == buffer.highestField && buffer.slots[field].length > 0
                || field < buffer.highestField) {
            // Re-setting a present highest field, or any field below the highest, must splice into
            // the middle of the body.
            retlen = replaceField(pspec, field, input, ilen);
        }
        /* pack the field in the database */
        else {
            // Fields above the current highest are appended at the end of the body.
            int offset = buffer.used;
            int length = 2048 - buffer.used;
            retlen = encodeField(pspec/* in */, buffer.data/* out */, offset/* in */, length/* in */,
                    input/* in */, ilen/* in */);

            if (retlen > 0) {
                /* field is located in buffer */
                buffer.slots[field].offset = offset;
                buffer.slots[field].length = retlen;

                // used must grow before setFieldBit, because a bitmap expansion shifts bytes up to
                // used and moves this slot's offset.
                buffer.used += retlen;

                /* bitmap bit_set */
                if (!setFieldBit(field)) {
                    // Rolls back the append when the bitmap cannot be expanded, leaving the field
                    // absent.
                    buffer.used -= retlen;
                    buffer.slots[field].length = 0;
                    return -3;
                }
            }
        }

        return retlen;
    }

    /** 替换已有的域，或在已有的域之间插入新域 */
    private int replaceField(FieldSpec ps, int field, byte[] input, int ilen) {

        // Scratch buffer for the new encoding and, when the body grows, the tail moved behind it.
        byte[] buf = new byte[2048];
        int offset, olen, len;

        int startfield, curfield, oldlen;

        if (ps == null || buffer == null || input == null || field > 128) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        // Start of the splice: the offset of the first present field at or above field, or the
        // body end if none is found.
        startfield = buffer.used;/* 没有找到后续的域时从电文末尾写入 */
        oldlen = 0;

        /* 从field起找出电文中存在的最低域，取其偏移量；若就是field本身则记下其原长度 */
        curfield = field;
        // When field itself is present, oldlen becomes its current size so its bytes are
        // overwritten; otherwise oldlen stays 0 and the new field is inserted before the next
        // present one.
        while (curfield <= buffer.highestField) {
            if (!hasField(curfield)) {
                curfield++;
                continue;
            }
            startfield = buffer.slots[curfield].offset;
            if (curfield == field) {
                oldlen = buffer.slots[curfield].length;
            }
            break;
        }

        offset = 0;
        // Space available once the old value is dropped: 2048 minus the body without it.
        olen = 2048 - (buffer.used - oldlen);

        len = encodeField(ps/* in */, buf/* out */, offset/* in */, olen/* in */, input/* in */, ilen/* in */);

        if (len > 0) {
            // Same size means no other offsets move.
            if (len == oldlen) {/* 长度不变，直接覆盖 */
                System.arraycopy(buf, 0, buffer.data, startfield, len);
            }
            /* replace buffer info */
            else {
                // The field takes over the splice start, which is the old position of the next
                // field when it is inserted new.
                buffer.slots[field].offset = startfield;
                buffer.slots[field].length = len;

                /* 其后的域需要移动 */
                if (field == curfield) {
                    // When field was present, the shifting starts at the next field; when it is
                    // new, curfield already names the next present field, which must move.
                    curfield++;
                }
                // Shrinking field 48 from 20 to 10 bytes moves the tail down 10 bytes and lowers
                // used and every later offset by 10.
                if (len < oldlen) {// 新长度比原长度短，后续内容前移
                    System.arraycopy(buf, 0, buffer.data, startfield, len);
                    System.arraycopy(buffer.data, startfield + oldlen, buffer.data, startfield + len,
                            buffer.used - startfield - oldlen);

                    int shift = oldlen - len;
                    buffer.used -= shift;
                    for (; curfield <= buffer.highestField; curfield++) {
                        if (buffer.slots[curfield] != null && buffer.slots[curfield].length > 0) {
                            buffer.slots[curfield].offset -= shift;
                        }
                    }
                } else {// 新长度比原长度长，后续内容后移
                    // Growing copies the tail into buf after the new bytes, then writes the whole
                    // span back, so overlapping copies within data are avoided.
                    System.arraycopy(buffer.data, startfield + oldlen, buf, len,
                            buffer.used - startfield - oldlen);

                    System.arraycopy(buf, 0, buffer.data, startfield, buffer.used + len - startfield
                            - oldlen);

                    int shift = len - oldlen;
                    buffer.used += shift;
                    for (; curfield <= buffer.highestField; curfield++) {
                        if (buffer.slots[curfield] != null && buffer.slots[curfield].length > 0) {
                            buffer.slots[curfield].offset += shift;
                        }
                    }

                    // A newly inserted field still needs its bitmap bit; a replaced one already
                    // has it.
                    if (oldlen == 0) {
                        setFieldBit(field);
                    }
                }
            }
        }
        return len;
    }

    /**
     * Decodes with the spec currently stored for the field, which putField may have replaced.
     */
    public byte[] getField(int field) {
        return readField(fieldSpecs.get(field), field);
    }

    /**
     * Returns the field's content without its length prefix: BCD content as digit characters,
     * other content as stored bytes; null when the field is absent or has no spec.
     */
    public byte[] readField(FieldSpec pspec, int field) {
        byte[] output = null;
        int len, tmp;
        int start;

        if (pspec == null || field > 128) {
            return null;
        }

        // Slots never created or reset to length 0 both mean the field is absent.
        if (buffer.slots[field] == null) {
            return null; // error in buffer
        }

        start = buffer.slots[field].offset;

        len = buffer.slots[field].length;
        if (len == 0) {
            return null;
        }

        // Prefix decoding mirrors locateField, including clamping to maxLength.
        int plen = pspec.prefixLength;
        if (plen == 0) {
            len = pspec.maxLength;
        } else {
            len = 0;
            switch (pspec.encoding) {
                /* asc */
                case 1: { /* 1A or 2N or 3N or 4N... */
                    byte[] buf = new byte[plen];
                    System.arraycopy(buffer.data, start, buf, 0, plen);
                    len = Integer.parseInt(new String(buf));
                    break;
                }
                /* bcd */
                case 2: { /* 1B or 1B1N or 2B or 3B or 4B... */
                    // plen becomes a byte count so content starts after the BCD prefix bytes.
                    plen = (plen + 1) / 2;

                    len = Integer.parseInt(HexUtils.bytesToHex(buffer.data, start, plen));
                    break;
                }
                /* fix hex */
                case 3: { /* 1X */
                    // 继续执行 case 4 的逆序累加
                }
                /* reserve hex */
                case 4: { /* 1X reserved */
                    int i;
                    for (i = plen; i > 0; i--) {
                        // The last prefix byte is the most significant, as in locateField.
                        len = len * 256 + (buffer.data[start + i - 1] & 0xFF);
                    }
                    break;
                }
                /* unknow,can not parse prefix value */
                default:
                    len = pspec.maxLength;
                    break;
            }
        }

        /* judge max_len */
        if (len > pspec.maxLength) {
            len = pspec.maxLength;
        }
        if (len < 0) {
            return null;
        }

        if (pspec.packed == 2/* BCD */) {
            // BCD expands each byte to two characters: 19 digits read 10 bytes into 20 characters,
            // and the pad character is then dropped.
            tmp = (len % 2 != 0) ? len + 1 : len;
            byte[] buf = new byte[tmp];
            HexUtils.encodeHexInto(buf, 0, buffer.data, start + plen, (len + 1) / 2);

            // Right-aligned odd values were padded at the front, so the first character is the
            // pad.
            if (pspec.padRight == 2 && len % 2 != 0) {/* 右对齐的奇数长度BCD,去掉前面补上的一位 */
                output = new byte[buf.length - 1];
                System.arraycopy(buf, 1, output, 0, buf.length - 1);
            } else if (len % 2 != 0/* 左对齐且为奇数长度,去掉末尾补上的一位 */) {
                // Left-aligned odd values carry the pad last, like the trailing 'F' of a 19-digit
                // field 2.
                output = new byte[buf.length - 1];
                System.arraycopy(buf, 0, output, 0, buf.length - 1);
            } else {/* 正常长度==偶数类型 */
                output = buf;
            }
        } else {/* 非BCD类型 */
            // Non-BCD content is copied as stored, including any padding bytes.
            output = new byte[len];
            System.arraycopy(buffer.data, start + plen, output, 0, len);
        }

        return output;
    }

    /**
     * Parses a received message starting at offset: hlen header bytes, then the body. Returns the
     * bytes parsed for MTI, bitmap and fields, excluding the header, or 0 when a present field has
     * no spec or cannot be located.
     */
    public int unpack(byte[] input, int offset, int hlen) {
        int retlen = 0;// 已解析的总长度

        if (buffer == null || input == null || hlen < 0) {
            throw new IllegalArgumentException(new Throwable().getStackTrace()[0].toString());
        }

        /* 提取电文头 */
        header = new byte[hlen];
        // input is not expected to start with pack's 2-byte length, so callers skip it through
        // offset.
        System.arraycopy(input, offset, header, 0, hlen);

        // At most 2048 body bytes are copied; longer input is cut at the buffer size.
        int blen = input.length - (offset + hlen) > 2048 ? 2048 : input.length - (offset + hlen)/*去掉头的真实电文长度*/;
        System.arraycopy(input, offset + hlen, buffer.data, 0, blen);

        buffer.used = 0;

        buffer.highestField = 0;
        buffer.slots[0].offset = 0;
        // Clears positions from any earlier message so absent fields read as null; slot objects
        // are reused.
        for (int s = 0; s <= 128; s++) {
            if (buffer.slots[s] != null) {
                buffer.slots[s].offset = 0;
                buffer.slots[s].length = 0;
            }
        }

        /* unpack info from MTI */
        int len = locateField(fieldSpecs.get(0), 0);
        // The MTI and bitmap results are added without a failure check.
        retlen += len;

        /* unpack bitmap */
        len = locateField(fieldSpecs.get(1), 1);
        // Total so far covers MTI and bitmap.
        retlen += len;

        /* unpack secondary bitmap and others */
        int i;
        // The same 0x80 flag locateField used to size the bitmap decides whether fields 65 to 128
        // are scanned.
        int k = buffer.data[buffer.slots[1].offset] & 0x80;
        int endbit = (k != 0x80) ? 64 : 128;
        // Fields are located in ascending order because each starts where the previous located
        // field ends.
        for (i = 2; i <= endbit; i++) {
            if (!hasField(i)) {
                continue;
            }
            // Without a spec a field's size is unknown, so no later field can be found either.
            if (fieldSpecs.get(i) == null) {
                return 0;
            }
            len = locateField(fieldSpecs.get(i), i);
            if (len <= 0) {
                return 0;
            }

            retlen += len;
        }
        // used now matches the parsed body length, so pack and length() reflect only the parsed
        // part.
        buffer.used = retlen;
        return buffer.used;
    }

    /**
     * get 8583 message length
     */
    public int length() {
        // Header plus body, excluding the 2-byte length that pack prepends.
        return (header == null ? 0 : header.length) + buffer.used;
    }

    /**
     * get 8583 packet
     */
    public byte[] pack() {
        // Output is a 2-byte big-endian length, the header, then the body.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int length = length();

        // Example: a 5-byte header and a 95-byte body give length 100, written as 0x00 0x64.
        stream.write((length >> 8) & 0xFF);
        stream.write(length & 0xFF);

        if (header != null) {
            stream.write(header, 0, header.length);
        }

        // Only the used part of the 2048-byte buffer is written.
        stream.write(buffer.data, 0, buffer.used);
        return stream.toByteArray();
    }

    @Override
    public String toString() {
        // Renders the packed message, including its length bytes, as lowercase hex, two characters
        // per byte.
        String str = "";
        byte[] ret = pack();
        for (int i = 0; i < ret.length; i++)
            str = str + String.format("%02x", ret[i]);
        return str;
    }
}
