/*
 * Sends each gateway's payment notice to /player/pay/callback/<n> and uses state() to check what
 * it did to the order, the balance, the safe box, the frozen withdrawal, the change records and
 * today's report. paths() builds one argument row per path and order prefix, each with a Notice
 * lambda that shapes the request in that gateway's format using the helpers below (m, md5Signed,
 * sealed, v8, rsaSigned and others). The main test saves a fresh player, a channel row holding KEY
 * and an open order. It then sends four notices in a fixed order: wrongly keyed, unpaid or failed,
 * paid, and paid again. send() deletes the Redis de-duplication keys before every request.
 */
package com.evredor.ball.pay;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallPayBehalf;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerReport;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPayBehalfService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.player.PlayerServiceImpl;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Gateway notices at /player/pay/callback/122-149, and the safe-box ones at 158, 162 and 178
 * (PlayerPay2Controller). Each path gets its gateway's notice for an order of a fresh player:
 * signed with another key it changes nothing; signed with the channel row's key it credits the
 * deposit (or settles the payout) once; the same notice again, after the Redis de-duplication keys
 * are gone, changes nothing. Before that, an unpaid deposit notice changes nothing and a failed
 * payout notice marks the withdrawal failed. Every answer is the channel's literal acknowledgement.
 * Even paths are deposits of 100.00 (also to the safe box, for an order with the channel's safe
 * prefix), odd paths payouts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerPay2CallbackTest {
    static final String URL = "/player/pay/callback/";
    /**
     * KEY is 16 ASCII characters, random per run, so its UTF-8 bytes also form an AES-128 key for
     * the v8 helper.
     */
    static final String KEY = UUID.randomUUID().toString().substring(0, 16);
    /**
     * BAD is KEY reversed: the same 16-byte length, so every helper accepts it, but it is not the
     * key stored on the channel row.
     */
    static final String BAD = new StringBuilder(KEY).reverse().toString();
    /**
     * RSA's keys are stored on the channel rows; OTHER signs or encrypts whatever is built with
     * BAD. Both are 2048-bit pairs, generated once when the class loads.
     */
    static final KeyPair RSA = rsa(), OTHER = rsa();
    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    MockMvc mvc;
    @Autowired
    RedisUtil redisUtil;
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
    IBallBalanceChangeService changeService;
    @Autowired
    IBallPlayerReportService reportService;
    @Autowired
    IBallLoggerSafeRechargeService safeRechargeService;
    @Autowired
    IBallSafeChangeService safeChangeService;
    @Autowired
    IBallPlayerSafeService playerSafeService;

    /** The gateway's notice to path n for order o, signed (or sealed) with key k: paid, or else unpaid/failed. */
    interface Notice {
        MockHttpServletRequestBuilder build(int n, String o, String k, boolean p) throws Exception;
    }

    /**
     * Each row() call yields a plain-order case with prefix T and one case per listed safe-box
     * prefix; flatMap joins them into one stream of path, pay type, acknowledgement, prefix and
     * notice builder. The two 162 rows differ only in which fields are signed. In those rows
     * status is an Integer, 2 for paid and 1 for not, and it prints as digits in the signed
     * string. Path 158 builds its notice with PayCallback150To189Test.sim and expects a JSON
     * acknowledgement.
     */
    static Stream<Arguments> paths() {
        // Each deposit path is followed by its payout path, with the same pay type and
        // acknowledgement but a different signed field set. 122/123, 130/131, 148/149 and 178 post
        // forms whose sign is MD5 of the sorted fields plus &key=KEY. 124/125 send JSON with that
        // sign uppercased, and 132-135 use &secret=. 138/139, 142/143 and 162 append the bare key.
        // 140/141 sign only key + order + amount. 126/127 and 136/137 encrypt the notice, and
        // 144-147 use v8 and rsaSigned. A trailing skip(1) drops the T case, keeping only the
        // safe-box one.
        return Stream.of(
                row(122, 19, "success", "SANK", (n, o, k, p) -> form(n, md5Signed(m("order_number", "G" + o,
                        "status", p ? "payin_success" : "payin_fail", "merchantid", "M1", "out_trade_no", o,
                        "total_fee", "100.00", "poundage", "0", "account_fee", "100.00"), "&key=" + k))),
                row(123, 19, "success", null, (n, o, k, p) -> form(n, md5Signed(m("order_number", "G" + o,
                        "status", p ? "payout_success" : "payout_fail", "merchantid", "M1", "out_trade_no", o,
                        "total_fee", "100.00", "poundage", "0", "account_fee", "100.00", "utr", "U1", "is_reverse", "0"), "&key=" + k))),
                row(124, 65, "SUCCESS", null, (n, o, k, p) -> json(n, upper(md5Signed(m("merchant_no", "M1", "out_trade_no", o,
                        "pay_amount", "10000", "pay_rate", "0", "pay_type", "P1", "pay_way", "W", "status", p ? "1" : "3"), "&key=" + k)))),
                row(125, 65, "SUCCESS", null, (n, o, k, p) -> json(n, upper(md5Signed(m("merchant_no", "M1", "out_trade_no", o,
                        "pay_amount", "10000", "pay_rate", "0", "pay_type", "P1", "status", p ? "1" : "3", "msg", "ok"), "&key=" + k)))),
                row(126, 66, "success", "SANPON", (n, o, k, p) -> json(n, sealed(o, k, p))),
                row(127, 66, "success", null, (n, o, k, p) -> json(n, sealed(o, k, p))),
                row(128, 67, "SUCCESS", "SAOW", (n, o, k, p) -> noticeParams(n, jsonSigned(m("appID", "A1", "currencyCode", "INR",
                        "tradeCode", "T" + o, "outTradeNo", o, "totalAmount", "10000", "productTitle", "p",
                        "payCode", p ? "0000" : "0001", "payDatetime", "2024-01-01 00:00:00"), k))),
                row(129, 67, "SUCCESS", null, (n, o, k, p) -> noticeParams(n, jsonSigned(m("appID", "A1", "currencyCode", "INR",
                        "outTradeNo", o, "totalAmount", "10000", "remitResult", p ? "00" : "02", "remitDate", "2024-01-01"), k))),
                row(130, 44, "SUCCESS", "SAJY", (n, o, k, p) -> form(n, md5Signed(m("busi_code", "B1", "err_code", "0",
                        "err_msg", "ok", "mer_no", "M1", "mer_order_no", o, "order_amount", "100.00", "order_no", "J" + o,
                        "order_time", "t1", "pay_amount", "100.00", "pay_time", "t2", "status", p ? "SUCCESS" : "FAIL"), "&key=" + k))),
                row(131, 44, "SUCCESS", null, (n, o, k, p) -> form(n, md5Signed(m("err_code", "0", "err_msg", "ok", "mer_no", "M1",
                        "mer_order_no", o, "order_amount", "100.00", "ccy_no", "INR", "order_no", "J" + o, "create_time", "t1",
                        "pay_time", "t2", "status", p ? "SUCCESS" : "FAIL"), "&key=" + k))),
                row(132, 69, "success", "SADR", (n, o, k, p) -> json(n, md5Signed(m("amount", "100.00", "commission", "0",
                        "orderAmount", "100.00", "orderId", o, "param", "p", "status", p ? "1" : "2"), "&secret=" + k))),
                row(133, 69, "success", null, (n, o, k, p) -> json(n, md5Signed(m("amount", "100.00", "commission", "0",
                        "message", "ok", "orderId", o, "param", "p", "status", p ? "1" : "2", "utr", "U1"), "&secret=" + k))),
                row(134, 70, "success", "SAAB", (n, o, k, p) -> json(n, md5Signed(m("id", "I" + o, "amount", "100.00",
                        "commission", "0", "orderAmount", "100.00", "orderId", o, "param", "p", "status", p ? "1" : "2"), "&secret=" + k))),
                row(135, 70, "success", null, (n, o, k, p) -> json(n, md5Signed(m("amount", "100.00", "commission", "0",
                        "message", "ok", "orderId", o, "param", "p", "status", p ? "1" : "2"), "&secret=" + k))),
                row(136, 46, "success", null, (n, o, k, p) -> json(n, sealed(o, k, p))),
                row(137, 46, "success", null, (n, o, k, p) -> json(n, sealed(o, k, p))),
                row(138, 98, "success", "SAFAT", (n, o, k, p) -> json(n, fast(o, k, p))),
                row(139, 98, "success", null, (n, o, k, p) -> json(n, fast(o, k, p))),
                row(140, 73, "success", "SAVN", (n, o, k, p) -> json(n, m("code", 1, "data", m("orderid", o,
                        "payamount", "100.00", "ispay", p ? "1" : "0", "sign", md5((k + o + "100.00").toLowerCase()))))),
                row(141, 73, "success", null, (n, o, k, p) -> json(n, m("code", 1, "data", m("orderid", o,
                        "amount", "100.00", "ispay", p ? "1" : "0", "sign", md5((k + o + "100.00").toLowerCase()))))),
                row(142, 43, "ok", "SAFA,SAAF", (n, o, k, p) -> json(n, md5Signed(m("mer_no", "M1", "order_no", o, "paytypecode", "P1",
                        "order_amount", "100.00", "order_realityamount", "100.00", "status", p ? "success" : "fail",
                        "sys_no", "S" + o), k))),
                row(143, 43, "ok", null, (n, o, k, p) -> json(n, md5Signed(m("mer_no", "M1", "order_no", o, "order_amount", "100.00",
                        "order_realityamount", "100.00", "currency", "IDR", "result", p ? "success" : "fail", "sys_no", "S" + o,
                        "ext_info", "e", "result_mes", "ok"), k))),
                row(144, 75, "ok", "SAVE", (n, o, k, p) -> json(n, v8(m("state", p ? "success" : "failed", "amount", "100.00",
                        "referId", o), k))),
                row(145, 75, "ok", null, (n, o, k, p) -> json(n, v8(m("state", p ? "done" : "failed", "amount", "100.00",
                        "referId", o, "id", "V" + o), k))),
                row(146, 76, "ok", "SAJOY", (n, o, k, p) -> rsaSigned(n, m("platformOrderNo", "J" + o, "orderNo", o,
                        "status", p ? "1" : "0", "amount", "100.00", "fee", "0", "linkUrl", "u", "utrNo", "U1"), k)),
                row(147, 76, "ok", null, (n, o, k, p) -> rsaSigned(n, m("platformOrderNo", "J" + o, "orderNo", o,
                        "status", p ? "1" : "0", "amount", "100.00", "fee", "0", "utrNo", "U1"), k)),
                row(148, 77, "ok", "SAXINFA", (n, o, k, p) -> form(n, md5Signed(m("money", "100.00", "out_order_sn", o,
                        "status", p ? "1" : "0", "time", "t1", "transfer_order", "X" + o), "&key=" + k))),
                row(149, 77, "ok", null, (n, o, k, p) -> form(n, md5Signed(m("merchant_id", "M1", "transfer_order", "X" + o,
                        "out_order_sn", o, "status", p ? "1" : "0", "money", "100.00", "time", "t1"), "&key=" + k))),
                // safe-box rows only: PayCallback150To189Test sends the plain notices
                row(162, 84, "success", "SAVDLQ", (n, o, k, p) -> json(n, md5Signed(m("mch_id", "M1", "order_no", o,
                        "amount", "100.00", "act_amount", "100.00", "status", p ? 2 : 1, "timestamp", "9"), k))).skip(1),
                // the same safe-box notice with every field that LQ's plain notice signs
                row(162, 84, "success", "SAVDLQ", (n, o, k, p) -> json(n, md5Signed(m("mch_id", "M1", "order_no", o,
                        "trade_no", "T1", "amount", "100.00", "act_amount", "100.00", "fee", "0", "status", p ? 2 : 1,
                        "payment_time", "1", "timestamp", "9"), k))).skip(1),
                row(158, 82, "{\"success\":true}", "SASIM", (n, o, k, p) -> PayCallback150To189Test.sim(n, "{\"merchant_order\":\""
                        + o + "\",\"order_status\":\"" + (p ? "1" : "0") + "\",\"real_amount\":\"10000\",\"platform_order\":\"P1\"}", k)).skip(1),
                row(178, 38, "success", "SAKDZ", (n, o, k, p) -> form(n, md5Signed(m("tradeResult", p ? "1" : "0", "mchId", "M1",
                        "mchOrderNo", o, "oriAmount", "100.00", "amount", "100.00", "orderDate", "t1", "orderNo", "N" + o,
                        "merRetMsg", "m"), "&key=" + k))).skip(1))
                .flatMap(rows -> rows);
    }

    @ParameterizedTest(name = "callback/{0} {3}")
    @MethodSource("paths")
    void noticeSettlesItsOrderOnceAndOnlyWithTheChannelKey(int path, int type, String ack, String prefix, Notice notice)
            throws Exception {
        // Odd paths are payouts, e.g. 123 % 2 == 1. Every prefix other than T is a safe-box
        // deposit; payout paths only get the T row, so safe is false for them.
        boolean payout = path % 2 == 1, safe = !"T".equals(prefix);
        String order = prefix + System.nanoTime();
        // A payout player starts with the withdrawal's 10000 frozen and no balance; a deposit
        // player starts with nothing.
        BallPlayer player = BallPlayer.builder().username("cb" + System.nanoTime()).accountType(2).status(1).superTree("_")
                .vipRank(1).balance(0L).frozenWithdrawal(payout ? 10000L : 0L).version(0L).build();
        playerService.save(player);
        if (payout) {
            // Rows of this pay type left by earlier cases are removed, so the row saved next is
            // the only payout channel of that type.
            behalfService.remove(new QueryWrapper<BallPayBehalf>().eq("pay_type2", type));
            BallPayBehalf behalf = BallPayBehalf.builder().name("b" + type).payType2(type).paymentKey(KEY)
                    .privateKey(encoded(RSA.getPrivate())).publicKey(publicKey(path)).whiteIp("127.0.0.1").build();
            behalfService.save(behalf);
            // The withdrawal waits in status 5 for 10000 and points at this payout channel row.
            withdrawalService.save(BallLoggerWithdrawal.builder().playerId(player.getId()).playerName(player.getUsername())
                    .accountType(2).superTree("_").orderNo(order).money(10000L).usdtMoney(10000L).status(5)
                    .behalfId(behalf.getId()).createdAt(System.currentTimeMillis()).build());
        } else {
            // Likewise only one payment row of the pay type remains, holding KEY and the RSA keys;
            // its publicKey depends on the path (see publicKey).
            paymentService.remove(new QueryWrapper<BallPaymentManagement>().eq("pay_type", type));
            BallPaymentManagement payment = BallPaymentManagement.builder().name("c" + type).payType(type).payTypeOnff(2)
                    .rate("1").status(1).paymentKey(KEY).privateKey(encoded(RSA.getPrivate())).publicKey(publicKey(path))
                    .whiteIp("127.0.0.1").build();
            paymentService.save(payment);
            // The order is built by PlayerServiceImpl's own helpers for 100.0, safe or plain by
            // prefix.
            if (safe) {
                safeRechargeService.insert(PlayerServiceImpl.getBallLoggerRechargeSafe(player, 100.0, order, payment));
            } else {
                rechargeService.insert(PlayerServiceImpl.getBallLoggerRecharge(player, 100.0, order, payment));
            }
        }
        List<Object> before = state(player, order, payout, safe);
        // Starting state: status 5 for the withdrawal or 1 for the deposit, no balance, no safe
        // total, 10000 frozen only for payouts, no change records and nothing on today's report.
        assertThat(before).containsExactly(payout ? 5 : 1, 0L, 0L, payout ? 10000L : 0L, 0L, 0L);

        // A paid notice, but signed or encrypted with BAD or OTHER: nothing may change, yet the
        // acknowledgement is still expected.
        send(notice.build(path, order, BAD, true), ack);
        assertThat(state(player, order, payout, safe)).isEqualTo(before);

        // An unpaid deposit notice changes nothing; a failed payout notice marks the order failed (6).
        send(notice.build(path, order, KEY, false), ack);
        // Only the status moves: a failed payout goes from 5 to 6 while the 10000 stays frozen,
        // and an unpaid deposit stays at 1.
        before.set(0, payout ? 6 : 1);
        assertThat(state(player, order, payout, safe)).isEqualTo(before);

        send(notice.build(path, order, KEY, true), ack);
        List<Object> settled = state(player, order, payout, safe);
        // Settled payout: status 4, the 10000 unfrozen and no balance credit. Settled deposit:
        // status 3 with 10000 credited to the balance, or, for a safe order, to the safe box's
        // total instead. Either way there is one principal change record and 10000 on today's
        // report.
        assertThat(settled).containsExactly(payout ? 4 : 3, payout || safe ? 0L : 10000L, safe ? 10000L : 0L, 0L, 1L, 10000L);

        // The same paid notice again, with the Redis keys deleted, must leave the settled state
        // untouched.
        send(notice.build(path, order, KEY, true), ack);
        assertThat(state(player, order, payout, safe)).isEqualTo(settled);
    }

    // The ONE gateways report cents: 115 (1.15) credits 115, not the 114 that 1.15 * 100 truncates to.
    @ParameterizedTest(name = "callback/{0}")
    @ValueSource(ints = {126, 136})
    void oneNoticeCreditsItsCentAmountExactly(int path) throws Exception {
        // 126 is pay type 66 and 136 pay type 46, matching their rows in paths().
        int type = path == 126 ? 66 : 46;
        String order = "T" + System.nanoTime();
        BallPlayer player = BallPlayer.builder().username("cb" + System.nanoTime()).accountType(2).status(1).superTree("_")
                .vipRank(1).balance(0L).frozenWithdrawal(0L).version(0L).build();
        playerService.save(player);
        paymentService.remove(new QueryWrapper<BallPaymentManagement>().eq("pay_type", type));
        BallPaymentManagement payment = BallPaymentManagement.builder().name("c" + type).payType(type).payTypeOnff(2)
                .rate("1").status(1).paymentKey(KEY).privateKey(encoded(RSA.getPrivate())).publicKey(publicKey(path))
                .whiteIp("127.0.0.1").build();
        paymentService.save(payment);
        // The order is created for 1.15, and the sealed notice states the amount as the string
        // 115, which must be credited as it stands.
        rechargeService.insert(PlayerServiceImpl.getBallLoggerRecharge(player, 1.15, order, payment));

        send(json(path, sealed(order, KEY, true, "115")), "success");
        assertThat(playerService.getById(player.getId()).getBalance()).isEqualTo(115L);
    }

    private void send(MockHttpServletRequestBuilder request, String ack) throws Exception {
        // Deleting every player_pay_callback key first means each notice, the repeat included, is
        // handled with no de-duplication key left over from earlier requests.
        redisUtil.delKeys("player_pay_callback*");
        // The body must equal the channel's acknowledgement exactly, whatever the notice did to
        // the order.
        assertThat(mvc.perform(request).andReturn().getResponse().getContentAsString()).isEqualTo(ack);
    }

    /**
     * Order status, balance, safe-box recharge total, frozen withdrawal, balance and safe changes
     * of the order (principal only), the day's report amount.
     */
    private List<Object> state(BallPlayer player, String order, boolean payout, boolean safe) {
        BallPlayer db = playerService.getById(player.getId());
        // The status is read from the table the order lives in: withdrawals for payouts, safe
        // recharges for safe orders, plain recharges otherwise.
        Integer status = payout ? withdrawalService.findByOrderNo(order).getStatus()
                : safe ? safeRechargeService.findByOrderNo(order).getStatus() : rechargeService.findByOrderNo(order).getStatus();
        // The report is looked up with a player carrying this id and today's start as createdAt,
        // so only today's row counts; a missing row reads as 0.
        BallPlayer day = BallPlayer.builder().superTree("_").build();
        day.setId(player.getId());
        day.setCreatedAt(TimeUtil.getDayBegin().getTime());
        BallPlayerReport report = reportService.findByPlayerId(day);
        long reported = report == null ? 0L : payout ? report.getWithdrawal() : report.getRecharge();
        // Balance changes of any type for this order, plus only the type 1 safe changes for it.
        long changes = changeService.count(new QueryWrapper<BallBalanceChange>().eq("order_no", order))
                + safeChangeService.count(new QueryWrapper<BallSafeChange>().eq("order_no", order).eq("change_type", 1));
        return Arrays.asList(status, db.getBalance(), playerSafeService.findByPlayerId(player.getId()).getTotalRecharge(),
                db.getFrozenWithdrawal(), changes, reported);
    }

    // V8 keeps its AES key in the row's publicKey; Joy the gateway's RSA public key.
    private static String publicKey(int path) {
        return path == 144 || path == 145 ? KEY : encoded(RSA.getPublic());
    }

    // A deposit channel with safe-box order prefixes (comma-separated) gets a further row for a
    // safe recharge under each.
    private static Stream<Arguments> row(int path, int type, String ack, String safePrefixes, Notice notice) {
        // For 142 with SAFA,SAAF this gives three cases, with prefixes T, SAFA and SAAF, all
        // sharing one notice builder.
        return Stream.concat(Stream.of("T"), safePrefixes == null ? Stream.empty() : Arrays.stream(safePrefixes.split(",")))
                .map(prefix -> Arguments.of(path, type, ack, prefix, notice));
    }

    /**
     * Keys and values alternate: m("a", 1, "b", 2) gives {a=1, b=2} in that order. An odd count
     * fails with an index error, and a non-String key fails with a cast error.
     */
    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static String sorted(Map<String, Object> fields) {
        // TreeMap sorts the keys in String order, with uppercase letters before lowercase; e.g.
        // {b=2, a=1} gives a=1&b=2, and values print with toString.
        return new TreeMap<>(fields).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    private static Map<String, Object> md5Signed(Map<String, Object> fields, String suffix) {
        // The sign is computed before it is added, so it never covers itself; e.g. {a=1} with
        // suffix &key=K signs the text a=1&key=K.
        fields.put("sign", md5(sorted(fields) + suffix));
        return fields;
    }

    private static Map<String, Object> upper(Map<String, Object> fields) {
        // Only works on a map that already has a sign from md5Signed.
        fields.put("sign", fields.get("sign").toString().toUpperCase());
        return fields;
    }

    // OW signs the compact JSON of the sorted fields followed by the key.
    private static Map<String, Object> jsonSigned(Map<String, Object> fields, String key) throws Exception {
        // Jackson writes the sorted map without spaces, e.g. {"a":"1","b":"2"}, and the key
        // follows directly after it.
        fields.put("sign", md5(JSON.writeValueAsString(new TreeMap<>(fields)) + key));
        return fields;
    }

    private static Map<String, Object> fast(String order, String key, boolean paid) {
        // Passing the bare key as the suffix appends it right after the last pair with no
        // separator.
        return md5Signed(m("merchantNo", "M1", "orderNo", order, "sysOrderNo", "S" + order, "orderAmount", "100.00",
                "sucOrderAmount", "100.00", "orderTime", "t1", "resultTime", "t2", "status", paid ? "1" : "2", "message", "ok"), key);
    }

    // The ONE gateways encrypt the notice with the merchant's public key.
    private static Map<String, Object> sealed(String order, String key, boolean paid) throws Exception {
        // The default amount is 10000; oneNoticeCreditsItsCentAmountExactly passes 115 instead.
        return sealed(order, key, paid, "10000");
    }

    private static Map<String, Object> sealed(String order, String key, boolean paid, String amount) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // With KEY the notice is encrypted to the channel row's RSA public key, otherwise to
        // OTHER's, which the row's private key cannot open. A 2048-bit key with PKCS#1 padding
        // takes up to 245 bytes, well above this short JSON.
        cipher.init(Cipher.ENCRYPT_MODE, (KEY.equals(key) ? RSA : OTHER).getPublic());
        // merchantNo carries the order number; status 2 marks paid and 3 unpaid.
        String notice = JSON.writeValueAsString(m("merchantNo", order, "channelNo", "C" + order, "amount", amount,
                "status", paid ? "2" : "3"));
        return m("data", Base64.getEncoder().encodeToString(cipher.doFinal(notice.getBytes(StandardCharsets.UTF_8))));
    }

    // V8: checksum is the AES/CBC encryption of the payload's MD5 under the channel key.
    private static Map<String, Object> v8(Map<String, Object> payload, String key) throws Exception {
        String md5 = md5(sorted(payload));
        // A random IV per notice: the first 16 characters of a UUID are ASCII, so they make 16
        // bytes, and the IV is sent hex-encoded.
        byte[] iv = UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key string's UTF-8 bytes are the AES key, so KEY and BAD, 16 bytes each, both give
        // AES-128 keys.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        // The MD5 is sent both plain and encrypted; only the encrypted checksum depends on the
        // key.
        return m("algorithm", m("iv", HexFormat.of().formatHex(iv)), "md5", md5, "payload", payload,
                "checksum", Base64.getEncoder().encodeToString(cipher.doFinal(md5.getBytes(StandardCharsets.UTF_8))));
    }

    // JOY signs with SHA512withRSA and sends the signature in the X-SIGN header.
    private static MockHttpServletRequestBuilder rsaSigned(int path, Map<String, Object> fields, String key) throws Exception {
        Signature signature = Signature.getInstance("SHA512withRSA");
        // BAD signs with OTHER's private key, so the signature cannot verify against the row's
        // public key.
        signature.initSign((KEY.equals(key) ? RSA : OTHER).getPrivate());
        // The signed text is the sorted key=value string of the body fields, the same form
        // md5Signed uses.
        signature.update(sorted(fields).getBytes(StandardCharsets.UTF_8));
        return json(path, fields).header("X-SIGN", Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static MockHttpServletRequestBuilder json(int path, Map<String, Object> body) throws Exception {
        // Jackson writes the map in insertion order, nested maps included, as the body of a JSON
        // post.
        return post(URL + path).contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
    }

    private static MockHttpServletRequestBuilder form(int path, Map<String, Object> fields) {
        MockHttpServletRequestBuilder request = post(URL + path).contentType(MediaType.APPLICATION_FORM_URLENCODED);
        // Every value is sent in its string form, so an Integer status arrives as digits.
        fields.forEach((k, v) -> request.param(k, v.toString()));
        return request;
    }

    // OW sends its JSON inside the NoticeParams parameter.
    private static MockHttpServletRequestBuilder noticeParams(int path, Map<String, Object> fields) throws Exception {
        // No content type is set; the JSON travels as a request parameter.
        return post(URL + path).param("NoticeParams", JSON.writeValueAsString(fields));
    }

    private static String md5(String text) {
        try {
            // Lowercase hex of the MD5 of the UTF-8 bytes, since HexFormat.of() writes lowercase;
            // upper() exists for gateways that want uppercase.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    private static String encoded(java.security.Key key) {
        // An RSA public key encodes as X.509 bytes and a private key as PKCS#8, both stored
        // Base64-encoded on the channel rows.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
