package com.obmelio.ddiinterface.sim;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Part of the stand-in for the terminal's driver layer: a card in the contactless field. Build one
 * with a factory and hand it to {@link Terminal#putRfCard}. {@code status} is what
 * ddi_rf_get_status reports for it (3 type A CPU, 4 type B CPU, 5 S50, 9 S70, 10 Ultralight, ...).
 */
public final class RfCard {

    /** Poll flag the card answers to: 0x01 type A, 0x02 type B, 0x04 FeliCa, 0x08 ISO 15693. */
    public int pollFlag = 0x01;
    public int status;
    public byte[] uid;
    public byte sak;
    public byte[] atqa = {0x04, 0x00};
    public byte[] ats = new byte[0];
    public byte[] atqb = new byte[0];
    public byte[] attrib = new byte[0];
    /** Answers command APDUs with response data + SW1 SW2 (CPU cards). */
    public Function<byte[], byte[]> responder;
    /** Memory blocks (MIFARE Classic 16 bytes each, Ultralight C 4 bytes, ISO 15693 blockSize). */
    public byte[][] blocks;
    /** Ultralight C 3DES key (16 bytes). */
    public byte[] ulcKey;
    /** ISO 15693 DSFID, AFI, lock flags. */
    public int dsfid;
    public int afi;
    public boolean[] locked;
    /** DESFire card model. */
    public final Desfire desfire = new Desfire();

    /** A type A ISO 14443-4 CPU card (status 3, SAK 0x20). */
    public static RfCard typeA(byte[] uid, byte[] ats, Function<byte[], byte[]> responder) {
        RfCard c = new RfCard();
        c.status = 3;
        c.uid = uid.clone();
        c.sak = 0x20;
        c.ats = ats == null ? new byte[0] : ats.clone();
        c.responder = responder;
        return c;
    }

    /**
     * A MIFARE Classic card: S50 (1K, status 5, SAK 0x08) or S70 (4K, status 9, SAK 0x18); every
     * sector trailer holds key A = key B = FF..FF and the default access bits.
     */
    public static RfCard mifare(boolean s70, byte[] uid) {
        RfCard c = new RfCard();
        c.status = s70 ? 9 : 5;
        c.sak = (byte) (s70 ? 0x18 : 0x08);
        c.atqa = new byte[]{(byte) (s70 ? 0x02 : 0x04), 0x00};
        c.uid = uid.clone();
        c.blocks = new byte[s70 ? 256 : 64][16];
        for (int b = 0; b < c.blocks.length; b++) {
            if (Mifare.isTrailer(b)) {
                Arrays.fill(c.blocks[b], (byte) 0xFF);
                c.blocks[b][6] = (byte) 0xFF;
                c.blocks[b][7] = 0x07;
                c.blocks[b][8] = (byte) 0x80;
                c.blocks[b][9] = 0x69;
            }
        }
        System.arraycopy(uid, 0, c.blocks[0], 0, Math.min(uid.length, 16));
        return c;
    }

    /** A MIFARE Ultralight C (status 10, SAK 0x00): 48 pages of 4 bytes and its 3DES key. */
    public static RfCard ultralightC(byte[] uid7, byte[] key16) {
        RfCard c = new RfCard();
        c.status = 10;
        c.sak = 0x00;
        c.atqa = new byte[]{0x44, 0x00};
        c.uid = uid7.clone();
        c.blocks = new byte[48][4];
        System.arraycopy(uid7, 0, c.blocks[0], 0, 3);
        System.arraycopy(uid7, 3, c.blocks[1], 0, 4);
        c.ulcKey = key16.clone();
        return c;
    }

    /** An ISO 15693 tag (8-byte UID) with {@code count} blocks of {@code size} bytes. */
    public static RfCard iso15693(byte[] uid8, int size, int count) {
        RfCard c = new RfCard();
        c.pollFlag = 0x08;
        c.status = 6;
        c.uid = uid8.clone();
        c.blocks = new byte[count][size];
        c.locked = new boolean[count];
        return c;
    }

    /** A DESFire EV1 card (type A CPU, status 3) with an empty PICC and the zero DES master key. */
    public static RfCard desfire(byte[] uid7) {
        RfCard c = typeA(uid7, new byte[]{0x06, 0x75, 0x77, (byte) 0x81, 0x02, (byte) 0x80}, null);
        c.atqa = new byte[]{0x44, 0x03};
        return c;
    }
}
