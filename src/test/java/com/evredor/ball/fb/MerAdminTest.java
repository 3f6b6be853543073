/*
 * Exercises the admin endpoints of merchant trading through MockMvc against the live context,
 * Redis and the database. Each test signs in a new admin by writing its token straight into Redis,
 * builds merchants and their bank accounts directly through the services, then calls the admin
 * endpoints and checks the rows they change. The player buy endpoints are used only to produce
 * paid orders, and the order timeout job is run directly with the config's timeout set to zero and
 * then restored. Money is sent in display units and checked in stored units, one hundred times
 * larger.
 */
package com.evredor.ball.fb;

import static org.assertj.core.api.Assertions.assertThat;

import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.fb.BallFbConfig;
import com.evredor.ball.bean.dao.fb.BallLoggerFbRecharge;
import com.evredor.ball.bean.dao.fb.BallPlayerFbOrder;
import com.evredor.ball.bean.dao.fb.BallPlayerMer;
import com.evredor.ball.bean.dao.fb.BallPlayerPayAccount;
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

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The admin side of merchant trading: /ball/mer/account, /ball/mer/order, /ball/mer/recharge,
 * /ball/mer/conf and /ball/mer/sale.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class MerAdminTest {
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
    @Autowired
    ScheduledTaskHolder scheduledTasks;

    final ObjectMapper json = new ObjectMapper();
    String adminToken;
    /**
     * The remark expected on orders this admin settles.
     */
    String adminName;

    @BeforeEach
    void admin() {
        adminName = "meradmin" + System.nanoTime();
        BallAdmin admin = BallAdmin.builder().username(adminName).roleId(1L).build();
        adminService.save(admin);
        adminToken = "t" + System.nanoTime();
        // Writes the token entry directly with expiry 600, so the admin needs no login request;
        // call sends adminToken on every request.
        redisUtil.set("admin_token:" + adminToken, String.valueOf(admin.getId()), 600L);
    }

    /**
     * Returns the existing payment method of this type, or saves a new enabled one with rate 1. An
     * existing row keeps its own rate, so fbCredit and the buyer's credit check read the rate
     * instead of assuming 1.
     */
    private BallPaymentManagement payment(int type) {
        BallPaymentManagement payment = paymentService.findByType(type);
        if (payment == null) {
            payment = BallPaymentManagement.builder().name("pay" + type).payType(type).payTypeOnff(1).status(1).unhold(0)
                    .rate("1").minMax("1-100000").currencySymbol("USDT").build();
            paymentService.save(payment);
        }
        return payment;
    }

    /**
     * Account type 2, a unique name and zero balance.
     */
    private BallPlayer player() {
        BallPlayer player = BallPlayer.builder().username("fa" + System.nanoTime()).accountType(2).status(1)
                .superTree("_").balance(0L).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    /** An approved merchant holding balance (stored units), limits 10-5000, one bank account on sale. */
    private BallPlayerMer merchant(long balance) {
        // Each merchant gets its own player, so playerId and playerName pick it out in the admin
        // filters.
        BallPlayer player = player();
        BallPlayerMer mer = BallPlayerMer.builder().version(1L).playerId(player.getId()).playerName(player.getUsername())
                .merName("mer" + player.getId()).superTree("_").balance(balance).frozenBalance(0L).cumulativeBalance(0L)
                .cumulativeSale(0L).cumulativeCount(0).failCount(0).cumulativeGain(0L).todayBalance(0L).todayGain(0L)
                .todayCount(0).status(1).minBalance(10L).maxBalance(5000L).build();
        merService.save(mer);
        // payStatus 1 makes this the enabled account that findByMerIdEnable returns; disabling the
        // merchant turns it to 0.
        BallPlayerPayAccount account = BallPlayerPayAccount.builder().version(1L).merId(mer.getId())
                .playerId(player.getId()).bankName("abc").accountName(mer.getMerName())
                .accountNo("adm" + System.nanoTime()).payName("bank").payStatus(1).build();
        payAccountService.save(account);
        return mer;
    }

    /**
     * Adds the admin token to every request; when a player token was added first, it stays the
     * first token header value.
     */
    private JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
        return json.readTree(mvc.perform(request.header("token", adminToken)).andReturn().getResponse().getContentAsString());
    }

    /**
     * params alternate name and value, each value is sent in its String.valueOf form, and the
     * answer must have code 200.
     */
    private JsonNode form(MockHttpServletRequestBuilder request, Object... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            request.param((String) params[i], String.valueOf(params[i + 1]));
        }
        return ok(call(request));
    }

    /**
     * fields alternate key and value and become one JSON body; unlike form, the answer is not
     * checked here, so callers wrap it in ok or key.
     */
    private JsonNode body(String url, Object... fields) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        return call(MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(map)));
    }

    /**
     * Uses the whole answer as the failure description.
     */
    private static JsonNode ok(JsonNode answer) {
        assertThat(answer.get("code").asInt()).as(answer.toString()).isEqualTo(200);
        return answer;
    }

    /**
     * Asserts the refusal code 103 and returns the first data entry's key, such as e57 or
     * statusError.
     */
    private static String key(JsonNode answer) {
        assertThat(answer.get("code").asInt()).as(answer.toString()).isEqualTo(103);
        return answer.at("/data/0/key").asText();
    }

    /**
     * The merchant's balance change log, newest first.
     */
    private JsonNode changes(BallPlayerMer mer) throws Exception {
        return form(MockMvcRequestBuilders.post("/ball/mer/account/change"), "playerId", mer.getPlayerId()).at("/data/results");
    }

    /** Stored units of an fb recharge of money stored units: the type-1 rate, plus the config's commission. */
    private long fbCredit(long money) {
        // The casts truncate. For example, 2000 at rate 1 gives 2000, and a config rate of 2 would
        // then add 2000 × 2 / 100 = 40.
        long sys = (long) (money * Double.parseDouble(payment(1).getRate()));
        return sys + (long) (sys * Double.parseDouble(fbConfigService.findOne().getRate()) / 100);
    }

    /**
     * Covers filtering by player name and by merchant name with status, an approval check with
     * status 0, an edit that renames and credits, and disabling with status 2, which must disable
     * that merchant's pay accounts and no other merchant's.
     */
    @Test
    void accountsAreListedEditedApprovedAndDisabled() throws Exception {
        BallPlayerMer mer = merchant(0);
        BallPlayerMer other = merchant(0);
        JsonNode byName = form(MockMvcRequestBuilders.post("/ball/mer/account"), "playerName", mer.getPlayerName())
                .at("/data/results");
        assertThat(byName.findValuesAsText("id")).containsExactly(String.valueOf(mer.getId()));
        // An unknown name lists nothing instead of failing.
        assertThat(form(MockMvcRequestBuilders.post("/ball/mer/account"), "playerName", "nobody" + System.nanoTime())
                .at("/data/totalCount").asInt()).isZero();

        ok(body("/ball/mer/account/check", "id", other.getId(), "playerId", other.getPlayerId(), "status", 0));
        assertThat(merService.findById(other.getId()).getStatus()).isZero();
        assertThat(form(MockMvcRequestBuilders.post("/ball/mer/account"), "merName", other.getMerName(), "status", 0)
                .at("/data/results/0/id").asLong()).isEqualTo(other.getId());

        // changeMoney is in display units: 12.5 becomes 1250 stored, is added to both the balance
        // and the cumulative balance, and is logged as change type 4 ending at 1250.
        ok(body("/ball/mer/account/edit", "id", mer.getId(), "merName", "renamed" + mer.getId(), "changeMoney", 12.5,
                "changeType", 1));
        BallPlayerMer edited = merService.findById(mer.getId());
        assertThat(edited.getMerName()).isEqualTo("renamed" + mer.getId());
        assertThat(edited.getBalance()).isEqualTo(1250);
        assertThat(edited.getCumulativeBalance()).isEqualTo(1250);
        assertThat(changes(mer).at("/0/changeType").asInt()).isEqualTo(4);
        assertThat(changes(mer).at("/0/dnedMoney").asLong()).isEqualTo(1250);

        // GET on the edit path takes status as a form parameter; 2 disables the merchant.
        form(MockMvcRequestBuilders.get("/ball/mer/account/edit"), "playerId", mer.getPlayerId(), "status", 2);
        assertThat(merService.findById(mer.getId()).getStatus()).isEqualTo(2);
        assertThat(payAccountService.findByPlayerId(mer.getPlayerId())).extracting(BallPlayerPayAccount::getPayStatus)
                .containsOnly(0);
        assertThat(payAccountService.findByPlayerId(other.getPlayerId())).extracting(BallPlayerPayAccount::getPayStatus)
                .containsOnly(1);
    }

    /**
     * Puts the merchant's id and playerId ahead of the given fields, using four extra slots for
     * the two leading pairs.
     */
    private JsonNode balanceChange(BallPlayerMer mer, Object... fields) throws Exception {
        Object[] all = new Object[fields.length + 4];
        all[0] = "id";
        all[1] = mer.getId();
        all[2] = "playerId";
        all[3] = mer.getPlayerId();
        System.arraycopy(fields, 0, all, 4, fields.length);
        return body("/ball/mer/account/balance_change", all);
    }

    /**
     * Adding 100 gives 10000 and taking 30 leaves 7000. Taking 71 exceeds the 70 left (e57), a
     * zero amount is refused (e55) and a missing changeType is refused (e77), and none of these
     * refusals changes the balance.
     */
    @Test
    void balanceChangeAddsAndTakesAndIsLogged() throws Exception {
        BallPlayerMer mer = merchant(0);
        JsonNode added = ok(balanceChange(mer, "changeMoney", 100, "changeType", 1)).get("data");
        assertThat(added.get("balance").asLong()).isEqualTo(10000);
        ok(balanceChange(mer, "changeMoney", 30, "changeType", 2));
        assertThat(key(balanceChange(mer, "changeMoney", 71, "changeType", 2))).isEqualTo("e57");
        assertThat(key(balanceChange(mer, "changeMoney", 0, "changeType", 1))).isEqualTo("e55");
        assertThat(key(balanceChange(mer, "changeMoney", 5))).isEqualTo("e77");
        assertThat(merService.findById(mer.getId()).getBalance()).isEqualTo(7000);

        JsonNode log = changes(mer);
        // Only the two accepted changes are logged, newest first; the take ran from 10000 to 7000.
        assertThat(log.findValuesAsText("changeMoney")).containsExactly("-3000", "10000");
        assertThat(log.at("/0/initMoney").asLong()).isEqualTo(10000);
        assertThat(log.at("/0/dnedMoney").asLong()).isEqualTo(7000);
        // Filtering by changeType 2 leaves only the take.
        assertThat(form(MockMvcRequestBuilders.post("/ball/mer/account/change"), "playerId", mer.getPlayerId(),
                "changeType", 2).at("/data/totalCount").asInt()).isEqualTo(1);
    }

    /**
     * A repair of 20 credits fbCredit(2000) and leaves one recharge row of status 3. A reback of a
     * pending recharge of 3000 credits fbCredit(3000) and marks it 3, and a second reback of the
     * same row credits nothing.
     */
    @Test
    void repairAndRebackCreditTheMerchantOnce() throws Exception {
        BallPlayerMer mer = merchant(0);
        payment(1);
        ok(body("/ball/mer/account/repair", "playerId", mer.getPlayerId(), "moneyParam", "20"));
        assertThat(merService.findById(mer.getId()).getBalance()).isEqualTo(fbCredit(2000));
        JsonNode repaired = form(MockMvcRequestBuilders.post("/ball/mer/recharge"), "playerName", mer.getPlayerName())
                .at("/data/results");
        assertThat(repaired.size()).isEqualTo(1);
        assertThat(repaired.at("/0/status").asInt()).isEqualTo(3);

        // Pending means status 1; money 3000 stored is the same amount as the moneyParam 30 sent
        // with the reback below.
        BallLoggerFbRecharge pending = BallLoggerFbRecharge.builder().playerId(mer.getPlayerId())
                .playerName(mer.getPlayerName()).superTree("_").money(3000L).orderNo("USFB" + System.nanoTime()).status(1)
                .build();
        pending.setCreatedAt(System.currentTimeMillis());
        fbRechargeService.insert(pending);
        assertThat(form(MockMvcRequestBuilders.post("/ball/mer/recharge"), "orderNo", pending.getOrderNo(), "status", 1)
                .at("/data/results/0/id").asLong()).isEqualTo(pending.getId());
        ok(body("/ball/mer/recharge/reback", "id", pending.getId(), "moneyParam", "30"));
        assertThat(fbRechargeService.findById(pending.getId()).getStatus()).isEqualTo(3);
        long credited = fbCredit(2000) + fbCredit(3000);
        assertThat(merService.findById(mer.getId()).getBalance()).isEqualTo(credited);
        // Not wrapped in ok: only the unchanged balance is required, whatever the answer.
        body("/ball/mer/recharge/reback", "id", pending.getId(), "moneyParam", "30");
        assertThat(merService.findById(mer.getId()).getBalance()).isEqualTo(credited);
        // The credit is logged under the recharge's order number.
        assertThat(changes(mer).findValuesAsText("orderNo")).contains(pending.getOrderNo());
    }

    /** B orders 100.00 from the merchant, picks its account and marks it paid; the order id. */
    private long paidOrder(BallPlayerMer mer, BallPlayer buyer) throws Exception {
        // The buyer's token; call appends the admin token after it.
        String token = authPlayerService.buildToken(buyer);
        long orderId = ok(call(MockMvcRequestBuilders.post("/player/fb/buy").header("token", token)
                .param("id", String.valueOf(mer.getId())).param("money", "100"))).at("/data/id").asLong();
        // The first of the merchant's enabled accounts, the one merchant() created.
        long payId = payAccountService.findByMerIdEnable(mer.getId()).get(0).getId();
        ok(call(MockMvcRequestBuilders.post("/player/fb/buy2").header("token", token).param("id", String.valueOf(orderId))
                .param("payId", String.valueOf(payId))));
        ok(call(MockMvcRequestBuilders.post("/player/fb/buy/payed").header("token", token).param("id", String.valueOf(orderId))));
        return orderId;
    }

    /** Runs the order timeout job as if orderTimeout minutes had passed. */
    private void timeout() {
        // The current config, whose orderTimeout is put back afterwards.
        BallFbConfig conf = fbConfigService.findOne();
        // An edit that holds only the id and orderTimeout 0, so the orders just created are
        // already old enough for the job.
        BallFbConfig edit = BallFbConfig.builder().orderTimeout(0).build();
        edit.setId(conf.getId());
        fbConfigService.edit(edit);
        // The finally restores the timeout even when the job throws, so other tests and the
        // scheduled run see the normal value.
        try {
            orderService.timeoutOrder();
        } finally {
            edit.setOrderTimeout(conf.getOrderTimeout());
            fbConfigService.edit(edit);
        }
    }

    /**
     * Three orders of 100 are placed on a merchant holding 100000, two paid and one not. After the
     * timeout the balance is 100000 − 3 × 10000 + 10000 returned for the unpaid order = 80000, and
     * failCount is 1. Settling a paid order (type 1) credits its buyer, leaves the other paid
     * order's 10000 frozen and refuses a repeat. Failing the other (type 2) returns its 10000 for
     * 90000 and clears the frozen amount.
     */
    @Test
    void timedOutOrdersAreListedAndSettledByTheAdmin() throws Exception {
        assertThat(scheduledTasks.getScheduledTasks()).map(t -> t.getTask().getRunnable().toString())
                .anyMatch(t -> t.endsWith("BallPlayerFbOrderServiceImpl.timeoutOrder"))
                .anyMatch(t -> t.endsWith("BallPlayerMerServiceImpl.dayStatisClear"));
        // The rate of payment type 62 converts the order amount into the buyer's credit.
        BallPaymentManagement credit = payment(62);
        BallPlayerMer mer = merchant(100000);
        BallPlayer buyer = player();
        long released = paidOrder(mer, buyer);
        long returned = paidOrder(mer, player());
        BallPlayer late = player();
        long unpaid = ok(call(MockMvcRequestBuilders.post("/player/fb/buy").header("token", authPlayerService.buildToken(late))
                .param("id", String.valueOf(mer.getId())).param("money", "100"))).at("/data/id").asLong();
        timeout();
        // the unpaid order gives its quota back at once, the paid ones wait for the admin
        BallPlayerMer timedOut = merService.findById(mer.getId());
        assertThat(timedOut.getBalance()).isEqualTo(80000);
        assertThat(timedOut.getFailCount()).isEqualTo(1);
        JsonNode listed = form(MockMvcRequestBuilders.post("/ball/mer/order"), "playerName", buyer.getUsername())
                .at("/data/results/0");
        assertThat(listed.get("id").asLong()).isEqualTo(released);
        // Status 5 is what the timeout leaves on an order, paid or not, as the unpaid order shows
        // below.
        assertThat(listed.get("status").asInt()).isEqualTo(5);

        ok(body("/ball/mer/order/edit", "id", released, "type", 1));
        BallPlayerFbOrder order = orderService.findById(released);
        assertThat(order.getStatus()).isEqualTo(3);
        // The settling admin's name is recorded as the remark.
        assertThat(order.getRemark()).isEqualTo(adminName);
        assertThat(merService.findById(mer.getId()).getFrozenBalance()).isEqualTo(10000);
        // 10000 stored, converted at payment 62's rate and truncated.
        assertThat(playerService.getById(buyer.getId()).getBalance())
                .isEqualTo((long) (10000 * Double.parseDouble(credit.getRate())));
        assertThat(key(body("/ball/mer/order/edit", "id", released, "type", 1))).isEqualTo("statusError");

        ok(body("/ball/mer/order/edit", "id", returned, "type", 2));
        assertThat(orderService.findById(returned).getStatus()).isEqualTo(4);
        assertThat(merService.findById(mer.getId()).getBalance()).isEqualTo(90000);
        assertThat(merService.findById(mer.getId()).getFrozenBalance()).isZero();
        // the unpaid order's quota came back with the timeout, so failing it again returns nothing
        ok(body("/ball/mer/order/edit", "id", unpaid, "type", 2));
        // Failing it again leaves both status 5 and the balance unchanged.
        assertThat(orderService.findById(unpaid).getStatus()).isEqualTo(5);
        assertThat(merService.findById(mer.getId()).getBalance()).isEqualTo(90000);
    }

    /**
     * Reads the config, edits symbol and showH5, then reads both back, showH5 through the sale
     * view; the symbol is unique per run, so a value left from an earlier run cannot pass.
     */
    @Test
    void configIsReadAndEdited() throws Exception {
        BallFbConfig conf = fbConfigService.findOne();
        JsonNode read = ok(call(MockMvcRequestBuilders.get("/ball/mer/conf"))).get("data");
        assertThat(read.get("id").asLong()).isEqualTo(conf.getId());
        String symbol = "S" + System.nanoTime() % 10000;
        ok(body("/ball/mer/conf", "id", conf.getId(), "currencySymbol", symbol, "showH5", 1));
        assertThat(ok(call(MockMvcRequestBuilders.get("/ball/mer/conf"))).at("/data/currencySymbol").asText()).isEqualTo(symbol);
        assertThat(ok(call(MockMvcRequestBuilders.get("/ball/mer/sale"))).at("/data/showH5").asInt()).isEqualTo(1);
    }

    /**
     * The sale view joins each pay account with its merchant's name and limits, and both POST and
     * PUT list by merId. After the merchant is renamed, editing the account sets its accountName
     * to the new merchant name, although the body sends none.
     */
    @Test
    void saleAccountsAreListedAndEdited() throws Exception {
        BallPlayerMer mer = merchant(0);
        BallPlayerPayAccount account = payAccountService.findByPlayerId(mer.getPlayerId()).get(0);
        JsonNode listed = form(MockMvcRequestBuilders.post("/ball/mer/sale"), "merId", mer.getId()).at("/data/results/0");
        assertThat(listed.get("accountNo").asText()).isEqualTo(account.getAccountNo());
        assertThat(listed.get("merName").asText()).isEqualTo(mer.getMerName());
        // 5000 is the maxBalance that merchant() sets.
        assertThat(listed.get("maxBalance").asLong()).isEqualTo(5000);
        assertThat(form(MockMvcRequestBuilders.put("/ball/mer/sale"), "merId", mer.getId())
                .at("/data/results/0/id").asLong()).isEqualTo(account.getId());

        ok(body("/ball/mer/account/edit", "id", mer.getId(), "merName", "new" + mer.getId()));
        String accountNo = "edited" + System.nanoTime();
        ok(body("/ball/mer/sale/edit", "id", account.getId(), "merId", mer.getId(), "bankName", "xyz", "payName", "bank",
                "accountNo", accountNo));
        BallPlayerPayAccount edited = payAccountService.findById(account.getId());
        assertThat(edited.getAccountNo()).isEqualTo(accountNo);
        assertThat(edited.getBankName()).isEqualTo("xyz");
        assertThat(edited.getAccountName()).isEqualTo("new" + mer.getId());
    }
}
