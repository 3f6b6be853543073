/*
 * Verifies a V8 notice in one static call that keeps no state: checkSign decrypts the checksum,
 * digests the payload through joinSorted and PasswordUtil.genMd5, and accepts the notice only when
 * both results agree with the md5 that was sent.
 */
package com.evredor.ball.bean.dto.api.vdn.v8;

import com.evredor.ball.utils.PasswordUtil;
import org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the checksum of a V8 notice. The gateway puts in md5 the MD5 (hex) of the payload entries
 * sorted by key and joined as {@code key=value&key=value} (a null value as empty text), encrypts that
 * digest with AES/CBC/PKCS5Padding under the channel key (its UTF-8 bytes, 16, 24 or 32 of them) and
 * the IV given hex-encoded in algorithm.iv, and sends the Base64 of the cipher text as checksum.
 */
public final class V8SignUtil {

    private V8SignUtil() {
    }

    /**
     * True only when checksum decrypts to md5 and md5 is the digest of the received payload. A
     * missing part, a wrong key length or any decoding failure gives false.
     */
    public static boolean checkSign(PayCallBackDtoV8 notice, String key) {
        // Any missing part returns false at once, so the later calls never see a null.
        if (notice == null || key == null || notice.getAlgorithm() == null || notice.getPayload() == null
                || notice.getChecksum() == null || notice.getMd5() == null || notice.getIv() == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // An IV that does not decode to 16 bytes makes init throw, and that ends in false
            // below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Hex.decodeHex(notice.getIv())));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(notice.getChecksum()));
            // Lower-cased so that the comparison with the decrypted digest ignores the case of the
            // hex letters.
            String md5 = notice.getMd5().toLowerCase(Locale.ROOT);
            String payloadMd5 = PasswordUtil.genMd5(joinSorted(notice.getPayload()));
            // The first check passes only for a checksum made with the same key and IV; the second
            // passes only when the received payload hashes to md5.
            return MessageDigest.isEqual(new String(plain, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT)
                    .getBytes(StandardCharsets.UTF_8), md5.getBytes(StandardCharsets.UTF_8))
                    && MessageDigest.isEqual(payloadMd5.getBytes(StandardCharsets.UTF_8),
                    md5.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    private static String joinSorted(Map<String, String> payload) {
        // TreeMap sorts keys in case-sensitive String order, so {b=2, a=1, c=null} joins as
        // a=1&b=2&c=; a null key makes TreeMap throw, which checkSign turns into false, and an
        // empty payload joins as empty text.
        return new TreeMap<>(payload).entrySet().stream()
                .map(e -> e.getKey() + "=" + (e.getValue() == null ? "" : e.getValue()))
                .collect(Collectors.joining("&"));
    }
}
