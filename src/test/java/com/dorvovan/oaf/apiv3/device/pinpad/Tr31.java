/*
 * Builds a key block the way a loading host would. A CMAC key and an encryption key are derived
 * from the block-protection key. The clear key field is MACed, then encrypted with TDES-CBC using
 * the MAC as IV. Header, hex ciphertext and hex MAC are joined as ASCII. wrapB drives these steps,
 * with derive, cmac and k24 as its helpers.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** A key-loading host's side: wraps a TDES key in a TR-31 key block (version B, 2-key TDES KBPK). */
final class Tr31 {

    private Tr31() {
    }

    static byte[] wrapB(byte[] kbpk, String usage, byte[] key) throws Exception {
        // Two length bytes, then the key, then zeros up to 24 bytes; a 16-byte key gives a bit
        // length of 128 and six zero bytes.
        byte[] field = new byte[24];
        field[0] = 0;
        field[1] = (byte) (key.length * 8);
        System.arraycopy(key, 0, field, 2, key.length);
        // 16 header characters, 48 hex characters of field and 16 of MAC: 80 in all for a
        // two-character usage.
        int len = 16 + field.length * 2 + 16;
        String header = String.format("B%04d%sTB00N0000", len, usage);
        byte[] kbek = derive(kbpk, 0);
        byte[] kbak = derive(kbpk, 1);
        // the MAC is taken over header and clear key field, and is the IV of the encryption
        byte[] h = header.getBytes(StandardCharsets.US_ASCII);
        byte[] macIn = Arrays.copyOf(h, h.length + field.length);
        System.arraycopy(field, 0, macIn, h.length, field.length);
        byte[] mac = cmac(kbak, macIn);
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24(kbek), "DESede"), new IvParameterSpec(mac));
        byte[] enc = c.doFinal(field);
        return (header + PinPadKeysTest.bytesToHex(enc) + PinPadKeysTest.bytesToHex(mac)).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Each 8-byte half is a CMAC of {counter, 0, usage, 0, 0, 0, 0, 0x80}, with counter 1 then 2,
     * giving a 16-byte two-key TDES key.
     */
    private static byte[] derive(byte[] kbpk, int usage) {
        byte[] out = new byte[16];
        for (int i = 1; i <= 2; i++) {
            byte[] d = {(byte) i, 0, (byte) usage, 0, 0, 0, 0, (byte) 0x80};
            System.arraycopy(cmac(kbpk, d), 0, out, (i - 1) * 8, 8);
        }
        return out;
    }

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac m = new CMac(new DESedeEngine(), 64);
        m.init(new KeyParameter(k24(key)));
        m.update(data, 0, data.length);
        byte[] out = new byte[8];
        m.doFinal(out, 0);
        return out;
    }

    /**
     * Same K1||K2||K1 expansion as PinPadKeysTest.tdes.
     */
    private static byte[] k24(byte[] k) {
        byte[] r = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, r, 16, 8);
        return r;
    }
}
