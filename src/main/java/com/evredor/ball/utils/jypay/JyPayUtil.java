/*
 * Signs a JY request by RSA private-key encryption of the text, one PKCS#1 v1.5 block at a time,
 * and returns the result as Base64; any key or cipher failure is thrown as IllegalStateException.
 */
package com.evredor.ball.utils.jypay;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Request sign of the JY gateway.
 */
public class JyPayUtil {

    /**
     * Base64 of the RSA private-key encryption (PKCS#1 v1.5, in blocks of the key size less 11)
     * of the UTF-8 bytes of data. The key is Base64 PKCS#8 DER; PEM armour and line breaks are
     * ignored.
     */
    public static String encryptByPrivate(String data, String privateKey) {
        try {
            byte[] der = Base64.getMimeDecoder().decode(privateKey.replaceAll("-----[A-Z ]+-----", ""));
            RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding takes 11 bytes of each block, so a 2048-bit key gives 256 - 11 =
            // 245 input bytes per block. For example, 500 bytes encrypt as 245, 245 and 10, giving
            // 768 output bytes.
            int block = (key.getModulus().bitLength() + 7) / 8 - 11;
            byte[] input = data.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Empty data runs no block, so the result is empty rather than one padded block.
            for (int off = 0; off < input.length; off += block) {
                out.writeBytes(cipher.doFinal(input, off, Math.min(block, input.length - off)));
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("RSA private encryption failed", e);
        }
    }
}
