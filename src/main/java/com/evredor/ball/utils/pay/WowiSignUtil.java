/*
 * Offers four stateless digests over UTF-8 text through the shared hmac and utf8 helpers: Base64
 * or hex HMAC-SHA256, hex SHA-256 and hex HMAC-SHA512. Keys are taken as the UTF-8 bytes of their
 * text, not decoded. It also holds a test-mode recharge that stores the order with a generated pay
 * link and answers as the live path would.
 */
package com.evredor.ball.utils.pay;

import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.ResponseMessageUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * HMAC and digest signatures of several channels, and the test-mode answer of the safe-box
 * recharge.
 */
public class WowiSignUtil {

    /**
     * Pay page of test mode. It is only handed to the player as a link, never requested.
     */
    private static final String TEST_PAY_URL = "http://pay.example:7777/static/pay/#/";

    /**
     * Base64 of the HMAC-SHA256 of data under secret.
     */
    public static String createSign(String secret, String data) {
        // The 32 MAC bytes give 44 Base64 characters.
        return Base64.getEncoder().encodeToString(hmac(HmacAlgorithms.HMAC_SHA_256, secret).hmac(utf8(data)));
    }

    /**
     * Lower-case hex of the HMAC-SHA256 of data under secret.
     */
    public static String createSign16(String secret, String data) {
        // This is the same MAC as createSign, given as 64 hex characters.
        return hmac(HmacAlgorithms.HMAC_SHA_256, secret).hmacHex(utf8(data));
    }

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 bytes of data.
     */
    public static String getSHA256(String data) {
        return DigestUtils.sha256Hex(utf8(data));
    }

    /**
     * Lower-case hex of the HMAC-SHA512 of data under key.
     */
    public static String simHmacSHA512(String data, String key) {
        // The argument order is data, then key, which is the reverse of createSign.
        return hmac(HmacAlgorithms.HMAC_SHA_512, key).hmacHex(utf8(data));
    }

    /**
     * Test-mode path of a safe-box recharge (taken while some.api-switch is set): no gateway is
     * called. The order is stored with a test pay link that carries its own amount and order
     * number, and the answer is the one the real path gives: the link map on success, error 103
     * when the order could not be stored. Never null, so the caller does not go on to a gateway.
     */
    public static BaseResponse testRecharge(BallLoggerSafeRecharge recharge, IBallLoggerSafeRechargeService loggerSafeRechargeService) {
        // A null amount counts as 0 and still yields a link and a stored order.
        long money = recharge.getMoney() == null ? 0L : recharge.getMoney();
        // The stored money is divided by PLAYER_MONEY_UNIT and shown with two decimals.
        String amount = BigDecimalUtil.format2(BigDecimalUtil.div(money, BigDecimalUtil.PLAYER_MONEY_UNIT));
        Map<String, Object> map = new HashMap<>();
        map.put("UrlAddress", TEST_PAY_URL + "?AccountOrders=" + amount + "&PlatformOrder=" + recharge.getOrderNo());
        // The link is set before insert so that the stored row carries the same link the player
        // receives.
        recharge.setPayUrl(map);
        loggerSafeRechargeService.insert(recharge);
        // The answer depends on the id that insert left on recharge, not on a return value.
        if (recharge.getId() == null) {
            return BaseResponse.failedWithData(103, ResponseMessageUtil.responseMessage("", "rechargeUrlError"));
        }
        return BaseResponse.successWithData(map);
    }

    private static HmacUtils hmac(HmacAlgorithms algorithm, String key) {
        // Each call builds a new HmacUtils, so no MAC state is shared between callers.
        return new HmacUtils(algorithm, utf8(key));
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
