/*
 * Tests the TR-34 binding flow of Tr34Process against a shadowed native layer. Each test starts
 * bound: bind() resets the shadow, reads the device's RSA public key from the bind request and
 * completes the bind. The helpers build the host side's RSA-OAEP messages and 3DES key check
 * values to compare with what the device returns.
 */
package com.dorvovan.libtr34;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Tr34ProcessTest {

    private PublicKey pub;

    @Before
    public void bind() throws Exception {
        ShadowTr34JniNative.reset();
        pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Tr34Process.tr34BindRequest()));
        assertEquals(0, Tr34Process.tr34BindResponse("KDH".getBytes()));
    }

    @After
    public void forget() {
        ShadowTr34JniNative.reset();
    }

    /**
     * Encrypts all parts as one message, since update only buffers and doFinal encrypts the whole
     * concatenation with RSA-OAEP and SHA-1.
     */
    static byte[] oaep(PublicKey pub, byte[]... parts) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        for (byte[] p : parts) {
            rsa.update(p);
        }
        return rsa.doFinal();
    }

    /**
     * Expands the 16-byte key to K1K2K1 by copying its first 8 bytes to the end; the check value
     * is the first 3 bytes of 8 zero bytes encrypted under it.
     */
    static byte[] kcv(byte[] k) throws Exception {
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        byte[] k24 = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, k24, 16, 8);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return Arrays.copyOf(des.doFinal(new byte[8]), 3);
    }

    @Test
    public void bindsAndLoadsKeysFromAKeyToken() throws Exception {
        assertNotNull(Tr34Process.tr34GetVerion());
        assertEquals(2048, ((RSAPublicKey) pub).getModulus().bitLength());

        byte[] k1 = new byte[16], k2 = new byte[16];
        Arrays.fill(k1, (byte) 0x11);
        for (int i = 0; i < 16; i++) k2[i] = (byte) (0x20 + i);
        byte[] n = Tr34Process.tr34KeyToken2PassRequest(16);
        assertEquals(16, n.length);
        // A token that starts with 16 zero bytes instead of the nonce from the request is refused
        // with null.
        assertNull(Tr34Process.tr34KeyToken2PassResponse(new int[]{3, 4}, oaep(pub, new byte[16], k1, k2)));

        // the check values come in the token's order, not sorted by key id
        byte[] kcvs = Tr34Process.tr34KeyToken2PassResponse(new int[]{4, 3}, oaep(pub, n, k1, k2));
        byte[] expected = Arrays.copyOf(kcv(k1), 6);
        System.arraycopy(kcv(k2), 0, expected, 3, 3);
        // Each id in the array goes with the key at the same position in the token: id 4 gets k1,
        // id 3 gets k2.
        assertArrayEquals(expected, kcvs);
        assertArrayEquals(k1, ShadowTr34JniNative.keys.get(4));
        assertArrayEquals(k2, ShadowTr34JniNative.keys.get(3));
    }

    @Test
    public void bindAndUnbindFollowTheDeviceState() throws Exception {
        // While bound, a second bind gives -2, an unbind response with no unbind request gives -2,
        // and a request for a 128-byte nonce yields null.
        assertEquals(-2, Tr34Process.tr34BindResponse("KDH".getBytes()));
        assertEquals(-2, Tr34Process.tr34UbindResponse(new byte[256]));
        assertNull(Tr34Process.tr34KeyToken2PassRequest(128));

        byte[] u = Tr34Process.tr34UbindRequest(8);
        // An unbind message that lacks the 8-byte nonce from the unbind request fails with -3; the
        // right one unbinds, after which key token requests get null and binding succeeds again.
        assertEquals(-3, Tr34Process.tr34UbindResponse(oaep(pub, new byte[8])));
        assertEquals(0, Tr34Process.tr34UbindResponse(oaep(pub, u)));
        assertNull(Tr34Process.tr34KeyToken2PassRequest(16));
        assertEquals(0, Tr34Process.tr34BindResponse("KDH".getBytes()));
    }
}
