/*
 * Runs one TR-34 session through the static Tr34Process calls in protocol order. The bind request
 * gives the device's RSA public key, and the bind response sends the KDH-CREDENTIAL bytes. The
 * two-pass key token request then gives a nonce. hostEncrypt seals that nonce and two keys under
 * the device key, and the response returns their check values. Unbind uses the same request,
 * encrypt and respond pattern, and 0 is asserted as its result.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.dorvovan.libtr34.Tr34Process;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A POS app loading keys from a key distribution host by TR-34: bind, one key token, unbind. */
@RunWith(RobolectricTestRunner.class)
public class Tr34Example {

    /**
     * Plays the host side: all parts are fed in order into one RSA-OAEP SHA-1 operation, so
     * together they must fit a single RSA block. For a 2048-bit key the limit is 256 - 2*20 - 2 =
     * 214 bytes, and the key token payload here is 16 + 16 + 16 = 48 bytes.
     */
    private static byte[] hostEncrypt(PublicKey kdhTarget, byte[]... parts) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, kdhTarget);
        for (byte[] p : parts) {
            rsa.update(p);
        }
        return rsa.doFinal();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    @Test
    public void loadsTwoKeysByTr34() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("app: " + context.getPackageName());
        System.out.println("TR-34 version: " + Tr34Process.tr34GetVerion());

        byte[] krdCert = Tr34Process.tr34BindRequest();
        // The bind request returns the public key in X.509 SubjectPublicKeyInfo encoding, which is
        // the form X509EncodedKeySpec parses.
        PublicKey krd = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(krdCert));
        System.out.println("bind request: " + krdCert.length + " bytes of device public key");
        System.out.println("bind response: " + Tr34Process.tr34BindResponse("KDH-CREDENTIAL".getBytes()));

        byte[] nonce = Tr34Process.tr34KeyToken2PassRequest(16);
        System.out.println("key token request nonce: " + hex(nonce));
        byte[] tmk = hex2("0123456789ABCDEFFEDCBA9876543210");
        byte[] pek = hex2("00112233445566778899AABBCCDDEEFF");
        // Key ids 1 and 2 come in the same order as tmk and pek follow the nonce inside the
        // encrypted block. The returned bytes are the check values for both keys.
        byte[] kcvs = Tr34Process.tr34KeyToken2PassResponse(new int[]{1, 2}, hostEncrypt(krd, nonce, tmk, pek));
        System.out.println("key token response, KCVs of keys 1 and 2: " + hex(kcvs));
        assertNotNull(kcvs);

        // The unbind request bytes are encrypted under the device key and passed straight back to
        // the unbind response. The test treats 0 as success.
        int unbind = Tr34Process.tr34UbindResponse(hostEncrypt(krd, Tr34Process.tr34UbindRequest(8)));
        System.out.println("unbind response: " + unbind);
        assertEquals(0, unbind);
    }

    private static byte[] hex2(String s) {
        byte[] b = new byte[s.length() / 2];
        // Reads the string two hex digits at a time: "0A" gives 10, and a 32-digit string gives 16
        // bytes. With an odd length, integer division drops the last digit.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
