/*
 * Opens and seals ONE gateway payloads with a single merchant private key. encrypt and decrypt
 * both go through crypt, which parses the key afresh on each call and processes PKCS#1 v1.5
 * blocks. Encryption failures throw IllegalStateException, while a notice that cannot be read
 * becomes an empty string instead.
 */
package com.evredor.ball.utils.pay.onepay;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Data envelope of the ONE gateway: the merchant's RSA private key encrypts the request JSON
 * (the gateway opens it with the merchant public key) and decrypts the notices, which the gateway
 * encrypts with that public key. RSA/ECB/PKCS1Padding in blocks of the key size, Base64 text; the
 * key is Base64 PKCS#8 DER (PEM armour and line breaks are ignored).
 */
public class OnepayUtil {

    /**
     * Base64 of the encrypted UTF-8 bytes of data.
     */
    public static String encrypt(String data, String privateKey) {
        try {
            return Base64.getEncoder().encodeToString(
                    crypt(Cipher.ENCRYPT_MODE, privateKey, data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("ONE encryption failed", e);
        }
    }

    /**
     * The text of a Base64 notice; "" when it is missing or does not decrypt, which the callers'
     * JSON parsing then turns away.
     */
    public static String decrypt(String data, String privateKey) {
        if (data == null || privateKey == null) {
            return "";
        }
        try {
            // Notices are cut into key-size blocks. A wrong key or a truncated notice fails the
            // padding or length checks and lands in the catch.
            return new String(crypt(Cipher.DECRYPT_MODE, privateKey, Base64.getMimeDecoder().decode(data)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private static byte[] crypt(int mode, String privateKey, byte[] input) throws GeneralSecurityException {
        // The key is decoded on every call and nothing is cached, so each encrypt or decrypt pays
        // the parse cost.
        byte[] der = Base64.getMimeDecoder().decode(privateKey.replaceAll("-----[A-Z ]+-----", ""));
        RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        // This is the rounded-up byte length of the modulus: 2048 bits give 256. Sealing takes
        // 245-byte chunks because padding uses 11 bytes of each 256-byte block, while opening
        // takes whole 256-byte blocks. For example, a 1000-byte request becomes 5 blocks, or 1280
        // bytes.
        int keyBytes = (key.getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? keyBytes - 11 : keyBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty input runs no block and gives no bytes.
        for (int off = 0; off < input.length; off += block) {
            out.writeBytes(cipher.doFinal(input, off, Math.min(block, input.length - off)));
        }
        return out.toByteArray();
    }
}
