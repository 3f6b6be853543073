/*
 * Drives the program's own background work end to end and checks only its visible effects:
 * messages in the admin chat, rows in the database and balance changes. Each test first prepares
 * rows or settings through the services. It then starts the work through an admin endpoint, an
 * event posted to the local HTTP host, an exhausted connection pool or queue 3, and polls with
 * await until the asynchronous result shows. Usernames are built from System.nanoTime(), so each
 * test works on fresh players. Admin requests carry a token that is written straight into Redis,
 * without any login call.
 */
package com.evredor.ball.ops;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.alibaba.druid.pool.DruidDataSource;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallBetStatis;
import com.evredor.ball.bean.dao.BallCommissionStrategy;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallGameLossPerCent;
import com.evredor.ball.bean.dao.BallLoggerSafeRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import com.evredor.ball.bean.dto.queue.MessageQueueDTO;
import com.evredor.ball.mapper.BallCommissionStrategyMapper;
import com.evredor.ball.service.IMessageQueue3Service;
import com.evredor.ball.service.admin.BallAdminService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallGameLossPerCentService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.service.impl.admin.BallAdminServiceImpl;
import com.evredor.ball.service.incentive.IBallIncentiveStatisService;
import com.evredor.ball.service.incentive.IBallTeamIncentiveService;
import com.evredor.ball.service.safe.IBallLoggerSafeRechargeService;
import com.evredor.ball.service.safe.IBallPlayerSafeService;
import com.evredor.ball.utils.JsonUtil;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * What the program runs by itself from its start: the admin and deposit notices, the odds API's
 * games and their settlement, the database watch and the task queues (queue 2 is fed by the
 * settlement repair, see TestControllerTest).
 */
class BackgroundJobsTest extends OpsContext {
    @Autowired
    MockMvc mvc;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    BallAdminService adminService;
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallPlayerSafeService playerSafeService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    IBallBetStatisService betStatisService;
    @Autowired
    IBallIncentiveStatisService incentiveStatisService;
    @Autowired
    IBallTeamIncentiveService teamIncentiveService;
    @Autowired
    IMessageQueue3Service messageQueue3Service;
    @Autowired
    DruidDataSource dataSource;
    @Autowired
    IBallPaymentManagementService paymentService;
    @Autowired
    IBallLoggerSafeRechargeService safeRechargeService;
    @Autowired
    IBallGameService gameService;
    @Autowired
    IBallGameLossPerCentService lossPerCentService;
    @Autowired
    IBallBetService betService;
    @Autowired
    BallCommissionStrategyMapper commissionStrategyMapper;
    @Autowired
    IBallBalanceChangeService balanceChangeService;

    /**
     * Saves a player under parent and returns it as read back from the database. superTree is the
     * parent's tree followed by the parent's id and an underscore, a root gets "_", superiorId is
     * the parent's id (0 for a root) and vipRank is one deeper than the parent's. Example: a root
     * with id 7 and tree "_" gives its child the tree "_7_", superior 7 and rank 2.
     */
    private BallPlayer player(BallPlayer parent) {
        BallPlayer player = BallPlayer.builder().username("b" + System.nanoTime()).accountType(2).status(1)
                .superTree(parent == null ? "_" : parent.getSuperTree() + parent.getId() + "_")
                .superiorId(parent == null ? 0L : parent.getId()).vipRank(parent == null ? 1 : parent.getVipRank() + 1).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return playerService.getById(player.getId());
    }

    /**
     * Logs the admin in by writing its id under ADMIN_TOKEN_KEY plus a fresh token, with a
     * lifetime of 600, so later requests only need the returned token in their token header.
     */
    private String token(BallAdmin admin) {
        adminService.save(admin);
        String token = "t" + System.nanoTime();
        redisUtil.set(BallAdminServiceImpl.ADMIN_TOKEN_KEY + token, String.valueOf(admin.getId()), 600L);
        return token;
    }

