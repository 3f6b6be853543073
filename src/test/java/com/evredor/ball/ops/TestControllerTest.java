/*
 * Calls the operations endpoints under /test through MockMvc and checks their JSON answers and
 * their effects on rows, on the admin chat and on requests received by the local HTTP host. Keyed
 * endpoints refuse a second use of one key within ten seconds. call therefore waits out the last
 * use recorded in a static map, and callNow skips that wait to provoke the refusal. Past days are
 * derived from new row ids, so this run's rows on those days are its own. The main test runs a
 * list of Case entries in order: each one is a path, its parameters and a condition polled after
 * the call.
 */
package com.evredor.ball.ops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallCommissionStrategy;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallGameLossPerCent;
import com.evredor.ball.bean.dao.BallLoggerBack;
import com.evredor.ball.bean.dao.BallLoggerBackYmd;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallLoggerWithdrawal;
import com.evredor.ball.bean.dao.BallMenu;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerAimMonth;
import com.evredor.ball.bean.dao.BallSafeChange;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dao.BallTimezone;
import com.evredor.ball.bean.dao.BallVip;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import com.evredor.ball.mapper.BallCommissionStrategyMapper;
import com.evredor.ball.service.admin.BallMenuService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallGameLossPerCentService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallLoggerBackYmdService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallLoggerWithdrawalService;
import com.evredor.ball.service.admin.IBallPlayerAimMonthService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallRechargeStatisService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.admin.IBallTimezoneService;
import com.evredor.ball.service.admin.IBallVipService;
import com.evredor.ball.service.incentive.IBallIncentiveStatisService;
import com.evredor.ball.service.incentive.IBallTeamIncentiveService;
import com.evredor.ball.service.safe.IBallSafeChangeService;
import com.evredor.ball.utils.PasswordUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;
import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The operations endpoints under /test: status, the key-guarded hidden and open calls, autotest
 * and menu.
 */
class TestControllerTest extends OpsContext {
    /**
     * The refusal text the endpoints give when a key is used again within ten seconds.
     */
    static final String TEN_SECONDS = "10s内只能请求一次";

    @Autowired
    MockMvc mvc;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallTimezoneService timezoneService;
    @Autowired
    BallMenuService menuService;
    @Autowired
    IBallGameService gameService;
    @Autowired
    IBallGameLossPerCentService lossPerCentService;
    @Autowired
    IBallBetService betService;
    @Autowired
    IBallBetStatisService betStatisService;
    @Autowired
    IBallPlayerAimMonthService aimMonthService;
    @Autowired
    IBallLoggerRechargeService rechargeService;
    @Autowired
    IBallRechargeStatisService rechargeStatisService;
    @Autowired
    IBallLoggerWithdrawalService withdrawalService;
    @Autowired
    IBallLoggerBackService backService;
    @Autowired
    IBallLoggerBackYmdService backYmdService;
    @Autowired
    IBallBalanceChangeService balanceChangeService;
    @Autowired
    IBallSafeChangeService safeChangeService;
    @Autowired
    IBallVipService vipService;
    @Autowired
    IBallTeamIncentiveService teamIncentiveService;
    @Autowired
    IBallIncentiveStatisService incentiveStatisService;
    @Autowired
    BallCommissionStrategyMapper commissionStrategyMapper;

    /** When each key was last used by this class, so that a call waits out the ten seconds. */
    static final Map<String, Long> lastUse = new HashMap<>();

    /** GET /test/{path} with the name-value pairs; waits first when the key was used under ten seconds ago. */
    private String call(String path, String... params) throws Exception {
        // A null key means the call carries neither queryKey nor authKey and never waits.
        String key = key(params);
        if (key != null && lastUse.containsKey(key)) {
            // Sleeps until 10500 ms after the last use, half a second past the limit. Example:
            // used at 1000 and called at 5000, it sleeps 6500. Math.max turns a limit already
            // passed into a sleep of zero.
            Thread.sleep(Math.max(0, lastUse.get(key) + 10500 - System.currentTimeMillis()));
        }
        return callNow(path, params);
    }

