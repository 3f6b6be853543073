/*
 * Drives the bingo feature end to end through MockMvc against the running context, Redis and the
 * database. Each test creates its own admin and players with unique nanoTime names, writes the
 * single bingo config row through the admin endpoint, then draws as a player and checks the draw
 * rows, balance changes, rank and statistics that result. Money goes in as display units and is
 * checked in stored units, one hundred times larger. Scheduled jobs are only checked to be
 * registered and are then called directly, while values written in the background are polled with
 * eventually.
 */
package com.evredor.ball.bingo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBingoConfig;
import com.evredor.ball.bean.dao.BallBingoRank;
import com.evredor.ball.bean.dao.BallLoggerBingo;
import com.evredor.ball.bean.dao.BallLoggerBingoYmd;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBingoConfigService;
import com.evredor.ball.service.admin.IBallBingoRankService;
import com.evredor.ball.service.admin.IBallLoggerBingoService;
import com.evredor.ball.service.admin.IBallLoggerBingoYmdService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.service.player.AuthPlayerService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/**
 * Bingo draws: the player's draw, its preparation and the rank, and the admin's config, draw list,
 * day statistics, rank and per-player totals.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class BingoTest {
    // The prize tiers of the PlayerBingoController notes: pay 200 and the same tiers times 1.5 for 300.
    static final int[] PRIZES_200 = {4, 20, 40, 100, 200, 400, 20000, 40000, 400000};
    /**
     * Per-tier counts, index by index with PRIZES_200. Summed over the seven non-zero tiers, a 200
     * stake table holds 2551 draws that take 510200 and pay 116000 (1000×4 + 800×20 + 400×40 +
     * 200×100 + 100×200 + 50×400 + 1×20000), so the edits built from it are accepted.
     */
    static final int[] COUNTS = {1000, 800, 400, 200, 100, 50, 1, 0, 0};

    @Autowired
    MockMvc mvc;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    AuthPlayerService authPlayerService;
    @Autowired
    BallAdminService adminService;
    @Autowired
    IBallBingoConfigService bingoConfigService;
    @Autowired
    IBallLoggerBingoService loggerBingoService;
    @Autowired
    IBallBalanceChangeService balanceChangeService;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    IBallBingoRankService rankService;
    @Autowired
    IBallLoggerBingoYmdService ymdService;
    @Autowired
    ScheduledTaskHolder scheduledTasks;

    final ObjectMapper json = new ObjectMapper();
    String adminToken;

    /**
     * Gives each test a new admin of role 1 and signs it in by writing the token-to-id entry
     * straight into Redis with expiry 600, so no login request is needed; nanoTime keeps names and
     * tokens unique across tests and runs.
     */
    @BeforeEach
    void admin() {
        BallAdmin admin = BallAdmin.builder().username("bingoadmin" + System.nanoTime()).roleId(1L).build();
        adminService.save(admin);
        adminToken = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + adminToken, String.valueOf(admin.getId()), 600L);
        // Pools left by an earlier run may hold other prizes; the draws rebuild them from the config.
        redisUtil.delKeys("player_bingo_pool_*");
    }

    /**
     * Builds one stake's odds JSON, bet plus nine tiers with each PRIZES_200 value scaled and
     * rounded; for example tier(300, 1.5) pays 6, 30, 60 up to 600000 with the same counts.
     */
    static String tier(int bet, double scale) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < PRIZES_200.length; i++) {
            data.append(i == 0 ? "" : ",").append("{\"count\":").append(COUNTS[i]).append(",\"bingoMoney\":")
                    .append(Math.round(PRIZES_200[i] * scale)).append('}');
        }
        return "{\"bet\":" + bet + ",\"data\":[" + data + "]}";
    }

    /**
     * accountType 2 is the type the draws accept, while 1 is refused as a test account; balance is
     * in stored units.
     */
    private BallPlayer player(int accountType, long balance) {
        BallPlayer player = BallPlayer.builder().username("bingo" + System.nanoTime()).accountType(accountType).status(1)
                .superTree("_").vipRank(1).balance(balance).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return player;
    }

    /**
     * The body is read as UTF-8, which the rupee symbol and the Chinese refusal message need in
     * order to compare equal.
     */
    private JsonNode call(RequestBuilder request) throws Exception {
        return json.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * Copies the fields into a new map, since Map.of results are immutable, and adds the id of the
     * single config row returned by findOne.
     */
    private JsonNode editConfig(Map<String, Object> fields) throws Exception {
        Map<String, Object> body = new HashMap<>(fields);
        body.put("id", bingoConfigService.findOne().getId());
        return call(post("/ball/bingo/config").header("token", adminToken).contentType(MediaType.APPLICATION_JSON)
                .content(json.writeValueAsString(body)));
    }

    /** Model 1 with stakes 300 and 200 (listed out of order), open, at most dayMax draws a day. */
    private void stakeConfig(int open, int dayMax) throws Exception {
        // The 300 tier is sent first, so later checks can show that the admin read keeps the sent
        // order while the player view sorts stakes lowest first.
        JsonNode answer = editConfig(Map.of("model", 1, "open", open, "showh5", 1, "symbol", "₹", "dayMax", dayMax,
                "dayMaxMsg", "only " + dayMax + " a day", "oddsConfig1", "[" + tier(300, 1.5) + "," + tier(200, 1) + "]"));
        assertThat(answer.get("code").asInt()).isEqualTo(200);
    }

    /**
     * money is the stake in display units, which the draw debits as money × 100.
     */
    private JsonNode draw(String token, int model, int money) throws Exception {
        return call(post("/player/bingo").header("token", token).param("model", "" + model).param("money", "" + money));
    }

    /**
     * Polls up to 100 times with 100 ms pauses, about ten seconds. It returns the last read even
     * when done never held, so the caller's own asserts report what was last seen.
     */
    private static <T> T eventually(Callable<T> read, Predicate<T> done) throws Exception {
        T value = read.call();
        for (int i = 0; i < 100 && !done.test(value); i++) {
            Thread.sleep(100);
            value = read.call();
        }
        return value;
    }

    /**
     * Matches the end of each scheduled runnable's toString, which for a scheduled method names
     * its declaring class and method; each test then calls that method directly instead of waiting
     * for its schedule.
     */
    private void assertScheduled(String method) {
        assertThat(scheduledTasks.getScheduledTasks()).map(t -> t.getTask().getRunnable().toString())
                .anyMatch(t -> t.endsWith(method));
    }

    /**
     * The admin rank edit stores score 100 as 10000, and one autoAdd run then brings it to 10000 +
     * 2000 = 12000. The finally turns auto adding off again, so the scheduled run cannot keep
     * raising ranks during other tests.
     */
    @Test
    void autoAddRaisesTheAdminSetRanksWhileSwitchedOn() throws Exception {
        assertScheduled("BallBingoRankServiceImpl.autoAdd");
        BallPlayer player = player(2, 0);
        assertThat(call(post("/ball/bingo/rank").header("token", adminToken).contentType(MediaType.APPLICATION_JSON)
                .content("{\"playerName\":\"" + player.getUsername() + "\",\"score\":100}")).get("code").asInt()).isEqualTo(200);
        try {
            // no wait between runs, and 20 money units (2000 stored) more at each
            editConfig(Map.of("autoOn", 1, "autoMin", 0, "autoAdd", "20-21"));
            rankService.autoAdd();
        } finally {
            editConfig(Map.of("autoOn", 0, "autoMin", 0));
        }
        assertThat(rankService.findByPlayer(player.getUsername()).getScore()).isEqualTo(12000L);
    }

    /**
     * Two rows are written only to the table and the rank key is deleted, so initRedis has to load
     * them. The player rank then shows each name masked to its first two and last two characters
     * around *** and orders entries by score, highest first.
     */
    @Test
    void theEmptyRankSetIsRebuiltFromTheTable() throws Exception {
        assertScheduled("BallBingoRankServiceImpl.initRedis");
        // above every earlier row, the higher score on the later id
        long score = System.currentTimeMillis() * 1000;
        String low = "lo" + System.nanoTime() + "ow";
        String high = "hi" + System.nanoTime() + "gh";
        rankService.save(BallBingoRank.builder().playerName(low).score(score).version(1L).build());
        rankService.save(BallBingoRank.builder().playerName(high).score(score + 5).version(1L).build());
        redisUtil.del("player_bingo_rank");
        rankService.initRedis();
        JsonNode rank = call(get("/player/bingo/rank")).get("data");
        assertThat(rank.get(0).get("value").asText()).isEqualTo("hi***gh");
        assertThat(rank.get(0).get("score").asLong()).isEqualTo(score + 5);
        assertThat(rank.get(1).get("value").asText()).isEqualTo("lo***ow");
        assertThat(rank.get(1).get("score").asLong()).isEqualTo(score);
    }

    /**
     * Any earlier row for yesterday is removed so that statisDay has to write a new one. One draw
     * is added an hour into yesterday, and the row is compared with sums over all of yesterday's
     * draws, since other tests may have left some.
     */
    @Test
    void yesterdaysStatisticsRowSumsYesterdaysDraws() throws Exception {
        assertScheduled("BallLoggerBingoYmdServiceImpl.statisDay");
        String ymd = TimeUtil.longToStringYmd(TimeUtil.getBeginDayOfYesterday().getTime());
        ymdService.remove(new QueryWrapper<BallLoggerBingoYmd>().eq("ymd", ymd));
        BallPlayer player = player(2, 0);
        loggerBingoService.save(BallLoggerBingo.builder().playerId(player.getId()).playerName(player.getUsername())
                .model(1).money(20000L).bingoMoney(4000L).createdAt(TimeUtil.getBeginDayOfYesterday().getTime() + 3600000L).build());
        List<BallLoggerBingo> drawn = loggerBingoService.list(new QueryWrapper<BallLoggerBingo>().between("created_at",
                TimeUtil.getBeginDayOfYesterday().getTime(), TimeUtil.getEndDayOfYesterday().getTime()));
        ymdService.statisDay();
        BallLoggerBingoYmd row = ymdService.getOne(new QueryWrapper<BallLoggerBingoYmd>().eq("ymd", ymd));
        assertThat(row.getMoney()).isEqualTo(drawn.stream().mapToLong(BallLoggerBingo::getMoney).sum());
        assertThat(row.getBingoMoney()).isEqualTo(drawn.stream().mapToLong(BallLoggerBingo::getBingoMoney).sum());
        // bingoCount counts distinct players, not draws.
        assertThat(row.getBingoCount()).isEqualTo((int) drawn.stream().map(BallLoggerBingo::getPlayerId).distinct().count());
    }

    /**
     * The edit is read back through the admin endpoint. Then a one-tier table is refused: 2 draws
     * at 300 take 600 but pay 2 × 400 = 800, which is the -200 in the message, and the dayMax 7
     * sent in the same request is not kept.
     */
    @Test
    void adminEditsConfigAndReadsItBack() throws Exception {
        stakeConfig(1, 50);
        JsonNode config = call(get("/ball/bingo/config").header("token", adminToken)).get("data");
        assertThat(config.get("model").asInt()).isEqualTo(1);
        assertThat(config.get("open").asInt()).isEqualTo(1);
        assertThat(config.get("symbol").asText()).isEqualTo("₹");
        assertThat(config.get("dayMax").asInt()).isEqualTo(50);
        // oddsConfig1 comes back as a JSON string; its second entry is the 200 stake, in the order
        // stakeConfig sent.
        assertThat(json.readTree(config.get("oddsConfig1").asText()).get(1).get("bet").asInt()).isEqualTo(200);

        // A tier paying out more than its stakes is refused and nothing is saved.
        JsonNode refused = editConfig(Map.of("model", 1, "dayMax", 7,
                "oddsConfig1", "[{\"bet\":300,\"data\":[{\"count\":2,\"bingoMoney\":400}]}]"));
        assertThat(refused.get("code").asInt()).isEqualTo(500);
        assertThat(refused.get("msg").asText()).isEqualTo("抽奖金额300请重新填写，当前盈利为:-200");
        assertThat(call(get("/ball/bingo/config").header("token", adminToken)).get("data").get("dayMax").asInt()).isEqualTo(50);
    }

    /**
     * Six draws alternate 200 and 300, and each is checked against its newest draw row and the
     * player's balance. Every admin view of those draws follows: the list, the per-player totals,
     * the rank and its edit, and today's statistics.
     */
    @Test
    void playerDrawsAtEachStakeAndAdminSeesTheDraws() throws Exception {
        stakeConfig(1, 50);
        // Starts the player rank empty, so this player's score is its first entry.
        redisUtil.del("player_bingo_rank");
        // 1,000,000 stored covers the six stakes, 150000 in all, even if no prize came back.
        BallPlayer player = player(2, 1_000_000L);
        String token = authPlayerService.buildToken(player);
        long balance = player.getBalance();
        long stakes = 0;
        long prizes = 0;
        List<Long> drawIds = new ArrayList<>();
        for (int money : new int[]{200, 300, 200, 300, 200, 300}) {
            JsonNode answer = draw(token, 1, money);
            assertThat(answer.get("code").asInt()).isEqualTo(200);
            BallLoggerBingo logged = loggerBingoService.getOne(new QueryWrapper<BallLoggerBingo>()
                    .eq("player_id", player.getId()).orderByDesc("id").last("limit 1"));
            drawIds.add(logged.getId());
            assertThat(logged.getMoney()).isEqualTo(money * 100L);
            assertThat(logged.getModel()).isEqualTo(1);
            // The answer's index is the prize's tier, all tiers here having a count.
            double scale = money / 200.0;
            // Example: a 300 draw answered with index 2 pays round(40 × 1.5) = 60, stored as 6000.
            assertThat(logged.getBingoMoney()).isEqualTo(Math.round(PRIZES_200[answer.get("data").get("index").asInt()] * scale) * 100);
            // After each draw the balance must equal the previous one minus the stake plus the
            // prize.
            balance = balance - money * 100L + logged.getBingoMoney();
            stakes += money * 100L;
            prizes += logged.getBingoMoney();
            assertThat(playerService.getById(player.getId()).getBalance()).isEqualTo(balance);
        }
        final long won = prizes;
        List<BallBalanceChange> changes = balanceChangeService.list(new QueryWrapper<BallBalanceChange>()
                .eq("player_id", player.getId()).orderByAsc("id"));
        // Two changes per draw, a stake debit of type 29 and a prize credit of type 30, because
        // every tier here pays. The first change is the first 200 stake, -20000, and the last ends
        // at the running balance.
        assertThat(changes).hasSize(12);
        assertThat(changes.get(0).getBalanceChangeType()).isEqualTo(29);
        assertThat(changes.get(0).getChangeMoney()).isEqualTo(-20000L);
        assertThat(changes.get(11).getBalanceChangeType()).isEqualTo(30);
        assertThat(changes.get(11).getDnedMoney()).isEqualTo(balance);

        // The player's rank holds the summed prizes under the masked name.
        String name = player.getUsername();
        String masked = name.substring(0, 2) + "***" + name.substring(name.length() - 2);
        JsonNode rank = call(get("/player/bingo/rank"));
        assertThat(rank.get("data").get(0).get("value").asText()).isEqualTo(masked);
        assertThat(rank.get("data").get(0).get("score").asLong()).isEqualTo(prizes);

        // Admin: the draw list, newest first.
        JsonNode list = call(post("/ball/bingo/list").header("token", adminToken)).get("data").get("results");
        Set<Long> listed = new HashSet<>();
        // The newest six rows belong to this player only while no other draws run at the same
        // time; the ids are compared as a set, so their order among themselves does not matter.
        for (int i = 0; i < 6; i++) {
            assertThat(list.get(i).get("playerName").asText()).isEqualTo(name);
            listed.add(list.get(i).get("id").asLong());
        }
        assertThat(listed).containsExactlyInAnyOrderElementsOf(drawIds);

        // Admin: the player's totals, kept by a background write.
        JsonNode totals = eventually(() -> call(post("/ball/bingo/player").header("token", adminToken).param("playerName", name))
                .get("data").get("results"), r -> r.size() == 1 && r.get(0).get("bingoCount2").asInt() == 6);
        assertThat(totals.get(0).get("money2").asLong()).isEqualTo(stakes);
        assertThat(totals.get(0).get("bingoMoney2").asLong()).isEqualTo(prizes);

        // Admin: the rank row, then its edit, which replaces the score in both ranks.
        JsonNode row = eventually(() -> call(get("/ball/bingo/rank").header("token", adminToken).param("playerName", name))
                .get("data").get("results"), r -> r.size() == 1 && r.get(0).get("score").asLong() == won);
        assertThat(row.get(0).get("score").asLong()).isEqualTo(prizes);
        JsonNode edited = call(post("/ball/bingo/rank").header("token", adminToken).contentType(MediaType.APPLICATION_JSON)
                .content("{\"playerName\":\"" + name + "\",\"score\":9999999}"));
        assertThat(edited.get("code").asInt()).isEqualTo(200);
        // The score 9999999 is stored ×100 as 999999900 and replaces the earlier prizes rather
        // than adding to them, both in the admin row and in the player rank.
        assertThat(call(get("/ball/bingo/rank").header("token", adminToken).param("playerName", name))
                .get("data").get("results").get(0).get("score").asLong()).isEqualTo(999999900L);
        assertThat(call(get("/player/bingo/rank")).get("data").get(0).get("score").asLong()).isEqualTo(999999900L);

        // Admin: today's statistics, computed in the background, then listed.
        String ymd = TimeUtil.longToStringYmd(System.currentTimeMillis());
        // Midnight today in epoch millis is the lower bound for every draw row counted, including
        // rows from other tests.
        long dayStart = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        List<BallLoggerBingo> today = loggerBingoService.list(new QueryWrapper<BallLoggerBingo>().ge("created_at", dayStart));
        long dayMoney = today.stream().mapToLong(BallLoggerBingo::getMoney).sum();
        long dayPrizes = today.stream().mapToLong(BallLoggerBingo::getBingoMoney).sum();
        long dayPlayers = today.stream().map(BallLoggerBingo::getPlayerId).distinct().count();
        // The GET starts today's computation. The list is then polled until its row for ymd has
        // money equal to the sum read above, and a null from the loop keeps eventually polling.
        assertThat(call(get("/ball/bingo/statis").header("token", adminToken).param("ymd", ymd)).get("code").asInt()).isEqualTo(200);
        JsonNode day = eventually(() -> {
            for (JsonNode item : call(post("/ball/bingo/statis").header("token", adminToken)).get("data").get("results")) {
                if (item.get("ymd").asText().equals(ymd) && item.get("money").asLong() == dayMoney) {
                    return item;
                }
            }
            return null;
        }, d -> d != null);
        assertThat(day).isNotNull();
        assertThat(day.get("bingoMoney").asLong()).isEqualTo(dayPrizes);
        assertThat(day.get("bingoCount").asLong()).isEqualTo(dayPlayers);
    }

    /**
     * Stakes are 200 and 300 with two draws a day. Each refusal answers code 103 with a data entry
     * whose key or msg names the cause, and a refused draw leaves the balance untouched.
     */
    @Test
    void drawsAreRefusedWithTheCodesMessages() throws Exception {
        stakeConfig(1, 2);
        BallPlayer player = player(2, 1_000_000L);
        String token = authPlayerService.buildToken(player);
        JsonNode unoffered = draw(token, 1, 250);
        assertThat(unoffered.get("code").asInt()).isEqualTo(103);
        assertThat(unoffered.get("data").get(0).get("msg").asText()).isEqualTo("You cannot draw at the moment");
        // Model 0 is refused while the config is on model 1.
        assertThat(draw(token, 0, 200).get("data").get(0).get("key").asText()).isEqualTo("unLotteryDraw");

        assertThat(draw(token, 1, 200).get("code").asInt()).isEqualTo(200);
        assertThat(draw(token, 1, 300).get("code").asInt()).isEqualTo(200);
        long balance = playerService.getById(player.getId()).getBalance();
        // The third draw of the day goes over dayMax 2 and returns the configured dayMaxMsg.
        JsonNode overLimit = draw(token, 1, 200);
        assertThat(overLimit.get("code").asInt()).isEqualTo(103);
        assertThat(overLimit.get("data").get(0).get("key").asText()).isEqualTo("dayDrawMax");
        assertThat(overLimit.get("data").get(0).get("msg").asText()).isEqualTo("only 2 a day");
        assertThat(playerService.getById(player.getId()).getBalance()).isEqualTo(balance);

        JsonNode tester = draw(authPlayerService.buildToken(player(1, 1_000_000L)), 1, 200);
        assertThat(tester.get("data").get(0).get("msg").asText()).isEqualTo("Test accounts cannot draw");

        // 19999 is one unit short of the 20000 that a 200 stake takes.
        BallPlayer poor = player(2, 19999L);
        JsonNode poorAnswer = draw(authPlayerService.buildToken(poor), 1, 200);
        assertThat(poorAnswer.get("data").get(0).get("msg").asText()).isEqualTo("Insufficient balance");
        assertThat(playerService.getById(poor.getId()).getBalance()).isEqualTo(19999L);

        stakeConfig(0, 2);
        JsonNode off = draw(authPlayerService.buildToken(player(2, 1_000_000L)), 1, 200);
        assertThat(off.get("data").get(0).get("key").asText()).isEqualTo("unLotteryDraw");
        // The refused poor player never got a draw row.
        assertThat(loggerBingoService.count(new QueryWrapper<BallLoggerBingo>().eq("player_name", poor.getUsername()))).isZero();
    }

    /**
     * Reads the count view under model 0 and then under model 1. It checks the balance in stored
     * units, the switch and the symbol, a lucky value from 50 to 94, each stake's pay with its
     * prize list, and five sample winners with masked lowercase names.
     */
    @Test
    void countShowsThePoolsBalanceLuckAndRecentWinners() throws Exception {
        BallPlayer player = player(2, 123456L);
        String token = authPlayerService.buildToken(player);
        // Model 0: the single stake of the notes, its pool, and five sample winners of at least the stake.
        JsonNode saved = editConfig(Map.of("model", 0, "open", 1, "showh5", 1, "symbol", "$", "oddsConfig0", tier(200, 1)));
        assertThat(saved.get("code").asInt()).isEqualTo(200);
        JsonNode data = call(get("/player/bingo/count").header("token", token)).get("data");
        assertThat(data.get("balance").asLong()).isEqualTo(123456L);
        assertThat(data.get("model").asInt()).isEqualTo(0);
        assertThat(data.get("switch").asInt()).isEqualTo(1);
        assertThat(data.get("symbol").asText()).isEqualTo("$");
        assertThat(data.get("lucky").asInt()).isBetween(50, 94);
        assertThat(data.get("draw").get(0).get("pay").asInt()).isEqualTo(200);
        // Prizes are listed in display units, joined by commas in tier order.
        assertThat(data.get("draw").get(0).get("bouns").asText()).isEqualTo("4,20,40,100,200,400,20000,40000,400000");
        assertThat(data.get("bingoPlayers")).hasSize(5);
        for (JsonNode winner : data.get("bingoPlayers")) {
            assertThat(winner.get("money").asInt()).isGreaterThanOrEqualTo(200);
            assertThat(winner.get("playerName").asText()).matches("[a-z]{2}\\*\\*\\*[a-z]{2}");
        }
        // A model 0 draw at its stake.
        JsonNode drawn = draw(token, 0, 200);
        assertThat(drawn.get("code").asInt()).isEqualTo(200);
        // getOne works here because this player has exactly one draw row, the one just made.
        assertThat(loggerBingoService.getOne(new QueryWrapper<BallLoggerBingo>().eq("player_id", player.getId())).getModel()).isZero();

        // Model 1: every stake, lowest first, with its own pool.
        stakeConfig(1, 50);
        // Stakes come back lowest first even though stakeConfig sends 300 before 200.
        JsonNode draws = call(get("/player/bingo/count").header("token", token)).get("data").get("draw");
        assertThat(draws.get(0).get("pay").asInt()).isEqualTo(200);
        assertThat(draws.get(1).get("pay").asInt()).isEqualTo(300);
        assertThat(draws.get(1).get("bouns").asText()).isEqualTo("6,30,60,150,300,600,30000,60000,600000");
    }
}