    /**
     * Posts a safe box change of 12.5 as this admin. The chat text must begin with a mention of
     * the admin's tg name, then the username, the role text and the request's local address, and
     * it must name the player and the amount.
     */
    @Test
    void anAdminsSafeBoxChangeReachesTheAdminChat() throws Exception {
        BallAdmin admin = BallAdmin.builder().username("ba" + System.nanoTime()).roleId(1L).tgName("ops_on_call").build();
        String token = token(admin);
        BallPlayer player = player(null);
        // The edit takes the id of the player's existing safe row, so the lookup must find one for
        // a freshly saved player.
        long safe = playerSafeService.findByPlayerId(player.getId()).getId();

        mvc.perform(post("/ball/safe/account/edit").header("token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + safe + ",\"playerId\":" + player.getId() + ",\"changeMoney\":12.5,\"step\":6}"))
                .andExpect(jsonPath("$.code").value(200));

        await(30, () -> chat().stream().anyMatch(text -> text.startsWith("@ops_on_call " + admin.getUsername() + " 超级管理员 127.0.0.1 ")
                && text.contains(" 保险柜[" + player.getUsername() + "]上/下分[12.5]")));
    }

    /**
     * A pending safe recharge order (status 1) on a USDT payment method with rate "1" is confirmed
     * through reback with moneyParam 120. The queued notice must then show the player, no top
     * agent, 120 in USDT, the payment's remark as the channel, a system amount of 120.0 and the
     * safe box as the account.
     */
    @Test
    void aSafeBoxDepositsQueuedNoticeReachesTheAdminChat() throws Exception {
        BallPlayer player = player(null);
        BallPaymentManagement pay = BallPaymentManagement.builder().name("U" + System.nanoTime()).payType(1).rate("1")
                .currencySymbol("USDT").remark("ops-usdt").status(1).build();
        paymentService.save(pay);
        BallLoggerSafeRecharge order = BallLoggerSafeRecharge.builder().playerId(player.getId()).payId(pay.getId())
                .orderNo("OPS" + System.nanoTime()).status(1).build();
        safeRechargeService.save(order);

        String token = token(BallAdmin.builder().username("bd" + System.nanoTime()).roleId(1L).build());
        mvc.perform(post("/ball/safe/recharge/reback").header("token", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":" + order.getId() + ",\"moneyParam\":\"120\"}"))
                .andExpect(jsonPath("$.code").value(200));

        await(30, () -> chat().stream().anyMatch(text -> text.contains("用户 " + player.getUsername()
                + " 顶级代理 无 充值金额 120 充值货币 USDT 充值渠道 ops-usdt 系统金额 120.0 充值账户 保险柜")));
    }