    private String callNow(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = get("/test/" + path);
        // Parameters are name-value pairs. A trailing name without a value is dropped by the i + 1
        // < length bound.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // Every keyed call is recorded here, refused ones included, so a later call waits out
        // callNow calls too.
        if (key(params) != null) {
            lastUse.put(key(params), System.currentTimeMillis());
        }
        // The body is decoded as UTF-8 so that the Chinese messages compare as written.
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * The value of the last queryKey or authKey pair wins. Example: queryKey a, username b,
     * authKey c gives c. With neither present the result is null.
     */
    private static String key(String... params) {
        String key = null;
        for (int i = 0; i + 1 < params.length; i += 2) {
            key = params[i].equals("queryKey") || params[i].equals("authKey") ? params[i + 1] : key;
        }
        return key;
    }

    /**
     * Takes a caller's BallPlayer carrying extra fields such as directlySubordinateNum or
     * betToday. It overwrites username, account type, status, tree, superior, rank and createdAt
     * with the same tree rules as in the other test, then returns the stored row.
     */
    private BallPlayer player(BallPlayer parent, BallPlayer fields) {
        fields.setUsername("o" + System.nanoTime());
        fields.setAccountType(2);
        fields.setStatus(1);
        fields.setSuperTree(parent == null ? "_" : parent.getSuperTree() + parent.getId() + "_");
        fields.setSuperiorId(parent == null ? 0L : parent.getId());
        fields.setVipRank(parent == null ? 1 : parent.getVipRank() + 1);
        fields.setCreatedAt(System.currentTimeMillis());
        playerService.save(fields);
        return playerService.getById(fields.getId());
    }

    private BallPlayer player(BallPlayer parent) {
        return player(parent, new BallPlayer());
    }

    /**
     * Reads the row again, because the endpoints change players behind the objects the test holds.
     */
    private BallPlayer reload(BallPlayer player) {
        return playerService.getById(player.getId());
    }

    /**
     * Applies the edit to the one system config row, using that row's id, and returns the config
     * as read after the edit.
     */
    private BallSystemConfig config(BallSystemConfig edit) {
        edit.setId(systemConfigService.getSystemConfig().getId());
        systemConfigService.edit(edit);
        return systemConfigService.getSystemConfig();
    }

    private static String day(long at) {
        return TimeUtil.longToStringYmd(at);
    }

    /** A day of its own in the eight years from the given one, taken from a new row's id, so that its rows are this run's only. */
    private static long pastDay(int year, BallPlayer fresh) throws Exception {
        return TimeUtil.stringToTimeStamp(year + "-01-01", "yyyy-MM-dd") + fresh.getId() % 1500 * 2 * 86400000L;
    }

    /**
     * Updates the level's top-up threshold and day reward. If the level is missing, it creates it
     * with levelProfit "0".
     */
    private BallVip vipLevel(int level, long rechargeMoney, long dayReward) {
        BallVip vip = vipService.findByLevel(level);
        if (vip == null) {
            vip = BallVip.builder().level(level).levelProfit("0").build();
        }
        vip.setRechargeMoney(rechargeMoney);
        vip.setDayReward(dayReward);
        vipService.saveOrUpdate(vip);
        return vip;
    }

    @Test
    void statusAnswersWithTheProgramsOwnFigures() throws Exception {
        // The tail that both the t1 and v messages must end with: processor count, main 1 and
        // server name.
        String own = ",core:" + Runtime.getRuntime().availableProcessors() + ",main:1,server_name:ball";
        String t1 = JsonPath.read(call("t1"), "$.msg");
        assertThat(t1).startsWith("version:637,timezone:" + TimeUtil.TIME_ZONE.getID() + ",now:").endsWith(own);
        String v = JsonPath.read(call("v"), "$.msg");
        // v must carry the MD5 of a fixed word, computed the same way through PasswordUtil.
        assertThat(v).contains(",md5:" + PasswordUtil.genMd5("abcdefg") + ",").endsWith(own);
        assertThat((Integer) JsonPath.read(call("vv"), "$.data.v")).isEqualTo(237);

        // t answers with the switched-on timezone. One is added only when none is switched on.
        if (timezoneService.findByStatusOn() == null) {
            timezoneService.save(BallTimezone.builder().name("Brazil").status(1).build());
        }
        long before = System.currentTimeMillis();
        String t = call("t");
        assertThat((String) JsonPath.read(t, "$.data.name")).isEqualTo(timezoneService.findByStatusOn().getName());
        // t's data.id must be a current millisecond time, bounded by the clock readings taken
        // before and after the call.
        assertThat(((Number) JsonPath.read(t, "$.data.id")).longValue()).isBetween(before, System.currentTimeMillis());
    }

    /**
     * Three menus chained by parentId must come back as a root with a child with a grandchild,
     * each labelled with its menuName. No top-level node may carry a sort field.
     */
    @Test
    void menuIsATreeOfThreeLevels() throws Exception {
        BallMenu root = BallMenu.builder().parentId(0L).menuName("r" + System.nanoTime()).isMenu(1).build();
        menuService.save(root);
        BallMenu child = BallMenu.builder().parentId(root.getId()).menuName("c" + System.nanoTime()).isMenu(0).build();
        menuService.save(child);
        BallMenu leaf = BallMenu.builder().parentId(child.getId()).menuName("l" + System.nanoTime()).isMenu(0).build();
        menuService.save(leaf);

        String tree = call("menu");
        // The filter picks the root by id among the top-level nodes. A filter yields a list, hence
        // containsExactly.
        String node = "$[?(@.id == " + root.getId() + ")]";
        assertThat((List<String>) JsonPath.read(tree, node + ".label")).containsExactly(root.getMenuName());
        assertThat((List<String>) JsonPath.read(tree, node + ".children[0].label")).containsExactly(child.getMenuName());
        assertThat((List<String>) JsonPath.read(tree, node + ".children[0].children[0].label")).containsExactly(leaf.getMenuName());
        assertThat((List<Object>) JsonPath.read(tree, "$[*].sort")).isEmpty();
    }

    @Test
    void autotestRepublishesTheUnstartedGames() throws Exception {
        BallGame game = BallGame.builder().status(1).mainName("m").guestName("g").allianceName("a")
                .startTime(System.currentTimeMillis() + 3600000L).build();
        gameService.save(game);

        assertThat(call("autotest")).contains("ok~");
        // The whole Redis list is read (0 to -1) and its items compared as BallGame objects. The
        // new unstarted game must be among them.
        List<Object> all = redisUtil.lGet("game_home_games:all", 0, -1);
        assertThat(all).anySatisfy(item -> assertThat(((BallGame) item).getId()).isEqualTo(game.getId()));
    }

    /**
     * Every keyed path is called with queryKey "wrong". The expected code-500 text is the
     * ten-seconds refusal for the listed paths, "key error" for one and "can't query" for two.
     * After that, each path answers normally once and refuses an immediate second call.
     */
    @Test
    void aWrongKeyOrASecondCallWithinTenSecondsIsRefused() throws Exception {
        String known = player(null).getUsername();
        Map<String, String> refusals = new LinkedHashMap<>();
        for (String key : List.of("16c858454ad9dafca8a1680e31a45be5", "0b41441c304516cedf6c4b8719cec86c", "aa90c7afffd2d00ae01ecc315d6abb93",
                "0ae17cefb62b426eb6adce2c9522c25e", "c3066e835e3af812435ead293a290fa6", "5c0669ab2ff8d4f4a54f825cbbd76e47",
                "df8e04b4d0858b7f7e99be95a3fc2e06", "9b707e6d436b5cfd0b957e2ce335f384", "bc7904e2e4c1ed7105312aaa25eac3b1",
                "c2d365c2d2cb9e437efac73c12e0e35a", "c20c75888cca52afe1e8a68c46436627", "f9beeb7aff198a4913f7f9e24b104a59",
                "bbd781133125c34fd1da90ad25a834b7", "8a954d22e93ce2b4bcd9767b4da5aac0", "49d29e782e297fd131811ad604516982",
                "296386b76a051cf69120de38ae3a2b59")) {
            refusals.put("hidden/" + key, TEN_SECONDS);
        }
        refusals.put("open/c20c75888cca52afe1e8a68c46436621", TEN_SECONDS);
        refusals.put("open/1011", TEN_SECONDS);
        refusals.put("open/1012", TEN_SECONDS);
        refusals.put("hidden/0b41441c30451NBV719cec86c", "key error");
        refusals.put("hidden/3e70d9e99e937415e2dce69bad226771", "can't query");
        refusals.put("open/1005", "can't query");
        for (Map.Entry<String, String> r : refusals.entrySet()) {
            // The same parameters go to every path: the wrong key, an existing username and a url
            // on port 1.
            String answer = callNow(r.getKey(), "queryKey", "wrong", "username", known, "url", "http://127.0.0.1:1/x");
            assertThat(answer).as(r.getKey()).contains("\"code\":500").contains("\"msg\":\"" + r.getValue() + "\"");
        }
        // the key is the open-key setting; the value once built in is no longer taken
        for (String wrong : List.of("wrong", "f487fbb304838cc6e98a7587e8acda32")) {
            // open/1013 checks authKey rather than queryKey, and both values must get "error
            // secret key".
            assertThat(callNow("open/1013", "authKey", wrong, "orders", "x", "status", "4")).contains("\"msg\":\"error secret key\"");
        }

        // the first call with the key is served, a second within ten seconds is refused
        String[][] twice = {{"open/1005", "3e70d9e99CCD2dce69bad226771", "can't query"},
                {"hidden/aa90c7afffd2d00ae01ecc315d6abb93", "aa90c7afffd2d00ae01ecc315d6abb93", TEN_SECONDS}};
        for (String[] t : twice) {
            // call waits out the recorded use of the key, so the first request is served with code
            // 200. The immediate callNow then gets the listed refusal.
            assertThat(call(t[0], "queryKey", t[1])).contains("\"code\":200");
            assertThat(callNow(t[0], "queryKey", t[1])).contains("\"msg\":\"" + t[2] + "\"");
        }
        // The configured open key with an empty orders list is served once, then refused within
        // ten seconds.
        assertThat(call("open/1013", "authKey", "ops-open-key", "orders", "", "status", "4")).contains("\"code\":200");
        assertThat(callNow("open/1013", "authKey", "ops-open-key", "orders", "", "status", "4"))
                .contains("\"msg\":\"" + TEN_SECONDS + "\"");
    }

    /** One hidden or open call: the path and its parameters, and what it must have done. */
    record Case(String path, String[] params, Callable<Boolean> done) { }

    /**
     * The condition comes before the parameters, so the parameters can be varargs.
     */
    private static Case of(String path, Callable<Boolean> done, String... params) {
        return new Case(path, params, done);
    }

    @Test
    void eachOperationDoesItsJobOnTheRowsSetUp() throws Exception {
        long now = System.currentTimeMillis();
        // monthAim 2 decides who counts as reaching the aim below. queueOn 1 lets the queued work
        // run.
        BallSystemConfig config = config(BallSystemConfig.builder().monthAim(2).queueOn(1).backType(0).build());

        // day statistics by name: five of the top's six members reached the month aim
        BallPlayer aimTop = player(null, BallPlayer.builder().directlySubordinateNum(6).build());
        // Five members have aims 2, which reaches monthAim 2, and one has 1. The top has six
        // direct members, so the expected answer is the top's name followed by "5 6".
        for (int i = 0; i < 6; i++) {
            BallPlayer member = player(aimTop);
            aimMonthService.save(BallPlayerAimMonth.builder().playerId(member.getId()).playerName(member.getUsername())
                    .step(member.getVipRank()).superTree(member.getSuperTree()).aims(i < 5 ? 2 : 1).ymd(day(now)).build());
        }

        // Players that only the later cases act on, by username.
        BallPlayer water = player(null);
        BallPlayer tokenOwner = player(null);

        // the team whose members' bets and recharges are summed
        BallPlayer top = player(null);
        BallPlayer agent = player(top, BallPlayer.builder().directlySubordinateNum(2).build());
        BallPlayer m1 = player(agent, BallPlayer.builder().betToday("1").build());
        BallPlayer m2 = player(agent, BallPlayer.builder().betToday("1").build());
        // Three bets on one past day: m1 stakes 1000 and wins 1500, m1 stakes 500 and m2 stakes
        // 2000. The agent's day row must then show 3500 staked, 1500 won and a count of 2.
        long betDay = pastDay(1971, m2);
        for (long[] b : new long[][]{{1, 1000, 1500}, {1, 500, 0}, {2, 2000, 0}}) {
            BallPlayer bettor = b[0] == 1 ? m1 : m2;
            BallBet bet = BallBet.builder().playerId(bettor.getId()).username(bettor.getUsername()).superTree(bettor.getSuperTree())
                    .orderNo("B" + System.nanoTime()).betMoney(b[1]).winningAmount(b[2]).statusSettlement(1).statusOpen(1)
                    .settlementTime(betDay + 3600000L).startTime(betDay + 3600000L).build();
            bet.setCreatedAt(betDay + 3600000L);
            betService.save(bet);
        }
        long rechargeDay = pastDay(1980, m2);
        // m1's two confirmed recharges (status 3) of 3000 and 4000 on a past day must add up to
        // 7000 on the top's day row. m2's 6000 today, with type 1, must show on the agent's row
        // for today.
        for (long money : new long[]{3000, 4000}) {
            rechargeService.save(BallLoggerRecharge.builder().playerId(m1.getId()).username(m1.getUsername()).accountType(2)
                    .superTree(m1.getSuperTree()).step(m1.getVipRank()).orderNo("R" + System.nanoTime()).status(3)
                    .money(money).moneyReal(money).moneySys(money).createdAt(rechargeDay + 7200000L).updatedAt(rechargeDay + 7200000L).build());
        }
        rechargeService.save(BallLoggerRecharge.builder().playerId(m2.getId()).username(m2.getUsername()).accountType(2)
                .superTree(m2.getSuperTree()).step(m2.getVipRank()).orderNo("R" + System.nanoTime()).status(3).type(1)
                .money(6000L).moneyReal(6000L).moneySys(6000L).createdAt(now).updatedAt(now).build());

        // a player holding a straight and a reverse bet on one odds line
        BallPlayer hedger = player(null);
        BallPlayer resetHedger = player(null);
        // Each player gets bet type 1 for 700 and type 2 for 1400 on line id now, which no other
        // row uses. That is one line holding 2100 in all.
        for (BallPlayer p : List.of(hedger, resetHedger)) {
            for (int type = 1; type <= 2; type++) {
                betService.save(BallBet.builder().playerId(p.getId()).username(p.getUsername()).superTree("_")
                        .orderNo("H" + System.nanoTime()).gameLossPerCentId(now).betType(type).betMoney(700L * type).build());
            }
        }

        // last settlement week's pending rebates
        long lastWeek = TimeUtil.getThisWeekTimeFromSys(config).get("begin") - 604800000L + 3600000L;
        BallPlayer rebated = player(null);
        // Two pending rebates (status 3) of 120 and 80 must become a balance of 200, with both
        // rows set to status 2.
        for (long money : new long[]{120, 80}) {
            backService.save(BallLoggerBack.builder().playerId(rebated.getId()).money(money).type(1).status(3).accountType(2)
                    .orderNo("W" + System.nanoTime()).ymd(day(lastWeek)).startTime(lastWeek).createdAt(lastWeek).build());
        }

        // VIP levels by top-up, and their day rewards
        vipLevel(1, 100, 1);
        vipLevel(2, 500, 2);
        BallPlayer vip = player(null, BallPlayer.builder().vipLevel(2).cumulativeTopUp(50000L).build());
        BallPlayer climber = player(null, BallPlayer.builder().cumulativeTopUp(60000L).build());
        BallPlayer faceChecked = player(null, BallPlayer.builder().cumulativeTopUp(10000L).build());

        // today's deposit and withdrawals for the reports
        BallPlayer reported = player(null);
        // A paid withdrawal (status 4) today, so the daily reports have a withdrawal to count.
        withdrawalService.save(BallLoggerWithdrawal.builder().playerId(reported.getId()).playerName(reported.getUsername())
                .accountType(2).orderNo("D" + System.nanoTime()).money(2500L).usdtMoney(2400L).status(4)
                .createdAt(now).updatedAt(now).build());

        // team incentive: two active members reach the first tier
        BallTeamIncentive incentive = BallTeamIncentive.builder().status(1).auto(0).aimDays(7).aimMoney(200)
                .odds(new ArrayList<>(Arrays.asList(new TeamIncentiveDto(2, 10L), new TeamIncentiveDto(5, 50L)))).build();
        incentive.setId(teamIncentiveService.findOne().getId());
        teamIncentiveService.edit(incentive);
        BallPlayer repairAgent = player(null, BallPlayer.builder().directlySubordinateNum(3).build());
        for (int i = 0; i < 3; i++) {
            player(repairAgent, BallPlayer.builder().betToday("1").build());
        }

        // the balance statement's hour in a past year
        BallPlayer booked = player(null);
        // Ten hours into a past day. begin and end span that hour, to its last second.
        long hour = pastDay(1989, booked) + 36000000L;
        String begin = TimeUtil.longToStringYmd(hour, "yyyy-MM-dd HH:mm:ss");
        String end = TimeUtil.longToStringYmd(hour + 3599000L, "yyyy-MM-dd HH:mm:ss");
        // The statement shows amounts in hundredths. Type 5 gives 1000 + 800 = 1800, so 18; type
        // 29 gives 300, so 3; the win of 3000 on 1000 gives 20; the withdrawal of 500 gives -5;
        // the safe change of 700 gives 7. Together that is 18 + 3 + 20 - 5 + 7 = 43 added.
        for (long[] c : new long[][]{{5, 1000}, {5, 800}, {29, 300}}) {
            balanceChangeService.save(BallBalanceChange.builder().playerId(booked.getId()).balanceChangeType((int) c[0])
                    .changeMoney(c[1]).initMoney(0L).dnedMoney(c[1]).createdAt(hour + 60000L).build());
        }
        BallBet won = BallBet.builder().playerId(booked.getId()).orderNo("S" + System.nanoTime()).betMoney(1000L)
                .winningAmount(3000L).statusSettlement(1).settlementTime(hour + 120000L).build();
        betService.save(won);
        withdrawalService.save(BallLoggerWithdrawal.builder().playerId(booked.getId()).accountType(2).orderNo("S" + System.nanoTime())
                .money(500L).status(4).createdAt(hour).updatedAt(hour + 180000L).build());
        safeChangeService.save(BallSafeChange.builder().playerId(booked.getId()).changeType(1).changeMoney(700L)
                .initMoney(0L).dnedMoney(700L).orderNo("--").createdAt(hour + 240000L).build());

        // withdrawals paid on a past day: two players' first, and one player's second
        BallPlayer w1 = player(null);
        BallPlayer w2 = player(null);
        long wiDay = pastDay(1998, w2);
        // w1 and w2 each make a first withdrawal (10000 + 20000) and w1 a second (30000). Shown in
        // hundredths, that is two first withdrawals totalling 300 and one second of 300.
        for (Object[] w : new Object[][]{{w1, 10000L}, {w2, 20000L}, {w1, 30000L}}) {
            BallPlayer p = (BallPlayer) w[0];
            withdrawalService.save(BallLoggerWithdrawal.builder().playerId(p.getId()).accountType(2).orderNo("F" + System.nanoTime())
                    .money((Long) w[1]).status(4).behalfTime(wiDay + 3600000L).createdAt(wiDay).updatedAt(wiDay).build());
        }

        // a scored game whose settled bet has no rebate yet; the rules rebate 1% to the bettor, 0.5% to the agent
        List<BallCommissionStrategy> strategies = commissionStrategyMapper.selectList(
                new QueryWrapper<BallCommissionStrategy>().eq("type", 1).orderByAsc("id"));
        // The first type-1 strategy is reused, or a new one is inserted when there is none. It
        // gets rules level 1 at 0.5% and level 0 at 1%, with manual distribution.
        BallCommissionStrategy strategy = strategies.isEmpty() ? BallCommissionStrategy.builder().type(1).build() : strategies.get(0);
        strategy.setRules("[{\"level\":1,\"commission\":\"0.5\"},{\"level\":0,\"commission\":\"1\"}]");
        strategy.setAutomaticDistribution(0);
        if (strategy.getId() == null) {
            commissionStrategyMapper.insert(strategy);
        } else {
            commissionStrategyMapper.updateById(strategy);
        }
        BallGame game = BallGame.builder().status(1).mainName("m").guestName("g").startTime(now - 7200000L)
                .homeHalf(1).guestHalf(1).homeFull(2).guestFull(2).build();
        gameService.save(game);
        BallGameLossPerCent line = BallGameLossPerCent.builder().gameId(game.getId()).gameType(2).scoreHome("1").scoreAway("0")
                .lossPerCent("1.5").antiPerCent("2").build();
        lossPerCentService.save(line);
        BallBet settled = BallBet.builder().playerId(m1.getId()).username(m1.getUsername()).superTree(m1.getSuperTree())
                .orderNo("G" + System.nanoTime()).gameId(game.getId()).gameLossPerCentId(line.getId()).gameType(2).betType(1)
                .even(0).betMoney(10000L).winningAmount(0L).statusSettlement(1).statusOpen(2).startTime(game.getStartTime()).build();
        // A settled 10000 bet by m1 must bring a rebate of 1%, 100, to m1 and of 0.5%, 50, to the
        // agent, in exactly two rebate rows.
        betService.save(settled);

        // rebate rows of a past day, summed per player
        BallPlayer backed = player(null);
        long backDay = pastDay(2007, backed);
        // Two rebate rows of 40 and 60 on one past day must be summed into a single day row of 100
        // with type 2.
        for (long money : new long[]{40, 60}) {
            backService.save(BallLoggerBack.builder().playerId(backed.getId()).money(money).type(1).status(2).accountType(2)
                    .orderNo("Y" + System.nanoTime()).ymd(day(backDay)).startTime(backDay).createdAt(backDay).build());
        }

        // withdrawals whose status an outside payout sets
        List<String> payouts = new ArrayList<>();
        // Two withdrawals at status 2, whose order numbers open/1013 is given to set to status 4.
        for (int i = 0; i < 2; i++) {
            BallLoggerWithdrawal w = BallLoggerWithdrawal.builder().playerId(w2.getId()).accountType(2).orderNo("P" + System.nanoTime())
                    .money(100L).status(2).createdAt(now).updatedAt(now).build();
            withdrawalService.save(w);
            payouts.add(w.getOrderNo());
        }

        // The counts taken here let the conditions skip chat messages and host requests from
        // before the calls.
        int chatBefore = chat().size();
        int receivedBefore = hosts.received().size();
        Map<String, Object> statement = new LinkedHashMap<>();
        // An array, so the conditions written below can read each call's answer once it is set.
        String[] answer = new String[1];
        long todayBegin = TimeUtil.getDayBegin().getTime();

        List<Case> cases = List.of(
                of("hidden/16c858454ad9dafca8a1680e31a45be5", () -> JsonPath.read(answer[0], "$.data")
                        .equals(List.of(aimTop.getUsername() + " 5 6")), "username", aimTop.getUsername()),
                of("hidden/0b41441c30451NBV719cec86c", () -> reload(water).getDaShui() == 1,
                        "username", water.getUsername()),
                of("hidden/0b41441c304516cedf6c4b8719cec86c", () -> {
                    // The answer maps the owner's username to a token, which must then be accepted
                    // by /player/safe/info.
                    String token = JsonPath.read(answer[0], "$.data." + tokenOwner.getUsername());
                    return mvc.perform(get("/player/safe/info").header("token", token)).andReturn().getResponse()
                            .getContentAsString().contains("\"code\":200");
                }),
                of("hidden/aa90c7afffd2d00ae01ecc315d6abb93", () -> answer[0].contains("\"code\":200")),
                of("hidden/0ae17cefb62b426eb6adce2c9522c25e", () -> hosts.received().stream().skip(receivedBefore)
                        .filter(r -> "/subusers".equals(r.get("path"))).anyMatch(r -> {
                            // The host must receive six usernames, and among them every aim row
                            // under the top's tree. The underscore is escaped because it is a LIKE
                            // wildcard.
                            List<String> names = JsonPath.read((String) r.get("body"), "$[*].username");
                            return names.size() == 6 && names.containsAll(aimMonthService.list(new QueryWrapper<BallPlayerAimMonth>()
                                    .likeRight("super_tree", "_" + aimTop.getId() + "\\_")).stream().map(BallPlayerAimMonth::getPlayerName).toList());
                        }), "url", "http://127.0.0.1:" + hosts.port() + "/subusers", "username", aimTop.getUsername()),
                of("hidden/c3066e835e3af812435ead293a290fa6", () -> {
                    // The day whose statistics row is read is taken from createdAt.
                    agent.setCreatedAt(betDay);
                    var row = betStatisService.findByPlayerId(agent);
                    return row != null && row.getBetMoney() == 3500 && row.getBingoMoney() == 1500 && row.getBetCount() == 2;
                }, "ymd", day(betDay)),
                of("hidden/5c0669ab2ff8d4f4a54f825cbbd76e47", () -> {
                    // The day start is parsed back from the formatted day so that it matches the
                    // day the call was given.
                    top.setCreatedAt(TimeUtil.stringToTimeStamp(day(rechargeDay), "yyyy-MM-dd"));
                    var row = rechargeStatisService.findByPlayerId(top);
                    return row != null && row.getMoney() == 7000;
                }, "ymd", day(rechargeDay)),
                of("hidden/df8e04b4d0858b7f7e99be95a3fc2e06", () -> {
                    agent.setCreatedAt(TimeUtil.stringToTimeStamp(day(now), "yyyy-MM-dd"));
                    var row = rechargeStatisService.findByPlayerId(agent);
                    return row != null && row.getMoney() == 6000;
                }, "username", agent.getUsername()),
                of("hidden/9b707e6d436b5cfd0b957e2ce335f384", () -> (Integer) JsonPath.read(answer[0], "$.data.lines") == 1
                        && (Integer) JsonPath.read(answer[0], "$.data.money") == 2100, "playerName", hedger.getUsername()),
                of("hidden/bc7904e2e4c1ed7105312aaa25eac3b1", () -> reload(resetHedger).getDaShui() == 1
                        && (Integer) JsonPath.read(answer[0], "$.data.lines") == 1, "username", resetHedger.getUsername()),
                of("hidden/c2d365c2d2cb9e437efac73c12e0e35a", () -> reload(rebated).getBalance() == 200
                        && backService.count(new QueryWrapper<BallLoggerBack>().eq("player_id", rebated.getId()).eq("status", 2)) == 2),
                of("hidden/c20c75888cca52afe1e8a68c46436627", () -> reload(vip).getBalance() == 200),
                of("open/c20c75888cca52afe1e8a68c46436621", () -> reload(climber).getVipLevel() == 2 && reload(vip).getVipLevel() == 2),
                of("hidden/f9beeb7aff198a4913f7f9e24b104a59", () -> chat().stream().skip(chatBefore).anyMatch(text ->
                        text.startsWith("ball 日报 " + TimeUtil.longToStringYmd(todayBegin, "yyyy-MM-dd HH:mm") + " - ")
                                && text.contains("新增会员: " + playerService.count(new QueryWrapper<BallPlayer>()
                                .eq("account_type", 2).ge("created_at", todayBegin)) + "\n")
                                && text.contains(" 笔数 " + withdrawalService.count(new QueryWrapper<BallLoggerWithdrawal>()
                                .eq("account_type", 2).eq("status", 4).ge("updated_at", todayBegin)) + " 金额 "))),
                of("hidden/bbd781133125c34fd1da90ad25a834b7", () -> chat().stream().skip(chatBefore).anyMatch(text ->
                        text.startsWith("ball USDT日报 ") && text.contains("USDT充值: 人数 ")
                                && text.contains("代付提现: 人数 "))),
                of("hidden/8a954d22e93ce2b4bcd9767b4da5aac0", () -> {
                    var row = incentiveStatisService.findByPlayerId(agent);
                    return row != null && row.getCounts() == 2;
                }, "username", agent.getUsername()),
                of("hidden/49d29e782e297fd131811ad604516982", () -> {
                    var row = incentiveStatisService.findByPlayerId(repairAgent);
                    return row != null && row.getCounts() == 3;
                }),
                of("hidden/296386b76a051cf69120de38ae3a2b59", () -> answer[0].contains("\"code\":200")
                        && hosts.received().stream().skip(receivedBefore).anyMatch(r -> r.get("sent") instanceof Map<?, ?> sent
                        && "ops@mail.test".equals(sent.get("to")) && "Weekly".equals(sent.get("subject")) && "all well".equals(sent.get("text"))),
                        "appid", "ak", "secret", "sk", "regionId", "cn-hangzhou", "endPoint", "127.0.0.1:" + hosts.httpsPort(),
                        "accountName", "noreply@mail.test", "toAddr", "ops@mail.test", "subject", "Weekly", "text", "all well"),
                of("hidden/2749eca615678a224d42ca58a204ada5", () -> answer[0].contains("clear success")),
                of("hidden/3e70d9e99e937415e2dce69bad226771", () -> {
                    // The statement is kept for the assertions after the loop, so this condition
                    // holds at once.
                    statement.putAll(JsonPath.read(answer[0], "$.data"));
                    return true;
                }, "begin", begin, "end", end),
                of("open/1001", () -> JsonPath.read(answer[0], "$.data").equals(day(wiDay) + " 首提人数:2 首提金额:300\n\n"
                        + day(wiDay) + " 二提人数:1 二提金额:300\n"), "begin", day(wiDay)),
                of("open/1004", () -> reload(faceChecked).getVipLevel() == 1, "playerId", String.valueOf(faceChecked.getId())),
                of("open/1011", () -> {
                    List<BallLoggerBack> backs = backService.list(new QueryWrapper<BallLoggerBack>().eq("order_no", settled.getOrderNo()));
                    Map<Long, Long> byPlayer = new HashMap<>();
                    backs.forEach(b -> byPlayer.put(b.getPlayerId(), b.getMoney()));
                    // Expected from the 10000 stake: 1% gives m1 100 and 0.5% gives the agent 50.
                    return backs.size() == 2 && byPlayer.equals(Map.of(m1.getId(), 100L, agent.getId(), 50L));
                }, "id", String.valueOf(game.getId()), "queryKey", "16c858454ad9dafca8a1680e31a45be5"),
                of("open/1012", () -> {
                    List<BallLoggerBackYmd> rows = backYmdService.list(new QueryWrapper<BallLoggerBackYmd>().eq("player_id", backed.getId()));
                    return rows.size() == 1 && rows.get(0).getMoney() == 100 && rows.get(0).getType() == 2;
                }, "ymd", day(backDay), "queryKey", "16c858454ad9dafca8a1680e31a45be5"),
                of("open/1013", () -> withdrawalService.count(new QueryWrapper<BallLoggerWithdrawal>()
                        .in("order_no", payouts).eq("status", 4)) == 2,
                        "orders", String.join(",", payouts), "status", "4", "authKey", "ops-open-key"));

        for (Case c : cases) {
            // The open/10 paths bring their own keys, or none. Every other path gets the last
            // segment of its path as its queryKey.
            String[] params = c.path().startsWith("open/10") ? c.params() : withKey(c);
            answer[0] = call(c.path(), params);
            try {
                // Any condition not met in time fails with the path and the answer it got, to show
                // which operation fell short.
                await(60, c.done());
            } catch (AssertionError e) {
                throw new AssertionError(c.path() + " answered " + answer[0], e);
            }
        }

        // the statement sums this hour's rows: changes by type, winnings, withdrawals and safe changes
        assertThat(statement).containsEntry("时间", begin + "-" + end).containsEntry("彩金返利", 18).containsEntry("抽奖", 3)
                .containsEntry("中奖", 20).containsEntry("提现", -5).containsEntry("保险柜-" + BallSafeChange.getTypeStr(1), 7)
                .containsEntry("增量", 43).containsKey("总余额");
    }

    /** Adds the key the call checks, the last part of its path. */
    private static String[] withKey(Case c) {
        // Appends queryKey as the last pair, so key() picks it. Example: "hidden/abc" gets
        // queryKey abc.
        String[] params = Arrays.copyOf(c.params(), c.params().length + 2);
        params[params.length - 2] = "queryKey";
        params[params.length - 1] = c.path().substring(c.path().lastIndexOf('/') + 1);
        return params;
    }
}
