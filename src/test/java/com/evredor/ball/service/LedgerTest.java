/*
 * Runs against a full Spring Boot context and checks the ledger services through the database they
 * write to. Two helpers save a player and a recharge with status 3 for that player. A player's
 * place in the agent chain is the underscore-separated ancestor list in superTree, and each test
 * first builds its own chain with these helpers. The first test runs the daily recharge statistics
 * and reads each ancestor's total. The second feeds a player's daily report and the group report,
 * and the third checks that each channel lookup returns its row or null. Usernames, order numbers
 * and names take nanoTime suffixes, so each run saves distinct values.
 */
package com.evredor.ball.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallBank;
import com.evredor.ball.bean.dao.BallLoggerRecharge;
import com.evredor.ball.bean.dao.BallPaymentManagement;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallPlayerGroupReport;
import com.evredor.ball.bean.dao.BallPlayerReport;
import com.evredor.ball.bean.dao.BallRechargeStatis;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallBankService;
import com.evredor.ball.service.admin.IBallLoggerRechargeService;
import com.evredor.ball.service.admin.IBallPaymentManagementService;
import com.evredor.ball.service.admin.IBallPlayerGroupReportService;
import com.evredor.ball.service.admin.IBallPlayerReportService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.admin.IBallRechargeStatisService;
import com.evredor.ball.utils.TimeUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The ledger's statistics and the lookups the payment channels make.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LedgerTest {
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallLoggerRechargeService rechargeService;
    @Autowired
    IBallRechargeStatisService rechargeStatisService;
    @Autowired
    IBallPlayerReportService playerReportService;
    @Autowired
    IBallPlayerGroupReportService groupReportService;
    @Autowired
    IBallBalanceChangeService balanceChangeService;
    @Autowired
    IBallPaymentManagementService paymentService;
    @Autowired
    IBallBankService bankService;

    /**
     * vipRank is the number of pieces split out of superTree. Java drops trailing empty strings,
     * so "_" splits to nothing and a top player gets 0, "_5_" gives 2 and "_5_6_" gives 3.
     */
    private BallPlayer player(String superTree, long createdAt) {
        BallPlayer player = BallPlayer.builder().username("l" + System.nanoTime()).accountType(2).status(1)
                .superTree(superTree).vipRank(superTree.split("_").length).build();
        player.setCreatedAt(createdAt);
        playerService.save(player);
        return player;
    }

    /**
     * Saves a recharge whose money and moneySys are the given amount and whose moneyReal is a
     * tenth of it, so 10000 gives 1000. Both createdAt and updatedAt are the given time.
     */
    private void recharge(BallPlayer player, long money, long at) {
        rechargeService.save(BallLoggerRecharge.builder().playerId(player.getId()).username(player.getUsername())
                .superTree(player.getSuperTree()).orderNo("R" + System.nanoTime()).status(3)
                .money(money).moneyReal(money / 10).moneySys(money).createdAt(at).updatedAt(at).build());
    }

    @Test
    void rechargeStatisOnDaySumsEachAncestorsDayOnce() throws Exception {
        // Builds a day from two nanoTime reads, with the month in 01 to 09 and the day in 10 to 18
        // of 2020. Remainders 4 and 3 give "2020-05-13".
        String ymd = "2020-0" + (1 + (int) (System.nanoTime() % 9)) + "-1" + (int) (System.nanoTime() % 9);
        long day = TimeUtil.stringToTimeStamp(ymd, "yyyy-MM-dd");
        BallPlayer proxy = player("_", day);
        BallPlayer agent = player("_" + proxy.getId() + "_", day);
        BallPlayer member = player("_" + proxy.getId() + "_" + agent.getId() + "_", day);
        recharge(agent, 10000, day + 1000);
        recharge(member, 5000, day + 2000);
        recharge(member, 2500, day + 3000);
        // Dated a full day later, so it falls outside ymd and must be left out of both totals.
        recharge(member, 9900, day + 86400000L);

        // Run twice, yet the totals below must not double, so each ancestor's day is counted once
        // however often the statistics run.
        rechargeStatisService.rechargeStatisOnDay(ymd);
        rechargeStatisService.rechargeStatisOnDay(ymd);

        BallRechargeStatis proxyDay = rechargeStatisService.findByPlayerId(proxy);
        BallRechargeStatis agentDay = rechargeStatisService.findByPlayerId(agent);
        // The proxy gets every descendant's recharge that day: 10000 + 5000 + 2500 = 17500. The
        // agent gets only the member's 5000 + 2500 = 7500, not its own 10000.
        assertThat(proxyDay.getMoney()).isEqualTo(17500L);
        assertThat(agentDay.getMoney()).isEqualTo(7500L);
    }

    @Test
    void reportsMakeTheirTablesAndAddUpAPlayersDay() throws Exception {
        // Midnight of today, found by formatting the current time to yyyy-MM-dd and parsing it
        // back.
        long day = TimeUtil.stringToTimeStamp(TimeUtil.longToStringYmd(System.currentTimeMillis()), "yyyy-MM-dd");
        BallPlayer proxy = player("_", day);
        BallPlayer member = player("_" + proxy.getId() + "_", day);
        // Two calls for the same day add up, so recharge ends at 2 × 3000 = 6000 and withdrawal at
        // 2 × 100 = 200.
        for (int i = 0; i < 2; i++) {
            playerReportService.mstatis(member, BallPlayerReport.builder().playerId(member.getId()).ymdStamp(day)
                    .bet(0L).bingo(0L).rebate(0L).recharge(3000L).withdrawal(100L).build());
        }
        // createdAt is set to the day again before the lookup reads the member's report for it.
        member.setCreatedAt(day);
        BallPlayerReport report = playerReportService.findByPlayerId(member);
        assertThat(report.getRecharge()).isEqualTo(6000L);
        assertThat(playerReportService.page(BallPlayerReport.builder().playerId(member.getId()).time(3).build()))
                .extracting(BallPlayerReport::getRecharge).containsExactly(6000L);
        assertThat(report.getWithdrawal()).isEqualTo(200L);

        // Called twice with 3000 yet read back as 3000, so a repeat for the same day and player
        // does not add to the group row.
        groupReportService.rechargeStatisOnDay(day, member, 3000L);
        groupReportService.rechargeStatisOnDay(day, member, 3000L);
        // The group report table is named after the proxy, the first id in the member's superTree.
        BallPlayerGroupReport group = groupReportService.findByPlayerId(BallPlayerGroupReport.builder()
                .playerId(member.getId()).ymdStamp(day).tableName(
                        "ball_player_group_report_" + proxy.getId()).build());
        assertThat(group).isNotNull();
        assertThat(group.getRecharge()).isEqualTo(3000L);
    }

    @Test
    void channelLookupsFindTheirRowOrNull() {
        BallPlayer player = player("_", System.currentTimeMillis());
        recharge(player, 100, System.currentTimeMillis());
        // Finds the saved recharge by scanning every row for this player's id, since recharge()
        // returns nothing.
        BallLoggerRecharge recharge = rechargeService.list().stream()
                .filter(r -> player.getId().equals(r.getPlayerId())).findFirst().get();
        assertThat(rechargeService.findByOrderNo(recharge.getOrderNo()).getId()).isEqualTo(recharge.getId());
        assertThat(rechargeService.findByOrderNo("none")).isNull();

        balanceChangeService.save(BallBalanceChange.builder().playerId(player.getId()).balanceChangeType(11)
                .orderNo(recharge.getOrderNo()).changeMoney(100L).createdAt(System.currentTimeMillis()).build());
        // Matches on type, order number and player together, so the same order under type 12 finds
        // nothing.
        assertThat(balanceChangeService.findByPlayerOrderId(11, recharge.getOrderNo(), player.getId())).isNotNull();
        assertThat(balanceChangeService.findByPlayerOrderId(12, recharge.getOrderNo(), player.getId())).isNull();

        // Takes a payType from 700 to 899 from nanoTime, so remainder 42 gives 742. findByType
        // must return this new row.
        int payType = 700 + (int) (System.nanoTime() % 200);
        BallPaymentManagement payment = BallPaymentManagement.builder().name("p" + payType).payType(payType).status(1).build();
        paymentService.save(payment);
        assertThat(paymentService.findById(payment.getId()).getName()).isEqualTo("p" + payType);
        assertThat(paymentService.findByType(payType).getId()).isEqualTo(payment.getId());
        assertThat(paymentService.findById(-1L)).isNull();

        String bankName = "bank" + System.nanoTime();
        bankService.save(BallBank.builder().areaId(7L).bankName(bankName).bankCname("b").bankCode("B1").build());
        // findByName matches area and exact name and returns a list, which is empty when nothing
        // matches.
        assertThat(bankService.findByName(7L, bankName)).hasSize(1);
        assertThat(bankService.findByName(7L, "none")).isEmpty();
    }
}
