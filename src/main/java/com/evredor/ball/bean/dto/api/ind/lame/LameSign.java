/*
 * Computes the LAME signature in one static call that keeps no state; each call builds its own
 * Cipher, so calls from several threads do not interfere.
 */
package com.evredor.ball.bean.dto.api.ind.lame;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of the LAME gateway: the sign string (sorted fields plus "&key=") encrypted with
 * AES/CBC/PKCS5Padding, the merchant key as the AES key (16, 24 or 32 bytes) and the second secret
 * as the IV (16 bytes), the result in Base64. The same input always gives the same text, so a
 * notice is checked by computing it again and comparing.
 */
public final class LameSign {

    private LameSign() {
    }

    /**
     * Throws IllegalStateException when a secret is missing or of the wrong length.
     */
    public static String encrypt(String data, String key, String iv) {
        // Checked first so that a missing secret fails with this message instead of a
        // NullPointerException from getBytes.
        if (key == null || iv == null) {
            throw new IllegalStateException("LAME sign key or iv is not set");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A key whose UTF-8 bytes are not 16, 24 or 32 long, or an IV that is not 16 bytes,
            // makes init throw a GeneralSecurityException, which the catch rethrows as
            // IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            // A null data is not checked and ends in a NullPointerException here.
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("LAME sign failed: " + e.getMessage(), e);
        }
    }
}
