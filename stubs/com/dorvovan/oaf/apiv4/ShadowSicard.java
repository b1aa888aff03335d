package com.dorvovan.oaf.apiv4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native library that {@link sicard} loads (the social-security card
 * application): a Robolectric shadow that skips the library load and answers the card natives
 * the way the library does, by driving the card through the class's own helpers: ICC_PowerOn /
 * ICC_PowerOnSam, ICC_ChipIO for the user card (status words through getSW1/getSW2) and
 * ICC_ChipIO2 for the PSAM. Returns 0 = ok, -1 = failure (no card, status word not 90 00).
 */
@Implements(sicard.class)
public class ShadowSicard {

    private static final byte[] SELECT_APP = {0x00, (byte) 0xA4, 0x04, 0x00, 0x04, 0x73, 0x73, 0x73, 0x45};
    private static final int EF05 = 0xEF05;
    private static final int EF06 = 0xEF06;

    @RealObject
    private sicard real;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int iReaderSicardInit() {
        try {
            if (real.ICC_PowerOn() != 0 || real.ICC_PowerOnSam() != 0) {
                return -1;
            }
            return card(SELECT_APP, -1, new byte[1024]) < 0 ? -1 : 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected int iGetName(byte[] name) {
        return readRecord(EF06, 0x09, name);
    }

    @Implementation
    protected int iGetSex(byte[] sex) {
        return readRecord(EF06, 0x0A, sex);
    }

    @Implementation
    protected int iGetSID(byte[] sid) {
        return readRecord(EF06, 0x08, sid);
    }

    @Implementation
    protected int iGetBir(byte[] bir) {
        return readRecord(EF06, 0x0D, bir);
    }

    @Implementation
    protected int iGetSHBZHM(byte[] shbzhm) {
        return readRecord(EF06, 0x08, shbzhm);
    }

    @Implementation
    protected int iGetSBKKH(byte[] sbkkh) {
        return readRecord(EF05, 0x07, sbkkh);
    }

    @Implementation
    protected int iVerifyPIN(byte[] pin, byte PinLen) {
        try {
            int len = PinLen & 0xFF;
            byte[] apdu = new byte[5 + len];
            apdu[1] = 0x20;
            apdu[4] = PinLen;
            System.arraycopy(pin, 0, apdu, 5, len);
            return card(apdu, -1, new byte[1024]) < 0 ? -1 : 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Implementation
    protected int iGetTermNo(byte[] TermNo) {
        try {
            byte[] out = new byte[1024];
            // READ BINARY of the terminal-number file (short id 0x16), 6 bytes, on the PSAM.
            int len = real.ICC_ChipIO2(new byte[] {0x00, (byte) 0xB0, (byte) 0x96, 0x00, 0x00}, 5, 6, out);
            if (len < 6) {
                return -1;
            }
            System.arraycopy(out, 0, TermNo, 0, Math.min(6, TermNo.length));
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** SELECT the EF, READ RECORD with P1 = the data tag; the record is tag len value. */
    private int readRecord(int ef, int tag, byte[] buf) {
        try {
            byte[] out = new byte[1024];
            if (card(new byte[] {0x00, (byte) 0xA4, 0x02, 0x00, 0x02, (byte) (ef >> 8), (byte) ef}, -1, out) < 0) {
                return -1;
            }
            int len = card(new byte[] {0x00, (byte) 0xB2, (byte) tag, 0x04, 0x00}, 0, out);
            if (len < 2 || (out[0] & 0xFF) != tag || (out[1] & 0xFF) > len - 2) {
                return -1;
            }
            System.arraycopy(out, 2, buf, 0, Math.min(out[1] & 0xFF, buf.length));
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** One exchange with the user card: the response length, or -1 unless the status word is 90 00. */
    private int card(byte[] apdu, int recvLen, byte[] out) {
        int len = real.ICC_ChipIO(apdu, apdu.length, recvLen, out);
        if (len < 0 || (real.getSW1() & 0xFF) != 0x90 || (real.getSW2() & 0xFF) != 0x00) {
            return -1;
        }
        return len;
    }
}
