/*
 * Checks the rebate services: the per-player daily totals of rebate records, the weekly payout
 * that credits balances, the hedging check on bets, and the daily recharge totals kept for a
 * player's superior. The player helper saves players with a starting balance of 1000, and the back
 * helper saves rebate records with a chosen day, amount, status and time. Jobs are run twice to
 * show totals and payouts are not repeated.
 */
package com.evredor.ball.stats;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBet;
import com.evredor.ball.bean.dao.BallLoggerBack;
import com.evredor.ball.bean.dao.BallLoggerBetableYmd;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallSystemConfig;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBetService;
import com.evredor.ball.service.admin.IBallLoggerBackService;
import com.evredor.ball.service.admin.IBallLoggerBackYmdService;
import com.evredor.ball.service.admin.IBallLoggerBetableYmdService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallSystemConfigService;
import com.evredor.ball.utils.TimeUtil;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Rebates: the day totals of the rebate records, the weekly payout, the hedging check, and the
 * superiors' day totals of recharges.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RebateStatisTest {
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallLoggerBackService loggerBackService;
    @Autowired
    IBallLoggerBackYmdService backYmdService;
    @Autowired
    IBallLoggerBetableYmdService betableYmdService;
    @Autowired
    IBallBetService betService;
    @Autowired
    IBallBalanceChangeService balanceChangeService;
    @Autowired
    IBallSystemConfigService systemConfigService;

    /**
     * Every player starts with a balance of 1000, so the payout can be checked against it. The
     * tree and rank are built from the parent as in the bet statistics test.
     */
    private BallPlayer player(BallPlayer parent) {
        BallPlayer player = BallPlayer.builder().username("r" + System.nanoTime()).accountType(2).status(1)
                .superTree(parent == null ? "_" : parent.getSuperTree() + parent.getId() + "_")
                .superiorId(parent == null ? 0L : parent.getId()).vipRank(parent == null ? 1 : parent.getVipRank() + 1)
                .balance(1000L).build();
        playerService.save(player);
        return playerService.getById(player.getId());
    }

    /**
     * Saves a rebate record of type 1 with a unique order number.
     */
    private BallLoggerBack back(BallPlayer player, String ymd, long money, int status, long at) {
        BallLoggerBack back = BallLoggerBack.builder().playerId(player.getId()).playerName(player.getUsername())
                .superTree(player.getSuperTree()).ymd(ymd).money(money).type(1).status(status).createdAt(at)
                .startTime(at).orderNo("O" + System.nanoTime()).build();
        loggerBackService.save(back);
        return back;
    }

    @Test
    void dayStatisSumsEachPlayersRebatesOfTheDay() throws Exception {
        // other keeps the year and month and sets the day to 20, which this pattern never picks
        // for ymd.
        String ymd = "2022-0" + (1 + (int) (System.nanoTime() % 9)) + "-1" + (int) (System.nanoTime() % 9);
        String other = ymd.substring(0, 8) + "20";
        long at = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        BallPlayer p1 = player(null);
        BallPlayer p2 = player(null);
        // Both status values are counted in the day total, so p1 gets 100 + 250 = 350. The 999
        // belongs to the other day.
        back(p1, ymd, 100, 3, at);
        back(p1, ymd, 250, 2, at);
        back(p2, ymd, 40, 3, at);
        back(p1, other, 999, 3, at);

        // Before the day job runs, no day row exists, so the week sum is 0.
        assertThat(backYmdService.weekStatis(p1, Arrays.asList(ymd))).isEqualTo(0L);
        assertThat(backYmdService.dayStatis(ymd)).isTrue();
        // A second run returns true again and must not change the sums.
        assertThat(backYmdService.dayStatis(ymd)).isTrue();

        assertThat(backYmdService.findByPlayerAndYmd(p1.getId(), ymd).getMoney()).isEqualTo(350L);
        assertThat(backYmdService.findByPlayerAndYmd(p2.getId(), ymd).getMoney()).isEqualTo(40L);
        assertThat(backYmdService.findByPlayerAndYmd(p1.getId(), other)).isNull();
        // Only ymd was summed, so other has no row and the week total stays 350.
        assertThat(backYmdService.weekStatis(p1, Arrays.asList(ymd, other))).isEqualTo(350L);
        assertThat(backYmdService.totalStatis(p1.getId())).isEqualTo(350L);
        assertThat(backYmdService.search(p1, 1, 10).getResults()).hasSize(1);
        // A day with no rebate records makes dayStatis return false.
        assertThat(backYmdService.dayStatis("2000-01-01")).isFalse();
    }

    @Test
    void settlementOnWeekPaysLastWeeksPendingRebatesOnce() {
        BallSystemConfig config = systemConfigService.getSystemConfig();
        // Sets the rebate type and switch the weekly settlement runs under.
        systemConfigService.edit(BallSystemConfig.builder().id(config.getId()).backType(1).switchRebate(0).build());
        long weekBegin = TimeUtil.getThisWeekTimeFromSys(systemConfigService.getSystemConfig()).get("begin");
        BallPlayer player = player(null);
        // Six days before the start of this week falls inside last week.
        long lastWeek = weekBegin - 6 * 86400000L;
        // Of last week's records, only status 3 is paid: 300 + 200 = 500. The 700 with status 2
        // and this week's 50 are left alone.
        BallLoggerBack pending = back(player, TimeUtil.longToStringYmd(lastWeek), 300, 3, lastWeek);
        back(player, TimeUtil.longToStringYmd(lastWeek), 200, 3, lastWeek + 3600000L);
        back(player, TimeUtil.longToStringYmd(lastWeek), 700, 2, lastWeek);
        BallLoggerBack thisWeek = back(player, TimeUtil.longToStringYmd(weekBegin), 50, 3, weekBegin);

        loggerBackService.settlementOnWeek();
        loggerBackService.settlementOnWeek();

        // The payout is made once over both runs: 1000 + 500 = 1500. Paid records change to status
        // 2.
        assertThat(playerService.getById(player.getId()).getBalance()).isEqualTo(1500L);
        assertThat(loggerBackService.getById(pending.getId()).getStatus()).isEqualTo(2);
        assertThat(loggerBackService.getById(thisWeek.getId()).getStatus()).isEqualTo(3);
        BallBalanceChange change = balanceChangeService.getOne(new QueryWrapper<BallBalanceChange>()
                .eq("player_id", player.getId()).eq("balance_change_type", 5));
        // A single balance change of type 5 records the 500, with the balance after it as 1500.
        assertThat(change.getChangeMoney()).isEqualTo(500L);
        assertThat(change.getDnedMoney()).isEqualTo(1500L);
    }

    @Test
    void checkRebateFindsOddsLinesBetOnBothSides() {
        BallPlayer hedger = player(null);
        BallPlayer plain = player(null);
        long line = System.nanoTime();
        // Each row gives a player, odds line, bet type and amount. The hedger bets line on types 1
        // and 2, which gives one line and 100 + 200 = 300. Its line + 1 bet has only one side.
        for (Object[] item : new Object[][] {{hedger, line, 1, 100L}, {hedger, line, 2, 200L},
                {hedger, line + 1, 1, 50L}, {plain, line + 2, 1, 80L}}) {
            BallPlayer player = (BallPlayer) item[0];
            betService.save(BallBet.builder().playerId(player.getId()).username(player.getUsername())
                    .gameLossPerCentId((Long) item[1]).betType((Integer) item[2]).betMoney((Long) item[3])
                    .orderNo("H" + System.nanoTime()).build());
        }

        Map<?, ?> report = (Map<?, ?>) betService.checkRebate(hedger.getUsername()).getData();
        assertThat(report.get("lines")).isEqualTo(1);
        assertThat(report.get("money")).isEqualTo(300L);
        // An unknown username does not give code 200.
        assertThat(betService.checkRebate("none" + line).getCode()).isNotEqualTo(200);

        // Resetting the hedger sets daShui to 1. The plain player is marked 1 by hand, and its
        // reset reports and stores 0.
        betService.checkRebateReset(hedger);
        assertThat(playerService.getById(hedger.getId()).getDaShui()).isEqualTo(1);
        BallPlayer flagged = BallPlayer.builder().daShui(1).build();
        flagged.setId(plain.getId());
        playerService.editOnly(flagged);
        assertThat(((Map<?, ?>) betService.checkRebateReset(plain).getData()).get("daShui")).isEqualTo(0);
        assertThat(playerService.getById(plain.getId()).getDaShui()).isEqualTo(0);
    }

    @Test
    void rechargeStatisAddsToTheSuperiorsDayTotal() throws Exception {
        BallPlayer agent = player(null);
        BallPlayer member = player(agent);
        // Each call adds to the superior's row for today: 3000 + 2000 = 5000, in a single row.
        betableYmdService.rechargeStatis(3000L, member);
        betableYmdService.rechargeStatis(2000L, member);

        // The lookup key is a player carrying only the superior id, with midnight of today as
        // createdAt to pick the day.
        BallPlayer key = BallPlayer.builder().superiorId(agent.getId()).build();
        key.setCreatedAt(TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(System.currentTimeMillis()), "yyyy-MM-dd"));
        BallLoggerBetableYmd day = betableYmdService.findByPlayerId(key);
        assertThat(day.getMoney()).isEqualTo(5000L);
        assertThat(betableYmdService.count(new QueryWrapper<BallLoggerBetableYmd>().eq("player_id", agent.getId()))).isEqualTo(1);
    }
}
