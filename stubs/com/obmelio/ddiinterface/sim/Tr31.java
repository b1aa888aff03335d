package com.obmelio.ddiinterface.sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Part of the stand-in for the terminal's driver layer: opens TR-31 (ANSI X9.143) key blocks with a
 * key block protection key. Versions A and C (key variants, TDES CBC, 4-byte CBC-MAC), B (TDES
 * CMAC key derivation, 8-byte CMAC) and D (AES CMAC key derivation, 16-byte CMAC); the MAC is
 * checked before the key is handed out.
 */
public final class Tr31 {

    /** An opened key block: its header fields, optional blocks and the key. */
    public static final class Block {
        public char version;
        public String usage;
        char algorithm;
        final Map<String, String> optional = new HashMap<>();
        public byte[] key;
    }

    private Tr31() {
    }

    /** The key usage of a block's plain header, or null when the header is malformed. */
    static String usage(byte[] block) {
        return block == null || block.length < 16 ? null : new String(block, 5, 2, StandardCharsets.US_ASCII);
    }

    private static byte[] cmac(BlockCipher engine, byte[] key, byte[] data) {
        CMac m = new CMac(engine);
        m.init(new KeyParameter(key));
        m.update(data, 0, data.length);
        byte[] out = new byte[m.getMacSize()];
        m.doFinal(out, 0);
        return out;
    }

    /** Key derivation of versions B and D: CMAC of counter, usage (0 encryption, 1 MAC), algorithm, length. */
    private static byte[] derive(boolean aes, byte[] kbpk, int usage) {
        int bits = kbpk.length * 8;
        int alg = aes ? (kbpk.length == 16 ? 2 : kbpk.length == 24 ? 3 : 4) : (kbpk.length == 16 ? 0 : 1);
        int bs = aes ? 16 : 8;
        byte[] out = new byte[kbpk.length];
        for (int i = 0; i * bs < out.length; i++) {
            byte[] d = {(byte) (i + 1), 0, (byte) usage, 0, 0, (byte) alg, (byte) (bits >> 8), (byte) bits};
            byte[] k = cmac(aes ? AESEngine.newInstance() : new DESedeEngine(), kbpk, d);
            System.arraycopy(k, 0, out, i * bs, Math.min(bs, out.length - i * bs));
        }
        return out;
    }

    private static byte[] fill(byte[] key, int b) {
        byte[] r = key.clone();
        for (int i = 0; i < r.length; i++) {
            r[i] ^= (byte) b;
        }
        return r;
    }

    /** Opens a key block with the KBPK; null when it is malformed or its MAC does not match. */
    public static Block open(byte[] kbpk, byte[] blockBytes) {
        try {
            String s = new String(blockBytes, StandardCharsets.US_ASCII).trim();
            Block b = new Block();
            b.version = s.charAt(0);
            int total = Integer.parseInt(s.substring(1, 5));
            if (total != s.length() || kbpk == null) {
                return null;
            }
            b.usage = s.substring(5, 7);
            b.algorithm = s.charAt(7);
            int count = Integer.parseInt(s.substring(12, 14));
            int p = 16;
            for (int i = 0; i < count; i++) {
                String id = s.substring(p, p + 2);
                int len = Integer.parseInt(s.substring(p + 2, p + 4), 16);
                b.optional.put(id, s.substring(p + 4, p + len));
                p += len;
            }
            boolean aes = b.version == 'D';
            int macLen = b.version == 'B' ? 8 : aes ? 16 : 4;
            byte[] header = s.substring(0, p).getBytes(StandardCharsets.US_ASCII);
            String encHex = s.substring(p, s.length() - 2 * macLen);
            byte[] enc = Cards.hex(encHex);
            byte[] mac = Cards.hex(s.substring(s.length() - 2 * macLen));
            byte[] plain;
            if (b.version == 'B' || aes) {
                byte[] kbek = derive(aes, kbpk, 0);
                byte[] kbak = derive(aes, kbpk, 1);
                int family = aes ? Crypt.AES : Crypt.DES;
                plain = Crypt.run(family, false, kbek, true, mac, enc);
                byte[] macIn = Arrays.copyOf(header, header.length + plain.length);
                System.arraycopy(plain, 0, macIn, header.length, plain.length);
                byte[] m = cmac(aes ? AESEngine.newInstance() : new DESedeEngine(), kbak, macIn);
                if (!Arrays.equals(Arrays.copyOf(m, macLen), mac)) {
                    return null;
                }
            } else if (b.version == 'A' || b.version == 'C') {
                byte[] macIn = (s.substring(0, p) + encHex).getBytes(StandardCharsets.US_ASCII);
                byte[] m = Crypt.cbcMac(Crypt.DES, fill(kbpk, 0x4D), macIn);
                if (!Arrays.equals(Arrays.copyOf(m, 4), mac)) {
                    return null;
                }
                plain = Crypt.run(Crypt.DES, false, fill(kbpk, 0x45), true, Arrays.copyOf(header, 8), enc);
            } else {
                return null;
            }
            int bits = (plain[0] & 0xFF) << 8 | (plain[1] & 0xFF);
            if (bits % 8 != 0 || 2 + bits / 8 > plain.length) {
                return null;
            }
            b.key = Arrays.copyOfRange(plain, 2, 2 + bits / 8);
            return b;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The driver's key-usage code: K0 0, K1 1, B0 2, D0 3, D1 4, M0..M8 5..13, P0 14, B1 15; else 0xFF. */
    static int usageCode(String usage) {
        if (usage == null) {
            return 0xFF;
        }
        if (usage.length() == 2 && usage.charAt(0) == 'M' && usage.charAt(1) >= '0' && usage.charAt(1) <= '8') {
            return 5 + usage.charAt(1) - '0';
        }
        switch (usage) {
            case "K0":
                return 0;
            case "K1":
                return 1;
            case "B0":
                return 2;
            case "D0":
                return 3;
            case "D1":
                return 4;
            case "P0":
                return 14;
            case "B1":
                return 15;
            default:
                return 0xFF;
        }
    }
}
