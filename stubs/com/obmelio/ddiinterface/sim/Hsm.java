package com.obmelio.ddiinterface.sim;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Part of the stand-in for the terminal's driver layer: the security module's asymmetric keys and
 * device commands: SM2 key slots 0..15 (encrypt C1C3C2 without the 04 prefix, sign/verify r||s,
 * BouncyCastle), streaming SM3 and the SM2 Z-value hash, RSA slots 0..9 (java.security), the
 * pinpad-device key-load commands (type 3: prepare, load KEK, work key under a KEK, base seed key,
 * session key; TR-31, KBPK, DUKPT, HMAC and transport-key loads; the EPS PIN block), the
 * UnionPay terminal data and the remote-key-loading certificate.
 */
public final class Hsm {

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
    private static final java.security.SecureRandom random = new java.security.SecureRandom();

    private static final ECPublicKeyParameters[] sm2Pub = new ECPublicKeyParameters[16];
    private static final ECPrivateKeyParameters[] sm2Priv = new ECPrivateKeyParameters[16];
    private static final Map<Integer, PublicKey> rsaPub = new HashMap<>();
    private static final Map<Integer, PrivateKey> rsaPriv = new HashMap<>();
    private static SM3Digest sm3;
    private static byte[] rklCert;
    private static byte[] transportKey;

    private Hsm() {
    }

    static synchronized void reset() {
        Arrays.fill(sm2Pub, null);
        Arrays.fill(sm2Priv, null);
        rsaPub.clear();
        rsaPriv.clear();
        sm3 = null;
        rklCert = null;
        transportKey = null;
    }

    static synchronized void setRklCertificate(byte[] cert) {
        rklCert = cert == null ? null : cert.clone();
    }

    // ---- SM2 / SM3 ----

    private static boolean sm2Index(int i) {
        return i >= 0 && i < 16;
    }

    private static ECPublicKeyParameters pubFrom(byte[] pub) {
        byte[] p = pub.length == 64 ? concat(new byte[]{0x04}, pub) : pub;
        return new ECPublicKeyParameters(SM2.getCurve().decodePoint(p), DOMAIN);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** mode 0 load public key, 1 load private key, 3 load both, 4 (or 2) generate a pair in the slot. */
    public static synchronized int sm2GenKeyPair(int mode, int idx, byte[] pub, byte[] priv) {
        if (!sm2Index(idx)) {
            return -6;
        }
        try {
            if (mode == 0 || mode == 3) {
                sm2Pub[idx] = pubFrom(pub);
            }
            if (mode == 1 || mode == 3) {
                BigInteger d = new BigInteger(1, Arrays.copyOf(priv, 32));
                sm2Priv[idx] = new ECPrivateKeyParameters(d, DOMAIN);
                if (mode == 1) {
                    sm2Pub[idx] = new ECPublicKeyParameters(DOMAIN.getG().multiply(d).normalize(), DOMAIN);
                }
            }
            if (mode == 2 || mode == 4) {
                ECKeyPairGenerator g = new ECKeyPairGenerator();
                g.init(new ECKeyGenerationParameters(DOMAIN, random));
                AsymmetricCipherKeyPair kp = g.generateKeyPair();
                sm2Pub[idx] = (ECPublicKeyParameters) kp.getPublic();
                sm2Priv[idx] = (ECPrivateKeyParameters) kp.getPrivate();
            }
            if (mode < 0 || mode > 4) {
                return -6;
            }
            return 0;
        } catch (RuntimeException e) {
            return -8;
        }
    }

    public static synchronized int sm2Delete(int idx) {
        if (!sm2Index(idx)) {
            return -6;
        }
        sm2Pub[idx] = null;
        sm2Priv[idx] = null;
        return 0;
    }

    public static synchronized int sm2Crypt(boolean encrypt, int idx, byte[] in, int len, byte[] out, int[] outLen) {
        if (!sm2Index(idx) || in == null || len > in.length) {
            return -6;
        }
        try {
            SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
            byte[] r;
            if (encrypt) {
                if (sm2Pub[idx] == null) {
                    return -1;
                }
                e.init(true, new ParametersWithRandom(sm2Pub[idx], random));
                byte[] c = e.processBlock(in, 0, len);
                r = Arrays.copyOfRange(c, 1, c.length);
            } else {
                if (sm2Priv[idx] == null) {
                    return -1;
                }
                e.init(false, sm2Priv[idx]);
                byte[] c = concat(new byte[]{0x04}, Arrays.copyOf(in, len));
                r = e.processBlock(c, 0, c.length);
            }
            if (out == null || out.length < r.length) {
                return -12;
            }
            System.arraycopy(r, 0, out, 0, r.length);
            outLen[0] = r.length;
            return 0;
        } catch (Exception e) {
            return -8;
        }
    }

    public static synchronized int sm2Sign(int idx, byte[] id, int idLen, byte[] msg, int msgLen, byte[] rs) {
        if (!sm2Index(idx) || sm2Priv[idx] == null) {
            return -1;
        }
        try {
            SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE);
            s.init(true, new ParametersWithID(new ParametersWithRandom(sm2Priv[idx], random), Arrays.copyOf(id, idLen)));
            s.update(msg, 0, msgLen);
            byte[] sig = s.generateSignature();
            if (rs == null || rs.length < sig.length) {
                return -12;
            }
            System.arraycopy(sig, 0, rs, 0, sig.length);
            return 0;
        } catch (Exception e) {
            return -8;
        }
    }