    /** Sets up (or replaces) an event of the odds API at the stand-in. */
    private static void oddsEvent(long id, long startSeconds, String scores) throws Exception {
        // The id and the start time in seconds go into the JSON as strings, beside fixed league
        // and team names. scores is spliced in as it is, so it must be empty or begin with a
        // comma.
        String event = "{\"id\":\"" + id + "\",\"time\":\"" + startSeconds + "\",\"league\":{\"name\":\"Ops League\"},"
                + "\"home\":{\"name\":\"Ops Home\"},\"away\":{\"name\":\"Ops Away\"}" + scores + "}";
        // Posting to /_odds/{id} on the local host sets or replaces what the program reads for
        // that event; the reply is ignored.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + hosts.port() + "/_odds/" + id))
                .POST(HttpRequest.BodyPublishers.ofString(event)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Turns on the odds import with gamePrefix 1000, so event id N is expected as game id N +
     * 1000, and gameFinishMin2 0. It then checks the import, the conversion of the start time,
     * settlement from posted scores and a winnings rebate paid along with the balance change.
     */
    @Test
    void anOddsEventBecomesAGameThatIsSettledPastItsFinishTime() throws Exception {
        BallSystemConfig edit = BallSystemConfig.builder().openBall8(1).ball8Api("ops-odds").gamePrefix(1000L)
                .gameFinishMin2(0).gameOddsFull("2:1:5:1.2").switchRebate(0).build();
        edit.setId(systemConfigService.getSystemConfig().getId());
        systemConfigService.edit(edit);
        // The current millisecond time serves as a unique event id. The start is ten minutes after
        // it, in seconds.
        long event = System.currentTimeMillis();
        // Integer division drops the milliseconds, so the game's stored start must equal start *
        // 1000 exactly.
        long start = (event + 600000L) / 1000;
        oddsEvent(event, start, "");

        await(90, () -> gameService.getById(event + 1000) != null);
        BallGame game = gameService.getById(event + 1000);
        assertThat(game.getStartTime()).isEqualTo(start * 1000);
        // an event listed after one already imported
        oddsEvent(event - 1, start, "");
        // The bet goes on the odds line the import created for this game. It starts unsettled
        // (statusSettlement 0), which the await below waits to see turn to 1.
        BallGameLossPerCent line = lossPerCentService.lambdaQuery().eq(BallGameLossPerCent::getGameId, game.getId()).one();
        BallPlayer player = player(null);
        BallBet bet = BallBet.builder().playerId(player.getId()).username(player.getUsername()).superTree(player.getSuperTree())
                .orderNo("O" + System.nanoTime()).gameId(game.getId()).gameLossPerCentId(line.getId()).gameType(2).betType(1)
                .even(0).betMoney(10000L).winningAmount(0L).statusSettlement(0).statusOpen(0).startTime(game.getStartTime()).build();
        betService.save(bet);
        // winnings rebates of 10% of the profit, paid at once
        BallCommissionStrategy bingoRebate = BallCommissionStrategy.builder().type(2).automaticDistribution(1)
                .rules("[{\"level\":0,\"commission\":\"10\"}]").build();
        // Inserted before the game is scored so settlement finds it. It is deleted at the end so
        // that no later settlement in the run pays this rebate.
        commissionStrategyMapper.insert(bingoRebate);

        // the game is played: the API gives its scores, and its start and finish times pass
        oddsEvent(event, start, ",\"scores\":{\"1\":{\"home\":1,\"away\":0},\"2\":{\"home\":2,\"away\":1}}");
        // Start and finish are moved to just before now, so the game is already past its finish
        // time when the program next looks.
        gameService.updateById(BallGame.builder().id(game.getId()).startTime(event - 60000L).finishTime(event - 1000L).build());

        await(30, () -> Integer.valueOf(1).equals(betService.getById(bet.getId()).getStatusSettlement()));
        game = gameService.getById(game.getId());
        // The posted scores were 1-0 for part "1" and 2-1 for part "2", read back in the order
        // home half, guest half, home full, guest full.
        assertThat(new int[]{game.getHomeHalf(), game.getGuestHalf(), game.getHomeFull(), game.getGuestFull()}).containsExactly(1, 0, 2, 1);
        // the bet won 10500 on 10000: its rebate of 50 is paid with its balance change
        await(30, () -> balanceChangeService.findByPlayerOrderId(5, bet.getOrderNo(), player.getId()) != null);
        // Balance change type 5 is looked up by the bet's order number. Ten percent of the 500
        // profit on 10500 returned is 50.
        assertThat(balanceChangeService.findByPlayerOrderId(5, bet.getOrderNo(), player.getId()).getChangeMoney()).isEqualTo(50L);
        commissionStrategyMapper.deleteById(bingoRebate.getId());
        // The event posted with id event - 1 must also arrive, as game event + 999, although it
        // was listed after a game already imported.
        await(90, () -> gameService.getById(event + 999) != null);
    }

    /**
     * Holds every connection the pool gives out while the password is wrong, so the pool can open
     * no new ones. The test then waits for the chat to report five connection timeouts.
     */
    @Test
    void theDatabaseWatchReportsWhenThePoolCanGiveNoConnection() throws Exception {
        String password = dataSource.getPassword();
        List<Connection> held = Collections.synchronizedList(new ArrayList<>());
        // Set in finally, so the borrower stops asking whether the test passes or fails.
        AtomicBoolean stop = new AtomicBoolean();
        // takes every pooled connection and keeps asking for more, which the database now refuses
        Thread borrower = new Thread(() -> {
            while (!stop.get()) {
                try {
                    // Connections are held and never returned, so the pool empties and each
                    // further request must open a new connection, which fails.
                    held.add(dataSource.getConnection());
                } catch (SQLException exhausted) {
                    // waited the pool's max-wait for a connection
                }
            }
        });
        try {
            // The password is changed before the borrower starts, so no new connection can succeed
            // once the pooled ones are taken.
            dataSource.setPassword(password + "-refused");
            borrower.start();
            await(60, () -> chat().contains("ballmysql 连接超时，次数：5"));
        } finally {
            // The loop is stopped and the real password restored before the join. A getConnection
            // still waiting can then finish, and the borrower ends within the 20000 ms join,
            // before the held list is closed.
            stop.set(true);
            dataSource.setPassword(password);
            borrower.join(20000);
            // Closing hands each held connection back to the pool for the other tests.
            for (Connection c : held) {
                c.close();
            }
        }
    }

    /**
     * Builds bet statistics in memory with betStatis and puts them on queue 3 as type 20, with a
     * team incentive row as type 21. It then waits for the agent's day row and for both ancestors'
     * incentive rows.
     */
    @Test
    void queue3WritesTheBetAndTeamStatisticsPutOnIt() throws Exception {
        BallSystemConfig edit = BallSystemConfig.builder().queueOn(1).build();
        edit.setId(systemConfigService.getSystemConfig().getId());
        systemConfigService.edit(edit);
        // Incentive status 0 with a single tier (2, 10). Its id is the existing row's, so the edit
        // replaces that row.
        BallTeamIncentive incentive = BallTeamIncentive.builder().status(0)
                .odds(new ArrayList<>(List.of(new TeamIncentiveDto(2, 10L)))).build();
        incentive.setId(teamIncentiveService.findOne().getId());
        teamIncentiveService.edit(incentive);
        BallPlayer top = player(null);
        BallPlayer agent = player(top);
        BallPlayer member = player(agent);
        // A day from 1 to 9 is picked from nanoTime % 9, so runs seldom share a day's rows.
        long day = TimeUtil.stringToTimeStamp("2014-03-0" + (1 + System.nanoTime() % 9), "yyyy-MM-dd");
        // Only player, tree, money, winnings and createdAt are set, because betStatis only needs
        // those to add the bet to the totals.
        BallBet bet = BallBet.builder().playerId(member.getId()).superTree(member.getSuperTree()).betMoney(900L).winningAmount(400L).build();
        // The bet is timed an hour into the day, so it falls on that day and not the one before.
        bet.setCreatedAt(day + 3600000L);
        Map<Long, BallBetStatis> totals = new HashMap<>();
        betStatisService.betStatis(totals, bet);
        // a top-level player's bet ("0" tree) has no ancestor to add to
        BallBet topBet = BallBet.builder().playerId(top.getId()).superTree("0").betMoney(100L).winningAmount(0L).build();
        topBet.setCreatedAt(day);
        betStatisService.betStatis(totals, topBet);

        // Type 20 carries every in-memory total as one JSON list. Type 21 carries only the
        // member's tree "_top_agent_".
        messageQueue3Service.putMessage(MessageQueueDTO.builder().type(20).data(JsonUtil.toJson(new ArrayList<>(totals.values()))).build());
        messageQueue3Service.putMessage(MessageQueueDTO.builder().type(21)
                .data(JsonUtil.toJson(List.of(BallTeamIncentive.builder().superTree(member.getSuperTree()).build()))).build());

        await(30, () -> {
            // The agent's createdAt is set to the day, because findByPlayerId is given the player
            // object carrying the day to read.
            agent.setCreatedAt(day);
            BallBetStatis row = betStatisService.findByPlayerId(agent);
            // The agent's row must hold exactly the member's bet: 900 staked, 400 won, one bet.
            // The single incentive row must give a count of 1 to both the top and the agent.
            return row != null && row.getBetMoney() == 900 && row.getBingoMoney() == 400 && row.getBetCount() == 1
                    && incentiveStatisService.findByPlayerId(top) != null && incentiveStatisService.findByPlayerId(top).getCounts() == 1
                    && incentiveStatisService.findByPlayerId(agent) != null && incentiveStatisService.findByPlayerId(agent).getCounts() == 1;
        });
    }
}
