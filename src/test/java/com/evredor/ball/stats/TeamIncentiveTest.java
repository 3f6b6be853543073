/*
 * Runs against the full Spring Boot context and its database. Each test builds a fresh player tree
 * with player(), whose usernames carry System.nanoTime() so every run gets new names. When tiers
 * matter, a test first rewrites the one shared incentive config through incentive(). It then
 * drives the loggerTeam, statis and potentiality services and reads the results back through
 * records() and paid(). Service calls are repeated on purpose, so each assertion also proves that
 * a repeat adds nothing.
 */
package com.evredor.ball.stats;

import static org.assertj.core.api.Assertions.assertThat;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallIncentiveStatis;
import com.evredor.ball.bean.dao.BallLoggerTeam;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallPlayerPotentialityService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.service.incentive.IBallIncentiveStatisService;
import com.evredor.ball.service.incentive.IBallLoggerTeamService;
import com.evredor.ball.service.incentive.IBallTeamIncentiveService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The team incentive: active descendants counted per ancestor, the reward tiers recorded and paid,
 * and the ancestors' count of new players.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TeamIncentiveTest {
    @Autowired
    IBallPlayerService playerService;
    @Autowired
    IBallTeamIncentiveService teamIncentiveService;
    @Autowired
    IBallIncentiveStatisService incentiveStatisService;
    @Autowired
    IBallLoggerTeamService loggerTeamService;
    @Autowired
    IBallBalanceChangeService balanceChangeService;
    @Autowired
    IBallPlayerPotentialityService potentialityService;

    /**
     * superTree is the parent's tree followed by the parent's id and an underscore, so a root gets
     * "_" and the child of a root with id 7 gets "_7_". A root has superiorId 0 and vipRank 1, and
     * vipRank grows by one per level. The row is read back with getById so the caller holds the
     * stored copy with its generated id.
     */
    private BallPlayer player(BallPlayer parent, String betToday, int subordinates) {
        BallPlayer player = BallPlayer.builder().username("t" + System.nanoTime()).accountType(2).status(1)
                .superTree(parent == null ? "_" : parent.getSuperTree() + parent.getId() + "_")
                .superiorId(parent == null ? 0L : parent.getId()).vipRank(parent == null ? 1 : parent.getVipRank() + 1)
                .betToday(betToday).directlySubordinateNum(subordinates).balance(0L).build();
        playerService.save(player);
        return playerService.getById(player.getId());
    }

    /**
     * Rewrites the single config row that findOne returns, keeping its id, with two tiers given
     * highest first: 5 players for 50 and 2 players for 10. With auto 0 reached tiers wait for
     * settlement, and with auto 1 they are paid at once, as the first two tests show. The edit
     * must answer 200.
     */
    private void incentive(int auto) {
        BallTeamIncentive one = teamIncentiveService.findOne();
        BallTeamIncentive edit = BallTeamIncentive.builder().status(1).auto(auto).aimDays(7).aimMoney(200)
                .odds(new ArrayList<>(Arrays.asList(new TeamIncentiveDto(5, 50L), new TeamIncentiveDto(2, 10L)))).build();
        edit.setId(one.getId());
        assertThat(teamIncentiveService.edit(edit).getCode()).isEqualTo(200);
    }

    private List<BallLoggerTeam> records(BallPlayer player) {
        return loggerTeamService.list(new QueryWrapper<BallLoggerTeam>().eq("player_id", player.getId()));
    }

    /**
     * Counts balance-change rows of type 35 for the player, which these tests read as the number
     * of incentive payouts made.
     */
    private long paid(BallPlayer player) {
        return balanceChangeService.count(new QueryWrapper<BallBalanceChange>().eq("player_id", player.getId())
                .eq("balance_change_type", 35));
    }

    @Test
    void reIncentiveCountsActiveDescendantsAndRecordsReachedTiersOnce() throws Exception {
        incentive(0);
        // top has one direct child, agent, who has three children. agent and two of those children
        // bet "1", so three of top's four descendants count as active.
        BallPlayer top = player(null, "0", 1);
        BallPlayer agent = player(top, "1", 3);
        player(agent, "1", 0);
        player(agent, "1", 0);
        player(agent, "0", 0);

        // Running the recount twice must still leave one record per reached tier.
        loggerTeamService.reIncentive(top);
        loggerTeamService.reIncentive(top);

        // Three active descendants clear the 2-player tier but not the 5-player one. That gives
        // one record with counts 2, left at status 1 and unpaid because auto is 0.
        assertThat(incentiveStatisService.findByPlayerId(top).getCounts()).isEqualTo(3);
        List<BallLoggerTeam> records = records(top);
        assertThat(records).hasSize(1);
        assertThat(records.get(0).getCounts()).isEqualTo(2);
        assertThat(records.get(0).getStatus()).isEqualTo(1);
        assertThat(paid(top)).isEqualTo(0);

        // The admin is built in memory only and passed to search and settlement as the acting
        // user.
        BallAdmin admin = BallAdmin.builder().username("a" + System.nanoTime()).roleId(1L).build();
        BallLoggerTeam query = BallLoggerTeam.builder().playerName(top.getUsername()).build();
        assertThat(loggerTeamService.search(query, 1, 10, admin).getResults()).hasSize(1);
        BallLoggerTeam settle = BallLoggerTeam.builder().status(2).build();
        settle.setId(records.get(0).getId());
        // Settling moves the record to status 2 and pays it. A second settlement of the same
        // record must be refused, so the balance and the type-35 count show a single payout.
        assertThat(loggerTeamService.settlement(settle, admin).getCode()).isEqualTo(200);
        assertThat(loggerTeamService.settlement(settle, admin).getCode()).isNotEqualTo(200);
        assertThat(playerService.getById(top.getId()).getBalance()).isEqualTo(1000L);
        assertThat(loggerTeamService.findById(settle.getId()).getStatus()).isEqualTo(2);
        assertThat(paid(top)).isEqualTo(1);
    }

    @Test
    void automaticPayoutPaysEachTierOnce() throws Exception {
        // With auto 1 a reached tier is paid during reIncentive itself, with no settlement call.
        incentive(1);
        BallPlayer top = player(null, "0", 1);
        // The recount starts at agent, whose two children both bet "1", which is exactly the
        // 2-player tier. top sits above agent and must appear as the record's topUsername.
        BallPlayer agent = player(top, "0", 2);
        player(agent, "1", 0);
        player(agent, "1", 0);

        loggerTeamService.reIncentive(agent);
        loggerTeamService.reIncentive(agent);

        List<BallLoggerTeam> records = records(agent);
        assertThat(records).hasSize(1);
        assertThat(records.get(0).getStatus()).isEqualTo(2);
        assertThat(records.get(0).getTopUsername()).isEqualTo(top.getUsername());
        assertThat(playerService.getById(agent.getId()).getBalance()).isEqualTo(1000L);
        assertThat(paid(agent)).isEqualTo(1);
    }

    @Test
    void repairIncentiveRecountsPlayersWithSubordinates() {
        BallPlayer top = player(null, "0", 1);
        BallPlayer agent = player(top, "1", 0);
        // Two mstatis calls of counts 1 leave 2, so mstatis adds to the stored row rather than
        // overwriting it; this gives repairIncentive a wrong total to correct.
        incentiveStatisService.mstatis(top, BallIncentiveStatis.builder().counts(1).playerId(top.getId()).version(1).build());
        incentiveStatisService.mstatis(top, BallIncentiveStatis.builder().counts(1).playerId(top.getId()).version(1).build());
        assertThat(incentiveStatisService.findByPlayerId(top).getCounts()).isEqualTo(2);

        // The repair recounts from the tree. top's one active descendant gives 1, and agent, with
        // directlySubordinateNum 0, gets no statis row at all.
        loggerTeamService.repairIncentive();

        assertThat(incentiveStatisService.findByPlayerId(top).getCounts()).isEqualTo(1);
        assertThat(incentiveStatisService.findByPlayerId(agent)).isNull();
        assertThat(incentiveStatisService.findAll(top)).extracting(BallIncentiveStatis::getPlayerId)
                .containsExactly(top.getId());
    }

    @Test
    void potentialityCountsEachNewDescendantOnceForThreeAncestors() {
        // The players form a chain: top, a1, a2, a3, member. Each setPotentiality call credits the
        // three nearest ancestors of the given player once.
        BallPlayer top = player(null, "0", 1);
        BallPlayer a1 = player(top, "0", 1);
        BallPlayer a2 = player(a1, "0", 1);
        BallPlayer a3 = player(a2, "0", 1);
        BallPlayer member = player(a3, "0", 0);

        // member credits a3, a2 and a1, and the repeat adds nothing; a3 then credits a2, a1 and
        // top. That gives a3 1, a2 2, a1 2 and top 1, since top is beyond member's reach.
        potentialityService.setPotentiality(member);
        potentialityService.setPotentiality(member);
        potentialityService.setPotentiality(a3);

        assertThat(playerService.getById(a3.getId()).getPotentiality()).isEqualTo(1);
        assertThat(playerService.getById(a2.getId()).getPotentiality()).isEqualTo(2);
        assertThat(playerService.getById(a1.getId()).getPotentiality()).isEqualTo(2);
        assertThat(playerService.getById(top.getId()).getPotentiality()).isEqualTo(1);
    }

    @Test
    void editRefusesRepeatedTiersAndKeepsThemInOrder() throws Exception {
        // incentive() sent the tiers as 5 then 2, but the stored rules text lists them by
        // ascending players.
        incentive(0);
        assertThat(teamIncentiveService.findOne().getRules()).isEqualTo("[{\"players\":2,\"reward\":10},{\"players\":5,\"reward\":50}]");
        // Two tiers with the same player count must be refused with code 103. The refusal leaves
        // the whole row as it was, so status stays 1 instead of becoming 0.
        BallTeamIncentive edit = BallTeamIncentive.builder().status(0)
                .odds(new ArrayList<>(Arrays.asList(new TeamIncentiveDto(3, 10L), new TeamIncentiveDto(3, 10L)))).build();
        edit.setId(teamIncentiveService.findOne().getId());
        assertThat(teamIncentiveService.edit(edit).getCode()).isEqualTo(103);
        assertThat(teamIncentiveService.findOne().getStatus()).isEqualTo(1);
    }
}
