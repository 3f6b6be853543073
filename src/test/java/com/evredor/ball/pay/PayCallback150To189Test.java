/*
 * Drives each payment-gateway notice through the real callback endpoint and then reads the
 * database to see what it booked. Each row of the parameter source pairs a path with a builder
 * that signs a notice for a given order and key. The tests first key the shared channel rows with
 * KEY, MER and the test RSA key pair. They then post notices through MockMvc and check the
 * acknowledgement, the order status, the player's money and the count of ledger rows. Every test
 * makes its own player and a nanoTime order number, so rows left by earlier runs are not counted.
 */
package com.evredor.ball.pay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPayBehalfService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.utils.RedisUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.assertj.core.api.SoftAssertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Gateway notices on /player/pay/callback/150..189: a notice signed with the channel row's key
 * credits a program-made recharge (even path) or settles a withdrawal (odd path) once; a wrong
 * signature or a repeat (its Redis de-duplication keys cleared, so the ledger must refuse it)
 * changes nothing; every notice gets the channel's own acknowledgement. A payout notice saying the
 * gateway failed fails the withdrawal without paying, and a notice from outside the white IP list
 * is not booked.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PayCallback150To189Test {
    /**
     * KEY is written into every channel row and signs every notice, while MER is the merchant
     * number the notices carry; WD is the JSON acknowledgement shared by paths 170, 171, 176, 177,
     * 180 and 181.
     */
    static final String KEY = "k-150-189", MER = "M150", WD = "{\"code\":200,\"msg\":\"ok\"}";
    /**
     * The private key of RSA is stored in the channel rows, and OTHER_RSA seals the wrong-key
     * notice for paths 156 and 157, which that stored key cannot open.
     */
    static final KeyPair RSA = rsa(), OTHER_RSA = rsa();
    /**
     * Jackson keeps a LinkedHashMap's insertion order and a TreeMap's key order, so the signers
     * build TreeMap copies when the signed text must be sorted.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallPaymentManagementService paymentService;
    @Autowired
    IBallPayBehalfService behalfService;
    @Autowired
    IBallLoggerRechargeService rechargeService;
    @Autowired
    IBallLoggerWithdrawalService withdrawalService;
    @Autowired
    IBallBalanceChangeService balanceChangeService;
    /**
     * Used only to delete the two callback keys of an order before each notice is posted.
     */
    @Autowired
    RedisUtil redisUtil;

    /** A path, the channel's pay type, its acknowledgement and the gateway's notice for (order, key). */
    record Row(int path, int payType, String ack, BiFunction<String, String, MockHttpServletRequestBuilder> notice) {
        @Override
        public String toString() {
            // The path alone becomes {0} in the display name, so a case shows as "callback 150"
            // rather than the lambda's toString.
            return String.valueOf(path);
        }
    }

    /**
     * Each pay type covers an even deposit path and the next odd payout path; both 178 and 179 use
     * pay type 38. Every builder takes the order number and a key, and it gets "wrong" + KEY when
     * the case needs a bad signature.
     */
    static Stream<Row> rows() {
        return Stream.of(
                new Row(150, 78, "ok", (o, k) -> json(150, waka(o, k, false))),
                new Row(151, 78, "ok", (o, k) -> json(151, wakaOut(o, k, false))),
                new Row(152, 79, "ok", (o, k) -> json(152, waka(o, k, true))),
                new Row(153, 79, "ok", (o, k) -> json(153, wakaOut(o, k, true))),
                new Row(154, 80, "ok", (o, k) -> form(154, ll(o, k))),
                new Row(155, 80, "ok", (o, k) -> form(155, ll(o, k))),
                new Row(156, 81, "success", (o, k) -> json(156, Map.of("data", rsaSeal(o, k)))),
                new Row(157, 81, "success", (o, k) -> json(157, Map.of("data", rsaSeal(o, k)))),
                new Row(158, 82, "{\"success\":true}", (o, k) -> sim(158, "{\"merchant_order\":\"" + o
                        + "\",\"order_status\":\"1\",\"real_amount\":\"10000\",\"platform_order\":\"P1\"}", k)),
                new Row(159, 82, "{\"success\":true}", (o, k) -> sim(159, "{\"merchant_order\":\"" + o
                        + "\",\"order_status\":\"1\",\"platform_order\":\"P1\"}", k)),
                new Row(160, 83, "ok", (o, k) -> json(160, waka(o, k, true))),
                new Row(161, 83, "ok", (o, k) -> json(161, wakaOut(o, k, true))),
                new Row(162, 84, "success", (o, k) -> json(162, md5Signed(lq(o, 2, true), "", k, "sign"))),
                new Row(163, 84, "success", (o, k) -> json(163, md5Signed(lq(o, 1, false), "", k, "sign"))),
                new Row(164, 85, "success", (o, k) -> json(164, ot(o, k, "payAmount"))),
                new Row(165, 85, "success", (o, k) -> json(165, ot(o, k, "orderId"))),
                new Row(166, 86, "OK", (o, k) -> form(166, upper(md5Signed(map("memberid", MER, "orderid", o,
                        "transaction_id", "T1", "amount", "100.00", "datetime", "20240101", "returncode", "00"), "&key=", k, "sign")))),
                new Row(167, 86, "OK", (o, k) -> form(167, upper(md5Signed(map("status", "1", "orderid", o,
                        "moeny", "100.00"), "", k, "sign")))),
                new Row(168, 87, "success", (o, k) -> tech(168, map("orderState", "01", "orderId", o, "orderAmt", "100.00"), k)),
                new Row(169, 87, "success", (o, k) -> tech(169, map("orderId", o, "subcode", "0000", "tranId", "TR1"), k)),
                new Row(170, 88, WD, (o, k) -> json(170, wd(o, k))),
                new Row(171, 88, WD, (o, k) -> json(171, wd(o, k))),
                new Row(172, 89, "success", (o, k) -> form(172, md5Signed(sunPay(o), "&key=", k, "sign"))),
                new Row(173, 89, "success", (o, k) -> form(173, md5Signed(sunOut(o, true), "&key=", k, "sign"))),
                new Row(174, 90, "SUCCESS", (o, k) -> form(174, rich(o, true, k))),
                new Row(175, 90, "SUCCESS", (o, k) -> form(175, rich(o, false, k))),
                new Row(176, 91, WD, (o, k) -> json(176, wd(o, k))),
                new Row(177, 91, WD, (o, k) -> json(177, wd(o, k))),
                new Row(178, 38, "success", (o, k) -> form(178, md5Signed(put(sunPay(o), "merRetMsg", "m"), "&key=", k, "sign"))),
                new Row(179, 38, "success", (o, k) -> form(179, allPayOut(o, k))),
                new Row(180, 93, WD, (o, k) -> json(180, wd(o, k))),
                new Row(181, 93, WD, (o, k) -> json(181, wd(o, k))),
                new Row(182, 94, "SUCCESS", (o, k) -> form(182, pink(o, k))),
                new Row(183, 94, "SUCCESS", (o, k) -> form(183, pink(o, k))),
                new Row(184, 95, "SUCCESS", (o, k) -> form(184, now(o, k, true))),
                new Row(185, 95, "SUCCESS", (o, k) -> form(185, now(o, k, false))),
                new Row(186, 96, "SUCCESS", (o, k) -> form(186, map("NoticeParams", toJson(ow(o, k, true))))),
                new Row(187, 96, "SUCCESS", (o, k) -> form(187, map("NoticeParams", toJson(ow(o, k, false))))),
                new Row(188, 97, "success", (o, k) -> form(188, md5Signed(map("status", "payin_success", "merchantid", MER,
                        "out_trade_no", o, "total_fee", "100.00", "poundage", "0", "account_fee", "100.00",
                        "order_number", "N1"), "&key=", k, "sign"))),
                new Row(189, 97, "success", (o, k) -> form(189, md5Signed(map("status", "payout_success", "merchantid", MER,
                        "out_trade_no", o, "total_fee", "100.00", "poundage", "0", "account_fee", "100.00",
                        "order_number", "N1", "utr", "U1"), "&key=", k, "sign"))));
    }

    @ParameterizedTest(name = "callback {0}")
    @MethodSource("rows")
    void signedNoticeSettlesTheOrderOnceAndAnswersTheChannelsAck(Row row) throws Exception {
        // nanoTime keeps the order number unique, so the counts by order_no below see only this
        // case's rows.
        String order = "T" + System.nanoTime();
        // Path 150 is even and so a deposit; 151 is odd and so a payout.
        boolean deposit = row.path() % 2 == 0;
        // Also rewrites the deposit or payout row for this pay type with the test keys before any
        // notice is sent.
        BallPlayer player = order(order, deposit, row.payType());
        // The assertions are soft, so one run reports every failing step of the row instead of
        // stopping at the first.
        SoftAssertions soft = new SoftAssertions();
        // The order of steps matters. A wrong signature goes first, while nothing has been booked
        // yet. Then comes the signed notice, then an exact repeat, whose expected state is the
        // same as after the signed step. The repeat therefore proves the notice was booked only
        // once.
        for (String label : List.of("wrong sign", "signed", "again")) {
            String step = row.path() + " " + label;
            // Both keys are deleted before every step, so the repeat gets past Redis and must be
            // refused by the ledger itself.
            redisUtil.del("player_pay_callback:" + order);
            redisUtil.del("player_pay_callback_up:" + order);
            // Only the first step gets "wrong" + KEY. For rsaSeal, any key other than KEY selects
            // OTHER_RSA.
            String answer = mvc.perform(row.notice().apply(order, label.equals("wrong sign") ? "wrong" + KEY : KEY))
                    .andReturn().getResponse().getContentAsString();
            // The channel's acknowledgement is expected on every step, including the refused and
            // repeated ones.
            soft.assertThat(answer).as(step + " ack").isEqualTo(row.ack());
            boolean settled = !label.equals("wrong sign");
            BallPlayer after = playerService.getById(player.getId());
            // Expected to be 0 after the wrong signature and 1 after both the signed step and the
            // repeat.
            long changes = balanceChangeService.count(new QueryWrapper<BallBalanceChange>().eq("order_no", order));
            soft.assertThat(changes).as(step + " balance changes").isEqualTo(settled ? 1 : 0);
            if (deposit) {
                // The recharge was made for 100.0 and is expected to add 10000 to the balance, a
                // factor of 100. Its status should go from 1 to 3 and stay at 3 on the repeat.
                soft.assertThat(rechargeService.findByOrderNo(order).getStatus()).as(step + " recharge status").isEqualTo(settled ? 3 : 1);
                soft.assertThat(after.getBalance()).as(step + " balance").isEqualTo(settled ? 10000L : 0L);
            } else {
                // The withdrawal was saved with status 5 and 10000 frozen. A booked notice should
                // give status 4, move the 10000 from frozenWithdrawal to cumulativeReflect, and
                // leave it there on the repeat.
                soft.assertThat(withdrawalService.findByOrderNo(order).getStatus()).as(step + " withdrawal status").isEqualTo(settled ? 4 : 5);
                soft.assertThat(after.getCumulativeReflect()).as(step + " paid out").isEqualTo(settled ? 10000L : 0L);
                soft.assertThat(after.getFrozenWithdrawal()).as(step + " frozen").isEqualTo(settled ? 0L : 10000L);
            }
        }
        // Throws once, listing every failed step across all three notices.
        soft.assertAll();
    }

    @Test
    void failedPayoutAndNoticeFromAnotherIpMoveNoMoney() throws Exception {
        // The two nanoTime calls give different numbers, so the payout and the deposit get
        // separate orders.
        String out = "T" + System.nanoTime(), in = "T" + System.nanoTime();
        // Both orders use pay type 88, so the deposit row and the payout row for paths 170 and 171
        // carry KEY and white IP 127.0.0.1.
        BallPlayer payee = order(out, false, 88), payer = order(in, true, 88);
        // Has the same fields and signing as wd(), but with status "2" in place of "1", so only
        // the reported outcome differs.
        Map<String, Object> failed = md5Signed(map("category", "c", "status", "2", "msg", "m", "orderid", out,
                "amount", "100.00"), "&key=", KEY, "sign");
        // The failed payout must still get the WD acknowledgement.
        mvc.perform(json(171, failed)).andExpect(content().string(WD));
        // The notice is correctly signed; only the forwarded address differs from the stored white
        // IP 127.0.0.1.
        mvc.perform(json(170, wd(in, KEY)).header("X-Forwarded-For", "10.9.9.9")).andExpect(content().string(WD));

        // Starts at 5 in order(); 6 is the status expected for the failed payout, and
        // cumulativeReflect stays 0.
        assertThat(withdrawalService.findByOrderNo(out).getStatus()).isEqualTo(6);
        assertThat(playerService.getById(payee.getId()).getCumulativeReflect()).isZero();
        assertThat(rechargeService.findByOrderNo(in).getStatus()).isEqualTo(1);
        assertThat(playerService.getById(payer.getId()).getBalance()).isZero();
        // Neither order may leave a ledger row.
        assertThat(balanceChangeService.count(new QueryWrapper<BallBalanceChange>().in("order_no", out, in))).isZero();
    }

    /** A player with a program-made recharge (deposit) or a withdrawal sent to the payout row. */
    BallPlayer order(String order, boolean deposit, int payType) {
        // For a payout the player starts with 10000 frozen, matching the withdrawal's money, so
        // settling has an amount to release.
        BallPlayer player = BallPlayer.builder().username("cb" + System.nanoTime()).accountType(2).status(1)
                .superTree("_").vipRank(1).frozenWithdrawal(deposit ? 0L : 10000L).build();
        playerService.save(player);
        if (deposit) {
            // Builds the recharge with the service's own static helper for 100.0 against the keyed
            // deposit row, so the record matches what the program would create.
            rechargeService.insert(PlayerServiceImpl.getBallLoggerRecharge(player, 100.0, order, payment(payType)));
        } else {
            // The withdrawal points at the keyed payout row through behalfId and starts at status
            // 5 with money 10000.
            withdrawalService.save(BallLoggerWithdrawal.builder().playerId(player.getId()).playerName(player.getUsername())
                    .orderNo(order).money(10000L).usdtMoney(10000L).status(5).behalfId(behalf(payType).getId())
                    .createdAt(System.currentTimeMillis()).build());
        }
        return player;
    }

    /** The channel's deposit row (One2 reads the first row of its type), keyed for this test. */
    BallPaymentManagement payment(int payType) {
        // An existing row of this type is reused and overwritten with the test keys through
        // saveOrUpdate; a new one is built only when none exists.
        BallPaymentManagement p = paymentService.findByType(payType);
        p = p != null ? p : BallPaymentManagement.builder().name("pay" + payType).payType(payType).payTypeOnff(2).status(1).build();
        p.setPaymentKey(KEY);
        p.setPrivateKey(privateKey(RSA));
        p.setMerchantNo(MER);
        p.setWhiteIp("127.0.0.1");
        paymentService.saveOrUpdate(p);
        return p;
    }

    BallPayBehalf behalf(int payType2) {
        List<BallPayBehalf> found = behalfService.findByType(payType2);
        // Uses the first payout row of this type, or builds one when the list is empty; either way
        // it is saved with the test keys.
        BallPayBehalf b = found.isEmpty() ? BallPayBehalf.builder().name("out" + payType2).payType2(payType2).build() : found.get(0);
        b.setPaymentKey(KEY);
        b.setPrivateKey(privateKey(RSA));
        b.setMerchantNo(MER);
        b.setWhiteIp("127.0.0.1");
        behalfService.saveOrUpdate(b);
        return b;
    }

    // ---- the gateways' notices ----

    static Map<String, Object> waka(String o, String k, boolean fee) {
        // Both waka variants sign all fields with MD5 and no key prefix; paths 152 and 160 add fee
        // before signing.
        Map<String, Object> m = map("mer_no", MER, "order_no", o, "paytypecode", "P", "order_amount", "100.00",
                "order_realityamount", "100.00", "status", "success", "sys_no", "S1");
        return md5Signed(fee ? put(m, "fee", "1") : m, "", k, "sign");
    }

    static Map<String, Object> wakaOut(String o, String k, boolean fee) {
        Map<String, Object> m = map("mer_no", MER, "order_no", o, "order_amount", "100.00", "order_realityamount", "100.00",
                "currency", "X", "result", "success", "sys_no", "S1");
        // Without fee, ext_info and result_mes are added instead, and both are covered by the
        // signature.
        return md5Signed(fee ? put(m, "fee", "1") : put(put(m, "ext_info", "e"), "result_mes", "r"), "", k, "sign");
    }

    static Map<String, Object> ll(String o, String k) {
        Map<String, Object> m = map("orderNo", o, "partnerId", MER, "context", "c", "notifyTime", "1", "status", "SUCCESS",
                "amount", "100.00", "orderType", "1", "endTime", "2");
        // The SHA-256 is taken over the sorted pairs followed directly by the key, with no
        // separator. The signature is added afterwards, so it is not part of the signed text.
        return put(m, "signature", DigestUtils.sha256Hex(sorted(m) + k));
    }

    static Map<String, Object> lq(String o, int status, boolean deposit) {
        Map<String, Object> m = map("mch_id", MER, "order_no", o, "trade_no", "T1", "amount", "100.00", "act_amount", "100.00",
                "fee", "0", "status", status, "payment_time", "1");
        // status stays an Integer, so it is sent as a JSON number and appears as its digits in the
        // sorted signing string.
        return deposit ? put(m, "timestamp", "9") : m;
    }

    static Map<String, Object> ot(String o, String k, String extra) {
        Map<String, Object> m = map("merchantId", MER, "merchantOrderId", o, "amount", "100.00", "status", "1", extra, "100.00");
        // Only merchantId, merchantOrderId and amount are signed, in that fixed order with
        // appSecret, so status and the extra field are not covered.
        return put(m, "sign", DigestUtils.md5Hex("merchantId=" + MER + "&merchantOrderId=" + o + "&amount=100.00&appSecret=" + k));
    }

    static Map<String, Object> wd(String o, String k) {
        // Status "1" is the successful notice; the failed-payout test sends the same fields with
        // "2".
        return md5Signed(map("category", "c", "status", "1", "msg", "m", "orderid", o, "amount", "100.00"), "&key=", k, "sign");
    }

    static Map<String, Object> sunPay(String o) {
        return map("tradeResult", "1", "mchId", MER, "mchOrderNo", o, "oriAmount", "100.00", "amount", "100.00",
                "orderDate", "2024", "orderNo", "N1");
    }

    static Map<String, Object> sunOut(String o, boolean version) {
        Map<String, Object> m = map("tradeResult", "1", "merTransferId", o, "merNo", MER, "tradeNo", "N1",
                "transferAmount", "100.00", "applyDate", "2024", "respCode", "SUCCESS");
        return version ? put(m, "version", "1.0") : m;
    }

    static Map<String, Object> allPayOut(String o, String k) {
        Map<String, Object> m = sunOut(o, false);
        // The signed text includes version=1.0, which the posted form does not carry. The copy
        // keeps that field out of m, and m is what gets sent.
        return put(m, "sign", DigestUtils.md5Hex(sorted(put(new TreeMap<>(m), "version", "1.0")) + "&key=" + k));
    }

    static Map<String, Object> rich(String o, boolean deposit, String k) {
        Map<String, Object> m = map("status", "00", "businessNumber", MER, "businessOrder", o, "payType", "p", "dateTime", "1",
                "orderNum", "N1", "applyMoney", "100.00", "payFee", "0", "msg", "m");
        if (deposit) {
            // The three deposit-only fields are added before signing, so platSign covers them.
            put(put(put(m, "actualMoney", "100.00"), "settlement", "s"), "settlementTime", "2");
        }
        // Only the values are joined, in key order and with no separators, then the key is
        // appended and the MD5 is uppercased.
        return put(m, "platSign", DigestUtils.md5Hex(String.join("", new TreeMap<>(m).values().stream()
                .map(String::valueOf).collect(Collectors.toList())) + k).toUpperCase());
    }

    static Map<String, Object> pink(String o, String k) {
        // params is sent as one JSON string field. The sign is MD5 of MER + params + "MD5" +
        // timestamp + key.
        String params = "{\"merchant_ref\":\"" + o + "\",\"system_ref\":\"S1\",\"status\":1,\"pay_amount\":\"100.00\"}";
        return map("params", params, "timestamp", "1700000000",
                "sign", DigestUtils.md5Hex(MER + params + "MD5" + "1700000000" + k));
    }

    static Map<String, Object> now(String o, String k, boolean deposit) {
        Map<String, Object> signed = map("channelCode", "C", "merchantOrderNo", o, "orderNo", "N1", "amount", "100.00",
                "payAmount", "100.00", "fee", "0", "status", 2);
        if (!deposit) {
            signed.put("reversal", 0);
        }
        // merchantNo, timestamp and sign go only into this copy, so signed keeps just the fields
        // covered by the signature.
        Map<String, Object> m = new LinkedHashMap<>(signed);
        m.put("merchantNo", MER);
        m.put("timestamp", "1700000000");
        // Signs the sorted JSON of signed between MER and "MD5" + timestamp + key; status 2 is a
        // JSON number there.
        m.put("sign", DigestUtils.md5Hex(MER + toJson(new TreeMap<>(signed)) + "MD5" + "1700000000" + k));
        return m;
    }

    static Map<String, Object> ow(String o, String k, boolean deposit) {
        Map<String, Object> m = deposit
                ? map("appID", MER, "currencyCode", "X", "tradeCode", "t", "outTradeNo", o, "totalAmount", "10000",
                "productTitle", "p", "payCode", "0000", "payDatetime", "1")
                : map("appID", MER, "currencyCode", "X", "outTradeNo", o, "totalAmount", "10000", "remitResult", "00",
                "remitDate", "1");
        // The JSON of the sorted fields plus the key is signed. Rows 186 and 187 then post the
        // whole map as a JSON string in the NoticeParams form field.
        return put(m, "sign", DigestUtils.md5Hex(toJson(new TreeMap<>(m)) + k));
    }

    static MockHttpServletRequestBuilder tech(int path, Map<String, Object> body, String k) {
        // Uppercased MD5 of the sorted body with "&key=". It goes in REP_HEAD while the unsigned
        // fields travel in REP_BODY.
        String sign = DigestUtils.md5Hex(sorted(body) + "&key=" + k).toUpperCase();
        return json(path, map("REP_HEAD", map("sign", sign), "REP_BODY", body));
    }

    /** SIM signs the raw body with HMAC-SHA512 and sends it in the Secret-Key header. */
    static MockHttpServletRequestBuilder sim(int path, String body, String k) {
        // The HMAC is over the exact body string, which is posted as given and not re-serialized,
        // so the bytes match.
        return post("/player/pay/callback/" + path).contentType(MediaType.APPLICATION_JSON).content(body)
                .header("Secret-Key", new HmacUtils(HmacAlgorithms.HMAC_SHA_512, k).hmacHex(body));
    }

    /** ONE encrypts its notice with the merchant's public key; a wrong key is another key pair. */
    static String rsaSeal(String o, String k) {
        try {
            // With a 1024-bit key, PKCS#1 v1.5 padding allows at most 117 bytes of plaintext, and
            // this notice is shorter.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, (KEY.equals(k) ? RSA : OTHER_RSA).getPublic());
            // The order number travels in merchantNo.
            String notice = "{\"merchantNo\":\"" + o + "\",\"channelNo\":\"C1\",\"amount\":\"10000\",\"status\":\"2\"}";
            return Base64.getEncoder().encodeToString(cipher.doFinal(notice.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    static Map<String, Object> md5Signed(Map<String, Object> m, String keyPrefix, String k, String signField) {
        // The map gains its sign after hashing, so the sign is not signed. For example, {b=2, a=1}
        // with prefix "&key=" and key K hashes "a=1&b=2&key=K".
        return put(m, signField, DigestUtils.md5Hex(sorted(m) + keyPrefix + k));
    }

    static Map<String, Object> upper(Map<String, Object> m) {
        // Must run after md5Signed, because it uppercases the sign already in the map.
        return put(m, "sign", String.valueOf(m.get("sign")).toUpperCase());
    }

    /** k1=v1&k2=v2 over the keys in ascending order. */
    static String sorted(Map<String, Object> m) {
        // String keys sort case-sensitively, so "Z" comes before "a". Values print with String
        // concatenation, so an Integer 2 becomes "2".
        return new TreeMap<>(m).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments come in key-value pairs: an odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> put(Map<String, Object> m, String k, Object v) {
        m.put(k, v);
        return m;
    }

    static MockHttpServletRequestBuilder json(int path, Object body) {
        return post("/player/pay/callback/" + path).contentType(MediaType.APPLICATION_JSON).content(toJson(body));
    }

    static MockHttpServletRequestBuilder form(int path, Map<String, Object> fields) {
        MockHttpServletRequestBuilder req = post("/player/pay/callback/" + path).contentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Values become strings, and parameters follow the map's order.
        fields.forEach((k, v) -> req.param(k, String.valueOf(v)));
        return req;
    }

    static String toJson(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static KeyPair rsa() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            // 1024 bits gives 128-byte blocks, which fits the short notice that rsaSeal encrypts.
            gen.initialize(1024);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String privateKey(KeyPair pair) {
        // getEncoded on an RSA private key gives its PKCS#8 DER bytes, stored here as one Base64
        // line.
        return Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
    }
}
