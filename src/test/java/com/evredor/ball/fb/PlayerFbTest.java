/*
 * Drives the player-side merchant trading endpoints end to end through MockMvc against a Spring
 * Boot server on a random port, plus real WebSocket clients for the order chat. Each test builds
 * fresh players and an admin token, names them with System.nanoTime() so rows from other tests
 * never collide, and reaches state through the same sequence a user would follow: open an account,
 * admin approval, admin quota grant, sale limits, a listed pay account, then buy, pay and release.
 * The helpers post, get and admin all end in call, which attaches the right token header and
 * parses the JSON answer. ok and key then assert the response code, 200 for success and 103 for a
 * refusal carrying a message key.
 */
package com.evredor.ball.fb;

import static org.assertj.core.api.Assertions.assertThat;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallLoggerFbRecharge;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.fb.IBallFbConfigService;
import com.evredor.ball.service.fb.IBallLoggerFbRechargeService;
import com.evredor.ball.service.fb.IBallPlayerFbOrderService;
import com.evredor.ball.service.fb.IBallPlayerMerAccountService;
import com.evredor.ball.service.fb.IBallPlayerMerService;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.utils.RedisUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.StandInHosts;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Merchant P2P trading as players run it (/player/fb/**) and the order chat socket
 * (/player/ws/{token}/{orderId}); the admin steps a merchant needs go through /ball/mer/account.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class PlayerFbTest {
    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    AuthPlayerService authPlayerService;
    @Autowired
    BallAdminService adminService;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallFbConfigService fbConfigService;
    @Autowired
    IBallPaymentManagementService paymentService;
    @Autowired
    IBallPlayerMerService merService;
    @Autowired
    IBallPlayerMerAccountService payAccountService;
    @Autowired
    IBallPlayerFbOrderService orderService;
    @Autowired
    IBallLoggerFbRechargeService fbRechargeService;
    /**
     * The real server port, needed only for the WebSocket URL, because MockMvc calls never open a
     * socket.
     */
    @LocalServerPort
    int port;

    /**
     * Shared parser for every MockMvc answer; Client.next creates its own because it runs on the
     * socket's threads.
     */
    final ObjectMapper json = new ObjectMapper();
    /**
     * Token of the admin created in setUp, sent with every /ball/mer/account call.
     */
    String adminToken;

    /**
     * Pairs a saved player with the login token built for it, so helpers can both send requests as
     * that player and look up its rows.
     */
    record P(BallPlayer player, String token) {
        long id() {
            return player.getId();
        }
    }

    @BeforeEach
    void setUp() {
        // Resets the config row before each test, because
        // twoSocketsOnAnOrderChatAndHearTheOrderSteps switches wsConfig to 0 and a later test
        // would otherwise inherit that.
        config(1);
        BallAdmin admin = BallAdmin.builder().username("fbadmin" + System.nanoTime()).roleId(1L).build();
        adminService.save(admin);
        adminToken = "t" + System.nanoTime();
        // Stores the admin id under admin_token:<token> with 600 as the expiry argument, which is
        // how the admin calls authorise.
        redisUtil.set("admin_token:" + adminToken, String.valueOf(admin.getId()), 600L);
    }

    private void config(int wsConfig) {
        // Bank pay type with the bank list "abc" and "xyz" split on the newline, three cancels
        // allowed per day and rate "5"; the sale tests rely on exactly these two bank names.
        BallFbConfig conf = BallFbConfig.builder().payTypes("[{\"name\":\"bank\",\"banks\":\"abc\\nxyz\"}]")
                .wsConfig(wsConfig).dayCancel(3).minSale(0).maxCards(0).orderTimeout(30).rate("5").build();
        // Edits the existing single row found by findOne, so a config row must already exist; with
        // none, getId would fail on null.
        conf.setId(fbConfigService.findOne().getId());
        fbConfigService.edit(conf);
    }

    /** The payment row of a type, made with rate 1 when there is none. */
    private BallPaymentManagement payment(int type) {
        // An existing row of the type is reused as it is, so its rate may not be 1; callers read
        // getRate() rather than assuming it.
        BallPaymentManagement payment = paymentService.findByType(type);
        if (payment == null) {
            payment = BallPaymentManagement.builder().name("pay" + type).payType(type).payTypeOnff(1).status(1).unhold(0)
                    .rate("1").minMax("1-100000").currencySymbol("USDT").build();
            paymentService.save(payment);
        }
        return payment;
    }

    private P player(int accountType) {
        // accountType 2 is the ordinary player; tests pass 1 where they expect the "tester"
        // refusals. Balance starts at 0 so credited amounts can be compared exactly.
        BallPlayer player = BallPlayer.builder().username("fb" + System.nanoTime()).accountType(accountType).status(1)
                .superTree("_").balance(0L).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return new P(player, authPlayerService.buildToken(player));
    }

    private long balance(P p) {
        return playerService.getById(p.id()).getBalance();
    }

    /**
     * Every request goes through here, so each one carries the token header and every answer must
     * be JSON.
     */
    private JsonNode call(MockHttpServletRequestBuilder request, String token) throws Exception {
        return json.readTree(mvc.perform(request.header("token", token)).andReturn().getResponse().getContentAsString());
    }

    private JsonNode post(String url, P who, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(url);
        // Parameters come as name, value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return call(request, who.token());
    }

    private JsonNode get(String url, P who) throws Exception {
        return call(MockMvcRequestBuilders.get(url), who.token());
    }

    /**
     * Admin endpoints take a JSON body instead of form parameters.
     */
    private JsonNode admin(String url, Map<String, Object> body) throws Exception {
        return call(MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body)), adminToken);
    }

    /**
     * Returns the answer so a call can be checked and read in one expression; the whole answer is
     * the assertion description so a failure shows its message key.
     */
    private static JsonNode ok(JsonNode answer) {
        assertThat(answer.get("code").asInt()).as(answer.toString()).isEqualTo(200);
        return answer;
    }

    /**
     * 103 marks a refused request; the message key sits in the first element of data, for example
     * "accountApplying".
     */
    private static String key(JsonNode answer) {
        assertThat(answer.get("code").asInt()).as(answer.toString()).isEqualTo(103);
        return answer.at("/data/0/key").asText();
    }

    /**
     * Lets await take a lambda whose body makes requests that throw checked exceptions, which
     * Supplier would not allow.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to 5 s for what another thread does (the new-order message, a socket close). */
    private static void await(Check check) throws Exception {
        // 100 rounds of 50 ms gives the 5 s limit; the loop stops as soon as the check holds.
        for (int i = 0; i < 100 && !check.holds(); i++) {
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a condition that never held fails the test rather
        // than passing silently.
        assertThat(check.holds()).isTrue();
    }

    /** A opens a merchant account with the code sent to the phone; the answer of open. */
    private JsonNode open(P a) throws Exception {
        // Puts the expected phone code for 300 before the request, since open compares the
        // submitted code with this key.
        redisUtil.set("ball_player_phone_code:" + a.id(), "2468", 300L);
        return post("/player/fb/open", a, "name", "mer" + a.id(), "code", "2468");
    }

    /**
     * A's merchant account, approved by the admin, granted quota (display units), with limits
     * 10-5000 and one bank account on sale.
     */
    private long merchant(P a, int quota) throws Exception {
        // Order matters: approval must come before the limit and sale calls, which refuse an
        // applying account, as saleLimitNeedsAnApprovedAccountAndMaxNotBelowMin shows.
        long merId = ok(open(a)).at("/data/id").asLong();
        ok(admin("/ball/mer/account/check", Map.of("id", merId, "playerId", a.id(), "status", 1)));
        // changeType 1 adds quota, which info then reports times 100, so a quota of 1000 shows as
        // balance 100000.
        ok(admin("/ball/mer/account/balance_change",
                Map.of("id", merId, "playerId", a.id(), "changeMoney", quota, "changeType", 1)));
        // Buy amounts must then fall within 10 to 5000;
        // buyRefusesWhatTheSaleCannotHoldAndStepsOutOfTurn probes both ends.
        ok(post("/player/fb/sale/limit", a, "bmin", "10", "bmax", "5000"));
        // Lists a bank account with bank "abc" so buy1 has a pay account to offer; the account
        // number is unique per call because duplicates are refused.
        ok(post("/player/fb/sale", a, "type", "bank", "bankName", "abc", "accountNo", "acc" + System.nanoTime()));
        return merId;
    }

    /**
     * Places a buy order for money in display units and returns the new order id.
     */
    private long order(P b, long merId, String money) throws Exception {
        return ok(post("/player/fb/buy", b, "id", String.valueOf(merId), "money", money)).at("/data/id").asLong();
    }

    /** B picks the merchant's first pay account and marks the order paid. */
    private void pay(P b, long orderId) throws Exception {
        // buy1 lists the merchant's pay accounts; buy2 ties the first to the order and payed moves
        // it on, and all three must run in this sequence.
        long payId = ok(post("/player/fb/buy1", b, "id", String.valueOf(orderId))).at("/data/0/id").asLong();
        ok(post("/player/fb/buy2", b, "id", String.valueOf(orderId), "payId", String.valueOf(payId)));
        ok(post("/player/fb/buy/payed", b, "id", String.valueOf(orderId)));
    }

    private JsonNode info(P a) throws Exception {
        return ok(get("/player/fb/info", a)).get("data");
    }

    @Test
    void confShowsTheConfiguredPayTypes() throws Exception {
        // The bank list string from config is returned split into banksArr, so index 1 is the
        // second name.
        JsonNode conf = ok(get("/player/fb/conf", player(2))).get("data");
        assertThat(conf.at("/payTypeList/0/banksArr/1").asText()).isEqualTo("xyz");
        assertThat(conf.get("dayCancel").asInt()).isEqualTo(3);
    }

    @Test
    void openNeedsTheCodeARealAccountAndHappensOnce() throws Exception {
        P a = player(2);
        redisUtil.set("ball_player_phone_code:" + a.id(), "2468", 300L);
        // a code that is not the phone's is then tried as the mail code, which was never sent
        assertThat(key(post("/player/fb/open", a, "name", "x", "code", "1357"))).isEqualTo("phoneCodeTimeout");
        JsonNode opened = ok(open(a)).get("data");
        assertThat(opened.get("status").asInt()).isZero();
        assertThat(merService.findByPlayerId(a.id()).getMerName()).isEqualTo("mer" + a.id());
        // A second open while the first is still unapproved is refused with the applying key, not
        // allowed as a duplicate.
        assertThat(key(open(a))).isEqualTo("accountApplying");
        // A tester account (type 1) may not open a merchant account at all.
        assertThat(key(open(player(1)))).isEqualTo("testerCatnot");
    }

    @Test
    void saleLimitNeedsAnApprovedAccountAndMaxNotBelowMin() throws Exception {
        P a = player(2);
        long merId = ok(open(a)).at("/data/id").asLong();
        // Limits can't be set before the admin approves the account.
        assertThat(key(post("/player/fb/sale/limit", a, "bmin", "10", "bmax", "500"))).isEqualTo("accountApplying");
        ok(admin("/ball/mer/account/check", Map.of("id", merId, "playerId", a.id(), "status", 1)));
        assertThat(key(post("/player/fb/sale/limit", a, "bmin", "500", "bmax", "10"))).isEqualTo("maxMustBigger");
        // Equal min and max are accepted, so the rule is max not below min.
        ok(post("/player/fb/sale/limit", a, "bmin", "20", "bmax", "20"));
        JsonNode info = info(a);
        assertThat(info.get("minBalance").asLong()).isEqualTo(20);
        assertThat(info.get("maxBalance").asLong()).isEqualTo(20);
    }

    @Test
    void saleAccountsGoOnAndOffSale() throws Exception {
        P a = player(2);
        long merId = merchant(a, 1000);
        P b = player(2);
        String listed = "/data/results";
        // "nope" is not in the configured list "abc\nxyz", so the bank type is rejected.
        assertThat(key(post("/player/fb/sale", a, "type", "bank", "bankName", "nope", "accountNo", "n" + a.id())))
                .isEqualTo("typeNotExist");
        String accountNo = "no" + System.nanoTime();
        long accountId = ok(post("/player/fb/sale", a, "type", "bank", "bankName", "xyz", "accountNo", accountNo))
                .at("/data/id").asLong();
        // The same account number a second time is refused.
        assertThat(key(post("/player/fb/sale", a, "type", "bank", "bankName", "xyz", "accountNo", accountNo)))
                .isEqualTo("accountNoExist");
        JsonNode mine = ok(post("/player/fb/sale/me", a)).get("data");
        // Two accounts: the "abc" one from merchant() and the "xyz" one just added; both carry the
        // merchant name as account name.
        assertThat(mine.size()).isEqualTo(2);
        assertThat(mine.findValuesAsText("accountName")).containsOnly("mer" + a.id());

        // A large page size keeps the merchant on one page among rows from other tests.
        JsonNode sales = ok(post("/player/fb/sale_list", b, "pageSize", "1000")).at(listed);
        assertThat(sales.findValuesAsText("id")).contains(String.valueOf(merId));
        // Merchants never see their own sale in the list.
        assertThat(ok(post("/player/fb/sale_list", a, "pageSize", "1000")).at(listed).findValuesAsText("id"))
                .doesNotContain(String.valueOf(merId));

        // Another player can't take the merchant's account off sale.
        assertThat(key(post("/player/fb/soldout", b, "id", String.valueOf(accountId)))).isEqualTo("error");
        // All of the merchant's accounts go off sale, after which the merchant drops out of other
        // players' lists.
        for (JsonNode account : mine) {
            ok(post("/player/fb/soldout", a, "id", account.get("id").asText()));
        }
        // payStatus 0 is off sale.
        assertThat(payAccountService.findById(accountId).getPayStatus()).isZero();
        assertThat(key(post("/player/fb/soldout", a, "id", String.valueOf(accountId)))).isEqualTo("alreadySoldout");
        assertThat(ok(post("/player/fb/sale_list", b, "pageSize", "1000")).at(listed).findValuesAsText("id"))
                .doesNotContain(String.valueOf(merId));
        // Putting one account back on sale is enough to list the merchant again, also when
        // filtered by type bank.
        ok(post("/player/fb/resale", a, "id", String.valueOf(accountId)));
        assertThat(key(post("/player/fb/resale", a, "id", String.valueOf(accountId)))).isEqualTo("alreadySale");
        assertThat(ok(post("/player/fb/sale_list", b, "pageSize", "1000", "type", "bank")).at(listed)
                .findValuesAsText("id")).contains(String.valueOf(merId));
    }

    @Test
    void aBuyerOrdersPaysAndTheMerchantReleases() throws Exception {
        // Type 62 is the payment row whose rate converts the released amount into the buyer's
        // balance.
        BallPaymentManagement credit = payment(62);
        P a = player(2);
        long merId = merchant(a, 1000);
        P b = player(2);
        // bmin 250 filters the list; the merchant's limit of 10 to 5000 covers it.
        JsonNode listed = ok(post("/player/fb/sale_list", b, "pageSize", "1000", "bmin", "250")).at("/data/results");
        assertThat(listed.findValuesAsText("id")).contains(String.valueOf(merId));

        long orderId = order(b, merId, "250");
        // Ordering 250 moves 25000 of the 100000 quota into frozenBalance, leaving 75000.
        assertThat(info(a).get("balance").asLong()).isEqualTo(75000);
        assertThat(info(a).get("frozenBalance").asLong()).isEqualTo(25000);
        pay(b, orderId);
        // Release by the merchant after the buyer has paid; the frozen part is not returned but
        // counted as sold.
        ok(post("/player/fb/buy/end", a, "id", String.valueOf(orderId)));

        JsonNode mer = info(a);
        assertThat(mer.get("balance").asLong()).isEqualTo(75000);
        assertThat(mer.get("frozenBalance").asLong()).isZero();
        assertThat(mer.get("cumulativeSale").asLong()).isEqualTo(25000);
        // Buyer is credited 25000 times the rate; with rate "1" that is 25000.
        assertThat(balance(b)).isEqualTo((long) (25000 * Double.parseDouble(credit.getRate())));

        JsonNode bought = ok(post("/player/fb/sale/player/order", b)).at("/data/results/0");
        assertThat(bought.get("id").asLong()).isEqualTo(orderId);
        assertThat(bought.get("status").asInt()).isEqualTo(3);
        assertThat(bought.get("payName").asText()).isEqualTo("bank");
        // Status 3 is the released order, as the buyer's own list also shows.
        JsonNode sold = ok(post("/player/fb/sale/mer/order", a, "status", "3", "time", "1")).at("/data/results/0");
        assertThat(sold.get("id").asLong()).isEqualTo(orderId);
        assertThat(sold.get("money").asLong()).isEqualTo(25000);

        JsonNode detail = ok(post("/player/fb/sale/order/detail", a, "id", String.valueOf(orderId))).get("data");
        assertThat(detail.at("/payType/bankName").asText()).isEqualTo("abc");
        assertThat(ok(post("/player/fb/sale/order/detail", b, "id", String.valueOf(orderId))).at("/data/status").asInt())
                .isEqualTo(3);
        // A third player who is in neither side of the order is refused the detail.
        assertThat(post("/player/fb/sale/order/detail", player(2), "id", String.valueOf(orderId)).get("msg").asText())
                .isEqualTo("error");
    }

    @Test
    void buyRefusesWhatTheSaleCannotHoldAndStepsOutOfTurn() throws Exception {
        P a = player(2);
        long merId = merchant(a, 1000);
        P b = player(2);
        String mer = String.valueOf(merId);
        // 1500 exceeds the 1000 quota; 5 and 6000 fall outside the 10 to 5000 limit.
        assertThat(key(post("/player/fb/buy", b, "id", mer, "money", "1500"))).isEqualTo("balanceNotEnough");
        assertThat(key(post("/player/fb/buy", b, "id", mer, "money", "5"))).isEqualTo("balanceMinOrMax");
        assertThat(key(post("/player/fb/buy", b, "id", mer, "money", "6000"))).isEqualTo("balanceMinOrMax");
        // A merchant can't buy from itself, and a tester can't buy at all.
        assertThat(key(post("/player/fb/buy", a, "id", mer, "money", "100"))).isEqualTo("cannotBuySelf");
        assertThat(key(post("/player/fb/buy", player(1), "id", mer, "money", "100"))).isEqualTo("testerCatnotBuy");
        // None of the refused orders froze any quota.
        assertThat(info(a).get("balance").asLong()).isEqualTo(100000);

        long orderId = order(b, merId, "100");
        // One open order per buyer: the second is refused while the first is unfinished.
        assertThat(key(post("/player/fb/buy", b, "id", mer, "money", "100"))).isEqualTo("hasUnFinishOrder");
        // Release before payment is a status error; only the buyer may mark paid, and not before
        // picking a pay account.
        assertThat(key(post("/player/fb/buy/end", a, "id", String.valueOf(orderId)))).isEqualTo("statusError");
        assertThat(post("/player/fb/buy/payed", a, "id", String.valueOf(orderId)).get("msg").asText()).isEqualTo("error");
        assertThat(post("/player/fb/buy/payed", b, "id", String.valueOf(orderId)).get("msg").asText()).isEqualTo("error");
        pay(b, orderId);
        // After payment the buyer still can't release; only the merchant can.
        assertThat(post("/player/fb/buy/end", b, "id", String.valueOf(orderId)).get("msg").asText()).isEqualTo("error");
        // The 100 ordered stays frozen as 10000 until release.
        assertThat(info(a).get("frozenBalance").asLong()).isEqualTo(10000);
    }

    @Test
    void cancellingReturnsTheQuotaAndIsCountedPerDay() throws Exception {
        P a = player(2);
        long merId = merchant(a, 1000);
        P b = player(2);
        // Three cancels match dayCancel 3 from config.
        for (int i = 0; i < 3; i++) {
            long orderId = order(b, merId, "100");
            // Only the buyer may cancel, and cancelling twice is a status error.
            assertThat(key(post("/player/fb/buy/cancel", a, "id", String.valueOf(orderId), "remark", "no"))).isEqualTo("error");
            ok(post("/player/fb/buy/cancel", b, "id", String.valueOf(orderId), "remark", "changed my mind"));
            assertThat(key(post("/player/fb/buy/cancel", b, "id", String.valueOf(orderId), "remark", "again")))
                    .isEqualTo("statusError");
        }
        JsonNode info = info(a);
        // Each cancel unfroze its 10000, so the full quota is back.
        assertThat(info.get("balance").asLong()).isEqualTo(100000);
        assertThat(info.get("frozenBalance").asLong()).isZero();
        assertThat(ok(post("/player/fb/sale/player/order", b, "status", "4")).at("/data/totalCount").asInt()).isEqualTo(3);
        // The fourth order of the day is refused once the daily cancel count is used up.
        assertThat(key(post("/player/fb/buy", b, "id", String.valueOf(merId), "money", "100"))).isEqualTo("dayCancelMax");

        // Buyer stats as the merchant sees them: no completed orders out of three in total.
        JsonNode buyer = ok(post("/player/fb/info/buyer", a, "id", String.valueOf(b.id()))).get("data");
        assertThat(buyer.get("playerName").asText()).isEqualTo(b.player().getUsername());
        assertThat(buyer.get("orders").asInt()).isZero();
        assertThat(buyer.get("ordersTotal").asInt()).isEqualTo(3);
        // Seller stats as the buyer sees them, counting the three cancelled orders.
        JsonNode saler = ok(post("/player/fb/info/saler", b, "id", String.valueOf(merId))).get("data");
        assertThat(saler.get("orderTotal").asInt()).isEqualTo(3);
        assertThat(saler.get("cumulativeCount").asInt()).isEqualTo(3);
    }

    @Test
    void ordersLeaveMessagesForEachSide() throws Exception {
        P a = player(2);
        long merId = merchant(a, 1000);
        P b = player(2);
        long orderId = order(b, merId, "100");
        // The new-order message is written by another thread, so the test waits for it before
        // paying.
        await(() -> post("/player/fb/msg/saler", a, "unread", "0").at("/data/totalCount").asInt() == 1);
        pay(b, orderId);
        ok(post("/player/fb/buy/end", a, "id", String.valueOf(orderId)));

        JsonNode toMer = ok(post("/player/fb/msg/saler", a, "unread", "0")).at("/data/results");
        // Newest first: type 3 for the payment, then type 1 for the new order.
        assertThat(toMer.findValuesAsText("msgType")).containsExactly("3", "1");
        assertThat(toMer.get(0).get("orderNo").asText()).isEqualTo(orderService.findById(orderId).getOrderNo());
        // the merchant's pay account (type 2) is stored as read already, the release (type 4) is not
        JsonNode toBuyer = ok(post("/player/fb/msg/buyer", b)).at("/data/results");
        assertThat(toBuyer.findValuesAsText("msgType")).containsExactly("4", "2");
        assertThat(toBuyer.at("/1/content").asText()).contains("\"accountName\":\"mer" + a.id() + "\"");
        assertThat(ok(post("/player/fb/msg/buyer", b, "unread", "0")).at("/data/results").findValuesAsText("msgType"))
                .containsExactly("4");

        // The first check reports a message and the second reports none, so the check itself
        // clears the flag.
        assertThat(ok(get("/player/fb/msg/has", a)).get("data").toString()).isEqualTo("{\"hasMsg\":1,\"sender\":1}");
        assertThat(ok(get("/player/fb/msg/has", a)).get("data").toString()).isEqualTo("{\"hasMsg\":0,\"sender\":-1}");
        assertThat(ok(get("/player/fb/msg/has", b)).get("data").toString()).isEqualTo("{\"hasMsg\":1,\"sender\":0}");

        // Reading the payment message leaves only the new-order message unread; unread 1 lists the
        // read ones.
        ok(post("/player/fb/msg/read", a, "id", toMer.get(0).get("id").asText()));
        assertThat(ok(post("/player/fb/msg/saler", a, "unread", "0")).at("/data/results").findValuesAsText("msgType"))
                .containsExactly("1");
        assertThat(ok(post("/player/fb/msg/saler", a, "unread", "1")).at("/data/results").findValuesAsText("msgType"))
                .containsExactly("3");
        JsonNode detail = ok(post("/player/fb/sale/order/detail", a, "id", String.valueOf(orderId))).get("data");
        // One unread message remains on this order.
        assertThat(detail.get("unread").asInt()).isEqualTo(1);
    }

    @Test
    void rechargePreShowsTheMerchantPayment() throws Exception {
        // Ensures a type 1 row exists, the row the pre-recharge answer shows.
        BallPaymentManagement payment = payment(1);
        JsonNode pre = ok(get("/player/fb/recharge_pre", player(2))).get("data");
        assertThat(pre.get("id").asLong()).isEqualTo(payment.getId());
        assertThat(pre.get("rate").asText()).isEqualTo(payment.getRate());
        assertThat(pre.get("minMax").asText()).isEqualTo(payment.getMinMax());
    }

    @Test
    void rechargeAsksTheGatewayForALinkAndKeepsTheOrder() throws Exception {
        // Port 18140 is the one the gateway URL below points at; the finally block stops it even
        // when an assertion fails.
        StandInHosts hosts = StandInHosts.start(18140);
        try {
            // sort is set to the current seconds and the name is unique per run, so this row is
            // not mixed up with earlier type 1 rows.
            BallPaymentManagement usdt = BallPaymentManagement.builder().name("fbusdt" + System.nanoTime()).payType(1)
                    .payTypeOnff(1).status(1).unhold(0).sort((int) (System.currentTimeMillis() / 1000)).rate("1")
                    .minMax("10-5000").currencySymbol("USDT").ustdCallbackPath("/pay/callback/1")
                    .ustdServer("http://127.0.0.1:18140/pay/usdt").build();
            paymentService.save(usdt);
            P a = player(2);
            String payId = String.valueOf(usdt.getId());
            // Recharge needs a merchant account; an unapproved one is enough.
            assertThat(key(post("/player/fb/recharge", a, "money", "120", "payId", payId))).isEqualTo("accountNotExist");
            ok(open(a));
            // 5 is below the row's 10 to 5000 range.
            assertThat(key(post("/player/fb/recharge", a, "money", "5", "payId", payId))).isEqualTo("payMoneyTooMinOrMax");
            JsonNode link = ok(post("/player/fb/recharge", a, "money", "120", "payId", payId)).get("data");
            // The gateway receives the amount as 120.0.
            assertThat(link.get("AccountOrders").asText()).isEqualTo("120.0");
            // An immediate second recharge is refused as too frequent.
            assertThat(key(post("/player/fb/recharge", a, "money", "120", "payId", payId))).isEqualTo("payFrequently");

            BallLoggerFbRecharge order = fbRechargeService.findByOrderId(link.get("PlatformOrder").asText());
            assertThat(order.getOrderNo()).startsWith("USFB");
            assertThat(order.getPlayerId()).isEqualTo(a.id());
            // Stored times 100: 120 becomes 12000, with status 1.
            assertThat(order.getMoney()).isEqualTo(12000);
            assertThat(order.getStatus()).isEqualTo(1);
        } finally {
            hosts.stop();
        }
    }

    /** Collects the text frames one socket receives. */
    static class Client implements WebSocket.Listener {
        /**
         * Complete messages, handed from the socket's thread to the test thread.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Holds the pieces of a message until the last piece arrives.
         */
        final StringBuilder part = new StringBuilder();
        /**
         * Close reason, written on the socket's thread and read by await.
         */
        volatile String closed;

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            // A text message can arrive in several pieces; only the piece with last set completes
            // it.
            part.append(data);
            if (last) {
                received.add(part.toString());
                part.setLength(0);
            }
            // Asks for the next message; without it delivery stops after this one.
            socket.request(1);
            // Null tells the socket the data can be released at once.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
            // Records the reason so the test can see why the server closed.
            closed = reason;
            return null;
        }

        /** The next frame that holds the text, skipping others. */
        JsonNode next(String contains) throws Exception {
            while (true) {
                // Each wait is up to 5 s; a null means no frame came and the assertion fails.
                String frame = received.poll(5, TimeUnit.SECONDS);
                assertThat(frame).as("a frame with " + contains).isNotNull();
                if (frame.contains(contains)) {
                    return new ObjectMapper().readTree(frame);
                }
            }
        }
    }

    private WebSocket connect(P who, long orderId, Client client) {
        // The token and order id in the path decide who joins which order's chat.
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:" + port + "/player/ws/" + who.token() + "/" + orderId), client).join();
    }

    @Test
    void wsInfoNamesTheSocket() throws Exception {
        // The answer is plain text, not JSON, so call can't parse it.
        assertThat(mvc.perform(MockMvcRequestBuilders.get("/player/fb/ws_info").header("token", player(2).token())).andReturn().getResponse()
                .getContentAsString()).isEqualTo("ws info");
    }

    @Test
    void twoSocketsOnAnOrderChatAndHearTheOrderSteps() throws Exception {
        P a = player(2);
        long merId = merchant(a, 1000);
        P b = player(2);
        long orderId = order(b, merId, "100");
        // The new-order message must exist before joining, since the join history is checked to
        // hold it.
        await(() -> post("/player/fb/msg/saler", a, "unread", "0").at("/data/totalCount").asInt() == 1);
        // each side gets the order's history once it has joined
        Client merchant = new Client();
        WebSocket merSocket = connect(a, orderId, merchant);
        // A merchant joining gets the order's messages so far: only the new-order one.
        assertThat(merchant.next("results").get("results").findValuesAsText("msgType")).containsExactly("1");
        Client buyer = new Client();
        WebSocket buyerSocket = connect(b, orderId, buyer);
        buyer.next("results");

        // sender 0 is the buyer and 1 the merchant.
        buyerSocket.sendText("hello", true).join();
        JsonNode heard = merchant.next("hello");
        assertThat(heard.get("sender").asInt()).isZero();
        assertThat(heard.get("orderId").asLong()).isEqualTo(orderId);
        merSocket.sendText("welcome", true).join();
        assertThat(buyer.next("welcome").get("sender").asInt()).isEqualTo(1);

        assertThat(ok(post("/player/fb/msg/saler", a, "unread", "0")).at("/data/results").findValuesAsText("content"))
                .contains("hello");
        assertThat(ok(get("/player/fb/msg/has", a)).at("/data/hasMsg").asInt()).isEqualTo(1);
        assertThat(ok(post("/player/fb/msg/buyer", b, "unread", "0")).at("/data/results").findValuesAsText("content"))
                .contains("welcome");

        pay(b, orderId);
        // Paying pushes the pay-account message to the buyer and the paid message to the merchant.
        assertThat(buyer.next("\"msgType\":2").get("sender").asInt()).isEqualTo(1);
        assertThat(merchant.next("\"msgType\":3").get("sender").asInt()).isZero();

        // A new order from another buyer reaches the merchant's open socket too.
        P b2 = player(2);
        long second = order(b2, merId, "50");
        assertThat(merchant.next("\"msgType\":1").get("orderId").asLong()).isEqualTo(second);

        // A later socket on the same order gets the saved chat in its history.
        Client late = new Client();
        connect(b, orderId, late);
        JsonNode history = late.next("results");
        assertThat(history.get("results").findValuesAsText("content")).contains("hello", "welcome");

        // With wsConfig 0 chat still reaches the other side but is not saved.
        config(0);
        buyerSocket.sendText("unsaved", true).join();
        assertThat(merchant.next("unsaved").get("content").asText()).isEqualTo("unsaved");
        assertThat(ok(post("/player/fb/msg/saler", a)).at("/data/results").findValuesAsText("content"))
                .doesNotContain("unsaved");

        Client stranger = new Client();
        // A player in neither side of the order is disconnected with reason "error".
        connect(player(2), orderId, stranger);
        await(() -> "error".equals(stranger.closed));
        // Closes both sockets normally so the test leaves no session open.
        merSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        buyerSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
}
