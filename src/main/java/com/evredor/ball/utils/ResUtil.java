/*
 * Encrypts one string with triple DES under a key the caller supplies and returns Base64 text; the
 * method keeps no state and builds its own Cipher on each call.
 */
package com.evredor.ball.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Field encryption of the OW payout request.
 */
public class ResUtil {

    /**
     * Base64 of DESede/ECB/PKCS5Padding over the UTF-8 bytes of data. The key is the UTF-8 bytes of
     * key cut or zero-padded to the 24 bytes that triple DES takes.
     */
    public static String encrypt3DES(String data, String key) {
        try {
            // Arrays.copyOf truncates or pads with zeros, so a 16-byte key becomes 24 bytes ending
            // in eight zeros, and key bytes past the 24th are ignored.
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("3DES encryption failed", e);
        }
    }
}