    public static synchronized int sm2Verify(int idx, byte[] id, int idLen, byte[] msg, int msgLen, byte[] rs) {
        if (!sm2Index(idx) || sm2Pub[idx] == null) {
            return -1;
        }
        try {
            SM2Signer s = new SM2Signer(PlainDSAEncoding.INSTANCE);
            s.init(false, new ParametersWithID(sm2Pub[idx], Arrays.copyOf(id, idLen)));
            s.update(msg, 0, msgLen);
            return s.verifySignature(Arrays.copyOf(rs, 64)) ? 0 : -1;
        } catch (Exception e) {
            return -8;
        }
    }

    /** part 0 whole message, 1 first block, 2 middle, 3 last (the digest is kept from first to last). */
    public static synchronized int sm3(int part, byte[] data, int len, byte[] hash) {
        if (data == null || len < 0 || len > data.length || len > 64) {
            return -6;
        }
        if (part == 0 || part == 1) {
            sm3 = new SM3Digest();
        } else if (sm3 == null) {
            return -1;
        }
        sm3.update(data, 0, len);
        if (part == 0 || part == 3) {
            if (hash == null || hash.length < 32) {
                return -12;
            }
            sm3.doFinal(hash, 0);
            sm3 = null;
        }
        return 0;
    }

    /** SM3(Z || data) with Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of the slot's public key. */
    public static synchronized int sm3IdHash(int idx, byte[] id, int idLen, byte[] data, int len, byte[] hash) {
        if (!sm2Index(idx) || sm2Pub[idx] == null) {
            return -1;
        }
        if (hash == null || hash.length < 32) {
            return -12;
        }
        SM3Digest d = new SM3Digest();
        int bitsLen = idLen * 8;
        d.update((byte) (bitsLen >> 8));
        d.update((byte) bitsLen);
        d.update(id, 0, idLen);
        ECPoint q = sm2Pub[idx].getQ();
        for (BigInteger v : new BigInteger[]{SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
                SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(),
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()}) {
            byte[] b = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, v);
            d.update(b, 0, 32);
        }
        byte[] z = new byte[32];
        d.doFinal(z, 0);
        d.update(z, 0, 32);
        d.update(data, 0, len);
        d.doFinal(hash, 0);
        return 0;
    }

    // ---- pinpad device ----

    public static int openDevice(int mode, int[] handle) {
        if (handle == null || handle.length < 1) {
            return -11;
        }
        handle[0] = 1;
        return 0;
    }

    private static Map<Integer, byte[]> tlv(byte[] cmd, int len) {
        Map<Integer, byte[]> m = new HashMap<>();
        int i = 0;
        while (i + 3 <= len) {
            int tag = cmd[i] & 0xFF;
            int l = (cmd[i + 1] & 0xFF) << 8 | (cmd[i + 2] & 0xFF);
            if (i + 3 + l > len) {
                return null;
            }
            m.put(tag, Arrays.copyOfRange(cmd, i + 3, i + 3 + l));
            i += 3 + l;
        }
        return i == len ? m : null;
    }

    /**
     * Key-load commands as TLVs (1-byte tag, 2-byte length, value). Type 3: op 1 prepare; op 3
     * load a KEK (02 master index, 04 KEK index, 05 key encrypted under the master key) into the
     * KEK area 2; op 4 a work key (04 KEK index, 06 work-key slot, 07 key encrypted under the KEK)
     * into area 1; op 5 base seed key (08
     * master real index, 09 seed index, 0A IV, 0B key encrypted CBC under the master key) into
     * area 3. TR-31 key blocks: type 31 op 3 asks a block's key usage (20 block; answer 21 usage
     * code), type 31 op 2 loads it under KBPK master key (10 KBPK, 11 type/group, 12 index, 13
     * block), type 21 op 3 the same with tags 12 TMK, 13 type/group, 14 index, 15 block, type 0x13
     * op 1 loads a DUKPT initial key (01 transport key, 02 group, 03 index, 04 block); loads answer
     * 14 with the key's check value (its cipher of a zero block). Type 3 op 6 derives a session
     * key (see {@link #sessionKey}); type 31 op 1 loads a KBPK in clear (03 index, 04 key) as master
     * key; type 0x0B answers the EPS PIN block, type 15 loads a DUKPT key sent encrypted, type 0x15
     * op 1 an HMAC, op 2 a work key, type 0x1E the transport-key DUKPT load (see each below). Other
     * commands: -6.
     */
    public static synchronized int dealCmd(int type, int op, int len, byte[] cmd, int[] outLen, byte[] out) {
        if (cmd == null || len > cmd.length) {
            return -6;
        }
        if (type == 3 && op == 1) {
            return 0;
        }
        Map<Integer, byte[]> t = tlv(cmd, len);
        if (t == null) {
            return -8;
        }
        if (type == 31 && op == 3) {
            if (!t.containsKey(0x20)) {
                return -8;
            }
            return reply(0x21, new byte[]{(byte) Tr31.usageCode(Tr31.usage(t.get(0x20)))}, outLen, out);
        }
        if (type == 31 && op == 2) {
            return tr31(t, 0x10, 0x11, 0x12, 0x13, outLen, out);
        }
        if (type == 21 && op == 3) {
            return tr31(t, 0x12, 0x13, 0x14, 0x15, outLen, out);
        }
        if (type == 0x13 && op == 1) {
            int code = t.containsKey(0x04) ? Tr31.usageCode(Tr31.usage(t.get(0x04))) : -1;
            if (code != 2 && code != 15) {
                return -8;
            }
            return tr31(t, 0x01, 0x02, 0x03, 0x04, outLen, out);
        }
        if (type == 31 && op == 1) {
            return has(t, 3, 4) ? KeyStore.inject(0, t.get(3)[0] & 0xFF, t.get(4)) : -8;
        }
        if (type == 0x0B && op == 1) {
            return epsPinBlock(t, outLen, out);
        }
        if (type == 15 && op == 1) {
            return dukptCipherKey(t);
        }
        if (type == 0x15 && op == 1) {
            // HMAC-SHA256 of data 03 under master key 01
            byte[] k = has(t, 1, 3) ? KeyStore.get(0, t.get(1)[0] & 0xFF) : null;
            return k == null ? -1 : reply(0x04, hmac(k, t.get(3)), outLen, out);
        }
        if (type == 0x15 && op == 2) {
            // work key 08 (TDES-encrypted, 05 = 1 CBC with IV 09) under master key 01 into work slot 06
            byte[] mk = has(t, 1, 6, 8) ? KeyStore.get(0, t.get(1)[0] & 0xFF) : null;
            byte[] plain = mk == null ? null : Crypt.run(Crypt.DES, false, mk, has(t, 5) && t.get(5)[0] == 1, t.get(9), t.get(8));
            return plain == null ? -1 : KeyStore.inject(1, t.get(6)[0] & 0xFF, plain);
        }
        if (type == 0x1E) {
            return transportKeyLoad(op, t, outLen, out);
        }
        if (type != 3) {
            return -6;
        }
        switch (op) {
            case 3: {
                if (!t.containsKey(2) || !t.containsKey(4) || !t.containsKey(5)) {
                    return -8;
                }
                byte[] mk = KeyStore.get(0, t.get(2)[0] & 0xFF);
                byte[] plain = mk == null ? null : Crypt.des(false, mk, t.get(5));
                return plain == null ? -1 : KeyStore.inject(2, t.get(4)[0] & 0xFF, plain);
            }
            case 4: {
                if (!t.containsKey(4) || !t.containsKey(6) || !t.containsKey(7)) {
                    return -8;
                }
                byte[] kek = KeyStore.get(2, t.get(4)[0] & 0xFF);
                byte[] plain = kek == null ? null : Crypt.des(false, kek, t.get(7));
                return plain == null ? -1 : KeyStore.inject(1, t.get(6)[0] & 0xFF, plain);
            }
            case 5: {
                if (!t.containsKey(8) || !t.containsKey(9) || !t.containsKey(0x0B)) {
                    return -8;
                }
                byte[] mk = KeyStore.get(0, t.get(8)[0] & 0xFF);
                byte[] plain = mk == null ? null : Crypt.run(Crypt.DES, false, mk, true, t.get(0x0A), t.get(0x0B));
                return plain == null ? -1 : KeyStore.inject(3, t.get(9)[0] & 0xFF, plain);
            }
            case 6:
                return sessionKey(t);
            default:
                return -6;
        }
    }

    private static boolean has(Map<Integer, byte[]> t, int... tags) {
        for (int tag : tags) {
            if (!t.containsKey(tag)) {
                return false;
            }
        }
        return true;
    }

    /** A TLV value as a big-endian number (an index sent in 1, 2 or 4 bytes). */
    private static int num(byte[] v) {
        int n = 0;
        for (byte b : v) {
            n = n << 8 | (b & 0xFF);
        }
        return n;
    }

    /** One derivation step: mode 0 ECB, 1 CBC with iv, 2 one-way (the ECB cipher XOR the data). */
    private static byte[] step(byte[] key, int mode, boolean encrypt, byte[] iv, byte[] data) {
        byte[] r = key == null ? null : Crypt.run(Crypt.DES, encrypt, key, mode == 1, iv, data);
        return r != null && mode == 2 ? Crypt.xor(r, data) : r;
    }

    /**
     * Session key (type 3 op 6) into work slot 0E: the card key is the GKM key's (area 3, 0C) step
     * over CSN || CAN (0F), the session key the card key's step over TRN || CRN (10) XOR the base seed
     * key (area 3, 0D); 11 step mode, 0A IV, 12 1 encrypt / 0 decrypt.
     */
    private static int sessionKey(Map<Integer, byte[]> t) {
        if (!has(t, 0x0A, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12)) {
            return -8;
        }
        int mode = t.get(0x11)[0];
        boolean encrypt = t.get(0x12)[0] == 1;
        byte[] seed = KeyStore.get(3, t.get(0x0D)[0] & 0xFF);
        byte[] card = step(KeyStore.get(3, t.get(0x0C)[0] & 0xFF), mode, encrypt, t.get(0x0A), t.get(0x0F));
        byte[] session = step(card, mode, encrypt, t.get(0x0A), t.get(0x10));
        return seed == null || session == null ? -1 : KeyStore.inject(1, t.get(0x0E)[0] & 0xFF, Crypt.xor(session, seed));
    }

    /**
     * EPS PIN block: the held PIN's format 0 field XOR 0000 || the 6-byte ISN (05), TDES under work
     * key 02, 03 = 1 CBC with IV 04; answered as TLV 06.
     */
    private static int epsPinBlock(Map<Integer, byte[]> t, int[] outLen, byte[] out) {
        byte[] field = KeyStore.pinField(PinInput.held());
        byte[] k = has(t, 2, 3, 5) ? KeyStore.get(1, num(t.get(2))) : null;
        if (field == null || k == null) {
            return -1;
        }
        byte[] r = Crypt.run(Crypt.DES, true, k, t.get(3)[0] == 1, t.get(4), Crypt.xor(field, concat(new byte[2], t.get(5))));
        return r == null ? -1 : reply(0x06, r, outLen, out);
    }

    /**
     * DUKPT key sent encrypted (type 15): 01 = direction/mode (bit 7 decrypt, bit 6 CBC), 0, 1 when
     * key 02 is a work key (else a master key), its algorithm (3 SM4, 4 AES, else DES); 03 IV; 04 =
     * 0 BDK / 1 IPEK, group, index, key length, key, KSN length, KSN. Stored as a TDES DUKPT key.
     */
    private static int dukptCipherKey(Map<Integer, byte[]> t) {
        if (!has(t, 1, 2, 3, 4)) {
            return -8;
        }
        byte[] m = t.get(1);
        byte[] v = t.get(4);
        int n = v[3] & 0xFF;
        byte[] plain = Crypt.run(Crypt.family(m[3]), (m[0] & 0x80) == 0, KeyStore.get(m[2] == 1 ? 1 : 0, num(t.get(2))),
                (m[0] & 0x40) != 0, t.get(3), Arrays.copyOfRange(v, 4, 4 + n));
        byte[] ksn = Arrays.copyOfRange(v, 5 + n, 5 + n + (v[4 + n] & 0xFF));
        return plain == null ? -1 : Dukpt.store(false, v[1], v[2], v[0] == 0 ? 2 : 1, 0, plain, n, ksn, ksn.length);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac h = Mac.getInstance("HmacSHA256");
            h.init(new SecretKeySpec(key, "HmacSHA256"));
            return h.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Transport-key DUKPT load (type 0x1E). Op 1: the host's RSA public key (01, as in
     * {@link #loadRsa}); a new AES-256 transport key comes back as TLVs 02 (under the host key,
     * PKCS#1) and 03 (its 3-byte check value). Op 2: DUKPT key 15 under the transport key (AES ECB)
     * into group 10, index 11; 12 key type (0/1 TDES, 2/3/4 AES-128/192/256), 13 1 IPEK / 2 BDK, 14 KSN.
     */
    private static int transportKeyLoad(int op, Map<Integer, byte[]> t, int[] outLen, byte[] out) {
        try {
            if (op == 1 && has(t, 1)) {
                transportKey = new byte[32];
                random.nextBytes(transportKey);
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, rsaPublicKey(t.get(1)));
                byte[] enc = c.doFinal(transportKey);
                byte[] r = concat(concat(new byte[]{2, (byte) (enc.length >> 8), (byte) enc.length}, enc),
                        concat(new byte[]{3, 0, 3}, Arrays.copyOf(Crypt.kcv(Crypt.AES, transportKey), 3)));
                if (out == null || out.length < r.length) {
                    return -12;
                }
                System.arraycopy(r, 0, out, 0, r.length);
                outLen[0] = r.length;
                return 0;
            }
            if (op != 2 || !has(t, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15)) {
                return -6;
            }
            int keyType = t.get(0x12)[0];
            byte[] plain = transportKey == null ? null : Crypt.run(Crypt.AES, false, transportKey, false, null, t.get(0x15));
            return plain == null ? -1 : Dukpt.store(keyType >= 2, t.get(0x10)[0], t.get(0x11)[0], t.get(0x13)[0], keyType, plain,
                    new int[]{16, 24, 16, 24, 32}[keyType], t.get(0x14), t.get(0x14).length);
        } catch (Exception e) {
            return -8;
        }
    }

    private static int reply(int tag, byte[] value, int[] outLen, byte[] out) {
        if (out == null || outLen == null || outLen.length < 1 || out.length < 3 + value.length) {
            return 0;
        }
        out[0] = (byte) tag;
        out[1] = (byte) (value.length >> 8);
        out[2] = (byte) value.length;
        System.arraycopy(value, 0, out, 3, value.length);
        outLen[0] = 3 + value.length;
        return 0;
    }

    /**
     * Opens a TR-31 block with master key (area 0) kbpkTag and stores its key: K0/K1 as master key,
     * B0/B1 as DUKPT key of group typeTag (KSN from optional block KS or IK), others as work key.
     */
    private static int tr31(Map<Integer, byte[]> t, int kbpkTag, int typeTag, int idxTag, int blockTag, int[] outLen, byte[] out) {
        if (!t.containsKey(kbpkTag) || !t.containsKey(idxTag) || !t.containsKey(blockTag)) {
            return -8;
        }
        Tr31.Block b = Tr31.open(KeyStore.get(0, t.get(kbpkTag)[0] & 0xFF), t.get(blockTag));
        if (b == null) {
            return -1;
        }
        int idx = t.get(idxTag)[0] & 0xFF;
        int group = t.containsKey(typeTag) ? t.get(typeTag)[0] & 0xFF : 0;
        int code = Tr31.usageCode(b.usage);
        boolean aes = b.algorithm == 'A';
        int ret;
        if (code == 2 || code == 15) {
            String ksn = b.optional.containsKey("KS") ? b.optional.get("KS") : b.optional.get("IK");
            if (ksn == null) {
                return -8;
            }
            byte[] k = Cards.hex(ksn);
            if (aes && k.length == 8) {
                // IK carries the initial key ID: the KSN starts with transaction counter 0
                k = Arrays.copyOf(k, 12);
            }
            int keyType = b.key.length == 16 ? 2 : b.key.length == 24 ? 3 : 4;
            ret = Dukpt.store(aes, group, idx, code == 2 ? 2 : 1, aes ? keyType : 0, b.key, b.key.length, k, k.length);
        } else {
            ret = KeyStore.inject(code == 0 || code == 1 ? 0 : 1, idx, b.key);
        }
        if (ret != 0) {
            return ret;
        }
        return reply(0x14, Crypt.kcv(aes ? Crypt.AES : Crypt.DES, b.key), outLen, out);
    }

    /** Master key mkIdx from key data encrypted (ECB) under KEK padKeyId; secType 0 DES, 3 SM4. */
    public static synchronized int loadMk(int secType, int mkIdx, int padKeyId, int keyLen, byte[] keyData) {
        byte[] kek = KeyStore.get(2, padKeyId);
        if (kek == null || keyData == null || keyLen > keyData.length) {
            return -1;
        }
        byte[] plain = Crypt.run((secType & 0xFF) == 3 ? Crypt.SM4 : Crypt.DES, false, kek, false, null, Arrays.copyOf(keyData, keyLen));
        return plain == null ? -8 : KeyStore.inject(0, mkIdx, plain);
    }

    /** keyMode 0 master keys, 1 work keys, 2 KEKs: 0 when present. */
    public static int queryKey(int keyMode, int group, int keyIndex) {
        return KeyStore.keyCheck(keyMode, keyIndex & 0xFF);
    }

    /** Sign info of master key keyId: its check value, {@code size} bytes (8 at most). */
    public static int signInfo(int keyId, int size, int[] len, byte[] info) {
        byte[] k = KeyStore.get(0, keyId);
        if (k == null) {
            return -1;
        }
        byte[] kcv = Crypt.kcv(Crypt.DES, k);
        int n = Math.min(size & 0xFF, kcv.length);
        if (info == null || info.length < n) {
            return -12;
        }
        System.arraycopy(kcv, 0, info, 0, n);
        len[0] = n;
        return 0;
    }

    // ---- RSA ----

    /**
     * Loads (mode bit 0x80000000 clear) or generates (set) RSA key slot keyIdx 0..9. Length bits: 4
     * 1024, 0 2048, 8 4096. Load: bit 0 = 1 private key (PKCS#8 DER), 0 public key (X.509 DER or
     * the bare modulus with exponent 65537).
     */
    public static synchronized int loadRsa(int mode, int keyIdx, int len, byte[] keyData) {
        if (keyIdx < 0 || keyIdx > 9) {
            return -6;
        }
        try {
            if ((mode & 0x80000000) != 0) {
                int bits = (mode & 4) != 0 ? 1024 : (mode & 8) != 0 ? 4096 : 2048;
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(bits, random);
                KeyPair kp = g.generateKeyPair();
                rsaPub.put(keyIdx, kp.getPublic());
                rsaPriv.put(keyIdx, kp.getPrivate());
                return 0;
            }
            if (keyData == null || len > keyData.length) {
                return -6;
            }
            byte[] d = Arrays.copyOf(keyData, len);
            KeyFactory f = KeyFactory.getInstance("RSA");
            if ((mode & 1) != 0) {
                rsaPriv.put(keyIdx, f.generatePrivate(new PKCS8EncodedKeySpec(d)));
            } else {
                rsaPub.put(keyIdx, rsaPublicKey(d));
            }
            return 0;
        } catch (Exception e) {
            return -8;
        }
    }

    /** An RSA public key from X.509 DER or the bare modulus with exponent 65537. */
    private static PublicKey rsaPublicKey(byte[] d) throws Exception {
        KeyFactory f = KeyFactory.getInstance("RSA");
        try {
            return f.generatePublic(new X509EncodedKeySpec(d));
        } catch (Exception e) {
            return f.generatePublic(new RSAPublicKeySpec(new BigInteger(1, d), BigInteger.valueOf(65537)));
        }
    }

    /** The slot's public key, X.509 DER. */
    public static synchronized int rsaPublic(int keyIdx, int[] len, byte[] data) {
        PublicKey p = rsaPub.get(keyIdx);
        if (p == null) {
            return -1;
        }
        byte[] e = p.getEncoded();
        if (data == null || data.length < e.length) {
            return -12;
        }
        System.arraycopy(e, 0, data, 0, e.length);
        len[0] = e.length;
        return 0;
    }

    /**
     * RSA with slot keyIdx; mode bit 0 = private key, bit 4 = public-key encrypt / private-key
     * decrypt (clear: private-key encrypt / public-key decrypt), bit 8 = no padding (else PKCS#1).
     */
    public static synchronized int rsaCalc(int mode, int keyIdx, int len, byte[] in, int[] outLen, byte[] out) {
        boolean priv = (mode & 1) != 0;
        java.security.Key k = priv ? rsaPriv.get(keyIdx) : rsaPub.get(keyIdx);
        if (k == null) {
            return -1;
        }
        if (in == null || len > in.length) {
            return -6;
        }
        try {
            boolean encrypt = priv != ((mode & 4) != 0);
            Cipher c = Cipher.getInstance((mode & 8) != 0 ? "RSA/ECB/NoPadding" : "RSA/ECB/PKCS1Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
            byte[] r = c.doFinal(in, 0, len);
            if (out == null || out.length < r.length) {
                return -12;
            }
            System.arraycopy(r, 0, out, 0, r.length);
            outLen[0] = r.length;
            return 0;
        } catch (Exception e) {
            return -8;
        }
    }

    public static synchronized int rklCertInfo(int[] len, byte[] data) {
        if (rklCert == null) {
            return -1;
        }
        if (data == null || data.length < rklCert.length) {
            return -12;
        }
        System.arraycopy(rklCert, 0, data, 0, rklCert.length);
        len[0] = rklCert.length;
        return 0;
    }

    // ---- UnionPay terminal data ----

    /** Terminal data: at 39 the terminal-type length and value (4 bytes), then the TUSN length and value. */
    public static int terminalInfo(byte[] buf, int type) {
        String sn;
        synchronized (Terminal.class) {
            sn = Terminal.serial;
        }
        byte[] tt = Terminal.ascii("02");
        byte[] tusn = Terminal.ascii(sn);
        if (buf == null || buf.length < 44 + 1 + tusn.length) {
            return -12;
        }
        Arrays.fill(buf, (byte) 0);
        buf[39] = (byte) tt.length;
        System.arraycopy(tt, 0, buf, 40, tt.length);
        buf[44] = (byte) tusn.length;
        System.arraycopy(tusn, 0, buf, 45, tusn.length);
        return 0;
    }

    /** MAC cipher of the given data: HMAC-SHA256 under the device's serial number, over data || random. */
    public static int cipherInfo(byte[] mac, int macLen, byte[] macCipher, byte[] macRandom, int type) {
        if (mac == null || macLen > mac.length || macCipher == null || macRandom == null || macRandom.length < 4) {
            return -6;
        }
        try {
            String sn;
            synchronized (Terminal.class) {
                sn = Terminal.serial;
            }
            byte[] rnd = new byte[4];
            random.nextBytes(rnd);
            Mac h = Mac.getInstance("HmacSHA256");
            h.init(new SecretKeySpec(Terminal.ascii(sn), "HmacSHA256"));
            h.update(mac, 0, macLen);
            h.update(rnd);
            byte[] r = h.doFinal();
            System.arraycopy(r, 0, macCipher, 0, Math.min(macCipher.length, r.length));
            System.arraycopy(rnd, 0, macRandom, 0, 4);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
