/*
 * Keeps the team-incentive ledger: one row per reward tier a player reaches, found by counting the
 * player's active descendants. reIncentive recounts one player, stores the count in the incentive
 * statistics, and inserts any tier now reached. The fallback in insert on a duplicate key is what
 * keeps a tier from being recorded or paid twice. Tiers left open (status 1) wait for settlement,
 * where an admin pays or cancels them; automatic payout credits them at once. Both paths end in
 * pay, which raises the player's balance under the version check and writes a balance-change row,
 * and repairIncentive walks every player with subordinates through reIncentive.
 */
package com.evredor.ball.service.incentive;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.evredor.ball.bean.dao.BallAdmin;
import com.evredor.ball.bean.dao.BallBalanceChange;
import com.evredor.ball.bean.dao.BallIncentiveStatis;
import com.evredor.ball.bean.dao.BallLoggerTeam;
import com.evredor.ball.bean.dao.BallPlayer;
import com.evredor.ball.bean.dao.BallTeamIncentive;
import com.evredor.ball.bean.dto.model.TeamIncentiveDto;
import com.evredor.ball.bean.dto.resp.BaseResponse;
import com.evredor.ball.bean.dto.resp.SearchResponse;
import com.evredor.ball.contant.CommonContant;
import com.evredor.ball.mapper.BallLoggerTeamMapper;
import com.evredor.ball.service.IBasePlayerService;
import com.evredor.ball.service.admin.IBallBalanceChangeService;
import com.evredor.ball.service.admin.IBallPlayerService;
import com.evredor.ball.utils.BigDecimalUtil;
import com.evredor.ball.utils.JsonUtil;

import java.io.IOException;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 团队激励记录 服务实现类
 * </p>
 * A record is one reward tier reached by one player; (player_id, counts) is unique, so each tier
 * is recorded, and paid, once per player.
 */
@Service
public class BallLoggerTeamServiceImpl extends ServiceImpl<BallLoggerTeamMapper, BallLoggerTeam> implements IBallLoggerTeamService {

    private Logger apiLog = LoggerFactory.getLogger("API_LOG");

    @Resource
    IBasePlayerService basePlayerService;
    @Resource
    IBallPlayerService ballPlayerService;
    @Resource
    IBallBalanceChangeService balanceChangeService;
    @Resource
    IBallTeamIncentiveService teamIncentiveService;
    @Resource
    IBallIncentiveStatisService incentiveStatisService;

    @Override
    public SearchResponse<BallLoggerTeam> search(BallLoggerTeam queryParam, Integer pageNo, Integer pageSize, BallAdmin admin) {
        SearchResponse<BallLoggerTeam> response = new SearchResponse<>();
        // pageNo and pageSize go straight into the MyBatis-Plus Page; the response copies back the
        // page the plugin used, with the total row count and the page count.
        IPage<BallLoggerTeam> pages = page(new Page<>(pageNo, pageSize), query(queryParam, admin));
        response.setPageNo(pages.getCurrent());
        response.setPageSize(pages.getSize());
        response.setTotalCount(pages.getTotal());
        response.setTotalPage(pages.getPages());
        response.setResults(pages.getRecords());
        return response;
    }

    @Override
    public List<BallLoggerTeam> search(BallLoggerTeam queryParam, BallAdmin admin) {
        // Same filters and newest-first order as the paged search, but returns every match at
        // once.
        return list(query(queryParam, admin));
    }

    /**
     * Filters on player name, top agent and status when set. An admin bound to an agent
     * (roleId other than 1 with a playerName) sees only that agent's line.
     */
    private QueryWrapper<BallLoggerTeam> query(BallLoggerTeam queryParam, BallAdmin admin) {
        QueryWrapper<BallLoggerTeam> query = new QueryWrapper<>();
        // The admin restriction and a top username from queryParam are both added as equality
        // conditions, so a bound admin asking for a different top agent matches nothing.
        if (admin != null && admin.getRoleId() != null && admin.getRoleId() != 1 && !StringUtils.isBlank(admin.getPlayerName())) {
            query.eq("top_username", admin.getPlayerName());
        }
        if (!StringUtils.isBlank(queryParam.getPlayerName())) {
            query.eq("player_name", queryParam.getPlayerName());
        }
        if (!StringUtils.isBlank(queryParam.getTopUsername())) {
            query.eq("top_username", queryParam.getTopUsername());
        }
        if (queryParam.getStatus() != null) {
            query.eq("status", queryParam.getStatus());
        }
        query.orderByDesc("id");
        return query;
    }

    @Override
    public BallLoggerTeam findById(Long id) {
        return getById(id);
    }

