/*
 * Builds the ATP header signature from a payment row plus a nonce and a timestamp. The same call
 * signs outgoing requests and checks callbacks, so both sides must pass identical header values.
 */
package com.evredor.ball.utils.pay;

import com.evredor.ball.bean.dao.BallPaymentManagement;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Header signature of the ATP gateway (X-Qu-Signature, method HmacSHA256, version v1.0).
 */
public class ATPUtil {

    /**
     * Base64 HMAC-SHA256, under the row's private key (the secret), of the X-Qu headers in
     * ascending name order, "name=value" joined by "&": access key (payment key), merchant id,
     * nonce, signature method, signature version, timestamp. The same value signs a request and
     * checks a callback's X-Qu-Signature. Null when the row has no secret.
     */
    public static String createSign(BallPaymentManagement payment, String nonce, String timestamp) {
        if (StringUtils.isBlank(payment.getPrivateKey())) {
            return null;
        }
        // The order and spelling must match the gateway's exactly. With key k, merchant m, nonce n
        // and timestamp 1, the text is
        // X-Qu-Access-Key=k&X-Qu-Mid=m&X-Qu-Nonce=n&X-Qu-Signature-Method=HmacSHA256&X-Qu-Signature-Version=v1.0&X-Qu-Timestamp=1.
        // A null key or merchant appears as the word null.
        String source = "X-Qu-Access-Key=" + payment.getPaymentKey()
                + "&X-Qu-Mid=" + payment.getMerchantNo()
                + "&X-Qu-Nonce=" + nonce
                + "&X-Qu-Signature-Method=HmacSHA256"
                + "&X-Qu-Signature-Version=v1.0"
                + "&X-Qu-Timestamp=" + timestamp;
        byte[] mac = new HmacUtils(HmacAlgorithms.HMAC_SHA_256, payment.getPrivateKey().getBytes(StandardCharsets.UTF_8))
                .hmac(source.getBytes(StandardCharsets.UTF_8));
        // A 32-byte MAC gives 44 Base64 characters.
        return Base64.getEncoder().encodeToString(mac);
    }
}
