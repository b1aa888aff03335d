/*
 * Each setter and each build step appends one tag-length-value record to a shared stream through
 * add, which skips null or empty values. The stream is never reset, so records from the setters
 * and from build(entity) land in one buffer in call order, and build returns all of them.
 */
package com.dorvovan.oaf.smartpos.apiv3;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.oaf.apiv3.emv.EmvAlgorithmTypeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvTransDataEntity;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a transaction as the TLV buffer handed to the EMV kernel: either from an
 * EmvTransDataEntity, or from a PAN, a transaction type (DF01) and a transaction code (DF02) for
 * the kernel's own log and balance reads. Absent or empty values are left out.
 */
class TransTlvBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void setPan(String pan) {
        // An odd-length PAN gets a trailing F so it packs into whole bytes: 1234 gives 2 bytes,
        // 12345 becomes 12345F and gives 3.
        add("5A", bcd(pan.length() % 2 == 0 ? pan : pan + "F"));
    }

    void setTransType(byte type) {
        add("DF01", new byte[]{type});
    }

    void setTransCode(byte code) {
        add("DF02", new byte[]{code});
    }

    byte[] build() {
        return out.toByteArray();
    }

    byte[] build(EmvTransDataEntity e) {
        add("9F02", digits(e.getTransAmt(), 12));
        add("9F03", digits(e.getCashbackAmt(), 12));
        String date = e.getTransDate();
        // A value longer than six characters keeps only its last six, so 12345678 gives 345678;
        // shorter values pass through and are then zero-padded.
        add("9A", digits(date == null || date.length() <= 6 ? date : date.substring(date.length() - 6), 6));
        add("9F21", digits(e.getTransTime(), 6));
        // 9C is always added, since a one-byte array is never empty, even when the value is 0.
        add("9C", new byte[]{e.getB9C()});
        add("9F41", digits(e.getTraceNo(), 8));
        add("9F16", e.getMerId() == null ? null : e.getMerId().getBytes());
        add("9F1C", e.getTermId() == null ? null : e.getTermId().getBytes());
        add("9F4E", e.getMerName());
        // SIMPLE maps to 1, QPASS to 2, any other type to 0; a null type adds no DF01 at all.
        if (e.getProcType() != null) {
            switch (e.getProcType()) {
                case SIMPLE:
                    setTransType((byte) 1);
                    break;
                case QPASS:
                    setTransType((byte) 2);
                    break;
                default:
                    setTransType((byte) 0);
                    break;
            }
        }
        add("DF03", flag(e.isSupportEC()));
        add("DF04", flag(e.isForceOnline()));
        add("DF05", flag(e.isDefaultEC()));
        add("DF06", flag(e.isSupportCDCVM()));
        if (e.getAlgType() != null) {
            // DF07 is 0 for RSA and 1 for every other algorithm type.
            add("DF07", flag(!EmvAlgorithmTypeEnum.RSA.equals(e.getAlgType())));
        }
        if (e.getChannelType() != null) {
            // DF08 carries the enum's ordinal, so reordering that enum's constants changes the
            // encoded value.
            add("DF08", new byte[]{(byte) e.getChannelType().ordinal()});
        }
        return build();
    }

    private void add(String tag, byte[] value) {
        if (value != null && value.length > 0) {
            byte[] tlv = TlvUtils.getTLVData(tag, value);
            out.write(tlv, 0, tlv.length);
        }
    }

    /** The digits left-padded with 0 to len, as BCD; null when absent. */
    private static byte[] digits(String s, int len) {
        // Null or empty input yields null, which add then skips. Padding only adds zeros and never
        // cuts: 123 with len 6 gives 000123, three bytes 00 01 23.
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return bcd(sb.append(s).toString());
    }

    private static byte[] bcd(String s) {
        return ByteUtils.hexString2ByteArray(s);
    }

    private static byte[] flag(boolean b) {
        return new byte[]{(byte) (b ? 1 : 0)};
    }
}