    /**
     * Returns null when the player already has a record of this tier.
     */
    @Override
    public BallLoggerTeam insert(BallLoggerTeam record) {
        // Keeps a creation time the caller already set; otherwise stamps the current time in epoch
        // milliseconds.
        if (record.getCreatedAt() == null) {
            record.setCreatedAt(System.currentTimeMillis());
        }
        try {
            save(record);
            return record;
        } catch (DuplicateKeyException e) {
            return null;
        }
    }

    @Override
    public Boolean edit(BallLoggerTeam record) {
        // Always overwrites updatedAt with the current time, whatever the caller put there.
        record.setUpdatedAt(System.currentTimeMillis());
        return updateById(record);
    }

    /**
     * Settles an open (status 1) record: status 3 cancels it, any other status pays it. The
     * reward is the record's money, or moneyParam when given, both in whole units.
     */
    @Override
    public BaseResponse settlement(BallLoggerTeam record, BallAdmin admin) {
        BallLoggerTeam db = getById(record.getId());
        if (db == null) {
            return BaseResponse.failedWithMsg("record not found");
        }
        // This early check only gives a clearer message; the conditional update further down is
        // what actually blocks a second settlement.
        if (db.getStatus() == null || db.getStatus() != 1) {
            return BaseResponse.failedWithMsg("record already settled");
        }
        // Any requested status other than 3, including null, is treated as a payment.
        boolean cancel = record.getStatus() != null && record.getStatus() == 3;
        long money = db.getMoney() == null ? 0L : db.getMoney();
        // A cancel ignores moneyParam and stores the record's money unchanged; a payment may
        // override it, e.g. a moneyParam of " 50 " is trimmed and paid as 50.
        if (!cancel && !StringUtils.isBlank(record.getMoneyParam())) {
            try {
                money = Long.parseLong(record.getMoneyParam().trim());
            } catch (NumberFormatException e) {
                return BaseResponse.failedWithMsg("money error");
            }
        }
        // The update matches id and status 1 together, so when two settlements race only one
        // changes the row; the other gets false and returns before paying.
        UpdateWrapper<BallLoggerTeam> open = new UpdateWrapper<>();
        open.eq("id", db.getId());
        open.eq("status", 1);
        BallLoggerTeam edit = BallLoggerTeam.builder()
                .status(cancel ? 3 : 2)
                .money(money)
                .operUser(admin == null ? null : admin.getUsername())
                .build();
        edit.setUpdatedAt(System.currentTimeMillis());
        if (!update(edit, open)) {
            return BaseResponse.failedWithMsg("record already settled");
        }
        // A payment of zero, or a negative override, still closes the record as paid but credits
        // nothing. The whole-unit money is multiplied by PLAYER_MONEY_UNIT for the balance, the
        // player is read without cache, and the remark defaults to 团队奖励.
        if (!cancel && money > 0) {
            pay(basePlayerService.findByIdNoCache(db.getPlayerId()), money * BigDecimalUtil.PLAYER_MONEY_UNIT,
                    StringUtils.isBlank(record.getRemark()) ? "团队奖励" : record.getRemark());
        }
        return BaseResponse.SUCCESS;
    }

    @Override
    public long countUnDo() {
        QueryWrapper<BallLoggerTeam> query = new QueryWrapper<>();
        query.eq("status", 1);
        return count(query);
    }

    @Override
    public int editMult(UpdateWrapper updateWrapper, BallLoggerTeam model) {
        // Applies model to every row the caller's wrapper selects and returns the number of rows
        // changed; unlike edit, updatedAt is not stamped here.
        return baseMapper.update(model, updateWrapper);
    }

