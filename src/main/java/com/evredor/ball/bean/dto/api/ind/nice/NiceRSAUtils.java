/*
 * Signs and verifies NICE texts with static calls; both paths turn the configured key string into
 * DER bytes through decodeKey, and each call builds its own Signature and KeyFactory, so no state
 * is kept between calls.
 */
package com.evredor.ball.bean.dto.api.ind.nice;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA signing of the NICE gateway: SHA256withRSA over the UTF-8 bytes of the given text (the
 * upper-case MD5 of the sorted fields), the signature in Base64. Keys are Base64 DER, PKCS#8 for
 * the private key and X.509 for the public one; PEM armour lines and whitespace are ignored.
 */
public final class NiceRSAUtils {

    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    private NiceRSAUtils() {
    }

    /**
     * Failures in key parsing and signing surface as GeneralSecurityException; a key that is not
     * valid Base64 throws IllegalArgumentException from decodeKey.
     */
    public static String buildRSASignByPrivateKey(String data, String privateKey) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decodeKey(privateKey))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * False for a missing signature; a signature that is not Base64 throws IllegalArgumentException.
     */
    public static boolean buildRSAverifyByPublicKey(String data, String publicKey, String sign) throws GeneralSecurityException {
        if (sign == null || sign.trim().isEmpty()) {
            return false;
        }
        Signature signature = Signature.getInstance(SIGN_ALGORITHM);
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeKey(publicKey))));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        // The MIME decoder skips line breaks inside the signature, so a wrapped Base64 signature
        // still decodes.
        return signature.verify(Base64.getMimeDecoder().decode(sign.trim()));
    }

    private static byte[] decodeKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("RSA key is not set");
        }
        // Strips armour lines such as -----BEGIN PUBLIC KEY----- and every whitespace character,
        // leaving the Base64 body as one line; a key given as bare Base64 passes through
        // unchanged.
        String body = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return Base64.getDecoder().decode(body);
    }
}
