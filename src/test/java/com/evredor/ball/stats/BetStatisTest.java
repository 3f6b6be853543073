/*
 * Saves players in a chain with the player helper and bets with the bet helper, then checks the
 * tables built from them: per-ancestor daily bet totals, daily aim rows with their month roll-up,
 * and the calendar of bet days. Jobs that rebuild a table are run twice to show a rerun does not
 * double count. The config helper rewrites the shared system config before the tests that depend
 * on it. The paging checks pick a page size whose sum with the player id matches another player's,
 * to prove each player's page is kept apart.
 */
package com.evredor.ball.stats;

import static org.assertj.core.api.Assertions.assertThat;

import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallBetStatis;
import com.evredor.ball.bean.dao.BallGame;
import com.evredor.ball.bean.dao.BallLoggerCalendar;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerAim;
import com.evredor.ball.bean.dao.BallPlayerAimMonth;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.bean.dto.req.player.DataCenterRequest;
import com.evredor.ball.bean.dto.req.report.ReportStandardRequest;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallBetStatisService;
import com.evredor.ball.service.admin.IBallGameService;
import com.evredor.ball.service.admin.IBallLoggerCalendarService;
import com.evredor.ball.service.admin.IBallPlayerAimMonthService;
import com.evredor.ball.service.admin.IBallPlayerAimService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.RedisUtil;
import com.evredor.ball.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The tables built from bets: team bet totals per day, day aims and their month table, and the
 * calendar of bet days.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BetStatisTest {
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallBetService betService;
    @Autowired
    IBallGameService gameService;
    @Autowired
    IBallBetStatisService betStatisService;
    @Autowired
    IBallPlayerAimService aimService;
    @Autowired
    IBallPlayerAimMonthService aimMonthService;
    @Autowired
    IBallLoggerCalendarService calendarService;
    @Autowired
    IBallSystemConfigService systemConfigService;
    @Autowired
    RedisUtil redisUtil;

    /**
     * Builds a child of parent by appending the parent's id to its superTree and adding one to its
     * vipRank. If top has id 5 and tree "_", the agent gets "_5_" and rank 2. The player is then
     * re-read so the caller has the stored row.
     */
    private BallPlayer player(BallPlayer parent, int subordinates) {
        BallPlayer player = BallPlayer.builder().username("s" + System.nanoTime()).accountType(2).status(1)
                .superTree(parent == null ? "_" : parent.getSuperTree() + parent.getId() + "_")
                .superiorId(parent == null ? 0L : parent.getId()).superiorName(parent == null ? null : parent.getUsername())
                .vipRank(parent == null ? 1 : parent.getVipRank() + 1).directlySubordinateNum(subordinates).wiClear(1).build();
        player.setCreatedAt(System.currentTimeMillis());
        playerService.save(player);
        return playerService.getById(player.getId());
    }

    /**
     * Only builds the bet, without saving it. Callers either save it or pass it to betAimMult. The
     * given time is used for settlement, start and creation.
     */
    private BallBet bet(BallPlayer player, long money, long winning, int settled, long at) {
        BallBet bet = BallBet.builder().playerId(player.getId()).username(player.getUsername())
                .superTree(player.getSuperTree()).orderNo("B" + System.nanoTime()).betMoney(money)
                .winningAmount(winning).statusSettlement(settled).statusOpen(1).settlementTime(at).startTime(at).build();
        bet.setCreatedAt(at);
        return bet;
    }

    /**
     * Writes only the fields set on edit onto the existing config row, then returns the re-read
     * config.
     */
    private BallSystemConfig config(BallSystemConfig edit) {
        edit.setId(systemConfigService.getSystemConfig().getId());
        systemConfigService.edit(edit);
        return systemConfigService.getSystemConfig();
    }

    @Test
    void betStatisOnDaySumsEachAncestorsSettledBetsOfTheDay() throws Exception {
        // A day in 2021, chosen at random the same way as in the ledger test.
        String ymd = "2021-0" + (1 + (int) (System.nanoTime() % 9)) + "-1" + (int) (System.nanoTime() % 9);
        long day = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        BallPlayer top = player(null, 1);
        BallPlayer agent = player(top, 2);
        BallPlayer m1 = player(agent, 0);
        BallPlayer m2 = player(agent, 0);
        // For the agent, settled bets of this day give m1's 1000 + 500 plus m2's 2000 = 3500. Only
        // m1's 1500 winning counts as bingo.
        betService.save(bet(m1, 1000, 1500, 1, day + 3600000L));
        betService.save(bet(m1, 500, 0, 1, day + 7200000L));
        betService.save(bet(m2, 2000, 0, 1, day + 10800000L));
        betService.save(bet(agent, 300, 0, 1, day + 14400000L));
        // This bet is unsettled and the next one falls on the next day, so neither is counted.
        betService.save(bet(m2, 7000, 0, 0, day + 18000000L));
        betService.save(bet(m1, 9000, 0, 1, day + 86400000L));

        betStatisService.betStatisOnDay(ymd);
        betStatisService.betStatisOnDay(ymd);

        agent.setCreatedAt(day);
        BallBetStatis agentDay = betStatisService.findByPlayerId(agent);
        // betCount is 2 because m1 and m2 each bet. It counts the agent's betting players, not its
        // three bets.
        assertThat(agentDay.getBetMoney()).isEqualTo(3500L);
        assertThat(agentDay.getBingoMoney()).isEqualTo(1500L);
        assertThat(agentDay.getBetCount()).isEqualTo(2);
        top.setCreatedAt(day);
        // The top also gets the agent's own 300, giving 3800 from three betting players.
        BallBetStatis topDay = betStatisService.findByPlayerId(top);
        assertThat(topDay.getBetMoney()).isEqualTo(3800L);
        assertThat(topDay.getBetCount()).isEqualTo(3);
        m1.setCreatedAt(day);
        // m1 has nobody under it, so it has no row for the day.
        assertThat(betStatisService.findByPlayerId(m1)).isNull();

        DataCenterRequest request = new DataCenterRequest();
        request.setBegin(ymd);
        request.setEnd(ymd);
        // With begin and end on the same day, the player center gives the same figures as the day
        // row.
        BallBetStatis center = betStatisService.statisPlayerCenter(agent, request);
        assertThat(center.getBetMoney()).isEqualTo(3500L);
        assertThat(center.getBetCount()).isEqualTo(2);
    }

    @Test
    void dayAimNeedsBothTheBetCountAndTheMoneyOnceADay() throws Exception {
        // An aim needs both the bet count and the bet money; monthAim is used by the month table.
        // The game is saved first because each bet points at it.
        BallSystemConfig config = config(BallSystemConfig.builder().backType(1).dayAimBetc(2).dayAimBetm(10).monthAim(3).build());
        long now = System.currentTimeMillis();
        BallGame game = BallGame.builder().startTime(now).status(1).build();
        gameService.save(game);
        BallPlayer top = player(null, 1);
        BallPlayer agent = player(top, 2);
        BallPlayer m1 = player(agent, 0);
        BallPlayer m2 = player(agent, 0);
        BallPlayer m3 = player(agent, 0);
        // m3 bets a large sum but only once. m2 bets twice, with half m1's money per bet. Only m1
        // gives an aim, and its third bet adds nothing because the aim is made once a day.
        long[][] bets = {{600, 600, 600}, {300, 300}, {5000}};
        BallPlayer[] members = {m1, m2, m3};
        List<BallPlayerAim> aims = new ArrayList<>();
        for (int i = 0; i < members.length; i++) {
            BallPlayer member = members[i];
            for (long money : bets[i]) {
                BallBet bet = bet(member, money, 0, 1, now);
                bet.setGameId(game.getId());
                // betAimMult only returns the aim row; insertMult saves the collected rows below.
                BallPlayerAim aim = aimService.betAimMult(bet, config);
                if (aim != null) {
                    aims.add(aim);
                }
            }
        }
        assertThat(aims).hasSize(1);
        assertThat(aims.get(0).getPlayerId()).isEqualTo(m1.getId());
        assertThat(aims.get(0).getTopName()).isEqualTo(top.getUsername());
        assertThat(aimService.insertMult(aims)).isEqualTo(1);

        // Deletes the Redis entry for this time value, so statis recomputes instead of returning
        // an earlier run's answer.
        redisUtil.del("pca:7");
        ReportStandardRequest request = new ReportStandardRequest();
        request.setTime(7);
        // a later day's empty answer is kept apart from today's
        request.setBegin(TimeUtil.longToStringYmd(now + 86400000L));
        assertThat(aimService.statis(request, agent, 1, 10, config)).isNull();
        request.setBegin(TimeUtil.longToStringYmd(now));
        assertThat(aimService.statis(request, agent, 1, 10, config).getAimDays()).isEqualTo(1);
        assertThat(aimService.search(agent, 1, 10).getResults()).extracting(BallPlayerAim::getPlayerName)
                .containsExactly(m1.getUsername());
        // another player's page whose id and paging add up to the same sum is its own page
        assertThat(aimService.search(m1, 1, (int) (agent.getId() + 10 - m1.getId())).getResults()).isEmpty();
    }

    @Test
    void monthTableCountsEachPlayersAimDaysOfTheMonth() throws Exception {
        BallSystemConfig config = config(BallSystemConfig.builder().monthAim(2).build());
        long now = System.currentTimeMillis();
        String[] ymd = TimeUtil.longToStringYmd(now).split("-");
        BallPlayer top = player(null, 6);
        List<BallPlayerAim> aims = new ArrayList<>();
        List<BallPlayer> members = new ArrayList<>();
        // The first five members get two aim rows today and the sixth gets one. With monthAim 2,
        // only the sixth falls short.
        for (int i = 0; i < 6; i++) {
            BallPlayer member = player(top, 0);
            members.add(member);
            for (int d = 0; d < (i < 5 ? 2 : 1); d++) {
                aims.add(BallPlayerAim.builder().playerId(member.getId()).playerName(member.getUsername())
                        .step(member.getVipRank()).superTree(member.getSuperTree()).createdAt(now)
                        .ymd(TimeUtil.longToStringYmd(now)).year(Integer.parseInt(ymd[0])).month(Integer.parseInt(ymd[1]))
                        .week(TimeUtil.getWeekByTime(now)).startTime(now).startYmd(TimeUtil.longToStringYmd(now))
                        .startYear(Integer.parseInt(ymd[0])).startMonth(Integer.parseInt(ymd[1]))
                        .startWeek(TimeUtil.getNowWeekOfYear(now)).build());
            }
        }
        aimService.insertMult(aims);

        // Rebuilding twice must leave each count unchanged.
        aimMonthService.init();
        aimMonthService.init();

        assertThat(aimMonthService.findByPlayerId(members.get(0).getId()).getAims()).isEqualTo(2);
        assertThat(aimMonthService.findByPlayerId(members.get(5).getId()).getAims()).isEqualTo(1);
        // Five members reach monthAim 2.
        assertThat(aimMonthService.statisAim(top, config)).isEqualTo(5L);
        // The search lists only the member short of the month aim.
        assertThat(aimMonthService.search(top, 1, 10).getResults()).extracting(BallPlayerAimMonth::getPlayerId)
                .containsExactly(members.get(5).getId());
        BallPlayer first = members.get(0);
        assertThat(aimMonthService.search(first, 1, (int) (top.getId() + 10 - first.getId())).getResults()).isEmpty();
        BaseResponse report = aimMonthService.statisAimByUsername(top.getUsername());
        // 5 matches the members reaching the aim, and 6 matches the subordinate count the top was
        // created with.
        assertThat(report.getData()).asList().containsExactly(top.getUsername() + " 5 6");
    }

    @Test
    void repairBetDayMarksTheDayOnceAndWithdrawalsEndTheRun() throws Exception {
        BallSystemConfig config = config(BallSystemConfig.builder().vipModel(4).withdrawalClearCount(0).build());
        BallPlayer player = player(null, 0);
        // The calendar row for the player is keyed by the first moment of the current month.
        BallLoggerCalendar month = calendarService.findByPlayer(player);
        assertThat(month.getYmdStamp()).isEqualTo(TimeUtil.getBeginDayOfMonth().getTime());
        String today = TimeUtil.longToStringYmd(System.currentTimeMillis());
        for (int i = 0; i < 2; i++) {
            // Before each repair, the open_1003 flag is set and then polled up to 100 times at 100
            // ms until it disappears. Running the repair twice for today must still count only one
            // bet day.
            redisUtil.set("open_1003", 1, 600L);
            calendarService.repairBetDay(player.getUsername(), today);
            for (int wait = 0; wait < 100 && redisUtil.get("open_1003") != null; wait++) {
                Thread.sleep(100);
            }
        }
        assertThat(playerService.getById(player.getId()).getBetCountc()).isEqualTo(1);
        assertThat(calendarService.serialDays(player, config)).isEqualTo(1);

        // After the day view is updated with these values, the run of consecutive days is 0. The
        // month still has one calendar row.
        calendarService.updateDayView(System.currentTimeMillis(), player, "1", 1);
        assertThat(calendarService.serialDays(player, config)).isEqualTo(0);
        assertThat(calendarService.queryList(player.getId())).hasSize(1);
    }
}