    /**
     * Recounts the player's active descendants (betToday "1", at most PLAYER_QUERY_STEP - 1
     * levels down, as the team statistics queue counts them), stores the count, and records
     * every reward tier it reaches that has no record yet, paying it at once when payout is
     * automatic. Tiers are only recorded while the incentive is on (status 1).
     */
    @Override
    public void reIncentive(BallPlayer player) throws IOException {
        BallTeamIncentive one = teamIncentiveService.findOne();
        QueryWrapper<BallPlayer> query = new QueryWrapper<>();
        // The underscore is escaped because it is a LIKE wildcard; the prefix is the player's own
        // tree plus its id, e.g. a tree "_5_" and id 12 give the prefix "_5_12_".
        query.likeRight("super_tree", player.getSuperTree() + player.getId() + "\\_");
        query.lt("vip_rank", player.getVipRank() + CommonContant.PLAYER_QUERY_STEP);
        query.eq("bet_today", "1");
        int counts = (int) ballPlayerService.count(query);

        // The statistic is created with version 1 the first time and updated afterwards; this runs
        // before the status check, so counts stay current even while the incentive is off.
        if (incentiveStatisService.findByPlayerId(player) == null) {
            incentiveStatisService.mstatis(player, BallIncentiveStatis.builder().counts(counts).playerId(player.getId()).version(1).build());
        } else {
            incentiveStatisService.updateOnly(BallIncentiveStatis.builder().counts(counts).playerId(player.getId()).build(), player);
        }
        apiLog.info("团队激励重算:{},{}", player.getUsername(), counts);

        // A blank rules text also ends here, so JsonUtil is never asked to parse an empty rule
        // list.
        if (one.getStatus() == null || one.getStatus() != 1 || StringUtils.isBlank(one.getRules())) {
            return;
        }
        List<TeamIncentiveDto> rules = JsonUtil.fromJsonToList(one.getRules(), TeamIncentiveDto.class);
        // The tree is split once for all tiers; index 1 is read as the top agent's id, e.g.
        // "_5_12_" splits to "", "5", "12" and gives top agent 5.
        String[] split = player.getSuperTree().split("_");
        for (TeamIncentiveDto item : rules) {
            // Rules must be listed by ascending players, because the first tier the count misses
            // ends the loop: with tiers 10, 20 and 50 and a count of 25, tiers 10 and 20 are tried
            // and 50 is not.
            if (counts < item.getPlayers()) {
                break;
            }
            // With automatic payout (auto 1) the record is created already settled, with status 2
            // and operator sys; otherwise it waits open for settlement.
            BallLoggerTeam save = BallLoggerTeam.builder()
                    .counts(item.getPlayers())
                    .money(item.getReward())
                    .status(one.getAuto() == 1 ? 2 : 1)
                    .playerId(player.getId())
                    .playerName(player.getUsername())
                    .step(player.getVipRank())
                    .superTree(player.getSuperTree())
                    .operUser(one.getAuto() == 1 ? "sys" : null)
                    .build();
            if (split.length > 1) {
                BallPlayer top = basePlayerService.findById(Long.parseLong(split[1]));
                if (top != null) {
                    save.setTopUsername(top.getUsername());
                }
            }
            // Tiers recorded earlier make insert return null, so rerunning this for the same
            // player pays only the tiers it has newly reached.
            if (insert(save) != null && one.getAuto() == 1) {
                pay(basePlayerService.findByIdNoCache(player.getId()), item.getReward() * BigDecimalUtil.PLAYER_MONEY_UNIT, "团队奖励");
            }
        }
    }

    /**
     * Runs reIncentive for every player with direct subordinates, in id order.
     */
    @Override
    public void repairIncentive() {
        // Keyset paging: each batch starts after the last id handled, so no offset is needed and
        // the walk ends on the first empty batch.
        long lastId = 0L;
        while (true) {
            QueryWrapper<BallPlayer> query = new QueryWrapper<>();
            query.gt("id", lastId);
            query.gt("directly_subordinate_num", 0);
            query.orderByAsc("id");
            query.last("limit 1000");
            List<BallPlayer> players = ballPlayerService.list(query);
            if (players.isEmpty()) {
                return;
            }
            for (BallPlayer item : players) {
                // lastId moves before the recount, so a player whose recount throws is logged and
                // skipped rather than fetched again in the next batch.
                lastId = item.getId();
                try {
                    reIncentive(item);
                } catch (Exception e) {
                    apiLog.error("团队激励更正失败:{}", item.getUsername(), e);
                }
            }
        }
    }

    /**
     * Credits money (smallest unit) to the player as a type 35 balance change, retrying on a
     * version clash with the reloaded player.
     */
    private void pay(BallPlayer player, long money, String remark) {
        // The new balance is always computed from this pass's player object, so after a reload the
        // credit lands on the latest balance: balance 1000 plus 500 writes 1500, and if that fails
        // and the reload shows 1200, the retry writes 1700.
        while (true) {
            BallPlayer edit = BallPlayer.builder().version(player.getVersion()).balance(player.getBalance() + money).build();
            edit.setId(player.getId());
            if (basePlayerService.editAndClearCache(edit, player)) {
                // The ledger row is written only after the balance update succeeds, with initMoney
                // and dnedMoney taken from the same player object the update used.
                balanceChangeService.insert(BallBalanceChange.builder()
                        .playerId(player.getId())
                        .accountType(player.getAccountType())
                        .userId(player.getUserId())
                        .username(player.getUsername())
                        .parentId(player.getSuperiorId())
                        .superTree(player.getSuperTree())
                        .balanceChangeType(35)
                        .createdAt(System.currentTimeMillis())
                        .initMoney(player.getBalance())
                        .changeMoney(money)
                        .dnedMoney(player.getBalance() + money)
                        .remark(remark)
                        .build());
                return;
            }
            player = basePlayerService.findByIdNoCache(player.getId());
        }
    }
}
