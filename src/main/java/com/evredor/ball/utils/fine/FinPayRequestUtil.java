/*
 * Turns a sign string into the merchant's RSA sign and reads a gateway sign back to its text. Both
 * public methods parse their key through decodeKey and then run crypt. crypt cuts the input into
 * PKCS#1 v1.5 blocks: the key size less 11 bytes when encrypting, the whole key size when
 * decrypting. A sign made by privateEncrypt is therefore a run of whole key-size blocks.
 * Encryption failures are thrown as IllegalStateException, while decryption failures become null.
 */
package com.evredor.ball.utils.fine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA signatures of the FINE and HAI gateways: the merchant encrypts the sign string with its
 * private key, and the gateway's sign decrypts with the gateway's public key to the sign string
 * of the notice. Keys are Base64 DER (PKCS#8 private, X.509 public; PEM armour and line breaks
 * are ignored). Blocks follow the key size (PKCS#1 v1.5), so texts of any length work.
 */
public class FinPayRequestUtil {

    /**
     * Base64 of the RSA private-key encryption of the UTF-8 bytes of data.
     */
    public static String privateEncrypt(String data, String privateKey) {
        try {
            // A null privateKey fails inside decodeKey with NullPointerException, which this catch
            // does not wrap.
            Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodeKey(privateKey)));
            return Base64.getEncoder().encodeToString(
                    crypt(Cipher.ENCRYPT_MODE, key, data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("RSA private encryption failed", e);
        }
    }

    /**
     * The text that a Base64 sign decrypts to under the public key; null when the sign or key is
     * missing or does not decrypt, so it never matches a sign string.
     */
    public static String publicDecrypt(String data, String publicKey) {
        if (data == null || publicKey == null) {
            return null;
        }
        try {
            Key key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeKey(publicKey)));
            // The MIME decoder skips line breaks inside the sign. A wrong key fails the padding
            // check. A sign whose length is not a whole number of key-size blocks leaves a short
            // last block. Both cases throw and end as null.
            return new String(crypt(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] crypt(int mode, Key key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        // This is the key size in bytes, rounded up: a 2048-bit modulus gives 256, so encryption
        // takes 245-byte blocks and decryption 256-byte blocks. For example, 600 input bytes
        // encrypt as 245, 245 and 110, which gives 768 bytes, or 1024 Base64 characters.
        int keyBytes = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < input.length; off += block) {
            out.writeBytes(cipher.doFinal(input, off, Math.min(block, input.length - off)));
        }
        return out.toByteArray();
    }

    private static byte[] decodeKey(String key) {
        // The regex drops the PEM BEGIN and END lines. The MIME decoder then skips the newlines
        // and any other characters outside the Base64 alphabet that are left over.
        return Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
    }
}
